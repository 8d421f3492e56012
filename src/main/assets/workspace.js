/*
 * Evaluated by MainActivity.workspaceAction as (script)(action, value, session); it must stay one
 * function expression. It drives the chat page through its DOM: #app (data-session), #login,
 * #sidebar (class open, items with data-session-id), #refresh, #messages and <select id="device">,
 * and returns a plain object that the WebView hands back as JSON.
 */
function (action, value, session) {
  var doc = document;
  var app = doc.getElementById('app');
  var current = app ? (app.getAttribute('data-session') || '') : '';
  var sidebar = doc.getElementById('sidebar');
  var bridge = window.JcodeAndroid;

  function report() {
    var root = doc.getElementById('app');
    var sid = root ? (root.getAttribute('data-session') || '') : '';
    var theme = doc.documentElement.getAttribute('data-theme') || 'dark';
    var seen = window.__jcodeSeen;
    if (sid !== seen.session) { seen.session = sid; bridge.onActiveSession(sid); }
    if (theme !== seen.theme) { seen.theme = theme; bridge.onThemeChanged(theme); }
  }

  if (action === 'watch') {
    var style = doc.getElementById('jcode-mobile');
    if (!style) {
      style = doc.createElement('style');
      style.id = 'jcode-mobile';
      (doc.head || doc.documentElement).appendChild(style);
    }
    style.textContent = value;
    // Once per page: the flag goes away with the page, so a reload watches again.
    if (!window.__jcodeSeen && bridge) {
      window.__jcodeSeen = {};
      new MutationObserver(report).observe(doc.documentElement, {
        attributes: true, subtree: true, attributeFilter: ['data-session', 'data-theme']
      });
      report();
    }
    return {watching: true};
  }
  if (action === 'open-session') {
    var items = sidebar ? sidebar.querySelectorAll('[data-session-id]') : [];
    for (var i = 0; i < items.length; i++) {
      if (items[i].getAttribute('data-session-id') === value) { items[i].click(); return {opened: true}; }
    }
    return {opened: false};
  }
  if (action === 'refresh-current') {
    var refresh = doc.getElementById('refresh');
    if (refresh && (value === '' || value === current)) { refresh.click(); return {refreshed: true}; }
    return {refreshed: false};
  }
  if (action === 'scroll-bottom') {
    var messages = doc.getElementById('messages');
    if (messages) messages.scrollTop = messages.scrollHeight;
    return {scrolled: !!messages};
  }
  if (action === 'toggle-sidebar') {
    if (sidebar) sidebar.classList.toggle('open');
    return {open: !!sidebar && sidebar.classList.contains('open')};
  }
  if (action === 'close-sidebar') {
    var wasOpen = !!sidebar && sidebar.classList.contains('open');
    if (wasOpen) sidebar.classList.remove('open');
    return {closed: wasOpen && !sidebar.classList.contains('open')};
  }
  var login = doc.getElementById('login');
  var loggedOut = !!login && !login.hidden && getComputedStyle(login).display !== 'none';
  var select = doc.getElementById('device');
  if (action === 'list') {
    if (loggedOut) return {state: 'login'};
    var choices = [];
    if (select) {
      for (var j = 0; j < select.options.length; j++) {
        var option = select.options[j];
        choices.push({id: option.value, label: option.text, active: option.selected});
      }
    }
    return {state: 'ready', session: current, choices: choices};
  }
  if (action === 'select') {
    if (loggedOut || !select || session !== current) return {state: 'changed'};
    select.value = value;
    if (select.value !== value) return {state: 'changed'};
    select.dispatchEvent(new Event('change', {bubbles: true}));
    return {state: 'selected'};
  }
  return {state: 'unknown'};
}
