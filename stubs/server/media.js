'use strict';
// Media files for posts and profile images: multipart forms with several named file parts
// (network/PostUploadHttp.kt, network/ProfileMediaHttp.kt), format detection from the first
// bytes (the formats of model/PostMediaFormat.kt), and downloads with HTTP Range
// (network/RecordedMediaHttp.kt asks for `bytes=0-0` first, then ExoPlayer reads ranges).

const fs = require('node:fs');
const path = require('node:path');
const { pipeline } = require('node:stream/promises');
const Busboy = require('busboy');
const { fail } = require('./http');
const { newId } = require('./store');

/**
 * Reads a multipart/form-data request with text fields and file parts. `files` maps each accepted
 * file field to how many parts it may have, e.g. {file: 4} or {avatar: 1, avatarPoster: 1}; any
 * other file part is refused. Every file is written into `dir`. `maxFileBytes` caps each file and
 * `maxTotalBytes` all of them together. Resolves to {fields, files: [{field, path, size, filename,
 * mimeType}]} in the order the parts came; on failure the written files are removed and an
 * HttpError is thrown.
 */
function receiveParts(req, { dir, files: allowed, maxFileBytes, maxTotalBytes = Infinity, maxFieldBytes = 16 * 1024, tooLarge = 'The upload is too large.' }) {
  return new Promise((resolve, reject) => {
    const type = String(req.headers['content-type'] || '');
    if (!/^multipart\/form-data\s*;/i.test(type)) {
      req.resume();
      reject(fail(415, 'UNSUPPORTED_MEDIA_TYPE', 'Send the upload as multipart/form-data.'));
      return;
    }
    const maxFiles = Object.values(allowed).reduce((sum, count) => sum + count, 0);
    let parser;
    try {
      parser = Busboy({
        headers: req.headers,
        defParamCharset: 'utf8',
        limits: { files: maxFiles, fields: 20, parts: maxFiles + 20, fieldSize: maxFieldBytes, fileSize: maxFileBytes },
      });
    } catch {
      req.resume();
      reject(fail(400, 'INVALID_MULTIPART', 'The upload could not be read.'));
      return;
    }
    const fields = {};
    const received = [];
    const counts = {};
    const writes = [];
    let total = 0;
    let problem = null;
    let settled = false;

    function cleanup() {
      for (const file of received) fs.rm(file.path, { force: true }, () => {});
    }

    function finish(error, value) {
      if (settled) return;
      settled = true;
      if (error) {
        cleanup();
        reject(error);
      } else {
        resolve(value);
      }
    }

    parser.on('field', (name, value, info) => {
      if (info.valueTruncated || info.nameTruncated) problem = problem || fail(400, 'FIELD_TOO_LARGE', 'A form field is too large.');
      else if (Object.prototype.hasOwnProperty.call(fields, name)) problem = problem || fail(400, 'DUPLICATE_FIELD', `The field ${name} was sent twice.`);
      else fields[name] = value;
    });

    parser.on('file', (name, stream, info) => {
      counts[name] = (counts[name] || 0) + 1;
      if (!Object.prototype.hasOwnProperty.call(allowed, name) || counts[name] > allowed[name] || problem) {
        if (!problem) {
          problem = Object.prototype.hasOwnProperty.call(allowed, name)
            ? fail(400, 'TOO_MANY_FILES', 'Too many files were sent.')
            : fail(400, 'UNEXPECTED_FILE', `Unexpected file part ${name}.`);
        }
        stream.resume();
        return;
      }
      const file = { field: name, path: path.join(dir, `upload-${newId()}`), size: 0, filename: info.filename || '', mimeType: info.mimeType || '' };
      received.push(file);
      const out = fs.createWriteStream(file.path, { flags: 'wx' });
      stream.on('data', (chunk) => {
        file.size += chunk.length;
        total += chunk.length;
        if (total > maxTotalBytes && !problem) {
          // The request is refused; the rest is read and dropped, not written.
          problem = fail(413, 'FILE_TOO_LARGE', tooLarge);
          // The pipe still writes this chunk (its listener runs after this one), so the file is
          // closed on the next tick.
          stream.unpipe(out);
          process.nextTick(() => out.end());
          stream.resume();
        }
      });
      stream.on('limit', () => {
        problem = problem || fail(413, 'FILE_TOO_LARGE', tooLarge);
      });
      writes.push(new Promise((done, failed) => {
        out.on('finish', done);
        out.on('error', failed);
        stream.on('error', failed);
      }));
      stream.pipe(out);
    });

    parser.on('filesLimit', () => { problem = problem || fail(400, 'TOO_MANY_FILES', 'Too many files were sent.'); });
    parser.on('partsLimit', () => { problem = problem || fail(400, 'INVALID_MULTIPART', 'Too many form parts.'); });
    parser.on('fieldsLimit', () => { problem = problem || fail(400, 'INVALID_MULTIPART', 'Too many form fields.'); });

    parser.on('error', () => {
      req.unpipe(parser);
      req.resume();
      finish(fail(400, 'INVALID_MULTIPART', 'The upload could not be read.'));
    });

    parser.on('close', async () => {
      const results = await Promise.allSettled(writes);
      if (problem) return finish(problem);
      if (results.some((result) => result.status === 'rejected')) {
        return finish(fail(500, 'UPLOAD_FAILED', 'The file could not be stored.'));
      }
      finish(null, { fields, files: received });
    });

    req.on('aborted', () => finish(fail(400, 'UPLOAD_ABORTED', 'The upload was interrupted.')));
    req.pipe(parser);
  });
}

