'use strict';
// Audio files for room music: the format from the file's first bytes (the app accepts MP3, M4A,
// WAV, OGG and FLAC; model/RoomMusicUpload.kt), the duration read from the container's header
// where it says so, and silent WAV files for the test-only shared playlists.

const fs = require('node:fs');

const FORMATS = {
  mp3: 'audio/mpeg',
  m4a: 'audio/mp4',
  wav: 'audio/wav',
  ogg: 'audio/ogg',
  flac: 'audio/flac',
};
const EDGE_BYTES = 256 * 1024;

/** {ext, mime} of an audio file from its first bytes, or null when it is none of the formats. */
function sniff(head) {
  const at = (offset, text) => head.length >= offset + text.length && head.toString('latin1', offset, offset + text.length) === text;
  let format = null;
  if (at(0, 'RIFF') && at(8, 'WAVE')) format = 'wav';
  else if (at(0, 'fLaC')) format = 'flac';
  else if (at(0, 'OggS')) format = 'ogg';
  else if (at(0, 'ID3') || (head.length >= 2 && head[0] === 0xff && (head[1] & 0xe0) === 0xe0 && (head[1] & 0x06) !== 0)) format = 'mp3';
  else if (at(4, 'ftyp') && head.length >= 12 && !['qt  ', 'heic', 'heix', 'avif', 'avis'].includes(head.toString('latin1', 8, 12))) format = 'm4a';
  return format ? { ext: format, mime: FORMATS[format] } : null;
}

/** The first and last bytes of a file (the whole file when it is small). */
function edges(file) {
  const fd = fs.openSync(file, 'r');
  try {
    const size = fs.fstatSync(fd).size;
    const head = Buffer.alloc(Math.min(size, EDGE_BYTES));
    fs.readSync(fd, head, 0, head.length, 0);
    const tailLength = Math.min(size, EDGE_BYTES);
    const tail = Buffer.alloc(tailLength);
    fs.readSync(fd, tail, 0, tailLength, size - tailLength);
    return { size, head, tail };
  } finally {
    fs.closeSync(fd);
  }
}

function wavDuration(head, size) {
  let offset = 12;
  let byteRate = 0;
  while (offset + 8 <= head.length) {
    const id = head.toString('latin1', offset, offset + 4);
    const length = head.readUInt32LE(offset + 4);
    if (id === 'fmt ' && offset + 20 <= head.length) byteRate = head.readUInt32LE(offset + 16);
    if (id === 'data') {
      const data = Math.min(length, size - offset - 8);
      return byteRate > 0 ? (data / byteRate) * 1000 : 0;
    }
    offset += 8 + length + (length % 2);
  }
  return 0;
}

function flacDuration(head) {
  // STREAMINFO is the first metadata block: sample rate (20 bits) and total samples (36 bits).
  if (head.length < 42) return 0;
  const b = head.subarray(8);
  const rate = (b[10] << 12) | (b[11] << 4) | (b[12] >> 4);
  const samples = (b[13] & 0x0f) * 2 ** 32 + b.readUInt32BE(14);
  return rate > 0 ? (samples / rate) * 1000 : 0;
}

function oggDuration(head, tail) {
  let rate = 0;
  let skip = 0;
  const vorbis = head.indexOf('\x01vorbis', 0, 'latin1');
  const opus = head.indexOf('OpusHead', 0, 'latin1');
  if (vorbis >= 0 && vorbis + 16 <= head.length) rate = head.readUInt32LE(vorbis + 12);
  else if (opus >= 0 && opus + 12 <= head.length) {
    rate = 48000;
    skip = head.readUInt16LE(opus + 10);
  }
  const last = tail.lastIndexOf('OggS', tail.length, 'latin1');
  if (!rate || last < 0 || last + 14 > tail.length) return 0;
  const granule = Number(tail.readBigInt64LE(last + 6));
  return granule > skip ? ((granule - skip) / rate) * 1000 : 0;
}

