/*
 * Signs users up by email or phone, signs them in with a credential, a provider login or
 * anonymously, and also handles sign-out, deletion, password reset and verify-code requests, using
 * a shared AuthBackend and UserStore. Most async operations create a TaskCompletionSource and post
 * a request through the backend. The success listener then turns the response's isSuccess flag
 * into either a stored user with a result or an AGCAuthException, and transport failures are
 * passed through unchanged. The UserStore holds the current user: sign-in and sign-up write it
 * with SIGNED_IN, sign-out and deletion clear it with SIGNED_OUT, and getCurrentUser reads it.
 * Argument checks either throw synchronously or fail the returned task before any request is sent.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.huawei.agconnect.api.AGConnectApi;
import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.EmailUser;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.agconnect.auth.api.AuthApi;
import com.huawei.agconnect.auth.api.AuthLoginListener;
import com.huawei.agconnect.auth.internal.server.AuthBackend;
import com.huawei.agconnect.auth.internal.server.request.AnonymousSignInRequest;
import com.huawei.agconnect.auth.internal.server.request.BaseSignInRequest;
import com.huawei.agconnect.auth.internal.server.request.CreateUserRequest;
import com.huawei.agconnect.auth.internal.server.request.DeleteUserRequest;
import com.huawei.agconnect.auth.internal.server.request.ResetPasswordRequest;
import com.huawei.agconnect.auth.internal.server.request.RevokeTokensRequest;
import com.huawei.agconnect.auth.internal.server.request.SignInRequest;
import com.huawei.agconnect.auth.internal.server.response.AnonymousSignInResponse;
import com.huawei.agconnect.auth.internal.server.response.CreateUserResponse;
import com.huawei.agconnect.auth.internal.server.response.DeleteUserResponse;
import com.huawei.agconnect.auth.internal.server.response.ResetPasswordResponse;
import com.huawei.agconnect.auth.internal.server.response.RevokeTokensResponse;
import com.huawei.agconnect.auth.internal.server.response.SignInResponse;
import com.huawei.agconnect.auth.internal.user.AGConnectDefaultUser;
import com.huawei.agconnect.common.api.AAID;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;

import java.util.ArrayList;
import java.util.List;

import core.AppInstance;

import credential.PhoneUserCredential;
import credential.ProviderCredential;

import session.AaidSettings;
import session.TokenListenerRegistry;
import session.UserStore;

import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

import token.TokenListener;

import util.AuthUtils;

public class AGConnectAuthImpl extends AGConnectAuth {
    /**
     * Both the backend and the store are built from this instance, and it is also passed into the
     * sign-in, anonymous sign-in and create-user requests.
     */
    public final AppInstance instance;
    /**
     * Holds the current user; every method here that reads or changes the signed-in user goes
     * through it, directly or via getCurrentUser.
     */
    public final UserStore userStore;
    public final AuthBackend backend;
    /**
     * Builds its own AuthBackend from the same instance, so verify-code requests do not go through
     * the backend field above.
     */
    public final VerifyCodeManager verifyCodeManager;

    public AGConnectAuthImpl(Context context, AppInstance instance) {
        this.instance = instance;
        this.userStore = new UserStore(instance);
        this.backend = new AuthBackend(instance);
        this.verifyCodeManager = new VerifyCodeManager(instance);
    }

    /**
     * Shared by both resetPassword overloads once their argument checks pass; provider goes
     * straight into the request, 12 from the email overload and 11 from the phone one. The request
     * constructor takes verifyCode before password, the reverse of this method's parameter order.
     */
    public final Task requestPasswordReset(String account, String password, String verifyCode, int provider) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        ResetPasswordRequest request = new ResetPasswordRequest(account, verifyCode, password, provider);
        this.backend.post(request, ResetPasswordResponse.class).addOnSuccessListener(TaskExecutors.defaultExecutor(), new OnSuccessListener<ResetPasswordResponse>() {
            @Override
            public void onSuccess(ResetPasswordResponse passwordResetResponse) {
                if (passwordResetResponse.isSuccess()) {
                    // The flag is raised and written back through updateUser only when someone is
                    // signed in and getPasswordSetted() returns 0, so a stored user whose value is
                    // nonzero is not rewritten. The reset itself succeeds whether or not anyone is
                    // signed in.
                    if (AGConnectAuthImpl.this.getCurrentUser() != null && AGConnectAuthImpl.this.getCurrentUser().getPasswordSetted() == 0) {
                        AGConnectDefaultUser currentUser = (AGConnectDefaultUser) AGConnectAuthImpl.this.getCurrentUser();
                        currentUser.setPasswordSetted(true);
                        AGConnectAuthImpl.this.userStore.updateUser(currentUser);
                    }
                    // The task carries no value; callers only check whether it succeeded.
                    taskCompletionSource.setResult(null);
                } else {
                    // A response that arrived but reports failure becomes an AGCAuthException
                    // built from that response, unlike the transport failure below, which is
                    // passed through as is.
                    taskCompletionSource.setException(new AGCAuthException(passwordResetResponse));
                }
            }
        }).addOnFailureListener(TaskExecutors.defaultExecutor(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                taskCompletionSource.setException(e);
            }
        });
        return taskCompletionSource.getTask();
    }

    @Override
    public void addTokenListener(TokenListener listener) {
        // Listeners go to the shared TokenListenerRegistry singleton, not to any field of this
        // object; removeTokenListener undoes this through the same registry.
        TokenListenerRegistry.getInstance().addListener(listener);
    }

    public UserStore getUserStore() {
        return this.userStore;
    }

    @Override
    public Task createUser(EmailUser emailUser) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        // A null argument throws synchronously instead of failing the task, so the caller gets no
        // task at all.
        if (emailUser == null) {
            throw new IllegalArgumentException("emailUser null");
        } else {
            // A result of zero is treated as valid; any other value fails the task before a
            // request is sent, with that value used both as the error code and to look up the
            // message.
            int verifyValue = emailUser.verifyEmailUser(false);
            if (verifyValue != 0) {
                taskCompletionSource.setException(new AGCAuthException(AGCAuthException.getMsgByCode(verifyValue), verifyValue));
            } else {
                // The phone slot is null here; the phone overload passes null for email instead.
                CreateUserRequest request = new CreateUserRequest(this.instance,
                        emailUser.getEmail(), null, emailUser.getPassword(), emailUser.getVerifyCode());
                this.backend.post(request, CreateUserResponse.class).addOnSuccessListener(TaskExecutors.defaultExecutor(), new OnSuccessListener<CreateUserResponse>() {
                    @Override
                    public void onSuccess(CreateUserResponse signUpResponse) {
                        if (signUpResponse.isSuccess()) {
                            // The new user combines the response's user info, tokens and providers
                            // with the email the caller gave, under provider id 12, the same value
                            // the email reset passes.
                            AGConnectDefaultUser user = new AGConnectDefaultUser.Builder().setUserInfo(signUpResponse.getUserInfo())
                                    .setEmail(emailUser.getEmail()).setAccessToken(signUpResponse.getAccessToken())
                                    .setRefreshToken(signUpResponse.getRefreshToken()).setProviderId(12).setProviders(signUpResponse.getProviders()).build();
                            // The user is stored before the result is set, so the SignInResultImpl
                            // holds the user read back from the store, and task listeners already
                            // see it as current.
                            AGConnectAuthImpl.this.userStore.setUser(user, TokenSnapshot.State.SIGNED_IN);
                            taskCompletionSource.setResult(new SignInResultImpl(AGConnectAuthImpl.this.getCurrentUser()));
                        } else {
                            taskCompletionSource.setException(new AGCAuthException(signUpResponse));
                        }

                    }
                }).addOnFailureListener(TaskExecutors.defaultExecutor(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskCompletionSource.setException(e);
                    }
                });
            }

            return taskCompletionSource.getTask();
        }
    }

    /**
     * Only PhoneUserCredential and ProviderCredential are accepted; any other type throws
     * IllegalArgumentException synchronously, out of signIn, before any request is made. The
     * caller supplies the completion source, and this method reports only through it.
     */
    public final void signInInternal(AGConnectAuthCredential credential, TaskCompletionSource taskCompletionSource) {
        BaseSignInRequest request = new SignInRequest(this.instance);
        if (credential instanceof PhoneUserCredential) {
            PhoneUserCredential phoneUserAuthCredential = (PhoneUserCredential) credential;
            phoneUserAuthCredential.applyToRequest(request);
            // The auto-create choice is sent as 1 or 0.
            request.setAutoCreateUser(phoneUserAuthCredential.isAutoCreateUser() ? 1 : 0);
        } else {
            if (!(credential instanceof ProviderCredential)) {
                throw new IllegalArgumentException("credential type error");
            }

            ((ProviderCredential) credential).prepareRequest(request);
        }

        this.backend.post(request, SignInResponse.class).addOnSuccessListener(TaskExecutors.defaultExecutor(), new OnSuccessListener<SignInResponse>() {
            @Override
            public void onSuccess(SignInResponse result) {
                if (result.isSuccess()) {
                    // The stored user is derived from both the response and the original
                    // credential.
                    AGConnectDefaultUser user = AGConnectDefaultUser.fromSignIn(result, credential);
                    AGConnectAuthImpl.this.userStore.setUser(user, TokenSnapshot.State.SIGNED_IN);
                    taskCompletionSource.setResult(new SignInResultImpl(AGConnectAuthImpl.this.getCurrentUser()));
                } else {
                    taskCompletionSource.setException(new AGCAuthException(result));
                }

            }
        }).addOnFailureListener(TaskExecutors.defaultExecutor(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                taskCompletionSource.setException(e);
            }
        });
    }

    @Override
    public Task deleteUser() {
        return this.deleteUserRemote();
    }

    /**
     * Sends provider 0 with the device AAID as the token; on success, it stores an anonymous user
     * with the returned uid and tokens and provider id 0, without user info.
     */
    public final void signInAnonymouslyRemote(TaskCompletionSource taskCompletionSource) {
        BaseSignInRequest request = new AnonymousSignInRequest(this.instance);
        request.setProvider(0);
        request.setToken(AAID.INSTANCE.getId());
        this.backend.post(request, AnonymousSignInResponse.class).addOnSuccessListener(TaskExecutors.defaultExecutor(), new OnSuccessListener<AnonymousSignInResponse>() {
            @Override
            public void onSuccess(AnonymousSignInResponse resp) {
                if (resp.isSuccess()) {
                    AGConnectDefaultUser user = new AGConnectDefaultUser.Builder().setAnonymous(true).setUid(resp.getUid())
                            .setAccessToken(resp.getAccessToken()).setRefreshToken(resp.getRefreshToken()).setProviderId(0).build();
                    AGConnectAuthImpl.this.userStore.setUser(user, TokenSnapshot.State.SIGNED_IN);
                    taskCompletionSource.setResult(new SignInResultImpl(AGConnectAuthImpl.this.getCurrentUser()));
                } else {
                    taskCompletionSource.setException(new AGCAuthException(resp));
                }

            }
        }).addOnFailureListener(TaskExecutors.defaultExecutor(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                taskCompletionSource.setException(e);
            }
        });
    }

    /**
     * The returned task is not observed, so a revocation failure is not reported and signOut does
     * not wait for it. Does nothing when no user is signed in; signOut calls this before clearing
     * the store because the tokens are read from the current user.
     */
    public final void revokeTokens() {
        if (this.userStore.getCurrentUser() != null) {
            RevokeTokensRequest request = new RevokeTokensRequest();
            request.setBodyAccessToken(this.userStore.getCurrentUser().getAccessToken());
            request.setRefreshToken(this.userStore.getCurrentUser().getRefreshToken());
            this.backend.post(request, RevokeTokensResponse.class);
        }

    }

    /**
     * With no current user the task fails at once with code 2. On success the store is cleared
     * before the result is set, so a listener no longer sees the deleted user.
     */
    public final Task deleteUserRemote() {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        if (this.userStore.getCurrentUser() != null) {
            DeleteUserRequest request = new DeleteUserRequest();
            // Only the access token goes into the delete request.
            request.setAccessToken(this.userStore.getCurrentUser().getAccessToken());
            this.backend.post(request, DeleteUserResponse.class).addOnSuccessListener(TaskExecutors.defaultExecutor(), new OnSuccessListener<DeleteUserResponse>() {
                @Override
                public void onSuccess(DeleteUserResponse deleteResponse) {
                    if (deleteResponse.isSuccess()) {
                        AGConnectAuthImpl.this.userStore.setUser(null, TokenSnapshot.State.SIGNED_OUT);
                        taskCompletionSource.setResult(null);
                    } else {
                        taskCompletionSource.setException(new AGCAuthException(deleteResponse));
                    }

                }
            }).addOnFailureListener(TaskExecutors.defaultExecutor(), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    taskCompletionSource.setException(e);
                }
            });
        } else {
            taskCompletionSource.setException(new AGCAuthException(AGCAuthException.getMsgByCode(2), 2));
        }

        return taskCompletionSource.getTask();
    }

    @Override
    public AGConnectUser getCurrentUser() {
        return this.userStore.getCurrentUser();
    }

    @Override
    public String getIdentifier() {
        return this.instance.getIdentifier();
    }

    @Override
    public List getSupportedAuthList() {
        // Asks the component registry for every AuthApi registration and collects each resolved
        // service's providerId. Names that resolve to null are skipped, so the list can be shorter
        // than the names, and an empty name list gives an empty result.
        List<String> names = AGConnectApi.getInstance().getComponents(AuthApi.class);
        ArrayList<Integer> supportedAuthList = new ArrayList<>();

        for (String name : names) {
            AuthApi authService = AGConnectApi.getInstance().getObject(AuthApi.class, name);
            if (authService != null) {
                supportedAuthList.add(authService.providerId());
            }
        }

        return supportedAuthList;
    }

    @Override
    public boolean isAutoCollectionAAID() {
        return AaidSettings.getInstance().isAutoCollection();
    }

    @Override
    public void removeTokenListener(TokenListener listener) {
        TokenListenerRegistry.getInstance().removeListener(listener);
    }

    @Override
    public Task requestVerifyCode(String email, VerifyCodeSettings settings) {
        return this.verifyCodeManager.requestEmailVerifyCode(email, settings);
    }

    @Override
    public Task resetPassword(String account, String password, String verifyCode) {
        // Checks run in the order account, password, code, and the first empty one fails the task
        // with its own code; TextUtils.isEmpty treats null and "" alike. For example, an empty
        // account together with an empty code fails with 203817223 only.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        if (TextUtils.isEmpty(account)) {
            taskCompletionSource.setException(new AGCAuthException("email can not be null or empty", 203817223));
            return taskCompletionSource.getTask();
        } else if (TextUtils.isEmpty(password)) {
            taskCompletionSource.setException(new AGCAuthException("newPassword can not be null or empty", 203818068));
            return taskCompletionSource.getTask();
        } else if (TextUtils.isEmpty(verifyCode)) {
            taskCompletionSource.setException(new AGCAuthException("verify code can not be null or empty", 6));
            return taskCompletionSource.getTask();
        } else {
            return this.requestPasswordReset(account, password, verifyCode, 12);
        }
    }

    @Override
    public void setAutoCollectionAAID(boolean autoCollection) {
        AaidSettings.getInstance().setAutoCollection(autoCollection);
    }

    @Override
    public Task signIn(Activity activity, int mode) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        AuthApi authService = AuthUtils.getAuthApi(mode);
        if (authService == null) {
            taskCompletionSource.setException(new AGCAuthException("this login mode not supported", 101));
        } else {
            AuthLoginListener loginListener = new AuthLoginListener() {
                @Override
                public void loginSuccess(AGConnectAuthCredential credential) {
                    // Any current user is signed out first, an anonymous one included, so
                    // signIn(credential) cannot reject with code 5; signing out also revokes
                    // tokens and calls logout on every registered provider.
                    if (AGConnectAuthImpl.this.getCurrentUser() != null) {
                        AGConnectAuthImpl.this.signOut();
                    }

                    AGConnectAuthImpl.this.signIn(credential).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            // The outer task mirrors the inner one's result or exception.
                            if (task.isSuccessful()) {
                                taskCompletionSource.setResult(task.getResult());
                            } else {
                                taskCompletionSource.setException(task.getException());
                            }

                        }
                    });
                }

                @Override
                public void loginFailure(Exception e) {
                    taskCompletionSource.setException(e);
                }

                @Override
                public void loginCancel() {
                    taskCompletionSource.setException(new AGCAuthException("login cancel by user", 100));
                }
            };
            authService.login(activity, this.instance, loginListener);
        }

        return taskCompletionSource.getTask();
    }

    @Override
    public Task signInAnonymously() {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        if (this.getCurrentUser() != null) {
            if (this.getCurrentUser().isAnonymous()) {
                taskCompletionSource.setResult(new SignInResultImpl(this.getCurrentUser()));
            } else {
                taskCompletionSource.setException(new AGCAuthException("already sign in a user", 5));
            }
        } else {
            this.signInAnonymouslyRemote(taskCompletionSource);
        }

        return taskCompletionSource.getTask();
    }

    @Override
    public void signOut() {
        if (this.getCurrentUser() != null) {
            this.revokeTokens();
            this.userStore.setUser(null, TokenSnapshot.State.SIGNED_OUT);
        }

        // The provider logout loop runs even when nobody was signed in, and covers every
        // registered AuthApi, not only the one used to sign in.
        List<String> names = AGConnectApi.getInstance().getComponents(AuthApi.class);

        for (String name : names) {
            AuthApi service = AGConnectApi.getInstance().getObject(AuthApi.class, name);
            if (service != null) {
                service.logout();
            }
        }

    }

    @Override
    public Task createUser(PhoneUser phoneUser) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        if (phoneUser == null) {
            throw new IllegalArgumentException("phoneUser null");
        } else {
            int verifyValue = phoneUser.verifyPhoneUser(false);
            if (verifyValue != 0) {
                taskCompletionSource.setException(new AGCAuthException(AGCAuthException.getMsgByCode(verifyValue), verifyValue));
            } else {
                String phone = phoneUser.getPhone();
                CreateUserRequest request = new CreateUserRequest(this.instance,
                        null, phone, phoneUser.getPassword(), phoneUser.getVerifyCode());
                this.backend.post(request, CreateUserResponse.class).addOnSuccessListener(TaskExecutors.defaultExecutor(), new OnSuccessListener<CreateUserResponse>() {
                    @Override
                    public void onSuccess(CreateUserResponse signUpResponse) {
                        if (signUpResponse.isSuccess()) {
                            AGConnectDefaultUser defaultUser = new AGConnectDefaultUser.Builder().setUserInfo(signUpResponse.getUserInfo())
                                    .setPhone(phone).setAccessToken(signUpResponse.getAccessToken())
                                    .setRefreshToken(signUpResponse.getRefreshToken()).setProviderId(11).setProviders(signUpResponse.getProviders()).build();
                            AGConnectAuthImpl.this.userStore.setUser(defaultUser, TokenSnapshot.State.SIGNED_IN);
                            taskCompletionSource.setResult(new SignInResultImpl(AGConnectAuthImpl.this.getCurrentUser()));
                        } else {
                            taskCompletionSource.setException(new AGCAuthException(signUpResponse));
                        }

                    }
                }).addOnFailureListener(TaskExecutors.defaultExecutor(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskCompletionSource.setException(e);
                    }
                });
            }

            return taskCompletionSource.getTask();
        }
    }

    @Override
    public Task requestVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings) {
        return this.verifyCodeManager.requestPhoneVerifyCode(countryCode, phoneNumber, settings);
    }

    @Override
    public Task resetPassword(String countryCode, String phoneNumber, String newPassword, String verifyCode) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String account = AuthUtils.formatPhoneNumber(countryCode, phoneNumber);
        if (TextUtils.isEmpty(newPassword)) {
            taskCompletionSource.setException(new AGCAuthException("newPassword can not be null or empty", 203818068));
            return taskCompletionSource.getTask();
        } else if (TextUtils.isEmpty(verifyCode)) {
            taskCompletionSource.setException(new AGCAuthException("verify code can not be null or empty", 7));
            return taskCompletionSource.getTask();
        } else {
            return this.requestPasswordReset(account, newPassword, verifyCode, 11);
        }
    }

    @Override
    public Task signIn(AGConnectAuthCredential credential) {
        if (credential == null) {
            throw new IllegalArgumentException("credential null");
        } else {
            TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
            if (this.getCurrentUser() != null && !this.getCurrentUser().isAnonymous()) {
                taskCompletionSource.setException(new AGCAuthException("already sign in a user", 5));
            } else {
                this.signInInternal(credential, taskCompletionSource);
            }

            return taskCompletionSource.getTask();
        }
    }
}
