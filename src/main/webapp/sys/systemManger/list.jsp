<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>系统管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>系统管理</h2>
<p><a href="systemManger.do?method=add&editType=add">新增系统</a></p>
<table id="systems" border="1"><thead><tr><th>系统ID</th><th>系统名称</th><th></th></tr></thead><tbody></tbody></table>
<div id="systems_pager"></div><p id="msg"></p>
<script>
/* before deleting, tell how many menus the system still has (method=delSystem) */
app.del = function (url) {
  app.fetch('systemManger.do?method=delSystem&sysId=' + url.split('sysId=')[1], null, function (t) {
    if (confirm('该系统下有 ' + app.parse(t)[0].count + ' 个菜单，删除？')) app.fetch(url, '', function (t) { if (app.show(t)) location.reload(); });
  });
  return false;
};
app.grid('systems', 'autoid=5002&tableId=system&sort=sysid&dir=asc', ['sysid', 'sysname'],
  function (r) { return 'systemManger.do?method=edit&editType=update&sysId=' + r.SYSID; },
  function (r) { return 'systemManger.do?method=remove&sysId=' + r.SYSID; });
</script>
</body></html>
