'use strict';
// Posts ("zandfeed"): publishing with media, the feed and profile post listings, a post with its
// replies, reactions, saving, editing, deleting, reports, hiding, muting, and the post media files.
// Shapes follow network/PostUploadHttp.kt, data/PostPublishingRepository.kt, data/PostRepository.kt,
// model/PostDraft.kt, model/PostCard.kt, model/PostFields.kt, model/PostChanges.kt,
// AccountEventCollector.kt, PostActivityCollectors.kt and ProfileActivityOnStartObservers.kt; the
// listing routes follow data/SocialRepository.kt.
//
// HTTP (all need x-session-token):
//   POST   /api/zandfeed                       multipart text, visibility (public|friends), spoiler
//          ("true"|"false"), clientKey, altText, topic?, 0-4 x file -> {post}; the same clientKey
//          again returns the post made the first time
//   GET    /api/zandfeed?tab=public|friends[&before=id][&limit=n]   {posts, nextBefore, hasMore}
//   GET    /api/users/:userId/posts[?before=id][&limit=n]           the same page shape
//   GET    /api/zandfeed/:id[?replyCursor=c]   {post, replies (newest page, <=50), nextReplyCursor}
//   POST   /api/zandfeed/:id/react             {emoji} toggles -> {postId, reactions, myReactions}
//   PUT    /api/zandfeed/:id/save              {enabled} -> {postId, enabled}
//   PATCH  /api/zandfeed/:id                   {text, version} (author) -> {post} with version + 1
//   DELETE /api/zandfeed/:id                   author, or a platform owner/admin -> {ok}
//   POST   /api/zandfeed/:id/report            {reason, details} -> {ok}
//   PUT    /api/zandfeed/:id/hide|mute|thread-mute   {enabled} -> {ok, postId, enabled}
//   POST   /api/zandfeed/:id/replies           {text, clientKey} -> {reply, replyCount}
//   DELETE /api/zandfeed/:id/replies/:replyId  reply author or post author -> {ok, replyCount}
//   GET    /uploads/posts/:name                the media file, for those who may see the post (Range)
//   GET    /__test/post-reports                test only: {reports}
// Who sees a post: its author; everyone for "public"; the author's friends for "friends".
// Pushes, to every user who may see the post: zandfeed:new_post {id, postId, authorId},
// zandfeed:update_post {id, postId, version}, zandfeed:delete_post {postId, id},
// zandfeed:reaction {postId, reactions, myReactions (that user's own)},
// zandfeed:reply {postId, replyCount, replyId}, zandfeed:reply_deleted {postId, replyCount, replyId}.
//
// Records live in store.posts (Map id -> post), shared with the social module: {id, userId, text,
// createdAt, visibility, spoiler, topic, media: [{url, type, name, altText}], reactions: Map emoji
// -> Set userId, savedBy, hiddenBy, threadMutedBy: Set userId, replies: [reply], replyCount,
// version, deletedAt}. A deleted post stays as an empty record with deletedAt, so paging cursors
// that name it keep working and a retried publish learns it was deleted.

const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const { fail } = require('./http');
const { newId } = require('./store');
const { receiveParts, cleanFileName, detectFormat, sendFile } = require('./media');

// model/PostFields.kt, in its order.
const REACTIONS = ['👍', '❤️', '😂', '😮', '🔥', '🎉'];
const TOPICS = new Set(['gaming', 'music', 'art', 'everyday']);
const REPORT_REASONS = new Set(['spam', 'harassment', 'hate', 'sexual', 'violence', 'other']);
const ID = /^[A-Za-z0-9_-]{1,128}$/;
// PostDraft.validate: letters, digits, '-' and '_', 1 to 80.
const CLIENT_KEY = /^[\p{L}\p{Nd}_-]{1,80}$/u;
// A reply's clientKey is SendLedger's UUID.
const REPLY_KEY = /^[A-Za-z0-9._:-]{1,128}$/;
const MAX_MEDIA_BYTES = 175_112_192;
const MAX_FILES = 4;
const MAX_TEXT = 1000;
const MAX_ALT = 300;
const MAX_REPLY = 500;
const MAX_DETAILS = 500;
const REPLY_PAGE = 50;
const POST_PAGE = 20;
const POST_PAGE_MAX = 50;
const TOO_LARGE = 'Choose up to 4 media files, 167 MB total.';