/** MessageAttachment.fileName: the name without folders, control or direction characters. */
function cleanFileName(value, fallback = 'attachment') {
  const base = String(value || '').split('/').pop().split('\\').pop();
  const cleaned = [...base].filter((ch) => {
    const code = ch.codePointAt(0);
    return code > 0x1f && !(code >= 0x7f && code <= 0x9f) && !(code >= 0x202a && code <= 0x202e) &&
      !(code >= 0x2066 && code <= 0x2069) && ch !== '\u061C' && ch !== '\u200E' && ch !== '\u200F';
  }).join('').slice(0, 180);
  return cleaned.trim() ? cleaned : fallback;
}

// --- formats ---------------------------------------------------------------------------------

/** The first `count` bytes of a file. */
function head(file, count = 64) {
  const fd = fs.openSync(file, 'r');
  try {
    const buffer = Buffer.alloc(count);
    const read = fs.readSync(fd, buffer, 0, count, 0);
    return buffer.subarray(0, read);
  } finally {
    fs.closeSync(fd);
  }
}

/**
 * The format of a file from its first bytes: {extension, mime, type: image|video|audio, animated}
 * or null. The formats are those the app accepts for posts (PostMediaFormat.detect): JPEG, PNG,
 * WebP, GIF, MP4, WebM, MOV, MKV, MP3, M4A, WAV, OGG and FLAC. The declared part type and file
 * name only choose between readings of the same container (M4A vs MP4, WebM vs MKV).
 */
