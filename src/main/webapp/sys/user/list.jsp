<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>人员列表</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>人员列表</h2>
<p><a href="userNew.do?method=edit&unitId=${unitId}">新增人员</a>
  <a href="#" onclick="app.fetch('userNew.do?method=retFingerRead&ftype=0&unitId=${unitId}', '', app.show); return false">重新注册到门禁</a></p>
<table id="users" border="1"><thead><tr><th>姓名</th><th>登录名</th><th>部门</th><th>角色</th><th>手机</th><th>状态(1停用)</th>
  <th>密码</th><th></th></tr></thead><tbody></tbody></table>
<div id="users_pager"></div>
<form onsubmit="return importUsers(this)">导入人员（.xls/.xlsx，第3行起：姓名、登录名、部门、手机、性别、角色）
  <input type="file" name="file"> <button type="submit">导入</button></form>
<p id="msg"></p>
<script>
app.grid('users', 'autoid=4001&tableId=userlist&refer=${unitId}',
  ['name', 'loginid', 'departname', 'roles', 'mobilephone', 'state', 'apwd'],
  function (r) { return 'userNew.do?method=edit&userId=' + r.ID + '&unitId=${unitId}'; },
  function (r) { return 'userNew.do?method=delete&id=' + r.ID; });
/* 先把文件上传为附件，再按附件导入 */
function importUsers(f) {
  var id = 'userimport' + new Date().getTime();
  app.fetch('general.do?method=attachUpload&policy=simple&indexTable=k_user&indexId=' + id, new FormData(f), function () {
    app.fetch('userNew.do?method=saveImport&indexTable=k_user&attachId=' + id + '&unitId=${unitId}', '', function (t) {
      if (app.show(t)) location.reload();
    });
  });
  return false;
}
</script>
</body></html>