const codePoints = (value) => [...value].length;
const text = (value) => (typeof value === 'string' ? value : '');

function register(router, { store, realtime }) {
  store.posts = store.posts || new Map();
  const posts = store.posts;
  const clientKeys = new Map(); // `${userId}|${clientKey}` -> post id
  const mediaFiles = new Map(); // stored file name -> {postId, path, mime}
  const mutedAuthors = new Map(); // viewer id -> Set of author ids muted in the feed
  const reports = []; // {id, postId, reporterId, reason, details, createdAt}

  const uploadRoot = fs.mkdtempSync(path.join(os.tmpdir(), 'zand-stub-posts-'));
  const postDir = path.join(uploadRoot, 'posts');
  fs.mkdirSync(postDir);
  process.on('exit', () => fs.rmSync(uploadRoot, { recursive: true, force: true }));

  // Friendships belong to the social module, which shares store.areFriends.
  const areFriends = (a, b) => typeof store.areFriends === 'function' && Boolean(store.areFriends(a, b));
  const mutedBy = (viewerId) => mutedAuthors.get(viewerId) || mutedAuthors.set(viewerId, new Set()).get(viewerId);

  // --- who sees what -----------------------------------------------------------------------------

  /** Audience rule alone, whether or not the post is deleted. */
  function allowed(post, viewerId) {
    return post.userId === viewerId || post.visibility === 'public' || areFriends(post.userId, viewerId);
  }

  function canSee(post, viewerId) {
    return Boolean(post) && !post.deletedAt && store.users.has(post.userId) && allowed(post, viewerId);
  }

  /** Every user the post's audience rule admits. */
  function audience(post) {
    return [...store.users.keys()].filter((userId) => allowed(post, userId));
  }

  function pushTo(userIds, event, payload) {
    for (const userId of userIds) {
      realtime.toUser(userId).emit(event, typeof payload === 'function' ? payload(userId) : payload);
    }
  }

  // --- views ---------------------------------------------------------------------------------------

  function reactionState(post, viewerId) {
    const reactions = {};
    const mine = [];
    for (const emoji of REACTIONS) {
      const users = post.reactions.get(emoji);
      if (!users || users.size === 0) continue;
      reactions[emoji] = users.size;
      if (users.has(viewerId)) mine.push(emoji);
    }
    return { reactions, myReactions: mine };
  }

  /** PostCard (model/PostCard.kt), with this viewer's reactions and saved flag. */
  function postView(post, viewerId) {
    const author = store.users.get(post.userId);
    return {
      id: post.id,
      userId: post.userId,
      authorNickname: author ? author.nickname : '',
      authorUsername: author ? author.username : '',
      authorAvatarUrl: author ? author.avatarUrl || null : null,
      text: post.text,
      createdAt: post.createdAt,
      visibility: post.visibility,
      topic: post.topic,
      media: post.media.map((item) => ({ ...item })),
      ...reactionState(post, viewerId),
      replyCount: post.replyCount,
      saved: post.savedBy.has(viewerId),
      spoiler: post.spoiler,
      version: post.version,
    };
  }

  /** A reply as PostActivity and PostRepository.mergeReplies read it. */
  function replyView(reply) {
    const author = store.users.get(reply.userId);
    return {
      id: reply.id,
      postId: reply.postId,
      userId: reply.userId,
      createdAt: reply.createdAt,
      authorNickname: author ? author.nickname : '',
      authorUsername: author ? author.username : '',
      authorAvatarUrl: author ? author.avatarUrl || null : null,
      text: reply.text,
    };
  }

  // --- listings --------------------------------------------------------------------------------

  const newestFirst = (a, b) => b.createdAt - a.createdAt || (a.id < b.id ? 1 : a.id > b.id ? -1 : 0);

  function pageLimit(limit) {
    if (limit === undefined || limit === null || limit === '') return POST_PAGE;
    const value = Number(limit);
    if (!Number.isInteger(value) || value < 1) throw fail(400, 'INVALID_LIMIT', 'The page size is not valid.');
    return Math.min(value, POST_PAGE_MAX);
  }

  /** Newest first; `before` is the id of the last post of the previous page. */
  function page(list, viewerId, { before, limit } = {}) {
    const size = pageLimit(limit);
    let sorted = list.sort(newestFirst);
    if (before) {
      const boundary = typeof before === 'string' && ID.test(before) ? posts.get(before) : null;
      if (!boundary) throw fail(400, 'INVALID_CURSOR', 'The page cursor is not valid.');
      sorted = sorted.filter((post) => newestFirst(boundary, post) < 0);
    }
    const shown = sorted.slice(0, size);
    const hasMore = sorted.length > shown.length;
    return { posts: shown.map((post) => postView(post, viewerId)), nextBefore: hasMore ? shown[shown.length - 1].id : null, hasMore };
  }

  /**
   * The feed for a viewer: "public" holds every public post, "friends" the posts of the viewer's
   * friends and their own. Posts the viewer hid and authors they muted are left out (never their
   * own posts).
   */
  function visiblePosts(viewerId, { audience: tab = 'public', before, limit } = {}) {
    if (tab !== 'public' && tab !== 'friends') throw fail(400, 'INVALID_TAB', 'Unknown feed.');
    const muted = mutedAuthors.get(viewerId);
    const list = [...posts.values()].filter((post) => canSee(post, viewerId) &&
      (post.userId === viewerId || (!post.hiddenBy.has(viewerId) && !(muted && muted.has(post.userId)))) &&
      (tab === 'public' ? post.visibility === 'public' : post.userId === viewerId || areFriends(post.userId, viewerId)));
    return page(list, viewerId, { before, limit });
  }

  /** One user's posts as the viewer may see them; muting an author does not hide them here. */
  function postsBy(userId, viewerId, { before, limit } = {}) {
    const list = [...posts.values()].filter((post) => post.userId === userId && canSee(post, viewerId) &&
      !(post.userId !== viewerId && post.hiddenBy.has(viewerId)));
    return page(list, viewerId, { before, limit });
  }

  router.get('/api/zandfeed', (ctx) => {
    const { user } = ctx.requireSession();
    return visiblePosts(user.id, { audience: ctx.query.get('tab') || 'public', before: ctx.query.get('before'), limit: ctx.query.get('limit') });
  });

  router.get('/api/users/:userId/posts', (ctx) => {
    const { user } = ctx.requireSession();
    if (!ID.test(ctx.params.userId) || !store.users.has(ctx.params.userId)) throw fail(404, 'NOT_FOUND', 'That user was not found.');
    return postsBy(ctx.params.userId, user.id, { before: ctx.query.get('before'), limit: ctx.query.get('limit') });
  });

  // --- publishing ------------------------------------------------------------------------------

  function discard(files) {
    for (const file of files) fs.rm(file.path, { force: true }, () => {});
  }

  router.post('/api/zandfeed', async (ctx) => {
    const { user } = ctx.requireSession();
    const length = Number(ctx.req.headers['content-length']);
    if (Number.isFinite(length) && length > MAX_MEDIA_BYTES + 1024 * 1024) {
      ctx.req.resume();
      throw fail(413, 'FILE_TOO_LARGE', TOO_LARGE);
    }
    const { fields, files } = await receiveParts(ctx.req, {
      dir: postDir,
      files: { file: MAX_FILES },
      maxFileBytes: MAX_MEDIA_BYTES,
      maxTotalBytes: MAX_MEDIA_BYTES,
      tooLarge: TOO_LARGE,
    });
    let draft;
    try {
      draft = checkDraft(fields, files);
    } catch (error) {
      discard(files);
      throw error;
    }
    // The session may have ended during a long upload.
    if (!store.sessionForToken(ctx.token)) {
      discard(files);
      throw fail(401, 'UNAUTHORIZED', 'Please sign in again.');
    }
    // A retry of the same draft (PostPublishingRepository keeps its clientKey) gets the first post.
    const key = `${user.id}|${draft.clientKey}`;
    const existing = posts.get(clientKeys.get(key));
    if (existing) {
      discard(files);
      if (existing.deletedAt) throw fail(410, 'POST_DELETED', 'This post was published and then deleted.');
      return { post: postView(existing, user.id) };
    }
    const post = {
      id: newId(),
      userId: user.id,
      text: draft.text,
      createdAt: Date.now(),
      editedAt: null,
      visibility: draft.visibility,
      spoiler: draft.spoiler,
      topic: draft.topic,
      media: [],
      reactions: new Map(),
      savedBy: new Set(),
      hiddenBy: new Set(),
      threadMutedBy: new Set(),
      replies: [],
      replyKeys: new Map(), // `${userId}|${clientKey}` -> reply id
      replyCount: 0,
      version: 1,
      clientKey: draft.clientKey,
      deletedAt: null,
    };
    files.forEach((file, index) => {
      const format = draft.formats[index];
      const name = `${newId()}.${format.extension}`;
      const stored = path.join(postDir, name);
      fs.renameSync(file.path, stored);
      mediaFiles.set(name, { postId: post.id, path: stored, mime: format.mime });
      post.media.push({ url: `/uploads/posts/${name}`, type: format.type, name: cleanFileName(file.filename, 'media'), altText: draft.altText });
    });
    posts.set(post.id, post);
    clientKeys.set(key, post.id);
    pushTo(audience(post), 'zandfeed:new_post', { id: post.id, postId: post.id, authorId: post.userId, userId: post.userId });
    return { post: postView(post, user.id) };
  }, { raw: true });

  /** The checks of PostDraft.validate, on the parts as PostUploadHttp sends them. */
  function checkDraft(fields, files) {
    const body = text(fields.text).trim();
    if (codePoints(body) > MAX_TEXT) throw fail(400, 'TEXT_TOO_LONG', 'Posts can have up to 1000 characters.');
    const visibility = text(fields.visibility);
    if (visibility !== 'public' && visibility !== 'friends') throw fail(400, 'INVALID_VISIBILITY', 'Choose who can see this post.');
    const spoilerField = fields.spoiler === undefined ? 'false' : fields.spoiler;
    if (spoilerField !== 'true' && spoilerField !== 'false') throw fail(400, 'INVALID_SPOILER', 'The spoiler flag is not valid.');
    const clientKey = text(fields.clientKey);
    if (!CLIENT_KEY.test(clientKey)) throw fail(400, 'INVALID_CLIENT_KEY', 'The publishing attempt id is not valid.');
    const altText = text(fields.altText).trim();
    if (codePoints(altText) > MAX_ALT) throw fail(400, 'ALT_TOO_LONG', 'Media descriptions can have up to 300 characters.');
    const topicField = text(fields.topic);
    if (topicField && !TOPICS.has(topicField)) throw fail(400, 'INVALID_TOPIC', 'Choose a listed topic.');
    if (!body && files.length === 0) throw fail(400, 'EMPTY_POST', 'Write something or add media.');
    const formats = files.map((file) => {
      if (file.size === 0) throw fail(400, 'EMPTY_FILE', 'A media file is empty.');
      const format = detectFormat(file.path, file);
      if (!format) {
        throw fail(415, 'UNSUPPORTED_MEDIA', 'Choose JPEG, PNG, WebP, GIF, MP4, WebM, MOV, MKV, MP3, M4A, WAV, OGG or FLAC media.');
      }
      return format;
    });
    return { text: body, visibility, spoiler: spoilerField === 'true', clientKey, altText, topic: topicField || null, formats };
  }

  // --- one post --------------------------------------------------------------------------------

  function visiblePost(id, viewerId) {
    const post = ID.test(id) ? posts.get(id) : null;
    if (!canSee(post, viewerId)) throw fail(404, 'POST_NOT_FOUND', 'This post is no longer available.');
    return post;
  }

  function enabledFlag(body) {
    if (typeof body.enabled !== 'boolean') throw fail(400, 'INVALID_ENABLED', 'enabled must be true or false.');
    return body.enabled;
  }

  const replyKey = (reply) => `${reply.createdAt}.${reply.id}`;
  const replyOrder = (a, b) => a.createdAt - b.createdAt || (a.id < b.id ? -1 : a.id > b.id ? 1 : 0);

  router.get('/api/zandfeed/:id', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    const cursor = ctx.query.get('replyCursor');
    let older = post.replies;
    if (cursor !== null) {
      const found = /^(\d{1,16})\.([A-Za-z0-9_-]{1,128})$/.exec(cursor);
      if (!found) throw fail(400, 'INVALID_CURSOR', 'The reply cursor is not valid.');
      const boundary = { createdAt: Number(found[1]), id: found[2] };
      older = post.replies.filter((reply) => replyOrder(reply, boundary) < 0);
    }
    // The newest page first; "Load more replies" asks for the page before it.
    const shown = older.slice(-REPLY_PAGE);
    return {
      post: postView(post, user.id),
      replies: shown.map(replyView),
      nextReplyCursor: older.length > shown.length ? replyKey(shown[0]) : null,
    };
  });

  router.post('/api/zandfeed/:id/react', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    const emoji = text(ctx.body.emoji);
    if (!REACTIONS.includes(emoji)) throw fail(400, 'INVALID_REACTION', 'This reaction is not available.');
    const users = post.reactions.get(emoji) || post.reactions.set(emoji, new Set()).get(emoji);
    if (users.has(user.id)) users.delete(user.id);
    else users.add(user.id);
    pushTo(audience(post), 'zandfeed:reaction', (viewerId) => ({ postId: post.id, ...reactionState(post, viewerId) }));
    return { ok: true, postId: post.id, ...reactionState(post, user.id) };
  });

  router.put('/api/zandfeed/:id/save', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    const enabled = enabledFlag(ctx.body);
    if (enabled) post.savedBy.add(user.id);
    else post.savedBy.delete(user.id);
    return { ok: true, postId: post.id, enabled };
  });

  router.patch('/api/zandfeed/:id', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    if (post.userId !== user.id) throw fail(403, 'FORBIDDEN', 'Only the author can edit this post.');
    const version = ctx.body.version;
    if (!Number.isSafeInteger(version) || version < 0) throw fail(400, 'INVALID_VERSION', 'The post version is not valid.');
    if (typeof ctx.body.text !== 'string') throw fail(400, 'INVALID_TEXT', 'Send the post text.');
    const body = ctx.body.text.trim();
    if (codePoints(body) > MAX_TEXT) throw fail(400, 'TEXT_TOO_LONG', 'Posts can have up to 1000 characters.');
    if (!body && post.media.length === 0) throw fail(400, 'EMPTY_POST', 'Enter text or keep the existing media.');
    if (version !== post.version) {
      throw fail(409, 'VERSION_CONFLICT', 'This post changed meanwhile. Reload it before editing.', { post: postView(post, user.id) });
    }
    post.text = body;
    post.version += 1;
    post.editedAt = Date.now();
    pushTo(audience(post), 'zandfeed:update_post', { id: post.id, postId: post.id, version: post.version });
    return { post: postView(post, user.id) };
  });

  router.delete('/api/zandfeed/:id', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    // PostController offers deleting to the author and to platform owners and admins.
    if (post.userId !== user.id && user.role !== 'owner' && user.role !== 'admin') {
      throw fail(403, 'FORBIDDEN', 'Only the author can delete this post.');
    }
    const watchers = audience(post);
    for (const item of post.media) {
      const name = item.url.slice('/uploads/posts/'.length);
      const file = mediaFiles.get(name);
      if (file) fs.rm(file.path, { force: true }, () => {});
      mediaFiles.delete(name);
    }
    post.deletedAt = Date.now();
    post.text = '';
    post.media = [];
    post.replies = [];
    post.replyKeys.clear();
    post.replyCount = 0;
    post.reactions.clear();
    post.savedBy.clear();
    pushTo(watchers, 'zandfeed:delete_post', { postId: post.id, id: post.id });
    return { ok: true, postId: post.id };
  });

  router.post('/api/zandfeed/:id/report', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    if (post.userId === user.id) throw fail(400, 'OWN_POST', 'You cannot report your own post.');
    const reason = text(ctx.body.reason);
    if (!REPORT_REASONS.has(reason)) throw fail(400, 'INVALID_REASON', 'Choose a reason.');
    if (ctx.body.details !== undefined && typeof ctx.body.details !== 'string') throw fail(400, 'INVALID_DETAILS', 'Details must be text.');
    const details = text(ctx.body.details).trim();
    if (codePoints(details) > MAX_DETAILS) throw fail(400, 'DETAILS_TOO_LONG', 'Use up to 500 characters.');
    if (reports.some((report) => report.postId === post.id && report.reporterId === user.id)) {
      throw fail(409, 'ALREADY_REPORTED', 'You already reported this post.');
    }
    reports.push({ id: newId(), postId: post.id, authorId: post.userId, reporterId: user.id, reason, details, createdAt: Date.now() });
    return { ok: true, postId: post.id };
  });

  router.put('/api/zandfeed/:id/hide', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    const enabled = enabledFlag(ctx.body);
    if (post.userId === user.id) throw fail(400, 'OWN_POST', 'You cannot hide your own post.');
    if (enabled) post.hiddenBy.add(user.id);
    else post.hiddenBy.delete(user.id);
    return { ok: true, postId: post.id, enabled };
  });

  router.put('/api/zandfeed/:id/mute', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    const enabled = enabledFlag(ctx.body);
    if (post.userId === user.id) throw fail(400, 'OWN_POST', 'You cannot mute yourself.');
    if (enabled) mutedBy(user.id).add(post.userId);
    else mutedBy(user.id).delete(post.userId);
    return { ok: true, postId: post.id, userId: post.userId, enabled };
  });

  // Muting a thread is remembered per user; this server sends no reply notifications it would
  // silence (zandfeed:reply still goes out, as it carries the reply count).
  router.put('/api/zandfeed/:id/thread-mute', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    const enabled = enabledFlag(ctx.body);
    if (enabled) post.threadMutedBy.add(user.id);
    else post.threadMutedBy.delete(user.id);
    return { ok: true, postId: post.id, enabled };
  });

  // --- replies ---------------------------------------------------------------------------------

  router.post('/api/zandfeed/:id/replies', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    if (typeof ctx.body.text !== 'string') throw fail(400, 'INVALID_TEXT', 'Write a reply.');
    const body = ctx.body.text.trim();
    if (!body || codePoints(body) > MAX_REPLY) throw fail(400, 'INVALID_TEXT', 'Replies can have 1-500 characters.');
    const clientKey = text(ctx.body.clientKey);
    if (!REPLY_KEY.test(clientKey)) throw fail(400, 'INVALID_CLIENT_KEY', 'The reply attempt id is not valid.');
    const key = `${user.id}|${clientKey}`;
    const repeated = post.replies.find((reply) => reply.id === post.replyKeys.get(key));
    if (repeated) return { reply: replyView(repeated), replyCount: post.replyCount };
    const last = post.replies[post.replies.length - 1];
    const reply = {
      id: newId(),
      postId: post.id,
      userId: user.id,
      text: body,
      // Kept after the newest reply, so the order replies were sent in is the order they are read.
      createdAt: Math.max(Date.now(), last ? last.createdAt + 1 : 0),
      clientKey,
    };
    post.replies.push(reply);
    post.replyKeys.set(key, reply.id);
    post.replyCount = post.replies.length;
    pushTo(audience(post), 'zandfeed:reply', { postId: post.id, replyCount: post.replyCount, replyId: reply.id });
    return { reply: replyView(reply), replyCount: post.replyCount };
  });

  router.delete('/api/zandfeed/:id/replies/:replyId', (ctx) => {
    const { user } = ctx.requireSession();
    const post = visiblePost(ctx.params.id, user.id);
    const index = post.replies.findIndex((reply) => reply.id === ctx.params.replyId);
    if (index < 0) throw fail(404, 'REPLY_NOT_FOUND', 'This reply was already removed.');
    const reply = post.replies[index];
    if (reply.userId !== user.id && post.userId !== user.id) {
      throw fail(403, 'FORBIDDEN', 'Only the reply author or the post author can delete this reply.');
    }
    post.replies.splice(index, 1);
    post.replyKeys.delete(`${reply.userId}|${reply.clientKey}`);
    post.replyCount = post.replies.length;
    pushTo(audience(post), 'zandfeed:reply_deleted', { postId: post.id, replyCount: post.replyCount, replyId: reply.id });
    return { ok: true, postId: post.id, replyCount: post.replyCount };
  });

  // --- media files -------------------------------------------------------------------------------

  router.get('/uploads/posts/:name', async (ctx) => {
    const { user } = ctx.requireSession();
    const file = mediaFiles.get(ctx.params.name);
    if (!file || !canSee(posts.get(file.postId), user.id)) throw fail(404, 'NOT_FOUND', 'File not found.');
    await sendFile(ctx, file);
  });

  // --- test only -------------------------------------------------------------------------------

  router.get('/__test/post-reports', () => ({ reports: reports.map((report) => ({ ...report })) }));

  return { visiblePosts, postsBy, postView, canSee };
}

module.exports = { register };
