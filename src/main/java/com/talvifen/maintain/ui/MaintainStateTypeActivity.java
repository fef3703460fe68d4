/*
 * Shows the task states fetched for the stored user, and tapping one opens the task list filtered
 * by that state. onCreate inflates the shared list layout, and initViews binds an adapter to
 * mStateTypes. loadStateTypes then runs an AsyncTask that fetches a JSON array off the main
 * thread. Back on the main thread it clears and refills that same list and notifies the adapter.
 * Because the adapter holds the list reference itself, refilling mStateTypes is what updates the
 * screen. isDestroyed and mProgressDialog are shared with the task so that it skips showing or
 * dismissing the dialog once the activity is destroyed.
 */
package com.talvifen.maintain.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.selnedor.util.ApiClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintainStateTypeActivity extends BaseFlingActivity {

    private Context mContext;
    private ApiClient mParseTool;
    private ListView mListView;
    private StateTypeAdapter mAdapter;

    /**
     * Read from shared preferences under "userId", or an empty string when unset; it is appended
     * to the request query unchanged.
     */
    private String mUserId;
    private List<StateType> mStateTypes;
    /**
     * Set in onDestroy and checked by the load task before it touches the progress dialog.
     */
    private boolean isDestroyed;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initViews();
    };

    public void onBtnBackClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-visible dialog so it is not left attached to the finishing window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        isDestroyed = true;
    }

    private void initViews() {
        mContext = this;
        mUserId = QPIApplication.sharedPreferences.getString("userId", "");
        // Created before the adapter because the adapter keeps this exact list and reads it on
        // every getCount and getView call.
        mStateTypes = new ArrayList<MaintainStateTypeActivity.StateType>();
        mParseTool = new ApiClient();
        findViewById(R.id.main_view).setBackgroundColor(getResources().getColor(R.color.white));
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.maintain_state_type);
        View btnRight = findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new StateTypeAdapter(this, mStateTypes);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, MaintainOnlineTaskActivity.class);
                intent.setAction("ACTION_TEAM_TASK_MANAGE");
                // position indexes mStateTypes directly, which matches the row order because the
                // adapter reads the same list; the tapped item's id string travels under "state".
                intent.putExtra("state", (mStateTypes.get(position)).getStateId());
                startActivity(intent);
            }
        });
        // Runs last, so the adapter and click listener are in place before any results arrive.
        loadStateTypes();
    }

    private void loadStateTypes() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays empty when the request throws, so populateStateTypes ends up with an empty
                // list instead of parsing stale data.
                String result = "";
                String url = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/findAllTaskByTeam?userId=" + mUserId;
                try {
                    result = mParseTool.httpGet(url, false);
                } catch (Exception e) { // httpGet rethrows its IO and URI errors unchecked
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, which is why the list and adapter are
                // touched here rather than in doInBackground.
                populateStateTypes(result);
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before the request; the current dialog
                // reference is passed in, and the returned dialog replaces it.
                if (!isDestroyed) {
                    mProgressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec,
                            R.string.please_wait_for_a_sec, false, false, mProgressDialog);
                }
            }

            protected void populateStateTypes(String result) {
                if (!isDestroyed && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Clearing first means an empty or unparseable response leaves no rows rather than
                // the previous ones.
                mStateTypes.clear();
                if (!AppUtils.isEmpty(result)) {
                    // A JSONException on any element ends the loop but keeps the items already
                    // added; for example, if the third object lacks "counts", the first two rows
                    // are still shown.
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            StateType item = new StateType();
                            // Every element must carry "id", "name" and "counts"; getString turns
                            // a numeric value such as 3 into "3".
                            item.setStateId(jsonObject.getString("id"));
                            item.setStateName(jsonObject.getString("name"));
                            item.setCount(jsonObject.getString("counts"));
                            mStateTypes.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs in every case, including empty or failed responses, so the list redraws
                // from whatever is now in mStateTypes.
                mAdapter.notifyDataSetChanged();
            }
        }.execute(new Void[] { });

    }

    /**
     * Adapter over the activity's live mStateTypes list, with one row per element showing its name
     * and count.
     */
    private class StateTypeAdapter extends BaseAdapter {
        private Context mContext;
        private List<StateType> mTypes;

        public StateTypeAdapter(Context context, List<StateType> types) {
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
            StateTypeViewHolder stateTypeViewHolder;
            // A recycled row brings its holder in the tag, so the two findViewById lookups run
            // only once per inflated row.
            if (convertView == null) {
                stateTypeViewHolder = new StateTypeViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_maitain_state_type_item, null);
                stateTypeViewHolder.mNameText = (TextView) convertView.findViewById(R.id.tv_name);
                stateTypeViewHolder.mCountText = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(stateTypeViewHolder);
            } else {
                stateTypeViewHolder = (StateTypeViewHolder) convertView.getTag();
            }
            StateType item = mTypes.get(position);
            stateTypeViewHolder.mNameText.setText(item.getStateName());
            stateTypeViewHolder.mCountText.setText(item.getCount());
            return convertView;
        }
    }

    /**
     * Holds one parsed element, keeping all three values as strings exactly as the server returned
     * them.
     */
    class StateType {
        private String stateId;
        private String stateName;
        private String count;

        public StateType() {
        }

        public String getStateId() {
            return stateId;
        }

        public void setStateId(String stateId) {
            this.stateId = stateId;
        }

        public String getStateName() {
            return stateName;
        }

        public void setStateName(String stateName) {
            this.stateName = stateName;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

    }

    /**
     * Caches a row's two text views in the row's tag.
     */
    class StateTypeViewHolder {
        private TextView mNameText;
        private TextView mCountText;
    }

}
