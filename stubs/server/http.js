'use strict';
// Plain JSON-over-HTTP helpers for the /api/* routes: a path router, body parsing, replies and
// errors in the shape the app reads ({error, code} with an HTTP status; see ApiResult.kt).

const JSON_LIMIT = 64 * 1024;

class HttpError extends Error {
  constructor(status, code, message, extra) {
    super(message);
    this.status = status;
    this.code = code;
    this.extra = extra;
  }
}

/** Throwable error reply: `throw fail(409, 'USERNAME_TAKEN', 'That username is taken.')`. */
function fail(status, code, message, extra) {
  return new HttpError(status, code, message, extra);
}

/** A non-200 success reply from a handler: `return reply(202, {...})`. */
class Reply {
  constructor(status, body) {
    this.status = status;
    this.body = body;
  }
}
function reply(status, body) {
  return new Reply(status, body);
}

class Router {
  constructor() {
    this.routes = [];
  }

  /**
   * pattern: '/api/rooms/:roomId/join'; a ':name' segment matches one non-empty path segment.
   * options.raw: the body is left unread for the handler (multipart uploads).
   */
  add(method, pattern, handler, options = {}) {
    const names = [];
    const source = pattern.split('/').map((part) => {
      if (part.startsWith(':')) {
        names.push(part.slice(1));
        return '([^/]+)';
      }
      return part.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    }).join('/');
    this.routes.push({ method, regex: new RegExp(`^${source}$`), names, handler, raw: Boolean(options.raw) });
  }

  get(pattern, handler) { this.add('GET', pattern, handler); }
  post(pattern, handler, options) { this.add('POST', pattern, handler, options); }
  put(pattern, handler) { this.add('PUT', pattern, handler); }
  patch(pattern, handler) { this.add('PATCH', pattern, handler); }
  delete(pattern, handler) { this.add('DELETE', pattern, handler); }

  /** Returns {handler, params, raw}, {allowed: [...]} when only the method is wrong, or null. */
  match(method, path) {
    const allowed = [];
    for (const route of this.routes) {
      const found = route.regex.exec(path);
      if (!found) continue;
      if (route.method !== method) {
        allowed.push(route.method);
        continue;
      }
      const params = {};
      route.names.forEach((name, index) => {
        params[name] = decodeURIComponent(found[index + 1]);
      });
      return { handler: route.handler, params, raw: route.raw };
    }
    return allowed.length ? { allowed } : null;
  }
}

/** Reads a JSON object body; an empty body reads as {}. */
function readJson(req, limit = JSON_LIMIT) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    let failed = false;
    req.on('data', (chunk) => {
      if (failed) return;
      size += chunk.length;
      if (size > limit) {
        failed = true;
        reject(fail(413, 'PAYLOAD_TOO_LARGE', 'Request body is too large.'));
        req.resume();
        return;
      }
      chunks.push(chunk);
    });
    req.on('end', () => {
      if (failed) return;
      const text = Buffer.concat(chunks).toString('utf8').trim();
      if (!text) return resolve({});
      let value;
      try {
        value = JSON.parse(text);
      } catch {
        return reject(fail(400, 'INVALID_JSON', 'Request body is not valid JSON.'));
      }
      if (value === null || typeof value !== 'object' || Array.isArray(value)) {
        return reject(fail(400, 'INVALID_JSON', 'Request body must be a JSON object.'));
      }
      resolve(value);
    });
    req.on('error', reject);
  });
}

function sendJson(res, status, body, headers = {}) {
  if (res.headersSent) return;
  const text = JSON.stringify(body);
  res.writeHead(status, {
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(text),
    'Cache-Control': 'no-store',
    ...headers,
  });
  res.end(text);
}

function sendError(res, error) {
  if (error instanceof HttpError) {
    sendJson(res, error.status, { ...(error.extra || {}), error: error.message, code: error.code });
    return;
  }
  console.error(error);
  sendJson(res, 500, { error: 'Internal server error.', code: 'INTERNAL' });
}

/** Handler result: a Reply, or a plain object for 200. A handler that wrote the reply itself
 * (a file download) has already sent its headers, and nothing more is written. */
function sendResult(res, result) {
  if (res.headersSent) return;
  if (result instanceof Reply) sendJson(res, result.status, result.body);
  else sendJson(res, 200, result === undefined ? { ok: true } : result);
}

module.exports = { HttpError, fail, reply, Router, readJson, sendJson, sendError, sendResult };
