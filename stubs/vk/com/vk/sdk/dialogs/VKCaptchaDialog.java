// Stand-in for the VK SDK's captcha dialog (stubs/): no captcha can be fetched here, so it shows
// the error's message on the activity that VKUIHelper holds.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError error;

    public VKCaptchaDialog(VKError error) {
        this.error = error;
    }

    public void show() {
        new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage(error.errorMessage)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
