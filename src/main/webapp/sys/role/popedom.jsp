<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色菜单权限</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>角色 ${roleName} 的菜单权限</h2>
<form method="post" action="roleNew.do?method=popedomSave" onsubmit="this.menuIds.value = app.treeIds('tree')">
  <input type="hidden" name="roleId" value="${roleId}"><input type="hidden" name="menuIds">
  <div id="tree"></div><button type="submit">保存</button> <a href="roleNew.do?method=list">返回</a>
</form>
<h3>菜单的部门范围</h3>
<form action="roleNew.do?method=popedomOfDepartmentSave" onsubmit="return app.post(this, function (t) { document.getElementById('msg').textContent = t; })">
  <input type="hidden" name="user_or_role_id" value="${roleId}">
  菜单ID <input name="menuid"> 部门ID(逗号分隔) <input name="departmentid"> <button type="submit">保存</button>
</form>
<p id="msg"></p>
<script>app.fetch('roleNew.do?method=popedom&roleId=${roleId}', null, function (t) { app.tree('tree', app.parse(t)); });</script>
</body></html>
