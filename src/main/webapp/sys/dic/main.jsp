<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>字典管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>字典类别</h2>
<p><a href="dicNew.do?method=edit">新增字典项</a></p>
<table id="types" border="1">
  <thead><tr><th>类别</th><th>条数</th></tr></thead>
  <tbody></tbody>
</table>
<div id="types_pager"></div>
<script>
app.grid('types', 'tableId=types&autoid=6003&sort=ctype', ['CTYPE', 'NUM'],
  function (r) { return 'dicNew.do?method=list&ctype=' + encodeURIComponent(r.CTYPE); });
</script>
</body></html>
