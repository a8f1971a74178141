<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>全局环境设置编辑</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<form action="envConfig.do?method=save" onsubmit="return app.post(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="autoid" value="${envConfig.autoid}">
  <p>参数名称 <input name="sname" value="${envConfig.sname}"></p>
  <p>参数值 <textarea name="svalue" rows="4" cols="60">${envConfig.svalue}</textarea></p>
  <p>属性 <input name="property" value="${envConfig.property}"></p>
  <p><button type="submit">保存</button> <span id="msg"></span></p>
</form>
<p><a href="envConfig.do?method=list&unitId=${unitId}">返回列表</a></p>
</body></html>
