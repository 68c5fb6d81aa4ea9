/*
 * Drives the menu and result screens through AppTest's helpers: start runs the app past the
 * splash, startScan enters a name, and completeScan goes on to the result, where the share, save,
 * repeat, back and more-apps controls are tapped. Each test reads views by id and checks their
 * visibility, alpha or text, then inspects Robolectric's shadows for the intents the activity
 * started and the broadcasts, toasts and dialogs it left. Looper time only moves when idle is
 * called, so each wait stands for how long a screen transition takes.
 */
package com.jallevan.facekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class MenuTest extends AppTest {

    /**
     * Text of the result label, the string the app derives from the entered name.
     */
    String result() {
        return ((TextView) view(R.id.tresult)).getText().toString();
    }

    @Test
    public void splashHidesAfterFiveSeconds() {
        // Built directly instead of through start(), which would already have idled past the
        // splash.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
        // The splash lasts 5000 ms; start() idles 5100 to be safely past it.
        idle(5000);
        assertEquals(View.INVISIBLE, view(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menu_inner).getVisibility());
        String tip = ((TextView) view(R.id.tip)).getText().toString();
        // Only membership in the tips array is checked, so the test holds whichever tip is picked.
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.tips)).contains(tip));
    }

    @Test
    public void startNeedsThreeLettersAndDoneTapsIt() {
        start();
        EditText name = (EditText) view(R.id.nametext);
        // "a b" is three characters but only two letters, so start stays dimmed at alpha 0.5 and a
        // tap only shows the name-first toast; "ab c" has three letters and brings the alpha to 1.
        name.setText("a b");
        assertEquals(0.5f, view(R.id.menu_start).getAlpha(), 0);
        view(R.id.menu_start).performClick();
        assertEquals(activity.getString(R.string.namefirst), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        name.setText("ab c");
        assertEquals(1f, view(R.id.menu_start).getAlpha(), 0);
        // The IME done action acts like tapping start; 300 ms lets the menu hide.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
    }

    @Test
    public void startShowsTheCameraAndWritesTheResult() {
        start();
        startScan("anna");
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv).getVisibility());
        // The mask's width is the menu's width divided by 1.1 and truncated, so a 1080-pixel menu
        // gives 981.
        assertEquals((int) (view(R.id.menu).getWidth() / 1.1f), view(R.id.mask2).getWidth());
        assertEquals("NAN", result());
    }

    @Test
    public void resultTakesAConsonantAroundAVowelInEitherCaseElseNeighbours() {
        start();
        // The same upper-case name is scanned four times and must give NAN each time, with back
        // returning to the menu between scans.
        for (int i = 0; i < 4; i++) {
            startScan("ANNA");
            assertEquals("NAN", result());
            view(R.id.back).performClick();
        }
        startScan("bcd");
        // "bcd" has no vowel, so one of its letters is framed by a neighbour; any of the four
        // listed results is accepted.
        assertTrue(Arrays.asList("BCB", "CBC", "CDC", "DCD").contains(result()));
    }

    @Test
    public void shareSendsTheSavedResultCard() {
        start();
        completeScan("anna");
        view(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        File picture = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached picture must be a real file inside Pictures, in the folder named by the
        // folder string.
        assertTrue(picture.isFile() && picture.getParent().endsWith("Pictures/" + activity.getString(R.string.folder)));
        // The share text is the title, the description and the app link joined by single spaces.
        assertEquals(activity.getString(R.string.post_title) + " " + activity.getString(R.string.post_desc) + " "
                + activity.getString(R.string.applink), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instagramGetsThePictureWhenInstalledElseAChooser() {
        start();
        completeScan("anna");
        // With no app registered for image sends, the tap starts a chooser that wraps an
        // ACTION_SEND.
        view(R.id.in).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), instagram);
        view(R.id.in).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", share.getPackage());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
    }

    @Test
    public void saveAsksTheMediaScannerAndTellsSaved() {
        start();
        completeScan("anna");
        view(R.id.gal).performClick();
        // The first broadcast the application recorded must be the media-scanner request for the
        // saved file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).isFile());
        assertEquals(activity.getString(R.string.saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void shareButtonsDoNothingBeforeAResult() {
        start();
        // No scan has run, so none of the three buttons may start an activity or show a dialog.
        view(R.id.share).performClick();
        view(R.id.in).performClick();
        view(R.id.gal).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void repeatBackAndTheBackKeyReturnToTheMenu() throws Exception {
        start();
        startScan("anna");
        // A 300x400 picture with an upright oval 100 wide and 140 tall, which the shadow face
        // detector accepts as a face.
        pick(store(picture(300, 400, new RectF(100, 100, 200, 240))));
        // Confirming the found dialog starts the analysis; 5300 ms lets it reach the result
        // screen.
        awaitDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(5300);
        // Repeat must reset the whole scan: the menu shows, the mask hides, the name and the
        // progress clear and the gallery image hides.
        view(R.id.repeat).performClick();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.mask).getVisibility());
        assertEquals("", ((EditText) view(R.id.nametext)).getText().toString());
        assertEquals(0, ((DonutProgress) view(R.id.donut_progress)).getProgress());
        assertEquals(View.INVISIBLE, view(R.id.image_gallery).getVisibility());
        startScan("anna");
        sendFrame(true);
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);

        view(R.id.back).performClick();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        startScan("anna");
        view(R.id.back2).performClick();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        startScan("anna");
        // The first back press leaves the scan for the menu; the second, from the menu, finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Lets the device open addresses of one scheme. */
    void browser(String scheme) {
        // One fake activity per scheme, with a default-category VIEW filter, so view intents for
        // that scheme resolve to it.
        ComponentName browser = new ComponentName("browser." + scheme, "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void moreAppsOpensTheStoreElseTheWebAddress() throws Exception {
        start();
        // With this check on, starting an intent that nothing resolves fails, so only schemes with
        // a registered handler can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        browser("http");
        view(R.id.menu_more).performClick();
        // With only http resolvable, more-apps falls back to the web address.
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        browser("market");
        view(R.id.menu_more).performClick();
        // Once market also resolves, the store address is used.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }
}
