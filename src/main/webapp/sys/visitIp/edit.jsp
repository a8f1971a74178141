<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>IP限制访问登录</title>
<script src="${pageContext.request.contextPath}/js/app.js"></script></head>
<body>
<h2>IP限制访问登录</h2>
<form action="visitIp.do?method=save" onsubmit="return app.post(this, function (t) { if (app.show(t)) location.href = 'visitIp.do?method=main&unitId=${visitIp.organid_}'; })">
  <input type="hidden" name="editType" value="${editType}">
  <input type="hidden" name="uuid" value="${visitIp.uuid}">
  <input type="hidden" name="organid_" value="${visitIp.organid_}">
  <input type="hidden" name="popedom" value="${visitIp.popedom}">
  <p>用户访问IP <input name="loginip" value="${visitIp.loginip}"></p>
  <p>是/否可以访问 <select name="state"><option>是</option><option${visitIp.state == '否' ? ' selected' : ''}>否</option></select></p>
  <p>首页 <input name="indexpage" value="${visitIp.indexpage}"></p>
  <p>备注 <input name="remark" value="${visitIp.remark}"></p>
  <p><button type="submit">保存</button> <a href="visitIp.do?method=main&unitId=${visitIp.organid_}">返回</a></p>
</form>
<p>状态：<a href="#" onclick="return state(1)">启用</a> <a href="#" onclick="return state(0)">停用</a>
  <a href="visitIp.do?method=loginIPPopedom&uuid=${visitIp.uuid}">菜单权限</a></p>
<p id="msg"></p>
<script>
function state(s) {
  app.fetch('visitIp.do?method=updateState&uuid=${visitIp.uuid}&state=' + s, '', function (t) { if (app.show(t)) location.reload(); });
  return false;
}
</script>
</body></html>
