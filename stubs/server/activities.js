'use strict';
// Room activities: the room's shared music (queue, playback, play style, uploaded room tracks),
// the shared playlists ("rtu") a room can play from or copy tracks out of, a plain stand-in for
// the room games, and the "playing" activity a user shares to presence.
//
// Shapes follow the app's code: data/RoomActivitiesRepository.kt, model/RoomMusic.kt,
// model/MusicTrack.kt, model/MusicPlaylist.kt, model/RoomMusicPermissions.kt,
// model/RoomMusicUpload.kt, data/RoomMusicUploadRepository.kt, network/RoomMusicUploadHttp.kt,
// RoomMusicService.kt (track downloads), model/RoomGame.kt, RoomActivitiesActivity.kt,
// NativeRoomGameViews.kt, model/ManualGame.kt, data/ManualActivityRepository.kt.
//
// Music: every room has one state with a revision that grows on each change and is pushed as
// `music:state` to the room. Playback is {isPlaying, offset (s), startedAt (server ms)}: while
// playing, the position is offset + (serverTime - startedAt); paused, it is offset. The listening
// phones report a track's end (`music:ended`); a timer does the same when nobody does.
//
// Games: one game per room. The server keeps players, turn order and a plain state, records each
// action and pushes the state; it knows no game rules (any piece may go to any square not holding
// one of its own side, any card may be played).
//
// The "playing" activity's time, from `activity:set` until it stops, changes or expires, goes to
// the profile history (store.retrack, settings.js).

const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const crypto = require('node:crypto');
const { pipeline } = require('node:stream/promises');
const { fail } = require('./http');
const { newId } = require('./store');
const { receiveFile } = require('./upload');
const audio = require('./audio');

const ID_RE = /^[A-Za-z0-9_-]{1,128}$/;
const MAX_TRACK_BYTES = 175_112_192; // 167 MB, as the app's upload limit
const ROOM_STORAGE_BYTES = 1024 * 1024 * 1024;
const ROOM_TRACK_LIMIT = 500;
const QUEUE_LIMIT = 2000;
const PLAYLIST_LIMIT = 200;
const DAY_MS = 24 * 60 * 60 * 1000;
const ENDED_GRACE_MS = 2000;
// model/RoomMusicPermissions.kt
const MANAGERS = ['owner', 'admin', 'host', 'room_moderator'];
const PLAY_STYLES = ['playlist', 'loop_all', 'once', 'loop'];
// model/ManualGame.kt
const ACTIVITY_TTL_MS = 30 * 60_000;
const MANUAL_APP_RE = /^manual:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/;
// model/RoomGame.kt types
const GAME_TYPES = {
  chess: { label: 'Chess', minPlayers: 2, maxPlayers: 2 },
  snakes: { label: 'Snakes & Ladders', minPlayers: 2, maxPlayers: 6 },
  eights: { label: 'Zand Eights', minPlayers: 2, maxPlayers: 6 },
};
const CHESS_START = [...'rnbqkbnrpppppppp', ...Array(32).fill(null), ...'PPPPPPPPRNBQKBNR'];
// The classic board: ladders up, snakes down.
const SNAKES_LINKS = {
  1: 38, 4: 14, 9: 31, 21: 42, 28: 84, 36: 44, 51: 67, 71: 91, 80: 100,
  16: 6, 47: 26, 49: 11, 56: 53, 62: 19, 64: 60, 87: 24, 93: 73, 95: 75, 98: 78,
};
const CARD_COLORS = ['red', 'yellow', 'green', 'blue'];

function validId(value) {
  return typeof value === 'string' && ID_RE.test(value);
}

/** Like rooms.js: a socket reply error the app shows. */
function refuse(error, code) {
  return { ok: false, error, code };
}

function shuffle(list) {
  for (let i = list.length - 1; i > 0; i -= 1) {
    const j = crypto.randomInt(i + 1);
    [list[i], list[j]] = [list[j], list[i]];
  }
  return list;
}

/** A display name without path, control or direction characters (MessageAttachment.fileName). */
function cleanName(value, fallback) {
  const base = String(value || '').split('/').pop().split('\\').pop();
  const cleaned = [...base].filter((ch) => {
    const code = ch.codePointAt(0);
    return code > 0x1f && !(code >= 0x7f && code <= 0x9f) && !(code >= 0x202a && code <= 0x202e) &&
      !(code >= 0x2066 && code <= 0x2069) && ch !== '\u061C' && ch !== '\u200E' && ch !== '\u200F';
  }).join('').trim();
  return cleaned ? [...cleaned].slice(0, 200).join('') : fallback;
}

