/*
 * Lets the user pick a project, grouped by area, and either returns it to the caller or, for a
 * company task without a quick-pick flag, looks up the project's standard templates and opens the
 * company task screen. In personal mode, projects come from one HTTP GET whose JSON list is
 * grouped by area name into the parallel lists areas and projects, and search filters a kept copy
 * in memory. Otherwise data comes from the local content provider. A first query with no selected
 * area yields area ids, AreaLoadTask reads those areas, and the area it picks makes the next
 * loadProjects call fill the project list. The lists, the selected area and the filter are shared
 * fields that these callbacks read and replace in turn.
 */
package com.talvifen.ui;

import com.talvifen.net.ServerAddress;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskQPIMainActivity;
import com.talvifen.model.AreaInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model2.ProjectAreaInfo;
import com.talvifen.model2.ResultList;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择工程项目<br/>
 */
public class QPIProjectSelectionActivity extends BaseFlingActivity {

	/**
	 * Values of the selection type extra. They decide what a project click returns; an absent or
	 * empty extra falls back to the QPI value in onCreate.
	 */
	public static final String NEW_QPI_TASK_SELECTION = "SELECT PROJECT FOR QPI TASK";
	public static final String NEW_COMPANY_TASK_SELECTION = "SELECT PROJECT FOR COMPANY TASK";

	/**
	 * Request code for CompanyTaskQPIMainActivity; onActivityResult only passes a RESULT_OK with
	 * this code back to the caller.
	 */
	private static final int COMPANY_TASK_QPI_INFO = 0x120;

	/**
	 * Rows the project list shows; ProjectAdapter reads it by position, so clear and refill it
	 * before notifying the adapter.
	 */
	private ArrayList<ProjectInfo> dataSource = new ArrayList<ProjectInfo>();
	/**
	 * Unfiltered copy of the current area's projects in personal mode; search and search-cancel
	 * rebuild dataSource from it.
	 */
	private ArrayList<ProjectInfo> dataSourceR = new ArrayList<ProjectInfo>();

	private ListView listView = null;
	private BaseAdapter adapter = null;
	private ProjectInfo selectedProject = null;
	private String type = NEW_QPI_TASK_SELECTION;
	private String companyTaskId = null;
	private EditText etSearch = null;
	private boolean shouldFilterByArea = true;
	private String filter = null;
	private String areaStrs;
	private TextView tvScan = null;
	private ListView areaListView = null;
	private ArrayList<AreaInfo> areas = new ArrayList<AreaInfo>();
	private BaseAdapter areaListAdapter = null;
	/**
	 * -1 means no area chosen yet; AreaAdapter then settles it on the first render from the saved
	 * default area, or 0 when none is saved.
	 */
	private int areaSelectionPosition = -1;
	private AreaInfo selectedArea = null;
	private String standardTemplateId = null;
	/**
	 * Comma-joined template ids written by StandardTemplateTask, or null when the project has none
	 * for this company task.
	 */
	private String standardTemplateIds = null;

	private boolean isProjectSelectEnabled;
	private boolean isExpressSelect;
	private boolean isSelectProject;
	private boolean isFromPersonal;   //区分数据是来源于项目同步基础数据接口或者个人项目同步基础数据接口

