<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>全局自动编号</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>全局自动编号</h2>
<% pageContext.setAttribute("c", request.getAttribute("autoCode")); %>
<form action="autoCode.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'autoCode.do?method=main&unitId=${unitId}'; })">
<%@ include file="fields.jspf" %>
  <p>按机构编号 <select name="state"><option ${c.state == '否' ? 'selected' : ''}>否</option>
    <option ${c.state == '是' ? 'selected' : ''}>是</option></select></p>
  <p><button type="submit">保存</button> <a href="autoCode.do?method=main&unitId=${unitId}">返回</a></p>
</form>
<p id="msg"></p>
</body></html>
