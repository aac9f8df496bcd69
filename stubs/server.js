// Stand-in for the app's server (ru.alsator.streams), for running and testing the app on this machine.
// It is not the real server: data lives in memory, seeded at start from data.json beside this file,
// and it does the real work (logins, tokens, paging, search, comments, profiles, socket.io broadcasts).
// Start: node server.js <port>   (or PORT=<port> node server.js); listens on 127.0.0.1 only.
// Test-only control calls: POST /_control/emit {event, data}, POST /_control/disconnect, POST /_control/apps {rows}, POST /_control/reset.
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const zlib = require('node:zlib');
const crypto = require('node:crypto');
const { Server } = require('socket.io');

const DIR = __dirname;
const PORT = Number(process.argv[2] || process.env.PORT);
if (!Number.isInteger(PORT) || PORT <= 0) {
  console.error('usage: node server.js <port>   (or PORT=<port> node server.js)');
  process.exit(2);
}
const SEED = JSON.parse(fs.readFileSync(path.join(DIR, 'data.json'), 'utf8'));
const IMAGE_TYPES = { png: 'image/png', jpeg: 'image/jpeg', gif: 'image/gif', webp: 'image/webp' };
const COLOR_TYPES = new Set(['donater', 'top-donater', 'admin', 'moderator', 'author']);
const ACCESS_TYPES = COLOR_TYPES;
const SEGMENT_SECONDS = 2;
const SEGMENT_FILES = 3; // media/<height>_<0..2>.ts
const VARIANTS = [
  { height: 360, width: 640, bandwidth: 150000 },
  { height: 720, width: 1280, bandwidth: 600000 },
];

