/*
 * Runs the attendance screen for clocking in and out. It shows a live clock, the user's last
 * punch, the user's location and the chosen project's boundary on a map, and it submits a punch
 * after fence checks and face verification. On creation it reads local records and starts
 * background loads of sign types, sign areas, the latest punch and projects, syncing from the
 * server only when a local table is empty; project loading ends in onProjectsLoaded, which picks
 * the project and draws its overlays. A punch goes from submitSign through an optional
 * confirmation to FaceVerifyActivity, then onActivityResult, SubmitSignInTask and
 * handleSignResult. The shared mSignTrace record collects project, type, location and sign tag
 * across these steps, while a one-second ClockThread and mHandler keep one time row ticking.
 */
package com.talvifen.attendance.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.talvifen.activitys.IocActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.attendance.iflytek.FaceVerifyActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.data.net.DataSyncTask2;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.leave.ui.QPILeaveRequestListActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.SignArea;
import com.talvifen.model.SignRecord;
import com.talvifen.model.SignRecord2;
import com.talvifen.model.SignType;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.FilteredProjectQueryTask;
import com.talvifen.ui.QPIOfflineMapActivity;
import com.talvifen.ui.WebViewAutoActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.view.ioc.ViewInjection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打卡
 */
public class QPISignInActivity extends IocActivity implements View.OnClickListener, QPIApplication.LocationListener, FilteredProjectQueryTask.FilteredProjectQueryListener {

    /**
     * Values written into the record's signIn field: "1" marks a clock-in and "2" a clock-out;
     * showSignInfo, submitSign, onActivityResult and the submit task all compare against these
     * strings.
     */
    private static final String SIGN_OFF_TAG = "2";
    private static final String SIGN_IN_TAG = "1";
    private static final int REQUEST_GPS_SETTING_PANNEL = 291;
    /**
     * Request codes that onActivityResult uses to tell results from the project picker, the sign
     * type picker and face verification apart.
     */
    private static final int REQUEST_PROJECT_INFO = 292;
    private static final int REQUEST_SIGN_TYPE = 293;
    private static final int REQUEST_FACE_VERIFY = 294;

    /**
     * mReceiveTypes holds a comma-separated list of task codes (weixiu, xunjian, weibao) the user
     * accepts; mFaceId and mFaceRegTime come from the local users table or a fresh face
     * registration, and mFacePicPath is the photo returned by face verification, attached to a
     * successful clock-in.
     */
    private String mUserAccount, mUserId, mReceiveTypes, mPermission, mFaceId,
            mFaceRegTime, mFacePicPath;
    /**
     * Project the punch is made against; set by onProjectsLoaded or by the project picker, and
     * required by submitSign. Its sign area is attached afterwards by loadProjectSignArea.
     */
    private ProjectInfo mProject;

    private SubmitSignInTask mSubmitSignInTask;

    /**
     * Record being built for the next punch: location updates fill its coordinates, the pickers
     * fill project and sign type, submitSign sets the tag and work type, and SubmitSignInTask
     * sends it. showSignInfo seeds it from the last stored punch, and onProjectsLoaded uses that
     * project id to reselect the same project.
     */
    private SignRecord2 mSignTrace;

    /**
     * One progress dialog shared by the sign-area load, the project load and the submit task; the
     * sign-area load, the project load and the submit task each dismiss it when they finish.
     */
    private ProgressDialog progressDialog;

    @ViewInjection(viewId = R.id.btnRight)
    private Button mBtnRight;

    @ViewInjection(viewId = R.id.tvTitle)
    private TextView mTvTitle;

    @ViewInjection(viewId = R.id.tvDate)
    private TextView mTvDate;

    @ViewInjection(viewId = R.id.tvOnTime)
    private TextView mTvOnTime;
    @ViewInjection(viewId = R.id.tvOnSecond)
    private TextView mTvOnSecond;

    @ViewInjection(viewId = R.id.tvOffTime)
    private TextView mTvOffTime;
    @ViewInjection(viewId = R.id.tvOffSecond)
    private TextView mTvOffSecond;

    @ViewInjection(viewId = R.id.tvSignIn, clickMethod = "onClick")
    private TextView mTvSignIn;
    @ViewInjection(viewId = R.id.tvSignOff, clickMethod = "onClick")
    private TextView mTvSignOff;

    @ViewInjection(viewId = R.id.tvOnAddress)
    private TextView mTvOnAddress;
    @ViewInjection(viewId = R.id.tvOffAddress)
    private TextView mTvOffAddress;
    @ViewInjection(viewId = R.id.ll_sign_detail)
    private LinearLayout llSignDetail;
    @ViewInjection(viewId = R.id.img_hide_show_arrow)
    private ImageView imgHideShowArrow;
    @ViewInjection(viewId = R.id.rl_sign_type, clickMethod = "onClick")
    private RelativeLayout rlSignType;
    @ViewInjection(viewId = R.id.txt_sign_type_name)
    private TextView mTvSignType;
    @ViewInjection(viewId = R.id.ll_sign_type, clickMethod = "onClick")
    private LinearLayout llSignType;
    @ViewInjection(viewId = R.id.on_comment, clickMethod = "onClick")
    private LinearLayout llOnComment;
    @ViewInjection(viewId = R.id.txt_sign_type_rl_divider)
    private View txtSignTypeRlDivider;

    @ViewInjection(viewId = R.id.rl_select_project, clickMethod = "onClick")
    private RelativeLayout rlSelectProject;
    /**
     * Looked up by hand in initMap instead of being injected; its lifecycle is forwarded from
     * onResume, onPause and onDestroy.
     */
    MapView mMapView = null;
    @ViewInjection(viewId = R.id.txt_locating_status)
    private TextView tvLocatingStatus = null;
    @ViewInjection(viewId = R.id.txt_select_project_name)
    private TextView txtProjectName;
    @ViewInjection(viewId = R.id.rl_task_receive_type, clickMethod = "onClick")
    private View rlReceiveTypeView;
    @ViewInjection(viewId = R.id.txt_receive_type_name)
    private TextView mTvReceiveType;

    @ViewInjection(viewId = R.id.view_net_unconnect)
    private View mNetUnconnectView;

    @ViewInjection(viewId = R.id.holiday_record, clickMethod = "onClick")
    private View holidayRecordLayout;

    BaiduMap mBaiduMap;

    /**
     * The receive-types builder is created once and reused, with its items and OK button replaced
     * each time the dialog opens; the confirmation builder is rebuilt for every punch.
     */
    private AlertDialog.Builder mReceiveTypesbuBuilder;
    private AlertDialog.Builder mPointRestrictionBuilder;

    /**
     * Created with what 0, so a fresh screen ticks the on-duty row; showSignInfo starts it at most
     * once, guarded by isAlive.
     */
    private ClockThread mClockThread = new ClockThread(0);
    /**
     * Set true once verification returns and a punch is submitted, so clock ticks no longer
     * overwrite the placeholder text; handleSignResult sets it back to false.
     */
    private boolean mClockStop = false;

    GestureDetector mGestureDetector;

    /**
     * Current project boundary and sign area polygons on the map, kept so drawProjectOverlays can
     * remove them before drawing again.
     */
    Overlay projectArea;
    Overlay signArea;

    /**
     * Handles of the background loads, kept so onDestroy can mark each one cancelled.
     */
    private BackgroundTask<Void, Void> mLoadSignInfoTask;
    private BackgroundTask<Void, Boolean> mLoadSignProjectTask;
    private BackgroundTask<String, Void> mLoadSignAreasTask;
    private BackgroundTask<Void, Void> mLoadSignTypeTask;

