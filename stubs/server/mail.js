'use strict';
// Stand-in for outgoing mail: every message is appended to a log file as one JSON line
// {to, subject, code?, link?, at} so tests can read sign-in codes and reset links.
// The write is synchronous, so the line is in the file before the HTTP reply goes out.

const fs = require('node:fs');
const path = require('node:path');

function createMailer(file) {
  fs.mkdirSync(path.dirname(file), { recursive: true });
  return {
    file,
    send({ to, subject, code, link }) {
      const entry = { to, subject };
      if (code !== undefined) entry.code = code;
      if (link !== undefined) entry.link = link;
      entry.at = Date.now();
      fs.appendFileSync(file, `${JSON.stringify(entry)}\n`);
    },
  };
}

module.exports = { createMailer };
