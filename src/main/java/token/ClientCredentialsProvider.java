package token;

import tasks.Task;

/**
 * Client credentials provider: the token that identifies the app itself to the services.
 */
public interface ClientCredentialsProvider {
    Task<AuthToken> getTokens();
}
