'use strict';
// Profile images (avatar, banner and its framing) and the chosen online status.
// Shapes follow network/ProfileMediaHttp.kt, data/ProfileMediaRepository.kt,
// model/ProfileFraming.kt, model/ProfileIdentity.kt, ProfileMediaEditor.kt and
// data/PresenceRepository.kt.
//
// HTTP (all need x-session-token):
//   POST   /api/profile/avatar            multipart avatar (+ avatarPoster: the still image of an
//                                         animated avatar), JPEG/PNG/WebP/GIF up to 8 MiB each -> {user}
//   POST   /api/profile/banner            multipart bannerPositionX, bannerPositionY (0-100),
//                                         bannerZoom (1-3), banner -> {user}
//   DELETE /api/profile/avatar|banner     -> {user} (also when there was none)
//   PATCH  /api/profile/banner-position   {bannerPositionX, bannerPositionY, bannerZoom} -> {user}
//   GET    /uploads/profile/:name         the image, for any signed-in user (Range)
//   POST   /api/status                    {status: online|busy|do_not_disturb|appear_offline}
//                                         -> {ok, status, publicStatus, revision}
// {user} is the signed-in user's own view (store.selfView) with userId, avatarUrl,
// animatedAvatarUrl, bannerUrl and the framing. Pushes: profile:update (ProfileIdentity: userId,
// username, nickname, avatarUrl, animatedAvatarUrl, bannerUrl, bannerPositionX/Y, bannerZoom) to
// every user, since names and pictures are shown to everyone; status:update through
// realtime.updatePresence.
//
// The images are kept on the user record: avatarUrl, animatedAvatarUrl, bannerUrl,
// bannerPositionX, bannerPositionY, bannerZoom.

const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const { fail } = require('./http');
const { newId, profileIdentity } = require('./store');
const { receiveParts, detectFormat, sendFile } = require('./media');

const MAX_IMAGE_BYTES = 8 * 1024 * 1024;
const STATUSES = new Set(['online', 'busy', 'do_not_disturb', 'appear_offline']);

