/*
 * Requests email or phone verification codes from the server, returning either a Task or a result
 * delivered to a callback. Each of the four request and send methods builds a VerifyCodeRequest
 * from the settings with buildVerifyCodeRequest. It then posts it through postVerifyRequest, which
 * maps a successful response to a VerifyCodeResult holding the shortest resend interval and the
 * validity period. The callback variants wrap that same task and forward its outcome to the
 * callback on TaskExecutors.callbackExecutor().
 */
package app.auth;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.agconnect.auth.internal.server.AuthBackend;
import com.huawei.agconnect.auth.internal.server.request.VerifyCodeRequest;
import com.huawei.agconnect.auth.internal.server.response.VerifyCodeResponse;

import core.AppInstance;

import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

import util.AuthUtils;

public class VerifyCodeManager {
    /**
     * Built here from the given instance rather than handed in.
     */
    public AuthBackend backend;

    public VerifyCodeManager(AppInstance instance) {
        this.backend = new AuthBackend(instance);
    }

    public final Task postVerifyRequest(VerifyCodeRequest req) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        // These listeners are added without an executor, unlike the ones in AGConnectAuthImpl that
        // pass TaskExecutors.defaultExecutor().
        this.backend.post(req, VerifyCodeResponse.class).addOnSuccessListener(new OnSuccessListener<VerifyCodeResponse>() {
            @Override
            public void onSuccess(VerifyCodeResponse resp) {
                if (resp.isSuccess()) {
                    // The interval and validity period are copied straight from the response; a
                    // response reporting failure becomes an AGCAuthException instead.
                    taskCompletionSource.setResult(new VerifyCodeResult(resp.getShortestInterval(), resp.getValidityPeriod()));
                } else {
                    taskCompletionSource.setException(new AGCAuthException(resp));
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                taskCompletionSource.setException(e);
            }
        });
        return taskCompletionSource.getTask();
    }

    public Task requestEmailVerifyCode(String email, VerifyCodeSettings settings) {
        VerifyCodeRequest req = this.buildVerifyCodeRequest(email, null, settings);
        return this.postVerifyRequest(req);
    }

    public Task requestPhoneVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings) {
        // Country code and number are combined into one account string and sent as the phone with
        // a null email; the email methods do the reverse.
        String account = AuthUtils.formatPhoneNumber(countryCode, phoneNumber);
        VerifyCodeRequest req = this.buildVerifyCodeRequest(null, account, settings);
        return this.postVerifyRequest(req);
    }

    /**
     * A null callback throws before any request is built or sent. Success passes the interval and
     * validity period to onVerifySuccess, and any failure, server-reported or transport, goes to
     * onVerifyFailure.
     */
    public final void sendVerifyCodeWithCallback(VerifyCodeRequest req, VerifyCodeSettings.OnVerifyCodeCallBack onVerifyCodeCallBack) {
        if (onVerifyCodeCallBack == null) {
            throw new IllegalArgumentException("callback can not be null.");
        } else {
            this.postVerifyRequest(req).addOnSuccessListener(TaskExecutors.callbackExecutor(), new OnSuccessListener<VerifyCodeResult>() {
                @Override
                public void onSuccess(VerifyCodeResult result) {
                    onVerifyCodeCallBack.onVerifySuccess(result.getShortestInterval(), result.getValidityPeriod());
                }
            }).addOnFailureListener(TaskExecutors.callbackExecutor(), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    onVerifyCodeCallBack.onVerifyFailure(e);
                }
            });
        }

    }

    public void sendEmailVerifyCode(String email, VerifyCodeSettings settings, VerifyCodeSettings.OnVerifyCodeCallBack onVerifyCodeCallBack) {
        VerifyCodeRequest req = this.buildVerifyCodeRequest(email, null, settings);
        this.sendVerifyCodeWithCallback(req, onVerifyCodeCallBack);
    }

    public void sendPhoneVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings, VerifyCodeSettings.OnVerifyCodeCallBack onVerifyCodeCallBack) {
        String account = AuthUtils.formatPhoneNumber(countryCode, phoneNumber);
        VerifyCodeRequest req = this.buildVerifyCodeRequest(null, account, settings);
        this.sendVerifyCodeWithCallback(req, onVerifyCodeCallBack);
    }

    public final VerifyCodeRequest buildVerifyCodeRequest(String email, String phone, VerifyCodeSettings settings) {
        // Null settings throw IllegalArgumentException synchronously, so no task is returned and
        // no callback is called.
        if (settings == null) {
            throw new IllegalArgumentException("invalid verifyCodeSettings.");
        } else {
            VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest();
            verifyCodeRequest.setEmail(email);
            verifyCodeRequest.setPhone(phone);
            verifyCodeRequest.setAction(settings.getAction());
            verifyCodeRequest.setLang(settings.getLang());
            // A send interval of 0 is treated as unset, and setSendInterval is not called at all.
            if (settings.getSendInterval() != 0) {
                verifyCodeRequest.setSendInterval(settings.getSendInterval());
            }

            return verifyCodeRequest;
        }
    }
}
