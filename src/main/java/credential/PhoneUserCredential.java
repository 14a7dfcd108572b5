package credential;

import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.internal.server.request.BaseSignInRequest;

import util.AuthUtils;

/**
 * Signs in to a phone account with its password or with a verification code sent to it; with
 * autoCreateUser a code signs in to a new account when there is none.
 */
public class PhoneUserCredential extends AGConnectAuthCredential {
    private final String countryCode;
    private final String phoneNumber;
    private final String password;
    private final String verifyCode;
    private final boolean autoCreateUser;

    public PhoneUserCredential(String countryCode, String phoneNumber, String password, String verifyCode,
            boolean autoCreateUser) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.verifyCode = verifyCode;
        this.autoCreateUser = autoCreateUser;
    }

    @Override
    public int getProvider() {
        return 11;
    }

    public boolean isAutoCreateUser() {
        return autoCreateUser;
    }

    public void applyToRequest(BaseSignInRequest request) {
        request.setProvider(getProvider());
        request.setPhone(AuthUtils.formatPhoneNumber(countryCode, phoneNumber));
        request.setPassword(password);
        request.setVerifyCode(verifyCode);
    }
}
