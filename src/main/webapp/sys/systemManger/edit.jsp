<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>系统</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>系统</h2>
<form action="systemManger.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'systemManger.do?method=list'; })">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="popedom" value="${systemManger.popedom}">
  <p>系统ID <input name="sysid" value="${systemManger.sysid}" ${editType == 'add' ? '' : 'readonly'}></p>
  <p>系统名称 <input name="sysname" value="${systemManger.sysname}"></p>
  <p><button type="submit">保存</button>
    <span ${editType == 'add' ? 'hidden' : ''}><a href="systemManger.do?method=sysPopedom&uuid=${sysId}">菜单权限</a>
    <a href="sysMenuManger.do?method=main&sysId=${sysId}">菜单管理</a></span>
    <a href="systemManger.do?method=list">返回</a></p>
</form>
<p id="msg"></p>
</body></html>
