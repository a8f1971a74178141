<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>日志管理</title></head>
<body>
<h3>日志管理</h3>
<p><a href="sysLog.do?method=list&typeId=1" target="logs">调度日志</a>
  | <a href="sysLog.do?method=list&typeId=2" target="logs">登录日志</a>
  | <a href="sysLog.do?method=list&typeId=3" target="logs">操作日志</a>
  | <a href="sysLog.do?method=list&typeId=4" target="logs">采集日志</a>
  | <a href="sysLog.do?method=list&typeId=5" target="logs">运行日志文件</a>
  | <a href="sysLog.do?method=list&typeId=6" target="logs">采集日志文件</a></p>
<iframe name="logs" src="sysLog.do?method=list&typeId=2" style="width:100%;height:80vh;border:0"></iframe>
</body></html>
