'use strict';
// Sign-up, sign-in and password reset: /api/auth/*.
// Field names and shapes follow the app's parsing code (data/AccountRepository.kt,
// data/OnboardingRepository.kt, data/SessionState.java, model/VerificationChallenge.kt,
// model/RegistrationPolicy.kt, model/ResetLink.kt).

const crypto = require('node:crypto');
const { fail, reply } = require('./http');
const { newId, newToken, checkPassword, DUMMY_PASSWORD } = require('./store');

const MAX_CODE_ATTEMPTS = 5;

// --- validation, mirroring model/AccountValidation.kt -------------------------------------------

function text(value) {
  return typeof value === 'string' ? value : '';
}

function codePoints(value) {
  return [...value].length;
}

function passwordProblem(password, username = '') {
  if (password.length < 8 || password.length > 128) return 'Use 8-128 characters.';
  if (!/[a-z]/.test(password) || !/[A-Z]/.test(password) || !/[0-9]/.test(password)) {
    return 'Include uppercase, lowercase and a number.';
  }
  if (username.trim() && password.toLowerCase().includes(username.trim().toLowerCase())) {
    return 'Do not include your username.';
  }
  return null;
}

function validEmail(value) {
  const email = value.trim();
  return email.length >= 3 && email.length <= 254 && /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email);
}

function validCode(value) {
  return typeof value === 'string' && /^[0-9]{6}$/.test(value);
}

function sameCode(expected, given) {
  const a = Buffer.from(expected);
  const b = Buffer.from(String(given));
  return a.length === b.length && crypto.timingSafeEqual(a, b);
}

/** Checks a code against a live challenge of [challenges]; removes it on success, expiry or when exhausted. */
function consumeCode(challenges, challenge, code) {
  if (challenge.expiresAt <= Date.now()) {
    challenges.delete(challenge.id);
    throw fail(400, 'CODE_EXPIRED', 'This code expired. Request a new one.');
  }
  if (!validCode(code)) throw fail(400, 'INVALID_CODE', 'Enter the 6-digit code.');
  if (!sameCode(challenge.code, code)) {
    challenge.attempts += 1;
    if (challenge.attempts >= MAX_CODE_ATTEMPTS) {
      challenges.delete(challenge.id);
      throw fail(400, 'TOO_MANY_ATTEMPTS', 'Too many incorrect codes. Request a new one.');
    }
    throw fail(400, 'INVALID_CODE', 'That code is not correct.');
  }
  challenges.delete(challenge.id);
}

function newCode() {
  return String(crypto.randomInt(0, 1_000_000)).padStart(6, '0');
}

/** "alice@example.com" -> "al***@example.com" (shown on the sign-in code screen). */
function maskEmail(email) {
  const [local, domain] = email.split('@');
  return `${local.slice(0, Math.min(2, Math.max(1, local.length - 1)))}***@${domain}`;
}

