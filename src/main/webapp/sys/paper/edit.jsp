<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>文书模版</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>文书模版</h2>
<form action="paper.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'paper.do?method=main&unitId=${unitId}'; })">
<fieldset ${view == 'true' ? 'disabled' : ''}>
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="papid" value="${paper.papid}">
  <input type="hidden" name="organId_" value="${paper.organId_}">
  <p>模版名称 <input name="papname" value="${paper.papname}"></p>
  <p>类型 <input name="typeid" value="${paper.typeid}"></p>
  <p>类型名称 <input name="typename" value="${paper.typename}"></p>
  <p>实现类 <select name="classname"><option value=""></option>
<% java.util.List classList = (java.util.List) request.getAttribute("classList");
   Object paper = request.getAttribute("paper");
   String cur = paper == null ? null : ((com.renreria.system.service.paper.Paper) paper).getClassname();
   for (int i = 0; classList != null && i < classList.size(); i++) {
     String name = ((Class) classList.get(i)).getName(); %>
    <option <%= name.equals(cur) ? "selected" : "" %>><%= name %></option>
<% } %>
  </select></p>
  <p>备注 <input name="remark" value="${paper.remark}" size="60"></p>
  <p><button type="submit">保存</button></p>
</fieldset>
</form>
<h3>模版文件</h3>
<script>
function files() {
  app.fetch('general.do?method=getAttachList&indexTable=papData&indexId=${paper.papid}', null, function (t) {
    app.rows('files', app.parse(t || '[]'), ['attachName', 'fileSize', 'updateTime'],
      function (r) { return 'general.do?method=attachDownload&attachId=' + r.attachId; });
  });
}
files();
</script>
<table id="files" border="1"><thead><tr><th>文件</th><th>大小</th><th>上传时间</th></tr></thead><tbody></tbody></table>
<form method="post" enctype="multipart/form-data" target="upload" ${view == 'true' ? 'hidden' : ''}
  action="general.do?method=attachUpload&indexTable=papData&indexId=${paper.papid}">
  <input type="file" name="file"> <button type="submit">上传</button></form>
<iframe name="upload" hidden onload="files()"></iframe>
<p><a href="paper.do?method=main&unitId=${unitId}">返回</a></p>
<p id="msg"></p>
</body></html>
