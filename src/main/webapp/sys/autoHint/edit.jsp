<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>下拉配置</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>下拉配置</h2>
<form action="autoHint.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'autoHint.do?method=list'; })">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="uuid" value="${uuid}">
  <p>ID <input name="id" value="${autoHint.id}"></p>
  <p>初始化sql<br><textarea name="strinitsql" rows="4" cols="80">${autoHint.strinitsql}</textarea></p>
  <p>改变sql<br><textarea name="strsql" rows="4" cols="80">${autoHint.strsql}</textarea></p>
  <p>校验sql<br><textarea name="strchecksql" rows="4" cols="80">${autoHint.strchecksql}</textarea></p>
  <p>说明 <input name="memo" value="${autoHint.memo}" size="60"></p>
  <p><button type="submit">保存</button> <a href="autoHint.do?method=list">返回</a></p>
</form>
<p id="msg"></p>
</body></html>
