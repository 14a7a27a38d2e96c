'use strict';
// In-memory state shared by the route and socket modules: users, sessions and the registration
// policy. Nothing is persisted; a restart starts empty (plus the seeded invite codes).
//
// Events (store.events):
//   'session:revoked' (session, reason)  -> realtime kicks that session's sockets
//   'user:changed'    (user)             -> identity/presence fields changed

const crypto = require('node:crypto');
const { EventEmitter } = require('node:events');
const { promisify } = require('node:util');

const scrypt = promisify(crypto.scrypt);
const SCRYPT_KEYLEN = 64;
// A username change waits this long after the previous one.
const USERNAME_COOLDOWN_MS = 30 * 24 * 60 * 60 * 1000;

/** Random URL-safe id; matches the app's id rule [A-Za-z0-9_-]{1,128}. */
function newId(bytes = 12) {
  return crypto.randomBytes(bytes).toString('base64url');
}

/** Session/reset token; matches SessionRecord's [A-Za-z0-9._~+/=-]{1,2048} and ResetLink's set. */
function newToken() {
  return crypto.randomBytes(32).toString('base64url');
}

// Signs the media tokens of this process (LiveKit's API secret, in a real deployment).
const MEDIA_SECRET = crypto.randomBytes(32);
const MEDIA_TOKEN_TTL_S = 6 * 60 * 60;

/**
 * A LiveKit access token (HS256 JWT) that admits `identity` (shown as `name`) to the media room
 * `room`: claims sub, name, video.room, video.roomJoin, nbf and exp. Its characters match the
 * app's token rule [A-Za-z0-9._~+/=-].
 */
function livekitToken(identity, name, room) {
  const now = Math.floor(Date.now() / 1000);
  const part = (value) => Buffer.from(JSON.stringify(value)).toString('base64url');
  const body = `${part({ alg: 'HS256', typ: 'JWT' })}.${part({
    sub: identity,
    name: name || identity,
    video: { room, roomJoin: true, canPublish: true, canSubscribe: true, canPublishData: true },
    nbf: now,
    exp: now + MEDIA_TOKEN_TTL_S,
  })}`;
  return `${body}.${crypto.createHmac('sha256', MEDIA_SECRET).update(body).digest('base64url')}`;
}

async function hashPassword(password) {
  const salt = crypto.randomBytes(16);
  const hash = await scrypt(password, salt, SCRYPT_KEYLEN);
  return { salt: salt.toString('base64'), hash: hash.toString('base64') };
}

async function checkPassword(password, stored) {
  const hash = await scrypt(password, Buffer.from(stored.salt, 'base64'), SCRYPT_KEYLEN);
  return crypto.timingSafeEqual(hash, Buffer.from(stored.hash, 'base64'));
}

// Used when the login name is unknown, so a miss costs the same scrypt work as a hit.
const DUMMY_PASSWORD = { salt: crypto.randomBytes(16).toString('base64'), hash: crypto.randomBytes(SCRYPT_KEYLEN).toString('base64') };

