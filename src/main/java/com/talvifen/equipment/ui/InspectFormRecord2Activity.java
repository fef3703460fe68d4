/*
 * Screen for filling in and storing one equipment inspection record, optionally stepping through a
 * list of devices passed in the intent. onCreate reads the record and list, initViews builds four
 * attachment grids and loads the task row through showLoading, and bindDeviceInfo turns the
 * record's extendedCol JSON into field views inside mFormLayout through parseFields and
 * parseFieldLayout. Picked or captured media return through onActivityResult and MediaFileTask
 * into path lists and grid holders, while field photos and scan results go to the field view whose
 * index equals the request code. submitRecord checks the field views and builds a JSON array, and
 * handleSubmitResult passes it to saveAttachments, which writes attachment rows, the record row
 * and the task's handle and next times through the content provider. It then closes the screen or
 * resets the form for the next device, keeping roadId and mTask across devices.
 */
package com.talvifen.equipment.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.model.DeviceState2;
import com.talvifen.model.JsonData;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.MessageRunnable;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the submit, next, stop and order controls and as the
 * FieldLayoutListener of every text, number, select and bool field view it inflates;
 * MessageListener2 messages arrive through onMessage, which ignores them.
 */
public class InspectFormRecord2Activity extends PNBaseActivity implements
        View.OnClickListener, FieldBaseLayout.FieldLayoutListener, MessageRunnable.MessageListener2 {

    private static final String EQUIP_SUBMIT_FLAG = "1"; // 提交确定
    private static final String NEXT_EQUIP_FLAG = "2"; // 提交并执行下一个
    /**
     * Submit type sent after a device state is chosen in the popup; submitRecord skips the
     * required-field checks for it, and handleSubmitResult treats it like NEXT_EQUIP_FLAG by
     * moving on to the next device.
     */
    private static final String STOP_EQUIP_FLAG = "3";

    /**
     * Task row loaded by showLoading for the current record's task id. saveAttachments updates its
     * handle and next times in memory and passes it to InspectTaskUtils.createRoadAndUpdateTask,
     * isCheckedInCycle reads its type and times, and onClick reads its type and id for new orders.
     */
    private InspectTask mTask;
    /**
     * Device record being filled in. When a device list is present it is replaced by
     * list.get(index) at start and again each time the form moves to the next device.
     */
    private InspectDeviceRecord mCurRecord;
    /**
     * Devices stepped through in order by next and stop submits; null or empty means only the
     * single record from the inspectObj extra is handled.
     */
    private List<InspectDeviceRecord> list = null;

    private TextView standarDetail = null;// 巡检标准
    private EditText detailRecord = null;// 巡检描述
    private ProgressDialog mProgressDialog = null;
    private LinearLayout mFormLayout; // 表格内容布局
    private LayoutInflater mLayoutInflater; // Inflaer

    private List<JsonData> mFields; // 字段
    /**
     * Local paths of files added through the main grid; saveAttachments writes one attachment row
     * per path whose media type is not 0.
     */
    private ArrayList<String> mAttachments; // 附件
    /**
     * Photos taken from individual field views; each carries the field's paramId in detailId and a
     * fileId shared by all photos returned from one capture.
     */
    private List<MediaAttachment> mFieldAttachments;
    /**
     * Tiles shown in the main grid; new files are inserted before the last entry so
     * btnAddAttachmentHolder stays at the end.
     */
    private ArrayList<MediaAttachment> mAttachmentsDataHolder; // 附件Holder list
    private TextView equipSubmit = null;// 提交
    private TextView equipRepair = null;//报修
    private TextView equipStop = null;
    private TextView equipNext = null;// 下一页
    private TextView mTvTitle;
    private Button btnRight;

    private AttachmentFileAdapter mAttachmentAdapter;
    private PopupWindow popupWindow;
    /**
     * Link that opens NewOrderActivity for the current device and task.
     */
    private TextView mTvOrder;
    /**
     * Position of mCurRecord in list; handleSubmitResult increments it after every next or stop
     * submit.
     */
    private int index;
    /**
     * Created by the first save and reused for every record saved while this activity instance
     * lives; resetForm leaves it unchanged.
     */
    private String roadId = null;

    /**
     * Set by submitRecord for no or exception answers or by confirming an out-of-range number,
     * then read and cleared by saveAttachments when it chooses patrolStatus.
     */
    private boolean isExcept = false;// 是否有异常项
    /**
     * Copied from the isHideNext extra; when true the next button is hidden and never gets a click
     * listener.
     */
    private boolean isHideNext = false;
    /**
     * Copied from the ishome extra; after a plain submit it makes the screen open
     * EquipmentInspectDetailActivity with the current record before finishing.
     */
    private boolean isHome = false;

    private static final int SMALLER = 2;
    private static final int BIGGER = 1;
    private BottomBarHandler mHandler = new BottomBarHandler();
    public static final int ROUNT_REQUEST_PHOTO = 2102036;
    public static final int REQUEST_PHOTO = 274;
    public static final int REQUEST_MEGAPHONE = 277;
    public static final int REQUEST_PICK = 281;
    public static final int REQUEST_PICK_BEFORE = 288;
    public static final int REQUEST_PICK_ING = 289;
    public static final int REQUEST_PICK_AFTER = 290;
    /**
     * Placeholder tile of the main grid; its pathType of 289 makes gvListener open the media
     * picker instead of a file.
     */
    private MediaAttachment btnAddAttachmentHolder;
    /**
     * Request codes passed to QPIMediaActivity; MediaFileTask compares against them to decide
     * which path list and which grid receive the returned files.
     */
    private static final int REQUEST_QPI_ATTACHMENT = 2336;
    private static final int REQUEST_QPI_ATTACHMENT_BEFORE = 2337;
    private static final int REQUEST_QPI_ATTACHMENT_ING = 2338;
    private static final int REQUEST_QPI_ATTACHMENT_AFTER = 2339;
    /**
     * Per-grid file limits checked before picking: the before and after grids take one file, the
     * in-progress grid ten.
     */
    private static final int PHOTO_MAINTAIN_BEFORE_UPPER = 1;
    private static final int PHOTO_MAINTAIN_IN_UPPER = 10;
    private static final int PHOTO_MAINTAIN_AFTER_UPPER = 1;
    private static final int PHOTO_XUNJIAN_UPPER = 5;
    private static final int MSG_RESIZE = 1;
    // 保养前 附件效果
    private LinearLayout mBeforeLayout;
    private GridView mBeforeGridView;
    private ArrayList<String> mBeforeAttachments;
    private AttachmentFileAdapter mBeforeAdapter;
    private ArrayList<MediaAttachment> mBeforeDataHolder;
    private MediaAttachment btnAddBefore;
    // 保养中 附件
    private LinearLayout mIngLayout;
    private GridView mIngGridView;
    private ArrayList<String> mIngAttachments;
    private AttachmentFileAdapter mIngAdapter;
    private ArrayList<MediaAttachment> mIngDataHolder;
    private MediaAttachment btnAddIng;
    // 保养后 附件
    private LinearLayout mAfterLayout;
    private GridView mAfterGridView;
    private ArrayList<String> mAfterAttachments;
    private AttachmentFileAdapter mAfterAdapter;
    private ArrayList<MediaAttachment> mAfterDataHolder;
    private MediaAttachment btnAddAfter;

    private GridView gvRecordAttachment;
    private TextView mTvDeviceName, mTvDeviceCode;
    private TextView mTvDeviceDesc;

    /**
     * Reads the intent extras before building views, because initViews uses isHideNext. When
     * deviceList is non-empty, the entry at index replaces the inspectObj record. initViews loads
     * mTask through showLoading, and bindDeviceInfo then builds the field views, so the order of
     * these two calls matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspect_form_record_layout);
        SysApplication.getInstance().addActivity(this);
        Intent intent = getIntent();
        isHideNext = intent.getBooleanExtra("isHideNext", false);
        isHome = intent.getBooleanExtra("ishome", false);
        mCurRecord = (InspectDeviceRecord) intent
                .getSerializableExtra("inspectObj");
        list = (List<InspectDeviceRecord>) intent
                .getSerializableExtra("deviceList");
        index = intent.getIntExtra("index", 0);
        // For example a list of five devices with index 2 starts the form on the third device, and
        // later next submits continue from there.
        if (list != null && list.size() > 0) {
            mCurRecord = list.get(index);
        }
        initViews();
        bindDeviceInfo();
    }

    /**
     * Loads the task row for mCurRecord's taskId into a new mTask. The loop ends in break, so only
     * the first row is read. With no row or a null cursor mTask keeps its earlier value, and
     * without mCurRecord no taskId filter is applied.
     */
    private void showLoading() {
        String where = "";
        String[] whereArgs = null;
        if (null != mCurRecord) {
            where = "taskId = ? ";
            whereArgs = new String[]{String.valueOf(mCurRecord.getTaskId())};
        }
        NoticeLogger.info("selection:"+where);
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null,
                where + " ) group by locationId--(", whereArgs, null);
        if (null != cursor) {
            while (cursor.moveToFirst()) {
                mTask = new InspectTask();
                mTask.setTaskId(cursor.getString(cursor
                        .getColumnIndex("taskId")));
                mTask.setTaskType(cursor.getString(cursor
                        .getColumnIndex("taskType")));
                mTask.setIntervalNum(cursor.getString(cursor
                        .getColumnIndex("intervalNum")));
                mTask.setIntervalType(cursor.getString(cursor
                        .getColumnIndex("intervalType")));
                mTask.setTaskCategory(cursor.getInt(cursor
                        .getColumnIndex("taskCategory")));
                mTask.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
                mTask.setStandardLeveId(cursor.getString(cursor.getColumnIndex("standardLeveId")));
                mTask.setFinalTime(cursor.getString(cursor.getColumnIndex("handleTime")));
                mTask.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
                mTask.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
                mTask.setDeviceIds(cursor.getString(cursor.getColumnIndex("deviceId")));
                break;
            }
            cursor.close();
        }
    }

    /**
     * Finds views, attaches listeners and builds four attachment grids, each backed by a holder
     * list seeded with one placeholder tile. The placeholders differ only in useType: left unset
     * for the main grid and 1, 2 and 3 for the before, in-progress and after grids, which
     * launchMediaPicker turns into separate request codes. It finishes by loading mTask and
     * showing only the main grid.
     */
    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
        mLayoutInflater = getLayoutInflater();
        mAttachments = new ArrayList<String>();
        mFields = new ArrayList<JsonData>();
        mFormLayout = (LinearLayout) findViewById(R.id.formLayout);
        standarDetail = (TextView) findViewById(R.id.inspect_standard_value);
        detailRecord = (EditText) findViewById(R.id.inspect_detail);
        equipSubmit = (TextView) findViewById(R.id.equip_submit);
        equipStop = (TextView) findViewById(R.id.stop_equip);
        equipStop.setOnClickListener(this);
        equipRepair = (TextView) findViewById(R.id.equip_repair);
        equipRepair.setVisibility(View.GONE);
        equipNext = (TextView) findViewById(R.id.next_equip);
        if (isHideNext) {
            equipNext.setVisibility(View.GONE);
        } else {
            equipNext.setOnClickListener(this);
        }
        mTvOrder = (TextView) findViewById(R.id.tvOrder);
        mTvOrder.setVisibility(View.VISIBLE);
        mTvOrder.setOnClickListener(this);
        equipSubmit.setOnClickListener(this);

        mTvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
        mTvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