function register(router, { store, realtime }) {
  const images = new Map(); // stored file name -> {userId, path, mime}

  const uploadRoot = fs.mkdtempSync(path.join(os.tmpdir(), 'zand-stub-profile-'));
  const imageDir = path.join(uploadRoot, 'profile');
  fs.mkdirSync(imageDir);
  process.on('exit', () => fs.rmSync(uploadRoot, { recursive: true, force: true }));

  function changed(user) {
    const payload = profileIdentity(user);
    for (const userId of store.users.keys()) realtime.toUser(userId).emit('profile:update', payload);
    store.events.emit('user:changed', user);
    return { user: store.selfView(user) };
  }

  function forget(url) {
    if (!url) return;
    const name = url.slice('/uploads/profile/'.length);
    const image = images.get(name);
    if (image) fs.rm(image.path, { force: true }, () => {});
    images.delete(name);
  }

  function keep(user, file, format) {
    const name = `${newId()}.${format.extension}`;
    const stored = path.join(imageDir, name);
    fs.renameSync(file.path, stored);
    images.set(name, { userId: user.id, path: stored, mime: format.mime });
    return `/uploads/profile/${name}`;
  }

  /** Framing from JSON numbers or form text; each value is required and checked like ProfileFraming. */
  function framing(source) {
    const read = (key, min, max) => {
      const raw = source[key];
      const value = typeof raw === 'number' ? raw : typeof raw === 'string' && raw.trim() !== '' ? Number(raw) : NaN;
      if (!Number.isFinite(value) || value < min || value > max) {
        throw fail(400, 'INVALID_FRAMING', 'Banner position must be 0-100 and zoom 1-3.');
      }
      return value;
    };
    return { x: read('bannerPositionX', 0, 100), y: read('bannerPositionY', 0, 100), zoom: read('bannerZoom', 1, 3) };
  }

  async function receive(ctx, fields) {
    const length = Number(ctx.req.headers['content-length']);
    const total = Object.values(fields).reduce((sum, count) => sum + count, 0) * MAX_IMAGE_BYTES;
    if (Number.isFinite(length) && length > total + 64 * 1024) {
      ctx.req.resume();
      throw fail(413, 'FILE_TOO_LARGE', 'Images are limited to 8 MB.');
    }
    return receiveParts(ctx.req, { dir: imageDir, files: fields, maxFileBytes: MAX_IMAGE_BYTES, maxFieldBytes: 256, tooLarge: 'Images are limited to 8 MB.' });
  }

  /** The image parts checked as JPEG, PNG, WebP or GIF; on any failure all parts are removed. */
  function checkImages(files, required) {
    try {
      const byField = {};
      for (const file of files) {
        if (file.size === 0) throw fail(400, 'EMPTY_FILE', 'The image is empty.');
        const format = detectFormat(file.path, file);
        if (!format || format.type !== 'image') throw fail(415, 'UNSUPPORTED_IMAGE', 'Choose a JPEG, PNG, WebP or GIF image.');
        byField[file.field] = { file, format };
      }
      if (!byField[required]) throw fail(400, 'FILE_REQUIRED', 'Choose an image.');
      return byField;
    } catch (error) {
      for (const file of files) fs.rm(file.path, { force: true }, () => {});
      throw error;
    }
  }

  router.post('/api/profile/avatar', async (ctx) => {
    const { user } = ctx.requireSession();
    const { files } = await receive(ctx, { avatar: 1, avatarPoster: 1 });
    const parts = checkImages(files, 'avatar');
    if (parts.avatarPoster && parts.avatarPoster.format.animated) {
      for (const file of files) fs.rm(file.path, { force: true }, () => {});
      throw fail(400, 'INVALID_POSTER', 'The still image of an animated avatar cannot be animated.');
    }
    forget(user.avatarUrl);
    forget(user.animatedAvatarUrl);
    const avatarUrl = keep(user, parts.avatar.file, parts.avatar.format);
    // With a poster, the avatar is the animated one and the poster its still image.
    if (parts.avatarPoster) {
      user.animatedAvatarUrl = avatarUrl;
      user.avatarUrl = keep(user, parts.avatarPoster.file, parts.avatarPoster.format);
    } else {
      user.animatedAvatarUrl = null;
      user.avatarUrl = avatarUrl;
    }
    return changed(user);
  }, { raw: true });

  router.post('/api/profile/banner', async (ctx) => {
    const { user } = ctx.requireSession();
    const { fields, files } = await receive(ctx, { banner: 1 });
    const parts = checkImages(files, 'banner');
    let frame;
    try {
      frame = framing(fields);
    } catch (error) {
      for (const file of files) fs.rm(file.path, { force: true }, () => {});
      throw error;
    }
    forget(user.bannerUrl);
    user.bannerUrl = keep(user, parts.banner.file, parts.banner.format);
    user.bannerPositionX = frame.x;
    user.bannerPositionY = frame.y;
    user.bannerZoom = frame.zoom;
    return changed(user);
  }, { raw: true });

  router.delete('/api/profile/avatar', (ctx) => {
    const { user } = ctx.requireSession();
    // Removing what is already gone (another device removed it) succeeds without a change.
    if (!user.avatarUrl && !user.animatedAvatarUrl) return { user: store.selfView(user) };
    forget(user.avatarUrl);
    forget(user.animatedAvatarUrl);
    user.avatarUrl = null;
    user.animatedAvatarUrl = null;
    return changed(user);
  });

  router.delete('/api/profile/banner', (ctx) => {
    const { user } = ctx.requireSession();
    if (!user.bannerUrl) return { user: store.selfView(user) };
    forget(user.bannerUrl);
    user.bannerUrl = null;
    user.bannerPositionX = 50;
    user.bannerPositionY = 50;
    user.bannerZoom = 1;
    return changed(user);
  });

  router.patch('/api/profile/banner-position', (ctx) => {
    const { user } = ctx.requireSession();
    const frame = framing(ctx.body);
    if (!user.bannerUrl) throw fail(409, 'NO_BANNER', 'Add a banner before framing it.');
    user.bannerPositionX = frame.x;
    user.bannerPositionY = frame.y;
    user.bannerZoom = frame.zoom;
    return changed(user);
  });

  router.get('/uploads/profile/:name', async (ctx) => {
    ctx.requireSession();
    const image = images.get(ctx.params.name);
    if (!image || !store.users.has(image.userId)) throw fail(404, 'NOT_FOUND', 'File not found.');
    await sendFile(ctx, image);
  });

  // --- status ----------------------------------------------------------------------------------

  router.post('/api/status', (ctx) => {
    const { user } = ctx.requireSession();
    const status = ctx.body.status;
    if (!STATUSES.has(status)) throw fail(400, 'INVALID_STATUS', 'Choose online, busy, do not disturb or appear offline.');
    user.presence.preference = status;
    // Pushes status:update with the new revision (the preference itself only to the user).
    realtime.updatePresence(user.id, true);
    return { ok: true, status, publicStatus: user.presence.status, revision: user.presence.revision };
  });

  return { identity: profileIdentity };
}

module.exports = { register };
