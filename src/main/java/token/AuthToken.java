package token;

/**
 * A token with the time it stays valid.
 */
public interface AuthToken {
    String getTokenString();

    long getExpiration();
}
