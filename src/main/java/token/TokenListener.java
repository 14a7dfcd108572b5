package token;

import app.auth.TokenResultImpl;

/**
 * Hears each sign-in and sign-out: the snapshot's state and the user's access token (null when
 * signed out).
 */
public interface TokenListener {
    void onChanged(TokenResultImpl snapshot);
}