	private boolean mAuthorize = false;
	/**
	 * In personal mode, projects.get(i) holds the projects of areas.get(i); buildAreaProjects
	 * grows both lists together so the indexes keep matching.
	 */
	List<ArrayList<ProjectInfo>> projects = new ArrayList<ArrayList<ProjectInfo>>();

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_project_selection);

		Intent intent = getIntent();
		if (intent != null) {
			// With no intent every field keeps its default, and type is defaulted just below.
			type = intent.getStringExtra("PROJECT SELECTION TYPE EXTRA NAME");
			mAuthorize = intent.getBooleanExtra("isAuthorize", false);
			companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");
			standardTemplateId = intent.getStringExtra("QPI_STANDARD_TEMPLATE_ID");
			isProjectSelectEnabled = intent.getBooleanExtra("isProjectSelectEnabled", false);
			isExpressSelect = intent.getBooleanExtra("EXPRESS_CHOOSE_PROJECT", false);
			isSelectProject = intent.getBooleanExtra("isSelectProject", false);
			isFromPersonal = intent.getBooleanExtra("isFromPersonal", false);
			projectId = intent.getStringExtra("projectId");
			projectIds = intent.getStringArrayListExtra("projectIds");
			areaId = intent.getStringExtra("areaId");

		}
		if (AppUtils.isEmpty(type)) {
			type = NEW_QPI_TASK_SELECTION;
		}
		initViews();
		// Personal mode skips the provider path and its projectId handling entirely.
		if (isFromPersonal) {
			loadPersonalProjects();
		} else {
			// Joins the id list into one comma string, for example [p1, p2] gives "p1,p2" after
			// the trailing comma is cut; it replaces any single projectId extra.
			if(projectIds != null && projectIds.size()>0){
				projectId = "";
				for(int i=0;i<projectIds.size();i++){
					projectId += projectIds.get(i) + ",";
				}
				projectId = projectId.substring(0,projectId.length() - 1);
			}
			// For a company task that has a task id but no project id, nothing is loaded here.
			if (!AppUtils.isEmpty(projectId) || !NEW_COMPANY_TASK_SELECTION.equals(type) || AppUtils.isEmpty(companyTaskId)) {
				//默认先加载基础数据
				isBaseProject = true;
				loadProjects();
			}
		}

	}

	/**
	 * projectId may hold several comma-joined ids; a non-empty value sends loadProjects down the
	 * ProjectQueryTask path.
	 */
	String projectId, areaId;
	ArrayList<String> projectIds = new ArrayList<String>();
	/**
	 * True only until the first ProjectQueryTask result, which is used to collect area ids instead
	 * of filling the list.
	 */
	private boolean isBaseProject;// 标记是否是基础数据
	String mUserId;

	private void loadPersonalProjects() {
		mProgressDialog = AppUtils.showProgressDialog(QPIProjectSelectionActivity.this, "", "加载中", true, false, mProgressDialog);
		new ProjectListTask().execute();
	}

	/**
	 * Downloads the user's project list as a string in the background; on any exception the result
	 * stays the empty string.
	 */
	private class ProjectListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			mUserId = QPIApplication.getPreference("userId", "");
			String responseStr = "";
			String urlStr = "http://203.0.113.10:5902/qpi//rest/projectInfo/getProjectList" + "?userId=" + mUserId;
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			try {
				// The built URL is passed through ServerAddress.resolve before it is opened, with
				// one-minute connect and read timeouts.
				URL url = new URL(ServerAddress.resolve(urlStr));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(60000);// (单位：毫秒)
				conn.setReadTimeout(60000);// (单位：毫秒)
				conn.connect();
				// The body is read only for HTTP 200; otherwise the stream stays null, the read
				// below throws, and the empty string is returned.
				if (conn.getResponseCode() == 200) {// 判断HTTP状态码
					inputStream = conn.getInputStream();
				}
				ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					outSteam.write(buffer, 0, len);
				}
				outSteam.close();
				inputStream.close();
				responseStr = outSteam.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return responseStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			Gson gsonParser = new Gson();
			// A response Gson cannot turn into a list yields null or throws here;
			// buildAreaProjects treats null as no data.
			ResultList dataLists = gsonParser.fromJson(result, ResultList.class);
			buildAreaProjects(dataLists);
		}
	}

	/**
	 * Build projects into its corresponding area
	 */
	private void buildAreaProjects(ResultList projectAreaInfos) {
		// Scans the known areas for the item's area name and appends to the matching project list.
		// A new name is added as a new area at the end, with its own list.
		if (projectAreaInfos != null && projectAreaInfos.getItems().size() != 0) {
			for (int i = 0; i < projectAreaInfos.getItems().size(); i++) {
				ProjectAreaInfo projectAreaInfo = projectAreaInfos.getItems().get(i);
				String areaName = projectAreaInfo.getAreaName();

				if (areas.size() != 0) {
					for (int j = 0; j < areas.size(); j++) {
						if (areaName.equals(areas.get(j).getAreaName())) {
							ProjectInfo projectInfo = new ProjectInfo();
							projectInfo.setProjectName(projectAreaInfo.getProjectName());
							projectInfo.setProjectId(projectAreaInfo.getProjectId() + "");
							projects.get(j).add(projectInfo);
							break;
						}
						// Reached on the last index with no match. Example: areas [A, B] and an
						// item in C: j=1 equals size-1, so C is appended at index 2, which is j+1.
						if (j == areas.size() - 1) {
							AreaInfo area = new AreaInfo();
							area.setAreaName(areaName);
							areas.add(area);
							ArrayList<ProjectInfo> projectInfos = new ArrayList<ProjectInfo>();
							projects.add(projectInfos);
							ProjectInfo projectInfo = new ProjectInfo();
							projectInfo.setProjectName(projectAreaInfo.getProjectName());
							projectInfo.setProjectId(projectAreaInfo.getProjectId() + "");
							projects.get(j + 1).add(projectInfo);
							break;
						}
					}
				} else {
					AreaInfo area = new AreaInfo();
					area.setAreaName(areaName);
					areas.add(area);
					ArrayList<ProjectInfo> projectInfos = new ArrayList<ProjectInfo>();
					projects.add(projectInfos);
					ProjectInfo projectInfo = new ProjectInfo();
					projectInfo.setProjectName(projectAreaInfo.getProjectName());
					projectInfo.setProjectId(projectAreaInfo.getProjectId() + "");
					projects.get(0).add(projectInfo);
				}
			} // end of for
		}
		// The first area is shown by default; AreaAdapter highlights position 0 unless a saved
		// default area name matches another row.
		if (projects.size() != 0 && !projects.isEmpty()) {
			dataSource.addAll(projects.get(0));
			dataSourceR.addAll(projects.get(0));
		}
		adapter.notifyDataSetChanged();
		areaListAdapter.notifyDataSetChanged();
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.select_a_project);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);
		// The search header is added as a non-selectable list header, so clicks on it never reach
		// onItemClickListener.
		View headerView = getLayoutInflater().inflate(R.layout.qpi_list_search_head, null);
		etSearch = (EditText) headerView.findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(textWatcher);
		tvScan = (TextView) headerView.findViewById(R.id.tvScan);
		tvScan.setText(R.string.all_qpiproperty);
		tvScan.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listView);
		listView.addHeaderView(headerView, null, false);
		adapter = new ProjectAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		areaListView = (ListView) findViewById(R.id.areaListView);
		areaListView.setSelected(true);
		areaListAdapter = new AreaAdapter();
		areaListView.setAdapter(areaListAdapter);
		areaListView.setOnItemClickListener(onAreaItemClickListener);
	}

	private class AreaAdapter extends BaseAdapter {

		private String defaultArea = "";
		private LayoutInflater inflater = null;

		public AreaAdapter() {
			super();
			// Saved area name used once to choose the first highlighted row.
			defaultArea = QPIApplication.getPreference("area", "");
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return areas != null ? areas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return areas != null ? areas.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.qpi_person_project_list_list_item, null);
			} else {
				view = convertView;
			}
			TextView tvAreaName = (TextView) view.findViewById(R.id.tv);
			AreaInfo ai = areas.get(position);
			String areaName = ai.getAreaName();
			tvAreaName.setText(areaName);
			view.setTag(ai);
			// Only while unset: with a saved default, the position is fixed by whichever rendered
			// row first matches that name.
			if (areaSelectionPosition == -1) {
				if (AppUtils.isEmpty(defaultArea)) {
					areaSelectionPosition = 0;
				} else {
					if (defaultArea.equals(areaName)) {
						areaSelectionPosition = position;
					}
				}
			}
			// Rendering the highlighted row also sets selectedArea, so a getView pass can change
			// which area later loads use.
			if (areaSelectionPosition == position) {
				view.setBackgroundResource(R.color.project_list_view_selected_bg_color);
				selectedArea = ai;
			} else {
				view.setBackgroundResource(R.drawable.qpi_person_project_text_item_bg);
			}
			return view;
		}

	}

	private TextWatcher textWatcher = new TextWatcher() {

		// Lets onTextChanged skip callbacks where the text did not really change.
		String textBeforeChanged = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = s.toString();
			if (text != null && !text.equals(textBeforeChanged)) {
				filter = text;
				if (isFromPersonal) {
					dataSource.clear();
					// Case-sensitive substring match on project names, for example "Park" keeps
					// "North Park" but not "north park".
					for(int index=0; index<dataSourceR.size(); index++)  {  
					    if (dataSourceR.get(index).getProjectName().contains(filter)) {
					    	dataSource.add(dataSourceR.get(index));
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					// filter projects
					loadProjects();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			textBeforeChanged = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Receives provider results; its meaning depends on whether an area has been selected yet.
	 */
	FilteredProjectQueryTask.FilteredProjectQueryListener projectLoaderListerner = new FilteredProjectQueryTask.FilteredProjectQueryListener() {

		@Override
		public void onProjectsLoaded(ArrayList<ProjectInfo> projectInfos, ArrayList<ProjectInfo> projectInfosR) {

			// Without a selected area, the result only supplies area ids: for rows in areas a1 and
			// a2 it yields "a1,a2" and starts AreaLoadTask.
			if (selectedArea == null) {
				// load projects for areas
				if (projectInfos != null) {
					areaStrs = "";
					for (int i = 0; i < projectInfos.size(); i++) {
						areaStrs += projectInfos.get(i).getAreaId() + ",";
					}
					if (areaStrs.length() > 0) {
						areaStrs = areaStrs.substring(0, areaStrs.length() - 1);
						new AreaLoadTask().execute();
					}
				} else {
					areas.clear();
					areaListAdapter.notifyDataSetChanged();
				}
			} else {
				// With an area selected, the result replaces the shown projects; null leaves the
				// list empty.
				dataSource.clear();
				if (projectInfos != null) {
					dataSource.addAll(projectInfos);
				}
				adapter.notifyDataSetChanged();
			}

		}

	};

	private ListView.OnItemClickListener onItemClickListener = new ListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row tag set in ProjectAdapter.getView is the source of the clicked project,
			// since getItem returns only the position.
			ProjectInfo projectInfo = (ProjectInfo) view.getTag();
			if (NEW_QPI_TASK_SELECTION.equals(type)) {
				Intent data = new Intent();
				data.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", projectInfo);
				setResult(RESULT_OK, data);
				finish();
			} else if (NEW_COMPANY_TASK_SELECTION.equals(type)) {
				// Express and plain selection both return at once, under different extra keys;
				// only the last branch goes on to the template lookup.
				if (isExpressSelect) {
					Intent data = new Intent();
					data.putExtra("project", projectInfo);
					setResult(RESULT_OK, data);
					finish();
				} else if (isSelectProject) {
					Intent data = new Intent();
					data.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", projectInfo);
					data.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
					setResult(RESULT_OK, data);
					finish();
				} else {
					mProgressDialog = AppUtils.showProgressDialog(QPIProjectSelectionActivity.this, "", "加载中", true, false, mProgressDialog);
					// query the standard template first
					new StandardTemplateTask().execute(projectInfo);
				}
			}
		}

	};
	private ListView.OnItemClickListener onAreaItemClickListener = new ListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Area rows have no header, so position indexes both areas and, in personal mode,
			// projects.
			selectedArea = (AreaInfo) view.getTag();
			areaSelectionPosition = position;
			areaListAdapter.notifyDataSetChanged();
			if (isFromPersonal) {
				dataSource.clear();
				dataSourceR.clear();
				List<ProjectInfo> listDatas;
				// Both copies switch to this area, so a later search filters within it.
				listDatas = projects.get(position);
				dataSource.addAll(listDatas);
				dataSourceR.addAll(listDatas);
				adapter.notifyDataSetChanged();
			} else {
				loadProjects();
			}

		}

	};

	private class ProjectAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public ProjectAdapter() {
			super();
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return dataSource != null ? dataSource.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the project; callers must use the view tag.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.project_selection_list_item, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			iv.setVisibility(View.GONE);
			ProjectInfo projectInfo = dataSource.get(position);
			String projectName = projectInfo.getProjectName();
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			tv.setText(projectName);
			convertView.setTag(projectInfo);
			return convertView;
		}
	}

	private class AreaLoadTask extends AsyncTask<Void, Void, Void> {

		private String defaultArea = "";
		private String userId = "";

		private ArrayList<AreaInfo> areasTmp;

		public AreaLoadTask() {
			super();
			defaultArea = QPIApplication.getPreference("area", "");
			userId = QPIApplication.getPreference("userId", "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver resolver = getContentResolver();
			String selection = "userId" + "=? ";
			// Restricts areas to the ids in areaStrs, listed through AppUtils.joinQuoted; with
			// areaStrs empty all of the user's areas match.
			if (!AppUtils.isEmpty(areaStrs)) {
				selection = "userId" + "=?  AND " + "areaId" + " IN (" + AppUtils.joinQuoted(areaStrs.split(",")) + ")";
			}
			areasTmp = new ArrayList<AreaInfo>();
			String[] selectionArgs = new String[] { userId };
			// An areaId from the intent narrows the result to that one area, with its own bound
			// argument.
			if(areaId != null && !"".equals(areaId)) {
				selection += " and " + "areaId" + "=?";
				selectionArgs = new String[] { userId, areaId };
			}
			Cursor cursor = resolver.query(QPIPhoneProvider.AREA_URI, null, selection, selectionArgs, "areaName" + " ASC " );
			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					AreaInfo ai = new AreaInfo();
					String areaId = cursor.getString(cursor.getColumnIndex("areaId"));
					ai.setAreaId(areaId);
					String areaName = cursor.getString(cursor.getColumnIndex("areaName"));
					ai.setAreaName(areaName);
					// Rows arrive sorted by name; a row matching the saved default is moved to the
					// front, unless it is already first.
					if (areasTmp.size() > 0 && defaultArea.equals(areaName)) {
						areasTmp.add(0, ai);
					} else {
						areasTmp.add(ai);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (areas == null) {
				areas = new ArrayList<AreaInfo>();
			} else {
				// Empties the shared list in place, since the adapters hold this same list object.
				areas.removeAll(areas);
			}
			areas.addAll(areasTmp);
			areaListAdapter.notifyDataSetChanged();
			// Keeps an existing selection and otherwise takes the first area, which is the default
			// area when one matched.
			if (selectedArea == null && areas.size() > 0) {
				selectedArea = areas.get(0);
			}
			// This second loadProjects sees a selected area or a project id, so its results fill
			// the project list instead of starting another area load.
			if (selectedArea != null || !AppUtils.isEmpty(projectId)) {
				loadProjects();
			}
		}
	}

	private class StandardTemplateTask extends AsyncTask<ProjectInfo, Void, ProjectInfo> {

		@Override
		protected ProjectInfo doInBackground(ProjectInfo... params) {
			ContentResolver resolver = getContentResolver();
			ProjectInfo pi = params[0];
			String projectId = pi.getProjectId();
			// Finds the template rows linking this project to the current company task.
			Cursor cursor = resolver.query(QPIPhoneProvider.COMPANY_STANDARD_URI, null, "projectId" + "=? AND " + "companyTaskId" + "=?", new String[] { projectId, companyTaskId }, null);
			cursor.moveToFirst();
			standardTemplateIds = null;
			if (cursor.getCount() > 0) {
				standardTemplateIds = "";
				while (!cursor.isAfterLast()) {
					String standardTemplateId = cursor.getString(cursor.getColumnIndex("qpiStandardTemplateId"));
					standardTemplateIds += standardTemplateId + ",";
					cursor.moveToNext();
				}
				// Drops the trailing comma, for example rows t1 and t2 give "t1,t2".
				standardTemplateIds = standardTemplateIds.substring(0, standardTemplateIds.length() - 1);
			}
			cursor.close();
			return params[0];
		}

		@Override
		protected void onPostExecute(ProjectInfo result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			Intent i = new Intent(QPIProjectSelectionActivity.this, CompanyTaskQPIMainActivity.class);
			i.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
			i.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", result);
			i.putExtra("isProjectSelectEnabled", isProjectSelectEnabled);
			if (isProjectSelectEnabled) {
				i.putExtra("QPI ACTIVITY TYPE EXTRA NAME", 253);
			}
			// The template extra is added only when at least one template was found.
			if (!AppUtils.isEmpty(standardTemplateIds)) {
				i.putExtra("QPI_STANDARD_TEMPLATE_ID", standardTemplateIds);
			}
			// The started screen's RESULT_OK is forwarded in onActivityResult, which also closes
			// this screen.
			startActivityForResult(i, COMPANY_TASK_QPI_INFO);
		}
	}

	public void onBtnBackClicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onBtnRightClicked(View v) {
		// Returns selectedProject as is, even when null; for a company task a null selection only
		// shows a toast.
		if (NEW_QPI_TASK_SELECTION.equals(type)) {
			Intent data = new Intent();
			data.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", selectedProject);
			setResult(RESULT_OK, data);
			finish();
		} else if (NEW_COMPANY_TASK_SELECTION.equals(type)) {
			if (selectedProject == null) {
				Toast.makeText(this, R.string.please_select_a_project, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onSearchCancelClicked(View v) {
		// Setting the text fires the watcher with an empty filter first; filter is then cleared so
		// the reload below runs unfiltered.
		etSearch.setText("");
		filter = null;
		if (isFromPersonal) {
			dataSource.clear();
			dataSource.addAll(dataSourceR);
			adapter.notifyDataSetChanged();
		} else {
			loadProjects();
		}
	}

	public void onSearchScanClicked(View v) {
		// The label and the flag toggle together before the list reloads.
		if (shouldFilterByArea) {
			tvScan.setText(R.string.region_project);
		} else {
			tvScan.setText(R.string.all_qpiproperty);
		}
		shouldFilterByArea = !shouldFilterByArea;
		loadProjects();
	}

	private void loadProjects() {
		// This local areaId comes from the selected area, not from the intent's areaId field.
		String areaId = null;
		if (selectedArea != null) {
			areaId = selectedArea.getAreaId();
		}
		//传递了项目ID参数,需要显示传递的项目
		if(projectId == null || "".equals(projectId)) {
			// Without project ids the list is filtered by the search text, the selected area and
			// the authorize flag.
			new FilteredProjectQueryTask(this, projectLoaderListerner, filter, areaId, mAuthorize).execute2();
		}else{
			new ProjectQueryTask(this, new ProjectQueryTask.ProjectQueryListener() {
				@Override
				public void onProjectsLoaded(ArrayList<ProjectInfo> projectInfos, ArrayList<ProjectInfo> projectInfosR) {
					// The first result only collects area ids; clearing the flag makes the reload
					// from AreaLoadTask fill the list.
					if(isBaseProject){
						areaStrs = "";
						if (projectInfos != null) {
							for (int i = 0; i < projectInfos.size(); i++) {
								areaStrs += projectInfos.get(i).getAreaId() + ",";
							}
							if (areaStrs.length() > 0) {
								areaStrs = areaStrs.substring(0, areaStrs.length() - 1);
							}
						}
						isBaseProject = !isBaseProject;
						new AreaLoadTask().execute();
					}else {
						dataSource.clear();
						dataSource.addAll(projectInfos);
						adapter.notifyDataSetChanged();
					}
				};
			}, projectId,areaId).execute2();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, including a cancel, leaves this screen open for another choice.
		if (requestCode == COMPANY_TASK_QPI_INFO && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
