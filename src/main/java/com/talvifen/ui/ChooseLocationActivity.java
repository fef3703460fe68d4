/*
 * Lets the user pick a building location one level at a time. Each level hint passed in the intent
 * gets one tappable field, and a grid lists the options for the current level. Each pick stores
 * the value, advances mCurrentStep and runs LoadOptionsTask. That task queries the building
 * provider, filters it by the values chosen so far, and always appends a public-area entry as the
 * last option. Choosing that entry, or any option at the final level, puts the chosen path into a
 * "returnData" extra and finishes with RESULT_OK. Tapping an earlier field steps back, and tapping
 * the current field again enables text search; a sync button refreshes the building data and
 * reloads the options.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.sync.BasicDataSyncer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as click listener for the level fields, item listener for the grid and message listener
 * for the syncer, so all three kinds of event share this instance's step state.
 */
public class ChooseLocationActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {

    /**
     * After each pick it is scrolled to one field width before the chosen field's left edge; see
     * chooseItem.
     */
    private HorizontalScrollView scrollview;

    /**
     * Holds step numbers 1 to n for the n hints, so STEP_ARRAY[i] is always i + 1. Because it is
     * static, every instance shares it and each onCreate rebuilds it.
     */
    private static int[] STEP_ARRAY;

    /**
     * One dialog serves both option loading and sync progress. Every show is preceded by a
     * dismiss, so it is reset rather than stacked.
     */
    private ProgressDialog mProgressDialog;

    /** 选择步骤 */
    private int mCurrentStep = 1;
    /** 项目ID */
    private String mProjectId;
    /** 数据源 */
    private ArrayList<String> mDatas = new ArrayList<String>();
    /** 接收返回地址字段值 */
    private ArrayList<String> chooseField = new ArrayList<String>();
    /** 接收返回地址名称 */
    private HashMap<String,String> chooseMap = new HashMap<String,String>();
    /** 栏位提示 */
    private String[] buildAddressHint;

    /** 搜索栏位 */
    private String mSearchField;
    /** LinearLayout容器 */
    private LinearLayout mContainer;
    /** 上次点击对象 */
    private EditText mLastChosedView;
    /** 栏位 */
    private ArrayList<EditText> allView = new ArrayList<EditText>();

