/*
 * Drives the sign-in screen: it starts the background services, runs an optional app version check
 * and then either logs in automatically or reveals the login form. A login first looks for a
 * matching row with login status "1" in the local users table. If none matches, a background
 * thread asks the server, rewrites the local user, position, setting and version rows in batches,
 * and posts the outcome to mHandler on the UI thread. A successful login copies the user's fields
 * into shared preferences, opens HomePageActivity2 and finishes this activity. A broadcast
 * receiver turns version-check progress into on-screen text and decides when the auto-login check
 * runs.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.logout.DataClearTask;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.UserInfo;
import com.talvifen.net.HttpUtil;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.service.QPIAutoSyncService;
import com.talvifen.service.QPITimeChangeListenService;
import com.talvifen.ui.customviews.SpinnerPopup;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.UserListTask;
import com.talvifen.util.XmlParseTool;
import com.talvifen.sync2.DataSync;
import com.selnedor.ui.homepage.HomePageActivity2;
import com.selnedor.util.ApiClient;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login Activity for qpiphone application
 */
public class QPILoginActivity extends FragmentActivity implements
        View.OnClickListener, UserListTask.OnUsersLoadedListener {

    /**
     * Request code matched in onRequestPermissionsResult; if the first result for it is denied,
     * the activity shows a toast and finishes.
     */
    private final int REQUEST_PHONE_PERMISSIONS = 0;

    private static final String TAG = "QPILogin";

    /**
     * Message code that mHandler turns into the generic login-failed toast; fetchUserFromServer
     * also sends it for unlisted server results and for any exception.
     */
    private static final int LOGIN_FAILED = 0;

    /**
     * Message code that makes mHandler call onLoginSuccess on the UI thread after the server data
     * has been written locally.
     */
    private static final int LOGIN_SUCCESS = 1;

    /**
     * Message code that mHandler shows as the authorized-error toast.
     */
    private static final int AUTHORIZED_ERROR = 278;

    /**
     * Request code for the location settings screen; onActivityResult reopens that screen with
     * this same code until GPS is on.
     */
    private static final int REQUEST_GPS_PANEL = 2456;

    private String mUserAccount = null;

    private String mUserName = null;

    private String mPassword = null;

    /**
     * Copy of the entered or saved password that onLoginSuccess stores separately under
     * "password_pn", apart from the "password" preference.
     */
    private String mOpenfirePassword = null;

    private String mProjectId = null;

    private String mUserSig = null;

    private String mProjectIds = null;

    private String mPermission = null;

    private String mArea = null;

    private String mUserRole = null;

    private String mReceiveTypes = null;

    private String mIsMaintainMan = null;

    private String mIsManager = null;

    private String mUserId = null;

    /**
     * Contact phone taken from the server user record; it stays null after a purely local login,
     * and onLoginSuccess saves it either way.
     */
    private String conPhone = null;

    /**
     * Stores the automatic login status.
     */
    private boolean mAutoLoginStatus = false;

    /**
     * Stores the username.
     */
    private EditText userAccountEdit = null;

    /**
     * Stores the password.
     */
    private EditText userPasswordEdit = null;

    /**
     * Dialog on login progress.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Checkbox for the automatic login status.
     */
    private CheckBox cbAutoLoginStatus = null;

    private Button btnLogin = null;

    /**
     * Shared application preferences; onCreate takes them from QPIApplication and all later reads
     * and the long-lived editor use this one instance.
     */
    SharedPreferences sharedPreferences = null;

    /**
     * One editor kept for the activity's lifetime; onLoginSuccess queues many puts on it and
     * applies them with a single commit.
     */
    SharedPreferences.Editor editor = null;

    Map<String, String> authorizeStatusMap = null;

    private LinearLayout llVersionCheckUpdate;
    /**
     * Status text for the version check and download, written by the update receiver and
     * CheckVersionRunnable.
     */
    private TextView tvProgress;
    /**
     * Bar whose layout width the receiver sets to show download progress, scaled against
     * mTotalWidth.
     */
    private ImageView ivProgress;
    private LinearLayout mLoginFrame;
    /**
     * Created in onCreate before any version check is scheduled; both the receiver dialogs and
     * CheckVersionRunnable call checkAppVersion on it from worker threads.
     */
    private DataSync qpiSyncSundryTool;

    /**
     * Result of the last checkLocalLogin call; true means the local row was enough and no server
     * request was made.
     */
    private boolean isExist = false;

    /**
     * Full width in pixels of the progress bar: screen width minus 100dp, computed in initViews.
     */
    private int mTotalWidth;

    private LinearLayout ll_app_version;

    private TextView tv_app_version;

    /**
     * Created with the activity, registered by registerUpdateReceiver from onResume and
     * unregistered in onDestroy.
     */
    private NotifyUIVersionUpdateInfoReciver updateVersionReciver = new NotifyUIVersionUpdateInfoReciver();

    /**
     * Saved accounts shown in the drop-down; onUsersLoaded replaces it and both the adapter and
     * SpinnerListener read it by position.
     */
    private ArrayList<UserInfo> loginUsersList = null;

    /**
     * Drop-down anchored below the account field; its width is the field's measured width from
     * initViews.
     */
    private SpinnerPopup loginSpinnerPopup = null;

    private LoginUsersAdapter loginSpinnerAdapter = null;
    private ImageButton ibtnMoreUser;

    /**
     * Reacts to the "com.selnedor.ui.has.new.version" broadcast, reading a Message from the
     * "VERSION_UPATAE_STATUS_KEY" extra whose what field picks the stage and whose arg1 carries
     * the network state or percent. Stages -1, 0 and 5 continue to the auto-login check without
     * the failure flag; stages 2 and 4 clear the saved flags and force the manual form; stage 3
     * waits for wifi; stage 1 only moves the progress bar.
     */
    public class NotifyUIVersionUpdateInfoReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The Message is read before the action is compared, and msg.what is used without a
            // null check, so a matching broadcast must carry this extra.
            Message msg = (Message) intent
                    .getParcelableExtra("VERSION_UPATAE_STATUS_KEY");
            if ("com.selnedor.ui.has.new.version".equals(action)) {
                // Only stages -1, 0, 2, 4 and 5 call checkAutoLogin; stage 1 and stage 3 leave the
                // login form hidden until a later stage arrives.
                switch (msg.what) {
                    case -1:
                        checkAutoLogin(false);
                        tvProgress
                                .setText(getResources().getString(
                                                R.string.chect_version_fail)
                                        + "\n"
                                        + getResources()
                                        .getString(
                                                R.string.wifi_unconnect_cant_update_version));
                        break;
                    // Version is current: show the text and move on to auto-login with the saved
                    // status left as it is.
                    case 0:
                        tvProgress.setText(R.string.current_version_is_latest);
                        checkAutoLogin(false);
                        break;
                    // A newer version exists; arg1 picks the branch: 1 shows a no-network note and
                    // polls for wifi, 2 asks whether to update over the current connection and
                    // also polls for wifi.
                    case 3:
                        tvProgress.setText(R.string.have_new_version);
                        int networkState = msg.arg1;
                        if (networkState == 1) {
                            tvProgress.setText(getResources().getString(
                                            R.string.have_new_version)
                                    + "\n"
                                    + getResources().getString(
                                    R.string.has_not_connect_to_network));
                            // Starts checkWifiConnectRunnable, which re-posts itself every 2000 ms
                            // and restarts the version check once wifi connects.
                            mHandler.postDelayed(checkWifiConnectRunnable, 2000);
                        } else if (networkState == 2) {
                            // Non-cancelable prompt: OK runs checkAppVersion(true) on a new
                            // thread, so network work stays off the UI thread; Cancel only closes
                            // the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    QPILoginActivity.this);
                            builder.setMessage(R.string.net_connect_update_version);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            qpiSyncSundryTool
                                                    .checkAppVersion(true);
                                        }
                                    }).start();
                                }
                            };

                            builder.setPositiveButton(R.string.ok, listener);
                            builder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {

                                        }
                                    });

                            AlertDialog dlg = builder.create();
                            dlg.setCancelable(false);
                            dlg.show();

                            // The wifi poll is scheduled whatever the user picks, so the check can
                            // run again once wifi connects.
                            mHandler.postDelayed(checkWifiConnectRunnable, 2000);

                            tvProgress.setText(getResources().getString(
                                            R.string.have_new_version)
                                    + "\n"
                                    + getResources()
                                    .getString(
                                            R.string.wifi_unconnect_cant_update_version));

                        }
                        break;
                    // Both stages clear "has_new_version" and "autoLoginStatus" and call
                    // checkAutoLogin(true), which forces the manual form even if the user row
                    // still has login status "1".
                    case 2:
                    case 4:
                        QPIApplication.saveBoolean("has_new_version", false);
                        QPIApplication.saveBoolean("autoLoginStatus", false);
                        checkAutoLogin(true);
                        break;
                    // Download progress: arg1 is clamped to 0..100 before scaling, so a stray
                    // value cannot size the bar past mTotalWidth or below zero.
                    case 1:
                        int progress = msg.arg1;
                        progress = progress < 0 ? 0
                                : (progress > 100 ? 100 : progress);
                        // Integer math multiplies before dividing to keep precision; with
                        // mTotalWidth 980 and progress 45 the bar becomes 45 * 980 / 100 = 441
                        // pixels.
                        int currentWidth = progress * mTotalWidth / 100;

                        tvProgress.setText(getResources().getString(
                                        R.string.updating_progress)
                                + " " + String.valueOf(progress) + "%");
                        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) ivProgress
                                .getLayoutParams();
                        params.width = currentWidth;
                        ivProgress.setLayoutParams(params);
                        break;
                    // Like stage -1 it continues to the auto-login check, but the text asks the
                    // user to check the wifi connection.
                    case 5:
                        checkAutoLogin(false);
                        tvProgress.setText(getResources().getString(
                                        R.string.chect_version_fail)
                                + "\n"
                                + getResources().getString(
                                R.string.check_wifi_connect));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Runs on the UI thread through mHandler: it shows the check panel, then calls
     * checkAppVersion(false) on a new thread so the network request never blocks the UI; results
     * come back through the broadcast receiver.
     */
    private class CheckVersionRunnable implements Runnable {

        @Override
        public void run() {
            llVersionCheckUpdate.setVisibility(View.VISIBLE);
            tvProgress.setText(R.string.check_new_version);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    qpiSyncSundryTool.checkAppVersion(false);
                }
            }).start();
        }
    }

    /**
     * Setup order matters: preferences and services first, then DataSync must exist before the
     * delayed version check can call it, and initViews must bind the views before the conflict
     * dialog or either animation branch touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_2);
        sharedPreferences = QPIApplication.sharedPreferences;
        editor = sharedPreferences.edit();
        boolean phoneServiceFlag = false;
        boolean autoSyncServiceFlag = false;
        // Scans the running services once; each flag becomes true when that class name is seen,
        // and the loop stops early when both are found.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
            String timeChangeServiceName = QPITimeChangeListenService.class.getName();
            String className = runningServiceInfo.service.getClassName();
            String autoSyncServiceName = QPIAutoSyncService.class.getName();

            if (timeChangeServiceName.equals(className)) {
                phoneServiceFlag = true;
            } else if (autoSyncServiceName.equals(className)) {
                autoSyncServiceFlag = true;
            }

            if (phoneServiceFlag && autoSyncServiceFlag) {
                break;
            }
        }

        // Each service is started only if the scan did not find it running.
        if (!phoneServiceFlag) {
            startService(new Intent(this, QPITimeChangeListenService.class));
        }

        if (!autoSyncServiceFlag) {
            startService(new Intent(this, QPIAutoSyncService.class));
        }

        // Records the first launch time under the ACTION_TIME_TICK key only when the key is
        // absent, so later launches keep the earlier timestamp.
        if (!sharedPreferences
                .contains(Intent.ACTION_TIME_TICK)) {
            Date date = new Date();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(Intent.ACTION_TIME_TICK, date.getTime());
            editor.commit();
        }
        qpiSyncSundryTool = new DataSync(this, null);
        Intent intent = getIntent();
        initViews();
        // A saved conflict flag shows a tip once, then the flag is cleared and auto-login is
        // switched off, so this launch shows the manual form.
        if (QPIApplication.getBoolean("is_conflict", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    QPILoginActivity.this);
            builder.setTitle(getString(R.string.tips));
            builder.setMessage(getString(R.string.login_conflictly));
            builder.setNegativeButton(getString(R.string.certain),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });
            builder.create().show();
            QPIApplication.saveBoolean("is_conflict", false);
            QPIApplication.saveBoolean("autoLoginStatus",
                    false);
        }
        // Launched as the MAIN entry: animate the logo and run the version check after 2000 ms,
        // leaving the form hidden until the receiver calls checkAutoLogin. Any other launch fades
        // the form in at once and runs no version check.
        if (intent.getAction() != null
                && intent.getAction().equals("android.intent.action.MAIN")) {

            ImageView imgLogo = (ImageView) findViewById(R.id.login_image);

            // Offset of 160dp in pixels; the first animation holds the logo at this offset for 200
            // ms.
            final float transDis = AppUtils.dp2px(QPILoginActivity.this, 160.0f);

            Animation transAnimation = new TranslateAnimation(0.0f, 0.0f,
                    transDis, transDis);
            transAnimation.setFillAfter(true);

            transAnimation.setDuration(200);
            final ImageView finalImgLogo = imgLogo;
            transAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // When the hold ends, a second 1000 ms animation slides the logo from the offset
                // back to its place; fillAfter keeps the final position.
                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation transAnimation2 = new TranslateAnimation(0.0f,
                            0.0f, transDis, 0.0f);
                    transAnimation2.setFillAfter(true);
                    transAnimation2.setDuration(1000);
                    finalImgLogo.setAnimation(transAnimation2);
                }
            });

            imgLogo.setAnimation(transAnimation);

            mHandler.postDelayed(new CheckVersionRunnable(), 2000);

        } else {
            // No version check here, so the panel is hidden and the form is faded in with a 1000
            // ms alpha animation that the version row shares.
            llVersionCheckUpdate.setVisibility(View.INVISIBLE);
            mLoginFrame = (LinearLayout) findViewById(R.id.loginFrame);
            Animation al = new AlphaAnimation(0.0f, 1.0f);
            al.setDuration(1000);
            mLoginFrame.setAnimation(al);
            mLoginFrame.setVisibility(View.VISIBLE);
            showAppVersion(al);

        }

        // Sent on every creation of the screen, before the location request and geofence
        // monitoring start.
        sendBroadcast(new Intent("SYNC_DATA_BASE_FAILURE_ACTION"));
        QPIApplication.getInstance().requestLocation();
        QPIApplication.getQpiGeofence().startMonitoring();
    }

    /**
     * Binds the views, pre-fills the last account, hides the auto-login row, the VPN link and the
     * version row, builds the saved-accounts drop-down and starts loading the saved users in the
     * background.
     */
    @SuppressLint("NewApi")
    private void initViews() {

        // Example: a 1080 px wide screen with 100dp equal to 300 px gives a 780 px bar.
        mTotalWidth = AppUtils.getScreenSize(this).width - AppUtils.dp2px(this, 100.0f);
        llVersionCheckUpdate = (LinearLayout) findViewById(R.id.llVersionCheckUpdate);
        tvProgress = (TextView) findViewById(R.id.tvProgress);
        ivProgress = (ImageView) findViewById(R.id.ivProgress);

        // Set each time the login screen builds its views.
        QPIApplication.isFirstLogin = true;
        userAccountEdit = (EditText) findViewById(R.id.etUserName);
        userPasswordEdit = (EditText) findViewById(R.id.etPassword);
        // Sets the password field to masked text input.
        userPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final View autoLoginLayout = findViewById(R.id.ll_autologin);
        // The auto-login row is hidden, yet the checkbox inside it is still set by checkAutoLogin
        // and read in onLoginSuccess.
        autoLoginLayout.setVisibility(View.GONE);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        cbAutoLoginStatus = (CheckBox) findViewById(R.id.cb_autologin);

        ll_app_version = (LinearLayout) findViewById(R.id.ll_app_version);
        tv_app_version = (TextView) findViewById(R.id.tv_app_version);
        ll_app_version.setVisibility(View.GONE);
        TextView tvVpnSetting = (TextView) findViewById(R.id.tvVpnSetting);
        tvVpnSetting.setVisibility(View.GONE);

        // When an account is saved, the field is filled and focus moves to the password field.
        String userAccount = QPIApplication.getPreference(
                "userAccount", "");
        if (!AppUtils.isEmpty(userAccount)) {
            userAccountEdit.setText(userAccount);
            userPasswordEdit.requestFocus();
        }

        ibtnMoreUser = (ImageButton) findViewById(R.id.ibtnMoreUser);
        ibtnMoreUser.setOnClickListener(this);
        // Hidden until onUsersLoaded gets a non-null list.
        ibtnMoreUser.setVisibility(View.GONE);
        loginSpinnerAdapter = new LoginUsersAdapter(this);
        // Measuring with unspecified specs (0, 0) gives the field a width before layout, used as
        // the drop-down width.
        userAccountEdit.measure(0, 0);
        loginSpinnerPopup = new SpinnerPopup(this, loginSpinnerAdapter,
                SpinnerListener, userAccountEdit.getMeasuredWidth());

        // Runs on the shared thread pool; the result arrives in onUsersLoaded.
        new UserListTask(this, this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // Loads the configured settings when the screen is built; fetchUserFromServer loads them
        // again after new settings rows are written.
        ConfigManager.loadSettings(this);
    }

    /**
     * Validates the login form, then logs in with the locally stored user or
     * against the server.
     */
    private void attemptLogin() {
        // Store values at the time of the login attempt.
        mUserAccount = userAccountEdit.getText().toString();
        // The trimmed account is used for the local lookup, the server request and the saved
        // preference.
        mUserAccount = mUserAccount.trim();

        // Check for a valid username.
        if (AppUtils.isEmpty(mUserAccount)) {
            Toast.makeText(QPILoginActivity.this, R.string.username_required,
                    Toast.LENGTH_SHORT).show();
        } else {

            // Auto-login takes the password saved by the last successful login instead of the
            // field; both password fields get the same value.
            if (mAutoLoginStatus) {
                mOpenfirePassword = mPassword = QPIApplication.getPreference(
                        "password", "");
            } else {
                mPassword = userPasswordEdit.getText().toString();
                mOpenfirePassword = userPasswordEdit.getText().toString();
            }

            // Check for a valid password.
            if (AppUtils.isEmpty(mPassword)) {
                Toast.makeText(QPILoginActivity.this,
                        R.string.passord_required, Toast.LENGTH_SHORT).show();
                // With no password, auto-login is turned off and the form is made visible so the
                // user can type one.
                mAutoLoginStatus = false;
                mLoginFrame = (LinearLayout) findViewById(R.id.loginFrame);
                mLoginFrame.setVisibility(View.VISIBLE);
            } else {

                // Resets the DatabaseHelper instance before the new user's data is read or
                // written.
                DatabaseHelper.clearInstance();

                isExist = checkLocalLogin();

                // The signature from the previous login is kept for a local login; the server path
                // replaces it with the one it returns.
                mUserSig = QPIApplication.getPreference(
                        "userSig", "");

                // A local match logs in at once on the UI thread; otherwise a progress dialog is
                // shown and the server request runs on LoginThread, reporting back through
                // mHandler.
                if (isExist) {
                    onLoginSuccess();
                } else {
                    mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                            R.string.login_in_progress, true, false,
                            mProgressDialog);
                    LoginThread loginThread = new LoginThread();
                    loginThread.start();
                }
            }
        }
    }

    /**
     * Looks up a user row whose account and trimmed password match and whose loginStatus is '1',
     * and copies its fields into the m* fields for onLoginSuccess. Returns true only when such a
     * row exists; no row, or any exception from the query, gives false.
     */
    private boolean checkLocalLogin() {
        try {
            String[] columns = {"userAccount",
                    "password", "userName",
                    "userId", "projectId",
                    "projectIds",
                    "userPermission",
                    "userArea", "userRoleCode",
                    "receiveTypes",
                    "isMaintainMan",
                    "isManager"};
            // Account and password are bound as ?-arguments; only the constant '1' is written into
            // the selection text.
            StringBuffer selection = new StringBuffer();
            selection.append("userAccount").append("=?")
                    .append(" AND ")
                    .append("password").append("=?")
                    .append(" AND ")
                    .append("loginStatus").append("=")
                    .append("'").append("1").append("'");
            ContentResolver contentResolver = getContentResolver();
            Cursor mCursor = contentResolver.query(QPIPhoneProvider.USERS_URI,
                    columns, selection.toString(),
                    new String[]{mUserAccount.trim(), mPassword.trim()}, null);
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                // Index 2 is userName in the columns array above; the other fields are looked up
                // by column name.
                mUserName = mCursor.getString(2);
                mUserId = mCursor.getString(mCursor
                        .getColumnIndex("userId"));
                mProjectId = mCursor.getString(mCursor
                        .getColumnIndex("projectId"));
                mProjectIds = mCursor.getString(mCursor
                        .getColumnIndex("projectIds"));
                mPermission = mCursor.getString(mCursor
                        .getColumnIndex("userPermission"));
                mArea = mCursor.getString(mCursor
                        .getColumnIndex("userArea"));
                mUserRole = mCursor.getString(mCursor
                        .getColumnIndex("userRoleCode"));
                mReceiveTypes = mCursor.getString(mCursor
                        .getColumnIndex("receiveTypes"));
                mIsMaintainMan = mCursor.getString(mCursor
                        .getColumnIndex("isMaintainMan"));
                mIsManager = mCursor.getString(mCursor
                        .getColumnIndex("isManager"));
                mCursor.close();

                return true;
            } else {
                mCursor.close();
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void onLoginSuccess() {
        // The checkbox decides whether the next launch may log in automatically; checkAutoLogin
        // ticks it when auto-login is in effect.
        mAutoLoginStatus = cbAutoLoginStatus.isChecked();
        // save user data to preference
        String lastSyncDate = sharedPreferences.getString(
                "syncDate", null);
        editor.putString("userAccount", mUserAccount);
        editor.putString("userSig", mUserSig);
        editor.putString("userName", mUserName);
        editor.putString("password", mPassword);
        editor.putString("userId", mUserId);
        editor.putString("userRole", mUserRole);
        editor.putString("taskReceiveTypes", mReceiveTypes);
        editor.putString("isMaintainMan", mIsMaintainMan);
        editor.putString("isManager", mIsManager);

        editor.putString("projectId", mProjectId);
        editor.putString("projectIds", mProjectIds);
        editor.putString("permission", mPermission);
        editor.putString("conPhone", conPhone);

        // The first login of each user id also copies the permission to "syncPermission"; for user
        // id 42 the key is "is_first_sync_by_userid_42", and after it is false later logins leave
        // "syncPermission" unchanged.
        boolean isFirstSync = sharedPreferences.getBoolean(
                "is_first_sync_by_userid_" + mUserId, true);
        if (isFirstSync) {
            editor.putString("syncPermission", mPermission);
            editor.putBoolean("is_first_sync_by_userid_" + mUserId,
                    false);
        }
        editor.putString("area", mArea);
        editor.putBoolean("autoLoginStatus",
                mAutoLoginStatus);
        // The sync date is set to the current time only when none has been stored yet.
        if (AppUtils.isEmpty(lastSyncDate)) {
            editor.putString("syncDate",
                    String.valueOf(System.currentTimeMillis()));
        }

        // Checked before commit() below: a different account than the one getPreference returns
        // resets the sync reminder time to 0.
        if (!QPIApplication.getPreference(
                "userAccount", "").equals(mUserAccount)) {
            editor.putLong(
                    "LAST_SYNC_REMIND_TIME", 0);
        }

        // One commit writes every queued value together before the home screen starts.
        editor.commit();

        // The account and the second password copy are also written through the other AppUtils
        // helper as separate string preferences.
        com.selnedor.util.AppUtils.putStringPref(this, "account_pn", mUserAccount);
        com.selnedor.util.AppUtils.putStringPref(this, "password_pn", mOpenfirePassword);

        // Clears the logged-out flag now that a user is signed in.
        QPIApplication.saveBoolean("isDidLogout", false);

        Toast.makeText(QPILoginActivity.this, R.string.login_successfully,
                Toast.LENGTH_LONG).show();

        startActivity(new Intent(QPILoginActivity.this,
                HomePageActivity2.class));

        // Finishing removes the login screen, so back from the home screen does not return here.
        finish();
    }

    /**
     * Runs on LoginThread. It sends the account, password, wifi MAC, version code and platform "1"
     * to the server and parses the XML into users plus a result code. With no users, the code
     * becomes a handler message; with users, the matching account's data replaces its local rows,
     * missing version rows are added and LOGIN_SUCCESS is sent. Any exception sends LOGIN_FAILED.
     */
    private void fetchUserFromServer() {
        XmlParseTool xmlParser = new XmlParseTool();
        InputStream inputStream = null;
        WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String wifiString = wifiInfo.getMacAddress();
        // Account and password go through Uri.encode so characters such as & or spaces cannot
        // split the query string.
        String url = "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_terminalUserLoginTI.do?userAccount="
                + Uri.encode(mUserAccount) + "&password=" + Uri.encode(mPassword) + "&mac=" + wifiString;

        url = url + "&version="
                + String.valueOf(com.selnedor.util.AppUtils.getVersionCode(this));
        url = url + "&platform=" + "1";
        // the password is kept out of the log
        NoticeLogger.info("url:" + url.replace("&password=" + Uri.encode(mPassword), "&password=***"));
        try {
            // A null stream skips parsing, leaves the list empty and the code null, and falls to
            // the final LOGIN_FAILED branch.
            inputStream = HttpUtil.fetchStream(url);
            List<UserInfo> users = new ArrayList<UserInfo>();
            String loginIdentRet = null;
            if (inputStream != null) {
                loginIdentRet = xmlParser.parseLoginResult(inputStream, users);
                inputStream.close();
            }
            // Result codes map to messages: "0", "1", "2" and unknown codes to LOGIN_FAILED, "3"
            // to 404, "4" to 69, "5" to 68, "75" to 75 and "7" to 129; mHandler picks the matching
            // toast or dialog.
            if (users == null || users.size() == 0) {
                if ("0".equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(LOGIN_FAILED);
                } else if ("1".equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(LOGIN_FAILED);
                } else if ("2".equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(LOGIN_FAILED);
                } else if ("3".equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(404);
                } else if ("4".equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(69);
                } else if ("5".equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(68);
                } else if (String.valueOf(75)
                        .equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(75);
                } else if ("7".equals(loginIdentRet)) {
                    mHandler.sendEmptyMessage(129);
                } else {
                    mHandler.sendEmptyMessage(LOGIN_FAILED);
                }
            } else {

                // A second request fetches the isManager flag for the first parsed user; if it
                // fails in any way the flag becomes an empty string and login carries on.
                try {
                    String urlString = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/findMtainUserProjectResult?userId="
                            + users.get(0).getUserid();
                    String resultString = new ApiClient().httpGet(urlString, false);
                    JSONObject resultObject = new JSONObject(resultString);
                    mIsManager = resultObject.getString("isManager");
                } catch (Exception e) {
                    e.printStackTrace();
                    mIsManager = "";
                }

                // All writes for the user go into one list run by a single applyBatch, in list
                // order: replace the user row, mark other users logged out, replace positions,
                // then replace system settings.
                ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
                for (UserInfo userInfo : users) {
                    String userAccount = userInfo.getUserAccount();
                    // Only the entry whose account equals the trimmed typed account is written;
                    // other parsed users are skipped.
                    if (mUserAccount.equals(userAccount)) {
                        mUserRole = userInfo.getUserRole();
                        mReceiveTypes = userInfo.getReceiveTypes();
                        mIsMaintainMan = userInfo.getIsMaintainMan();
                        ContentValues values = new ContentValues();
                        values.put("userAccount", userAccount);
                        mUserName = userInfo.getUserName();
                        values.put("userName",
                                userInfo.getUserName());
                        values.put("password",
                                userInfo.getPassword());
                        values.put("active", 1);
                        mUserId = userInfo.getUserid();
                        mUserSig = userInfo.getUserSig();
                        values.put("userId",
                                userInfo.getUserid());
                        values.put("status",
                                userInfo.getStatus());
                        mProjectId = userInfo.getProjectId();
                        values.put("projectId", mProjectId);
                        ArrayList<ProjectInfo> projectInfos = userInfo
                                .getProjects();
                        // Project ids are joined with a trailing comma, e.g. projects 7 and 9 give
                        // "7,9,"; with no projects the field keeps its earlier value and the
                        // column is not put.
                        if (null != projectInfos && projectInfos.size() > 0) {
                            mProjectIds = "";
                            for (ProjectInfo projectInfo : projectInfos) {
                                mProjectIds += (projectInfo.getProjectId() + ",");
                            }
                            values.put("projectIds", mProjectIds);
                        }
                        values.put("projectName",
                                userInfo.getProjectName());
                        values.put("conPhone",
                                userInfo.getConPhone());
                        conPhone = userInfo.getConPhone();
                        values.put("departId",
                                userInfo.getDepartId());
                        values.put("departName",
                                userInfo.getDepartName());
                        mPermission = userInfo.getPermission();
                        values.put("userPermission",
                                mPermission);
                        mArea = userInfo.getArea();
                        values.put("userArea", mArea);
                        values.put("address",
                                userInfo.getAddress());
                        values.put("userRoleCode", mUserRole);
                        values.put("receiveTypes", mReceiveTypes);
                        values.put("isMaintainMan",
                                mIsMaintainMan);
                        values.put("isManager", mIsManager);
                        // This "1" is what checkLocalLogin and checkAutoLogin look for, so the
                        // next login of this account can skip the server.
                        values.put("loginStatus", "1");
                        values.put("lastLoginTime",
                                userInfo.getLastLoginTime());
                        values.put("faceId",
                                userInfo.getFaceId());
                        values.put("faceRegTime",
                                userInfo.getFaceRegTime());
                        // Deleting the row for this user id before inserting keeps a single row
                        // per user.
                        list.add(ContentProviderOperation
                                .newDelete(QPIPhoneProvider.USERS_URI)
                                .withSelection(
                                        "userId" + "='"
                                                + mUserId + "'", null).build());
                        list.add(ContentProviderOperation
                                .newInsert(QPIPhoneProvider.USERS_URI)
                                .withValues(values).build());
                        // Every other user is marked "0", so afterwards only this user's row has
                        // loginStatus "1".
                        list.add(ContentProviderOperation
                                .newUpdate(QPIPhoneProvider.USERS_URI)
                                .withSelection(
                                        "userId" + "!='"
                                                + mUserId + "'", null)
                                .withValue("loginStatus", "0")
                                .build());
                        // Old positions of this user are removed first so the inserts below
                        // replace them instead of adding duplicates.
                        list.add(ContentProviderOperation
                                .newDelete(QPIPhoneProvider.POSITION_URI)
                                .withSelection(
                                        "positionUserId" + "='"
                                                + mUserId + "'", null).build());
                        ArrayList<PositionInfo> updatePositions = userInfo
                                .getPositions();
                        if (null != updatePositions
                                && updatePositions.size() > 0) {
                            // Gives each position the area id of the first area entry with the
                            // same position id; positions without a match keep the area id they
                            // had.
                            for (int i = 0; i < updatePositions.size(); i++) {
                                String positionId = updatePositions.get(i)
                                        .getPositionId();
                                if (userInfo.getAreas() != null) {
                                    for (int j = 0; j < userInfo.getAreas()
                                            .size(); j++) {
                                        if (positionId.equals(userInfo
                                                .getAreas().get(j)
                                                .getPositionId())) {
                                            updatePositions.get(i).setAreaId(
                                                    userInfo.getAreas().get(j)
                                                            .getAreaId());
                                            break;
                                        }
                                    }
                                }

                            }
                            // Inserts one position row per position, owned by the current user id.
                            for (PositionInfo positionInfo : updatePositions) {
                                ContentValues positionValues = new ContentValues();
                                positionValues.put("positionId",
                                        positionInfo.getPositionId());
                                positionValues.put("positionTitle",
                                        positionInfo.getPositionTitle());
                                positionValues.put("positionUserId",
                                        mUserId);
                                positionValues.put("projectId",
                                        positionInfo.getProjectId());
                                positionValues.put("areaId",
                                        positionInfo.getAreaId());
                                list.add(ContentProviderOperation
                                        .newInsert(QPIPhoneProvider.POSITION_URI)
                                        .withValues(positionValues).build());
                            }
                        }
                        // The settings table is cleared entirely, then refilled from the JSON
                        // array if one was sent.
                        list.add(ContentProviderOperation
                                .newDelete(
                                        QPIPhoneProvider.SYS_SETTING_TABLE_URI)
                                .build());
                        // The settings arrive as a JSON array of objects; the keys settingLabel
                        // and operateDate are stored in the settingName and operatorDate columns.
                        // A parse error stops adding settings but keeps the rest of the batch.
                        String systemSetting = userInfo.getSystemSetting();
                        if (!AppUtils.isEmpty(systemSetting)) {
                            try {
                                JSONArray mJsonArray = new JSONArray(
                                        systemSetting);
                                for (int ii = 0; ii < mJsonArray.length(); ii++) {
                                    JSONObject object = mJsonArray
                                            .getJSONObject(ii);
                                    values = new ContentValues();
                                    values.put("settingId",
                                            object.getString("settingId"));
                                    values.put("settingName",
                                            object.getString("settingLabel"));
                                    values.put("settingState",
                                            object.getString("state"));
                                    values.put("operator",
                                            object.getString("operator"));
                                    values.put("operatorDate",
                                            object.getString("operateDate"));
                                    list.add(ContentProviderOperation
                                            .newInsert(
                                                    QPIPhoneProvider.SYS_SETTING_TABLE_URI)
                                            .withValues(values).build());
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The batch runs before the settings reload so ConfigManager reads the rows just
                // written.
                getContentResolver().applyBatch("com.talvifen.provider.qpiprovider.phone",
                        list);
                ConfigManager.loadSettings(QPILoginActivity.this);

                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                StringBuffer selection = new StringBuffer();
                // Version rows are looked up by account to decide which ones still need to be
                // created.
                selection.append("userAccount").append("='")
                        .append(mUserAccount).append("'");
                ContentResolver contentResolver = QPILoginActivity.this
                        .getContentResolver();
                Cursor mCursor = contentResolver.query(
                        QPIPhoneProvider.QPI_VERSION_URI, null,
                        selection.toString(), null, null);
                // An account with no version rows gets twenty rows with empty versions: types 1 to
                // 12, 15 to 19 and 21 to 23.
                if (mCursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "1");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());

                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "2");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "3");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "5");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "4");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "6");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "7");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "8");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "9");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "10");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "11");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "12");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "15");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "16");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "17");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "18");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "19");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "21");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "22");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                    values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "23");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                }
                mCursor.close();
                // Type 13 is checked on its own, so an account that already has rows still gets it
                // if it is missing.
                mCursor = contentResolver.query(
                        QPIPhoneProvider.QPI_VERSION_URI, null,
                        selection.toString() + " AND " + "type"
                                + "='" + 13 + "'", null, null);
                if (mCursor.getCount() <= 0) {
                    ContentValues values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "13");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                }
                mCursor.close();
                // Type 14 gets the same separate check, with the value bound as an argument.
                mCursor = contentResolver.query(
                        QPIPhoneProvider.QPI_VERSION_URI,
                        null,
                        selection.toString() + " AND "
                                + "type" + "=?",
                        new String[]{14 + ""}, null);
                if (mCursor.getCount() <= 0) {
                    ContentValues values = new ContentValues();
                    values.put("userAccount", mUserAccount);
                    values.put("type", "14");
                    values.put("version", "");
                    operations.add(ContentProviderOperation.newInsert(
                            QPIPhoneProvider.QPI_VERSION_URI).withValues(values)
                            .build());
                }

                // The inserts are applied before LOGIN_SUCCESS, so the home screen finds the
                // version rows in place.
                contentResolver.applyBatch(
                        "com.talvifen.provider.qpiprovider.phone",
                        operations);
                mCursor.close();
                mHandler.sendEmptyMessage(LOGIN_SUCCESS);
            }
        } catch (Exception e) {
            // Any exception on the way, from the request, the parse or a batch, reports a plain
            // login failure.
            e.printStackTrace();
            mHandler.sendEmptyMessage(LOGIN_FAILED);
        }
    }

    /**
     * Built on the thread that creates the activity, the UI thread, so messages from LoginThread
     * and posted runnables run where views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The progress dialog is dismissed for every message, but only while the activity is
            // not finishing.
            if (!isFinishing()) {
                AppUtils.dismissDialog(mProgressDialog);
            }

            // A login toast per code; 75 opens the time-error dialog and 125 offers to download
            // the new version, both only while the activity is still active.
            if (msg.what == LOGIN_SUCCESS) {
                onLoginSuccess();
            } else if (msg.what == LOGIN_FAILED) {
                Toast.makeText(QPILoginActivity.this, R.string.login_failed,
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == 68) {
                Toast.makeText(QPILoginActivity.this,
                        R.string.login_password_error, Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == 69) {
                Toast.makeText(QPILoginActivity.this,
                        R.string.login_user_department_not_found,
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == 404) {
                Toast.makeText(QPILoginActivity.this,
                        R.string.login_user_not_found, Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == 75) {
                if (!isFinishing()) {
                    AppUtils.showTimeErrorDialog(QPILoginActivity.this);
                }
            } else if (msg.what == AUTHORIZED_ERROR) {
                Toast.makeText(QPILoginActivity.this,
                        R.string.authorized_error, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 125) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        QPILoginActivity.this);
                builder.setMessage(R.string.have_new_version);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        llVersionCheckUpdate.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                SharedPreferences sharedPreferences = QPIApplication
                                        .sharedPreferences;
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // The "IS_SYNC_IN_PROGRESS" preference guards the download: it is
                                // set before checkAppVersion(true) and cleared after, and nothing
                                // runs while it is already true.
                                if (!sharedPreferences.getBoolean(
                                        "IS_SYNC_IN_PROGRESS", false)) {
                                    editor.putBoolean(
                                            "IS_SYNC_IN_PROGRESS", true);
                                    editor.commit();
                                    qpiSyncSundryTool.checkAppVersion(true);
                                    editor.putBoolean(
                                            "IS_SYNC_IN_PROGRESS",
                                            false);
                                    editor.commit();
                                }
                            }
                        }).start();
                    }
                };
                builder.setPositiveButton(R.string.download_right_now, listener);
                builder.setNegativeButton(R.string.download_later,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dlg = builder.create();
                dlg.setCancelable(false);
                if (!isFinishing()) {
                    dlg.show();
                }
            } else if (msg.what == 129) {
                // Code 129 comes from server result "7" and shows the locked-user toast.
                Toast.makeText(QPILoginActivity.this, R.string.sync_user_locked,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Starts the version check once wifi is connected, otherwise checks again later.
     */
    Runnable checkWifiConnectRunnable = new Runnable() {

        @Override
        public void run() {
            // With wifi, the check runs on the next loop pass and pending copies of this runnable
            // are removed; without it, it retries in 2000 ms.
            if (AppUtils.isWifiConnected(QPILoginActivity.this)) {
                mHandler.postDelayed(new CheckVersionRunnable(), 0);
                mHandler.removeCallbacks(checkWifiConnectRunnable);
            } else {
                mHandler.postDelayed(checkWifiConnectRunnable, 2000);
            }
        }
    };

    /**
     * Keeps the server login and the local database writes off the UI thread.
     */
    class LoginThread extends Thread {
        public void run() {
            fetchUserFromServer();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onResume through registerUpdateReceiver.
        unregisterReceiver(updateVersionReciver);
    }

    /***
     * 请求所需权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PHONE_PERMISSIONS:
                // Only the first result is checked; denial shows a toast and closes the screen.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.need_permission),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    /**
     * Click handler for the login button; it runs the same checks as auto-login.
     */
    public void onBtnLoginClicked(View v) {
        attemptLogin();
    }

    /**
     * Toggling here lets a tap on the label flip the checkbox too.
     */
    public void onAutoLoginClick(View v) {
        cbAutoLoginStatus.toggle();
    }

    public void onVpnSettingClicked(View view) {
        Intent intent = new Intent(this, QPIVpnSettingActivity.class);
        startActivity(intent);
    }

    /**
     * Registers the version receiver on every resume; the flag inside makes repeat calls do
     * nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerUpdateReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GPS_PANEL:
                // Returning from the location screen with GPS still off opens it again with the
                // same code; once GPS is on, a location request is made.
                if (!AppUtils.isGpsEnabled(this)) {
                    AppUtils.openLocationSettings(this, REQUEST_GPS_PANEL);
                } else {
                    QPIApplication app = (QPIApplication) getApplication();
                    if (app != null) {
                        app.requestLocation();
                    }
                }
                break;
        }
    }

    /**
     * True after the first registration, so onResume does not register the receiver twice.
     */
    private boolean receiverRegistered = false;

    public void registerUpdateReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnedor.ui.has.new.version");
        AppUtils.registerAppReceiver(this, updateVersionReciver, filter);
        receiverRegistered = true;
    }

    /**
     * Decides whether to log in automatically: true if the saved "autoLoginStatus" is on or the
     * typed account's user row has loginStatus "1", but isFailed forces false. True ticks the
     * checkbox and calls attemptLogin; false fades in the form and version row. Either way the
     * check panel is hidden.
     */
    public void checkAutoLogin(boolean isFailed) {

        mAutoLoginStatus = sharedPreferences.getBoolean(
                "autoLoginStatus", false);
        mUserAccount = userAccountEdit.getText().toString();
        // Reads the untrimmed field text; the first matching row supplies loginStatus, and a
        // missing row or cursor leaves it empty.
        String selection = "userAccount" + " =?";
        Cursor c = getContentResolver().query(QPIPhoneProvider.USERS_URI, null, selection,
                new String[]{mUserAccount}, null);
        String loginStatus = "";
        if (c != null) {
            if (c.moveToFirst()) {
                loginStatus = c.getString(c
                        .getColumnIndex("loginStatus"));
            }
            c.close();
        }

        // Example: saved status false but the row says "1" gives true, and isFailed true then
        // turns it back to false.
        if ("1".equals(loginStatus)) {
            mAutoLoginStatus = true;
        }

        if (isFailed) {
            mAutoLoginStatus = false;
        }

        if (mAutoLoginStatus) {
            cbAutoLoginStatus.setChecked(true);
        }
        if (mAutoLoginStatus) {
            attemptLogin();
        } else {
            mLoginFrame = (LinearLayout) findViewById(R.id.loginFrame);
            Animation al = new AlphaAnimation(0.0f, 1.0f);
            al.setDuration(1000);
            mLoginFrame.setAnimation(al);
            mLoginFrame.setVisibility(View.VISIBLE);

            showAppVersion(al);
        }
        llVersionCheckUpdate.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示应用程序版本号
     *
     * @param anima 显示时的动画
     */
    private void showAppVersion(Animation anima) {
        // Shows the package's versionName with the given animation; if the package lookup fails
        // the row stays hidden.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionName;
            tv_app_version.setText(version);
            ll_app_version.setAnimation(anima);
            ll_app_version.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the result of UserListTask. A non-null list replaces the saved accounts and
     * shows the drop-down button; null empties the list, closes the popup and hides the button.
     */
    @Override
    public void onUsersLoaded(ArrayList<UserInfo> userList) {
        loginUsersList = new ArrayList<UserInfo>();
        if (userList != null) {
            loginUsersList.addAll(userList);
            ibtnMoreUser.setVisibility(View.VISIBLE);
        } else {
            loginSpinnerPopup.dismiss();
            ibtnMoreUser.setVisibility(View.GONE);
        }
        loginSpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * Supplies the saved accounts to the drop-down from loginUsersList, with zero rows when the
     * list is null or empty.
     */
    private class LoginUsersAdapter extends BaseAdapter {

        private Context context = null;

        public LoginUsersAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return loginUsersList != null && loginUsersList.size() != 0 ? loginUsersList
                    .size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return loginUsersList != null && loginUsersList.size() != 0 ? loginUsersList
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return loginUsersList != null && loginUsersList.size() != 0 ? position
                    : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(context);

            // Rows are inflated once and reused; the holder in the view's tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                view = inflater.inflate(R.layout.login_users_list_item, null);
                holder = new ViewHolder();
                holder.tvUserAccount = (TextView) view
                        .findViewById(R.id.tvName);
                holder.btnDelete = (ImageButton) view
                        .findViewById(R.id.btnDelete);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The account is shown, the user id goes into the text tag and the whole UserInfo into
            // the delete button's tag for the click handler.
            holder.tvUserAccount.setText(loginUsersList.get(position).getUserAccount());
            holder.tvUserAccount.setTag(loginUsersList.get(position).getUserid());
            holder.btnDelete.setTag(loginUsersList.get(position));
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    final UserInfo qpiUser = (UserInfo) v.getTag();
                    NoticeLogger.infoWithTag(TAG, qpiUser.getUserid());
                    NoticeLogger.infoWithTag(TAG, qpiUser.getUserAccount());
                    // The user row is deleted and the list reloaded before the dialog opens, so
                    // the account leaves the list whatever the user answers.
                    context.getContentResolver().delete(
                            QPIPhoneProvider.USERS_URI,
                            "userId" + "='"
                                    + qpiUser.getUserid() + "'", null);
                    new UserListTask(QPILoginActivity.this,
                            QPILoginActivity.this).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setMessage(R.string.delete_login_users_data);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK starts DataClearTask for the removed user; Cancel leaves the rest
                            // of the user's data in place.
                            DataClearTask task = new DataClearTask(context,
                                    qpiUser);
                            task.execute();
                        }
                    };

                    builder.setPositiveButton(R.string.ok, listener);
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });

                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            });
            return view;
        }

        private class ViewHolder {
            public TextView tvUserAccount;
            public ImageButton btnDelete;
        }

    }

    /**
     * Copies the picked account into the account field and closes the drop-down; the password is
     * still typed by hand.
     */
    private AdapterView.OnItemClickListener SpinnerListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            userAccountEdit.setText(loginUsersList.get(position).getUserAccount());
            loginSpinnerPopup.dismiss();
        }
    };

    /**
     * The only listened click is the drop-down button, which opens the popup under the account
     * field.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtnMoreUser:
                loginSpinnerPopup.showAsDropDown(userAccountEdit);
                break;
        }
    }

}
