<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>主页面</title></head>
<body>
<p>${sessionScope.userSession.userName}
  | <a href="info.do?method=home&specific=beta" target="work">首页</a>
  | <a href="onlineUser.do?method=list" target="work">在线用户</a>
  | <a href="sysLog.do?method=main" target="work">日志管理</a>
  | <a href="sysScript.do?method=main" target="work">脚本管理</a></p>
<iframe name="work" src="info.do?method=home&specific=beta" style="width:100%;height:85vh;border:0"></iframe>
</body></html>
