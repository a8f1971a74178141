<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单权限</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>菜单权限：${userName}</h2>
<p>灰色勾选的菜单来自角色，这里只设个人权限。</p>
<%-- 由 user.do 或 userNew.do 的 userPopedom 打开，保存回打开它的那个 --%>
<form method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}?method=popedomSave" onsubmit="return pick(this)">
  <input type="hidden" name="userId" value="${userId}"><input type="hidden" name="menuIds">
  <div id="tree"></div>
  <p><button type="submit">保存</button></p>
</form>
<script>
function draw(nodes) {
  var h = '<ul>';
  for (var i = 0; i < nodes.length; i++) {
    var n = nodes[i];
    h += '<li><label><input type="checkbox" value="' + app.esc(n.id) + '"' + (n.checked ? ' checked' : '') + (n.disabled ? ' disabled' : '')
      + '>' + app.esc(n.text) + '</label>' + (n.children && n.children.length ? draw(n.children) : '') + '</li>';
  }
  return h + '</ul>';
}
app.fetch('user.do?method=popedom&userId=${userId}', null, function (t) { document.getElementById('tree').innerHTML = draw(app.parse(t)); });
/* 个人权限存为以点分隔的菜单id：.1.2. */
function pick(f) {
  var ids = [], c = document.querySelectorAll('#tree input:checked:not(:disabled)');
  for (var i = 0; i < c.length; i++) ids.push(c[i].value);
  f.elements['menuIds'].value = ids.length ? '.' + ids.join('.') + '.' : '';
  return true;
}
</script>
</body></html>
