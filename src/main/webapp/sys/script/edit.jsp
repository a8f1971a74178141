<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>脚本编辑</title><script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p><a href="sysScript.do?method=list&scriptId=${scriptId}">返回</a></p>
<form id="f" action="sysScript.do?method=editSave" onsubmit="return save(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="id" value="${sysScript.id}">
  <input type="hidden" name="pid" value="${sysScript.pid}">
  <input type="hidden" name="path" value="${sysScript.path}">
  <input type="hidden" name="cpath" value="${sysScript.cpath}">
  文件名 <input name="fname" value="${sysScript.fname}"> <span>${sysScript.path}</span><br>
  <textarea name="fileContent" rows="25" cols="100">${sysScript.fileContent.replace('&', '&amp;').replace('<', '&lt;')}</textarea><br>
  <button type="submit">保存</button> <span id="msg"></span>
</form>
<script>
  var f = document.getElementById('f').elements;
  f.fileContent.value = f.fileContent.value.split('<BR>').join('\n');
  if (f.editType.value == 'update') f.fname.readOnly = true;
  /* 新建时文件的完整路径为所在文件夹加文件名 */
  function save(form) {
    if (f.editType.value == 'add') f.cpath.value = f.path.value + '/' + f.fname.value;
    return app.post(form);
  }
</script>
</body></html>
