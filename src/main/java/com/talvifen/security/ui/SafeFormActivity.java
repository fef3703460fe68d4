/*
 * Collects one device's safety inspection record and can step through a list of devices in turn.
 * The form rows are built at run time from the record's extended-column JSON. submitForm checks
 * required rows and numeric limits and turns each answer into a JSON entry. submitRecord then has
 * saveRecordToDb write the record, its attachments and the task's schedule through the content
 * provider, and afterwards finishes, moves to the next device or offers to complete the whole
 * task. State shared across these calls includes mCurRecord, mAttachments, attachMap, isExcept,
 * the chosen device state and receiptId. showLoading must run before bindRecordData, and
 * saveRecordToDb before anything that reads mEquipmentRecord.
 */
package com.talvifen.security.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.MediaRecorderActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.equipment.sync.InspectionRecordUploader;
import com.talvifen.equipment.ui.DeviceStateAdapter;
import com.talvifen.equipment.ui.EquipAttachLayout;
import com.talvifen.equipment.ui.EquipBoolLayout;
import com.talvifen.equipment.ui.EquipEditLayout;
import com.talvifen.equipment.ui.EquipSelectLayout;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.model.DeviceState2;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.PNBaseActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全排查录入
 */
public class SafeFormActivity extends PNBaseActivity implements View.OnClickListener, MessageRunnable.MessageListener2 {

    public static final int ROUNT_REQUEST_PHOTO = 2102036;
    public static final int REQUEST_PHOTO = 274;
    public static final int REQUEST_MEGAPHONE = 277;
    /**
     * Request code for the attachment screen opened from the grid's add entry; onActivityResult
     * handles it through MediaSaveTask, tagging the returned files with the paramId of
     * Currentlayout.
     */
    public static final int REQUEST_QPI_ATTACHMENT = 2336;
    private static final int MSG_RESIZE = 1;
    private LayoutInflater mLayoutInflater;
    private TextView mTvOrder, mTvTitle;
    /**
     * mCurRecord is the device whose form is on screen; mEquipmentRecord is an in-memory copy of
     * the row most recently inserted by saveRecordToDb, which submitInspectTask and the uploader
     * read afterwards.
     */
    private InspectDeviceRecord mCurRecord, mEquipmentRecord;
    /**
     * When the deviceList extra is non-empty, index selects mCurRecord from it, and next or stop
     * submissions advance index to move to the following device.
     */
    private List<InspectDeviceRecord> list = null;
    private int index;
    private String mUserId, mUserName;
    /**
     * Keyed by the string form of a form row's paramId; each list holds the files returned for
     * that row by the attachment screen. saveRecordToDb writes these under their own file ids and
     * adds one fileIds entry per key, and skips the same paths in its pass over mAttachments.
     */
    private Map<String, ArrayList<AttachmentItem>> attachMap = new HashMap<String, ArrayList<AttachmentItem>>();

    private EditText detailRecord = null;
    private ProgressDialog mProgressDialog = null;
    private TextView equipSubmit = null;
    private TextView equipRepair = null;
    private TextView equipStop = null;
    private TextView equipNext = null;
    private TextView mTvDeviceName;
    private TextView mTvDeviceCode;
    /**
     * submitForm and submitRecord branch on these flags; only the stop flag skips the
     * required-field checks, and the submit flag is the only one that may complete the whole task.
     */
    private static final String EQUIP_SUBMIT_FLAG = "1";
    private static final String NEXT_EQUIP_FLAG = "2";
    private static final String STOP_EQUIP_FLAG = "3";
    /**
     * Static, so it can outlive this instance; onActivityResult reads it for
     * REQUEST_QPI_ATTACHMENT to learn which row the returned files belong to and then clears it,
     * and onDestroy clears it as well.
     */
    public static EquipAttachLayout Currentlayout = null;
    /**
     * Paths of every file saved by MediaSaveTask for the current device; resetForm sets it to null
     * and MediaSaveTask creates a new list on demand.
     */
    private ArrayList<String> mAttachments;
    private LinearLayout mFormLayout;
    private Button btnRight;
    private TextView standarDetail = null;
    private AttachmentFileAdapter mAttachmentAdapter;
    /**
     * Backing list of the attachment grid; btnAddAttachmentHolder is kept as its last element, and
     * new attachments are inserted just before it.
     */
    private ArrayList<MediaAttachment> mAttachmentsDataHolder;
    private MediaAttachment btnAddAttachmentHolder;
    private static final int BIGGER = 1;
    private static final int SMALLER = 2;

    private PopupWindow popupWindow;
    private InspectTask mTask;
    /**
     * Becomes true when a select or bool answer matches the no, exception or abnormal strings, or
     * when an out-of-range number is confirmed; saveRecordToDb turns it into patrolStatus and
     * resets it.
     */
    private boolean isExcept = false;
    /**
     * Taken from the intent; if empty, saveRecordToDb generates one and keeps it, so every later
     * record saved in this session shares the same roadId.
     */
    private String roadId = null;
    /**
     * Device state chosen in the state popup just before a stop submission; resetForm clears both
     * fields so the next device starts without one.
     */
    private String mDeviceStateId = "";
    private String mDeviceStateName = "";
    /**
     * taskId returned by the work-order screen under request 0x01; when present it is stored in
     * the record as receiptsId.
     */
    private String receiptId;
    private GridView gvRecordAttachment;