function register(router, { store, mailer, config }) {
  // challengeId -> {id, kind: 'login'|'register', code, expiresAt, resendAvailableAt, attempts,
  //                 userId (login) | email (register)}
  const challenges = new Map();
  // token -> {token, userId, expiresAt, createdAt, usedAt}
  const resetTokens = new Map();

  function challengeReply(challenge) {
    return {
      challengeId: challenge.id,
      expiresAt: challenge.expiresAt,
      resendAvailableAt: challenge.resendAvailableAt,
    };
  }

  function live(challenge, now = Date.now()) {
    return challenge && challenges.has(challenge.id) && challenge.expiresAt > now;
  }

  /**
   * Issues a code for `key` (a user id or an email) unless a live one was sent within the resend
   * cooldown, in which case that one is returned and no mail goes out. A new code replaces the
   * previous challenge for the same key.
   */
  function issueChallenge(kind, key, to, subject) {
    const now = Date.now();
    let previous = null;
    for (const challenge of challenges.values()) {
      if (challenge.kind === kind && challenge.key === key) previous = challenge;
    }
    if (live(previous, now) && now < previous.resendAvailableAt) return previous;
    if (previous) challenges.delete(previous.id);
    const challenge = {
      id: newId(18),
      kind,
      key,
      code: newCode(),
      expiresAt: now + config.codeTtlMs,
      resendAvailableAt: now + config.resendCooldownMs,
      attempts: 0,
    };
    challenges.set(challenge.id, challenge);
    mailer.send({ to, subject, code: challenge.code });
    return challenge;
  }

  /** Checks a code against a challenge; consumes the challenge on success or when exhausted. */
  function checkChallenge(challenge, code) {
    if (!challenge || !challenges.has(challenge.id)) {
      throw fail(400, 'CHALLENGE_INVALID', 'This code is no longer valid. Request a new one.');
    }
    consumeCode(challenges, challenge, code);
  }

  function signedIn(user, req) {
    const session = store.createSession(user, req);
    return { ...store.selfView(user), token: session.token, userId: user.id, username: user.username };
  }

  function policyReply() {
    return {
      enabled: store.policy.enabled,
      emailRequired: store.policy.emailCode,
      inviteRequired: store.policy.inviteRequired,
    };
  }

  /**
   * Validates a registration payload (RegistrationInput.payload) against the current policy.
   * Returns the cleaned fields.
   */
  function checkRegistration(body) {
    if (!store.policy.enabled) throw fail(403, 'REGISTRATION_CLOSED', 'Account registration is temporarily closed.');
    const username = text(body.username).trim();
    const nickname = text(body.nickname).trim();
    const password = text(body.password);
    const invite = text(body.regCode).trim();
    const hasEmail = Object.prototype.hasOwnProperty.call(body, 'email');
    // The app leaves email out exactly when it believes no email code is needed, so a payload
    // that disagrees with the policy means the policy changed under it.
    if (hasEmail !== store.policy.emailCode) {
      throw fail(409, 'REGISTRATION_POLICY_CHANGED', 'Registration requirements changed. Check your details and retry.');
    }
    const email = text(body.email).trim();
    if (!/^[A-Za-z0-9_]{4,32}$/.test(username)) {
      throw fail(400, 'INVALID_USERNAME', 'Username must be 4-32 letters, numbers or underscores.');
    }
    if (codePoints(nickname) < 1 || codePoints(nickname) > 32 || /[\u0000-\u001f\u007f]/.test(nickname)) {
      throw fail(400, 'INVALID_NICKNAME', 'Display name must be 1-32 characters.');
    }
    const weak = passwordProblem(password, username);
    if (weak) throw fail(400, 'WEAK_PASSWORD', weak);
    if (store.policy.inviteRequired && !invite) throw fail(400, 'INVITE_REQUIRED', 'Enter an invite code.');
    if (invite && !store.inviteCodes.has(invite.toUpperCase())) {
      throw fail(403, 'INVALID_INVITE', 'This invite code is not valid.');
    }
    if (store.policy.emailCode && !validEmail(email)) throw fail(400, 'INVALID_EMAIL', 'Enter a valid email address.');
    if (store.userByName(username)) throw fail(409, 'USERNAME_TAKEN', 'That username is already taken.');
    if (email && store.userByEmail(email)) throw fail(409, 'EMAIL_TAKEN', 'That email address is already in use.');
    return { username, nickname, password, email: email || null };
  }

  // --- registration ------------------------------------------------------------------------------

  router.get('/api/auth/registration-policy', () => policyReply());

  router.post('/api/auth/register/email/request', (ctx) => {
    const fields = checkRegistration(ctx.body);
    if (!fields.email) {
      throw fail(409, 'REGISTRATION_POLICY_CHANGED', 'Registration requirements changed. Check your details and retry.');
    }
    const challenge = issueChallenge('register', fields.email.toLowerCase(), fields.email, 'Your verification code');
    return challengeReply(challenge);
  });

  router.post('/api/auth/register', async (ctx) => {
    const fields = checkRegistration(ctx.body);
    if (store.policy.emailCode) {
      const challengeId = text(ctx.body.emailChallengeId);
      if (!challengeId) {
        throw fail(409, 'REGISTRATION_POLICY_CHANGED', 'Registration requirements changed. Check your details and retry.');
      }
      const challenge = challenges.get(challengeId);
      if (challenge && (challenge.kind !== 'register' || challenge.key !== fields.email.toLowerCase())) {
        throw fail(400, 'CHALLENGE_INVALID', 'This code was sent for different details. Request a new one.');
      }
      checkChallenge(challenge, ctx.body.emailCode);
    }
    const user = await store.createUser(fields);
    if (!user) throw fail(409, 'USERNAME_TAKEN', 'That username or email address is already in use.');
    return signedIn(user, ctx.req);
  });

  // --- sign-in -------------------------------------------------------------------------------------

  router.post('/api/auth/login', async (ctx) => {
    const name = text(ctx.body.username).trim();
    const password = text(ctx.body.password);
    if (!name || !password) throw fail(400, 'MISSING_CREDENTIALS', 'Enter your username and password.');
    const user = store.userByName(name) || (name.includes('@') ? store.userByEmail(name) : null);
    const matches = await checkPassword(password, user ? user.password : DUMMY_PASSWORD);
    if (!user || !matches) throw fail(401, 'INVALID_CREDENTIALS', 'Incorrect username or password.');
    // Accounts with a verified address confirm each sign-in with an emailed code.
    if (user.email && user.emailVerified) {
      const challenge = issueChallenge('login', user.id, user.email, 'Your sign-in code');
      return reply(202, { twoFactorRequired: true, ...challengeReply(challenge), email: maskEmail(user.email) });
    }
    return signedIn(user, ctx.req);
  });

  router.post('/api/auth/login/verify', (ctx) => {
    const challenge = challenges.get(text(ctx.body.challengeId));
    if (challenge && challenge.kind !== 'login') {
      throw fail(400, 'CHALLENGE_INVALID', 'This code is no longer valid. Sign in again.');
    }
    checkChallenge(challenge, ctx.body.code);
    const user = store.users.get(challenge.key);
    if (!user) throw fail(400, 'CHALLENGE_INVALID', 'This code is no longer valid. Sign in again.');
    return signedIn(user, ctx.req);
  });

  router.get('/api/auth/me', (ctx) => {
    const { user } = ctx.requireSession();
    return store.selfView(user);
  });

  router.post('/api/auth/logout', (ctx) => {
    const { session } = ctx.requireSession();
    store.revokeSession(session, 'logout');
    return { ok: true };
  });

  // --- password reset ------------------------------------------------------------------------------

  function resetState(record, now = Date.now()) {
    if (!record) return 'invalid';
    if (record.usedAt) return 'used';
    if (record.expiresAt <= now) return 'expired';
    return 'valid';
  }

  router.post('/api/auth/password-reset/request', (ctx) => {
    const email = text(ctx.body.email).trim();
    if (!validEmail(email)) throw fail(400, 'INVALID_EMAIL', 'Enter a valid email address.');
    const user = store.userByEmail(email);
    // The reply is the same whether or not the address belongs to an account.
    if (user && user.emailVerified) {
      const now = Date.now();
      const recent = [...resetTokens.values()].some((record) => record.userId === user.id &&
        resetState(record, now) === 'valid' && now - record.createdAt < config.resendCooldownMs);
      if (!recent) {
        const record = { token: newToken(), userId: user.id, createdAt: now, expiresAt: now + config.resetTtlMs, usedAt: 0 };
        resetTokens.set(record.token, record);
        mailer.send({
          to: user.email,
          subject: 'Reset your password',
          link: `${config.origin()}/reset-password#token=${record.token}`,
        });
      }
    }
    return { ok: true };
  });

  router.post('/api/auth/password-reset/validate', (ctx) => {
    return { state: resetState(resetTokens.get(text(ctx.body.token))) };
  });

  router.post('/api/auth/password-reset/complete', async (ctx) => {
    const record = resetTokens.get(text(ctx.body.token));
    const state = resetState(record);
    if (state === 'invalid') return reply(400, { state, error: 'This reset link is not valid.', code: 'RESET_INVALID' });
    if (state === 'used') return reply(410, { state, error: 'This reset link was already used.', code: 'RESET_USED' });
    if (state === 'expired') return reply(410, { state, error: 'This reset link expired.', code: 'RESET_EXPIRED' });
    const user = store.users.get(record.userId);
    if (!user) return reply(400, { state: 'invalid', error: 'This reset link is not valid.', code: 'RESET_INVALID' });
    const password = text(ctx.body.password);
    if (password !== text(ctx.body.confirmPassword)) throw fail(400, 'PASSWORD_MISMATCH', 'The passwords do not match.');
    const weak = passwordProblem(password, user.username);
    if (weak) throw fail(400, 'WEAK_PASSWORD', weak);
    // Marked used before the async hash, so a parallel completion sees 'used'.
    record.usedAt = Date.now();
    await store.setPassword(user, password);
    for (const other of resetTokens.values()) {
      if (other.userId === user.id && !other.usedAt) other.usedAt = record.usedAt;
    }
    for (const challenge of [...challenges.values()]) {
      if (challenge.kind === 'login' && challenge.key === user.id) challenges.delete(challenge.id);
    }
    store.revokeUserSessions(user.id, 'password_reset');
    return { state: 'success' };
  });

  // --- test-only admin -----------------------------------------------------------------------------

  router.post('/__test/policy', (ctx) => {
    if (typeof ctx.body.emailCode !== 'boolean') throw fail(400, 'INVALID_POLICY', 'emailCode must be true or false.');
    store.policy.emailCode = ctx.body.emailCode;
    return policyReply();
  });

  // Expired challenges and reset tokens are dropped now and then.
  const sweep = setInterval(() => {
    const now = Date.now();
    for (const [id, challenge] of challenges) if (challenge.expiresAt <= now) challenges.delete(id);
    for (const [token, record] of resetTokens) if (record.expiresAt + 86_400_000 <= now) resetTokens.delete(token);
  }, 60_000);
  sweep.unref();
}

/** Resolves the x-session-token header to {session, user}; throws 401 otherwise. */
function authenticate(store, ctx) {
  const session = store.sessionForToken(ctx.token);
  if (!session) throw fail(401, 'UNAUTHORIZED', 'Please sign in again.');
  session.lastSeen = Date.now();
  return { session, user: store.users.get(session.userId) };
}

module.exports = { register, authenticate, passwordProblem, validEmail, consumeCode };
