<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>部门管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>部门管理</h2>
<form action="dept.do" target="list">
  <input type="hidden" name="method" value="list">
  机构编号 <input name="unitId"> <button type="submit">查看</button>
  <a href="#" onclick="app.fetch('dept.do?method=updateHasUser', '', app.show); return false">重算有部门、有用户标志</a>
  <span id="msg"></span>
</form>
<iframe name="list" src="dept.do?method=list" width="100%" height="600"></iframe>
</body></html>
