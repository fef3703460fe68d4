/*
 * Runs a camera screen that either captures one face photo or registers or verifies a face through
 * the iFlytek cloud FaceRequest, then returns an integer result code to the caller. The preview
 * callback copies each NV21 frame into a shared buffer. A tracking thread started in onResume
 * copies that frame again, runs offline face tracking, draws face boxes on a transparent overlay
 * surface and, on the first detected face, starts a two-second countdown. When the countdown ends,
 * a handler message takes a picture; its callback compresses it through CameraHelper and either
 * finishes at once (capture mode) or posts a register or verify message. The request listener
 * parses the JSON reply, and the handled outcomes end in finishWithResult, which builds the result
 * intent and closes the activity.
 */
package com.talvifen.attendance.iflytek;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.attendance.iflytek.util.CameraHelper;
import com.talvifen.attendance.iflytek.util.FaceDrawUtil;
import com.talvifen.attendance.iflytek.util.FaceInfo;
import com.talvifen.attendance.iflytek.util.FaceResultParser;
import com.talvifen.data.net.DataSyncTask2;
import com.talvifen.thread.ThreadPools;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.c.a_2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸注册与验证
 */
public class FaceVerifyActivity extends Activity {

    private final String TAG = FaceVerifyActivity.class.getSimpleName();

    /**
     * Intent extra key for the auth id. An absent or empty value makes the screen register a new
     * face instead of verifying one.
     */
    public static final String USER_AUTH_ID = "USER_AUTH_ID";

    /**
     * 返回结果的键
     */
    public static final String FaceVerifyResult = "result";

    private SurfaceView mPreviewSurface;// 绘制预览图像
    private SurfaceView mFaceSurface;// 绘制人脸框

    private a_2 mAcc;// 方向传感器
    private Camera mCamera;
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Preview size requested from the camera. openCamera replaces both values with the smallest
     * supported size when 640x480 is not offered. The tracker, face drawing, layout and scale
     * matrix all read these fields.
     */
    private int PREVIEW_WIDTH = 640;
    private int PREVIEW_HEIGHT = 480;

    /**
     * The preview callback writes nv21 while holding nv21's lock. buffer is a private copy for the
     * tracking thread, so detection never runs while the lock is held.
     */
    private byte[] nv21, buffer;// 预览数据缓存
    private Toast mToast;

    private long mLastClickTime;
    private Matrix mScaleMatrix = new Matrix(); // 人脸框缩放矩阵

    /**
     * Static, so the value outlives one activity instance. startRegister fills it with a generated
     * short id when it is empty. finishWithResult returns it as "auth_id" and uses it in the saved
     * photo name.
     */
    private static String Auth_Id = "";
    private FaceDetector mFaceDetector;// 人脸识别检测器对象
    private FaceRequest mFaceRequest;// 人脸识别请求对象
    private CameraHelper mCameraHelper;// 相机协助类

    private ProgressDialog mProDialog;// 等待提示框

    /**
     * Countdown length in milliseconds, from the first tracked face to takePicture.
     */
    private final int DELAY_TIME = 2 * 1000; // 检测到人脸后拍照的倒计时时长
    /**
     * Passed unchanged as the align argument of trackNV21.
     */
    private int isAlign = 1;

    /**
     * Set in onPause and cleared in onResume. onPictureTaken checks it to drop a picture that
     * arrives after pausing.
     */
    private boolean mIsPause = false; // activity 生命周期状态,是否onPause.
    /**
     * Keeps the countdown from restarting on every frame that contains a face. The tracking thread
     * sets it; a received picture or onPause clears it.
     */
    private boolean mIsCountDown = false;//是否倒计时

    /**
     * True means registration. It is set in onCreate when no auth id is given, or later when
     * verification reports error 10116. It selects both the request type and the result codes.
     */
    private boolean mIsRegist = false;//是否需要注册
    /**
     * True sends the photo to the face service; false only captures a photo. It is false when the
     * extra is absent.
     */
    private boolean isFaceVerify = false;//判断是人脸预留还是验证

