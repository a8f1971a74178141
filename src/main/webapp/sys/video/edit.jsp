<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>监控视频</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>监控视频</h2>
<form action="video.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'video.do?method=main&unitId=${movieEnv.organid_}'; })">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="uuid" value="${movieEnv.uuid}">
  <input type="hidden" name="organid_" value="${movieEnv.organid_}">
  <p>房间 <select name="mainformid" id="room"></select></p>
  <p>摄像头编号 <input name="camerabh" value="${movieEnv.camerabh}"></p>
  <p>摄像头名称 <input name="cameramc" value="${movieEnv.cameramc}"></p>
  <p>摄像头文件编号 <input name="camerafilebh" value="${movieEnv.camerafilebh}"></p>
  <p>偏移量 <input name="camrejust" value="${movieEnv.camrejust}"></p>
  <p>备注 <input name="remark" value="${movieEnv.remark}"></p>
  <p><button type="submit">保存</button> <a href="video.do?method=main&unitId=${movieEnv.organid_}">返回</a></p>
</form>
<p id="msg"></p>
<script>
app.fetch('general.do?method=getGridJsonData&autoid=8001&tableId=room&start=0&limit=1000&refer=${movieEnv.organid_}', null, function (t) {
  var rooms = app.parse(t).results || [], html = '';
  for (var i = 0; i < rooms.length; i++) html += '<option value="' + app.esc(rooms[i].UUID) + '"' +
    (rooms[i].UUID == '${movieEnv.mainformid}' ? ' selected' : '') + '>' + app.esc(rooms[i].ROOMBH) + '</option>';
  document.getElementById('room').innerHTML = html;
});
</script>
</body></html>
