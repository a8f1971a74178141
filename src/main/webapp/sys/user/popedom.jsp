<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单权限</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>菜单权限：${userName}</h2>
<p>灰色勾选的菜单来自角色，这里只设个人权限。</p>
<%-- 由 user.do 或 userNew.do 的 userPopedom 打开，保存回打开它的那个；个人权限存为 .1.2. --%>
<form method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}?method=popedomSave"
  onsubmit="this.elements['menuIds'].value = app.treeIds('tree')">
  <input type="hidden" name="userId" value="${userId}"><input type="hidden" name="menuIds">
  <div id="tree"></div>
  <p><button type="submit">保存</button></p>
</form>
<script>app.fetch('user.do?method=popedom&userId=${userId}', null, function (t) { app.tree('tree', app.parse(t)); });</script>
</body></html>
