/*
 * An abstract auth API with one AGConnectAuthImpl per AppInstance. The static getInstance methods
 * create that instance lazily from the AppInstance's context and cache it, so repeated calls for
 * the same AppInstance return the same object. Operations that reach the service return Task
 * objects that complete later, and the user, token listeners and settings are read and changed
 * through the same instance.
 */
package com.huawei.agconnect.auth;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.auth.AGConnectAuthImpl;

import core.AppInstance;

import tasks.Task;

import token.TokenListener;

/**
 * The auth entry point of an AppInstance: one AGConnectAuthImpl per instance.
 */
public abstract class AGConnectAuth {
    /**
     * Entries are never removed here, so each AppInstance keeps its auth object for the life of
     * the process.
     */
    private static final Map<AppInstance, AGConnectAuthImpl> INSTANCES = new ConcurrentHashMap<>();

    /**
     * The auth of the default AppInstance.
     */
    public static AGConnectAuth getInstance() {
        // Needs the default AppInstance to exist, so AppInstance.initialize must have run first.
        return getInstance(AppInstance.getInstance());
    }

    public static AGConnectAuth getInstance(AppInstance instance) {
        // computeIfAbsent makes creation atomic per key, so concurrent first calls still share one
        // implementation.
        return INSTANCES.computeIfAbsent(instance, key -> new AGConnectAuthImpl(key.getContext(), key));
    }

    public abstract void addTokenListener(TokenListener listener);

    public abstract void removeTokenListener(TokenListener listener);

    public abstract Task createUser(EmailUser emailUser);

    public abstract Task createUser(PhoneUser phoneUser);

    public abstract Task deleteUser();

    public abstract AGConnectUser getCurrentUser();

    public abstract String getIdentifier();

    public abstract List getSupportedAuthList();

    public abstract boolean isAutoCollectionAAID();

    public abstract void setAutoCollectionAAID(boolean autoCollection);

    public abstract Task requestVerifyCode(String email, VerifyCodeSettings settings);

    public abstract Task requestVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings);

    public abstract Task resetPassword(String email, String newPassword, String verifyCode);

    public abstract Task resetPassword(String countryCode, String phoneNumber, String newPassword, String verifyCode);

    public abstract Task signIn(Activity activity, int mode);

    public abstract Task signIn(AGConnectAuthCredential credential);

    public abstract Task signInAnonymously();

    public abstract void signOut();
}
