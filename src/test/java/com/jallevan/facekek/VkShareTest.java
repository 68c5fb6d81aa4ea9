/*
 * Checks that the social-network share button signs in and opens the share dialog, and that the
 * dialog's texts include the app description and the store link built from the package name.
 */
package com.jallevan.facekek;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class VkShareTest extends AppTest {

    /**
     * Collects the text of each TextView under a view, depth first, one per line; leaf views that
     * show no text add nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void vkSignsInAndOpensTheShareDialog() {
        start();
        completeScan("anna");
        view(R.id.vk).performClick();
        idle(300);
        // Looked up by the dialog's tag after 300 ms of looper time, which lets the sign-in finish
        // and the dialog show.
        DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        assertTrue(share.getDialog().isShowing());
        String shown = texts(share.getDialog().getWindow().getDecorView());
        assertTrue(shown.contains(activity.getString(R.string.post_desc)));
        assertTrue(shown.contains("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }
}
