/*
 * Collects what an AGConnectCloudDB instance needs to reach the cloud: app identifiers, gateway
 * host and port pairs, client and user access tokens, and the directories that hold certificates
 * and revocation lists. AGConnectCloudDB.getInstance builds one from the app instance and auth
 * objects and passes it to nativeGetInstance. getAppInfo reads option keys in a fixed order,
 * splits gateway URLs with parseServerUrl, and stops at the first missing value. The token helpers
 * block the calling thread for up to three seconds through TaskWaiter. Failures are logged and
 * reported as empty strings or partly filled objects, never as exceptions.
 */
package com.huawei.agconnect.cloud.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.TokenResult;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.AppInstance;
import core.AppOptions;
import core.RoutePolicy;

import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskExecutors;

import token.AuthToken;
import token.ClientCredentialsProvider;

class CertificateService {
    private static final String TAG = "CertificateService";

    private static final String DEFAULT_TOKEN = "";

    private static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Stored as the login flag on UserInfo, and only once a non-empty user id is found.
     */
    private static final boolean IS_LOGIN_USER = true;

    /**
     * Indexes into the two-element array from getAgcgwFromAGConnectOptions: slot 0 is the main
     * gateway and slot 1 the backup.
     */
    private static final int GW_URL_INDEX = 0;

    private static final int GW_URL_BACK_INDEX = 1;

    /**
     * Upper bound of 8192 bytes for one certificate asset, compared with the stream's available()
     * count before copying.
     */
    private static final int MAX_CERT_LENGTH = 8 * 1024;

    private static final String END_FILE_TYPE = ".pem";

    /**
     * Seconds to wait for a token task that has not yet completed.
     */
    private static final long DEFAULT_TIMEOUT = 3L;

    private final AppInstance connectInstance;

    private final AGConnectAuth connectAuth;

    public CertificateService(AppInstance instance, AGConnectAuth auth) {
        connectInstance = instance;
        connectAuth = auth;
    }

    /**
     * Fields are filled in this order: app id, client id, product id, main gateway, backup
     * gateway, client token. Each missing value returns the object as filled so far, so an empty
     * client_id yields an AppInfo with only the app id set.
     */
    public AppInfo getAppInfo() {
        AppInfo appInfo = new AppInfo();
        if (connectInstance.getContext() == null) {
            Log.e(TAG, "[getAppInfo] The Context is invalid.");
            return appInfo;
        }

        AppOptions options = connectInstance.getOptions();
        if (options == null) {
            Log.e(TAG, "[getAppInfo] The AGConnectOptions is null.");
            return appInfo;
        }

        String appId = options.getString("client/app_id");
        if (!isFiledValidate(appId, "appId")) {
            return appInfo;
        }
        appInfo.setAppId(appId);

        String clientId = options.getString("client/client_id");
        if (!isFiledValidate(clientId, "clientId")) {
            return appInfo;
        }
        appInfo.setClientId(clientId);

        String productId = options.getString("client/product_id");
        if (!isFiledValidate(productId, "productId")) {
            return appInfo;
        }
        appInfo.setProductId(productId);

        String[] urls = getAgcgwFromAGConnectOptions();
        // The array is empty for the unknown route policy, so no URLs or client token are set then.
        if (urls.length != 2) {
            return appInfo;
        }

        if (!isFiledValidate(urls[GW_URL_INDEX], "url")) {
            return appInfo;
        }
        // The main gateway is stored before the backup is checked, so an empty backup URL still
        // leaves the main host and port set, but no client token.
        parseServerUrl(urls[GW_URL_INDEX], appInfo, false);

        if (!isFiledValidate(urls[GW_URL_BACK_INDEX], "url_back")) {
            return appInfo;
        }
        parseServerUrl(urls[GW_URL_BACK_INDEX], appInfo, true);

        ClientCredentialsProvider clientAuth = connectInstance.getService(ClientCredentialsProvider.class);
        if (clientAuth == null) {
            Log.e(TAG, "[getAppInfo] The client token is null.");
            return appInfo;
        }

        // An interrupt during the wait is only logged, and the AppInfo comes back without a client
        // token.
        try {
            appInfo.setClientToken(getToken(clientAuth.getTokens()));
        } catch (InterruptedException e) {
            Log.e(TAG, "[getAppInfo] Interrupted failed.");
        }

        return appInfo;
    }

    private void parseServerUrl(String url, AppInfo appInfo, Boolean isBackup) {
        String portText = null;
        String host = "";
        int port = 0;
        String[] items = url.split("//");
        int count = items.length;
        if (count > 1) {
            String[] hostAndPort = items[1].split(":");
            if (hostAndPort.length > 1) {
                host = hostAndPort[0];
                portText = hostAndPort[1];
            } else {
                host = hostAndPort[0];
            }
        } else {
            String[] hostAndPort = items[0].split(":");
            if (hostAndPort.length > 1) {
                host = hostAndPort[0];
                portText = hostAndPort[1];
            } else {
                host = hostAndPort[0];
            }
        }

        // No explicit port means the default HTTPS port; an unparsable port clears the host.
        if (portText != null) {
            try {
                port = Integer.parseInt(portText.trim());
            } catch (NumberFormatException exception) {
                host = "";
            }
        } else {
            port = DEFAULT_HTTPS_PORT;
        }
        if (isBackup) {
            appInfo.setBackDomainURL(host);
            appInfo.setBackHttpsPort(port);
        } else {
            appInfo.setDomainURL(host);
            appInfo.setHttpsPort(port);
        }
    }

