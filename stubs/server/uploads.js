'use strict';
// Uploaded files: multipart parsing for upload routes, storage in a temporary folder that lives as
// long as the process, and GET /uploads/<kind>/<name> for signed-in users the owning module allows.
// The app sends `x-session-token` with every /uploads request (network/AttachmentHttp.kt,
// ImageReference.kt) and refuses text/html replies.

const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const { fail, sendError } = require('./http');
const { newId } = require('./store');

const MAX_UPLOAD = 167 * 1024 * 1024;

const TYPES = {
  jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp', bmp: 'image/bmp',
  mp4: 'video/mp4', webm: 'video/webm', ogg: 'audio/ogg', mp3: 'audio/mpeg', wav: 'audio/wav', m4a: 'audio/mp4',
  aac: 'audio/aac', flac: 'audio/flac', pdf: 'application/pdf', zip: 'application/zip', txt: 'text/plain',
};

function isMultipart(req) {
  return /^multipart\/form-data\s*;/i.test(String(req.headers['content-type'] || ''));
}

/** Reads a multipart/form-data body (at most `limit` bytes) into a FormData. */
function readMultipart(req, limit = MAX_UPLOAD + 64 * 1024) {
  if (!isMultipart(req)) return Promise.reject(fail(400, 'INVALID_UPLOAD', 'Expected a multipart upload.'));
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    let failed = false;
    req.on('data', (chunk) => {
      if (failed) return;
      size += chunk.length;
      if (size > limit) {
        failed = true;
        reject(fail(413, 'PAYLOAD_TOO_LARGE', 'The file is too large.'));
        req.resume();
        return;
      }
      chunks.push(chunk);
    });
    req.on('end', () => {
      if (failed) return;
      // Node's fetch Request parses multipart bodies.
      new Request('http://127.0.0.1/', {
        method: 'POST',
        headers: { 'content-type': req.headers['content-type'] },
        body: Buffer.concat(chunks),
      }).formData().then(resolve, () => reject(fail(400, 'INVALID_UPLOAD', 'The upload could not be read.')));
    });
    req.on('error', reject);
  });
}

/** A file extension made only of letters and digits, or ''. */
function extension(name) {
  const match = /\.([A-Za-z0-9]{1,8})$/.exec(String(name || ''));
  return match ? match[1].toLowerCase() : '';
}

function createUploads() {
  const root = fs.mkdtempSync(path.join(os.tmpdir(), 'zand-uploads-'));
  process.on('exit', () => fs.rmSync(root, { recursive: true, force: true }));
  // url -> {file, type, size, canRead(userId)}
  const files = new Map();

  /** Stores a file under /uploads/<kind>/; canRead(userId) decides who may download it. */
  function save(kind, name, buffer, canRead) {
    const ext = extension(name);
    const file = `${newId()}${ext ? `.${ext}` : ''}`;
    fs.mkdirSync(path.join(root, kind), { recursive: true });
    fs.writeFileSync(path.join(root, kind, file), buffer);
    const url = `/uploads/${kind}/${file}`;
    files.set(url, { file: path.join(root, kind, file), type: TYPES[ext] || 'application/octet-stream', size: buffer.length, canRead });
    return url;
  }

  function remove(url) {
    const entry = files.get(url);
    if (!entry) return;
    files.delete(url);
    fs.rmSync(entry.file, { force: true });
  }

  /** GET /uploads/...: 401 without a session, 404 for unknown files and users who may not read them. */
  function serve(req, res, pathname, store) {
    try {
      if (req.method !== 'GET') throw fail(405, 'METHOD_NOT_ALLOWED', 'Method not allowed.');
      const header = req.headers['x-session-token'];
      const session = store.sessionForToken(typeof header === 'string' ? header : '');
      if (!session) throw fail(401, 'UNAUTHORIZED', 'Please sign in again.');
      const entry = files.get(pathname);
      if (!entry || !entry.canRead(session.userId)) throw fail(404, 'NOT_FOUND', 'File not found.');
      res.writeHead(200, { 'Content-Type': entry.type, 'Content-Length': entry.size, 'Cache-Control': 'no-store' });
      fs.createReadStream(entry.file).pipe(res);
    } catch (error) {
      sendError(res, error);
    }
  }

  return { root, save, remove, serve };
}

module.exports = { createUploads, readMultipart, isMultipart, extension, MAX_UPLOAD };
