<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>机构管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>机构管理</h2>
<p><a href="#" onclick="app.fetch('unit.do?method=initParam', '', app.show); return false">重算整棵机构树</a> <span id="msg"></span></p>
<iframe src="unit.do?method=list" width="100%" height="600"></iframe>
</body></html>
