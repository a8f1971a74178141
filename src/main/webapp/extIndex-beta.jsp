<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>主页面</title><script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p>${sessionScope.userSession.userName}（${sessionScope.userSession.userOrganName} ${sessionScope.userSession.userDepartmentName}）</p>
<h2>菜单</h2>
<table id="menus"><tbody></tbody></table>
<p id="menus_pager"></p>
<script>
app.grid('menus', 'autoid=3001&tableId=extIndexMenu&refer=' + encodeURIComponent('${sessionScope.userSession.userPopedom}'), ['NAME', 'ACT'],
  function (r) { return r.ACT + (r.ACT.indexOf('?') < 0 ? '?' : '&') + 'menuid=' + r.ID; }, null, 0, 100);
</script>
</body></html>
