/*
 * Shows one asset record, keyed by a scanned code and the signed-in user, and lets the user edit
 * and save it. onCreate checks the intent, binds the views and loads the stored row on a worker
 * thread; showAssert then renders it in either read mode or edit mode. Picker screens send values
 * back through onActivityResult, and those values are written into the in-memory qpiAssert.
 * Imported media paths collect in the attachments list, which is guarded by locking on the
 * activity. Submit runs AssertSaveTask, which inserts or updates the asset row, adds one
 * attachment row per pending path and then reloads the record.
 */
package com.talvifen.equipment.record.asserts.ui;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.ui.QPIBrandActivity;
import com.talvifen.equipment.record.ui.QPIDeviceLevelSeletionActivity;
import com.talvifen.equipment.record.ui.QPIModelActivity;
import com.talvifen.model.AssetInfo;
import com.talvifen.model.BrandInfo;
import com.talvifen.model.LevelPage;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.ModelPage;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;

import java.io.File;
import java.util.ArrayList;

public class AssertRecordActivity extends BaseActivity {

    /**
     * onActivityResult tells replies apart by these request codes, so each one must differ from
     * the others and from the literal 274 used for attachment imports.
     */
    private static final int REQUEST_DEVICE_BRAND = 4114;
    private static final int REQUEST_EXTRA_INFO = 4115;

    public static final String SHOULD_EDIT = "SHOULD_EDIT";
    public static final String MAINTAIN_ID = "MAINTAIN_ID";

    /**
     * The working copy of the record. Picker results change it in place, and a successful load
     * replaces it with the stored record.
     */
    private AssetInfo qpiAssert = null;
    private boolean shouldShowEditBtn = true;
    /**
     * True means edit mode. onBtnRightClicked flips it, and a load that finds no stored row forces
     * it back to true.
     */
    private boolean shouldEdit = true;
    private Button btnRight = null;
    private TextView tvDeviceName = null;
    private TextView tvDeviceCode = null;
    private TextView tvBrand = null;
    private TextView tvModel = null;
    private LinearLayout attachmentLayout = null;
    private View attachmentLayoutParent = null;
    private View brandLayout = null;
    private View ivBrand = null;
    private View modelLayout = null;
    private View ivModel = null;
    private View descriptionLayout = null;
    private View ivDescription = null;
    private View deviceNameLayout = null;
    private View ivDeviceName = null;
    /**
     * Limits every asset query and insert to this user; it is an empty string when the preference
     * is unset.
     */
    private String userId = null;
    private View bottomBar = null;
    /**
     * One dialog field shared by every task; each showProgressDialogById call receives the current
     * dialog and stores the one it returns.
     */
    private ProgressDialog mProgressDialog = null;
    private ContentResolver contentResolver = null;
    private final int REQUEST_DEVICE_LEVEL_ACTIVITY = 4112;
    private int REQUEST_DEVICE_MODEL = 4113;

    /**
     * Paths imported since the last successful save; saveToDatabase turns each into an attachment
     * row, and onSaveFinished removes the paths that save wrote.
     */
    private ArrayList<String> attachments = null;
    /**
     * Starts with the intent value and is replaced by the stored assertMaintainId after each
     * successful load; saveToDatabase writes it back.
     */
    private String maintainId = null;

