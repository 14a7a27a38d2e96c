'use strict';
// Account settings: profile and password, signed-in devices, recovery email, presence privacy,
// presence-history preferences, notification preferences, and the update manifest.
// Field names follow data/AccountSecurityRepository.kt, model/SignedInDevice.kt,
// model/VerificationChallenge.kt, data/PrivacyRepository.kt, model/HistoryPreferences.kt,
// model/Audience.kt, data/AccountSyncRepository.kt, model/AccountNotificationPreferences.kt and
// UpdateCheck.kt. (Saved rooms, which the legacy import also writes, are in rooms.js; the
// "playing" activity, activity:set, in activities.js.)
//
// HTTP (x-session-token unless noted):
//   GET    /api/profile/account                      {account}: own profile + email, emailVerified, presenceVisibility
//   POST   /api/profile/update                       {username, nickname, bio} or {currentPassword, newPassword} -> {user: account}
//   GET    /api/sessions                             {sessions: [{id, userAgent, client{label, platform, browser}, current, lastSeen, createdAt}]}
//   DELETE /api/sessions/:id                         -> {ok, currentRevoked}
//   POST   /api/sessions/logout-others               -> {ok, revoked}
//   POST   /api/account/email/verification/request   {email} -> {challengeId, expiresAt, resendAvailableAt}; the code goes to the mail log
//   POST   /api/account/email/verification/confirm   {email, challengeId, code} -> {ok, user}
//   PUT    /api/presence/privacy                     {visibility: everyone|friends|nobody} -> {ok, visibility}
//   GET    /api/profile-history/preferences          {preferences: {tracking, visibility, revision, effectiveVisibility, pausedByPresence}}
//   PUT    /api/profile-history/preferences          {tracking, visibility, expectedRevision} -> {preferences}; 409 + {preferences}
//   POST   /api/profile-history/clear                {confirmation: "CLEAR", expectedRevision} -> {ok, preferences}; 409
//   GET    /api/notification-preferences             {userId, revision, preferences: {<six switches>, mutedUntil}}
//   PATCH  /api/notification-preferences             any switches and/or mutedUntil, + expectedRevision -> as GET; 409 + current
//   GET    /downloads/android/beta/latest.json       (no token) the published release {version, path, size, notes}; 404 before one
//   GET    /downloads/android/:path                  (no token) the published APK
//   POST   /__test/update                            {version, notes?} publishes a release
// Pushes: profile:update (identity, to every user) after a profile change, notif:preferences
// (flat: userId, revision, the switches, mutedUntil) to the user's sockets, status:update through
// realtime.updatePresence, profile:history_changed {userId} after history changes.
//
// Shared on the store: store.historyAudience(user) (who may see the user's history: the narrower
// of the history and presence audiences), which social.js reads, and store.retrack(user) (counts
// the time so far and starts or stops counting unless history is paused: tracking off or
// appearing offline), which social.js, rooms.js and activities.js call when the user's sockets,
// room or "playing" activity change.

const crypto = require('node:crypto');
const { fail, reply } = require('./http');
const { newId, checkPassword, USERNAME_COOLDOWN_MS } = require('./store');
const { passwordProblem, validEmail, consumeCode } = require('./auth');

const AUDIENCES = ['nobody', 'friends', 'everyone']; // narrowest first
const SWITCHES = ['soundEnabled', 'messagesEnabled', 'callsEnabled', 'socialEnabled', 'supportEnabled', 'accountEnabled'];
const MAX_REVISION = 2 ** 53 - 1;
const APK_NAME = 'Zand.apk';

function text(value) {
  return typeof value === 'string' ? value : '';
}

function codePoints(value) {
  return [...value].length;
}

function wholeRevision(value) {
  return Number.isSafeInteger(value) && value >= 0 && value <= MAX_REVISION;
}

