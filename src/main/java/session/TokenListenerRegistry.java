/*
 * A process-wide list of token listeners. notifyListeners calls them in the order they were added,
 * on the caller's thread.
 */
package session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.auth.TokenResultImpl;

import token.TokenListener;

/**
 * The listeners told of each sign-in and sign-out.
 */
public class TokenListenerRegistry {
    private static final TokenListenerRegistry INSTANCE = new TokenListenerRegistry();

    /**
     * Copy-on-write lets listeners be added or removed during a notification. The loop keeps going
     * over the list as it was when it began.
     */
    private final List<TokenListener> listeners = new CopyOnWriteArrayList<>();

    public static TokenListenerRegistry getInstance() {
        return INSTANCE;
    }

    public void addListener(TokenListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TokenListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(TokenResultImpl snapshot) {
        for (TokenListener listener : listeners) {
            listener.onChanged(snapshot);
        }
    }
}
