<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>IP限制访问登录</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>IP限制访问登录</h2>
<form action="visitIp.do"><input type="hidden" name="method" value="list">机构 <input name="unitId" value="${unitId}"> <button>查询</button>
  <a href="visitIp.do?method=edit&unitId=${unitId}">新增</a></form>
<table id="ips" border="1"><thead><tr><th>用户访问IP</th><th>是/否可以访问</th><th>首页</th><th>备注</th><th></th></tr></thead>
  <tbody></tbody></table>
<div id="ips_pager"></div><p id="msg"></p>
<script>
app.grid('ips', 'autoid=8003&tableId=visitIp&sort=loginip&refer=${unitId}', ['loginip', 'state', 'indexpage', 'remark'],
  function (r) { return 'visitIp.do?method=edit&uuid=' + r.UUID + '&unitId=${unitId}'; },
  function (r) { return 'visitIp.do?method=delete&uuid=' + r.UUID; });
</script>
</body></html>
