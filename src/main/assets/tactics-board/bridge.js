/* The page side of the InoriChannelAndroid bridge: requests with ids, replies and events from the app. */
const bridge = window.InoriChannelAndroid, pending = {}, zh = new URLSearchParams(location.search).get('lang') === 'zh';
let seq = 0, ctx = null, online = true;
const T = (z, e) => zh ? z : e, $ = id => document.getElementById(id);
function call(method, input) {
  return new Promise((ok, no) => { const id = ++seq; pending[id] = { ok, no }; bridge.postMessage(JSON.stringify({ id, method, input })); });
}
function status(text) { $('status').textContent = text || ''; }
window.addEventListener('inori-channel-android', e => {
  const d = e.detail;
  if (d.id && pending[d.id]) {
    if (d.type) return status(d.type === 'save-writing' ? T('正在保存…', 'Saving…') : '');
    const p = pending[d.id]; delete pending[d.id];
    return 'result' in d ? p.ok(d.result) : p.no(d);
  }
  if (d.type === 'init') { ctx = d; online = d.online; bridge.postMessage(JSON.stringify({ method: 'initialized' })); start(); }
  else if (d.type === 'refresh') load();
  else if (d.type === 'connection') { online = d.online; status(online ? '' : T('离线', 'Offline')); }
  else if (d.type === 'theme') for (const [k, v] of Object.entries(d.palette)) document.documentElement.style.setProperty('--' + k, v);
  else if (d.type && d.type.startsWith('import-picker-')) status(d.type === 'import-picker-cancelled' ? '' : T('无法导入。', 'Could not import.'));
});
addEventListener('load', () => bridge.postMessage(JSON.stringify({ id: ++seq, method: 'ready' })));
