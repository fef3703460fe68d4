/*
 * Collects a problem report from the user and sends it to a remote feedback service. The user
 * picks a system and then a function on two child screens, fills in a description, name and phone,
 * and can attach photos from the camera screen or the gallery. A background task adds those photos
 * to mAttachments, and the grid shows them through mAttachmentsDataHolder. Submitting checks the
 * fields on the main thread. FeedbackSubmitTask then records device and app version info, zips and
 * uploads the app database, uploads each attachment and finally posts the feedback form, all tied
 * together by one generated rectId. The returned code decides whether the screen closes with
 * RESULT_OK or stays open with a failure toast.
 */
package com.talvifen.ui.quetion.feedback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.data.entity.AttachmentFile;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.FileUploader;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Screen that validates the feedback form, manages picked attachments and runs the submission
 * chain; it is its own click listener so the submit button can be routed through onClick.
 */
public class QuestionSubmitActivity extends PNBaseActivity implements View.OnClickListener {

    /**
     * Request code for the camera screen; onActivityResult starts AttachmentUploadTask for it,
     * while the gallery uses the literal 281 instead.
     */
    private static final int REQUEST_QPI_ATTACHMENT = 2336;
    /**
     * Request code for the function chooser; its result sets mTvFunction, mFunctionId and
     * mOverView.
     */
    private final int REQ_FUNCTION = 0x100;
    /**
     * Request code for the system chooser; its result sets mTvModule and mSystemId and may clear
     * the chosen function.
     */
    private final int REQ_MODULE = 0x101;
    private EditText mEtDesc, mEtName, mEtPhone;
    private TextView mTvModule, mTvFunction, mTvTitle;
    private String mUserId, mUserIds, mUserName;
    private Button mBtnTextRight, mBtnTimeout;
    private ProgressDialog mProgressDialog;
    private boolean mIsTimeout = false;
    private String mFeedbackType;
    /**
     * Both start as empty strings rather than null, so mSystemId.equals(...) in onActivityResult
     * works before any system has been chosen, and an unchosen function is posted as an empty
     * string.
     */
    private String mFunctionId = "", mSystemId = "";
    /**
     * Built as "Android-" + system name + "-" + function name each time either chooser returns,
     * and posted as taskSituation.
     */
    private String mOverView;
    private GridView gvRecordAttachment;
    private AttachmentFileAdapter mAttachmentAdapter;
    /**
     * Grid entry that acts as the add button; it stays the last element of mAttachmentsDataHolder,
     * because new attachments are inserted in front of it.
     */
    private MediaAttachment btnAddAttachmentHolder;
    /**
     * Grid data: every picked attachment plus the add entry. This list is for display only, while
     * mAttachments holds what is uploaded, and AttachmentUploadTask appends to both.
     */
    private ArrayList<MediaAttachment> mAttachmentsDataHolder;
    /**
     * Files sent by uploadAttachments, each with its own generated fileId, local path, name and
     * modification time.
     */
    private ArrayList<AttachmentFile> mAttachments;
    private int mCurrentSortNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_submit);
        // Read once, then posted unchanged in the feedback form.
        mFeedbackType = getIntent().getStringExtra("feedbackType");
        showLoading();
    }

    /**
     * Despite the name, this shows no loading indicator; it binds the title and the submit button,
     * builds the attachment grid seeded with the add entry, binds the form fields and prefills the
     * user's name and phone.
     */
    private void showLoading() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        mTvTitle.setText(getString(R.string.question_feedback));
        mAttachments = new ArrayList<AttachmentFile>();
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);
        mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
        mBtnTextRight.setVisibility(View.VISIBLE);
        mBtnTextRight.setText(R.string.submit);
        mBtnTextRight.setOnClickListener(this);
        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
        btnAddAttachmentHolder = new MediaAttachment();
        // The grid click listener treats pathType 289 as the add entry that opens the photo source
        // chooser.
        btnAddAttachmentHolder.type = 288;
        btnAddAttachmentHolder.pathType = 289;
        // Seeded as the only element so the add entry starts at index 0 and every later insert
        // goes before it.
        mAttachmentsDataHolder.add(btnAddAttachmentHolder);
        mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, this);
        gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
        gvRecordAttachment.setAdapter(mAttachmentAdapter);
        gvRecordAttachment.setOnItemClickListener(gvListener);

        mEtDesc = (EditText) findViewById(R.id.etDesc);
        mEtName = (EditText) findViewById(R.id.etName);
        mEtPhone = (EditText) findViewById(R.id.etPhone);
        mTvFunction = (TextView) findViewById(R.id.tvFunction);
        mTvModule = (TextView) findViewById(R.id.tvModule);

        loadUserInfo();
    }

    /**
     * Looks up the user row whose userId equals the stored "userId" preference, defaulting to ""
     * when unset, and copies userAccount and conPhone from the first row into the editable name
     * and phone fields. With no matching row, both fields stay as the layout left them.
     */
    private void loadUserInfo() {
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.USERS_URI, null, "userId=?",
                new String[]{QPIApplication.getPreference("userId", "")}, null);
        if (cursor != null && cursor.moveToFirst()) {
            String userName = cursor.getString(cursor.getColumnIndex("userAccount"));
            String userPhone = cursor.getString(cursor.getColumnIndex("conPhone"));
            mEtName.setText(userName);
            mEtPhone.setText(userPhone);
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    /**
     * The function chooser opens only after a system has been picked, because it is given
     * mSystemId to list functions for; the system chooser has no precondition.
     */
    public void onLayoutClicked(View v) {
        if (v.getId() == R.id.functionLayout) {
            if (AppUtils.isEmpty(mTvModule.getText().toString().trim())) {
                Toast.makeText(QuestionSubmitActivity.this, "请先选择系统", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(QuestionSubmitActivity.this, FunctionActivity.class);
                intent.putExtra("systemId", mSystemId);
                startActivityForResult(intent, REQ_FUNCTION);
            }
        } else if (v.getId() == R.id.moduleLayout) {
            Intent intent = new Intent(QuestionSubmitActivity.this, ModuleActivity.class);
            startActivityForResult(intent, REQ_MODULE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Fields are checked in a fixed order: description, system, function, name, phone. Only
        // the first empty one is reported, and nothing is sent until all pass.
        if (v == mBtnTextRight) {
            if (AppUtils.isEmpty(mEtDesc.getText().toString().trim())) {
                Toast.makeText(this, "描述不能为空", Toast.LENGTH_LONG).show();
            } else if (AppUtils.isEmpty(mTvModule.getText().toString().trim())) {
                Toast.makeText(this, "系统不能为空", Toast.LENGTH_LONG).show();
            } else if (AppUtils.isEmpty(mTvFunction.getText().toString().trim())) {
                Toast.makeText(this, "功能不能为空", Toast.LENGTH_LONG).show();
            } else if (AppUtils.isEmpty(mEtName.getText().toString().trim())) {
                Toast.makeText(this, "姓名不能为空", Toast.LENGTH_LONG).show();
            } else if (AppUtils.isEmpty(mEtPhone.getText().toString().trim())) {
                Toast.makeText(this, "联系电话不能为空", Toast.LENGTH_LONG).show();
            } else {
                // Disabling the button blocks a second submission while one is running;
                // onFeedbackResult turns it back on whatever the outcome.
                mBtnTextRight.setEnabled(false);
                mProgressDialog = ProgressDialog.show(QuestionSubmitActivity.this, "", "正在提交");
                submitFeedback();
            }
        }
    }

    private void submitFeedback() {
        FeedbackSubmitTask feedbackSumbitTask = new FeedbackSubmitTask();
        feedbackSumbitTask.execute();
    }

    /**
     * doInBackground runs the whole upload chain off the main thread, and onPostExecute hands its
     * integer result to onFeedbackResult on the main thread.
     */
    private class FeedbackSubmitTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return uploadFeedback(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFeedbackResult(result);
        }

        protected Integer uploadFeedback(Void... params) {
            // Stays -1 if anything throws before the server reply is parsed, and onFeedbackResult
            // treats any value other than 1 as failure.
            int result = -1;
            String  url;
            try {
                XmlParseTool xmlParseTool = new XmlParseTool();
                url = "http://203.0.113.10:5903/ProjectManager/rest/questionFeedbackInfo/saveTbqQuestionFeedback";
                // One UUID per submission; it is sent as rectId with the database zip record,
                // every attachment record and the feedback record itself, so the server can link
                // them.
                String rectId = AppUtils.generateUuid();
                // Order of steps: device row first, then the database backup, then the
                // attachments, then the feedback form.
                saveVersionInfo();
                /*
                 * 备份数据库并且上传
                 */
                backupAndUploadDatabase(rectId);
                /*
                 * 上传附件
                 */
                uploadAttachments(rectId);
                // Form fields for the feedback record; belongProject and programModuleName are
                // fixed values, and the rest come from the screen's fields and choices.
                Map<String, String> map = new HashMap<String, String>();
                map.put("rectId", rectId);
                map.put("belongProject", "362");
                map.put("feedbackType", mFeedbackType);
                map.put("feedbackDesc", mEtDesc.getText().toString().trim());

                map.put("functionCategoryId", mFunctionId);
                map.put("feedbackName", mEtName.getText().toString().trim());
                map.put("feedbackPhone", mEtPhone.getText().toString().trim());
                map.put("programModuleName", "Android");
                map.put("taskSituation", mOverView);
                NoticeLogger.info("url:" + url + "?rectId=" + map.get("rectId") + "&belongProject=" + map.get("belongProject") + "&feedbackDesc=" + map.get("feedbackDesc")
                        + "&functionCategoryId=" + map.get("functionCategoryId") + "&feedbackName=" + map.get("feedbackName") + "&feedbackPhone=" + map.get("feedbackPhone") + "&programModuleName="
                        + map.get("programModuleName") + "&taskSituation=" + map.get("taskSituation"));
                // The server reply is parsed into a result code; only 1 counts as success in
                // onFeedbackResult.
                java.io.InputStream httpPostResult = AppUtils.httpPost(url, map);
                result = xmlParseTool.parseResultCode2(httpPostResult);
                NoticeLogger.info("result:" + result);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread: it re-enables submit and dismisses the dialog, then a result of
         * 1 closes the screen with RESULT_OK; any other result leaves the form as filled so the
         * user can retry.
         */
        protected void onFeedbackResult(Integer result) {
            mBtnTextRight.setEnabled(true);
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            if (result.intValue() == 1) {
                setResult(RESULT_OK);
                finish();
                Toast.makeText(QuestionSubmitActivity.this, "提交成功", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(QuestionSubmitActivity.this, "提交失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 保存版本信息
     */
    private void saveVersionInfo() {
        // Deletes with no selection before inserting, so the device model, SDK, release and app
        // version name replace the earlier rows, provided the provider treats a null selection as
        // all rows.
        ContentResolver cr = getContentResolver();
        cr.delete(QPIPhoneProvider.VERSION_INFO_OF_FEEDBACK_TABLE_URI, null, null);
        ContentValues values = new ContentValues();
        values.put("model", Build.MODEL);
        values.put("version_sdk", Build.VERSION.SDK);
        values.put("version_release", Build.VERSION.RELEASE);
        values.put("app_version_name", getAppVersionName(this));
        cr.insert(QPIPhoneProvider.VERSION_INFO_OF_FEEDBACK_TABLE_URI, values);
    }

    /**
     * Returns the installed versionName, or "" when it is empty or the package lookup throws.
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 上传附件
     *
     * @param rectId
     */
    private void uploadAttachments(String rectId) {
        // For each attachment, the file is uploaded under its own fileId, then a metadata record
        // with fileType "1" links that fileId to rectId. A failed file upload throws and stops the
        // loop, leaving earlier files on the server. A failed metadata post is only logged, and
        // the loop goes on.
        String photoUrl;
        for (int i = 0; i < mAttachments.size(); i++) {
            AttachmentFile file = mAttachments.get(i);
            FileUploader fileUploader = new FileUploader(QuestionSubmitActivity.this, null);
            Bundle param = new Bundle();
            boolean uploadFileResult = fileUploader.uploadFile(file.getFileId(), file.getLocalPath(), file.getFileName(), param, true, 2);
            NoticeLogger.info("上传附件uploadFileResult：" + uploadFileResult + "--fileId:" + file.getFileId() + "--localPath:" + file.getLocalPath());
            if (!uploadFileResult) {
                throw new IllegalStateException("attachment upload failed, fileId:" + file.getFileId());
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("fileId", file.getFileId());
            map.put("fileType", "1");
            map.put("rectId", rectId);
            map.put("fileStatu", "0");
            // The record's createTime is the local file's modification time, set in
            // processMediaFiles, not the upload time.
            map.put("createTime", AppUtils.formatMillis(file.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            map.put("doModified", "0");
            photoUrl = "http://203.0.113.10:5903/ProjectManager/rest/questionFeedbackInfo/uploadTbqQuestionFeedbackFiles";
            NoticeLogger.info("photoUrl:" + photoUrl + "?fileType=" + map.get("fileType") + "&rectId=" + map.get("rectId") + "&fileId=" + map.get("fileId") + "&fileStatu=" + map.get("fileStatu")
                    + "&createTime=" + map.get("createTime") + "&doModified=" + map.get("doModified"));
            XmlParseTool xmlParseTool = new XmlParseTool();
            try {
                int uploadAttcmentInfoResult = xmlParseTool.parseResultCode2(AppUtils.httpPost(photoUrl, map));
                NoticeLogger.info("上传附件信息result:" + uploadAttcmentInfoResult + "--fileId:" + file.getFileId() + "--localPath:" + file.getLocalPath());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 备份数据库
     *
     * @return true 备份成功，false备份失败
     */

    private boolean backupAndUploadDatabase(String rectId) {
        // Writes the app database qpiDB.db into an AES-256 encrypted zip under FILE_DIR, uploads
        // it under a new unique id and posts a record with fileType "4" for rectId. Returns false
        // when the package name is unavailable, the database file is missing or anything throws.
        // Returns true once the record is posted, even if the file upload reported failure.
        ZipFile zipFile = null;
        String requestUrl;
        String dir = AppConstants.FILE_DIR;
        File fileDir = new File(dir);
        if (!fileDir.isDirectory()) {
            fileDir.mkdirs();
        }
        // The name holds an eight-digit month-day-hour-minute stamp, giving names of the form
        // data_MMddHHmm_1.0.zip.
        String format = "MMddHHmm";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        String currentDate = sdf.format(new Date());
        String zipFileName = "data_" + currentDate + "_1.0.zip";
        String filePath = dir + "/" + zipFileName;
        try {
            String packageName = null;
            try {
                PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                packageName = packInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (AppUtils.isEmpty(packageName)) {
                return false;
            }
            File file = new File(filePath);
            String dbPath = "/data/data/" + packageName + "/databases/qpiDB.db";
            File dbFile = new File(dbPath);
            // A submission within the same minute reuses the name; deleting first keeps the older
            // archive's entry out of the new zip.
            if (file.exists()) {
                file.delete();
            }
            if (dbFile.exists()) {
                zipFile = new ZipFile(file);
                zipFile.setFileNameCharset("UTF-8");
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // The entry is deflated at normal level and encrypted with AES at 256-bit
                // strength.
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                zipFile.addFile(dbFile, parameters);
                FileUploader fileUploader = new FileUploader(QuestionSubmitActivity.this, null);
                String fileId = AppUtils.generateUniqueId();
                // The upload result is only logged; the record below is posted either way.
                boolean uploadFileResult = fileUploader.uploadFile(fileId, filePath, zipFileName, new Bundle(), true, 2);
                NoticeLogger.info("上传数据库文件---uploadFileResult：" + uploadFileResult);
                String createTime = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                Map<String, String> map = new HashMap<String, String>();
                map.put("fileId", fileId);
                map.put("fileType", "4");
                map.put("rectId", rectId);
                map.put("fileStatu", "0");
                map.put("createTime", createTime);
                map.put("doModified", "0");
                requestUrl = "http://203.0.113.10:5903/ProjectManager/rest/questionFeedbackInfo/uploadTbqQuestionFeedbackFiles";
                NoticeLogger.info("fileUrl:" + requestUrl + "?fileType=1&rectId=" + map.get("rectId") + "&fileId=" + map.get("fileId") + "&fileStatu=0&createTime=" + createTime + "&doModified=0");
                XmlParseTool xmlParseTool = new XmlParseTool();
                int uploadDBAttcmentInfoResult = xmlParseTool.parseResultCode2(AppUtils.httpPost(requestUrl, map));
                NoticeLogger.info("上传数据库附件信息result:" + uploadDBAttcmentInfoResult + "--fileId:" + fileId);
                return true;

            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is handled; a cancelled chooser, camera or gallery leaves the form
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_QPI_ATTACHMENT) {
                // The camera screen's result intent is passed through as is; AttachmentUploadTask
                // reads the real media type from its fileType extra.
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                new AttachmentUploadTask(requestCode, intent).execute();
            } else if (requestCode == 281) {
                final Uri uri = intent.getData();
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        String imagePath = AppUtils.getPathFromUri(QuestionSubmitActivity.this, uri);
                        if (AppUtils.isEmpty(imagePath)) {
                            return null;
                        }
                        imagePath = ImageUtil.saveWatermarkedPhoto(QuestionSubmitActivity.this, imagePath, "", "");
                        return imagePath;
                    }

                    @Override
                    protected void onPreExecute() {
                        mProgressDialog = AppUtils.showProgressDialogById(QuestionSubmitActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (!AppUtils.isEmpty(result)) {
                            ArrayList<String> fileList = new ArrayList<String>();
                            fileList.add(result);
                            Intent fileTransferIntent = new Intent();
                            fileTransferIntent.putExtra("fileType", 274);
                            fileTransferIntent.putExtra("PHOTOS_KEY", fileList);
                            new AttachmentUploadTask(requestCode, fileTransferIntent).execute();
                        } else {
                            mProgressDialog.dismiss();
                        }
                    }
                }.execute();
            } else if (requestCode == REQ_FUNCTION) {
                if (intent != null) {
                    IdentifiedItem function = (IdentifiedItem) intent.getSerializableExtra("function");
                    mTvFunction.setText(function == null ? "" : function.getName());
                    mFunctionId = function == null ? "" : function.getId();
                    // With system "A" and function "B", this gives "Android-A-B".
                    mOverView = "Android-" + mTvModule.getText().toString() + "-" + mTvFunction.getText().toString();
                }
            } else if (requestCode == REQ_MODULE) {
                if (intent != null) {
                    IdentifiedItem system = (IdentifiedItem) intent.getSerializableExtra("module");
                    mTvModule.setText(system == null ? "" : system.getName());
                    // check is need to change function
                    if (system != null && !mSystemId.equals(system.getId())) {
                        mTvFunction.setText("");
                        mFunctionId = "";
                    }
                    mSystemId = system == null ? "" : system.getId();
                    // After a system change the function part is empty, so system "A" gives
                    // "Android-A-" until a function is chosen again.
                    mOverView = "Android-" + mTvModule.getText().toString() + "-" + mTvFunction.getText().toString();
                }
            }
        }
    }

    /**
     * Grid taps are routed by pathType: 289 opens the photo source chooser, 277 downloads the
     * entry's fileId, and anything else decrypts and opens the entry's local media file.
     */
    private android.widget.AdapterView.OnItemClickListener gvListener = new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            MediaAttachment fis = mAttachmentsDataHolder.get(position);
            if (fis != null) {

                // "拍照" opens the camera screen with video and voice hidden under
                // REQUEST_QPI_ATTACHMENT; "从手机中选取照片" asks for any image under request code 281.
                // Both results arrive in onActivityResult.
                if (fis.pathType == 289) {
                    String[] items_home = {"拍照", "从手机中选取照片"};
                    new AlertDialog.Builder(QuestionSubmitActivity.this).setSingleChoiceItems(items_home, -1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = null;
                            switch (which) {
                                case 0:
                                    intent = new Intent(QuestionSubmitActivity.this, QPIMediaActivity.class);
                                    intent.putExtra("hideVideo", true);
                                    intent.putExtra("hideVoice", true);
                                    startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);

                                    break;
                                case 1:
                                    intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                                    intent.setType("image/*");
                                    startActivityForResult(intent, 281);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }).show();
                } else if (fis.pathType == 277) {

                    if (fis.pathType == 277) {
                        // The progress dialog stays up until the download task calls
                        // onDownloadComplete.
                        mProgressDialog = AppUtils.showProgressDialogById(QuestionSubmitActivity.this, -1, R.string.download_in_progress, true, false, mProgressDialog);
                        DownloadListener downloadListener = new DownloadListener() {

                            @Override
                            public void onDownloadComplete() {
                                mProgressDialog.dismiss();
                            }
                        };
                        DownloadTask downloadTask = new DownloadTask(QuestionSubmitActivity.this);
                        downloadTask.setListener(downloadListener);
                        downloadTask.execute(new String[]{fis.fileId});
                    }

                } else {
                    // The progress dialog is passed along with the file path, so the helper gets
                    // the dialog shown here.
                    mProgressDialog = AppUtils.showProgressDialogById(QuestionSubmitActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                    AppUtils.decryptAndOpenFile(fis.mediaFile.getPath(), QuestionSubmitActivity.this, mProgressDialog);
                }
            }
        }
    };

    /**
     * Despite the name, nothing is sent to the server here. It turns a camera or gallery result
     * into AttachmentFile entries for upload and MediaAttachment entries for the grid; the real
     * upload happens only at submit time.
     */
    private class AttachmentUploadTask extends AsyncTask<Void, Void, Void> {

        private int requestCode = -1;
        private Intent data = null;
        private ArrayList<File> mediaFiles = null;
        private LayoutInflater inflater = null;

        /**
         * requestCode is kept only as a fallback; processMediaFiles replaces it with the intent's
         * fileType whenever an intent is present.
         */
        public AttachmentUploadTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
            this.inflater = getLayoutInflater();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses a dialog already shown by onActivityResult instead of stacking a second one.
            if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
                // Already showing the progress dialog do nothing
            } else {
                mProgressDialog = AppUtils.showProgressDialogById(QuestionSubmitActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
            }
        }

        /**
         * Runs in the background. The intent's fileType extra (default 0) decides the media kind:
         * 274 reads a list of photo paths, while 275 and 277 each take one captured file through
         * the helpers. An unmatched type yields no files. Each non-null file gets a fresh UUID,
         * its path, name and modification time, and is appended to mAttachments.
         */
        protected Void processMediaFiles(Void... params) {
            mediaFiles = new ArrayList<File>();
            if (data != null) {
                requestCode = data.getIntExtra("fileType", 0);
            }
            switch (requestCode) {
                case 274:
                    ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
                    if (photos != null && photos.size() > 0) {
                        for (String photoPath : photos) {
                            File photoFile = null;
                            photoFile = AppUtils.lockMediaFile(photoPath);
                            mediaFiles.add(photoFile);
                        }
                    }
                    break;
                case 275:
                    File videoCapture = AppUtils.lockCapturedMedia(data);
                    mediaFiles.add(videoCapture);
                    break;
                case 277:
                    File audioRecorded = AppUtils.lockRecordedMedia(data);
                    mediaFiles.add(audioRecorded);
                    break;
            }

            if (mediaFiles != null && mediaFiles.size() > 0) {
                AttachmentFile file;
                if (mAttachments == null)
                    mAttachments = new ArrayList<AttachmentFile>();
                for (File media : mediaFiles) {
                    // Null results from the lock helpers are skipped here, so they never reach the
                    // upload list.
                    if (media != null) {
                        file = new AttachmentFile();
                        file.setFileId(AppUtils.generateUuid());
                        file.setLocalPath(media.getPath());
                        file.setCreateTime(media.lastModified());
                        file.setFileName(media.getName());
                        NoticeLogger.info("info:" + file.getFileName() + "--" + file.getLocalPath());
                        mAttachments.add(file);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after processMediaFiles: it dismisses the dialog, gives each new
         * file a type chosen by the media kind (273, 274 or 272), adds it to the grid data and
         * refreshes the adapter.
         */
        protected void updateAttachmentList(Void result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);
            if (inflater == null)

                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mediaFiles != null && mediaFiles.size() > 0) {
                for (File media : mediaFiles) {
                    MediaAttachment fileInfo = new MediaAttachment();
                    switch (requestCode) {
                        case 275:
                            inflater.inflate(R.layout.video_attach_button, null);
                            fileInfo.type = 273;
                            break;
                        case 277:
                            inflater.inflate(R.layout.audio_attach_button, null);
                            fileInfo.type = 274;
                            break;
                        case 274:
                            // Photo paths containing "self_modified_" inflate a different layout
                            // from other photos; both get type 272.
                            if (media.getPath().contains("self_modified_")) {
                                inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
                            } else {
                                inflater.inflate(R.layout.image_attach_button, null);
                            }
                            fileInfo.type = 272;
                            break;
                    }

                    fileInfo.mediaFile = media;
                    if (mAttachmentsDataHolder == null) {
                        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
                    }
                    // Inserting at size - 1 keeps the add entry last: with [add], a photo goes in
                    // at index 0, giving [photo, add]; the next goes in at index 1, giving [photo,
                    // photo2, add]. An empty list takes index 0.
                    mAttachmentsDataHolder.add((mAttachmentsDataHolder.size() == 0 ? 0 : mAttachmentsDataHolder.size() - 1), fileInfo);
                }
            }
            // The adapter wraps this same list object, so notifying it is enough to show the new
            // entries.
            mAttachmentAdapter.notifyDataSetChanged();
            // Drops the task's references to the files, the intent and the inflater once the grid
            // is updated.
            mediaFiles = null;
            data = null;
            inflater = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Delegates to processMediaFiles on the background thread.
            return processMediaFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Delegates to updateAttachmentList on the main thread.
            updateAttachmentList(result);
        }
    }

}
