package util;

import android.text.TextUtils;

import com.huawei.agconnect.api.AGConnectApi;
import com.huawei.agconnect.auth.api.AuthApi;

public final class AuthUtils {
    private AuthUtils() {
    }

    /**
     * "+<country code>-<number>", the country code without its leading "+" or zeros; the number
     * alone when there is no country code, and as given when it is empty.
     */
    public static String formatPhoneNumber(String countryCode, String phoneNumber) {
        String code = countryCode == null ? "" : countryCode.replaceFirst("^\\+?0*", "");
        return TextUtils.isEmpty(phoneNumber) || code.isEmpty() ? phoneNumber : "+" + code + "-" + phoneNumber;
    }

    /**
     * The registered AuthApi that serves a sign-in mode (its provider id), or null.
     */
    public static AuthApi getAuthApi(int mode) {
        for (String name : AGConnectApi.getInstance().getComponents(AuthApi.class)) {
            AuthApi api = AGConnectApi.getInstance().getObject(AuthApi.class, name);
            if (api != null && api.providerId() == mode) {
                return api;
            }
        }
        return null;
    }
}