    /**
     * 多媒体对象点击事件
     */
    private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            MediaAttachment item = mAttachmentsDataHolder.get(position);
            if (item != null) {
                // An entry with the add holder's pathType opens a chooser: choice 0 starts
                // QPIMediaActivity with video and voice hidden and the title as location name, and
                // choice 1 starts the system image picker under request 0X119.
                if (item.pathType == 289) {
                    String[] items = {""};
                    int itemCheck = -1;
                    new AlertDialog.Builder(SafeFormActivity.this)
                            .setSingleChoiceItems(items, itemCheck,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int item) {
                                            dialogInterface.dismiss();
                                            Intent intent;
                                            switch (item) {
                                                case 0:
                                                    intent = new Intent(SafeFormActivity.this, QPIMediaActivity.class);
									              	intent.putExtra("hideVideo", true);
									              	intent.putExtra("hideVoice", true);
									              	intent.putExtra("locationName", mTvTitle.getText().toString());
									              	startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
                                                    break;
                                                case 1:
                                                    intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                                                    intent.setType("image/*");
                                                    startActivityForResult(intent, 0X119);
                                                    break;
                                            }
                                        }
                                    }).show();
                } else if (item.pathType == 277) {
                    mProgressDialog = AppUtils.showProgressDialogById(SafeFormActivity.this, -1, R.string.download_in_progress, true, false, mProgressDialog);
                    DownloadListener downloadListener = new DownloadListener() {

                        @Override
                        public void onDownloadComplete() {
                            mProgressDialog.dismiss();
                        }
                    };
                    DownloadTask downloadTask = new DownloadTask(SafeFormActivity.this);
                    downloadTask.setListener(downloadListener);
                    downloadTask.execute(new String[]{item.fileId});
                } else {
                    // Any other entry is a local file; the progress dialog is handed to
                    // AppUtils.decryptAndOpenFile together with the path of the entry's mediaFile.
                    mProgressDialog = AppUtils.showProgressDialogById(SafeFormActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                    // 文件路径/名称
                    String filePath = item.mediaFile.getPath();
                    AppUtils.decryptAndOpenFile(filePath, SafeFormActivity.this, mProgressDialog);
                }
            }
        }
    };
    
    /**
     * Pattern for submitTime and for parsing nextDealTime in isOverdue; because it is fixed width
     * with fields from largest to smallest, string comparison in hasRecordInPeriod orders times
     * chronologically.
     */
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    
    /**
     * Reads the record, device list, index, roadId and task from the intent, loads the user id and
     * name from preferences, and registers with SysApplication so submitInspectTask can close
     * every registered screen at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspect_form_record_layout);
        SysApplication.getInstance().addActivity(this);
        Intent intent = getIntent();
        mCurRecord = (InspectDeviceRecord) intent.getSerializableExtra("inspectObj");
        list = (List<InspectDeviceRecord>) intent.getSerializableExtra("deviceList");
        index = intent.getIntExtra("index", 0);
        roadId = intent.getStringExtra("roadid");
        // 流程中传递改变状态
        mTask = (InspectTask) intent.getSerializableExtra("InspectTask");
        // A non-empty list overrides inspectObj with the entry at index, which defaults to 0;
        // index must lie inside the list, otherwise get throws.
        if (list != null && list.size() > 0) {
            mCurRecord = list.get(index);
        }
        mUserId = QPIApplication.getPreference("userId", "");
        mUserName = QPIApplication.getPreference("userName", "");
        showLoading();
        bindRecordData();
    }

    /**
     * Looks up all views, wires click listeners, hides btnRight and the repair, next and stop
     * buttons, and starts the attachment grid with only the add holder, which carries the type and
     * pathType the grid listener tests for.
     */
    private void showLoading() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
        mLayoutInflater = getLayoutInflater();
        mAttachments = new ArrayList<String>();
        mFormLayout = (LinearLayout) findViewById(R.id.formLayout);
        standarDetail = (TextView) findViewById(R.id.inspect_standard_value);
        detailRecord = (EditText) findViewById(R.id.inspect_detail);
        equipSubmit = (TextView) findViewById(R.id.equip_submit);
        equipStop = (TextView) findViewById(R.id.stop_equip);
        equipStop.setVisibility(View.GONE);
        equipStop.setOnClickListener(this);
        equipRepair = (TextView) findViewById(R.id.equip_repair);
        equipRepair.setVisibility(View.GONE);
        equipNext = (TextView) findViewById(R.id.next_equip);
        equipNext.setVisibility(View.GONE);
        mTvOrder = (TextView) findViewById(R.id.tvOrder);
        mTvOrder.setVisibility(View.VISIBLE);
        mTvOrder.setOnClickListener(this);
        equipSubmit.setOnClickListener(this);
        mTvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
        mTvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
        btnAddAttachmentHolder = new MediaAttachment();
        btnAddAttachmentHolder.type = 288;
        btnAddAttachmentHolder.pathType = 289;
        mAttachmentsDataHolder.add(btnAddAttachmentHolder);
        mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, SafeFormActivity.this);
        gvRecordAttachment = (GridView) findViewById(R.id.iv_attachment_gridview);
        gvRecordAttachment.setAdapter(mAttachmentAdapter);
        gvRecordAttachment.setOnItemClickListener(gvListener);
    }

    /**
     * Fills the header and form for mCurRecord. loadFormLayouts only appends rows, so when
     * switching devices resetForm must empty mFormLayout first; mCurRecord must be non-null, since
     * getStandardDetail is called on it without a check.
     */
    private void bindRecordData() {
        if (mCurRecord != null && !AppUtils.isEmpty(mCurRecord.getEquipName())) {
            mTvTitle.setText(mCurRecord.getEquipName());
        } else {
            mTvTitle.setText("");
        }
        loadFormLayouts();
        String detail = mCurRecord.getStandardDetail();
        if (!AppUtils.isEmpty(detail)) {
            standarDetail.setText(detail);
        }
        mTvDeviceName.setText(mCurRecord.getEquipName());
        mTvDeviceCode.setText(mCurRecord.getDeviceNumber());
    }

    /**
     * Clears the per-device inputs between devices: form rows, collected paths, entered detail and
     * chosen state. The add holder is put back so the grid keeps its add entry.
     */
    private void resetForm() {
        mAttachments = null;
        mFormLayout.removeAllViews();
        mAttachmentsDataHolder.clear();
        mAttachmentsDataHolder.add(btnAddAttachmentHolder);
        mAttachmentAdapter.notifyDataSetChanged();
        detailRecord.setText("");
        mDeviceStateId = "";
        mDeviceStateName = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hides the keyboard and returns mTask as RESULT_OK, so the caller receives the handle and
     * next times that saveRecordToDb may have changed.
     */
    public void onBtnBackClicked(View v) {
        com.selnedor.util.AppUtils.hideKeyboard(SafeFormActivity.this, this);
        Intent intent = new Intent();
        intent.putExtra("InspectTask", mTask);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Walks the form rows in display order. Outside a stop submission, the first required row left
     * empty shows a toast and aborts before anything is saved. Select, bool and edit rows each add
     * one colname/paramId/colvalue object; attachment rows add nothing here, because their files
     * go through attachMap in saveRecordToDb.
     */
    public void submitForm(String flag) {
        int count = mFormLayout.getChildCount();
        JSONArray extendedArray = new JSONArray();
        boolean overlimit = false;
        String checkText = null;
        for (int i = 0; i < count; i++) {
            View childLayout = mFormLayout.getChildAt(i);
            Object obj = childLayout.getTag();
            if (!STOP_EQUIP_FLAG.equals(flag)) {
                // Only rows whose tag is a Boolean are checked, and only when it is true; the add
                // methods set that tag on the rows they mark as required.
                if (obj instanceof Boolean) {
                    boolean isRequired = (Boolean) obj;
                    if (isRequired) {
                        if (childLayout instanceof EquipAttachLayout) {
                            EquipAttachLayout attachLayout = (EquipAttachLayout) childLayout;
                            if (attachLayout.needsValue()) {
                                Toast.makeText(SafeFormActivity.this, attachLayout.getText() + getString(R.string.do_need) + getString(R.string.append_file), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (childLayout instanceof EquipEditLayout) {
                            EquipEditLayout editLayout = (EquipEditLayout) childLayout;
                            if (editLayout.isContentEmpty()) {
                                Toast.makeText(SafeFormActivity.this, editLayout.getText() + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (childLayout instanceof EquipSelectLayout) {
                            EquipSelectLayout selectlayout = (EquipSelectLayout) childLayout;
                            if (selectlayout.isContentEmpty()) {
                                Toast.makeText(SafeFormActivity.this, selectlayout.getText() + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
            }
            // Time rows are EquipSelectLayout instances too, since addTimeLayouts inflates the
            // same class, so they are checked and serialized here.
            if (childLayout instanceof EquipSelectLayout) {
                EquipSelectLayout selectLayout = (EquipSelectLayout) childLayout;
                JSONObject jsonObj = new JSONObject();
                String col_name = selectLayout.getText();
                String content = selectLayout.getContent();
                long paramId = selectLayout.getParamId();
                // Matching the no, exception or abnormal string sets isExcept; the yes string and
                // any other value leave it as it is, so one abnormal answer keeps the whole record
                // abnormal.
                if (!AppUtils.isEmpty(content)) {
                    if (getResources().getString(R.string.equip_no).equals(content)) {
                        isExcept = true;
                    } else if (!getResources().getString(R.string.equip_yes).equals(content)) {
                        if (getResources().getString(R.string.equip_execpt).equals(content)) {
                            isExcept = true;
                        } else if (getResources().getString(R.string.equip_abnomal).equals(content)) {
                            isExcept = true;
                        }
                    }
                }
                try {
                    jsonObj.put("colname", trimColumnName(col_name));
                    jsonObj.put("paramId", paramId);
                    jsonObj.put("colvalue", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                extendedArray.put(jsonObj);
            } else if (childLayout instanceof EquipBoolLayout) {
                EquipBoolLayout selectLayout = (EquipBoolLayout) childLayout;
                JSONObject jsonObj = new JSONObject();
                String col_name = selectLayout.getText();
                String content = selectLayout.getContent();
                long paramId = selectLayout.getParamId();
                if (!AppUtils.isEmpty(content)) {
                    if (getResources().getString(R.string.equip_no).equals(content)) {
                        isExcept = true;
                    } else if (!getResources().getString(R.string.equip_yes).equals(content)) {
                        if (getResources().getString(R.string.equip_execpt).equals(content)) {
                            isExcept = true;
                        } else if (getResources().getString(R.string.equip_abnomal).equals(content)) {
                            isExcept = true;
                        }
                    }
                }
                try {
                    jsonObj.put("colname", trimColumnName(col_name));
                    jsonObj.put("paramId", paramId);
                    jsonObj.put("colvalue", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                extendedArray.put(jsonObj);
            } else if (childLayout instanceof EquipEditLayout) {
                EquipEditLayout textLayout = (EquipEditLayout) childLayout;
                JSONObject jsonObj = new JSONObject();
                String col_name = textLayout.getText();
                String content = textLayout.getContent();
                String type = textLayout.getType();
                String floorLimit = textLayout.getFloorLimit();
                String upperLimit = textLayout.getUpperLimit();
                long paramId = textLayout.getParamId();
                // Limits apply only to num rows that have both limits and a value. For example,
                // floor "10", upper "50" and content "55" parse to 55 > 50, so overlimit is set
                // and checkText keeps the first offending row's name. Values such as "-3" or "1e2"
                // pass neither check, so a toast is shown and the submission stops.
                if ("num".equals(type) && !AppUtils.isEmpty(floorLimit) && !AppUtils.isEmpty(upperLimit) && !AppUtils.isEmpty(content)) {
                    float numContent = 0;
                    float numMax;
                    float numMin;
                    if (isDigitsOnly(content) || isNumeric(content)) {
                        numContent = Float.valueOf(content);
                    } else {
                        Toast.makeText(SafeFormActivity.this, getString(R.string.data_form_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isDigitsOnly(floorLimit) || isNumeric(floorLimit)) {
                        numMin = Float.valueOf(floorLimit);
                    } else {
                        Toast.makeText(SafeFormActivity.this, getString(R.string.data_form_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isDigitsOnly(upperLimit) || isNumeric(upperLimit)) {
                        numMax = Float.valueOf(upperLimit);
                    } else {
                        Toast.makeText(SafeFormActivity.this, getString(R.string.data_form_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if ((numContent < numMin) || (numContent > numMax)) {
                        overlimit = true;
                        if (checkText == null) {
                            checkText = col_name;
                        }
                    }
                }
                try {
                    jsonObj.put("colname", trimColumnName(col_name));
                    jsonObj.put("paramId", paramId);
                    jsonObj.put("colvalue", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                extendedArray.put(jsonObj);
            }
        }
        // 超出限制的时候直接提示提交
        if (overlimit) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(SafeFormActivity.this);
            dialog.setMessage((checkText + getString(R.string.edit_text_length_limit)));
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                	isExcept = true;
                    submitRecord(extendedArray, flag);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    isExcept = false;
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            submitRecord(extendedArray, flag);
        }
    }

    /**
     * Copies taskId, submitTime and the session roadId into mTask and calls finishTask off the
     * main thread, then shows success and closes every activity registered with SysApplication;
     * mEquipmentRecord must already be set by saveRecordToDb.
     */
    private void submitInspectTask() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String taskId = mEquipmentRecord.getTaskId();
                mTask.setTaskId(taskId);
                mTask.setRoadId(roadId);
                mTask.setSubmitTime(mEquipmentRecord.getSubmitTime());
                mTask.finishTask();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Toast.makeText(SafeFormActivity.this, SafeFormActivity.this.getResources().getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
                SysApplication.getInstance().finishAllActivities();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows success and returns the updated mTask to the caller as RESULT_OK.
     */
    private void finishWithSuccess() {
        Toast.makeText(SafeFormActivity.this, getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("InspectTask", mTask);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * An empty answer array is passed as null, and saveRecordToDb then creates an array only if
     * attachments or GPS need one. A full submission saves, and if InspectTaskUtils reports every
     * item checked, asks whether to finish the whole task; otherwise it simply finishes.
     */
    private void submitRecord(JSONArray extendedArray, String flag) {
        if (EQUIP_SUBMIT_FLAG.equals(flag)) {
            if (extendedArray.length() == 0) {
                saveRecordToDb(null);
            } else {
                saveRecordToDb(extendedArray);
            }

            if (InspectTaskUtils.isAllChecked(mTask, SafeFormActivity.this, false)) {
                new AlertDialog.Builder(SafeFormActivity.this).setCancelable(false).setMessage(getString(R.string.inspect_submit_all_task_finish_remind))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                submitInspectTask();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishWithSuccess();
                            }
                        }).show();
            } else {
                finishWithSuccess();
            }

            // The upload starts right after the dialog is shown or finish is called, whatever the
            // user chooses; without a network the records stay stored locally with isSyncStatus
            // "0".
            if (AppUtils.isNetworkConnected(SafeFormActivity.this)) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        InspectionRecordUploader uploader = new InspectionRecordUploader(SafeFormActivity.this, null);
                        uploader.uploadEquipmentRecordsForTask(mEquipmentRecord.getTaskId());
                        uploader.uploadRoadRecordsForTask(mEquipmentRecord.getTaskId());
                        uploader.uploadTaskStatesForTask(mEquipmentRecord.getTaskId());
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (NEXT_EQUIP_FLAG.equals(flag) || STOP_EQUIP_FLAG.equals(flag)) {
            if (extendedArray.length() == 0) {
                saveRecordToDb(null);
            } else {
                saveRecordToDb(extendedArray);
            }
            Toast.makeText(SafeFormActivity.this, getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
            index++;
            if (list != null && list.size() > 0) {
                // For example, with three devices and index raised from 2 to 3, index exceeds size
                // minus one, so the activity returns mTask and finishes.
                if (index <= list.size() - 1) {
                    // 获取下一个设备,判断是否有巡检标准
                    mCurRecord = list.get(index);
                    // The next device is shown only if InspectTaskUtils says it has a standard and
                    // isRecordInSchedule finds no earlier record; otherwise the activity finishes
                    // with a toast.
                    if (InspectTaskUtils.applyStandard(mCurRecord, SafeFormActivity.this)) {
                        // 判断是否是周期巡检并且当前时间段内已经巡检了的
                        if (isRecordInSchedule(mCurRecord)) {
                            Toast.makeText(SafeFormActivity.this, getString(R.string.next_patrol_already_check), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.putExtra("InspectTask", mTask);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            resetForm();
                            bindRecordData();
                        }
                    } else {
                        Toast.makeText(SafeFormActivity.this, getString(R.string.patrol_no_standard), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("InspectTask", mTask);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    // 没有下一个设备
                    Intent intent = new Intent();
                    intent.putExtra("InspectTask", mTask);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * For task type "1", any earlier record by this user for the device and task counts; for other
     * types only records inside the range from finalTime to nextDealTime count, and when either
     * bound is empty the answer is false.
     */
    private boolean isRecordInSchedule(InspectDeviceRecord deviceInfo) {
        String taskType = mTask.getTaskType();
        String taskId = mTask.getTaskId();
        if ("1".equals(taskType)) {
            return hasRecordForDevice(deviceInfo.getDeviceId(), taskId);
        } else {
			String start = mTask.getFinalTime();
			String end = mTask.getNextDealTime();
			if (!AppUtils.isEmpty(start) && !AppUtils.isEmpty(end)) {
				return hasRecordInPeriod(deviceInfo.getDeviceId(), taskId, start, end);
			}
        }
        return false;
    }
    
    /**
     * 获取某个任务下某个设备记录
     */
    public boolean hasRecordForDevice(String deviceId, String taskId) {
		// Only the row count matters; the cursor is closed whether or not rows were found, and a
		// null cursor counts as no record.
		String selection = "userId = ? "
				+ " AND deviceId = ? "
				+ " AND taskId = ? ";
		String[] selectionArgs = {mUserId, deviceId, taskId};
		Cursor c = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection, selectionArgs, null);
		boolean isRecord = false;
		if (c != null && c.getCount() > 0) {
			isRecord = true;
		}

		if (c != null) {
			c.close();
		}
		return isRecord;
	}

    /**
	 * 获取重复巡检的记录
	 */
	public boolean hasRecordInPeriod(String deviceId, String taskId, String start, String end) {
		// submitTime is compared as text, which works because saveRecordToDb writes it in the
		// fixed sdf pattern; both bounds are inclusive.
		String selection = "taskId = ? " + " AND userId = ? " + " AND submitTime >= ? "
				+ " AND submitTime <= ? " + " AND deviceId = ? ";
		String[] selectionArgs = {taskId, mUserId, start, end, deviceId};
		Cursor c = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection, selectionArgs, null);
		boolean isRecord = false;
		if (c != null && c.getCount() > 0) {
			isRecord = true;
		}

		if (c != null) {
			c.close();
		}
		return isRecord;
	}


    /**
     * Null or whitespace-only input is false; otherwise the whole untrimmed string must be digits,
     * so "12" is true but " 12" and "1 2" are false.
     */
    private boolean isDigitsOnly(String str) {
        if ((str == null) || ("".equals(str.trim()))) {
            return false;
        }
        return str.matches("^[0-9]*$");
    }

    /**
     * Accepts exactly one dot with digits on both sides: "3.5" is true, ".5" fails because the
     * first part is empty, and "3." fails because split drops the trailing empty part and leaves
     * one part. Callers pass non-null strings, since contains would throw on null.
     */
    public boolean isNumeric(String str) {
        if (str.contains(".")) {
            String[] parts = str.split("\\.");
            if (parts.length == 2) {
                if (isDigitsOnly(parts[0]) && isDigitsOnly(parts[1])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null or empty column name becomes an empty string, so the JSON colname value is never
     * null.
     */
    private String trimColumnName(String src) {
        if (!AppUtils.isEmpty(src)) {
            int index = src.indexOf("");
            if (index != -1) {
                src = src.substring(0, index);
            }
        } else {
            src = "";
        }
        return src;
    }

    /**
     * Creates a new recordId for each call and generates roadId once. The order of steps matters:
     * attachment rows, per-field fileIds entries and GPS are added to extendedArray before it is
     * stored in the record row; mEquipmentRecord, the checkpoint scan and the task schedule update
     * follow.
     */
    private void saveRecordToDb(JSONArray extendedArray) {
        String recordId = AppUtils.generateUuid();
        if (AppUtils.isEmpty(roadId)) {
            roadId = AppUtils.generateUuid();
        }
        String taskId = mCurRecord.getTaskId();

        // Paths also listed in attachMap are skipped here, because the next block writes them with
        // their field's own file id; without this, each would get two attachment rows. Paths whose
        // media type is 0 are skipped in both blocks.
        if (mAttachments != null && mAttachments.size() > 0) {
            String fileIds = null;
            for (int i = 0; i < mAttachments.size(); i++) {
                String filePath = mAttachments.get(i);
                boolean fileContained = false;
                for (String key : attachMap.keySet()) {
                    ArrayList<AttachmentItem> list = attachMap.get(key);
                    for (int q = 0; q < list.size(); q++) {
                        AttachmentItem item = list.get(q);
                        if (filePath != null && filePath.equals(item.FilePath)) {
                            fileContained = true;
                            break;
                        }
                    }
                    if (fileContained) {
                        break;
                    }
                }
                if (fileContained) {
                    continue;
                }
                int mediaType = AppUtils.getMediaType(filePath);
                if (mediaType == 0) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("serverTaskDetailId", recordId);
                values.put("attachmentType", "INSPECTTASK_ATTACHMENT");
                values.put("userAccount", QPIApplication.getPreference("userAccount", null));
                values.put("localPath", filePath);
                values.put("status", "3");
                values.put("type", String.valueOf(mediaType));
                String fileId = AppUtils.generateUuid();
                values.put("fileId", fileId);
                fileIds = (fileIds == null) ? fileId : fileIds + "," + fileId;
                values.put("size", "0");
                values.put("unloadFlag", "0");
                // The self_modified_ marker in the path is the same one MediaSaveTask checks when
                // it picks the layout for a photo.
                values.put("doModified", filePath.contains("self_modified_") ? "1" : "0");
                getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
            }
        }

        // For each field key, inserts one attachment row per file, reusing the FileId made in
        // MediaSaveTask, then appends an object holding the comma-joined ids and the key. For
        // example, key "12" with files A and B yields "idA,idB"; fileIds is reset after each key
        // so entries do not mix. A key whose files all have media type 0 adds no entry.
        if (attachMap != null && attachMap.size() > 0) {
            Set<String> keySet = attachMap.keySet();
            Iterator<String> keys = keySet.iterator();
            String fileIds = null;
            while (keys.hasNext()) {
                String key = keys.next();
                ArrayList<AttachmentItem> list = attachMap.get(key);
                for (int i = 0; i < list.size(); i++) {
                    String localPath = list.get(i).FilePath;
                    int mediaType = AppUtils.getMediaType(localPath);
                    if (mediaType == 0) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("serverTaskDetailId", recordId);
                    values.put("attachmentType", "INSPECTTASK_ATTACHMENT");
                    values.put("userAccount", QPIApplication.getPreference("userAccount", null));
                    values.put("localPath", localPath);
                    values.put("status", "3");
                    values.put("type", String.valueOf(mediaType));
                    values.put("fileId", list.get(i).FileId);
                    fileIds = (fileIds == null) ? list.get(i).FileId : fileIds + "," + list.get(i).FileId;
                    values.put("size", "0");
                    values.put("unloadFlag", "0");
                    String doMofified = "0";
                    if (localPath.contains("self_modified_")) {
                        doMofified = "1";
                    }
                    values.put("doModified", doMofified);
                    getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
                }
                if (!AppUtils.isEmpty(fileIds)) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("fileIds", fileIds);
                        obj.put("paramId", key);
                        obj.put("", mCurRecord.getAttachmentExtra());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // extendedArray is null when submitRecord passed no answers, so it is created
                    // here only when an entry needs to be added.
                    if (extendedArray == null) {
                        extendedArray = new JSONArray();
                    }
                    extendedArray.put(obj);
                    fileIds = null;
                }
            }
        }
        int gps = mCurRecord.getGpsIsrequired();
        // When the record's GPS flag is 1, the application's current longitude and latitude are
        // appended as one comma-joined string.
        if (1 == gps) {
            QPIApplication app = QPIApplication.getInstance();
            JSONObject obj = new JSONObject();
            try {
                obj.put("gps", app.getLongitude() + "," + app.getLatitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (extendedArray == null) {
                extendedArray = new JSONArray();
            }
            extendedArray.put(obj);
        }
        ContentValues values = new ContentValues();
        values.put("taskId", taskId);
        values.put("roadId", roadId);
        values.put("userId", mUserId);
        values.put("userName", mUserName);
        values.put("recordId", recordId);
        values.put("deviceId", mCurRecord.getDeviceId());
        values.put("followId", mUserId);
        values.put("followName", mUserName);
        values.put("", mCurRecord.getStandardId());
        Date date = new Date();
        String submitTime = sdf.format(date);
        values.put("submitTime", submitTime);

        // isExcept may come from any select or bool answer, or from confirming an out-of-range
        // number in submitForm.
        if (isExcept) {
            values.put("patrolStatus", "2");
            isExcept = false; //交给下一个设备的录入时，将isExcept恢复初始值
        } else {
            // 题录正常
            values.put("patrolStatus", "1");
        }

        // extendedResult is left out of the row when there are no answers, attachments or GPS to
        // record.
        if (extendedArray != null && extendedArray.length() > 0) {
            values.put("extendedResult", extendedArray.toString());
        }
        values.put("isSyncStatus", "0");
        values.put("recordDetail", detailRecord.getText().toString());
        values.put("deviceStateId", mDeviceStateId);
        values.put("deviceStateName", mDeviceStateName);
        if (!AppUtils.isEmpty(receiptId)) {
            values.put("receiptsId", receiptId);
        }
        getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, values);

        // Mirrors the inserted row so submitInspectTask and the uploader can read taskId and
        // submitTime without querying again.
        mEquipmentRecord = new InspectDeviceRecord();
        mEquipmentRecord.setTaskId(taskId);
        mEquipmentRecord.setRoadId(roadId);
        mEquipmentRecord.setUserId(mUserId);
        mEquipmentRecord.setUserName(mUserName);
        mEquipmentRecord.setRecordId(recordId);
        mEquipmentRecord.setDeviceId(mCurRecord.getDeviceId());
        mEquipmentRecord.setFollowId(mUserId);
        mEquipmentRecord.setFollowName(mUserName);
        mEquipmentRecord.setStandardId(mCurRecord.getStandardId());
        mEquipmentRecord.setSubmitTime(submitTime);
        if (extendedArray != null && extendedArray.length() > 0) {
            mEquipmentRecord.setExtendResult(extendedArray.toString());
        }
        mEquipmentRecord.setIsSync(0);
        mEquipmentRecord.setRecordDetail(detailRecord.getText().toString());
        mEquipmentRecord.setDeviceStateId(mDeviceStateId);
        mEquipmentRecord.setDeviceStateName(mDeviceStateName);
        mEquipmentRecord.setReceiptsId(receiptId);

        // 保存到流程数据库中
        String selection = "deviceId = ?";
        String[] selectionArgs = {mCurRecord.getDeviceId()};
        // The device's projectId comes from the equipment info table; if no row matches, no
        // checkpoint scan record is saved for this submission.
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            String projectId = cursor.getString(cursor.getColumnIndex("projectId"));
            CheckPointScanManager.getInstance().saveScanRecord(projectId, 6, recordId, mCurRecord.getRuleName());
        }
        if (cursor != null) {
            cursor.close();
        }

        values = new ContentValues();
        // For task type "2", a new period begins when no finalTime exists yet or when this
        // submission is later than nextDealTime; handleTime and nextTime are then written and
        // mTask is updated in memory. taskState "0" is written for this type in every case. Other
        // types only record handleTime.
        if ("2".equals(mTask.getTaskType())) {
        	String finalTime = mTask.getFinalTime();
        	String nextTime = mTask.getNextDealTime();
        	boolean nextDeal = false;
        	if (com.selnedor.util.AppUtils.isBlank(finalTime)) {
        		nextDeal = true;
        	} else if (!com.selnedor.util.AppUtils.isBlank(nextTime)) {
        		if (isOverdue(date, nextTime)) {
        			nextDeal = true;
        		}
        	}
        	if (nextDeal) {
        		values.put("handleTime", submitTime);
				String next = calcNextTime(submitTime, mTask.getIntervalType(), mTask.getIntervalNum());
				values.put("nextTime", next);
				mTask.setFinalTime(submitTime);
				mTask.setNextDealTime(next);
        	}
            values.put("taskState", "0");
        } else {
            values.put("handleTime", submitTime);
            mTask.setFinalTime(submitTime);
        }
        
        // The update matches only rows of this user's task whose cycle is not '0'; mTask in memory
        // is changed either way.
        String selectionTask = "userId = ? " + " AND taskId = ?" + " AND cycle<>'0'";
        String[] selectionTaskArgs = {QPIApplication.getPreference("userId", ""), taskId};
        getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, selectionTask, selectionTaskArgs);
    }

	/**
	 * True only when the given date is strictly after time; a value sdf cannot parse is caught and
	 * counts as not overdue.
	 */
	private boolean isOverdue(Date date, String time) {
		boolean isOverdue = false;
		try {
			Date d = sdf.parse(time);
			if (date.getTime() > d.getTime()) {
				isOverdue = true;
			}
		} catch (Exception e) {}
		return isOverdue;
	}
	
	/**
	 * Adds an interval to handleTime: type "1" days, "2" hours, "3" 30-day months, "4" weeks, "5"
	 * minutes; any other type adds 0. For example, type "4" with num "2" adds 1,209,600,000 ms,
	 * and type "1" with "1.5" adds 36 hours. An empty count means 1, and doubles keep large counts
	 * from overflowing int.
	 */
	private String calcNextTime(String handleTime, String type, String numStr) {
		// An unparseable handleTime gives an empty nextTime instead of a time.
		Date date = AppUtils.parseDate(handleTime, "yyyy-MM-dd HH:mm:ss");
		if (date == null) {
			return "";
		}
		long currentTime = date.getTime();
		// A count that Double.parseDouble cannot read throws NumberFormatException here, and
		// nothing in this method catches it.
		double num = Double.parseDouble(AppUtils.isEmpty(numStr) ?  "1" : numStr);
		long nextMillis = 0;
		if ("1".equals(type)) {
			nextMillis = (long) (num * 24 * 60 * 60 * 1000);
		} else if ("2".equals(type)) {
			nextMillis = (long) (num * 60 * 60 * 1000);
		} else if ("3".equals(type)) {
			nextMillis = (long) (num *30 * 24 * 60 * 60 * 1000);
		} else if ("4".equals(type)) {
			nextMillis = (long) (num * 7 * 24 * 60 * 60 * 1000);
		} else if ("5".equals(type)) {
			nextMillis = (long) (num * 60 * 1000);
		}
		return AppUtils.formatMillis(currentTime + nextMillis, "yyyy-MM-dd HH:mm:ss");
	}

    /**
     * Parses extendedCol as an object whose keys name field kinds and whose values are arrays of
     * field definitions. Rows are appended in the object's key iteration order, and unknown keys
     * are ignored. A JSONException anywhere stops the rest of the parsing, but rows already added
     * stay on screen.
     */
    @SuppressWarnings("deprecation")
    private void loadFormLayouts() {
        try {
            if (mCurRecord != null && !AppUtils.isEmpty(mCurRecord.getExtendedCol())) {
                JSONObject jsonObj = new JSONObject(mCurRecord.getExtendedCol());
                if (jsonObj.length() > 0) {
                    Iterator<?> it = jsonObj.keys();
                    while (it.hasNext()) {
                        String keyStr = (String) it.next();
                        JSONArray jsonAry = jsonObj.getJSONArray(keyStr);
                        if ("text".equals(keyStr)) {
                            addEditLayouts(jsonAry, keyStr);
                        } else if ("num".equals(keyStr)) {
                            addEditLayouts(jsonAry, keyStr);
                        } else if ("time".equals(keyStr)) {
                            addTimeLayouts(jsonAry, keyStr);
                        } else if ("fileAffix".equals(keyStr)) {
                            if (jsonAry != null && jsonAry.length() > 0){
                                for (int i = 0; i < jsonAry.length(); i++) {
                                    JSONObject obj = jsonAry.getJSONObject(i);
                                    Iterator<?> iterator = obj.keys();
                                    while (iterator.hasNext()) {
                                        String key = (String) iterator.next();
                                        if ("colName".equals(key)) {
                                            continue;
                                        } else if ("isRequired".equals(key)) {
                                            String isRequire = obj.getString(key);
                                            if (!AppUtils.isEmpty(isRequire)) {
                                                if ("".equals(isRequire)) {
                                                    mCurRecord.setFileIsrequired(1);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            addAttachLayouts(jsonAry, keyStr);
                        } else if ("gps".equals(keyStr)) {
                            if (jsonAry != null && jsonAry.length() > 0){
                                for (int i = 0; i < jsonAry.length(); i++) {
                                    JSONObject obj = jsonAry.getJSONObject(i);
                                    Iterator<?> iterator = obj.keys();
                                    while (iterator.hasNext()) {
                                        String key = (String) iterator.next();
                                        if ("isRequired".equals(key)) {
                                            String isRequire = obj.getString(key);
                                            if (!AppUtils.isEmpty(isRequire)) {
                                                if ("".equals(isRequire)) {
                                                    mCurRecord.setGpsIsrequired(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if ("select".equals(keyStr)) {
                            addSelectLayouts(jsonAry, keyStr);
                        } else if ("bool".equals(keyStr)) {
                            addBoolLayouts(jsonAry, keyStr);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one attachment row per definition with a non-blank colName; others are skipped. The
     * title is passed as location name so the attachment screen can label what it captures, and
     * the row's paramId later keys attachMap.
     */
    private void addAttachLayouts(JSONArray jsonAry, String type) {
        if (jsonAry != null && jsonAry.length() > 0) {
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject obj;
                try {
                    obj = jsonAry.getJSONObject(i);
                    if (!com.selnedor.util.AppUtils.isBlank(obj.optString("colName"))) {
                        EquipAttachLayout layout = (EquipAttachLayout) mLayoutInflater.inflate(R.layout.equip_text_attach_layout, null);
                        Iterator<?> it = obj.keys();
                        String col_name = "";
                        String col_content = "";
                        String default_value = "";
                        long paramId = -1;
                        String isRequired = "";
                        while (it.hasNext()) {
                            String keyStr = (String) it.next();
                            if ("colName".equals(keyStr)) {
                                col_name = obj.getString(keyStr);
                            } else if ("colContent".equals(keyStr)) {
                                col_content = obj.getString(keyStr);
                            } else if ("defaultValue".equals(keyStr)) {
                                default_value = obj.getString(keyStr);
                            } else if ("paramId".equals(keyStr)) {
                                paramId = obj.getLong(keyStr);
                            } else if ("isRequired".equals(keyStr)) {
                                isRequired = obj.optString("isRequired", "");
                            }
                        }
                        layout.setIsRequired(isRequired);
                        if ("".equals(isRequired)) {
                            layout.setTag(true);
                            col_name = "" + col_name;
                        }
                        layout.setupField(col_name, col_content, default_value, paramId);
                        layout.setType(type);
						layout.setLocationName(mTvTitle.getText().toString());
                        mFormLayout.addView(layout);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one text or number row per definition. A colLength that parses as an integer installs
     * a LengthFilter; otherwise the exception is swallowed and no filter is set. Units go into the
     * label in parentheses, for example "Pressure" with "MPa" becomes "Pressure(MPa)". Number
     * limits are kept as strings and parsed only in submitForm.
     */
    private void addEditLayouts(JSONArray jsonAry, String type) {
        if (jsonAry != null && jsonAry.length() > 0) {
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject obj;
                try {
                    obj = jsonAry.getJSONObject(i);
                    EquipEditLayout layout = (EquipEditLayout) mLayoutInflater.inflate(R.layout.inspect_text_edit_layout, null);
                    String col_name = "";
                    String col_length = null;
                    InputFilter[] filters = null;
                    String default_value = "";
                    String up = null, down = null;
                    String units = null;
                    long paramId = -1;
                    String isRequired = "";
                    Iterator<?> it = obj.keys();
                    while (it.hasNext()) {
                        String keyStr = (String) it.next();
                        if ("colName".equals(keyStr)) {
                            col_name = obj.getString(keyStr);
                            continue;
                        } else if ("isRequired".equals(keyStr)) {
                            String requiredValue = obj.getString(keyStr);
                            if (requiredValue != null && requiredValue.equals("")) {
                                layout.setTag(true);
                                isRequired = "";
                                continue;
                            }
                        } else if ("colLength".equals(keyStr)) {
                            col_length = obj.getString(keyStr);
                            try {
                                int length = Integer.parseInt(col_length);
                                filters = new InputFilter[]{new InputFilter.LengthFilter(length)};
                            } catch (Exception e) {
                            }
                            continue;
                        } else if ("defaultValue".equals(keyStr)) {
                            default_value = obj.getString(keyStr);
                            continue;
                        } else if ("upperLimit".equals(keyStr)) {
                            up = obj.getString(keyStr);
                            continue;
                        } else if ("floorLimit".equals(keyStr)) {
                            down = obj.getString(keyStr);
                            continue;
                        } else if ("units".equals(keyStr)) {
                            units = obj.getString(keyStr);
                            continue;
                        } else if ("paramId".equals(keyStr)) {
                            paramId = obj.getLong(keyStr);
                            continue;
                        }
                    }
                    if (AppUtils.isEmpty(units)) {
                        layout.bindFieldWithId(col_name, default_value, paramId);
                    } else {
                        layout.bindFieldWithId(col_name + "(" + units + ")", default_value, paramId);
                    }
                    if ("num".equals(type)) {
                        layout.setType("num");
                        layout.setUpperLimit(up);
                        layout.setFloorLimit(down);
                    } else if ("text".equals(type)) {
                        layout.setType("text");
                    }
                    layout.setLenght(col_length);
                    layout.setIsRequired(isRequired);
                    if (filters != null) {
                        layout.setFilters(filters);
                    }
                    mFormLayout.addView(layout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one choice row per definition with options from colContent. For type "bool" the
     * options are replaced by the no|yes resource strings, and a default of "0" or "1" is mapped
     * to no or yes.
     */
    private void addSelectLayouts(JSONArray jsonAry, String type) {
        if (jsonAry != null && jsonAry.length() > 0) {
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject obj;
                try {
                    obj = jsonAry.getJSONObject(i);
                    EquipSelectLayout layout = (EquipSelectLayout) mLayoutInflater.inflate(R.layout.equip_text_select_layout, null);
                    Iterator<?> it = obj.keys();
                    String col_name = "";
                    String col_content = "";
                    String default_value = "";
                    long paramId = -1;
                    while (it.hasNext()) {
                        String keyStr = (String) it.next();
                        if ("colName".equals(keyStr)) {
                            col_name = obj.getString(keyStr);
                        } else if ("colContent".equals(keyStr)) {
                            col_content = obj.getString(keyStr);
                        } else if ("defaultValue".equals(keyStr)) {
                            default_value = obj.getString(keyStr);
                        } else if ("paramId".equals(keyStr)) {
                            paramId = obj.getLong(keyStr);
                        }
                    }
                    if (!AppUtils.isEmpty(type)) {
                        if ("bool".equals(type)) {
                            col_content = getResources().getString(R.string.equip_no) + "|" + getResources().getString(R.string.equip_yes);
                            if ("0".equals(default_value)) {
                                default_value = getResources().getString(R.string.equip_no);
                            } else if ("1".equals(default_value)) {
                                default_value = getResources().getString(R.string.equip_yes);
                            }
                        }
                    }
                    layout.setSelectData(col_name, col_content, default_value, paramId);
                    layout.setType(type);
                    mFormLayout.addView(layout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Options are always the no|yes resource strings, whatever colContent says; the default value
     * is passed to the row unchanged, not mapped from "0" or "1".
     */
    private void addBoolLayouts(JSONArray jsonAry, String type) {
        if (jsonAry != null && jsonAry.length() > 0) {
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject obj;
                try {
                    obj = jsonAry.getJSONObject(i);
                    EquipBoolLayout layout = (EquipBoolLayout) mLayoutInflater.inflate(R.layout.equip_text_bool_layout, null);
                    Iterator<?> it = obj.keys();
                    String col_name = "";
                    String col_content = "";
                    String default_value = "";
                    long paramId = -1;
                    while (it.hasNext()) {
                        String keyStr = (String) it.next();
                        if ("colName".equals(keyStr)) {
                            col_name = obj.getString(keyStr);
                        } else if ("colContent".equals(keyStr)) {
                            col_content = obj.getString(keyStr);
                        } else if ("defaultValue".equals(keyStr)) {
                            default_value = obj.getString(keyStr);
                        } else if ("paramId".equals(keyStr)) {
                            paramId = obj.getLong(keyStr);
                        }
                    }
                    col_content = getResources().getString(R.string.equip_no) + "|" + getResources().getString(R.string.equip_yes);
                    layout.setupField(col_name, col_content, default_value, paramId);
                    layout.setType(type);
                    mFormLayout.addView(layout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Time fields reuse EquipSelectLayout with date data, so submitForm validates and serializes
     * them like select rows.
     */
    private void addTimeLayouts(JSONArray jsonAry, String type) {
        if (jsonAry != null && jsonAry.length() >= 0) {
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject obj;
                try {
                    obj = jsonAry.getJSONObject(i);
                    EquipSelectLayout layout = (EquipSelectLayout) mLayoutInflater.inflate(R.layout.equip_text_select_layout, null);
                    Iterator<?> it = obj.keys();
                    String isRequired = "";
                    long paramId = -1;
                    String col_name = "";
                    while (it.hasNext()) {
                        String keyStr = (String) it.next();
                        if ("colName".equals(keyStr)) {
                            col_name = obj.getString(keyStr);
                        } else if ("isRequired".equals(keyStr)) {
                            String requiredValue = obj.getString(keyStr);
                            if (requiredValue != null && requiredValue.equals("")) {
                                layout.setTag(true);
                                isRequired = "";
                            }
                        } else if ("paramId".equals(keyStr)) {
                            paramId = obj.getLong(keyStr);
                        }
                    }
                    layout.setDateData(col_name, paramId);
                    layout.setType(type);
                    layout.setIsRequired(isRequired);
                    mFormLayout.addView(layout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dismissing a dialog that is still showing avoids a leaked window when the activity goes
     * away; clearing the static Currentlayout stops it from keeping a view of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        Currentlayout = null;
    }

    /**
     * The keyboard is shown on every return, but only RESULT_OK results are processed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        com.selnedor.util.AppUtils.showKeyboard(SafeFormActivity.this, this);
        if (RESULT_OK == resultCode) {
            if (REQUEST_PHOTO == requestCode || 275 == requestCode || REQUEST_MEGAPHONE == requestCode) {
                mProgressDialog = AppUtils.showProgressDialogById(SafeFormActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                MediaSaveTask msTask = new MediaSaveTask(requestCode, data);
                msTask.execute();
            }  else if (REQUEST_QPI_ATTACHMENT == requestCode) {
				mProgressDialog = AppUtils.showProgressDialogById(SafeFormActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				String paramId = null;
				if (Currentlayout != null) {
					Currentlayout.setCamera(true);
					paramId = 	Currentlayout.getParamId() + "";
					if (!attachMap.containsKey(paramId)) {
						attachMap.put(paramId, new ArrayList<AttachmentItem>());
					}
					Currentlayout = null;
				}
				MediaSaveTask msTask2 = new MediaSaveTask(requestCode, data);
				msTask2.setParamId(paramId);
				msTask2.execute();
			} else if (requestCode == 0X119) {
                final Uri uri = data.getData();
                AsyncTask<String, Void, String> savePhotoAsyncTask = new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... arg0) {
                        String path = AppUtils.getPathFromUri(SafeFormActivity.this, uri);
                        if (AppUtils.isEmpty(path)) {
                            return null;
                        }
                        String filePath = null;
                        filePath = ImageUtil.saveWatermarkedPhoto(SafeFormActivity.this, path, "", "");
                        return filePath;
                    }

                    @Override
                    protected void onPreExecute() {
                        mProgressDialog = AppUtils.showProgressDialogById(SafeFormActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
                    }

                    @Override
                    protected void onPostExecute(String filePath) {
                        if (!AppUtils.isEmpty(filePath)) {
                            ArrayList<String> filePaths = new ArrayList<String>();
                            filePaths.add(filePath);
                            Intent data = new Intent();
                            data.putExtra("fileType", REQUEST_PHOTO);
                            data.putExtra("PHOTOS_KEY", filePaths);
                            MediaSaveTask msTask = new MediaSaveTask(requestCode, data);
                            msTask.execute();
                        } else {
                            mProgressDialog.dismiss();
                        }
                    }
                };
                savePhotoAsyncTask.execute();
            } else if (resultCode == RESULT_OK && requestCode == 0x01) {
                if (data != null) {
                    receiptId = data.getStringExtra("taskId");
                }
            }
        }

    }

    /**
     * Stores returned media off the main thread, records their paths, and adds grid entries on the
     * main thread; each instance runs once and drops its references when done.
     */
    private class MediaSaveTask extends AsyncTask<Void, Void, Void> {
        private int requestCode = -1;
        private Intent data = null;
        private ArrayList<File> mediaFiles = null;
        private LayoutInflater inflater = null;
        private String paramId;

        public MediaSaveTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
            this.inflater = getLayoutInflater();
        }

        public void setParamId(String paramId) {
            this.paramId = paramId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(SafeFormActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mediaFiles = new ArrayList<File>();
            if (data != null) {
                // Whenever data is non-null, the fileType extra decides the branch, not the
                // request code passed in; if the extra is missing, the result is 0 and no file is
                // saved.
                requestCode = data.getIntExtra("fileType", 0);
            }
            switch (requestCode) {
                case REQUEST_PHOTO:
                    ArrayList<String> photosPath = data.getStringArrayListExtra("PHOTOS_KEY");
                    if (photosPath != null && photosPath.size() > 0) {
                        for (String filePath : photosPath) {
                            File file = AppUtils.lockMediaFile(filePath);
                            mediaFiles.add(file);
                        }
                    }
                    break;
                case 275:
                    File video = AppUtils.lockCapturedMedia(data);
                    mediaFiles.add(video);
                    break;
                case REQUEST_MEGAPHONE:
                    File audio = AppUtils.lockRecordedMedia(data);
                    mediaFiles.add(audio);
                    break;
                default:
                    break;
            }
            // Every saved file is added to mAttachments; when paramId has a list in attachMap, the
            // file is also added there with a newly generated FileId.
            if (mediaFiles != null && mediaFiles.size() > 0) {
                if (mAttachments == null) {
                    mAttachments = new ArrayList<String>();
                }
                for (File file : mediaFiles) {
                    if (file != null) {
                        mAttachments.add(file.getPath());
                    }
                    if (paramId != null && attachMap.containsKey(paramId)) {
                        ArrayList<AttachmentItem> list = attachMap.get(paramId);
                        AttachmentItem item = new AttachmentItem();
                        item.FileId = AppUtils.generateUuid();
                        item.FilePath = file.getPath();
                        list.add(item);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);
            // Each file gets a MediaAttachment whose type follows the media kind and is inserted
            // before the last element, keeping the add holder last: with only the holder it goes
            // in at 0, and with [A, holder] at 1.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            if (mediaFiles != null && mediaFiles.size() > 0) {
                for (File file : mediaFiles) {
                    MediaAttachment attach = new MediaAttachment();
                    switch (requestCode) {
                        case REQUEST_PHOTO:
                            try {
                                if (file.getPath().contains("self_modified_")) {
                                    inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
                                } else {
                                    inflater.inflate(R.layout.image_attach_button, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            attach.type = 272;
                            break;
                        case 275:
                            inflater.inflate(R.layout.video_attach_button, null);
                            attach.type = 273;
                            break;
                        case REQUEST_MEGAPHONE:
                            inflater.inflate(R.layout.audio_attach_button, null);
                            attach.type = 274;
                            break;
                        default:
                            break;
                    }
                    attach.mediaFile = file;
                    if (mAttachmentsDataHolder == null) {
                        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
                    }
                    mAttachmentsDataHolder.add((mAttachmentsDataHolder.size() == 0) ? 0 : mAttachmentsDataHolder.size() - 1, attach);
                }
            }
            mAttachmentAdapter.notifyDataSetChanged();
            mediaFiles = null;
            data = null;
            inflater = null;
        }
    }

    /**
     * Pairs a file path with the id generated for it; that id is stored as the attachment row's
     * fileId and listed in the field's fileIds entry.
     */
    private class AttachmentItem {
        public String FilePath;
        public String FileId;
    };

	@Override
	public void onMessage(int what, String tag, Object object) {
	}

	/**
	 * Routes taps on the submit, next, stop, work-order and file buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.equip_submit:// 完成该设备巡检完成提交
			// When the record requires a file and the form has no attachment row, at least one
			// collected attachment is needed; when attachment rows exist, their own required
			// checks in submitForm apply instead.
			if (1 == mCurRecord.getFileIsrequired()) {
				int count = mFormLayout.getChildCount();
				boolean isNeed = true;
				for (int i = 0; i < count; i++) {
					View childLayout = mFormLayout.getChildAt(i);
					if (childLayout instanceof EquipAttachLayout) {
						isNeed = false;
						break;
					}
				}
				if (isNeed && (mAttachments == null || mAttachments.size() <= 0)) {
					Toast.makeText(SafeFormActivity.this, "", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if (AppUtils.isDoubleClick(v)) {
				submitForm(EQUIP_SUBMIT_FLAG);
			}
			break;
		case R.id.next_equip:// 巡检下一个设备
			if (AppUtils.isDoubleClick(v)) {
				submitForm(NEXT_EQUIP_FLAG);
			}
			break;
		case R.id.stop_equip:// 选择设备状态提交
			showStatePopup(v);
			break;
		// A work order may be raised only when some select or bool row shows an abnormal answer;
		// its result comes back as request 0x01 and sets receiptId.
		case R.id.tvOrder:// 工单
			if (!hasExceptionState()) {
				showToast(getString(R.string.status_nomarl_can_not_order));
				return;
			}
			Intent intent = new Intent(SafeFormActivity.this, QPITempRecordingActivity.class);
			intent.putExtra("FromInspect", true);
			intent.putExtra("deviceId", mCurRecord.getDeviceId());
			intent.putExtra("deviceTaskId", mTask.getTaskId());
			intent.putExtra("deviceName", mCurRecord.getEquipName());
			intent.putExtra("deviceAddress", mCurRecord.getBuildLocation());
			startActivityForResult(intent, 0x01);
			break;
		case R.id.equip_file_parent:
			showPhotoSourceDialog();
			break;
		}
	}

	/**
	 * The camera is chosen when the picked label equals the photo string; any other choice opens
	 * the audio recorder under REQUEST_MEGAPHONE.
	 */
	private void showPhotoSourceDialog() {
		final String[] mPhtotSelect = getResources().getStringArray(R.array.show_photo_select);
		new AlertDialog.Builder(SafeFormActivity.this).setTitle(R.string.please_select_operate_type).setIcon(android.R.drawable.ic_dialog_info)
				.setItems(mPhtotSelect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						String text = mPhtotSelect[i];
						if (getResources().getString(R.string.equip_photo_select).equals(text)) {
							Intent intent = new Intent(SafeFormActivity.this, QPICameraActivity.class);
							intent.putExtra("IS_VIDEO", false);
							intent.putExtra("locationName", mTvTitle.getText().toString());
							startActivityForResult(intent, REQUEST_PHOTO);
						} else {
							Intent intent = new Intent();
							intent.setClass(SafeFormActivity.this, MediaRecorderActivity.class);
							startActivityForResult(intent, REQUEST_MEGAPHONE);
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Lists the stored device states in a popup as wide as the tapped view. Choosing one stores
	 * its id and name and submits with the stop flag, so required checks are skipped; closing the
	 * popup resets the stop button's text colour.
	 */
	private void showStatePopup(View v) {
		final ArrayList<DeviceState2> data = loadDeviceStates();
		LinearLayout layoutContainer = (LinearLayout) LayoutInflater.from(SafeFormActivity.this).inflate(R.layout.btnset, null);
		DeviceStateAdapter adapter = new DeviceStateAdapter(SafeFormActivity.this, data);
		ListView lv = (ListView) layoutContainer.findViewById(R.id.lv_dialog);
		lv.setAdapter(adapter);
		popupWindow = new PopupWindow(layoutContainer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(v.getWidth());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layoutContainer);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				equipStop.setTextColor(getResources().getColor(android.R.color.black));
			}
		});
		int[] postion = new int[2];
		v.getLocationOnScreen(postion);
		popupWindow.showAsDropDown(v, 0, 10);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DeviceState2 state = data.get(position);
				mDeviceStateId = state.getDeviceStateId();
				mDeviceStateName = state.getDeviceStateName();
				submitForm(STOP_EQUIP_FLAG);
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	/**
	 * Reads every stored device state with no filter; for an empty cursor isAfterLast is already
	 * true, so an empty list is returned.
	 */
	private ArrayList<DeviceState2> loadDeviceStates() {
		ArrayList<DeviceState2> result = new ArrayList<DeviceState2>();
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIP_STATE_INFOR_URI, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			DeviceState2 entity;
			while (!cursor.isAfterLast()) {
				entity = new DeviceState2();
				entity.setDeviceStateName(cursor.getString(cursor.getColumnIndex("deviceStateName")));
				entity.setDeviceStateId(cursor.getString(cursor.getColumnIndex("deviceStateId")));
				entity.setDeviceStateCode(cursor.getString(cursor.getColumnIndex("deviceStateCode")));
				result.add(entity);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Uses the same no, exception and abnormal matching as submitForm, but returns at the first
	 * match instead of scanning every row.
	 */
	private boolean hasExceptionState() {
		int count = mFormLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View childLayout = mFormLayout.getChildAt(i);
			if (childLayout instanceof EquipSelectLayout) {
				EquipSelectLayout selectLayout = (EquipSelectLayout) childLayout;
				String content = selectLayout.getContent();
				if (!AppUtils.isEmpty(content)) {
					if (getResources().getString(R.string.equip_no).equals(content)) {
						return true;
					} else if (getResources().getString(R.string.equip_execpt).equals(content)) {
						return true;
					} else if (getResources().getString(R.string.equip_abnomal).equals(content)) {
						return true;
					}
				}
			} else if (childLayout instanceof EquipBoolLayout) {
				EquipBoolLayout selectLayout = (EquipBoolLayout) childLayout;
				String content = selectLayout.getContent();
				if (!AppUtils.isEmpty(content)) {
					if (getResources().getString(R.string.equip_no).equals(content)) {
						return true;
					} else if (getResources().getString(R.string.equip_execpt).equals(content)) {
						return true;
					} else if (getResources().getString(R.string.equip_abnomal).equals(content)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
