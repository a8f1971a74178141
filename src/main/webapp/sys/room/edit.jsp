<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>房间设备</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>房间设备</h2>
<form action="room.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'room.do?method=main&unitId=${room.organId_}'; })">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="uuid" value="${room.uuid}">
  <input type="hidden" name="organId_" value="${room.organId_}">
  <input type="hidden" name="popedom" value="${room.popedom}">
  <p>房间编号 <input name="roombh" value="${room.roombh}"></p>
  <p>房间类型 <input name="roomtype" value="${room.roomtype}"></p>
  <p>房间IP <input name="roomip" value="${room.roomip}"></p>
  <p>门禁控制器编号 <input name="doorctlbh" value="${room.doorctlbh}"></p>
  <p>门编号 <input name="doorbh" value="${room.doorbh}"></p>
  <p>首页 <input name="indexpage" value="${room.indexpage}"></p>
  <p>排序 <input name="sortflag" value="${room.sortflag}"></p>
  <p><button type="submit">保存</button> <a href="room.do?method=roomPopedom&uuid=${room.uuid}">菜单权限</a>
    <a href="room.do?method=main&unitId=${room.organId_}">返回</a></p>
</form>
<p id="msg"></p>
</body></html>
