// Stand-in for the VK SDK's UI helper (stubs/): keeps the activity that VK dialogs show on.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity topActivity;

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static void onCreate(Activity activity) {
        topActivity = activity;
    }

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    /** No VK sign-in activity runs here, so there is no result of its to take. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
