<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>角色管理</h2>
<p><a href="roleNew.do?method=edit">新增角色</a></p>
<table id="roles" border="1"><thead><tr><th>角色名称</th><th>角色值</th><th>属性</th><th>类型</th><th></th></tr></thead><tbody></tbody></table>
<div id="roles_pager"></div><p id="msg"></p>
<script>
app.grid('roles', 'autoid=5001&tableId=role&sort=id&dir=asc', ['rolename', 'rolevalue', 'property', 'ltype'],
  function (r) { return 'roleNew.do?method=edit&roleId=' + r.ID; },
  function (r) { return 'roleNew.do?method=delete&roleId=' + r.ID; });
</script>
</body></html>
