'use strict';
// Group chats: /api/message-groups/* (list, create, open with paging and search, send, delete,
// read mark, leave), message reactions (/api/message-reactions), and the pushes `group:message`,
// `group:changed` and `message:reactions` to the members' sockets.
//
// Shapes follow the app's parsing code: data/GroupRepository.kt, data/GroupReactionsRepository.kt,
// model/MessageGroup.kt, model/GroupMessage.kt, model/MessageReaction.kt, model/PublicUser.kt,
// AccountEventCollector.kt, OnStartObservers.kt, notifications/MessageNotifier.kt and
// notifications/BackgroundWarmupQueue.kt.
//
// Members of a new group must be the creator's friends. Friendship lives in the social module:
// when it is registered as deps.social with areFriends(userId, otherId), it is asked (see
// `canAdd`); until then any existing user can be added.

const { fail } = require('./http');
const { newId } = require('./store');

const ID_RE = /^[A-Za-z0-9_-]{1,128}$/;
const CLIENT_ID_RE = /^[A-Za-z0-9._:-]{1,80}$/;
const CURSOR_RE = /^([0-9]{1,16}):([A-Za-z0-9_-]{1,128})$/;
// model/MessageReaction.kt choices, in its order.
const REACTIONS = ['❤️', '👍', '😂', '🔥', '🎉', '😮', '😢', '👀'];
const MAX_NAME = 60;
const MIN_OTHERS = 2;
const MAX_MEMBERS = 20;
const MAX_TEXT = 4000;
const MAX_QUERY = 100;
const PAGE_SIZE = 50;
const LIST_LIMIT = 1000;
const KEEP_MESSAGES = 5000;
const MAX_REACTION_IDS = 100;

function text(value) {
  return typeof value === 'string' ? value : '';
}

function validId(value) {
  return typeof value === 'string' && ID_RE.test(value);
}

