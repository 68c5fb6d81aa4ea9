package com.jallevan.facekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class ScanTest extends AppTest {

    static Bitmap shown(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    @Test
    public void cameraFrameWithFaceEnablesPhoto() {
        start();
        startScan("anna");
        sendFrame(true);
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);
        assertEquals(View.INVISIBLE, view(R.id.info_anal).getVisibility());
        sendFrame(false);
        assertEquals(0.5f, view(R.id.photo).getAlpha(), 0);
        assertEquals(View.VISIBLE, view(R.id.info_anal).getVisibility());
    }

    @Test
    public void photoAnalysesTheMirroredFaceThenShowsTheResult() {
        start();
        startScan("anna");
        sendFrame(true);
        view(R.id.photo).performClick();
        assertEquals(View.VISIBLE, view(R.id.anal).getVisibility());
        Bitmap face = shown(view(R.id.cutface));
        int w = face.getWidth();
        for (int x = 0; x < w / 2; x += 7) {
            assertEquals(face.getPixel(x, w / 2), face.getPixel(w - 1 - x - w % 2, w / 2));
        }
        idle(5200);
        assertEquals(View.INVISIBLE, view(R.id.anal).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mask).getVisibility());
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(activity, "bitmap"));
        assertEquals("1", activity.getSharedPreferences("var_" + activity.getPackageName(), 0).getString("scanCnt", ""));
    }
}
