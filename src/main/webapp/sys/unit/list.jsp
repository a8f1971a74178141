<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>机构列表</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p>上级机构 ${parentId}：
  <a href="unit.do?method=edit&parentId=${parentId}">新增下级机构</a> |
  <a href="#" onclick="return app.order('unit.do?method=updateSort')">保存排序</a> |
  <a href="unit.do?method=list">回到本单位</a> <span id="msg"></span></p>
<table id="units" border="1">
  <thead><tr><th>名称</th><th>编号</th><th>级次</th><th>叶子</th><th>内部码</th><th>有部门</th><th>有用户</th><th>排序</th><th>下级</th><th></th></tr></thead>
  <tbody></tbody>
</table>
<div id="units_pager"></div>
<script>
var parentId = '${parentId}';
app.grid('units', 'tableId=units&autoid=6001&sort=departcode%2B0&refer=' + encodeURIComponent(parentId),
  ['DEPARTNAME', 'DEPARTID', 'CUSTOMERLEVEL', 'ISCOLLECT', 'INNERCODE', 'ISHASDEPT', 'ISHASUSER',
   function (r) { return '<input class="ord" size="3" data-id="' + app.esc(r.DEPARTID) + '" value="' + app.esc(r.DEPARTCODE) + '">'; },
   function (r) { return '<a href="unit.do?method=list&parentId=' + encodeURIComponent(r.DEPARTID) + '">下级</a>'; }],
  function (r) { return 'unit.do?method=edit&departId=' + encodeURIComponent(r.DEPARTID) + '&parentId=' + encodeURIComponent(parentId); },
  function (r) { return 'unit.do?method=delete&departId=' + encodeURIComponent(r.DEPARTID); });
</script>
</body></html>
