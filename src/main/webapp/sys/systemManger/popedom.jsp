<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>系统菜单权限</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>系统 ${sysname} 可用的其他系统菜单</h2>
<form method="post" action="systemManger.do?method=popedomSave" onsubmit="this.menuIds.value = app.treeIds('tree')">
  <input type="hidden" name="uuid" value="${uuid}"><input type="hidden" name="menuIds">
  <div id="tree"></div><button type="submit">保存</button> <a href="systemManger.do?method=list">返回</a>
</form>
<script>app.fetch('systemManger.do?method=popedom&uuid=${uuid}', null, function (t) { app.tree('tree', app.parse(t)); });</script>
</body></html>
