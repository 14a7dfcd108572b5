/*
 * Exposes the current user's token as a task, looking up the AGConnectAuth for the same app
 * instance on every call. With nobody signed in, the task succeeds with a null result rather than
 * failing. Otherwise it waits on the user's getToken and rewraps the result in a TokenResultImpl.
 */
package app.auth;

import android.content.Context;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.TokenResult;

import core.AppInstance;

import tasks.OnCompleteListener;
import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

import token.TokenProvider;

public class TokenProviderImpl implements TokenProvider {
    public final AppInstance instance;

    public TokenProviderImpl(Context context, AppInstance instance) {
        this.instance = instance;
    }

    @Override
    public Task getTokens() {
        // Passes false, so a reload is not forced.
        return this.getTokens(false);
    }

    @Override
    public Task getTokens(boolean forceReload) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        AGConnectAuth auth = AGConnectAuth.getInstance(this.instance);
        if (auth.getCurrentUser() == null) {
            taskCompletionSource.setResult(null);
        } else {
            auth.getCurrentUser().getToken(forceReload).addOnCompleteListener(TaskExecutors.defaultExecutor(), new OnCompleteListener<TokenResult>() {
                @Override
                public void onComplete(Task<TokenResult> taskResult) {
                    if (taskResult.isSuccessful()) {
                        TokenResult tokenResult = taskResult.getResult();
                        // Only the expire period and the token string are carried over; timestamp
                        // and lastRefresh are set to 0.
                        taskCompletionSource.setResult(new TokenResultImpl(tokenResult.getExpirePeriod(), 0L, 0L, tokenResult.getToken()));
                    } else {
                        taskCompletionSource.setException(taskResult.getException());
                    }

                }
            });
        }

        return taskCompletionSource.getTask();
    }
}