// ---------- small helpers ----------
const iso = (ms) => new Date(ms).toISOString();
const nowIso = () => iso(Date.now());
const ageSeconds = (isoTime) => (Date.now() - Date.parse(isoTime)) / 1000;
function seedTime(value, base) {
  if (value === null || value === undefined) return null;
  return typeof value === 'number' ? iso(base + value * 1000) : iso(Date.parse(value));
}
function fail(status, message) {
  const error = new Error(message);
  error.status = status;
  throw error;
}
const esc = (s) => String(s).replace(/[&<>"']/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' })[c]);
const fillN = (value, n) => JSON.parse(JSON.stringify(value).replaceAll('{n}', String(n)));
function intParam(q, name, def, min, max) {
  const v = parseInt(q.get(name), 10);
  return Math.min(max, Math.max(min, Number.isFinite(v) ? v : def));
}
function pageOf(list, q) {
  const offset = intParam(q, 'offset', 0, 0, 1e9);
  const limit = intParam(q, 'limit', 12, 1, 100);
  return { rows: list.slice(offset, offset + limit), total: list.length, offset, limit };
}
function hasScope(user, scope) {
  const scopes = (SEED.roles[String(user.role_id)] || {}).scope || [];
  return scopes.includes(scope) || scopes.includes(scope.includes('/') ? scope.split('/')[0] : `${scope}/get`);
}
const vttTime = (sec) => {
  const ms = Math.round(sec * 1000);
  const p = (n, w = 2) => String(n).padStart(w, '0');
  return `${p(Math.floor(ms / 3600000))}:${p(Math.floor(ms / 60000) % 60)}:${p(Math.floor(ms / 1000) % 60)}.${p(ms % 1000, 3)}`;
};

// ---------- tiny PNG encoder (solid colours / colour tiles) ----------
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function pngChunk(type, data) {
  const head = Buffer.alloc(4);
  head.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([head, body, crc]);
}
function png(width, height, colorAt) {
  const stride = width * 3 + 1;
  const raw = Buffer.alloc(stride * height);
  for (let y = 0; y < height; y++) {
    for (let x = 0; x < width; x++) {
      const [r, g, b] = colorAt(x, y);
      const o = y * stride + 1 + x * 3;
      raw[o] = r; raw[o + 1] = g; raw[o + 2] = b;
    }
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
  return Buffer.concat([
    Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
    pngChunk('IHDR', ihdr),
    pngChunk('IDAT', zlib.deflateSync(raw, { level: 9 })),
    pngChunk('IEND', Buffer.alloc(0)),
  ]);
}
function colorOf(key) {
  const h = crypto.createHash('md5').update(String(key)).digest();
  return [60 + (h[0] % 160), 60 + (h[1] % 160), 60 + (h[2] % 160)];
}
const pngCache = new Map();
function cachedPng(key, make) {
  if (!pngCache.has(key)) pngCache.set(key, make());
  return pngCache.get(key);
}

// ---------- data ----------
let db;
const tokens = new Map(); // token -> user id (kept across /_control/reset)

function seed() {
  const t0 = Date.now();
  const users = new Map();
  for (const u of structuredClone(SEED.users)) {
    if (u.avatar) u.avatar.updated_at = seedTime(u.avatar.updated_at, t0);
    users.set(u.id, u);
  }
  const byName = (name) => [...users.values()].find((u) => u.username === name);
  const streams = new Map();
  const addStream = (s) => {
    const views = {};
    for (const [name, v] of Object.entries(s.views || {})) {
      const u = byName(name);
      if (u) views[u.id] = { time: v.time, updated_at: seedTime(v.updated_at, t0) };
    }
    streams.set(String(s.id), {
      ...s, live: !!s.live, views,
      started_at: seedTime(s.started_at, t0), scheduled_at: seedTime(s.scheduled_at, t0),
      poster_updated_at: seedTime(s.poster_updated_at ?? s.started_at ?? s.scheduled_at, t0),
      views_count: s.views_count || 0, viewers_count: s.viewers_count || 0, chapters: s.chapters || {},
      updated_at: seedTime(s.started_at ?? s.scheduled_at, t0) || iso(t0),
    });
  };
  structuredClone(SEED.streams).forEach(addStream);
  const st = SEED.stream_template;
  for (let n = 1; n <= st.count; n++) {
    const start = Date.parse(st.start) - (n - 1) * st.every_days * 86400000;
    addStream({ ...fillN(st.stream, n), id: st.first_id + n - 1, started_at: iso(start),
      duration: st.stream.duration + n * 60, views_count: st.stream.views_count + n * 13 });
  }
  const comments = new Map();
  const addComment = (c) => {
    const message = typeof c.message === 'string' ? c.message : JSON.stringify(c.message);
    const created = seedTime(c.created_at, t0);
    comments.set(c.id, {
      id: c.id, stream_id: c.stream_id ?? null, user_id: c.user_id ?? null, parent_id: c.parent_id ?? null,
      message, special: !!c.special, html: c.special ? '' : (c.html ?? renderHtml(message)),
      file: c.file ? { uuid: c.file.uuid, updated_at: seedTime(c.file.updated_at, t0) } : null,
      active: c.active !== false, created_at: created, updated_at: created,
    });
  };
  structuredClone(SEED.comments).forEach(addComment);
  const ct = SEED.comment_template;
  for (let n = 1; n <= ct.count; n++) {
    addComment({ id: ct.first_id + n - 1, stream_id: ct.stream_id, user_id: ct.user_id,
      message: fillN(ct.message, n), created_at: iso(Date.parse(ct.start) + n * 60000) });
  }
  // Seeded image uuids (avatars, comment files) answer with generated placeholder PNGs.
  const images = new Map();
  for (const u of users.values()) if (u.avatar) images.set(u.avatar.uuid, { placeholder: [128, 128] });
  for (const c of comments.values()) if (c.file) images.set(c.file.uuid, { placeholder: [320, 180] });
  return {
    users, streams, comments, images, lastPost: new Map(),
    settings: structuredClone(SEED.settings), apps: structuredClone(SEED.apps),
    nextCommentId: Math.max(...comments.keys()) + 1,
  };
}

function renderHtml(message) {
  const line = (l) => esc(l).replace(/https?:\/\/[^\s<"]+/g, (u) => `<a href="${u}" target="_blank">${u}</a>`);
  const out = [];
  let quote = [];
  const flush = () => {
    if (quote.length) out.push(`<blockquote>${quote.join('<br>')}</blockquote>`);
    quote = [];
  };
  for (const l of String(message).split('\n')) {
    if (l.startsWith('>')) { quote.push(line(l.replace(/^>\s?/, ''))); continue; }
    flush();
    out.push(`<p>${line(l)}</p>`);
  }
  flush();
  return out.join('');
}

// ---------- shapes ----------
const roleOf = (u) => SEED.roles[String(u.role_id)] || { name: 'user', color: null, scope: [] };
const userColor = (u) => u.color || roleOf(u).color || null;

function publicUser(u) {
  const role = roleOf(u);
  return {
    '': u.id, id: u.id, username: u.username, fullname: u.fullname, avatar: u.avatar || null,
    role: { id: u.role_id, name: role.name, color: userColor(u), scope: role.scope },
    role_id: u.role_id, type: u.type || 'user', readonly: !!u.readonly,
  };
}
function privateUser(u) {
  return {
    '': u.id, id: u.id, username: u.username, fullname: u.fullname, email: u.email ?? null,
    color: u.color ?? null, chat_uploader: !!u.chat_uploader, role_id: u.role_id, type: u.type || 'user',
  };
}

function durationOf(s) {
  if (s.live && s.started_at) return Math.max(0, Math.floor(ageSeconds(s.started_at)));
  return s.duration || 0;
}
const dateOf = (s) => s.started_at || s.scheduled_at || null;
const canAccess = (s, me) => !s.donaters_only || !!(me && (me.chat_uploader || ACCESS_TYPES.has(me.type)));

function streamRow(s, me) {
  const u = db.users.get(s.user_id);
  return {
    '': s.id, id: s.id, title: s.title,
    user: u ? {
      id: u.id, username: u.username, fullname: u.fullname, avatar: u.avatar || null,
      properties: { donations: u.properties?.donations || [], links: u.properties?.links || [] },
    } : null,
    live: s.live, access: canAccess(s, me), views_count: s.views_count, viewers_count: s.viewers_count,
    duration: durationOf(s), started_at: s.started_at, scheduled_at: s.scheduled_at || null, date: dateOf(s),
    chapters: s.chapters, poster: s.poster_updated_at ? { updated_at: s.poster_updated_at } : null,
    view: (me && s.views[me.id]) || null, updated_at: s.updated_at,
  };
}
// What the socket gets: the row without the per-user parts.
function streamEvent(s) {
  const { access, view, ...row } = streamRow(s, null);
  return row;
}

function commentRow(c) {
  const u = c.user_id !== null ? db.users.get(c.user_id) : null;
  const p = c.parent_id !== null ? db.comments.get(c.parent_id) : null;
  const pu = p && p.user_id !== null ? db.users.get(p.user_id) : null;
  return {
    '': c.id, id: c.id, active: c.active, stream_id: c.stream_id,
    user: u ? {
      id: u.id, username: u.username, fullname: u.fullname, avatar: u.avatar || null,
      role: { id: u.role_id, color: userColor(u) }, type: u.type || 'user', role_id: u.role_id,
    } : null,
    user_id: c.user_id, html: c.html, message: c.message, special: c.special, file: c.file,
    parent_id: c.parent_id,
    parent: p ? { '': p.id, id: p.id, active: p.active, user_id: p.user_id,
      user: pu ? { fullname: pu.fullname, username: pu.username } : null } : null,
    created_at: c.created_at, updated_at: c.updated_at,
  };
}

// ---------- auth ----------
function auth(req) {
  const m = /^Bearer\s+(\S+)/i.exec(req.headers.authorization || '');
  const id = m ? tokens.get(m[1]) : undefined;
  const u = id !== undefined ? db.users.get(id) : null;
  return u && !u.blocked ? u : null;
}
const needAuth = (req) => auth(req) || fail(401, 'errors.security.unauthorized');

function login(body) {
  const username = typeof body.username === 'string' ? body.username.trim() : '';
  const password = typeof body.password === 'string' ? body.password : '';
  if (!username || !password) fail(422, 'errors.security.empty_credentials');
  const lower = username.toLowerCase();
  const u = [...db.users.values()].find((x) => x.username.toLowerCase() === lower || (x.email || '').toLowerCase() === lower);
  if (!u || u.password !== password) fail(401, 'errors.security.wrong_credentials');
  if (u.blocked) fail(403, 'errors.security.blocked');
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, u.id);
  return { token, user: publicUser(u) };
}

// ---------- uploads ----------
function sniffImage(bytes) {
  if (bytes.length >= 8 && bytes.subarray(0, 8).equals(Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]))) return IMAGE_TYPES.png;
  if (bytes.length >= 3 && bytes[0] === 0xff && bytes[1] === 0xd8 && bytes[2] === 0xff) return IMAGE_TYPES.jpeg;
  if (bytes.subarray(0, 4).toString('latin1') === 'GIF8') return IMAGE_TYPES.gif;
  if (bytes.subarray(0, 4).toString('latin1') === 'RIFF' && bytes.subarray(8, 12).toString('latin1') === 'WEBP') return IMAGE_TYPES.webp;
  return null;
}
// Upload object: {"file": "data:<mime>;base64,...", "metadata": {animated, crop?}}
function parseUpload(upload, prefix) {
  if (!upload || typeof upload !== 'object' || typeof upload.file !== 'string') fail(422, `${prefix}.no_mime`);
  const m = /^data:([^;,]*)((?:;[^;,]*)*),(.*)$/s.exec(upload.file);
  if (!m || !m[1].trim()) fail(422, `${prefix}.no_mime`);
  const mime = m[1].trim().toLowerCase();
  if (!Object.values(IMAGE_TYPES).includes(mime)) fail(422, `${prefix}.wrong_mime`);
  const bytes = m[2].includes(';base64') ? Buffer.from(m[3], 'base64') : Buffer.from(decodeURIComponent(m[3]), 'latin1');
  if (bytes.length > SEED.limits.upload_bytes) fail(422, `${prefix}.limit_size`);
  const real = sniffImage(bytes);
  if (!real) fail(422, `${prefix}.wrong_mime`);
  return { mime: real, bytes, metadata: upload.metadata || {} };
}
function storeImage(img) {
  const uuid = crypto.randomUUID();
  db.images.set(uuid, { mime: img.mime, bytes: img.bytes });
  return { uuid, updated_at: nowIso() };
}

// ---------- profile ----------
function patchProfile(me, b) {
  const changes = {};
  const others = [...db.users.values()].filter((u) => u.id !== me.id);
  const text = (k) => (typeof b[k] === 'string' ? b[k].trim() : '');
  if ('username' in b) {
    const v = text('username');
    if (!/^[A-Za-z0-9_.-]{3,32}$/.test(v)) fail(422, 'errors.user.no_username');
    if (others.some((u) => u.username.toLowerCase() === v.toLowerCase())) fail(422, 'errors.user.username_exists');
    changes.username = v;
  }
  if ('fullname' in b) {
    const v = text('fullname');
    if (!v || v.length > 64) fail(422, 'errors.user.no_fullname');
    if (others.some((u) => u.fullname.toLowerCase() === v.toLowerCase())) fail(422, 'errors.user.fullname_exists');
    changes.fullname = v;
  }
  if ('email' in b) {
    const v = text('email');
    if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(v)) fail(422, 'errors.user.no_email');
    if (others.some((u) => (u.email || '').toLowerCase() === v.toLowerCase())) fail(422, 'errors.user.email_exists');
    changes.email = v;
  }
  if (b.password !== undefined && b.password !== null && b.password !== '') {
    if (typeof b.password !== 'string' || b.password.length < 6) fail(422, 'errors.user.short_password');
    if ('repeat_password' in b && b.repeat_password !== b.password) fail(422, 'errors.user.password_mismatch');
    changes.password = b.password;
  }
  if ('color' in b && (b.color ?? null) !== (me.color ?? null)) {
    const v = b.color ?? null;
    if (v !== null && (!COLOR_TYPES.has(me.type) || !db.settings.USER_COLORS.includes(v))) fail(422, 'errors.user.color');
    changes.color = v;
  }
  const upload = b.avatar || b.new_avatar; // edit dialog sends "avatar", SaveProfile.kt sends "new_avatar"
  if (upload) {
    const img = parseUpload(upload, 'errors.user');
    if (img.metadata.animated) fail(422, 'errors.user.mime');
    changes.avatar = { ...storeImage(img), crop: img.metadata.crop || null }; // the crop the client chose
  }
  Object.assign(me, changes);
  return { user: { ...publicUser(me), ...privateUser(me) } };
}

// ---------- comments ----------
function streamForChat(streamId) {
  if (streamId === null) return null;
  return db.streams.get(String(streamId)) || fail(404, 'errors.chat.no_stream');
}
function checkMessage(message) {
  if (typeof message !== 'string' || !message.trim()) fail(422, 'errors.chat.no_message');
  if ([...message.trim()].length > SEED.limits.message_chars) fail(422, 'errors.chat.message_limit');
  return message.trim();
}
const hasActiveReply = (c) => [...db.comments.values()].some((x) => x.active && x.parent_id === c.id);
const isModerator = (u) => hasScope(u, 'moderator') || hasScope(u, 'comments/delete');

function listComments(streamId, q) {
  const sid = streamId === null ? null : Number(streamId);
  if (sid !== null) streamForChat(sid);
  const rows = [...db.comments.values()]
    .filter((c) => c.active && c.stream_id === sid)
    .sort((a, b) => Date.parse(b.created_at) - Date.parse(a.created_at) || b.id - a.id);
  const page = pageOf(rows, q);
  return { rows: page.rows.map(commentRow), total: page.total };
}

function createComment(me, streamId, b) {
  const stream = streamForChat(streamId);
  if (me.readonly) fail(403, 'errors.chat.readonly');
  if (stream && (stream.chat_closed || !stream.started_at)) fail(422, 'errors.chat.no_live');
  if (stream && !canAccess(stream, me)) fail(403, 'errors.chat.no_access');
  const last = db.lastPost.get(me.id);
  if (!isModerator(me) && me.type !== 'author' && last && Date.now() - last < SEED.limits.cooldown_seconds * 1000) {
    fail(429, 'errors.chat.cooldown_time');
  }
  let parent = null;
  if (b.parent_id !== undefined && b.parent_id !== null && b.parent_id !== '') {
    parent = db.comments.get(Number(b.parent_id));
    if (!parent || !parent.active || parent.stream_id !== (stream ? stream.id : null)) fail(422, 'errors.chat.no_parent');
  }
  const message = checkMessage(b.message);
  let file = null;
  if (b.new_file) {
    if (!me.chat_uploader) fail(403, 'errors.chat.no_uploader');
    file = storeImage(parseUpload(b.new_file, 'errors.chat'));
  }
  const now = nowIso();
  const c = {
    id: db.nextCommentId++, stream_id: stream ? stream.id : null, user_id: me.id, parent_id: parent ? parent.id : null,
    message, html: renderHtml(message), special: false, file, active: true, created_at: now, updated_at: now,
  };
  db.comments.set(c.id, c);
  db.lastPost.set(me.id, Date.now());
  const row = commentRow(c);
  io.emit('chat-message-create', row);
  return { ...row };
}

function findComment(id, streamId) {
  const c = db.comments.get(Number(id));
  if (!c || !c.active) fail(404, 'errors.chat.not_found');
  if (streamId !== null && String(c.stream_id) !== String(streamId)) fail(404, 'errors.chat.not_found');
  return c;
}

function editComment(me, streamId, id, b) {
  const c = findComment(id, streamId);
  if (c.user_id !== me.id || c.special) fail(403, 'errors.chat.forbidden');
  if (me.readonly) fail(403, 'errors.chat.readonly');
  if (ageSeconds(c.created_at) >= Number(db.settings.COMMENTS_EDIT_TIME)) fail(403, 'errors.chat.edit_time');
  if (hasActiveReply(c)) fail(422, 'errors.chat.has_reply');
  const message = checkMessage(b.message);
  let file = c.file;
  if (b.new_file !== undefined && b.new_file !== null) {
    if (!me.chat_uploader) fail(403, 'errors.chat.no_uploader');
    file = b.new_file === false ? null : storeImage(parseUpload(b.new_file, 'errors.chat'));
  }
  Object.assign(c, { message, html: renderHtml(message), file, updated_at: nowIso() });
  const row = commentRow(c);
  io.emit('chat-message-update', row);
  return row;
}

function deleteComment(me, id) {
  const c = findComment(id, null);
  if (!isModerator(me)) {
    if (c.user_id !== me.id) fail(403, 'errors.chat.forbidden');
    if (me.readonly) fail(403, 'errors.chat.readonly');
    if (ageSeconds(c.created_at) >= Number(db.settings.COMMENTS_EDIT_TIME)) fail(403, 'errors.chat.edit_time');
  }
  c.active = false;
  c.updated_at = nowIso();
  io.emit('chat-message-delete', c.id);
  return { id: c.id, '': c.id };
}

// ---------- streams: feed, search, stats ----------
const byDateDesc = (a, b) => (Date.parse(dateOf(b)) || 0) - (Date.parse(dateOf(a)) || 0) || b.id - a.id;
const feedOrder = (a, b) => (b.live - a.live) || byDateDesc(a, b);

function feed(q, me) {
  const page = pageOf([...db.streams.values()].sort(feedOrder), q);
  return { rows: page.rows.map((s) => streamRow(s, me)), total: page.total };
}

function search(q, me) {
  const query = (q.get('query') || '').trim().toLowerCase().replace(/\s+/g, ' ');
  if (query.length < 2) return { rows: [], total: 0 };
  const terms = q.get('phrase') === '1' ? [query] : [...new Set(query.split(' '))];
  const hits = (text) => terms.filter((t) => String(text).toLowerCase().includes(t)).length;
  const found = [];
  for (const s of db.streams.values()) {
    const chapters = Object.fromEntries(Object.entries(s.chapters).filter(([, title]) => hits(title) > 0));
    const score = hits(s.title) * 10 + Object.values(chapters).reduce((n, t) => n + hits(t), 0);
    if (score > 0) found.push({ s, score, chapters });
  }
  found.sort(q.get('sort') === 'date'
    ? (a, b) => byDateDesc(a.s, b.s)
    : (a, b) => b.score - a.score || byDateDesc(a.s, b.s));
  const page = pageOf(found, q);
  return { rows: page.rows.map((f) => ({ ...streamRow(f.s, me), chapters: f.chapters })), total: page.total };
}

// One sample per step (>= 60 s) from start to the end (or now, for a live stream).
function stats(s) {
  if (!s.started_at) return { rows: [] };
  const start = Date.parse(s.started_at);
  const total = durationOf(s);
  const step = Math.max(60, Math.ceil(total / 240 / 60) * 60);
  const peak = Math.max(5, s.viewers_count, Math.round(s.views_count / 4));
  const rows = [];
  for (let t = 0; t <= total; t += step) {
    rows.push({ timestamp: iso(start + t * 1000), duration: t,
      viewers_count: Math.round(peak * (0.55 + 0.45 * Math.sin(t / 900 + s.id))) });
  }
  if (s.live) rows.push({ timestamp: nowIso(), duration: total, viewers_count: s.viewers_count });
  return { rows };
}

// ---------- media ----------
function mediaStream(id) {
  const s = db.streams.get(String(id)) || fail(404, 'errors.stream.not_found');
  if (!s.started_at) fail(404, 'errors.stream.not_started');
  return s;
}
function masterPlaylist(s) {
  const lines = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-INDEPENDENT-SEGMENTS'];
  for (const v of VARIANTS) {
    lines.push(`#EXT-X-STREAM-INF:BANDWIDTH=${v.bandwidth},RESOLUTION=${v.width}x${v.height},CODECS="avc1.42c01f",FRAME-RATE=5.000`);
    lines.push(`${s.id}/${v.height}.m3u8`);
  }
  return lines.join('\n') + '\n';
}
// Three short segment files repeat; each wrap back to file 0 is marked as a discontinuity.
function mediaPlaylist(s, height) {
  let first;
  let last;
  if (s.live) {
    last = Math.floor(durationOf(s) / SEGMENT_SECONDS);
    first = Math.max(0, last - 5);
  } else {
    first = 0;
    last = Math.max(1, Math.ceil(durationOf(s) / SEGMENT_SECONDS)) - 1;
  }
  const lines = ['#EXTM3U', '#EXT-X-VERSION:3', `#EXT-X-TARGETDURATION:${SEGMENT_SECONDS}`,
    `#EXT-X-MEDIA-SEQUENCE:${first}`, `#EXT-X-DISCONTINUITY-SEQUENCE:${first > 0 ? Math.floor((first - 1) / SEGMENT_FILES) : 0}`];
  if (!s.live) lines.push('#EXT-X-PLAYLIST-TYPE:VOD');
  for (let n = first; n <= last; n++) {
    if (n > 0 && n % SEGMENT_FILES === 0) lines.push('#EXT-X-DISCONTINUITY');
    lines.push(`#EXTINF:${SEGMENT_SECONDS.toFixed(3)},`, `${height}/${n}.ts`);
  }
  if (!s.live) lines.push('#EXT-X-ENDLIST');
  return lines.join('\n') + '\n';
}
const SPRITE = { cols: 5, rows: 4, w: 160, h: 90 };
function thumbnailsVtt(s) {
  const total = durationOf(s);
  const step = Math.max(10, Math.ceil(total / 100));
  const out = ['WEBVTT', ''];
  for (let t = 0, i = 0; t < total; t += step, i++) {
    const tile = i % (SPRITE.cols * SPRITE.rows);
    out.push(`${vttTime(t)} --> ${vttTime(Math.min(total, t + step))}`,
      `sprite.png#xywh=${(tile % SPRITE.cols) * SPRITE.w},${Math.floor(tile / SPRITE.cols) * SPRITE.h},${SPRITE.w},${SPRITE.h}`, '');
  }
  return out.join('\n');
}
function spritePng(s) {
  return cachedPng(`sprite:${s.id}`, () => png(SPRITE.cols * SPRITE.w, SPRITE.rows * SPRITE.h, (x, y) =>
    colorOf(`${s.id}:${Math.floor(y / SPRITE.h) * SPRITE.cols + Math.floor(x / SPRITE.w)}`)));
}
function subtitleVtt(s) {
  if (!s.subtitles || !s.subtitles.length) fail(404, 'errors.stream.no_subtitles');
  const out = ['WEBVTT', ''];
  s.subtitles.forEach((c, i) => out.push(String(i + 1), `${vttTime(c.start)} --> ${vttTime(c.end)}`, c.text, ''));
  return out.join('\n');
}
function imageReply(id) {
  const uuid = /^[0-9a-fA-F-]{36}/.exec(id)?.[0]?.toLowerCase();
  const img = uuid && db.images.get(uuid);
  if (!img) fail(404, 'errors.image.not_found');
  if (img.bytes) return { type: img.mime, body: img.bytes };
  const [w, h] = img.placeholder;
  return { type: 'image/png', body: cachedPng(`img:${uuid}`, () => { const c = colorOf(uuid); return png(w, h, () => c); }) };
}

// ---------- apps ----------
const appsSorted = () => [...db.apps].sort((a, b) => {
  const pa = a.version.split('.').map(Number);
  const pb = b.version.split('.').map(Number);
  for (let i = 0; i < 3; i++) if ((pb[i] || 0) !== (pa[i] || 0)) return (pb[i] || 0) - (pa[i] || 0);
  return 0;
});
function appRow(a) {
  const file = a.file && path.join(DIR, a.file);
  return { id: a.id, version: a.version, changelog: a.changelog, created_at: a.created_at,
    size: file && fs.existsSync(file) ? fs.statSync(file).size : null };
}

// ---------- control (for runs and tests) ----------
const STREAM_FIELDS = ['title', 'live', 'started_at', 'scheduled_at', 'duration', 'views_count', 'viewers_count',
  'chapters', 'donaters_only', 'chat_closed', 'subtitles', 'user_id'];
function applyStream(s, d) {
  const wasLive = s.live;
  for (const k of STREAM_FIELDS) if (k in d) s[k] = d[k];
  if ('poster' in d) s.poster_updated_at = d.poster?.updated_at || nowIso();
  s.live = !!s.live;
  s.chapters = s.chapters || {};
  if (wasLive && !s.live && !('duration' in d) && s.started_at) s.duration = Math.floor(ageSeconds(s.started_at));
  s.updated_at = nowIso();
}
function controlEmit(event, d) {
  d = d && typeof d === 'object' ? d : {};
  const key = d.id !== undefined && d.id !== null ? String(d.id) : null;
  let s = key ? db.streams.get(key) : null;
  const need = () => s || fail(404, 'errors.stream.not_found');
  switch (event) {
    case 'stream-start':
      if (!s) {
        const id = Number(key) || Math.max(...[...db.streams.values()].map((x) => x.id), 100) + 1;
        s = { id, title: 'Новый стрим', user_id: 1, live: true, views: {}, views_count: 0, viewers_count: 0,
          chapters: {}, started_at: null, scheduled_at: null, poster_updated_at: nowIso() };
        db.streams.set(String(id), s);
      }
      applyStream(s, { live: true, ...d });
      if (!s.started_at) s.started_at = nowIso();
      break;
    case 'stream-continue':
      applyStream(need(), { live: true, ...d });
      break;
    case 'stream-update':
      applyStream(need(), d);
      break;
    case 'stream-chapters':
      applyStream(need(), { chapters: d.chapters || {} });
      break;
    case 'stream-views':
      need().viewers_count = Number(d.viewers_count) || 0;
      io.emit(event, { id: s.id, viewers_count: s.viewers_count });
      return { ok: true, stream: streamRow(s, null) };
    case 'stream-delete':
      need();
      db.streams.delete(key);
      io.emit(event, { id: s.id });
      return { ok: true };
    default: // any other event is broadcast as given
      io.emit(event, d);
      return { ok: true };
  }
  const row = streamEvent(s);
  io.emit(event, row);
  return { ok: true, stream: row };
}
function dropConnections() {
  const clients = Object.values(io.engine.clients);
  // Dropping the transport (not a socket.io "disconnect") lets clients reconnect on their own. A
  // websocket is cut as a lost network cuts it: the Java client never answers a close handshake.
  for (const c of clients) c.transport.socket?.terminate ? c.transport.socket.terminate() : c.close();
  return { dropped: clients.length };
}

// ---------- HTTP ----------
function sendJson(res, status, value) {
  const body = Buffer.from(JSON.stringify(value));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length, 'Cache-Control': 'no-store' });
  res.end(body);
}
function sendBody(res, type, body, extra = {}) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(body);
  res.writeHead(200, { 'Content-Type': type, 'Content-Length': buf.length, ...extra });
  res.end(buf);
}
function readBody(req) {
  return new Promise((resolve, reject) => {
    const parts = [];
    let size = 0;
    req.on('data', (chunk) => {
      size += chunk.length;
      if (size > 16 * 1024 * 1024) { reject(Object.assign(new Error('errors.limit_size'), { status: 413 })); req.destroy(); return; }
      parts.push(chunk);
    });
    req.on('end', () => {
      const text = Buffer.concat(parts).toString('utf8').trim();
      if (!text) return resolve({});
      try {
        const value = JSON.parse(text);
        resolve(value && typeof value === 'object' ? value : {});
      } catch {
        reject(Object.assign(new Error('errors.bad_json'), { status: 400 }));
      }
    });
    req.on('error', reject);
  });
}
const htmlPage = (title, text) => `<!doctype html><html lang="ru"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1><p>${esc(text)}</p></body></html>`;
const chatSid = (p) => (p === undefined ? null : decodeURIComponent(p));

