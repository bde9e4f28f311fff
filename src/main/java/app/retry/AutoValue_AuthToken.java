package app.retry;

/**
 * The AuthToken that AuthToken.builder() builds.
 */
final class AutoValue_AuthToken extends AuthToken {
    private final AuthStatus status;
    private final String token;
    private final long expiresInMillis;

    private AutoValue_AuthToken(AuthStatus status, String token, long expiresInMillis) {
        this.status = status;
        this.token = token;
        this.expiresInMillis = expiresInMillis;
    }

    @Override
    public AuthStatus status() {
        return status;
    }

    @Override
    public String token() {
        return token;
    }

    @Override
    public long expiresInMillis() {
        return expiresInMillis;
    }

    static final class Builder extends AuthToken.AuthTokenBuilder {
        private AuthStatus status;
        private String token;
        private long expiresInMillis;

        @Override
        public AuthToken.AuthTokenBuilder setStatus(AuthStatus status) {
            this.status = status;
            return this;
        }

        @Override
        public AuthToken.AuthTokenBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        @Override
        public AuthToken.AuthTokenBuilder setExpiresInMillis(long expiresInMillis) {
            this.expiresInMillis = expiresInMillis;
            return this;
        }

        @Override
        public AuthToken build() {
            if (status == null || token == null) {
                throw new IllegalStateException("Missing status or token");
            }
            return new AutoValue_AuthToken(status, token, expiresInMillis);
        }
    }
}