function detectFormat(filePath, { mimeType = '', filename = '' } = {}) {
  const bytes = head(filePath);
  const ascii = (offset, text) => bytes.length >= offset + text.length && bytes.toString('latin1', offset, offset + text.length) === text;
  const ext = path.extname(filename).slice(1).toLowerCase();
  const declaredAudio = /^audio\//i.test(mimeType);
  const image = (extension, mime, animated = false) => ({ extension, mime, type: 'image', animated });
  const video = (extension, mime) => ({ extension, mime, type: 'video', animated: false });
  const audio = (extension, mime) => ({ extension, mime, type: 'audio', animated: false });
  if (bytes.length >= 3 && bytes[0] === 0xff && bytes[1] === 0xd8 && bytes[2] === 0xff) return image('jpg', 'image/jpeg');
  if (bytes.length >= 8 && bytes.subarray(0, 8).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]))) {
    // An animated PNG has an acTL chunk before its first IDAT.
    return image('png', 'image/png', bytes.includes(Buffer.from('acTL')));
  }
  if (ascii(0, 'GIF87a') || ascii(0, 'GIF89a')) return image('gif', 'image/gif', true);
  if (ascii(0, 'RIFF') && ascii(8, 'WEBP')) return image('webp', 'image/webp', ascii(12, 'VP8X') && bytes.length > 20 && (bytes[20] & 0x02) !== 0);
  if (ascii(0, 'RIFF') && ascii(8, 'WAVE')) return audio('wav', 'audio/wav');
  if (ascii(0, 'fLaC')) return audio('flac', 'audio/flac');
  if (ascii(0, 'OggS')) return audio('ogg', 'audio/ogg');
  if (ascii(0, 'ID3') || (bytes.length >= 2 && bytes[0] === 0xff && (bytes[1] & 0xe0) === 0xe0 && (bytes[1] & 0x06) !== 0)) return audio('mp3', 'audio/mpeg');
  if (ascii(4, 'ftyp') && bytes.length >= 12) {
    const brand = bytes.toString('latin1', 8, 12);
    if (['avif', 'avis', 'heic', 'heix', 'mif1', 'msf1'].includes(brand)) return null;
    if (brand === 'M4A ' || brand === 'M4B ' || (declaredAudio && ext !== 'mp4' && ext !== 'mov')) return audio('m4a', 'audio/mp4');
    if (brand === 'qt  ') return video('mov', 'video/quicktime');
    return video('mp4', 'video/mp4');
  }
  if (bytes.length >= 4 && bytes.subarray(0, 4).equals(Buffer.from([0x1a, 0x45, 0xdf, 0xa3]))) {
    if (ext === 'mkv' || (!bytes.includes(Buffer.from('webm')) && ext !== 'webm')) return video('mkv', 'video/x-matroska');
    return declaredAudio ? audio('webm', 'audio/webm') : video('webm', 'video/webm');
  }
  return null;
}

// --- downloads -------------------------------------------------------------------------------

/**
 * Parses a Range header against a size: {start, end} (inclusive), 'unsatisfiable', or null to send
 * the whole file (no header, another unit, or several ranges).
 */
function parseRange(header, size) {
  if (typeof header !== 'string') return null;
  const found = /^\s*bytes\s*=\s*(\d*)\s*-\s*(\d*)\s*$/i.exec(header);
  if (!found || (found[1] === '' && found[2] === '')) return null;
  let start;
  let end;
  if (found[1] === '') {
    // bytes=-N: the last N bytes.
    const suffix = Number(found[2]);
    if (suffix === 0) return 'unsatisfiable';
    start = Math.max(0, size - suffix);
    end = size - 1;
  } else {
    start = Number(found[1]);
    end = found[2] === '' ? size - 1 : Math.min(Number(found[2]), size - 1);
    if (found[2] !== '' && Number(found[2]) < start) return null;
  }
  if (!Number.isSafeInteger(start) || start >= size || end < start) return 'unsatisfiable';
  return { start, end };
}

/** Streams a stored file as the reply, honouring one byte range. */
async function sendFile(ctx, { path: filePath, mime }) {
  let stat;
  try {
    stat = fs.statSync(filePath);
  } catch {
    throw fail(404, 'NOT_FOUND', 'File not found.');
  }
  const headers = {
    'Content-Type': mime,
    'Accept-Ranges': 'bytes',
    'Cache-Control': 'private, no-store',
    'X-Content-Type-Options': 'nosniff',
  };
  const range = parseRange(ctx.req.headers.range, stat.size);
  if (range === 'unsatisfiable') {
    ctx.res.writeHead(416, { ...headers, 'Content-Range': `bytes */${stat.size}`, 'Content-Length': 0 });
    ctx.res.end();
    return;
  }
  if (range) {
    ctx.res.writeHead(206, { ...headers, 'Content-Range': `bytes ${range.start}-${range.end}/${stat.size}`, 'Content-Length': range.end - range.start + 1 });
  } else {
    ctx.res.writeHead(200, { ...headers, 'Content-Length': stat.size });
  }
  try {
    await pipeline(fs.createReadStream(filePath, range ? { start: range.start, end: range.end } : {}), ctx.res);
  } catch {
    ctx.res.destroy();
  }
}

module.exports = { receiveParts, cleanFileName, detectFormat, parseRange, sendFile };
