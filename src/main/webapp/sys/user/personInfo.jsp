<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>个人信息</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>个人信息</h2>
<%-- 保存时 User 的每个字段都写回 k_user，不在此修改的字段以隐藏域带回 --%>
<form action="userNew.do?method=save" onsubmit="return app.post(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="id" value="${userId}">
  <input type="hidden" name="loginid" value="${user.loginid}">
  <input type="hidden" name="departid" value="${user.departid}">
  <input type="hidden" name="departmentid" value="${user.departmentid}">
  <input type="hidden" name="state" value="${user.state}">
  <input type="hidden" name="ip" value="${user.ip}">
  <input type="hidden" name="clientDogSysUi" value="${user.clientDogSysUi}">
  <p>登录名 ${user.loginid}</p>
  <p>姓名 <input name="name" value="${user.name}"></p>
  <p>密码 <input name="password" type="password" value="${user.password}"></p>
  <p>性别 <select name="sex"><option value=""></option><option value="M">男</option><option value="F">女</option></select></p>
  <p>手机 <input name="mobilephone" value="${user.mobilephone}"> 电话 <input name="phone" value="${user.phone}">
    邮箱 <input name="email" value="${user.email}"></p>
  <p><button type="submit">保存</button> <a href="user.do?method=Help">修改密码</a></p>
</form>
<p id="msg"></p>
<script>document.forms[0].elements['sex'].value = '${user.sex}';</script>
</body></html>
