/*
 * Tracks sign-in state and guards server responses with tickets. Each begin method, restore and
 * signOut increments a generation counter, and a result method applies a response only when its
 * ticket still carries the current generation. Callers start an operation, send the request, then
 * pass the ticket, HTTP status and body to validation or login, and stale responses return false
 * and change nothing.
 */
package ir.alrelix.mobile.data;

import org.json.JSONObject;

/** Authentication state machine for native sessions. */
public final class SessionState {
    public enum Status { SIGNED_OUT, CHECKING, SIGNED_IN, UNREACHABLE, CHALLENGE }

    private static final int VALIDATE = 1;
    private static final int LOGIN = 2;
    private static final int CHALLENGE = 3;

    private Status status = Status.SIGNED_OUT;
    private SessionRecord record;
    private String challengeId = "";
    private long challengeExpiresAt;
    /**
     * Example: beginLogin yields ticket 4; a second beginLogin moves the counter to 5, so the
     * response for ticket 4 is refused.
     */
    private long generation;

    public synchronized Status status() { return status; }
    public synchronized SessionRecord record() { return record; }
    public synchronized String challengeId() { return challengeId; }
    public synchronized long challengeExpiresAt() { return challengeExpiresAt; }

    public synchronized void restore(SessionRecord stored) {
        generation++;
        record = stored;
        challengeId = "";
        status = stored == null ? Status.SIGNED_OUT : Status.CHECKING;
    }

    public synchronized Ticket beginValidation() {
        generation++;
        // With no record the ticket carries an empty token, and validation later refuses it
        // because it requires a record.
        status = record == null ? Status.SIGNED_OUT : Status.CHECKING;
        return new Ticket(generation, record == null ? "" : record.token, VALIDATE);
    }

    public synchronized Ticket beginLogin() {
        generation++;
        record = null;
        challengeId = "";
        status = Status.CHECKING;
        return new Ticket(generation, "", LOGIN);
    }

    public synchronized Ticket beginChallengeVerification() {
        if (status != Status.CHALLENGE || challengeId.isEmpty()) {
            throw new IllegalStateException("No sign-in challenge");
        }
        // challengeId is kept, so a failed verification returns to CHALLENGE in login rather than
        // signing out.
        generation++;
        return new Ticket(generation, "", CHALLENGE);
    }

    public synchronized boolean isCurrent(Ticket ticket) { return current(ticket); }

    public synchronized boolean validation(Ticket ticket, int statusCode, JSONObject body) {
        // A validation result counts only if the stored token is still the one that was sent.
        if (!current(ticket) || ticket.operation != VALIDATE
            || record == null || !record.token.equals(ticket.token)) return false;
        if (statusCode == 401 || statusCode == 403) {
            signOut();
        } else if (statusCode == 200 && body != null) {
            // The user fields may be nested under "user" or sit at the top level. Missing or
            // non-string fields mean the answer is unusable, not that the session is bad.
            JSONObject user = body.optJSONObject("user");
            if (user == null) user = body;
            Object identity = user.opt("userId");
            Object displayName = user.opt("username");
            if (!(identity instanceof String) || !(displayName instanceof String)
                || user.optString("userId").isEmpty()
                || user.optString("username").trim().isEmpty()) {
                status = Status.UNREACHABLE;
                return true;
            }
            // A different account behind the same token clears the session instead of adopting it.
            if (!record.userId.equals(user.optString("userId"))) {
                signOut();
                return true;
            }
            try {
                // Rebuilding through SessionRecord revalidates the server's username; if it fails
                // the check, the old record stays and status becomes UNREACHABLE.
                record = new SessionRecord(record.token, user.getString("userId"),
                    user.getString("username"));
                status = Status.SIGNED_IN;
            } catch (Exception error) {
                status = Status.UNREACHABLE;
            }
        } else {
            status = Status.UNREACHABLE;
        }
        return true;
    }

    public synchronized boolean login(Ticket ticket, int statusCode, JSONObject body) {
        // Both login and challenge tickets are accepted here.
        if (!current(ticket) || ticket.operation == VALIDATE) return false;
        if (statusCode == 202 && body != null && body.optBoolean("twoFactorRequired")) {
            String id = body.optString("challengeId");
            long expiry = body.optLong("expiresAt");
            // A challenge needs an id of 1 to 256 characters and a positive expiry, otherwise it
            // is treated as unreachable.
            if (id.isEmpty() || id.length() > 256 || expiry <= 0) {
                status = Status.UNREACHABLE;
                return true;
            }
            challengeId = id;
            challengeExpiresAt = expiry;
            status = Status.CHALLENGE;
            return true;
        }
        if (statusCode == 200 && body != null) {
            try {
                record = new SessionRecord(body.getString("token"),
                    body.getString("userId"), body.getString("username"));
                challengeId = "";
                status = Status.SIGNED_IN;
            } catch (Exception error) {
                status = Status.UNREACHABLE;
            }
            return true;
        }
        if (challengeId.isEmpty()) {
            // Status 0, 429 and any 5xx are marked UNREACHABLE; any other failure, such as 401,
            // gives SIGNED_OUT.
            status = statusCode == 0 || statusCode >= 500 || statusCode == 429
                ? Status.UNREACHABLE : Status.SIGNED_OUT;
        } else {
            status = Status.CHALLENGE;
        }
        return true;
    }

    public synchronized void signOut() {
        generation++;
        record = null;
        challengeId = "";
        challengeExpiresAt = 0;
        status = Status.SIGNED_OUT;
    }

    private boolean current(Ticket ticket) {
        return ticket != null && ticket.generation == generation;
    }

    public static final class Ticket {
        final long generation;
        final String token;
        final int operation;

        Ticket(long generation, String token, int operation) {
            this.generation = generation;
            this.token = token;
            this.operation = operation;
        }
    }
}