function mp4Duration(head, tail) {
  for (const buffer of [head, tail]) {
    const at = buffer.indexOf('mvhd', 0, 'latin1');
    if (at < 0 || at + 32 > buffer.length) continue;
    const version = buffer[at + 4];
    const scale = buffer.readUInt32BE(at + (version === 1 ? 24 : 16));
    const duration = version === 1 ? Number(buffer.readBigUInt64BE(at + 28)) : buffer.readUInt32BE(at + 20);
    if (scale > 0) return (duration / scale) * 1000;
  }
  return 0;
}

const MP3_BITRATES = {
  1: [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
  2: [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160],
};
const MP3_RATES = { 3: [44100, 48000, 32000], 2: [22050, 24000, 16000], 0: [11025, 12000, 8000] };

function mp3Duration(head, size) {
  let start = 0;
  if (head.toString('latin1', 0, 3) === 'ID3' && head.length >= 10) {
    start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
  }
  // The first layer III frame header after the tag.
  for (let i = start; i + 4 <= head.length; i += 1) {
    if (head[i] !== 0xff || (head[i + 1] & 0xe0) !== 0xe0) continue;
    const version = (head[i + 1] >> 3) & 3;
    const layer = (head[i + 1] >> 1) & 3;
    const bitrateIndex = head[i + 2] >> 4;
    const rateIndex = (head[i + 2] >> 2) & 3;
    if (version === 1 || layer !== 1 || bitrateIndex === 0 || bitrateIndex === 15 || rateIndex === 3) continue;
    const rate = MP3_RATES[version][rateIndex];
    const mono = head[i + 3] >> 6 === 3;
    const samplesPerFrame = version === 3 ? 1152 : 576;
    // A Xing/Info header (variable bit rate) gives the frame count.
    const side = version === 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
    const xing = i + 4 + side;
    const tag = head.toString('latin1', xing, xing + 4);
    if ((tag === 'Xing' || tag === 'Info') && xing + 12 <= head.length && (head.readUInt32BE(xing + 4) & 1)) {
      return (head.readUInt32BE(xing + 8) * samplesPerFrame / rate) * 1000;
    }
    const kbps = MP3_BITRATES[version === 3 ? 1 : 2][bitrateIndex];
    return ((size - i) * 8) / kbps;
  }
  return 0;
}

/** Duration in whole milliseconds as the file's header gives it; 0 when it cannot be read. */
function durationMs(file, ext) {
  try {
    const { size, head, tail } = edges(file);
    const value = {
      wav: () => wavDuration(head, size),
      flac: () => flacDuration(head),
      ogg: () => oggDuration(head, tail),
      m4a: () => mp4Duration(head, tail),
      mp3: () => mp3Duration(head, size),
    }[ext]();
    return Number.isFinite(value) && value > 0 ? Math.min(Math.round(value), 24 * 60 * 60 * 1000) : 0;
  } catch {
    return 0;
  }
}

/** A silent 8 kHz, 8-bit mono WAV file of the given length. */
function silentWav(seconds) {
  const data = Math.max(1, Math.round(seconds * 8000));
  const file = Buffer.alloc(44 + data, 0x80);
  file.write('RIFF', 0, 'latin1');
  file.writeUInt32LE(36 + data, 4);
  file.write('WAVEfmt ', 8, 'latin1');
  file.writeUInt32LE(16, 16);
  file.writeUInt16LE(1, 20); // PCM
  file.writeUInt16LE(1, 22); // mono
  file.writeUInt32LE(8000, 24);
  file.writeUInt32LE(8000, 28); // byte rate
  file.writeUInt16LE(1, 32);
  file.writeUInt16LE(8, 34);
  file.write('data', 36, 'latin1');
  file.writeUInt32LE(data, 40);
  return file;
}

module.exports = { FORMATS, sniff, durationMs, silentWav };
