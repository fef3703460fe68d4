/*
 * Runs a custom camera screen inside a support Fragment. onResume opens the back camera, picks
 * preview and picture sizes from a stored quality level, applies the stored flash mode and starts
 * a Timer that keeps posting focus requests to the Handler. Pressing start sets shouldTakePhoto
 * and posts a focus request. The focus callback, or a fallback in the Handler, then takes the
 * picture. The JPEG callback rotates the image, writes it to a timestamped file and opens the
 * preview activity, whose result decides whether the host finishes with the paths stored under the
 * "PHOTOS_KEY" preference or stays on the camera. An orientation listener rotates the controls,
 * and onPause cancels the timer and releases the camera.
 */
package com.talvifen.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.Size;
import com.talvifen.pn.R;
import com.talvifen.ui.OnFinishedListener;
import com.talvifen.ui.QPIPicturePreviewActivity;
import com.talvifen.ui.customviews.QPICameraPreview;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义相机界面
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraFragment extends Fragment implements OnClickListener {
    /**
     * Message code for a focus attempt. REQUEST_PREVIEW, below, is used both as a message code and
     * as the request code for startActivityForResult.
     */
    private static final int REQUEST_AUTO_FOCUS = 2322;
    private static final String TAG = "QPICameraActivity";

    /**
     * Both are chosen by setUpCurrentPreviewSize and stay null while no size lists have been read
     * from the preview.
     */
    Camera.Size currentPictureSize = null, currentPreviewSize = null;

    private View start = null;

    private View delete;
    private View use;
    private View exit;
    private View topView = null;
    private TextView useCount;

    Camera mCamera;
    private QPICameraPreview mPreview;
    private Context mContext;

    private static final int ROTATION_ORIGI = 0;
    /**
     * Delay in milliseconds for Timer.schedule. Each focus attempt schedules the next one this far
     * ahead, so focusing repeats about every 3.6 seconds while the fragment is resumed.
     */
    private static final int AUTO_FOCUS_DELAY = 3600;

    /**
     * Created lazily in onResume, then cancelled and cleared in onPause. A cancelled Timer cannot
     * accept new tasks, which is why the field is nulled and recreated.
     */
    private Timer timer = null;

    /**
     * Set by onStartClicked. Consumed either by autoFocusCb or by the Handler fallback when
     * autofocus is unavailable, and cleared right after takePicture.
     */
    private boolean shouldTakePhoto = false;
    private SurfaceHolder holder;

    private static final int REQUEST_PREVIEW = 2321;
    /**
     * Path of the most recently saved JPEG. It is handed to the preview activity and deleted by
     * onDeleteClicked.
     */
    private String picturePath;
    private Bitmap bitmap;

    /**
     * Used both as the camera's "jpeg-quality" parameter and as the quality for Bitmap.compress
     * when the rotated image is re-encoded.
     */
    private static final int IMAGE_QUALITY = 80;
    private String mRepairOrderCode;
    private String locationName;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Holds 0, 90 or 270, as set by the orientation listener. It rotates the on-screen controls
     * and is subtracted from the sensor orientation when a photo is saved.
     */
    private float mCurrentRotation;

    private float getCurrentRotation() {
        return mCurrentRotation;
    }

    private ImageView ivSettingSetting;

    /**
     * Preference key for the flash mode string. Toggling only ever writes FLASH_MODE_OFF or
     * FLASH_MODE_TORCH.
     */
    private final String FLASH_LIGHT_SETTING = "FLASH_LIGHT_SETTING";
    private ImageView ivFlashLightSetting;

    /**
     * Preference key whose value is one of _LOW_, _MID_ or _HIGH_. setUpCurrentPreviewSize turns
     * that value into an index into the matching sizes.
     */
    public static final String PICTURE_SIZE_SETTING = "PICTURE_SIZE_SETTING";
    public static final int _LOW_ = 0x102;
    public static final int _MID_ = 0x103;
    public static final int _HIGH_ = 0x104;
    /**
     * Labels for the quality popup. Positions 0, 1 and 2 map to the three levels in onItemClick,
     * and the array length also sets the popup's size.
     */
    private String[] settingLevels = null;

    private ViewGroup mContentView;
    private PopupWindow popupWindow = null;
    private ListView mListView;

    public static final String BITMAP_PATH_EXTRA = "bitmap path extra";

    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Both size lists are sorted by ascending area in restartCamera before setUpCurrentPreviewSize
     * indexes into them.
     */
    private List<Camera.Size> mSupporttedPreviewSize = null;
    private List<Camera.Size> mSupporttedPictureSize = null;

    /**
     * Prevents a second autoFocus call while one is pending. It is cleared by autoFocusCb, on
     * errors, in onPause, after delete and when the preview activity returns.
     */
    private boolean isFocusing = false;

    private ImageView mImageView;
    /**
     * Limits the "zoom unavailable" toast to one showing until the next single tap resets it.
     */
    private boolean flag = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. Messages
     * sent from the Timer's background thread are therefore handled there, not on the Timer
     * thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // Sent by picturecallback once the JPEG file exists on disk.
            if (REQUEST_PREVIEW == what) {
                openPreviewActivity();
            } else if (REQUEST_AUTO_FOCUS == what) {
                if (mCamera != null) {
                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        List<String> list = parameters.getSupportedFocusModes();
                        // Autofocus is used only when FOCUS_MODE_AUTO is listed. Otherwise control
                        // falls through to the fallback below, which takes the photo without
                        // focusing.
                        if (list != null && list.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            // If a focus is already pending, nothing new is started; the pending
                            // callback will still honour shouldTakePhoto. Each focus that does
                            // start schedules another FocusTimerTask, which keeps the focus loop
                            // running.
                            if (!isFocusing) {
                                isFocusing = true;
                                mCamera.autoFocus(autoFocusCb);
                                FocusTimerTask task = new FocusTimerTask();
                                timer.schedule(task, AUTO_FOCUS_DELAY);
                            }
                            // Returning here skips the fallback, so the photo is taken in
                            // autoFocusCb once focusing ends.
                            return;
                        }
                    } catch (RuntimeException e) {
                        isFocusing = false;
                        e.printStackTrace();
                    } catch (Exception e) {
                        isFocusing = false;
                        e.printStackTrace();
                    }
                    // no autofocus available or it failed, but we should still take the photo
                    if (shouldTakePhoto) {
                        isFocusing = false;
                        takePicture();
                        shouldTakePhoto = false;
                    }
                }
            }
        }

        ;
    };
    private OnFinishedListener mInitializeListener;

    /**
     * The listener is called from onResume right after the camera has been reopened.
     */
    public void setInitializeListener(OnFinishedListener mInitializeListener) {
        this.mInitializeListener = mInitializeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is kept as the context and is later cast to Activity to finish it or
        // set its result.
        mContext = getActivity();

        // Both extras are read from the host's intent only so they can be forwarded to the preview
        // activity.
        mRepairOrderCode = getActivity().getIntent().getStringExtra("repairOrderCode");
        locationName = getActivity().getIntent().getStringExtra("locationName");

        LayoutInflater inflate = LayoutInflater.from(mContext);
        // Inflated with a null parent, so the root's XML layout parameters are not generated
        // against the container.
        View view = inflate.inflate(R.layout.activity_camera_a, null);

        initViews(view);

        // When storage is missing the host is finished, and the gesture detectors and orientation
        // listener are never created.
        if (!AppUtils.isExternalStorageMounted()) {
            Toast.makeText(mContext, R.string.sdcard_error, Toast.LENGTH_LONG).show();
            ((Activity) mContext).finish();
        } else {
            updateFlashIcon();
            mGestureDetector = new GestureDetector(mContext, mGestureDetectorListener);
            mScaleDetector = new ScaleGestureDetector(mContext, mScaleGestureListener);
            mOrientationEventListener = new OrientationListener(this.mContext);
            mOrientationEventListener.enable();
        }

        return view;
    }

    /**
     * Binds the views and click handlers, starts every control at rotation 0 and records the
     * camera count and the back-facing camera's index.
     */
    private void initViews(View view) {

        mCurrentRotation = ROTATION_ORIGI;
        mPreview = (QPICameraPreview) view.findViewById(R.id.surfaceview);
        start = view.findViewById(R.id.start);
        topView = view.findViewById(R.id.view_top);
        start.setOnClickListener(this);
        AppUtils.setRotationCompat(start, mCurrentRotation);

        ivFlashLightSetting = (ImageView) view.findViewById(R.id.ivFlashSetting);
        AppUtils.setRotationCompat(ivFlashLightSetting, mCurrentRotation);

        use = view.findViewById(R.id.view_use);
        useCount = (TextView) view.findViewById(R.id.use_count);
        AppUtils.setRotationCompat(use, mCurrentRotation);
        use.setOnClickListener(this);

        // The "use" container is given the measured size of its inner "use" view. measure(0, 0)
        // passes UNSPECIFIED for both dimensions.
        View temp = view.findViewById(R.id.use);
        temp.measure(0, 0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) use.getLayoutParams();
        layoutParams.width = temp.getMeasuredWidth();
        layoutParams.height = temp.getMeasuredHeight();
        use.setLayoutParams(layoutParams);

        delete = view.findViewById(R.id.ivDelete);
        AppUtils.setRotationCompat(delete, mCurrentRotation);
        delete.setOnClickListener(this);

        mImageView = (ImageView) view.findViewById(R.id.imageview);
        ivSettingSetting = (ImageView) view.findViewById(R.id.ivSetting);

        exit = view.findViewById(R.id.exit);

        numberOfCameras = Camera.getNumberOfCameras();
        settingLevels = getResources().getStringArray(R.array.camera_setting_levels);

        // Find the ID of the default camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The loop keeps the last back-facing index it sees. With no back camera, defaultCameraId
        // keeps the int default of 0.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;
            }
        }

        ivSettingSetting.setOnClickListener(this);
        ivFlashLightSetting.setOnClickListener(this);

        exit.setOnClickListener(this);

        // Every touch is fed to both detectors. Returning false leaves the event unconsumed by
        // this listener.
        mPreview.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                mScaleDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        restartCamera(true);
        if (mInitializeListener != null) {
            mInitializeListener.onFinished();
        }
        if (mCamera != null) {
            try {
                mCamera.startPreview();
            } catch (Exception e) {
            }
            // First focus task after resuming. Later ones are scheduled by the Handler each time a
            // focus starts.
            FocusTimerTask task = new FocusTimerTask();
            if (timer == null) {
                timer = new Timer();
            }
            // 自动聚焦
            timer.schedule(task, AUTO_FOCUS_DELAY);
        }
    }

    /**
     * 解决相机预览旋转问题
     */
    private int computePreviewOrientation(Activity activity, int cameraId, Camera camera) {
        int degrees = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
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
        // The front camera's preview is mirrored, so the summed angle is subtracted from 360
        // instead of taking the difference.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((cameraInfo.orientation + degrees) % 360))
                    % 360;
        } else {
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Passed as the camera index to Camera.open and Camera.getCameraInfo. initViews sets it to a
     * loop index, while the single-tap handler stores the CAMERA_FACING_BACK or
     * CAMERA_FACING_FRONT constant in it.
     */
    int defaultCameraId;

    /**
     * Copied from defaultCameraId when restartCamera opens a camera, and used for its display
     * orientation.
     */
    int cameraCurrentlyLocked;
    int numberOfCameras;
    float startLenth;
    float endLenth;

    /**
     * With isFirst false and a camera already held, nothing happens. Setup order: the preview gets
     * the camera, the size lists are read back from the preview after setCamera, orientation is
     * set, then sizes and finally flash are applied.
     */
    private void restartCamera(boolean isFirst) {
        // Release any previous camera.
        if (isFirst) {
            releaseCamera();
        }
        if (mCamera == null) {
            // Open the default camera.
            try {
                // Opens defaultCameraId, the back-facing camera found in onCreateView (camera 0 when
                // there is none). On failure mCamera stays null, and callers check for that.
                mCamera = Camera.open(defaultCameraId);
            } catch (Exception e) {
                // mCamera is still null here, so releaseCamera does nothing and the method returns
                // with no camera held.
                releaseCamera();
                return;
            }

            if (mCamera != null) {
                cameraCurrentlyLocked = defaultCameraId;
                mPreview.setCamera(mCamera);
                mSupporttedPreviewSize = mPreview.mSupportedPreviewSizes;
                // Collections.sort reorders the preview's own list object in place, since the same
                // reference is held in both places.
                sortSizes(mSupporttedPreviewSize);
                mSupporttedPictureSize = mPreview.mSupportedPictureSizes;
                sortSizes(mSupporttedPictureSize);
                int computePreviewOrientation = computePreviewOrientation(this.getActivity(), cameraCurrentlyLocked, mCamera);
                mCamera.setDisplayOrientation(computePreviewOrientation);
                setUpCurrentPreviewSize();
                // Flash is applied last, using fresh parameters read after the size change.
                applyStoredFlashMode();
            }
        }
    }

    /**
     * Reapplies the saved flash mode only when the camera lists it as supported. Any failure is
     * only logged.
     */
    private void applyStoredFlashMode() {
        String current = QPIApplication.getPreference(FLASH_LIGHT_SETTING, Camera.Parameters.FLASH_MODE_OFF);
        try {
            Camera.Parameters params = mCamera.getParameters();
            List<String> list = params.getSupportedFlashModes();
            if (list != null && list.contains(current)) {
                params.setFlashMode(current);
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses matching preview and picture sizes. First it keeps preview sizes that also appear as
     * picture sizes; Camera.Size equality compares width and height. If none match, it pairs each
     * preview size with the first picture size of the same aspect ratio. The stored quality level
     * then picks an index, and the result is written to the camera parameters.
     */
    public void setUpCurrentPreviewSize() {
        List<Camera.Size> tempPreviewSize = new ArrayList<Camera.Size>();
        if (mSupporttedPreviewSize != null) {
            Camera.Size size = null;
            for (int i = 0; i < mSupporttedPreviewSize.size(); i++) {
                size = mSupporttedPreviewSize.get(i);
                if (mSupporttedPictureSize.contains(size)) {
                    tempPreviewSize.add(size);
                }
            }
        }

        List<Camera.Size> tempPictureSize = new ArrayList<Camera.Size>();
        if (tempPreviewSize.size() == 0) {
            if (mSupporttedPreviewSize != null) {
                Camera.Size size = null;
                for (int i = 0; i < mSupporttedPreviewSize.size(); i++) {
                    size = mSupporttedPreviewSize.get(i);
                    for (Camera.Size size2 : mSupporttedPictureSize) {
                        // Cross-multiplication compares aspect ratios without division. For
                        // 1280x720 against 1920x1080, 1280*1080 and 720*1920 both equal 1382400,
                        // so the two pair. Each pair is added at the same index, which keeps the
                        // two lists parallel.
                        if (size.width * size2.height == size.height * size2.width) {
                            tempPreviewSize.add(size);
                            tempPictureSize.add(size2);
                            break;
                        }
                    }
                }
            }
        }

        // Falls back to _LOW_ when no level has been saved.
        int last = QPIApplication.sharedPreferences.getInt(PICTURE_SIZE_SETTING, _LOW_);

        int startIndex = 0;

        // startIndex becomes the first size, in ascending order, whose area is at least 640*480 =
        // 307200 pixels. It stays 0 if none qualifies.
        for (int i = 0; i < tempPreviewSize.size(); i++) {
            Camera.Size size2 = tempPreviewSize.get(i);
            if ((size2.height * size2.width) >= (640 * 480)) {
                startIndex = i;
                break;
            }
        }

        // With no matching sizes at all, each list contributes its middle element independently,
        // so preview and picture sizes may differ in aspect ratio.
        if (tempPreviewSize.size() == 0) {
            if (mSupporttedPreviewSize != null) {
                currentPreviewSize = mSupporttedPreviewSize.get(mSupporttedPreviewSize.size() / 2);
            }
            if (mSupporttedPictureSize != null) {
                currentPictureSize = mSupporttedPictureSize.get(mSupporttedPictureSize.size() / 2);
            }
        } else {
            // Example with 6 candidates and startIndex 2: _LOW_ picks 2, _MID_ picks 2 + (6 - 1 -
            // 2) / 2 = 3, and _HIGH_ picks 4. With 3 candidates and startIndex 2, mid is 2 and
            // _HIGH_'s 3 is clamped back to 2.
            switch (last) {
                case _LOW_:
                    currentPreviewSize = tempPreviewSize.get(startIndex);
                    break;
                case _MID_:
                    int mid = startIndex + (tempPreviewSize.size() - 1 - startIndex) / 2;
                    currentPreviewSize = tempPreviewSize.get(mid);
                    break;
                case _HIGH_:
                    mid = startIndex + (tempPreviewSize.size() - 1 - startIndex) / 2;
                    int index = mid + 1;
                    if (index > tempPreviewSize.size() - 1) {
                        index = tempPreviewSize.size() - 1;
                    }
                    currentPreviewSize = tempPreviewSize.get(index);
                    break;
            }
            // Aspect-ratio pairs share an index, so the picture size is looked up at the preview
            // size's position. Exact matches exist in both lists, so the same size serves for
            // both.
            if (tempPictureSize.size() > 0) {
                currentPictureSize = tempPictureSize.get(tempPreviewSize.indexOf(currentPreviewSize));
            } else {
                currentPictureSize = currentPreviewSize;
            }
        }

        if (mCamera != null) {
            Camera.Parameters mParameters = mCamera.getParameters();
            mParameters.setPictureFormat(ImageFormat.JPEG);
            // Sets the raw parameter key by name alongside the JPEG picture format.
            mParameters.set("jpeg-quality", IMAGE_QUALITY);
            if (currentPreviewSize != null) {
                mParameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
            }
            if (currentPictureSize != null) {
                mParameters.setPictureSize(currentPictureSize.width, currentPictureSize.height);
            }
            // If setParameters throws, the camera keeps its previous sizes. The log lines below
            // read back the values actually in effect.
            try {
                mCamera.setParameters(mParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Asks the preview view to lay out again after the size change.
            mPreview.requestLayout();
        }

        if (currentPreviewSize != null) {
            Log.i(TAG, "setUpCurrentPreviewSize : currentPreviewSize width = " + currentPreviewSize.width + " , height = " + currentPreviewSize.height);
        }
        if (currentPictureSize != null) {
            Log.i(TAG, "setUpCurrentPreviewSize : currentPictureSize width = " + currentPictureSize.width + " , height = " + currentPictureSize.height);
        }

        if (mCamera != null) {
            Camera.Parameters tempParameters = mCamera.getParameters();
            Camera.Size previewSize = tempParameters.getPreviewSize();
            Log.i(TAG, "setUpCurrentPreviewSize : Parameters PreviewSize width ==> " + previewSize.width + " , height = " + previewSize.height);
            Camera.Size pictureSize = tempParameters.getPictureSize();
            Log.i(TAG, "setUpCurrentPreviewSize : Parameters PictureSize width ==> " + pictureSize.width + " , height = " + pictureSize.height);
        }
    }

    /**
     * Skips null or empty lists and otherwise sorts in place by ascending area.
     */
    private void sortSizes(List<Camera.Size> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        Collections.sort(list, new SizeComparator());
    }

    /**
     * Raw Comparator ordering sizes by area. The subtraction gives the correct sign as long as
     * both areas stay below 2^30, so it cannot overflow there.
     */
    private class SizeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareArea((Camera.Size) lhs, (Camera.Size) rhs);
        }

        public int compareArea(Camera.Size size, Camera.Size o) {
            return (size.height * size.width) - (o.height * o.width);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        isFocusing = false;
        releaseCamera();
    }

    /**
     * Does nothing when no camera is held, so it can be called repeatedly. The preview is detached
     * first, then callbacks are cleared, the preview is stopped and the device is released.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Toggles between FLASH_MODE_OFF and FLASH_MODE_TORCH; any other stored value is reapplied
     * unchanged. The preference is written only after setParameters succeeds, so an unsupported
     * mode leaves the saved value as it was. With no camera held, nothing happens.
     */
    public void onFlashSettingLayoutClicked(View v) {
        String current = QPIApplication.getPreference(FLASH_LIGHT_SETTING, Camera.Parameters.FLASH_MODE_OFF);

        if (Camera.Parameters.FLASH_MODE_OFF.equals(current)) {
            current = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(current)) {
            current = Camera.Parameters.FLASH_MODE_OFF;
        }

        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> list = params.getSupportedFlashModes();

            if (list != null && list.contains(current)) {
                try {
                    params.setFlashMode(current);
                    mCamera.setParameters(params);
                    SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
                    editor.putString(FLASH_LIGHT_SETTING, current);
                    editor.commit();
                    updateFlashIcon();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, R.string.flashlight_unsurpported, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, R.string.flashlight_unsurpported, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Picks the icon for off or torch. For any other stored value the current icon stays.
     */
    private void updateFlashIcon() {
        String current = QPIApplication.getPreference(FLASH_LIGHT_SETTING, Camera.Parameters.FLASH_MODE_OFF);

        Resources res = getResources();

        int colorGold = res.getColor(R.color.golden);

        if (Camera.Parameters.FLASH_MODE_OFF.equals(current)) {
            ivFlashLightSetting.setImageResource(R.drawable.camera_flash_off);
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(current)) {
            int colorGreen = res.getColor(R.color.video_text_color);
            ivFlashLightSetting.setImageResource(R.drawable.camera_flash_on);
        }

    }

    /**
     * Rebuilds the quality popup from scratch on every call, dismissing any open one first. The
     * orientation listener also calls it with null to redraw an open popup after a rotation.
     */
    @SuppressLint("NewApi")
    public void onSettingLayoutClicked(View v) {

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        int x = 0;
        int y = 0;
        Log.i("tiger log", "before x: " + x + " y: " + y);

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        mContentView = (ViewGroup) inflater.inflate(R.layout.camera_setting_list, null);
        mListView = (ListView) mContentView.findViewById(R.id.settingListView);

        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list supplies one and inflates a new row
                // otherwise.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.textview, null);
                }

                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                tv.setText(settingLevels[position]);

                convertView.setBackgroundResource(R.drawable.camera_setting_bg);

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                if (settingLevels != null) {
                    return settingLevels[position];
                }
                return null;
            }

            @Override
            public int getCount() {
                return settingLevels != null ? settingLevels.length : 0;
            }
        };
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed and cleared before the choice is applied, so the
                // orientation listener does not redraw it.
                popupWindow.dismiss();
                popupWindow = null;

                SharedPreferences preferences = QPIApplication.sharedPreferences;

                int setting = _LOW_;

                // Positions 0 to 2 map to the three levels; any other position stays _LOW_.
                switch (position) {
                    case 0:
                        setting = _LOW_;
                        break;
                    case 1:
                        setting = _MID_;
                        break;
                    case 2:
                        setting = _HIGH_;
                        break;
                }

                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt(PICTURE_SIZE_SETTING, setting);
                // The level is in the preferences before setUpCurrentPreviewSize reads it back, so
                // the new sizes take effect immediately on the open camera.
                edit.commit();
                setUpCurrentPreviewSize();
            }
        });

        // This unconstrained measure only feeds the log. showSettingPopup measures again after
        // sizing the list.
        mContentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        Log.i("tiger log", "listView width: " + mContentView.getMeasuredWidth());

        Size screenSize = AppUtils.getScreenSize(getActivity());
        Log.i("tiger log", "screen width: " + screenSize.width + " Screen height: " + screenSize.height);

        showSettingPopup();
    }

    /**
     * State for the orientation listener: the band just seen, the band last acted on, and the raw
     * angle at the last change.
     */
    private boolean mCurrentOrient = false;
    private boolean mScreenProtrait = true;
    private int mLastRotation;

    /**
     * Runs on the Timer's background thread and only posts a message, so the camera work happens
     * in the Handler.
     */
    private class FocusTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = handler.obtainMessage(REQUEST_AUTO_FOCUS);
            handler.sendMessage(msg);
        }
    }

    /**
     * Switches between cameras on a single tap. When defaultCameraId equals CAMERA_FACING_FRONT,
     * it reopens the first back-facing camera found and stores CAMERA_FACING_BACK. Otherwise it
     * reopens the first front-facing camera and stores CAMERA_FACING_FRONT. In each case it then
     * reapplies orientation, sizes and flash.
     */
    private GestureDetector.SimpleOnGestureListener mGestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Resets the toast limiter so the next failed zoom can warn again.
            flag = false;
            if (mCamera == null) {
                return false;
            }
            Camera.CameraInfo cameraInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                cameraInfo = new Camera.CameraInfo();
            }
            int numberOfCameras = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                numberOfCameras = Camera.getNumberOfCameras();
            }

            for (int i = 0; i < numberOfCameras; i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    Camera.getCameraInfo(i, cameraInfo);
                }
                if (defaultCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The held camera is fully released before Camera.open(i) runs for the other
                    // camera.
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        // Release this camera -> cameraCurrentlyLocked
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;

                        // Acquire the next camera and request Preview to reconfigure
                        // parameters.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            try {
                                mCamera = Camera.open(i);
                            } catch (RuntimeException e1) {
                                e1.printStackTrace();
                                // If opening fails, no camera is held and the preview is detached
                                // before returning.
                                mPreview.setCamera(null);
                                return false;
                            }
                        }
                        try {
                            mCamera.setPreviewDisplay(mPreview.getHolder());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // After reopening, the same setup as restartCamera is repeated: preview,
                        // orientation, sizes and flash.
                        mPreview.setCameraAndStartPreview(mCamera);
                        defaultCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                        int computePreviewOrientation = computePreviewOrientation(getActivity(), defaultCameraId, mCamera);
                        mCamera.setDisplayOrientation(computePreviewOrientation);
                        setUpCurrentPreviewSize();
                        applyStoredFlashMode();
                        // break stops at the first camera with the wanted facing.
                        break;
                    }
                } else {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Release this camera -> cameraCurrentlyLocked
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;

                        // Acquire the next camera and request Preview to reconfigure
                        // parameters.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            try {
                                mCamera = Camera.open(i);
                            } catch (RuntimeException e1) {
                                e1.printStackTrace();
                                mPreview.setCamera(null);
                                return false;
                            }
                        }
                        try {
                            mCamera.setPreviewDisplay(mPreview.getHolder());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        mPreview.setCameraAndStartPreview(mCamera);
                        defaultCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        int computePreviewOrientation = computePreviewOrientation(getActivity(), defaultCameraId, mCamera);
                        mCamera.setDisplayOrientation(computePreviewOrientation);
                        setUpCurrentPreviewSize();
                        applyStoredFlashMode();
                        break;
                    }
                }
            }

            // Always returns false, so the tap is not reported as consumed.
            return false;
        }
    };

    /**
     * Lets outside code drive the camera switch and zoom with its own events.
     */
    public void handleSingleTap(MotionEvent e) {
        mGestureDetectorListener.onSingleTapUp(e);
    }

    public void handleScale(ScaleGestureDetector detector) {
        mScaleGestureListener.onScale(detector);
    }

    private float mScaleFactor = 1.0f;

    /**
     * Returns false when getParameters throws, including when no camera is held, and shows the
     * warning toast once until flag is reset.
     */
    public boolean isZoomSupported2() {
        boolean isSupported = false;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            isSupported = parameters.isZoomSupported();
        } catch (Exception e) {
            if (!flag) {
                Toast.makeText(mContext, "在此模式下无法进行缩放", Toast.LENGTH_SHORT).show();
                flag = true;
            }
        }
        return isSupported;
    }

    /**
     * Moves zoom by 2 steps, clamped to [0, maxZoom]. Example with maxZoom 30: zoom 29 zoomed in
     * becomes min(31, 30) = 30, and zoom 1 zoomed out becomes max(-1, 0) = 0. At a bound, or when
     * maxZoom is 0, nothing changes.
     */
    private void changeZoom(boolean isZoomIn) {
        boolean isZoomSupported = isZoomSupported2();
        try {
            if (isZoomSupported) {
                Camera.Parameters parameters = mCamera.getParameters();
                int maxZoom = parameters.getMaxZoom();
                if (maxZoom == 0) {
                    return;
                }
                int step = 2;
                int zoom = parameters.getZoom();
                if (isZoomIn) {
                    if (zoom >= maxZoom) {
                        return;
                    }
                    zoom = Math.min(zoom + step, maxZoom);
                } else {
                    if (zoom <= 0) {
                        return;
                    }
                    zoom = Math.max(zoom - step, 0);
                }
                parameters.setZoom(zoom);
                mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each scale event moves zoom one step in the direction of the span change, whatever its size.
     * Returning false tells the detector the event was not handled, so spans keep accumulating
     * from the last handled event.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor = 1.0f;
            if (isZoomSupported2()) {
                endLenth = detector.getCurrentSpan();
                float f = detector.getCurrentSpan()
                        - detector.getPreviousSpan();
                if (f > 0) {
                    changeZoom(true);
                } else {
                    changeZoom(false);
                }
            } else {
                if (!flag) {
                    Toast.makeText(mContext, "在此模式下无法进行缩放", Toast.LENGTH_SHORT).show();
                    flag = true;
                }
            }
            return false;
        }
    };

    class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context) {
            super(context);
        }

        @SuppressLint("NewApi")
        @Override
        public void onOrientationChanged(int orientation) {
            // Portrait bands are 0–45, 315–359 and 135–225; landscape bands are 46–134 and
            // 226–314. ORIENTATION_UNKNOWN (-1, device lying flat) matches neither branch and is
            // ignored.
            if ((orientation >= 0 && orientation <= 45)
                    || orientation >= 315
                    || (orientation >= 135 && orientation <= 225)) {
                mCurrentOrient = true;

                // Acts only on a switch into portrait. It resets every control to 0 and redraws an
                // open popup so it matches.
                if (mCurrentOrient != mScreenProtrait) {
                    mScreenProtrait = mCurrentOrient;
                    Log.i(TAG, "竖屏");
                    mCurrentRotation = ROTATION_ORIGI;
                    AppUtils.setRotationCompat(start, ROTATION_ORIGI);
                    AppUtils.setRotationCompat(ivFlashLightSetting, ROTATION_ORIGI);
                    AppUtils.setRotationCompat(use, ROTATION_ORIGI);
                    AppUtils.setRotationCompat(delete, ROTATION_ORIGI);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        onSettingLayoutClicked(null);
                    }
                    mLastRotation = orientation;
                }
            } else if ((orientation > 45 && orientation < 135)
                    || (orientation > 225 && orientation < 315)) {
                mCurrentOrient = false;
                // Acts on a switch from portrait, or on a jump of more than 90 degrees, which
                // catches flipping between the two landscape sides. Example: last 80, now 260, a
                // difference of 180, so the controls re-rotate.
                if (Math.abs(mLastRotation - orientation) > 90
                        || mCurrentOrient != mScreenProtrait) {
                    mScreenProtrait = mCurrentOrient;
                    Log.i(TAG, "横屏");
                    int orientationRotate = 90;
                    // Example: orientation 80 gives 270 and orientation 260 gives 90.
                    if (orientation < 135) {
                        orientationRotate = 270;
                    }

                    mCurrentRotation = orientationRotate;
                    AppUtils.setRotationCompat(start, orientationRotate);
                    AppUtils.setRotationCompat(ivFlashLightSetting, orientationRotate);
                    AppUtils.setRotationCompat(use, orientationRotate);
                    AppUtils.setRotationCompat(delete, orientationRotate);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        onSettingLayoutClicked(null);
                    }
                    mLastRotation = orientation;
                }
            }
        }
    }

    /**
     * The success flag is not checked, so a requested photo is taken whether or not focus locked.
     */
    private AutoFocusCallback autoFocusCb = new AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            isFocusing = false;
            if (shouldTakePhoto) {
                takePicture();
                shouldTakePhoto = false;
            }
        }
    };

    /**
     * Empty shutter and raw callbacks. Only picturecallback does any work.
     */
    private Camera.ShutterCallback shuttercallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };

    private Camera.PictureCallback rawcallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Decodes the JPEG, rotates it upright, re-encodes it to a timestamped file, then posts
     * REQUEST_PREVIEW. A decode failure makes start clickable again and shows an error. The local
     * bitmap shadows the field of the same name.
     */
    private Camera.PictureCallback picturecallback = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {

            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                start.setClickable(true);
                start.setOnClickListener(CameraFragment.this);
                Toast.makeText(mContext, R.string.out_of_memery,
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                start.setClickable(true);
                start.setOnClickListener(CameraFragment.this);
                Toast.makeText(mContext, R.string.out_of_memery,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (mCamera != null) {
                Camera.Parameters tempParameters = mCamera.getParameters();
                Camera.Size tempPictureSize = tempParameters.getPictureSize();
                Log.i(TAG, "onPictureTaken : currentPictureSize width = " + tempPictureSize.width + " , height = " + tempPictureSize.height);
            }

            FileOutputStream outStream = null;
            BufferedOutputStream stream = null;
            try {

                // The file name is the current time in epoch milliseconds, inside
                // AppConstants.FILE_DIR, which onStartClicked has made sure exists.
                String timeStamp = new Date().getTime() + "";
                String path = AppConstants.FILE_DIR + "/" + timeStamp + ".jpeg";

                File file = new File(path);

                outStream = new FileOutputStream(file);

                stream = new BufferedOutputStream(outStream);

                // 保存的时候把角度设置成正的
                Matrix matrix = new Matrix();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(defaultCameraId, cameraInfo);
                // Sensor orientation minus the UI rotation. Example with sensor 90: portrait (0)
                // rotates by 90; landscape rotation 270 gives -180, a half turn; landscape
                // rotation 90 gives 0.
                float rotate = cameraInfo.orientation - getCurrentRotation();
                matrix.setRotate(rotate);
                Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                bitmap1.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, stream);
                stream.close();
                Log.i(TAG, "bitmap : width = " + bitmap1.getWidth() + " , height = " + bitmap1.getHeight());

                // On success, start and use stay disabled until onActivityResult re-enables them
                // after the preview activity returns.
                if (file.exists()) {
                    picturePath = path;
                    handler.sendEmptyMessage(REQUEST_PREVIEW);
                } else {
                    use.setEnabled(true);
                    start.setEnabled(true);
                    Toast.makeText(mContext, R.string.error_happen,
                            Toast.LENGTH_LONG).show();
                }

            } catch (OutOfMemoryError e) {
                use.setEnabled(true);
                start.setEnabled(true);
                start.setClickable(true);
                start.setOnClickListener(CameraFragment.this);
                Toast.makeText(mContext, R.string.out_of_memery,
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (Exception e) {
                use.setEnabled(true);
                start.setEnabled(true);
                start.setClickable(true);
                start.setOnClickListener(CameraFragment.this);
                Toast.makeText(mContext, R.string.error_hanppen,
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    } else if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        releaseCamera();
        QPIApplication.removePreference("PHOTOS_KEY");
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Discards the last capture: deletes its file, restores the capture controls, hides the "use"
     * and "delete" controls and the image view, and reopens the camera through
     * restartCamera(true).
     */
    private void onDeleteClicked(View v) {
        if (!AppUtils.isEmpty(picturePath)) {
            File tempFile = new File(picturePath);
            if (tempFile.exists()) {
                try {
                    tempFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ivFlashLightSetting.setVisibility(View.VISIBLE);
        ivSettingSetting.setVisibility(View.VISIBLE);
        start.setEnabled(true);
        start.setOnClickListener(this);
        use.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mPreview.setVisibility(View.VISIBLE);
        isFocusing = false;

        restartCamera(true);
        mPreview.setCameraAndStartPreview(mCamera);
    }

    /**
     * Sizes the list as a square whose side is the row height times the number of levels. Example:
     * 3 levels with 48-pixel rows gives 144x144. In landscape the list is first rotated to the
     * current rotation. Both branches show the popup at the same offsets, 10 and the title bar
     * image size.
     */
    private void showSettingPopup() {

        View item = getActivity().getLayoutInflater().inflate(R.layout.textview, null);
        item.measure(0, 0);
        int height = item.getMeasuredHeight();

        int count = settingLevels.length;
        int mWidth = count * height;

        int navigationBarHeight = (int) getResources().getDimension(R.dimen.title_bar_image_size);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        layoutParams.width = mWidth;
        layoutParams.height = mWidth;

        if (mScreenProtrait) {
            mListView.setLayoutParams(layoutParams);
            mContentView.measure(0, 0);
            int result = mContentView.getMeasuredHeight() - item.getMeasuredHeight();
            popupWindow = AppUtils.showPopupWindow(mContentView, topView, mWidth, mContentView.getMeasuredHeight(), Gravity.LEFT | Gravity.TOP, 10, navigationBarHeight);
        } else {
            AppUtils.setRotationCompat(mListView, getCurrentRotation());
            mListView.setLayoutParams(layoutParams);

            mContentView.measure(0, 0);
            int result = mContentView.getMeasuredHeight() - item.getMeasuredHeight();
            mListView.setLayoutParams(layoutParams);
            popupWindow = AppUtils.showPopupWindow(mContentView, topView, mWidth, mContentView.getMeasuredHeight(), Gravity.LEFT | Gravity.TOP, 10, navigationBarHeight);
        }
    }

    /**
     * Passes the saved path and the two forwarded extras. The result comes back to
     * onActivityResult under REQUEST_PREVIEW.
     */
    private void openPreviewActivity() {
        Intent intent = new Intent(mContext, QPIPicturePreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BITMAP_PATH_EXTRA, picturePath);
        bundle.putString("repairOrderCode", mRepairOrderCode);
        bundle.putString("locationName", locationName);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    /**
     * Disables both buttons, makes sure the photo directory exists, then sets shouldTakePhoto and
     * posts a focus request. The Handler and autoFocusCb finish the capture. The local flag
     * shadows the field of the same name and is true when the directory already existed or mkdirs
     * succeeded.
     */
    public void onStartClicked(View v) {

        start.setEnabled(false);
        use.setEnabled(false);
        if (!AppUtils.isExternalStorageMounted()) {
            Toast.makeText(mContext, R.string.sdcard_error, Toast.LENGTH_LONG)
                    .show();
            ((Activity) mContext).finish();
        } else {
            File file = new File(AppConstants.FILE_DIR);
            boolean flag = true;
            if (!file.exists()) {
                flag = file.mkdirs();
            }
            if (file.exists() || flag) {
                shouldTakePhoto = true;
                Message msg = handler.obtainMessage(REQUEST_AUTO_FOCUS);
                handler.sendMessage(msg);
            } else {
                Toast.makeText(mContext, R.string.sdcard_error,
                        Toast.LENGTH_LONG).show();
                ((Activity) mContext).finish();
            }
        }
    }

    public void onExitClicked(View v) {
        onBackPressed();
    }

    /**
     * With stored selections, returns them as RESULT_OK with the same extras as the "use" button
     * plus isCancel; otherwise returns RESULT_CANCELED. Either way it clears the preference,
     * releases the camera and finishes the host.
     */
    public void onBackPressed() {
        ArrayList<String> arrayList = getSelectedPictures();
        if (arrayList != null && arrayList.size() > 0) {
            Intent data = new Intent();
            data.putExtra("fileType", 274);
            data.putExtra("PHOTOS_KEY", arrayList);
            data.putExtra("isFromCamera", true);
            data.putExtra("isCancel", true);
            ((Activity) mContext).setResult(Activity.RESULT_OK, data);
        } else {
            ((Activity) mContext).setResult(Activity.RESULT_CANCELED, null);
        }
        QPIApplication.removePreference("PHOTOS_KEY");
        releaseCamera();
        ((Activity) mContext).finish();
    }

    /**
     * Splits the stored value on ';'. "a.jpg;b.jpg" gives [a.jpg, b.jpg], a value without ';'
     * gives one entry, and an empty or missing value gives null. String.split drops trailing empty
     * strings, so "a;b;" also gives two entries.
     */
    private ArrayList<String> getSelectedPictures() {
        ArrayList<String> arrayList = null;
        String selectPath = QPIApplication.getPreference("PHOTOS_KEY", "");
        if (!AppUtils.isEmpty(selectPath)) {
            arrayList = new ArrayList<String>();
            if (selectPath.contains(";")) {
                String[] split = selectPath.split(";");
                for (String string : split) {
                    arrayList.add(string);
                }
            } else {
                arrayList.add(selectPath);
            }
        }
        return arrayList;
    }

    /**
     * Controls are disabled once takePicture is accepted. If it throws, the flash is forced off
     * and the screen exits through onBackPressed.
     */
    private void takePicture() {

        if (mCamera != null) {

            try {
                mCamera.takePicture(shuttercallback, rawcallback,
                        picturecallback);
                use.setEnabled(false);
                start.setEnabled(false);
                start.setClickable(false);
                start.setOnClickListener(null);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.taking_photo_error,
                        Toast.LENGTH_LONG).show();
                if (mCamera != null) {
                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(parameters);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                onBackPressed();
            }
        }
    }

    /**
     * Dispatches by view identity. The "use" branch sets a result only when pictures are stored;
     * otherwise the host finishes with whatever result it already had.
     */
    @Override
    public void onClick(View v) {
        if (v == start) {
            onStartClicked(v);
        } else if (v == delete) {
            onDeleteClicked(v);
        } else if (v == use) {
            start.setEnabled(false);
            use.setEnabled(false);
            ArrayList<String> arrayList = getSelectedPictures();
            if (arrayList != null && arrayList.size() > 0) {
                Intent data = new Intent();
                data.putExtra("fileType", 274);
                data.putExtra("PHOTOS_KEY", arrayList);
                data.putExtra("isFromCamera", true);
                ((Activity) mContext).setResult(Activity.RESULT_OK, data);
            }

            releaseCamera();
            QPIApplication.removePreference("PHOTOS_KEY");
            ((Activity) mContext).finish();
        } else if (v == ivSettingSetting) {
            onSettingLayoutClicked(ivSettingSetting);
        } else if (v == ivFlashLightSetting) {
            onFlashSettingLayoutClicked(ivFlashLightSetting);
        } else if (v == exit) {
            onExitClicked(exit);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Controls and the focus guard are reset for every returning request, before the request
        // code is checked.
        use.setEnabled(true);
        start.setEnabled(true);
        start.setClickable(true);
        start.setOnClickListener(this);
        isFocusing = false;
        if (REQUEST_PREVIEW == requestCode) {
            boolean finish = true;
            // Result codes 281 and 282 keep the camera screen open; any other code finishes the
            // host with the stored selections.
            if (281 == resultCode) {
                finish = false;
            } else if (282 == resultCode) {
                finish = false;
            }
            if (finish) {
                ArrayList<String> arrayList = getSelectedPictures();
                if (arrayList != null && arrayList.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("fileType", 274);
                    intent.putExtra("PHOTOS_KEY", arrayList);
                    intent.putExtra("isFromCamera", true);
                    ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                }
                releaseCamera();
                QPIApplication.removePreference("PHOTOS_KEY");
                ((Activity) mContext).finish();
            } else {
                ArrayList<String> arrayList = getSelectedPictures();
                if (arrayList != null && arrayList.size() > 0) {
                    // Shows how many paths are stored. For "a;b" the badge reads 2, and with none
                    // stored the "use" view becomes INVISIBLE.
                    String size = arrayList.size() + "";
                    useCount.setText(size);
                    use.setVisibility(View.VISIBLE);
                } else {
                    use.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
