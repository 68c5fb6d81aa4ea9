/*
 * Runs a camera-or-gallery face game: the user types a name, then either points the camera at a
 * face or picks a photo. After a timed analysis screen, the user gets a card with a half-mirrored
 * face and three letters taken from the name, which can be saved or shared. Camera frames go from
 * onPreviewFrame, throttled by the screenshot flag that findUpdater re-arms, into setFace, which
 * enables the photo button once a face is seen. Gallery images go instead through
 * onActivityResult, onResume, imageUploadedRun and the SearchFace task. The photo tap crops and
 * mirrors the face and schedules shotUpdater to reveal and snapshot the card, and repeat() returns
 * to the menu. Shared flags such as needScan, uploadPhoto and imageUploaded decide which path
 * handles input, and a watchdog restarts the preview when frames stop arriving.
 */
package com.jallevan.facekek;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own surface, preview, autofocus and accelerometer listener, so every camera and
 * sensor callback reads and writes the same activity fields as the click handlers; these callbacks
 * arrive on the UI thread because the camera and sensor are registered from it.
 */
public class MainActivity extends ActionBarActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener {
    /**
     * Request code for the gallery pick; onActivityResult compares against it after passing every
     * result to the VK helper first, and any other code falls into the branch that restarts camera
     * scanning.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Permission scope requested from VK, both when postVKWall finds no session to wake up and
     * when the SDK reports an expired token.
     */
    private static final String[] sMyScope = new String[]{
            "wall",
            "photos",
            "nohttps"
    };
    /**
     * Milliseconds used twice: as the delay before the loading screen is hidden, and (plus 200) as
     * the delay from the photo tap to shotUpdater, just after the progress timer's roughly 5100 ms
     * run to 100.
     */
    private final int WAITING = 5000;
    private final int AD_WAITING = 5000;
    /**
     * Passed to WAStat.showAD from shotUpdater after every second completed scan.
     */
    private final int DIALOG_WAITING = 2000;
    private SurfaceView mCamSV;
    private SurfaceHolder mCamSH;
    private Camera mCam;
    /**
     * Last JPEG written by the share, Instagram or save button; each tap replaces it with a new
     * timestamped file.
     */
    private File imageFile;
    private String TAG = "";
    private String VK_ID = "";
    private String FOLDER = "";
    /**
     * Pixel height given to the camera SurfaceView by surfaceCreated, derived from the surface
     * size and the preview aspect ratio; w below is its width.
     */
    private int h;
    private int w;
    /**
     * Result card captured by sharePic; the share, Instagram and save buttons do nothing while it
     * is null, and VK then posts without an image.
     */
    private Bitmap bitmap = null;
    private Bitmap bbitmap = null;
    private SensorManager senSensorManager;
    private Sensor senAccelerometer;
    private Handler watchdogHdl = new Handler();
    /**
     * Counts preview frames; watchdogRun compares it with old_watchdog every 500 ms and restarts
     * the preview when the two are equal, meaning no frame arrived in between.
     */
    private long watchdog = 0;
    private long old_watchdog = 0;
    private MediaPlayer end;
    private MediaPlayer camera_click;
    private boolean camInited = false;
    private Bitmap vk_bitmap;
    private String vk_text = "";
    private String vk_title = "";
    private String vk_link = "";

    public Tracker tracker;
    private RelativeLayout.LayoutParams lp;

    /**
     * Face midpoint coordinates from the last detection, one slot per face; the eye arrays hold
     * two x/y entries per face and are filled by detectFaceBitmap.
     */
    private int[] fpx = null;
    private int[] fpy = null;
    private int[] fpx_eye = null;
    private int[] fpy_eye = null;
    /**
     * Eye distance times 1.5 for the last detected face; setFacePhoto scales it by 3 to get the
     * side of the square gallery crop.
     */
    private float distance = 0;
    private float eyesdist = 0;
    /**
     * Faces found by the last detection, capped to 1; the photo tap acts only while it is above 0,
     * and setFacePhoto sets it on SearchFace's background thread.
     */
    private int count = 0;
    /**
     * True while the camera screen is scanning; it gates setFace, the tilt hint, the watchdog and
     * the photo tap, and is cleared on a shot, a gallery pick or repeat().
     */
    private boolean needScan = false;
    /**
     * The result masks have side menu width / KS; half of the 0.1 surplus of a side, plus the
     * back2 button height, spaces mask3 below mask1.
     */
    private final float KS = 1.1f;
    private final int MAX_FACES = 1;
    private int state = 0;
    private int screen = 0;
    private boolean needStart = false;
    private boolean startFlg = true;
    /**
     * Set every 100 ms by findUpdater and cleared by onPreviewFrame, so at most one preview frame
     * per tick is converted and searched.
     */
    private boolean screenshot = false;
    /**
     * Guards the shutter sound and flash inside the photo tap; it is cleared and then set back to
     * true within the same handler.
     */
    private boolean checkPhoto = true;
    private Bitmap photo_bmp_temp;
    private Bitmap photo_bmp;
    /**
     * Latest converted camera frame, stretched to the SurfaceView size so its pixel coordinates
     * match the on-screen views used for cropping.
     */
    private Bitmap cam_bmp;
    /**
     * Square face crop from which the mirrored result is built; the photo tap fills it from
     * cam_bmp, while setFacePhoto fills it for gallery photos.
     */
    Bitmap cutface;
    private float ox = 0;
    private float oy = 0;
    Timer timer;
    private int DELTA = 20;
    ImageView cutfaceAnal;
    private SharedPreferences sPref;
    /**
     * Decode options for camera frames; onCreate sets RGB_565, the only bitmap config
     * android.media.FaceDetector accepts.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    private AlphaAnimation flashAnim;
    /**
     * Camera opened by onResume and the switch button; onCreate sets it to 1 when more than one
     * camera exists, and frames from any camera other than 0 are mirrored in onPreviewFrame.
     */
    private int currentCameraId = 0;
    private String result_str = "";
    /**
     * Limits WAStat dialogs to three per activity instance, while the scan count that triggers
     * them is persisted across launches.
     */
    private int news_counter = 0;
    /**
     * Lets the interstitial show itself on its first load only; later loads wait for back press or
     * repeat().
     */
    private boolean startAD = true;
    boolean previewing = false;
    private String[] results;
    private ArrayList<Integer> rImages;
    DonutProgress donutProgress;
    EditText nametext;
    public SendStat WAStat;
    public InterstitialAd interstitial;
    /**
     * Rotations SearchFace tries in this order, first plain and then mirrored, up to eight
     * detection attempts per photo.
     */
    ArrayList<Integer> degrees;
    /**
     * True while a gallery photo is the source; onPreviewFrame skips conversion, the tilt hint is
     * left alone, and the photo tap reuses cutface instead of cropping cam_bmp.
     */
    boolean uploadPhoto = false;
    /**
     * Set when a gallery pick is decoded in onActivityResult; onResume then starts
     * imageUploadedRun, and it is cleared when SearchFace finishes or repeat() runs.
     */
    boolean imageUploaded = false;
    /**
     * Positions in the entered name of letters found in the consarray and vowarray strings;
     * makeScreen fills both lists.
     */
    ArrayList<Integer> rCons;
    ArrayList<Integer> rVow;
    ProgressDialog progressD;
    /**
     * True while the name holds at least three characters once trimmed and stripped of spaces;
     * menu_start starts the game only then.
     */
    boolean startGame = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Remove notification bar
        setContentView(R.layout.activity_main);

