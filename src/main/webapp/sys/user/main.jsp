<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>人员管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>人员管理</h2>
<table><tr><td valign="top"><ul id="units"></ul></td>
  <td><iframe name="list" src="userNew.do?method=list&view=${view}" width="900" height="600"></iframe></td></tr></table>
<script>
/* 机构树（含下级机构），点机构在右侧列出其人员 */
function units(ul, q) {
  app.fetch('user.do?method=departmentTree' + q, null, function (t) {
    var d = app.parse(t);
    for (var i = 0; d.length && i < d.length; i++) {
      if (d[i].isSubject != '1') continue;
      var li = document.createElement('li');
      li.innerHTML = '<a target="list" href="userNew.do?method=list&view=${view}&unitId=' + d[i].departid + '">' + app.esc(d[i].text) + '</a><ul></ul>';
      ul.appendChild(li);
      if (!d[i].leaf) units(li.lastChild, '&isSubject=1&departid=' + d[i].departid);
    }
  });
}
units(document.getElementById('units'), '');
</script>
</body></html>
