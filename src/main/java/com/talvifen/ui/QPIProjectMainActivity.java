/*
 * Shows a project inspection dashboard and runs a full data sync from it. On creation it reads the
 * stored user id, sizes a round percentage view from a drawable's width, and starts a
 * pull-to-refresh whose listener fetches completion statistics over HTTP in an AsyncTask and
 * writes them into the percent view and three rate labels. Button handlers open other screens,
 * some with an "activity_index" extra, or run a FullSyncTask on a plain thread with this activity
 * as its listener. That task's integer message types drive onMessage, which titles, advances,
 * shows or dismisses one shared ProgressRateDialog, or logs out and finishes with result 405.
 */
package com.talvifen.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.ui.RoundPercentTextView;
import com.talvifen.model.RateStatistics;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshView;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.verification.data.sync.FullSyncTask;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.TaskCallback;
import com.melvirex.xiaomi.PushController;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the MessageListener2 that receives sync messages, and as a TaskCallback whose two
 * methods clear push and XMPP state and then mark the stored user as logged out.
 */
public class QPIProjectMainActivity extends BaseActivity implements MessageRunnable.MessageListener2, TaskCallback {

    /**
     * Set to this in onCreate before initViews runs, because initViews already needs it for dp2px;
     * used for intents, toasts and AppUtils calls.
     */
    private Context mContext;
    /**
     * Created once in initViews with its buttons hidden and reused by every onMessage branch; only
     * type 54 shows it, while most other branches change its title, message and bar.
     */
    private ProgressRateDialog mProgressDialog = null;
    /**
     * Dismissed in branches 31 and 52 only when it is non-null, showing and the activity is not
     * finishing.
     */
    private AlertDialog mAttachmentDialog = null;
    /**
     * Given square layout params in initViews, each side the drawable width plus 10dp.
     */
    private RoundPercentTextView mPercentTextView;

    /**
     * These three labels receive the statistics strings exactly as parsed, with no formatting
     * applied here.
     */
    private TextView tv_problem_task_rate;
    private TextView tv_task_coverage_rate;
    private TextView tv_problem_rect_rate;
    private PullToRefreshView mPullToRefreshView;

