<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>部门列表</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p>机构 ${unitId} 的部门：
  <a href="dept.do?method=edit&unitId=${unitId}">新增部门</a> |
  <a href="#" onclick="return app.order('dept.do?method=updateSort')">保存排序</a> <span id="msg"></span></p>
<table id="depts" border="1">
  <thead><tr><th>部门名称</th><th>编号</th><th>上级部门</th><th>级次</th><th>叶子</th><th>有用户</th><th>排序</th><th></th></tr></thead>
  <tbody></tbody>
</table>
<div id="depts_pager"></div>
<script>
var unitId = '${unitId}';
app.grid('depts', 'tableId=depts&autoid=6002&sort=ordercode%2B0&refer=' + encodeURIComponent(unitId),
  ['DEPARTNAME', 'AUTOID', 'PARENTID', 'LEVEL0', 'ISLEAF', 'ISHASUSER',
   function (r) { return '<input class="ord" size="3" data-id="' + app.esc(r.AUTOID) + '" value="' + app.esc(r.ORDERCODE) + '">'; }],
  function (r) { return 'dept.do?method=edit&departId=' + r.AUTOID + '&unitId=' + encodeURIComponent(unitId); },
  function (r) { return 'dept.do?method=delete&autoId=' + r.AUTOID + '&unitId=' + encodeURIComponent(unitId); });
</script>
</body></html>
