<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List,com.renreria.framework.pub.lock.LockInfoVO" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>在线用户</title><script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h3>在线用户</h3>
<table id="users" border="1"><thead><tr><th>姓名</th><th>登录名</th><th>IP</th><th>登录时间</th><th></th></tr></thead><tbody></tbody></table>
<h4>发送消息</h4>
<form action="onlineUser.do?method=sendMessage" onsubmit="return app.post(this, function () { document.getElementById('msg').textContent = '已发送'; })">
  发给 <select name="userId" id="to"><option value="00A00">所有人</option></select>
  标题 <input name="txtTitle"> 失效时间 <input name="destroy_time" placeholder="yyyy-MM-dd HH:mm"><br>
  <textarea name="txtMsg" rows="3" cols="60"></textarea><br>
  <button type="submit">发送</button> <span id="msg"></span>
</form>
<h4>全局锁</h4>
<table border="1"><tr><th>锁</th><th>用户</th><th>加锁时间</th></tr>
<% List locks = (List) request.getAttribute("lockList");
   for (int i = 0; locks != null && i < locks.size(); i++) { LockInfoVO lock = (LockInfoVO) locks.get(i); %>
<tr><td><%= lock.getStrKey() %></td><td><%= lock.getStrUserid() %></td><td><%= lock.getStrWorktime() %></td></tr>
<% } %>
</table>
<script>
  /* 用户之间以 || 分隔，字段之间以 `` 分隔：姓名、登录名、用户id、IP、登录时间、模块名、模块id、session id */
  app.fetch('onlineUser.do?method=getOnlineUserList', null, function (t) {
    var html = '', opts = '';
    t.split('||').forEach(function (u) {
      var f = u.split('``');
      if (f.length < 8) return;
      html += '<tr><td>' + app.esc(f[0]) + '</td><td>' + app.esc(f[1]) + '</td><td>' + app.esc(f[3]) + '</td><td>' + app.esc(f[4]) +
        '</td><td><a href="#" onclick="return kick(\'' + app.esc(f[7]) + '\')">踢出</a></td></tr>';
      opts += '<option value="' + app.esc(f[2]) + '">' + app.esc(f[0]) + '</option>';
    });
    document.querySelector('#users tbody').innerHTML = html;
    document.getElementById('to').innerHTML += opts;
  });
  function kick(sessionId) {
    if (confirm('踢出？')) app.fetch('onlineUser.do?method=kickUser&sessionId=' + encodeURIComponent(sessionId), '', function () { location.reload(); });
    return false;
  }
</script>
</body></html>
