/* Shared page helpers: fetch a *.do URL, read its reply (strict or loose JSON), draw rows into a
   table, page through a grid of /general.do, post a form and show its [{"result":..,"error":..}] reply. */
var app = {
  /* GET url, or POST body (a query string, or FormData for a file) when given; cb(text) on answer */
  fetch: function (url, body, cb) {
    var x = new XMLHttpRequest();
    x.open(body == null ? 'GET' : 'POST', url);
    if (body != null && !(body instanceof FormData)) x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded;charset=UTF-8');
    x.onload = function () { cb(x.responseText); };
    x.send(body);
  },
  /* a reply as data: JSON, or loose JSON whose keys are not quoted */
  parse: function (text) {
    try { return JSON.parse(text); } catch (e) { return new Function('return (' + text + ')')(); }
  },
  esc: function (v) {
    return String(v == null ? '' : v).replace(/[&<>"]/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
  },
  /* rows into the tbody of table id: one cell a column (keys looked up as given or in upper case,
     or a function(row) giving the cell's HTML); link(row) gives the href of the first cell, del(row)
     the URL of a delete link */
  rows: function (id, rows, cols, link, del) {
    var html = '';
    for (var i = 0; i < rows.length; i++) {
      var r = rows[i];
      html += '<tr>';
      for (var j = 0; j < cols.length; j++) {
        var v = typeof cols[j] == 'function' ? cols[j](r) : app.esc(r[cols[j]] != null ? r[cols[j]] : r[cols[j].toUpperCase()]);
        html += '<td>' + (j == 0 && link ? '<a href="' + link(r) + '">' + v + '</a>' : v) + '</td>';
      }
      if (del) html += '<td><a href="#" onclick="return app.del(\'' + del(r) + '\')">删除</a></td>';
      html += '</tr>';
    }
    document.querySelector('#' + id + ' tbody').innerHTML = html;
  },
  /* one page of /general.do?method=getGridJsonData (params: autoid and the rest; or the whole URL of
     another *.do job answering the same way), drawn as app.rows */
  grid: function (id, params, cols, link, del, start, limit) {
    start = start || 0; limit = limit || 20;
    var url = /\.do\?/.test(params) ? params : 'general.do?method=getGridJsonData&' + params;
    app.fetch(url + '&start=' + start + '&limit=' + limit, null, function (t) {
      var d = app.parse(t);
      app.rows(id, d.results || [], cols, link, del);
      var pager = document.getElementById(id + '_pager');
      if (pager) pager.innerHTML = (start + 1) + '-' + (start + (d.results || []).length) + ' / ' + d.totalCount +
        (start > 0 ? ' <a href="#" id="' + id + '_prev">上一页</a>' : '') +
        (start + limit < d.totalCount ? ' <a href="#" id="' + id + '_next">下一页</a>' : '');
      var prev = document.getElementById(id + '_prev'), next = document.getElementById(id + '_next');
      if (prev) prev.onclick = function () { app.grid(id, params, cols, link, del, start - limit, limit); return false; };
      if (next) next.onclick = function () { app.grid(id, params, cols, link, del, start + limit, limit); return false; };
    });
  },
  /* the first result of a [{"result":..,"error":..}] reply, shown in #msg; true when it succeeded */
  show: function (text) {
    var d = app.parse(text), r = d && d.length ? d[0] : d, ok = r && (r.result == 1 || r.result === true || r.result === '1');
    var msg = document.getElementById('msg');
    if (msg) msg.textContent = ok ? '成功' : ('失败 ' + app.esc(r && (r.error || r.msg || r.result)));
    return ok;
  },
  /* posts a form by its fields; cb(text), or app.show by default */
  post: function (form, cb) {
    var parts = [];
    for (var i = 0; i < form.elements.length; i++) {
      var e = form.elements[i];
      if (!e.name || ((e.type == 'checkbox' || e.type == 'radio') && !e.checked)) continue;
      parts.push(encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value));
    }
    app.fetch(form.getAttribute('action'), parts.join('&'), cb || app.show);
    return false;
  },
  /* a menu tree of method=popedom ({id,text,checked,disabled,children}) as nested checkboxes into element id */
  tree: function (id, nodes) {
    var html = function (l) {
      var s = '<ul>';
      for (var i = 0; i < l.length; i++) s += '<li><label><input type="checkbox" value="' + app.esc(l[i].id) + '"' +
        (l[i].checked ? ' checked' : '') + (l[i].disabled ? ' disabled' : '') + '>' + app.esc(l[i].text) + '</label>' + html(l[i].children || []) + '</li>';
      return s + '</ul>';
    };
    document.getElementById(id).innerHTML = html(nodes);
  },
  /* the checked ids of app.tree (not the disabled ones) as a popedom: ".a.b.", or "" when none */
  treeIds: function (id) {
    var ids = [], c = document.querySelectorAll('#' + id + ' input:checked:not(:disabled)');
    for (var i = 0; i < c.length; i++) ids.push(c[i].value);
    return ids.length ? '.' + ids.join('.') + '.' : '';
  },
  /* posts the data-id of each input.ord, ordered by the numbers typed in them, as values=id,id,.. */
  order: function (url) {
    var a = [].slice.call(document.querySelectorAll('input.ord'));
    a.sort(function (x, y) { return x.value - y.value; });
    app.fetch(url, 'values=' + a.map(function (e) { return encodeURIComponent(e.getAttribute('data-id')); }).join(','),
      function () { location.reload(); });
    return false;
  },
  del: function (url) {
    if (confirm('删除？')) app.fetch(url, '', function (t) { if (app.show(t)) location.reload(); });
    return false;
  }
};
