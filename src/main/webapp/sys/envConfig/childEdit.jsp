<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>机构环境设置编辑</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<form action="envConfig.do?method=childSave" onsubmit="return app.post(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="uuid" value="${envConfigChild.uuid}">
  <input type="hidden" name="organid_" value="${envConfigChild.organid_}">
  <p>参数名称 <input name="sname" value="${envConfigChild.sname}"></p>
  <p>参数值 <textarea name="svalue" rows="4" cols="60">${envConfigChild.svalue}</textarea></p>
  <p>备注 <input name="smemo" value="${envConfigChild.smemo}"></p>
  <p><button type="submit">保存</button> <span id="msg"></span></p>
</form>
<p><a href="envConfig.do?method=list&unitId=${unitId}">返回列表</a></p>
</body></html>
