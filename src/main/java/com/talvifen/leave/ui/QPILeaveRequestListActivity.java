/*
 * Shows the signed-in user's leave requests from the local content provider, newest submission
 * first, and lets the user add, delete, resubmit, revoke and sync them. LoadLeaveRequestsTask
 * queries the provider off the main thread and refills the shared leaveRequests list, which
 * LeaveRequestAdapter reads directly. A long press picks an action from the row's sync flag and
 * status. Delete and resubmit change local rows, while revoke calls the server. Each action ends
 * by reloading the list or by starting a LeaveSyncTask. Sync progress and results come back
 * through onMessage, which shows and hides the shared progress dialog and the attachment upload
 * dialog.
 */
package com.talvifen.leave.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.leave.ui.sync.LeaveSyncTask;
import com.talvifen.model.LeaveRequest;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.customviews.NoOpTouchListener;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 假单申请列表显示界面
 * 
 */
public class QPILeaveRequestListActivity extends BaseFlingActivity implements View.OnClickListener,
        MessageRunnable.MessageListener2 {

    /**
     * Request code for the apply screen opened in onClick; onActivityResult reloads the list only
     * when this code comes back with RESULT_OK.
     */
    private static final int APPLY_LEAVE_REQUEST_ACTIVITY = 0x2b;
    private Button mBtnRight;

    private ListView listView = null;
    private BaseAdapter adapter = null;
    /**
     * Rows behind the adapter. It stays null until the first load finishes, then the same list
     * object is emptied and refilled on every reload, always on the main thread inside
     * populateList.
     */
    private ArrayList<LeaveRequest> leaveRequests = null;
    /**
     * One progress dialog reference shared by every task and by onMessage. Each show passes the
     * current instance to AppUtils.showProgressDialogById and stores what it returns, so a later
     * dismissDialog call closes whichever dialog is current.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Upload dialog built on demand in onMessage case 38; the four views below belong to it and
     * are assigned only when it is built.
     */
    private AlertDialog mAttachmentDialog = null;
    private TextView mAttachmentMessage = null;
    private TextView mAttachmentProcess = null;
    private TextView mAttachmentPercentage = null;
    private ProgressBar mAttachmentProcessBar = null;
    private Handler mChildHandler = null;
    /**
     * Replaced with a new parser each time a cancel task runs in the background.
     */
    private XmlParseTool mXMLParseTool;

    /**
     * Return date last picked in showDatePicker, as yyyy-MM-dd; it stays empty until a date has
     * been chosen.
     */
    private String time="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initViews();
        // The first load starts after initViews so the adapter already exists when populateList
        // calls notifyDataSetChanged.
        new LoadLeaveRequestsTask().execute();
    }

    private void initViews() {
        TextView titleTV = (TextView) findViewById(R.id.tvTitle);
        titleTV.setText(R.string.leave_request_list);
        mBtnRight = (Button) findViewById(R.id.btnRight);
        mBtnRight.setBackgroundResource(R.drawable.all_contact_top_icon_add);
        mBtnRight.setOnTouchListener(new NoOpTouchListener());
        mBtnRight.setOnClickListener(this);
        Button syncBtn=(Button)findViewById(R.id.btnMid);
        syncBtn.setVisibility(View.VISIBLE);
        syncBtn.setBackgroundResource(R.drawable.btn_sync_bg);
        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(getResources().getDrawable(R.drawable.list_solid_line));
        // A long press, not a tap, is what opens the delete, resubmit or revoke dialogs for a row.
        listView.setOnItemLongClickListener(itemLongListener);
        // The adapter reads leaveRequests through the outer instance, so swapping its contents
        // plus notifyDataSetChanged is all a reload needs.
        adapter = new LeaveRequestAdapter();
        listView.setAdapter(adapter);
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    public void onBtnMidClicked(View v) {
        // Passes this activity both as the context and as the MessageListener2; the task's
        // progress and outcome then arrive in onMessage.
        LeaveSyncTask syncTask=new LeaveSyncTask(this, this);
        // Runs on the shared HTTP thread pool rather than as an AsyncTask.
        ThreadPools.HTTP_THREAD_POOL.execute(syncTask);
    }

    /**
     * Reads rows on a background thread and fills the list on the main thread. An AsyncTask runs
     * only once, so every reload in this file creates a new instance.
     */
    private class LoadLeaveRequestsTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            populateList(result);
        }

        protected Cursor loadInBackground(Void... params) {
            Cursor aCursor = null;
            // The user id comes from preferences with "" as the default, so with no stored id the
            // query matches rows whose leaveRequestUserId is "".
            String userId = QPIApplication.getPreference("userId", "");
            // A null projection returns all columns. Rows are ordered by leaveRequestSubmitTime
            // descending, as compared by the provider.
            aCursor = getContentResolver().query(QPIPhoneProvider.LEAVE_REQUEST_URI, null,
                    "leaveRequestUserId=?", new String[] {
                        userId
                    }, "leaveRequestSubmitTime desc");
            return aCursor;
        }

        /**
         * Called from onPostExecute, so it runs on the main thread. With a null cursor the list is
         * only emptied, and the screen then shows no rows.
         */
        protected void populateList(Cursor cursor) {
            super.onPostExecute(cursor);
            // Reusing the existing list keeps the object the adapter reads from unchanged across
            // reloads.
            if (leaveRequests == null) {
                leaveRequests = new ArrayList<LeaveRequest>();
            } else if (leaveRequests.size() > 0) {
                leaveRequests.removeAll(leaveRequests);
            }
            LeaveRequest aLeaveRequest = null;
            if (cursor != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is true at once, so the
                // loop adds nothing.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    aLeaveRequest = new LeaveRequest();
                    // Column indexes are looked up by name for each row, so the read does not
                    // depend on the column order of the table.
                    aLeaveRequest.setRequestId(cursor.getString(cursor
                            .getColumnIndex("leaveRequestId")));
                    aLeaveRequest.setRequestTypeId(cursor.getString(cursor
                            .getColumnIndex("leaveRequestTypeId")));
                    aLeaveRequest.setRequestTypeName(cursor.getString(cursor
                            .getColumnIndex("leaveRequestTypeName")));
                    aLeaveRequest.setRequestStartTime(cursor.getString(cursor
                            .getColumnIndex("leaveRequestStartTime")));
                    aLeaveRequest.setRequestEndTime(cursor.getString(cursor
                            .getColumnIndex("leaveRequestEndTime")));
                    aLeaveRequest.setSync(cursor.getString(cursor
                            .getColumnIndex("leaveRequestSync")));
                    aLeaveRequest.setRequestSubmitTime(cursor.getString(cursor
                            .getColumnIndex("leaveRequestSubmitTime")));
                    aLeaveRequest.setRequestDescription(cursor.getString(cursor
                            .getColumnIndex("leaveRequestDescription")));
                    aLeaveRequest.setRequestStatus(cursor.getString(cursor
                            .getColumnIndex("leaveRequestStatus")));
                    leaveRequests.add(aLeaveRequest);
                    cursor.moveToNext();
                }
                // The cursor is closed once its values are copied into LeaveRequest objects, which
                // do not depend on it afterwards.
                cursor.close();
            }
            // Makes the ListView call getCount again and redraw from the refilled list.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each LeaveRequest to a leave_request_list_item row. getCount reports 0 while the list
     * is still null, so nothing is drawn before the first load.
     */
    private class LeaveRequestAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public LeaveRequestAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return leaveRequests != null ? leaveRequests.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row; getView and the long-press listener take
            // the LeaveRequest from the list or from the view tag instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so each field is set again below for the
            // current position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.leave_request_list_item, null);
            }
            TextView tvRequestTypeNane = (TextView) convertView
                    .findViewById(R.id.tvLeaveRequestType);
            TextView tvDescription = (TextView) convertView
                    .findViewById(R.id.tvLeaveRequestDescription);
            TextView tvStartTime = (TextView) convertView.findViewById(R.id.tvStartTime);
            TextView tvEndTime = (TextView) convertView.findViewById(R.id.tvEndTime);
            TextView tvSubmitTime = (TextView) convertView.findViewById(R.id.tvSubmitTime);
            TextView tvLeaveRequestStatus=(TextView) convertView.findViewById(R.id.tvLeaveRequestStatus);
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
            LeaveRequest lr = leaveRequests.get(position);
            tvRequestTypeNane.setText(lr.getRequestTypeName());
            tvDescription.setText(lr.getRequestDescription());
            tvStartTime.setText(lr.getRequestStartTime());
            tvEndTime.setText(lr.getRequestEndTime());
            String submitTime=lr.getRequestSubmitTime();
            // Drops the first five characters of the submit time. A value of the form yyyy-MM-dd
            // HH:mm loses its leading "yyyy-" and shows as MM-dd HH:mm; null or strings of five
            // characters or fewer are shown unchanged.
            tvSubmitTime.setText(submitTime != null && submitTime.length() > 5 ? submitTime
                    .substring(5) : submitTime);
            String sync =lr.getSync();
            String leaveRequestStatus=lr.getRequestStatus();
            // Sync "0" shows an unchecked box and clears the status text. Any other sync value
            // shows a checked box and picks the status text from leaveRequestStatus: "1" approval,
            // "2" refuse, "0" waiting, "3" cancel.
            if("0".equals(sync)){
                iv.setImageResource(R.drawable.checkbox_unchecked);
                tvLeaveRequestStatus.setText("");
            }else{
                iv.setImageResource(R.drawable.checkbox_checked_selected);
                if(leaveRequestStatus.equals("1")){
                	tvLeaveRequestStatus.setText(R.string.leaverequest_approval);
                }else if(leaveRequestStatus.equals("2")){
                	tvLeaveRequestStatus.setText(R.string.leaverequest_refuse);
                }else if(leaveRequestStatus.equals("0")){
                	tvLeaveRequestStatus.setText(R.string.leaverequest_waiting);
                }else if(leaveRequestStatus.equals("3")){
                	tvLeaveRequestStatus.setText(R.string.leaverequest_cancel);
                }
            }
            // The row object is stored as the view tag, and that is where the long-press listener
            // reads it from.
            convertView.setTag(leaveRequests.get(position));
            return convertView;
        }
    }

    /**
     * Chooses an action from the row state. Sync "0" opens the delete dialog, status "2" opens
     * resubmit, and status "0" opens revoke. Status "1" also opens revoke, unless the current time
     * is at or past both the start and the end. It returns false in every branch, so the long
     * press is not consumed.
     */
    private AdapterView.OnItemLongClickListener itemLongListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            LeaveRequest tag = (LeaveRequest) view.getTag();
            if ("0".equals(tag.getSync())) {
                showDeleteDialog(tag);
            } else if("2".equals(tag.getRequestStatus())){
                showResubmitDialog(tag);
            }else if("1".equals(tag.getRequestStatus()) || "0".equals(tag.getRequestStatus())){
                if("1".equals(tag.getRequestStatus()) ){
                    // Times are compared as strings in yyyy-MM-dd HH:mm form. For example, with
                    // the current time at 18:00 and an end of 17:00 on the same day, both
                    // compareTo calls give a value of at least 0, and the toast refuses the
                    // revoke.
                    String currentTime = AppUtils.formatMillis(new Date().getTime(),"yyyy-MM-dd HH:mm");
                    if(currentTime.compareTo(tag.getRequestStartTime())>=0&&currentTime.compareTo(tag.getRequestEndTime())>=0){
                        Toast.makeText(QPILeaveRequestListActivity.this,"您已结束休假，不可撤销",Toast.LENGTH_SHORT).show();
                        return false;
                    }else{
                        showRevokeDialog(tag);
                    }
                }else{
                    showRevokeDialog(tag);
                }

            }
            return false;
        }
    };

    /**
     * Removes an unsynced request from the local store, then reloads the list. No server call is
     * made.
     */
    private class DeleteLeaveRequestTask extends AsyncTask<Void, Void, Boolean> {
        private String leaveRequestId;

        public DeleteLeaveRequestTask(String leaveRequestId) {
            this.leaveRequestId = leaveRequestId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog before the background work starts; onDeleted closes
            // it.
            mProgressDialog = AppUtils.showProgressDialogById(QPILeaveRequestListActivity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false,
                    mProgressDialog);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleted(result);
        }

        protected Boolean deleteInBackground(Void... params) {
            String where = "leaveRequestId = ?";
            // Deletes the leave row by its id, then deletes the attachment rows whose
            // serverTaskDetailId holds that same id.
            getContentResolver().delete(QPIPhoneProvider.LEAVE_REQUEST_URI, where,
                    new String[] { leaveRequestId });
            String where2 = "serverTaskDetailId = ?";
            getContentResolver().delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, where2,
                    new String[] { leaveRequestId });
            // onDeleted does not read this value, so the success toast appears whatever the
            // provider calls returned.
            return null;
        }

        protected void onDeleted(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);
            Toast.makeText(QPILeaveRequestListActivity.this, R.string.deletion_success,
                    Toast.LENGTH_LONG).show();
            // The reload drops the deleted row from the list.
            new LoadLeaveRequestsTask().execute();
        }
    }

    /**
     * Resubmits a request locally. It sets the sync flag to "0", sets the status to "1" and stamps
     * a new submit time, with no network call in this task.
     */
    private class SubmitLeaveRequestTask extends AsyncTask<Void, Void, Boolean> {
        private String leaveRequestId;

        public SubmitLeaveRequestTask(String leaveRequestId) {
            this.leaveRequestId = leaveRequestId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(QPILeaveRequestListActivity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false,
                    mProgressDialog);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return submitInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSubmitted(result);
        }

        protected Boolean submitInBackground(Void... params) {
            String where = "leaveRequestId = ?";
            ContentValues values = new ContentValues();
            // With sync "0" the row shows as unsynced and a later long press offers delete.
            values.put("leaveRequestSync", "0");
            values.put("leaveRequestStatus", "1");
            values.put("leaveRequestSubmitTime", AppUtils.getCurrentTime());
            getContentResolver().update(QPIPhoneProvider.LEAVE_REQUEST_URI, values, where,
                    new String[] { leaveRequestId });
            return null;
        }

        protected void onSubmitted(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);
            Toast.makeText(QPILeaveRequestListActivity.this, R.string.submit_successfully,
                    Toast.LENGTH_LONG).show();
            // The reload shows the row with its new unsynced state and its new submit time.
            new LoadLeaveRequestsTask().execute();
        }
    }

    /**
     * A confirm dialog whose OK button starts DeleteLeaveRequestTask for the row's id. It cannot
     * be cancelled from outside, so only its buttons close it.
     */
    private void showDeleteDialog(final LeaveRequest leaveRequest) {
        AlertDialog.Builder builder = new AlertDialog.Builder(QPILeaveRequestListActivity.this);
        builder.setMessage(R.string.delete_leave_request);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new DeleteLeaveRequestTask(leaveRequest.getRequestId()).execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    //撤回一个请假请求
    private void showRevokeDialog(final LeaveRequest leaveRequest) {
        // Confirm dialog for revoking a request; it cannot be cancelled from outside, so only its
        // buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(QPILeaveRequestListActivity.this);
        builder.setMessage(R.string.revocation_leave_request);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A pending request ("0") is cancelled at once with an empty time, so no
                // cancelTime is sent. Any other status goes through the date picker first to
                // choose a return date.
                if("0".equals(leaveRequest.getRequestStatus())){
                    new CancelLeaveRequestTask(leaveRequest,"").execute();
                }else{
                    showDatePicker(leaveRequest);
                }

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 选择归位时间
     */
    private String showDatePicker(final LeaveRequest leaveRequest) {
        // The picker starts on today's date.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // This preference flag is written and committed before the picker is shown.
        QPIApplication.sharedPreferences.edit()
                .putBoolean("shouldShowTimeDialog", true).commit();
        AppUtils.showDatePicker(QPILeaveRequestListActivity.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Stores the picked date in the time field as yyyy-MM-dd.
                        time = formatDate(year, monthOfYear, dayOfMonth);
                        String currentTime = AppUtils.formatMillis(new Date().getTime(),"yyyy-MM-dd");
                        // Accepts the date only for status "1" when it lies between the date parts
                        // (text before the first space) of start and end, inclusive, and is
                        // strictly after today. Picking today's date fails the last test, and the
                        // toast asks for a date within the leave and later than today.
                        if("1".equals(leaveRequest.getRequestStatus())&&time.compareTo(leaveRequest.getRequestStartTime().split(" ")[0])>=0&&time.compareTo(leaveRequest.getRequestEndTime().split(" ")[0])<=0&&time.compareTo(currentTime)>0){
                            new CancelLeaveRequestTask(leaveRequest,time).execute();
                        }else{
                            showToast("请选择休假期内，且大于本日的时间");
                        }

                    }
                }, year, monthOfYear, dayOfMonth);
        // The one caller in this file, showRevokeDialog, ignores this return value.
        return time;
    }

    /**
     * DatePicker months start at 0, hence the +1, and month and day are zero-padded. formatDate(Y,
     * 0, 5) gives "Y-01-05", which keeps string comparison with other yyyy-MM-dd values in date
     * order.
     */
    private String formatDate(int year, int monthOfYear, int dayOfMonth) {
        StringBuilder sb = new StringBuilder();
        sb.append(year).append("-");
        sb.append(String.format("%02d", monthOfYear + 1)).append("-");
        sb.append(String.format("%02d", dayOfMonth));
        return sb.toString();
    }
    //撤销请假并处理返回结果
    private class CancelLeaveRequestTask extends AsyncTask<Void, Void, LeaveRequest> {
        /**
         * The request being revoked; only its id is used to build the server call.
         */
        private LeaveRequest leaveRequest;
        /**
         * The parsed server reply; its requestStatus holds the outcome code that onCancelResult
         * reads.
         */
        private LeaveRequest result;
        /**
         * Empty for a pending request, otherwise the return date checked in showDatePicker.
         */
        private String time;

        public CancelLeaveRequestTask(LeaveRequest leaveRequest,String time) {
            this.leaveRequest=leaveRequest;
            this.time=time;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(QPILeaveRequestListActivity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false,
                    mProgressDialog);
        }

        @Override
        protected LeaveRequest doInBackground(Void... params) {
            String url="";
            // Adds a cancelTime parameter only when a return date was picked; otherwise only the
            // record id is sent.
            if(time!=null&&!time.equals("")){
                 url = "http://203.0.113.10:5902/qpi/performance_TbpVacationRecord_cancelLeaveTI.do?recordId="
                        + leaveRequest.getRequestId()+"&cancelTime="+time;
            }else{
                 url = "http://203.0.113.10:5902/qpi/performance_TbpVacationRecord_cancelLeaveTI.do?recordId="
                        + leaveRequest.getRequestId();
            }
            NoticeLogger.infoWithTag("load cancel leaveRequest url:",url);
            // Any network or parse failure returns null, so onCancelResult closes the
            // progress dialog and shows the server problem message.
            InputStream is = null;
            try {
                mXMLParseTool = new XmlParseTool();
                is = XmlParseTool.openUrlStream(url, true);
                // Parses the XML reply into a LeaveRequest, whose status field carries the
                // server's outcome code.
                result = mXMLParseTool.parseRecordResult(is);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closes the stream on both the success and the failure paths.
                AppUtils.closeQuietly(is);
            }
            return result;
        }

        @Override
        protected void onPostExecute(LeaveRequest response) {
            onCancelResult(response);
        }


        /**
         * Runs on the main thread after the server call. A reply status of "1" starts a
         * LeaveSyncTask, so local rows refresh through onMessage. Statuses "0", "2" and "3" show
         * toasts saying the record id was empty, no leave record was found, or the leave cannot be
         * revoked. Any other code shows nothing, and a null reply shows the server problem
         * message.
         */
        protected void onCancelResult(LeaveRequest response) {
            super.onPostExecute(response);
            // The progress dialog opened in onPreExecute is closed before any result branch runs.
            AppUtils.dismissDialog(mProgressDialog);
            if(response!=null){
                if(response.getRequestStatus().equals("1")){
                    LeaveSyncTask syncTask=new LeaveSyncTask(QPILeaveRequestListActivity.this, QPILeaveRequestListActivity.this);
                    ThreadPools.HTTP_THREAD_POOL.execute(syncTask);
                }else if(response.getRequestStatus().equals("0")){
                    showToast("传入记录id为空");
                }else if(response.getRequestStatus().equals("2")){
                    showToast("没有查询到请假记录");
                }else if(response.getRequestStatus().equals("3")){
                    showToast("不可撤销");
                }
            }else{
                Toast.makeText(QPILeaveRequestListActivity.this, R.string.server_problem,
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * A confirm dialog whose OK button starts SubmitLeaveRequestTask for the row's id; like the
     * other dialogs, only its buttons close it.
     */
    private void showResubmitDialog(final LeaveRequest leaveRequest) {
        AlertDialog.Builder builder = new AlertDialog.Builder(QPILeaveRequestListActivity.this);
        builder.setMessage(R.string.resubmit_leave_request);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SubmitLeaveRequestTask(leaveRequest.getRequestId()).execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads only when the apply screen returns RESULT_OK for APPLY_LEAVE_REQUEST_ACTIVITY;
        // other results leave the list as it is.
        if (RESULT_OK == resultCode) {
            if (requestCode == APPLY_LEAVE_REQUEST_ACTIVITY) {
                new LoadLeaveRequestsTask().execute();
            }
        }
    }

    /*-----------------------------------------发送协议后的结果回执处理-----------------------------------------*/
    @Override
    public void onMessage(int what, String message, Object obj) {
        // Handles codes sent to this MessageListener2, such as those from LeaveSyncTask. Each case
        // shows or dismisses the shared progress dialog or the upload dialog, reloads the list, or
        // finishes the screen; codes not listed are ignored.
        switch (what) {
            case 32:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                break;
            case 33:
                AppUtils.clearProgressState(this);
                AppUtils.dismissDialog(mProgressDialog);
                break;
            // Closes the upload dialog, then falls through into case 30 for the reload, the
            // dismiss and the success toast.
            case 52:
                AppUtils.dismissDialog(mAttachmentDialog);
                // 继续执行同步成功的处理
            case 30:
                // The reload runs before the toast so the list picks up rows changed by the sync.
                new LoadLeaveRequestsTask().execute();
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.syc_successfully, Toast.LENGTH_LONG).show();
                break;
            // A failed sync still reloads, so any rows changed before the failure appear in the
            // list.
            case 31:
                AppUtils.dismissDialog(mAttachmentDialog);
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_LONG).show();
                new LoadLeaveRequestsTask().execute();
                break;
            // obj carries the upload message text, and null becomes "". If the upload dialog is
            // already showing, its counters and bar are reset to zero. Otherwise the dialog is
            // built from processdialog, with the same starting values.
            case 38: {
                String uploadAttachmentMessage = obj != null ? (String) obj : "";
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.upload_attachment, true, false, mProgressDialog);
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentMessage.setText(uploadAttachmentMessage);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                } else {
                    View processVIew = View.inflate(this, R.layout.processdialog, null);
                    mAttachmentMessage = (TextView) processVIew.findViewById(R.id.message);
                    mAttachmentProcess = (TextView) processVIew.findViewById(R.id.process);
                    mAttachmentPercentage = (TextView) processVIew.findViewById(R.id.percentage);
                    mAttachmentProcessBar = (ProgressBar) processVIew
                            .findViewById(R.id.progress_horizontal);
                    mAttachmentMessage.setText(uploadAttachmentMessage);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                    // The exit button only dismisses this dialog; nothing else happens in its
                    // handler.
                    mAttachmentDialog = new AlertDialog.Builder(this).setView(processVIew)
                            .setTitle(R.string.upload_attachment)
                            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // Not cancellable, so only the exit button or another onMessage case closes
                    // it.
                    mAttachmentDialog.setCancelable(false);
                    mAttachmentDialog.show();
                }
                break;
            }
            case 56: {
                AppUtils.dismissDialog(mAttachmentDialog);
                break;
            }
            case 57:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.upload_attachment, true, false, mProgressDialog);
                break;
            case 49:
                // Progress updates are ignored when no attachment dialog is showing. message must be
                // an integer string: "40" shows "40" and "40%" and sets the bar to 40.
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentProcess.setText("" + message);
                    mAttachmentPercentage.setText(message + "%");
                    mAttachmentProcessBar.setProgress(Integer.parseInt(message));
                }
                break;
            // Opens QPIAuthorizeCommonActivity, then ends this screen with result code 405.
            case 63:
                startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
                AppUtils.dismissDialog(mProgressDialog);
                setResult(405);
                finish();
                break;
            // Cases 53, 68, 69 and 404 all close the progress dialog, show their own toast, set
            // result code 405 and finish this screen.
            case 53:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                setResult(405);
                finish();
                break;
            case 68:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                setResult(405);
                finish();
                break;
            case 69:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG)
                        .show();
                setResult(405);
                finish();
                break;
            case 67:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.begin_authorize, true, false, mProgressDialog);
                break;
            case 70:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                break;
            case 54:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.login_in_progress, true, false, mProgressDialog);
                break;
            case 75:
                AppUtils.dismissDialog(mProgressDialog);
                AppUtils.showTimeErrorDialog(QPILeaveRequestListActivity.this);
                break;
            case 77:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.submit_leave_request, true, false, mProgressDialog);
                break;
            case 78:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.load_leave_request_type, true, false, mProgressDialog);
                break;
            case 123:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.update_leave_request, true, false, mProgressDialog);
                break;
            case 404:{
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                setResult(405);
                finish();
                break;
            }
            default:
                break;

        }
    }

    @Override
    public void onClick(View v) {
        // mBtnRight is the only view that registers this listener; it opens the apply screen and
        // waits for its result.
        if(v == mBtnRight) {
            Intent intent = new Intent(QPILeaveRequestListActivity.this, QPILeaveRequestActivity.class);
            startActivityForResult(intent, APPLY_LEAVE_REQUEST_ACTIVITY);
        }
    }

}
