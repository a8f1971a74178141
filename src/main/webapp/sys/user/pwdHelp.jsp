<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>修改密码</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>修改密码</h2>
<p>填写新密码（或新手机号）后保存，下次登录即用新密码。忘记密码请管理员在人员管理中重设。</p>
<form action="user.do?method=editPass" onsubmit="if (!this.pass.value && !this.phone.value) {
    document.getElementById('msg').textContent = '请填写新密码或手机'; return false; }
  return app.post(this, function (t) {
    document.getElementById('msg').textContent = t == '1' ? '已保存' : t == '0' ? '未登录' : '保存失败'; })">
  <p>新密码 <input name="pass" type="password"></p>
  <p>手机 <input name="phone"></p>
  <p><button type="submit">保存</button></p>
</form>
<p id="msg"></p>
</body></html>
