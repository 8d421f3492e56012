/* STAND-IN script of the hub's chat page (stubs/web/chat.html): login with the token, the session
   list, messages with file links, the device choice and the theme switch. */
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var bridge = window.JcodeAndroid;
  var token = localStorage.getItem('jcode_token') || (bridge ? bridge.getSavedAuthToken() : '') || '';
  var app = $('app');

  function api(path, options) {
    options = options || {};
    options.headers = {Authorization: 'Bearer ' + token};
    return fetch(path, options).then(function (r) {
      if (r.status === 401) { logout(); throw new Error('401'); }
      return r.json();
    });
  }

  function logout() {
    token = '';
    localStorage.removeItem('jcode_token');
    $('login').hidden = false;
    if (bridge) bridge.onAuthToken('');
  }

  function renderDevices(bridges, current) {
    var select = $('device');
    select.innerHTML = '<option value="none">空挂载</option>';
    bridges.forEach(function (b) {
      var option = document.createElement('option');
      option.value = b.device_id;
      option.textContent = b.device_name + ' · ' + b.workspace_name;
      select.appendChild(option);
    });
    select.value = current || 'none';
    var label = select.value === 'none' ? '空挂载' : select.options[select.selectedIndex].textContent;
    document.title = 'Jcode · ' + (app.getAttribute('data-session') ? label : '移动工作台');
  }

  function renderMessages(detail) {
    var box = $('messages');
    box.innerHTML = '';
    detail.messages.forEach(function (m) {
      var div = document.createElement('div');
      div.className = 'msg ' + m.role;
      m.content.split(/(file:[\w.\-]+)/).forEach(function (part) {
        if (part.indexOf('file:') !== 0) { div.appendChild(document.createTextNode(part)); return; }
        var name = part.substring(5);
        var link = document.createElement('a');
        link.href = '/api/files/' + encodeURIComponent(name);
        link.textContent = name;
        var download = document.createElement('a');
        download.href = link.href + '?download=1';
        download.textContent = ' ⤓';
        div.appendChild(link);
        div.appendChild(download);
      });
      box.appendChild(div);
    });
    box.scrollTop = box.scrollHeight;
  }

  function openSession(id) {
    app.setAttribute('data-session', id);
    $('sidebar').classList.remove('open');
    loadCurrent();
  }

  function loadCurrent() {
    var id = app.getAttribute('data-session');
    if (!id) return;
    api('/api/sessions/' + encodeURIComponent(id)).then(renderMessages);
  }

  function loadList() {
    if (!token) return;
    api('/api/sessions').then(function (list) {
      $('login').hidden = true;
      var nav = $('sidebar');
      nav.innerHTML = '';
      var current = app.getAttribute('data-session');
      var target = 'none';
      list.sessions.forEach(function (s) {
        var item = document.createElement('a');
        item.setAttribute('data-session-id', s.session_id);
        item.textContent = (s.is_running ? '⏳ ' : '') + s.title;
        item.onclick = function () { openSession(s.session_id); };
        nav.appendChild(item);
        if (s.session_id === current) target = s.target_device_id;
      });
      renderDevices(list.bridges, target);
    }).catch(function () {});
  }

  $('login').onsubmit = function (e) {
    e.preventDefault();
    token = $('token').value.trim();
    fetch('/api/sessions', {headers: {Authorization: 'Bearer ' + token}}).then(function (r) {
      if (r.status !== 200) { $('login-error').textContent = '令牌无效'; token = ''; return; }
      localStorage.setItem('jcode_token', token);
      if (bridge) bridge.onAuthToken(token);
      loadList();
    });
  };
  $('logout').onclick = logout;
  $('refresh').onclick = loadCurrent;
  $('theme').onclick = function () {
    var next = document.documentElement.getAttribute('data-theme') === 'dark' ? 'light' : 'dark';
    document.documentElement.setAttribute('data-theme', next);
  };
  $('device').onchange = function () {
    var id = app.getAttribute('data-session');
    if (!id) return;
    api('/api/sessions/' + encodeURIComponent(id) + '/target', {method: 'POST', body: $('device').value})
      .then(loadList);
  };

  if (token) loadList(); else $('login').hidden = false;
  setInterval(loadList, 3000);
})();
