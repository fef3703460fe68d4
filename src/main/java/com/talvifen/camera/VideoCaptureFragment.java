/*
 * Runs a camera screen that either records low-quality 3gp video or takes still photos, chosen by
 * isVideo. onCreateView builds the views and starts an orientation listener that turns the
 * buttons. onResume opens camera 0 onto the SurfaceView and starts a Timer; its tasks post
 * REQUEST_AUTO_FOCUS to the handler, which autofocuses and schedules the next task. A photo press
 * sets shouldTakePhoto, so the next autofocus callback takes the picture; the JPEG is scaled,
 * saved and sent to a preview activity whose result may finish the host. stopRecording releases
 * both the recorder and the camera, so callers reopen the camera afterwards.
 */
package com.talvifen.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.ui.OnFinishedListener;
import com.talvifen.ui.QPIPicturePreviewActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.Size;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class VideoCaptureFragment extends Fragment implements SurfaceHolder.Callback {

    private Context mContext;
    private ImageView start = null;
    private View exit = null;
    private View use = null;
    private MediaRecorder mediarecorder = null;
    private SurfaceView surfaceview = null;
    private Camera mCamera = null;
    private String path = "";
    private Chronometer timer = null;
    /**
     * True records video and false takes photos; it is read again on every capture click, but the
     * surface layout is only chosen once, in initViews.
     */
    private boolean isVideo = true;
    /**
     * Photo paths returned by the preview activity under PHOTOS_KEY; sent back to it on each
     * preview and to the caller on exit.
     */
    private ArrayList<String> photos = null;
    /**
     * Target photo size: loaded from preferences in initViews and changed by the size popup, it is
     * the surface fixed size in photo mode and the scale target for saved JPEGs.
     */
    private int IMAGE_WIDTH = 720;
    private int IMAGE_HEIGHT = 480;
    private View recodertext = null;
    private View settingLayout = null;
    private String[] settingLevels = null;
    private PopupWindow popupWindow = null;
    /**
     * Preference keys for the chosen photo size and the saved flash mode.
     */
    private final String PICTURE_WIDTH = "PICTURE_WIDTH";
    private final String PICTURE_HEIGHTH = "PICTURE_HEIGHTH";
    private final String FLASH_LIGHT_SETTING = "FLASH_LIGHT_SETTING";

    private static final int REQUEST_PREVIEW = 0x911;
    public static final String BITMAP_PATH_EXTRA = "bitmap path extra";
    public static final String BITMAP_EXTRA = "bitmap extra";

    /**
     * Set by a photo press so that the next autofocus completion, or a failed autofocus request,
     * takes the picture; cleared right after takePicture is called.
     */
    private boolean shouldTakePhoto = false;
    private static final int REQUEST_AUTO_FOCUS = 0x912;
    /**
     * Created in onResume and cancelled in onStop; each FocusTimerTask sends one message, and the
     * handler schedules the next task.
     */
    private Timer focusTimer = null;
    /**
     * True while an autoFocus call is outstanding; while it is set, the handler neither starts
     * another focus nor schedules another timer task.
     */
    private boolean isFocus = false;
    /**
     * Delay in milliseconds between autofocus requests.
     */
    private static final int AUTO_FOCUS_DELAY = 3600;
    private static final int IMAGE_QUALITY = 80;
    private static final String TAG = "VideoActviity";
    private ImageView ivFlashLightSetting = null;

    /**
     * When false, onResume neither reopens the camera nor restarts the focus timer; it is cleared
     * when a preview result finishes the host activity.
     */
    boolean shouldInit = true;
    /**
     * Toggled by the start button in video mode; the exit button discards the recording only while
     * this is true.
     */
    boolean isVideoRecording = false;

    private OrientationEventListener mOrientationEventListener;
    /**
     * Sensor angle last used to rotate the buttons; a landscape update fires again when the angle
     * moves more than 90 degrees from it.
     */
    private int mLastRotation;

    /**
     * The listener is called from onResume after each camera open attempt, whether or not the open
     * succeeded.
     */
    public void setInitializeListener(OnFinishedListener listener) {
        mInitializeListener = listener;
    }

    public void setVideoMode(boolean isVideo) {
        this.isVideo = isVideo;
    }

    private OnFinishedListener mInitializeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mContext is the host activity; the later casts to Activity for setResult and finish rely
        // on that.
        mContext = this.getActivity();
        View mView = inflater.inflate(R.layout.activity_video_a, null);
        initViews(mView);
        updateFlashIcon();
        // Enabled here and disabled in onDestroy, so button rotation follows the device for the
        // fragment's whole view life.
        mOrientationEventListener = new OrientationListener(mContext);
        // 启动监听
        mOrientationEventListener.enable();
        return mView;
    }

    /**
     * Shows the off or on icon from the saved flash mode, which defaults to "off"; any other
     * stored value leaves the icon unchanged.
     */
    private void updateFlashIcon() {
        String sFlashSetting = QPIApplication.getPreference(FLASH_LIGHT_SETTING, "off");
        Resources res = getResources();
        int goldColor = res.getColor(R.color.golden);
        // 更新闪光灯icon color
        if ("off".equals(sFlashSetting)) {
            ivFlashLightSetting.setImageResource(R.drawable.camera_flash_off);
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(sFlashSetting)) {
            int whiteColor = res.getColor(R.color.video_text_color);
            ivFlashLightSetting.setImageResource(R.drawable.camera_flash_on);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // releaseCamera empties mCamera first, so every resume opens the camera again from scratch
        // rather than reusing a handle.
        if (shouldInit) {
            releaseCamera();
            if (null == mCamera) {
                openCamera();
                if (mInitializeListener != null) {
                    mInitializeListener.onFinished();
                }
            }
            // Starts the autofocus chain; a new Timer is needed when onStop has cancelled and
            // cleared the previous one.
            FocusTimerTask ft = new FocusTimerTask();
            if (focusTimer == null) {
                focusTimer = new Timer();
            }
            focusTimer.schedule(ft, AUTO_FOCUS_DELAY);
        }
    }

    /**
     * Stops the preview and frees the camera; it does nothing when no camera is held.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @SuppressLint("NewApi")
    private void initViews(View mView) {
        SharedPreferences sp = QPIApplication.sharedPreferences;
        // Defaults are 720x480 until the size popup stores a preset.
        IMAGE_WIDTH = sp.getInt(PICTURE_WIDTH, 720);
        IMAGE_HEIGHT = sp.getInt(PICTURE_HEIGHTH, 480);
        // An IS_VIDEO extra on the host's intent overrides any value set through setVideoMode.
        Intent it = getActivity().getIntent();
        if (it != null && it.hasExtra("IS_VIDEO")) {
            isVideo = it.getBooleanExtra("IS_VIDEO", true);
        }

        start = (ImageView) mView.findViewById(R.id.start);
        start.setImageResource(R.drawable.vedio_start_selector);
        exit = mView.findViewById(R.id.exit);
        use = mView.findViewById(R.id.use);
        use.setVisibility(View.GONE);
        mView.findViewById(R.id.use_count).setVisibility(View.GONE);
        mView.findViewById(R.id.view_use).setVisibility(View.VISIBLE);
        // timer and recodertext below both refer to the same recodertext view, once as a
        // Chronometer and once as a plain View for visibility.
        timer = (Chronometer) mView.findViewById(R.id.recodertext);
        start.setOnClickListener(recordVideoListener);
        exit.setOnClickListener(exitRecordListener);
        use.setOnClickListener(useListener);
        surfaceview = (SurfaceView) mView.findViewById(R.id.surfaceview);
        surfaceHolder = surfaceview.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setKeepScreenOn(true);

        recodertext = mView.findViewById(R.id.recodertext);
        settingLayout = mView.findViewById(R.id.ivSetting);
        settingLayout.setVisibility(View.GONE);

        // Video mode fixes the buffer at 320x240 and sizes the view to a 240:320 portrait shape;
        // on a 1080x1920 screen 1080*320 is not above 1920*240, so the view is 1080 wide and
        // 320*1080/240 = 1440 high.
        if (isVideo) {
            surfaceHolder.setFixedSize(320, 240);
            int screenWidth = AppUtils.getScreenSize(getActivity()).width;
            int screenHeight = AppUtils.getScreenSize(getActivity()).height;
            RelativeLayout.LayoutParams params = (LayoutParams) surfaceview.getLayoutParams();
            // Taken when the screen is wider than 3:4, e.g. 1200x1280 gives width 240*1280/320 =
            // 960 at full height 1280.
            if (screenWidth * 320 > screenHeight * 240) {
                params.width = 240 * screenHeight / 320;
                params.height = screenHeight;
            } else {
                params.width = screenWidth;
                params.height = 320 * screenWidth / 240;
            }
            surfaceview.setLayoutParams(params);
        } else {
            surfaceHolder.setFixedSize(IMAGE_WIDTH, IMAGE_HEIGHT);
            recodertext.setVisibility(View.GONE);
        }
        if (!isVideo) { // 拍照模式
        }

        // Labels for the size popup; entries 0 to 2 map to the presets in onSettingLayoutClicked.
        settingLevels = getResources().getStringArray(R.array.camera_setting_levels);

        ivFlashLightSetting = (ImageView) mView.findViewById(R.id.ivFlashSetting);
        ivFlashLightSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onFlashSettingLayoutClicked(v);
            }
        });

        // 始终将按钮位置保持在平面状态
        AppUtils.setRotationCompat(start, 0.0F);
        // Buttons start unrotated; OrientationListener turns them later as the device rotates.
        AppUtils.setRotationCompat(ivFlashLightSetting, 0.0F);
        AppUtils.setRotationCompat(use, 0.0F);
    }

    /**
     * 闪光灯设置
     */
    public void onFlashSettingLayoutClicked(View v) {
        // Toggles between off and torch, with off as the default; the new mode is saved and the
        // icon updated only when a camera is open and setParameters succeeds.
        String sFlashSetting = QPIApplication.getPreference(FLASH_LIGHT_SETTING, Camera.Parameters.FLASH_MODE_OFF);
        // toggle flash mode
        if (Camera.Parameters.FLASH_MODE_OFF.equals(sFlashSetting)) {
            sFlashSetting = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(sFlashSetting)) {
            sFlashSetting = Camera.Parameters.FLASH_MODE_OFF;
        }
        if (null != mCamera) {
            Parameters parameters = mCamera.getParameters();
            try {
                parameters.setFlashMode(sFlashSetting);
                mCamera.setParameters(parameters);
                // commit writes the preference synchronously so updateFlashIcon reads the new
                // value.
                QPIApplication.sharedPreferences.edit().putString(FLASH_LIGHT_SETTING, sFlashSetting).commit();
                updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
                // A device that rejects the flash mode keeps its old setting and shows a toast.
                Toast.makeText(mContext, R.string.flashlight_unsurpported, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Shows a popup list of size presets anchored near v; picking one stores the size and resizes
     * the surface at once.
     */
    public void onSettingLayoutClicked(View v) {

        // Closes any popup still showing so only one is on screen.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // location of the word 'setting'
        int[] locations = new int[2];
        v.getLocationOnScreen(locations);
        int x = locations[0];
        int y = locations[1];

        Log.i("tiger log", "before x: " + x + " y: " + y);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View popupView = inflater.inflate(R.layout.camera_setting_list, null);
        ListView lv = (ListView) popupView.findViewById(R.id.settingListView);
        lv.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup arg2) {

                if (convertView == null) {
                    // Reuses recycled rows and inflates a new row only when none is given.
                    convertView = inflater.inflate(R.layout.textview, null);
                }
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                tv.setText(settingLevels[position]);
                tv.setBackgroundResource(R.drawable.camera_setting_bg);
                convertView.setBackgroundResource(R.drawable.camera_setting_bg);
                return convertView;
            }

            @Override
            public long getItemId(int id) {
                return id;
            }

            @Override
            public Object getItem(int position) {
                return settingLevels != null ? settingLevels[position] : null;
            }

            @Override
            public int getCount() {
                return settingLevels != null ? settingLevels.length : 0;
            }
        });
        lv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                popupWindow.dismiss();
                popupWindow = null;
                SharedPreferences sp = QPIApplication.sharedPreferences;
                // Positions 0, 1 and 2 give 720x480, 800x600 and 1280x720; any other position
                // keeps the current size but still saves it.
                if (position == 0) {
                    IMAGE_WIDTH = 720;
                    IMAGE_HEIGHT = 480;
                } else if (1 == position) {
                    IMAGE_WIDTH = 800;
                    IMAGE_HEIGHT = 600;
                } else if (2 == position) {
                    IMAGE_WIDTH = 1280;
                    IMAGE_HEIGHT = 720;
                }

                Editor editor = sp.edit();
                editor.putInt(PICTURE_WIDTH, IMAGE_WIDTH);
                editor.putInt(PICTURE_HEIGHTH, IMAGE_HEIGHT);
                editor.commit();
                // Changing the fixed size triggers surfaceChanged, which restarts the preview.
                surfaceHolder.setFixedSize(IMAGE_WIDTH, IMAGE_HEIGHT);
            }
        });

        // Measuring with UNSPECIFIED specs yields the list's natural width, used below for the
        // popup width plus 10 px.
        popupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        lv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        Log.i("tiger log", "listView width: " + popupView.getMeasuredWidth());
        // Next, y moves down by a third of v's height and x becomes the distance from the right
        // screen edge plus 10, e.g. screen width 1080 and x 900 give 190.
        Size screenSize = AppUtils.getScreenSize((Activity) mContext);
        Log.i("tiger log", "screen width: " + screenSize.width + " Screen height: " + screenSize.height);

        // yOffset
        y += v.getHeight() / 3;

        // xOffset from top right corner
        x = screenSize.width - x + 10;

        Log.i("tiger log", "after x: " + x + " y: " + y);
        popupWindow = AppUtils.showPopupWindow(popupView, v, popupView.getMeasuredWidth() + 10, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM, x, y);
    }

    @SuppressWarnings("deprecation")
    private void openCamera() {
        if (null == mCamera) {
            try {
                mCamera = Camera.open(0);
                setCamera(mCamera);
                // The orientation is computed for id 0, the same camera opened above.
                mCamera.setDisplayOrientation(calculateDisplayOrientation(getActivity(), 0, mCamera));
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                releaseCamera();
                e.printStackTrace();
            }
        }
    }

    /*
     * Calculate the proper display orientation based on the current activity's
     * rotation and the camera's mounting orientation.
     * requestedCamera是我们指定的摄像头id
     */
    private int calculateDisplayOrientation(Activity activity, int requestedCamera, android.hardware.Camera camera) {
        // Maps the display rotation to degrees and combines it with the sensor's mounting angle. A
        // back camera mounted at 90 on a display at rotation 0 gives (90 - 0 + 360) % 360 = 90; a
        // front camera at 270 with display rotation 90 gives (270 + 90) % 360 = 0, then (360 - 0)
        // % 360 = 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(requestedCamera, info);

        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int displayOrientation;
        // Front cameras are mirrored, so the summed angle is reversed.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            // back-facing
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        return displayOrientation;
    }

    /**
     * In video mode the button toggles recording on and off; in photo mode each press asks for a
     * photo.
     */
    private OnClickListener recordVideoListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isVideo) {
                if (!isVideoRecording) {

                    isVideoRecording = true;
                    recodertext.setVisibility(View.VISIBLE);
                    use.setVisibility(View.GONE);
                    startCapture(v);
                } else {
                    // The button stays disabled after a stop, leaving use or exit; in video mode
                    // only exit-while-recording enables it again.
                    start.setEnabled(false);
                    stopRecording();
                    isVideoRecording = false;
                    use.setVisibility(View.VISIBLE);
                }
            } else {
                startCapture(v);
            }
        }
    };

    /**
     * Ends the recording, which also frees the camera, and swaps the start button for use.
     */
    private OnClickListener stopRecordListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            stopRecording();
            start.setVisibility(View.GONE);
            use.setVisibility(View.VISIBLE);
        }
    };

    /**
     * While recording, exit stops the recorder, deletes the partial file and reopens the preview.
     * Otherwise it returns any collected photos with fileType 275 and closes the host.
     */
    private OnClickListener exitRecordListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isVideoRecording) {
                start.setEnabled(true);
                stopRecording();
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
                openCamera();
                isVideoRecording = false;
                recodertext.setVisibility(View.GONE);
                use.setVisibility(View.GONE);
            } else {
                exit.setVisibility(View.VISIBLE);
                use.setVisibility(View.GONE);
                if (photos != null && photos.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("fileType", 275);
                    intent.putExtra("PHOTOS_KEY", photos);
                    ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                }
                finishActivity();
            }
        }
    };

    /**
     * Throws away the recorded file and reopens the preview with start, exit and use reset.
     */
    private OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            stopRecording();
            File f = new File(path);
            f.delete();
            openCamera();
            start.setVisibility(View.VISIBLE);
            exit.setVisibility(View.VISIBLE);
            use.setVisibility(View.GONE);
        }
    };

    /**
     * Serves both timer focus and photo presses; the success flag is ignored, so a pending photo
     * is taken whether or not focus locked.
     */
    private AutoFocusCallback autoFocusCb = new AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (mCamera != null) {
                mCamera.setOneShotPreviewCallback(null);
            }
            if (shouldTakePhoto) {
                takePicture();
                shouldTakePhoto = false;
            }
            // Clearing this lets the next timer message start a new focus.
            isFocus = false;
        }

    };

    /**
     * Tied to the looper of the thread that builds the fragment; the Timer thread only posts
     * messages here, so the camera calls below run on that looper thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (REQUEST_PREVIEW == what) {
                // Opens the preview activity with the saved JPEG path and the current photo list;
                // its answer arrives in onActivityResult.
                Intent it = new Intent(mContext, QPIPicturePreviewActivity.class);
                it.putExtras(msg.getData());
                it.putExtra("PHOTOS_KEY", photos);
                startActivityForResult(it, REQUEST_PREVIEW);
            } else if (REQUEST_AUTO_FOCUS == what) { // 请求对焦
                // A new timer task is scheduled only when this message actually starts a focus.
                try {
                    if (mCamera != null) {
                        if (!isFocus) {
                            isFocus = true;
                            mCamera.autoFocus(autoFocusCb);
                            FocusTimerTask ft = new FocusTimerTask();
                            focusTimer.schedule(ft, AUTO_FOCUS_DELAY);
                        }
                    }
                } catch (Exception e) {
                    // If autoFocus throws, a pending photo is taken without focus.
                    e.printStackTrace();
                    isFocus = false;
                    if (shouldTakePhoto) {
                        takePicture();
                        shouldTakePhoto = false;
                    }
                }
            }
        }
    };

    /**
     * Runs on the Timer's own thread and does nothing but post REQUEST_AUTO_FOCUS to the handler.
     */
    private class FocusTimerTask extends TimerTask {

        @Override
        public void run() {
            Message msg = handler.obtainMessage(REQUEST_AUTO_FOCUS);
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns the last recording's file path under "mediapath" with fileType 275 and closes the
     * host.
     */
    private OnClickListener useListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putString("mediapath", path);
            intent.putExtras(b);
            intent.putExtra("fileType", 275);
            ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
            exit.setVisibility(View.VISIBLE);
            use.setVisibility(View.GONE);
            finishActivity();
        }
    };

    /**
     * Video mode resets the chronometer to zero and starts a new recorder; photo mode sets up a
     * photo that waits for autofocus.
     */
    private void startCapture(View v) {
        if (isVideo) {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
            // A failed prepare returns false, and the start call on the unprepared recorder then
            // throws into the same catch, which tears down, reopens the preview and resets the UI.
            try {
                mediarecorder = new MediaRecorder();
                prepareMediaRecorder();
                mediarecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                stopRecording();
                openCamera();
                isVideoRecording = false;
                recodertext.setVisibility(View.GONE);
                Toast.makeText(mContext, R.string.error_happen, Toast.LENGTH_LONG).show();
            }
        } else {
            // A false result from AppUtils.isDoubleClick ends the press without a capture.
            boolean canTakePhoto = AppUtils.isDoubleClick(v);
            if (!canTakePhoto) {
                return;
            }
            File dir = new File(AppConstants.FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The listener is removed so further presses cannot queue photos; onActivityResult
            // sets it back.
            start.setClickable(false);
            start.setOnClickListener(null);
            shouldTakePhoto = true;
            Message msg = handler.obtainMessage(REQUEST_AUTO_FOCUS);
            handler.sendMessage(msg);
        }
    }

    /**
     * Disables the start button until the JPEG callback has run; the shutter and raw callbacks do
     * nothing.
     */
    private void takePicture() {
        if (mCamera != null) {
            start.setEnabled(false);
            start.setClickable(false);
            mCamera.takePicture(shuttercallback, rawcallback, picturecallback);
        }
    }

    private ShutterCallback shuttercallback = new ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };

    private PictureCallback rawcallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    private PictureCallback picturecallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The JPEG is scaled to exactly IMAGE_WIDTH x IMAGE_HEIGHT, each axis on its own, so
            // 2592x1944 at 720x480 uses factors 0.278 and 0.247 and the aspect ratio changes.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // 对bitmap进行缩放
            Bitmap resizedBitmap = scaleBitmap(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT);
            // createBitmap may hand back the source bitmap, so the original is recycled only when
            // a new one was made.
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }
            int width = resizedBitmap.getWidth();
            int height = resizedBitmap.getHeight();
            // The scaled image is redrawn into a new ARGB_8888 bitmap of the same size with
            // dithering and filtering.
            Bitmap bitmapRet = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapRet);
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setFilterBitmap(true);
            Rect src = new Rect(0, 0, width, height);
            Rect dst = new Rect(0, 0, width, height);
            canvas.drawBitmap(resizedBitmap, src, dst, paint);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            // bitmapRet is always a new bitmap, so the scaled copy is freed here.
            if (bitmapRet != resizedBitmap) {
                resizedBitmap.recycle();
            }

            // The file name is the current time in milliseconds, in AppConstants.FILE_DIR.
            String bitPath = AppConstants.FILE_DIR + "/" + new Date().getTime() + ".jpeg";
            File file = new File(bitPath);
            FileOutputStream fos = null;
            OutputStream outs = null;
            try {
                fos = new FileOutputStream(file);
                outs = new BufferedOutputStream(fos);
                bitmapRet.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, outs);
                // flush the buffered JPEG data to the file
                outs.close();

                // The preview stops once a picture is taken, so the camera is released and opened
                // again before the preview activity starts.
                stopRecording();
                openCamera();
                if (file.exists()) {
                    Message msg = handler.obtainMessage(REQUEST_PREVIEW);
                    Bundle b = new Bundle();
                    b.putString(BITMAP_PATH_EXTRA, bitPath);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } else {
                    Toast.makeText(mContext, R.string.error_happen, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.error_happen, Toast.LENGTH_LONG).show();
            }
            // Runs on success and on failure, so the button never stays disabled after a shot.
            start.setEnabled(true);
            start.setClickable(true);
        }
    };

    /**
     * Unlocks the camera so MediaRecorder can use it, names the file by the current time as
     * yyyyMMdd_HHmmss.3gp, and configures and prepares the recorder. The sources must be set
     * before setProfile, and setVideoSize after it to replace the profile's size; returns false
     * only when prepare throws.
     */
    private boolean prepareMediaRecorder() {
        try {
            mCamera.unlock();
        } catch (Exception e) {
        }
        File filedir = new File(AppConstants.FILE_DIR);
        if (!filedir.isDirectory()) {
            filedir.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = sdf.format(new Date());
        path = AppConstants.FILE_DIR + "/" + timestamp + ".3gp";
        mediarecorder.setCamera(mCamera);
        // Adds a 90 degree rotation hint for playback.
        mediarecorder.setOrientationHint(90);
        mediarecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediarecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediarecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));

        mediarecorder.setVideoSize(320, 240);
        mediarecorder.setPreviewDisplay(surfaceHolder.getSurface());
        mediarecorder.setOutputFile(path);
        try {
            mediarecorder.prepare();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * When a recorder exists, waits one second, stops it, ignoring stop errors, and frees it. It
     * then always releases the camera and stops the chronometer, so callers must call openCamera
     * to get a preview back.
     */
    private void stopRecording() {
        if (mediarecorder != null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mediarecorder != null) {
                mediarecorder.setOnErrorListener(null);
                try {
                    mediarecorder.stop();
                } catch (Exception e) {
                }
                mediarecorder.reset();
                mediarecorder.release();
                mediarecorder = null;
            }
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (timer != null) {
            timer.stop();
        }
    }

    private static final int ROTATION_ORIGI = 0; // 原始的角度
    /**
     * Set once in initViews and shared by the camera preview, the recorder and the size popup.
     */
    private SurfaceHolder surfaceHolder = null;

    /**
     * Stores the camera and asks the preview view to lay out again.
     */
    public void setCamera(Camera c) {
        mCamera = c;
        if (mCamera != null && surfaceview != null) {
            surfaceview.requestLayout();
        }
    }

    /**
     * Restarts the preview after a resize, such as a new fixed size from the popup.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {

            mCamera.startPreview();
        }
        Log.i("VideoFragment", "surfaceChanged");
    }

    /**
     * openCamera may run before the surface exists, so an open camera is attached here once the
     * surface is ready, and a focus is started at once.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                try {
                    mCamera.autoFocus(autoFocusCb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // A surface that cannot hold the preview makes the camera be freed, leaving mCamera
            // null.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Losing the surface ends any recording and frees the camera; onResume opens it again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediarecorder != null) {
            try {
                mediarecorder.stop();
            } catch (Exception e) {
            }
            mediarecorder.release();
            mediarecorder = null;
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Finishes the host and sets its slide-in and slide-out transition; the transition call must
     * follow finish.
     */
    public void finishActivity() {
        ((Activity) mContext).finish();
        ((Activity) mContext).overridePendingTransition(R.anim.pop_slide_in_down, R.anim.pop_slide_out_up);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restores the start listener that a photo press removed, whatever the result.
        start.setClickable(true);
        start.setOnClickListener(recordVideoListener);

        // A result code of 281 stays on the camera with the returned photo list and 282 returns
        // without reading data. Any other code finishes the host, returning the photos when there
        // are any.
        if (REQUEST_PREVIEW == requestCode) {
            int result = 1;
            if (281 == resultCode) {
                result = 0;
            } else if (282 == resultCode) {
                return;
            }

            photos = (ArrayList<String>) data.getSerializableExtra("PHOTOS_KEY");
            if (result != 0) {
                // Stops onResume from reopening the camera while the host is finishing.
                shouldInit = false;
                if (photos != null && photos.size() > 0) {

                    Intent intent = new Intent();
                    intent.putExtra("fileType", 275);
                    intent.putExtra("PHOTOS_KEY", photos);
                    ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                }

                stopRecording();
                finishActivity();
            }

        }
    }

    /** bitmap缩放 */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Cancelling stops further focus messages; onResume builds a new Timer.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (focusTimer != null) {
            focusTimer.cancel();
            focusTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * True when the last reading was in a portrait band; a rotation happens only when this differs
     * from mScreenProtrait.
     */
    private boolean mCurrentOrient = false;
    private boolean mScreenProtrait = true;

    // 重力感应监听
    @SuppressLint("NewApi")
    class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context) {
            super(context);
        }

        /**
         * Readings 0-45, 135-225 and 315-359 count as portrait and put the buttons at 0 degrees;
         * 46-134 rotate them by 270 and 226-314 by 90. A landscape update also fires on a jump of
         * over 90 degrees, e.g. last 90 and now 270 gives 180 and switches from 270 to 90. An
         * unknown reading of -1 falls in neither band, so nothing changes.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            int rotation = 90;
            System.out.println("rotation =====>" + orientation);
            if (((orientation >= 0) && (orientation <= 45)) || (orientation >= 315) || ((orientation >= 135) && (orientation <= 225))) {
                mCurrentOrient = true;
                if (mCurrentOrient != mScreenProtrait) {// 竖屏
                    mScreenProtrait = mCurrentOrient;
                    Log.i(TAG, "竖屏");
                    AppUtils.rotateView(start, 0);
                    AppUtils.rotateView(ivFlashLightSetting, 0);
                    AppUtils.rotateView(use, 0);
                    mLastRotation = orientation;
                }
            } else if (((orientation > 45) && (orientation < 135)) || ((orientation > 225) && (orientation < 315))) {
                mCurrentOrient = false;
                if (Math.abs(mLastRotation - orientation) > 90 || mCurrentOrient != mScreenProtrait) {// 横屏
                    mScreenProtrait = mCurrentOrient;
                    Log.i(TAG, "横屏");
                    if (orientation < 135) {
                        rotation = 270;
                    }
                    AppUtils.rotateView(start, rotation);
                    AppUtils.rotateView(ivFlashLightSetting, rotation);
                    AppUtils.rotateView(use, rotation);
                    mLastRotation = orientation;
                }
            }

        }

    }
}
