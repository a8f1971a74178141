<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>字典列表</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p>类别 ${ctype}：<a href="#" onclick="location.href = 'dicNew.do?method=edit&ctype=' + encodeURIComponent(ctype); return false">新增</a> |
  <a href="dicNew.do?method=main">返回类别</a> <span id="msg"></span></p>
<table id="dics" border="1">
  <thead><tr><th>名称</th><th>值</th><th>用户数据</th><th>属性</th><th></th></tr></thead>
  <tbody></tbody>
</table>
<div id="dics_pager"></div>
<script>
var ctype = '${ctype}';
app.grid('dics', 'tableId=dics&autoid=6004&sort=autoid&refer=' + encodeURIComponent(ctype), ['NAME', 'VALUE', 'USERDATA', 'PROPERTY'],
  function (r) { return 'dicNew.do?method=edit&autoId=' + r.AUTOID + '&ctype=' + encodeURIComponent(ctype); },
  function (r) { return 'dicNew.do?method=delete&autoId=' + r.AUTOID; });
</script>
</body></html>
