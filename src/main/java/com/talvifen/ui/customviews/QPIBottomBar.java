/*
 * Routes taps on a bar of capture and navigation buttons to other screens. onLayout finds each
 * child button, marks it clickable and attaches one shared listener. That listener compares the
 * tapped view with the cached fields and then starts the camera, video, audio recorder,
 * pending-task or QPI screen through startActivityForResult, or passes the sign tap to a
 * registered callback. Results return to the hosting activity's onActivityResult under the
 * REQUEST_ constants. The owner supplies the action, repair order code, company-task flag and
 * submit time through setters, and the listener reads them only when a button is tapped.
 */
package com.talvifen.ui.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talvifen.camera.MediaRecorderActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.camera.VideoActviity;
import com.talvifen.companytask.ui.CompanyTaskQPIInfoActivity;
import com.talvifen.model.ActionInfo;
import com.talvifen.pn.R;
import com.talvifen.ui.QPIPendingTaskActivity;
import com.talvifen.ui.QPIStandardActivity;
import com.talvifen.util.AppUtils;

import java.util.Date;

public class QPIBottomBar extends LinearLayout {
    /**
     * Request codes given to startActivityForResult and returned with the result to the hosting
     * activity, so they must differ from any other request codes that activity uses.
     */
    public static final int REQUEST_PHOTO = 274;
    public static final int REQUEST_CAMERA = 275;
    public static final int REQUEST_MEGAPHONE = 277;
    public static final int REQUEST_QPI = 278;
    public static final int REQUEST_TO_DO_TASK = 279;
    public static final int REQUEST_SIGN = 280;
    public static final int REQUEST_PICK = 281;
    public static final String FILE_TYPE = "fileType";
    /**
     * Intent extra key under which the pending-task screen receives detailSubmitTime.
     */
    public static final String TASK_DETAIL_SUBMIT_TIME = "TASK_DETAIL_SUBMIT_TIME";
    private View photographLayout = null;
    private View videoLayout = null;
    private View recordingLayout = null;
    private View toDoTaskLayout = null;
    private View qpiLayout = null;
    /**
     * Filled the first time the pending-task button is tapped, unless setDetailSubmitTime already
     * set it. Once non-empty it is reused, so later taps send the same time.
     */
    private String detailSubmitTime = null;
    /** 签名键 **/
    private View signLayout = null;
    private SignClickListener mSignClickListener = null;
    /**
     * Chooses which screen the QPI button opens; false by default, which selects
     * QPIStandardActivity.
     */
    private boolean isCompanyTask = false;
    /**
     * Decides the photo button's path: when it is set and marked received or complete, a chooser
     * offers camera or gallery; otherwise the camera opens directly.
     */
    private ActionInfo mAction;
    /**
     * Sent to the camera screen as the repairOrderCode extra; it is null if never set.
     */
    private String mRepairOrderCode;

    public QPIBottomBar(Context context) {
        super(context);
    }

    public QPIBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public QPIBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAction(ActionInfo action) {
        this.mAction = action;
    }

    public void setRepairOrderCode(String repairOrderCode) {
        this.mRepairOrderCode = repairOrderCode;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The views are looked up and listeners attached on each layout pass. The == checks in the
        // shared listener depend on these fields holding the same views the listener is attached
        // to.
        photographLayout = findViewById(R.id.photographLayout);
        photographLayout.setClickable(true);
        photographLayout.setOnClickListener(listener);
        videoLayout = findViewById(R.id.videoLayout);
        videoLayout.setClickable(true);
        videoLayout.setOnClickListener(listener);
        recordingLayout = findViewById(R.id.recordingLayout);
        recordingLayout.setClickable(true);
        recordingLayout.setOnClickListener(listener);
        toDoTaskLayout = findViewById(R.id.toDoTaskLayout);
        toDoTaskLayout.setClickable(true);
        toDoTaskLayout.setOnClickListener(listener);
        qpiLayout = findViewById(R.id.qpiLayout);
        qpiLayout.setClickable(true);
        qpiLayout.setOnClickListener(listener);
        /** 签名键 **/
        signLayout = findViewById(R.id.signLayout);
        signLayout.setClickable(true);
        signLayout.setOnClickListener(listener);
    }

    /**
     * 设置照相键显示状态
     */
    public void setPhotoGraphVisible(int visibility) {
        // The lazy lookup lets this run before the first layout pass has filled the field.
        if (photographLayout == null) {
            photographLayout = findViewById(R.id.photographLayout);
        }
        // Any value other than the three View visibility constants is ignored instead of being
        // passed to setVisibility.
        if (visibility == View.VISIBLE || View.GONE == visibility
                || View.INVISIBLE == visibility) {
            photographLayout.setVisibility(visibility);
        }
    }

    /**
     * 设置摄影键显示状态
     */
    public void setVideoVisible(int visibility) {
        if (videoLayout == null) {
            videoLayout = findViewById(R.id.videoLayout);
        }
        if (visibility == View.VISIBLE || View.GONE == visibility
                || View.INVISIBLE == visibility) {
            videoLayout.setVisibility(visibility);
        }
    }

