/*
 * Checks that the news dialog appears through a stat server started as a child process, and that
 * it does not appear when no server answers.
 */
package com.jallevan.facekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class NewsTest extends AppTest {

    @Test
    public void newsShowsAfterEverySecondScan() throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Runs the server on port 8765 with the news file; stderr is merged into stdout, so errors
        // show up in the same log.
        Process server = new ProcessBuilder(java, "stubs/StatServer.java", "8765", "stubs/news.json").redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Waits for the server's first line, printed once it is listening, before the app
            // sends its request.
            log.readLine();
            start();
            // The server prints one line for each request, so this line shows the app reported
            // exactly one start.
            assertEquals(activity.getPackageName() + " started 1 time(s)", log.readLine());
            // Gives the request thread time to store the parsed news before scanning.
            Thread.sleep(500);
            completeScan("anna");
            idle(2100);
            // No news after the first scan; after the second it shows, 2100 ms after the result.
            assertNull(ShadowDialog.getLatestDialog());
            view(R.id.back2).performClick();
            completeScan("anna");
            idle(2100);
            ShadowAlertDialog news = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("News from the developers", news.getTitle());
            assertEquals("A new version is coming soon.", news.getMessage());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void withoutTheServerScansShowNoNews() {
        start();
        completeScan("anna");
        view(R.id.back2).performClick();
        completeScan("anna");
        idle(2100);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(android.view.View.VISIBLE, view(R.id.mask).getVisibility());
    }
}