    /**
     * Both come from the application's shared preferences; mUserId is appended as the userId query
     * parameter of the statistics request.
     */
    private String mUserId;
    private String mUserAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_task_main);
        mContext = this;
        // Must follow setContentView, since initViews looks up views in that layout, and must
        // follow the mContext assignment above.
        initViews();
    }

    private void initViews() {

        SharedPreferences userInfo = QPIApplication.sharedPreferences;
        mUserId = userInfo.getString("userId", "");
        mUserAccount = userInfo.getString("userAccount", "");

        // The bitmap is decoded only to measure it: side = width + 10dp, so a 120 px wide image on
        // a screen where 10dp is 30 px gives 150 px; recycle then frees its pixels, as nothing
        // else uses it.
        Bitmap percent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_percent);
        int ll = percent.getWidth() + AppUtils.dp2px(mContext, 10.0F);
        percent.recycle();
        System.gc();

        TextView mTextView = (TextView) findViewById(R.id.tvTitle);
        mTextView.setText(R.string.project_inspect);
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        mPercentTextView = (RoundPercentTextView) findViewById(R.id.roundPercentTextView);
        // Equal width and height keep the round percent view square.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ll, ll);
        mPercentTextView.setLayoutParams(params);
        mPercentTextView.setTitle(getResources().getString(
                R.string.the_rate_of_task_finished));

        tv_problem_task_rate = (TextView) findViewById(R.id.tv_problem_task_rate);
        tv_task_coverage_rate = (TextView) findViewById(R.id.tv_task_coverage_rate);
        tv_problem_rect_rate = (TextView) findViewById(R.id.tv_problem_rect_rate);

        // Buttons start hidden; type 57 in onMessage turns them on for the attachment upload
        // stage, and type 56 or the exit button hides them again.
        mProgressDialog = new ProgressRateDialog(QPIProjectMainActivity.this);
        mProgressDialog.setButtonsVisible(false);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.PullToRefreshView);
        // A pull on the header waits 300 ms before loadStatistics runs; every load, whether it
        // succeeds or fails, ends in applyStatistics calling onHeaderRefreshComplete.
        mPullToRefreshView
                .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

                    @Override
                    public void onHeaderRefresh(PullToRefreshView view) {
                        mPullToRefreshView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loadStatistics();
                            }
                        }, 300);
                    }
                });
        // Starts a header refresh with a 300 ms argument as soon as the screen is built.
        mPullToRefreshView.startHeaderRefresh(true, 300L);
    }

    /**
     * These public handlers take a View, the signature that layout onClick attributes require.
     */
    public void onBtnBackClicked(View v) {
        finish();
    }

    public void onMyTaskClicked(View v) {
        Intent myTaskIntent = new Intent(mContext, QPIMainActivity.class);
        startActivity(myTaskIntent);
    }

    /**
     * Opens the same screen as onMyTaskClicked and differs only by the activity_index extra;
     * onProblemTraceClicked below works the same way with a different value.
     */
    public void onPendingCorrectiveTaskClicked(View v) {
        Intent myTaskIntent = new Intent(mContext, QPIMainActivity.class);
        myTaskIntent.putExtra("activity_index", 11);
        startActivity(myTaskIntent);
    }

    public void onProblemTraceClicked(View v) {
        Intent myTaskIntent = new Intent(mContext, QPIMainActivity.class);
        myTaskIntent.putExtra("activity_index", 4);
        startActivity(myTaskIntent);
    }

    public void onQpiListClicked(View v) {
        Intent qpiFilterCateIntent = new Intent(mContext, QPIFilterCategoryActivity.class);
        startActivity(qpiFilterCateIntent);
    }

    /**
     * The task gets this activity as listener, so its progress arrives through onMessage and its
     * callbacks through onTaskStarted and onTaskFinished; each click starts a new thread.
     */
    public void onSyncClicked(View v) {
        FullSyncTask fullSyncTask = new FullSyncTask(mContext, this);
        new Thread(fullSyncTask).start();
    }

    /**
     * projectStatistics lives in the anonymous task, so doInBackground can fill it and
     * onPostExecute can read it on the UI thread after the request ends.
     */
    private void loadStatistics() {
        new AsyncTask<Void, Void, Boolean>() {
            RateStatistics projectStatistics = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Fixed endpoint; the stored user id is concatenated on as the only query
                // parameter.
                String baseUrl = "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_getPersonDataTI.do";

                String url = baseUrl + "?userId=" + mUserId;
                XmlParseTool xpt = new XmlParseTool();
                // Every listed exception is printed and swallowed, leaving projectStatistics null
                // so that the result passed on is false.
                try {
                    projectStatistics = xpt.parseCompletionStats(XmlParseTool.openUrlStream(url, true));
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                // Success means only that parsing returned an object; the status field is checked
                // later, in applyStatistics.
                return projectStatistics != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                applyStatistics(result);
            }

            // Views are filled only when the parse succeeded and the status is "1", and the toast
            // appears only when parsing failed, so a parsed reply with any other status changes
            // nothing on screen but still ends the refresh.
            protected void applyStatistics(Boolean success) {
                if (projectStatistics != null
                        && "1".equals(projectStatistics.getStatus())) {
                    float rate = 0;
                    String taskCompletionRate = projectStatistics
                            .getTaskCompletionRate();
                    // Strips the percent sign before parsing, so "85.5%" becomes 85.5; if parsing
                    // still fails the rate stays 0 and the bar shows zero.
                    taskCompletionRate = taskCompletionRate.replace("%", "");
                    try {
                        rate = Float.valueOf(taskCompletionRate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mPercentTextView.setRate(rate);
                    tv_problem_task_rate.setText(projectStatistics
                            .getProblemFindingRate());
                    tv_problem_rect_rate.setText(projectStatistics
                            .getRectCompletionRate());
                    tv_task_coverage_rate.setText(projectStatistics
                            .getSweepCoveraeRate());
                }
                if (!success) {
                    Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                }
                // Runs on every outcome so the pull-to-refresh header never stays stuck in its
                // loading state.
                mPullToRefreshView.onHeaderRefreshComplete(AppUtils.getCurrentTime());
            }
        }.execute();
    }

    @Override
    public void onMessage(int type, String message, Object object) {
        // Stays empty for branches that only dismiss dialogs or show toasts.
        String stringProp = "";

        // progress and result codes reported by the sync task
        switch (type) {
            // Progress branches follow one pattern: message holds a percentage such as "45%",
            // which is formatted into the message line, and its last character is cut off so "45"
            // becomes bar value 45. The message must be non-null and end in exactly one non-digit
            // character, or Integer.valueOf throws; the title names the current stage. Types with
            // no case here are ignored.
            case 97: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.load_authorized_project));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 62: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_mission));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 40: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_task_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 126: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_done_task));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 66: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.syning_company_task));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 128: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_problem_task));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 127: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_out_task));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 44: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            // Resets the bar to 0 with an empty message and does not read message at all.
            case 47: {
                mProgressDialog.setTitle(AppUtils.getResourceString(mContext, R.string.dealing_with_data));
                mProgressDialog.setMessage("");
                mProgressDialog.setProgress(0);
            }
            break;
            case 48: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;

            // Upload branches use the same parsing but format with upload_current_progress
            // instead.
            case 34: {
                stringProp = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_qpi_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog
                        .setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 35: {
                stringProp = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_new_qpi_detail_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0,
                        message.length() - 1)));
            }
            break;
            case 58: {
                stringProp = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_mission));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 59: {
                stringProp = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_mission_detail));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0,
                        message.length() - 1)));
            }
            break;
            case 36: {
                stringProp = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_new_qpi_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            // Leaves the progress dialog as it is; shows a toast and hands the context to
            // AppUtils.checkWifiOrPrompt.
            case 33: {
                Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(mContext);
            }
            break;
            // The only branch that shows the dialog; the isFinishing guard avoids showing a window
            // for an activity that is already closing.
            case 54: {
                mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
                mProgressDialog.setMessage("");
                if (!isFinishing()) {
                    mProgressDialog.show();
                }
            }
            break;
            // Ends the sync: both dialogs are closed before the result dialog opens, with this
            // activity passed as both arguments.
            case 31: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }

                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()
                        && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }

                if (!isFinishing()) {
                    AppUtils.showSyncResultDialog(this, this);
                }
            }
            break;
            // Unlike branch 31, each dismissal here also checks isShowing, and a success dialog is
            // shown instead of the result dialog.
            case 52: {
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()
                        && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                AppUtils.showSyncSuccessDialog(this);
            }
            break;
            // Forced logout: close the dialog, toast the reason, call the inherited logout, then
            // finish with result 405. Branches 129, 404, 68 and 69 repeat these steps and differ
            // only in the toast text.
            case 53: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(mContext, R.string.please_relogin, Toast.LENGTH_LONG).show();
                logout();
                QPIProjectMainActivity.this.setResult(405);
                QPIProjectMainActivity.this.finish();
            }
            break;
            // Null-checked, unlike most branches, so this code may arrive when the dialog was
            // never shown.
            case 70: {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
            }
            break;
            // Starts the attachment stage at 0 with buttons visible; the exit button only hides
            // the buttons again, and nothing in its listener touches the upload itself.
            case 57: {
                // The format argument here is the integer 0, not a percentage string taken from
                // message.
                stringProp = getString(R.string.upload_current_progress, 0);
                mProgressDialog.setTitle(getString(R.string.upload_attachment));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(0);

                mProgressDialog.setButtonsVisible(true);
                mProgressDialog.setOkButton(getString(R.string.exit), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mProgressDialog.setButtonsVisible(false);
                    }
                });
            }
            break;
            case 56: {
                mProgressDialog.setButtonsVisible(false);
            }
            break;
            // Reads the percentage from object rather than message: null is treated as "0%", "72%"
            // gives 72, and any value that fails to parse leaves the default of 50. The title is
            // not changed, so the stage title set by type 57 stays in place.
            case 38: {
                String s = object == null ? "0%" : (String) object;
                int progress = 50;
                try {
                    progress = Integer.valueOf(s.substring(0, s.length() - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stringProp = getString(R.string.upload_current_progress, progress + "%");
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(progress);
            }
            break;
            // A null object becomes an empty path, and nothing is opened for an empty path.
            case 51: {
                String filePath = object == null ? "" : (String) object;
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    AppUtils.openFile(filePath, mContext);
                }

            }
            break;
            // Updates the message and bar only, keeping whatever title the previous stage set.
            case 121: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));

            }
            break;
            case 129: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(mContext, R.string.sync_user_locked, Toast.LENGTH_LONG).show();
                logout();
                QPIProjectMainActivity.this.setResult(405);
                QPIProjectMainActivity.this.finish();
            }
            break;
            case 404: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(mContext, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                logout();
                QPIProjectMainActivity.this.setResult(405);
                QPIProjectMainActivity.this.finish();
            }
            break;
            case 68: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(mContext, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                logout();
                QPIProjectMainActivity.this.setResult(405);
                QPIProjectMainActivity.this.finish();
            }
            break;
            case 69: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(mContext, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
                logout();
                QPIProjectMainActivity.this.setResult(405);
                QPIProjectMainActivity.this.finish();
            }
            break;
            // Closes the dialog and toasts, but unlike the logout branches keeps the user signed
            // in and the activity open.
            case 71: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this,
                        R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
            }
            break;

            // Toast only; the progress dialog stays open.
            case 74: {
                Toast.makeText(this,
                        R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
            }
            break;

            // Closes the dialog before AppUtils shows its time error dialog.
            case 75: {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                AppUtils.showTimeErrorDialog(this);
            }
            break;

            case 112: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_repaird_order_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;

            case 113: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_repaird_record_in_progress));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;

            case 77: {
                stringProp = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.submit_leave_request));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;

            case 78: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.load_leave_request_type));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            // Types 108 and 130 show the same title and progress handling.
            case 108: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_equip_route_addr_text));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            case 130: {
                stringProp = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_equip_route_addr_text));
                mProgressDialog.setMessage(stringProp);
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
            }
            break;
            // Resets the dialog to 0 with a fixed "0%" message instead of reading message.
            case 50: {
                mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
                mProgressDialog.setMessage(getString(R.string.download_current_progress, "0%"));
                mProgressDialog.setProgress(0);
            }
            break;
            // Opens the authorization screen first, then closes the dialog and finishes with
            // result 405.
            case 63: {
                startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                QPIProjectMainActivity.this.setResult(405);
                finish();

            }
            break;

        }
    }

    /**
     * The code argument is ignored; push is stopped, state "1" is sent over XMPP and the saved
     * XMPP account is cleared.
     */
    @Override
    public void onTaskStarted(Integer code) {
        PushController.stopPush(this);
        XmppManager.sendState("1");
        XmppManager.clearSavedAccount();
    }

    @Override
    public void onTaskFinished(Integer code) {
        // Dropping the static connection reference means later XmppManager users will not reuse
        // this connection object.
        XmppManager.mXMPPConnection = null;
        // mark the user as logged out
        ContentValues cv = new ContentValues();
        cv.put("loginStatus", "0");
        // The selection is built from the userId preference, with no selection arguments, and
        // matches only rows whose userId equals that value.
        String where = "userId='"
                + QPIApplication.getPreference("userId", "") + "'";
        getContentResolver().update(QPIPhoneProvider.USERS_URI, cv, where, null);

        // commit writes synchronously, so the cleared autoLoginStatus flag is stored before the
        // login screen starts.
        SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
        editor.putBoolean("autoLoginStatus", false).commit();
        Intent intent = new Intent(QPIApplication.context,
                QPILoginActivity.class);
        // The broadcast goes out before the login activity starts; the intent is built from the
        // application context but started from this activity.
        sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
        startActivity(intent);
    }
}
