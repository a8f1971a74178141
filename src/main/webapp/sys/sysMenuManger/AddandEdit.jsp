<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单</title></head>
<body>
<h2>菜单</h2>
<form method="post" action="sysMenuManger.do?method=save">
  <input type="hidden" name="id" value="${menu.id}"><input type="hidden" name="sysid" value="${sysId}">
  <p>菜单编号 <input name="menu_id" value="${menu.menu_id}"> 名称 <input name="name" value="${menu.name}"></p>
  <p>上级 <select name="parentid"><option value="00">(顶级)</option>
<% java.util.Map<?, ?> menu = (java.util.Map<?, ?>) request.getAttribute("menu");
   for (Object parent : (java.util.List<?>) request.getAttribute("vector")) { String menuId = parent.toString().split("--")[0]; %>
    <option value="<%= menuId %>" <%= menuId.equals(menu.get("parentid")) ? "selected" : "" %>><%= parent %></option>
<% } %></select>
    层级 <select name="depth"><option value="1">目录</option><option value="0" ${menu.depth == '0' ? 'selected' : ''}>末级</option></select>
    类型 <select name="ctype"><option value="01">菜单</option><option value="02" ${menu.ctype == '02' ? 'selected' : ''}>按钮</option></select></p>
  <p>地址 <input name="act" value="${menu.act}" size="50"> 帮助地址 <input name="helpact" value="${menu.helpact}"></p>
  <p>目标(homePage 为首页模块) <input name="target" value="${menu.target}"> 验证 <input name="isvalidate" value="${menu.isvalidate}">
    属性 <input name="property" value="${menu.property}"> 排序 <input name="power" value="${menu.power}"></p>
  <p>${dogVersion == null ? '' : '可选版本：'}${dogVersion}</p>
  <p>统计SQL <textarea name="menusql" cols="60">${menu.menusql}</textarea></p>
  <p><button type="submit">保存</button> <a href="sysMenuManger.do?method=newlist&sysId=${sysId}">返回</a></p>
</form>
</body></html>
