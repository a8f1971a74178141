<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>环境设置</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>环境设置</h2>
<p><a href="#" onclick="app.fetch('envConfig.do?method=reloadConfig', '', app.show); return false">重新加载设置</a> <span id="msg"></span></p>
<iframe src="envConfig.do?method=list&unitId=${unitId}" width="100%" height="600"></iframe>
</body></html>
