/*
 * Value type holding an auth token's status, its token text and its expiry in milliseconds,
 * created through an abstract builder that AutoValue_AuthToken implements.
 */
package app.retry;

/**
 * Stores an auth token with its status and expiry.
 */
public abstract class AuthToken {

    public enum AuthStatus {
        OK,
        BAD_CONFIG,
        AUTH_ERROR,
    }

    public abstract AuthStatus status();
    public abstract String token();
    public abstract long expiresInMillis();

    public static AuthTokenBuilder builder() {
        // Presets the expiry to 0, so callers need to set only the status and the token.
        return new AutoValue_AuthToken.Builder()
                .setExpiresInMillis(0);
    }

    public abstract static class AuthTokenBuilder {

        public abstract AuthTokenBuilder setStatus(AuthStatus status);

        public abstract AuthTokenBuilder setToken(String token);

        public abstract AuthTokenBuilder setExpiresInMillis(long expiresInMillis);

        public abstract AuthToken build();
    }
}
