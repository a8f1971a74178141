<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>字典编辑</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<form action="dicNew.do?method=save" onsubmit="return app.post(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="autoId" value="${dic.autoId}">
  <p>类别 <input name="ctype" value="${empty dic.ctype ? ctype : dic.ctype}"></p>
  <p>名称 <input name="name" value="${dic.name}"></p>
  <p>值 <input name="value" value="${dic.value}"></p>
  <p>用户数据 <input name="userdata" value="${dic.userdata}"></p>
  <p>属性 <input name="property" value="${dic.property}"></p>
  <p><button type="submit">保存</button> <span id="msg"></span></p>
</form>
<p><a href="dicNew.do?method=main">返回</a></p>
</body></html>
