<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>脚本列表</title><script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p><a href="sysScript.do?method=main">脚本树</a> | <a href="sysScript.do?method=edit&scriptId=${scriptId}">新建脚本</a></p>
<table id="scripts" border="1"><thead><tr><th>文件</th><th>路径</th><th></th></tr></thead><tbody></tbody></table>
<p id="scripts_pager"></p>
<form onsubmit="return upload(this)">上传文件 <input type="file" name="file"> <button type="submit">上传</button></form>
<p id="msg"></p>
<script>
  app.grid('scripts', 'autoid=9002&tableId=sysScriptList&sort=fname&refer=${scriptId}', ['fname', 'cpath'], function (r) {
    var f = r.fname || r.FNAME, id = r.id || r.ID;
    return f.indexOf('.js') != -1 ? 'sysScript.do?method=edit&id=' + id + '&scriptId=${scriptId}' : 'sysScript.do?method=list&scriptId=' + id;
  }, function (r) { return 'sysScript.do?method=delete&id=' + (r.id || r.ID); });
  /* 先作为附件上传，再由 saveFile 复制到本文件夹 */
  function upload(form) {
    var id = 'script' + new Date().getTime(), x = new XMLHttpRequest();
    x.open('POST', 'general.do?method=attachUpload&policy=simple&indexTable=ja_sys_script&indexId=' + id);
    x.onload = function () {
      app.fetch('sysScript.do?method=saveFile&indexTable=ja_sys_script&attachId=' + id + '&scriptId=${scriptId}', '', function (t) {
        if (app.show(t)) location.reload();
      });
    };
    x.send(new FormData(form));
    return false;
  }
</script>
</body></html>
