<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>文书模版</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>文书模版</h2>
<form action="paper.do"><input type="hidden" name="method" value="list">机构 <input name="unitId" value="${unitId}"> <button>查询</button>
  <a href="paper.do?method=edit&unitId=${unitId}">新增模版</a></form>
<table id="papers" border="1"><thead><tr><th>模版名称</th><th>类型</th><th>类型名称</th><th>实现类</th><th>备注</th><th></th></tr></thead><tbody></tbody></table>
<div id="papers_pager"></div><p id="msg"></p>
<script>
app.grid('papers', 'autoid=7004&tableId=paper&sort=sortflag&dir=asc&refer=${unitId}',
  ['papname', 'typeid', 'typename', 'classname', 'remark'],
  function (r) { return 'paper.do?method=edit&papId=' + r.PAPID + '&unitId=${unitId}'; },
  function (r) { return 'paper.do?method=delete&papid=' + r.PAPID; });
</script>
</body></html>