function createStore(config) {
  const events = new EventEmitter();
  const users = new Map(); // userId -> user
  const userIdsByName = new Map(); // lower-case username -> userId
  const userIdsByEmail = new Map(); // lower-case verified email -> userId
  const sessions = new Map(); // token -> session
  const inviteCodes = new Set(config.inviteCodes.map((code) => code.toUpperCase()));
  const policy = {
    enabled: true,
    emailCode: config.registrationEmailCode,
    inviteRequired: true,
  };

  function userByName(name) {
    const id = userIdsByName.get(String(name).toLowerCase());
    return id ? users.get(id) : null;
  }

  function userByEmail(email) {
    const id = userIdsByEmail.get(String(email).toLowerCase());
    return id ? users.get(id) : null;
  }

  async function createUser({ username, nickname, password, email }) {
    const now = Date.now();
    const user = {
      id: newId(),
      username,
      nickname,
      bio: '',
      email: email || null,
      emailVerified: Boolean(email),
      role: 'user',
      password: await hashPassword(password),
      createdAt: now,
      usernameChangedAt: null,
      presence: { preference: 'online', status: 'offline', revision: 0, activity: null, onlineOnMobile: false },
    };
    // Re-checked after the async hash, in case a parallel request took the name meanwhile.
    if (userByName(username)) return null;
    if (email && userByEmail(email)) return null;
    users.set(user.id, user);
    userIdsByName.set(username.toLowerCase(), user.id);
    if (email) userIdsByEmail.set(email.toLowerCase(), user.id);
    return user;
  }

  async function setPassword(user, password) {
    user.password = await hashPassword(password);
  }

  function createSession(user, req) {
    const now = Date.now();
    const session = {
      id: newId(),
      token: newToken(),
      userId: user.id,
      userAgent: String((req && req.headers['user-agent']) || '').slice(0, 512),
      createdAt: now,
      lastSeen: now,
    };
    sessions.set(session.token, session);
    return session;
  }

  function sessionForToken(token) {
    if (typeof token !== 'string' || !token) return null;
    const session = sessions.get(token);
    if (!session || !users.has(session.userId)) return null;
    return session;
  }

  function revokeSession(session, reason) {
    if (!sessions.delete(session.token)) return;
    events.emit('session:revoked', session, reason);
  }

  function revokeUserSessions(userId, reason, except = null) {
    for (const session of [...sessions.values()]) {
      if (session.userId === userId && session !== except) revokeSession(session, reason);
    }
  }

  /** A new username; false when another user has it. */
  function renameUser(user, username) {
    const holder = userByName(username);
    if (holder && holder !== user) return false;
    userIdsByName.delete(user.username.toLowerCase());
    userIdsByName.set(username.toLowerCase(), user.id);
    user.username = username;
    return true;
  }

  /** A verified address for the user; false when another user has it. */
  function setVerifiedEmail(user, email) {
    const holder = userByEmail(email);
    if (holder && holder !== user) return false;
    if (user.email) userIdsByEmail.delete(user.email.toLowerCase());
    userIdsByEmail.set(email.toLowerCase(), user.id);
    user.email = email;
    user.emailVerified = true;
    return true;
  }

  function sessionsOf(userId) {
    return [...sessions.values()].filter((session) => session.userId === userId);
  }

  /** The signed-in user's own profile: flat, as /api/auth/me and the login replies carry it. */
  function selfView(user) {
    // With EMAIL_VERIFICATION_REQUIRED on, an account without a verified address must verify one.
    const verificationRequired = config.emailVerificationRequired && !user.emailVerified;
    const view = {
      ...profileIdentity(user),
      bio: user.bio,
      email: user.email,
      emailVerificationRequired: verificationRequired,
      role: user.role,
      status: user.presence.status,
      presencePreference: user.presence.preference,
      presenceRevision: user.presence.revision,
      activity: user.presence.activity,
      onlineOnMobile: user.presence.onlineOnMobile,
      usernameChangedAt: user.usernameChangedAt,
      usernameChangeAvailableAt: user.usernameChangedAt ? user.usernameChangedAt + USERNAME_COOLDOWN_MS : null,
      createdAt: user.createdAt,
    };
    // The app withholds its services while `emailVerified` is false (AccountStateCollector), and
    // an account made without email (invite-only policy) is allowed in unless verification is
    // required; so the flag is only sent for accounts that have an address or must verify one.
    if (user.email || verificationRequired) view.emailVerified = user.emailVerified;
    return view;
  }

  return {
    events,
    users,
    sessions,
    inviteCodes,
    policy,
    userByName,
    userByEmail,
    createUser,
    setPassword,
    checkPassword,
    createSession,
    sessionForToken,
    revokeSession,
    revokeUserSessions,
    renameUser,
    setVerifiedEmail,
    sessionsOf,
    selfView,
  };
}

/** ProfileIdentity (model/ProfileIdentity.kt): who the user is and how the profile looks. */
function profileIdentity(user) {
  return {
    userId: user.id,
    username: user.username,
    nickname: user.nickname,
    avatarUrl: user.avatarUrl || null,
    animatedAvatarUrl: user.animatedAvatarUrl || null,
    bannerUrl: user.bannerUrl || null,
    bannerPositionX: user.bannerPositionX ?? 50,
    bannerPositionY: user.bannerPositionY ?? 50,
    bannerZoom: user.bannerZoom ?? 1,
  };
}

module.exports = { createStore, profileIdentity, newId, newToken, livekitToken, hashPassword, checkPassword, DUMMY_PASSWORD, USERNAME_COOLDOWN_MS };
