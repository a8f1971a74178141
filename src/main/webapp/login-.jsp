<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>登录</title></head>
<body>
<h2>登录</h2>
<p style="color:red">${message}</p>
<form method="post" action="${pageContext.request.contextPath}/login.do?method=login">
  <p>登录名 <input name="AS_usr" autofocus></p>
  <p>密码 <input name="AS_pwd" type="password"></p>
  <p><button type="submit">登录</button></p>
</form>
</body></html>
