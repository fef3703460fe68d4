/*
 * Lets the user pick a project from a searchable list, then either returns it to the caller or
 * moves on to device-system selection. onCreate reads the request type, builds the list with a
 * search header and runs a first query. Every query goes through FilteredProjectQueryTask with the
 * current filter, and its listener swaps the results into dataSource, which ProjectAdapter reads.
 * Search edits, the cancel and scan handlers and the sync button all end in loadProjects, the sync
 * after refreshing projects on a worker thread.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.sync2.DataSync;
import com.talvifen.ui.FilteredProjectQueryTask;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class QPIDeviceProjectSelectionActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra key for the chosen ProjectInfo; the system selection screen reads the project
	 * under this same key.
	 */
	public static final String PROJECT_EXTRA = "PROJECT_EXTRA";

	private ArrayList<ProjectInfo> dataSource = null;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private EditText etSearch = null;
	private String filter = null;
	private LayoutInflater layoutInflater = null;
	private ProgressDialog dialog = null;

	public static final int REQUEST_DEVICE_SYSTEM = 146;
	/**
	 * Value of the "request_type" extra, or -1 when it is absent; 265 makes a click return the
	 * project instead of opening the next screen.
	 */
	public int requestType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_selection);
		Intent intent = getIntent();
		if (intent != null) {
			requestType = intent.getIntExtra("request_type", -1);
		}
		initViews();
		loadProjects();
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.select_a_project);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.btn_sync_bg);

		// This layout is shared, so its second list is hidden and only listView is used here.
		findViewById(R.id.areaListView).setVisibility(View.GONE);

		layoutInflater = getLayoutInflater();
		View head = layoutInflater.inflate(R.layout.search, null);
		head.findViewById(R.id.tvSearch).setVisibility(View.GONE);
		etSearch = (EditText) head.findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(textWatcher);

		listView = (ListView) findViewById(R.id.listView);
		// The search header is added as not selectable, so clicks on it are not delivered; it also
		// shifts item positions by one, which is why onItemClick reads the project from the row's
		// tag rather than by position.
		listView.addHeaderView(head, null, false);
		adapter = new ProjectAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void onBtnBackClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onBtnRightClicked(View view) {
		// The sync runs off the UI thread; SyncRunnable dismisses the dialog and reloads once it
		// finishes.
		Thread thread = new Thread(new SyncRunnable());
		thread.start();
		dialog = AppUtils.showProgressDialogById(this, -1,
				R.string.loading, false, false,
				dialog);
	}

	/**
	 * Each call starts a new query with whatever filter holds at that moment; null is passed when
	 * no search text has been set or after cancel.
	 */
	private void loadProjects() {
		FilteredProjectQueryTask task = new FilteredProjectQueryTask(
				QPIDeviceProjectSelectionActivity.this, projectLoaderListerner, filter, null);
		task.execute2();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		// Snapshot taken before each edit so onTextChanged can tell a real change from a rewrite
		// with the same text.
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
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = s.toString();
			// Only a real change re-queries: replacing "ab" with "ab" leaves filter as it was and
			// starts no load.
			if (str != null && !str.equals(textBeforeChanged)) {
				filter = str;
				loadProjects();
			}
		}
	};

	FilteredProjectQueryTask.FilteredProjectQueryListener projectLoaderListerner = new FilteredProjectQueryTask.FilteredProjectQueryListener() {
		@Override
		public void onProjectsLoaded(ArrayList<ProjectInfo> items, ArrayList<ProjectInfo> archivedProjectsList) {
			// The list is emptied in place and refilled, then the adapter is told to redraw from
			// the new contents.
			if (dataSource == null) {
				dataSource = new ArrayList<ProjectInfo>();
			} else {
				dataSource.removeAll(dataSource);
			}
			dataSource.addAll(items);
			adapter.notifyDataSetChanged();
		}
	};

	public void onSearchCancelClicked(View v) {
		// Clearing the text can already fire the watcher with an empty filter; filter is then set
		// to null and the query runs again.
		etSearch.setText("");
		filter = null;
		loadProjects();
	}

	public void onSearchScanClicked(View v) {
		loadProjects();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the ProjectInfo set in getView for this row.
		ProjectInfo project = (ProjectInfo) view.getTag();
		if(requestType == 265){
			Intent intent = new Intent();
			intent.putExtra(PROJECT_EXTRA, project);
			setResult(RESULT_OK, intent);
			finish();
		}else {
			// Any other request type continues the flow: the project goes on to system selection,
			// and a RESULT_OK from there closes this screen too.
			Intent intent = new Intent(this, QPIDeviceSystemSelectionActivity.class);
			intent.putExtra(PROJECT_EXTRA, project);
			startActivityForResult(intent, REQUEST_DEVICE_SYSTEM);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			if (REQUEST_DEVICE_SYSTEM == requestCode) {
				// Only a successful return from system selection is passed up; a cancel leaves
				// this screen open for another pick.
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	private class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (dataSource != null) ? dataSource.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (dataSource != null) ? dataSource.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused; the icon is hidden and the text and tag are set again on every
			// call, so a recycled row never keeps a previous project.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.project_selection_list_item, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			iv.setVisibility(View.GONE);
			ProjectInfo project = dataSource.get(position);
			String projectName = project.getProjectName();
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			tv.setText(projectName);
			convertView.setTag(project);
			return convertView;
		}
	}

	public class SyncRunnable implements Runnable {

		@Override
		public void run() {
			final DataSync dataSync = new DataSync(QPIDeviceProjectSelectionActivity.this, null);
			try {
				dataSync.syncProjects();
			} catch (Exception e) {
				e.printStackTrace();
			}

      // The dialog and the adapter belong to the UI thread, so the follow-up is posted back to it.
      QPIDeviceProjectSelectionActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AppUtils.dismissDialog(dialog);
          loadProjects();
        }
      });
		}
	}
}