    /**
     * 设置录音键显示状态
     */
    public void setRecordVisible(int visibility) {
        if (recordingLayout == null) {
            recordingLayout = findViewById(R.id.recordingLayout);
        }
        if (visibility == View.VISIBLE || View.GONE == visibility
                || View.INVISIBLE == visibility) {
            recordingLayout.setVisibility(visibility);
        }
    }

    /**
     * 设置签名键显示状态
     */
    public void setSignVisible(int visibility) {
        if (signLayout == null) {
            signLayout = findViewById(R.id.signLayout);
        }
        if (visibility == View.VISIBLE || View.GONE == visibility
                || View.INVISIBLE == visibility) {
            signLayout.setVisibility(visibility);
        }
    }

    /**
     * 设置签名键监听器
     */
    public void setSignClickListener(SignClickListener signClickListener) {
        this.mSignClickListener = signClickListener;
    }

    private OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Requires the view to have been created with an Activity context; otherwise this cast
            // throws ClassCastException.
            Activity activity = (Activity) getContext();
            Intent intent = null;
            if (v == photographLayout) {

                // Example: an action with isComplete 1 gets the two-item chooser, while a null
                // action, or one with both flags other than 1, goes straight to the camera.
                if (mAction != null && (mAction.getIsRecieve() == 1 || mAction.getIsComplete() == 1)) {
                    String[] items = new String[]{"拍照", "从手机中选取照片"};
                    new AlertDialog.Builder(getContext())
                            .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent;
                                    switch (which) {
                                        // Builds the same intent as the direct camera path below,
                                        // with IS_VIDEO false and the repair order code, under
                                        // REQUEST_PHOTO.
                                        case 0:
                                            intent = new Intent(getContext(), QPICameraActivity.class);
                                            intent.putExtra("IS_VIDEO", false);
                                            intent.putExtra("repairOrderCode", mRepairOrderCode);
                                            activity.startActivityForResult(intent, REQUEST_PHOTO);
                                            break;
                                        case 1:
                                            // ACTION_GET_CONTENT with an image MIME type lets the
                                            // user pick an image from any app that offers one; the
                                            // result comes back under REQUEST_PICK.
                                            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                                            //设置类型，这里是图片类型
                                            pickIntent.setType("image/*");
                                            activity.startActivityForResult(pickIntent, REQUEST_PICK);
                                            break;
                                    }
                                }
                            }).show();

                } else {
                    intent = new Intent(getContext(), QPICameraActivity.class);
                    intent.putExtra("IS_VIDEO", false);
                    intent.putExtra("repairOrderCode", mRepairOrderCode);
                    activity.startActivityForResult(intent, REQUEST_PHOTO);
                }
            } else if (v == videoLayout) {
                intent = new Intent();
                intent.setClass(activity, VideoActviity.class);
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            } else if (v == recordingLayout) {
                intent = new Intent();
                intent.setClass(activity, MediaRecorderActivity.class);
                activity.startActivityForResult(intent, REQUEST_MEGAPHONE);
            } else if (v == toDoTaskLayout) {
                intent = new Intent(activity, QPIPendingTaskActivity.class);
                intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME", 255);
                // The time is stamped at the first tap, not when the bar was shown, and formatted
                // with the pattern yyyy-MM-dd HH:mm:ss.
                if (AppUtils.isEmpty(detailSubmitTime)) {
                    detailSubmitTime = AppUtils.formatMillis(new Date()
                            .getTime(), "yyyy-MM-dd HH:mm:ss");
                }
                intent.putExtra(TASK_DETAIL_SUBMIT_TIME, detailSubmitTime);
                activity.startActivityForResult(intent, REQUEST_TO_DO_TASK);
            } else if (v == qpiLayout) {
                if (!isCompanyTask) {
                    intent = new Intent(activity, QPIStandardActivity.class);
                } else {
                    intent = new Intent(activity, CompanyTaskQPIInfoActivity.class);
                    // Only the company-task screen receives SHOULD_SHOW_ALL_QPI_EXTRA, set to
                    // true.
                    intent.putExtra("SHOULD_SHOW_ALL_QPI_EXTRA", true);
                }
                intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME", 253);
                activity.startActivityForResult(intent, REQUEST_QPI);
            } else if (v == signLayout) {/** 签名键 **/
                // Without a registered listener, a sign tap does nothing.
                if (mSignClickListener != null) {
                    mSignClickListener.onSignClicked();
                }
            }
        }
    };

    public interface SignClickListener {
        public void onSignClicked();
    }

    /**
     * Returns null until the first pending-task tap or a call to setDetailSubmitTime.
     */
    public String getDetailSubmitTime() {
        return detailSubmitTime;
    }

    /**
     * Setting an empty value makes the next pending-task tap stamp a fresh time.
     */
    public void setDetailSubmitTime(String detailSubmitTime) {
        this.detailSubmitTime = detailSubmitTime;
    }

    public void setIsCompanyTask(boolean isCompanyTask) {
        this.isCompanyTask = isCompanyTask;
    }
}