    /**
     * Returns an empty array for the unknown route policy, otherwise exactly two entries, either of which
     * may be null. The per-key entries are tried first, then the fallback keys.
     */
    public String[] getAgcgwFromAGConnectOptions() {
        // Stays empty for the unknown route policy, which makes getAppInfo skip URLs and the
        // client token.
        String[] urls = new String[0];
        AppOptions options = connectInstance.getOptions();
        String region = options.getRoutePolicy().getName();
        if (region.equals(RoutePolicy.UNKNOWN.getName())) {
            return urls;
        }
        String prefix = "agcgw_all/";
        String backStr = "_back";
        // For a route policy named "XY", the keys tried are "agcgw_all/XY" then "agcgw/url" for
        // the main gateway, and "agcgw_all/XY_back" then "agcgw/url_back" for the backup.
        String mainUrl = options.getString(prefix + region);
        if (!isFiledValidate(mainUrl, prefix + region)) {
            Log.w(TAG, "try get agc active node gateway address in agcgw/url");
            mainUrl = options.getString("agcgw/url");
        }
        String backupUrl = options.getString(prefix + region + backStr);
        if (!isFiledValidate(backupUrl, prefix + region + backStr)) {
            Log.w(TAG, "try get agc gateway address in agcgw/url_back");
            backupUrl = options.getString("agcgw/url_back");
        }

        urls = new String[] {mainUrl, backupUrl};
        return urls;
    }