    /**
     * Runs on the main thread: what 0 and 1 arrive from ClockThread once a second and refresh the
     * on-duty or off-duty time row, while what 5 is a delayed location request scheduled by
     * onResume and onLocationUpdate.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String min = AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm");
            String second = AppUtils.formatCurrentTime("ss");
            switch (msg.what) {
                case 0:// 上班打卡按钮
                    // While mClockStop is set the rows are left alone, so the signed-in or
                    // signed-off placeholder shown by onActivityResult stays visible during the
                    // request.
                    if (!mClockStop) {
                        mTvOnTime.setText(min);
                        mTvOnSecond.setText(second);
                    }
                    break;

                case 1:// 下班打卡按钮
                    if (!mClockStop) {
                        mTvOffTime.setText(min);
                        mTvOffSecond.setText(second);
                    }
                    break;
                // Part of the location poll: onLocationUpdate posts this again five seconds later
                // whenever none is pending, and onPause removes it.
                case 5:// 定位
                    QPIApplication.getInstance().requestLocation();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK is initialized with the application context before setContentView, because
        // the layout inflates the MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.attendance_record_layout);
        mUserId = QPIApplication.getPreference("userId", "");
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        // Starts with all three task codes on each creation; getReceiveTypesText and the dialog
        // then show only those the user has permission for.
        mReceiveTypes = "weixiu,xunjian,weibao";
        mPermission = QPIApplication.getPreference("permission", "");
        // mSignTrace must exist before initMap, because the location listener registered there
        // writes into it, and before showLoading, whose synchronous part of loadSignInfo copies
        // the stored punch into it.
        mSignTrace = new SignRecord2();
        initMap();
        initViews();
        showLoading();
    }

    /**
     * Lets the user swipe the bottom panel up to reveal the sign details and down to hide them;
     * the touch listener set in initMap feeds it events from several panel views.
     */
    public class SwipeGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // A fling counts as upward when the finger ends more than 120 px above its start with
            // vertical speed over 200 px/s; for example from y=800 to y=650 is 150 px up and shows
            // the details, while 650 to 800 hides them.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                llSignDetail.setVisibility(View.VISIBLE);
                imgHideShowArrow.setImageResource(R.drawable.attendance_arrow_down);

            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                llSignDetail.setVisibility(View.GONE);
                imgHideShowArrow.setImageResource(R.drawable.attendance_arrow_up);
            }
            // Every fling is reported as handled, including sideways ones that match neither
            // branch.
            return true;
        }
    }

    /**
     * Sets the offline banner once for the current state (the broadcast receiver keeps it current
     * afterwards) and starts all loads; sign types, sign areas and the punch sync run in the
     * background, while loadSignInfo's first read and loadFaceInfo query on the main thread.
     */
    private void showLoading() {
        if (AppUtils.isNetworkConnected(this)) {
            mNetUnconnectView.setVisibility(View.GONE);
        } else {
            mNetUnconnectView.setVisibility(View.VISIBLE);
        }
        loadSignType();
        loadSignAreas();
        loadSignInfo();
        loadFaceInfo();
    }

    private void initViews() {
        mTvTitle.setText(R.string.sign_in);
        tvLocatingStatus.setText(R.string.locating_status_locating);

        mBtnRight.setVisibility(View.VISIBLE);
        mBtnRight.setText(R.string.history);
        // These views have no injected click method, so they are wired to onClick here.
        findViewById(R.id.on_work_time).setOnClickListener(this);
        findViewById(R.id.off_work).setOnClickListener(this);
        findViewById(R.id.on_comment).setOnClickListener(this);
        findViewById(R.id.rl_hide_show_detail).setOnClickListener(this);
        findViewById(R.id.imgb_locate).setOnClickListener(this);
        findViewById(R.id.txt_to_offline_map).setOnClickListener(this);

        mTvReceiveType.setText(getReceiveTypesText(mReceiveTypes));
        // The receive-type row is hidden when the user holds none of the three task permissions,
        // since the dialog would then have no items and returns without showing.
        if (!AppUtils.hasPermission("weixiu")
                && !AppUtils.hasPermission("shebeixunjian")
                && !AppUtils.hasPermission("shebeiweibao")) {
            rlReceiveTypeView.setVisibility(View.GONE);
        }
        progressDialog = new ProgressDialog(this);
    }

    private void initMap() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        // The camera starts on the application's last known location when both coordinates are
        // present, at zoom 17; drawProjectOverlays later zooms to 18 on the project or the user.
        MapStatus.Builder builder = new MapStatus.Builder();
        String lat = QPIApplication.getInstance().getLatitude();
        String lon = QPIApplication.getInstance().getLongitude();
        if (!AppUtils.isEmpty(lat) && !AppUtils.isEmpty(lon)) {
            builder.target(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)));
        }
        builder.zoom(17);
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(builder.build());
        if (mBaiduMap != null) {
            mBaiduMap.animateMapStatus(u);
            // Map and point-of-interest taps are ignored.
            mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                public boolean onMapPoiClick(MapPoi poi) {
                    return false;
                }

                public void onMapClick(LatLng arg0) {
                }
            });
        }
        mMapView.showZoomControls(false);
        mMapView.removeViewAt(1);

        // Several panel views forward their touches to the gesture detector, so a swipe on any of
        // them toggles the details.
        mGestureDetector = new GestureDetector(this, new SwipeGestureListener());
        findViewById(R.id.txt_sign_type_rl_divider).setOnTouchListener(touchListener);
        findViewById(R.id.on_work_time).setOnTouchListener(touchListener);
        findViewById(R.id.off_work).setOnTouchListener(touchListener);
        findViewById(R.id.rl_sign_type).setOnTouchListener(touchListener);
        findViewById(R.id.on_comment).setOnTouchListener(touchListener);
        findViewById(R.id.rl_hide_show_detail).setOnTouchListener(touchListener);
        // Registration is undone in onDestroy; requestLocation asks for a fix at once instead of
        // waiting for the five-second poll.
        QPIApplication.getInstance().addLocationListener(this);
        QPIApplication.getInstance().requestLocation();
    }

    /**
     * Returns the detector's result; when it is false Android still runs the view's own touch
     * handling, so taps on these views keep reaching onClick.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    };

    /**
     * 显示上下班信息
     */
    public void showSignInfo(SignRecord2 signRecord) {
        // No stored punch: the day is treated as not started, the on-duty row ticks and only the
        // sign-in button is offered.
        if (signRecord == null) {// 本地没有签到信息
            mTvOnTime.setText(AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm"));
            mTvOnSecond.setText(AppUtils.formatCurrentTime("ss"));
            if (!mClockThread.isAlive()) {
                mClockThread.start();
            }
            mTvSignIn.setVisibility(View.VISIBLE);
            mTvSignOff.setVisibility(View.GONE);
        } else {
            // Carries the stored project and tag into the record being built, and takes the
            // application's last known fix as the starting coordinates.
            mSignTrace.setProjectId(signRecord.getProjectId());
            mSignTrace.setProjectName(signRecord.getProjectName());
            mSignTrace.setSignIn(signRecord.getSignIn());
            mSignTrace.setCoordinateX(QPIApplication.getInstance().getLongitude());
            mSignTrace.setCoordinateY(QPIApplication.getInstance().getLatitude());
            // Last punch was a clock-out. On success the on-duty row ticks for the next clock-in
            // and the off-duty row is fixed at the stored time and address; on failure the
            // sign-off failure text is shown and both buttons and the sign type row are hidden.
            // The sign-off button is hidden in both cases.
            if (SIGN_OFF_TAG.equals(signRecord.getSignIn())) {//已经签退
                if (1 == signRecord.getIsSuccess()) {// 签到成功
                    mTvOnTime.setText(AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm"));
                    mTvOnSecond.setText(AppUtils.formatCurrentTime("ss"));

                    mClockThread.setWhat(0);
                    if (!mClockThread.isAlive()) {
                        mClockThread.start();
                    }
                    if (!com.selnedor.util.AppUtils.isBlank(signRecord.getSignTime())) {
                        mTvOffTime.setText(AppUtils.convertDateFormat(signRecord.getSignTime(), "yyyy-MM-dd HH:mm:ss"));
                        mTvOffSecond.setText("");
                        mTvOffAddress.setText(AppUtils.nullToEmpty(signRecord.getSignAddress()));
                    }
                } else{
                    mTvOffTime.setText(getString(R.string.sign_off_fail));
                    mTvOffSecond.setText("");
                    mTvSignOff.setVisibility(View.GONE);
                    mTvSignIn.setVisibility(View.GONE);
                    rlSignType.setVisibility(View.GONE);
                }
                mTvSignOff.setVisibility(View.GONE);
            } else {
                // Last punch was a clock-in. On success the on-duty row is fixed in red at the
                // stored time, the project name is shown, sign-in and sign type are hidden and the
                // clock moves to the off-duty row; with isSuccess 0 the failure text replaces the
                // time and both buttons are hidden. Any other isSuccess value leaves the views
                // unchanged.
                if (1 == signRecord.getIsSuccess()) {// 签到成功
                    if (!AppUtils.isEmpty(signRecord.getSignTime())){
                        mTvOnTime.setText(AppUtils.convertDateFormat(signRecord.getSignTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    mTvOnSecond.setText("");
                    mTvOnTime.setTextColor(getResources().getColor(R.color.red));
                    mTvOnAddress.setText(AppUtils.nullToEmpty(signRecord.getSignAddress()));

                    mSignTrace.setProjectId(signRecord.getProjectId());
                    txtProjectName.setText(signRecord.getProjectName());

                    // Switching what to 1 redirects the running thread's ticks to the off-duty row
                    // without starting a new thread.
                    mClockThread.setWhat(1);
                    if (!mClockThread.isAlive()) {
                        mClockThread.start();
                    }
                    mTvSignIn.setVisibility(View.GONE);
                    rlSignType.setVisibility(View.GONE);
                    txtSignTypeRlDivider.setVisibility(View.GONE);
                    mTvOffTime.setText(AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm"));
                    mTvOffSecond.setText(AppUtils.formatCurrentTime("ss"));
                } else if (signRecord.getIsSuccess() == 0)   {// 签到失败
                    mTvOnTime.setText(getString(R.string.sign_in_fail));
                    mTvOnSecond.setText("");
                    mTvSignIn.setVisibility(View.GONE);
                    mTvSignOff.setVisibility(View.GONE);
                    rlSignType.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the server's sign history page for this user in the in-app web view; the user id is
     * the only query parameter.
     */
    public void onBtnRightClicked(View v) {
        String url = "http://203.0.113.10:5902/qpi/page/mobile/personal/personSignList.html?g_userId=" + mUserId;
        Intent intent = new Intent(this, WebViewAutoActivity.class);
        intent.putExtra("WEB_VIEW_URL", url);
        intent.putExtra("WEB_VIEW_TITLE", AppUtils.getResString(this, R.string.history));
        startActivity(intent);
    }

    public void onBtnBackClicked(View v) {
        // Returns RESULT_OK to the caller whether or not a punch was made.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.imgb_locate:
                // Manual relocate: asks for a fix now and resets the status text until
                // onLocationUpdate marks it succeeded.
                QPIApplication.getInstance().requestLocation();
                Toast.makeText(this, "正在获取您的位置...", Toast.LENGTH_SHORT).show();
                tvLocatingStatus.setText(R.string.locating_status_locating);
                break;

            case R.id.txt_to_offline_map:
                startActivity(new Intent(this, QPIOfflineMapActivity.class));
                break;

            case R.id.rl_hide_show_detail:
                if (llSignDetail.getVisibility() == View.GONE) {
                    llSignDetail.setVisibility(View.VISIBLE);
                    imgHideShowArrow.setImageResource(R.drawable.attendance_arrow_down);
                } else {
                    llSignDetail.setVisibility(View.GONE);
                    imgHideShowArrow.setImageResource(R.drawable.attendance_arrow_up);
                }
                break;

            // The picker gets a reference point: the current location when one is known, otherwise
            // the project's center stored as "longitude,latitude", so "121.47,31.23" gives locLat
            // 31.23 and locLng 121.47. A center containing "null" or failing to parse is dropped
            // and no point is passed.
            case R.id.rl_select_project:// 选择项目
                intent = new Intent(this, QPIAttendanceSelectProjectActivity.class);
                // Only the latitude string is tested; onLocationUpdate and showSignInfo always set
                // both coordinates together.
                if (!AppUtils.isEmpty(mSignTrace.getCoordinateY())) {
                    intent.putExtra("locLat", Double.parseDouble(mSignTrace.getCoordinateY()));
                    intent.putExtra("locLng", Double.parseDouble(mSignTrace.getCoordinateX()));
                } else if (mProject != null && !AppUtils.isEmpty(mProject.getCenterPoint())) {
                    String centerPoint = mProject.getCenterPoint();
                    if (centerPoint.contains(",") && !centerPoint.contains("null")) {
                        try {
                            intent.putExtra("locLat", Double.parseDouble(centerPoint.split(",")[1]));
                            intent.putExtra("locLng", Double.parseDouble(centerPoint.split(",")[0]));
                        }catch (NumberFormatException e){

                        }
                    }
                }
                startActivityForResult(intent, REQUEST_PROJECT_INFO);
                break;

            // Both buttons go through submitSign, which validates, checks the fences and then
            // starts face verification; nothing is sent until verification returns.
            case R.id.tvSignIn:// 打卡按钮
                submitSign(SIGN_IN_TAG);
                break;

            case R.id.tvSignOff:// 下班打卡按钮
                submitSign(SIGN_OFF_TAG);
                break;

            case R.id.rl_sign_type://签到类型
                Intent it = new Intent(this, QPIAttendanceSelectTypeActivity.class);
                startActivityForResult(it, REQUEST_SIGN_TYPE);
                break;
            case R.id.rl_task_receive_type:// 接单选项
                showReceiveTypesDialog();
                break;
            case R.id.holiday_record:
                intent = new Intent();
                intent.setClass(this, QPILeaveRequestListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other result code, such as a cancelled picker, are ignored.
        if (RESULT_OK == resultCode) {
            if (requestCode == REQUEST_PROJECT_INFO) {// 选择了签到的项目（地区）
                // A picked project replaces the current one, gets its sign area from the local
                // table and is drawn; a null extra keeps the old project.
                ProjectInfo project = (ProjectInfo) data.getSerializableExtra("project");
                if (project != null) {
                    mProject = project;
                    loadProjectSignArea();
                    drawProjectOverlays();
                }
            } else if (REQUEST_SIGN_TYPE == requestCode) {
                // The chosen type id is what submitSign checks before a sign-in is allowed.
                SignType signType = (SignType) data.getSerializableExtra("signType");
                mTvSignType.setText(signType.getSignTypeName());
                mSignTrace.setSignTypeId(signType.getSignTypeId());
            } else if (REQUEST_FACE_VERIFY == requestCode) {
                // Face verification outcome: 1 and 2 go straight to submitting, 4 means a new face
                // was registered and is stored before submitting, and any other value returns
                // without submitting.
                int result = data.getIntExtra("result", 0);
                switch (result) {
                    case 1:
                    case 2:
                        break;
                    case 4:
                        // Registration id and time go into the local users row first, then to the
                        // server on the HTTP pool so the network call stays off the main thread.
                        mFaceId = data.getStringExtra("auth_id");
                        mFaceRegTime = AppUtils.getCurrentTime();
                        ContentValues values = new ContentValues();
                        values.put("faceId", mFaceId);
                        values.put("faceRegTime", mFaceRegTime);
                        getContentResolver().update(QPIPhoneProvider.USERS_URI, values, "userAccount=?",
                                new String[]{String.valueOf(mUserAccount)});
                        ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
                            @Override
                            public void run() {
                                DataSyncTask2 dataSync = new DataSyncTask2(QPISignInActivity.this, null);
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("faceId", mFaceId);
                                params.put("faceRegTime", mFaceRegTime);
                                dataSync.modifyUserInfo(params);
                            }
                        });
                        break;
                    default:
                        return;
                }
                // The id and photo path are taken for every accepted result; SubmitSignInTask uses
                // the path to attach the face picture to a clock-in that the server accepted.
                mFaceId = data.getStringExtra("auth_id");
                mFacePicPath = data.getStringExtra("photo_path");
                // Freezing the clock and dropping queued ticks keeps the placeholder text from
                // being overwritten while the request runs; hiding the pressed button keeps it
                // from being tapped again meanwhile.
                mClockStop = true;
                mHandler.removeMessages(0);
                mHandler.removeMessages(1);
                if (SIGN_IN_TAG.equals(mSignTrace.getSignIn())) {
                    mTvOnTime.setText(getString(R.string.is_sign_in));
                    mTvOnSecond.setText("");
                    mTvSignIn.setVisibility(View.GONE);
                } else {
                    mTvOffTime.setText(getString(R.string.is_sign_off));
                    mTvOffSecond.setText("");
                    mTvSignOff.setVisibility(View.GONE);
                }
                // A new task is made for each submit; the field keeps only the latest, which is
                // the one onDestroy cancels.
                mSubmitSignInTask = new SubmitSignInTask();
                mSubmitSignInTask.execute2();
            }
        }
    }

    /**
     * Sends mSignTrace to the server and handles the face photo: the progress dialog and sign time
     * are set on the main thread, the network call, attachment rows and check-point record run in
     * the background, and the result is passed to handleSignResult on the main thread.
     */
    private class SubmitSignInTask extends BackgroundTask<Void, Void> {
        SignRecord signInResult;

        @Override
        protected void onPreExecute2() {
            if (isCancelled()) {
                return;
            }
            progressDialog = AppUtils.showProgressDialog(QPISignInActivity.this,
                    "签到",
                    "签到中，请稍候···", false, true, progressDialog);
            // The sign time is stamped just before sending and cleared again at the end of
            // handleSignResult.
            mSignTrace.setSignTime(AppUtils.getCurrentTime());
        }

        @Override
        protected Void doInBackground2(Void... params) {
            if (isCancelled()) {
                return null;
            }
            signInResult = new DataSyncTask2(QPISignInActivity.this,
                    null).punchCard(mSignTrace);
            // The face photo is kept only for a clock-in that the server returned an id for;
            // without an id, or when the file's media type is 0, the local file is deleted.
            if (SIGN_IN_TAG.equals(mSignTrace.getSignIn())
                    && !AppUtils.isEmpty(mFacePicPath)) {
                if (AppUtils.isEmpty(signInResult.getSignInId())) {
                    AppUtils.deleteFile(mFacePicPath);
                } else {
                    int attachType = AppUtils.getMediaType(mFacePicPath);
                    if (attachType != 0) {
                        // Queues the photo as an attachment row linked to the returned sign-in id,
                        // then uploads the attachments for that id on the HTTP pool.
                        ContentValues values = new ContentValues();
                        values.put("serverTaskDetailId",
                                signInResult.getSignInId());
                        values.put("attachmentType",
                                "REPAIR_ATTACHMENT");
                        values.put("userAccount", mUserAccount);
                        values.put("localPath", mFacePicPath);
                        values.put("status", "3");
                        values.put("type", String.valueOf(attachType));
                        values.put("fileId", AppUtils.generateUuid());
                        values.put("size", "0");
                        values.put("unloadFlag", "4");
                        values.put("doModified", "0");
                        getContentResolver().insert(
                                QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);

                        ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileUploader uploader = new FileUploader(QPISignInActivity.this,
                                        null);
                                AttachmentUploader attachmentUploader = new AttachmentUploader(
                                        QPISignInActivity.this, null, uploader);
                                attachmentUploader
                                        .uploadAttachments(new String[]{signInResult
                                                .getSignInId()});
                            }
                        });
                    } else {
                        AppUtils.deleteFile(mFacePicPath);
                    }
                }
            }
            // Each submit also writes a check-point scan record for the project: type 1 labeled as
            // sign-in for a clock-in, otherwise type 5 labeled as sign-out.
            CheckPointScanManager.getInstance().saveScanRecord(
                    mSignTrace.getProjectId(),
                    SIGN_IN_TAG
                            .equals(mSignTrace.getSignIn()) ? 1
                            : 5, null,
                    SIGN_IN_TAG
                            .equals(mSignTrace.getSignIn()) ? "签到"
                            : "签退");

            return null;
        }

        @Override
        protected void onPostExecute2(Void v) {
            if (isCancelled()) {
                return;
            }
            AppUtils.dismissDialog(progressDialog);
            // The project id is saved to preferences after every submit, whatever the result.
            QPIApplication.saveString("lastProjectId", mSignTrace.getProjectId());
            handleSignResult(signInResult);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTvDate != null) {
            // The date row shows today's date followed by the weekday text.
            mTvDate.setText(AppUtils
                    .formatCurrentTime("yyyy-MM-dd") + "  " + AppUtils.getChineseWeekday());
        }
        mMapView.onResume();
        // Starts the five-second location poll only when the location client is not running and no
        // poll message is already queued.
        if (!QPIApplication.getInstance().getLocationClient().isStarted()
                && !mHandler.hasMessages(5)) {
            mHandler.sendEmptyMessageDelayed(5, 5 * 1000);
        }
        // The connectivity receiver is registered only between onResume and onPause, matching the
        // unregister there.
        registerReceiver(mNetWorkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        mHandler.removeMessages(5);
        unregisterReceiver(mNetWorkReceiver);
    }

    @Override
    protected void onDestroy() {
        // The location listener is removed so callbacks stop reaching this activity, the clock
        // loop is asked to stop, and every task is marked cancelled so its remaining steps return
        // early.
        super.onDestroy();
        QPIApplication.getInstance().removeLocationListener(this);
        mMapView.onDestroy();
        if (mClockThread != null) {
            mClockThread.requestStop();
            mClockThread = null;
        }
        if (mSubmitSignInTask != null) {
            mSubmitSignInTask.setCancelled(true);
            mSubmitSignInTask = null;
        }
        if (mLoadSignAreasTask != null) {
            mLoadSignAreasTask.setCancelled(true);
            mLoadSignAreasTask = null;
        }
        if (mLoadSignTypeTask != null) {
            mLoadSignTypeTask.setCancelled(true);
            mLoadSignTypeTask = null;
        }
        if (mLoadSignInfoTask != null) {
            mLoadSignInfoTask.setCancelled(true);
            mLoadSignInfoTask = null;
        }
        if (mLoadSignProjectTask != null) {
            mLoadSignProjectTask.setCancelled(true);
            mLoadSignProjectTask = null;
        }
    }

    /**
     * Background ticker that posts a message with code mWhat to mHandler once a second until
     * requestStop; 0 updates the on-duty row and 1 the off-duty row, so changing the target needs
     * only setWhat.
     */
    private class ClockThread extends Thread {
        private boolean mFlag;
        private int mWhat;

        public ClockThread(int what) {
            this.mFlag = true;
            this.mWhat = what;
        }

        public void setWhat(int mWhat) {
            this.mWhat = mWhat;
        }

        @Override
        public void run() {
            while (mFlag) {
                try {
                    Message msg = new Message();
                    msg.what = mWhat;
                    mHandler.sendMessage(msg);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the loop keeps running while mFlag is
                    // true.
                    e.printStackTrace();
                }
            }
        }

        /**
         * The loop checks the flag once per cycle, so it ends after the current one-second sleep.
         */
        public void requestStop() {
            this.mFlag = false;
        }
    }

    /**
     * Keeps the no-network banner in step with connectivity changes while the activity is resumed.
     */
    private BroadcastReceiver mNetWorkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (AppUtils.isNetworkConnected(QPISignInActivity.this)) {
                    mNetUnconnectView.setVisibility(View.GONE);
                } else {
                    mNetUnconnectView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Turns the code list into display names, skipping codes the user lacks permission for; an
     * empty list shows the options prompt. A comma goes before every entry after the first and is
     * cut again if nothing follows it. With "weixiu,xunjian,weibao" and no inspection permission:
     * weixiu adds the maintain name, xunjian adds a comma that is then cut, weibao adds a comma
     * and the quality name.
     */
    private String getReceiveTypesText(String receiveTypes) {
        String text;
        if (AppUtils.isEmpty(receiveTypes)) {
            text = getString(R.string.options);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String rt : receiveTypes.split(",")) {
                int mark = sb.length();
                if (sb.length() > 0) {
                    sb.append(",");
                }
                if ("weixiu".equals(rt) && AppUtils.hasPermission("weixiu")) {
                    sb.append(getString(R.string.task_receive_type_maintain));
                }
                if ("xunjian".equals(rt) && AppUtils.hasPermission("shebeixunjian")) {
                    sb.append(getString(R.string.task_receive_type_inspection));
                }
                if ("weibao".equals(rt) && AppUtils.hasPermission("shebeiweibao")) {
                    sb.append(getString(R.string.task_receive_type_quality));
                }
                if (mark > 0 && sb.length() == mark + 1) {
                    sb.setLength(mark);
                }
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * 定位成功获取当前位置坐标
     */
    @Override
    public void onLocationUpdate(String longitude, String latitude,
                                 String city, String district, String street) {
        // Callbacks can still arrive after finish() is called, because the listener is removed
        // only in onDestroy.
        if (isFinishing()) {
            return;
        }
        // The map point is parsed through float, while the original strings are stored unchanged
        // as coordinateX (longitude) and coordinateY (latitude).
        LatLng point = new LatLng(Float.parseFloat(latitude),
                Float.parseFloat(longitude));
        mSignTrace.setCoordinateX(longitude);
        mSignTrace.setCoordinateY(latitude);
        mSignTrace.setSignLocation(point);
        tvLocatingStatus.setText(R.string.locating_status_succeeded);
        // Keeps the poll going: each update queues the next request unless one is already pending.
        if (!mHandler.hasMessages(5)) {
            mHandler.sendEmptyMessageDelayed(5, 5 * 1000);
        }
        // Marks the user's position on the map with a popup view.
        View view = getLayoutInflater().inflate(R.layout.view_map_popup, null);
        InfoWindow infoWindow = new InfoWindow(view, point, 0);
        if (mBaiduMap != null) {
            mBaiduMap.showInfoWindow(infoWindow);
        }
    }

    /**
     * Reads the selected project's sign area for the current user from the local table and
     * attaches it to mProject; only the first matching row is used, and with no row the project
     * keeps any sign area it already had.
     */
    private void loadProjectSignArea() {
        if (mProject != null) {
            String selection = "projectId='" + mProject.getProjectId() + "' AND userId='" + mUserId + "'";
            Cursor cursor = getContentResolver().query(QPIPhoneProvider.SIGN_AREA_URI, null, selection, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    SignArea sign_area = new SignArea();
                    sign_area.setSignAreaId(cursor.getString(cursor.getColumnIndex("signAreaId")));
                    sign_area.setSignAreaName(cursor.getString(cursor.getColumnIndex("signAreaName")));
                    sign_area.setSignAreaPoints(cursor.getString(cursor.getColumnIndex("signAreaPoints")));
                    sign_area.setProjectId(mProject.getProjectId());
                    mProject.setSignArea(sign_area);
                }
                cursor.close();
            }
        }
    }

    /**
     * Redraws the map for the current mProject; old overlays are removed first, so repeated calls
     * from onProjectsLoaded and onActivityResult do not stack polygons.
     */
    private void drawProjectOverlays() {
        if (isFinishing() || mBaiduMap == null) {
            return;
        }
        if (projectArea != null) {
            projectArea.remove();
            projectArea = null;
        }
        if (signArea != null) {
            signArea.remove();
            signArea = null;
        }
        if (mProject == null) {
            // Without a project the map only zooms to 18 on the user's fix, if one exists.
            if (mSignTrace.getSignLocation() != null) {// 定位成功，地区没有，直接根据自己所在位置放大地图
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(mSignTrace.getSignLocation()).zoom(18);
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newMapStatus(builder.build());
                if (mBaiduMap != null) {
                    mBaiduMap.animateMapStatus(u);
                }
            }
        } else {// 将项目区域在地图上绘制出来
            txtProjectName.setText(AppUtils.nullToEmpty(mProject.getProjectName()));
            // Area points are "lng,lat" pairs joined by "|"; a value without "|" draws no
            // boundary. The first vertex is the camera target unless a center point is given.
            String points_left_bottom = mProject.getAreaPoints();
            LatLng lb = null;
            if (!AppUtils.isEmpty(points_left_bottom) && points_left_bottom.contains("|")) {
                List<LatLng> pts = parsePolygonPoints(points_left_bottom);
                if (pts.size() > 0) {
                    lb = pts.get(0);
                    OverlayOptions ooPolygon = new PolygonOptions()
                            .points(pts)
                            .stroke(new Stroke(5,
                                    getResources().getColor(R.color.red)))
                            .fillColor(
                                    getResources().getColor(R.color.transparent));
                    if (mBaiduMap != null) {
                        projectArea = mBaiduMap.addOverlay(ooPolygon);
                    }
                }
            }
            if (mProject.getSignArea() != null && !AppUtils
                    .isEmpty(mProject.getSignArea().getSignAreaPoints())) {
                List<LatLng> sign_area = parsePolygonPoints(mProject.getSignArea().getSignAreaPoints());
                // The sign area is drawn as a translucent filled polygon over the red project
                // outline.
                OverlayOptions ooPolygon = new PolygonOptions()
                        .points(sign_area)
                        .stroke(new Stroke(5, 0x388A9DE3))
                        .fillColor(0x380082FA);
                if (mBaiduMap != null) {
                    signArea = mBaiduMap.addOverlay(ooPolygon);
                }
            }
            // A center point overrides the vertex target. lb is cleared before parsing, so a
            // center that contains a comma but does not parse leaves the camera where it is even
            // when the boundary had a vertex.
            if (!AppUtils.isEmpty(mProject.getCenterPoint())) {
                String centerPoint = mProject.getCenterPoint();
                if (centerPoint.contains(",") && !centerPoint.contains("null")) {
                    lb = null;
                    try {
                        lb = new LatLng(Double.parseDouble(centerPoint.split(",")[1]), Double.parseDouble(centerPoint.split(",")[0]));
                    }catch (NumberFormatException e){

                    }
                }
            }
            if (lb != null) {
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(lb).zoom(18);
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newMapStatus(builder.build());
                if (mBaiduMap != null) {
                    mBaiduMap.animateMapStatus(u);
                }
            }
        }
    }

    /**
     * Splits "lng,lat|lng,lat" into points, swapping each pair into LatLng's latitude-first order;
     * "121.5,31.2|121.6,31.3" gives (31.2, 121.5) and (31.3, 121.6). Pieces without a comma are
     * skipped, so the list may be empty, and a non-numeric part throws NumberFormatException.
     */
    private List<LatLng> parsePolygonPoints(String polygonPointInfo) {
        String[] polygonPoints = polygonPointInfo.split("\\|");
        List<LatLng> pts = new ArrayList<LatLng>();
        for (String polygonPoint : polygonPoints) {
            if (polygonPoint.contains(",")) {
                String[] str_pt = polygonPoint.split(",");
                LatLng lat_lng = new LatLng(Double.parseDouble(str_pt[1]), Double.parseDouble(str_pt[0]));
                pts.add(lat_lng);
            }
        }
        return pts;
    }

    /**
     * Reads the stored face id and registration time for the account; without a matching row they
     * keep their previous values, and startFaceVerify passes the id only when it is not empty.
     */
    private void loadFaceInfo() {
        Cursor cursor = getContentResolver().query(
                QPIPhoneProvider.USERS_URI, null,
                "userAccount='" + mUserAccount.replace("'", "''") + "'",
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mFaceId = cursor.getString(cursor
                        .getColumnIndex("faceId"));
                mFaceRegTime = cursor.getString(cursor
                        .getColumnIndex("faceRegTime"));
            }
            cursor.close();
        }
    }

    /**
     * Ensures sign areas exist locally: if the user has none, they are synced from the server in
     * the background. Afterwards the shared progress dialog is dismissed and the filtered project
     * query runs with this activity as its listener.
     */
    private void loadSignAreas() {
        mLoadSignAreasTask = new BackgroundTask<String, Void>() {
            @Override
            protected void onPreExecute2() {
                if (isCancelled()) {
                    return;
                }
                progressDialog = AppUtils.showProgressDialog(QPISignInActivity.this,
                        "数据加载", "考勤区域获取中，请稍候···", false, true,
                        progressDialog);
            }

            @Override
            protected Void doInBackground2(String... params) {
                String selection = "userId='" + mUserId + "'";
                Cursor cursor = getContentResolver().query(
                        QPIPhoneProvider.SIGN_AREA_URI, null,
                        selection, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    new DataSyncTask(QPISignInActivity.this, null).syncSignAreas();
                }

                if (cursor != null) {
                    cursor.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute2(Void v) {
                if (isCancelled()) {
                    return;
                }
                AppUtils.dismissDialog(progressDialog);
                new FilteredProjectQueryTask(QPISignInActivity.this, QPISignInActivity.this, false)
                        .execute2();
            }
        };
        mLoadSignAreasTask.execute2();
    }

    /**
     * Picks a default sign type: the first row of the local table, syncing from the server and
     * querying again when the table is empty. If there is still none, the label and mSignTrace
     * keep their values and submitSign asks the user to pick a type. handleSignResult calls this
     * again after a first-time success to reset the type.
     */
    private void loadSignType() {
        mLoadSignTypeTask = new BackgroundTask<Void, Void>() {
            SignType signType;

            @Override
            protected void onPreExecute2() {
            }

            @Override
            protected Void doInBackground2(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.SIGN_TYPE_URI, null,
                        null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    new DataSyncTask(QPISignInActivity.this, null).syncSignTypes();
                    cursor = getContentResolver().query(QPIPhoneProvider.SIGN_TYPE_URI, null,
                            null, null, null);
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        signType = new SignType();
                        signType.setSignTypeId(cursor.getString(cursor.getColumnIndex("signTypeId")));
                        signType.setSignTypeName(cursor.getString(cursor.getColumnIndex("signTypeName")));
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute2(Void v) {
                if (isCancelled() || signType == null) {
                    return;
                }
                mTvSignType.setText(signType.getSignTypeName());
                llOnComment.setBackgroundColor(getResources().getColor(R.color.sign_divider_bg));
                mSignTrace.setSignTypeId(signType.getSignTypeId());
            }
        };
        mLoadSignTypeTask.execute2();
    }

    /**
     * Shows the last punch in two passes: a synchronous read of the local table so the screen is
     * right at once, then a background task that, only when the table is empty, syncs the sign
     * status from the server and reads again. Either way the task ends by starting
     * loadSignProject.
     */
    private void loadSignInfo() {
        SignRecord2 signInfo = null;
        String selection = "userAccount = '"
                + mUserAccount.replace("'", "''") + "'";
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.SIGN_URI, null,
                selection, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            signInfo = new SignRecord2();
            signInfo.setSignIn(cursor.getString(cursor
                    .getColumnIndex("signIn")));
            signInfo.setIsSuccess(cursor.getInt(cursor.getColumnIndex("isSuccess")));
            signInfo.setSignTime(cursor.getString(cursor
                    .getColumnIndex("signTime")));
            signInfo.setSignAddress(cursor.getString(cursor
                    .getColumnIndex("signAddress")));
            signInfo.setProjectId(cursor.getString(cursor
                    .getColumnIndex("signProjectId")));
            signInfo.setProjectName(cursor.getString(cursor.getColumnIndex("signProjectName")));
        }
        if (cursor != null) {
            cursor.close();
        }
        showSignInfo(signInfo);

        mLoadSignInfoTask = new BackgroundTask<Void, Void>() {
            SignRecord2 signTrace;

            @Override
            protected void onPreExecute2() {
            }

            @Override
            protected Void doInBackground2(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                String selection = "userAccount = '"
                        + mUserAccount.replace("'", "''") + "'";
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.SIGN_URI, null,
                        selection, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    new DataSyncTask(QPISignInActivity.this, null).syncLandingSignStatus();
                    cursor = getContentResolver().query(QPIPhoneProvider.SIGN_URI, null,
                            selection, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        signTrace = new SignRecord2();
                        signTrace.setSignIn(cursor.getString(cursor
                                .getColumnIndex("signIn")));
                        signTrace.setIsSuccess(cursor.getInt(cursor.getColumnIndex("isSuccess")));
                        signTrace.setSignTime(cursor.getString(cursor
                                .getColumnIndex("signTime")));
                        signTrace.setSignAddress(cursor.getString(cursor
                                .getColumnIndex("signAddress")));
                        signTrace.setProjectId(cursor.getString(cursor
                                .getColumnIndex("signProjectId")));
                        signTrace.setProjectName(cursor.getString(cursor.getColumnIndex("signProjectName")));
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute2(Void v) {
                if (isCancelled()) {
                    return;
                }
                // signTrace is set only in the empty-table path, so showSignInfo runs a second
                // time only after a server sync that produced a row.
                if (signTrace != null) {
                    showSignInfo(signTrace);
                }
                loadSignProject();
            }
        };
        mLoadSignInfoTask.execute2();
    }

    /**
     * Syncs projects from the server when none exist locally for the user, then dismisses the
     * shared progress dialog and runs the filtered project query, which can be a second run after
     * the one started by loadSignAreas.
     */
    private void loadSignProject() {
        mLoadSignProjectTask = new BackgroundTask<Void, Boolean>() {

            @Override
            protected void onPreExecute2() {
                if (isCancelled()) {
                    return;
                }
            }

            @Override
            protected Boolean doInBackground2(Void... params) {
                if (isCancelled()) {
                    return null;
                }

                String mSelection = "userId= '" + mUserId
                        + "' ";
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI,
                        null, mSelection, null, null);

                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    new DataSyncTask(QPISignInActivity.this, null).syncProjects();
                }
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            }

            @Override
            protected void onPostExecute2(Boolean success) {
                AppUtils.dismissDialog(progressDialog);
                new FilteredProjectQueryTask(QPISignInActivity.this, QPISignInActivity.this, false)
                        .execute2();
            }
        };
        mLoadSignProjectTask.execute2();
    }

    /**
     * Chooses the project from the clickable list: the one matching the id carried over from the
     * stored punch, otherwise the first entry filterNearby returns for the current location. If
     * the carried id matches none, the previous mProject stays. With a null or empty list nothing
     * is chosen, but the overlays are still redrawn for whatever mProject holds.
     */
    @Override
    public void onProjectsLoaded(ArrayList<ProjectInfo> canClickProjects,
                                 ArrayList<ProjectInfo> notCanClickProjects) {
        if (canClickProjects != null && canClickProjects.size() > 0) {
            if (!AppUtils.isEmpty(mSignTrace.getProjectId())) {
                for (ProjectInfo pi : canClickProjects) {
                    if (pi.getProjectId().equals(mSignTrace.getProjectId())) {
                        mProject = pi;
                        break;
                    }
                }
            } else {
                ArrayList<ProjectInfo> sortedProjects = QPIAttendanceSelectProjectActivity.filterNearby(mSignTrace.getSignLocation(),
                        canClickProjects);
                if (sortedProjects.size() > 0) {
                    mProject = sortedProjects.get(0);
                }
            }
            loadProjectSignArea();
        }
        drawProjectOverlays();
    }

    /**
     * Lets the user choose which task kinds to accept. Only permitted kinds are listed, and
     * receiveTypeMap ties each list position to its code because positions shift with permissions:
     * with only inspection and quality, position 0 is "xunjian" and 1 is "weibao".
     */
    private void showReceiveTypesDialog() {
        if (mReceiveTypesbuBuilder == null) {
            mReceiveTypesbuBuilder = new AlertDialog.Builder(this);
            mReceiveTypesbuBuilder
                    .setCancelable(false)
                    .setTitle(R.string.to_take_orders)
                    .setNegativeButton(R.string.cancel,
                            null);
        }

        List<String> receiveTypeList = new ArrayList<String>();
        final Map<Integer, String> receiveTypeMap = new HashMap<Integer, String>();
        if (AppUtils.hasPermission("weixiu")) {
            receiveTypeList.add(getString(R.string.task_receive_type_maintain));
            receiveTypeMap.put(receiveTypeList.size() - 1, "weixiu");
        }
        if (AppUtils.hasPermission("shebeixunjian")) {
            receiveTypeList.add(getString(R.string.task_receive_type_inspection));
            receiveTypeMap.put(receiveTypeList.size() - 1, "xunjian");
        }
        if (AppUtils.hasPermission("shebeiweibao")) {
            receiveTypeList.add(getString(R.string.task_receive_type_quality));
            receiveTypeMap.put(receiveTypeList.size() - 1, "weibao");
        }

        if (receiveTypeList.size() == 0) {
            return;
        }

        final boolean[] checkedItems = new boolean[receiveTypeList.size()];
        for (int i = 0; i < checkedItems.length; i++) {
            // A null list checks every item; otherwise an item is checked when its code appears as
            // a substring of the stored list.
            checkedItems[i] = mReceiveTypes == null || mReceiveTypes.contains(receiveTypeMap.get(i));
        }
        mReceiveTypesbuBuilder.setMultiChoiceItems(
                receiveTypeList.toArray(new String[receiveTypeList.size()]),
                checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                });
        mReceiveTypesbuBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    // On OK the checked codes are joined in list order. A visible sign-off button
                    // means the user is clocked in, so a new sign-in is submitted to send the
                    // types; otherwise they are only shown and saved.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                if (sb.length() > 0) {
                                    sb.append(",");
                                }
                                sb.append(receiveTypeMap.get(i));
                            }
                        }
                        mReceiveTypes = sb.toString();
                        if (mTvSignOff.getVisibility() == View.VISIBLE) {// 已签到时，重新签到以提交接单状态
                            submitSign(SIGN_IN_TAG);
                        } else {// 签到之前只保存接单状态
                            mTvReceiveType.setText(getReceiveTypesText(mReceiveTypes));
                            saveReceiveTypes();
                            Toast.makeText(QPISignInActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        mReceiveTypesbuBuilder.show();
    }

    /**
     * Stores the types both in preferences and in the user's row of the local users table.
     */
    private void saveReceiveTypes() {
        QPIApplication.saveString("taskReceiveTypes",
                mReceiveTypes);
        ContentValues values = new ContentValues();
        values.put("receiveTypes", mReceiveTypes);
        getContentResolver().update(QPIPhoneProvider.USERS_URI, values,
                "userId=?", new String[]{mUserId});
    }

    /**
     * Validates the punch and decides how it is confirmed. Sign-in needs a project with an id and
     * a sign type; sign-off needs only a project. The work type starts at "0" and becomes "1" for
     * a punch outside the project boundary.
     */
    private void submitSign(String signTag) {
        String action;
        if (SIGN_IN_TAG.equals(signTag)) {
            if (mProject == null || AppUtils.isEmpty(mProject.getProjectId())) {
                Toast.makeText(this, "请选择签到项目", Toast.LENGTH_SHORT).show();
                return;
            }
            if (AppUtils.isEmpty(mSignTrace.getSignTypeId())) {
                Toast.makeText(this, "请选择签到类型", Toast.LENGTH_SHORT).show();
                return;
            }
            action = "签到";
            // Only a sign-in carries the accepted task types; a sign-off sends whatever the record
            // already holds.
            mSignTrace.setAcceptTaskType(mReceiveTypes);
        } else {
            if (mProject == null) {
                Toast.makeText(this, "请选择签到项目", Toast.LENGTH_SHORT).show();
                return;
            }
            action = "签退";
        }
        mSignTrace.setSignIn(signTag);
        mSignTrace.setProjectId(mProject.getProjectId());
        mSignTrace.setProjectName(mProject.getProjectName());
        mSignTrace.setWorkInOutType("0");
        mPointRestrictionBuilder = new AlertDialog.Builder(this);
        mPointRestrictionBuilder.setCancelable(false).setTitle("确认" + action);
        // The OK button is the only path from this dialog to face verification; Cancel leaves the
        // record prepared but unsent.
        mPointRestrictionBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startFaceVerify();
                    }
                });
        mPointRestrictionBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Point strings that are empty or the literal "null" count as absent.
        boolean hasSignArea = false;
        if (mProject.getSignArea() != null && !AppUtils.isEmpty(mProject.getSignArea().getSignAreaPoints()) && !"null".equals(mProject.getSignArea().getSignAreaPoints())) {
            hasSignArea = true;
        }
        boolean hasRailPoints = false;
        if (!AppUtils.isEmpty(mProject.getAreaPoints()) && !"null".equals(mProject.getAreaPoints())) {
            hasRailPoints = true;
        }

        // No boundary asks for confirmation first; outside the boundary asks to confirm a field
        // punch; inside the boundary verification starts at once if the user is also inside the
        // sign area, or if there is no sign area; inside the boundary but outside a defined sign
        // area the punch is refused with a toast.
        if (!hasRailPoints) {// 没有围栏
            mPointRestrictionBuilder.setMessage("当前项目暂未设定区域，是否继续" + action + "？");
            mPointRestrictionBuilder.show();
        } else if (!isInsidePolygon(mProject.getAreaPoints())) {// 不在围栏内
            mSignTrace.setWorkInOutType("1");
            mPointRestrictionBuilder.setMessage("您当前未在项目范围内，是否外勤" + action + "？");
            mPointRestrictionBuilder.show();
        } else {
            if (hasSignArea && isInsidePolygon(mProject.getSignArea().getSignAreaPoints())) {// 有考勤区域
                startFaceVerify();
            } else if (!hasSignArea && isInsidePolygon(mProject.getAreaPoints())) {
                startFaceVerify();
            } else {
                Toast.makeText(this, "您当前未在考勤区域内，请在考勤区域内" + action, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only when the string has at least one "|" and the parsed polygon contains the location
     * from the last update; a string without "|" gives false.
     */
    private boolean isInsidePolygon(String polygonPointInfo) {
        boolean isInside = false;
        // 判断是否在项目区域内
        SpatialRelationUtil sru = new SpatialRelationUtil();
        if (!AppUtils.isEmpty(polygonPointInfo) && polygonPointInfo.contains("|")) {
            String[] polygonPoints = polygonPointInfo.split("\\|");
            List<LatLng> polygonPts = new ArrayList<LatLng>();
            for (String polygonPoint : polygonPoints) {
                if (polygonPoint.contains(",")) {
                    String[] str_pt = polygonPoint.split(",");
                    LatLng lat_lng = new LatLng(Double.parseDouble(str_pt[1]), Double.parseDouble(str_pt[0]));
                    polygonPts.add(lat_lng);
                }
            }
            isInside = sru.isPolygonContainsPoint(polygonPts, mSignTrace.getSignLocation());
        }
        return isInside;
    }

    /**
     * Opens face verification with the project's isFaceVerify setting and any stored face id; the
     * result returns to onActivityResult under REQUEST_FACE_VERIFY.
     */
    private void startFaceVerify() {
        Intent intent = new Intent();
        intent.setClass(QPISignInActivity.this, FaceVerifyActivity.class);
        if (mProject != null) {
            intent.putExtra("isFaceVerify", mProject.getIsFaceVerify());
        }
        if (!AppUtils.isEmpty(mFaceId)) {
            intent.putExtra("USER_AUTH_ID", mFaceId);
        }
        startActivityForResult(intent, REQUEST_FACE_VERIFY);
    }

    /**
     * Applies the server flag to the screen: 11 and 16 are clock-in success and repeated clock-in,
     * 13 and 17 clock-out success and repeated clock-out, 12 and 14 failures, 18 and 15 timeouts,
     * 19 and 20 location errors. Failed sign-ins re-offer sign-in with the clock on the on-duty
     * row; failed sign-offs re-offer sign-off with it on the off-duty row. An unknown flag shows
     * an empty toast.
     */
    private void handleSignResult(SignRecord signResult) {
        mClockStop = false;
        String addressInfo;
        String showResult = "";
        int flag = signResult.getFlag();
        // Only first-time successes reset the sign type and clear the comment; isMaintainParttime
        // is saved true for a clock-in and false for a clock-out.
        if (11 == flag || 13 == flag) {// 打卡成功
            loadSignType();
            ((EditText) findViewById(R.id.edt_comment)).setText("");
            QPIApplication.saveBoolean("isMaintainParttime",
                    (11 == flag));
        }

        if (11 == flag || 16 == flag) {// 上班打卡成功
            if (11 == flag) {
                showResult = getString(R.string.sign_in_success);
            } else {
                showResult = getString(R.string.sign_in_again);
                mTvSignType.setText(R.string.options);
            }
            // After clock-in the on-duty row is fixed at the server's check time and the off-duty
            // row starts ticking.
            mClockThread.setWhat(1);

            mTvOnTime.setText(AppUtils.convertDateFormat(signResult.getCheckTime(), "yyyy-MM-dd HH:mm:ss"));
            mTvOnTime.setTextColor(getResources().getColor(R.color.red));
            mTvOnSecond.setText("");
            mTvOffTime.setText(AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm"));
            mTvOffSecond.setText(AppUtils.formatCurrentTime("ss"));
            addressInfo = signResult.getBuildLocation();
            mTvOnAddress.setText(addressInfo);
            mTvOffAddress.setText("");
            mTvSignOff.setVisibility(View.VISIBLE);
            mTvReceiveType.setText(getReceiveTypesText(mReceiveTypes));
            // The types are saved on every sign-in success, which is how the dialog's re-submit
            // stores them.
            saveReceiveTypes();
            showProjectNotification(mProject);
            // showProjectNotification sets the fence before monitoring starts; a clock-out stops
            // monitoring.
            QPIApplication.getQpiGeofence().startMonitoring();
        } else if (13 == flag
                || 17 == flag) {// 下班打卡成功
            showResult = getString(R.string.sign_off_success);
            if (17 == flag) {
                showResult = getString(R.string.sign_off_again);
            }
            mClockThread.setWhat(0);
            mTvOffTime.setText(AppUtils.convertDateFormat(signResult.getCheckTime(), "yyyy-MM-dd HH:mm:ss"));
            mTvOnTime.setTextColor(getResources().getColor(
                    android.R.color.darker_gray));
            mTvOffSecond.setText("");
            mTvOnTime.setText(AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm"));
            mTvOnSecond.setText(AppUtils.formatCurrentTime("ss"));
            addressInfo = signResult.getBuildLocation();
            mTvOffAddress.setText(addressInfo);
            mTvOnAddress.setText("");
            mTvSignIn.setVisibility(View.VISIBLE);
            rlSignType.setVisibility(View.VISIBLE);
            llOnComment.setBackgroundColor(getResources().getColor(
                    R.color.sign_divider_bg));
            txtSignTypeRlDivider.setVisibility(View.VISIBLE);
            QPIApplication.getQpiGeofence().stopMonitoring();
        } else if (12 == flag) {//签到失败
            showResult = getString(R.string.sign_in_fail);
            mTvSignIn.setVisibility(View.VISIBLE);
            rlSignType.setVisibility(View.VISIBLE);
            txtSignTypeRlDivider.setVisibility(View.VISIBLE);
            mClockThread.setWhat(0);
        } else if (14 == flag) {//签退失败
            showResult = getString(R.string.sign_off_fail);
            mTvSignOff.setVisibility(View.VISIBLE);
            mClockThread.setWhat(1);
        } else if (18 == flag){//签到超时异常
            showResult = getString(R.string.sign_in_timeout_exception);
            mTvSignIn.setVisibility(View.VISIBLE);
            rlSignType.setVisibility(View.VISIBLE);
            txtSignTypeRlDivider.setVisibility(View.VISIBLE);
            mClockThread.setWhat(0);
        } else if (15 == flag){//签退超时异常
            showResult = getString(R.string.sign_out_timeout_exception);
            mTvSignOff.setVisibility(View.VISIBLE);
            mClockThread.setWhat(1);
        } else if (19 == flag){//签到时位置异常
            showResult = getString(R.string.sign_in_out_of_project);
            mTvSignIn.setVisibility(View.VISIBLE);
            rlSignType.setVisibility(View.VISIBLE);
            txtSignTypeRlDivider.setVisibility(View.VISIBLE);
            mClockThread.setWhat(0);
        } else if (20 == flag){//签退时位置异常
            showResult = getString(R.string.sign_off_out_of_project);
            mTvSignOff.setVisibility(View.VISIBLE);
            mClockThread.setWhat(1);
        }
        Toast.makeText(this, showResult, Toast.LENGTH_LONG).show();
        // Cleared so the next submit stamps a fresh time.
        mSignTrace.setSignTime("");
    }

    /**
     * 上班打卡成功后设置项目围栏
     *
     * @param project 项目
     */
    private void showProjectNotification(ProjectInfo project) {
        if (project == null) {
            return;
        }
        // A polygon fence from the area points is tried first; if the points are empty or
        // setPolygonFence returns false, a circular fence of radius 5 * 1000 around the center
        // point is used instead.
        boolean isSetFenceSuc = false;
        if (!AppUtils.isEmpty(project.getAreaPoints())) {
            isSetFenceSuc = QPIApplication.getQpiGeofence().setPolygonFence(project.getAreaPoints());
        }
        if (!isSetFenceSuc) {
            QPIApplication.getQpiGeofence().setCircularFence(project.getCenterPoint(), 5 * 1000);
        }
    }
}
