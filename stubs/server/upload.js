'use strict';
// Multipart uploads (network/AttachmentHttp.kt and the other upload clients): text fields plus
// one file part named "file", streamed to a temporary file. Used by routes registered with
// {raw: true}, whose body is left unread by server.js.

const fs = require('node:fs');
const path = require('node:path');
const Busboy = require('busboy');
const { fail } = require('./http');
const { newId } = require('./store');

/**
 * Reads a multipart/form-data request. Resolves to {fields, file} where file is
 * {path, size, filename, mimeType} (null when no "file" part came). The file is written into
 * `dir`; on any failure the partial file is removed and an HttpError is thrown.
 */
function receiveFile(req, { dir, maxBytes, maxFieldBytes = 4096, fileField = 'file' }) {
  return new Promise((resolve, reject) => {
    const type = String(req.headers['content-type'] || '');
    if (!/^multipart\/form-data\s*;/i.test(type)) {
      req.resume();
      reject(fail(415, 'UNSUPPORTED_MEDIA_TYPE', 'Send the file as multipart/form-data.'));
      return;
    }
    let parser;
    try {
      parser = Busboy({
        headers: req.headers,
        defParamCharset: 'utf8',
        limits: { files: 1, fields: 20, parts: 24, fieldSize: maxFieldBytes, fileSize: maxBytes },
      });
    } catch {
      req.resume();
      reject(fail(400, 'INVALID_MULTIPART', 'The upload could not be read.'));
      return;
    }
    const fields = {};
    let file = null;
    let problem = null;
    let writing = null; // promise of the file write

    function cleanup() {
      if (file) fs.rm(file.path, { force: true }, () => {});
    }

    parser.on('field', (name, value, info) => {
      if (info.valueTruncated) problem = problem || fail(400, 'FIELD_TOO_LARGE', 'A form field is too large.');
      else fields[name] = value;
    });

    parser.on('file', (name, stream, info) => {
      if (name !== fileField || file) {
        stream.resume();
        return;
      }
      file = { path: path.join(dir, `upload-${newId()}`), size: 0, filename: info.filename || '', mimeType: info.mimeType || '' };
      const out = fs.createWriteStream(file.path, { flags: 'wx' });
      stream.on('data', (chunk) => { file.size += chunk.length; });
      stream.on('limit', () => {
        problem = problem || fail(413, 'FILE_TOO_LARGE', 'Files are limited to 167 MB.');
      });
      writing = new Promise((done, failed) => {
        out.on('finish', done);
        out.on('error', failed);
        stream.on('error', failed);
      });
      stream.pipe(out);
    });

    parser.on('partsLimit', () => { problem = problem || fail(400, 'INVALID_MULTIPART', 'Too many form parts.'); });
    parser.on('fieldsLimit', () => { problem = problem || fail(400, 'INVALID_MULTIPART', 'Too many form fields.'); });

    parser.on('error', () => {
      req.unpipe(parser);
      req.resume();
      cleanup();
      reject(fail(400, 'INVALID_MULTIPART', 'The upload could not be read.'));
    });

    parser.on('close', async () => {
      try {
        if (writing) await writing;
      } catch {
        cleanup();
        reject(fail(500, 'UPLOAD_FAILED', 'The file could not be stored.'));
        return;
      }
      if (problem) {
        cleanup();
        reject(problem);
        return;
      }
      resolve({ fields, file });
    });

    req.on('aborted', () => {
      cleanup();
      reject(fail(400, 'UPLOAD_ABORTED', 'The upload was interrupted.'));
    });
    req.pipe(parser);
  });
}

module.exports = { receiveFile };
