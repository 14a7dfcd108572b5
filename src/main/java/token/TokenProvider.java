package token;

import tasks.Task;

/**
 * The signed-in user's tokens, found on an AppInstance.
 */
public interface TokenProvider {
    Task getTokens();

    Task getTokens(boolean forceReload);
}