    /**
     * Returns an empty UserInfo when there is no current user or the uid is empty. Otherwise it
     * sets the uid, the login flag and an access token, which is "" if fetching the token fails or
     * times out.
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        AGConnectUser currentUser = connectAuth.getCurrentUser();
        if (currentUser == null) {
            Log.w(TAG, "[getUserInfo] The AGConnectUser is null.");
            return userInfo;
        }

        if (ArgumentChecker.isNullOrEmpty(currentUser.getUid())) {
            Log.w(TAG, "[getUserInfo] The user isn't login.");
            return userInfo;
        }
        userInfo.setUserId(currentUser.getUid());
        userInfo.setIsLoginUser(IS_LOGIN_USER);
        try {
            userInfo.setAccessToken(getUserToken(currentUser.getToken(false)));
        } catch (InterruptedException e) {
            Log.e(TAG, "[getUserInfo] Interrupted failed.");
        }

        return userInfo;
    }

    /**
     * Returns false for a null or empty value and logs the given name, whichever method is
     * calling.
     */
    public boolean isFiledValidate(String value, String name) {
        if (ArgumentChecker.isNullOrEmpty(value)) {
            Log.e(TAG, "[getAppInfo] The " + name + " value is empty or null.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lists the "pem" asset folder and copies each file whose name ends in ".pem", in any letter
     * case, into the app's files directory, skipping other files. One failed copy returns "". On
     * success the result is the files directory with a trailing separator, not a file path.
     */
    public String getCertPath() {
        final Context context = connectInstance.getContext();
        if (context == null) {
            Log.e(TAG, "[getCertPath] The Context is invalid.");
            return "";
        }

        AssetManager assetManager = context.getAssets();
        String[] listPath = null;
        try {
            listPath = assetManager.list("pem");
        } catch (IOException e) {
            Log.e(TAG, "[getCertPath] Get the file list or directory failed.");
            return "";
        }

        if (listPath == null || listPath.length == 0) {
            Log.e(TAG, "[getCertPath] The pem file is invalidate.");
            return "";
        }
        for (String filename : listPath) {
            String lowerFileName = filename.toLowerCase(Locale.ENGLISH);
            if (!lowerFileName.endsWith(END_FILE_TYPE)) {
                Log.w(TAG, "[getCertPath] The file isn't the certification. The file name is " + filename);
                continue;
            }

            if (!copyFile(context, filename)) {
                Log.e(TAG, "[getCertPath] The pem file is copy failed.");
                return "";
            }
        }
        // Reached even when no asset matched ".pem", so a non-empty folder without certificates
        // still yields the directory path.
        File dir = context.getFilesDir();
        if (!checkIsDir(dir)) {
            return "";
        }
        try {
            return dir.getCanonicalPath() + File.separator;
        } catch (IOException e) {
            Log.e(TAG, "[getCertPath] Get the file list or directory failed.");
            return "";
        }
    }

    /**
     * A SecurityException is treated the same as "not a directory".
     */
    private static boolean checkIsDir(File dirPath) {
        try {
            if (dirPath.isDirectory()) {
                return true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "[checkIsDir] failed for access dir denied");
        }

        return false;
    }

    /**
     * Returns the files directory with a trailing separator, or "" when there is no context, the
     * path is not a directory, or its canonical path cannot be read. No file is created or checked
     * here.
     */
    public String getCrlFilePath() {
        final Context context = connectInstance.getContext();
        if (context == null) {
            Log.e(TAG, "[getCrlFilePath] The Context is invalid.");
            return "";
        }
        File dir = context.getFilesDir();
        String path = "";
        try {
            if (checkIsDir(dir)) {
                path = dir.getCanonicalPath() + File.separator;
            }
        } catch (IOException e) {
            Log.e(TAG, "[getCrlFilePath] Get the directory failed.");
            return path;
        }
        return path;
    }

    private static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "[closeStream] Close Stream failed.");
            }
        }
    }

    /**
     * Returns true without copying when the target already exists, so its contents are never
     * compared with the asset. Both streams are closed in finally, output first, on every path.
     */
    private boolean copyFile(Context context, String filename) {
        InputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            String parent = String.valueOf(context.getFilesDir());
            String fileUrl = parent + File.separator + filename;
            File destFile = new File(fileUrl);
            if (destFile.exists()) {
                return true;
            }

            fileInputStream = context.getAssets().open("pem" + File.separator + filename);
            int size = fileInputStream.available();
            // available() is taken as the asset's size, and the copy buffer is sized from it.
            if (size > MAX_CERT_LENGTH) {
                Log.w(TAG, "[getCertPath] The cert File size is bigger than max file size.");
                return false;
            }

            // false means any existing file would be overwritten rather than appended to.
            fileOutputStream = new FileOutputStream(fileUrl, false);
            byte[] bytes = new byte[size];
            final int length = fileInputStream.read(bytes);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            Log.i(TAG, "[getCertPath] The cert File move success. file size is " + length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "[getCertPath] The file copy failed.");
            return false;
        } finally {
            closeStream(fileOutputStream);
            closeStream(fileInputStream);
        }
    }

    /**
     * When task.isComplete() is true the result is read at once. Otherwise the waiter is attached through
     * task.addOnSuccessListener and task.addOnFailureListener, and this thread blocks up to 3 s before returning "".
     */
    private String getToken(Task<AuthToken> task) throws InterruptedException {
        if (task.isComplete()) {
            return getResult(task);
        }

        // The same waiter is registered for success and for failure, so either outcome releases
        // the latch, and getResult then checks whether the task succeeded.
        final TaskWaiter waiter = new TaskWaiter();
        task.addOnSuccessListener(TaskExecutors.defaultExecutor(), waiter).addOnFailureListener(TaskExecutors.defaultExecutor(), waiter);
        // await returns false when the three seconds pass first; the task keeps running, but its
        // result is not read here.
        if (!waiter.await(DEFAULT_TIMEOUT, TimeUnit.SECONDS)) {
            Log.e(TAG, "[getToken] Timeout failed.");
            return "";
        }

        return getResult(task);
    }

    /**
     * Returns "" unless task.isSuccessful() is true.
     */
    private String getResult(Task<AuthToken> task) {
        if (task.isSuccessful()) {
            return task.getResult().getTokenString();
        }

        Log.e(TAG, "[getResult] Task execute failed.");
        return "";
    }

    /**
     * Same wait-then-read flow as getToken, but for the signed-in user's TokenResult, whose
     * getToken() string becomes the access token.
     */
    private String getUserToken(Task<TokenResult> task) throws InterruptedException {
        if (task.isComplete()) {
            return getUserTokenResult(task);
        }

        final TaskWaiter waiter = new TaskWaiter();
        task.addOnSuccessListener(TaskExecutors.defaultExecutor(), waiter).addOnFailureListener(TaskExecutors.defaultExecutor(), waiter);
        if (!waiter.await(DEFAULT_TIMEOUT, TimeUnit.SECONDS)) {
            Log.e(TAG, "[getToken] Timeout failed.");
            return "";
        }

        return getUserTokenResult(task);
    }

    private String getUserTokenResult(Task<TokenResult> task) {
        if (task.isSuccessful()) {
            return task.getResult().getToken();
        }

        Log.e(TAG, "[getResult] Task execute failed.");
        return "";
    }

    /**
     * Holds a one-shot latch with a count of one: the first success or failure callback opens it.
     * An instance cannot be reset, so each wait creates a new waiter.
     */
    public static class TaskWaiter implements OnSuccessListener, OnFailureListener {
        public final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public final void onSuccess(Object obj) {
            latch.countDown();
        }

        @Override
        public final void onFailure(Exception exception) {
            Log.e(TAG, "[getToken] SyncListener onFailure. exception message is " + exception.getMessage());
            latch.countDown();
        }

        public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
            return latch.await(timeout, unit);
        }
    }
}
