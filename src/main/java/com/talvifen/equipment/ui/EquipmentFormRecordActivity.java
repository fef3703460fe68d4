/*
 * Records one inspection result for an equipment task taken from a serialized task list. onCreate
 * picks the task at the passed position, buildFormFields turns its extended-column JSON into
 * editable and select rows, and submitRecord validates and serializes those rows before saveRecord
 * writes the record, any attachment rows and the task's next due time through the content
 * provider. The next-equipment and stop actions advance index through the same list, rebuild the
 * form in place, and finish with RESULT_OK after the last task. Photo, video and audio results
 * come back through onActivityResult, and AttachmentLoadTask adds their paths to the list that
 * saveRecord later reads. The repair button opens an order screen whose successful result only
 * reschedules the task, and a resize listener hides the bottom buttons while the layout is shrunk.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.MediaRecorderActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.model.DeviceState2;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.MessageRunnable.MessageListener2;
import com.talvifen.maintain.ui.NewOrderActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************
 * QPI 功能描述：巡检表单记录界面
 ************************************************/
public class EquipmentFormRecordActivity extends BaseFlingActivity implements android.view.View.OnClickListener, MessageListener2 {

    /**
     * Passed to submitRecord: EQUIP_SUBMIT_FLAG saves and closes the screen, while NEXT_EQUIP_FLAG
     * saves and reloads the form with the next task in list.
     */
    private static final String EQUIP_SUBMIT_FLAG = "1";
    private static final String NEXT_EQUIP_FLAG = "2";
    /**
     * Extra keys read by NewOrderActivity when the repair button opens it.
     */
    private static final String ISNEWORDER = "isneworder";
    private static final String EQUIP_NAME = "equipname";
    /**
     * Request code of the repair order screen; onActivityResult acts on it only when the result is
     * RESULT_OK.
     */
    private static final int SENDNEWORDER = 2014;
    /**
     * Attachment request codes; onActivityResult starts AttachmentLoadTask for these and for 275,
     * and that task picks its button layout and attachment type by the code.
     */
    public static final int REQUEST_PHOTO = 274;
    public static final int REQUEST_MEGAPHONE = 277;
    private LinearLayout mFormLayout;
    /**
     * The task being recorded. It stays null when the list extra is missing or empty, and then
     * loadFormData builds no rows; saveRecord and the click handlers read it without a null check.
     */
    private PatrolTask formEntity = null;
    private ProgressDialog mProgressDialog = null;
    private TextView sendOrder = null;
    private View photographLayout = null;
    private TextView standarDetail = null;
    private EditText detailRecord = null;
    private TextView equipSubmit = null;
    private TextView equipRepair = null;
    private TextView equipStop = null;
    private TextView equipNext = null;
    /**
     * Set by submitRecord when a select answer is the localized no or exception option, or when
     * the out-of-range dialog is confirmed; saveRecord turns it into patrolStatus 2 and then
     * resets it.
     */
    private boolean isExcept = false;
    /**
     * Position of formEntity inside list; the next and stop flows increment it, and reaching
     * list.size() finishes the screen.
     */
    private int index;
    private List<PatrolTask> list = null;
    private Button btnRight;
    private TextView mTvTitle;
    private LinearLayout mAttachmentLayout;
    /**
     * Local paths of the attachments collected for the current record. saveRecord inserts one
     * attachment row per path, clearFormViews sets it to null, and AttachmentLoadTask creates a
     * new list when it finds null.
     */
    private ArrayList<String> mAttachments;
    private LayoutInflater mLayoutInflater;
    private PopupWindow popupWindow;
    /**
     * Values carried in arg1 of MSG_RESIZE messages; BottomLayoutHandler shows the bottom bar for
     * BIGGER and hides it for anything else.
     */
    private static final int SMALLER = 2;
    private static final int BIGGER = 1;
    private static final int MSG_RESIZE = 1;
    /**
     * Created during field initialization, so the handler is bound to the looper of the thread
     * that builds the activity, and handleMessage runs there.
     */
    private BottomLayoutHandler mHandler = new BottomLayoutHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment_form_record_layout);
        Intent intent = getIntent();
        // Unchecked cast: the extra must hold a serializable List of PatrolTask. index defaults to
        // 0, and a position at or beyond the list size makes list.get throw.
        list = (List<PatrolTask>) intent.getSerializableExtra("listobj");
        index = intent.getIntExtra("position", 0);
        if (list != null && list.size() > 0) {
            formEntity = list.get(index);
        }
        // initViews has to run first, because loadFormData writes into standarDetail and mTvTitle
        // and adds rows to mFormLayout, and detailRecord must exist before its key listener is
        // set.
        initViews();
        loadFormData();
        // The cast requires the view with id root_layout to be a ResizeLayout.
        ResizeLayout root = (ResizeLayout) findViewById(R.id.root_layout);
        root.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void onResize(int w, int h, int oldw, int oldh) {
                // Any drop in height counts as SMALLER and any equal or larger height as BIGGER.
                // For example, oldh 1200 and h 700 give SMALLER, which hides bottom_layout;
                // returning to 1200 gives BIGGER and shows it again.
                int change = h < oldh ? SMALLER : BIGGER;
                // Posting to mHandler moves the visibility change out of the resize callback and
                // into a later pass of the looper.
                Message msg = new Message();
                msg.what = MSG_RESIZE;
                msg.arg1 = change;
                mHandler.sendMessage(msg);
            }
        });
        // onKey consumes the Enter key on the free-text field and hides the keyboard, so Enter
        // never inserts a new line there.
        detailRecord.setOnKeyListener(onKey);
    }

    private void initViews() {
        // 初始化UI
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        // The right title button is hidden; saving goes through equipSubmit and equipNext instead,
        // even though its text is still set below.
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
        mLayoutInflater = getLayoutInflater();
        mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
        mAttachments = new ArrayList<String>();
        ((Button) findViewById(R.id.btnRight)).setText(getString(R.string.submit));
        mFormLayout = (LinearLayout) findViewById(R.id.formLayout);
        photographLayout = findViewById(R.id.equip_photo);
        photographLayout.setOnClickListener(this);
        standarDetail = (TextView) findViewById(R.id.equip_standard_situation);
        detailRecord = (EditText) findViewById(R.id.equip_record_content);

        equipSubmit = (TextView) findViewById(R.id.equip_submit);
        equipSubmit.setOnClickListener(this);
        equipStop = (TextView) findViewById(R.id.stop_equip);
        equipRepair = (TextView) findViewById(R.id.equip_repair);
        equipNext = (TextView) findViewById(R.id.next_equip);

        // Each of the four bottom action views routes to onClick, which dispatches on the view id.
        equipSubmit.setOnClickListener(this);
        equipRepair.setOnClickListener(this);
        equipStop.setOnClickListener(this);
        equipNext.setOnClickListener(this);
    }

    /**
     * Without a task the screen keeps only the static layout: no rows, no title and no standard
     * text.
     */
    private void loadFormData() {
        if (formEntity == null) {
            return;
        }
        // 动态添加表单
        buildFormFields();
        standarDetail.setText(formEntity.getStandardDetail());
        mTvTitle.setText(formEntity.getEquipName());
    }

    /**
     * Used before reloading for the next task, so that the next record starts without the previous
     * rows, detail text, pending attachment paths or attachment buttons. mAttachments becomes null
     * rather than empty; saveRecord and AttachmentLoadTask both accept null.
     */
    private void clearFormViews() {
        mAttachments = null;
        mFormLayout.removeAllViews();
        detailRecord.setText("");
        mAttachmentLayout.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hides the keyboard and closes without writing anything.
     */
    public void onBtnBackClicked(View v) {
        com.selnedor.util.AppUtils.hideKeyboard(this, this);
        finish();
    }

    /**
     * Walks the form rows in layout order and stops with a toast at the first required row left
     * empty. Otherwise it builds one JSON object per row, keyed by the row label without its
     * suffix, and flags exceptions from select answers and numeric ranges. An out-of-range value
     * first asks for confirmation; in every other case the record is saved at once and the screen
     * then finishes or moves to the next task according to submitFlag.
     */
    public void submitRecord(String submitFlag) {
        int childCount = mFormLayout.getChildCount();
        // 添加表单内容
        JSONArray array = new JSONArray();
        // Despite its name, this records a value outside its floor and upper limits, not a length
        // problem.
        boolean isLengthLimitExcept = false;
        isExcept = false;
        // Only the label of the first out-of-range row is kept, and it is used in the confirmation
        // message.
        String exceptLable = null;
        for (int i = 0; i < childCount; i++) {
            View childView = mFormLayout.getChildAt(i);
            // Only rows tagged with Boolean true are checked. addTextFields and addTimeFields set
            // that tag when isRequired is "Y"; rows from addSelectFields get no tag, so they are
            // never treated as required.
            Object isRequired = childView.getTag();
            if (isRequired instanceof Boolean) {
                boolean isRequiredStatus = (Boolean) isRequired;
                if (isRequiredStatus) {
                    if (childView instanceof EquipEditLayout) {
                        if (((EquipEditLayout) childView).isContentEmpty()) {
                            Toast.makeText(this, ((EquipEditLayout) childView).getText() + getString(R.string.not_null),
                                    Toast.LENGTH_SHORT).show();
                            // Returning here saves nothing, and only the first empty required row
                            // is reported even if later rows are also empty.
                            return;
                        }
                    } else if (childView instanceof EquipSelectLayout) {
                        if (((EquipSelectLayout) childView).isContentEmpty()) {
                            Toast.makeText(this, ((EquipSelectLayout) childView).getText() + getString(R.string.not_null),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
            // Select, bool and time rows all arrive here as EquipSelectLayout.
            if (childView instanceof EquipSelectLayout) {
                EquipSelectLayout equipSelectLayout = (EquipSelectLayout) childView;
                JSONObject json = new JSONObject();
                String label = equipSelectLayout.getText();
                String content = equipSelectLayout.getContent();
                // The localized no text becomes "0" and marks the record as an exception, yes
                // becomes "1", and the localized exception option keeps its text but also marks an
                // exception. Any other text, and empty content, is stored unchanged.
                if (!AppUtils.isEmpty(content)) {
                    if (getResources().getString(R.string.equip_no).equals(content)) {// 否
                        content = "0";
                        isExcept = true;
                    } else if (getResources().getString(R.string.equip_yes).equals(content)) {// 是
                        content = "1";
                    } else if (getResources().getString(R.string.equip_execpt).equals(content)) {
                        isExcept = true;
                    }
                }
                try {
                    // Each row becomes its own object, for example {"Pressure(kPa)":"15"}, so two
                    // rows with the same label produce two separate objects instead of overwriting
                    // each other.
                    json.put(stripLabelSuffix(label), content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(json);
            } else if (childView instanceof EquipEditLayout) {
                // This is the edit row; it only reuses the variable name from the select branch.
                EquipEditLayout equipSelectLayout = (EquipEditLayout) childView;
                JSONObject json = new JSONObject();
                String label = equipSelectLayout.getText();
                String content = equipSelectLayout.getContent();
                String type = equipSelectLayout.getType();
                String upper = equipSelectLayout.getUpperLimit();
                String floor = equipSelectLayout.getFloorLimit();
                float content_f;
                float upper_f;
                float floor_f;
                // The range check runs only for non-empty "num" fields that have both limits set.
                if ("num".equals(type)) {
                    if (!AppUtils.isEmpty(floor) && !AppUtils.isEmpty(upper) && !AppUtils.isEmpty(content)) {
                        // isNumeric accepts only plain digits, so integer strings get ".0"
                        // appended before parsing ("12" becomes "12.0", which gives 12.0f). Text
                        // with a sign or a decimal point goes straight to Float.valueOf, which
                        // throws NumberFormatException for text that is not a number.
                        if (isNumeric(content)) {
                            content_f = Float.valueOf(content + ".0");
                        } else {
                            content_f = Float.valueOf(content);
                        }

                        if (isNumeric(floor)) {
                            floor_f = Float.valueOf(floor + ".0");
                        } else {
                            floor_f = Float.valueOf(floor);
                        }
                        if (isNumeric(upper)) {
                            upper_f = Float.valueOf(upper + ".0");
                        } else {
                            upper_f = Float.valueOf(upper);
                        }
                        // Both bounds are inclusive. With floor 10 and upper 20, the values 10 and
                        // 20 pass, while 9.5 or 20.1 set the flag. The value is still stored in
                        // the JSON either way.
                        if (content_f < floor_f || content_f > upper_f) {
                            isLengthLimitExcept = true;
                            if (exceptLable == null) {
                                exceptLable = label;
                            }
                        }
                    }
                }
                try {
                    json.put(stripLabelSuffix(label), content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(json);
            }
        }
        // An out-of-range value needs explicit confirmation. Confirming saves the record as an
        // exception; cancelling writes nothing and leaves the form as it is for correction.
        if (isLengthLimitExcept) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(exceptLable + getString(R.string.edit_text_length_limit));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming forces patrolStatus 2 even when every select answer was normal.
                    isExcept = true;
                    // 添加巡检记录
                    if (array.length() == 0) {
                        saveRecord(null);
                    } else {
                        saveRecord(array);
                    }
                    if (EQUIP_SUBMIT_FLAG.equals(submitFlag)) {
                        Toast.makeText(EquipmentFormRecordActivity.this, getString(R.string.submit_successfully),
                                Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (NEXT_EQUIP_FLAG.equals(submitFlag)) {
                        Toast.makeText(EquipmentFormRecordActivity.this, getString(R.string.submit_successfully),
                                Toast.LENGTH_SHORT).show();
                        // Moves to the next task and rebuilds the form in place; after the last
                        // task it returns RESULT_OK and finishes. If list is null or empty,
                        // neither branch runs and the screen stays open.
                        index += 1;
                        if (list != null && list.size() > 0) {
                            if (index <= list.size() - 1) {
                                formEntity = list.get(index);
                                clearFormViews();
                                loadFormData();
                            } else {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    }
                }
            });
            // Cancel drops the array built above. submitRecord resets isExcept at its start
            // anyway, so the next attempt recomputes every flag.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isExcept = false;
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            // A non-cancelable dialog can only be closed with one of its two buttons, so each
            // range warning ends in an explicit choice.
            dialog.setCancelable(false);
            dialog.show();
        } else {// 添加巡检记录
            // Same save-then-navigate sequence as the confirm button above, used when every
            // numeric value is in range.
            if (array.length() == 0) {
                saveRecord(null);
            } else {
                saveRecord(array);
            }

            if (EQUIP_SUBMIT_FLAG.equals(submitFlag)) {
                Toast.makeText(this, getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else if (NEXT_EQUIP_FLAG.equals(submitFlag)) {
                Toast.makeText(this, getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
                index += 1;
                if (list != null && list.size() > 0) {
                    if (index <= list.size() - 1) {
                        formEntity = list.get(index);
                        clearFormViews();
                        loadFormData();
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Returns true only for non-blank strings made entirely of ASCII digits. "12" gives true,
     * while "12.5", "-3" and " 7" give false; the last fails because the pattern is matched
     * against the untrimmed text.
     */
    private boolean isNumeric(String str) {
        if (str == null || "".equals(str.trim())) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[0-9]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Returns the text before the first full-width colon, the whole label when there is none, and
     * an empty string when AppUtils.isEmpty reports the label as empty. For example, "Temp：" gives
     * "Temp". Labels built by addTextFields and addSelectFields always end with that colon.
     */
    private String stripLabelSuffix(String label) {
        String result = "";
        if (!AppUtils.isEmpty(label)) {
            int indexColon = label.indexOf("：");
            if (indexColon != -1) {
                result = label.substring(0, indexColon);
            } else {
                result = label;
            }
        }
        return result;
    }

    /**
     * Inserts one attachment row per usable path, appends fileIds and GPS entries to the form JSON
     * when the task requires them, inserts the equipment record, and then updates the task's last
     * operation time, next time and last extended result. It needs a non-null formEntity.
     */
    private void saveRecord(JSONArray array) {
        // The record id links the attachment rows, through serverTaskDetailId, to the record row
        // inserted below.
        String recordId = AppUtils.generateUuid();
        String taskId = formEntity.getTaskId();
        // 附件数据库操作
        String fileIds = null;
        if (mAttachments != null && mAttachments.size() > 0) {
            for (int i = 0; i < mAttachments.size(); i++) {
                String tempLocalPath = mAttachments.get(i);
                int type = AppUtils.getMediaType(tempLocalPath);
                // Paths for which getMediaType returns 0 are skipped entirely: they get no row and
                // no id in fileIds.
                if (type != 0) {
                    ContentValues tempValue = new ContentValues();
                    tempValue.put("serverTaskDetailId", recordId);
                    tempValue.put("attachmentType", "EQUIPTASK_ATTACHMENT");
                    tempValue.put("userAccount", QPIApplication.getPreference("userAccount", null));
                    tempValue.put("localPath", tempLocalPath);
                    tempValue.put("status", "3");
                    tempValue.put("type", String.valueOf(type));
                    String fileId = AppUtils.generateUuid();
                    tempValue.put("fileId", fileId);
                    // Ids are joined with commas; two attachments give "idA,idB".
                    if (fileIds != null) {
                        fileIds = fileIds + "," + fileId;
                    } else {
                        fileIds = fileId;
                    }
                    tempValue.put("size", "0");
                    tempValue.put("unloadFlag", "0");
                    // The "self_modified_" marker in the path is the same one AttachmentLoadTask
                    // uses to choose the modified-image button.
                    tempValue.put("doModified", tempLocalPath.contains("self_modified_") ? "1" : "0");

                    getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, tempValue);
                }
            }
            // The fileIds entry is added only when buildFormFields marked attachments as required
            // and at least one path passed the type check. The attachment rows above are inserted
            // either way.
            if (1 == formEntity.getFileIsrequired() && !AppUtils.isEmpty(fileIds)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("fileIds", fileIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (array == null) {
                    array = new JSONArray();
                }
                array.put(json);
            }
        }
        // gps
        if (1 == formEntity.getGpsIsrequired()) {
            QPIApplication app = QPIApplication.getInstance();
            JSONObject json = new JSONObject();
            try {
                json.put("gps", app.getLongitude() + "," + app.getLatitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (array == null) {
                array = new JSONArray();
            }
            array.put(json);
        }

        ContentValues myvalue = new ContentValues();
        myvalue.put("taskId", taskId);
        myvalue.put("userId", formEntity.getUserId());
        myvalue.put("userName", QPIApplication.getPreference("userName", ""));
        myvalue.put("recordId", recordId);
        Date nowDate = new Date();
        String nowDateStr = sdf.format(nowDate);
        myvalue.put("submitTime", nowDateStr);
        // The flag is cleared after use, so the next record saved on this screen starts as normal
        // (patrolStatus 1).
        if (isExcept) {
            myvalue.put("patrolStatus", "2");
            isExcept = false;
        } else {
            myvalue.put("patrolStatus", "1");
        }
        // extendedResult is left out completely when there are no rows, attachment ids or GPS
        // entries.
        if (array != null && array.length() > 0) {
            myvalue.put("extendedResult", array.toString());
        }
        // The free-text remark is stored even when empty.
        myvalue.put("recordDetail", detailRecord.getText().toString());
        myvalue.put("isSyncStatus", "0");
        myvalue.put("submitStyle", "0");
        getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, myvalue);
        // 更新巡检任务的协议周期执行状态
        ContentValues pro_taskValue = new ContentValues();
        pro_taskValue.put("finalOperateTime", nowDateStr);
        String intervalType = formEntity.getIntervalType();
        // Adds the task interval to the current time; see computeNextTime for each interval type
        // and for the empty result on bad input.
        String nextTime = computeNextTime(nowDateStr, intervalType, formEntity.getIntervalNum());
        // With interval type "2", a next time later than today's end time moves to tomorrow's
        // start time. For example, at 16:30 with a two-hour interval the next time is 18:30; if
        // endTime is 18:00, the result is today's date at startTime (say 08:00) plus one day.
        if ("2".equals(intervalType)) {
            // 时段控制，下一次开始时间为一天中的巡检时间+1天
            String todayEndTimeStr = dateFormat.format(nowDate) + " " + formEntity.getEndTime();
            String startTimeStr = formEntity.getStartTime();
            try {
                Date nextDate = sdf.parse(nextTime);
                Date todayEndDate = sdf.parse(todayEndTimeStr);
                if (nextDate.getTime() > todayEndDate.getTime()) {
                    String tomorrowDateStr = dateFormat.format(nowDate) + " " + startTimeStr;
                    String time = computeNextTime(tomorrowDateStr, "1", "1");
                    pro_taskValue.put("nextTime", time);
                } else {
                    pro_taskValue.put("nextTime", nextTime);
                }
            } catch (ParseException e) {
                // If either string cannot be parsed, for instance an empty next time or a
                // malformed end time, the plain computed next time is kept.
                pro_taskValue.put("nextTime", nextTime);
            }
        } else {
            pro_taskValue.put("nextTime", nextTime);
        }

        if (array != null && array.length() > 0) {
            pro_taskValue.put("finalExtendResult", array.toString());
        }
        // Only this user's rows for the task whose cycle is not '0' are updated. The user id comes
        // from preferences, not from formEntity.
        String where_updaPro = "userId =?  AND taskId =? AND cycle<>'0'";
        String[] whereArgs = new String[] { String.valueOf(QPIApplication.getPreference("userId", "")),
                String.valueOf(taskId) };
        getContentResolver().update(QPIPhoneProvider.EQUIPMENT_TASK_URI, pro_taskValue, where_updaPro, whereArgs);
    }

    /**
     * Turns the task's extendedCol JSON into form rows. Each top-level key maps to an array, and
     * rows are added in the order jo.keys() yields them; keys it does not recognise are ignored. A
     * JSONException, for example a key whose value is not an array, stops the remaining keys but
     * keeps the rows already added.
     */
    private void buildFormFields() {
        try {
            if (formEntity != null) {
                String extendedCol = formEntity.getExtendedCol();
                if (!AppUtils.isEmpty(extendedCol)) {
                    JSONObject jo = new JSONObject(extendedCol);
                    if (jo.length() > 0) {
                        Iterator<String> it = jo.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            JSONArray ja = jo.getJSONArray(key);
                            // Text and num fields share addTextFields; the type argument decides
                            // whether submitRecord later runs the range check.
                            if ("text".equals(key)) {
                                addTextFields(ja, key);
                            } else if ("num".equals(key)) {
                                addTextFields(ja, key);
                            } else if ("time".equals(key)) {
                                addTimeFields(ja, key);
                            } else if ("fileAffix".equals(key)) {
                                // fileAffix and gps add no rows; they only set required flags on
                                // formEntity for saveRecord. Any element with isRequired "Y" sets
                                // the flag to 1, and nothing here sets it back to 0.
                                if (ja != null && ja.length() > 0) {
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject fileAffixJo = ja.getJSONObject(i);
                                        Iterator<String> keys = fileAffixJo.keys();
                                        while (keys.hasNext()) {
                                            String tempKey = keys.next();
                                            if ("isRequired".equals(tempKey)) {
                                                String value = fileAffixJo.getString(tempKey);
                                                if (!AppUtils.isEmpty(value) && "Y".equals(value)) {
                                                    formEntity.setFileIsrequired(1);
                                                }
                                            }
                                        }
                                    }
                                }

                            } else if ("gps".equals(key)) {
                                if (ja != null && ja.length() > 0) {
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject gpsJo = ja.getJSONObject(i);
                                        Iterator<String> keys = gpsJo.keys();
                                        while (keys.hasNext()) {
                                            String tempKey = keys.next();
                                            if ("isRequired".equals(tempKey)) {
                                                String value = gpsJo.getString(tempKey);
                                                if (!AppUtils.isEmpty(value) && "Y".equals(value)) {
                                                    formEntity.setGpsIsrequired(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if ("select".equals(key)) {
                                addSelectFields(ja, key);
                            } else if ("bool".equals(key)) {
                                addSelectFields(ja, key);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one edit row per array element, reading colName, isRequired, colLength, defaultValue,
     * upperLimit, floorLimit and units. A JSONException skips only that element.
     */
    private void addTextFields(JSONArray jArray, String type) {
        if (jArray != null && jArray.length() > 0) {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject toBuildObject = jArray.getJSONObject(i);
                    EquipEditLayout equipEditView = (EquipEditLayout) mLayoutInflater.inflate(
                            R.layout.equip_text_edit_layout, null);
                    String colName = "";
                    String defaultValue = "";
                    InputFilter[] lengthFilter = null;
                    String lengthFilterString = null;
                    String equipIsRequired = "N";
                    String upperLimit = null;
                    String floorLimit = null;
                    String units = null;
                    Iterator<String> Keys = toBuildObject.keys();
                    while (Keys.hasNext()) {
                        String key = Keys.next();
                        if ("colName".equals(key)) {
                            colName = toBuildObject.getString(key);
                        } else if ("isRequired".equals(key)) {
                            String required = toBuildObject.getString(key);
                            if (required != null && required.equals("Y")) {
                                // The Boolean tag is what submitRecord reads to enforce required
                                // rows; rows that are not required keep a null tag.
                                equipEditView.setTag(true);
                                equipIsRequired = "Y";
                            }
                        } else if ("colLength".equals(key)) {
                            // A colLength that is not an integer leaves the row without a length
                            // filter, but the raw string is still passed to setLenght.
                            lengthFilterString = toBuildObject.getString(key);
                            try {
                                int len = Integer.parseInt(lengthFilterString);
                                lengthFilter = new InputFilter[] { new InputFilter.LengthFilter(len) };
                            } catch (Exception e) {
                            }
                        } else if ("defaultValue".equals(key)) {
                            defaultValue = toBuildObject.getString(key);
                        } else if ("upperLimit".equals(key)) {
                            upperLimit = toBuildObject.getString(key);
                        } else if ("floorLimit".equals(key)) {
                            floorLimit = toBuildObject.getString(key);
                        } else if ("units".equals(key)) {
                            units = toBuildObject.getString(key);
                        }
                    }
                    // Builds the label shown on the row. For example, colName "Pressure" with
                    // units "kPa" becomes "Pressure(kPa)："; stripLabelSuffix later turns that into
                    // the JSON key "Pressure(kPa)".
                    if (AppUtils.isEmpty(units)) {
                        equipEditView.bindField(colName + "：", defaultValue);
                    } else {
                        equipEditView.bindField(colName + "(" + units + ")：", defaultValue);
                    }
                    // Limits are set only on num rows and stay strings; submitRecord parses them
                    // when the form is submitted.
                    if ("num".equals(type)) {
                        equipEditView.setType("num");
                        equipEditView.setUpperLimit(upperLimit);
                        equipEditView.setFloorLimit(floorLimit);
                    } else if ("text".equals(type)) {
                        equipEditView.setType("text");
                    }
                    equipEditView.setLenght(lengthFilterString);
                    equipEditView.setIsRequired(equipIsRequired);
                    if (lengthFilter != null) {
                        equipEditView.setFilters(lengthFilter);
                    }
                    mFormLayout.addView(equipEditView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one select row per element for select and bool fields. isRequired is not read here, so
     * these rows never get the required tag.
     */
    private void addSelectFields(JSONArray jArray, String type) {
        if (jArray != null && jArray.length() > 0) {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject toBuildObject = jArray.getJSONObject(i);
                    EquipSelectLayout equipSelectView = (EquipSelectLayout) mLayoutInflater.inflate(
                            R.layout.equip_text_select_layout, null);
                    Iterator<String> Keys = toBuildObject.keys();
                    String colContent = "";
                    String defaultValue = "";
                    String colName = "";
                    while (Keys.hasNext()) {
                        String key = Keys.next();
                        if ("colName".equals(key)) {
                            colName = toBuildObject.getString(key);
                        } else if ("colContent".equals(key)) {
                            colContent = toBuildObject.getString(key);
                        } else if ("defaultValue".equals(key)) {
                            defaultValue = toBuildObject.getString(key);
                        }

                    }
                    if (!AppUtils.isEmpty(type)) {
                        // Bool rows always offer the localized no|yes pair, the same strings
                        // submitRecord maps back to "0" and "1". A default of "1" therefore shows
                        // yes and is submitted as "1".
                        if ("bool".equals(type)) {
                            colContent = getResources().getString(R.string.equip_no) + "|"
                                    + getResources().getString(R.string.equip_yes);
                            if ("0".equals(defaultValue)) {
                                defaultValue = getResources().getString(R.string.equip_no);
                            } else if ("1".equals(defaultValue)) {
                                defaultValue = getResources().getString(R.string.equip_yes);
                            }
                        }
                    }
                    equipSelectView.setSelectData(colName + "：", colContent, defaultValue);
                    equipSelectView.setType(type);
                    mFormLayout.addView(equipSelectView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Time fields reuse the select row with type "time". Only colName and isRequired are read, and
     * the label is set through setContent instead of setSelectData.
     */
    private void addTimeFields(JSONArray jArray, String type) {
        if (jArray != null && jArray.length() >= 0) {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject toBuildObject = jArray.getJSONObject(i);
                    EquipSelectLayout equipSelectView = (EquipSelectLayout) mLayoutInflater.inflate(
                            R.layout.equip_text_select_layout, null);
                    Iterator<String> Keys = toBuildObject.keys();
                    String timeRequired = "N";
                    String colName = "";
                    while (Keys.hasNext()) {
                        String key = Keys.next();
                        if ("colName".equals(key)) {
                            colName = toBuildObject.getString(key);
                        } else if ("isRequired".equals(key)) {
                            String required = toBuildObject.getString(key);
                            if (required != null && required.equals("Y")) {
                                equipSelectView.setTag(true);
                                timeRequired = "Y";
                            }
                        }
                    }
                    // The label goes in through setContent, while bool and select rows use
                    // setSelectData.
                    equipSelectView.setContent(colName + "：");
                    equipSelectView.setType(type);
                    equipSelectView.setIsRequired(timeRequired);
                    mFormLayout.addView(equipSelectView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Results other than RESULT_OK are ignored, so a cancelled capture or order screen changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            // The photo, 275 and audio codes all load attachments on a background task; a result's
            // fileType extra can later override which of these cases applies.
            if (REQUEST_PHOTO == requestCode || 275 == requestCode
                    || REQUEST_MEGAPHONE == requestCode) {
                // The dialog stored in mProgressDialog is dismissed in
                // AttachmentLoadTask.onPostExecute.
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true,
                        false, mProgressDialog);
                new AttachmentLoadTask(requestCode, data).execute();
            } else if (requestCode == SENDNEWORDER) {
                Date nowDate = new Date();
                String nowDateStr = sdf.format(nowDate);
                ContentValues pro_taskValue = new ContentValues();
                pro_taskValue.put("finalOperateTime", nowDateStr);
                String intervalType = formEntity.getIntervalType();
                String nextTime = computeNextTime(nowDateStr, intervalType, formEntity.getIntervalNum());
                // Same rule as in saveRecord: with interval type "2", a next time after today's
                // endTime becomes tomorrow at startTime.
                if ("2".equals(intervalType)) {
                    // 时段控制，下一次开始时间为一天中的巡检时间+1天
                    String todayEndTimeStr = dateFormat.format(nowDate) + " " + formEntity.getEndTime();
                    String startTimeStr = formEntity.getStartTime();
                    try {
                        Date nextDate = sdf.parse(nextTime);
                        Date todayEndDate = sdf.parse(todayEndTimeStr);
                        if (nextDate.getTime() > todayEndDate.getTime()) {

                            String tomorrowDateStr = dateFormat.format(nowDate) + " " + startTimeStr;
                            String time = computeNextTime(tomorrowDateStr, "1", "1");

                            pro_taskValue.put("nextTime", time);
                        } else {
                            pro_taskValue.put("nextTime", nextTime);
                        }
                    } catch (ParseException e) {
                        pro_taskValue.put("nextTime", nextTime);
                    }
                } else {
                    pro_taskValue.put("nextTime", nextTime);
                }

                String taskId = formEntity.getTaskId();
                String where_updaPro = "userId =?  AND taskId =? AND cycle<>'0'";
                String[] whereArgs = new String[] { String.valueOf(QPIApplication.getPreference("userId", "")),
                        String.valueOf(taskId) };
                getContentResolver().update(QPIPhoneProvider.EQUIPMENT_TASK_URI, pro_taskValue, where_updaPro,
                        whereArgs);
                Toast.makeText(this, getString(R.string.repair_successfully), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /***
     * 根据周期计算下一次执行时间
     * 
     * @param initTime
     *            开始时间
     * @param type
     *            周期类型：1天，2小时，3月，4周，5分钟
     * @param num
     *            周期倍数，为空时按1计算
     * @return 下一次执行时间，开始时间无法解析时返回空串
     */
    public static String computeNextTime(String initTime, String type, String num) {
        // An empty string is returned when initTime does not parse with the full timestamp
        // pattern; saveRecord and onActivityResult then store it as the next time, or fail to
        // parse it in the type "2" branch.
        String nextTime = "";

        Date initDate = AppUtils.parseDate(initTime, "yyyy-MM-dd HH:mm:ss");
        if (initDate == null) {
            return nextTime;
        }
        long initTimeStamp = initDate.getTime();

        if (AppUtils.isEmpty(num)) {
            num = "1";
        }
        // num may be fractional; for example "1.5" with type "2" gives 5,400,000 ms. Text that is
        // not a number makes Double.parseDouble throw NumberFormatException.
        double multiple = Double.parseDouble(num);
        // An unknown type leaves param at 0, so the result is initTime reformatted unchanged.
        long param = 0;
        if ("1".equals(type)) {// 天
            // The product is computed in double arithmetic before the cast, so large spans do not
            // overflow int. For example, num "2" gives 172,800,000 ms.
            param = (long) (24 * multiple * 60 * 60 * 1000);
        } else if ("2".equals(type)) {// 小时
            param = (long) (60 * multiple * 60 * 1000);
        } else if ("3".equals(type)) {// 月
            // A month is taken as exactly 30 days, so type "3" with num "1" adds 2,592,000,000 ms
            // no matter how long the calendar month is.
            param = (long) (30 * multiple * 24 * 60 * 60 * 1000);
        } else if ("4".equals(type)) {// 周
            param = (long) (7 * multiple * 24 * 60 * 60 * 1000);
        } else if ("5".equals(type)) {// 分钟
            param = (long) (60 * multiple * 1000);
        }
        // The interval is added to epoch milliseconds and formatted back with the same pattern
        // that sdf uses, so callers can parse the result again.
        nextTime = AppUtils.formatMillis(initTimeStamp + param, "yyyy-MM-dd HH:mm:ss");

        return nextTime;
    }

    /**
     * MessageListener2 callback with an empty body.
     */
    @Override
    public void onMessage(int key, String msg, Object ext) {
    }

    /**
     * Applies the resize messages on the looper: BIGGER shows bottom_layout and every other arg1
     * value hides it.
     */
    class BottomLayoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RESIZE:
                // Any arg1 other than BIGGER hides the bar, SMALLER included.
                if (msg.arg1 == BIGGER) {
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                }
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The key action is not checked, so both the down and the up event of Enter are consumed and
     * the keyboard is asked to hide each time.
     */
    View.OnKeyListener onKey = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    };
    /**
     * sdf uses the same full timestamp pattern as computeNextTime, so its results can be parsed
     * back; dateFormat keeps only the day, so it can be joined with a task's start or end time of
     * day.
     */
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onClick(View v) {
        // Dispatches the four bottom actions and the photo area by view id.
        switch (v.getId()) {
        case R.id.equip_photo:
            showPhotoChooser();
            break;
        case R.id.equip_submit:
            // submitRecord runs only when AppUtils.isDoubleClick(v) returns true; the
            // next-equipment case uses the same check.
            if (AppUtils.isDoubleClick(v)) {
                submitRecord(EQUIP_SUBMIT_FLAG);
            }
            break;
        case R.id.equip_repair:
            // The order screen receives the equipment name and project id, and its result arrives
            // in onActivityResult under SENDNEWORDER.
            Intent intent = new Intent(this, NewOrderActivity.class);
            intent.putExtra(ISNEWORDER, true);
            intent.putExtra(EQUIP_NAME, formEntity.getEquipName());
            intent.putExtra("mProjectId", formEntity.getProjectId());
            startActivityForResult(intent, SENDNEWORDER);
            break;
        case R.id.next_equip:
            if (AppUtils.isDoubleClick(v)) {
                submitRecord(NEXT_EQUIP_FLAG);
            }
            break;
        case R.id.stop_equip:
            // The stop label stays highlighted while the popup is open; the popup's dismiss
            // listener turns it back to black.
            equipStop.setTextColor(getResources().getColor(R.color.btnset_hover));
            showStopMenu();
            break;
        }
    }

    /**
     * Only the option equal to equip_photo_select opens the camera for still photos (IS_VIDEO
     * false); any other option opens the audio recorder.
     */
    private void showPhotoChooser() {
        final String[] options = getResources().getStringArray(R.array.show_photo_select);
        new AlertDialog.Builder(this).setTitle(R.string.please_select_operate_type)
                .setIcon(android.R.drawable.ic_dialog_info).setItems(options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectOption = options[which];
                        if (getResources().getString(R.string.equip_photo_select).equals(selectOption)) {
                            Intent intent = new Intent(EquipmentFormRecordActivity.this, QPICameraActivity.class);
                            intent.putExtra("IS_VIDEO", false);
                            startActivityForResult(intent, REQUEST_PHOTO);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(EquipmentFormRecordActivity.this, MediaRecorderActivity.class);
                            startActivityForResult(intent, REQUEST_MEGAPHONE);
                        }
                    }

                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Lists the device states from the provider in a popup as wide as the stop button. Choosing
     * one writes a record with patrolStatus 3 and that state's id, marks the task as stopped, and
     * advances through list the same way as the next-equipment flow.
     */
    private void showStopMenu() {
        final ArrayList<DeviceState2> actions = loadDeviceStates();
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.btnset, null);
        DeviceStateAdapter adapter = new DeviceStateAdapter(EquipmentFormRecordActivity.this, actions);
        final ListView listView = (ListView) layout.findViewById(R.id.lv_dialog);
        listView.setAdapter(adapter);

        popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The popup is given a background drawable so that, together with outside touchability,
        // touches outside it dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(equipStop.getWidth());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(layout);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                equipStop.setTextColor(getResources().getColor(android.R.color.black));
            }
        });

        int[] location = new int[2];
        equipStop.getLocationOnScreen(location);
        // Places the popup using the stop button's screen x position, offset upward from the
        // bottom by the button's height.
        popupWindow.showAtLocation(equipStop, Gravity.BOTTOM | Gravity.RIGHT, location[0], equipStop.getHeight());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same actions list the adapter was built from.
                DeviceState2 temp = actions.get(position);
                String recordId = AppUtils.generateUuid();
                String taskId = formEntity.getTaskId();
                ContentValues myvalue = new ContentValues();
                myvalue.put("taskId", taskId);
                myvalue.put("userId", formEntity.getUserId());
                myvalue.put("userName", QPIApplication.getPreference("userName", ""));
                myvalue.put("recordId", recordId);
                Date nowDate = new Date();
                String nowDateStr = sdf.format(nowDate);
                myvalue.put("submitTime", nowDateStr);
                // Stop records carry only the chosen device state: no form JSON, no detail text
                // and no attachment rows.
                myvalue.put("patrolStatus", "3");
                myvalue.put("isSyncStatus", "0");
                myvalue.put("deviceStateId", temp.getDeviceStateId());
                getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, myvalue);
                // 更新协议设备表状态
                ContentValues execValue = new ContentValues();
                // 系统最后操作时间
                execValue.put("finalOperateTime", nowDateStr);
                // Unlike saveRecord, no next time is computed here; the task is only marked with
                // isStop "1" and a new last operation time.
                execValue.put("isStop", "1");
                String where_updaPro = "userId =?  AND taskId =? AND cycle<>'0'";
                String[] whereArgs = new String[] { String.valueOf(QPIApplication.getPreference("userId", "")),
                        String.valueOf(taskId) };
                getContentResolver().update(QPIPhoneProvider.EQUIPMENT_TASK_URI, execValue, where_updaPro, whereArgs);
                Toast.makeText(EquipmentFormRecordActivity.this,
                        getResources().getString(R.string.equip_stop_success), Toast.LENGTH_SHORT).show();
                // Same advance-or-finish step as submitRecord. The popup is still dismissed below
                // even when the activity finishes.
                index += 1;
                if (list != null && list.size() > 0) {
                    if (index <= list.size() - 1) {
                        formEntity = list.get(index);
                        clearFormViews();
                        try {
                            // The current thread pauses for one second before the form is rebuilt;
                            // if the thread is interrupted, loadFormData is skipped and the form
                            // stays empty.
                            Thread.sleep(1000);
                            loadFormData();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                // The popup is dismissed and released after every choice; the next stop click
                // builds a new one.
                popupWindow.dismiss();
                popupWindow = null;
            }
        });
    }

    /**
     * Reads every device state row into a list; a null cursor gives an empty list, which leaves
     * the popup with nothing to choose.
     */
    private ArrayList<DeviceState2> loadDeviceStates() {
        ArrayList<DeviceState2> list = new ArrayList<DeviceState2>();
        Cursor cursor = getContentResolver()
                .query(QPIPhoneProvider.EQUIP_STATE_INFOR_URI, null, null, null, null);
        if (cursor != null) {
            // For an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not run.
            cursor.moveToFirst();
            DeviceState2 state = null;
            while (!cursor.isAfterLast()) {
                state = new DeviceState2();
                state.setDeviceStateName(cursor.getString(cursor
                        .getColumnIndex("deviceStateName")));
                state.setDeviceStateId(cursor.getString(cursor
                        .getColumnIndex("deviceStateId")));
                state.setDeviceStateCode(cursor.getString(cursor
                        .getColumnIndex("deviceStateCode")));
                list.add(state);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * In the background it collects the returned media files and appends their paths to
     * mAttachments; on the UI thread it then adds one clickable attachment button per file and
     * dismisses the progress dialog.
     */
    private class AttachmentLoadTask extends AsyncTask<Void, Void, Void> {
        private int requestCode = -1;
        private Intent data = null;
        private ArrayList<File> mediaFiles = null;
        private LayoutInflater inflater = null;

        /**
         * The inflater is captured on the calling thread; onPostExecute falls back to the system
         * inflater service if it has been cleared.
         */
        public AttachmentLoadTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
            this.inflater = getLayoutInflater();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(EquipmentFormRecordActivity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mediaFiles = new ArrayList<File>();
            if (data != null) {
                // When data is present, its fileType extra replaces the request code, defaulting
                // to 0 if the extra is missing; 0 matches no case below, so no file is collected.
                requestCode = data.getIntExtra("fileType", 0);
            }

            switch (requestCode) {
            case REQUEST_PHOTO:
                ArrayList<String> paths = this.data.getStringArrayListExtra("PHOTOS_KEY");
                if (paths != null && paths.size() > 0) {
                    for (String path : paths) {
                        // Each returned path is passed through AppUtils.lockMediaFile; results are
                        // added as they are, and onPostExecute skips any that are null.
                        File file = AppUtils.lockMediaFile(path);
                        mediaFiles.add(file);
                    }
                }
                break;
            case 275:
                File file = AppUtils.lockCapturedMedia(data);
                mediaFiles.add(file);
                break;
            case REQUEST_MEGAPHONE:
                File mediaFile = AppUtils.lockRecordedMedia(data);
                mediaFiles.add(mediaFile);
                break;
            }
            // Paths are appended in result order, and saveRecord later inserts one attachment row
            // per path.
            if (mediaFiles != null && mediaFiles.size() > 0) {
                if (mAttachments == null) {
                    mAttachments = new ArrayList<String>();
                }
                for (File tempFile : mediaFiles) {
                    mAttachments.add(tempFile.getPath());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses the dialog stored in mProgressDialog before any buttons are added.
            AppUtils.dismissDialog(mProgressDialog);
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            if (mediaFiles != null && mediaFiles.size() > 0) {
                View btn = null;
                for (File file : mediaFiles) {
                    MediaAttachment attachment = new MediaAttachment();
                    // Switches on the possibly replaced request code, which selects the button
                    // layout and the attachment type number.
                    switch (requestCode) {
                    case REQUEST_PHOTO:
                        if (file.getPath().contains("self_modified_")) {
                            btn = inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
                        } else {
                            btn = inflater.inflate(R.layout.image_attach_button, null);
                        }
                        attachment.type = 272;
                        break;
                    case 275:
                        btn = inflater.inflate(R.layout.video_attach_button, null);
                        attachment.type = 273;
                        break;
                    case REQUEST_MEGAPHONE:
                        btn = inflater.inflate(R.layout.audio_attach_button, null);
                        attachment.type = 274;
                        break;
                    }
                    // A null file gets no button, and btn is reset after each use so a later file
                    // in the loop cannot reuse it.
                    if (btn != null && file != null) {
                        attachment.mediaFile = file;
                        btn.setTag(attachment);
                        btn.setClickable(true);
                        btn.setOnClickListener(listener);
                        mAttachmentLayout.addView(btn);
                        btn = null;// 置空
                    }
                    // Read for every file; for photo results with SHOULD_CONTINUOUS_SHOOTING true,
                    // AppUtils.getResString is called and its return value is discarded.
                    boolean shouldContinueShooting1 = QPIApplication.sharedPreferences.getBoolean(
                            "SHOULD_CONTINUOUS_SHOOTING", false);
                    if (requestCode == REQUEST_PHOTO && shouldContinueShooting1) {
                        AppUtils.getResString(EquipmentFormRecordActivity.this, REQUEST_PHOTO);
                    }
                }
            }
            // 手动管理内存
            mediaFiles = null;
            // The intent, file list and inflater are released once the buttons exist, so the task
            // keeps no references to them.
            data = null;
            inflater = null;
        }
    }

    /**
     * Click handler for attachment buttons: the tag's pathType decides whether the local file is
     * decrypted and opened, or a download is started by fileId.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            MediaAttachment mediaAttachment = (MediaAttachment) v.getTag();
            if (mediaAttachment != null) {
                // Every pathType other than REQUEST_MEGAPHONE opens the local file through
                // AppUtils.decryptAndOpenFile, which receives the progress dialog; the audio
                // branch dismisses its dialog when the download listener reports completion.
                if (mediaAttachment.pathType != REQUEST_MEGAPHONE) {
                    File mediaFile = mediaAttachment.mediaFile;
                    mProgressDialog = AppUtils.showProgressDialogById(EquipmentFormRecordActivity.this, -1,
                            R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                    AppUtils.decryptAndOpenFile(mediaFile.getPath(), EquipmentFormRecordActivity.this, mProgressDialog);
                } else if (mediaAttachment.pathType == REQUEST_MEGAPHONE) {// 录音文件
                    mProgressDialog = AppUtils.showProgressDialogById(EquipmentFormRecordActivity.this, -1,
                            R.string.download_in_progress, true, false, mProgressDialog);
                    DownloadListener listener = new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            mProgressDialog.dismiss();
                        }
                    };
                    DownloadTask mDownloadTask = new DownloadTask(EquipmentFormRecordActivity.this);
                    mDownloadTask.setListener(listener);
                    mDownloadTask.execute(mediaAttachment.fileId);
                }
            }

        }
    };
}
