'use strict';
// Socket.IO side: handshake, `auth:register`, presence and the helpers later modules use to
// push events. Shapes follow network/SocketBridge.kt, data/RoomAccountSetup.kt,
// data/RoomRepository.kt and model/PresenceView.kt.
//
// Handshake: the app connects with auth {sessionToken, deviceId, clientPlatform:"android",
// purpose:"app"|"notifications"}. A valid token binds the socket to its session at once. A bad
// token still connects, so that the app's `auth:register` gets {ok:false} and signs out (a refused
// connection would just retry forever); such a socket is dropped if it does not register in time.

const { Server } = require('socket.io');

const UNREGISTERED_GRACE_MS = 30_000;

function createRealtime(httpServer, { store }) {
  const io = new Server(httpServer, {
    path: '/socket.io/',
    serveClient: false,
    // Same origin only; the app is not a browser, so no CORS.
  });

  const userRoom = (userId) => `user:${userId}`;
  const sessionRoom = (sessionId) => `session:${sessionId}`;

  /**
   * Registers an acknowledged event. The app emits (payload, ack) or, without payload, (ack) —
   * then the callback is the first argument. The reply is always an object; a thrown error
   * becomes {ok:false, error, code}. Unless `open` is set, the socket must be signed in.
   */
  function onAck(socket, event, handler, { open = false } = {}) {
    socket.on(event, async (...args) => {
      const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
      const payload = args[0] && typeof args[0] === 'object' && !Array.isArray(args[0]) ? args[0] : {};
      let result;
      try {
        if (!open && !socket.data.session) {
          result = { ok: false, error: 'Please sign in again.', code: 'UNAUTHORIZED' };
        } else {
          result = await handler(payload, socket);
        }
      } catch (error) {
        result = { ok: false, error: error.message || 'Request failed', code: error.code || 'ERROR' };
      }
      if (ack) ack(result && typeof result === 'object' ? result : { ok: true });
    });
  }

  function bind(socket, session) {
    socket.data.session = session;
    socket.data.userId = session.userId;
    socket.join([userRoom(session.userId), sessionRoom(session.id)]);
    updatePresence(session.userId);
  }

  // --- presence --------------------------------------------------------------------------------

  function appSockets(userId) {
    const ids = io.sockets.adapter.rooms.get(userRoom(userId));
    if (!ids) return [];
    return [...ids].map((id) => io.sockets.sockets.get(id))
      .filter((socket) => socket && socket.connected && socket.data.purpose === 'app');
  }

  /** PresenceView (model/PresenceView.kt); `presencePreference` only for the user's own view. */
  function presenceView(user, own) {
    const view = {
      userId: user.id,
      status: user.presence.status,
      revision: user.presence.revision,
      activity: user.presence.activity,
      onlineOnMobile: user.presence.onlineOnMobile,
    };
    if (own) view.presencePreference = user.presence.preference;
    return view;
  }

  /**
   * Users who see this user's presence. For now only the user's own sockets; friends and
   * presence:watch subscribers come with those features.
   */
  function presenceAudience(userId) {
    return [userId];
  }

  /** Presence entries sent in `auth:register` / `presence:snapshot` for this viewer. */
  function presenceSnapshot(viewerId) {
    const user = store.users.get(viewerId);
    return user ? [presenceView(user, true)] : [];
  }

  /** Recomputes a user's public status from their app sockets; pushes `status:update` on change. */
  function updatePresence(userId, force = false) {
    const user = store.users.get(userId);
    if (!user) return;
    const sockets = appSockets(userId);
    const pref = user.presence.preference;
    const status = sockets.length === 0 || pref === 'appear_offline' ? 'offline' : pref;
    const onlineOnMobile = status !== 'offline' && sockets.some((socket) => socket.data.platform === 'android');
    if (!force && status === user.presence.status && onlineOnMobile === user.presence.onlineOnMobile) return;
    user.presence.status = status;
    user.presence.onlineOnMobile = onlineOnMobile;
    user.presence.revision += 1;
    for (const viewerId of presenceAudience(userId)) {
      io.to(userRoom(viewerId)).emit('status:update', presenceView(user, viewerId === userId));
    }
  }

  // --- connection ----------------------------------------------------------------------------

  io.use((socket, next) => {
    const auth = socket.handshake.auth || {};
    socket.data.purpose = auth.purpose === 'notifications' ? 'notifications' : 'app';
    socket.data.platform = typeof auth.clientPlatform === 'string' ? auth.clientPlatform.slice(0, 32) : '';
    socket.data.deviceId = typeof auth.deviceId === 'string' ? auth.deviceId.slice(0, 128) : '';
    socket.data.handshakeToken = typeof auth.sessionToken === 'string' ? auth.sessionToken : '';
    next();
  });

  io.on('connection', (socket) => {
    const session = store.sessionForToken(socket.data.handshakeToken);
    if (session) bind(socket, session);
    const grace = setTimeout(() => {
      if (!socket.data.session) socket.disconnect(true);
    }, UNREGISTERED_GRACE_MS);
    grace.unref();

    onAck(socket, 'auth:register', (payload) => {
      const current = store.sessionForToken(typeof payload.sessionToken === 'string' ? payload.sessionToken : '');
      if (!current) return { ok: false, error: 'This session was signed out. Please sign in again.', code: 'UNAUTHORIZED' };
      if (socket.data.session && socket.data.session !== current) {
        return { ok: false, error: 'Session does not match this connection.', code: 'SESSION_MISMATCH' };
      }
      if (!socket.data.session) bind(socket, current);
      socket.data.registered = true;
      current.lastSeen = Date.now();
      const user = store.users.get(current.userId);
      return {
        ok: true,
        userId: user.id,
        username: user.username,
        notificationsOnly: socket.data.purpose === 'notifications',
        presenceSnapshot: presenceSnapshot(user.id),
        serverTime: Date.now(),
      };
    }, { open: true });

    onAck(socket, 'presence:heartbeat', (_payload, s) => {
      s.data.session.lastSeen = Date.now();
      s.data.lastHeartbeat = Date.now();
      return { ok: true, serverTime: Date.now() };
    });

    onAck(socket, 'presence:snapshot', (_payload, s) => ({ ok: true, presenceSnapshot: presenceSnapshot(s.data.userId) }));

    socket.on('disconnect', () => {
      clearTimeout(grace);
      if (socket.data.userId) updatePresence(socket.data.userId);
    });
  });

  // A revoked session (logout, password reset, ...) loses its sockets.
  store.events.on('session:revoked', (session, reason) => {
    io.to(sessionRoom(session.id)).emit('auth:kicked', { reason: reason || 'signed_out' });
    io.in(sessionRoom(session.id)).disconnectSockets(true);
  });

  return {
    io,
    onAck,
    toUser: (userId) => io.to(userRoom(userId)),
    toSession: (sessionId) => io.to(sessionRoom(sessionId)),
    updatePresence,
    presenceView,
  };
}

module.exports = { createRealtime };
