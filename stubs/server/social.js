'use strict';
// Friends, direct messages, and profiles with their history (posts.js lists posts).
// Field names follow the app's parsers: model/PublicUser.kt, model/DirectMessage.kt,
// model/MessageAttachment.kt, model/DirectMessagePreview.kt, model/PostCard.kt,
// ProfileContent.kt (profile and history) and data/SocialRepository.kt (the routes themselves).
//
// HTTP (all need x-session-token):
//   GET    /api/friends                          {friends:[PublicUser], incoming:[..], outgoing:[..]}
//   POST   /api/friends/:userId/:action          add|cancel|accept|decline|remove -> {ok, friendStatus}
//   GET    /api/dm/conversations                 {conversations:[{user, lastMessage, unread}]}
//   GET    /api/dm/:peerId/messages[?before=id]  {user, messages (oldest first, <=50), nextBefore, hasMore, peerReadAt}
//   POST   /api/dm/:peerId/message               {text, clientId, replyToId?} -> {message}
//   POST   /api/dm/:peerId/file                  multipart clientUploadId, text, replyToId?, isVoice?, file -> {message}
//   GET    /uploads/dm/:name                     the file, for the two people in the thread
//   DELETE /api/dm/:peerId/messages/:messageId   own message -> {ok, messageId}
//   POST   /api/dm/:peerId/read                  {readAt} -> {ok, readAt}
//   GET    /api/users/:userId/profile            {user: PublicUser + banner fields, friendStatus}
//   GET    /api/users/:userId/history            {available, summary{connectedMs, roomMs, gameMs}, games[{name, durationMs}]}
// Direct messages are allowed between friends only.
// Socket: EMIT dm:delivered {messageId}. Pushes: friend:request, friend:accepted, friend:removed
// ({userId} = the other user), dm:message (DirectMessage), dm:message_deleted {messageId, ...},
// dm:read {userId: reader, peerId, readAt} (also when the reader sends a message),
// dm:delivery {messageId, deliveredAt, ...}.
//
// Shared on the store for other modules: store.areFriends(a, b), store.historyOf(user) (a record
// {connectedMs, roomMs, gameMs, games: Map name -> ms}; rooms.js sets its inRoom, and
// store.retrack (settings.js) adds room and game time to it), and
// store.posts (Map id -> post record {id, userId, text, createdAt, visibility: public|friends,
// spoiler, media: [{url, type, name, altText}], reactions: Map emoji -> Set userId, savedBy: Set,
// replyCount, version, deletedAt}), which the posts module fills.
// Reads store.historyAudience(user) (settings.js) for who sees a history, and calls
// store.retrack(user) when the user's first socket connects or last one goes, and for the time up
// to now.

const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const { pipeline } = require('node:stream/promises');
const { fail } = require('./http');
const { newId } = require('./store');
const { cleanFileName } = require('./media');
const { receiveFile } = require('./upload');

const THREAD_PAGE = 50;
const ID = /^[A-Za-z0-9_-]{1,128}$/;
const CLIENT_ID = /^[A-Za-z0-9._:-]{1,128}$/;
const MAX_FILE_BYTES = 167 * 1024 * 1024;
const MIME_BY_EXT = {
  jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp', bmp: 'image/bmp',
  mp4: 'video/mp4', webm: 'video/webm', ogg: 'audio/ogg', mp3: 'audio/mpeg', wav: 'audio/wav', m4a: 'audio/mp4',
  aac: 'audio/aac', flac: 'audio/flac', pdf: 'application/pdf', zip: 'application/zip', txt: 'text/plain',
};

/** A lower-case extension of letters and digits, or ''. */
function extension(name) {
  const found = /\.([A-Za-z0-9]{1,10})$/.exec(name);
  return found ? found[1].toLowerCase() : '';
}