function register(router, deps) {
  const { store, realtime } = deps;

  const groups = new Map(); // groupId -> group
  const messageIndex = new Map(); // messageId -> {group, message}

  // --- views -------------------------------------------------------------------------------------

  /** PublicUser (model/PublicUser.kt). */
  function publicUser(userId) {
    const user = store.users.get(userId);
    if (!user) return { userId, username: 'member', nickname: 'Member', bio: '', avatarUrl: null, animatedAvatarUrl: null, status: 'offline', activity: null, presenceRevision: 0, onlineOnMobile: false };
    return {
      userId: user.id,
      username: user.username,
      nickname: user.nickname,
      bio: user.bio,
      avatarUrl: null,
      animatedAvatarUrl: null,
      status: user.presence.status,
      activity: user.presence.activity,
      presenceRevision: user.presence.revision,
      onlineOnMobile: user.presence.onlineOnMobile,
    };
  }

  function unreadCount(group, userId) {
    const readAt = group.readAt.get(userId) || 0;
    let count = 0;
    for (let i = group.messages.length - 1; i >= 0; i -= 1) {
      const message = group.messages[i];
      if (message.createdAt <= readAt) break;
      if (message.fromUserId !== userId) count += 1;
    }
    return count;
  }

  /** MessageGroup (model/MessageGroup.kt) as one member sees it. */
  function groupView(group, viewerId) {
    const last = group.messages[group.messages.length - 1];
    return {
      id: group.id,
      ownerId: group.ownerId,
      name: group.name,
      members: group.members.map(publicUser),
      unreadCount: unreadCount(group, viewerId),
      createdAt: group.createdAt,
      lastMessageAt: last ? last.createdAt : null,
    };
  }

  /** GroupMessage (model/GroupMessage.kt). */
  function messageView(group, message) {
    return {
      id: message.id,
      groupId: group.id,
      fromUserId: message.fromUserId,
      user: publicUser(message.fromUserId),
      text: message.text,
      createdAt: message.createdAt,
      clientId: message.clientId,
      deliverySuppressed: false,
    };
  }

  /** [{emoji, count, mine}] in the app's order (model/MessageReaction.kt). */
  function reactionsView(message, viewerId) {
    return REACTIONS.filter((emoji) => message.reactions.has(emoji))
      .map((emoji) => {
        const users = message.reactions.get(emoji);
        return { emoji, count: users.size, mine: users.has(viewerId) };
      });
  }

  // --- lookups -----------------------------------------------------------------------------------

  /** The group, if the user is a member: 404 when it does not exist, 403 when not a member. */
  function memberGroup(groupId, userId) {
    const group = validId(groupId) ? groups.get(groupId) : null;
    if (!group) throw fail(404, 'GROUP_NOT_FOUND', 'This group is no longer available.');
    if (!group.members.includes(userId)) throw fail(403, 'NOT_GROUP_MEMBER', 'You are not a member of this group.');
    return group;
  }

  /** Whether `userId` may put `otherId` in a group: they must be friends (social module). */
  function canAdd(userId, otherId) {
    const social = deps.social;
    if (social && typeof social.areFriends === 'function') return social.areFriends(userId, otherId);
    return true;
  }

  function pushChanged(group, userIds, extra = {}) {
    const payload = { groupId: group.id, ...extra };
    for (const userId of new Set(userIds)) realtime.toUser(userId).emit('group:changed', payload);
  }

  function forgetMessage(message) {
    messageIndex.delete(message.id);
  }

  // --- HTTP: groups ------------------------------------------------------------------------------

  router.get('/api/message-groups', (ctx) => {
    const { user } = ctx.requireSession();
    const mine = [...groups.values()]
      .filter((group) => group.members.includes(user.id))
      .sort((a, b) => b.activeAt - a.activeAt || (a.id < b.id ? -1 : 1))
      .slice(0, LIST_LIMIT);
    return { groups: mine.map((group) => groupView(group, user.id)) };
  });

  router.post('/api/message-groups', (ctx) => {
    const { user } = ctx.requireSession();
    const name = text(ctx.body.name).trim();
    if (name.length < 1 || name.length > MAX_NAME) {
      throw fail(400, 'INVALID_GROUP_NAME', 'Group names can have 1-60 characters.');
    }
    if (!Array.isArray(ctx.body.memberIds)) throw fail(400, 'INVALID_MEMBERS', 'Choose the members of the group.');
    if (ctx.body.memberIds.length > MAX_MEMBERS * 2 || !ctx.body.memberIds.every(validId)) {
      throw fail(400, 'INVALID_MEMBERS', 'Choose the members of the group.');
    }
    const others = [...new Set(ctx.body.memberIds)].filter((id) => id !== user.id);
    if (others.length < MIN_OTHERS || others.length > MAX_MEMBERS - 1) {
      throw fail(400, 'INVALID_MEMBERS', 'Choose 2-19 friends for the group.');
    }
    for (const id of others) {
      if (!store.users.has(id)) throw fail(404, 'USER_NOT_FOUND', 'One of the chosen people is no longer available.');
      if (!canAdd(user.id, id)) throw fail(403, 'NOT_FRIENDS', 'You can only add friends to a group.');
    }
    const now = Date.now();
    const group = {
      id: newId(),
      name,
      ownerId: user.id,
      members: [user.id, ...others],
      createdAt: now,
      activeAt: now,
      messages: [],
      readAt: new Map(),
    };
    groups.set(group.id, group);
    pushChanged(group, group.members, { reason: 'created' });
    return { ok: true, group: groupView(group, user.id) };
  });

  router.get('/api/message-groups/:groupId', (ctx) => {
    const { user } = ctx.requireSession();
    const group = memberGroup(ctx.params.groupId, user.id);
    const query = text(ctx.query.get('q') || '').trim().slice(0, MAX_QUERY).toLowerCase();
    const before = ctx.query.get('before');
    let limit = null;
    if (before !== null && before !== '') {
      const found = CURSOR_RE.exec(before);
      if (!found) throw fail(400, 'INVALID_CURSOR', 'This list changed. Refresh it.');
      limit = { at: Number(found[1]), id: found[2] };
    }
    const older = (message) => !limit || message.createdAt < limit.at || (message.createdAt === limit.at && message.id < limit.id);
    const matching = group.messages.filter((message) => older(message) &&
      (!query || message.text.toLowerCase().includes(query)));
    const page = matching.slice(-PAGE_SIZE);
    const hasMore = matching.length > page.length;
    const oldest = page[0];
    return {
      group: groupView(group, user.id),
      messages: page.map((message) => messageView(group, message)),
      hasMore,
      nextBefore: hasMore && oldest ? `${oldest.createdAt}:${oldest.id}` : null,
    };
  });

  router.post('/api/message-groups/:groupId/messages', (ctx) => {
    const { user } = ctx.requireSession();
    const group = memberGroup(ctx.params.groupId, user.id);
    const body = text(ctx.body.text).trim();
    if (!body || body.length > MAX_TEXT) throw fail(400, 'INVALID_MESSAGE', 'Messages can have 1-4000 characters.');
    let clientId = null;
    if (ctx.body.clientId !== undefined && ctx.body.clientId !== null) {
      if (typeof ctx.body.clientId !== 'string' || !CLIENT_ID_RE.test(ctx.body.clientId)) {
        throw fail(400, 'INVALID_CLIENT_ID', 'Invalid message id.');
      }
      clientId = ctx.body.clientId;
      // A retried send (same clientId) gets the stored message back instead of a copy.
      const repeated = group.messages.find((message) => message.fromUserId === user.id && message.clientId === clientId);
      if (repeated) {
        if (repeated.text !== body) throw fail(409, 'CLIENT_ID_REUSED', 'This message id was used for another message.');
        return { ok: true, message: messageView(group, repeated) };
      }
    }
    const last = group.messages[group.messages.length - 1];
    // Times increase strictly within a group, so (createdAt, id) order is the sending order.
    const createdAt = Math.max(Date.now(), last ? last.createdAt + 1 : 0);
    const message = { id: newId(), fromUserId: user.id, text: body, createdAt, clientId, reactions: new Map() };
    group.messages.push(message);
    messageIndex.set(message.id, { group, message });
    while (group.messages.length > KEEP_MESSAGES) forgetMessage(group.messages.shift());
    group.activeAt = createdAt;
    // Sending marks the group read for the sender.
    group.readAt.set(user.id, createdAt);
    const view = messageView(group, message);
    const payload = { ...view, groupName: group.name };
    for (const memberId of group.members) realtime.toUser(memberId).emit('group:message', payload);
    return { ok: true, message: view };
  });

  router.delete('/api/message-groups/:groupId/messages/:messageId', (ctx) => {
    const { user } = ctx.requireSession();
    const group = memberGroup(ctx.params.groupId, user.id);
    const index = validId(ctx.params.messageId) ? group.messages.findIndex((message) => message.id === ctx.params.messageId) : -1;
    if (index < 0) throw fail(404, 'MESSAGE_NOT_FOUND', 'This message was already removed.');
    const message = group.messages[index];
    if (message.fromUserId !== user.id) throw fail(403, 'FORBIDDEN', 'Only the sender can delete this message.');
    group.messages.splice(index, 1);
    forgetMessage(message);
    // The app has no message-deleted push for groups; `group:changed` makes open screens reload.
    pushChanged(group, group.members, { reason: 'message_deleted', messageId: message.id });
    return { ok: true, messageId: message.id };
  });

  router.post('/api/message-groups/:groupId/read', (ctx) => {
    const { user } = ctx.requireSession();
    const group = memberGroup(ctx.params.groupId, user.id);
    const readAt = ctx.body.readAt;
    if (!Number.isSafeInteger(readAt) || readAt < 0) throw fail(400, 'INVALID_READ_AT', 'readAt must be a time in milliseconds.');
    const last = group.messages[group.messages.length - 1];
    // Never later than the newest message, and never moves back.
    const mark = Math.min(readAt, last ? last.createdAt : 0);
    if (mark > (group.readAt.get(user.id) || 0)) group.readAt.set(user.id, mark);
    return { ok: true, readAt: group.readAt.get(user.id) || 0, unreadCount: unreadCount(group, user.id) };
  });

  router.post('/api/message-groups/:groupId/leave', (ctx) => {
    const { user } = ctx.requireSession();
    const group = memberGroup(ctx.params.groupId, user.id);
    const before = [...group.members];
    group.members = group.members.filter((id) => id !== user.id);
    group.readAt.delete(user.id);
    if (group.members.length === 0) {
      for (const message of group.messages) forgetMessage(message);
      groups.delete(group.id);
    } else if (group.ownerId === user.id) {
      // The longest-standing member takes over.
      group.ownerId = group.members[0];
    }
    pushChanged(group, before, { reason: 'left', userId: user.id });
    return { ok: true, groupId: group.id };
  });

  // --- HTTP: reactions -----------------------------------------------------------------------------

  /** The group message with this id, if the user is a member of its group. */
  function visibleMessage(messageId, userId) {
    const found = validId(messageId) ? messageIndex.get(messageId) : null;
    if (!found || !groups.has(found.group.id) || !found.group.members.includes(userId)) return null;
    return found;
  }

  router.get('/api/message-reactions', (ctx) => {
    const { user } = ctx.requireSession();
    const raw = ctx.query.get('ids') || '';
    const ids = raw ? raw.split(',') : [];
    if (ids.length > MAX_REACTION_IDS || !ids.every(validId)) {
      throw fail(400, 'INVALID_IDS', 'Ask for 1-100 message ids.');
    }
    // Only messages the user can see are answered; others are left out.
    const reactions = {};
    for (const id of new Set(ids)) {
      const found = visibleMessage(id, user.id);
      if (found) reactions[id] = reactionsView(found.message, user.id);
    }
    return { reactions };
  });

  router.post('/api/message-reactions/:messageId', (ctx) => {
    const { user } = ctx.requireSession();
    const found = visibleMessage(ctx.params.messageId, user.id);
    if (!found) throw fail(404, 'MESSAGE_NOT_FOUND', 'This message is no longer available.');
    const emoji = ctx.body.emoji;
    if (!REACTIONS.includes(emoji)) throw fail(400, 'INVALID_REACTION', 'This reaction is not available.');
    const { group, message } = found;
    // A toggle: adds the user's reaction, or takes it away.
    const users = message.reactions.get(emoji) || new Set();
    if (users.has(user.id)) users.delete(user.id);
    else users.add(user.id);
    if (users.size) message.reactions.set(emoji, users);
    else message.reactions.delete(emoji);
    for (const memberId of group.members) {
      realtime.toUser(memberId).emit('message:reactions', {
        messageId: message.id,
        groupId: group.id,
        reactions: reactionsView(message, memberId),
      });
    }
    return { ok: true, messageId: message.id, reactions: reactionsView(message, user.id) };
  });

}

module.exports = { register };
