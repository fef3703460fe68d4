/*
 * Lets the user pick an order source from a fixed string-array resource and returns the choice to
 * the caller. initViews wraps the array in a list, shows it through a one-text-per-row adapter and
 * registers the activity as the click listener. onItemClick puts the chosen string in the result
 * under "orderSource" with RESULT_OK and finishes.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.content.Intent;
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
import com.talvifen.pn.R;

import java.util.Arrays;
import java.util.List;

public class OrderSourceTypeActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener{

    private TextView mTvTitle;
    private ListView mListView;
    private BaseAdapter mAdapter;
    private List<String> mOrderSourceTypes;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initViews();
    };

    private void initViews() {
        // Arrays.asList gives a fixed-size list backed by the array; both the adapter and the
        // click handler index this one list, so their positions always agree.
        mOrderSourceTypes = Arrays.asList(getResources().getStringArray(R.array.order_source_type));
        mTvTitle = ((TextView) findViewById(R.id.tvTitle));
        // The title is set only if the layout has that view; btnRight, by contrast, is cast and
        // hidden without a check, so the layout must contain it.
        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.order_source));
        }
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new OrderSourceAdapter(this, mOrderSourceTypes);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Finishes without setResult, so the caller gets the default RESULT_CANCELED and no
     * "orderSource" extra.
     */
    public void onBtnBackClicked(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list that the adapter displays, so it picks the tapped row's
        // text.
        String source = mOrderSourceTypes.get(position);
        Intent result = new Intent();
        result.putExtra("orderSource", source);
        // The calling activity reads this code and the "orderSource" extra in its
        // onActivityResult.
        setResult(RESULT_OK, result);
        finish();
    }
    
    /**
     * Shows each source string as one row, with the row layout's arrow image hidden.
     */
    private class OrderSourceAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> mTypes;

        public OrderSourceAdapter(Context context, List<String> types) {
            mContext = context;
            mTypes = types;
        }

        @Override
        public int getCount() {
            return mTypes.size();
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
            OrderSourceViewHolder stateTypeViewHolder;
            // New rows are inflated and have their arrow hidden once; recycled rows keep that
            // state and their holder tag, so only the text is updated.
            if (convertView == null) {
                stateTypeViewHolder = new OrderSourceViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
                stateTypeViewHolder.name = (TextView) convertView.findViewById(R.id.tvContent);
                stateTypeViewHolder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
                stateTypeViewHolder.image.setVisibility(View.GONE);
                convertView.setTag(stateTypeViewHolder);
            } else {
                stateTypeViewHolder = (OrderSourceViewHolder) convertView.getTag();
            }
            String item = mTypes.get(position);
            stateTypeViewHolder.name.setText(item);
            return convertView;
        }
    }

    /**
     * Caches a row's text view and arrow image view in the row's tag.
     */
    class OrderSourceViewHolder {
        private TextView name;
        private ImageView image;
    }
}
