/*
 * Holds one token for both the SDK's TokenResult view and the app's AuthToken view; each
 * interface's getters read the same fields.
 */
package app.auth;

import com.huawei.agconnect.auth.TokenResult;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;

import token.AuthToken;

public class TokenResultImpl implements TokenResult, AuthToken {
    public long timestamp;
    public long expirePeriod;
    public long lastRefresh;
    public String token;
    public TokenSnapshot.State state;

    public TokenResultImpl(long expirePeriod, long timestamp, long lastRefresh, String tokenString) {
        this.expirePeriod = expirePeriod;
        this.timestamp = timestamp;
        this.lastRefresh = lastRefresh;
        this.token = tokenString;
    }

    /**
     * All three times are zero, and state is set only by this constructor; the four-argument one
     * leaves it null.
     */
    public TokenResultImpl(TokenSnapshot.State state, String token) {
        this(0L, 0L, 0L, token);
        this.state = state;
    }

    @Override
    public long getExpiration() {
        // Returns the stored period, not an absolute time, exactly as getExpirePeriod does.
        return this.expirePeriod;
    }

    @Override
    public long getExpirePeriod() {
        return this.expirePeriod;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public String getTokenString() {
        return this.token;
    }
}
