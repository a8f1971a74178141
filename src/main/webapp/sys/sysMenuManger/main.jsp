<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>菜单管理</h2>
<p><a href="sysMenuManger.do?method=others&group=sys">其他菜单</a> <a href="sysMenuManger.do?method=refreshOthers">刷新其他菜单</a>
  <a href="system.do?method=clear">清除缓存</a> <a href="system.do?method=load">重载缓存</a></p>
<table id="systems" border="1"><thead><tr><th>系统</th><th>系统名称</th></tr></thead><tbody></tbody></table>
<iframe src="sysMenuManger.do?method=newlist&sysId=${sysId}" width="100%" height="500"></iframe>
<script>
app.grid('systems', 'autoid=5002&tableId=system&sort=sysid&dir=asc', ['sysid', 'sysname'],
  function (r) { return 'sysMenuManger.do?method=main&sysId=' + r.SYSID; });
</script>
</body></html>
