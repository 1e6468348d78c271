/* Channel activities: a shared list of activities for the voice channel, kept by the server. Each
   change is a write with an operation id, stored as the tool's draft until the server confirms it. */
$('addButton').textContent = T('添加', 'Add');
function render(state) {
  $('items').replaceChildren(...state.items.map(item => {
    const li = document.createElement('li'), span = document.createElement('span');
    span.textContent = item.text + ' — ' + item.name;
    if (item.done) span.className = 'done';
    const toggle = document.createElement('button'), remove = document.createElement('button');
    toggle.textContent = item.done ? T('重开', 'Reopen') : T('完成', 'Done');
    remove.textContent = T('删除', 'Remove');
    toggle.onclick = () => write({ action: 'toggle', itemId: item.id });
    remove.onclick = () => write({ action: 'remove', itemId: item.id });
    li.append(span, toggle, remove);
    return li;
  }));
}
async function load() {
  try { render(await call('read', { channelId: ctx.channelId, game: ctx.game })); } catch (e) { status(e.error); }
}
async function send(input) {
  render(await call('write', input));
  bridge.acknowledgeToolDraft(input.operationId);
}
async function write(change) {
  try {
    const left = bridge.readToolDraft();
    if (left && left !== 'null') await send(JSON.parse(left));
    const input = Object.assign({ channelId: ctx.channelId, game: ctx.game, operationId: Date.now() + '-' + Math.random().toString(36).slice(2) }, change);
    if (!bridge.writeToolDraft(JSON.stringify(input))) return status(T('工具正忙，请稍后重试。', 'The tool is busy. Try again shortly.'));
    await send(input);
    status('');
  } catch (e) { status(e.error); }
}
function start() {
  const left = bridge.readToolDraft();
  if (left && left !== 'null') send(JSON.parse(left)).catch(e => status(e.error)); else load();
}
$('add').onsubmit = e => {
  e.preventDefault();
  const text = $('text').value.trim();
  if (text) { $('text').value = ''; write({ action: 'add', text }); }
};
