<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p>系统 ${sysId} 的菜单 <a href="sysMenuManger.do?method=edit&sysId=${sysId}">新增菜单</a></p>
<table id="menus" border="1"><thead><tr><th>菜单编号</th><th>名称</th><th>上级</th><th>层级</th><th>类型</th><th>地址</th><th></th></tr></thead>
  <tbody></tbody></table>
<div id="menus_pager"></div><p id="msg"></p>
<script>
/* a menu with sub-menus is not deleted (method=isExist; SZKFilter also refuses a menuid outside the user's rights) */
app.del = function (url) {
  app.fetch('sysMenuManger.do?method=isExist&menuid=' + url.split('id=')[1], null, function (t) {
    if (t != 'noExist') alert('有下级菜单或无该菜单权限，不能删除');
    else if (confirm('删除？')) app.fetch(url, '', function (t) { if (app.show(t)) location.reload(); });
  });
  return false;
};
app.grid('menus', 'autoid=5003&tableId=sysmenu&sort=menu_id&dir=asc&refer=${sysId}', ['menu_id', 'name', 'parentid', 'depth', 'ctype', 'act'],
  function (r) { return 'sysMenuManger.do?method=edit&sysId=${sysId}&chooseValue=' + r.ID; },
  function (r) { return 'sysMenuManger.do?method=sysMenuMangerRemove&id=' + r.ID; });
</script>
</body></html>
