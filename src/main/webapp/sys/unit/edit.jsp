<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>机构编辑</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<form action="unit.do?method=save" onsubmit="return app.post(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="parentId" value="${editType == 'add' ? parentId : unit.parentDepartId}">
  <p>机构编号 <input name="departId" value="${unit.departId}" ${editType == 'add' ? '' : 'readonly'}></p>
  <p>上级机构 <input name="parentDepartId" value="${unit.parentDepartId}"></p>
  <p>单位名称 <input name="departName" value="${unit.departName}"></p>
  <p>单位简称 <input name="standbyName" value="${unit.standbyName}"></p>
  <p>英文名 <input name="departEnName" value="${unit.departEnName}"></p>
  <p>地址 <input name="address" value="${unit.address}"></p>
  <p>联系人 <input name="linkMan" value="${unit.linkMan}"></p>
  <p>电话 <input name="phone" value="${unit.phone}"></p>
  <p>排序号 <input name="departCode" value="${unit.departCode}"></p>
  <p>数据权限 <input name="ctlDepartId" value="${unit.ctlDepartId}"></p>
  <p>备注 <textarea name="remark">${unit.remark}</textarea></p>
  <p><button type="submit">保存</button> <span id="msg"></span></p>
</form>
<p><a href="unit.do?method=list&parentId=${editType == 'add' ? parentId : unit.parentDepartId}">返回列表</a></p>
</body></html>
