<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>环境设置列表</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p>全局设置：<a href="envConfig.do?method=edit">新增</a> <span id="msg"></span></p>
<table id="configs" border="1">
  <thead><tr><th>参数名称</th><th>参数值</th><th>属性</th><th>修改者</th><th>修改时间</th><th></th></tr></thead>
  <tbody></tbody>
</table>
<div id="configs_pager"></div>
<p>机构 ${unitId} 的设置：<a href="envConfig.do?method=childEdit&unitId=${unitId}">新增</a></p>
<table id="childs" border="1">
  <thead><tr><th>参数名称</th><th>参数值</th><th>备注</th><th></th></tr></thead>
  <tbody></tbody>
</table>
<div id="childs_pager"></div>
<script>
var unitId = '${unitId}';
app.grid('configs', 'tableId=configs&autoid=6005&sort=autoid', ['SNAME', 'SVALUE', 'PROPERTY', 'UPUSER', 'UPTIME'],
  function (r) { return 'envConfig.do?method=edit&uuid=' + r.AUTOID; },
  function (r) { return 'envConfig.do?method=delete&uuid=' + r.AUTOID; });
app.grid('childs', 'tableId=childs&autoid=6006&sort=sname&refer=' + encodeURIComponent(unitId), ['SNAME', 'SVALUE', 'SMEMO'],
  function (r) { return 'envConfig.do?method=childEdit&uuid=' + encodeURIComponent(r.UUID) + '&unitId=' + encodeURIComponent(unitId); },
  function (r) { return 'envConfig.do?method=childDelete&uuid=' + encodeURIComponent(r.UUID); });
</script>
</body></html>
