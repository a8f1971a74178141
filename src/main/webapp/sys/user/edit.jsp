<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>人员</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>人员</h2>
<%-- userNew.do 的 edit（有 editType，user 为 User）与 user.do 的 edit（user 为 k_user 的行）共用 --%>
<form method="post" action="${empty editType ? 'user.do' : 'userNew.do'}?method=save" onsubmit="return save(this)">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="id" value="${empty editType ? target_userid : user.id}">
  <input type="hidden" name="flag" value="${param.flag}">
  <input type="hidden" name="departid" value="${user.departid}">
  <input type="hidden" name="ip" value="${user.ip}">
  <input type="hidden" name="roleId"><input type="hidden" name="roles">
  <p>登录名 <input name="loginid" value="${user.loginid}" ${isLoginDisabled ? 'readonly' : ''}> 姓名 <input name="name" value="${user.name}"></p>
  <p>密码 <input name="password" type="password" value="${empty editType ? '' : user.password}"></p>
  <p>性别 <select name="sex"><option value=""></option><option value="M">男</option><option value="F">女</option></select>
    状态 <select name="state"><option value="0">在用</option><option value="1">停用</option></select></p>
  <p>部门 <select name="departmentid"></select></p>
  <p>手机 <input name="mobilephone" value="${user.mobilephone}"> 电话 <input name="phone" value="${user.phone}">
    邮箱 <input name="email" value="${user.email}"></p>
  <p>指纹 <input name="clientDogSysUi" value="${empty editType ? user.clientdogsysui : user.clientDogSysUi}"> <label><input type="checkbox" name="reFinger" value="1">重新录入指纹</label></p>
  <p>角色 <span id="roleBoxes"></span></p>
  <p><button type="submit">保存</button>
    <a href="${empty editType ? 'user.do' : 'userNew.do'}?method=userPopedom&id=${userId}${target_userid}">菜单权限</a>
    <a href="#" onclick="return state(1)">停用</a> <a href="#" onclick="return state(0)">启用</a></p>
</form>
<p id="msg"></p>
<script>
var f = document.forms[0], e = f.elements, roles = ',${empty editType ? user.roles : userRole},';
e['sex'].value = '${user.sex}';
e['state'].value = '${user.state}' || '0';
app.fetch('user.do?method=getRoleTree&id=0', null, function (t) {
  var d = app.parse(t), h = '';
  for (var i = 0; i < d.length; i++) {
    h += '<label><input type="checkbox" value="' + d[i].id + '"' + (roles.indexOf(',' + d[i].id + ',') >= 0 ? ' checked' : '')
      + '>' + app.esc(d[i].text) + '</label> ';
  }
  document.getElementById('roleBoxes').innerHTML = h;
});
/* 人员所属机构（新增时为当前用户的机构）的部门，含下级部门；选项记下部门所属机构 */
function depts(q, path) {
  app.fetch('user.do?method=departmentTree' + q, null, function (t) {
    var d = app.parse(t);
    for (var i = 0; d.length && i < d.length; i++) {
      var n = d[i], name = path + n.text + '/';
      var o = new Option(name, n.id, false, n.id == '${user.departmentid}');
      o.setAttribute('data-org', n.areaid);
      e['departmentid'].add(o);
      if (!n.leaf) depts('&isSubject=0&departid=' + n.departid, name);
    }
  });
}
depts('&isSubject=0&departid=${empty user.departid ? sessionScope.userSession.userOrganId : user.departid}', '');
function save(f) {
  var ids = [], c = document.querySelectorAll('#roleBoxes input:checked'), o = e['departmentid'].selectedOptions[0];
  for (var i = 0; i < c.length; i++) ids.push(c[i].value);
  e['roleId'].value = e['roles'].value = ids.join(',');
  if (o) e['departid'].value = o.getAttribute('data-org');
  if (e['id'].value) return send(f);
  /* 新增人员：登录名已存在时不保存 */
  app.fetch('user.do?method=CheckUser&loginid=' + encodeURIComponent(e['loginid'].value), null, function (t) {
    if (t == 'yes') document.getElementById('msg').textContent = '登录名已存在';
    else if (send(f)) f.submit();
  });
  return false;
}
function send(f) {
  if (e['editType'].value) return app.post(f);
  e['clientDogSysUi'].disabled = true; // user.do 的保存不改指纹（指纹由 setFingerRead 写）
  return true;
}
/* 停用/启用：userNew.do 改状态；user.do 禁用（Remove）或还原（Revert） */
function state(s) {
  var id = e['id'].value, url = e['editType'].value ? 'userNew.do?method=updateState&userId=' + id + '&state=' + s
    : s ? 'user.do?method=Remove&opt=0&id=' + id
    : 'user.do?method=Revert&id=' + id + '&departmentid=' + e['departmentid'].value + '&roles=' + roles.slice(1, -1);
  app.fetch(url, '', e['editType'].value ? app.show : function (t) { document.getElementById('msg').textContent = t; });
  return false;
}
</script>
</body></html>
