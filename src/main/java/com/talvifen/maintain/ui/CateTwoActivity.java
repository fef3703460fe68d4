/*
 * Shows the middle level of the category picker: the children of the "cateId" extra, each marked
 * with whether it has children of its own. CateTwoLoadTask runs its query on a worker thread and
 * refills the shared mCates list on the main thread. A tap records the item in mBackedCates, then
 * either opens CateThreeActivity or returns at once. A level-three result is appended, and the
 * list goes back as the "cate" extra, which CateOneActivity reads as a list.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.Cate;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

public class CateTwoActivity extends BaseFlingActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mListView;
    private TextView mTvTitle;
    private Button mBtnTextRight;

    private BaseAdapter mAdapter;
    private String mCateParentId;

    private String mField;
    private String mArea;
    /**
     * mCates is shared with the adapter; mBackedCates holds this level's pick, then the
     * level-three pick if one comes back.
     */
    private ArrayList<Cate> mCates, mBackedCates;
    private ArrayList<String> mUserNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        mCateParentId = getIntent().getStringExtra("cateId");
        initViews();
    }

    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.second_classification));
            mTvTitle.setOnClickListener(this);
        }
        mField = getString(R.string.all_field);
        mArea = getString(R.string.all_area);
        mCates = new ArrayList<Cate>();
        mBackedCates = new ArrayList<Cate>();

        if (null == mUserNames) {
            mUserNames = new ArrayList<String>();
        }
        ((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
        mListView = (ListView) findViewById(R.id.listView);
        // The adapter keeps this list object, so fillCates must mutate mCates rather than replace
        // it.
        mListView.setAdapter(mAdapter = new CateTwoAdapter(this, mCates));
        mListView.setOnItemClickListener(this);

        loadCates();
    }

    private void loadCates() {
        new CateTwoLoadTask().execute();
    }

    public void onBtnBackClicked(View v) {
        this.finish();
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Cate mCate = mCates.get(position);
        // Cleared on each tap so a cancelled level-three screen followed by a new tap leaves only
        // the new pick.
        mBackedCates.clear();
        mBackedCates.add(mCate);
        // Items with children open the third level and wait for its result; leaf items return a
        // one-item list right away.
        if (null != mCate && mCate.isHasNextLevel()) {
            Intent intent = new Intent(CateTwoActivity.this, CateThreeActivity.class);
            intent.putExtra("cateId", mCate.getCateId());
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent();
            intent.putExtra("cate", mBackedCates);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    class CateTwoItemHolder {
        private ImageView image;
        private TextView name;
    }

    private class CateTwoAdapter extends BaseAdapter {
        private Context mContext;
        private List<Cate> mCates;

        public CateTwoAdapter(Context context, List<Cate> cates) {
            mContext = context;
            mCates = cates;
        }

        @Override
        public int getCount() {
            return mCates.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CateTwoItemHolder item;
            if (convertView == null) {
                item = new CateTwoItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.text_and_image, null);
                item.name = (TextView) convertView
                        .findViewById(R.id.tvContent);
                item.image = (ImageView) convertView
                        .findViewById(R.id.ivArrow);
                convertView.setTag(item);
            } else {
                item = (CateTwoItemHolder) convertView.getTag();
            }
            Cate cate = mCates.get(position);
            item.name.setText(cate.getCateName());
            return convertView;
        }
    }

    private class CateTwoLoadTask extends AsyncTask<String, Integer, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            return queryCates(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            fillCates(cursor);
        }

        protected Cursor queryCates(String... params) {
            String selection = "qpi_cate.cateParentId = ?";
            // Children of the given parent, ordered by name; the cursor is closed in fillCates.
            Cursor cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, selection, new String[]{String.valueOf(mCateParentId)}, "cateName asc ");
            return cursor;
        }


        /**
         * Main-thread refill: for each row it copies id, name and parent id, then runs a second
         * query for rows that name this id as parent. A list of n rows therefore costs n extra
         * queries. Example: a row with two child rows gets hasNextLevel true, a row with none gets
         * false.
         */
        protected void fillCates(Cursor cursor) {
            super.onPostExecute(cursor);
            mCates.removeAll(mCates);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Cate cate = new Cate();
                    String cateId = cursor.getString(cursor
                            .getColumnIndex("cateId"));
                    cate.setCateId(cateId);
                    cate.setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
                    cate.setCateParentId(cursor.getString(cursor.getColumnIndex("cateParentId")));
                    String selection = "qpi_cate.cateParentId = ?";
                    Cursor mCursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, selection, new String[]{String.valueOf(cateId)}, "cateName asc ");
                    if (null != mCursor && mCursor.getCount() > 0) {
                        cate.setHasNextLevel(true);
                    } else {
                        cate.setHasNextLevel(false);
                    }

                    // Closed inside the loop so one child cursor per row is not left open while
                    // the loop runs.
                    if (null != mCursor && !mCursor.isClosed()) {
                        mCursor.close();
                    }

                    mCates.add(cate);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // Redraws the ListView after the in-place refill.
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == mBtnTextRight) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry data are forwarded; otherwise this screen stays open with the
        // stale pick, which the next tap clears.
        if (RESULT_OK == resultCode) {
            if (data != null) {
                // Level three returns one Cate, not a list; if the extra is missing, only this
                // level's pick is returned.
                Cate mTemp = data.getParcelableExtra("cate");
                if (mTemp != null) {
                    mBackedCates.add(mTemp);
                }
                Intent intent = new Intent();
                // Result order is this level's pick, then the level-three pick, which the top
                // level appends after its own.
                intent.putExtra("cate", mBackedCates);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
