/*
 * Immutable, validated session data whose constructor rejects malformed values with
 * IllegalArgumentException and whose toString never prints them.
 */
package ir.alrelix.mobile.data;

public final class SessionRecord {
    public final String token;
    public final String userId;
    public final String username;

    public SessionRecord(String token, String userId, String username) {
        if (token == null || !token.matches("[A-Za-z0-9._~+/=-]{1,2048}")) {
            throw new IllegalArgumentException("Invalid session token");
        }
        if (userId == null || userId.isEmpty() || userId.length() > 128) {
            throw new IllegalArgumentException("Invalid account identity");
        }
        // The limit counts code points, so a username of 32 emoji passes even though its char
        // length is 64.
        if (username == null || username.trim().isEmpty()
            || username.codePointCount(0, username.length()) > 32) {
            throw new IllegalArgumentException("Invalid username");
        }
        this.token = token;
        this.userId = userId;
        this.username = username;
    }

    @Override
    public String toString() {
        return "SessionRecord(redacted)";
    }
}
