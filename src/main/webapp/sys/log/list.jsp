<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>日志列表</title><script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<table id="logs" border="1"><thead><tr id="head"></tr></thead><tbody></tbody></table>
<p id="logs_pager"></p><p id="msg"></p>
<script>
  var type = '${typeId}';
  var cols = {
    '1': ['LOGTYPE', 'JOBNAME', 'JOBGROUP', 'TRIGGERNAME', 'LOGCONTENT', 'LOGTIME'],
    '2': ['USERNAME', 'USERLOGINID', 'USERUNITNAME', 'USERDEPTNAME', 'USERIP', 'LOGINTIME', 'LOGOUTTIME'],
    '3': ['LOGTYPE', 'USERNAME', 'USERLOGINID', 'OPTFUN', 'LOGCONTENT', 'LOGTIME', 'USERIP']
  }[type == '4' ? '3' : type] || ['FILENAME', 'PATH'];
  document.getElementById('head').innerHTML = '<th>' + cols.join('</th><th>') + '</th><th></th>';
  if (type == '5' || type == '6') {
    /* 日志文件：查看与下载 */
    app.fetch('sysLog.do?method=' + (type == '5' ? 'getGridJsonToFile' : 'getGatherLog'), null, function (t) {
      var html = '';
      app.parse(t).results.forEach(function (f) {
        var p = encodeURIComponent(f.FILEABSOLUTEPATH);
        html += '<tr><td><a href="sysLog.do?method=goViewLog&typeId=' + type + '&fileAbsolutePath=' + p + '">' + app.esc(f.FILENAME) +
          '</a></td><td>' + app.esc(f.PATH) + '</td><td><a href="sysLog.do?method=download&fileName=' +
          encodeURIComponent(f.FILENAME) + '&filePath=' + p + '">下载</a></td></tr>';
      });
      document.querySelector('#logs tbody').innerHTML = html;
    });
  } else {
    app.grid('logs', 'sysLog.do?method=getGridJson&tableId=log' + type + '&type=' + type + '&organid=${sessionScope.userSession.userOrganId}'
      + '&sort=' + (type == '2' ? 'LOGINTIME' : 'LOGTIME') + '&dir=desc',
      cols, null, function (r) { return 'sysLog.do?method=del&type=' + type + '&logId=' + r.LOGID; });
  }
</script>
</body></html>
