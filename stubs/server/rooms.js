'use strict';
// Rooms: the lobby, room creation and joining (password, 5-character codes, invites), the room
// voice session ("lease") bound to one socket, room chat (history, messages, typing, reactions,
// files, conversation expiry), moderation, and saved rooms.
//
// Shapes follow the app's parsing code: data/RoomRepository*.kt, model/RoomSummary.kt,
// model/Person.kt, model/RoomPermissions.kt, model/ChatMessage.kt, model/Conversation.kt,
// model/RoomReaction.kt, model/RoomReply.kt, model/RoomTyping.kt, model/RoomCode.kt,
// model/RoomInvitation.kt, model/SavedRoomsSnapshot.kt, model/MessageAttachment.kt,
// model/RoomAccessCheck.kt, data/AccountSyncRepository.kt, network/AttachmentHttp.kt.
//
// A voice session (lease) is issued by the HTTP join with a one-time roomJoinToken; the socket
// that sends `room:join` with that token holds it. A user holds one lease at a time. Media
// (LiveKit) is not served here: the join gives a LiveKit access token for the media room
// `room-<roomId>` (store.livekitToken) and the configured livekitUrl, and nothing waits on media.
//
// A member's time in a room, from joining until leaving or being disconnected, goes to the
// profile history (store.historyOf(user).inRoom and store.retrack, social.js and settings.js).

const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const crypto = require('node:crypto');
const { pipeline } = require('node:stream/promises');
const { fail, reply } = require('./http');
const { newId, newToken, livekitToken, hashPassword, checkPassword } = require('./store');
const { receiveFile } = require('./upload');
const { cleanFileName } = require('./media');

const ID_RE = /^[A-Za-z0-9_-]{1,128}$/;
// model/RoomCode.kt: I, O, 0 and 1 are left out.
const CODE_ALPHABET = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
// model/RoomReaction.kt
const REACTIONS = ['❤️', '👍', '😂', '🔥', '🎉', '😮', '😢', '👀'];
const MAX_FILE_BYTES = 167 * 1024 * 1024;
const MAX_TEXT = 2000;
const MAX_HISTORY = 1000;
const LOBBY_LIMIT = 500;
const PARTICIPANT_LIMIT = 200;
const ROOM_CAPACITY = 50;
const JOIN_TOKEN_TTL_MS = 60_000;
const SAVED_LIMIT = 100;
const SAVED_ENTRY_LIMIT = 4096;
const MAX_SYNC_REVISION = 2 ** 53 - 1;
// The app sends and parses https://rooms.example/room/<id> (data/RoomRepository.kt,
// model/RoomInvitation.kt).
const INVITE_RE = /^Join me in ([^\r\n]{1,200})\nhttps:\/\/rooms\.example\/room\/([A-Za-z0-9_-]{1,128})$/;
// Room permission strings sent in room:state (data/RoomRepository.kt reads them as strings).
const ROOM_STATE_PERMISSIONS = {
  chatSendPermission: 'everyone',
  chatSendScope: 'everyone',
  chatImagePermission: 'everyone',
  chatVoicePermission: 'everyone',
  chatFilePermission: 'everyone',
  micPermission: 'everyone',
  micSpeakerPermission: 'everyone',
};
const MIME_BY_EXT = {
  jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp', bmp: 'image/bmp',
  mp4: 'video/mp4', webm: 'video/webm', ogg: 'audio/ogg', mp3: 'audio/mpeg', wav: 'audio/wav', m4a: 'audio/mp4',
  aac: 'audio/aac', flac: 'audio/flac', pdf: 'application/pdf', zip: 'application/zip', txt: 'text/plain',
};

function text(value) {
  return typeof value === 'string' ? value : '';
}

function validId(value) {
  return typeof value === 'string' && ID_RE.test(value);
}

function fileKind(mime) {
  if (mime.startsWith('image/')) return 'image';
  if (mime.startsWith('video/')) return 'video';
  if (mime.startsWith('audio/')) return 'audio';
  return 'file';
}