/** A rough reading of a user agent, for the device list. */
function client(userAgent) {
  if (userAgent.startsWith('ZandAndroidNative/')) return { label: 'Zand for Android', platform: 'Android', browser: '' };
  const platform = [['Android', 'Android'], ['iPhone', 'iOS'], ['iPad', 'iOS'], ['Windows', 'Windows'], ['Mac OS', 'macOS'], ['Linux', 'Linux']]
    .find(([mark]) => userAgent.includes(mark))?.[1] || '';
  const browser = [['Edg/', 'Edge'], ['Firefox/', 'Firefox'], ['Chrome/', 'Chrome'], ['Safari/', 'Safari'], ['okhttp/', 'OkHttp']]
    .find(([mark]) => userAgent.includes(mark))?.[1] || '';
  const label = browser && platform ? `${browser} on ${platform}` : browser || platform || 'Unknown device';
  return { label, platform, browser };
}

function register(router, { store, mailer, config, realtime, profile }) {
  // challengeId -> {id, userId, email, code, expiresAt, resendAvailableAt, attempts}
  const challenges = new Map();
  let release = null; // {version, path, size, notes, bytes}

  // --- views ---------------------------------------------------------------------------------------

  /** The account as /api/profile/account and /api/profile/update return it. */
  function accountView(user) {
    return {
      ...store.selfView(user),
      email: user.email,
      emailVerified: Boolean(user.email && user.emailVerified),
      presenceVisibility: user.presenceVisibility || 'everyone',
    };
  }

  function historyPreferences(user) {
    if (!user.historyPreferences) user.historyPreferences = { tracking: true, visibility: 'everyone', revision: 1 };
    if (!wholeRevision(user.historyPreferences.revision)) user.historyPreferences.revision = 1;
    return user.historyPreferences;
  }

  function historyAudience(user) {
    const history = historyPreferences(user).visibility;
    const presence = user.presenceVisibility || 'everyone';
    return AUDIENCES[Math.min(AUDIENCES.indexOf(history), AUDIENCES.indexOf(presence))];
  }

  function historyPaused(user) {
    return !historyPreferences(user).tracking || user.presence.preference === 'appear_offline';
  }

  store.historyAudience = historyAudience;

  function preferencesView(user) {
    const preferences = historyPreferences(user);
    return {
      tracking: preferences.tracking,
      visibility: preferences.visibility,
      revision: preferences.revision,
      effectiveVisibility: historyAudience(user),
      pausedByPresence: user.presence.preference === 'appear_offline',
    };
  }

  /**
   * Connected, room and game time so far is kept, and counting (connected, in a room, playing)
   * stops or starts from now with the user's state and the tracking state.
   */
  function retrack(user) {
    const history = store.historyOf(user);
    const now = Date.now();
    if (history.onlineSince) history.connectedMs += now - history.onlineSince;
    if (history.roomSince) history.roomMs += now - history.roomSince;
    if (history.playing) {
      const { name, since } = history.playing;
      history.gameMs += now - since;
      history.games.set(name, (history.games.get(name) || 0) + now - since);
    }
    const counting = !historyPaused(user);
    history.onlineSince = counting && history.sockets > 0 ? now : null;
    history.roomSince = counting && history.inRoom ? now : null;
    const activity = user.presence.activity;
    history.playing = counting && activity ? { name: activity.name, since: now } : null;
  }
  store.retrack = retrack;

  function historyChanged(user) {
    for (const userId of store.users.keys()) realtime.toUser(userId).emit('profile:history_changed', { userId: user.id });
  }

  function notificationPreferences(user) {
    if (!user.notificationPreferences) {
      user.notificationPreferences = { revision: 1, mutedUntil: null };
      for (const key of SWITCHES) user.notificationPreferences[key] = true;
    }
    return user.notificationPreferences;
  }

  function notificationsView(user) {
    const stored = notificationPreferences(user);
    const preferences = {};
    for (const key of SWITCHES) preferences[key] = stored[key];
    preferences.mutedUntil = stored.mutedUntil;
    return { userId: user.id, revision: stored.revision, preferences };
  }

  function sessionView(session, current) {
    return {
      id: session.id,
      userAgent: session.userAgent,
      client: client(session.userAgent),
      current: session === current,
      lastSeen: session.lastSeen,
      createdAt: session.createdAt,
    };
  }

  // --- account and profile -------------------------------------------------------------------------

  router.get('/api/profile/account', (ctx) => {
    const { user } = ctx.requireSession();
    return { account: accountView(user) };
  });

  router.post('/api/profile/update', async (ctx) => {
    const { session, user } = ctx.requireSession();
    const body = ctx.body;
    if (Object.prototype.hasOwnProperty.call(body, 'newPassword')) {
      const current = text(body.currentPassword);
      const next = text(body.newPassword);
      if (!current) throw fail(400, 'MISSING_PASSWORD', 'Enter your current password.');
      if (!(await checkPassword(current, user.password))) throw fail(403, 'INVALID_PASSWORD', 'The current password is not correct.');
      const weak = passwordProblem(next, user.username);
      if (weak) throw fail(400, 'WEAK_PASSWORD', weak);
      await store.setPassword(user, next);
      // Every other device signs in again; this one stays.
      store.revokeUserSessions(user.id, 'password_changed', session);
      return { user: accountView(user) };
    }
    const username = text(body.username).trim();
    const nickname = text(body.nickname).trim();
    const bio = text(body.bio).trim();
    if (!/^[A-Za-z0-9_]{4,32}$/.test(username)) {
      throw fail(400, 'INVALID_USERNAME', 'Username must be 4-32 letters, numbers or underscores.');
    }
    if (codePoints(nickname) < 1 || codePoints(nickname) > 32 || /[\u0000-\u001f\u007f]/.test(nickname)) {
      throw fail(400, 'INVALID_NICKNAME', 'Display name must be 1-32 characters.');
    }
    if (codePoints(bio) > 200 || bio.includes('\u0000')) throw fail(400, 'INVALID_BIO', 'About me must be 200 characters or fewer.');
    const renamed = username !== user.username;
    if (renamed) {
      const now = Date.now();
      if (user.usernameChangedAt && now < user.usernameChangedAt + USERNAME_COOLDOWN_MS) {
        throw fail(429, 'USERNAME_COOLDOWN', 'You can change your username again later.', { usernameChangeAvailableAt: user.usernameChangedAt + USERNAME_COOLDOWN_MS });
      }
      // A change of letter case only is not a new name.
      if (username.toLowerCase() !== user.username.toLowerCase() && store.userByName(username)) {
        throw fail(409, 'USERNAME_TAKEN', 'That username is already taken.');
      }
      if (!store.renameUser(user, username)) throw fail(409, 'USERNAME_TAKEN', 'That username is already taken.');
      user.usernameChangedAt = now;
    }
    const changed = renamed || nickname !== user.nickname || bio !== (user.bio || '');
    user.nickname = nickname;
    user.bio = bio;
    if (changed) {
      const identity = { ...profile.identity(user), usernameChangedAt: user.usernameChangedAt, usernameChangeAvailableAt: store.selfView(user).usernameChangeAvailableAt };
      for (const userId of store.users.keys()) realtime.toUser(userId).emit('profile:update', identity);
      store.events.emit('user:changed', user);
    }
    return { user: accountView(user) };
  });

  // --- signed-in devices ---------------------------------------------------------------------------

  router.get('/api/sessions', (ctx) => {
    const { session, user } = ctx.requireSession();
    const sessions = store.sessionsOf(user.id).sort((a, b) => b.lastSeen - a.lastSeen).slice(0, 200);
    return { sessions: sessions.map((item) => sessionView(item, session)) };
  });

  router.delete('/api/sessions/:id', (ctx) => {
    const { session, user } = ctx.requireSession();
    const target = store.sessionsOf(user.id).find((item) => item.id === ctx.params.id);
    if (!target) throw fail(404, 'SESSION_NOT_FOUND', 'That device is already signed out.');
    store.revokeSession(target, 'signed_out');
    return { ok: true, currentRevoked: target === session };
  });

  router.post('/api/sessions/logout-others', (ctx) => {
    const { session, user } = ctx.requireSession();
    const others = store.sessionsOf(user.id).filter((item) => item !== session);
    store.revokeUserSessions(user.id, 'signed_out', session);
    return { ok: true, revoked: others.length };
  });

  // --- recovery email ------------------------------------------------------------------------------

  router.post('/api/account/email/verification/request', (ctx) => {
    const { user } = ctx.requireSession();
    if (user.email && user.emailVerified) {
      throw fail(409, 'EMAIL_ALREADY_VERIFIED', 'Email replacement is not available here. Contact Support.');
    }
    const email = text(ctx.body.email).trim();
    if (!validEmail(email)) throw fail(400, 'INVALID_EMAIL', 'Enter a valid email address.');
    const holder = store.userByEmail(email);
    if (holder && holder !== user && holder.emailVerified) throw fail(409, 'EMAIL_TAKEN', 'That email address is already in use.');
    const now = Date.now();
    let previous = null;
    for (const challenge of challenges.values()) if (challenge.userId === user.id) previous = challenge;
    // Within the resend wait, the same address gets the challenge it already has and no new mail.
    if (previous && previous.expiresAt > now && now < previous.resendAvailableAt) {
      if (previous.email.toLowerCase() !== email.toLowerCase()) {
        throw fail(429, 'RESEND_WAIT', 'Wait before requesting another code.');
      }
    } else {
      if (previous) challenges.delete(previous.id);
      previous = {
        id: newId(18),
        userId: user.id,
        email,
        code: String(crypto.randomInt(0, 1_000_000)).padStart(6, '0'),
        expiresAt: now + config.codeTtlMs,
        resendAvailableAt: now + config.resendCooldownMs,
        attempts: 0,
      };
      challenges.set(previous.id, previous);
      mailer.send({ to: email, subject: 'Verify your email', code: previous.code });
    }
    return { challengeId: previous.id, expiresAt: previous.expiresAt, resendAvailableAt: previous.resendAvailableAt };
  });

  router.post('/api/account/email/verification/confirm', (ctx) => {
    const { user } = ctx.requireSession();
    const challenge = challenges.get(text(ctx.body.challengeId));
    if (!challenge || challenge.userId !== user.id || challenge.email.toLowerCase() !== text(ctx.body.email).trim().toLowerCase()) {
      throw fail(400, 'CHALLENGE_INVALID', 'This code is no longer valid. Request a new one.');
    }
    consumeCode(challenges, challenge, ctx.body.code);
    if (!store.setVerifiedEmail(user, challenge.email)) throw fail(409, 'EMAIL_TAKEN', 'That email address is already in use.');
    store.events.emit('user:changed', user);
    return { ok: true, user: accountView(user) };
  });

  // --- presence privacy and history ------------------------------------------------------------

  router.put('/api/presence/privacy', (ctx) => {
    const { user } = ctx.requireSession();
    const visibility = ctx.body.visibility;
    if (!AUDIENCES.includes(visibility)) throw fail(400, 'INVALID_VISIBILITY', 'Choose everyone, friends or nobody.');
    if (visibility !== (user.presenceVisibility || 'everyone')) {
      user.presenceVisibility = visibility;
      realtime.updatePresence(user.id, true);
      store.events.emit('user:changed', user);
      historyChanged(user);
    }
    return { ok: true, visibility };
  });

  router.get('/api/profile-history/preferences', (ctx) => {
    const { user } = ctx.requireSession();
    return { preferences: preferencesView(user) };
  });

  router.put('/api/profile-history/preferences', (ctx) => {
    const { user } = ctx.requireSession();
    const { tracking, visibility, expectedRevision } = ctx.body;
    if (typeof tracking !== 'boolean') throw fail(400, 'INVALID_TRACKING', 'tracking must be true or false.');
    if (!AUDIENCES.includes(visibility)) throw fail(400, 'INVALID_VISIBILITY', 'Choose everyone, friends or nobody.');
    if (!wholeRevision(expectedRevision)) throw fail(400, 'INVALID_REVISION', 'expectedRevision must be a whole number.');
    const preferences = historyPreferences(user);
    if (expectedRevision !== preferences.revision) {
      return reply(409, { preferences: preferencesView(user), error: 'Settings changed on another device.', code: 'REVISION_CONFLICT' });
    }
    preferences.tracking = tracking;
    preferences.visibility = visibility;
    preferences.revision += 1;
    retrack(user);
    historyChanged(user);
    return { preferences: preferencesView(user) };
  });

  router.post('/api/profile-history/clear', (ctx) => {
    const { user } = ctx.requireSession();
    if (ctx.body.confirmation !== 'CLEAR') throw fail(400, 'CONFIRMATION_REQUIRED', 'Confirm clearing your history.');
    const expected = ctx.body.expectedRevision;
    if (!wholeRevision(expected)) throw fail(400, 'INVALID_REVISION', 'expectedRevision must be a whole number.');
    const preferences = historyPreferences(user);
    if (expected !== preferences.revision) {
      return reply(409, { preferences: preferencesView(user), error: 'History changed on another device.', code: 'REVISION_CONFLICT' });
    }
    const history = store.historyOf(user);
    retrack(user);
    history.connectedMs = 0;
    history.roomMs = 0;
    history.gameMs = 0;
    history.games.clear();
    preferences.revision += 1;
    historyChanged(user);
    return { ok: true, preferences: preferencesView(user) };
  });

  // --- notification preferences --------------------------------------------------------------------

  router.get('/api/notification-preferences', (ctx) => {
    const { user } = ctx.requireSession();
    return notificationsView(user);
  });

  router.patch('/api/notification-preferences', (ctx) => {
    const { user } = ctx.requireSession();
    const body = ctx.body;
    const keys = Object.keys(body).filter((key) => key !== 'expectedRevision');
    if (!keys.length) throw fail(400, 'EMPTY_CHANGE', 'Nothing to change.');
    for (const key of keys) {
      if (key === 'mutedUntil') {
        const value = body.mutedUntil;
        if (value !== null && !(wholeRevision(value) && value > Date.now())) {
          throw fail(400, 'INVALID_MUTE', 'mutedUntil must be a future time or null.');
        }
      } else if (!SWITCHES.includes(key) || typeof body[key] !== 'boolean') {
        throw fail(400, 'INVALID_PREFERENCE', `Unknown or invalid preference: ${key}.`);
      }
    }
    if (!wholeRevision(body.expectedRevision)) throw fail(400, 'INVALID_REVISION', 'expectedRevision must be a whole number.');
    const stored = notificationPreferences(user);
    if (body.expectedRevision !== stored.revision) {
      return reply(409, { ...notificationsView(user), error: 'Notification settings changed on another device. Review the latest choices.', code: 'REVISION_CONFLICT' });
    }
    for (const key of keys) stored[key] = body[key];
    stored.revision += 1;
    const view = notificationsView(user);
    realtime.toUser(user.id).emit('notif:preferences', { userId: user.id, revision: view.revision, ...view.preferences });
    return view;
  });

  // --- update manifest -------------------------------------------------------------------------

  router.get('/downloads/android/beta/latest.json', () => {
    if (!release) throw fail(404, 'NOT_FOUND', 'No release is published.');
    const { version, path, size, notes } = release;
    return { version, path, size, notes };
  });

  router.get('/downloads/android/beta/:build/:name', (ctx) => {
    if (!release || `beta/${ctx.params.build}/${ctx.params.name}` !== release.path) throw fail(404, 'NOT_FOUND', 'File not found.');
    ctx.res.writeHead(200, {
      'Content-Type': 'application/vnd.android.package-archive',
      'Content-Length': release.bytes.length,
      'Cache-Control': 'no-store',
    });
    ctx.res.end(release.bytes);
  });

  router.post('/__test/update', (ctx) => {
    const version = text(ctx.body.version);
    if (!/^\d+(\.\d+){1,3}$/.test(version)) throw fail(400, 'INVALID_VERSION', 'version must look like 1.2.3.');
    const notes = Array.isArray(ctx.body.notes) ? ctx.body.notes.filter((note) => typeof note === 'string').slice(0, 5) : [];
    const build = crypto.randomBytes(4).toString('hex');
    // A stand-in package: the bytes are not an installable APK.
    const bytes = Buffer.from(`Zand ${version} stand-in package\n`);
    release = { version, path: `beta/${version}-${build}/${APK_NAME}`, size: bytes.length, notes, bytes };
    return { version, path: release.path };
  });

  // Expired email challenges are dropped now and then.
  const sweep = setInterval(() => {
    const now = Date.now();
    for (const [id, challenge] of challenges) if (challenge.expiresAt <= now) challenges.delete(id);
  }, 60_000);
  sweep.unref();
}

module.exports = { register };
