/*
 * A sign-in credential built from a provider code and that provider's token. prepareRequest copies
 * both onto a sign-in request.
 */
package credential;

import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.internal.server.request.BaseSignInRequest;

/**
 * Signs in with the token that a third-party sign-in provider gave.
 */
public class ProviderCredential extends AGConnectAuthCredential {
    private final int provider;
    private final String token;

    public ProviderCredential(int provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    @Override
    public int getProvider() {
        return provider;
    }

    /**
     * Sets only the provider and the token on the request. Both are passed as given, even when
     * null.
     */
    public void prepareRequest(BaseSignInRequest request) {
        request.setProvider(provider);
        request.setToken(token);
    }
}
