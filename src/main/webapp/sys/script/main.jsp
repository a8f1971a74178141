<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>脚本管理</title><script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h3>脚本管理</h3>
<p><a href="#" onclick="app.fetch('sysScript.do?method=resetTree', '', function (t) { if (app.show(t)) location.reload(); }); return false">重新生成树</a>
  <span id="msg"></span></p>
<table id="tree" border="1"><thead><tr><th>文件</th><th>路径</th></tr></thead><tbody></tbody></table>
<p id="tree_pager"></p>
<script>
  /* 文件夹进入其列表，.js 文件进入编辑 */
  app.grid('tree', 'autoid=9001&tableId=sysScriptTree&sort=cpath', ['fname', 'cpath'], function (r) {
    var f = r.fname || r.FNAME, id = r.id || r.ID, pid = r.pid || r.PID;
    return f.indexOf('.js') != -1 ? 'sysScript.do?method=edit&id=' + id + '&scriptId=' + pid : 'sysScript.do?method=list&scriptId=' + id;
  }, null, 0, 200);
</script>
</body></html>
