<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色成员</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<p>单位 ${unitId} 的用户，勾选者属于该角色</p>
<div id="users"></div><button onclick="save()">保存</button> <span id="msg"></span>
<script>
app.fetch('general.do?method=getGridJsonData&autoid=5004&tableId=roleuser&start=0&limit=1000&refer=${unitId}&refer1=${roleId}', null, function (t) {
  var rows = app.parse(t).results || [], html = '';
  for (var i = 0; i < rows.length; i++) html += '<label><input type="checkbox" value="' + app.esc(rows[i].ID) + '"' +
    (rows[i].INROLE > 0 ? ' checked' : '') + '>' + app.esc(rows[i].NAME) + ' (' + app.esc(rows[i].LOGINID) + ')</label><br>';
  document.getElementById('users').innerHTML = html;
});
function save() {
  var ids = [], c = document.querySelectorAll('#users input:checked');
  for (var i = 0; i < c.length; i++) ids.push(c[i].value);
  app.fetch('roleNew.do?method=userRoleSave', 'roleId=${roleId}&unitId=${unitId}&pope=' + ids.join(','), function (t) {
    document.getElementById('msg').textContent = t == 'ok' ? '成功' : '失败';
  });
}
</script>
</body></html>
