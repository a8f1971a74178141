<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>下拉配置</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>下拉配置</h2>
<p><a href="autoHint.do?method=add&editType=add">新增下拉配置</a></p>
<table id="hints" border="1"><thead><tr><th>ID</th><th>说明</th><th>初始化sql</th><th></th></tr></thead><tbody></tbody></table>
<div id="hints_pager"></div><p id="msg"></p>
<script>
app.grid('hints', 'autoid=7003&tableId=autoHint&sort=id&dir=asc',
  ['id', 'memo', 'strinitsql'],
  function (r) { return 'autoHint.do?method=edit&editType=update&uuid=' + r.UUID; },
  function (r) { return 'autoHint.do?method=autoHintRemove&uuid=' + r.UUID; });
</script>
</body></html>
