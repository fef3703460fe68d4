/*
 * Lists the current user's projects, limited to the ids passed in the "selector" extra, and
 * returns the tapped project's id as "filter_name". onCreate reads selector, and initViews binds
 * ProjectAdapter to the shared list and starts ProjectLoadTask. The task queries the project table
 * off the main thread, using splitSelectorValues to turn selector into bound query arguments.
 * showProjects then rebuilds the list with an entry that stands for all projects at the top,
 * followed by one entry per row.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.ContentResolver;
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
import com.talvifen.application.QPIApplication;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 巡检项目过滤页
 */
public class InspectProjectSelectActivity extends BaseFlingActivity implements
        AdapterView.OnItemClickListener {

    private ListView listView = null;
    private BaseAdapter adapter = null;

    private TextView titleView = null;
    /**
     * Shared by the adapter and the load task; after a load its first entry is the all-projects
     * entry with an empty id.
     */
    private ArrayList<PatrolTask> list = null;
    private Button btnRight = null;
    /**
     * Comma-separated project ids, each optionally in single quotes.
     */
    private String selector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Intent intent = getIntent();
        selector = intent.getStringExtra("selector");
        initViews();
    }

    private void initViews() {
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        if (titleView != null) {
            titleView.setText(getString(R.string.filter));
        }
        list = new ArrayList<PatrolTask>();
        ImageView img = (ImageView) findViewById(R.id.titleImage);
        img.setBackgroundResource(R.drawable.filter_image_up);
        img.setVisibility(View.VISIBLE);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.listView);
        // The adapter must exist before loadProjects, because showProjects notifies it.
        listView.setAdapter(adapter = new ProjectAdapter(this, list));
        listView.setOnItemClickListener(this);
        loadProjects();
    }

    private void loadProjects() {
        new ProjectLoadTask().execute();
    }

    public void onBtnBackClicked(View btnBack) {
        finish();
    }

    /**
     * Splits a comma list into values. Single quotes start and end a literal, a doubled quote
     * inside one gives a single quote, and whitespace outside quotes is dropped. Example: "'a''b',
     * c" gives "a'b" and "c", since the doubled quote becomes one, the comma ends the first value
     * and the space is skipped.
     */
    private ArrayList<String> splitSelectorValues(String value) {
        ArrayList<String> values = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (quoted) {
                if (c == '\'') {
                    // A quote followed by another quote is an escaped quote; the second one is
                    // consumed by advancing i.
                    if (i + 1 < value.length() && value.charAt(i + 1) == '\'') {
                        current.append('\'');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    current.append(c);
                }
            } else if (c == '\'') {
                quoted = true;
            } else if (c == ',') {
                values.add(current.toString());
                current.setLength(0);
            } else if (!Character.isWhitespace(c)) {
                current.append(c);
            }
        }
        // The last value is added after the loop, so input without commas gives one value and a
        // trailing comma gives an empty last value.
        values.add(current.toString());
        return values;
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
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // List positions match rows directly, so position 0 is the all-projects entry.
        PatrolTask project = list.get(position);
        String projectId = project.getProjectId();
        Intent i = new Intent();
        // The all-projects entry returns an empty id.
        i.putExtra("filter_name", projectId);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    class ProjectViewHolder {
        private ImageView image;
        private TextView name;
    }

    /**
     * Shows only the project name for each entry; the arrow image is hidden in every row.
     */
    private class ProjectAdapter extends BaseAdapter {

        private Context context;
        private List<PatrolTask> list;

        public ProjectAdapter(Context context, List<PatrolTask> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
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
            ProjectViewHolder holder = null;
            if (convertView == null) {
                holder = new ProjectViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.text_and_image, null);
                holder.name = (TextView) convertView
                        .findViewById(R.id.tvContent);
                holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
                holder.image.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ProjectViewHolder) convertView.getTag();
            }
            PatrolTask project = list.get(position);
            holder.name.setText(project.getProjectName());
            return convertView;
        }

    }

    private class ProjectLoadTask extends AsyncTask<Void, Void, Cursor> {

        ContentResolver cr = getContentResolver();

        @Override
        protected Cursor doInBackground(Void... voi) {
            return queryProjects();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            showProjects(cursor);
        }

        protected Cursor queryProjects(Void... args) {
            // Every query is limited to the current user's rows.
            String selection = "userId=\'"
                    + QPIApplication.getPreference(
                    "userId", "") + "\' ";
            String[] selectionArgs = null;
            // With no selector, only rows whose projectId is an empty literal match.
            if (AppUtils.isEmpty(selector)) {
                selection += " AND projectId ="
                        + "\'" + "" + "\'";
            } else {
                ArrayList<String> ids = splitSelectorValues(selector);
                StringBuilder placeholders = new StringBuilder();
                // Builds one placeholder per value; for example, two ids give "?,?".
                for (int i = 0; i < ids.size(); i++) {
                    if (i > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                }
                selection += " AND projectId IN"
                        + " (" + placeholders + ")";
                // Values are bound as selection arguments in placeholder order instead of being
                // written into the SQL text.
                selectionArgs = ids.toArray(new String[ids.size()]);
            }
            return cr.query(QPIPhoneProvider.PROJECT_TABLE_URI, null, selection, selectionArgs,
                    null);
        }

        protected void showProjects(Cursor cursor) {
            super.onPostExecute(cursor);
            if (list == null) {
                list = new ArrayList<PatrolTask>();
            } else {
                list.removeAll(list);
            }
            // A null cursor leaves the list empty, without even the all-projects entry.
            if (null != cursor) {
                // Entry with an empty id placed above the queried rows to stand for all projects.
                PatrolTask all = new PatrolTask();
                all.setProjectId("");
                all.setProjectName(getString(R.string.all_project));
                list.add(all);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PatrolTask project = new PatrolTask();
                    project.setProjectId(cursor.getString(cursor
                            .getColumnIndex("projectId")));
                    project.setProjectName(cursor.getString(cursor
                            .getColumnIndex("projectName")));
                    list.add(project);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // Runs in every case, so a failed query still clears the rows on screen.
            adapter.notifyDataSetChanged();
        }
    }
}
