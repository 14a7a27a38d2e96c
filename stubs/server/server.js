'use strict';
// Stand-in backend for the app (ir.alrelix.mobile), for tests and local runs. Everything is kept
// in memory and lost on exit; mail goes to a log file (mail.js). It is not the real service.
//
//   node stubs/server/server.js [port]        (port: argv[2], else $PORT, else 47321; 0 = any)
//
// One HTTP server on 127.0.0.1 serves /socket.io/ (realtime.js), /api/* (auth.js, rooms.js,
// posts.js, profile.js, social.js, groups.js, calls.js, activities.js, settings.js), /uploads/*
// (files checked against the session), /downloads/* (the update manifest and package,
// settings.js) and the test-only /__test/* routes.
//
// Environment:
//   PORT                     listening port (when no argument is given)
//   MAIL_LOG                 mail log file (default: mail.log beside this file)
//   INVITE_CODES             comma-separated invite codes accepted at registration (default WELCOME)
//   REGISTRATION_EMAIL_CODE  1 = registration needs an emailed code first (default 0);
//                            also switchable with POST /__test/policy {emailCode}
//   EMAIL_VERIFICATION_REQUIRED  1 = accounts without a verified email must verify one (default 0)
//   PUBLIC_ORIGIN            origin used in mailed links (default http://127.0.0.1:<port>)
//   CODE_TTL_SECONDS         lifetime of emailed codes (default 600)
//   RESEND_COOLDOWN_SECONDS  wait before a new code or reset mail is sent (default 30; 0 = none)
//   RESET_TTL_SECONDS        lifetime of password reset links (default 1800)
//   ROOM_CHAT_TTL_SECONDS    lifetime of a room's chat conversation before a new one starts (default 86400)
//   ROOM_RECONNECT_GRACE_SECONDS  how long a room seat waits for a dropped socket (default 30)
//   ROOM_INVITE_TTL_SECONDS  lifetime of a room invite sent by direct message (default 86400)
//   CALL_RING_TIMEOUT_SECONDS     how long a direct call rings before it is missed (default 60)
//   CALL_CONNECT_TIMEOUT_SECONDS  how long an answered call may take to connect before it fails (default 60)
//   CALL_RECONNECT_GRACE_SECONDS  how long a call waits for a party who lost connection (default 30)
//   RTU_DIR                  shared playlists for room music: one folder per playlist, holding its
//                            audio files (default none; tests add tracks with POST /__test/rtu)
//   LIVEKIT_URL              media endpoint given with room joins and calls (default ws://127.0.0.1:<port>/livekit;
//                            no media server runs here)

const http = require('node:http');
const path = require('node:path');
const { Router, readJson, sendJson, sendError, sendResult, fail } = require('./http');
const { createStore } = require('./store');
const { createMailer } = require('./mail');
const { createRealtime } = require('./realtime');
const auth = require('./auth');
const rooms = require('./rooms');
const posts = require('./posts');
const profile = require('./profile');
const social = require('./social');
const groups = require('./groups');
const calls = require('./calls');
const activities = require('./activities');
const settings = require('./settings');

/** A duration from the environment in seconds (fractions allowed), as milliseconds. */
function seconds(name, fallback, { allowZero = false } = {}) {
  const raw = process.env[name];
  const value = Number(raw);
  const ok = raw !== undefined && raw.trim() !== '' && Number.isFinite(value) && (value > 0 || (allowZero && value === 0));
  return Math.round((ok ? value : fallback) * 1000);
}

const requestedPort = Number(process.argv[2] ?? process.env.PORT ?? 47321);
if (!Number.isInteger(requestedPort) || requestedPort < 0 || requestedPort > 65535) {
  console.error(`Invalid port: ${process.argv[2] ?? process.env.PORT}`);
  process.exit(2);
}

