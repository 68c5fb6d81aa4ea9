/*
 * Exercises face finding: live camera frames from AppTest.frame, gallery pictures stored in the
 * media store and picked back, the tilt hint from accelerometer events and switching between
 * cameras. Faces in pictures are judged by the shadow face detector, which accepts only a large,
 * solid, upright skin-coloured region. So a test draws an upright oval where it wants a face, and
 * a wide oval or no oval where it does not.
 */
package com.jallevan.facekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppTest {

    /**
     * The bitmap an ImageView shows; the casts fail if the view isn't an ImageView or its drawable
     * isn't a BitmapDrawable.
     */
    static Bitmap shown(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    @Test
    public void cameraFrameWithFaceEnablesPhoto() {
        start();
        startScan("anna");
        sendFrame(true);
        // A face frame brings the photo button to full alpha and hides the analysing hint; an
        // empty frame reverses both.
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);
        assertEquals(View.INVISIBLE, view(R.id.info_anal).getVisibility());
        sendFrame(false);
        assertEquals(0.5f, view(R.id.photo).getAlpha(), 0);
        assertEquals(View.VISIBLE, view(R.id.info_anal).getVisibility());

        // The frame timer stops while paused and runs again on resume.
        controller.pause();
        // findHdl and findUpdater are the activity's frame timer; no pending callback after pause
        // means the timer stopped.
        assertFalse(activity.findHdl.hasCallbacks(activity.findUpdater));
        controller.resume();
        // 1000 ms lets the resumed timer and preview restart before the next frame.
        idle(1000);
        sendFrame(true);
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);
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
        // Compares every seventh column with its mirror across the centre on the middle row; the
        // mirror index is w-1-x-w%2, so for a width of 100, column 0 pairs with 99.
        for (int x = 0; x < w / 2; x += 7) {
            assertEquals(face.getPixel(x, w / 2), face.getPixel(w - 1 - x - w % 2, w / 2));
        }
        idle(5200);
        assertEquals(View.INVISIBLE, view(R.id.anal).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mask).getVisibility());
        assertNotNull(ReflectionHelpers.getField(activity, "bitmap"));
        // The scan count is kept as a string in the var_<package> preferences; one photo makes it
        // "1".
        assertEquals("1", activity.getSharedPreferences("var_" + activity.getPackageName(), 0).getString("scanCnt", ""));
    }

    @Test
    public void galleryPictureWithFaceLeadsToTheResult() throws Exception {
        start();
        startScan("anna");
        // An upright oval 100 wide and 140 tall in a 300x400 picture counts as a face.
        pick(store(picture(300, 400, new RectF(100, 100, 200, 240))));
        AlertDialog found = awaitDialog();
        assertEquals(activity.getString(R.string.found), shadowOf(found).getMessage());
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(View.VISIBLE, view(R.id.anal).getVisibility());
        idle(5200);
        assertEquals(View.VISIBLE, view(R.id.mask).getVisibility());
    }

    @Test
    public void galleryTurnsThePictureAndReturnsToTheCameraWithoutAFace() throws Exception {
        start();
        startScan("anna");
        // A 400x300 picture whose oval is 140 wide and 100 tall, so it only counts as a face once
        // the app turns the picture.
        pick(store(picture(400, 300, new RectF(100, 100, 240, 200))));
        AlertDialog found = awaitDialog();
        assertEquals(activity.getString(R.string.found), shadowOf(found).getMessage());
        found.dismiss();

        view(R.id.back).performClick();
        startScan("anna");
        // A plain 300x300 picture has no skin pixels, so no face is found and the camera view
        // returns.
        pick(store(picture(300, 300, null)));
        assertEquals(activity.getString(R.string.notfound), shadowOf(awaitDialog()).getMessage());
        assertEquals(View.VISIBLE, view(R.id.surface_camera).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv).getVisibility());
        sendFrame(true);
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);

        // A provider that gives no cursor: no face is found.
        pick(Uri.parse("content://none/1"));
        assertEquals(activity.getString(R.string.notfound), shadowOf(awaitDialog()).getMessage());

        // A cancelled pick goes back to the camera, which still judges each new frame: an empty
        // frame dims the photo button.
        pick(null);
        sendFrame(false);
        assertEquals(0.5f, view(R.id.photo).getAlpha(), 0);
    }

    @Test
    public void searchTriesUnflippedAnglesFirstAndClampsTheCrop() throws Exception {
        start();
        startScan("anna");
        // A green mark left of the face: an unflipped crop keeps it on the left.
        Bitmap bitmap = picture(300, 400, new RectF(110, 100, 190, 220));
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // The mark covers x 80 to 100, just left of the oval's edge at 110, and is level with the
        // oval's middle.
        new Canvas(bitmap).drawRect(80, 150, 100, 170, green);
        pick(store(bitmap));
        awaitDialog().dismiss();
        Bitmap face = shown(view(R.id.image_gallery));
        // Ten pixels above the middle, the crop is green near its left edge but not near its
        // right, so it wasn't mirrored.
        assertTrue(Color.green(face.getPixel(10, face.getHeight() / 2 - 10)) > 200);
        assertTrue(Color.green(face.getPixel(face.getWidth() - 11, face.getHeight() / 2 - 10)) < 200);

        // A face at the picture's corner: the crop is clamped to the picture.
        view(R.id.back).performClick();
        startScan("anna");
        // The oval runs past the 300x300 picture, so only its visible part, about 50 wide and 100
        // tall, is skin, and the crop is cut to the picture, under 90 pixels each way.
        pick(store(picture(300, 300, new RectF(250, 200, 330, 340))));
        awaitDialog();
        face = shown(view(R.id.image_gallery));
        assertTrue(face.getWidth() < 90 && face.getHeight() < 90);
    }

    @Test
    public void tiltShowsTheResetHintWhileScanning() {
        start();
        startScan("anna");
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity of 6 on x against 9 on z is a clear tilt and shows the reset hint; x=1 hides it
        // again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{6, 0, 9}).build());
        assertEquals(View.VISIBLE, view(R.id.reset).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1, 0, 9}).build());
        assertEquals(View.INVISIBLE, view(R.id.reset).getVisibility());
    }

    @Test
    public void cameraSwitchOpensTheOtherCamera() {
        // Adds a second camera with id 1; the app opens camera 1 first.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        start();
        Camera first = ReflectionHelpers.getField(activity, "mCam");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        view(R.id.useOtherCamera).performClick();
        // Switching releases the open camera before opening the other one.
        assertTrue(shadowOf(first).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        view(R.id.useOtherCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void oneCameraHidesTheSwitch() {
        start();
        // The shared setup adds only camera 0, so the switch stays hidden.
        assertEquals(View.INVISIBLE, view(R.id.useOtherCamera).getVisibility());
    }
}