// [method, path regex, handler({req, res, q, body, p, me})]; a returned value is sent as JSON.
const routes = [
  ['POST', /^\/api\/security\/login$/, ({ body }) => login(body)],
  ['GET', /^\/api\/web\/streams$/, ({ q, me }) => feed(q, me)],
  ['GET', /^\/api\/web\/search$/, ({ q, me }) => search(q, me)],
  ['GET', /^\/api\/web\/streams\/([^/]+)$/, ({ p, me }) => streamRow(db.streams.get(p[0]) || fail(404, 'errors.stream.not_found'), me)],
  ['GET', /^\/api\/web\/streams\/([^/]+)\/stat$/, ({ p }) => stats(db.streams.get(p[0]) || fail(404, 'errors.stream.not_found'))],
  ['GET', /^\/api\/web\/chat(?:\/([^/]+))?\/messages$/, ({ p, q }) => listComments(chatSid(p[0]), q)],
  ['PUT', /^\/api\/web\/chat(?:\/([^/]+))?\/messages$/, ({ req, p, body }) => createComment(needAuth(req), chatSid(p[0]), body)],
  ['PATCH', /^\/api\/web\/chat(?:\/([^/]+))?\/messages\/(\d+)$/, ({ req, p, body }) => editComment(needAuth(req), chatSid(p[0]), p[1], body)],
  ['DELETE', /^\/api\/web\/chat\/messages\/(\d+)$/, ({ req, p }) => deleteComment(needAuth(req), p[0])],
  ['GET', /^\/api\/user\/profile$/, ({ req, q }) => {
    const me = needAuth(req);
    return { user: q.get('public') === '1' ? publicUser(me) : privateUser(me) };
  }],
  ['PATCH', /^\/api\/user\/profile$/, ({ req, body }) => patchProfile(needAuth(req), body)],
  ['GET', /^\/api\/web\/settings$/, () => ({ variables: db.settings })],
  ['GET', /^\/api\/web\/apps$/, ({ q }) => {
    const all = appsSorted();
    return { rows: all.slice(0, intParam(q, 'limit', 10, 1, 100)).map(appRow), total: all.length };
  }],
  ['GET', /^\/api\/web\/apps\/latest\/download$/, ({ res }) => {
    const app = appsSorted().find((a) => a.file) || fail(404, 'errors.app.not_found');
    sendBody(res, 'application/vnd.android.package-archive', fs.readFileSync(path.join(DIR, app.file)),
      { 'Content-Disposition': `attachment; filename="streams-${app.version}.apk"` });
  }],
  ['GET', /^\/api\/stream\/([^/]+)\.m3u8$/, ({ res, p }) =>
    sendBody(res, 'application/vnd.apple.mpegurl', masterPlaylist(mediaStream(p[0])), { 'Cache-Control': 'no-cache' })],
  ['GET', /^\/api\/stream\/([^/]+)\/(360|720)\.m3u8$/, ({ res, p }) =>
    sendBody(res, 'application/vnd.apple.mpegurl', mediaPlaylist(mediaStream(p[0]), p[1]), { 'Cache-Control': 'no-cache' })],
  ['GET', /^\/api\/stream\/([^/]+)\/(360|720)\/(\d+)\.ts$/, ({ res, p }) => {
    mediaStream(p[0]);
    sendBody(res, 'video/mp2t', fs.readFileSync(path.join(DIR, 'media', `${p[1]}_${Number(p[2]) % SEGMENT_FILES}.ts`)));
  }],
  ['GET', /^\/api\/stream\/([^/]+)\/chapters$/, ({ p }) => (db.streams.get(p[0]) || fail(404, 'errors.stream.not_found')).chapters],
  ['GET', /^\/api\/stream\/([^/]+)\/thumbnails\.vtt$/, ({ res, p }) => sendBody(res, 'text/vtt; charset=utf-8', thumbnailsVtt(mediaStream(p[0])))],
  ['GET', /^\/api\/stream\/([^/]+)\/sprite\.png$/, ({ res, p }) => sendBody(res, 'image/png', spritePng(mediaStream(p[0])))],
  ['GET', /^\/api\/stream\/([^/]+)\/subtitle\.vtt$/, ({ res, p }) => sendBody(res, 'text/vtt; charset=utf-8', subtitleVtt(mediaStream(p[0])))],
  ['GET', /^\/api\/stream\/([^/]+)\/poster(?:\/(\d+))?$/, ({ res, p }) => {
    const s = db.streams.get(p[0]) || fail(404, 'errors.stream.not_found');
    const w = Math.min(1280, Math.max(16, Number(p[1]) || 640));
    const c = colorOf(`poster:${s.id}:${s.poster_updated_at}`);
    sendBody(res, 'image/png', cachedPng(`poster:${s.id}:${s.poster_updated_at}:${w}`, () => png(w, Math.round(w * 9 / 16), () => c)));
  }],
  ['GET', /^\/api\/image\/([^/?]+)$/, ({ res, p }) => {
    const img = imageReply(p[0]);
    sendBody(res, img.type, img.body, { 'Cache-Control': 'public, max-age=3600' });
  }],
  ['GET', /^\/donate\/?$/, ({ res }) => sendBody(res, 'text/html; charset=utf-8', htmlPage('Поддержать', 'Страница поддержки (заглушка).'))],
  ['GET', /^\/user\/profile\/?$/, ({ res }) => sendBody(res, 'text/html; charset=utf-8', htmlPage('Профиль', 'Страница профиля на сайте (заглушка).'))],
  ['POST', /^\/_control\/emit$/, ({ body }) => controlEmit(String(body.event || ''), body.data)],
  ['POST', /^\/_control\/disconnect$/, () => dropConnections()],
  ['POST', /^\/_control\/apps$/, ({ body }) => { db.apps = body.rows || []; return { ok: true }; }], // the published versions, until reset
  ['POST', /^\/_control\/reset$/, () => { db = seed(); pngCache.clear(); return { ok: true }; }],
];

