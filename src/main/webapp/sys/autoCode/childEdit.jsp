<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>机构自动编号</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>机构自动编号</h2>
<% pageContext.setAttribute("c", request.getAttribute("autoCodeChild")); %>
<form action="autoCode.do?method=childSave" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'autoCode.do?method=main&unitId=${c.organid_}'; })">
<%@ include file="fields.jspf" %>
  <p>机构 <input name="organid_" value="${c.organid_}" ${editType == 'update' ? 'readonly' : ''}> ${c.organ}</p>
  <p><button type="submit">保存</button> <a href="autoCode.do?method=main&unitId=${c.organid_}">返回</a></p>
</form>
<p id="msg"></p>
</body></html>
