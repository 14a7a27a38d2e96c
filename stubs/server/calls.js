'use strict';
// Direct (1:1) calls: /api/calls/dm* (start, accept, decline, end, resume, active), the acked
// socket events `call:heartbeat` and `call:media_ready`, the pushes `call:incoming` and
// `call:state`, and the media events of a call's voice session (`media:state`, `deafen:state`,
// `screen:start` — passed on by rooms.js when the socket holds no room seat —, `screen:stop`).
//
// Shapes follow the app's parsing code: data/DirectCallRepository.kt, model/DirectCall.kt,
// model/DirectCallBook.kt, data/RoomMediaGrant.kt, network/RoomVoiceEndpoint.kt,
// notifications/IncomingNoticeBook.kt, notifications/BackgroundWarmupQueue.kt.
//
// A call goes ringing -> connecting (accepted) -> active (both parties' voice sessions are bound
// to a socket by `call:heartbeat` and report `call:media_ready` ready) -> ended; `reconnecting`
// while a party of an active call lost its socket or its media. Unanswered calls end as `missed`
// after CALL_RING_TIMEOUT_SECONDS, calls that never connect as `failed` after
// CALL_CONNECT_TIMEOUT_SECONDS, and a reconnecting call as `ended` after
// CALL_RECONNECT_GRACE_SECONDS. Each party holds one voice session ("grant", kind "dm") per call,
// tied to the login that got it; `resume` gives it to another login of the same user (the old
// socket hears `voice:socket_replaced`). No media server runs here: the grant carries a LiveKit
// access token for the media room `call-<callId>` and the configured livekitUrl, as room joins do.
//
// Only friends may call each other. Friendship lives in the social module: when it is registered
// as deps.social with areFriends(userId, otherId), it is asked (see `canCall`); until then any
// existing user can be called.

const { fail } = require('./http');
const { newId, livekitToken } = require('./store');

const ID_RE = /^[A-Za-z0-9_-]{1,128}$/;
const REQUEST_ID_RE = /^[A-Za-z0-9._:-]{1,128}$/;
const TERMINAL = new Set(['ended', 'declined', 'cancelled', 'missed', 'failed', 'busy', 'replaced']);
const MEDIA_STATES = new Set(['connecting', 'active', 'reconnecting']);
const KEEP_CALLS = 5000;
const KEEP_ENDED_GRANTS = 2000;

function validId(value) {
  return typeof value === 'string' && ID_RE.test(value);
}

function ackError(code, error) {
  return { ok: false, error, code };
}

