package e9;

import tasks.Task;
import token.AuthToken;

/**
 * Client credentials provider: the token that identifies the app itself to the services.
 */
public interface b_2 {
    Task<AuthToken> getTokens();
}
