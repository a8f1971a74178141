<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>部门编辑</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<form action="dept.do?method=save" onsubmit="return app.post(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="unitId" value="${unitId}">
  <input type="hidden" name="autoId" value="${dept.autoId}">
  <input type="hidden" name="level0" value="${dept.level0}">
  <input type="hidden" name="isLeaf" value="${dept.isLeaf}">
  <p>部门名称 <input name="departName" value="${dept.departName}"></p>
  <p>上级部门 <input name="parentId" value="${dept.parentId}"></p>
  <p>所属机构 <input name="organId_" value="${dept.organId_}"></p>
  <p>排序号 <input name="orderCode" value="${dept.orderCode}"></p>
  <p><button type="submit">保存</button> <span id="msg"></span></p>
</form>
<p><a href="dept.do?method=list&unitId=${unitId}">返回列表</a></p>
</body></html>