/** Sends a stored file, honouring one HTTP Range (the app's player asks for ranges). */
async function sendFile(ctx, file, mime) {
  let stat;
  try {
    stat = fs.statSync(file);
  } catch {
    throw fail(404, 'NOT_FOUND', 'File not found.');
  }
  const size = stat.size;
  const headers = {
    'Content-Type': mime,
    'Accept-Ranges': 'bytes',
    'Cache-Control': 'private, no-store',
    'X-Content-Type-Options': 'nosniff',
  };
  let start = 0;
  let end = size - 1;
  let status = 200;
  const range = ctx.req.headers.range;
  if (typeof range === 'string' && range.trim()) {
    const found = /^bytes=(\d*)-(\d*)$/.exec(range.trim());
    if (found && (found[1] || found[2])) {
      if (found[1]) {
        start = Number(found[1]);
        end = found[2] ? Math.min(Number(found[2]), size - 1) : size - 1;
      } else {
        start = Math.max(0, size - Number(found[2]));
      }
      if (start >= size || start > end) {
        ctx.res.writeHead(416, { 'Content-Range': `bytes */${size}`, 'Cache-Control': 'no-store' });
        ctx.res.end();
        return;
      }
      status = 206;
      headers['Content-Range'] = `bytes ${start}-${end}/${size}`;
    }
  }
  headers['Content-Length'] = end - start + 1;
  ctx.res.writeHead(status, headers);
  if (ctx.method === 'HEAD') {
    ctx.res.end();
    return;
  }
  try {
    await pipeline(fs.createReadStream(file, { start, end }), ctx.res);
  } catch {
    ctx.res.destroy();
  }
}