function register(router, { store, realtime, rooms }) {
  const friends = new Map(); // userId -> Set of friend ids
  const requests = new Map(); // sender id -> Set of ids with a pending request from them
  const messages = new Map(); // message id -> message record
  const threads = new Map(); // pair key -> [message id] in send order
  const clientIds = new Map(); // `${from}|${clientId}` -> message id
  const readMarks = new Map(); // `${reader}|${peer}` -> readAt
  const dmFiles = new Map(); // file id -> message
  store.posts = store.posts || new Map();

  const uploadRoot = fs.mkdtempSync(path.join(os.tmpdir(), 'zand-stub-dm-'));
  const dmDir = path.join(uploadRoot, 'dm');
  fs.mkdirSync(dmDir);
  process.on('exit', () => fs.rmSync(uploadRoot, { recursive: true, force: true }));

  const setOf = (map, key) => map.get(key) || map.set(key, new Set()).get(key);
  const areFriends = (a, b) => Boolean(friends.get(a)?.has(b));
  const requested = (from, to) => Boolean(requests.get(from)?.has(to));
  const pairKey = (a, b) => (a < b ? `${a}|${b}` : `${b}|${a}`);
  store.areFriends = areFriends;

  function historyOf(user) {
    if (!user.history) user.history = { connectedMs: 0, roomMs: 0, gameMs: 0, games: new Map(), onlineSince: null, sockets: 0, inRoom: false, roomSince: null, playing: null };
    return user.history;
  }
  store.historyOf = historyOf;

  function userOr404(id) {
    const user = typeof id === 'string' && ID.test(id) ? store.users.get(id) : null;
    if (!user) throw fail(404, 'NOT_FOUND', 'That user was not found.');
    return user;
  }

  // --- views -------------------------------------------------------------------------------------

  function presenceVisible(user, viewerId) {
    if (user.id === viewerId) return true;
    const visibility = user.presenceVisibility || 'everyone';
    return visibility === 'everyone' || (visibility === 'friends' && areFriends(user.id, viewerId));
  }

  /** PublicUser as model/PublicUser.kt reads it; presence only where the user shows it. */
  function publicUser(user, viewerId) {
    const visible = presenceVisible(user, viewerId);
    return {
      userId: user.id,
      username: user.username,
      nickname: user.nickname,
      bio: user.bio || '',
      avatarUrl: user.avatarUrl || null,
      animatedAvatarUrl: user.animatedAvatarUrl || null,
      status: visible ? user.presence.status : 'offline',
      activity: visible ? user.presence.activity : null,
      presenceRevision: user.presence.revision,
      onlineOnMobile: visible ? user.presence.onlineOnMobile : false,
    };
  }

  function friendStatus(viewerId, userId) {
    if (viewerId === userId) return 'self';
    if (areFriends(viewerId, userId)) return 'friends';
    if (requested(viewerId, userId)) return 'sent';
    if (requested(userId, viewerId)) return 'received';
    return 'none';
  }

  /** DirectMessage as model/DirectMessage.kt and MessageAttachment.parse read it. */
  function messageView(message) {
    const view = {
      id: message.id,
      fromUserId: message.fromUserId,
      toUserId: message.toUserId,
      createdAt: message.createdAt,
      text: message.deletedAt ? '' : message.text,
      type: message.type,
      deliveredAt: message.deliveredAt || 0,
      replyToId: message.replyToId || null,
      deletedAt: message.deletedAt || 0,
    };
    if (message.file && !message.deletedAt) {
      Object.assign(view, {
        fileUrl: message.file.url,
        fileName: message.file.name,
        fileType: message.file.type,
        fileSize: message.file.size,
        fileExpiresAt: 0,
      });
    }
    return view;
  }

  function toBoth(message, event, payload) {
    realtime.toUser(message.fromUserId).emit(event, payload);
    if (message.toUserId !== message.fromUserId) realtime.toUser(message.toUserId).emit(event, payload);
  }

  // --- friends -----------------------------------------------------------------------------------

  router.get('/api/friends', (ctx) => {
    const { user } = ctx.requireSession();
    const list = (ids) => [...ids].map((id) => store.users.get(id)).filter(Boolean)
      .sort((a, b) => a.username.localeCompare(b.username)).map((other) => publicUser(other, user.id));
    const incoming = [...requests.entries()].filter(([, to]) => to.has(user.id)).map(([from]) => from);
    return { friends: list(friends.get(user.id) || []), incoming: list(incoming), outgoing: list(requests.get(user.id) || []) };
  });

  router.post('/api/friends/:userId/:action', (ctx) => {
    const { user } = ctx.requireSession();
    const other = userOr404(ctx.params.userId);
    if (other.id === user.id) throw fail(400, 'INVALID_FRIEND', 'You cannot add yourself.');
    const action = ctx.params.action;
    const push = (event, extra = {}) => {
      realtime.toUser(user.id).emit(event, { userId: other.id, ...extra });
      realtime.toUser(other.id).emit(event, { userId: user.id, ...extra });
    };
    const befriend = () => {
      requests.get(user.id)?.delete(other.id);
      requests.get(other.id)?.delete(user.id);
      setOf(friends, user.id).add(other.id);
      setOf(friends, other.id).add(user.id);
      push('friend:accepted');
    };
    switch (action) {
      case 'add':
        if (areFriends(user.id, other.id)) throw fail(409, 'ALREADY_FRIENDS', 'You are already friends.');
        // A request both ways is an acceptance.
        if (requested(other.id, user.id)) befriend();
        else if (!requested(user.id, other.id)) {
          setOf(requests, user.id).add(other.id);
          push('friend:request', { state: 'sent', fromUserId: user.id });
        }
        break;
      case 'cancel':
        if (!requested(user.id, other.id)) throw fail(409, 'NO_REQUEST', 'There is no friend request to cancel.');
        requests.get(user.id).delete(other.id);
        push('friend:request', { state: 'cancelled', fromUserId: user.id });
        break;
      case 'accept':
        if (!requested(other.id, user.id)) throw fail(409, 'NO_REQUEST', 'There is no friend request to accept.');
        befriend();
        break;
      case 'decline':
        if (!requested(other.id, user.id)) throw fail(409, 'NO_REQUEST', 'There is no friend request to decline.');
        requests.get(other.id).delete(user.id);
        push('friend:request', { state: 'declined', fromUserId: other.id });
        break;
      case 'remove':
        if (!areFriends(user.id, other.id)) throw fail(409, 'NOT_FRIENDS', 'You are not friends.');
        friends.get(user.id).delete(other.id);
        friends.get(other.id).delete(user.id);
        push('friend:removed');
        break;
      default:
        throw fail(404, 'NOT_FOUND', 'Not found.');
    }
    return { ok: true, friendStatus: friendStatus(user.id, other.id) };
  });

  // --- direct messages ---------------------------------------------------------------------------

  /** The peer of a thread: must exist and be a friend. */
  function peerOf(user, id) {
    const peer = userOr404(id);
    if (peer.id === user.id || !areFriends(user.id, peer.id)) throw fail(403, 'NOT_FRIENDS', 'You can message friends only.');
    return peer;
  }

  function threadOf(a, b) {
    return (threads.get(pairKey(a, b)) || []).map((id) => messages.get(id));
  }

  function unreadFor(userId, peerId) {
    const readAt = readMarks.get(`${userId}|${peerId}`) || 0;
    return threadOf(userId, peerId).filter((m) => m.fromUserId === peerId && !m.deletedAt && m.createdAt > readAt).length;
  }

  router.get('/api/dm/conversations', (ctx) => {
    const { user } = ctx.requireSession();
    const rows = [...(friends.get(user.id) || [])].map((peerId) => {
      const list = threadOf(user.id, peerId);
      if (!list.length) return null;
      const last = list[list.length - 1];
      return { user: publicUser(store.users.get(peerId), user.id), lastMessage: messageView(last), unread: unreadFor(user.id, peerId), at: last.createdAt };
    }).filter(Boolean).sort((a, b) => b.at - a.at);
    return { conversations: rows.map(({ at, ...row }) => row) };
  });

  router.get('/api/dm/:peerId/messages', (ctx) => {
    const { user } = ctx.requireSession();
    const peer = peerOf(user, ctx.params.peerId);
    let list = threadOf(user.id, peer.id).filter((m) => !m.deletedAt);
    const before = ctx.query.get('before');
    if (before) {
      const index = list.findIndex((m) => m.id === before);
      list = index < 0 ? [] : list.slice(0, index);
    }
    const page = list.slice(-THREAD_PAGE);
    const hasMore = list.length > page.length;
    return {
      user: publicUser(peer, user.id),
      messages: page.map(messageView),
      nextBefore: hasMore ? page[0].id : null,
      hasMore,
      peerReadAt: readMarks.get(`${peer.id}|${user.id}`) || 0,
    };
  });

  /** Stores a message, or returns the one already stored under this sender's client id. */
  function createMessage(user, peer, { clientId, text, replyToId, type = 'text', file = null }) {
    const key = `${user.id}|${clientId}`;
    const existing = messages.get(clientIds.get(key));
    if (existing && !existing.deletedAt) return { message: existing, created: false };
    if (replyToId != null) {
      const replied = messages.get(replyToId);
      if (typeof replyToId !== 'string' || !replied || replied.deletedAt || pairKey(replied.fromUserId, replied.toUserId) !== pairKey(user.id, peer.id)) {
        throw fail(400, 'REPLY_UNAVAILABLE', 'The message you replied to is no longer available.');
      }
    }
    const now = Date.now();
    const last = threadOf(user.id, peer.id).at(-1);
    const message = {
      id: newId(),
      fromUserId: user.id,
      toUserId: peer.id,
      // Strictly increasing within a thread, so order and read markers stay exact.
      createdAt: last && last.createdAt >= now ? last.createdAt + 1 : now,
      text,
      type,
      deliveredAt: 0,
      replyToId: replyToId || null,
      deletedAt: 0,
      file,
    };
    messages.set(message.id, message);
    const pair = pairKey(user.id, peer.id);
    (threads.get(pair) || threads.set(pair, []).get(pair)).push(message.id);
    clientIds.set(key, message.id);
    // Sending marks everything before it as read by the sender.
    markRead(user.id, peer.id, message.createdAt);
    return { message, created: true };
  }

  /** Moves the reader's marker forward (never back) and pushes `dm:read` to both sides; returns it. */
  function markRead(userId, peerId, readAt) {
    const key = `${userId}|${peerId}`;
    const next = Math.max(readMarks.get(key) || 0, readAt);
    if (next !== (readMarks.get(key) || 0)) {
      readMarks.set(key, next);
      const payload = { userId, peerId, readAt: next };
      realtime.toUser(peerId).emit('dm:read', payload);
      realtime.toUser(userId).emit('dm:read', payload);
    }
    return next;
  }

  router.post('/api/dm/:peerId/message', (ctx) => {
    const { user } = ctx.requireSession();
    const peer = peerOf(user, ctx.params.peerId);
    const text = typeof ctx.body.text === 'string' ? ctx.body.text.trim() : '';
    if (!text || text.length > 4000) throw fail(400, 'INVALID_MESSAGE', 'Messages must be 1-4000 characters.');
    const clientId = ctx.body.clientId;
    if (typeof clientId !== 'string' || !CLIENT_ID.test(clientId)) throw fail(400, 'INVALID_CLIENT_ID', 'Missing message id.');
    const { message, created } = createMessage(user, peer, { clientId, text, replyToId: ctx.body.replyToId ?? null });
    if (created) {
      // A room invite link in the text becomes an invite the rooms module can check.
      if (rooms) rooms.noteDirectMessage(message);
      toBoth(message, 'dm:message', messageView(message));
    }
    return { message: messageView(message) };
  });

  router.post('/api/dm/:peerId/file', async (ctx) => {
    let user;
    let peer;
    try {
      ({ user } = ctx.requireSession());
      peer = peerOf(user, ctx.params.peerId);
      const length = Number(ctx.req.headers['content-length']);
      if (Number.isFinite(length) && length > MAX_FILE_BYTES + 64 * 1024) throw fail(413, 'FILE_TOO_LARGE', 'Files are limited to 167 MB.');
    } catch (error) {
      // The refused upload is drained, so the reply reaches the app instead of a reset.
      ctx.req.resume();
      throw error;
    }
    const { fields, file } = await receiveFile(ctx.req, { dir: dmDir, maxBytes: MAX_FILE_BYTES });
    let kept = false;
    try {
      const field = (name) => (typeof fields[name] === 'string' ? fields[name] : null);
      const clientId = field('clientUploadId');
      if (!clientId || !CLIENT_ID.test(clientId)) throw fail(400, 'INVALID_CLIENT_ID', 'Missing upload id.');
      const text = (field('text') || '').trim();
      if (text.length > 4000) throw fail(400, 'INVALID_MESSAGE', 'Captions must be at most 4000 characters.');
      if (!file || file.size === 0) throw fail(400, 'FILE_REQUIRED', 'Choose a file to send.');
      // A retried upload returns the message stored the first time.
      const existing = messages.get(clientIds.get(`${user.id}|${clientId}`));
      if (existing && !existing.deletedAt) return { message: messageView(existing) };
      const voice = field('isVoice') === 'true';
      const name = cleanFileName(file.filename);
      const ext = extension(name);
      const mime = MIME_BY_EXT[ext] || String(file.mimeType || '');
      const fileType = voice || mime.startsWith('audio/') ? 'audio' : mime.startsWith('image/') ? 'image' : mime.startsWith('video/') ? 'video' : 'file';
      const id = newId();
      const record = {
        id,
        path: path.join(dmDir, ext ? `${id}.${ext}` : id),
        url: `/uploads/dm/${ext ? `${id}.${ext}` : id}`,
        name,
        type: fileType,
        mime: MIME_BY_EXT[ext] || 'application/octet-stream',
        size: file.size,
      };
      const { message, created } = createMessage(user, peer, {
        clientId,
        text,
        replyToId: field('replyToId'),
        type: voice ? 'voice' : fileType === 'audio' ? 'file' : fileType,
        file: record,
      });
      if (!created) return { message: messageView(message) };
      fs.renameSync(file.path, record.path);
      kept = true;
      dmFiles.set(id, message);
      toBoth(message, 'dm:message', messageView(message));
      return { message: messageView(message) };
    } finally {
      if (file && !kept) fs.rm(file.path, { force: true }, () => {});
    }
  }, { raw: true });

  /** A direct-message file: only the two people in the thread, and only while the message stands. */
  router.get('/uploads/dm/:name', async (ctx) => {
    const { user } = ctx.requireSession();
    const found = /^([A-Za-z0-9_-]{1,128})((?:\.[A-Za-z0-9]+)*)$/.exec(ctx.params.name);
    const message = found && dmFiles.get(found[1]);
    if (!message || message.deletedAt || !message.file || message.file.url !== `/uploads/dm/${ctx.params.name}` ||
      (user.id !== message.fromUserId && user.id !== message.toUserId)) {
      throw fail(404, 'NOT_FOUND', 'File not found.');
    }
    let stat;
    try {
      stat = fs.statSync(message.file.path);
    } catch {
      throw fail(404, 'NOT_FOUND', 'File not found.');
    }
    ctx.res.writeHead(200, {
      'Content-Type': message.file.mime,
      'Content-Length': stat.size,
      'Cache-Control': 'private, no-store',
      'X-Content-Type-Options': 'nosniff',
    });
    try {
      await pipeline(fs.createReadStream(message.file.path), ctx.res);
    } catch {
      ctx.res.destroy();
    }
  });

  router.delete('/api/dm/:peerId/messages/:messageId', (ctx) => {
    const { user } = ctx.requireSession();
    const peer = userOr404(ctx.params.peerId);
    const message = messages.get(ctx.params.messageId);
    if (!message || message.deletedAt || pairKey(message.fromUserId, message.toUserId) !== pairKey(user.id, peer.id)) {
      throw fail(404, 'NOT_FOUND', 'That message was not found.');
    }
    if (message.fromUserId !== user.id) throw fail(403, 'FORBIDDEN', 'You can delete only your own messages.');
    message.deletedAt = Date.now();
    message.text = '';
    if (message.file) {
      dmFiles.delete(message.file.id);
      fs.rm(message.file.path, { force: true }, () => {});
    }
    if (rooms) rooms.forgetDirectMessage(message.id);
    toBoth(message, 'dm:message_deleted', { messageId: message.id, fromUserId: message.fromUserId, toUserId: message.toUserId, deletedAt: message.deletedAt });
    return { ok: true, messageId: message.id };
  });

  router.post('/api/dm/:peerId/read', (ctx) => {
    const { user } = ctx.requireSession();
    const peer = peerOf(user, ctx.params.peerId);
    const readAt = ctx.body.readAt;
    if (!Number.isSafeInteger(readAt) || readAt <= 0) throw fail(400, 'INVALID_READ', 'Invalid read time.');
    // A marker never moves past the newest message.
    const newest = threadOf(user.id, peer.id).at(-1)?.createdAt || 0;
    return { ok: true, readAt: markRead(user.id, peer.id, Math.min(readAt, newest)) };
  });

  // --- sockets: delivery receipts and connected time ---------------------------------------------

  realtime.io.on('connection', (socket) => {
    const counted = socket.data.session && socket.data.purpose === 'app' ? socket.data.userId : null;
    if (counted) {
      const user = store.users.get(counted);
      // The first socket starts connected time (store.retrack, unless history is paused).
      if (historyOf(user).sockets++ === 0) store.retrack(user);
    }
    socket.on('dm:delivered', (payload) => {
      const session = socket.data.session;
      if (!session || !store.sessionForToken(session.token) || !payload || typeof payload !== 'object') return;
      const message = messages.get(payload.messageId);
      if (!message || message.toUserId !== session.userId || message.deletedAt || message.deliveredAt) return;
      message.deliveredAt = Math.max(Date.now(), message.createdAt);
      realtime.toUser(message.fromUserId).emit('dm:delivery', {
        messageId: message.id, deliveredAt: message.deliveredAt, fromUserId: message.fromUserId, toUserId: message.toUserId,
      });
    });
    socket.on('disconnect', () => {
      const user = counted && store.users.get(counted);
      if (!user) return;
      // The last socket ends connected time, kept so far.
      if (--historyOf(user).sockets === 0) store.retrack(user);
    });
  });

  // --- profiles ------------------------------------------------------------------------------------

  router.get('/api/users/:userId/profile', (ctx) => {
    const { user } = ctx.requireSession();
    const other = userOr404(ctx.params.userId);
    return {
      user: {
        ...publicUser(other, user.id),
        bannerUrl: other.bannerUrl || null,
        bannerPositionX: other.bannerPositionX ?? 50,
        bannerPositionY: other.bannerPositionY ?? 50,
        bannerZoom: other.bannerZoom ?? 1,
      },
      friendStatus: friendStatus(user.id, other.id),
    };
  });

  router.get('/api/users/:userId/history', (ctx) => {
    const { user } = ctx.requireSession();
    const other = userOr404(ctx.params.userId);
    const audience = store.historyAudience(other);
    const visible = other.id === user.id || audience === 'everyone' ||
      (audience === 'friends' && areFriends(user.id, other.id));
    if (!visible) return { available: false };
    const history = historyOf(other);
    // The running time counts up to now.
    store.retrack(other);
    return {
      available: true,
      summary: { connectedMs: history.connectedMs, roomMs: history.roomMs, gameMs: history.gameMs },
      games: [...history.games.entries()].sort((a, b) => b[1] - a[1]).map(([name, durationMs]) => ({ name, durationMs })),
    };
  });
  return { areFriends };
}

module.exports = { register };
