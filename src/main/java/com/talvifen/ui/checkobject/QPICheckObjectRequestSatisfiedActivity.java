/*
 * Records the result of checking one task at one or more patrol locations, either as a satisfied
 * result or as a corrective one that also needs an opinion. onCreate reads the user from
 * preferences and the task and location ids from the intent, then configures the form for the
 * chosen type and fills the location field through the CheckPointNameTask callback. Media returned
 * from other screens comes back through onActivityResult, where AttachmentLoadTask adds file paths
 * to the shared attachments list and adds a tappable view for each file. Submitting checks the
 * fields, then SubmitTask inserts or updates a task-detail row and merges the location ids into
 * the task row through the content provider.
 */
package com.talvifen.ui.checkobject;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.LocationNameTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QPICheckObjectRequestSatisfiedActivity extends BaseActivity implements
        CheckPointNameTask.OnCheckPointLoadedListener {

    /**
     * Callers pass one of these two values under the type extra. The UI treats any value other
     * than ACTIVITY_TYPE_SATISFIED as corrective, but SubmitTask sets a status only for an exact
     * match with one of the two.
     */
    public static final int ACTIVITY_TYPE_CORRECTIVE = 659;
    public static final int ACTIVITY_TYPE_SATISFIED = 660;

    private EditText etRecord = null;
    private EditText etLocation = null;
    private EditText etConclusion = null;
    private EditText etQpiCorrectiveSuggestion = null;
    private View conclusionLayout = null;

    private Button btnSampleValidation = null;
    private Button btnSpotValidation = null;
    private Button btnInterviewValidation = null;

    private View attachmentLayoutParent = null;
    private LinearLayout attachmentLayout = null;
    /**
     * Paths of attached media files. It stays null until the first attachment is loaded, and
     * SubmitTask reads only whether it is non-empty to set the "attachments" flag.
     */
    private ArrayList<String> attachments = null;

    /**
     * One dialog is shared by both tasks and the attachment click listener, and each one passes
     * the current dialog back into AppUtils.showProgressDialogById.
     */
    private ProgressDialog mProgressDialog = null;
    private String mUserAccount = null;
    private String mUserId = null;
    private String mUserName = null;

    /**
     * Comma-separated location ids from the intent. SubmitTask stores them wrapped in commas and
     * merges them into the task row.
     */
    private String devicePatrAddrIds = null;
    /**
     * When tempTaskDetalId is non-empty, SubmitTask updates the detail row with that server id
     * instead of inserting a new one.
     */
    private String taskId = null, tempTaskDetalId = null;
    private int type = QPICheckObjectRequestSatisfiedActivity.ACTIVITY_TYPE_SATISFIED;

    private View opinionLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_task_record);
        // Missing preferences fall back to the empty string, so the account used in the provider
        // queries can be empty rather than null.
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        mUserName = QPIApplication.getPreference("userName", "");
        mUserId = QPIApplication.getPreference("userId", "");
        Intent intent = getIntent();
        if (null != intent) {
            // If the extra is absent, the type defaults to satisfied.
            type = intent.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", ACTIVITY_TYPE_SATISFIED);
            taskId = intent.getStringExtra("QPI TASK ID EXTRA NAME");
            devicePatrAddrIds = intent.getStringExtra("QPI_LOCATION_IDS");
        }
        // Both the task id and the location ids are needed to build the rows. Without them the
        // screen reports an error and closes with RESULT_CANCELED.
        if (AppUtils.isEmpty(taskId) || AppUtils.isEmpty(devicePatrAddrIds)) {
            Toast.makeText(QPICheckObjectRequestSatisfiedActivity.this, R.string.error_happen, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        LocationNameTask.OnLocationNameLoadedListener listener = new LocationNameTask.OnLocationNameLoadedListener() {
            @Override
            public void onLocationNameLoaded(String displayName, String fullName) {
                etLocation.setText(fullName);
            }
        };
        initViews();
        // Every "@06" substring is removed from the ids before the lookup. The result arrives in
        // onCheckPointLoaded.
        if (!AppUtils.isEmpty(devicePatrAddrIds)) {
            new CheckPointNameTask(this, devicePatrAddrIds.replace("@06", ""), this).execute();
        }
    }

    @Override
    public void onCheckPointLoaded(String devicePatrolAdress, String devicePatrolAddrName, String devicePatrolAddrNo) {
        if (null != devicePatrolAddrNo) {
            String location = etLocation.getText().toString();
            if (!AppUtils.isEmpty(location)) {
                location += ("," + devicePatrolAddrNo);
            } else {
                location = devicePatrolAddrNo;
            }
            etLocation.setText(location);
        }
    }

    /**
     * initViews must run after setContentView and after type is read, because it uses type to
     * choose the title and to decide which inputs appear.
     */
    private void initViews() {
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.submit);
        findViewById(R.id.btnQrcode).setVisibility(View.GONE);
        findViewById(R.id.btnQrcodeLocation).setVisibility(View.GONE);
        findViewById(R.id.locationLayout).setVisibility(View.VISIBLE);
        etRecord = (EditText) findViewById(R.id.etRecord);
        etLocation = (EditText) findViewById(R.id.etLocation);
        etConclusion = (EditText) findViewById(R.id.etConclusion);
        etQpiCorrectiveSuggestion = (EditText) findViewById(R.id.etCorrectiveSuggestion);
        opinionLayout = findViewById(R.id.ll_correctiveLayout);
        attachmentLayoutParent = findViewById(R.id.attachmentParent);
        attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);

        btnSampleValidation = (Button) findViewById(R.id.btnSampleValidation);
        btnSpotValidation = (Button) findViewById(R.id.btnSpotValidation);
        btnInterviewValidation = (Button) findViewById(R.id.btnInterviewValidation);

        conclusionLayout = (LinearLayout) findViewById(R.id.conclusionLayout);
        conclusionLayout.setVisibility(View.VISIBLE);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // For a satisfied result, the conclusion is fixed to the request_satisfied text and cannot
        // be edited, and the opinion section is hidden. Because of this, the opinion check in
        // onBtnRightClicked is skipped for this type.
        if (QPICheckObjectRequestSatisfiedActivity.ACTIVITY_TYPE_SATISFIED == type) {
            tvTitle.setText(R.string.request_satisfied);
            etConclusion.setText(R.string.request_satisfied);
            etConclusion.setEnabled(false);
            etConclusion.setFocusable(false);
            opinionLayout.setVisibility(View.GONE);
        } else {
            tvTitle.setText(R.string.corrective);
            conclusionLayout.setVisibility(View.VISIBLE);
            opinionLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onBtnBackClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks the inputs in this order: record, then conclusion, then the opinion (only while its
     * section is visible), then at least one validation type. The first empty one shows the same
     * field_required toast and stops the submit.
     */
    public void onBtnRightClicked(View view) {
        String record = etRecord.getText().toString();
        if (AppUtils.isEmpty(record)) {
            Toast.makeText(QPICheckObjectRequestSatisfiedActivity.this, R.string.field_required, Toast.LENGTH_LONG).show();
        } else {
            String conclusion = etConclusion.getText().toString();
            if (AppUtils.isEmpty(conclusion)) {
                Toast.makeText(QPICheckObjectRequestSatisfiedActivity.this, R.string.field_required, Toast.LENGTH_LONG).show();
            } else {
                String opinion = etQpiCorrectiveSuggestion.getText().toString();
                if (opinionLayout.getVisibility() == View.VISIBLE && AppUtils.isEmpty(opinion)) {
                    Toast.makeText(QPICheckObjectRequestSatisfiedActivity.this, R.string.field_required, Toast.LENGTH_LONG).show();
                } else {
                    String currentValidationType = getValidationTypes();
                    if (AppUtils.isEmpty(currentValidationType)) {
                        Toast.makeText(QPICheckObjectRequestSatisfiedActivity.this, R.string.field_required, Toast.LENGTH_LONG).show();
                    } else {
                        new SubmitTask(conclusion, record, opinion, currentValidationType).execute();
                    }
                }
            }
        }
    }

    /**
     * Each validation button toggles its selected state, and getValidationTypes reads that state
     * when the form is submitted.
     */
    public void onBtnSampleValidationClicked(View view) {
        if (btnSampleValidation.isSelected()) {
            btnSampleValidation.setSelected(false);
        } else {
            btnSampleValidation.setSelected(true);
        }
    }

    public void onBtnSpotValidationClicked(View view) {
        if (btnSpotValidation.isSelected()) {
            btnSpotValidation.setSelected(false);
        } else {
            btnSpotValidation.setSelected(true);
        }
    }

    public void onBtnInterviewValidationClicked(View view) {
        if (btnInterviewValidation.isSelected()) {
            btnInterviewValidation.setSelected(false);
        } else {
            btnInterviewValidation.setSelected(true);
        }
    }

    /**
     * Builds a comma-joined list of the selected validation labels, each padded with a space on
     * both sides. For example, selecting sample and interview gives " sample , interview " using
     * the localized strings. If nothing is selected, it returns "", and the submit then stops.
     */
    private String getValidationTypes() {
        String type = "";
        if (null != btnSampleValidation && btnSampleValidation.isSelected()) {
            type += (" " + AppUtils.getResString(this, R.string.sample_validation) + " ");
        }
        if (null != btnSpotValidation && btnSpotValidation.isSelected()) {
            if (!AppUtils.isEmpty(type)) {
                type += ",";
            }
            type += (" " + AppUtils.getResString(this, R.string.spot_validation) + " ");
        }
        if (null != btnInterviewValidation && btnInterviewValidation.isSelected()) {
            if (!AppUtils.isEmpty(type)) {
                type += ",";
            }
            type += (" " + AppUtils.getResString(this, R.string.interview_validation) + " ");
        }
        return type;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results from the photo (274), capture (275) and recording (277) requests
        // are handled. Any other result is ignored.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 274:
                case 275:
                case 277:
                    new AttachmentLoadTask(requestCode, intent).execute(new Void[]{});
                    break;
            }
        }
    }

    /**
     * Writes the form to the local provider off the UI thread. It builds one ContentValues for the
     * task-detail row, inserts or updates it, and then records this location in the parent task
     * row.
     */
    private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
        private String conclusion = null;
        private String record = null;
        private String currentValidationType = null;
        private String opinion = null;

        public SubmitTask(String conclusion, String record, String opinion, String currentValidationType) {
            this.conclusion = conclusion;
            this.record = record;
            this.opinion = opinion;
            this.currentValidationType = currentValidationType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(QPICheckObjectRequestSatisfiedActivity.this, -1, -1, false, false, mProgressDialog);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Ids are wrapped in commas so that a contains() check only matches whole entries
            String operDeviceAddrIds = "";
            // If there are no ids, operDeviceAddrIds stays "". The task-row merge below only runs
            // when ids are present, so it never uses that empty value.
            if (!AppUtils.isEmpty(devicePatrAddrIds)) {
                operDeviceAddrIds = "," + devicePatrAddrIds + ",";
            }
            Boolean isSuccess = false;
            try {
                // The same timestamp is written to both the new detail row and the task row, so
                // the two match.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String submitTime = dateFormat.format(new Date(System.currentTimeMillis()));
                ContentValues contentValues = new ContentValues();
                contentValues.put("conclusion", conclusion);
                contentValues.put("userAccount", mUserAccount);
                contentValues.put("record", record);
                contentValues.put("checkType", currentValidationType);
                contentValues.put("checkerName", mUserName);
                // The row is stored with sync "0" and detailCloseStatus "0", so it is marked as
                // not yet synced and not closed.
                contentValues.put("sync", "0");
                contentValues.put("opinion", opinion);
                // Satisfied is stored as status "3" and corrective as status "2". Any other type
                // leaves status unset.
                if (QPICheckObjectRequestSatisfiedActivity.ACTIVITY_TYPE_SATISFIED == type) {
                    //满意
                    contentValues.put("status", String.valueOf(3));
                } else if (QPICheckObjectRequestSatisfiedActivity.ACTIVITY_TYPE_CORRECTIVE == type) {
                    //修正
                    contentValues.put("status", String.valueOf(2));
                }
                contentValues.put("checkerAccount", mUserAccount);
                contentValues.put("devicePatrAddrIds", operDeviceAddrIds);
                contentValues.put("detailCloseStatus", "0");
                ContentResolver resolver = getContentResolver();
                // The update branch sets the attachments flag only when there are attachments, so
                // an existing "1" is never reset to "0". The insert branch always writes the flag.
                if (!AppUtils.isEmpty(tempTaskDetalId)) {
                    String whereClause = "serverTaskDetailId = ? ";
                    if (null != attachments && attachments.size() > 0) {
                        contentValues.put("attachments", "1");
                    }
                    resolver.update(QPIPhoneProvider.TASK_DETAIL_URI, contentValues, whereClause,
                            new String[]{tempTaskDetalId});
                } else {
                    contentValues.put("serverTaskId", taskId);
                    // A new detail row gets a freshly generated id, the submit time, the current
                    // coordinates ("" if no application instance exists) and taskDetailIsFirst
                    // "1".
                    contentValues.put("serverTaskDetailId", AppUtils.generateUuid());
                    contentValues.put("submitTime", submitTime);
                    if (null != attachments && attachments.size() > 0) {
                        contentValues.put("attachments", "1");
                    } else {
                        contentValues.put("attachments", "0");
                    }
                    String longitude = "";
                    String latitude = "";
                    QPIApplication app = QPIApplication.getInstance();
                    if (null != app) {
                        longitude = app.getLongitude();
                        latitude = app.getLatitude();
                    }
                    contentValues.put("latitude", latitude);
                    contentValues.put("longitude", longitude);
                    contentValues.put("taskDetailIsFirst", "1");
                    resolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, contentValues);
                }
                if (!AppUtils.isEmpty(devicePatrAddrIds)) {
                    // Only the first task row that matches this task and account is read and
                    // rewritten.
                    Cursor cursor = resolver.query(QPIPhoneProvider.TASK_URI, new String[]{"taskDevicePatrAddrIds", "serverTaskId"},
                            "serverTaskId=? AND originaluserAccount=?", new String[]{taskId, mUserAccount}, null);
                    if (null != cursor) {
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            String taskDevicePatrAddrIds = cursor.getString(cursor.getColumnIndex("taskDevicePatrAddrIds"));
                            if (!AppUtils.isEmpty(taskDevicePatrAddrIds)) {
                                // The stored list is first wrapped in commas so that it can be
                                // compared whole with operDeviceAddrIds. For example, stored "a,b"
                                // with new ids "c" becomes ",a,b," and then ",a,b,c,". With new
                                // ids "b", ",b," is already present, so only the wrapping changes.
                                if (!taskDevicePatrAddrIds.startsWith(",")) {
                                    taskDevicePatrAddrIds = "," + taskDevicePatrAddrIds;
                                }
                                if (!taskDevicePatrAddrIds.endsWith(",")) {
                                    taskDevicePatrAddrIds = taskDevicePatrAddrIds + ",";
                                }
                                if (!taskDevicePatrAddrIds.contains(operDeviceAddrIds)) {
                                    taskDevicePatrAddrIds += (devicePatrAddrIds + ",");
                                }
                            } else {
                                // When the task has no ids yet, it takes this submission's wrapped
                                // ids, for example ",c,".
                                taskDevicePatrAddrIds = operDeviceAddrIds;
                            }
                            ContentValues values = new ContentValues();
                            values.put("taskDevicePatrAddrIds", taskDevicePatrAddrIds);
                            values.put("submitTime", submitTime);
                            resolver.update(QPIPhoneProvider.TASK_URI, values, "serverTaskId=? AND originaluserAccount=?",
                                    new String[]{taskId, mUserAccount});
                        }
                        cursor.close();
                    }
                }
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);
            // On success the screen closes with RESULT_OK. On failure it stays open and keeps the
            // entered data.
            if (result) {
                Toast.makeText(QPICheckObjectRequestSatisfiedActivity.this, R.string.submit_successfully, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(QPICheckObjectRequestSatisfiedActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns media returned from another activity into file paths in attachments on a background
     * thread, then adds one clickable view per file on the UI thread.
     */
    private class AttachmentLoadTask extends AsyncTask<Void, Void, Void> {
        private int requestCode = -1;
        private Intent data = null;
        private ArrayList<File> mediaFiles = null;
        private LayoutInflater inflater = null;

        public AttachmentLoadTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
            inflater = getLayoutInflater();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(QPICheckObjectRequestSatisfiedActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mediaFiles = new ArrayList<>();
            if (null != data) {
                // The "fileType" extra in the returned intent replaces the request code, and that
                // value decides both how files are read here and which layout is used in
                // onPostExecute. If the extra is missing, the value is 0 and no files are added.
                requestCode = data.getIntExtra("fileType", 0);
            }
            switch (requestCode) {
                case 274:
                    // A photo result can hold several paths. Each one goes through
                    // AppUtils.lockMediaFile, and the returned File is what gets stored.
                    ArrayList<String> files = data
                            .getStringArrayListExtra("PHOTOS_KEY");
                    if (null != files && files.size() > 0) {
                        for (String file : files) {
                            File mediaFile = AppUtils.lockMediaFile(file);
                            mediaFiles.add(mediaFile);
                        }
                    }
                    break;
                case 275:
                    // Capture and recording results give one file each, taken from the intent by
                    // AppUtils.
                    File mediaFile = AppUtils.lockCapturedMedia(data);
                    mediaFiles.add(mediaFile);
                    break;
                case 277:
                    mediaFile = AppUtils.lockRecordedMedia(data);
                    mediaFiles.add(mediaFile);
                    break;
            }
            // The shared list is created on first use and only ever grows. Nothing in this class
            // removes paths from it.
            if (null != mediaFiles && mediaFiles.size() > 0) {
                if (null == attachments) {
                    attachments = new ArrayList<>();
                }
                for (File file : mediaFiles) {
                    attachments.add(file.getPath());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);
            if (null == inflater) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            if (null != mediaFiles && mediaFiles.size() > 0) {
                // The first time files arrive, the attachment area is shown and tagged with 0.
                if (View.VISIBLE != attachmentLayoutParent.getVisibility()) {
                    attachmentLayoutParent.setVisibility(View.VISIBLE);
                    attachmentLayoutParent.setTag(Integer.valueOf(0));
                }
                View view = null;
                for (File file : mediaFiles) {
                    MediaAttachment attachMent = new MediaAttachment();
                    switch (requestCode) {
                        case 274:
                            // Photo paths containing "self_modified_" use the modified-image
                            // layout.
                            if (file.getPath().contains("self_modified_")) {
                                view = inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
                            } else {
                                view = inflater.inflate(R.layout.image_attach_button, null);
                            }
                            // The media type follows the request: photo 274 gives type 272,
                            // capture 275 gives type 273, and recording 277 gives type 274.
                            attachMent.type = 272;
                            break;
                        case 275:
                            view = inflater.inflate(R.layout.video_attach_button, null);
                            attachMent.type = 273;
                            break;
                        case 277:
                            view = inflater.inflate(R.layout.audio_attach_button, null);
                            attachMent.type = 274;
                            break;
                    }
                    // Each view carries its MediaAttachment as its tag, which the shared click
                    // listener reads. view is reset after each add, so a file whose request code
                    // matched no case adds nothing.
                    if (null != view && null != file) {
                        attachMent.mediaFile = file;
                        view.setTag(attachMent);
                        view.setClickable(true);
                        view.setOnClickListener(listener);
                        attachmentLayout.addView(view);
                        view = null;
                    }
                }
            }
            // References are dropped once the views are built.
            mediaFiles = null;
            data = null;
            inflater = null;
        }
    }

    /**
     * Opens a tapped attachment using the MediaAttachment stored in the view's tag. A pathType
     * other than 277 decrypts and opens the local file, while 277 downloads the file by fileId and
     * closes the progress dialog when the download completes.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaAttachment mediaAttachment = (MediaAttachment) v.getTag();
            if (null != mediaAttachment) {
                if (mediaAttachment.pathType != 277) {
                    String path = mediaAttachment.mediaFile.getPath();
                    mProgressDialog = AppUtils.showProgressDialogById(QPICheckObjectRequestSatisfiedActivity.this,
                            -1, R.string.please_wait_for_a_sec, true, false,
                            mProgressDialog);
                    AppUtils.decryptAndOpenFile(path,
                            QPICheckObjectRequestSatisfiedActivity.this, mProgressDialog);
                } else if (mediaAttachment.pathType == 277) {
                    mProgressDialog = AppUtils.showProgressDialogById(QPICheckObjectRequestSatisfiedActivity.this,
                            -1, R.string.download_in_progress, true, false,
                            mProgressDialog);
                    DownloadListener listener = new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            mProgressDialog.dismiss();
                        }
                    };
                    DownloadTask downloadTask = new DownloadTask(QPICheckObjectRequestSatisfiedActivity.this);
                    downloadTask.setListener(listener);
                    downloadTask.execute(mediaAttachment.fileId);
                }
            }
        }
    };
}