function register(router, deps) {
  const { store, config, realtime } = deps;
  const { io, onAck } = realtime;

  const calls = new Map(); // callId -> call
  const callIdsByRequest = new Map(); // `${callerId}:${requestId}` -> callId
  const grants = new Map(); // voiceSessionId -> grant
  const endedGrants = new Map(); // voiceSessionId -> 'replaced' | 'ended', for heartbeat replies

  const socketById = (id) => (id ? io.sockets.sockets.get(id) : null);

  // --- calls and their views ---------------------------------------------------------------------

  function partyOf(call, userId) {
    return call.parties.get(userId) || null;
  }

  function peerIdOf(call, userId) {
    return userId === call.callerId ? call.calleeId : call.callerId;
  }

  /** The user's call that has not ended, if any (a user is in at most one). */
  function liveCallOf(userId) {
    for (const call of calls.values()) {
      if (!TERMINAL.has(call.state) && call.parties.has(userId)) return call;
    }
    return null;
  }

  /** DirectCall (model/DirectCall.kt) as one party sees it. */
  function view(call, viewerId) {
    const peerId = peerIdOf(call, viewerId);
    const peer = store.users.get(peerId);
    const result = {
      callId: call.id,
      peerId,
      callerId: call.callerId,
      direction: call.callerId === viewerId ? 'outgoing' : 'incoming',
      state: call.state,
      revision: call.revision,
      createdAt: call.createdAt,
      updatedAt: call.updatedAt,
      roomName: call.roomName,
      requestId: call.requestId,
      isVideo: call.isVideo,
      peerUsername: peer ? peer.username : '',
      peerNickname: peer ? peer.nickname : '',
      peerAvatarUrl: null,
    };
    if (call.notice && call.callerId === viewerId) result.notificationNotice = call.notice;
    return result;
  }

  /** A call reply with this login's voice session: the start/accept/resume shape. */
  function withGrant(call, viewerId, grant) {
    return {
      ok: true,
      ...view(call, viewerId),
      voiceSession: { id: grant.id, kind: 'dm', contextId: call.id },
      livekitToken: grant.livekitToken,
      livekitUrl: config.livekitUrl(),
    };
  }

  function push(call, event = 'call:state') {
    for (const userId of call.parties.keys()) realtime.toUser(userId).emit(event, view(call, userId));
  }

  function rememberEnded(id, reason) {
    endedGrants.set(id, reason);
    while (endedGrants.size > KEEP_ENDED_GRANTS) endedGrants.delete(endedGrants.keys().next().value);
  }

  function dropGrant(grant, reason) {
    if (!grants.delete(grant.id)) return;
    rememberEnded(grant.id, reason);
  }

  /** Moves the call to a new state, restarts its timer, and tells both parties. */
  function setState(call, state) {
    if (call.state === state || TERMINAL.has(call.state)) return;
    const now = Date.now();
    call.state = state;
    call.revision += 1;
    call.updatedAt = now;
    clearTimeout(call.timer);
    call.timer = null;
    if (TERMINAL.has(state)) {
      call.endedAt = now;
      for (const party of call.parties.values()) {
        const grant = grants.get(party.grantId);
        if (grant) dropGrant(grant, 'ended');
        party.screenSharing = false;
      }
      trimCalls();
    } else if (state === 'ringing') {
      timeout(call, config.callRingTimeoutMs, 'missed');
    } else if (state === 'connecting') {
      timeout(call, config.callConnectTimeoutMs, 'failed');
    } else if (state === 'reconnecting') {
      timeout(call, config.callReconnectGraceMs, 'ended');
    } else if (state === 'active') {
      call.activeAt = call.activeAt || now;
    }
    push(call);
  }

  function timeout(call, ms, ending) {
    const state = call.state;
    call.timer = setTimeout(() => {
      if (call.state === state) setState(call, ending);
    }, ms);
    call.timer.unref();
  }

  /** A party's grant that is bound to a connected socket and reported media ready. */
  function connected(party) {
    const grant = grants.get(party.grantId);
    const socket = grant && socketById(grant.socketId);
    return Boolean(grant && socket && socket.connected && party.ready);
  }

  /** Recomputes connecting/active/reconnecting from the parties' voice sessions. */
  function settle(call) {
    if (!MEDIA_STATES.has(call.state)) return;
    const all = [...call.parties.values()].every(connected);
    if (all) setState(call, 'active');
    else if (call.state === 'active') setState(call, 'reconnecting');
  }

  function trimCalls() {
    if (calls.size <= KEEP_CALLS) return;
    for (const call of calls.values()) {
      if (calls.size <= KEEP_CALLS) break;
      if (!TERMINAL.has(call.state)) continue;
      calls.delete(call.id);
      callIdsByRequest.delete(`${call.callerId}:${call.requestId}`);
    }
  }

  /** The party's LiveKit token for the call's media room. */
  function mediaToken(call, userId) {
    const user = store.users.get(userId);
    return livekitToken(userId, user ? user.nickname || user.username : userId, `call-${call.id}`);
  }

  /**
   * The party's voice session for this login. A session already held by this login is kept (and
   * unbound when `rebind`, so the next `call:heartbeat` from any of its sockets takes it); one
   * held by another login is replaced, and that login's socket hears `voice:socket_replaced`.
   */
  function grantFor(call, userId, session, { rebind = false } = {}) {
    const party = partyOf(call, userId);
    const current = grants.get(party.grantId);
    if (current && current.sessionId === session.id) {
      if (rebind) current.socketId = null;
      return current;
    }
    if (current) {
      const socket = socketById(current.socketId);
      dropGrant(current, 'replaced');
      if (socket && socket.connected) socket.emit('voice:socket_replaced', { voiceSessionId: current.id, callId: call.id });
    }
    const grant = {
      id: newId(),
      callId: call.id,
      userId,
      sessionId: session.id,
      socketId: null,
      livekitToken: mediaToken(call, userId),
      createdAt: Date.now(),
      lastHeartbeat: 0,
    };
    grants.set(grant.id, grant);
    party.grantId = grant.id;
    party.ready = false;
    party.screenSharing = false;
    return grant;
  }

  /**
   * One voice session per user: a room seat held by this login must be left first (the app does
   * so before starting or answering); one held by another login is ended.
   */
  function freeVoice(user, session) {
    const rooms = deps.rooms;
    const lease = rooms && rooms.activeVoice ? rooms.activeVoice(user.id) : null;
    if (!lease) return;
    if (lease.sessionId === session.id && lease.bound) {
      throw fail(409, 'VOICE_SESSION_CONFLICT', 'Leave your room before starting this call.', {
        activeVoice: { id: lease.id, kind: 'room', contextId: lease.roomId },
      });
    }
    rooms.endVoice(lease.id, 'replaced');
  }

  /** Whether these two users may call each other: they must be friends (social module). */
  function canCall(userId, otherId) {
    const social = deps.social;
    if (social && typeof social.areFriends === 'function') return social.areFriends(userId, otherId);
    return true;
  }

  function findCall(callId, userId) {
    const call = validId(callId) ? calls.get(callId) : null;
    if (!call || !call.parties.has(userId)) throw fail(404, 'CALL_NOT_FOUND', 'This call was not found.');
    return call;
  }

  // --- HTTP --------------------------------------------------------------------------------------

  router.get('/api/calls/dm/active', (ctx) => {
    const { user, session } = ctx.requireSession();
    const call = liveCallOf(user.id);
    if (!call) return { call: null };
    const grant = grants.get(partyOf(call, user.id).grantId);
    // The voice session goes only to the login that holds it; another login may `resume`.
    if (grant && grant.sessionId === session.id) {
      const { ok, ...value } = withGrant(call, user.id, grant);
      return { call: value };
    }
    return { call: view(call, user.id) };
  });

  router.post('/api/calls/dm', (ctx) => {
    const { user, session } = ctx.requireSession();
    const { peerId, isVideo, requestId } = ctx.body;
    if (!validId(peerId) || peerId === user.id) throw fail(400, 'INVALID_PEER', 'Choose someone to call.');
    if (typeof isVideo !== 'boolean') throw fail(400, 'INVALID_CALL', 'isVideo must be true or false.');
    if (typeof requestId !== 'string' || !REQUEST_ID_RE.test(requestId)) throw fail(400, 'INVALID_REQUEST_ID', 'Invalid request id.');
    // A retried start (same requestId) gets the same call back.
    const previousId = callIdsByRequest.get(`${user.id}:${requestId}`);
    const previous = previousId && calls.get(previousId);
    if (previous) {
      if (previous.calleeId !== peerId || previous.isVideo !== isVideo) {
        throw fail(409, 'CALL_REQUEST_REUSED', 'This call request was already used for another call.');
      }
      if (TERMINAL.has(previous.state)) throw fail(409, 'CALL_ALREADY_COMPLETED', 'This call already ended.');
      return withGrant(previous, user.id, grantFor(previous, user.id, session));
    }
    const peer = store.users.get(peerId);
    if (!peer) throw fail(404, 'USER_NOT_FOUND', 'This person is no longer available.');
    if (!canCall(user.id, peerId)) throw fail(403, 'NOT_FRIENDS', 'You can only call friends.');
    const own = liveCallOf(user.id);
    if (own) {
      const grant = grants.get(partyOf(own, user.id).grantId);
      throw fail(409, 'VOICE_SESSION_CONFLICT', 'You are already in a call.', {
        activeVoice: { id: grant ? grant.id : own.id, kind: 'dm', contextId: own.id },
      });
    }
    if (liveCallOf(peerId)) throw fail(409, 'PARTICIPANT_BUSY', 'This person is in another call.');
    freeVoice(user, session);
    const now = Date.now();
    const id = newId();
    const call = {
      id,
      callerId: user.id,
      calleeId: peerId,
      isVideo,
      requestId,
      roomName: `dm_${id}`,
      state: 'ringing',
      revision: 1,
      createdAt: now,
      updatedAt: now,
      activeAt: 0,
      endedAt: 0,
      notice: peer.presence.preference === 'do_not_disturb' ? 'do_not_disturb' : null,
      parties: new Map([
        [user.id, { grantId: null, ready: false, screenSharing: false, isMuted: true, isDeafened: false, hasVideo: false }],
        [peerId, { grantId: null, ready: false, screenSharing: false, isMuted: true, isDeafened: false, hasVideo: false }],
      ]),
      timer: null,
    };
    calls.set(id, call);
    callIdsByRequest.set(`${user.id}:${requestId}`, id);
    const grant = grantFor(call, user.id, session);
    timeout(call, config.callRingTimeoutMs, 'missed');
    realtime.toUser(peerId).emit('call:incoming', view(call, peerId));
    // The caller's other devices follow the call too.
    realtime.toUser(user.id).emit('call:state', view(call, user.id));
    return withGrant(call, user.id, grant);
  });

  router.post('/api/calls/dm/:callId/accept', (ctx) => {
    const { user, session } = ctx.requireSession();
    const call = findCall(ctx.params.callId, user.id);
    if (TERMINAL.has(call.state)) throw fail(409, 'CALL_ALREADY_ENDED', 'This call already ended.');
    if (call.calleeId !== user.id) throw fail(403, 'NOT_CALLEE', 'Only the person called can answer.');
    if (call.state !== 'ringing') {
      // Answered already: on this login it is the same answer again; elsewhere, use resume.
      const held = grants.get(partyOf(call, user.id).grantId);
      if (held && held.sessionId === session.id) return withGrant(call, user.id, held);
      throw fail(409, 'CALL_ALREADY_ACCEPTED', 'This call was answered on another device.');
    }
    freeVoice(user, session);
    const grant = grantFor(call, user.id, session);
    setState(call, 'connecting');
    return withGrant(call, user.id, grant);
  });

  router.post('/api/calls/dm/:callId/resume', (ctx) => {
    const { user, session } = ctx.requireSession();
    const call = findCall(ctx.params.callId, user.id);
    if (TERMINAL.has(call.state)) throw fail(409, 'CALL_ALREADY_ENDED', 'This call already ended.');
    if (call.state === 'ringing' && call.calleeId === user.id) throw fail(409, 'CALL_NOT_ANSWERED', 'Answer the call first.');
    freeVoice(user, session);
    const grant = grantFor(call, user.id, session, { rebind: true });
    settle(call);
    return withGrant(call, user.id, grant);
  });

  router.post('/api/calls/dm/:callId/decline', (ctx) => {
    const { user } = ctx.requireSession();
    const call = findCall(ctx.params.callId, user.id);
    if (call.calleeId !== user.id) throw fail(403, 'NOT_CALLEE', 'Only the person called can decline.');
    if (TERMINAL.has(call.state)) return { ok: true, callId: call.id, state: call.state };
    if (call.state !== 'ringing') throw fail(409, 'CALL_ALREADY_ACCEPTED', 'This call was already answered.');
    setState(call, 'declined');
    return { ok: true, callId: call.id, state: call.state };
  });

  router.post('/api/calls/dm/:callId/end', (ctx) => {
    const { user } = ctx.requireSession();
    const call = findCall(ctx.params.callId, user.id);
    // Ending an ended call is done already.
    if (!TERMINAL.has(call.state)) {
      if (call.state === 'ringing') setState(call, call.callerId === user.id ? 'cancelled' : 'declined');
      else setState(call, 'ended');
    }
    return { ok: true, callId: call.id, state: call.state };
  });

  // --- sockets -------------------------------------------------------------------------------------

  /**
   * Checks a `{callId, voiceSessionId}` ack against the socket: the call is live, the voice
   * session is this user's current one for it, held by this login, and on this socket (an
   * unbound session, or one whose socket is gone, binds here). Returns {call, party, grant} or an
   * error reply.
   */
  function checkGrant(payload, socket) {
    if (socket.data.purpose !== 'app') return { reply: ackError('WRONG_PURPOSE', 'Calls need the app connection.') };
    const call = validId(payload.callId) ? calls.get(payload.callId) : null;
    if (!call || !call.parties.has(socket.data.userId)) return { reply: ackError('CALL_NOT_FOUND', 'This call was not found.') };
    if (TERMINAL.has(call.state)) return { reply: ackError('CALL_ALREADY_ENDED', 'This call already ended.') };
    const party = partyOf(call, socket.data.userId);
    const grant = validId(payload.voiceSessionId) ? grants.get(payload.voiceSessionId) : null;
    if (!grant || grant.callId !== call.id || grant.userId !== socket.data.userId || party.grantId !== grant.id) {
      return endedGrants.get(payload.voiceSessionId) === 'replaced'
        ? { reply: ackError('VOICE_SESSION_REPLACED', 'This call continued on another device.') }
        : { reply: ackError('CALL_SESSION_MISMATCH', 'This voice session does not belong to this call.') };
    }
    if (grant.sessionId !== socket.data.session.id) {
      return { reply: ackError('VOICE_SESSION_OWNED_BY_ANOTHER_LOGIN', 'This call is active on another device.') };
    }
    const holder = socketById(grant.socketId);
    if (holder && holder.connected && holder !== socket) {
      return { reply: ackError('VOICE_SOCKET_IN_USE', 'This call is held by another connection.') };
    }
    return { call, party, grant };
  }

  function bind(grant, socket) {
    grant.socketId = socket.id;
    grant.lastHeartbeat = Date.now();
    socket.data.callGrantIds = socket.data.callGrantIds || new Set();
    socket.data.callGrantIds.add(grant.id);
  }

  /** The call voice session bound to this socket, with its call and party, if any. */
  function heldBy(socket) {
    for (const id of socket.data.callGrantIds || []) {
      const grant = grants.get(id);
      if (!grant || grant.socketId !== socket.id) continue;
      const call = calls.get(grant.callId);
      if (!call || TERMINAL.has(call.state)) continue;
      return { call, party: partyOf(call, grant.userId), grant };
    }
    return null;
  }

  /** `media:state` / `deafen:state` to the peer: the union shape rooms.js sends. */
  function pushMedia(call, event, userId) {
    const states = {};
    const sharers = [];
    for (const [id, party] of call.parties) {
      states[id] = { isMuted: party.isMuted, isDeafened: party.isDeafened, hasVideo: party.hasVideo };
      if (party.screenSharing) sharers.push(id);
    }
    const peerId = peerIdOf(call, userId);
    const peerGrant = grants.get(partyOf(call, peerId).grantId);
    const socket = peerGrant && socketById(peerGrant.socketId);
    if (!socket || !socket.connected) return;
    const payload = { callId: call.id, voiceSessionId: peerGrant.id, userId, mediaStates: states, screenSharers: sharers };
    if (event === 'media:state') Object.assign(payload, { isMuted: states[userId].isMuted, hasVideo: states[userId].hasVideo });
    else payload.isDeafened = states[userId].isDeafened;
    socket.emit(event, payload);
  }

  /** `screen:start` for a socket that holds no room seat (called by rooms.js). */
  function screenStart(socket) {
    const held = heldBy(socket);
    if (!held || !MEDIA_STATES.has(held.call.state)) return ackError('NOT_IN_ROOM', 'Join the call first.');
    held.party.screenSharing = true;
    pushMedia(held.call, 'media:state', held.grant.userId);
    return { ok: true, callId: held.call.id };
  }

  io.on('connection', (socket) => {
    onAck(socket, 'call:heartbeat', (payload, s) => {
      const found = checkGrant(payload, s);
      if (found.reply) return found.reply;
      bind(found.grant, s);
      s.data.session.lastSeen = Date.now();
      settle(found.call);
      return { ok: true, callId: found.call.id, voiceSessionId: found.grant.id, call: view(found.call, s.data.userId) };
    });

    onAck(socket, 'call:media_ready', (payload, s) => {
      if (typeof payload.ready !== 'boolean') return ackError('INVALID_PAYLOAD', 'ready must be true or false.');
      const found = checkGrant(payload, s);
      if (found.reply) return found.reply;
      bind(found.grant, s);
      found.party.ready = payload.ready;
      settle(found.call);
      return { ok: true, callId: found.call.id, voiceSessionId: found.grant.id, call: view(found.call, s.data.userId) };
    });

    // Without a room seat these belong to the call this socket holds (rooms.js handles seats).
    socket.on('media:state', (payload) => {
      const held = socket.data.session && heldBy(socket);
      if (!held || !payload || typeof payload !== 'object') return;
      if (typeof payload.isMuted === 'boolean') held.party.isMuted = payload.isMuted;
      if (typeof payload.hasVideo === 'boolean') held.party.hasVideo = payload.hasVideo;
      pushMedia(held.call, 'media:state', held.grant.userId);
    });

    socket.on('deafen:state', (payload) => {
      const held = socket.data.session && heldBy(socket);
      if (!held || !payload || typeof payload !== 'object' || typeof payload.isDeafened !== 'boolean') return;
      held.party.isDeafened = payload.isDeafened;
      pushMedia(held.call, 'deafen:state', held.grant.userId);
    });

    socket.on('screen:stop', () => {
      const held = socket.data.session && heldBy(socket);
      if (!held || !held.party.screenSharing) return;
      held.party.screenSharing = false;
      pushMedia(held.call, 'media:state', held.grant.userId);
    });

    // A lost socket leaves its call reconnecting; the call's timer ends it unless the app comes
    // back (heartbeat from a new socket, or resume) in time.
    socket.on('disconnect', () => {
      for (const id of socket.data.callGrantIds || []) {
        const grant = grants.get(id);
        if (!grant || grant.socketId !== socket.id) continue;
        const call = calls.get(grant.callId);
        if (!call || TERMINAL.has(call.state)) continue;
        partyOf(call, grant.userId).screenSharing = false;
        settle(call);
      }
    });
  });

  return {
    /** The call voice session the user holds, as rooms.js's VOICE_SESSION_CONFLICT names it. */
    activeVoice(userId) {
      const call = liveCallOf(userId);
      const grant = call && grants.get(partyOf(call, userId).grantId);
      return grant ? { id: grant.id, kind: 'dm', contextId: call.id } : null;
    },
    screenStart,
  };
}

module.exports = { register };
