<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>监控视频管理</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>监控视频管理</h2>
<form action="video.do"><input type="hidden" name="method" value="list">机构 <input name="unitId" value="${unitId}"> <button>查询</button>
  <a href="video.do?method=edit&unitId=${unitId}">新增摄像头</a></form>
<table id="videos" border="1"><thead><tr><th>摄像头编号</th><th>摄像头名称</th><th>房间编号</th><th>房间类型</th>
  <th>摄像头文件编号</th><th>偏移量</th><th>备注</th><th></th></tr></thead><tbody></tbody></table>
<div id="videos_pager"></div><p id="msg"></p>
<script>
app.grid('videos', 'autoid=8002&tableId=video&sort=roombh,camerabh&refer=${unitId}',
  ['camerabh', 'cameramc', 'roombh', 'roomtype', 'camerafilebh', 'camrejust', 'remark'],
  function (r) { return 'video.do?method=edit&uuid=' + r.UUID + '&unitId=${unitId}'; },
  function (r) { return 'video.do?method=delete&uuid=' + r.UUID; });
</script>
</body></html>