// 附件
        mFieldAttachments = new ArrayList<MediaAttachment>();
        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();

        // Every placeholder gets pathType 289, which the grid listeners check to tell the add tile
        // apart from real files.
        btnAddAttachmentHolder = new MediaAttachment();
        btnAddAttachmentHolder.type = REQUEST_PICK_BEFORE;
        btnAddAttachmentHolder.pathType = 289;
        mAttachmentsDataHolder.add(btnAddAttachmentHolder);


        mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder,
                this);
        gvRecordAttachment = (GridView) findViewById(R.id.iv_attachment_gridview);
        gvRecordAttachment.setAdapter(mAttachmentAdapter);
        gvRecordAttachment.setOnItemClickListener(gvListener);


        mBeforeLayout = (LinearLayout) findViewById(R.id.beforeLayout);
        mBeforeAttachments = new ArrayList<String>();
        mBeforeDataHolder = new ArrayList<MediaAttachment>();
        // useType 1 makes picks from this grid return with REQUEST_QPI_ATTACHMENT_BEFORE, so the
        // files land in mBeforeAttachments.
        btnAddBefore = new MediaAttachment();
        btnAddBefore.type = REQUEST_PICK_BEFORE;
        btnAddBefore.pathType = 289;
        btnAddBefore.useType = 1;
        mBeforeDataHolder.add(btnAddBefore);
        mBeforeAdapter = new AttachmentFileAdapter(mBeforeDataHolder, this);
        mBeforeGridView = (GridView) findViewById(R.id.gridview_before);
        mBeforeGridView.setAdapter(mBeforeAdapter);
        mBeforeGridView.setOnItemClickListener(gvListenerBefore);

        mIngLayout = (LinearLayout) findViewById(R.id.ingLayout);
        mIngAttachments = new ArrayList<String>();
        mIngDataHolder = new ArrayList<MediaAttachment>();
        btnAddIng = new MediaAttachment();
        btnAddIng.type = REQUEST_PICK_BEFORE;
        btnAddIng.pathType = 289;
        btnAddIng.useType = 2;
        mIngDataHolder.add(btnAddIng);
        mIngAdapter = new AttachmentFileAdapter(mIngDataHolder, this);
        mIngGridView = (GridView) findViewById(R.id.gridview_ing);
        mIngGridView.setAdapter(mIngAdapter);
        mIngGridView.setOnItemClickListener(gvListenerIng);

        mAfterLayout = (LinearLayout) findViewById(R.id.afterLayout);
        mAfterAttachments = new ArrayList<String>();
        mAfterDataHolder = new ArrayList<MediaAttachment>();
        btnAddAfter = new MediaAttachment();
        btnAddAfter.type = REQUEST_PICK_BEFORE;
        btnAddAfter.pathType = 289;
        btnAddAfter.useType = 3;
        mAfterDataHolder.add(btnAddAfter);
        mAfterAdapter = new AttachmentFileAdapter(mAfterDataHolder, this);
        mAfterGridView = (GridView) findViewById(R.id.gridview_after);
        mAfterGridView.setAdapter(mAfterAdapter);
        mAfterGridView.setOnItemClickListener(gvListenerAfter);
        mTvDeviceDesc = (TextView) findViewById(R.id.tvDevicDesc);
        // mTask is loaded here so it is set before bindDeviceInfo runs and before any click
        // handler reads its type or id.
        showLoading();
        if (mTask != null && "2".equals("" + mTask.getTaskCategory())) {
        }
        // Only the main attachment grid is shown; the three phase grids stay hidden whatever the
        // task category is.
        gvRecordAttachment.setVisibility(View.VISIBLE);
        mBeforeLayout.setVisibility(View.GONE);
        mIngLayout.setVisibility(View.GONE);
        mAfterLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the field views from the current record's extendedCol, then fills in the standard
     * text and the device name, number and description. mCurRecord must be set, since it is read
     * after parseFields. The standard text is only replaced when non-empty, so a device without
     * one keeps the text shown before.
     */
    private void bindDeviceInfo() {

        if (null != mCurRecord && !AppUtils.isEmpty(mCurRecord.getEquipName()) ) {
            mTvTitle.setText("");
        } else {
            mTvTitle.setText("");
        }
        parseFields();
        String standardDetail = mCurRecord.getStandardDetail();
        if (!AppUtils.isEmpty(standardDetail)) {
            standarDetail.setText(standardDetail);
        }
        mTvDeviceName.setText(mCurRecord.getEquipName());
        mTvDeviceCode.setText(mCurRecord.getDeviceNumber());
        mTvDeviceDesc.setText(mCurRecord.getDeviceDesc());
    }

    /**
     * Each grid goes back to holding only its placeholder. detailRecord, mFieldAttachments and the
     * device state are cleared too, while roadId is kept.
     */
    private void resetForm() {
        // Field views are removed here and rebuilt by the bindDeviceInfo call that follows
        // resetForm in handleSubmitResult.
        mFormLayout.removeAllViews();

        mAttachments.clear();
        mAttachmentsDataHolder.clear();
        mAttachmentsDataHolder.add(btnAddAttachmentHolder);
        mAttachmentAdapter.notifyDataSetChanged();

        mBeforeAttachments.clear();
        mBeforeDataHolder.clear();
        mBeforeDataHolder.add(btnAddBefore);
        mBeforeAdapter.notifyDataSetChanged();

        mIngAttachments.clear();
        mIngDataHolder.clear();
        mIngDataHolder.add(btnAddIng);
        mIngAdapter.notifyDataSetChanged();

        mAfterAttachments.clear();
        mAfterDataHolder.clear();
        mAfterDataHolder.add(btnAddAfter);
        mAfterAdapter.notifyDataSetChanged();

        mFieldAttachments.clear();
        detailRecord.setText("");

        // Clearing the state prevents a state chosen for the previous device from being stored
        // with the next record.
        mDeviceStateId ="";
        mDeviceStateName ="";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hides the soft keyboard and closes the screen; nothing entered in the form is saved.
     */
    public void onBtnBackClicked(View view) {
        com.selnedor.util.AppUtils.hideKeyboard(this, this);
        this.finish();
    }

    /***********************************************
     * 方法功能说明: 提交巡检记录
     *
     * @param submitType 1:提交， 2：提交并执行下一个， 3：选择设备状态后提交
     * @return void
     ***********************************************/
    public void submitRecord(String submitType) {
        // Each child of mFormLayout is one field view in display order, and each accepted field
        // adds one JSON object to array in that same order.
        int count = mFormLayout.getChildCount();
        JSONArray array = new JSONArray();
        boolean isLimit = false;
        String limitColum = null;
        isExcept = false;
        for (int i = 0; i < count; i++) {
            View childAt = mFormLayout.getChildAt(i);
            Object tag = childAt.getTag();
            // Required checks run only for submit and next; the stop path from the device-state
            // popup saves whatever has been filled in. A Boolean tag on the child marks whether
            // the field is required.
            if (!STOP_EQUIP_FLAG.equals(submitType)) {
                if (tag instanceof Boolean) {
                    boolean isNotNull = ((Boolean) tag).booleanValue();
                    if (isNotNull) {
                        if (childAt instanceof FieldEditLayout) {
                            if (((FieldEditLayout) childAt).isContentEmpty()) {
                                Toast.makeText(
                                        InspectFormRecord2Activity.this,
                                        ((FieldEditLayout) childAt).getColName() + getString(R.string.not_null),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (childAt instanceof FieldSelectLayout) {
                            // For select and number fields a true return from initViews counts as
                            // an empty value and blocks the submit with the not-null toast.
                            if (((FieldSelectLayout) childAt).initViews()) {
                                Toast.makeText(
                                        InspectFormRecord2Activity.this,
                                        ((FieldSelectLayout) childAt).getColName() + getString(R.string.not_null),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (childAt instanceof FieldNumLayout) {
                            if (((FieldNumLayout) childAt).initViews()) {
                                Toast.makeText(
                                        InspectFormRecord2Activity.this,
                                        ((FieldNumLayout) childAt).getColName() + getString(R.string.not_null),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
            }

            // Select, bool, edit and number fields are accepted only when changed or when their
            // sort is 0; any other untouched field shows the unfinished toast and stops the whole
            // submit, for every submit type including stop.
            if (childAt instanceof FieldSelectLayout) {
                FieldSelectLayout selectLayout = (FieldSelectLayout) childAt;
                if (selectLayout.isChanged() || selectLayout.getSort() == 0) {
                    JSONObject obj = new JSONObject();
                    String colName = selectLayout.getColName();
                    String content = selectLayout.getContent();
                    long paraId = selectLayout.getParamId();
                    String pmpKey = selectLayout.getPmpKey();
                    // The record becomes abnormal when the answer equals the "no" string or the
                    // "exception" string. isExcept is cleared at the start of each submit, so a
                    // flag set during an aborted attempt does not carry over to the next one.
                    if (!AppUtils.isEmpty(content)) {
                        if (getResources().getString(R.string.equip_no)
                                .equals(content)) {
                            isExcept = true;
                        } else if (!getResources()
                                .getString(R.string.equip_yes).equals(content)
                                && getResources().getString(
                                R.string.equip_execpt).equals(content)) {
                            isExcept = true;
                        }
                    }

                    // Each entry holds colname cut at the full-width colon, paramId, colvalue,
                    // pmpKey, the field's photograph id, scan text, sort and detail; a
                    // JSONException only prints and the partly filled object is still added.
                    try {
                        obj.put("colname", this.stripColonSuffix(colName));
                        obj.put("paramId", paraId);
                        obj.put("colvalue", content);
                        obj.put("pmpKey", pmpKey);
                        obj.put("photograph",
                                selectLayout.getImageId());
                        obj.put("scan",
                                selectLayout.getScanComment());
                        obj.put("sort", selectLayout.getSort());
                        obj.put("detail", selectLayout.getDetail());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(obj);
                } else {
                    Toast.makeText(InspectFormRecord2Activity.this, "任务还没做完", Toast.LENGTH_SHORT).show();
                    return;
                }

            } else if (childAt instanceof FieldBoolLayout) {
                FieldBoolLayout boolLayout = (FieldBoolLayout) childAt;
                if (boolLayout.isChanged() || boolLayout.getSort() == 0) {
                    JSONObject obj = new JSONObject();
                    String colName = boolLayout.getColName();
                    String content = boolLayout.getContent();
                    long paraId = boolLayout.getParamId();
                    String pmpKey = boolLayout.getPmpKey();
                    // Bool answers are compared with the same no and exception strings as select
                    // answers, so either field type can mark the record abnormal.
                    if (!AppUtils.isEmpty(content)) {
                        if (getResources().getString(R.string.equip_no)
                                .equals(content)) {
                            isExcept = true;
                        } else if (!getResources()
                                .getString(R.string.equip_yes).equals(content)
                                && getResources().getString(
                                R.string.equip_execpt).equals(content)) {
                            isExcept = true;
                        }
                    }

                    try {
                        obj.put("colname", this.stripColonSuffix(colName));
                        obj.put("paramId", paraId);
                        obj.put("colvalue", content);
                        obj.put("pmpKey", pmpKey);
                        obj.put("photograph",
                                boolLayout.getImageId());
                        obj.put("scan",
                                boolLayout.getScanComment());
                        obj.put("sort", boolLayout.getSort());
                        obj.put("detail", boolLayout.getDetail());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(obj);
                } else {
                    Toast.makeText(InspectFormRecord2Activity.this, "任务还没做完", Toast.LENGTH_SHORT).show();
                    return;
                }

            } else if (childAt instanceof FieldEditLayout) {
                FieldEditLayout editLayout = (FieldEditLayout) childAt;
                // Text fields never touch isExcept; only the required and changed-or-sort-0 rules
                // apply to them.
                if (editLayout.isChanged() || editLayout.getSort() == 0) {
                    JSONObject obj = new JSONObject();
                    String colName = editLayout.getColName();
                    String content = editLayout.getContent();
                    long paraId = editLayout.getParamId();
                    String pmpKey = editLayout.getPmpKey();
                    try {
                        obj.put("colname", this.stripColonSuffix(colName));
                        obj.put("paramId", paraId);
                        obj.put("colvalue", content);
                        obj.put("pmpKey", pmpKey);
                        obj.put("photograph",
                                editLayout.getImageId());
                        obj.put("scan",
                                editLayout.getScanComment());
                        obj.put("sort", editLayout.getSort());
                        obj.put("detail", editLayout.getDetail());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(obj);
                } else {
                    Toast.makeText(InspectFormRecord2Activity.this, "任务还没做完", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (childAt instanceof FieldNumLayout) {
                FieldNumLayout numLayout = (FieldNumLayout) childAt;
                if (numLayout.isChanged() || numLayout.getSort() == 0) {
                    JSONObject obj = new JSONObject();
                    String colName = numLayout.getColName();
                    String content = numLayout.getContent();
                    // Limits come from the number field; if either limit or the content is empty
                    // the value is stored without any range check.
                    String floor = numLayout.getFloorLimit();
                    String upper = numLayout.getUpperLimit();
                    long numId = numLayout.getParamId();
                    String pmpKey = numLayout.getPmpKey();
                    // The range check runs only when both limits are present and the content is
                    // not empty. Content, floor and upper must each be an unsigned integer or a
                    // decimal with digits on both sides of the point. For example "-3", "3." and
                    // ".5" all raise the format-error toast and stop the submit.
                    if (!AppUtils.isEmpty(floor) && !AppUtils.isEmpty(upper) && !AppUtils.isEmpty(content)) {
                        if (!(isDigits(content) || isDecimal(content))) {
                            Toast.makeText(InspectFormRecord2Activity.this,
                                    getString(R.string.data_form_error),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        float contentNum = Float.valueOf(content);
                        if (!(isDigits(floor) || isDecimal(floor))) {
                            Toast.makeText(InspectFormRecord2Activity.this,
                                    getString(R.string.data_form_error),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        float floorNum = Float.valueOf(floor);
                        if (!(isDigits(upper) || isDecimal(upper))) {
                            Toast.makeText(InspectFormRecord2Activity.this,
                                    getString(R.string.data_form_error),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        float upperNum = Float.valueOf(upper);
                        // An out-of-range value is still stored but flags the submit for
                        // confirmation, and only the first such column name is kept for the
                        // dialog. For example floor 10, upper 20 and content 25 sets isLimit,
                        // while content 20 does not, since both bounds are inclusive.
                        if (contentNum < floorNum || contentNum > upperNum) {
                            isLimit = true;
                            if (limitColum == null) {
                                limitColum = colName;
                            }
                        }
                    }
                    try {
                        obj.put("colname", this.stripColonSuffix(colName));
                        obj.put("paramId", numId);
                        obj.put("colvalue", content);
                        obj.put("pmpKey", pmpKey);
                        obj.put("photograph",
                                numLayout.getImageId());
                        obj.put("scan",
                                numLayout.getScanComment());
                        obj.put("sort", numLayout.getSort());
                        obj.put("detail", numLayout.getDetail());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(obj);
                } else {
                    Toast.makeText(InspectFormRecord2Activity.this, "任务还没做完", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (childAt instanceof FieldDefaultLayout) {
                // Default fields have no input: they are always added with an empty colvalue and
                // never block the submit.
                FieldDefaultLayout defaultLayout = (FieldDefaultLayout) childAt;
                JSONObject obj = new JSONObject();
                String colName = defaultLayout.getColName();
                long defaultId = defaultLayout.getParamId();
                String pmpKey = defaultLayout.getPmpKey();
                try {
                    obj.put("colname", this.stripColonSuffix(colName));
                    obj.put("paramId", defaultId);
                    obj.put("colvalue", "");
                    obj.put("pmpKey", pmpKey);
                    obj.put("photograph",
                            defaultLayout.getImageId());
                    obj.put("scan",
                            defaultLayout.getScanComment());
                    obj.put("sort", defaultLayout.getSort());
                    obj.put("detail", defaultLayout.getDetail());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(obj);
            }
        }

        // When a number was out of range the dialog decides: OK marks the record abnormal and
        // saves, Cancel clears isExcept and leaves the form open without saving.
        // setCancelable(false) forces one of the two buttons to be pressed.
        if (isLimit) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(limitColum + getString(R.string.edit_text_length_limit));
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isExcept = true;
                            handleSubmitResult(array, submitType);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isExcept = false;
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            handleSubmitResult(array, submitType);
        }
    }

    /**
     * Saves through saveAttachments, then decides where the screen goes. For a plain submit it
     * closes, first opening the detail screen when started from home. For next or stop it advances
     * index and, if another device exists and InspectTaskUtils.applyStandard accepts it, resets
     * and rebuilds the form unless that device was already inspected this cycle; otherwise it
     * closes. An empty array is passed as null.
     */
    private void handleSubmitResult(JSONArray array, String submitType) {
        if (EQUIP_SUBMIT_FLAG.equals(submitType)) {//提交
            if (array.length() == 0) {
                saveAttachments(null);
            } else {
                saveAttachments(array);
            }
            Toast.makeText(InspectFormRecord2Activity.this,
                    getString(R.string.submit_successfully),
                    Toast.LENGTH_SHORT).show();
            if (isHome) {
                Intent intent = new Intent();
                intent.setClass(InspectFormRecord2Activity.this,
                        EquipmentInspectDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("inspectDetail", mCurRecord);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        } else if (NEXT_EQUIP_FLAG.equals(submitType) || STOP_EQUIP_FLAG.equals(submitType)) {
            if (array.length() == 0) {
                saveAttachments(null);
            } else {
                saveAttachments(array);
            }
            Toast.makeText(InspectFormRecord2Activity.this,
                    getString(R.string.submit_successfully),
                    Toast.LENGTH_SHORT).show();
            // Example: with five devices, an index of 4 after the increment loads the last device,
            // and an index of 5 closes the screen.
            index++;
            // With no device list nothing happens after the toast and the screen stays open on the
            // submitted form.
            if (null != list && list.size() > 0) {
                if (index <= (list.size() - 1)) {
                    mCurRecord = list.get(index);
                    showLoading();
                    if (InspectTaskUtils.applyStandard(mCurRecord,
                            InspectFormRecord2Activity.this)) {
                        // mTask here has already been reloaded by showLoading for the new
                        // record, so the check uses its task id and current times.
                        if (isCheckedInCycle(mCurRecord)) {
                            Toast.makeText(InspectFormRecord2Activity.this,
                                    getString(R.string.next_equip_already_check), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // resetForm clears the previous device's inputs and attachments,
                            // bindDeviceInfo builds the new device's fields, and showLoading
                            // reloads mTask for the new record's task id.
                            resetForm();
                            bindDeviceInfo();
                            showLoading();
                        }
                    } else {
                        Toast.makeText(InspectFormRecord2Activity.this,
                                getString(R.string.equip_no_standard),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    finish();
                }
            }

        }
    }

    /**
     * For taskType "1" any saved record by this user for the device and task counts as inspected.
     * For other types a record counts only if its submitTime lies between the task's handle time
     * and next time, both inclusive; when either time is empty the device is treated as not yet
     * inspected.
     */
    private boolean isCheckedInCycle(InspectDeviceRecord record) {
        String taskType = mTask.getTaskType();
        String taskId = mTask.getTaskId();
        boolean flag = false; // 未巡检过
        if ("1".equals(taskType)) {
            flag = hasRecordForDevice(record.getDeviceId(), taskId);
        } else {
            String finalHandleTime = mTask.getFinalTime();
            String nextDealTime = mTask.getNextDealTime();
            if (!AppUtils.isEmpty(finalHandleTime)) {
                if (!AppUtils.isEmpty(nextDealTime)) {
                    flag = hasRecordInPeriod(record.getDeviceId(), taskId, finalHandleTime, nextDealTime);
                }
            }
        }
        return flag;
    }

    /**
     * Queries saved equipment records for the logged-in userId preference, the device and the
     * task, and reports true when at least one row matches.
     */
    public boolean hasRecordForDevice(String deviceId, String taskId) {

        String whereSql = "userId" +
                " = ?  AND " +
                "deviceId" +
                " = ?  AND " +
                "taskId" +
                " = ? ";
        String[] whereArgs = new String[]{
                String.valueOf(QPIApplication.getPreference("userId", "")),
                String.valueOf(deviceId),
                String.valueOf(taskId)};

        Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, whereSql, whereArgs, null);
        boolean flag = false;
        if (cursor != null && cursor.getCount() > 0) {
            flag = true; //此次巡检周期已经巡检过
        }
        cursor.close();
        return flag;
    }

    /**
     * Same lookup as hasRecordForDevice with submitTime bounded on both sides by startTime and
     * endTime; the times are bound as strings in the pattern that saveAttachments uses for
     * submitTime.
     */
    public boolean hasRecordInPeriod(String deviceId, String taskId, String startTime,
                                     String endTime) {
        String whereSql = "taskId" +
                " = ?  AND " +
                "userId" +
                " = ?  AND " +
                "submitTime" +
                " >= ?  AND " +
                "submitTime" +
                " <= ?  AND " +
                "deviceId" +
                " = ? ";
        String[] whereArgs = new String[]{
                String.valueOf(taskId),
                String.valueOf(QPIApplication.getPreference("userId", "")),
                String.valueOf(startTime),
                String.valueOf(endTime),
                String.valueOf(deviceId)};
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, whereSql, whereArgs, null);
        boolean flag = false;
        if (cursor != null && cursor.getCount() > 0) {
            flag = true; //此次巡检周期已经巡检过
        }
        cursor.close();
        return flag;
    }

    /**
     * True only for a non-blank string made entirely of the digits 0 to 9. Null, empty or
     * all-space input gives false, and so does any sign, point or space, so "12" passes while "
     * 12" and "-12" fail.
     */
    private boolean isDigits(String data) {
        if (null == data || "".equals(data.trim())) {
            return false;
        }
        String reg = "^[0-9]*$";
        return data.matches(reg);
    }

    /**
     * True only when the string splits on points into exactly two all-digit parts, as with "3.14";
     * "1.2.3" gives three parts and fails, and input without a point fails so whole numbers must
     * pass isDigits instead. The string must not be null; submitRecord passes only non-empty
     * values.
     */
    public boolean isDecimal(String data) {

        boolean falg = true;
        if (data.contains(".")) {
            String[] split = data.split("\\.");
            if (split.length == 2) {
                if (!isDigits(split[0]) || !isDigits(split[1])) {
                    falg = false;
                }
            } else {
                falg = false;
            }
        } else {
            falg = false;
        }
        return falg;
    }

    /**
     * Cuts colName at the first full-width colon, so "Temp：" becomes "Temp"; a name without that
     * colon is returned unchanged and a null or empty name becomes an empty string.
     */
    private String stripColonSuffix(String colName) {
        if (!AppUtils.isEmpty(colName)) {
            int index = colName.indexOf("：");
            if (index != -1) {
                colName = colName.substring(0, index);
            }
        } else {
            colName = "";
        }
        return colName;
    }

    /**
     * 保存附件和巡检记录，并更新任务的处理时间
     */
    private void saveAttachments(JSONArray array) {
        // detailId is new for every saved record and ties the main and phase attachment rows to it
        // through serverTaskDetailId, and it is stored as the record's recordId.
        String detailId = AppUtils.generateUuid();
        // roadId is created once and then reused, so all records saved while this activity lives
        // share one value.
        if (AppUtils.isEmpty(roadId)) {
            roadId = AppUtils.generateUuid();
        }
        String taskId = mCurRecord.getTaskId();

        // 保存照片、录音、视频
        if (mAttachments != null && mAttachments.size() > 0) {
            // fileId collects the generated ids joined by commas, for example two saved files give
            // "idA,idB".
            String fileId = null;
            for (int i = 0; i < mAttachments.size(); i++) {
                String localPath = mAttachments.get(i);
                int type = AppUtils.getMediaType(localPath);
                // Paths for which AppUtils.getMediaType returns 0 are skipped and get neither a
                // row nor an id.
                if (type != 0) {
                    ContentValues values = new ContentValues();
                    values.put("serverTaskDetailId",
                            detailId);
                    values.put("attachmentType",
                            "INSPECTTASK_ATTACHMENT");
                    values.put("userAccount",QPIApplication
                            .getPreference(
                                    "userAccount",
                                    null));
                    values.put("localPath", localPath);
                    values.put("status", "3");
                    values.put("type", String.valueOf(type));
                    String id = AppUtils.generateUuid();
                    values.put("fileId", id);
                    if (fileId != null) {
                        fileId += "," + id;
                    } else {
                        fileId = id;
                    }
                    values.put("size", "0");
                    values.put("unloadFlag", "0");
                    values.put("doModified", localPath.contains("self_modified_") ? "1" : "0");
                    getContentResolver().insert(
                            QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
                }
            }
            // When the record requires files, the joined ids go into the result array with the
            // file paramId and pmpKey; if no file was saved nothing is added even though files are
            // required.
            if (1 == mCurRecord.getFileIsrequired() && !AppUtils.isEmpty(fileId)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("fileIds", fileId);
                    obj.put("paramId",
                            mCurRecord.getFileParamId());
                    obj.put("pmpKey",
                            mCurRecord.getFilePmpKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null == array) {
                    array = new JSONArray();
                }
                array.put(obj);
            }
        }
        // Phase attachments are stored like the main ones but with useType 1, 2 or 3 for before,
        // in progress and after, and their ids are not added to the result array.
        if (mBeforeAttachments != null && mBeforeAttachments.size() > 0) {
            String fileId = null;
            for (int i = 0; i < mBeforeAttachments.size(); i++) {
                String localPath = mBeforeAttachments.get(i);
                int type = AppUtils.getMediaType(localPath);
                if (type != 0) {
                    ContentValues values = new ContentValues();
                    values.put("serverTaskDetailId",
                            detailId);
                    values.put("attachmentType",
                            "INSPECTTASK_ATTACHMENT");
                    values.put("userAccount",QPIApplication
                            .getPreference(
                                    "userAccount",
                                    null));
                    values.put("localPath", localPath);
                    values.put("status", "3");
                    values.put("type", String.valueOf(type));
                    String id = AppUtils.generateUuid();
                    values.put("fileId", id);
                    if (fileId != null) {
                        fileId += "," + id;
                    } else {
                        fileId = id;
                    }
                    values.put("size", "0");
                    values.put("unloadFlag", "0");
                    String doModfied = localPath.contains("self_modified_") ? "1" : "0";
                    values.put("useType", "1");
                    values.put("doModified", doModfied);
                    getContentResolver().insert(
                            QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
                }
            }
        }
        if (mIngAttachments != null && mIngAttachments.size() > 0) {
            String fileId = null;
            for (int i = 0; i < mIngAttachments.size(); i++) {
                String localPath = mIngAttachments.get(i);
                int type = AppUtils.getMediaType(localPath);
                if (type != -0) {
                    ContentValues values = new ContentValues();
                    values.put("serverTaskDetailId",
                            detailId);
                    values.put("attachmentType",
                            "INSPECTTASK_ATTACHMENT");
                    values.put("userAccount",QPIApplication
                            .getPreference(
                                    "userAccount",
                                    null));
                    values.put("localPath", localPath);
                    values.put("status", "3");
                    values.put("type", String.valueOf(type));
                    String id = AppUtils.generateUuid();
                    values.put("fileId", id);
                    if (fileId != null) {
                        fileId += "," + id;
                    } else {
                        fileId = id;
                    }
                    values.put("size", "0");
                    values.put("unloadFlag","0");
                    String doModfied = localPath.contains("self_modified_") ? "1" : "0";
                    values.put("useType",
                            "2");
                    values.put("doModified", doModfied);
                    getContentResolver().insert(
                            QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
                }
            }
        }
        if (mAfterAttachments != null && mAfterAttachments.size() > 0) {
            String fileId = null;
            for (int i = 0; i < mAfterAttachments.size(); i++) {
                String localPath = mAfterAttachments.get(i);
                int type = AppUtils.getMediaType(localPath);
                if (type != -0) {
                    ContentValues values = new ContentValues();
                    values.put("serverTaskDetailId",
                            detailId);
                    values.put("attachmentType",
                            "INSPECTTASK_ATTACHMENT");
                    values.put("userAccount",QPIApplication
                            .getPreference(
                                    "userAccount",
                                    null));
                    values.put("localPath", localPath);
                    values.put("status", "3");
                    values.put("type", String.valueOf(type));
                    String id = AppUtils.generateUuid();
                    values.put("fileId", id);
                    if (fileId != null) {
                        fileId += "," + id;
                    } else {
                        fileId = id;
                    }
                    values.put("size", "0");
                    values.put("unloadFlag", "0");
                    String doModfied = localPath.contains("self_modified_") ? "1" : "0";
                    values.put("useType",
                            "3");
                    values.put("doModified", doModfied);
                    getContentResolver().insert(
                            QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
                }
            }
        }
        // 保存字段上的照片、扫描二维码
        if (mFieldAttachments != null && mFieldAttachments.size() > 0) {
            // Field photos use the field's paramId as serverTaskDetailId, status 4 and the fileId
            // created when the photo was taken, so the row matches the photograph id submitted
            // with that field.
            for (int i = 0; i < mFieldAttachments.size(); i++) {
                MediaAttachment attach = mFieldAttachments.get(i);
                String localPath = attach.filePath;
                String paraimId = attach.fileId;
                String paraId = String.valueOf(attach.detailId);
                int type = AppUtils.getMediaType(localPath);
                if (type != -0) {
                    ContentValues values = new ContentValues();
                    values.put("serverTaskDetailId", paraId);
                    values.put("attachmentType",
                            "FIELD_ATTACHMENT");
                    values.put("userAccount",QPIApplication
                            .getPreference(
                                    "userAccount",""));
                    values.put("localPath", localPath);
                    values.put("status",
                            "4");
                    values.put("type", String.valueOf(type));
                    values.put("fileId", paraimId);
                    values.put("size", "0");
                    values.put("unloadFlag", "0");
                    String dofiled = "0";
                    if(localPath.contains("self_modified_"))
                        dofiled = "1";
                    values.put("doModified", dofiled);
                    getContentResolver().insert(
                            QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
                }
            }
        }
        // When the record requires a location, the current longitude and latitude held by
        // QPIApplication are added as one comma-joined gps value with the GPS paramId and pmpKey.
        if (1 == mCurRecord.getGpsIsrequired()) {
            QPIApplication app = QPIApplication.getInstance();
            JSONObject obj = new JSONObject();
            try {
                String gps = app.getLongitude() + "," + app.getLatitude();
                obj.put("gps", gps);
                obj.put("paramId",
                        mCurRecord.getGpsParamId());
                obj.put("pmpKey",
                        mCurRecord.getGpsPmpKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null == array) {
                array = new JSONArray();
            }
            array.put(obj);
        }
        // One equipment record row per save: the logged-in user is stored as both submitter and
        // follower, submitTime uses the sdf pattern, and extendedResult holds the array only when
        // it has entries.
        ContentValues values = new ContentValues();
        values.put("taskId", taskId);
        values.put("roadId", roadId);
        values.put("userId", QPIApplication.getPreference(
                "userId", ""));
        values.put("userName", QPIApplication.getPreference(
                "userName", ""));
        values.put("recordId", detailId);
        values.put("deviceId",
                mCurRecord.getDeviceId());
        values.put("followId", QPIApplication
                .getPreference("userId", ""));
        values.put("followName", QPIApplication
                .getPreference("userName", ""));
        values.put("gtformId",
                mCurRecord.getStandardId());
        Date date = new Date();
        String time = sdf.format(date);
        values.put("submitTime", time);
        // isExcept is cleared once used, so the next device starts from a normal status.
        if (isExcept) {
            values.put("patrolStatus",
                    "2");
            isExcept = false;
        } else
            values.put("patrolStatus",
                    "1");
        if (null != array && array.length() > 0) {
            values.put("extendedResult",
                    array.toString());
        }
        values.put("isSyncStatus",
                "0");
        // The free-text description and any device state chosen in the popup are stored on the
        // same row.
        values.put("recordDetail", detailRecord
                .getText().toString());
        values.put("deviceStateId",mDeviceStateId);
        values.put("deviceStateName",mDeviceStateName);
        getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI,values);

        // For taskType "2" the handle and next times move only on a first submit or once the
        // stored next time has passed, and every save sets taskState to 0. For any other task type
        // each save stores its time as handleTime.
        ContentValues taskValues = new ContentValues();
        if("2".equals(mTask.getTaskType())){
            String handleTime = mTask.getFinalTime();
            String validTime = mTask.getNextDealTime();
            boolean isFirstSubmit = false;
            if (com.selnedor.util.AppUtils.isBlank(handleTime)) {
                isFirstSubmit = true;
            } else if (!com.selnedor.util.AppUtils.isBlank(validTime)) {
                // Example: a stored next time of 08:00 and a save at 09:00 counts as overdue, so
                // the cycle restarts from 09:00.
                isFirstSubmit = isOverdue(date, validTime);
            }
            if (isFirstSubmit) {
                taskValues.put("handleTime",
                        time);
                // The next time is measured from this save's time, for example interval type "1"
                // with num "2" gives a time 48 hours later.
                String nextTime = calcNextTime(
                        time,
                        mTask.getIntervalType(),
                        mTask.getIntervalNum());

                taskValues.put("nextTime",
                        nextTime);
                // mTask is updated in memory too, so isCheckedInCycle and createRoadAndUpdateTask
                // see the new cycle without a reload.
                mTask.setFinalTime(time);
                mTask.setNextDealTime(nextTime);
            }
            taskValues.put("taskState", "0");
        }else {
            taskValues.put("handleTime",time);
            mTask.setFinalTime(time);
        }

        // Only this user's rows for this task whose cycle is not 0 are updated.
        String where = "userId"+
                " = ? "+
                " AND "+"taskId"+" = ?" +
                " AND "+"cycle"+"<>'0'";
        String[] whereArgs = new String[]{
                String.valueOf(QPIApplication.getPreference("userId", "")),
                String.valueOf(taskId)};
        getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,taskValues,where,whereArgs);
        InspectTaskUtils.createRoadAndUpdateTask(mTask, this);
    }

    /**
     * @Description: 检查巡检任务是否逾期
     * @Param: validTime 有效期限
     * @Return:bool 是否逾期
     */
    private boolean isOverdue(Date nowTime, String validTime) {

        boolean overdue = false;
        Date validDate = null;
        try {
            // Parsing uses the shared sdf pattern; an unparsable validTime is swallowed and
            // reported as not overdue, and equal times are not overdue because the comparison is
            // strict.
            validDate = sdf.parse(validTime);
            if (nowTime.getTime() > validDate.getTime()) {
                overdue = true;
            }
        } catch (Exception e) {

        }
        return overdue;
    }

    /**
     * @Description: 根据间隔类型和间隔数计算下次处理时间
     * @Param:unit 间隔类型, num 间隔数
     * @Return:下次处理时间，解析失败时为空串
     */
    private String calcNextTime(String handledTime, String unit, String num) {
        Date nextdate = AppUtils.parseDate(handledTime, "yyyy-MM-dd HH:mm:ss");
        if (null == nextdate) {
            return "";
        } else {
            long interval = 0;
            // An empty num counts as 1, and num may be fractional, for example "1.5" with unit "2"
            // adds 5,400,000 ms. A num that Double.parseDouble cannot read throws
            // NumberFormatException, which this method does not catch.
            double n = Double.parseDouble(AppUtils.isEmpty(num) ? "1" : num);
            // Unit "1" adds n times 24 hours, "2" n hours, "3" n times 30 days, "4" n times 7 days
            // and "5" n minutes; any other unit adds nothing, so the result equals handledTime.
            // The products are computed in double, so 100 units of 30 days (259,200,000,000 ms) do
            // not overflow.
            if ("1".equals(unit)) {
                interval = (long) (24 * n * 60 * 60 * 1000);
            } else if ("2".equals(unit)) {
                interval = (long) (60 * n * 60 * 1000);
            } else if ("3".equals(unit)) {
                interval = (long) (30 * n * 24 * 60 * 60 * 1000);
            } else if ("4".equals(unit)) {
                interval = (long) (7 * n * 24 * 60 * 60 * 1000);
            } else if ("5".equals(unit)) {
                interval = (long) (60 * n * 1000);
            }
            return AppUtils.formatMillis(nextdate.getTime() + interval, "yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * 方法功能说明: json数据解析
     *
     * @return void
     */
    private void parseFields() {
        // Reads the record's extendedCol, a JSON object whose keys are field types mapped to
        // arrays. fileAffix and gps entries only raise the record's file or GPS required flag when
        // isRequired is "Y"; every other key's entries become JsonData items tagged with that key,
        // then sorted and laid out. Any JSONException, such as a key whose value is not an array,
        // skips sorting and layout, so no field views are added.
        String extendedCol = null;
        try {
            if (null != mCurRecord) {
                extendedCol = mCurRecord.getExtendedCol();
            } else {
                return;
            }
            if (!AppUtils.isEmpty(extendedCol)) {
                JSONObject all = new JSONObject(extendedCol);
                // mFields is cleared only when there is JSON to parse; an empty extendedCol leaves
                // it as it was and adds no views.
                mFields.clear();
                if (all != null && all.length() > 0) {
                    Iterator<String> keys = all.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray jsonArray = all.getJSONArray(key);
                        if (!"fileAffix".equals(key) && !"gps".equals(key)) {
                            addFieldItems(jsonArray, key);
                        } else if ("fileAffix".equals(key)) {
                            if (null != jsonArray && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray
                                            .getJSONObject(i);
                                    Iterator<String> keys1 = object.keys();
                                    while (keys1.hasNext()) {
                                        String key1 = keys1.next();
                                        if (!"colName".equals(key1) && "isRequired".equals(key1)) {
                                            String value = object
                                                    .getString(key1);
                                            if (!AppUtils.isEmpty(value)) {
                                                // The flag is only ever raised to 1 here, never
                                                // cleared, so it stays set on this record object.
                                                if ("Y".equals(value)) {
                                                    mCurRecord
                                                            .setFileIsrequired(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if ("gps".equals(key)) {
                            if (null != jsonArray && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray
                                            .getJSONObject(i);
                                    Iterator<String> keys1 = object.keys();
                                    while (keys1.hasNext()) {
                                        String key1 = keys1.next();
                                        if ("isRequired".equals(key1)) {
                                            String value = object
                                                    .getString(key1);
                                            if (!AppUtils.isEmpty(value)) {
                                                if ("Y".equals(value)) {
                                                    mCurRecord
                                                            .setGpsIsrequired(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Collections.sort(mFields, new FieldSortComparator());
                    parseFieldLayout();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***********************************************
     * 方法功能说明: 把字段数组中的每一项加入mFields
     *
     * @param data
     * @param key 字段类型
     * @return void
     ***********************************************/
    private void addFieldItems(JSONArray data, String key) {
        // Each array element becomes one JsonData holding its sort (0 when missing, through
        // optInt), the raw object and the type key; an element that is not an object is skipped
        // after printing its exception.
        if (null != data && data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject object;
                try {
                    object = data.getJSONObject(i);
                    JsonData jsonData = new JsonData();
                    jsonData.setSort(object.optInt("sort"));
                    jsonData.setJsonObj(object);
                    jsonData.setType(key);
                    mFields.add(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Orders JsonData by ascending sort. Collections.sort is stable, so fields with equal sort
     * keep the order in which the JSON keys and arrays were read.
     */
    class FieldSortComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {

            return compareSortValues((JsonData) lhs, (JsonData) rhs);
        }

        public int compareSortValues(JsonData lhs, JsonData rhs) {

            return (lhs.getSort() - rhs.getSort());
        }
    }

    /***********************************************
     * 方法功能说明: 解析字段()
     *
     * @return void
     ***********************************************/
    private void parseFieldLayout() {

        JsonData jd;
        JSONObject object;
        String type;
        // 遍历mFields集合的所有字段项
        for (int i = 0; i < mFields.size(); i++) {
            jd = mFields.get(i);
            type = jd.getType();
            object = jd.getJsonObj();
            // text, num, select or time, bool and default each inflate their own field view; any
            // other type adds nothing. i is the position in the sorted mFields, so a skipped item
            // still uses up a number.
            if ("text".equals(type)) {
                addEditField(object, type, i);
            } else if ("num".equals(type)) {
                addNumField(object, type, i);
            } else if ("time".equals(type) || "select".equals(type)) {
                addSelectField(object, type, i);
            } else if ("bool".equals(type)) {
                addBoolField(object, type, i);
            } else if ("default".equals(type)) {
                addDefaultField(object, type, i);
            }
        }
    }

    /***********************************************
     * 方法功能说明: 添加默认布局字段()
     *
     * @param object
     * @param type
     * @param i
     * @return void
     ***********************************************/
    private void addDefaultField(JSONObject object, String type, int i) {
        // A null or empty object adds no view, leaving the form one child shorter than mFields.
        if (null != object && object.length() > 0) {
            FieldDefaultLayout dLayout = (FieldDefaultLayout) mLayoutInflater
                    .inflate(R.layout.field_default_layout, null);
            dLayout.bindData(object, type, i);
            mFormLayout.addView(dLayout);
        }
    }

    private void addEditField(JSONObject object, String type, int i) {

        if (null != object && object.length() > 0) {
            FieldEditLayout dLayout = (FieldEditLayout) mLayoutInflater
                    .inflate(R.layout.field_edit_layout, null);
            dLayout.setFieldLayoutListener(InspectFormRecord2Activity.this);
            dLayout.bindData(object, type, i);
            mFormLayout.addView(dLayout);
        }
    }

    private void addNumField(JSONObject object, String type, int i) {
        if (null != object && object.length() > 0) {
            FieldNumLayout dLayout = (FieldNumLayout) mLayoutInflater.inflate(
                    R.layout.field_num_layout, null);
            dLayout.setFieldLayoutListener(InspectFormRecord2Activity.this);
            dLayout.bindData(object, type, i);
            mFormLayout.addView(dLayout);
        }
    }

    private void addSelectField(JSONObject object, String type, int i) {
        if (null != object && object.length() > 0) {
            FieldSelectLayout dLayout = (FieldSelectLayout) mLayoutInflater
                    .inflate(R.layout.field_select_layout, null);
            dLayout.setFieldLayoutListener(InspectFormRecord2Activity.this);
            dLayout.bindData(object, type, i);
            mFormLayout.addView(dLayout);
        }
    }

    private void addBoolField(JSONObject object, String type, int i) {
        if (null != object && object.length() > 0) {
            FieldBoolLayout dLayout = (FieldBoolLayout) mLayoutInflater
                    .inflate(R.layout.field_bool_layout, null);
            dLayout.bindData(object, type, i);
            dLayout.setFieldLayoutListener(InspectFormRecord2Activity.this);
            mFormLayout.addView(dLayout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Routes returned results by request code: camera, recorder and media-picker results go to
     * MediaFileTask, gallery picks are first resolved and watermarked in the background, and any
     * other code is taken as the index of the field view that asked for a photo or a scan. Results
     * other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NoticeLogger.info("requestCode:" + requestCode + "resultCode:" + resultCode);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (REQUEST_PHOTO == requestCode || 275 == requestCode
                || REQUEST_MEGAPHONE == requestCode) {
            mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                    R.string.please_wait_for_a_sec, true, false,
                    mProgressDialog);
            new MediaFileTask(requestCode, data).execute();
        } else if (REQUEST_QPI_ATTACHMENT == requestCode || REQUEST_QPI_ATTACHMENT_BEFORE == requestCode || REQUEST_QPI_ATTACHMENT_ING == requestCode ||
                REQUEST_QPI_ATTACHMENT_AFTER == requestCode) {
            mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
            new MediaFileTask(requestCode, data).execute();
        } else if (requestCode == REQUEST_PICK || requestCode == REQUEST_PICK_BEFORE || requestCode == REQUEST_PICK_ING || requestCode == REQUEST_PICK_AFTER) {
            // The picked content Uri is read here and captured by the background task below.
            Uri originalUri = data.getData();
            new AsyncTask<String, String, String>() {

                @Override
                protected String doInBackground(String... params) {
                    return resolveAndSavePhoto(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    startMediaTask(result);
                }

                // Returns null when the Uri yields no file path, which makes startMediaTask close
                // the progress dialog without adding anything; otherwise it returns the path of
                // the watermarked copy.
                protected String resolveAndSavePhoto(String... params) {
                    String path = AppUtils.getPathFromUri(
                            InspectFormRecord2Activity.this, originalUri);
                    if (AppUtils.isEmpty(path)) {
                        return null;
                    }
                    String filePath = ImageUtil.saveWatermarkedPhoto(
                            InspectFormRecord2Activity.this, path, "", "");
                    return filePath;
                }

                @Override
                protected void onPreExecute() {
                    mProgressDialog = AppUtils.showProgressDialogById(
                            InspectFormRecord2Activity.this,
                            R.string.please_wait_for_a_sec,
                            R.string.please_wait_for_a_sec, false, false,
                            mProgressDialog);
                }

                // A successful pick is wrapped in an Intent shaped like a camera result, with
                // fileType 274 and a one-element PHOTOS_KEY list, so MediaFileTask reads it the
                // same way under the original request code.
                protected void startMediaTask(String filePath) {
                    if (!AppUtils.isEmpty(filePath)) {
                        ArrayList<String> photos = new ArrayList<String>();
                        photos.add(filePath);
                        Intent intent = new Intent();
                        intent.putExtra("fileType", 274);
                        intent.putExtra("PHOTOS_KEY", photos);
                        new MediaFileTask(requestCode, intent).execute();
                    } else {
                        mProgressDialog.dismiss();
                    }
                }

            }.execute();
        } else {
            // The code is used as a child index of mFormLayout; a value outside the current
            // children is dropped without logging.
            if (requestCode < 0 || requestCode >= mFormLayout.getChildCount()) {
                return;
            }
            if (data != null) {
                View childAt = mFormLayout.getChildAt(requestCode);
                NoticeLogger.info("tag:" + childAt.getTag());
                if ("image".equals(childAt.getTag())) {
                    // One fileId is created per result and set on the field as its photograph id,
                    // every returned path shares it, and paramId stays -1 when the child is not a
                    // FieldBaseLayout.
                    String fileId = AppUtils.generateUuid();
                    long paramId = -1;
                    if (childAt instanceof FieldBaseLayout) {
                        FieldBaseLayout imageLayout = (FieldBaseLayout) childAt;
                        imageLayout.setImageId(fileId);
                        paramId = imageLayout.getParamId();
                    }
                    ArrayList<String> photos = data
                            .getStringArrayListExtra("PHOTOS_KEY");
                    if (photos != null && photos.size() > 0) {
                        NoticeLogger.info("photos.size():" + photos.size());
                        for (String path : photos) {
                            NoticeLogger.info("path:" + path);
                            MediaAttachment attachment = new MediaAttachment();
                            attachment.fileId = fileId;
                            attachment.filePath = path;
                            attachment.detailId = paramId;
                            mFieldAttachments.add(attachment);
                        }
                    } else {
                        NoticeLogger.info("photos == null && photos.size() <= 0");
                    }
                } else if ("scan".equals(childAt.getTag())) {
                    // The scan text is stored on the field and later sent as its scan value by
                    // submitRecord.
                    String result = data.getExtras().getString("barcoderesult");
                    NoticeLogger.info("code:" + result);
                    if (childAt instanceof FieldBaseLayout) {
                        ((FieldBaseLayout) childAt).setScanComment(result);
                    }
                }
            } else {
                NoticeLogger.info("data == null");
            }
        }
    }

    /**
     * Runs on the thread that created it: MSG_RESIZE with arg1 of 1 shows bottom_layout, any other
     * arg1 hides it, and other message codes are passed on unchanged.
     */
    class BottomBarHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESIZE:
                    if (msg.arg1 == 1) {
                        findViewById(R.id.bottom_layout).setVisibility(
                                View.VISIBLE);
                    } else {
                        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * MessageListener2 callback; every message is ignored.
     */
    @Override
    public void onMessage(int what, String tag, Object obj) {

    }

    /**
     * Main-grid clicks: the placeholder opens the media picker with no count limit, and any other
     * tile is opened through AppUtils.decryptAndOpenFile behind a progress dialog, except tiles
     * with pathType 277, which do nothing.
     */
    private GridView.OnItemClickListener gvListener = new GridView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MediaAttachment attach = mAttachmentsDataHolder.get(position);
            if (attach != null) {
                if (attach.pathType == 289) {
                    launchMediaPicker(attach.useType);
                } else {
                    if (attach.pathType != 277) {
                        mProgressDialog = AppUtils.showProgressDialogById(
                                InspectFormRecord2Activity.this, -1,
                                R.string.please_wait_for_a_sec, true, false,
                                mProgressDialog);
                        AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(),
                                InspectFormRecord2Activity.this, mProgressDialog);
                    }
                }
            }
        }

    };

    /**
     * Opens QPIMediaActivity with video and voice hidden. useType 1, 2 or 3 selects the before,
     * in-progress or after request code and any other value the main grid's code, so the
     * in-progress placeholder's useType 2 comes back as REQUEST_QPI_ATTACHMENT_ING.
     */
    private void launchMediaPicker(int useType) {
        Intent intent = new Intent(this, QPIMediaActivity.class);
        intent.putExtra("hideVideo", true);
        intent.putExtra("hideVoice", true);
        int requestCode = REQUEST_QPI_ATTACHMENT;
        if(useType == 1)
            requestCode = REQUEST_QPI_ATTACHMENT_BEFORE;
        else if(useType == 2)
            requestCode = REQUEST_QPI_ATTACHMENT_ING;
        else if(useType == 3)
            requestCode = REQUEST_QPI_ATTACHMENT_AFTER;
        startActivityForResult(intent, requestCode);
    }

    /**
     * 读取Media File的后台任务
     */
    private class MediaFileTask extends AsyncTask<Void, Void, Integer> {

        /**
         * requestCode picks the path list and grid that receive the files, and data is the result
         * Intent whose fileType extra selects how they are read.
         */
        private int requestCode = -1;
        private Intent data = null;
        /**
         * Files read in doInBackground and turned into grid tiles in onPostExecute, then cleared.
         */
        private ArrayList<File> mediaFiles = null;

        public MediaFileTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(InspectFormRecord2Activity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false,
                    mProgressDialog);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // fileType 274 reads the PHOTOS_KEY path list, 275 and 277 read one file each through
            // AppUtils; a missing Intent gives -1 and a missing extra 0, and both read nothing.
            mediaFiles = new ArrayList<File>();
            int fileType = -1;
            if (data != null) {
                fileType = data.getIntExtra("fileType", 0);
            }
            switch (fileType) {
                case 274: {
                    ArrayList<String> photos = data
                            .getStringArrayListExtra("PHOTOS_KEY");
                    if (photos != null && photos.size() > 0) {
                        for (String path : photos) {
                            File file = AppUtils.lockMediaFile(path);
                            mediaFiles.add(file);
                        }
                    }
                }
                break;
                case 275: {
                    File file = AppUtils.lockCapturedMedia(data);
                    mediaFiles.add(file);
                }
                break;
                case 277: {
                    File file = AppUtils.lockRecordedMedia(data);
                    mediaFiles.add(file);
                }
                break;
                default:
                    break;
            }

            // Paths are appended to the list matching requestCode; any other code leaves every
            // list unchanged while still producing tiles below.
            if (mediaFiles != null && mediaFiles.size() > 0) {
                if (mAttachments == null) {
                    mAttachments = new ArrayList<String>();
                }
                for (File file : mediaFiles) {
                    if (requestCode == REQUEST_QPI_ATTACHMENT) {
                        mAttachments.add(file.getPath());
                    } else if (requestCode == REQUEST_QPI_ATTACHMENT_BEFORE) {
                        mBeforeAttachments.add(file.getPath());
                    } else if (requestCode == REQUEST_QPI_ATTACHMENT_ING) {
                        mIngAttachments.add(file.getPath());
                    } else if (requestCode == REQUEST_QPI_ATTACHMENT_AFTER) {
                        mAfterAttachments.add(file.getPath());
                    }
                }
            }
            return fileType;
        }

        @Override
        protected void onPostExecute(Integer fileType) {
            super.onPostExecute(fileType);
            AppUtils.dismissDialog(mProgressDialog);
            if (mediaFiles != null && mediaFiles.size() > 0) {
                for (File file : mediaFiles) {
                    MediaAttachment attachment = new MediaAttachment();
                    attachment.mediaFile = file;
                    // The tile type follows fileType: 274 gives 272, 275 gives 273 and 277 gives
                    // 274, and other fileTypes leave type untouched.
                    switch (fileType) {
                        case 274: {
                            attachment.type = 272;
                        }
                        break;
                        case 275: {
                            attachment.type = 273;
                        }
                        break;
                        case 277: {
                            attachment.type = 274;
                        }
                        break;
                        default:
                            break;
                    }
                    // New tiles go just before the last entry so the placeholder stays at the end:
                    // [placeholder] becomes [file, placeholder], and a holder of size 3 receives
                    // the file at index 2.
                    if (requestCode == REQUEST_QPI_ATTACHMENT) {
                        mAttachmentsDataHolder.add(
                                mAttachmentsDataHolder.size() == 0 ? 0 : (mAttachmentsDataHolder
                                        .size() - 1), attachment);
                    } else if (requestCode == REQUEST_QPI_ATTACHMENT_BEFORE) {
                        mBeforeDataHolder.add(
                                mBeforeDataHolder.size() == 0 ? 0 : (mBeforeDataHolder
                                        .size() - 1), attachment);
                    } else if (requestCode == REQUEST_QPI_ATTACHMENT_ING) {
                        mIngDataHolder.add(
                                mIngDataHolder.size() == 0 ? 0 : (mIngDataHolder
                                        .size() - 1), attachment);
                    } else if (requestCode == REQUEST_QPI_ATTACHMENT_AFTER) {
                        mAfterDataHolder.add(
                                mAfterDataHolder.size() == 0 ? 0 : (mAfterDataHolder
                                        .size() - 1), attachment);
                    }
                }
            }

            // Only the grid matching requestCode is refreshed, so tiles added under any other code
            // stay unseen.
            if (requestCode == REQUEST_QPI_ATTACHMENT) {
                mAttachmentAdapter.notifyDataSetChanged();
            } else if (requestCode == REQUEST_QPI_ATTACHMENT_BEFORE) {
                mBeforeAdapter.notifyDataSetChanged();
            } else if (requestCode == REQUEST_QPI_ATTACHMENT_ING) {
                mIngAdapter.notifyDataSetChanged();
            } else if (requestCode == REQUEST_QPI_ATTACHMENT_AFTER) {
                mAfterAdapter.notifyDataSetChanged();
            }
            // Both fields are cleared so the finished task keeps no reference to the files or the
            // result Intent.
            mediaFiles = null;
            data = null;
        }

    }

    /**
     * Same as the main grid, except the placeholder refuses new picks once mBeforeAttachments
     * holds PHOTO_MAINTAIN_BEFORE_UPPER paths; with a limit of 1 the second attempt shows the
     * limit toast.
     */
    private GridView.OnItemClickListener gvListenerBefore = new GridView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MediaAttachment attach = mBeforeDataHolder.get(position);
            if (attach != null) {
                if (attach.pathType == 289) {
                    // size greater than limit minus one means size at or above the limit, for
                    // example one stored path against a limit of 1.
                    if (mBeforeAttachments.size() > (PHOTO_MAINTAIN_BEFORE_UPPER - 1)) {
                        Toast.makeText(
                                InspectFormRecord2Activity.this,
                                getString(R.string.maintain_photo_state_upper, getString(R.string.maintain_photo_before), PHOTO_MAINTAIN_BEFORE_UPPER),
                                Toast.LENGTH_LONG).show();
                    } else {
                        launchMediaPicker(attach.useType);
                    }
                } else {
                    if (attach.pathType != 277) {
                        mProgressDialog = AppUtils.showProgressDialogById(InspectFormRecord2Activity.this, -1,
                                R.string.please_wait_for_a_sec, true, false,
                                mProgressDialog);
                        AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(),
                                InspectFormRecord2Activity.this, mProgressDialog);
                    }
                }
            }
        }

    };

    /**
     * Same as the before grid with PHOTO_MAINTAIN_IN_UPPER: picking is allowed while fewer than 10
     * paths are stored in mIngAttachments.
     */
    private GridView.OnItemClickListener gvListenerIng = new GridView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MediaAttachment attach = mIngDataHolder.get(position);
            if (attach != null) {
                if (attach.pathType == 289) {
                    if (mIngAttachments.size() > (PHOTO_MAINTAIN_IN_UPPER - 1)) {
                        Toast.makeText(
                                InspectFormRecord2Activity.this,
                                getString(R.string.maintain_photo_state_upper, getString(R.string.maintain_photo_in), PHOTO_MAINTAIN_IN_UPPER),
                                Toast.LENGTH_LONG).show();
                    } else {
                        launchMediaPicker(attach.useType);
                    }
                } else {
                    if (attach.pathType != 277) {
                        mProgressDialog = AppUtils.showProgressDialogById(InspectFormRecord2Activity.this, -1,
                                R.string.please_wait_for_a_sec, true, false,
                                mProgressDialog);
                        com.talvifen.util.AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(),
                                InspectFormRecord2Activity.this, mProgressDialog);
                    }
                }
            }
        }
    };

    /**
     * Same as the before grid with PHOTO_MAINTAIN_AFTER_UPPER, so a second after-phase file is
     * refused once one path is stored.
     */
    private GridView.OnItemClickListener gvListenerAfter = new GridView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MediaAttachment attach = mAfterDataHolder.get(position);
            if (attach != null) {
                if (attach.pathType == 289) {
                    if (mAfterAttachments.size() > (PHOTO_MAINTAIN_AFTER_UPPER - 1)) {
                        Toast.makeText(
                                InspectFormRecord2Activity.this,
                                getString(R.string.maintain_photo_state_upper, getString(R.string.maintain_photo_after), PHOTO_MAINTAIN_AFTER_UPPER),
                                Toast.LENGTH_LONG).show();
                    } else {
                        launchMediaPicker(attach.useType);
                    }

                } else {
                    if (attach.pathType != 277) {
                        mProgressDialog = AppUtils.showProgressDialogById(InspectFormRecord2Activity.this, -1,
                                R.string.please_wait_for_a_sec, true, false,
                                mProgressDialog);
                        com.talvifen.util.AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(),
                                InspectFormRecord2Activity.this, mProgressDialog);
                    }
                }
            }
        }
    };

    /**
     * Shared pattern for submitTime and for parsing in isOverdue; calcNextTime parses and formats
     * with the same pattern through AppUtils.
     */
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Submit and next reach submitRecord only when AppUtils.isDoubleClick(v) returns true. The
     * stop button opens the device-state popup, whose choice submits with STOP_EQUIP_FLAG.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.equip_submit:
                if (AppUtils.isDoubleClick(v)) {
                    submitRecord(EQUIP_SUBMIT_FLAG);
                }
                break;
            case R.id.next_equip:
                if (AppUtils.isDoubleClick(v)) {
                    submitRecord(NEXT_EQUIP_FLAG);
                }
                break;
            case R.id.stop_equip:
                showStatePopup(v);
                break;
            case R.id.tvOrder:
                // The order screen receives the device, task, name and location; orderFromType is
                // "1" for taskType "1" and "2" for every other type.
                Intent intent = new Intent(this, NewOrderActivity.class);
                intent.putExtra("FromInspect", true);
                intent.putExtra("deviceId", mCurRecord.getDeviceId());
                intent.putExtra("orderFromType",
                        "1".equals(mTask.getTaskType()) ? "1" : "2");
                intent.putExtra("taskId", mTask.getTaskId());
                intent.putExtra("deviceName", mCurRecord.getEquipName());
                intent.putExtra("deviceAddress", mCurRecord.getBuildLocation());
                startActivity(intent);
                break;

            case R.id.equip_file_parent:
                showPhotoSourceDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Choosing the item equal to the equip_photo_select string opens QPICameraActivity for a photo
     * with REQUEST_PHOTO; every other item opens MediaRecorderActivity with REQUEST_MEGAPHONE.
     */
    private void showPhotoSourceDialog(){
        final String[] selectData = getResources().getStringArray(
                R.array.show_photo_select);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this).setTitle(R.string.please_select_operate_type)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setItems(selectData, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String operationType = selectData[which];
                        if (getResources()
                                .getString(R.string.equip_photo_select)
                                .equals(operationType)) {
                            Intent intent = new Intent(
                                    InspectFormRecord2Activity.this,
                                    QPICameraActivity.class);
                            intent.putExtra("IS_VIDEO", false);
                            startActivityForResult(intent,REQUEST_PHOTO);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(InspectFormRecord2Activity.this,
                                    MediaRecorderActivity.class);
                            startActivityForResult(intent, REQUEST_MEGAPHONE);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.create().show();
    }

    private String mDeviceStateId ="";//设备状态id（存入巡检记录，提交数据时用）
    /**
     * Name of the chosen state, saved beside its id; both stay empty unless a state was chosen for
     * the current device.
     */
    private String mDeviceStateName="";
    /**
     * Shows the stored device states in a drop-down as wide as the clicked button and 10 pixels
     * below it. Choosing a state stores its id and name and submits at once with STOP_EQUIP_FLAG.
     * Any dismissal sets the stop button's text back to black.
     */
    private void showStatePopup(View v) {
        ArrayList<DeviceState2> deviceState = loadDeviceStates();

        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.btnset, null);

        DeviceStateAdapter mAdapter = new DeviceStateAdapter(this, deviceState);


        ListView listPop = (ListView) layout.findViewById(R.id.lv_dialog);

        listPop.setAdapter(mAdapter);


        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(v.getWidth());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(layout);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                equipStop
                        .setTextColor(getResources().getColor(android.R.color.black));
            }
        });

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        popupWindow.showAsDropDown(v, 0, 10);


        listPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                DeviceState2 state =deviceState.get(position);
                mDeviceStateId = state.getDeviceStateId();
                mDeviceStateName = state.getDeviceStateName();
                // submitRecord runs before dismissal, so if a field blocks the submit the popup
                // still closes and the chosen state stays in mDeviceStateId for the next attempt.
                submitRecord(STOP_EQUIP_FLAG);
                popupWindow.dismiss();
                popupWindow = null;
            }
        });
    }

    /**
     * Reads every row of the device-state table in cursor order into DeviceState2 objects with
     * name, id and code. isAfterLast is true on an empty cursor, so an empty table gives an empty
     * list, and a null cursor does too.
     */
    private ArrayList<DeviceState2> loadDeviceStates() {
        ArrayList<DeviceState2> states = new ArrayList<DeviceState2>();

        Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIP_STATE_INFOR_URI, null, null, null, null);
        if(null != cursor){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                String nameString = cursor.getString(cursor.getColumnIndex("deviceStateName"));
                String idString = cursor.getString(cursor.getColumnIndex("deviceStateId"));
                String codeString = cursor.getString(cursor.getColumnIndex("deviceStateCode"));
                DeviceState2 e = new DeviceState2();
                e.setDeviceStateName(nameString);
                e.setDeviceStateId(idString);
                e.setDeviceStateCode(codeString);
                states.add(e);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return states;
    }
}
