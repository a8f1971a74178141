<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色成员</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>角色成员：先选单位</h2>
<table id="units" border="1"><thead><tr><th>单位</th><th>单位ID</th></tr></thead><tbody></tbody></table>
<iframe src="roleNew.do?method=userRole&roleId=${roleId}&unitId=${unitId}" width="100%" height="400"></iframe>
<p><a href="roleNew.do?method=list">返回</a></p>
<script>
app.grid('units', 'autoid=5005&tableId=organ&sort=departid&dir=asc', ['departname', 'departid'],
  function (r) { return 'roleNew.do?method=userRolemain&roleId=${roleId}&unitId=' + r.DEPARTID; });
</script>
</body></html>