    public AssertRecordActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_info);

        Intent intent = getIntent();
        // Created before the intent is read, so the scanned code is kept even when no stored row
        // exists.
        qpiAssert = new AssetInfo();
        String qr_code = null;
        // Read before the load starts, because both the load query and the save query filter on
        // it.
        userId = QPIApplication.getPreference("userId", "");
        contentResolver = getContentResolver();


        if (null != intent) {
            qr_code = intent.getStringExtra("qr_code");
            qpiAssert.setAssertCode(qr_code);
            // Edit mode is the default when the extra is missing.
            shouldEdit = intent.getBooleanExtra(SHOULD_EDIT, true);
            maintainId = intent.getStringExtra(MAINTAIN_ID);
        }


        // Two early exits, each ending with finish and return so no views are bound and no load
        // starts. For example, an intent carrying qr_code "A1" with no SHOULD_EDIT and no
        // MAINTAIN_ID gives shouldEdit true and maintainId null, so the second branch closes the
        // screen.
        if (AppUtils.isEmpty(qr_code)) {
            Toast.makeText(AssertRecordActivity.this, R.string.device_decode_failed, Toast.LENGTH_LONG).show();
            AssertRecordActivity.this.finish();
            return;
        } else if (shouldEdit && AppUtils.isEmpty(maintainId)) {
            Toast.makeText(AssertRecordActivity.this, R.string.maintain_id_is_empty, Toast.LENGTH_LONG).show();
            AssertRecordActivity.this.finish();
            return;
        }

        // Views must be bound before the load starts, because the load result reaches showAssert,
        // which uses them.
        initViews();
        loadAssert(qr_code);
    }

    private void loadAssert(String taskServerId) {
        // Runs on a plain thread; the result is handed back to the UI thread through
        // runOnUiThread.
        AssertLoadTask mTask = new AssertLoadTask(taskServerId);
        new Thread(mTask).start();
    }

    private void initViews() {

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.device_detail);

        Intent intent = getIntent();
        if (intent != null) {
            shouldShowEditBtn = intent.getBooleanExtra("shouldShowEditBtn", true);
        }

        btnRight = (Button) findViewById(R.id.btnRight);
        if (!shouldShowEditBtn) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
        }

        tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
        tvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
        // Hides the sections this screen does not use; the rest stay as the layout defines them.
        findViewById(R.id.cityLayout).setVisibility(View.GONE);
        findViewById(R.id.projectLayout).setVisibility(View.GONE);
        findViewById(R.id.deviceLocationLayout).setVisibility(View.GONE);
        findViewById(R.id.deviceParentLayout).setVisibility(View.GONE);

        tvBrand = (TextView) findViewById(R.id.tvBrand);
        tvModel = (TextView) findViewById(R.id.tvModel);
        findViewById(R.id.relativeDeviceLayout).setVisibility(View.GONE);

        attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
        attachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
        findViewById(R.id.deviceLocationLayout).setVisibility(View.GONE);
        findViewById(R.id.deviceLevelLayout).setVisibility(View.GONE);
        brandLayout = findViewById(R.id.brandLayout);
        ivBrand = findViewById(R.id.ivBrand);
        modelLayout = findViewById(R.id.modelLayout);
        ivModel = findViewById(R.id.ivModel);
        descriptionLayout = findViewById(R.id.descriptionLayout);
        ivDescription = findViewById(R.id.ivDescription);

        deviceNameLayout = findViewById(R.id.deviceNameLayout);
        ivDeviceName = findViewById(R.id.ivDeviceName);

        findViewById(R.id.videoLayout).setVisibility(View.GONE);
        findViewById(R.id.recordingLayout).setVisibility(View.GONE);

        bottomBar = findViewById(R.id.bottomBar);

    }

    public void onDeviceNameLayoutClicked(View view) {
        // The picked level's name becomes the asset name in onActivityResult.
        Intent intent = new Intent(this, QPIDeviceLevelSeletionActivity.class);
        intent.putExtra("SHOULD_ONLY_SELECT_ONE_LEVEL", true);
        intent.putExtra("SHOULD_ADD_NEW_LEVEL", true);
        startActivityForResult(intent, REQUEST_DEVICE_LEVEL_ACTIVITY);
    }

    public void onBrandLayoutClicked(View view) {
        Intent mIntent = new Intent(this, QPIBrandActivity.class);
        mIntent.putExtra("SHOULD_ADD_NEW_BRAND", true);
        startActivityForResult(mIntent, REQUEST_DEVICE_BRAND);
    }

    public void onModelLayoutClicked(View view) {
        Intent mIntent = new Intent(this, QPIModelActivity.class);
        mIntent.putExtra("SHOULD_ADD_NEW_MODEL", true);
        startActivityForResult(mIntent, REQUEST_DEVICE_MODEL);

    }

    public void onDescriptionLayoutClicked(View view) {
        // Passes the current description, spot and time; a RESULT_OK reply overwrites all three.
        Intent intent = new Intent(this, AssertExtraInfoActivity.class);
        intent.putExtra("device_description", qpiAssert.getDescription());
        intent.putExtra("DEVICE_INSTALLATION_SPOT", qpiAssert.getInstallationSpot());
        intent.putExtra("DEVICE_INSTALLATION_TIME", qpiAssert.getInstallationTime());

        // The extra screen receives shouldEdit as its edit-button flag, so its fields can only be
        // changed while this screen is in edit mode.
        intent.putExtra("shouldShowEditBtn", shouldEdit);

        startActivityForResult(intent, REQUEST_EXTRA_INFO);
    }

    /**
     * Works as a toggle. In edit mode it checks that a name is set and starts an asynchronous
     * save; in read mode it only switches to edit mode. The switch and the redraw happen at once
     * and do not wait for the save to finish.
     */
    public void onBtnRightClicked(View view) {
        String deviceName = qpiAssert.getAssertName();
        if (shouldEdit) {
            if (AppUtils.isEmpty(deviceName)) {
                Toast.makeText(AssertRecordActivity.this, R.string.device_name_is_empty, Toast.LENGTH_LONG).show();
                return;
            }
            if (!AppUtils.isEmpty(qpiAssert.getBrand())) {
                if (AppUtils.isEmpty(qpiAssert.getBrand())) {
                    Toast.makeText(AssertRecordActivity.this, R.string.device_name_is_empty, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            saveAssert(qpiAssert);
        }

        // Flips the mode before redrawing, so showAssert renders the new mode.
        shouldEdit = shouldEdit ? false : true;
        showAssert(qpiAssert);

    }

    public void onBtnBackClicked(View view) {
        // Reports RESULT_CANCELED on the way out, replacing any RESULT_OK set earlier by
        // onSaveFinished.
        setResult(RESULT_CANCELED);
        AssertRecordActivity.this.finish();
    }

    private void saveAssert(AssetInfo mQpiDevice) {
        // onSaveFinished dismisses this dialog.
        mProgressDialog = AppUtils.showProgressDialogById(AssertRecordActivity.this, -1, R.string.please_wait_for_a_sec, true, false,
                mProgressDialog);

        // The task constructor snapshots the pending attachment paths here on the UI thread,
        // before the worker starts.
        AssertSaveTask mTask = new AssertSaveTask(mQpiDevice);
        new Thread(mTask).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled; a cancelled picker leaves the record unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_DEVICE_LEVEL_ACTIVITY) {
                LevelPage selectedLevel = (LevelPage) data.getSerializableExtra("DEVICE_LEVEL_RESULT");
                if (selectedLevel != null) {
                    // The chosen level's name is stored as the asset name, the same field the
                    // submit check requires.
                    qpiAssert.setAssertName(selectedLevel.getName());
                    tvDeviceName.setText(qpiAssert.getAssertName());
                }
            } else if (requestCode == REQUEST_DEVICE_BRAND) {
                BrandInfo brand = (BrandInfo) data.getSerializableExtra("device_brand");
                if (brand != null) {
                    qpiAssert.setBrand(brand.getName());
                    tvBrand.setText(brand.getName());
                }

            } else if (requestCode == REQUEST_DEVICE_MODEL) {
                ModelPage model = (ModelPage) data.getSerializableExtra("device_model");

                if (model != null) {
                    qpiAssert.setModel(model.getName());

                    tvModel.setText(model.getName());

                }
            } else if (274 == requestCode) {
                mProgressDialog = AppUtils.showProgressDialogById(AssertRecordActivity.this, -1, R.string.please_wait_for_a_sec, true, false,
                        mProgressDialog);
                AttachmentImportTask task = new AttachmentImportTask(requestCode, data);
                task.execute();

            } else if (REQUEST_EXTRA_INFO == requestCode) {
                String desc = data.getStringExtra("device_description");
                // All three fields are replaced, so an extra missing from the reply becomes null
                // here; saveToDatabase later stores it as an empty string.
                qpiAssert.setDescription(desc);
                String spot = data.getStringExtra("DEVICE_INSTALLATION_SPOT");
                qpiAssert.setInstallationSpot(spot);
                String time = data.getStringExtra("DEVICE_INSTALLATION_TIME");
                qpiAssert.setInstallationTime(time);
            }
        }
    }


    /**
     * The code label always comes from the qpiAssert field. The other labels are updated only when
     * the argument is non-null, so after a load that finds nothing they keep their current text.
     * The description row stays clickable in both modes. In read mode the attachment section is
     * not hidden.
     */
    public void showAssert(AssetInfo mQpiAssert) {
        tvDeviceCode.setText(qpiAssert.getAssertCode());

        if (mQpiAssert != null) {
            tvBrand.setText(mQpiAssert.getBrand());
            tvModel.setText(mQpiAssert.getModel());
            tvDeviceName.setText(mQpiAssert.getAssertName());
        }
        ivDescription.setVisibility(View.VISIBLE);
        descriptionLayout.setClickable(true);

        if (shouldEdit) {
            btnRight.setText(R.string.submit);
            bottomBar.setVisibility(View.VISIBLE);
            ivBrand.setVisibility(View.VISIBLE);
            brandLayout.setClickable(true);
            ivModel.setVisibility(View.VISIBLE);
            modelLayout.setClickable(true);
            ivDeviceName.setVisibility(View.VISIBLE);
            deviceNameLayout.setClickable(true);
            attachmentLayoutParent.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            btnRight.setText(R.string.edit);
            ivBrand.setVisibility(View.GONE);
            brandLayout.setClickable(false);
            ivModel.setVisibility(View.GONE);
            modelLayout.setClickable(false);
            ivDeviceName.setVisibility(View.GONE);
            deviceNameLayout.setClickable(false);
            bottomBar.setVisibility(View.GONE);
        }

        // Every call starts a fresh attachment query, so each redraw and each reload re-renders
        // the attachment buttons.
        new AttachmentLoadTask(qpiAssert.getAssertCode()).execute();
    }

    /**
     * Loads the attachment rows whose serverTaskDetailId equals the asset code; saveToDatabase
     * writes the same key, so saved attachments show up here.
     */
    private class AttachmentLoadTask extends AsyncTask<Void, Void, Cursor> {
        private String deviceCode = null;
        private LayoutInflater inflater = null;

        public AttachmentLoadTask(String taskDetailId) {
            deviceCode = taskDetailId;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryAttachments(params);
        }

        protected Cursor queryAttachments(Void... params) {
            String selection = "serverTaskDetailId=?";
            String[] selectionArgs = {deviceCode};
            ContentResolver resolver = AssertRecordActivity.this.getContentResolver();
            Cursor cursor = resolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION, selection, selectionArgs, null);
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            onAttachmentsQueried(cursor);
        }

        /**
         * Runs on the UI thread. A null cursor does nothing. Otherwise the inflater and layout are
         * fetched if missing, the buttons are rendered, and the cursor is closed once
         * renderAttachButtons returns.
         */
        protected void onAttachmentsQueried(Cursor cursor) {
            super.onPostExecute(cursor);
            if (cursor != null) {
                if (inflater == null) {
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                if (attachmentLayout == null) {
                    attachmentLayout = (LinearLayout) AssertRecordActivity.this.findViewById(R.id.attachment_layout);
                }

                AppUtils.renderAttachButtons(cursor, inflater, 7, 4, listener, attachmentLayout, attachmentLayoutParent);

                cursor.close();

            }

        }
    }

    /**
     * Turns a media reply into files on a background thread and appends their paths to the pending
     * list, then adds one attachment button per file on the UI thread.
     */
    private class AttachmentImportTask extends AsyncTask<Void, Void, Void> {
        private int requestCode = -1;
        private Intent data = null;
        private ArrayList<File> mediaFiles = null;
        private LayoutInflater inflater = null;

        public AttachmentImportTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
            // The inflater is taken here, on the UI thread that builds the task.
            this.inflater = AssertRecordActivity.this.getLayoutInflater();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the dialog that onActivityResult has just shown, storing the result in the
            // same shared field.
            mProgressDialog = AppUtils.showProgressDialogById(AssertRecordActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec,
                    false, false, mProgressDialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return buildAttachments(params);
        }

        protected Void buildAttachments(Void... params) {
            mediaFiles = new ArrayList<>();

            if (data != null) {
                // requestCode is overwritten by the reply's "fileType" extra, which defaults to 0.
                // With 0, no case matches and nothing is added; a fileType of 275 sends the same
                // reply to the captured-media branch.
                requestCode = data.getIntExtra("fileType", 0);
            }

            File file = null;
            switch (requestCode) {
                case 274:
                    // Each returned path is locked and added; a null or empty list adds nothing.
                    ArrayList<String> photoPaths = data.getStringArrayListExtra("PHOTOS_KEY");
                    if (photoPaths != null && photoPaths.size() > 0) {
                        for (String path : photoPaths) {
                            file = AppUtils.lockMediaFile(path);
                            mediaFiles.add(file);
                        }
                    }
                    break;
                case 275:
                    file = AppUtils.lockCapturedMedia(data);
                    mediaFiles.add(file);
                    break;
                case 277:
                    file = AppUtils.lockRecordedMedia(data);
                    mediaFiles.add(file);
                    break;
            }

            if (mediaFiles != null && mediaFiles.size() > 0) {
                // Uses the same lock as the save snapshot and onSaveFinished, so adding paths
                // never overlaps copying them or removing them.
                synchronized (AssertRecordActivity.this) {
                    if (attachments == null) {
                        attachments = new ArrayList<>();
                    }

                    for (File mediaFile : mediaFiles) {
                        attachments.add(mediaFile.getPath());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showAttachments(result);
        }

        /**
         * Runs on the UI thread after the import. requestCode now holds the fileType, which picks
         * each button's layout. Each button is tagged with a MediaAttachment, and the shared
         * listener reads that tag on a click.
         */
        protected void showAttachments(Void result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);

            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            if (mediaFiles != null && mediaFiles.size() > 0) {
                if (attachmentLayoutParent.getVisibility() != View.VISIBLE) {
                    attachmentLayoutParent.setVisibility(View.VISIBLE);
                }

                View view = null;

                for (File file : mediaFiles) {
                    MediaAttachment attachment = new MediaAttachment();
                    switch (requestCode) {
                        case 274:
                            // A path marked "self_modified_" gets the modified-image layout; the
                            // same marker makes saveToDatabase store doModified as "1".
                            if (file.getPath().contains("self_modified_")) {
                                view = inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
                            } else {
                                view = inflater.inflate(R.layout.image_attach_button, null);
                            }
                            attachment.type = 272;
                            break;
                        case 275:
                            view = inflater.inflate(R.layout.video_attach_button, null);
                            attachment.type = 273;
                            break;
                        case 277:
                            view = inflater.inflate(R.layout.audio_attach_button, null);
                            attachment.type = 274;
                            break;
                    }

                    // view is reset after each add, so a file whose requestCode matched no case is
                    // skipped instead of reusing the previous button.
                    if (view != null && file != null) {
                        attachment.mediaFile = file;
                        view.setTag(attachment);
                        view.setClickable(true);
                        view.setOnClickListener(listener);
                        attachmentLayout.addView(view);
                        view = null;
                    }
                }
            }
            // Drops the references once the buttons are built.
            mediaFiles = null;
            data = null;
            inflater = null;
        }
    }

    /**
     * Opens a local attachment, or downloads it first when it is only available remotely.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Views without a MediaAttachment tag are ignored.
            MediaAttachment attach = (MediaAttachment) v.getTag();
            if (null == attach) {
                return;
            }

            // Any pathType other than 277 is decrypted and opened from its local path; 277 starts
            // a download by fileId.
            if (attach.pathType != 277) {
                mProgressDialog = AppUtils.showProgressDialogById(AssertRecordActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(), AssertRecordActivity.this, mProgressDialog);
            } else if (attach.pathType == 277) {
                mProgressDialog = AppUtils.showProgressDialogById(AssertRecordActivity.this, -1, R.string.download_in_progress, true, false, mProgressDialog);
                DownloadListener mListener = new DownloadListener() {

                    @Override
                    public void onDownloadComplete() {
                        // After the download, the record is reloaded, and through showAssert the
                        // attachment list is queried again to show the new state.
                        mProgressDialog.dismiss();
                        loadAssert(qpiAssert.getAssertCode());

                    }
                };
                DownloadTask mDownloadTask = new DownloadTask(AssertRecordActivity.this);
                mDownloadTask.setListener(mListener);
                mDownloadTask.execute(attach.fileId);
            }
        }

    };

    /**
     * Queries the stored record on a worker thread and applies it on the UI thread.
     */
    private class AssertLoadTask implements Runnable {
        private String assertCode = null;
        /**
         * Set by queryAssert on the worker thread and read in onAssertQueried only after that
         * posted runnable runs, which happens after the query returns.
         */
        private String loadedMaintainId = null;

        public AssertLoadTask(String assertCode) {
            this.assertCode = assertCode;
        }

        @Override
        public void run() {
            final AssetInfo result = queryAssert();
            AssertRecordActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onAssertQueried(result);
                }
            });
        }

        private void onAssertQueried(AssetInfo qpiDevice) {
            // With no stored row, edit mode is forced so a new record can be entered, and the
            // intent's code and maintainId are kept. A found row replaces both qpiAssert and
            // maintainId.
            if (qpiDevice == null) {
                shouldEdit = true;
            } else {
                qpiAssert = qpiDevice;
                maintainId = loadedMaintainId;
            }
            showAssert(qpiDevice);
        }

        /**
         * Builds a new record from the first matching row and returns it; with no row it returns
         * null. The stored maintainId is kept for onAssertQueried. Column names must match those
         * written in saveToDatabase.
         */
        private AssetInfo queryAssert() {
            AssetInfo mQpiDevice = null;

            // The same selection that saveToDatabase uses, so the load and the save address the
            // same row.
            String selection = "assertCode=? AND userId=?";
            String[] selectionArgs = {assertCode, userId};
            Cursor cursor = contentResolver.query(QPIPhoneProvider.ASSERT_TABLE_URI, null, selection, selectionArgs, null);
            if (null != cursor) {
                // moveToFirst followed by isAfterLast handles an empty cursor; only the first row
                // is read.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    AssetInfo loaded = new AssetInfo();
                    loaded.setAssertCode(assertCode);
                    // The brand is read from "assertBranch" and the description from
                    // "assertDesription", the same spellings used when saving.
                    loaded.setBrand(cursor.getString(cursor.getColumnIndex("assertBranch")));
                    loaded.setModel(cursor.getString(cursor.getColumnIndex("assertModel")));
                    loaded.setDescription(cursor.getString(cursor.getColumnIndex("assertDesription")));
                    loaded.setInstallationTime(cursor.getString(cursor.getColumnIndex("assertInstallationDate")));
                    loaded.setInstallationSpot(cursor.getString(cursor.getColumnIndex("assertInstallationSpot")));
                    loaded.setAssertName(cursor.getString(cursor.getColumnIndex("assertName")));
                    loadedMaintainId = cursor.getString(cursor.getColumnIndex("assertMaintainId"));
                    mQpiDevice = loaded;
                }
                cursor.close();
                cursor = null;
            }

            return mQpiDevice;
        }
    }

    private class AssertSaveTask implements Runnable {
        private AssetInfo asserts = null;
        private ArrayList<String> savedPaths = null;

        /**
         * Called on the UI thread from saveAssert. Copying under the lock means paths imported
         * while the save runs are left out of this save and stay pending.
         */
        public AssertSaveTask(AssetInfo asserts) {
            this.asserts = asserts;
            synchronized (AssertRecordActivity.this) {
                savedPaths = attachments == null ? new ArrayList<String>() : new ArrayList<>(attachments);
            }
        }

        @Override
        public void run() {
            final boolean result = saveToDatabase();
            AssertRecordActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onSaveFinished(result);
                }

            });
        }

        /**
         * Checks whether the row exists, then inserts or updates it, then adds the attachment
         * rows. It returns true only when every step runs without throwing; any exception is
         * printed and gives false.
         */
        private boolean saveToDatabase() {
            boolean bRet = false;
            try {
                String assertCode = asserts.getAssertCode();
                boolean insertDevice = true;
                String selection = "assertCode=? AND userId=?";
                String[] selectionArgs = {assertCode, userId};
                String[] projection = {"assertCode"};
                Cursor cursor = contentResolver.query(QPIPhoneProvider.ASSERT_TABLE_URI, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    // A null cursor leaves insertDevice true, so the row is inserted.
                    insertDevice = cursor.getCount() > 0 ? false : true;
                    cursor.close();
                    cursor = null;
                }
                // The name is stored as it is; the optional fields are stored as empty strings
                // when null. Every save writes sync as "0".
                ContentValues values = new ContentValues();
                values.put("assertName", asserts.getAssertName());

                String brand = asserts.getBrand();
                values.put("assertBranch", brand == null ? "" : brand);
                String model = asserts.getModel();
                values.put("assertModel", model == null ? "" : model);
                String desc = asserts.getDescription();
                values.put("assertDesription", desc == null ? "" : desc);
                String installationTime = asserts.getInstallationTime();
                values.put("assertInstallationDate", installationTime == null ? "" : installationTime);
                String installationSpot = asserts.getInstallationSpot();
                values.put("assertInstallationSpot", installationSpot == null ? "" : installationSpot);
                values.put("sync", "0");
                values.put("assertMaintainId", maintainId);

                if (insertDevice) {
                    // The key columns are only written on insert; an update finds the row by the
                    // same code and user.
                    values.put("assertCode", assertCode);
                    values.put("userId", userId);
                    contentResolver.insert(QPIPhoneProvider.ASSERT_TABLE_URI, values);

                } else {
                    contentResolver.update(QPIPhoneProvider.ASSERT_TABLE_URI, values, selection, selectionArgs);
                }

                if (savedPaths != null && savedPaths.size() > 0) {
                    ContentValues cValues = null;

                    String sUserName = QPIApplication.getPreference("userAccount", "");
                    // Each pending path with a non-zero media type becomes one row, keyed by the
                    // asset code and given a fresh fileId; paths of type 0 are skipped.
                    for (int i = 0; i < savedPaths.size(); i++) {
                        String localPath = savedPaths.get(i);
                        int mediaType = AppUtils.getMediaType(localPath);
                        if (mediaType != 0) {
                            cValues = new ContentValues();
                            cValues.put("serverTaskDetailId", assertCode);
                            cValues.put("attachmentType", "DEVICE_RECORDING");
                            cValues.put("userAccount", sUserName);
                            cValues.put("localPath", localPath);
                            cValues.put("status", "3");
                            cValues.put("type", String.valueOf(mediaType));
                            cValues.put("fileId", AppUtils.generateUuid());
                            cValues.put("size", "0");
                            // The same "self_modified_" marker that picked the modified layout in
                            // showAttachments.
                            cValues.put("doModified", localPath.contains("self_modified_") ? "1" : "0");
                            contentResolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, cValues);
                        }
                    }
                }

                bRet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bRet;
        }

        /**
         * RESULT_OK tells the caller that something was saved. The saved paths are removed from
         * the pending list so the next save does not insert the same attachment rows again, and
         * then the record is reloaded from the database.
         */
        private void onSaveFinished(boolean success) {
            AppUtils.dismissDialog(mProgressDialog);
            if (success) {

                AssertRecordActivity.this.setResult(RESULT_OK);
                Toast.makeText(AssertRecordActivity.this, R.string.device_save_successfully, Toast.LENGTH_LONG).show();
                synchronized (AssertRecordActivity.this) {
                    if (attachments != null) {
                        // Removes only the paths this save wrote. For example, with snapshot [a,
                        // b] and c imported during the save, the pending list [a, b, c] becomes
                        // [c], which the next save will write.
                        attachments.removeAll(savedPaths);
                    }
                }
                // Reloading refreshes maintainId and the attachment buttons from the stored data.
                loadAssert(qpiAssert.getAssertCode());

            } else {
                Toast.makeText(AssertRecordActivity.this, R.string.device_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

}
