<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>角色</h2>
<form action="roleNew.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'roleNew.do?method=list'; })">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="id" value="${role.id}">
  <p>角色名称 <input name="rolename" value="${role.rolename}"></p>
  <p>角色值 <input name="rolevalue" value="${role.rolevalue}"></p>
  <p>属性 <input name="property" value="${role.property}"></p>
  <p>类型 <input name="ltype" value="${role.ltype}"></p>
  <p><button type="submit">保存</button>
    <span ${editType == 'update' ? '' : 'hidden'}><a href="roleNew.do?method=rolePopedom&id=${role.id}">菜单权限</a>
    <a href="roleNew.do?method=userRolemain&roleId=${role.id}">角色成员</a></span>
    <a href="roleNew.do?method=list">返回</a></p>
</form>
<p id="msg"></p>
</body></html>