        // Reads the tip view, so it must run after setContentView has inflated the layout.
        setTip();

        TAG = getResources().getString(R.string.log_tag);
        VK_ID = getResources().getString(R.string.vk_id);
        FOLDER = getResources().getString(R.string.folder);

        // First watchdog check after 100 ms; watchdogRun then reposts itself every 500 ms until
        // onPause removes it.
        watchdogHdl.postDelayed(watchdogRun, 100);

        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        VKUIHelper.onCreate(this);
        // sdkListener receives the login result; a fresh token re-runs postVKWall, so a share
        // started before login continues afterwards.
        VKSdk.initialize(sdkListener, VK_ID);

        // Link attached to VK posts, built from this package's store page address.
        vk_link = "https://play.google.com/store/apps/details?id=" + getPackageName();

        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_inter));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Every id in testersId is registered as a test device on both the interstitial and the
        // banner request.
        String[] testers = getResources().getStringArray(R.array.testersId);
        for (int i = 0; i < testers.length; i++) {
            adRequestBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequest = adRequestBuilder.build();

        // After an interstitial is closed a fresh one is requested, so back press and repeat()
        // usually find one loaded; the first load also hides the loading screen early and shows
        // that ad once.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitial.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded() {
                hideLoad();
                if (startAD) {
                    interstitial.show();
                    startAD = false;
                }
            }
        });

        interstitial.loadAd(adRequest);

        AdView adView = (AdView) findViewById(R.id.adVi);

        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for (int i = 0; i < testers.length; i++) {
            adRequestBannerBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequestBanner = adRequestBannerBuilder.build();
        adView.loadAd(adRequestBanner);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/MYRIADPROCOND.OTF");
        ((TextView) findViewById(R.id.menu_start_button)).setTypeface(tf);
        ((TextView) findViewById(R.id.menu_more_button)).setTypeface(tf);


        ((TextView) findViewById(R.id.topbar_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.tip)).setTypeface(tf);
        ((TextView) findViewById(R.id.portrait_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.analyzing)).setTypeface(tf);

        ((TextView) findViewById(R.id.nametext)).setTypeface(tf);
        ((TextView) findViewById(R.id.nametext_text)).setTypeface(tf);

        Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Superclarendon-Bold.ttf");
        ((TextView) findViewById(R.id.tresult1)).setTypeface(tf2);
        ((TextView) findViewById(R.id.tresult)).setTypeface(tf2);


        /* Убираем заставку после загрузки */
        Handler adHdl = new Handler();
        // Hides the loading screen after WAITING even when no ad loads; whichever of this and
        // onAdLoaded runs first hides it, and the second call changes nothing.
        adHdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoad();
            }
        }, WAITING);


        tracker = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        WAStat = new SendStat(this);
        WAStat.requestData();

        // Starts the 100 ms tick that arms the screenshot flag for onPreviewFrame.
        findHdl.post(findUpdater);

        end = MediaPlayer.create(MainActivity.this, R.raw.ok);
        camera_click = MediaPlayer.create(MainActivity.this, R.raw.camera_click);

        // Pulsing animation of the "analyzing" label
        AlphaAnimation pulse = new AlphaAnimation(0.5f, 1.0f);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setDuration(1000);
        findViewById(R.id.analyzing).startAnimation(pulse);

        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);


        // White flash overlay fades from opaque to transparent in 200 ms and is set invisible when
        // the fade ends, so it never blocks touches afterwards.
        flashAnim = new AlphaAnimation(1f, 0f);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation anim) {

            }

            public void onAnimationStart(Animation anim) {

            }
        });


        degrees = new ArrayList<Integer>();
        degrees.add(0);
        degrees.add(90);
        degrees.add(-90);
        degrees.add(180);

        // One-element array so the anonymous listener can store the height, since locals captured
        // by inner classes must be effectively final.
        int[] finalHeight = new int[1];

        final ViewTreeObserver vto = findViewById(R.id.menu).getViewTreeObserver();

        // On the first pre-draw the menu is measured and menu_inner is set to a third of its
        // height; the listener removes itself, so this runs only once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                findViewById(R.id.menu).getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight[0] = findViewById(R.id.menu).getMeasuredHeight();
                findViewById(R.id.menu_inner).getLayoutParams().height = finalHeight[0] / 3;

                return true;
            }
        });

        // Empty click listeners make the loading screen and menu clickable, so they swallow taps
        // instead of passing them to the views beneath.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        nametext = (EditText) findViewById(R.id.nametext);

        // The Done key hides the keyboard only when the name is valid, then clicks menu_start 200
        // ms later, which either starts the game or shows the name-first toast.
        nametext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (startGame) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nametext.getWindowToken(), 0);
                    }

                    Handler startHdl = new Handler();
                    startHdl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.menu_start).performClick();
                        }
                    }, 200);

                    handled = true;
                }
                return handled;
            }
        });

        nametext.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            // Trims, then removes inner spaces before counting: "a b" becomes "ab" with length 2
            // and keeps the start button dimmed at 0.5, while "ab c" becomes "abc" and enables it.
            public void afterTextChanged(Editable s) {
                String replaceText = nametext.getText().toString().trim();
                replaceText = replaceText.replace(" ", "");

                if(!replaceText.equals("") && replaceText.length()>=3){
                    findViewById(R.id.menu_start).setAlpha(1f);
                    startGame = true;
                }else{
                    findViewById(R.id.menu_start).setAlpha(0.5f);
                    startGame = false;
                }


            }
        });


        // Scanning stops before the picker opens so setFace no longer changes the camera UI; the
        // pick comes back through onActivityResult.
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Choose from gallery").build());
                findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
                needScan = false;
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "Select Picture"), RESULT_LOAD_IMAGE);
            }
        });

        findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts only while scanning, with a face counted and the button fully opaque;
                // setFace and SearchFace set alpha 1 on a find. needScan is cleared first, so
                // repeated taps and further frame detection stop.
                if (needScan && count > 0 && findViewById(R.id.photo).getAlpha() == 1) {
                    needScan = false;

                    if (checkPhoto) {
                        if (camera_click.isPlaying()) {
                            camera_click.pause();
                        }
                        camera_click.seekTo(0);
                        camera_click.start();
                        checkPhoto = false;

                        ImageView flash = (ImageView) findViewById(R.id.flash);
                        flash.setVisibility(View.VISIBLE);
                        flash.clearAnimation();
                        flash.startAnimation(flashAnim);
                    }

                    // Camera crop is a square of side iv's width, taken at iv's left margin and at
                    // the top-bar height, where the SurfaceView starts. Example: iv width 600,
                    // margin 240, top bar 120 gives x 240-839 and y 120-719 of cam_bmp.
                    if (!uploadPhoto) {
                        View view = findViewById(R.id.iv);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        int size = view.getWidth();
                        int top = findViewById(R.id.topbar).getHeight();
                        cutface = Bitmap.createBitmap(cam_bmp, lp.leftMargin, top, size, size);
                    }

                    cutfaceAnal = (ImageView) findViewById(R.id.cutface_anal);
                    cutfaceAnal.setImageBitmap(cutface);

                    // linear_anal takes the current measured size of cutface_anal so the analysis
                    // frame matches the shown face.
                    int cutfaceAnalHeight = cutfaceAnal.getHeight();
                    int cutfaceAnalWidth = cutfaceAnal.getWidth();
                    findViewById(R.id.linear_anal).requestLayout();
                    findViewById(R.id.linear_anal).getLayoutParams().height = cutfaceAnalHeight;

                    findViewById(R.id.linear_anal).getLayoutParams().width = cutfaceAnalWidth;

                    findViewById(R.id.adLayout).setBackgroundResource(0);
                    findViewById(R.id.anal).setVisibility(View.VISIBLE);


                    checkPhoto = true;

                    // Progress ticks start after 100 ms and repeat every 50 ms on the UI thread,
                    // so 100 ticks take about 5100 ms, just before shotUpdater at 5200 ms. The
                    // timer cancels itself at 100, and repeat() and shotUpdater also cancel it.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    donutProgress.setProgress(donutProgress.getProgress() + 1);
                                    if (donutProgress.getProgress() == 100) {
                                        timer.cancel();
                                    }
                                }
                            });
                        }
                    }, 100L, 50L);

                    // Blank bitmap of the crop's size and config; the full crop is drawn first,
                    // then the mirrored half over one side.
                    Bitmap overlaybitmap = Bitmap.createBitmap(cutface.getWidth(), cutface.getHeight(), cutface.getConfig());

                    Canvas canvas = new Canvas(overlaybitmap);
                    Random random = new Random();
                    boolean mirrorLeft = random.nextBoolean();

                    // Mirror one half of the face onto the other half
                    Matrix mirror = new Matrix();
                    mirror.preScale(-1, 1);
                    Bitmap dst = null;
                    // When mirrorLeft is true, the left half is mirrored onto the right half.
                    // Otherwise the right half is mirrored onto the left, at x = 0. With an odd
                    // width, the integer halving leaves the last column untouched.
                    if (mirrorLeft) {
                        dst = Bitmap.createBitmap(cutface, 0, 0, cutface.getWidth() / 2, cutface.getHeight(), mirror, false);
                        canvas.drawBitmap(cutface, 0.0f, 0.0f, new Paint());
                        canvas.drawBitmap(dst, cutface.getWidth() / 2, 0.0f, new Paint());
                    } else {
                        dst = Bitmap.createBitmap(cutface, cutface.getWidth() / 2, 0, cutface.getWidth() / 2, cutface.getHeight(), mirror, false);
                        canvas.drawBitmap(cutface, 0.0f, 0.0f, new Paint());
                        canvas.drawBitmap(dst, 0.0f, 0.0f, new Paint());
                    }

                    ((ImageView) findViewById(R.id.cutface)).setImageBitmap(overlaybitmap);
                    findViewById(R.id.mask).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv).setVisibility(View.INVISIBLE);

                    // Reveals the result 200 ms after the WAITING period; repeat() removes this
                    // callback if the user leaves earlier.
                    shotHdl.postDelayed(shotUpdater, WAITING + 200);
                }
            }
        });

        // Switches from the menu to camera scanning and sizes the result card with makeScreen;
        // without a valid name it only shows a toast.
        findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (startGame) {
                    needScan = true;
                    findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                    findViewById(R.id.menu_inner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.iv).setVisibility(View.VISIBLE);
                    screen = 0;
                    state = 1;

                    findViewById(R.id.adLayout).setBackgroundResource(R.drawable.down);
                    makeScreen();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Start game").build());
                } else {

                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.namefirst), Toast.LENGTH_SHORT);
                    toast.show();

                }
            }
        });

        /* Start of Camera block */
        // find our preview layout and subsequently set up a SurfaceView
        ImageView useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);
        // With a single camera the switch button is hidden and camera 0 is used; otherwise the
        // activity starts on camera 1.
        if (Camera.getNumberOfCameras() == 1) {
            Log.d(TAG, "Just one camera :((");
            useOtherCamera.setVisibility(View.INVISIBLE);
        } else {
            currentCameraId = 1;
            // Releases the current camera, clearing its preview callback first so no frame reaches
            // a released camera, then toggles the id and reopens. If open fails, mCam stays null
            // and surfaceCreated only stores the holder.
            useOtherCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Change camera").build());
                    if (mCam != null) {
                        mCam.setPreviewCallback(null);
                        mCam.stopPreview();
                        mCam.release();
                        mCam = null;
                    }

                    if (currentCameraId == 0) {
                        currentCameraId = 1;
                    } else {
                        currentCameraId = 0;
                    }
                    try {
                        mCam = Camera.open(currentCameraId);
                    } catch (Exception e) {
                        // cannot connect to camera
                    }
                    surfaceCreated(mCamSH);
                }
            });
        }
        mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
        mCamSH = mCamSV.getHolder();
        mCamSH.addCallback(this);
        // Push-buffer surface type, needed by the camera preview on older Android versions that
        // still honour it.
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        /* End of Camera block */

        ImageView vk = (ImageView) findViewById(R.id.vk);
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VK posts the result card last captured by sharePic, with the post text and title
                // strings.
                vk_bitmap = bitmap;
                vk_text = getString(R.string.post_desc);
                vk_title = getString(R.string.post_title);
                postVKWall();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("VK share").build());
            }
        });

        // Writes the card as a JPEG at quality 80 to Pictures/FOLDER/s_<millis>.jpg, then hands
        // the file and caption to the system send intent; I/O errors are only printed.
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Share").build());

                    File picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                    picturesDirectory.mkdirs();
                    String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    imageFile = new File(picturesDirectory, fileName);

                    try {
                        OutputStream fout = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.flush();
                        fout.close();

                        createShareIntent(Uri.fromFile(imageFile), getString(R.string.post_title) + " " + getString(R.string.post_desc) + " " + getString(R.string.applink));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same file writing as the share button, then createInstagramIntent targets the Instagram
        // app when it is installed.
        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("INSTA share").build());

                    File picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                    picturesDirectory.mkdirs();
                    String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    imageFile = new File(picturesDirectory, fileName);

                    try {
                        OutputStream fout = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.flush();
                        fout.close();

                        createInstagramIntent(Uri.fromFile(imageFile), getString(R.string.post_desc) + " " + getString(R.string.applink));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same file writing, then createGalleryIntent gets the media scanner to index the file and
        // shows the saved dialog.
        findViewById(R.id.gal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Save to gallery").build());

                    File picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                    picturesDirectory.mkdirs();
                    String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    imageFile = new File(picturesDirectory, fileName);

                    try {
                        OutputStream fout = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.flush();
                        fout.close();

                        createGalleryIntent(Uri.fromFile(imageFile), getString(R.string.post_desc));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Repeat and both back buttons lead to the same reset to the menu.
        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreTests();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("More tests").build());
            }
        });


    }

    /**
     * Sizes the result card to the menu width and builds the three-letter result text. Example: a
     * menu width of 1080 gives size 981 (1080 / 1.1 = 981.8), title text 98.1 px, result text
     * 176.58 px and 19 px margins.
     */
    private void makeScreen() {
        int size = (int) (findViewById(R.id.menu).getWidth() / KS);
        RelativeLayout.LayoutParams lpmask2 = (RelativeLayout.LayoutParams) findViewById(R.id.mask2).getLayoutParams();
        lpmask2.width = size;
        lpmask2.height = size;
        findViewById(R.id.mask2).setLayoutParams(lpmask2);

        Log.d("sizes", String.valueOf(size));

        ((TextView) findViewById(R.id.tresult1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size * 0.1));

        ((TextView) findViewById(R.id.tresult)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size * 0.18));


        RelativeLayout.LayoutParams topMarginText = (RelativeLayout.LayoutParams) findViewById(R.id.tresult1).getLayoutParams();
        topMarginText.topMargin = (int) (size * 0.02);
        findViewById(R.id.tresult1).setLayoutParams(topMarginText);

        RelativeLayout.LayoutParams bottomMarginText = (RelativeLayout.LayoutParams) findViewById(R.id.tresult).getLayoutParams();
        bottomMarginText.bottomMargin = (int) (size * 0.02);
        findViewById(R.id.tresult).setLayoutParams(bottomMarginText);


        RelativeLayout.LayoutParams lpmask1 = (RelativeLayout.LayoutParams) findViewById(R.id.mask1).getLayoutParams();
        lpmask1.width = size;
        lpmask1.height = size;
        lpmask1.topMargin = 0;

        findViewById(R.id.mask1).setLayoutParams(lpmask1);

        RelativeLayout.LayoutParams lpmask3 = (RelativeLayout.LayoutParams) findViewById(R.id.mask3).getLayoutParams();
        // mask3 sits below mask1 by half the KS surplus plus the back2 height; with size 981 that
        // is 981 + 49 + back2's height.
        lpmask3.topMargin = lpmask1.topMargin + lpmask1.height + (int) (size * (KS - 1) / 2) + findViewById(R.id.back2).getHeight();
        findViewById(R.id.mask3).setLayoutParams(lpmask3);

        // Only spaces are removed here; because startGame required at least three characters after
        // trimming and removing spaces, tLength is at least 3 whenever this runs.
        String replaceText = nametext.getText().toString();
        replaceText = replaceText.replace(" ", "");

        if (!replaceText.equals("")) {

            int tLength = replaceText.length();

            int oneChar = 0;
            int oneCharCenter = 0;

            String consarray = getString(R.string.consarray);
            String vowarray = getString(R.string.vowarray);

            rCons = new ArrayList<Integer>();
            rVow = new ArrayList<Integer>();

            // Letters match in either case; a character found in both strings lands in both lists.
            for (int i = 0; i < replaceText.length(); i++) {
                // Letters match in either case.
                if (consarray.toLowerCase().contains(Character.toString(replaceText.charAt(i)).toLowerCase())) {
                    rCons.add(i);
                }
            }

            for (int i = 0; i < replaceText.length(); i++) {
                if (vowarray.toLowerCase().contains(Character.toString(replaceText.charAt(i)).toLowerCase())) {
                    rVow.add(i);
                }
            }


            boolean leftNeighbour = false;

            // With at least one letter in each list, a random consonant position becomes the outer
            // letter and a random vowel position the centre.
            if (rCons.size() > 0 && rVow.size() > 0) {

                // Both lists are shuffled with the same seed, and the picks then come from two
                // separate Random instances.
                long seed = System.nanoTime();
                Collections.shuffle(rCons, new Random(seed));
                Collections.shuffle(rVow, new Random(seed));

                Random consRandom = new Random();
                Random vowRandom = new Random();


                int consIndex = consRandom.nextInt(rCons.size());
                int vowIndex = vowRandom.nextInt(rVow.size());

                oneChar = rCons.get(consIndex);
                oneCharCenter = rVow.get(vowIndex);

                Log.d("oneChar_inner", String.valueOf(oneChar) + " " + String.valueOf(oneCharCenter));


            } else {

                // No consonant/vowel pair found: use a random letter and its neighbour
                Random centerRandom = new Random();
                oneCharCenter = centerRandom.nextInt(tLength);

                Random sideRandom = new Random();
                leftNeighbour = sideRandom.nextBoolean();

                // The clamps keep both indices inside the name. Example: length 5, centre 4, right
                // side gives centre 3 and outer 4; centre 0, left side gives centre 1 and outer 0.
                if (leftNeighbour) {
                    if (oneCharCenter == 0) {
                        oneCharCenter = 1;
                    }
                    oneChar = oneCharCenter - 1;
                } else {
                    if (oneCharCenter == tLength - 1) {
                        oneCharCenter = tLength - 2;
                    }
                    oneChar = oneCharCenter + 1;
                }

            }

            Log.d("oneChar0", String.valueOf(oneCharCenter));
            Log.d("oneChar1", String.valueOf(tLength));
            Log.d("oneChar2", String.valueOf(oneChar));


            // Result is outer, centre, outer, upper-cased; for "Lena" with outer 0 and centre 1 it
            // reads "LEL".
            String resultText = Character.toString(replaceText.charAt(oneChar)) + Character.toString(replaceText.charAt(oneCharCenter)) + Character.toString(replaceText.charAt(oneChar));
            ((TextView) findViewById(R.id.tresult)).setText(resultText.toUpperCase());

        }
    }

    /**
     * Opens the store app's publisher search; when no activity handles the market scheme, the
     * resulting ActivityNotFoundException falls back to the web store page.
     */
    private void moreTests() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:JalleVan+Apps")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:JalleVan+Apps")));
        }
    }

    /**
     * Reads a string from the private preferences file named "var_" plus the package name; a
     * missing key or any exception yields "".
     */
    private String getVar(String key) {
        String s = "";
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            s = sPref.getString(key, "");
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Writes to the same preferences file with commit, which saves synchronously; exceptions are
     * swallowed, so a failed write leaves the old value.
     */
    private void setVar(String key, String val) {
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(key, val);
            ed.commit();
        } catch (Exception e) {

        }
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    /**
     * Stops the frame tick, the watchdog and the accelerometer, then releases the camera, clearing
     * its preview callback before stopping so no frame arrives for a released camera.
     */
    @Override
    public void onPause() {
        super.onPause();

        watchdogHdl.removeCallbacks(watchdogRun);
        findHdl.removeCallbacks(findUpdater);
        senSensorManager.unregisterListener(this);
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    /**
     * Reopens the same camera id without starting the preview, which surfaceCreated starts later.
     * Both handler chains are removed before reposting so only one of each runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception e) {
            // cannot connect to camera
        }

        watchdogHdl.removeCallbacks(watchdogRun);
        watchdogHdl.postDelayed(watchdogRun, 500);
        findHdl.removeCallbacks(findUpdater);
        findHdl.post(findUpdater);
        Log.d(TAG, "onResume()");

        // onActivityResult runs before onResume, so a gallery pick has already set imageUploaded;
        // detection starts 500 ms after the activity is back.
        if (imageUploaded) {
            imageUploadedHdl.postDelayed(imageUploadedRun, 500);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
        // Stops a pending result reveal before the media players it uses are released.
        shotHdl.removeCallbacks(shotUpdater);
        end.release();
        camera_click.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key so it opens nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * On the result or camera screen, back returns to the menu; only on the menu does the default
     * back run, after which a loaded interstitial is shown.
     */
    @Override
    public void onBackPressed() {

        if (findViewById(R.id.mask).getVisibility() == View.VISIBLE) {
            repeat();
        } else if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            repeat();
        } else {
            super.onBackPressed();
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        if (!uploadPhoto) {
            if (needScan) {

                if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];

                    Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z));


                    // Shows the reset hint when the x-axis reading exceeds 5 m/s², about a 30
                    // degree sideways tilt under normal gravity (asin(5 / 9.81) ≈ 30.6); it is
                    // hidden whenever the camera is not scanning.
                    if (Math.abs(x) > 5) {

                        findViewById(R.id.reset).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.reset).setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                findViewById(R.id.reset).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Resets to the menu: cancels a running analysis, clears the name, the progress and gallery
     * mode, hides the result and scrolls it back to the top. A loaded interstitial is shown after
     * 500 ms.
     */
    private void repeat() {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Repeat game").build());
        // The pending reveal and the progress timer are stopped first, so an analysis in progress
        // cannot show its result after the reset.
        shotHdl.removeCallbacks(shotUpdater);
        if (timer != null) {
            timer.cancel();
        }
        findViewById(R.id.anal).setVisibility(View.INVISIBLE);
        // Clearing the text fires the TextWatcher, which sets startGame to false and dims the
        // start button.
        nametext.setText("");
        donutProgress.setProgress(0);
        findViewById(R.id.adLayout).setBackgroundResource(0);
        findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
        findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);


        setTip();

        uploadPhoto = false;
        imageUploaded = false;

        findViewById(R.id.mask).setVisibility(View.INVISIBLE);
        // The photo button is dimmed so its tap does nothing until setFace or SearchFace finds a
        // face again.
        findViewById(R.id.photo).setAlpha(0.5f);
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);

        Handler adHdl = new Handler();
        adHdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, 500);

        needScan = false;

        ((ScrollView) findViewById(R.id.mask)).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) findViewById(R.id.mask)).fullScroll(View.FOCUS_UP);
            }
        }, 10L);
    }

    /**
     * Shows a random entry from the tips array; the array must not be empty, as nextInt(0) throws.
     */
    private void setTip() {
        Random rnd = new Random();
        String[] tips = getResources().getStringArray(R.array.tips);
        ((TextView) findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);
    }

    /**
     * Sends the image and caption straight to the first activity whose package starts with the
     * Instagram app id; when none matches, the user picks a target from a chooser.
     */
    private void createInstagramIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);

        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            startActivity(Intent.createChooser(share, "Share to"));
        } else {
            startActivity(share);
        }
    }

    /**
     * Send intent without a chooser, so the system resolves the target or asks the user itself.
     */
    private void createShareIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);

        startActivity(share);
    }


    /**
     * Same package match for the Twitter app; without it a browser opens the tweet web intent
     * carrying post_text rather than the caption.
     */
    private void createTwitterIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);

        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            String s = "https://twitter.com/intent/tweet?text=" + getString(R.string.post_text);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
        } else {
            startActivity(share);
        }

    }

    /**
     * Text-only variant of the Twitter share, with the same browser fallback.
     */
    private void createTwitterIntentText(String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, caption);

        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            String s = "https://twitter.com/intent/tweet?text=" + getString(R.string.post_text);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
        } else {
            startActivity(share);
        }
    }


    /**
     * Broadcasts a media-scan request so the saved file appears in gallery apps, then shows a
     * cancelable "saved" dialog.
     */
    private void createGalleryIntent(Uri uri, String caption) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        sendBroadcast(mediaScanIntent);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.saved));
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog savedDialog = builder.create();
        savedDialog.show();
    }

    /**
     * Runs once per shot, WAITING + 200 ms after the photo tap, unless repeat() cancels it first.
     * It ends the analysis screen, snapshots the result card and counts completed scans.
     */
    final Handler shotHdl = new Handler();
    final Runnable shotUpdater = new Runnable() {
        @Override
        public void run() {

            findViewById(R.id.anal).setVisibility(View.INVISIBLE);

            // Stops the progress timer even if it has not reached 100 yet.
            timer.cancel();

            // Rewinds the finish sound so a still-playing earlier instance restarts from the
            // beginning.
            if (end.isPlaying()) {
                end.pause();
            }
            end.seekTo(0);
            end.start();

            // The card is captured at this point, when the mirrored face and result text are
            // already in mask2.
            sharePic();

            /* Apply the animation to the ImageView */
            Animation animBounce_cutface = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bounce_scale);
            Animation animBounce_re = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bounce_scale);
            Animation animBounce_vk = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bounce_scale);
            Animation animBounce_in = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bounce_scale);
            Animation animBounce_sv = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bounce_scale);
            Animation animBounce_sh = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bounce_scale);

            // Staggered entrances: the card starts at once, then repeat at 400 ms, save at 600, VK
            // at 800, Instagram at 1000 and share at 1200.
            animBounce_re.setStartOffset(400);
            animBounce_sv.setStartOffset(600);
            animBounce_vk.setStartOffset(800);
            animBounce_in.setStartOffset(1000);
            animBounce_sh.setStartOffset(1200);

            findViewById(R.id.mask2).startAnimation(animBounce_cutface);
            findViewById(R.id.repeat).startAnimation(animBounce_re);
            findViewById(R.id.gal).startAnimation(animBounce_sv);
            findViewById(R.id.vk).startAnimation(animBounce_vk);
            findViewById(R.id.in).startAnimation(animBounce_in);
            findViewById(R.id.share).startAnimation(animBounce_sh);

            // The stored count starts as "", which fails to parse and counts as 0. The first scan
            // stores 1, and the second finds 1, so (1 + 1) % 2 == 0 shows the dialog, at most
            // three times per activity instance.
            String sscanCnt = getVar("scanCnt");

            int scanCnt = 0;
            try {
                scanCnt = Integer.parseInt(sscanCnt);
            } catch (Exception e) {
            }

            setVar("scanCnt", String.valueOf(scanCnt + 1));
            Log.d(TAG, "scanCnt = " + String.valueOf(scanCnt));

            if ((scanCnt + 1) % 2 == 0 && news_counter < 3) {
                news_counter++;
                tracker.send(new HitBuilders.EventBuilder().setCategory("Dialog Window").setAction("Show dialog").setLabel(String.valueOf(news_counter)).build());
                WAStat.showAD(DIALOG_WAITING);
            }
        }
    };

    final Handler findHdl = new Handler();
    /**
     * Reposts itself every 100 ms until onPause removes it, so frame conversion is capped at about
     * ten per second whatever the preview frame rate.
     */
    final Runnable findUpdater = new Runnable() {
        @Override
        public void run() {
            screenshot = true;
            findHdl.postDelayed(findUpdater, 100);
        }
    };

    private Runnable watchdogRun = new Runnable() {
        @Override
        public void run() {
            // Restart the preview if no frames arrived since the last check
            if (needScan) {
                if (watchdog == old_watchdog) {
                    if (mCamSH != null) {
                        Log.d(TAG, "watchdog");
                        surfaceCreated(mCamSH);
                    }
                }
            }

            // The snapshot advances only while scanning; after a pause in scanning, the first
            // check compares against the value saved at the last scanning check.
            if (needScan) {
                old_watchdog = watchdog;
            }

            watchdogHdl.postDelayed(watchdogRun, 500);
        }
    };

    private void postVKWall() {
        // Without a session that can be woken, this starts VK login and returns; onReceiveNewToken
        // later runs postVKWall again through vkRunnable.
        if (!VKSdk.wakeUpSession()) {
            VKSdk.authorize(sMyScope);
        } else {
            VKShareDialog shareDialog = new VKShareDialog();
            if (vk_bitmap != null) {
                // The card is uploaded as a PNG image attachment only when one exists; the text
                // and store link are always attached.
                shareDialog.setAttachmentImages(new VKUploadImage[]{
                        new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())
                });
            }
            shareDialog.setText(vk_text).setAttachmentLink(vk_title, vk_link)
                    .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                        @Override
                        public void onVkShareComplete(int postId) {

                        }

                        @Override
                        public void onVkShareCancel() {

                        }
                    }).show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
        }
    }

    /**
     * A fresh token re-runs the pending share after 200 ms, an expired token starts login again,
     * and a captcha error opens the SDK's captcha dialog.
     */
    private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            vkHandler.postDelayed(vkRunnable, 200);
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }
    };

    private Handler vkHandler = new Handler();
    private Runnable vkRunnable = new Runnable() {
        @Override
        public void run() {
            postVKWall();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The VK helper sees every result first, so its login results are handled before the
        // gallery check.
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // The picked item is read as a file path from the DATA column, then decoded as RGB_565
            // to halve memory use, as the detector input does. Without a cursor or a readable file
            // the bitmap stays null, and SearchFace reports that no face was found.
            String picturePath = null;
            if (cursor != null) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
            }

            Log.d("selectedImage", String.valueOf(selectedImage));

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            photo_bmp_temp = BitmapFactory.decodeFile(picturePath, opts);

            // Only flags the pick; detection starts later from onResume through imageUploadedRun.
            imageUploaded = true;

        } else {
            // Any other result, including a cancelled pick, restarts the camera preview and
            // resumes scanning, which the gallery tap had stopped.
            surfaceCreated(mCamSH);
            findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
            uploadPhoto = false;
            imageUploaded = false;
            needScan = true;
        }
        Log.d("imageuploaded", "imageuploaded");
    }


    private Handler imageUploadedHdl = new Handler();
    /**
     * Shows a non-cancelable progress dialog and hides the camera views. It sets uploadPhoto so
     * camera frames are skipped, then starts SearchFace with false, meaning no face has been found
     * yet.
     */
    private Runnable imageUploadedRun = new Runnable() {
        @Override
        public void run() {
            Log.d("imageUploaded", String.valueOf(imageUploaded));
            if (imageUploaded) {

                progressD = new ProgressDialog(MainActivity.this);
                progressD.setMessage(getString(R.string.loading));
                progressD.show();
                progressD.setCancelable(false);

                findViewById(R.id.iv).setVisibility(View.INVISIBLE);

                findViewById(R.id.surface_camera).setVisibility(View.INVISIBLE);

                uploadPhoto = true;
                new SearchFace().execute(false);
            }
        }
    };


    /**
     * Searches the gallery photo off the UI thread, then shows the found or not-found dialog and
     * puts the screen into gallery or camera mode.
     */
    private class SearchFace extends AsyncTask<Boolean, Void, Boolean> {

        // Try each rotation, then each rotation mirrored, until a face is found
        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean facedetect = params[0];
            // A null decode, such as an unreadable path, returns false and leads to the not-found
            // dialog.
            if (photo_bmp_temp == null) {
                return false;
            }
            if (!facedetect) {
                for (Integer degree : degrees) {
                    // Each attempt replaces photo_bmp and lets setFacePhoto overwrite count,
                    // cutface and the coordinates on this background thread; onPostExecute reads
                    // them afterwards on the UI thread.
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, false);

                    facedetect = setFacePhoto();

                    if (facedetect) {
                        break;
                    }
                }
            }

            if (!facedetect) {
                for (Integer degree : degrees) {
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, true);
                    facedetect = setFacePhoto();
                    if (facedetect) {
                        break;
                    }
                }
            }

            return facedetect;
        }

        @Override
        protected void onPostExecute(Boolean facedetect) {
            progressD.dismiss();
            imageUploaded = false;
            // Scanning is re-enabled so the photo tap's condition can pass; with uploadPhoto still
            // true, the tap reuses the gallery cutface instead of cropping cam_bmp.
            needScan = true;

            if (facedetect) {
                findViewById(R.id.image_gallery).setVisibility(View.VISIBLE);


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.found));
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Confirming the found dialog runs the normal photo tap, starting
                                // the same analysis as a camera shot.
                                findViewById(R.id.photo).performClick();
                            }
                        });

                AlertDialog foundDialog = builder.create();
                foundDialog.show();

                findViewById(R.id.photo).setAlpha(1);

                ImageView imageGallery = (ImageView) findViewById(R.id.image_gallery);
                imageGallery.setImageBitmap(cutface);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.notfound));
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog notFoundDialog = builder.create();
                notFoundDialog.show();

                // Not found: the screen returns to camera scanning, with the photo button dimmed
                // until a face is seen.
                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);

                ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
                findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);

                uploadPhoto = false;
            }
        }
    }

    /**
     * Hides the loading screen and shows menu_inner; it is called both from the delayed runnable
     * and from onAdLoaded, and repeat calls are harmless.
     */
    public void hideLoad() {

        View loading = findViewById(R.id.loading);

        if (loading != null) {
            loading.setVisibility(View.INVISIBLE);
            findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Called by the SurfaceHolder and also directly by the camera switch, the watchdog and
     * onActivityResult. Without an open camera it only keeps the holder; with one it binds the
     * preview, sizes the view and starts the preview.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (this.mCam == null) {
            // Save the holder
            this.mCamSH = holder;
        } else {
            // CAMERA ALREADY RUNNING
            // -----------------------------------------------
            try {
                this.mCam.setPreviewDisplay(holder);
                this.mCam.setPreviewCallback(this);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // get parameters
            Camera.Size previewSize = mCam.getParameters().getPreviewSize();

            // READ THE "ASPECT RATIO"
            float aspectRatio = (float) previewSize.width
                    / (float) previewSize.height;

            // READ DIMENSION OF SURFACE VIEW
            int previewSurfaceWidth = this.mCamSV.getWidth();
            int previewSurfaceHeight = this.mCamSV.getHeight();

            // CALCULATE "FINAL PREVIEW DIMENSION" and SET PREVIEW DIMENSION
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) // PORTRAIT
            {
                // The display is rotated 90 degrees in portrait; cameras that reject this keep
                // their default orientation, since the exception is ignored.
                try {
                    mCam.setDisplayOrientation(90);
                } catch (Exception e) {
                }
                w = previewSurfaceWidth;
                h = (int) (previewSurfaceWidth * aspectRatio);
            } else // LANDSCAPE
            {
                try {
                    mCam.setDisplayOrientation(0);
                } catch (Exception e) {
                }
                w = (int) (previewSurfaceHeight * aspectRatio);
                h = previewSurfaceHeight;

            }

            lp = new RelativeLayout.LayoutParams(w, h);
            int top = findViewById(R.id.topbar).getHeight();
            // The view starts below the top bar, the same offset the photo tap uses as the crop's
            // top edge.
            lp.topMargin = top;
            findViewById(R.id.surface_camera).setLayoutParams(lp);

            // START THE PREVIEW
            this.mCam.startPreview();
            camInited = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Counted on every frame, converted or not, so the watchdog sees frames even while nothing
        // is being detected.
        watchdog++;
        if (screenshot) {
            if (!uploadPhoto) {
                screenshot = false;
                Camera.Parameters parameters = camera.getParameters();
                int width = parameters.getPreviewSize().width;
                int height = parameters.getPreviewSize().height;
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, width, height);
                // The NV21 preview buffer is JPEG-encoded at quality 90 and decoded back, giving a
                // Bitmap that FaceDetector and the crop can use.
                YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
                yuv.compressToJpeg(rect, 90, outstr);

                // In portrait, frames are rotated 90 degrees to match the rotated display, and
                // frames from camera 1 are also mirrored.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    if (currentCameraId == 0) {
                        cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, false);
                    } else {
                        cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, true);
                    }
                } else {
                    cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
                }

                // The frame is stretched to exactly the SurfaceView size, so crop coordinates
                // taken from views line up; before layout, when the size is 0, detection is
                // skipped.
                if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0) {
                    cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);
                    setFace();
                }
            }
        }
    }

    /**
     * Mirrors horizontally first when flip is set, then rotates with filtering. Example: a 640x480
     * source rotated 90 comes out 480x640.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip) {
        Matrix matrix = new Matrix();

        if (flip) {
            matrix.preScale(-1.0f, 1.0f);
        }

        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

    }


    /**
     * Runs for each converted frame while scanning and turns the photo button on or off. If the
     * detector throws, count stays 0 and the button keeps the state from the previous frame.
     */
    public void setFace() {

        if (needScan) {
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            PointF midpoint = new PointF();
            int width = cam_bmp.getWidth();
            int height = cam_bmp.getHeight();
            count = 0;
            try {
                FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
                count = fd.findFaces(cam_bmp, faces);
            } catch (Exception e) {
                Log.e("face", "setFace(): " + e.toString());
                return;
            }

            Log.d(TAG, "face cnt " + String.valueOf(count));
            if (count > 0) {

                findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(1);

                // MAX_FACES is 1, so at most one face is stored and the arrays always have a
                // single slot.
                count = 1;
                fpx = new int[count];
                fpy = new int[count];
                fpx_eye = new int[count * 2];
                fpy_eye = new int[count * 2];

                for (int i = 0; i < count; i++) {
                    try {
                        faces[i].getMidPoint(midpoint);
                        fpx[i] = (int) midpoint.x;
                        fpy[i] = (int) midpoint.y;

                        ox = fpx[i];
                        oy = fpy[i];
                        distance = faces[i].eyesDistance() * 1.5f;
                        Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                    } catch (Exception e) {
                        Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                    }
                }
            } else {
                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);
                // -1000 marks that no face is present.
                ox = -1000;
                oy = -1000;
            }
        }
    }

    /**
     * Detects a face in photo_bmp and, on success, crops a square around it into cutface; it
     * returns true whenever the detector counted a face.
     */
    public boolean setFacePhoto() {
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        PointF midpoint = new PointF();
        int width = photo_bmp.getWidth();
        int height = photo_bmp.getHeight();
        count = 0;
        boolean facedetect = false;
        try {
            FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
            count = fd.findFaces(photo_bmp, faces);
        } catch (Exception e) {
            Log.e("face", "setFace(): " + e.toString());
            return facedetect;
        }

        Log.d(TAG, "face cnt photo " + String.valueOf(count));
        if (count > 0) {
            count = 1;
            fpx = new int[count];
            fpy = new int[count];

            for (int i = 0; i < count; i++) {
                try {
                    faces[i].getMidPoint(midpoint);
                    fpx[i] = (int) midpoint.x;
                    fpy[i] = (int) midpoint.y;

                    ox = fpx[i];
                    oy = fpy[i];
                    distance = faces[i].eyesDistance() * 1.5f;

                    float aspect = 3;

                    // Crop area around the face, clamped to the photo bounds
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                    // The square starts 0.4 of its side above the midpoint. Example: eye distance
                    // 40 gives distance 60 and side 180; midpoint (300, 400) gives top 328 and
                    // left 210.
                    lp.topMargin = (int) (fpy[0]-distance * 0.8 * aspect / 2);
                    lp.leftMargin = (int) (fpx[0] - distance * aspect / 2);
                    lp.height = (int) (distance * aspect);
                    lp.width = (int) (distance * aspect);

                    // Near the edges the crop is clamped and can shrink or lose its square shape;
                    // a bottom edge at 508 in a 480 px high photo cuts the height from 180 to 152.
                    if(lp.topMargin < 0) {
                        lp.topMargin = 0;
                    }
                    if(lp.leftMargin < 0){
                        lp.leftMargin = 0;
                    }
                    if(lp.topMargin+lp.height > photo_bmp.getHeight()){
                        lp.height = photo_bmp.getHeight() - lp.topMargin;
                    }
                    if(lp.leftMargin+lp.width > photo_bmp.getWidth()){
                        lp.width = photo_bmp.getWidth() - lp.leftMargin;
                    }

                    cutface = Bitmap.createBitmap(photo_bmp, lp.leftMargin, lp.topMargin, lp.width, lp.height);

                    Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                } catch (Exception e) {
                    Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                }
            }
            facedetect = true;
        }else{
            ox = -1000;
            oy = -1000;
        }
        return facedetect;
    }

    /**
     * Draws white circles of radius 10 at estimated eye positions, the midpoint x plus or minus
     * half the eye distance at the same y, on an ARGB_8888 copy, and shows it in cutface_anal. The
     * eye arrays are sized from count left by the previous detection.
     */
    public void detectFaceBitmap(Bitmap myBitmap) {
        FaceDetector.Face[] myFace = new FaceDetector.Face[MAX_FACES];
        FaceDetector myFaceDetect = new FaceDetector(myBitmap.getWidth(), myBitmap.getHeight(), MAX_FACES);
        int numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myFace);
        PointF myMidPoint = new PointF();
        Bitmap bmOverlayFace = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasFace = new Canvas(bmOverlayFace);
        canvasFace.drawBitmap(myBitmap, 0, 0, null);

        Paint myPaint = new Paint();
        myPaint.setColor(Color.WHITE);
        myPaint.setStrokeWidth(2);

        fpx_eye = new int[count * 2];
        fpy_eye = new int[count * 2];

        Log.d("numberOfFaceDetected", String.valueOf(numberOfFaceDetected));


        for (int i = 0; i < numberOfFaceDetected; i++) {
            myFace[i].getMidPoint(myMidPoint);
            eyesdist = myFace[i].eyesDistance();
            fpx_eye[i * 2] = (int) (myMidPoint.x - eyesdist / 2);
            fpy_eye[i * 2] = (int) (myMidPoint.y);
            fpx_eye[i * 2 + 1] = (int) (myMidPoint.x + eyesdist / 2);
            fpy_eye[i * 2 + 1] = (int) (myMidPoint.y);
            Log.d("eye_x", String.valueOf(fpx_eye[i * 2]));
            Log.d("eye_y", String.valueOf(fpy_eye[i * 2 + 1]));
            canvasFace.drawCircle(fpx_eye[i * 2], fpy_eye[i * 2], 10, myPaint);
            canvasFace.drawCircle(fpx_eye[i * 2 + 1], fpy_eye[i * 2 + 1], 10, myPaint);
        }

        ImageView imgview_face = (ImageView) findViewById(R.id.cutface_anal);
        imgview_face.setImageBitmap(bmOverlayFace);
    }

    /**
     * Captures mask2, which holds the result card, from its drawing cache into bitmap for the
     * share, save and VK buttons.
     */
    public void sharePic() {
        findViewById(R.id.mask2).setDrawingCacheEnabled(true);
        bitmap = Bitmap.createBitmap(findViewById(R.id.mask2).getDrawingCache());
        findViewById(R.id.mask2).setDrawingCacheEnabled(false);
    }


}
