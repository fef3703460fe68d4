/*
 * Lets the user tick materials from a searchable list of project goods that have positive stock,
 * and returns the picks to the caller. initViews reads the project, store, preselected goods and
 * their srgIds from the launching Intent. It then runs SearchGoodsTask, which queries
 * QPIPhoneProvider in two passes and fills the list. Each change of the search text runs
 * FilterGoodsTask, which filters the cached goodsSave in memory instead. Both tasks rebuild
 * mThirdOptions from a snapshot of mSelectGoods, and row clicks in GoodsListAdapter update both
 * lists together.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.MessageDialog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class ChooseMaterialWithSearchActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private String mUserId;
    private String mProjectId;
    private TextView mTvTitle;
    private EditText etSearch;
    private Button mBtnRight;
    private ListView mRightListView;
    private BaseAdapter mRightAdapter;

    /**
     * Comma-separated goodIds, each quoted by sqlEscapeString, collected by the first query in
     * queryGoods and used in the IN lists of the second query.
     */
    private StringBuilder mGoodIds;

    private List<StoreGoodInfor> mRightGoods;
    /**
     * srgIds of the checked goods; getView tests membership here to set each checkbox, so this
     * list must stay in step with mSelectGoods.
     */
    private ArrayList<String> mThirdOptions = new ArrayList<>();
    private ArrayList<StoreGoodInfor> mSelectGoods = new ArrayList<>();
    /**
     * Baseline of the selection at launch, compared with mSelectGoods in onBackPressed to tell
     * whether the user edited anything.
     */
    private ArrayList<StoreGoodInfor> mSelectOldGoods = new ArrayList<>();

    /**
     * Optional store from the Intent; when present it narrows the first query to its storeId, and
     * its id and name are copied onto every loaded good.
     */
    private StoreGoodInfor mStore;
    /**
     * Cache of the unfiltered goods; SearchGoodsTask adds to it only when the search box is empty,
     * and FilterGoodsTask searches only this list.
     */
    private List<StoreGoodInfor> goodsSave = new ArrayList<>();

    private TextWatcher textWatcher = new TextWatcher() {
        // Text captured before each edit, so onTextChanged can skip change notifications that
        // leave the text the same.
        String textBeforeChanged = null;

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            textBeforeChanged = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            // A real change starts a new FilterGoodsTask; when two tasks overlap, the one that
            // finishes last decides what the list shows.
            if (text == null || text.equals(textBeforeChanged)) {
                return;
            }
            searchGoods();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_cate);

        initViews();
    }

    private void initViews() {
        mActivity = this;
        // An empty string is the fallback when no userId preference is stored; the value is
        // escaped into the join condition in queryGoods.
        mUserId = QPIApplication.getPreference("userId", "");
        mGoodIds = new StringBuilder();
        Intent intentData = getIntent();
        mProjectId = intentData.getStringExtra("projectId");
        mThirdOptions = intentData.getStringArrayListExtra("thirdOptions");
        mSelectGoods = intentData.getParcelableArrayListExtra("selectGoods");
        mStore = intentData.getParcelableExtra("store");
        // Missing extras become empty lists, so the adapter, the tasks and onBackPressed can use
        // both lists without null checks.
        if (mThirdOptions == null) {
            mThirdOptions = new ArrayList<String>();
        }
        if (mSelectGoods == null) {
            mSelectGoods = new ArrayList<StoreGoodInfor>();
        }
        // clone makes a new list holding the same StoreGoodInfor objects, so later add and remove
        // calls on mSelectGoods leave this baseline unchanged.
        mSelectOldGoods = (ArrayList<StoreGoodInfor>) mSelectGoods.clone();

        mRightGoods = new ArrayList<StoreGoodInfor>();
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        mBtnRight = (Button) findViewById(R.id.btnTextRight);
        mRightListView = (ListView) findViewById(R.id.secondList);
        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.material_category));
        }


        // Nothing in this class makes the submit button visible again, so onBackPressed always
        // takes its first branch and returns the current selection.
        mBtnRight.setVisibility(View.GONE);


        mBtnRight.setOnClickListener(this);
        mBtnRight.setText(R.string.submit);

        // The shared choose_cate layout also holds a second list and extra buttons; hiding them
        // leaves one list under the search bar.
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        findViewById(R.id.firstList).setVisibility(View.GONE);

        findViewById(R.id.view_confirm).setVisibility(View.GONE);

        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(textWatcher);
        findViewById(R.id.qpi_list_serach_layout).setVisibility(View.VISIBLE);
        // The adapter keeps a reference to mRightGoods, so both tasks refresh the screen by
        // clearing and refilling that same list and then calling notifyDataSetChanged.
        mRightAdapter = new GoodsListAdapter(this, mRightGoods);
        mRightListView.setAdapter(mRightAdapter);


        // Runs the provider query once at startup; it also fills goodsSave if the search box is
        // still empty at that point.
        loadGoods();
    }

    /**
     * 搜索框图标点击事件，不做处理
     */
    public void onSearchSelectIconClicked(View view) {
    }

    /**
     * 搜索取消按钮点击事件：隐藏键盘并清空搜索内容
     */
    public void onSearchCancelClicked(View view) {

        // Clearing the text fires onTextChanged, whose FilterGoodsTask has an empty term and so
        // shows the whole goodsSave list again.
        AppUtils.hideKeyboard(this, etSearch);
        etSearch.setText("");

    }

    private void searchGoods() {
        new FilterGoodsTask().execute();
    }

    private void loadGoods() {
        if (!mActivity.isFinishing()) {
            // The progress dialog is shown only while the activity is not finishing and no dialog
            // is already visible; the current instance is handed to AppUtils along with the
            // message.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.please_wait_for_a_sec, true, false,
                        mProgressDialog);
            }
        }

        SearchGoodsTask searchRepairBillTask = new SearchGoodsTask();
        searchRepairBillTask.execute();
    }


    public void onBtnBackClicked(View view) {
        onBackPressed();
    }


    /**
     * Rows handle their own clicks through the listener set in getView, so this callback does
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int item, long position) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            // The submit path returns only selectGoods, while the back path also returns
            // thirdOptions.
            case R.id.btnTextRight:
                Intent intent = new Intent();
                intent.putExtra("selectGoods", mSelectGoods);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        boolean changeState = false;
        // The submit button is hidden, so this branch returns both the srgIds and the chosen goods
        // with RESULT_OK.
        if (mBtnRight.getVisibility() == View.GONE) {
            Intent intent = new Intent();
            intent.putExtra("thirdOptions", mThirdOptions);
            intent.putExtra("selectGoods", mSelectGoods);
            setResult(RESULT_OK, intent);
            finish();

        } else {

            // Both lists empty means nothing changed. Different sizes always count as a change.
            // With equal sizes, any current good missing from the baseline is a change: old [A,B]
            // and new [B,A] count as unchanged, but old [A,B] and new [A,C] count as changed.
            if (mSelectGoods.size() != 0 || mSelectOldGoods.size() != 0) {
                if (mSelectGoods.size() == mSelectOldGoods.size()) {
                    for (int i = 0; i < mSelectGoods.size(); i++) {
                        if (!mSelectOldGoods.contains(mSelectGoods.get(i))) {
                            changeState = true;
                            break;
                        }
                    }
                } else {
                    changeState = true;
                }
            }
            if (changeState == false) {
                // Without edits the launching Intent is sent back as the result, so the caller
                // gets its own extras back unchanged.
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                // With edits the user must confirm first, and confirming also returns the original
                // Intent, which drops the new selection.
                new MessageDialog(this, getString(R.string.whether_quit_current_edit),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ChooseMaterialWithSearchActivity.this.setResult(RESULT_OK,
                                        getIntent());
                                finish();
                            }
                        }).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed is dismissed here so its window
        // does not outlive the activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Binds each good to a row whose checkbox state comes from mThirdOptions and whose click
     * toggles membership in both selection lists.
     */
    private class GoodsListAdapter extends BaseAdapter {
        private Context mContext;
        private List<StoreGoodInfor> goodInfos;

        class GoodsViewHolder {
            private TextView mNameText;
            private CheckBox mCheckBox;
            private View mFlagView;
        }


        public GoodsListAdapter(Context context, List<StoreGoodInfor> goodInfos) {
            this.mContext = context;
            this.goodInfos = goodInfos;
        }

        @Override
        public int getCount() {
            return goodInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return goodInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final GoodsViewHolder holder;
            // View holder pattern: each row is inflated once and its child views are cached in the
            // tag, so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new GoodsViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_right_item, null);
                holder.mNameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.chkbox_filter_option);
                holder.mFlagView = convertView.findViewById(R.id.iv_flag);
                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }

            final StoreGoodInfor goodInfo = goodInfos.get(position);
            // Name and standard are joined with no separator, then the price follows in full-width
            // brackets with a yen sign; for example "Pipe", "DN20" and "12.5" give
            // "PipeDN20（¥12.5）".
            holder.mNameText.setText(goodInfo.getGoodName() + goodInfo.getStandard() + "（\u00a5" + goodInfo.getPrice() + "）");
            // The checkbox is set both ways because a recycled row still shows the state of the
            // good it held before.
            if (mThirdOptions.contains(goodInfo.getSrgId())) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
            holder.mFlagView.setVisibility(View.GONE);

            // A new listener is set on each bind and captures this row's holder and good. Adding
            // is guarded by srgId so a good is not listed twice; removal takes out the srgId and
            // the good as the lists judge equality.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !holder.mCheckBox.isChecked();
                    holder.mCheckBox.setChecked(checked);
                    if (checked) {
                        if (!mThirdOptions.contains(goodInfo.getSrgId())) {
                            mThirdOptions.add(goodInfo.getSrgId());
                            mSelectGoods.add(goodInfo);
                        }
                    } else {
                        mThirdOptions.remove(goodInfo.getSrgId());
                        mSelectGoods.remove(goodInfo);
                    }
                }
            });

            return convertView;
        }
    }


    /**
     * Loads the goods on a worker thread: onPreExecute takes its inputs on the UI thread,
     * queryGoods runs the queries, and showResult publishes the rows. The Cursor result is always
     * null; the data travels in the fields instead.
     */
    private class SearchGoodsTask extends AsyncTask<Void, Void, Cursor> {
        private List<StoreGoodInfor> goods;
        private String searchTerm;
        private ArrayList<String> thirdOptions;
        private List<StoreGoodInfor> selectGoods;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchTerm = etSearch.getText().toString();
            // Copying the selection lets the worker iterate a list that row clicks on the UI
            // thread cannot change under it.
            selectGoods = new ArrayList<>(mSelectGoods);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryGoods(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            showResult(cursor);
        }

        protected Cursor queryGoods(Void... params) {
            goods = new ArrayList<>();
            thirdOptions = new ArrayList<>();
            String[] storeInventoryProjection = new String[]{"ig.*",
                    "pg.projectId",
                    "pg.projectName",
                    "pg.number",
                    "pg.storeId"};
            StringBuilder sqlInventoryProject = new StringBuilder();
            // The join expression, with the escaped user id in its ON clause, goes to the provider
            // as the only element of selectionArgs rather than in the selection string.
            sqlInventoryProject.append("inventory_good").append(" ig INNER JOIN project_good pg ")
                    .append(" ON (ig.goodId=")
                    .append(" pg.goodId").append(" AND ")
                    .append(" pg.userId").append("=")
                    .append(DatabaseUtils.sqlEscapeString(String.valueOf(mUserId))).append(")");
            // Filters on the project, optionally on the store, and on stock whose number, cast to
            // int, is above zero. String.valueOf turns a null id into the text "null" before it is
            // quoted.
            String inventorySelection = "projectId=" + DatabaseUtils.sqlEscapeString(String.valueOf(mProjectId));
            if (mStore != null) {
                inventorySelection += " AND storeId = " + DatabaseUtils.sqlEscapeString(String.valueOf(mStore.getStoreId()));
            }
            inventorySelection += " AND CAST(number as int) > 0";

            // Emptied before each run so ids from an earlier load don't leak into this run's IN
            // lists.
            mGoodIds.delete(0, mGoodIds.length());

            Cursor cursor = getContentResolver().query(
                    QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI,
                    storeInventoryProjection, inventorySelection, new String[]{sqlInventoryProject.toString()}, null);
            if (cursor != null) {
                // Moving to -1 first makes the moveToNext loop visit every row, starting from the
                // first.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String goodId = cursor.getString(cursor.getColumnIndex("goodId"));
                    if (mGoodIds.length() > 0) {
                        mGoodIds.append(",");
                    }
                    // Builds a quoted list, for example 'g1','g2', for the IN clauses below.
                    mGoodIds.append(DatabaseUtils.sqlEscapeString(String.valueOf(goodId)));
                }
                cursor.close();
            }

            StringBuilder sqlCategory;
            String selection;
            selection = "inventory_good.goodId IN (" + mGoodIds.toString() + ")";

            String[] projection2 = new String[]{
                    "inventory_good.*",
                    "project_good.price",
                    "project_good.srgId"};

            sqlCategory = new StringBuilder();
            // The second query is written whole into the table expression with a null selection.
            // It keeps goods in the collected ids that have an inventory row and a positive
            // project number, with one row for each srgId.
            sqlCategory.append("project_good LEFT JOIN inventory_good")
                    .append(" ON (project_good.goodId = inventory_good.goodId) ")
                    .append(" WHERE project_good.goodId IN (" + mGoodIds.toString() + ")")
                    .append("and inventory_good.goodId IS NOT NULL ")
                    .append("and cast(project_good.number as numeric) > 0")
                    .append(" GROUP BY project_good.srgId");

            cursor = getContentResolver().query(
                    QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI,
                    projection2, null, new String[]{sqlCategory.toString()}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    StoreGoodInfor goodInfo = new StoreGoodInfor();
                    goodInfo.setGoodId(cursor.getString(cursor
                            .getColumnIndex("goodId")));
                    goodInfo.setGoodNo(cursor.getString(cursor
                            .getColumnIndex("goodNo")));
                    goodInfo.setGoodName(cursor.getString(cursor
                            .getColumnIndex("goodName")));
                    goodInfo.setCategoryId(cursor.getString(cursor
                            .getColumnIndex("categoryId")));
                    goodInfo.setCategoryName(cursor.getString(cursor
                            .getColumnIndex("categoryName")));
                    goodInfo.setPlace(cursor.getString(cursor
                            .getColumnIndex("place")));
                    goodInfo.setStandard(cursor.getString(cursor
                            .getColumnIndex("standard")));
                    goodInfo.setComments(cursor.getString(cursor
                            .getColumnIndex("comments")));
                    goodInfo.setUnit(cursor.getString(cursor
                            .getColumnIndex("unit")));
                    goodInfo.setPrice(cursor.getString(cursor
                            .getColumnIndex("price")));
                    goodInfo.setSrgId(cursor.getString(cursor
                            .getColumnIndex("srgId")));
                    // Loaded rows carry no store columns, so each good gets the chosen store's id
                    // and name.
                    if (mStore != null) {
                        goodInfo.setStoreId(mStore.getStoreId());
                        goodInfo.setStoreName(mStore.getStoreName());
                    }
                    // The cursor moves on before filtering because every value this good needs has
                    // already been read.
                    cursor.moveToNext();

                    // With a search term, only goods whose name or standard match through
                    // matchesNameOrPinyin are kept. Only an empty term adds goods to the goodsSave
                    // cache.
                    if (!AppUtils.isEmpty(searchTerm)) {
                        if (AppUtils.matchesNameOrPinyin(goodInfo.getGoodName(), searchTerm)
                                || AppUtils.matchesNameOrPinyin(goodInfo.getStandard(), searchTerm)) {
                            goods.add(goodInfo);
                        }
                    } else {
                        goods.add(goodInfo);
                        goodsSave.add(goodInfo);
                    }

                }
                cursor.close();
            }

            // The srgIds are rebuilt from the snapshot so the checkboxes match the selection as it
            // stood when the task started.
            collectSelectedIds();
            return null;
        }

        private void collectSelectedIds() {
            if (selectGoods != null) {
                for (StoreGoodInfor goodInfo : selectGoods) {
                    thirdOptions.add(goodInfo.getSrgId());
                }
            }
        }

        /**
         * Runs on the UI thread and replaces the adapter's list and mThirdOptions in place before
         * dismissing the progress dialog.
         */
        protected void showResult(Cursor cursor) {
            super.onPostExecute(cursor);
            mRightGoods.clear();
            mRightGoods.addAll(goods);
            mThirdOptions.clear();
            mThirdOptions.addAll(thirdOptions);
            if (!mActivity.isFinishing()) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            mRightAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Searches goodsSave in memory with no provider query and no progress dialog; it follows the
     * same snapshot-then-publish order as SearchGoodsTask.
     */
    private class FilterGoodsTask extends AsyncTask<Void, Void, Void> {
        List<StoreGoodInfor> goods = new ArrayList<>();
        String searchTerm;
        List<String> thirdOptions = new ArrayList<>();
        List<StoreGoodInfor> selectGoods;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchTerm = etSearch.getText().toString();
            selectGoods = new ArrayList<>(mSelectGoods);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return filterGoods(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showFilteredGoods(aVoid);
        }

        protected Void filterGoods(Void... params) {
            for (StoreGoodInfor goodInfo : selectGoods) {
                thirdOptions.add(goodInfo.getSrgId());
            }
            // A good is kept if its name or its standard matches the term.
            for (StoreGoodInfor goodInfo : goodsSave) {
                if (AppUtils.matchesNameOrPinyin(goodInfo.getGoodName(), searchTerm)
                        || AppUtils.matchesNameOrPinyin(goodInfo.getStandard(), searchTerm)) {
                    goods.add(goodInfo);
                }
            }
            // For an empty term the matches are thrown away and the whole cache is shown, whatever
            // matchesNameOrPinyin returns for "".
            if ("".equals(searchTerm)) {
                goods.clear();
                goods.addAll(goodsSave);
            }
            return null;
        }

        /**
         * Publishes the results the same way as showResult, minus the dialog handling.
         */
        protected void showFilteredGoods(Void aVoid) {
            super.onPostExecute(aVoid);
            mRightGoods.clear();
            mRightGoods.addAll(goods);
            mThirdOptions.clear();
            mThirdOptions.addAll(thirdOptions);
            mRightAdapter.notifyDataSetChanged();
        }
    }
}