    private TextView tvTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_verify);

        final Intent intent = getIntent();
        if (intent != null) {
            Auth_Id = intent.getStringExtra(USER_AUTH_ID);
            isFaceVerify = intent.getBooleanExtra("isFaceVerify", false);//判断是人脸预留调用还是验证调用的摄像头
        }
        // An absent or empty id switches the screen to registration mode.
        if (AppUtils.isEmpty(Auth_Id)) {
            mIsRegist = true;
        }
        initViews();
        // Two bytes per preview pixel. An NV21 frame needs width*height*3/2, so a 640x480 frame of
        // 460800 bytes fits in these 614400-byte arrays.
        nv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 2];
        buffer = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 2];

        // Created here, started with a() in onResume and stopped with b() in onPause. The tracker
        // reads its rotation value through the static a_2.c().
        mAcc = new a_2(this);
        // 初始化识别对象
        mFaceDetector = FaceDetector.createDetector(this, null);
        // 初始化图像助手类
        mCameraHelper = CameraHelper.getInstance(this);
    }

    /**
     * 按屏幕宽度设置预览区域大小
     */
    private void adjustPreviewLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // The preview is shown rotated by 90 degrees, so height is the screen width scaled by
        // PREVIEW_WIDTH/PREVIEW_HEIGHT. For example, a 1080-pixel-wide screen at 640x480 gives
        // 640*1080/480 = 1440.
        int height = (int) ((float) (PREVIEW_WIDTH * screenWidth) / PREVIEW_HEIGHT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mPreviewSurface.setLayoutParams(params);
        // Both surfaces get the same params, so boxes drawn on the overlay line up with the
        // preview beneath it.
        mFaceSurface.setLayoutParams(params);
    }

    /**
     * 初始化控件
     */
    @SuppressLint("ShowToast")
    private void initViews() {
        tvTimer = (TextView) findViewById(R.id.tvTimer);
        mPreviewSurface = (SurfaceView) findViewById(R.id.sfv_preview);
        mFaceSurface = (SurfaceView) findViewById(R.id.sfv_face);

        // The holder callback opens the camera when the surface is created and releases it when
        // the surface is destroyed, so camera lifetime follows the preview surface.
        mPreviewSurface.getHolder().addCallback(mPreviewCallback);
        mPreviewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The face surface sits above the preview and is translucent, so only the drawn boxes
        // cover the image.
        mFaceSurface.setZOrderOnTop(true);
        mFaceSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // A press held longer than 500 ms before release triggers one autofocus and consumes the
        // event. For example, down at t and up at t+600 ms focuses, while a 300 ms tap returns
        // false.
        mFaceSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastClickTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long time = System.currentTimeMillis() - mLastClickTime;
                        if (time > 500 && mCamera != null) {
                            mCamera.autoFocus(null);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        adjustPreviewLayout();

        mProDialog = new ProgressDialog(this);
        mProDialog.setTitle("验证中...");

        // 初始化请求对象
        mFaceRequest = new FaceRequest(this);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    // 监控SurfaceView生命周期
    private SurfaceHolder.Callback mPreviewCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // releaseCamera does nothing when the camera is already null, for example after
            // onPause has released it.
            releaseCamera();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Width and height are swapped because the preview is displayed rotated by 90 degrees.
            // A 1080x1440 surface over a 640x480 preview gives 1080/480 = 2.25 on x and 1440/640 =
            // 2.25 on y. The tracking thread applies this matrix to the overlay canvas.
            mScaleMatrix.setScale((float) width / PREVIEW_HEIGHT,
                    (float) height / PREVIEW_WIDTH);
        }
    };

    /**
     * 打开摄像头并开始预览
     */
    @SuppressLint("NewApi")
    private void openCamera() {
        // An already open camera is kept, so a repeated surfaceCreated does not reopen it.
        if (null != mCamera) {
            return;
        }

        // Without permission no frames will arrive, so the tracking loop is told to stop.
        if (!checkCameraPermission()) {
            showToast("摄像头权限未打开，请打开后再试");
            mStopTrack = true;// 如果摄像头打不开，停止识别线程
            return;
        }

        // 只有一个摄像头时使用后置摄像头
        if (Camera.getNumberOfCameras() == 1) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        try {
            mCamera = Camera.open(mCameraId);
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId) {
                showToast("前置摄像头已开启");
            } else {
                showToast("后置摄像头已开启");
            }
        } catch (Exception e) {
            // If open throws, mCamera was never assigned, so returning here skips all the
            // parameter setup below.
            e.printStackTrace();
            releaseCamera();
            return;
        }

        // 设置摄像头参数
        Camera.Parameters params = mCamera.getParameters();
        // 获取摄像头支持的PreviewSize列表
        List<Size> previewSizes = params.getSupportedPreviewSizes();
        if (previewSizes != null && previewSizes.size() != 0) {
            // Sorting ascending by area puts the smallest size at index 0, which is the fallback.
            Collections.sort(previewSizes, new SizeAreaComparator());
            // 查找640*480的预览尺寸，没有则取面积最小的
            int i = 0;
            // i stops at the index of a 640x480 entry, or ends equal to size() when there is none.
            for (i = 0; i < previewSizes.size(); i++) {
                if (previewSizes.get(i).width == PREVIEW_WIDTH && previewSizes.get(i).height == PREVIEW_HEIGHT) {
                    break;
                }
            }
            // Example: supported sizes {1280x720, 320x240, 176x144} sort to 176x144 first; with no
            // 640x480 match the preview becomes 176x144.
            if (i >= previewSizes.size()) {
                Size size = previewSizes.get(0);
                PREVIEW_WIDTH = size.width;
                PREVIEW_HEIGHT = size.height;
            }
        }
        // NV21 is the layout the tracker's trackNV21 call is given.
        params.setPreviewFormat(ImageFormat.NV21);
        params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        mCamera.setParameters(params);
        // Rotates only the on-screen preview. Frame bytes keep the sensor orientation, which is
        // why the tracker passes its own rotation value.
        mCamera.setDisplayOrientation(90);

        // Runs for each preview frame and copies it into nv21 under the same lock the tracking
        // thread holds while copying out. This way a frame is never read half-written.
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (nv21) {
                    System.arraycopy(data, 0, nv21, 0, data.length);
                }
            }
        });

        try {
            // If this throws an IOException, the camera stays open without a preview and the error
            // is only logged.
            mCamera.setPreviewDisplay(mPreviewSurface.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放摄像头
     */
    private void releaseCamera() {
        // Clearing the preview callback first stops frame copies into nv21 from a camera that is
        // being released. Nulling mCamera lets openCamera open it again.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Checks the camera permission for this process's pid and uid, and returns true only for
     * PERMISSION_GRANTED.
     */
    private boolean checkCameraPermission() {
        int status = checkPermission(Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid());
        if (PackageManager.PERMISSION_GRANTED == status) {
            return true;
        }
        return false;
    }

    /**
     * Written on the UI thread (openCamera, takePicture, onResume, onPause) and read by the
     * tracking thread, hence volatile.
     */
    private volatile boolean mStopTrack;
    /**
     * Each onResume replaces this field. The loop also exits once it is no longer the current
     * thread, so an older thread stops even if mStopTrack is reset to false before it sees true.
     */
    private volatile Thread mTrackThread;

    @Override
    protected void onResume() {
        super.onResume();

        if (null != mAcc) {
            mAcc.a();
        }

        mIsPause = false;
        // Cleared before the new thread starts, so its loop can run.
        mStopTrack = false;

        mTrackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int rotation = 3;
                // Each pass takes whatever frame is latest in nv21, so a frame can be tracked
                // twice or skipped.
                while (!mStopTrack && Thread.currentThread() == mTrackThread) {
                    if (null == nv21) {
                        continue;
                    }

                    // 复制预览数据
                    synchronized (nv21) {
                        // The lock is released before detection, so the preview callback waits
                        // only for this copy.
                        System.arraycopy(nv21, 0, buffer, 0, nv21.length);
                    }

                    // 读取传感器方向
                    rotation = a_2.c();
                    // mirror is recorded before detection and compared with the current camera id
                    // before drawing. Results are drawn only if the camera did not change in
                    // between.
                    boolean mirror = (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId);
                    if (mirror) {
                        // Reflects the rotation for the mirrored front image: 1 becomes 3, 3
                        // becomes 1, and 0 and 2 stay; % 4 turns 4-0 = 4 back into 0.
                        rotation = (4 - rotation) % 4;// 如果是前置摄像头,那么左右颠倒一下.
                    }

                    // Without a detector the loop exits and tracking stays off until the next
                    // onResume.
                    if (null == mFaceDetector) {
                        // 离线活体检测需检查SDK是否支持.
                        showToast("本SDK不支持离线视频流检测");
                        break;
                    }
                    // 调用离线视频流检测接口。
                    FaceInfo[] faces = FaceResultParser.parseResult(mFaceDetector.trackNV21(buffer, PREVIEW_WIDTH, PREVIEW_HEIGHT,
                            isAlign, rotation));

                    // 清除上次结果已经绘制内容。
                    Canvas canvas = mFaceSurface.getHolder().lockCanvas();
                    // When lockCanvas returns null, this frame's results are dropped without
                    // drawing.
                    if (null != canvas) {
                        // The CLEAR mode wipes the previous boxes back to transparent, so only the
                        // current frame's faces show over the preview.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // Applies the surfaceChanged scale, so preview-sized coordinates land on
                        // the surface size.
                        canvas.setMatrix(mScaleMatrix);
                        // 处理人脸识别的结果。
                        if (null != faces && faces.length > 0) {
                            // 解析人脸数据结果，摄像头未切换时才绘制
                            if (null != faces && mirror == (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId)) {
                                // Each face's box and points are converted by FaceDrawUtil using
                                // the preview size before drawing.
                                for (FaceInfo face : faces) {
                                    face.bound = FaceDrawUtil.convertRect(face.bound, PREVIEW_WIDTH,
                                            PREVIEW_HEIGHT);
                                    // 处理返回的特征点，由于摄像头预览会根据view的大小进行缩放，因此需要转换。（离线SDK的特征点获取可能会失败，导致返回的特征点数据为null，使用时需要检查）
                                    if (null != face.point) {
                                        for (int i = 0; i < face.point.length; i++) {
                                            face.point[i] = FaceDrawUtil.convertPoint(face.point[i], PREVIEW_WIDTH,
                                                    PREVIEW_HEIGHT);
                                        }
                                    }
                                    // 绘制结果到屏幕上
                                    FaceDrawUtil.drawFace(canvas, face, PREVIEW_WIDTH,
                                            PREVIEW_HEIGHT, mirror, false);
                                }
                            }
                            // The locked canvas is posted in both branches, including when no face
                            // is found, so the cleared overlay is shown and the surface lock is
                            // released.
                            mFaceSurface.getHolder().unlockCanvasAndPost(canvas);
                            // Only the first frame with a face, while no countdown is running,
                            // starts the timer. The face does not have to stay in view until the
                            // picture is taken.
                            if (faces != null && !mIsCountDown) {
                                mIsCountDown = true;
                                countDownTimer.start();
                            }
                        } else {
                            mFaceSurface.getHolder().unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        });
        mTrackThread.start();

    }

    /**
     * Built with 2000 ms total and a 1000 ms interval. onTick sends about 2 and then 1 to the
     * timer text; onFinish sends 0 and then asks the handler to take the picture.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(DELAY_TIME, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Message message = new Message();
            message.what = MSG_TIMER;
            // Whole seconds left, truncated: 1990 ms gives 1.
            message.arg1 = (int) (millisUntilFinished / 1000);
            mHandler.sendMessage(message);
        }

        @Override
        public void onFinish() {
            Message message = new Message();
            message.what = MSG_TIMER;
            message.arg1 = 0;
            mHandler.sendMessage(message);
            // Sent after the 0 update, so the timer text changes before capture.
            mHandler.sendEmptyMessage(MSG_TAKE_PICTURE);
        }
    };

    /**
     * what codes for mHandler. onPause removes the codes 1, 2 and 3, but not timer updates.
     */
    private final static int MSG_FACE_START = 1;
    private final static int MSG_TAKE_PICTURE = 2;
    private final static int MSG_FACE_REGISTER = 3;
    private final static int MSG_TIMER = 4;

    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /**
     * Runs after takePicture completes. In capture mode it finishes at once with success. In face
     * mode it checks the network and then posts a register or verify message.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken");
            // Cleared here, although takePicture has already stopped the tracking loop.
            mIsCountDown = false;

            // A picture arriving after onPause is dropped, so no compression or request happens
            // for a paused screen.
            if (mIsPause) {
                return;
            }

            // 压缩图片
            mCameraHelper.compressPicture(data, mCameraId, FaceVerifyActivity.this);
            // The compressed data kept by mCameraHelper is what startRegister, startVerify and
            // finishWithResult read later.
            if (isFaceVerify) {
                // 判断网络
                if (!AppUtils.isNetworkConnected(FaceVerifyActivity.this)) {

                    showToast("网络未连接");
                    finishWithResult(false);
                    return;
                }

                // mIsRegist selects whether the registration or the verification request is sent.
                if (mIsRegist) {
                    // 人脸注册
                    mHandler.sendEmptyMessage(MSG_FACE_REGISTER);
                } else {
                    // 开始验证
                    mHandler.sendEmptyMessage(MSG_FACE_START);
                }
            } else {
                finishWithResult(true);
            }
        }
    };

    /**
     * 消息处理
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FACE_START:
                    // 开始验证
                    startVerify();
                    break;
                case MSG_FACE_REGISTER:
                    // 开始注册
                    startRegister();
                    break;
                case MSG_TAKE_PICTURE:
                    takePicture();
                    break;
                case MSG_TIMER:
                    tvTimer.setText(msg.arg1 + "");
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Shows progress and sends the compressed picture with sst "reg". An empty id is replaced by a
     * generated short id, stored in the static field and so reused by the profile update and the
     * result intent.
     */
    private void startRegister() {
        mProDialog.setMessage("注册中...");
        mProDialog.show();

        byte[] data = mCameraHelper.getPictureData();

        if (AppUtils.isEmpty(Auth_Id)) {
            Auth_Id = AppUtils.getShortUuid();
        }

        mFaceRequest.setParameter("auth_id", Auth_Id);
        mFaceRequest.setParameter("sst", "reg");
        mFaceRequest.sendRequest(data, mRequestListener);
    }

    /**
     * 开始验证
     */
    private void startVerify() {
        Log.d(TAG, "startFaceVerify");
        // With an empty id only a toast is shown. No request is sent and finishWithResult is not
        // called, so the activity stays open with tracking already stopped.
        if (AppUtils.isEmpty(Auth_Id)) {
            showToast("验证失败");
        } else {
            Log.i(TAG, "FaceVerify Auth_Id:" + Auth_Id);
            mProDialog.setMessage("验证中...");
            mProDialog.show();
            byte[] data = mCameraHelper.getPictureData();

            mFaceRequest.setParameter("auth_id", Auth_Id);
            mFaceRequest.setParameter("sst", "verify");
            mFaceRequest.sendRequest(data, mRequestListener);
        }
    }

    /**
     * takePicture is asynchronous. mStopTrack is set right after the request so tracking stops
     * while the picture is taken. If the call throws, the flag is not set.
     */
    private void takePicture() {
        try {
            if (mCamera != null) {
                Log.d(TAG, "takePicture");
                mCamera.takePicture(mShutterCallback, null, mPictureCallback);
                mStopTrack = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by registration and verification. onBufferReceived handles the JSON reply and
     * onCompleted handles error codes.
     */
    private RequestListener mRequestListener = new RequestListener() {
        @Override
        public void onEvent(int i, Bundle bundle) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // The dialog is dismissed before parsing, so it closes even when parsing fails.
            if (mProDialog != null) {
                mProDialog.dismiss();
            }
            try {
                String result = new String(buffer, "utf-8");
                Log.d("FaceVerify", result);
                JSONObject object = new JSONObject(result);
                // The reply's sst value selects the handler; "detect" and "align" replies are
                // ignored.
                String sst = object.optString("sst");
                if ("reg".equals(sst)) {
                    //验证注册
                    handleRegisterResult(object);
                } else if ("verify".equals(sst)) {
                    //处理验证结果
                    handleVerifyResult(object);
                } else if ("detect".equals(sst)) {

                } else if ("align".equals(sst)) {

                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON, or a missing "ret", "rst" or "verf" key (their get calls throw
                // JSONException), ends in failure. An encoding error is only logged.
                finishWithResult(false);
            }
        }

        @Override
        public void onCompleted(SpeechError errorInfo) {
            if (mProDialog != null) {
                mProDialog.dismiss();
            }
            // A null errorInfo does nothing here; results are handled in onBufferReceived.
            if (null != errorInfo) {
                switch (errorInfo.getErrorCode()) {
                    // Verifying an unregistered id switches to registration with the same picture
                    // and id. It returns before finishWithResult, so the activity stays open for
                    // the registration reply.
                    case 10116:
                        // 尚未注册时先进行注册
                        mIsRegist = true;
                        startRegister();
                        return;
                    case 10121:
                        showToast("authid已经被注册，请更换后再试");
                        break;
                    default:
                        String err = errorInfo.getPlainDescription(true);
                        showToast(err);
                        break;
                }
                // Every other code, 10121 included, finishes with failure: result 5 when mIsRegist
                // is true, otherwise 0.
                finishWithResult(false);
            }
        }

    };

    /**
     * 处理注册结果
     */
    private void handleRegisterResult(JSONObject object) throws JSONException {
        // A nonzero ret fails at once. A missing key makes getInt throw to the listener's catch.
        int ret = object.getInt("ret");
        if (ret != 0) {
            showToast("注册失败");
            finishWithResult(false);
            return;
        }

        // get throws when "rst" is absent. equals compares against the raw object, so only the
        // string "success" passes.
        if ("success".equals(object.get("rst"))) {
            showToast("注册成功");
            // The profile update runs on the HTTP pool and is not awaited; finishWithResult runs
            // right after it is queued. Because Auth_Id is static, the task reads its value at run
            // time.
            ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {

                @Override
                public void run() {
                    //提交faceId和注册时间
                    DataSyncTask2 dataSyncTask2 = new DataSyncTask2(QPIApplication.getContext(), null);
                    Map<String, String> objectMap = new HashMap<>();
                    objectMap.put("faceId", Auth_Id);
                    objectMap.put("faceRegTime", AppUtils.getCurrentTime());
                    dataSyncTask2.modifyUserInfo(objectMap);
                }
            });
        } else {
            showToast("注册失败");
            finishWithResult(false);
            return;
        }
        finishWithResult(true);
    }

    private void handleVerifyResult(JSONObject object) throws JSONException {
        int ret = object.getInt("ret");
        if (ret != 0) {
            showToast("验证失败");
            finishWithResult(false);
            return;
        }

        if ("success".equals(object.get("rst"))) {
            // getBoolean throws when "verf" is absent, which ends in failure through the
            // listener's catch.
            boolean verified = object.getBoolean("verf");
            if (verified) {
                showToast("验证通过");
                finishWithResult(true);
                return;
            } else {
                showToast("验证不通过");
            }
        } else {
            showToast("验证失败");
        }
        finishWithResult(false);
    }

    /**
     * Maps mode and outcome to the FaceVerifyResult code: capture 2 or 3, registration 4 or 5,
     * verification 1 or 0. The activity result is always RESULT_OK, so callers must read the
     * extra. A photo is saved only for a successful registration or capture, named
     * FILE_DIR/<id>_<epoch millis>.jpeg.
     */
    private void finishWithResult(boolean result) {
        Intent intent = new Intent();
        if (isFaceVerify) {
            if (mIsRegist) {
                if (result) {
                    String photoPath = AppConstants.FILE_DIR + "/" +
                            Auth_Id + "_" + new Date().getTime() + ".jpeg";
                    //保存裁剪后的图片
                    AppUtils.saveBitmap(mCameraHelper.getBitmap(), photoPath, Bitmap.CompressFormat.JPEG, 80);
                    intent.putExtra("photo_path", photoPath);
                    intent.putExtra(FaceVerifyResult, 4);//注册成功
                } else {
                    intent.putExtra(FaceVerifyResult, 5);//注册失败
                }
            } else {
                if (result) {
                    intent.putExtra(FaceVerifyResult, 1);//验证通过
                } else {
                    intent.putExtra(FaceVerifyResult, 0);//验证失败
                }
            }
            // Returned for both registration and verification, including an id generated during
            // registration.
            intent.putExtra("auth_id", Auth_Id);
        } else {
            if (result) {
                String photoPath = AppConstants.FILE_DIR + "/" +
                        Auth_Id + "_" + new Date().getTime() + ".jpeg";
                //保存裁剪后的图片
                AppUtils.saveBitmap(mCameraHelper.getBitmap(), photoPath, Bitmap.CompressFormat.JPEG, 80);
                intent.putExtra("photo_path", photoPath);
                intent.putExtra(FaceVerifyResult, 2);//抓图成功
            } else {
                intent.putExtra(FaceVerifyResult, 3);//抓图失败
            }
        }
        // Released only after getBitmap has been read for saving.
        mCameraHelper.release();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the countdown, drops pending work messages, releases the camera and stops
        // tracking. Timer text updates that are already queued can still arrive.
        mIsPause = true;
        mIsCountDown = false;
        countDownTimer.cancel();
        // Pending verify, register and capture messages are dropped so nothing starts after pause.
        mHandler.removeMessages(MSG_FACE_START);
        mHandler.removeMessages(MSG_FACE_REGISTER);
        mHandler.removeMessages(MSG_TAKE_PICTURE);

        releaseCamera();

        if (null != mAcc) {
            mAcc.b();
        }

        // The tracking thread exits at its next loop check; it is not joined.
        mStopTrack = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The detector is created in onCreate and destroyed only here, so it survives pause and
        // resume cycles.
        if (null != mFaceDetector) {
            mFaceDetector.destroy();
        }

    }

    /**
     * 展示消息
     */
    private void showToast(String info) {
        // No toast is shown while finishing. The single mToast is reused, so new text replaces the
        // text on screen.
        if (!isFinishing()) {
            mToast.setText(info);
            mToast.show();
        }
    }

    /**
     * 摄像头Size按面积升序比较
     */
    private class SizeAreaComparator implements Comparator {

        /**
         * The Comparator is raw, so both arguments are cast to Size.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSize((Size) lhs, (Size) rhs);
        }

        public int compareSize(Size lhs, Size rhs) {
            // Difference of areas: 640x480 against 320x240 gives 307200 - 76800, which is
            // positive, so the larger size sorts later.
            return lhs.height * lhs.width - rhs.height * rhs.width;
        }

    }

}
