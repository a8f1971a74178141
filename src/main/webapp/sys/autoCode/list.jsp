<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>自动编号</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>全局自动编号</h2>
<p><a href="autoCode.do?method=edit&unitId=${unitId}">新增编号</a></p>
<table id="codes" border="1"><thead><tr><th>类型[英文]</th><th>类型[中文]</th><th>模板</th><th>记数器</th><th>长度</th>
  <th>初始值</th><th>标志</th><th>按机构</th><th></th></tr></thead><tbody></tbody></table>
<div id="codes_pager"></div>
<h2>机构自动编号</h2>
<form action="autoCode.do"><input type="hidden" name="method" value="main">机构 <input name="unitId" value="${unitId}"> <button>查询</button>
  <a href="autoCode.do?method=childEdit&unitId=${unitId}">新增机构编号</a></form>
<table id="childs" border="1"><thead><tr><th>类型[英文]</th><th>类型[中文]</th><th>模板</th><th>记数器</th><th>长度</th>
  <th>初始值</th><th>标志</th><th>机构</th><th></th></tr></thead><tbody></tbody></table>
<div id="childs_pager"></div><p id="msg"></p>
<script>
app.grid('codes', 'autoid=7001&tableId=autoCode&sort=atype&dir=asc',
  ['atype', 'typename', 'format', 'curnum', 'showlen', 'initnum', 'flag', 'state'],
  function (r) { return 'autoCode.do?method=edit&uuid=' + r.UUID + '&unitId=${unitId}'; },
  function (r) { return 'autoCode.do?method=delete&uuid=' + r.UUID; });
app.grid('childs', 'autoid=7002&tableId=autoCodeChild&sort=atype&dir=asc&refer=${unitId}',
  ['atype', 'typename', 'format', 'curnum', 'showlen', 'initnum', 'flag', 'organ'],
  function (r) { return 'autoCode.do?method=childEdit&uuid=' + r.UUID + '&unitId=${unitId}'; },
  function (r) { return 'autoCode.do?method=childDelete&uuid=' + r.UUID; });
</script>
</body></html>