function register(router, { store, realtime, rooms }) {
  const { io, onAck } = realtime;

  const musicByRoom = new Map(); // roomId -> music state
  const roomTracks = new Map(); // trackId -> uploaded room track (source "custom"), for downloads
  const playlists = new Map(); // playlistId -> shared playlist {id, name, tracks: [track]}
  const sharedTracks = new Map(); // trackId -> shared playlist track
  const games = new Map(); // roomId -> game
  const activityTimers = new Map(); // userId -> {timer, socketId}

  const musicRoot = fs.mkdtempSync(path.join(os.tmpdir(), 'zand-stub-music-'));
  const roomDir = path.join(musicRoot, 'room');
  const sharedDir = path.join(musicRoot, 'rtu');
  fs.mkdirSync(roomDir);
  fs.mkdirSync(sharedDir);
  process.on('exit', () => fs.rmSync(musicRoot, { recursive: true, force: true }));

  // --- room and seat checks ----------------------------------------------------------------

  /** The room of the socket's seat; music events also name the room, which must be that one. */
  function seatFor(socket, payload, named) {
    const found = rooms.requireSeat(socket);
    if (named && payload.roomId !== found.room.id) {
      throw Object.assign(new Error('This action belongs to another room session.'), { code: 'ROOM_SESSION_MISMATCH' });
    }
    return found;
  }

  function canControl(room, userId) {
    return room.musicAllowed && [...MANAGERS, 'dj'].includes(rooms.roomRole(room, userId));
  }

  function canUpload(room, userId) {
    return room.musicAllowed && (room.uploadsAllowed || MANAGERS.includes(rooms.roomRole(room, userId)));
  }

  // --- music state -------------------------------------------------------------------------

  function musicOf(room) {
    let music = musicByRoom.get(room.id);
    if (!music) {
      music = {
        roomId: room.id,
        revision: 0,
        mode: 'custom',
        playStyle: 'playlist',
        tracks: [], // room tracks: uploaded ("custom") and copies of shared tracks ("rtu")
        queue: [], // play order: the room tracks, or the selected shared playlist's tracks
        playlistId: null,
        current: null,
        playing: false,
        offsetMs: 0,
        startedAt: 0,
        timer: null,
      };
      musicByRoom.set(room.id, music);
    }
    return music;
  }

  /** MusicTrack (model/MusicTrack.kt). */
  function trackView(track) {
    const view = {
      id: track.id,
      title: track.title,
      originalName: track.originalName,
      url: track.url,
      durationMs: track.durationMs,
      source: track.source,
      size: track.size,
    };
    if (track.uploadedById) Object.assign(view, { uploadedById: track.uploadedById, uploadedBy: track.uploadedBy });
    return view;
  }

  function capMs(music) {
    return music.current && music.current.durationMs > 0 ? music.current.durationMs : DAY_MS;
  }

  function positionMs(music, now = Date.now()) {
    const value = music.playing ? music.offsetMs + (now - music.startedAt) : music.offsetMs;
    return Math.max(0, Math.min(value, capMs(music)));
  }

  function storageUsed(music) {
    return music.tracks.filter((track) => track.source === 'custom').reduce((sum, track) => sum + track.size, 0);
  }

  /** RoomMusic (model/RoomMusic.kt). */
  function musicView(music) {
    return {
      roomId: music.roomId,
      revision: music.revision,
      queue: music.queue.map(trackView),
      currentTrack: music.current ? trackView(music.current) : null,
      playback: {
        isPlaying: music.playing,
        offset: music.offsetMs / 1000,
        startedAt: music.playing ? music.startedAt : 0,
      },
      serverTime: Date.now(),
      playStyle: music.playStyle,
      musicMode: music.mode,
      customTracks: music.tracks.map(trackView),
      storageUsed: storageUsed(music),
    };
  }

  /** Plays `track` from `offsetMs`, or stops when track is null. */
  function cue(music, track, offsetMs = 0, playing = true) {
    music.current = track;
    music.playing = Boolean(track) && playing;
    music.offsetMs = track ? Math.max(0, Math.min(offsetMs, capMs(music))) : 0;
    music.startedAt = music.playing ? Date.now() : 0;
  }

  /** A new revision, pushed to the room; also re-arms the end-of-track timer. */
  function musicChanged(room, music) {
    music.revision += 1;
    clearTimeout(music.timer);
    music.timer = null;
    if (music.playing && music.current && music.current.durationMs > 0) {
      const revision = music.revision;
      const left = music.current.durationMs - positionMs(music);
      music.timer = setTimeout(() => {
        if (music.revision === revision && music.playing) {
          trackEnded(music);
          musicChanged(room, music);
        }
      }, Math.max(0, left) + ENDED_GRACE_MS);
      music.timer.unref();
    }
    const view = musicView(music);
    for (const [socket] of rooms.roomSockets(room)) socket.emit('music:state', view);
    return view;
  }

  /** The next track per the play style, once the current one finished. */
  function trackEnded(music) {
    const index = music.queue.findIndex((track) => track.id === (music.current && music.current.id));
    switch (music.playStyle) {
      case 'loop':
        cue(music, music.current);
        break;
      case 'once':
        music.offsetMs = music.current.durationMs > 0 ? music.current.durationMs : positionMs(music);
        music.playing = false;
        music.startedAt = 0;
        break;
      case 'loop_all':
        cue(music, music.queue.length ? music.queue[(index + 1) % music.queue.length] : null);
        break;
      default:
        cue(music, index >= 0 && index + 1 < music.queue.length ? music.queue[index + 1] : null);
    }
  }

  /** Takes a track out of the room: out of the list and queue, and stopped if it plays. */
  function dropTrack(music, id) {
    music.tracks = music.tracks.filter((track) => track.id !== id);
    if (music.mode === 'custom') music.queue = music.queue.filter((track) => track.id !== id);
    if (music.current && music.current.id === id) cue(music, null);
  }

  function findShared(playlistId, trackId) {
    const playlist = validId(playlistId) ? playlists.get(playlistId) : null;
    if (!playlist) return { error: refuse('This shared playlist is no longer available.', 'PLAYLIST_NOT_FOUND') };
    const track = playlist.tracks.find((value) => value.id === trackId);
    if (!track) return { error: refuse('This track is no longer in the shared playlist.', 'TRACK_NOT_FOUND') };
    return { playlist, track };
  }

  /** The music commands (RoomActivitiesRepository.commands) that change the room's state. */
  const musicCommands = {
    'music:play': (music, payload) => {
      const track = music.queue.find((value) => value.id === payload.trackId) ||
        (music.mode === 'custom' ? music.tracks.find((value) => value.id === payload.trackId) : null);
      if (!track) return refuse('This track is not in the room queue.', 'TRACK_NOT_FOUND');
      cue(music, track);
      return null;
    },
    'music:pause': (music) => {
      if (!music.current) return refuse('Nothing is playing.', 'NOTHING_PLAYING');
      if (music.playing) cue(music, music.current, positionMs(music), false);
      return null;
    },
    'music:resume': (music) => {
      if (!music.current) return refuse('Choose a track to play.', 'NOTHING_PLAYING');
      // A track paused at its end starts again.
      const at = positionMs(music) >= capMs(music) ? 0 : positionMs(music);
      if (!music.playing) cue(music, music.current, at, true);
      return null;
    },
    'music:seek': (music, payload) => {
      if (!music.current) return refuse('Nothing is playing.', 'NOTHING_PLAYING');
      const seconds = payload.offset;
      if (typeof seconds !== 'number' || !Number.isFinite(seconds) || seconds < 0 || seconds > DAY_MS / 1000) {
        return refuse('Choose a position within the track.', 'INVALID_OFFSET');
      }
      cue(music, music.current, Math.round(seconds * 1000), music.playing);
      return null;
    },
    'music:skip': (music, payload) => {
      if (payload.direction !== 'prev' && payload.direction !== 'next') return refuse('Choose a direction.', 'INVALID_DIRECTION');
      if (!music.queue.length) return refuse('The room queue is empty.', 'QUEUE_EMPTY');
      const index = music.queue.findIndex((track) => track.id === (music.current && music.current.id));
      const last = music.queue.length - 1;
      let next;
      if (payload.direction === 'next') {
        next = index + 1 <= last ? index + 1 : (music.playStyle === 'loop_all' ? 0 : null);
      } else if (index < 0) {
        next = last;
      } else {
        next = index > 0 ? index - 1 : (music.playStyle === 'loop_all' ? last : 0);
      }
      cue(music, next === null ? null : music.queue[next]);
      return null;
    },
    'music:shuffle': (music) => {
      if (music.queue.length < 2) return refuse('Add more tracks to shuffle the queue.', 'QUEUE_TOO_SHORT');
      shuffle(music.queue);
      return null;
    },
    'music:stop': (music) => {
      cue(music, null);
      return null;
    },
    'music:style': (music, payload) => {
      if (!PLAY_STYLES.includes(payload.style)) return refuse('Choose a play style.', 'INVALID_STYLE');
      music.playStyle = payload.style;
      return null;
    },
    'rtu:select': (music, payload) => {
      const { playlist, track, error } = findShared(payload.playlistId, payload.trackId);
      if (error) return error;
      music.mode = 'rtu';
      music.playlistId = playlist.id;
      music.queue = playlist.tracks.slice(0, QUEUE_LIMIT);
      cue(music, track);
      return null;
    },
    'rtu:deselect': (music) => {
      if (music.mode !== 'rtu') return refuse('Room tracks are already in use.', 'ALREADY_CUSTOM');
      music.mode = 'custom';
      music.playlistId = null;
      music.queue = music.tracks.slice(0, QUEUE_LIMIT);
      cue(music, null);
      return null;
    },
    'rtu:add_track': (music, payload, user) => {
      const { track, error } = findShared(payload.playlistId, payload.trackId);
      if (error) return error;
      if (music.tracks.some((value) => value.sharedId === track.id)) {
        return refuse('This track is already in the room tracks.', 'TRACK_EXISTS');
      }
      if (music.tracks.length >= ROOM_TRACK_LIMIT) return refuse('This room has too many tracks.', 'ROOM_TRACKS_FULL');
      // A room copy: its own id, the shared file.
      const copy = { ...track, id: newId(), sharedId: track.id, source: 'rtu', uploadedById: user.id, uploadedBy: user.nickname || user.username };
      music.tracks.push(copy);
      if (music.mode === 'custom' && music.queue.length < QUEUE_LIMIT) music.queue.push(copy);
      return null;
    },
  };

  // --- shared playlists ----------------------------------------------------------------------

  /** Adds an audio file to a shared playlist (made when new); the file is moved into place. */
  function addSharedTrack(playlistName, file, title) {
    const head = Buffer.alloc(64);
    const fd = fs.openSync(file, 'r');
    try {
      fs.readSync(fd, head, 0, 64, 0);
    } finally {
      fs.closeSync(fd);
    }
    const format = audio.sniff(head);
    if (!format) return null;
    let playlist = [...playlists.values()].find((value) => value.name === playlistName);
    if (!playlist) {
      if (playlists.size >= PLAYLIST_LIMIT) return null;
      playlist = { id: newId(), name: playlistName, tracks: [] };
      playlists.set(playlist.id, playlist);
    }
    const id = newId();
    const stored = path.join(sharedDir, `${id}.${format.ext}`);
    fs.copyFileSync(file, stored);
    const track = {
      id,
      title,
      originalName: `${title}.${format.ext}`,
      url: `/uploads/rtu/${id}.${format.ext}`,
      durationMs: audio.durationMs(stored, format.ext),
      source: 'rtu',
      size: fs.statSync(stored).size,
      mime: format.mime,
      path: stored,
    };
    playlist.tracks.push(track);
    sharedTracks.set(id, track);
    return { playlist, track };
  }

  // RTU_DIR: one folder per shared playlist, its audio files the tracks (by file name).
  if (process.env.RTU_DIR) {
    try {
      for (const entry of fs.readdirSync(process.env.RTU_DIR, { withFileTypes: true }).sort((a, b) => a.name.localeCompare(b.name))) {
        if (!entry.isDirectory()) continue;
        const folder = path.join(process.env.RTU_DIR, entry.name);
        for (const name of fs.readdirSync(folder).sort()) {
          const file = path.join(folder, name);
          if (fs.statSync(file).isFile()) addSharedTrack(cleanName(entry.name, 'Playlist'), file, cleanName(name.replace(/\.[^.]*$/, ''), 'Track'));
        }
      }
    } catch (error) {
      console.error(`RTU_DIR could not be read: ${error.message}`);
    }
  }

  /** Test only: adds a silent WAV track of `seconds` to the named shared playlist. */
  router.post('/__test/rtu', (ctx) => {
    const name = cleanName(ctx.body.playlist, '');
    const title = cleanName(ctx.body.title, '');
    const seconds = Number(ctx.body.seconds);
    if (!name || !title || !(seconds > 0 && seconds <= 600)) throw fail(400, 'INVALID', 'playlist, title and seconds (up to 600) are needed.');
    const scratch = path.join(musicRoot, `scratch-${newId()}.wav`);
    fs.writeFileSync(scratch, audio.silentWav(seconds));
    try {
      const added = addSharedTrack(name, scratch, title);
      if (!added) throw fail(409, 'PLAYLISTS_FULL', 'No more shared playlists.');
      return { ok: true, playlistId: added.playlist.id, track: trackView(added.track) };
    } finally {
      fs.rmSync(scratch, { force: true });
    }
  });

  router.get('/api/rtu', (ctx) => {
    const { user } = ctx.requireSession();
    const room = rooms.findRoom(ctx.query.get('roomId'));
    if (!room.participants.has(user.id)) throw fail(403, 'NOT_IN_ROOM', 'Join the room first.');
    return {
      playlists: [...playlists.values()].slice(0, PLAYLIST_LIMIT).map((playlist) => ({
        id: playlist.id,
        name: playlist.name,
        tracks: playlist.tracks.slice(0, QUEUE_LIMIT).map(trackView),
      })),
    };
  });

  // --- room tracks: upload, removal, downloads ---------------------------------------------

  router.post('/api/rooms/:roomId/music', async (ctx) => {
    const { user } = ctx.requireSession();
    const room = rooms.findRoom(ctx.params.roomId);
    const allowed = () => {
      if (!rooms.seated(room, user.id)) throw fail(403, 'NOT_IN_ROOM', 'Join the room first.');
      if (!canUpload(room, user.id)) throw fail(403, 'UPLOADS_DISABLED', 'Audio uploads are disabled in this room.');
    };
    allowed();
    const length = Number(ctx.req.headers['content-length']);
    if (Number.isFinite(length) && length > MAX_TRACK_BYTES + 64 * 1024) throw fail(413, 'FILE_TOO_LARGE', 'Audio is limited to 167 MB.');
    const music = musicOf(room);
    if (music.tracks.length >= ROOM_TRACK_LIMIT) throw fail(409, 'ROOM_TRACKS_FULL', 'This room has too many tracks.');
    const { file } = await receiveFile(ctx.req, { dir: roomDir, maxBytes: MAX_TRACK_BYTES });
    let format = null;
    try {
      if (!file || file.size === 0) throw fail(400, 'FILE_REQUIRED', 'Choose an audio file.');
      const head = Buffer.alloc(64);
      const fd = fs.openSync(file.path, 'r');
      try {
        fs.readSync(fd, head, 0, 64, 0);
      } finally {
        fs.closeSync(fd);
      }
      format = audio.sniff(head);
      if (!format) throw fail(415, 'UNSUPPORTED_AUDIO', 'Choose MP3, M4A, WAV, OGG or FLAC audio.');
      allowed();
      if (storageUsed(music) + file.size > ROOM_STORAGE_BYTES) throw fail(413, 'ROOM_STORAGE_FULL', 'This room has no storage left for audio.');
    } catch (error) {
      if (file) fs.rm(file.path, { force: true }, () => {});
      throw error;
    }
    const id = newId();
    const stored = path.join(roomDir, `${id}.${format.ext}`);
    fs.renameSync(file.path, stored);
    const originalName = cleanName(file.filename, `Room track.${format.ext}`);
    const track = {
      id,
      roomId: room.id,
      title: cleanName(originalName.replace(/\.[^.]*$/, ''), 'Room track'),
      originalName,
      url: `/uploads/music/${id}.${format.ext}`,
      durationMs: audio.durationMs(stored, format.ext),
      source: 'custom',
      size: file.size,
      mime: format.mime,
      path: stored,
      uploadedById: user.id,
      uploadedBy: user.nickname || user.username,
    };
    roomTracks.set(id, track);
    music.tracks.push(track);
    if (music.mode === 'custom' && music.queue.length < QUEUE_LIMIT) music.queue.push(track);
    const state = musicChanged(room, music);
    return { ok: true, track: trackView(track), state };
  }, { raw: true });

  router.delete('/api/rooms/:roomId/music/:trackId', (ctx) => {
    const { user } = ctx.requireSession();
    const room = rooms.findRoom(ctx.params.roomId);
    if (!room.participants.has(user.id)) throw fail(403, 'NOT_IN_ROOM', 'Join the room first.');
    const music = musicOf(room);
    const track = music.tracks.find((value) => value.id === ctx.params.trackId);
    if (!track) throw fail(404, 'TRACK_NOT_FOUND', 'This track was already removed.');
    if (track.uploadedById !== user.id && !canControl(room, user.id)) {
      throw fail(403, 'FORBIDDEN', 'Only the uploader or the room DJ can remove this track.');
    }
    dropTrack(music, track.id);
    if (track.source === 'custom') {
      roomTracks.delete(track.id);
      fs.rm(track.path, { force: true }, () => {});
    }
    return { ok: true, state: musicChanged(room, music) };
  });

  function download(tracks) {
    return async (ctx) => {
      const { user } = ctx.requireSession();
      const found = /^([A-Za-z0-9_-]{1,128})\.([a-z0-9]{1,5})$/.exec(ctx.params.name);
      const track = found && tracks.get(found[1]);
      if (!track || track.url !== ctx.path) throw fail(404, 'NOT_FOUND', 'This track was removed.');
      // Room tracks are for the people in that room.
      if (track.roomId) {
        const room = rooms.findRoom(track.roomId);
        if (!room.participants.has(user.id)) throw fail(403, 'FORBIDDEN', 'Join the room to listen.');
      }
      await sendFile(ctx, track.path, track.mime);
    };
  }
  router.get('/uploads/music/:name', download(roomTracks));
  router.get('/uploads/rtu/:name', download(sharedTracks));

  // --- games ---------------------------------------------------------------------------------

  function square(index) {
    return `${String.fromCharCode(97 + (index % 8))}${8 - Math.floor(index / 8)}`;
  }

  function squareIndex(name) {
    const found = typeof name === 'string' && /^([a-h])([1-8])$/.exec(name);
    return found ? (8 - Number(found[2])) * 8 + (found[1].charCodeAt(0) - 97) : -1;
  }

  function newDeck() {
    const cards = [];
    const card = (type, color, value = null) => cards.push({ id: newId(6), type, color, value });
    for (const color of CARD_COLORS) {
      card('number', color, 0);
      for (let value = 1; value <= 9; value += 1) {
        card('number', color, value);
        card('number', color, value);
      }
      for (const type of ['skip', 'reverse', 'draw2']) {
        card(type, color);
        card(type, color);
      }
    }
    for (let i = 0; i < 4; i += 1) {
      card('wild', null);
      card('wild4', null);
    }
    return shuffle(cards);
  }

  /** Fresh play state for the game's current players. */
  function deal(game) {
    game.status = 'playing';
    game.result = null;
    game.turn = 0;
    for (const player of game.players) player.resigned = false;
    if (game.type === 'chess') {
      game.board = CHESS_START.slice();
      game.players.forEach((player, index) => { player.color = index === 0 ? 'w' : 'b'; });
    } else if (game.type === 'snakes') {
      game.lastRoll = null;
      for (const player of game.players) player.position = 0;
    } else {
      game.deck = newDeck();
      game.discard = [];
      for (const player of game.players) {
        player.hand = game.deck.splice(0, 7);
        player.calledLast = false;
      }
      // The first non-wild card opens the pile.
      const first = game.deck.findIndex((card) => card.color);
      game.discard.push(game.deck.splice(first, 1)[0]);
      game.activeColor = game.discard[0].color;
      game.drawnCardId = null;
    }
  }

  function current(game) {
    return game.status === 'playing' ? game.players[game.turn] : null;
  }

  /** Turn order: the next player who has not resigned. */
  function advance(game) {
    for (let step = 1; step <= game.players.length; step += 1) {
      const index = (game.turn + step) % game.players.length;
      if (!game.players[index].resigned) {
        game.turn = index;
        break;
      }
    }
    game.drawnCardId = null;
  }

  function finish(game, result) {
    game.status = 'finished';
    game.result = result;
    game.drawnCardId = null;
  }

  function nameOf(userId) {
    const user = store.users.get(userId);
    return user ? user.nickname || user.username : 'Player';
  }

  /** Chess targets for the viewer on their turn: any square not holding a piece of their own. */
  function chessMoves(game, viewerId) {
    const mover = current(game);
    const moves = {};
    if (!mover || mover.userId !== viewerId) return moves;
    const own = (piece) => piece && (mover.color === 'w' ? piece === piece.toUpperCase() : piece === piece.toLowerCase());
    game.board.forEach((piece, from) => {
      if (!own(piece)) return;
      const targets = [];
      game.board.forEach((other, to) => {
        if (to === from || own(other)) return;
        const lastRank = mover.color === 'w' ? to < 8 : to >= 56;
        targets.push({ to: square(to), promotion: piece.toLowerCase() === 'p' && lastRank });
      });
      moves[square(from)] = targets;
    });
    return moves;
  }

  function stateView(game, viewerId) {
    const mover = current(game);
    const turn = mover ? mover.userId : null;
    if (game.type === 'chess') {
      return { board: game.board || CHESS_START, legalMoves: game.status === 'playing' ? chessMoves(game, viewerId) : {}, turnPlayerId: turn, result: game.result };
    }
    if (game.type === 'snakes') {
      return { links: SNAKES_LINKS, lastRoll: game.lastRoll || null, currentPlayerId: turn, result: game.result };
    }
    const own = game.players.find((player) => player.userId === viewerId);
    const top = game.discard && game.discard.length ? game.discard[game.discard.length - 1] : null;
    return {
      topCard: top,
      activeColor: game.activeColor || null,
      currentPlayerId: turn,
      // Only the player who drew sees which card it was.
      drawnCardId: mover && mover.userId === viewerId ? game.drawnCardId : null,
      ownHand: own && own.hand ? own.hand : [],
      result: game.result,
    };
  }

  /** RoomGame (model/RoomGame.kt) as one viewer sees it. */
  function gameView(game, viewerId) {
    const rules = GAME_TYPES[game.type];
    return {
      id: game.id,
      type: game.type,
      label: rules.label,
      status: game.status,
      viewerId,
      revision: game.revision,
      players: game.players.map((player, index) => {
        const view = { userId: player.userId, username: nameOf(player.userId) };
        // Colours follow the seats until the game deals them.
        if (game.type === 'chess') view.color = player.color || (index === 0 ? 'w' : 'b');
        else if (game.type === 'snakes') view.position = player.position || 0;
        else view.handCount = player.hand ? player.hand.length : 0;
        return view;
      }),
      state: stateView(game, viewerId),
      viewerIsPlayer: game.players.some((player) => player.userId === viewerId),
      viewerIsHost: game.hostId === viewerId,
      minPlayers: rules.minPlayers,
      maxPlayers: rules.maxPlayers,
    };
  }

  /** `room:game_state` (each viewer's own view) after a change in the game. */
  function gameChanged(room, game) {
    game.revision += 1;
    for (const [socket] of rooms.roomSockets(room)) socket.emit('room:game_state', gameView(game, socket.data.userId));
  }

  /** `room:game_changed` when a game starts or goes away; the app syncs again. */
  function gamesChanged(room, game) {
    for (const [socket] of rooms.roomSockets(room)) socket.emit('room:game_changed', { roomId: room.id, gameId: game.id, closed: games.get(room.id) !== game });
  }

  /** A player leaves the game: out of turn order; the game ends or closes when too few stay. */
  function removePlayer(room, game, userId) {
    const index = game.players.findIndex((player) => player.userId === userId);
    const [player] = game.players.splice(index, 1);
    if (game.players.length === 0) {
      games.delete(room.id);
      gamesChanged(room, game);
      return;
    }
    if (game.hostId === userId) game.hostId = game.players[0].userId;
    if (game.status === 'playing') {
      if (game.deck && player.hand) game.deck.push(...player.hand);
      if (index < game.turn) game.turn -= 1;
      else if (index === game.turn) {
        game.turn -= 1;
        if (game.turn < 0) game.turn = game.players.length - 1;
        advance(game);
      }
      const left = game.players.filter((value) => !value.resigned);
      if (left.length < 2) finish(game, left.length ? `${nameOf(left[0].userId)} wins` : 'Game ended');
    }
    gameChanged(room, game);
  }

  /** The game actions (room:game_action): each recorded, no rules checked. */
  function act(game, userId, action) {
    const type = action && action.type;
    const player = game.players.find((value) => value.userId === userId);
    if (type === 'start' || type === 'reset') {
      if (game.hostId !== userId) return refuse('Only the game host can do that.', 'NOT_GAME_HOST');
      if (type === 'start' && game.status !== 'lobby') return refuse('This game has already started.', 'GAME_STARTED');
      if (type === 'reset' && game.status !== 'finished') return refuse('This game is still running.', 'GAME_RUNNING');
      if (game.players.length < GAME_TYPES[game.type].minPlayers) return refuse('Wait for more players.', 'NOT_ENOUGH_PLAYERS');
      deal(game);
      return null;
    }
    if (!player) return refuse('Join the game first.', 'NOT_A_PLAYER');
    if (game.status !== 'playing') return refuse('This game is not running.', 'GAME_NOT_PLAYING');
    if (type === 'resign') {
      player.resigned = true;
      const left = game.players.filter((value) => !value.resigned);
      if (left.length < 2) finish(game, `${nameOf(userId)} resigned`);
      else if (current(game) === player) advance(game);
      return null;
    }
    if (type === 'call_uno') {
      if (game.type !== 'eights') return refuse('This action is not part of this game.', 'INVALID_ACTION');
      player.calledLast = true;
      return null;
    }
    if (current(game) !== player) return refuse('It is not your turn.', 'NOT_YOUR_TURN');
    switch (`${game.type}:${type}`) {
      case 'chess:move': {
        const from = squareIndex(action.from);
        const to = squareIndex(action.to);
        const piece = from >= 0 ? game.board[from] : null;
        const own = (value) => value && (player.color === 'w' ? value === value.toUpperCase() : value === value.toLowerCase());
        if (!own(piece) || to < 0 || to === from || own(game.board[to])) return refuse('That move is not available.', 'INVALID_MOVE');
        const promotes = piece.toLowerCase() === 'p' && (player.color === 'w' ? to < 8 : to >= 56);
        if (promotes ? !['q', 'r', 'b', 'n'].includes(action.promotion) : action.promotion !== undefined && action.promotion !== null) {
          return refuse('Choose a piece for the promotion.', 'INVALID_PROMOTION');
        }
        const captured = game.board[to];
        game.board[to] = promotes ? (player.color === 'w' ? action.promotion.toUpperCase() : action.promotion) : piece;
        game.board[from] = null;
        if (captured && captured.toLowerCase() === 'k') finish(game, `${nameOf(userId)} wins`);
        else advance(game);
        return null;
      }
      case 'snakes:roll': {
        const roll = crypto.randomInt(1, 7);
        const from = player.position || 0;
        let to = from + roll > 100 ? from : from + roll;
        to = SNAKES_LINKS[to] || to;
        player.position = to;
        game.lastRoll = { userId, roll };
        if (to === 100) finish(game, `${nameOf(userId)} wins`);
        else advance(game);
        return null;
      }
      case 'eights:play': {
        const index = player.hand.findIndex((card) => card.id === action.cardId);
        if (index < 0) return refuse('That card is not in your hand.', 'INVALID_CARD');
        const card = player.hand[index];
        const wild = card.type === 'wild' || card.type === 'wild4';
        if (wild ? !CARD_COLORS.includes(action.color) : action.color !== undefined && action.color !== card.color) {
          return refuse('Choose a color for this card.', 'INVALID_COLOR');
        }
        player.hand.splice(index, 1);
        game.discard.push(card);
        game.activeColor = wild ? action.color : card.color;
        if (player.hand.length === 0) finish(game, `${nameOf(userId)} wins`);
        else {
          if (player.hand.length > 1) player.calledLast = false;
          advance(game);
        }
        return null;
      }
      case 'eights:draw': {
        if (game.drawnCardId) return refuse('You already drew a card this turn.', 'ALREADY_DREW');
        if (!game.deck.length) game.deck = shuffle(game.discard.splice(0, game.discard.length - 1));
        if (!game.deck.length) return refuse('No cards are left to draw.', 'DECK_EMPTY');
        const card = game.deck.shift();
        player.hand.push(card);
        player.calledLast = false;
        game.drawnCardId = card.id;
        return null;
      }
      case 'eights:pass':
        if (!game.drawnCardId) return refuse('Draw a card before passing.', 'DRAW_FIRST');
        advance(game);
        return null;
      default:
        return refuse('This action is not part of this game.', 'INVALID_ACTION');
    }
  }

  function gameReply(room, userId) {
    const game = games.get(room.id);
    return { ok: true, state: game ? gameView(game, userId) : null };
  }

  // --- sockets ---------------------------------------------------------------------------------

  io.on('connection', (socket) => {
    onAck(socket, 'music:sync', (payload, s) => {
      const { room } = seatFor(s, payload, true);
      return { ok: true, ...musicView(musicOf(room)) };
    });

    for (const [event, command] of Object.entries(musicCommands)) {
      onAck(socket, event, (payload, s) => {
        const { room } = seatFor(s, payload, true);
        const music = musicOf(room);
        if (!canControl(room, s.data.userId)) {
          return { ...refuse('The room DJ controls shared playback.', 'FORBIDDEN'), state: musicView(music) };
        }
        const refused = command(music, payload, store.users.get(s.data.userId));
        if (refused) return { ...refused, state: musicView(music) };
        return { ok: true, state: musicChanged(room, music) };
      });
    }

    // Every listening phone reports the end; the first report for this revision moves on.
    onAck(socket, 'music:ended', (payload, s) => {
      const { room } = seatFor(s, payload, true);
      const music = musicOf(room);
      if (!music.playing || !music.current || payload.trackId !== music.current.id || payload.revision !== music.revision) {
        return { ...refuse('The room already moved on.', 'STALE'), state: musicView(music) };
      }
      trackEnded(music);
      return { ok: true, state: musicChanged(room, music) };
    });

    onAck(socket, 'room:game_sync', (payload, s) => gameReply(seatFor(s, payload, false).room, s.data.userId));

    onAck(socket, 'room:game_create', (payload, s) => {
      const { room } = seatFor(s, payload, false);
      if (!GAME_TYPES[payload.gameType]) return refuse('Choose a game.', 'INVALID_GAME');
      if (games.has(room.id)) return refuse('A game is already open in this room.', 'GAME_EXISTS');
      const game = {
        id: newId(),
        roomId: room.id,
        type: payload.gameType,
        status: 'lobby',
        revision: 1,
        hostId: s.data.userId,
        players: [{ userId: s.data.userId }],
        result: null,
        turn: 0,
      };
      games.set(room.id, game);
      gamesChanged(room, game);
      return gameReply(room, s.data.userId);
    });

    onAck(socket, 'room:game_join', (payload, s) => {
      const { room } = seatFor(s, payload, false);
      const game = games.get(room.id);
      if (!game) return refuse('No game is open in this room.', 'NO_GAME');
      if (game.players.some((player) => player.userId === s.data.userId)) return gameReply(room, s.data.userId);
      if (game.status !== 'lobby') return refuse('This game has already started.', 'GAME_STARTED');
      if (game.players.length >= GAME_TYPES[game.type].maxPlayers) return refuse('This game is full.', 'GAME_FULL');
      game.players.push({ userId: s.data.userId });
      gameChanged(room, game);
      return gameReply(room, s.data.userId);
    });

    onAck(socket, 'room:game_leave', (payload, s) => {
      const { room } = seatFor(s, payload, false);
      const game = games.get(room.id);
      if (!game || !game.players.some((player) => player.userId === s.data.userId)) return refuse('You are not in this game.', 'NOT_A_PLAYER');
      removePlayer(room, game, s.data.userId);
      return gameReply(room, s.data.userId);
    });

    onAck(socket, 'room:game_close', (payload, s) => {
      const { room } = seatFor(s, payload, false);
      const game = games.get(room.id);
      if (!game) return refuse('No game is open in this room.', 'NO_GAME');
      if (game.hostId !== s.data.userId && !MANAGERS.includes(rooms.roomRole(room, s.data.userId))) {
        return refuse('Only the game host can end this game.', 'NOT_GAME_HOST');
      }
      games.delete(room.id);
      gamesChanged(room, game);
      return gameReply(room, s.data.userId);
    });

    onAck(socket, 'room:game_action', (payload, s) => {
      const { room } = seatFor(s, payload, false);
      const game = games.get(room.id);
      if (!game) return refuse('No game is open in this room.', 'NO_GAME');
      const action = payload.action && typeof payload.action === 'object' && !Array.isArray(payload.action) ? payload.action : null;
      const refused = act(game, s.data.userId, action);
      if (refused) return { ...refused, state: gameView(game, s.data.userId) };
      gameChanged(room, game);
      return gameReply(room, s.data.userId);
    });

    // --- the "playing" activity (ManualActivityRepository through RoomRepository.publishActivity)

    onAck(socket, 'activity:set', (payload, s) => {
      const user = store.users.get(s.data.userId);
      const value = payload.activity;
      let activity = null;
      if (value !== null) {
        const name = value && typeof value.name === 'string' ? value.name.trim().replace(/\s+/g, ' ') : '';
        const length = [...name].length;
        const clean = /^[^\p{Cc}\u202A-\u202E\u2066-\u2069\u200E\u200F]*$/u.test(name);
        if (!value || typeof value !== 'object' || value.type !== 'playing' || length < 2 || length > 64 || !clean ||
          typeof value.appId !== 'string' || !MANUAL_APP_RE.test(value.appId)) {
          return refuse('Use a game name between 2 and 64 characters.', 'INVALID_ACTIVITY');
        }
        activity = { type: 'playing', name, appId: value.appId, startedAt: Date.now() };
      }
      setActivity(user, activity, s.id);
      return { ok: true, activity };
    });

    socket.on('disconnect', () => {
      // The activity goes with the connection that shared it (the app stops sharing on reconnect).
      const held = socket.data.userId && activityTimers.get(socket.data.userId);
      if (held && held.socketId === socket.id) setActivity(store.users.get(socket.data.userId), null, null);
    });
  });

  /** Stores the user's activity; presence (`status:update`), `activity:update` and rooms follow. */
  function setActivity(user, activity, socketId) {
    if (!user) return;
    const held = activityTimers.get(user.id);
    if (held) clearTimeout(held.timer);
    activityTimers.delete(user.id);
    if (activity) {
      const timer = setTimeout(() => setActivity(store.users.get(user.id), null, null), ACTIVITY_TTL_MS + 60_000);
      timer.unref();
      activityTimers.set(user.id, { timer, socketId });
    }
    const before = JSON.stringify(user.presence.activity);
    user.presence.activity = activity;
    if (before === JSON.stringify(activity)) return;
    store.retrack(user);
    realtime.updatePresence(user.id, true);
    realtime.toUser(user.id).emit('activity:update', { userId: user.id, activity });
    store.events.emit('user:changed', user);
  }
}

module.exports = { register };
