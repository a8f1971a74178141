<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>首页</title><script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h3>首页</h3>
<table id="menus" border="1"><thead><tr><th>模块</th><th>数量</th></tr></thead><tbody></tbody></table>
<div id="notice" style="display:none;border:1px solid red">
  <b id="noticeTitle"></b> <span id="noticeBody"></span>
  <button onclick="app.fetch('onlineUser.do?method=notReminding', '', function () { document.getElementById('notice').style.display = 'none'; })">不再提醒</button>
</div>
<h4>工作日报</h4>
<form action="info.do?method=schedularSave2" onsubmit="return app.post(this, function (t) { document.getElementById('msg').textContent = app.parse(t).msg; memos(); })">
  日期 <input name="workdate" id="workdate"> 状态 <input name="status" value="1"><br>
  <textarea name="workmemo" rows="3" cols="60"></textarea><br>
  <button type="submit">保存</button> <span id="msg"></span>
</form>
<table id="memos" border="1"><thead><tr><th>日期</th><th>内容</th><th>更新时间</th></tr></thead><tbody></tbody></table>
<script>
  app.fetch('info.do?method=mainCount', null, function (t) {
    app.rows('menus', app.parse(t) || [], ['name', 'menucount'], function (r) { return r.act; });
  });
  document.getElementById('workdate').value = new Date().toISOString().substring(0, 10);
  function memos() {
    app.fetch('info.do?method=getWorkmemo', null, function (t) { app.rows('memos', app.parse(t), ['workdate', 'remark', 'updatetime']); });
  }
  function messages() {
    app.fetch('onlineUser.do?method=isOkMessage', null, function (t) {
      var d = t ? app.parse(t) : [];
      if (!d.length || !d[0].msg) return;
      var m = d[0].msg.split('#B70C6hcA');
      document.getElementById('noticeTitle').textContent = m[0];
      document.getElementById('noticeBody').textContent = m[1];
      document.getElementById('notice').style.display = '';
    });
  }
  memos(); messages();
  setInterval(messages, ${refreshPerSecond} * 1000);
</script>
</body></html>
