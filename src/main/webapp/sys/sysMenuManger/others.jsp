<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>其他菜单</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2 id="name"></h2><ul id="items"></ul>
<script>
var menu = ${menu} || {name: '没有这组其他菜单', items: []}, html = '';
for (var i = 0; i < menu.items.length; i++) html += '<li><a href="' + app.esc(menu.items[i].url) + '">' + app.esc(menu.items[i].name) + '</a></li>';
document.getElementById('name').textContent = menu.name;
document.getElementById('items').innerHTML = html;
</script>
</body></html>
