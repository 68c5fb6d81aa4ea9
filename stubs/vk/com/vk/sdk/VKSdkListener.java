// Stand-in for the VK SDK's listener (stubs/: no served VK SDK has the members the app calls).
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
    void onAcceptUserToken(VKAccessToken token);

    void onAccessDenied(VKError authorizationError);

    void onReceiveNewToken(VKAccessToken newToken);

    void onTokenExpired(VKAccessToken expiredToken);

    void onCaptchaError(VKError captchaError);
}