function register(router, deps) {
  const { store, config, realtime } = deps;
  const { io, onAck } = realtime;

  const rooms = new Map(); // roomId -> room
  const roomIdsByCode = new Map(); // invite code -> roomId
  const leases = new Map(); // voiceSessionId -> lease
  const leaseIdsByJoinToken = new Map(); // roomJoinToken -> voiceSessionId
  const endedLeases = new Map(); // voiceSessionId -> reason, for voice:heartbeat replies
  const files = new Map(); // fileId -> chat file
  const savedByUser = new Map(); // userId -> {revision, entries: Map roomId -> {saved, revision}}
  const invites = new Map(); // DM message id -> invite

  const uploadRoot = fs.mkdtempSync(path.join(os.tmpdir(), 'zand-stub-uploads-'));
  const chatDir = path.join(uploadRoot, 'chat');
  fs.mkdirSync(chatDir);
  process.on('exit', () => fs.rmSync(uploadRoot, { recursive: true, force: true }));

  const channel = (roomId) => `room:${roomId}`;
  const socketById = (id) => (id ? io.sockets.sockets.get(id) : null);

  // --- rooms and their views ---------------------------------------------------------------

  function newCode() {
    for (;;) {
      let code = '';
      for (let i = 0; i < 5; i += 1) code += CODE_ALPHABET[crypto.randomInt(CODE_ALPHABET.length)];
      if (!roomIdsByCode.has(code)) return code;
    }
  }

  function newConversation(now = Date.now()) {
    return { epoch: newId(), startedAt: now, expiresAt: now + config.roomChatTtlMs, sequence: 0, messages: [] };
  }

  function conversationView(conversation) {
    return { epoch: conversation.epoch, startedAt: conversation.startedAt, expiresAt: conversation.expiresAt };
  }

  /**
   * Room role (model/Person.kt roomRole): platform owners and admins keep their rank in every
   * room, then the host, room moderators and DJs.
   */
  function roomRole(room, userId) {
    const user = store.users.get(userId);
    if (user && (user.role === 'owner' || user.role === 'admin')) return user.role;
    if (room.hostId === userId) return 'host';
    if (room.moderators.has(userId)) return 'room_moderator';
    if (room.djs.has(userId)) return 'dj';
    return 'member';
  }

  /** Person (model/Person.kt). */
  function personView(room, participant) {
    const user = store.users.get(participant.userId);
    return {
      userId: participant.userId,
      username: user ? user.username : 'Member',
      nickname: user ? user.nickname : '',
      isMuted: participant.isMuted || room.muted.has(participant.userId),
      isDeafened: participant.isDeafened,
      hasVideo: participant.hasVideo,
      avatarUrl: user ? user.avatarUrl || null : null,
      animatedAvatarUrl: user ? user.animatedAvatarUrl || null : null,
      activity: user ? user.presence.activity : null,
      roomRole: roomRole(room, participant.userId),
      role: user ? user.role : 'user',
    };
  }

  /** RoomSummary (model/RoomSummary.kt). */
  function summary(room) {
    const participants = [...room.participants.values()];
    return {
      id: room.id,
      name: room.name,
      description: room.description,
      participantCount: participants.length,
      hasPassword: Boolean(room.password),
      participants: participants.slice(0, PARTICIPANT_LIMIT).map((participant) => personView(room, participant)),
      serverMutedUsers: [...room.muted],
      category: room.category,
      iconKey: room.iconKey,
      capacity: room.capacity,
      atCapacity: participants.length >= room.capacity,
      inviteCode: room.inviteCode,
      hostId: room.hostId,
      ownerId: room.createdBy,
      isPermanent: room.isPermanent,
      visibility: room.visibility,
      postingAllowed: room.postingAllowed,
      uploadsAllowed: room.uploadsAllowed,
      callsAllowed: room.callsAllowed,
      slowModeSeconds: room.slowModeSeconds,
      welcomeMessage: room.welcomeMessage,
      pinnedContent: room.pinnedContent,
      musicAllowed: room.musicAllowed,
      createdAt: room.createdAt,
    };
  }

  /** RoomPermissions (model/RoomPermissions.kt, the same rules as its fromRoom). */
  function permissionsFor(room, userId) {
    if (!room.participants.has(userId)) return { role: 'member', manageParticipants: false, manageRoles: false, transferHost: false };
    const role = roomRole(room, userId);
    const moderator = ['owner', 'admin', 'host'].includes(role);
    const managed = room.isPermanent && room.visibility === 'public';
    return {
      role,
      manageParticipants: moderator || role === 'room_moderator',
      manageRoles: moderator && (!managed || role === 'owner' || role === 'admin'),
      transferHost: moderator && !managed,
    };
  }

  /** The moderation actions `actor` may take on `target` (RoomPermissions.actions). */
  function allowedActions(room, actorId, targetId) {
    const permissions = permissionsFor(room, actorId);
    if (!permissions.manageParticipants || actorId === targetId) return [];
    const rank = { owner: 40, admin: 30 };
    const target = store.users.get(targetId);
    const actorPlatform = rank[permissions.role] || 0;
    const targetPlatform = rank[target ? target.role : 'user'] || 0;
    const canModerate = targetPlatform < 30 || actorPlatform > targetPlatform;
    const canActOnHost = targetId !== room.hostId || permissions.role === 'owner' || actorId === room.hostId;
    const values = [];
    if (canModerate && canActOnHost) {
      values.push(room.muted.has(targetId) ? 'unmute' : 'mute');
      if (targetId !== room.hostId) values.push('kick');
      if (permissions.manageRoles && targetId !== room.hostId && targetPlatform < 30) {
        values.push(room.djs.has(targetId) ? 'revoke_dj' : 'grant_dj');
      }
    }
    if (permissions.transferHost && targetId !== room.hostId) values.push('transfer_host');
    return values;
  }

  function lobbyRooms() {
    return [...rooms.values()]
      .filter((room) => room.visibility === 'public')
      .sort((a, b) => b.participants.size - a.participants.size || b.createdAt - a.createdAt)
      .slice(0, LOBBY_LIMIT)
      .map(summary);
  }

  function findRoom(roomId) {
    const room = validId(roomId) ? rooms.get(roomId) : null;
    if (!room) throw fail(404, 'ROOM_NOT_FOUND', 'This room no longer exists.');
    return room;
  }

  // --- pushes --------------------------------------------------------------------------------

  function appSockets() {
    return [...io.sockets.sockets.values()].filter((socket) => socket.connected && socket.data.session && socket.data.purpose === 'app');
  }

  let lobbyTimer = null;
  /** `lobby:update` to every signed-in app socket; changes within 100 ms go out together. */
  function pushLobby() {
    if (lobbyTimer) return;
    lobbyTimer = setTimeout(() => {
      lobbyTimer = null;
      const payload = { rooms: lobbyRooms() };
      for (const socket of appSockets()) socket.emit('lobby:update', payload);
    }, 100);
    lobbyTimer.unref();
  }

  /** [socket, lease] for every participant of the room whose socket is connected. */
  function roomSockets(room) {
    const list = [];
    for (const participant of room.participants.values()) {
      const lease = leases.get(participant.leaseId);
      const socket = lease && lease.state === 'bound' ? socketById(lease.socketId) : null;
      if (socket && socket.connected) list.push([socket, lease]);
    }
    return list;
  }

  function mediaStates(room) {
    const states = {};
    for (const participant of room.participants.values()) {
      states[participant.userId] = {
        isMuted: participant.isMuted || room.muted.has(participant.userId),
        isDeafened: participant.isDeafened,
        hasVideo: participant.hasVideo,
      };
    }
    return states;
  }

  /** `room:state` (data/RoomRepository.kt): one per socket, naming that socket's lease. */
  function roomState(room, lease) {
    const peerPresence = {};
    for (const participant of room.participants.values()) {
      const detached = (leases.get(participant.leaseId) || {}).state !== 'bound';
      peerPresence[participant.userId] = { status: detached ? 'reconnecting' : 'online', joinedAt: participant.joinedAt };
    }
    return {
      roomId: room.id,
      roomSessionId: lease.id,
      voiceSessionId: lease.id,
      peerPresence,
      activeMembers: [...room.participants.values()].map((participant) => personView(room, participant)),
      mediaStates: mediaStates(room),
      screenSharers: [...room.screenSharers],
      directChatRequests: [],
      ...ROOM_STATE_PERMISSIONS,
    };
  }

  function pushRoomState(room) {
    for (const [socket, lease] of roomSockets(room)) socket.emit('room:state', roomState(room, lease));
  }

  /** `media:state` / `deafen:state`: both shapes the app reads (R2 and UpdateParticipants). */
  function pushMedia(room, event, participant) {
    const states = mediaStates(room);
    const own = states[participant.userId];
    for (const [socket, lease] of roomSockets(room)) {
      const payload = {
        roomId: room.id,
        voiceSessionId: lease.id,
        userId: participant.userId,
        mediaStates: states,
        screenSharers: [...room.screenSharers],
      };
      if (event === 'media:state') Object.assign(payload, { isMuted: own.isMuted, hasVideo: own.hasVideo });
      else payload.isDeafened = own.isDeafened;
      socket.emit(event, payload);
    }
  }

  function roomChanged(room) {
    pushRoomState(room);
    pushLobby();
  }

  // --- voice sessions (leases) -----------------------------------------------------------------

  function rememberEnded(id, reason) {
    endedLeases.set(id, reason);
    while (endedLeases.size > 2000) endedLeases.delete(endedLeases.keys().next().value);
  }

  /** The lease the user is in a room with (bound or waiting for a reconnect), if any. */
  function activeLease(userId) {
    for (const lease of leases.values()) {
      if (lease.userId === userId && lease.state !== 'pending') return lease;
    }
    return null;
  }

  /**
   * Ends a lease. A participant it held leaves the room (pushes `room:user_left`); the socket
   * holding it is told why with `voice:kicked` (kick) or `voice:session_replaced` (another
   * login took voice over).
   */
  function endLease(lease, reason) {
    if (!leases.has(lease.id)) return;
    clearTimeout(lease.timer);
    leases.delete(lease.id);
    leaseIdsByJoinToken.delete(lease.joinToken);
    rememberEnded(lease.id, reason);
    const room = rooms.get(lease.roomId);
    const socket = socketById(lease.socketId);
    if (socket && socket.data.leaseId === lease.id) {
      socket.data.leaseId = null;
      socket.leave(channel(lease.roomId));
      if (reason === 'kicked') socket.emit('voice:kicked', { voiceSessionId: lease.id, roomId: lease.roomId, reason });
      if (reason === 'replaced') socket.emit('voice:session_replaced', { voiceSessionId: lease.id, roomId: lease.roomId });
    }
    const participant = room && room.participants.get(lease.userId);
    if (!participant || participant.leaseId !== lease.id) return;
    room.participants.delete(lease.userId);
    const user = store.users.get(lease.userId);
    store.historyOf(user).inRoom = false;
    store.retrack(user);
    room.screenSharers.delete(lease.userId);
    const left = { roomId: room.id, peerId: lease.userId, userId: lease.userId, reason: reason === 'kicked' ? 'kicked' : 'left', participantCount: room.participants.size };
    for (const [other] of roomSockets(room)) {
      other.emit('chat:typing', { roomId: room.id, conversationEpoch: room.conversation.epoch, userId: lease.userId, username: participant.username, isTyping: false });
      other.emit('room:user_left', left);
    }
    roomChanged(room);
  }

  function bindSocket(lease, socket) {
    clearTimeout(lease.timer);
    lease.timer = null;
    lease.state = 'bound';
    lease.socketId = socket.id;
    socket.data.leaseId = lease.id;
    socket.join(channel(lease.roomId));
  }

  /** Puts the lease's user into its room on this socket (`room:join`). */
  function enterRoom(lease, socket) {
    const room = rooms.get(lease.roomId);
    // The socket's own earlier lease: the same room continues under the new lease, another room
    // is left.
    const previous = socket.data.leaseId && leases.get(socket.data.leaseId);
    if (previous && previous !== lease && previous.roomId !== room.id) endLease(previous, 'left');
    // One voice session per user: another room is left, and the same room continues here.
    for (const other of [...leases.values()]) {
      if (other === lease || other.userId !== lease.userId || other.state === 'pending') continue;
      if (other.roomId !== room.id) {
        endLease(other, other.socketId === socket.id ? 'left' : 'replaced');
      }
    }
    const user = store.users.get(lease.userId);
    let participant = room.participants.get(lease.userId);
    const joined = !participant;
    if (participant) {
      const old = leases.get(participant.leaseId);
      participant.leaseId = lease.id;
      if (old && old !== lease) endLease(old, old.socketId === socket.id ? 'transferred' : 'replaced');
    } else {
      participant = {
        userId: lease.userId,
        username: user.username,
        leaseId: lease.id,
        joinedAt: Date.now(),
        isMuted: true,
        isDeafened: false,
        hasVideo: false,
      };
      room.participants.set(lease.userId, participant);
      store.historyOf(user).inRoom = true;
      store.retrack(user);
    }
    bindSocket(lease, socket);
    if (joined) {
      const view = personView(room, participant);
      const payload = { roomId: room.id, peerId: lease.userId, userId: lease.userId, user: view, participant: view, participantCount: room.participants.size };
      for (const [other] of roomSockets(room)) if (other !== socket) other.emit('room:user_joined', payload);
    }
    roomChanged(room);
    return { room, participant };
  }

  /** The room, lease and participant behind a socket, or null when it holds none. */
  function seat(socket) {
    const lease = socket.data.leaseId && leases.get(socket.data.leaseId);
    if (!lease || lease.state !== 'bound' || lease.socketId !== socket.id) return null;
    const room = rooms.get(lease.roomId);
    const participant = room && room.participants.get(lease.userId);
    if (!participant || participant.leaseId !== lease.id) return null;
    return { lease, room, participant };
  }

  /** True while the user sits in the room on a connected socket (uploads need that). */
  function seated(room, userId) {
    const participant = room.participants.get(userId);
    const lease = participant && leases.get(participant.leaseId);
    return Boolean(lease && lease.state === 'bound');
  }

  function requireSeat(socket) {
    const found = seat(socket);
    if (!found) throw Object.assign(new Error('Join the room first.'), { code: 'NOT_IN_ROOM' });
    return found;
  }

  // --- chat ------------------------------------------------------------------------------------

  function reactionsView(message, viewerId) {
    return REACTIONS.filter((emoji) => message.reactions.has(emoji) && message.reactions.get(emoji).size > 0)
      .map((emoji) => ({ emoji, count: message.reactions.get(emoji).size, mine: message.reactions.get(emoji).has(viewerId) }));
  }

  /** ChatMessage (model/ChatMessage.kt) as one viewer sees it. */
  function messageView(room, message, viewerId) {
    const view = {
      id: message.id,
      type: message.file ? 'file' : 'text',
      roomId: room.id,
      conversationEpoch: message.epoch,
      conversationSequence: message.sequence,
      userId: message.userId,
      from: message.userId,
      username: message.username,
      nickname: message.nickname,
      text: message.text,
      at: message.at,
      clientMessageId: message.clientMessageId,
      replyTo: message.replyTo,
      reactions: reactionsView(message, viewerId),
      reactionRevision: message.reactionRevision,
      expiresAt: message.expiresAt,
    };
    if (message.file) {
      const file = files.get(message.file);
      view.fileId = message.file;
      view.fileDeleted = !file || file.deleted;
      if (file && !file.deleted) {
        Object.assign(view, { url: file.url, fileName: file.name, fileType: file.kind, fileSize: file.size });
      }
    }
    return view;
  }

  /** `chat:message` carries both shapes the app reads: envelope `message` and flat fields. */
  function pushMessage(room, message) {
    for (const [socket] of roomSockets(room)) {
      const view = messageView(room, message, socket.data.userId);
      socket.emit('chat:message', { ...view, roomId: room.id, message: view });
    }
  }

  function historyPayload(room, viewerId) {
    const conversation = current(room);
    return {
      roomId: room.id,
      conversation: conversationView(conversation),
      messages: conversation.messages.slice(-MAX_HISTORY).map((message) => messageView(room, message, viewerId)),
    };
  }

  function deleteFile(file) {
    if (file.deleted) return;
    file.deleted = true;
    fs.rm(file.path, { force: true }, () => {});
  }

  /** The room's conversation, starting a new one when the old one expired. */
  function current(room) {
    if (room.conversation.expiresAt <= Date.now()) expireConversation(room);
    return room.conversation;
  }

  /**
   * Ends the conversation: its messages and files go, a new epoch starts, and the room hears
   * `chat:expired` then the new (empty) `chat:history`.
   */
  function expireConversation(room) {
    const old = room.conversation;
    for (const message of old.messages) if (message.file && files.has(message.file)) deleteFile(files.get(message.file));
    for (const [id, file] of files) if (file.roomId === room.id && file.epoch === old.epoch) files.delete(id);
    room.conversation = newConversation();
    scheduleExpiry(room);
    for (const [socket] of roomSockets(room)) {
      socket.emit('chat:expired', { roomId: room.id, epoch: old.epoch, conversationEpoch: old.epoch, conversation: conversationView(room.conversation) });
      socket.emit('chat:history', historyPayload(room, socket.data.userId));
    }
  }

  function scheduleExpiry(room) {
    clearTimeout(room.expiryTimer);
    room.expiryTimer = setTimeout(() => {
      if (rooms.get(room.id) === room) expireConversation(room);
    }, Math.max(0, room.conversation.expiresAt - Date.now()) + 5);
    room.expiryTimer.unref();
  }

  function conversationError(room) {
    return {
      ok: false,
      error: 'This conversation ended. The chat was refreshed.',
      code: 'CONVERSATION_EXPIRED',
      conversation: conversationView(current(room)),
    };
  }

  function addMessage(room, fields) {
    const conversation = current(room);
    conversation.sequence += 1;
    const message = {
      id: newId(),
      epoch: conversation.epoch,
      sequence: conversation.sequence,
      at: Date.now(),
      expiresAt: conversation.expiresAt,
      reactions: new Map(),
      reactionRevision: 0,
      replyTo: null,
      clientMessageId: null,
      file: null,
      text: '',
      ...fields,
    };
    conversation.messages.push(message);
    if (conversation.messages.length > MAX_HISTORY) {
      for (const dropped of conversation.messages.splice(0, conversation.messages.length - MAX_HISTORY)) {
        if (dropped.file && files.has(dropped.file)) {
          deleteFile(files.get(dropped.file));
          files.delete(dropped.file);
        }
      }
    }
    return message;
  }

  // --- saved rooms -----------------------------------------------------------------------------

  function savedOf(userId) {
    let saved = savedByUser.get(userId);
    if (!saved) {
      saved = { revision: 0, entries: new Map() };
      savedByUser.set(userId, saved);
    }
    return saved;
  }

  /** SavedRoomsSnapshot (model/SavedRoomsSnapshot.kt). */
  function savedSnapshot(userId) {
    const saved = savedOf(userId);
    return {
      userId,
      revision: saved.revision,
      entries: [...saved.entries].map(([roomId, entry]) => ({ roomId, saved: entry.saved, revision: entry.revision })),
    };
  }

  // --- invites ---------------------------------------------------------------------------------

  function inviteExpired(invite, now = Date.now()) {
    return invite.status === 'revoked' || invite.expiresAt <= now || !rooms.has(invite.roomId);
  }

  /**
   * Called by the direct-message module for every DM it stores ({id, fromUserId, toUserId, text,
   * createdAt}). A DM whose text is a room invitation sent from inside that room is recorded as an
   * invite, so GET /api/room-invites/:messageId and a join with `inviteMessageId` can use it.
   * Returns the invite, or null when the message is no invite.
   */
  function noteDirectMessage(message) {
    if (!message || !validId(message.id)) return null;
    if (invites.has(message.id)) return invites.get(message.id);
    const found = INVITE_RE.exec(text(message.text));
    if (!found) return null;
    const room = rooms.get(found[2]);
    if (!room || !room.participants.has(message.fromUserId) || message.fromUserId === message.toUserId) return null;
    const createdAt = Number(message.createdAt) || Date.now();
    const invite = {
      messageId: message.id,
      roomId: room.id,
      fromUserId: message.fromUserId,
      toUserId: message.toUserId,
      createdAt,
      expiresAt: createdAt + config.roomInviteTtlMs,
      status: 'pending',
    };
    invites.set(message.id, invite);
    return invite;
  }

  /** Called when a DM is deleted: its invite stops working. */
  function forgetDirectMessage(messageId) {
    const invite = invites.get(messageId);
    if (invite) invite.status = 'revoked';
  }

  function inviteView(invite) {
    const room = rooms.get(invite.roomId);
    return {
      messageId: invite.messageId,
      roomId: invite.roomId,
      roomName: room ? room.name : null,
      hasPassword: room ? Boolean(room.password) : false,
      participantCount: room ? room.participants.size : 0,
      status: inviteExpired(invite) ? 'expired' : invite.status,
      expired: inviteExpired(invite),
      expiresAt: invite.expiresAt,
    };
  }

  // --- HTTP: lobby, rooms, joining ---------------------------------------------------------

  router.get('/api/lobby', (ctx) => {
    ctx.requireSession();
    return { rooms: lobbyRooms() };
  });

  router.get('/api/rooms/mine', (ctx) => {
    const { user } = ctx.requireSession();
    const limit = Math.min(100, Math.max(1, Number.parseInt(ctx.query.get('limit') || '100', 10) || 100));
    const mine = [...rooms.values()]
      .filter((room) => room.createdBy === user.id || room.hostId === user.id)
      .sort((a, b) => b.createdAt - a.createdAt || (a.id < b.id ? -1 : 1));
    const cursor = ctx.query.get('cursor');
    let start = 0;
    if (cursor) {
      const index = mine.findIndex((room) => room.id === cursor);
      if (index < 0) throw fail(400, 'INVALID_CURSOR', 'This list changed. Refresh it.');
      start = index + 1;
    }
    const page = mine.slice(start, start + limit);
    const more = start + limit < mine.length;
    return { rooms: page.map(summary), nextCursor: more ? page[page.length - 1].id : null };
  });

  router.post('/api/rooms', async (ctx) => {
    const { user } = ctx.requireSession();
    const name = text(ctx.body.name).trim();
    // model/RoomFormRules.kt: only the trimmed length is checked.
    if (name.length < 1 || name.length > 64) {
      throw fail(400, 'INVALID_ROOM_NAME', 'Enter a room name between 1 and 64 characters.');
    }
    const password = ctx.body.password === undefined || ctx.body.password === null ? '' : ctx.body.password;
    if (typeof password !== 'string' || password.length > 128 || (password && !password.trim())) {
      throw fail(400, 'INVALID_ROOM_PASSWORD', 'Room passwords can have 1-128 characters.');
    }
    const room = {
      id: newId(),
      name,
      description: '',
      password: password ? await hashPassword(password) : null,
      createdBy: user.id,
      hostId: user.id,
      createdAt: Date.now(),
      inviteCode: newCode(),
      category: 'General',
      iconKey: 'radio',
      capacity: ROOM_CAPACITY,
      isPermanent: false,
      visibility: 'public',
      postingAllowed: true,
      uploadsAllowed: true,
      callsAllowed: true,
      slowModeSeconds: 0,
      welcomeMessage: '',
      pinnedContent: '',
      musicAllowed: true,
      djs: new Set(),
      moderators: new Set(),
      muted: new Set(),
      participants: new Map(),
      screenSharers: new Set(),
      conversation: newConversation(),
      expiryTimer: null,
    };
    rooms.set(room.id, room);
    roomIdsByCode.set(room.inviteCode, room.id);
    scheduleExpiry(room);
    pushLobby();
    return { ok: true, roomId: room.id, room: summary(room) };
  });

  /** POST /api/rooms/:id/join and /api/rooms/join-by-code: checks, then a new voice session. */
  async function join(ctx, room) {
    const { session, user } = ctx.requireSession();
    const body = ctx.body;
    if (body.roomConversationProtocol !== 1) {
      throw fail(400, 'UNSUPPORTED_ROOM_PROTOCOL', 'Update the app to join this room.');
    }
    const password = body.password === undefined ? '' : body.password;
    if (typeof password !== 'string' || password.length > 128) throw fail(400, 'INVALID_ROOM_PASSWORD', 'Incorrect room password.');
    let invite = null;
    if (body.inviteMessageId !== undefined && body.inviteMessageId !== null) {
      invite = validId(body.inviteMessageId) ? invites.get(body.inviteMessageId) : null;
      if (!invite || invite.toUserId !== user.id || invite.roomId !== room.id || inviteExpired(invite)) {
        throw fail(410, 'INVITE_EXPIRED', 'This room invite expired. Ask for a new invite.');
      }
    }
    // The room's host and creator come in without the password.
    if (room.password && room.hostId !== user.id && room.createdBy !== user.id) {
      if (!password) throw fail(403, 'ROOM_PASSWORD_REQUIRED', 'This room needs a password.');
      const matches = await checkPassword(password, room.password);
      if (!matches) throw fail(403, 'INVALID_ROOM_PASSWORD', 'Incorrect room password.');
    }
    if (!rooms.has(room.id)) throw fail(404, 'ROOM_NOT_FOUND', 'This room no longer exists.');
    if (!room.participants.has(user.id) && room.participants.size >= room.capacity) {
      throw fail(409, 'ROOM_FULL', 'This room is full.');
    }
    // A voice session this login holds in another room, on a live socket, is released by the
    // app first (RoomAccessCheck.ownsConflict); one on another login is taken over at room:join.
    const active = activeLease(user.id);
    if (active && active.roomId !== room.id && active.sessionId === session.id && active.state === 'bound') {
      throw fail(409, 'VOICE_SESSION_CONFLICT', 'Leave your current room first.', {
        activeVoice: { id: active.id, kind: 'room', contextId: active.roomId },
      });
    }
    // A direct call's voice session (calls.js) is ended by the app before it joins a room.
    const inCall = deps.calls ? deps.calls.activeVoice(user.id) : null;
    if (inCall) throw fail(409, 'VOICE_SESSION_CONFLICT', 'End your call before joining a room.', { activeVoice: inCall });
    if (invite) invite.status = 'accepted';
    const lease = {
      id: newId(),
      userId: user.id,
      sessionId: session.id,
      roomId: room.id,
      state: 'pending',
      joinToken: newToken(),
      socketId: null,
      createdAt: Date.now(),
      timer: null,
    };
    leases.set(lease.id, lease);
    leaseIdsByJoinToken.set(lease.joinToken, lease.id);
    lease.timer = setTimeout(() => {
      if (lease.state === 'pending') endLease(lease, 'expired');
    }, JOIN_TOKEN_TTL_MS);
    lease.timer.unref();
    return {
      ok: true,
      roomId: room.id,
      room: summary(room),
      voiceSession: { id: lease.id, kind: 'room', contextId: room.id },
      roomJoinToken: lease.joinToken,
      livekitToken: livekitToken(user.id, user.nickname || user.username, `room-${room.id}`),
      livekitUrl: config.livekitUrl(),
      conversation: conversationView(current(room)),
    };
  }

  router.post('/api/rooms/join-by-code', (ctx) => {
    ctx.requireSession();
    const code = text(ctx.body.code).trim().toUpperCase();
    if (code.length !== 5 || [...code].some((ch) => !CODE_ALPHABET.includes(ch))) {
      throw fail(400, 'INVALID_ROOM_CODE', 'Enter a valid 5-character room code.');
    }
    const roomId = roomIdsByCode.get(code);
    if (!roomId || !rooms.has(roomId)) throw fail(404, 'ROOM_NOT_FOUND', 'No room has this code.');
    return join(ctx, rooms.get(roomId));
  });

  router.post('/api/rooms/:roomId/join', (ctx) => join(ctx, findRoom(ctx.params.roomId)));

  router.post('/api/voice/release', (ctx) => {
    const { user } = ctx.requireSession();
    const id = ctx.body.voiceSessionId;
    if (!validId(id)) throw fail(400, 'INVALID_VOICE_SESSION', 'Invalid voice session.');
    const lease = leases.get(id);
    if (!lease) return { ok: true, released: false };
    if (lease.userId !== user.id) throw fail(403, 'FORBIDDEN', 'This voice session belongs to someone else.');
    endLease(lease, 'left');
    return { ok: true, released: true };
  });

  // --- HTTP: invites ---------------------------------------------------------------------------

  router.get('/api/room-invites/:messageId', (ctx) => {
    const { user } = ctx.requireSession();
    const invite = invites.get(ctx.params.messageId);
    if (!invite || (invite.toUserId !== user.id && invite.fromUserId !== user.id)) {
      throw fail(404, 'INVITE_NOT_FOUND', 'This room invite was not found.');
    }
    return inviteView(invite);
  });

  // --- HTTP: chat files ------------------------------------------------------------------------

  router.post('/api/rooms/:roomId/chat-file', async (ctx) => {
    const { user } = ctx.requireSession();
    const room = findRoom(ctx.params.roomId);
    const inRoom = () => {
      const participant = room.participants.get(user.id);
      const lease = participant && leases.get(participant.leaseId);
      return Boolean(lease && lease.state === 'bound');
    };
    if (!inRoom()) throw fail(403, 'NOT_IN_ROOM', 'Join the room first.');
    if (!room.uploadsAllowed && !permissionsFor(room, user.id).manageParticipants) {
      throw fail(403, 'UPLOADS_DISABLED', 'Uploads are disabled in this room.');
    }
    const headerEpoch = text(ctx.req.headers['x-zand-room-conversation-epoch']);
    if (headerEpoch !== current(room).epoch) throw fail(409, 'CONVERSATION_EXPIRED', 'This conversation ended. The chat was refreshed.', { conversation: conversationView(current(room)) });
    const length = Number(ctx.req.headers['content-length']);
    if (Number.isFinite(length) && length > MAX_FILE_BYTES + 64 * 1024) {
      throw fail(413, 'FILE_TOO_LARGE', 'Files are limited to 167 MB.');
    }
    const { fields, file } = await receiveFile(ctx.req, { dir: chatDir, maxBytes: MAX_FILE_BYTES });
    const discard = () => { if (file) fs.rm(file.path, { force: true }, () => {}); };
    try {
      if (!file || file.size === 0) throw fail(400, 'FILE_REQUIRED', 'Choose a file to send.');
      const epoch = current(room).epoch;
      if (fields.conversationEpoch !== headerEpoch || fields.conversationEpoch !== epoch) {
        throw fail(409, 'CONVERSATION_EXPIRED', 'This conversation ended. The chat was refreshed.', { conversation: conversationView(current(room)) });
      }
      if (!rooms.has(room.id) || !inRoom()) throw fail(403, 'NOT_IN_ROOM', 'Join the room first.');
    } catch (error) {
      discard();
      throw error;
    }
    const name = cleanFileName(file.filename);
    const dot = name.lastIndexOf('.');
    const ext = dot > 0 ? name.slice(dot + 1).toLowerCase() : '';
    const safeExt = /^[a-z0-9]{1,10}$/.test(ext) ? ext : '';
    const mime = MIME_BY_EXT[safeExt] || (/^[a-z]+\/[A-Za-z0-9.+-]+$/.test(file.mimeType) ? file.mimeType : 'application/octet-stream');
    const id = newId();
    const stored = path.join(chatDir, safeExt ? `${id}.${safeExt}` : id);
    fs.renameSync(file.path, stored);
    const record = {
      id,
      roomId: room.id,
      epoch: current(room).epoch,
      userId: user.id,
      path: stored,
      url: `/uploads/chat/${safeExt ? `${id}.${safeExt}` : id}`,
      name,
      kind: fileKind(mime),
      mime: MIME_BY_EXT[safeExt] || 'application/octet-stream',
      size: file.size,
      deleted: false,
      messageId: null,
    };
    files.set(id, record);
    const message = addMessage(room, { userId: user.id, username: user.username, nickname: user.nickname, file: id });
    record.messageId = message.id;
    pushMessage(room, message);
    return { ok: true, fileMsg: { ...messageView(room, message, user.id), roomId: room.id } };
  }, { raw: true });

  router.delete('/api/chat-file/:fileId', (ctx) => {
    const { user } = ctx.requireSession();
    const file = files.get(ctx.params.fileId);
    if (!file || file.deleted) throw fail(404, 'FILE_NOT_FOUND', 'This file was already removed.');
    const room = rooms.get(file.roomId);
    if (file.userId !== user.id && !(room && permissionsFor(room, user.id).manageParticipants)) {
      throw fail(403, 'FORBIDDEN', 'Only the sender can remove this file.');
    }
    deleteFile(file);
    if (room) {
      const payload = { roomId: room.id, scopeId: room.id, attachmentId: file.id, fileId: file.id, messageId: file.messageId, conversationEpoch: file.epoch };
      for (const [socket] of roomSockets(room)) socket.emit('chat:file_deleted', payload);
    }
    return { ok: true, fileId: file.id };
  });

  router.get('/uploads/chat/:name', async (ctx) => {
    const { user } = ctx.requireSession();
    const found = /^([A-Za-z0-9_-]{1,128})((?:\.[A-Za-z0-9]+)*)$/.exec(ctx.params.name);
    const file = found && files.get(found[1]);
    if (!file || file.deleted || file.url !== `/uploads/chat/${ctx.params.name}`) throw fail(404, 'NOT_FOUND', 'File not found.');
    const room = rooms.get(file.roomId);
    if (!room || current(room).epoch !== file.epoch) throw fail(410, 'FILE_EXPIRED', 'This file expired.');
    if (file.userId !== user.id && !room.participants.has(user.id)) throw fail(403, 'FORBIDDEN', 'Join the room to open this file.');
    let stat;
    try {
      stat = fs.statSync(file.path);
    } catch {
      throw fail(404, 'NOT_FOUND', 'File not found.');
    }
    ctx.res.writeHead(200, {
      'Content-Type': file.mime,
      'Content-Length': stat.size,
      'Cache-Control': 'private, no-store',
      'X-Content-Type-Options': 'nosniff',
    });
    try {
      await pipeline(fs.createReadStream(file.path), ctx.res);
    } catch {
      ctx.res.destroy();
    }
  });

  // --- HTTP: saved rooms -----------------------------------------------------------------------

  router.get('/api/account/saved-rooms', (ctx) => {
    const { user } = ctx.requireSession();
    return savedSnapshot(user.id);
  });

  router.put('/api/account/saved-rooms/:roomId', (ctx) => {
    const { user } = ctx.requireSession();
    const roomId = ctx.params.roomId;
    if (!validId(roomId)) throw fail(400, 'INVALID_ROOM', 'Invalid room.');
    const want = ctx.body.saved;
    const expected = ctx.body.expectedRevision;
    if (typeof want !== 'boolean') throw fail(400, 'INVALID_SAVED', 'saved must be true or false.');
    if (!Number.isSafeInteger(expected) || expected < 0 || expected > MAX_SYNC_REVISION) {
      throw fail(400, 'INVALID_REVISION', 'expectedRevision must be a whole number.');
    }
    const saved = savedOf(user.id);
    const entry = saved.entries.get(roomId);
    if ((entry ? entry.revision : 0) !== expected) {
      return reply(409, { ...savedSnapshot(user.id), error: 'Saved rooms changed on another device. Review the latest list.', code: 'REVISION_CONFLICT' });
    }
    if (want && !rooms.has(roomId)) throw fail(404, 'ROOM_NOT_FOUND', 'This room no longer exists.');
    if ((entry ? entry.saved : false) === want) return savedSnapshot(user.id);
    if (want && [...saved.entries.values()].filter((value) => value.saved).length >= SAVED_LIMIT) {
      return reply(409, { ...savedSnapshot(user.id), error: `You can save up to ${SAVED_LIMIT} rooms.`, code: 'SAVED_ROOMS_LIMIT' });
    }
    saved.revision += 1;
    saved.entries.delete(roomId);
    saved.entries.set(roomId, { saved: want, revision: saved.revision });
    // Unsaved entries beyond the limit are forgotten, oldest first.
    for (const [id, value] of saved.entries) {
      if (saved.entries.size <= SAVED_ENTRY_LIMIT) break;
      if (!value.saved) saved.entries.delete(id);
    }
    const snapshot = savedSnapshot(user.id);
    realtime.toUser(user.id).emit('account:saved_rooms', snapshot);
    return snapshot;
  });

  // --- sockets ---------------------------------------------------------------------------------

  io.on('connection', (socket) => {
    onAck(socket, 'room:join', (payload, s) => {
      if (s.data.purpose !== 'app') return { ok: false, error: 'Rooms need the app connection.', code: 'WRONG_PURPOSE' };
      if (payload.sessionToken !== s.data.session.token) {
        return { ok: false, error: 'Session does not match this connection.', code: 'SESSION_MISMATCH' };
      }
      if (payload.roomConversationProtocol !== 1) {
        return { ok: false, error: 'Update the app to join this room.', code: 'UNSUPPORTED_ROOM_PROTOCOL' };
      }
      const leaseId = typeof payload.roomJoinToken === 'string' ? leaseIdsByJoinToken.get(payload.roomJoinToken) : null;
      const lease = leaseId && leases.get(leaseId);
      if (!lease || lease.state !== 'pending' || lease.userId !== s.data.userId || lease.sessionId !== s.data.session.id ||
        lease.roomId !== payload.roomId) {
        return { ok: false, error: 'This room entry expired. Join again.', code: 'JOIN_TOKEN_INVALID' };
      }
      const room = rooms.get(lease.roomId);
      if (!room) {
        endLease(lease, 'expired');
        return { ok: false, error: 'This room no longer exists.', code: 'ROOM_NOT_FOUND' };
      }
      leaseIdsByJoinToken.delete(lease.joinToken);
      enterRoom(lease, s);
      return {
        ok: true,
        roomId: room.id,
        voiceSessionId: lease.id,
        room: summary(room),
        roomPermissions: permissionsFor(room, s.data.userId),
        roomChatReactions: true,
        conversation: conversationView(current(room)),
      };
    });

    /** Reply is only ok/error; the history itself comes as `chat:history`, with `room:state`. */
    onAck(socket, 'chat:history:request', (_payload, s) => {
      const { room, lease } = requireSeat(s);
      s.emit('chat:history', historyPayload(room, s.data.userId));
      s.emit('room:state', roomState(room, lease));
      return { ok: true, roomId: room.id };
    });

    onAck(socket, 'voice:heartbeat', (payload, s) => {
      const id = payload.voiceSessionId;
      const lease = validId(id) ? leases.get(id) : null;
      if (!lease) {
        const reason = endedLeases.get(id);
        return reason === 'replaced'
          ? { ok: false, error: 'This room session ended on another device.', code: 'VOICE_SESSION_REPLACED' }
          : { ok: false, error: 'This voice session ended.', code: 'VOICE_SESSION_ENDED' };
      }
      if (lease.userId !== s.data.userId) return { ok: false, error: 'Not your voice session.', code: 'VOICE_SESSION_OWNED_BY_ANOTHER_LOGIN' };
      if (lease.socketId !== s.id) return { ok: false, error: 'This voice session is held by another connection.', code: 'VOICE_SOCKET_IN_USE' };
      lease.lastHeartbeat = Date.now();
      return { ok: true, voiceSessionId: lease.id, roomId: lease.roomId };
    });

    onAck(socket, 'chat:message', (payload, s) => {
      const { room, participant } = requireSeat(s);
      const conversation = current(room);
      if (payload.conversationEpoch !== conversation.epoch) return conversationError(room);
      const body = text(payload.text);
      if (!body.trim() || body.length > MAX_TEXT) return { ok: false, error: 'Messages can have 1-2000 characters.', code: 'INVALID_MESSAGE' };
      if (!room.postingAllowed && !permissionsFor(room, s.data.userId).manageParticipants) {
        return { ok: false, error: 'Chat is closed in this room.', code: 'POSTING_DISABLED' };
      }
      const clientMessageId = validId(payload.clientMessageId) ? payload.clientMessageId : null;
      if (clientMessageId) {
        const repeated = conversation.messages.find((message) => message.userId === s.data.userId && message.clientMessageId === clientMessageId);
        if (repeated) return { ok: true, message: messageView(room, repeated, s.data.userId), conversation: conversationView(conversation) };
      }
      let replyTo = null;
      if (payload.replyTo !== undefined && payload.replyTo !== null) {
        const target = payload.replyTo && validId(payload.replyTo.id) && conversation.messages.find((message) => message.id === payload.replyTo.id);
        if (!target) return { ok: false, error: 'The original message is unavailable.', code: 'REPLY_TARGET_MISSING' };
        const targetFile = target.file && files.get(target.file);
        replyTo = {
          id: target.id,
          userId: target.userId,
          username: target.username,
          text: target.file ? (targetFile && !targetFile.deleted ? targetFile.name : 'Attachment removed') : target.text,
        };
      }
      const user = store.users.get(s.data.userId);
      const message = addMessage(room, { userId: user.id, username: user.username, nickname: user.nickname, text: body, clientMessageId, replyTo });
      participant.typing = false;
      pushMessage(room, message);
      return { ok: true, message: messageView(room, message, s.data.userId), conversation: conversationView(conversation) };
    });

    socket.on('chat:typing', (payload) => {
      const found = socket.data.session && seat(socket);
      if (!found || !payload || typeof payload !== 'object') return;
      const { room, participant } = found;
      if (payload.conversationEpoch !== current(room).epoch) return;
      const typing = payload.isTyping === true;
      participant.typing = typing;
      const user = store.users.get(participant.userId);
      socket.to(channel(room.id)).emit('chat:typing', {
        roomId: room.id,
        conversationEpoch: room.conversation.epoch,
        userId: participant.userId,
        username: user ? user.username : 'Member',
        nickname: user ? user.nickname : '',
        isTyping: typing,
      });
    });

    onAck(socket, 'chat:reaction', (payload, s) => {
      const { room } = requireSeat(s);
      const conversation = current(room);
      if (payload.roomId !== room.id) return { ok: false, error: 'You are not in this room.', code: 'NOT_IN_ROOM' };
      if (payload.conversationEpoch !== conversation.epoch) return conversationError(room);
      if (!REACTIONS.includes(payload.emoji) || typeof payload.active !== 'boolean') {
        return { ok: false, error: 'This reaction is not available.', code: 'INVALID_REACTION' };
      }
      const message = validId(payload.messageId) && conversation.messages.find((value) => value.id === payload.messageId);
      if (!message) return { ok: false, error: 'This message is no longer available.', code: 'MESSAGE_NOT_FOUND' };
      const users = message.reactions.get(payload.emoji) || new Set();
      const had = users.has(s.data.userId);
      if (had !== payload.active) {
        if (payload.active) users.add(s.data.userId);
        else users.delete(s.data.userId);
        if (users.size) message.reactions.set(payload.emoji, users);
        else message.reactions.delete(payload.emoji);
        message.reactionRevision += 1;
        for (const [other] of roomSockets(room)) {
          other.emit('chat:reactions', {
            roomId: room.id,
            conversationEpoch: conversation.epoch,
            messageId: message.id,
            reactions: reactionsView(message, other.data.userId),
            revision: message.reactionRevision,
          });
        }
      }
      return {
        ok: true,
        roomId: room.id,
        conversationEpoch: conversation.epoch,
        messageId: message.id,
        reactions: reactionsView(message, s.data.userId),
        revision: message.reactionRevision,
      };
    });

    onAck(socket, 'room:moderate', (payload, s) => {
      const { room, lease } = requireSeat(s);
      if (payload.roomId !== room.id || payload.voiceSessionId !== lease.id) {
        return { ok: false, error: 'This action belongs to another room session.', code: 'ROOM_SESSION_MISMATCH' };
      }
      const targetId = payload.userId;
      const action = payload.action;
      if (!validId(targetId) || !room.participants.has(targetId)) return { ok: false, error: 'That person is no longer in the room.', code: 'NOT_IN_ROOM' };
      if (!allowedActions(room, s.data.userId, targetId).includes(action)) {
        return { ok: false, error: 'You cannot do that in this room.', code: 'FORBIDDEN' };
      }
      const target = room.participants.get(targetId);
      const targetLease = leases.get(target.leaseId);
      const targetSocket = targetLease && targetLease.state === 'bound' ? socketById(targetLease.socketId) : null;
      switch (action) {
        case 'mute':
        case 'unmute': {
          if (action === 'mute') room.muted.add(targetId);
          else room.muted.delete(targetId);
          if (targetSocket) {
            targetSocket.emit(action === 'mute' ? 'voice:force_mute' : 'voice:force_unmute', {
              roomId: room.id,
              voiceSessionId: targetLease.id,
              userId: targetId,
              type: 'microphone',
              permanent: true,
              byUserId: s.data.userId,
            });
          }
          pushMedia(room, 'media:state', target);
          break;
        }
        case 'kick':
          endLease(targetLease, 'kicked');
          break;
        case 'grant_dj':
          room.djs.add(targetId);
          break;
        case 'revoke_dj':
          room.djs.delete(targetId);
          break;
        case 'transfer_host':
          room.hostId = targetId;
          room.djs.delete(targetId);
          break;
        default:
          return { ok: false, error: 'Unknown action.', code: 'INVALID_ACTION' };
      }
      roomChanged(room);
      return { ok: true, action, userId: targetId, room: summary(room), permissions: permissionsFor(room, s.data.userId) };
    });

    socket.on('media:state', (payload) => {
      const found = socket.data.session && seat(socket);
      if (!found || !payload || typeof payload !== 'object') return;
      const { room, participant } = found;
      if (typeof payload.isMuted === 'boolean') participant.isMuted = payload.isMuted;
      if (typeof payload.hasVideo === 'boolean') participant.hasVideo = payload.hasVideo;
      pushMedia(room, 'media:state', participant);
      roomChanged(room);
    });

    socket.on('deafen:state', (payload) => {
      const found = socket.data.session && seat(socket);
      if (!found || !payload || typeof payload !== 'object' || typeof payload.isDeafened !== 'boolean') return;
      const { room, participant } = found;
      participant.isDeafened = payload.isDeafened;
      pushMedia(room, 'deafen:state', participant);
      roomChanged(room);
    });

    onAck(socket, 'screen:start', (_payload, s) => {
      // Without a room seat, the socket may hold a direct call's voice session (calls.js).
      if (!seat(s) && deps.calls) return deps.calls.screenStart(s);
      const { room, participant } = requireSeat(s);
      if (!room.callsAllowed) return { ok: false, error: 'Screen sharing is off in this room.', code: 'SCREEN_DISABLED' };
      room.screenSharers.add(participant.userId);
      pushMedia(room, 'media:state', participant);
      pushRoomState(room);
      return { ok: true };
    });

    socket.on('screen:stop', () => {
      const found = socket.data.session && seat(socket);
      if (!found || !found.room.screenSharers.delete(found.participant.userId)) return;
      pushMedia(found.room, 'media:state', found.participant);
      pushRoomState(found.room);
    });

    socket.on('room:leave', () => {
      const lease = socket.data.leaseId && leases.get(socket.data.leaseId);
      if (lease && lease.socketId === socket.id) endLease(lease, 'left');
    });

    /**
     * After a reconnect the app asks for its voice session back. A session still held by this
     * login moves to this socket; one that ended is left alone (the app joins again over HTTP).
     */
    function reclaim(payload) {
      if (!socket.data.session || socket.data.purpose !== 'app' || !payload || !validId(payload.voiceSessionId)) return;
      const lease = leases.get(payload.voiceSessionId);
      if (!lease || lease.state === 'pending' || lease.userId !== socket.data.userId || lease.sessionId !== socket.data.session.id) return;
      const room = rooms.get(lease.roomId);
      const participant = room && room.participants.get(lease.userId);
      if (!participant || participant.leaseId !== lease.id) return;
      const previous = socketById(lease.socketId);
      if (previous && previous !== socket && previous.connected) {
        previous.data.leaseId = null;
        previous.leave(channel(room.id));
        previous.emit('voice:socket_replaced', { voiceSessionId: lease.id, roomId: room.id });
      }
      const own = socket.data.leaseId && leases.get(socket.data.leaseId);
      if (own && own !== lease) endLease(own, 'left');
      bindSocket(lease, socket);
      socket.emit('room:state', roomState(room, lease));
      socket.emit('chat:history', historyPayload(room, socket.data.userId));
      roomChanged(room);
    }
    socket.on('room:reclaim', reclaim);
    socket.on('room:rejoin', reclaim);

    socket.on('disconnect', () => {
      const lease = socket.data.leaseId && leases.get(socket.data.leaseId);
      if (!lease || lease.socketId !== socket.id) return;
      // The seat is kept for a while so a reconnecting app can reclaim it.
      lease.state = 'detached';
      const room = rooms.get(lease.roomId);
      if (room) {
        room.screenSharers.delete(lease.userId);
        roomChanged(room);
      }
      lease.timer = setTimeout(() => {
        if (lease.state === 'detached') endLease(lease, 'disconnected');
      }, config.roomReconnectGraceMs);
      lease.timer.unref();
    });
  });

  // A changed identity or activity (store 'user:changed') shows in the rooms the user sits in.
  store.events.on('user:changed', (user) => {
    for (const room of rooms.values()) if (room.participants.has(user.id)) roomChanged(room);
  });

  // A signed-out login leaves its rooms at once.
  store.events.on('session:revoked', (session) => {
    for (const lease of [...leases.values()]) if (lease.sessionId === session.id) endLease(lease, 'signed_out');
  });

  return {
    noteDirectMessage,
    forgetDirectMessage,
    /** The room voice session the user holds (bound or waiting for a reconnect), for calls.js. */
    activeVoice(userId) {
      const lease = activeLease(userId);
      return lease ? { id: lease.id, roomId: lease.roomId, sessionId: lease.sessionId, bound: lease.state === 'bound' } : null;
    },
    /** Ends a room voice session (calls.js: another login of the user took voice into a call). */
    endVoice(leaseId, reason) {
      const lease = leases.get(leaseId);
      if (lease) endLease(lease, reason);
    },
    inviteStatus: (messageId) => (invites.has(messageId) ? inviteView(invites.get(messageId)) : null),
    // For the room activities module (activities.js).
    findRoom,
    roomRole,
    roomSockets,
    seated,
    requireSeat,
  };
}

module.exports = { register };
