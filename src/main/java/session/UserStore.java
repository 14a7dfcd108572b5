package session;

import com.huawei.agconnect.auth.internal.user.AGConnectDefaultUser;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;

import app.auth.TokenResultImpl;

import core.AppInstance;

/**
 * Keeps an AppInstance's current user; a new user or none is told to the token listeners.
 */
public class UserStore {
    private volatile AGConnectDefaultUser user;

    public UserStore(AppInstance instance) {
    }

    public AGConnectDefaultUser getCurrentUser() {
        return user;
    }

    public void setUser(AGConnectDefaultUser user, TokenSnapshot.State state) {
        this.user = user;
        TokenListenerRegistry.getInstance().notifyListeners(new TokenResultImpl(state, user == null ? null : user.getAccessToken()));
    }

    /**
     * Keeps a changed user without telling the listeners.
     */
    public void updateUser(AGConnectDefaultUser user) {
        this.user = user;
    }
}
