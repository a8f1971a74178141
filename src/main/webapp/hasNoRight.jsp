<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>无权限</title></head>
<body>
<h2>您没有访问此功能的权限</h2>
<p><a href="${pageContext.request.contextPath}/extIndex-beta.jsp">返回主页面</a></p>
</body></html>
