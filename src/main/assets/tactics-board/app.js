/* Tactics board: markers on a map shared by the voice channel. Edits stay local (and in the tool's
   draft) until Save writes the board; Ping sends a signal others see; export, backup and import
   go through the app's file dialogs. */
let board = { map: 'field', markers: [], signal: null }, dirty = false;
const canvas = $('board'), g = canvas.getContext('2d');
[['save', '保存', 'Save'], ['clear', '清空', 'Clear'], ['png', '导出图片', 'Export PNG'], ['backup', '备份', 'Backup'],
 ['importLabel', '导入', 'Import'], ['pingLabel', '标记提示', 'Ping']].forEach(([id, z, e]) => $(id).textContent = T(z, e));
function draw() {
  const map = ctx.maps.find(m => m.id === board.map) || ctx.maps[0];
  g.fillStyle = map.color; g.fillRect(0, 0, canvas.width, canvas.height);
  g.strokeStyle = 'rgba(255,255,255,.3)';
  for (let i = 1; i < map.grid; i++) {
    g.beginPath(); g.moveTo(i * canvas.width / map.grid, 0); g.lineTo(i * canvas.width / map.grid, canvas.height);
    g.moveTo(0, i * canvas.height / map.grid); g.lineTo(canvas.width, i * canvas.height / map.grid); g.stroke();
  }
  g.fillStyle = '#ffeb3b';
  for (const m of board.markers) { g.beginPath(); g.arc(m.x * canvas.width, m.y * canvas.height, 10, 0, 7); g.fill(); }
  if (board.signal) { g.strokeStyle = '#f44336'; g.lineWidth = 3; g.beginPath(); g.arc(board.signal.x * canvas.width, board.signal.y * canvas.height, 18, 0, 7); g.stroke(); g.lineWidth = 1; }
  $('map').value = board.map;
}
function edited() { dirty = true; bridge.writeToolDraft(JSON.stringify(board.markers)); draw(); }
async function load() {
  try {
    const server = await call('read', { channelId: ctx.channelId });
    board = dirty ? Object.assign(board, { signal: server.signal }) : server;
    draw();
  } catch (e) { status(e.error); }
}
function start() {
  $('map').replaceChildren(...ctx.maps.map(m => new Option(zh ? m.nameZh : m.name, m.id)));
  const left = JSON.parse(bridge.readToolDraft() || '[]');
  load().then(() => { if (left.length) { board.markers = left; dirty = true; draw(); } });
}
canvas.onclick = async e => {
  const r = canvas.getBoundingClientRect(), x = (e.clientX - r.left) / r.width, y = (e.clientY - r.top) / r.height;
  if ($('ping').checked) { try { board = await call('signal', { channelId: ctx.channelId, x, y }); draw(); } catch (err) { status(err.error); } }
  else { board.markers.push({ x, y }); edited(); }
};
$('map').onchange = () => { board.map = $('map').value; edited(); };
$('clear').onclick = () => { board.markers = []; edited(); };
$('save').onclick = async () => {
  try { board = await call('write', { channelId: ctx.channelId, map: board.map, markers: board.markers }); dirty = false; bridge.writeToolDraft('[]'); draw(); status(T('已保存', 'Saved')); }
  catch (e) { status(e.error); }
};
async function saveFile(method, input) {
  try { status((await call(method, input)) ? T('已导出', 'Exported') : ''); } catch (e) { status(e.error); }
}
$('png').onclick = () => saveFile('export', { png: canvas.toDataURL('image/png') });
$('backup').onclick = () => saveFile('backup', { json: JSON.stringify({ map: board.map, markers: board.markers }) });
$('import').onchange = () => {
  const file = $('import').files[0];
  if (!file) return;
  file.text().then(text => {
    const data = JSON.parse(text);
    board.map = data.map; board.markers = data.markers; edited();
  }).catch(() => status(T('无法导入。', 'Could not import.'))).finally(() => { $('import').value = ''; });
};