async function handle(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const method = req.method === 'HEAD' ? 'GET' : req.method;
  try {
    const route = routes.find(([m, re]) => m === method && re.test(url.pathname));
    if (!route) fail(404, 'errors.not_found');
    const body = ['POST', 'PUT', 'PATCH'].includes(method) ? await readBody(req) : {};
    const p = route[1].exec(url.pathname).slice(1);
    const out = await route[2]({ req, res, q: url.searchParams, body, p, me: auth(req) });
    if (!res.headersSent) sendJson(res, 200, out === undefined ? {} : out);
  } catch (e) {
    if (!e.status) console.error(e);
    if (!res.headersSent) sendJson(res, e.status || 500, { message: e.status ? e.message : 'errors.server' });
  }
  if (!process.env.QUIET) console.log(`${req.method} ${url.pathname}${url.search} -> ${res.statusCode}`);
}

db = seed();
const server = http.createServer((req, res) => { handle(req, res); });
const io = new Server(server, { serveClient: false, allowEIO3: true, cors: { origin: true, credentials: true } });
io.on('connection', (socket) => {
  if (!process.env.QUIET) console.log(`socket connected ${socket.id} (${socket.conn.transport.name})`);
});
server.listen(PORT, '127.0.0.1', () => console.log(`stand-in server on http://127.0.0.1:${PORT}`));
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => { io.close(); server.close(); process.exit(0); });
