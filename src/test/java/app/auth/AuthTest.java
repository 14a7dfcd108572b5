/*
 * Exercises the auth service end to end under Robolectric: verification codes, account creation,
 * the sign-in modes, sign-out, deletion, password reset, token listeners and the token providers
 * an AppInstance serves. Each test gets the default auth instance through auth() and builds
 * accounts on the fly. Codes are read back from the backend's per-account outbox rather than
 * delivered anywhere. await drives the main looper so callbacks posted to the main thread run on
 * the test thread. Accounts and registered AuthApis outlive a single test, so names come from
 * fresh() and every registration is undone before its test ends.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.huawei.agconnect.api.AGConnectApi;
import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.EmailUser;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.TokenResult;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.agconnect.auth.api.AuthApi;
import com.huawei.agconnect.auth.api.ProviderAuthApi;
import com.huawei.agconnect.auth.internal.server.AuthBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import core.AppInstance;
import core.RoutePolicy;

import credential.PhoneUserCredential;
import credential.ProviderCredential;

import tasks.Task;

import token.ClientCredentialsProvider;
import token.TokenListener;
import token.TokenProvider;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Register-or-login settings. a1 shows that with the 0 passed here the backend reports a
     * shortest interval of "30", while an explicit 60 is echoed back as "60".
     */
    static final VerifyCodeSettings SETTINGS = new VerifyCodeSettings(VerifyCodeSettings.ACTION_REGISTER_LOGIN, "en", 0);
    /**
     * Shared by every test and bumped on each use, so fresh() values and a9's provider mode stay
     * distinct within a run.
     */
    static int serial;

    /**
     * Re-initializes the default AppInstance with the Robolectric application, because
     * AGConnectAuth.getInstance resolves through it.
     */
    static AGConnectAuth auth() {
        AppInstance.initialize(RuntimeEnvironment.getApplication());
        return AGConnectAuth.getInstance();
    }

    /**
     * Example: nanoTime 123456789012 gives 123456789012 % 100000000 = 56789012, and with serial 3
     * the result is "567890123". It is used both as a phone number and as an email local part.
     */
    static String fresh() {
        return System.nanoTime() % 100000000 + "" + serial++;
    }

    /** Waits for the task (running main-thread callbacks), and gives its result or fails. */
    static <T> T await(Task<T> task) {
        // Background work completes on its own thread, but callbacks posted to the main looper
        // only run when the test idles it, so the loop keeps idling until the task is done or 5
        // seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // isSuccessful needs the task to be complete, so a task still open at the deadline fails
        // here as well, with a null exception in the message.
        assertTrue("task failed: " + task.getException(), task.isSuccessful());
        return task.getResult();
    }

    /**
     * Does not wait: it only suits calls whose task is already complete on return. The cast throws
     * ClassCastException for any other exception type, which is why a9 checks its provider failure
     * without this helper.
     */
    static int failCode(Task task) {
        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
        return ((AGCAuthException) task.getException()).getCode();
    }

    /**
     * The outbox keeps every code sent to an account in order, so the last entry is the newest
     * one. It throws IndexOutOfBoundsException if nothing was sent.
     */
    static String lastCode(String account) {
        List<String> codes = AuthBackend.outbox(account);
        return codes.get(codes.size() - 1);
    }

    /**
     * The outbox key matches AuthUtils.formatPhoneNumber: "+86" loses its "+" and leading zeros to
     * become "86", so the number is filed under "+86-<number>".
     */
    static String phoneCode(AGConnectAuth auth, String number) {
        await(auth.requestVerifyCode("+86", number, SETTINGS));
        return lastCode("+86-" + number);
    }

    /**
     * createUser signs the new account in, so the returned user becomes the current user. A null
     * password leaves getPasswordSetted at 0.
     */
    static AGConnectUser createPhoneUser(AGConnectAuth auth, String number, String password) {
        SignInResult result = (SignInResult) await(auth.createUser(new PhoneUser("+86", number, password,
                phoneCode(auth, number))));
        return result.getUser();
    }

    /**
     * reload true fetches a new token, which a6 shows differs from the cached one; false returns
     * the cached token.
     */
    static String token(AGConnectUser user, boolean reload) {
        return await(user.getToken(reload)).getToken();
    }

    @Test
    public void a1VerificationCodesGoToTheOutbox() {
        AGConnectAuth auth = auth();
        String email = fresh() + "@example.com";
        VerifyCodeResult result = (VerifyCodeResult) await(auth.requestVerifyCode(email,
                new VerifyCodeSettings(VerifyCodeSettings.ACTION_REGISTER_LOGIN, "en", 60)));
        assertEquals("60", result.getShortestInterval());
        assertEquals("300", result.getValidityPeriod());
        assertEquals(1, AuthBackend.outbox(email).size());

        String number = fresh();
        // "0086" normalizes the same way as "+86", so the code lands under the "+86-" key.
        result = (VerifyCodeResult) await(auth.requestVerifyCode("0086", number, SETTINGS));
        assertEquals("30", result.getShortestInterval());
        assertEquals(1, AuthBackend.outbox("+86-" + number).size());

        AtomicReference<String> heard = new AtomicReference<>();
        VerifyCodeSettings.OnVerifyCodeCallBack callBack = new VerifyCodeSettings.OnVerifyCodeCallBack() {
            @Override
            public void onVerifySuccess(String shortestInterval, String validityPeriod) {
                heard.set(shortestInterval + "/" + validityPeriod);
            }

            @Override
            public void onVerifyFailure(Exception e) {
                heard.set("failed " + ((AGCAuthException) e).getCode());
            }
        };
        VerifyCodeManager manager = ((AGConnectAuthImpl) auth).verifyCodeManager;
        manager.sendEmailVerifyCode(email, SETTINGS, callBack);
        // The manager posts its callback to the main thread, so the looper must be idled before
        // the callback's effect can be asserted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30/300", heard.get());
        // The second email request appends to the outbox, it does not replace the first code.
        assertEquals(2, AuthBackend.outbox(email).size());
        // An empty phone number is reported through onVerifyFailure with MISSING_ARGUMENT and
        // throws nothing.
        manager.sendPhoneVerifyCode("+86", "", SETTINGS, callBack);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed " + AuthBackend.MISSING_ARGUMENT, heard.get());
    }

    @Test
    public void a1NullSettingsAndCallbackThrow() {
        AGConnectAuth auth = auth();
        assertThrows(IllegalArgumentException.class, () -> auth.requestVerifyCode("a@example.com", null));
        assertThrows(IllegalArgumentException.class, () -> auth.requestVerifyCode("+86", "1", null));
        VerifyCodeManager manager = ((AGConnectAuthImpl) auth).verifyCodeManager;
        assertThrows(IllegalArgumentException.class, () -> manager.sendEmailVerifyCode("a@example.com", SETTINGS, null));
    }

    @Test
    public void a2CreateEmailUser() {
        AGConnectAuth auth = auth();
        String email = fresh() + "@example.com";
        await(auth.requestVerifyCode(email, SETTINGS));
        SignInResult result = (SignInResult) await(auth.createUser(new EmailUser(email, "secret1", lastCode(email))));
        AGConnectUser user = result.getUser();
        assertSame(auth.getCurrentUser(), user);
        assertNotNull(user.getUid());
        assertEquals(email, user.getEmail());
        // A user created with a password reports 1, while a3 shows a user created without one
        // reports 0.
        assertEquals(1, user.getPasswordSetted());
        assertFalse(user.isAnonymous());
        assertNotNull(token(user, false));
    }

    @Test
    public void a2a3CreateUserFailures() {
        AGConnectAuth auth = auth();
        String email = fresh() + "@example.com";
        await(auth.requestVerifyCode(email, SETTINGS));
        // An empty verify code fails with 6, a null email with 203817223, an empty phone number
        // with 8 and a null code with 7.
        assertEquals(6, failCode(auth.createUser(new EmailUser(email, "p", ""))));
        assertEquals(203817223, failCode(auth.createUser(new EmailUser(null, "p", "1"))));
        assertEquals(AuthBackend.WRONG_VERIFY_CODE, failCode(auth.createUser(new EmailUser(email, "p", "x"))));
        assertEquals(8, failCode(auth.createUser(new PhoneUser("+86", "", "p", "1"))));
        assertEquals(7, failCode(auth.createUser(new PhoneUser("+86", "1", "p", null))));
        assertEquals(AuthBackend.WRONG_VERIFY_CODE, failCode(auth.createUser(new PhoneUser("+86", fresh(), "p", "x"))));
        // A null user throws rather than returning a failed task.
        assertThrows(IllegalArgumentException.class, () -> auth.createUser((EmailUser) null));
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void a3CreatePhoneUser() {
        AGConnectAuth auth = auth();
        String number = fresh();
        AGConnectUser user = createPhoneUser(auth, number, null);
        assertSame(auth.getCurrentUser(), user);
        assertNotNull(user.getUid());
        assertEquals("+86-" + number, user.getPhone());
        assertEquals(0, user.getPasswordSetted());
        assertNotNull(token(user, false));
    }

    @Test
    public void a4PhoneSignIn() {
        AGConnectAuth auth = auth();
        String number = fresh();
        String uid = createPhoneUser(auth, number, "pw").getUid();
        // createPhoneUser left this account signed in, and signing in again while a user is
        // current fails with 5.
        assertEquals(5, failCode(auth.signIn(new PhoneUserCredential("+86", number, "pw", null, false))));
        auth.signOut();

        SignInResult result = (SignInResult) await(auth.signIn(new PhoneUserCredential("+86", number, "pw", null, false)));
        assertEquals(uid, result.getUser().getUid());
        assertSame(auth.getCurrentUser(), result.getUser());
        auth.signOut();
        // A password of null with a verify code signs in by code and reaches the same uid as the
        // password sign-in.
        result = (SignInResult) await(auth.signIn(new PhoneUserCredential("+86", number, null, phoneCode(auth, number), false)));
        assertEquals(uid, result.getUser().getUid());
        auth.signOut();

        String other = fresh();
        // With the final flag true, an unregistered number gets a new account, whereas
        // a4SignInFailures shows false gives ACCOUNT_NOT_FOUND.
        result = (SignInResult) await(auth.signIn(new PhoneUserCredential("+86", other, null, phoneCode(auth, other), true)));
        assertEquals("+86-" + other, result.getUser().getPhone());
        assertNotEquals(uid, result.getUser().getUid());
    }

    @Test
    public void a4SignInFailures() {
        AGConnectAuth auth = auth();
        String number = fresh();
        createPhoneUser(auth, number, "pw");
        auth.signOut();
        assertEquals(AuthBackend.WRONG_PASSWORD, failCode(auth.signIn(new PhoneUserCredential("+86", number, "bad", null, false))));
        String other = fresh();
        assertEquals(AuthBackend.ACCOUNT_NOT_FOUND,
                failCode(auth.signIn(new PhoneUserCredential("+86", other, null, phoneCode(auth, other), false))));
        // A credential whose provider has no sign-in path throws IllegalArgumentException
        // synchronously.
        assertThrows(IllegalArgumentException.class, () -> auth.signIn(new AGConnectAuthCredential() {
            @Override
            public int getProvider() {
                return 11;
            }
        }));
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void a5SignInAnonymously() {
        AGConnectAuth auth = auth();
        AGConnectUser user = ((SignInResult) await(auth.signInAnonymously())).getUser();
        assertTrue(user.isAnonymous());
        assertNotNull(user.getUid());
        assertNotNull(token(user, false));
        // Signing in anonymously again while anonymous returns the same user object, not a new
        // account.
        assertSame(user, ((SignInResult) await(auth.signInAnonymously())).getUser());
        auth.signOut();
        assertNotEquals(user.getUid(), ((SignInResult) await(auth.signInAnonymously())).getUser().getUid());
        auth.signOut();
        createPhoneUser(auth, fresh(), null);
        // Once a non-anonymous user is current, anonymous sign-in fails with 5.
        assertEquals(5, failCode(auth.signInAnonymously()));
    }

    @Test
    public void a6SignOut() {
        AGConnectAuth auth = auth();
        // A provider id taken from a fresh string's hash, so it does not match the ids that a9 and
        // a10 register.
        ProviderAuthApi api = new ProviderAuthApi(fresh().hashCode());
        AGConnectApi.getInstance().register(AuthApi.class, "a6", api);
        AGConnectUser user = createPhoneUser(auth, fresh(), null);
        String before = token(user, false);
        // A forced reload issues a new token, which shows the user really had one before sign-out.
        assertNotEquals(before, token(user, true));
        auth.signOut();
        // Unregistered before the assertions so a failure cannot leave the api registered, since
        // a10 expects an empty supported list.
        AGConnectApi.getInstance().unregister(AuthApi.class, "a6");
        assertNull(auth.getCurrentUser());
        // The signed-out user's token can no longer be refreshed.
        assertEquals(AuthBackend.INVALID_TOKEN, failCode(user.getToken(true)));
        // signOut also logged out the registered provider api.
        assertTrue(api.loggedOut);
    }

    @Test
    public void a7DeleteUser() {
        AGConnectAuth auth = auth();
        // Deleting with nobody signed in fails with 2, both before any account exists and after
        // the deletion.
        assertEquals(2, failCode(auth.deleteUser()));
        String number = fresh();
        AGConnectUser user = createPhoneUser(auth, number, "pw");
        // A successful deletion completes with null and clears the current user.
        assertNull(await(auth.deleteUser()));
        assertNull(auth.getCurrentUser());
        assertEquals(AuthBackend.INVALID_TOKEN, failCode(user.getToken(true)));
        assertEquals(AuthBackend.ACCOUNT_NOT_FOUND, failCode(auth.signIn(new PhoneUserCredential("+86", number, "pw", null, false))));
        assertEquals(2, failCode(auth.deleteUser()));
    }

    @Test
    public void a8ResetPassword() {
        AGConnectAuth auth = auth();
        String number = fresh();
        createPhoneUser(auth, number, "old");
        auth.signOut();
        // The reset happens while signed out, identified only by number and code.
        assertNull(await(auth.resetPassword("+86", number, "new", phoneCode(auth, number))));
        assertEquals(AuthBackend.WRONG_PASSWORD, failCode(auth.signIn(new PhoneUserCredential("+86", number, "old", null, false))));
        await(auth.signIn(new PhoneUserCredential("+86", number, "new", null, false)));
        auth.signOut();

        String email = fresh() + "@example.com";
        await(auth.requestVerifyCode(email, SETTINGS));
        AGConnectUser user = ((SignInResult) await(auth.createUser(new EmailUser(email, null, lastCode(email))))).getUser();
        assertEquals(0, user.getPasswordSetted());
        // A fresh code is requested so that lastCode after the wrong-code attempt returns this
        // code.
        await(auth.requestVerifyCode(email, SETTINGS));
        assertEquals(AuthBackend.WRONG_VERIFY_CODE, failCode(auth.resetPassword(email, "new", "x")));
        assertNull(await(auth.resetPassword(email, "new", lastCode(email))));
        // The reset applies to the signed-in user, whose flag goes from 0 to 1.
        assertEquals(1, auth.getCurrentUser().getPasswordSetted());
    }

    @Test
    public void a8ResetPasswordFailures() {
        AGConnectAuth auth = auth();
        // The cases fail as follows: an empty account 203817223, a null or empty new password
        // 203818068, an empty code 6, a null code 7, and an unknown number ACCOUNT_NOT_FOUND. All
        // of them are checked without waiting.
        assertEquals(203817223, failCode(auth.resetPassword("", "new", "1")));
        assertEquals(203818068, failCode(auth.resetPassword("a@example.com", null, "1")));
        assertEquals(6, failCode(auth.resetPassword("a@example.com", "new", "")));
        assertEquals(203818068, failCode(auth.resetPassword("+86", "1", "", "1")));
        assertEquals(7, failCode(auth.resetPassword("+86", "1", "new", null)));
        assertEquals(AuthBackend.ACCOUNT_NOT_FOUND, failCode(auth.resetPassword("+86", fresh(), "new", "1")));
    }

    @Test
    public void a9ProviderSignIn() {
        AGConnectAuth auth = auth();
        // A mode above 1000 plus the serial keeps this provider id apart from the small ids
        // registered in a10.
        int mode = 1000 + serial++;
        ProviderAuthApi api = new ProviderAuthApi(mode);
        api.account = "user" + fresh();
        AGConnectApi.getInstance().register(AuthApi.class, "a9", api);
        AGConnectUser phoneUser = createPhoneUser(auth, fresh(), null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Signing in through a provider replaces the phone user that is still signed in, whereas a
        // credential sign-in in that state fails with 5.
        AGConnectUser user = ((SignInResult) await(auth.signIn(activity, mode))).getUser();
        assertSame(auth.getCurrentUser(), user);
        assertNotEquals(phoneUser.getUid(), user.getUid());
        auth.signOut();
        // A ProviderCredential carrying the provider's account reaches the same uid without an
        // activity.
        SignInResult again = (SignInResult) await(auth.signIn(new ProviderCredential(mode, api.account)));
        assertEquals(user.getUid(), again.getUser().getUid());
        auth.signOut();

        // No registered api serves mode + 1, which fails with 101; a provider that cancels fails
        // with 100.
        assertEquals(101, failCode(auth.signIn(activity, mode + 1)));
        api.cancel = true;
        assertEquals(100, failCode(auth.signIn(activity, mode)));
        api.cancel = false;
        api.failure = new IllegalStateException("provider down");
        // A provider failure is passed through as the same exception object, and is already set
        // when signIn returns.
        assertSame(api.failure, auth.signIn(activity, mode).getException());
        AGConnectApi.getInstance().unregister(AuthApi.class, "a9");
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void a10CurrentUserIdentifierSupportedListAndAaid() {
        AGConnectAuth auth = auth();
        assertNull(auth.getCurrentUser());
        assertSame(createPhoneUser(auth, fresh(), null), auth.getCurrentUser());
        // The identifier is the package name plus the instance's region, which is CN for the
        // default instance and DE for a route policy built for DE.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "/CN", auth.getIdentifier());
        AppInstance other = new AppInstance(RuntimeEnvironment.getApplication(), RoutePolicy.forRegion("DE"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "/DE", AGConnectAuth.getInstance(other).getIdentifier());
        // Each AppInstance gets one auth object, and it keeps its own current user apart from the
        // default one.
        assertSame(AGConnectAuth.getInstance(other), AGConnectAuth.getInstance(other));
        assertNull(AGConnectAuth.getInstance(other).getCurrentUser());

        assertTrue(auth.getSupportedAuthList().isEmpty());
        AGConnectApi.getInstance().register(AuthApi.class, "one", new ProviderAuthApi(7));
        AGConnectApi.getInstance().register(AuthApi.class, "two", new ProviderAuthApi(8));
        // The supported list is the provider ids of the registered AuthApis; it is compared as a
        // set because its order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(7, 8)), new HashSet<>(auth.getSupportedAuthList()));
        AGConnectApi.getInstance().unregister(AuthApi.class, "one");
        AGConnectApi.getInstance().unregister(AuthApi.class, "two");
        assertTrue(auth.getSupportedAuthList().isEmpty());

        auth.setAutoCollectionAAID(false);
        assertFalse(auth.isAutoCollectionAAID());
        auth.setAutoCollectionAAID(true);
        assertTrue(auth.isAutoCollectionAAID());
    }

    @Test
    public void a11TokenListenersHearSignInAndSignOut() {
        AGConnectAuth auth = auth();
        List<String> heard = new ArrayList<>();
        TokenListener listener = snapshot -> heard.add(snapshot.state + " " + snapshot.getToken());
        auth.addTokenListener(listener);
        AGConnectUser user = ((SignInResult) await(auth.signInAnonymously())).getUser();
        String token = token(user, false);
        auth.signOut();
        auth.removeTokenListener(listener);
        await(auth.signInAnonymously());
        auth.signOut();
        assertEquals(Arrays.asList("SIGNED_IN " + token, "SIGNED_OUT null"), heard);
    }

    @Test
    public void a12TokenProviderOfTheInstance() {
        AGConnectAuth auth = auth();
        TokenProvider provider = AppInstance.getInstance().getService(TokenProvider.class);
        // With nobody signed in, the instance's TokenProvider completes with null rather than
        // failing.
        assertNull(await(provider.getTokens()));
        AGConnectUser user = ((SignInResult) await(auth.signInAnonymously())).getUser();
        String first = ((TokenResult) await(provider.getTokens())).getToken();
        assertEquals(token(user, false), first);
        String fresh = ((TokenResult) await(provider.getTokens(true))).getToken();
        assertNotEquals(first, fresh);
        // The provider's forced reload also updates the token the user holds, so both read one
        // shared cache.
        assertEquals(fresh, token(user, false));
        // With zero-second tokens a token expires as soon as it is issued, so the non-forced call
        // below has to fetch a new one. The field is static, so finally restores it for later
        // tests.
        AuthBackend.accessTokenSeconds = 0;
        try {
            String expired = token(user, true);
            assertNotEquals(expired, token(user, false));
        } finally {
            AuthBackend.accessTokenSeconds = 3600;
        }
        // The ClientCredentialsProvider service returns a client token even though it is unrelated
        // to the signed-in user.
        assertNotNull(await(AppInstance.getInstance().getService(ClientCredentialsProvider.class).getTokens()).getTokenString());
    }
}
