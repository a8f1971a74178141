<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>房间设备管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>房间设备管理</h2>
<form action="room.do"><input type="hidden" name="method" value="list">机构 <input name="unitId" value="${unitId}"> <button>查询</button>
  <a href="room.do?method=edit&unitId=${unitId}">新增房间</a></form>
<table id="rooms" border="1"><thead><tr><th>房间编号</th><th>房间类型</th><th>房间IP</th><th>门禁控制器编号</th><th>门编号</th>
  <th>首页</th><th>排序</th><th></th></tr></thead><tbody></tbody></table>
<div id="rooms_pager"></div><p id="msg"></p>
<script>
app.grid('rooms', 'autoid=8001&tableId=room&sort=sortflag&dir=asc&refer=${unitId}',
  ['roombh', 'roomtype', 'roomip', 'doorctlbh', 'doorbh', 'indexpage', 'sortflag'],
  function (r) { return 'room.do?method=edit&uuid=' + r.UUID + '&unitId=${unitId}'; },
  function (r) { return 'room.do?method=delete&uuid=' + r.UUID; });
</script>
</body></html>
