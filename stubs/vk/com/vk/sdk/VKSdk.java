// Stand-in for the VK SDK (stubs/): there is no VK sign-in here, so authorize grants a token for
// the asked scope at once and tells the listener.
package com.vk.sdk;

public class VKSdk {
    private static VKSdkListener listener;
    private static VKAccessToken token;

    /**
     * appId is ignored here, unlike in the VK SDK.
     */
    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    /** Whether a session token is held. */
    public static boolean wakeUpSession() {
        return token != null;
    }

    public static void authorize(String... scope) {
        token = new VKAccessToken(scope);
        if (listener != null) {
            listener.onReceiveNewToken(token);
        }
    }
}