const config = {
  inviteCodes: (process.env.INVITE_CODES ?? 'WELCOME').split(',').map((code) => code.trim()).filter(Boolean),
  registrationEmailCode: process.env.REGISTRATION_EMAIL_CODE === '1',
  emailVerificationRequired: process.env.EMAIL_VERIFICATION_REQUIRED === '1',
  codeTtlMs: seconds('CODE_TTL_SECONDS', 600),
  resendCooldownMs: seconds('RESEND_COOLDOWN_SECONDS', 30, { allowZero: true }),
  resetTtlMs: seconds('RESET_TTL_SECONDS', 1800),
  roomChatTtlMs: seconds('ROOM_CHAT_TTL_SECONDS', 86400),
  roomReconnectGraceMs: seconds('ROOM_RECONNECT_GRACE_SECONDS', 30, { allowZero: true }),
  roomInviteTtlMs: seconds('ROOM_INVITE_TTL_SECONDS', 86400),
  callRingTimeoutMs: seconds('CALL_RING_TIMEOUT_SECONDS', 60),
  callConnectTimeoutMs: seconds('CALL_CONNECT_TIMEOUT_SECONDS', 60),
  callReconnectGraceMs: seconds('CALL_RECONNECT_GRACE_SECONDS', 30, { allowZero: true }),
  // Filled in once listening, because the port may be chosen by the system.
  origin: () => process.env.PUBLIC_ORIGIN || `http://127.0.0.1:${server.address().port}`,
  livekitUrl: () => process.env.LIVEKIT_URL || `ws://127.0.0.1:${server.address().port}/livekit`,
};
// The app rejects a challenge whose resend time is after its expiry.
config.resendCooldownMs = Math.min(config.resendCooldownMs, config.codeTtlMs);

const store = createStore(config);
const mailer = createMailer(path.resolve(process.env.MAIL_LOG || path.join(__dirname, 'mail.log')));
const router = new Router();
const server = http.createServer(handle);
const realtime = createRealtime(server, { store });

const deps = { store, mailer, config, realtime };
auth.register(router, deps);
// Exposes noteDirectMessage/forgetDirectMessage for the direct-message module (room invites).
deps.rooms = rooms.register(router, deps);
// Exposes visiblePosts/postsBy/postView/canSee for feed and profile listings. Registered before
// social.js, so its GET /api/zandfeed and /api/users/:userId/posts (with hide and mute) answer.
deps.posts = posts.register(router, deps);
// Exposes identity (profile:update's payload), which settings.js sends after a profile change.
deps.profile = profile.register(router, deps);
// Exposes areFriends, which groups.js and calls.js ask.
deps.social = social.register(router, deps);
groups.register(router, deps);
// Exposes activeVoice/screenStart, which rooms.js asks at room joins and for screen:start.
deps.calls = calls.register(router, deps);
// Room music, shared playlists, room games and the shared "playing" activity; builds on rooms.
activities.register(router, deps);
settings.register(router, deps);
// Later features register their routes and socket events here, each in its own module.

async function handle(req, res) {
  let url;
  try {
    url = new URL(req.url, 'http://127.0.0.1');
  } catch {
    return sendJson(res, 400, { error: 'Bad request.', code: 'BAD_REQUEST' });
  }
  const pathname = url.pathname;
  // /socket.io/ is answered by socket.io's own listener on this server.
  if (pathname.startsWith('/socket.io/')) return;
  try {
    if (!['/api/', '/uploads/', '/downloads/', '/__test/'].some((prefix) => pathname.startsWith(prefix))) {
      throw fail(404, 'NOT_FOUND', 'Not found.');
    }
    const found = router.match(req.method, pathname);
    if (!found) throw fail(404, 'NOT_FOUND', 'Not found.');
    if (found.allowed) throw fail(405, 'METHOD_NOT_ALLOWED', 'Method not allowed.');
    const header = req.headers['x-session-token'];
    const ctx = {
      req,
      res,
      method: req.method,
      path: pathname,
      query: url.searchParams,
      params: found.params,
      token: typeof header === 'string' ? header : '',
      // Raw routes (multipart uploads) read the body themselves.
      body: req.method === 'GET' || req.method === 'HEAD' || found.raw ? {} : await readJson(req),
    };
    ctx.requireSession = () => auth.authenticate(store, ctx);
    sendResult(res, await found.handler(ctx));
  } catch (error) {
    sendError(res, error);
  }
}

server.listen(requestedPort, '127.0.0.1', () => {
  console.log(`stub server listening on http://127.0.0.1:${server.address().port}`);
});

function shutdown() {
  realtime.io.close();
  server.close(() => process.exit(0));
  setTimeout(() => process.exit(0), 2000).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);