    /**
     * Shows mDatas through adapter, and a tap on an item goes to onItemClick.
     */
    private GridView lv;
    private DataAdapter adapter;
    /**
     * Given this activity twice, as context and as the MessageListener2 whose onMessage handles
     * its messages.
     */
    private BasicDataSyncer tools;
    private TextView mTvTitle;
    /**
     * The right-hand title-bar text serves as the sync button.
     */
    private TextView mTvSync;
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        mTvTitle = (TextView) this.findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
        	mTvTitle.setText(getString(R.string.choose_building_house));
        }
        scrollview=(HorizontalScrollView) findViewById(R.id.scrollview);
        mProgressDialog = new ProgressDialog(ChooseLocationActivity.this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        tools = new BasicDataSyncer(this, this);
        mTvSync = (TextView) this.findViewById(R.id.btnTextRight);
        mTvSync.setVisibility(View.VISIBLE);
        mTvSync.setText(R.string.synchronization);
        mTvSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync needs a project id; without one only a toast is shown.
                if (AppUtils.isEmpty(mProjectId)) {
                    Toast.makeText(ChooseLocationActivity.this,
                            getResources().getString(R.string.item)
                                    + getResources().getString(R.string.not_null), Toast.LENGTH_SHORT).show();
                } else {
                    // The sync call runs on its own thread rather than the UI thread, and its
                    // progress arrives through onMessage.
                    new Thread() {
                        public void run() {
                            tools.syncProjectBuildings(mProjectId);
                        }
                    }.start();

                }
            }
        });

        mContainer = (LinearLayout) findViewById(R.id.container);
        lv = (GridView) findViewById(R.id.lv);
        // The adapter reads mDatas directly, so every change to mDatas must be followed by
        // notifyDataSetChanged.
        adapter = new DataAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        Intent intent = getIntent();
        // STEP is the 1-based level to open at and defaults to 1. It later indexes allView, so it
        // must lie between 1 and the number of hints.
        int step = intent.getIntExtra("STEP", 1);
        mProjectId = intent.getStringExtra("projectId");
        // Each hint yields one field, one step and one chooseMap key. LoadOptionsTask looks up
        // fixed keys in chooseMap, so a level only filters the queries when its hint text equals
        // the matching key.
        buildAddressHint = intent.getStringArrayExtra("buildAddressHint");
        if(buildAddressHint!=null&&buildAddressHint.length>0){
            STEP_ARRAY = new int[buildAddressHint.length];
            for(int i=0;i<STEP_ARRAY.length;i++){
                STEP_ARRAY[i] = i+1;
            }
            allView.clear();

            // getDimension returns pixels, which is why the size is applied with COMPLEX_UNIT_PX
            // below.
            int textSize = (int) getResources().getDimension(R.dimen.qpi_detail_textsize);

            for(int i=0; i<buildAddressHint.length; i++){
                EditText v = new EditText(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(AppUtils.dp2px(this, 8),
                        AppUtils.dp2px(this, 8), AppUtils.dp2px(this, 8),
                        AppUtils.dp2px(this, 8));
                v.setLayoutParams(params);
                v.setGravity(Gravity.CENTER);
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
                v.setTextColor(getResources().getColor(R.color.white));
                v.setHint(buildAddressHint[i]);
                v.setHintTextColor(getResources().getColor(R.color.white));
                v.setSingleLine(true);
                v.setBackgroundResource(R.drawable.gray_arrow);
                int minHeight = AppUtils.dp2px(this, 30);
                v.setMinHeight(minHeight);
                // The tag is the field's 0-based index, which onClick maps back to allView and
                // STEP_ARRAY.
                v.setTag(i);
                // Fields start non-focusable, so a tap is a plain click that navigates.
                // enableSearch makes a field editable only when the current field is tapped again.
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
                v.setOnClickListener(this);
                v.setPadding(AppUtils.dp2px(this, 10), AppUtils.dp2px(this, 5),
                        AppUtils.dp2px(this, 10), AppUtils.dp2px(this, 5));
                allView.add(v);
                mContainer.addView(v);
            }
        }

        // Holds the previously chosen values, one per level from index 0, and shadows the field of
        // the same name. The extra must be present, because it is copied into the field with
        // addAll.
        ArrayList<String> chooseField = (ArrayList<String>) intent.getSerializableExtra("chooseField");

        // Picks the field of the level the screen opens at.
        mLastChosedView = allView.get(step - 1);

        // Keeps at most step entries; for example, step 3 with five values keeps the first three.
        while(chooseField!=null&&chooseField.size()>step){
            chooseField.remove(chooseField.size()-1);
        }
        mCurrentStep = step;
        this.chooseField.clear();
        this.chooseField.addAll(chooseField);
        // Pairs each hint with its value by position, so the queries can filter on the earlier
        // levels.
        for(int i=0;i<this.chooseField.size();i++){
            chooseMap.put(buildAddressHint[i],this.chooseField.get(i));
        }
        // Runs one pass past the last value. With two values, index 0 gets first_arrow, index 1
        // gets mid_arrow, and at i == 2 the field at index 1 is switched to mid_arrow_clicked.
        // With no values, only the first field changes, to first_arrow_clicked. Fields beyond
        // these keep the gray_arrow set at creation.
        for(int i=0;i<=this.chooseField.size();i++){
            if(i<this.chooseField.size()){
                allView.get(i).setText(this.chooseField.get(i));
            }
            if(i==0&&i!=this.chooseField.size()){
                allView.get(i).setBackgroundResource(R.drawable.first_arrow);
            }else if(i==0&&i==this.chooseField.size()){
                allView.get(i).setBackgroundResource(R.drawable.first_arrow_clicked);
            }else if(i==this.chooseField.size()){
                allView.get(i-1).setBackgroundResource(R.drawable.mid_arrow_clicked);
            }else{
                allView.get(i).setBackgroundResource(R.drawable.mid_arrow);
            }

        }
        // Drops the values at index step - 1 and after. Opening at step 3 with [A, B, C] leaves
        // [A, B] and blanks the third field, while chooseMap still holds C until a new pick
        // overwrites it.
        clearFollowingChoices();

        loadLocations();
    }

    public void onBtnRightClicked(View v) {
    }


    /**
     * 加载下级信息
     */
    @SuppressLint("NewApi")
    private void loadLocations() {
        // The thread-pool executor lets a new load start while an earlier one is still running.
        // Whichever task finishes last is the one that fills mDatas.
        LoadOptionsTask task = new LoadOptionsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // The tag is the field index, and STEP_ARRAY[index] equals index + 1.
        int index = (Integer) v.getTag();
        selectStep(allView.get(index), STEP_ARRAY[index]);
    }


    /**
     * 选择下一步流程
     * @param view 被点击控件
     * @param step 选择步骤
     */
    @SuppressLint("NewApi")
    private void selectStep(EditText view, int step) {
        // Runs with the old mCurrentStep, so only the values before the current level are kept.
        clearFollowingChoices();
        // Tapping a later, still unfilled field does not advance; it only reloads the current
        // level's options.
        if (step > mCurrentStep) {
            loadLocations();

        } else {
            if (step < mCurrentStep) {
                // After the clear above, chooseField has mCurrentStep - 1 entries, so index step -
                // 1 exists. A level stored as an empty string cannot be reopened; such values come
                // from the auto-pick in onPostExecute or arrive with the intent.
                if ("".equals(chooseField.get(step - 1))) {
                    return;
                }
                // When moving back, the second clear also removes the tapped level's own value.
                // For example, going from step 4 to step 2 leaves only index 0.
                mCurrentStep = step;
                clearFollowingChoices();
                // The tapped field gets the clicked arrow, earlier fields get normal arrows and
                // later fields turn gray.
                for (int i = 0; i < allView.size(); i++) {
                    if (i == 0 && i != step - 1) {
                        allView.get(0)
                                .setBackgroundResource(R.drawable.first_arrow);
                    } else if (i == 0 && i == step - 1) {
                        allView.get(0).setBackgroundResource(
                                R.drawable.first_arrow_clicked);
                    } else if (i == step - 1) {
                        allView.get(i).setBackgroundResource(
                                R.drawable.mid_arrow_clicked);
                    } else if (i < step - 1) {
                        allView.get(i).setBackgroundResource(R.drawable.mid_arrow);
                    } else {
                        allView.get(i).setBackgroundResource(R.drawable.gray_arrow);
                    }
                }
                loadLocations();

            }
            // Tapping a different field than last time makes it the current one. The old field
            // loses focusability and the search text is cleared before another load starts.
            // Tapping the same field again enables search on it instead.
            if(mLastChosedView!=view){

                mLastChosedView.setFocusable(false);
                mLastChosedView.setFocusableInTouchMode(false);

                mLastChosedView = view;
                mSearchField = null;
                loadLocations();
            }else {
                enableSearch(view);
            }
        }
    }

    /**
     * 允许搜索
     * @param view 栏位
     */
    @SuppressLint("NewApi")
    private void enableSearch(EditText view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Removing the watcher before adding it keeps it attached only once, however often the
        // field is tapped.
        view.removeTextChangedListener(mSearchWatcher);
        view.addTextChangedListener(mSearchWatcher);
    }

    /**
     * Filters the listed options as the user types into a search-enabled field.
     */
    private final TextWatcher mSearchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text resets the search and reloads the full list from the provider.
                if (TextUtils.isEmpty(s)) {
                    mSearchField = "";
                    loadLocations();
                } else {
                    mSearchField = s.toString();
                    ArrayList<String> temp = new ArrayList<String>();
                    // Skips the last entry, which is the public-area item, and filters only what
                    // is currently listed, so each keystroke narrows the previous result. The full
                    // list returns only when the text is emptied. Matching ignores case by
                    // upper-casing both sides in the default locale. For example, [A1, B1, A2,
                    // public] with "a" becomes [A1, A2, public].
                    for (String str : mDatas.subList(0, Math.max(0, mDatas.size() - 1))) {
                        if (str.toUpperCase(Locale.getDefault()).contains(
                                mSearchField.toUpperCase(Locale.getDefault()))) {
                            temp.add(str);
                        }
                    }
                    // Re-added so the public-area item is last again, which onItemClick,
                    // chooseItem and getView rely on.
                    temp.add(getString(R.string.public_area));
                    mDatas.clear();
                    mDatas.addAll(temp);
                    adapter.notifyDataSetChanged();
                }
            }

        };


    /**
     * 清除后续选项
     */
    private void clearFollowingChoices() {
        // Walks backwards so removals do not shift indices still to be visited. It removes every
        // value at index mCurrentStep - 1 or later and blanks that field; for example,
        // mCurrentStep 2 with [A, B, C] leaves [A]. Blanking a field that has the search watcher
        // attached also fires the watcher, which reloads the list.
        for (int c = chooseField.size()-1; c>=0;c--) {
            if(c>=mCurrentStep-1){
                chooseField.remove(c);
                allView.get(c).setText(null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Since STEP_ARRAY[i] == i + 1, the loop matches i = mCurrentStep - 1 at any level except
        // the last. It then passes chooseItem that field, its hint, the next step and the next
        // field.
        for(int i=0; i<STEP_ARRAY.length-1; i++){
            if(mCurrentStep==STEP_ARRAY[i]){
                chooseItem(allView.get(i), buildAddressHint[i], i, position, STEP_ARRAY[i+1], allView.get(i+1));
                return;
            }
        }
        // At the final level, any pick ends the screen.
        if(mCurrentStep==STEP_ARRAY[STEP_ARRAY.length-1]){
            String result = null;
            // The last row is the public-area item, which is stored as an empty string.
            if (position == mDatas.size() - 1) {
                result = "";
            } else {
                result = mDatas.get(position);
            }
            //特殊处理公共部分
            if(chooseField.size()>mCurrentStep-1){
                chooseField.remove(mCurrentStep-1);
            }

            // Replaces the value at this level's index or appends it. With three levels and [A,
            // B], picking R gives [A, B, R].
            chooseField.add(mCurrentStep-1, result);

            Intent intent = new Intent();
            // The returned list holds one value per level up to the one just chosen, with ""
            // standing for public area.
            intent.putExtra("returnData", chooseField);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 选择子项处理
     * @param view 当前栏位
     * @param str 当前栏位提示
     * @param i 当前栏位序号
     * @param position 选中项位置
     * @param step 下一步骤
     * @param targetVeiw 下一栏位
     */
    @SuppressLint("NewApi")
    private void chooseItem(EditText view, String str, int i, int position, int step, EditText targetVeiw) {
        // The field being left stops being editable.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        // Picking public area at an intermediate level ends the picker early. The value at index
        // step - 2, which equals i, becomes "", and no later levels are returned.
        if (position == (mDatas.size() - 1)) {
            //特殊处理公共部分
            if(chooseField.size() >= step-1) {
                // Reached when the size is at least step - 1, meaning index step - 2 already holds
                // a value. That value is replaced rather than shifted.
                chooseField.remove(step - 2);
            }
            chooseField.add(step - 2, "");
            Intent intent = new Intent();
            intent.putExtra("returnData", chooseField);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Stored under the hint text so the next queries filter on it.
            chooseMap.put(str, mDatas.get(position));
            String text = mDatas.get(position);
            // If the search watcher is attached to this field, setText also runs it, which filters
            // the current list until the reload below replaces it.
            view.setText(text);
            if (i == 0) {
                allView.get(i).setBackgroundResource(
                        R.drawable.first_arrow);
            } else {
                allView.get(i).setBackgroundResource(
                        R.drawable.mid_arrow);
            }
            // Marks the next field, if there is one, as the active level.
            if(allView.size()>i+1){
                allView.get(i+1).setBackgroundResource(
                        R.drawable.mid_arrow_clicked);
            }
            // Scrolls so the view begins one field width before the chosen field's left edge;
            // HorizontalScrollView clamps negative values to 0.
            scrollview.scrollTo((int) view.getX()-view.getWidth(), 0);
            //如果覆盖已有数据
            if(chooseField.size() >= step-1) {
                chooseField.remove(step - 2);
            }
            // Follows the same replace-or-append rule. At step 2 with [A], picking X gives [A, X]
            // and mCurrentStep becomes 3.
            chooseField.add(step - 2, text);
            // Advances the step and makes the next field the one that a second tap turns into a
            // search field.
            mCurrentStep = step;
            mLastChosedView = targetVeiw;
            loadLocations();
        }
    }

    /**
     * 转为SQL字符串字面量，null按"null"处理
     */
    private static String quote(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
        // O'Hara becomes 'O''Hara' and each value enters the where clause as one string literal.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * 查询选项
     */
    private class LoadOptionsTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared dialog may still be up from an earlier load or sync. It is dismissed
            // first, then shown again with the loading message.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mProgressDialog.setMessage(getString(R.string.pushmsg_center_load_more_ongoing_text));
            mProgressDialog.show();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Each branch opens at most one cursor, which is closed once after the switch.
            Cursor cursor = null;
            StringBuffer where = new StringBuffer();
            ArrayList<String> results = new ArrayList<String>();
            // Level n queries its own column and filters on projectId plus every earlier level's
            // value. A step outside 1 to 6 queries nothing and yields only the public-area entry.
            switch (mCurrentStep) {
                case 1: {
                    where.append("projectId=" + quote(mProjectId) + " ");
                    // Level 1 is filtered by project alone.
                    cursor = getContentResolver().query(QPIPhoneProvider.BUILDING_URI, new String[] { "compoundName" },
                            where.toString(), null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // Null values are listed as empty strings, and contains keeps only the
                            // first occurrence in cursor order. For example, A, null, A, B gives
                            // [A, "", B].
                            String name = cursor.getString(cursor.getColumnIndex("compoundName"));
                            if (name == null) {
                                name = "";
                            }
                            if (!results.contains(name)) {
                                results.add(name);
                            }
                            cursor.moveToNext();
                        }
                    }
                    break;
                }
                case 2: {
                    where.append("projectId="+quote(mProjectId)+" and ");
                    where.append("compoundName="+ quote((chooseMap.get("院区") == null ) ? "" : chooseMap.get("院区") )  +" ");
                    // A level whose hint key is absent from chooseMap is matched against an empty
                    // string.
                    cursor = getContentResolver().query(QPIPhoneProvider.BUILDING_URI,
                            new String[] { "streetName" }, where.toString(), null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(cursor.getColumnIndex("streetName"));
                            if (name == null) {
                                name = "";
                            }
                            if (!results.contains(name)) {
                                results.add(name);
                            }
                            cursor.moveToNext();
                        }
                    }
                    break;
                }
                case 3: {
                    where.append("projectId="+quote(mProjectId)+" and ");
                    where.append("compoundName="+ quote((chooseMap.get("院区") == null ) ? "" : chooseMap.get("院区") ) +" and ");
                    where.append("streetName="+ quote((chooseMap.get("街道") == null ) ? "" : chooseMap.get("街道") ));
                    cursor = getContentResolver().query(QPIPhoneProvider.BUILDING_URI,
                            new String[] { "blockName" }, where.toString(), null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(cursor.getColumnIndex("blockName"));
                            if (name == null) {
                                name = "";
                            }
                            if (!results.contains(name)) {
                                results.add(name);
                            }
                            cursor.moveToNext();
                        }
                    }
                    break;
                }
                case 4: {
                    where.append("projectId="+quote(mProjectId)+" and ");
                    where.append("compoundName="+ quote((chooseMap.get("院区") == null ) ? "" : chooseMap.get("院区") ) +" and ");
                    where.append("streetName="+ quote((chooseMap.get("街道") == null ) ? "" : chooseMap.get("街道") ) +" and ");
                    where.append("blockName="+ quote((chooseMap.get("楼栋") == null ) ? "" : chooseMap.get("楼栋") ));
                    cursor = getContentResolver().query(QPIPhoneProvider.BUILDING_URI,
                            new String[] { "unitName" }, where.toString(), null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(cursor.getColumnIndex("unitName"));
                            if (name == null) {
                                name = "";
                            }
                            if (!results.contains(name)) {
                                results.add(name);
                            }
                            cursor.moveToNext();
                        }
                    }
                    break;
                }
                case 5: {
                    where.append("projectId="+quote(mProjectId)+" and ");
                    where.append("compoundName="+ quote((chooseMap.get("院区") == null ) ? "" : chooseMap.get("院区") ) +" and ");
                    where.append("streetName="+ quote((chooseMap.get("街道") == null ) ? "" : chooseMap.get("街道") ) +" and ");
                    where.append("blockName="+ quote((chooseMap.get("楼栋") == null ) ? "" : chooseMap.get("楼栋") ) +" and ");
                    where.append("unitName="+ quote((chooseMap.get("单元") == null ) ? "" : chooseMap.get("单元") ));
                    cursor = getContentResolver().query(QPIPhoneProvider.BUILDING_URI,
                            new String[] { "floorName" }, where.toString(), null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(cursor.getColumnIndex("floorName"));
                            if (name == null) {
                                name = "";
                            }
                            if (!results.contains(name)) {
                                results.add(name);
                            }
                            cursor.moveToNext();
                        }
                    }
                    break;
                }
                case 6: {
                    where.append("projectId="+quote(mProjectId)+" and ");
                    where.append("compoundName="+ quote((chooseMap.get("院区") == null ) ? "" : chooseMap.get("院区") ) +" and ");
                    where.append("streetName="+ quote((chooseMap.get("街道") == null ) ? "" : chooseMap.get("街道") ) +" and ");
                    where.append("blockName="+ quote((chooseMap.get("楼栋") == null ) ? "" : chooseMap.get("楼栋") ) +" and ");
                    where.append("unitName="+ quote((chooseMap.get("单元") == null ) ? "" : chooseMap.get("单元") ) +" and ");
                    where.append("floorName="+ quote((chooseMap.get("楼层") == null ) ? "" : chooseMap.get("楼层") ));
                    cursor = getContentResolver().query(QPIPhoneProvider.BUILDING_URI,
                            new String[] { "roomName" }, where.toString(), null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(cursor.getColumnIndex("roomName"));
                            if (name == null) {
                                name = "";
                            }
                            if (!results.contains(name)) {
                                results.add(name);
                            }
                            cursor.moveToNext();
                        }
                    }
                    break;
                }
            }
            if(cursor!=null){
                cursor.close();
            }
            // Always added last, whatever the query returned; this is the row that every position
            // == size - 1 check refers to.
            results.add(getResources().getString(R.string.public_area));
            return results;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            if (result != null) {
                mDatas.clear();
                mDatas.addAll(result);
                adapter.notifyDataSetChanged();
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // One distinct value that is empty, plus the public area, means the level has
                // nothing real to choose, so it is picked automatically. At an intermediate level,
                // position 0 advances through chooseItem, which reloads and may skip again. At the
                // last level, "" is stored and the screen finishes.
                if(result.size() == 2 && "".equals(result.get(0))){
                    for(int i=0; i<STEP_ARRAY.length-1; i++){
                        if(mCurrentStep==STEP_ARRAY[i]){
                            chooseItem(allView.get(i), buildAddressHint[i], i, 0, STEP_ARRAY[i+1], allView.get(i+1));
                            return;
                        }
                    }
                    if(mCurrentStep==STEP_ARRAY[STEP_ARRAY.length-1]){
                        //特殊处理公共部分
                        if(chooseField.size()>mCurrentStep-1){
                            chooseField.remove(mCurrentStep-1);
                        }

                        chooseField.add(mCurrentStep-1, "");

                        Intent intent = new Intent();
                        intent.putExtra("returnData", chooseField);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Renders mDatas in the grid, with one text view per option.
     */
    private class DataAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view keeps its holder in the tag, so findViewById runs only when a view
            // is first inflated.
            if(convertView==null){
                holder = new ViewHolder();
                convertView = View.inflate(ChooseLocationActivity.this, R.layout.item_tv, null);
                holder.tv = (TextView) convertView.findViewById(R.id.tv);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            String text = mDatas.get(position);
            // The last row is the public-area item and gets its own color.
            if(position == mDatas.size() - 1) {
    		        holder.tv.setTextColor(getResources().getColor(R.color.build_address_foot_color));
            } else {
    	          holder.tv.setTextColor(getResources().getColor(R.color.black));
            }
            // Pattern.quote makes the search text literal, so "." or "(" match only themselves.
            // Highlighting is case-sensitive, unlike the case-insensitive filter, so a listed
            // match in a different case is not colored.
            if (!TextUtils.isEmpty(mSearchField)) {
                SpannableString spannable = highlightMatches(Color.RED,
                        text, Pattern.quote(mSearchField));
                holder.tv.setText(spannable);
            } else {
                holder.tv.setText(text);
            }
            return convertView;
        }
        class ViewHolder{
            public TextView tv;
        }
    }

    /**
     * 高亮匹配的字符串
     *
     * @param color 高亮颜色
     * @param text 输入文本
     * @param matches 将要匹配的正则表达式
     * @return 已经高亮处理的文本
     */
    public static SpannableString highlightMatches(int color, String text, String matches) {
        // Null or empty text yields an empty span without compiling the pattern.
        if (TextUtils.isEmpty(text)) {
            return new SpannableString("");
        }
        SpannableString spannable = new SpannableString(text);
        Pattern pattern = Pattern.compile(matches);
        Matcher matcher = pattern.matcher(spannable);
        // Each non-overlapping match gets its own span. For example, pattern "1" in "1-101" colors
        // positions 0, 2 and 4.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            spannable.setSpan(new ForegroundColorSpan(color), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    @Override
    public void onMessage(int what, String content, Object data) {
        // Only code 98 is handled; any other code is ignored.
        switch (what) {
            case 98:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Every progress message shows the dialog again with the sync message.
                mProgressDialog.setMessage(getString(R.string.load_authorized_building));
                mProgressDialog.show();
                // 去掉末尾一个字符后为同步进度
                int load = Integer.valueOf(content.substring(0,content.length() - 1));
                // The content must be digits followed by exactly one character, otherwise
                // Integer.valueOf throws NumberFormatException. At 100 the dialog closes, a
                // success toast appears and the options reload from the synced data.
                if (load == 100) {
                    mProgressDialog.dismiss();
                    Toast.makeText(this,R.string.syc_successfully,Toast.LENGTH_SHORT).show();
                    loadLocations();
                }
                break;
            default:
                break;
        }

    }
}
