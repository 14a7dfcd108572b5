/*
 * Supplies the app's client token from the auth backend and reuses the last one until it expires.
 * getTokens answers from the cached token while it is still valid. Otherwise it posts a client
 * token request built from the app's options and completes its own task from the response.
 */
package token;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.internal.server.AuthBackend;
import com.huawei.agconnect.auth.internal.server.request.ClientTokenRequest;
import com.huawei.agconnect.auth.internal.server.response.TokenResponse;

import app.auth.TokenResultImpl;

import core.AppInstance;

import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

/**
 * The client token of the app's client id, from the auth service; kept until it expires.
 */
public class ClientTokenProvider implements ClientCredentialsProvider {
    private final AppInstance instance;
    /**
     * Written only after a successful response, and volatile so a token cached on the response
     * thread is visible to later callers.
     */
    private volatile TokenResultImpl token;

    public ClientTokenProvider(AppInstance instance) {
        this.instance = instance;
    }

    @Override
    public Task<AuthToken> getTokens() {
        TaskCompletionSource<AuthToken> source = new TaskCompletionSource<>();
        TokenResultImpl current = token;
        // expirePeriod is in seconds and timestamp in milliseconds: timestamp 1,000,000 with
        // expirePeriod 3600 stays valid until 4,600,000. A failed refresh leaves the expired token
        // in place.
        if (current != null && System.currentTimeMillis() < current.timestamp + current.expirePeriod * 1000) {
            source.setResult(current);
            return source.getTask();
        }
        ClientTokenRequest request = new ClientTokenRequest(instance.getOptions().getString("client/client_id"),
                instance.getOptions().getString("client/client_secret"));
        new AuthBackend(instance).post(request, TokenResponse.class).addOnCompleteListener(TaskExecutors.defaultExecutor(), task -> {
            // A transport failure passes its exception through unchanged; a response that arrives
            // but reports failure becomes an AGCAuthException built from that response.
            if (!task.isSuccessful()) {
                source.setException(task.getException());
            } else if (!task.getResult().isSuccess()) {
                source.setException(new AGCAuthException(task.getResult()));
            } else {
                // Cached before the task completes, so a listener on the returned task that calls
                // getTokens again hits the cache.
                token = task.getResult().getAccessToken();
                source.setResult(token);
            }
        });
        return source.getTask();
    }
}
