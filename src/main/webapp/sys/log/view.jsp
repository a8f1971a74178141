<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>查看日志</title></head>
<body>
<p><a href="sysLog.do?method=list&typeId=${typeId}">返回</a></p>
${str}
</body></html>
