package com.jallevan.facekek;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/** The device's part for the tests: cameras, sounds, the accelerometer, frames and pictures. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * SKIN passes ShadowFaceDetector.isSkin (r 224 > 95, 224 - 138 = 86 > 15). BACKGROUND fails it
     * because r 69 is below b 119.
     */
    static final int SKIN = Color.rgb(224, 172, 138);
    static final int BACKGROUND = Color.rgb(69, 78, 119);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private Dialog shown;

    @Before
    public void device() {
        // Robolectric has no cameras until one is registered. Camera 0 lets MainActivity open a
        // camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Gives every data source empty media info so the app's sounds can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without this, getDefaultSensor finds no accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Moves the main looper's clock forward and runs whatever falls due.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    /** Starts the app and runs it past the splash. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The splash hides at 5000 ms. The extra 100 ms is margin.
        idle(5100);
        return activity;
    }

    /** Enters the name, taps start and waits for the watchdog to start the preview. */
    void startScan(String name) {
        ((EditText) view(R.id.nametext)).setText(name);
        view(R.id.menu_start).performClick();
        idle(1000);
    }

    /** One NV21 camera frame of 640x480, with a skin-coloured oval (a face lying on its side) or none. */
    static byte[] frame(boolean face) {
        int w = 640, h = 480;
        // NV21 holds w*h luma bytes, then V,U pairs at half resolution: 640*480*3/2 = 460800
        // bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Radii of 90 by 65 make the oval 180 wide and 130 tall. ShadowFaceDetector
                // accepts only regions taller than wide.
                double dx = (x - 320) / 90.0, dy = (y - 240) / 65.0;
                boolean skin = face && dx * dx + dy * dy <= 1;
                // In the usual YUV-to-RGB formula, Y 184, V 157, U 102 come to about
                // (224,172,138), which is SKIN.
                nv21[y * w + x] = (byte) (skin ? 184 : 80);
                // One V,U pair serves each 2x2 block: chroma row y/2, at the even column x&~1.
                int vu = w * h + (y / 2) * w + (x & ~1);
                nv21[vu] = (byte) (skin ? 157 : 120);
                nv21[vu + 1] = (byte) (skin ? 102 : 150);
            }
        }
        return nv21;
    }

    /** Delivers a frame once the app takes the next one (and the watchdog has restarted the preview). */
    void sendFrame(boolean face) {
        idle(600);
        Camera camera = ReflectionHelpers.getField(activity, "mCam");
        // Hands the bytes to the preview callback the app registered on mCam.
        shadowOf(camera).invokePreviewCallback(frame(face));
    }

    /** A scan from the camera up to the result screen. */
    void completeScan(String name) {
        startScan(name);
        sendFrame(true);
        view(R.id.photo).performClick();
        // 5200 ms covers the analysis screen, which hides after about five seconds.
        idle(5200);
    }

    /** A picture with an upright face oval in the given bounds, or none. */
    static Bitmap picture(int w, int h, RectF face) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        if (face != null) {
            Paint paint = new Paint();
            paint.setColor(SKIN);
            canvas.drawOval(face, paint);
        }
        return bitmap;
    }

    /** Stores the picture where the gallery finds it. */
    Uri store(Bitmap bitmap) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return uri;
    }

    /** Taps gallery and answers the picker (null: cancelled), leaving and resuming the activity as the device does. */
    void pick(Uri uri) {
        // Remembered so awaitDialog waits for a dialog that is new.
        shown = ShadowDialog.getLatestDialog();
        view(R.id.gallery).performClick();
        // peek leaves the request queued. receiveResult matches the answer to this request.
        Intent request = shadowOf(activity).peekNextStartedActivity();
        // The device pauses the activity, delivers the result and then resumes it, in that order.
        controller.pause();
        shadowOf(activity).receiveResult(request, uri == null ? MainActivity.RESULT_CANCELED : MainActivity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        controller.resume();
        idle(1000);
    }

    /** Runs the main looper until a dialog other than the progress dialog shows (SearchFace runs on its own thread). */
    AlertDialog awaitDialog() throws InterruptedException {
        // At most 200 rounds of 50 ms of looper time plus 50 ms of real sleep, about 10 s, before
        // failing.
        for (int i = 0; i < 200; i++) {
            idle(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return (AlertDialog) dialog;
            }
            // A real sleep lets SearchFace's thread advance. idle only moves the looper clock.
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }
}
