/*
 * Lists the signed-in user's open equipment inspection tasks from the local content provider and
 * sends a scanned or beacon-reported device code to the matching inspection screen. loadTasks
 * fetches pages of SIZE rows asynchronously, and loadTaskList turns them into PatrolTask objects
 * while marking expired period tasks. TaskListAdapter shows the rows and runs further queries per
 * row to decide which buttons appear. Row buttons, the barcode scanner and the beacon listener all
 * lead into onActivityResult, where request 409 looks the code up first among tasks on the scanned
 * device and then among tasks on its parent device, and opens one chosen task. The fields page,
 * index, selector, ids, taskid and formEntity carry state between these paths, and onResume and
 * the refresh broadcast reset paging and reload.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.ShakeBeaconScanner;
import com.selnedor.util.NoticeLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 设备巡检-未处理任务
 */
@Deprecated
public class EquipmentNotDealTaskActivity extends BaseFlingActivity {

	/**
	 * Request code for InspectProjectSelectActivity; the returned "filter_name" becomes selector,
	 * which loadTasks applies as a project filter on the next reload.
	 */
	private static final int REQUEST_PROJECT_CODE = 12304;
	/** 中继代码 */
	private static final int REQUEST_EQUIP_RELAY_CODE = 12306;

	/**
	 * Page size: each loadTasks call fetches at most this many rows and skips (page - 1) * SIZE
	 * rows, so page 3 starts at row 40.
	 */
	private static final int SIZE = 20;

	private PullToRefreshListView pullListView;
	private ListView listView = null;
	private BaseAdapter adapter = null;

	/**
	 * Rows currently shown; the adapter reads it by position. loadTaskList appends each page to
	 * it, and onResume and the refresh broadcast empty it before reloading from page 1.
	 */
	private List<PatrolTask> contentList = null;
	/**
	 * Project id returned by the filter screen; when non-empty, loadTasks adds it as a
	 * di.projectId condition.
	 */
	private String selector = null;
	/**
	 * Distinct project ids seen in loaded rows, in first-seen order. The title click joins them
	 * with commas for the selector screen. Entries are only ever added, so ids from earlier loads
	 * stay.
	 */
	private ArrayList<String> ids = null;

	/**
	 * Shake/beacon scanner that reports codes through onBeaconClickListener; it senses only
	 * between onResume and onPause.
	 */
	private ShakeBeaconScanner sensorManager;

	/**
	 * Task of the row whose button was clicked last; the result handler for codes 274, 275 and 277
	 * builds the submit screen's extras from it, so it must be set before those results arrive.
	 */
	private PatrolTask formEntity = null;

	private InspectTitleBar titleBar;

	/**
	 * Read once in onCreate from preferences, with "" as the default; every query in this class
	 * filters by it.
	 */
	private String userId = null;
	/**
	 * Task id that narrows the barcode lookup: the scan and relay buttons set it, and the beacon
	 * listener clears it so a beacon code searches all of the user's tasks.
	 */
	private String taskid = null;

	/**
	 * 1-based page counter: onResume and the refresh broadcast reset it to 1, and both pull
	 * gestures raise it.
	 */
	private int page = 1;
	/**
	 * Row offset of the page just requested, (page - 1) * SIZE; onQueryComplete scrolls to index -
	 * 1. Example: page 2 gives index 20 and scroll position 19, the last row of the first page.
	 */
	private int index = 0;

	// 扫一扫或摇一摇监听器
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {
		@Override
		public void onBeaconClick(String barcodeResult) {
			// Cleared so the lookup is not limited to a task picked earlier through a row's scan
			// button.
			taskid = null;
			Intent barcodeIntent = new Intent();
			barcodeIntent.putExtra("barcoderesult", barcodeResult);
			onActivityResult(409, RESULT_OK, barcodeIntent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_inspect_listview_layout);
		userId = QPIApplication.getPreference("userId", "");
		// The scanner is bound to the parent Activity when this screen is hosted inside another
		// Activity, and to this Activity otherwise.
		Activity activity = getParent() == null
				|| !(getParent() instanceof Activity) ? EquipmentNotDealTaskActivity.this
				: getParent();
		sensorManager = new ShakeBeaconScanner(activity, onBeaconClickListener);
		// initView creates the list, the id list and the adapter that the first load in onResume
		// fills; the receivers registered next are released in onDestroy.
		initView();
		registerReceivers();
	}

	/**
	 * Sets up the title-bar filter trigger and the pull-to-refresh list. If the layout has no
	 * title bar, no filter click or sliding menu is wired.
	 */
	private void initView() {
		titleBar = ((InspectTitleBar) findViewById(R.id.title_bar));
		if (titleBar != null) {
			titleBar.setTitle(R.string.filter);
			titleBar.setTitleImageVisible(View.VISIBLE);
			titleBar.getTvTitle().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent projectSelectIntent = new Intent(
							EquipmentNotDealTaskActivity.this,
							InspectProjectSelectActivity.class);
					// Joins the collected project ids with commas: ids [a, b, c] give "a,b,c", and
					// an empty list gives "".
					StringBuffer projectIds = new StringBuffer();
					if (ids != null) {
						for (String id : ids) {
							if (projectIds == null || projectIds.length() == 0) {
								projectIds.append(id);
							} else {
								projectIds.append("," + id);
							}
						}
					}
					projectSelectIntent.putExtra("selector",
							projectIds.toString());
					startActivityForResult(projectSelectIntent,
							REQUEST_PROJECT_CODE);
				}
			});
			titleBar.setSlidingMenuView(InspectMainActivity.getSlidingMenuView());
		}
		contentList = new ArrayList<PatrolTask>();
		ids = new ArrayList<String>();
		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		listView = pullListView.getRefreshableView();
		adapter = new TaskListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		// The Activity receives the list's touch events, which requires BaseFlingActivity to
		// implement View.OnTouchListener.
		listView.setOnTouchListener(this);
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		// In TRANSCRIPT_MODE_NORMAL the list scrolls to the bottom on a data change only when its
		// last item is already visible.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		pullListView.setPullLoadEnabled(true);
		pullListView.setPullRefreshEnabled(true);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Both pull directions request the next page, and its rows are appended to
						// contentList rather than replacing it. Example: from page 1, one pull
						// asks for rows 20 to 39.
						page++;
						index = (page - 1) * SIZE;
						NoticeLogger.info("index=" + index);
						loadTasks();
						// The indicator is closed as soon as the query starts; the query finishes
						// later in onQueryComplete.
						pullListView.onPullDownRefreshComplete();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page++;
						index = (page - 1) * SIZE;
						NoticeLogger.info("index=" + index);
						loadTasks();
						pullListView.onPullUpRefreshComplete();
					}
				});
	}

	/**
	 * Starts an asynchronous join query for one page of open tasks and appends the results to
	 * contentList when it completes. The task, device and project rows must all belong to userId,
	 * with taskState '0' and cycle other than '0', and optionally the selected project. Rows are
	 * ordered by endTime ascending, and the limit and offset are carried inside the sort-order
	 * string.
	 */
	private void loadTasks() {
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(
				getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor result) {
				// onQueryComplete runs on the thread that created the handler, which is where
				// loadTasks is called from, so contentList and the adapter are changed there.
				NoticeLogger.info("data sum:" + result.getCount());
				loadTaskList(result);
				// After each load, a "REFRESH_TASK_NUMBER_ACTION" broadcast lets other receivers
				// refresh their task counts.
				Intent countIntent = new Intent("REFRESH_TASK_NUMBER_ACTION");
				sendBroadcast(countIntent);
				NoticeLogger.info("contentList.size():" + contentList.size());
				// The target is index - 1, the last row of the previous page; the guard maps only
				// a negative index to 0.
				listView.setSelection(index < 0 ? 0 : index - 1);
				adapter.notifyDataSetChanged();
			}
		};
		// Every value passes through sqlValue, which quotes and escapes it before it is joined
		// into the selection text.
		String selection = "it.userId =" + sqlValue(userId) + " "
				+ " AND di.userId =" + sqlValue(userId) + " "
				+ " AND pt.userId =" + sqlValue(userId) + " "
				+ " AND it.taskState ='0' " + " AND it.cycle <>'0' ";
		if (!AppUtils.isEmpty(selector)) {
			selection += " AND di.projectId =" + sqlValue(selector) + " ";
		}
		NoticeLogger.info("selection:" + selection);
		String[] projectionArgs = { "it.*", "di.projectId",
				"pt.projectName", "di.deviceName", "di.deviceNumber" };
		StringBuilder joinTableStr = new StringBuilder();
		joinTableStr
				.append("inspect_task it INNER JOIN ")
				.append("equipment_infor di ")
				.append(" ON (di.deviceId = it.deviceId) ")
				.append(" INNER JOIN project_table")
				.append(" pt ON pt.projectId = di.projectId");

		// Example: page 2 produces "endTime ASC limit 20 offset 20".
		String sortOrder = "endTime ASC limit "
				+ SIZE + " offset " + (page - 1) * SIZE;
		NoticeLogger.info("sortOrder:" + sortOrder);
		// The join clause goes to the provider as the only element of the selection-args array;
		// the token 0 and the null cookie are not used by onQueryComplete.
		queryHandler.startQuery(0, null,
				QPIPhoneProvider.INSPECT_LINK_QUERY_URI, projectionArgs,
				selection, new String[] { joinTableStr.toString() }, sortOrder);
		// index is set here as well, so loads started from onResume or the broadcast also record
		// the offset that onQueryComplete scrolls to.
		index = (page - 1) * SIZE;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen reloads from page 1 into an emptied list. A project filter set
		// in onActivityResult takes effect here, because that callback is delivered before
		// onResume.
		page = 1;
		if (contentList == null) {
			contentList = new ArrayList<PatrolTask>();
		} else {
			// Removing the list from itself empties it, while the adapter keeps the same list
			// instance.
			contentList.removeAll(contentList);
		}
		loadTasks();
		sensorManager.startSensing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.stopSensing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	/**
	 * Registers the two actions handled by mBroadcastReceiver; onDestroy unregisters it.
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				// Looks the title bar up again when initView did not find one.
				if (titleBar == null) {
					titleBar = (InspectTitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeOptionMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				// Same reset and reload as onResume, triggered from outside this screen.
				page = 1;
				if (contentList == null) {
					contentList = new ArrayList<PatrolTask>();
				} else {
					contentList.removeAll(contentList);
				}
				loadTasks();
			}
		}
	};

	/**
	 * Full date-time format used by the barcode window checks, by isPastTime and by the adapter's
	 * deadline text; the normalized strings from the barcode path are parsed with it.
	 */
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (RESULT_OK == resultCode) {
			// Request 409 carries a code from CaptureActivity or the beacon listener. The first
			// lookup finds open tasks on the device whose deviceNumber equals the code; only when
			// it finds none does the code look for tasks on the scanned device's parent.
			if (requestCode == 409) {
				final String barcode = data.getExtras().getString(
						"barcoderesult");
				if (AppUtils.isEmpty(barcode)) {
					Toast.makeText(EquipmentNotDealTaskActivity.this, R.string.device_decode_isnull,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					// Open ('0') tasks of the user, with cycle other than '0', on the scanned
					// device, narrowed to taskid when a row's scan button set one.
					String taskSelection = "it.userId =" + sqlValue(userId) + " "
							+ " AND it.taskState ='0' "
							+ " AND it.cycle <>'0' "
							+ " AND di.userId =" + sqlValue(userId) + " "
							+ " AND di.deviceNumber =" + sqlValue(barcode) + " ";
					if (!AppUtils.isEmpty(taskid)) {
						taskSelection += " AND it.taskId =" + sqlValue(taskid) + " ";
					}
					String[] projectionArgs = { "it.*", "di.deviceName",
							"di.deviceNumber", "di.buildingLocations" };
					StringBuilder joinTableStr = new StringBuilder();
					joinTableStr
							.append("equipment_infor di INNER JOIN ")
							.append("inspect_task it ")
							.append(" ON (it.deviceId = di.deviceId) ");

					// A synchronous query on the calling thread; tasks arrive earliest endTime
					// first.
					Cursor taskCursor = getContentResolver().query(
							QPIPhoneProvider.INSPECT_INFOR_TASK_URI, projectionArgs,
							taskSelection, new String[] { joinTableStr.toString() },
							"it.endTime asc ");

					if (taskCursor != null) {
						int taskCount = taskCursor.getCount();
						// No task on the scanned device: this cursor is closed and the second
						// lookup matches tasks whose deviceId is the scanned device's parentId.
						if (taskCount == 0) {
							taskCursor.close();
							String sonTaskSelection = "sit.userId =" + sqlValue(userId) + " "
									+ " AND sit.cycle <>'0' "
									+ " AND sit.taskState ='0' "
									+ " AND spt.userId =" + sqlValue(userId) + " "
									+ " AND sdi.userId =" + sqlValue(userId) + " "
									+ " AND sdi.deviceNumber =" + sqlValue(barcode) + " ";
							if (!AppUtils.isEmpty(taskid)) {
								sonTaskSelection += " AND sit.taskId =" + sqlValue(taskid) + " ";
							}
							// sonDeviceId aliases the scanned device's own id so it does not clash
							// with the task's deviceId column; hasSubmittedRecord and the isParent
							// lookups read it back through getSunDeviceId.
							String[] sonProjectionArgs = { "sit.*",
									"spt.projectName",
									"sdi.deviceId as sonDeviceId",
									"sdi.deviceNumber", "sdi.deviceName" };
							StringBuilder sonTableStr = new StringBuilder();
							sonTableStr
									.append("inspect_task sit INNER JOIN ")
									.append("equipment_infor sdi ")
									.append(" ON (sdi.parentId = sit.deviceId) ")
									.append(" INNER JOIN project_table")
									.append(" spt ON spt.projectId = sdi.projectId");
							Cursor sonTaskCursor = getContentResolver().query(
									QPIPhoneProvider.INSPECT_LINK_QUERY_URI,
									sonProjectionArgs, sonTaskSelection,
									new String[] { sonTableStr.toString() },
									"sit.endTime asc ");
							if (sonTaskCursor != null) {
								int sonTaskCount = sonTaskCursor.getCount();
								if (sonTaskCount == 0) {
									sonTaskCursor.close();
									Toast.makeText(
											EquipmentNotDealTaskActivity.this,
											getString(R.string.equip_nostask),
											Toast.LENGTH_SHORT).show();
								} else {
									Date current = new Date();
									DateFormat sdfTemp = new SimpleDateFormat(
											"yyyy-MM-dd");
									// Single parent-device task: it is checked for a standard,
									// then against the time rule of its type, then for an existing
									// record, before InspectFormRecordActivity opens.
									if (sonTaskCount == 1) {
										PatrolTask sonInspect = new PatrolTask();
										sonTaskCursor.moveToFirst();
										String taskId = sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("taskId"));
										sonInspect.setTaskId(taskId);
										String taskType = sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("taskType"));
										sonInspect.setTaskType(taskType);
										String finalTime = sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("handleTime"));
										sonInspect.setFinalTime(finalTime);
										String nextTime = sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("nextTime"));
										sonInspect.setNextDealTime(nextTime);
										sonInspect.setSunDeviceId(sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("sonDeviceId")));
										sonInspect
												.setDeviceId(sonTaskCursor
														.getString(sonTaskCursor
																.getColumnIndex("deviceId")));
										String startTime = sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("startTime"));
										sonInspect.setStartTime(startTime);
										String endTime = sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("endTime"));
										sonInspect.setEndTime(endTime);
										String intervalType = sonTaskCursor
												.getString(sonTaskCursor
														.getColumnIndex("intervalType"));
										sonInspect.setIntervalType(intervalType);
										// With isParent true, the standard is matched through the
										// scanned device's own eLevelId.
										boolean hasStandard = hasStandard(true,
												sonInspect);
										boolean flag = false;
										if (hasStandard) {
											String roadId = null;
											// Period task ("1"): both bounds are normalized to
											// full date-times. A time-of-day bound gets today's
											// yyyy-MM-dd in front; a date-only start gets " 0:0:0"
											// and a date-only end gets " 23:59:59", so a date-only
											// window covers that whole day. Other forms are parsed
											// as stored.
											if ("1".equals(taskType)) {
												if (InspectTaskUtils
														.isTimeOfDay(startTime)) {
													startTime = sdfTemp
															.format(current)
															+ " " + startTime;
												} else if (InspectTaskUtils
														.isDate(startTime)) {
													startTime += " 0:0:0";
												}

												if (InspectTaskUtils
														.isTimeOfDay(endTime)) {
													endTime = sdfTemp
															.format(current)
															+ " " + endTime;
												} else if (InspectTaskUtils
														.isDate(endTime)) {
													endTime += " 23:59:59";
												}
												try {
													Date start = sdf
															.parse(startTime);
													Date end = sdf
															.parse(endTime);
													// Both bounds are inclusive. Outside the window, the
													// cursor is closed and the method returns without
													// opening anything.
													if (current.getTime() >= start
															.getTime()
															&& current.getTime() <= end
																	.getTime()) {
														flag = true;
														// Inside the window, any record for this task and
														// scanned device blocks a second submission; for a
														// period task hasSubmittedRecord applies no time
														// filter.
														boolean hasSonRecord = hasSubmittedRecord(sonInspect);
														if (hasSonRecord) {
															Toast.makeText(
																	EquipmentNotDealTaskActivity.this,
																	getString(R.string.equip_already_check),
																	Toast.LENGTH_SHORT)
																	.show();
															sonTaskCursor
																	.close();
															return;
														}

														// roadId comes from the newest record for the task
														// at any time, or is "" when there is none.
														roadId = queryRoadId(
																taskId, null,
																null);
													} else {
														sonTaskCursor.close();
														Toast.makeText(
																this,
																R.string.task_not_start,
																Toast.LENGTH_SHORT)
																.show();
														return;
													}
												} catch (ParseException e1) {
													sonTaskCursor.close();
													e1.printStackTrace();
													Toast.makeText(
															EquipmentNotDealTaskActivity.this,
															R.string.inspect_time_error,
															Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												// Cyclical task: with no handleTime it has never
												// been done and opens with roadId null. Otherwise a
												// record between handleTime and nextTime blocks it,
												// and roadId is taken from the records in that
												// window.
												if (AppUtils.isEmpty(finalTime)) {
													flag = true;
												} else {
													boolean hasSonRecord = hasSubmittedRecord(sonInspect);
													if (hasSonRecord) {
														Toast.makeText(
																EquipmentNotDealTaskActivity.this,
																getString(R.string.equip_already_check),
																Toast.LENGTH_SHORT)
																.show();
														sonTaskCursor.close();
														return;
													}
													roadId = queryRoadId(taskId,
															finalTime, nextTime);
													flag = true;
												}
											}
											// flag is true only on paths that passed every check;
											// the remaining fields are copied from the still-open
											// cursor before it is closed.
											if (flag) {
												sonInspect
														.setTaskState(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("taskState")));
												sonInspect
														.setProjectName(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("projectName")));
												sonInspect
														.setUserName(QPIApplication.getPreference("userName", ""));
												sonInspect
														.setRuleName(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("ruleName")));
												sonInspect
														.setStandardLeveId(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("standardLeveId")));
												String standardName = queryStandardName(
														true, sonInspect);
												sonInspect
														.setStandardName(standardName);
												// Copies the standard's detail, extended column and
												// id onto the task for the form screen.
												fillStandardInfo(true,
														sonInspect);
												sonInspect
														.setEquipName(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("deviceName")));
												sonInspect
														.setDeviceNumber(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("deviceNumber")));
												sonInspect
														.setCheckContent(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("checkContent")));
												sonInspect
														.setStandardSampleRate(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("sampleRate")));
												// The form opens with the found road id, the "next"
												// control hidden and "ishome" set.
												intent.putExtra("roadid", roadId);
												intent.putExtra("isHideNext",
														true);
												intent.putExtra("ishome", true);
												intent.putExtra("inspectObj", sonInspect);
												intent.setClass(
														EquipmentNotDealTaskActivity.this,
														InspectFormRecordActivity.class);
												sonTaskCursor.close();
												startActivity(intent);
											}
										} else {
											Toast.makeText(
													EquipmentNotDealTaskActivity.this,
													getString(R.string.equip_no_standard),
													Toast.LENGTH_SHORT).show();
											sonTaskCursor.close();
										}
									} else {
										// Several parent-device tasks: every row is read into a
										// PatrolTask while the code notes whether any period ("1")
										// task and any other-type task exist; that mix decides how
										// one task is picked.
										ArrayList<PatrolTask> list = new ArrayList<PatrolTask>();
										boolean hasPeriod = false;
										boolean hasCycle = false;
										sonTaskCursor.moveToFirst();
										while (!sonTaskCursor.isAfterLast()) {
											PatrolTask sonInspect = new PatrolTask();
											sonInspect
													.setTaskId(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("taskId")));
											String taskType = sonTaskCursor
													.getString(sonTaskCursor
															.getColumnIndex("taskType"));
											sonInspect.setTaskType(taskType);
											if ("1".equals(taskType)) {
												hasPeriod = true;
											} else {
												hasCycle = true;
											}
											sonInspect
													.setFinalTime(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("handleTime")));
											sonInspect
													.setNextDealTime(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("nextTime")));
											sonInspect
													.setSunDeviceId(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("sonDeviceId")));
											sonInspect
													.setTaskState(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("taskState")));
											sonInspect
													.setProjectName(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("projectName")));
											sonInspect
													.setUserName(QPIApplication.getPreference("userName", ""));
											sonInspect
													.setStartTime(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("startTime")));
											sonInspect
													.setEndTime(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("endTime")));
											sonInspect
													.setRuleName(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("ruleName")));
											sonInspect
													.setStandardLeveId(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("standardLeveId")));
											String standardName = queryStandardName(
													true, sonInspect);
											sonInspect
													.setStandardName(standardName);
											sonInspect
													.setDeviceId(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("deviceId")));
											sonInspect
													.setEquipName(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("deviceName")));
											sonInspect
													.setDeviceNumber(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("deviceNumber")));
											sonInspect
													.setCheckContent(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("checkContent")));
											sonInspect
													.setStandardSampleRate(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("sampleRate")));
											sonInspect
													.setIntervalType(sonTaskCursor.getString(sonTaskCursor.getColumnIndex("intervalType")));
											list.add(sonInspect);
											sonTaskCursor.moveToNext();
										}
										sonTaskCursor.close();
										PatrolTask submitInspect = null;
										// Period tasks only: after sorting by deadline, the first
										// task without a submitted record is chosen; when every
										// task has one, none is chosen.
										if (hasPeriod && !hasCycle) {
											Collections.sort(list,
													new Comparator() {
														@Override
														public int compare(
																Object lhs,
																Object rhs) {
															return compareByDeadline(
																	(PatrolTask) lhs,
																	(PatrolTask) rhs);
														}

														public int compareByDeadline(
																PatrolTask patrolOne,
																PatrolTask patrolTwo) {
															// Each end time is normalized as in the window code
															// (a time of day gets today's date, a date-only
															// value gets " 23:59:59"), and the strings are
															// compared lexically, which follows time order for
															// zero-padded strings of one layout.
															String endTimeOne = patrolOne
																	.getEndTime();
															String endTimeTwo = patrolTwo
																	.getEndTime();
															Date current = new Date();
															if (InspectTaskUtils
																	.isTimeOfDay(endTimeOne)) {
																endTimeOne = new SimpleDateFormat(
																		"yyyy-MM-dd")
																		.format(current)
																		+ " "
																		+ endTimeOne;
															} else if (InspectTaskUtils
																	.isDate(endTimeOne)) {
																endTimeOne += " 23:59:59";
															}
															if (InspectTaskUtils
																	.isTimeOfDay(endTimeTwo)) {
																endTimeTwo = new SimpleDateFormat(
																		"yyyy-MM-dd")
																		.format(current)
																		+ " "
																		+ endTimeTwo;
															} else if (InspectTaskUtils
																	.isDate(endTimeTwo)) {
																endTimeTwo += " 23:59:59";
															}

															return endTimeOne
																	.compareToIgnoreCase(endTimeTwo);
														}
													});
											// num counts tasks skipped for having a record; it
											// reaches list.size() only when every task was
											// skipped.
											int num = 0;
											for (PatrolTask inspect : list) {
												boolean hasRecord = hasSubmittedRecord(inspect);
												if (!hasRecord) {
													submitInspect = inspect;
													break;
												}
												num++;
											}
											if (num == list.size()) {
												submitInspect = null;
											}
										} else if (!hasPeriod && hasCycle) {
											// Cyclical tasks only: a never-handled task (empty
											// handleTime) is taken first, in query order.
											// Otherwise the code takes the first task, by earliest
											// nextTime and then earliest handleTime, that has no
											// record in its window.
											boolean hasFind = false;
											for (PatrolTask inspect : list) {
												if (AppUtils.isEmpty(inspect.getFinalTime())) {
													hasFind = true;
													submitInspect = inspect;
													break;
												}
											}
											if (!hasFind) {
												Collections.sort(
														list,
														new Comparator() {
															@Override
															public int compare(
																	Object lhs,
																	Object rhs) {
																return compareByNextTime(
																		(PatrolTask) lhs,
																		(PatrolTask) rhs);
															}

															public int compareByNextTime(
																	PatrolTask patrolOne,
																	PatrolTask patrolTwo) {

																int ret = patrolOne
																		.getNextDealTime()
																		.compareTo(
																				patrolTwo
																						.getNextDealTime());
																if (ret == 0) {
																	ret = patrolOne
																			.getFinalTime()
																			.compareTo(
																					patrolTwo
																							.getFinalTime());
																}

																return ret;
															}
														});
												int num = 0;
												for (PatrolTask inspect : list) {
													boolean hasRecord = hasSubmittedRecord(inspect);
													if (!hasRecord) {
														submitInspect = inspect;
														break;
													}
													num++;
												}
												if (num == list.size()) {
													submitInspect = null;
												}
											}
										} else if (hasPeriod && hasCycle) {
											// Mixed types: sorting by the taskType string puts "1"
											// before "2". The loop takes the first task with no
											// handleTime, or the first handled task without a
											// record.
											Collections.sort(list,
													new Comparator() {
														@Override
														public int compare(
																Object lhs,
																Object rhs) {
															return compareByType(
																	(PatrolTask) lhs,
																	(PatrolTask) rhs);
														}

														public int compareByType(
																PatrolTask patrolOne,
																PatrolTask patrolTwo) {

															int ret = patrolOne
																	.getTaskType()
																	.compareTo(
																			patrolTwo
																					.getTaskType());

															return ret;
														}
													});
											int num = 0;
											for (PatrolTask inspect : list) {
												if (!AppUtils.isEmpty(inspect.getFinalTime())) {
													boolean hasRecord = hasSubmittedRecord(inspect);
													if (!hasRecord) {
														submitInspect = inspect;
														break;
													}
													num++;
												} else {
													submitInspect = inspect;
													break;
												}
											}
											if (num == list.size()) {
												submitInspect = null;
											}
										}
										// The chosen task goes through the same standard and
										// time-window checks as the single-task path, using its
										// stored start and end times. The cursor is already
										// closed, and submitted records were already ruled out
										// during selection.
										if (submitInspect != null) {
											String taskType = submitInspect
													.getTaskType();
											String taskId = submitInspect
													.getTaskId();
											String roadId = null;
											String finalTime = submitInspect
													.getFinalTime();
											String nextTime = submitInspect
													.getNextDealTime();
											String startTime = submitInspect
													.getStartTime();
											String endTime = submitInspect
													.getEndTime();
											boolean hasStandard = hasStandard(
													true, submitInspect);
											// Standard details are filled in before the time
											// check, so they are present whenever the form opens.
											if (hasStandard) {
												fillStandardInfo(true,
														submitInspect);
												boolean flag = false;
												if ("1".equals(taskType)) {
													if (InspectTaskUtils
															.isTimeOfDay(startTime)) {
														startTime = sdfTemp
																.format(current)
																+ " "
																+ startTime;
													} else if (InspectTaskUtils
															.isDate(startTime)) {
														startTime += " 0:0:0";
													}

													if (InspectTaskUtils
															.isTimeOfDay(endTime)) {
														endTime = sdfTemp
																.format(current)
																+ " "
																+ endTime;
													} else if (InspectTaskUtils
															.isDate(endTime)) {
														endTime += " 23:59:59";
													}
													try {
														Date start = sdf
																.parse(startTime);
														Date end = sdf
																.parse(endTime);
														if (current.getTime() >= start
																.getTime()
																&& current.getTime() <= end
																		.getTime()) {
															flag = true;
															roadId = queryRoadId(
																	taskId,
																	null, null);
														} else {
															Toast.makeText(
																	this,
																	R.string.task_not_start,
																	Toast.LENGTH_SHORT)
																	.show();
															return;
														}
													} catch (ParseException e1) {
														e1.printStackTrace();
														Toast.makeText(
																EquipmentNotDealTaskActivity.this,
																R.string.inspect_time_error,
																Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													if (AppUtils.isEmpty(finalTime)) {
														roadId = null;
														flag = true;
													} else {
														roadId = queryRoadId(
																taskId,
																finalTime,
																nextTime);
														flag = true;
													}
												}
												if (flag) {
													Intent tempIntent = new Intent();
													tempIntent.putExtra(
															"roadid", roadId);
													tempIntent.putExtra(
															"isHideNext", true);
													tempIntent.putExtra(
															"ishome", true);
													tempIntent.putExtra(
															"inspectObj",
															submitInspect);
													tempIntent
															.setClass(
																	EquipmentNotDealTaskActivity.this,
																	InspectFormRecordActivity.class);

													startActivity(tempIntent);
												}
											} else {
												Toast.makeText(
														EquipmentNotDealTaskActivity.this,
														getString(R.string.equip_no_standard),
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											// No task was chosen because every candidate already
											// has a record.
											Toast.makeText(
													EquipmentNotDealTaskActivity.this,
													getString(R.string.equip_already_check),
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						} else {
							// Tasks on the scanned device itself: current and sdfTemp are used to
							// normalize the window below.
							Date current = new Date();
							DateFormat sdfTemp = new SimpleDateFormat(
									"yyyy-MM-dd");
							if (taskCount == 1) {
								PatrolTask taskInspect = new PatrolTask();
								taskCursor.moveToFirst();
								String startTime = taskCursor
										.getString(taskCursor
												.getColumnIndex("startTime"));
								taskInspect.setStartTime(startTime);
								String endTime = taskCursor.getString(taskCursor
										.getColumnIndex("endTime"));
								taskInspect.setEndTime(endTime);
								// st and et stay null when either bound is empty or matches
								// neither helper; a period task then reaches the parse-error toast
								// through the thrown ParseException.
								String st = null;
								String et = null;
								if (!AppUtils.isEmpty(startTime) && !AppUtils.isEmpty(endTime)) {
									if (InspectTaskUtils.isTimeOfDay(startTime)) {
										st = sdfTemp.format(current) + " "
												+ startTime;
									} else if (InspectTaskUtils
											.isDate(startTime)) {
										st = startTime + " 0:0:0";
									}

									if (InspectTaskUtils.isTimeOfDay(endTime)) {
										et = sdfTemp.format(current) + " "
												+ endTime;
									} else if (InspectTaskUtils.isDate(endTime)) {
										et = endTime + " 23:59:59";
									}
								}

								taskInspect
										.setDeviceId(taskCursor.getString(taskCursor
												.getColumnIndex("deviceId")));
								taskInspect
										.setTaskId(taskCursor.getString(taskCursor
												.getColumnIndex("taskId")));
								taskInspect
										.setStandardLeveId(taskCursor.getString(taskCursor
												.getColumnIndex("standardLeveId")));
								String standardName = queryStandardName(false,
										taskInspect);
								taskInspect.setStandardName(standardName);
								taskInspect
										.setStandardSampleRate(taskCursor.getString(taskCursor
												.getColumnIndex("sampleRate")));
								String checkContent = taskCursor
										.getString(taskCursor
												.getColumnIndex("checkContent"));
								taskInspect.setCheckContent(checkContent);
								String taskType = taskCursor
										.getString(taskCursor
												.getColumnIndex("taskType"));
								taskInspect.setTaskType(taskType);
								boolean hasStandard = false;
								// checkContent "1" requires a matching standard, "2" passes
								// without one, and any other value counts as having no standard.
								if ("1".equals(checkContent)) {
									hasStandard = hasStandard(false,
											taskInspect);
								} else if ("2".equals(checkContent)) {
									hasStandard = true;
								}

								if (hasStandard) {
									fillStandardInfo(false, taskInspect);
									if ("1".equals(taskType)) {
										try {
											if (st == null || et == null) {
												throw new ParseException(startTime + " - " + endTime, 0);
											}
											Date start = sdf.parse(st);
											Date end = sdf.parse(et);
											if (current.getTime() >= start
													.getTime()
													&& current.getTime() <= end
															.getTime()) {
												// "1" opens InspectFormRecordActivity with the
												// device name and isHideNext; "2" opens
												// InspectScanEquipListActivity.
												if ("1".equals(checkContent)) {
													String equipName = taskCursor
															.getString(taskCursor
																	.getColumnIndex("deviceName"));
													taskInspect
															.setEquipName(equipName);
													intent.putExtra(
															"isHideNext", true);
													intent.setClass(
															EquipmentNotDealTaskActivity.this,
															InspectFormRecordActivity.class);
												} else if ("2"
														.equals(checkContent)) {
													intent.setClass(
															EquipmentNotDealTaskActivity.this,
															InspectScanEquipListActivity.class);
												}

												intent.putExtra("inspectObj",
														taskInspect);
												taskCursor.close();
												startActivity(intent);
											} else {
												Toast.makeText(this,
														R.string.task_not_start,
														Toast.LENGTH_SHORT)
														.show();
												taskCursor.close();
											}
										} catch (ParseException e1) {
											e1.printStackTrace();
											Toast.makeText(
													EquipmentNotDealTaskActivity.this,
													R.string.inspect_time_error,
													Toast.LENGTH_SHORT).show();
											taskCursor.close();
										}

									} else if ("2".equals(taskType)) {
										// flag is always true here, so a cyclical task opens
										// whatever its handleTime and nextTime are; nextTime is
										// read only when handleTime is set.
										boolean flag = true;

										String finalTime = taskCursor
												.getString(taskCursor
														.getColumnIndex("handleTime"));
										taskInspect.setFinalTime(finalTime);
										String intervalType = taskCursor
												.getString(taskCursor
														.getColumnIndex("intervalType"));
										taskInspect
												.setIntervalType(intervalType);
										String intervalNum = taskCursor
												.getString(taskCursor
														.getColumnIndex("intervalNum"));
										taskInspect.setIntervalNum(intervalNum);
										String nextTime = null;
										if (!AppUtils.isEmpty(finalTime)) {
											nextTime = taskCursor
													.getString(taskCursor
															.getColumnIndex("nextTime"));
											taskInspect
													.setNextDealTime(nextTime);
										}

										if (flag) {
											if ("1".equals(checkContent)) {
												String equipName = taskCursor
														.getString(taskCursor
																.getColumnIndex("deviceName"));
												taskInspect
														.setEquipName(equipName);
												intent.putExtra("isHideNext",
														true);
												intent.setClass(
														EquipmentNotDealTaskActivity.this,
														InspectFormRecordActivity.class);
											} else if ("2"
													.equals(checkContent)) {
												intent.setClass(
														EquipmentNotDealTaskActivity.this,
														InspectScanEquipListActivity.class);
											}

											intent.putExtra("inspectObj",
													taskInspect);
											taskCursor.close();
											startActivity(intent);
										} else {
											Toast.makeText(this,
													R.string.task_not_start,
													Toast.LENGTH_SHORT).show();
											taskCursor.close();
										}
									}
								} else {
									Toast.makeText(
											EquipmentNotDealTaskActivity.this,
											getString(R.string.equip_no_standard),
											Toast.LENGTH_SHORT).show();
									taskCursor.close();
								}
							} else {
								// Several tasks on the scanned device: all rows are read and the
								// cursor is closed before one is chosen.
								ArrayList<PatrolTask> list = new ArrayList<PatrolTask>();
								boolean hasPeroid = false;
								boolean hasCycle = false;
								taskCursor.moveToFirst();
								while (!taskCursor.isAfterLast()) {
									PatrolTask taskInspect = new PatrolTask();
									String startTime = taskCursor
											.getString(taskCursor
													.getColumnIndex("startTime"));
									taskInspect.setStartTime(startTime);
									String endTime = taskCursor
											.getString(taskCursor
													.getColumnIndex("endTime"));
									taskInspect.setEndTime(endTime);
									taskInspect
											.setDeviceId(taskCursor.getString(taskCursor
													.getColumnIndex("deviceId")));
									taskInspect
											.setTaskId(taskCursor.getString(taskCursor
													.getColumnIndex("taskId")));
									taskInspect
											.setStandardLeveId(taskCursor.getString(taskCursor
													.getColumnIndex("standardLeveId")));
									String standardName = queryStandardName(
											false, taskInspect);
									taskInspect.setStandardName(standardName);
									String checkContent = taskCursor
											.getString(taskCursor
													.getColumnIndex("checkContent"));
									taskInspect.setCheckContent(checkContent);
									String taskType = taskCursor.getString(taskCursor
											.getColumnIndex("taskType"));
									taskInspect.setTaskType(taskType);
									if ("1".equals(taskType)) {
										hasPeroid = true;
									} else {
										hasCycle = true;
									}
									String equipName = taskCursor
											.getString(taskCursor
													.getColumnIndex("deviceName"));
									taskInspect.setEquipName(equipName);
									taskInspect
											.setStandardSampleRate(taskCursor.getString(taskCursor
													.getColumnIndex("sampleRate")));
									String finalTime = taskCursor
											.getString(taskCursor
													.getColumnIndex("handleTime"));
									taskInspect.setFinalTime(finalTime);
									String intervalType = taskCursor
											.getString(taskCursor
													.getColumnIndex("intervalType"));
									taskInspect.setIntervalType(intervalType);
									String intervalNum = taskCursor
											.getString(taskCursor
													.getColumnIndex("intervalNum"));
									taskInspect.setIntervalNum(intervalNum);
									String nextTime = taskCursor
											.getString(taskCursor
													.getColumnIndex("nextTime"));
									taskInspect.setNextDealTime(nextTime);
									list.add(taskInspect);
									taskCursor.moveToNext();
								}
								taskCursor.close();
								PatrolTask submitInspect = null;
								// Period tasks only: the earliest normalized deadline is taken,
								// whether or not it already has a record.
								if (hasPeroid && !hasCycle) {
									Collections.sort(list, new Comparator() {
										@Override
										public int compare(Object lhs,
												Object rhs) {
											return compareByDeadline(
													(PatrolTask) lhs,
													(PatrolTask) rhs);
										}

										public int compareByDeadline(
												PatrolTask patrolOne,
												PatrolTask patrolTwo) {
											String endTimeOne = patrolOne.getEndTime();
											String endTimeTwo = patrolTwo.getEndTime();
											Date currentTime = new Date();
											if (InspectTaskUtils
													.isTimeOfDay(endTimeOne)) {
												endTimeOne = new SimpleDateFormat(
														"yyyy-MM-dd")
														.format(currentTime)
														+ " " + endTimeOne;
											} else if (InspectTaskUtils
													.isDate(endTimeOne)) {
												endTimeOne = endTimeOne
														+ " 23:59:59";
											}

											if (InspectTaskUtils
													.isTimeOfDay(endTimeTwo)) {
												endTimeTwo = new SimpleDateFormat(
														"yyyy-MM-dd")
														.format(currentTime)
														+ " " + endTimeTwo;
											} else if (InspectTaskUtils
													.isDate(endTimeTwo)) {
												endTimeTwo = endTimeTwo
														+ " 23:59:59";
											}
											return endTimeOne
													.compareToIgnoreCase(endTimeTwo);
										}
									});
									submitInspect = list.get(0);
								} else if (!hasPeroid && hasCycle) {
									// Cyclical tasks only: the first never-handled task in query
									// order, otherwise the earliest nextTime, with ties broken by
									// earlier handleTime.
									boolean flag = false;
									for (PatrolTask inspect : list) {
										if (AppUtils.isEmpty(inspect.getFinalTime())) {
											flag = true;
											submitInspect = inspect;
											break;
										}
									}
									if (!flag) {
										Collections.sort(list,
												new Comparator() {
													@Override
													public int compare(
															Object lhs,
															Object rhs) {
														return compareByNextTime(
																(PatrolTask) lhs,
																(PatrolTask) rhs);
													}

													public int compareByNextTime(
															PatrolTask patrolOne,
															PatrolTask patrolTwo) {
														int ret = patrolOne.getNextDealTime()
																.compareTo(
																		patrolTwo
																				.getNextDealTime());
														if (ret == 0) {
															ret = patrolOne.getFinalTime()
																	.compareTo(
																			patrolTwo
																					.getFinalTime());
														}
														return ret;
													}
												});
										submitInspect = list.get(0);
									}
								} else if (hasPeroid && hasCycle) {
									// Mixed types: period tasks sort before cyclical ones by type
									// string; period tasks are then ordered by raw endTime and
									// cyclical tasks by nextTime. The first one is taken.
									Collections.sort(list, new Comparator() {
										@Override
										public int compare(Object lhs,
												Object rhs) {
											return compareByType(
													(PatrolTask) lhs,
													(PatrolTask) rhs);
										}

										public int compareByType(
												PatrolTask patrolOne,
												PatrolTask patrolTwo) {
											int ret = patrolOne.getTaskType()
													.compareTo(
															patrolTwo.getTaskType());
											if (ret == 0) {
												if ("1".equals(patrolOne.getTaskType())) {
													ret = patrolOne.getEndTime()
															.compareTo(
																	patrolTwo
																			.getEndTime());
												} else {
													ret = patrolOne.getNextDealTime()
															.compareTo(
																	patrolTwo
																			.getNextDealTime());
												}
											}
											return ret;
										}
									});
									submitInspect = list.get(0);
								}
								// Unlike the parent-device path, this selection does not look at
								// submitted records; the chosen task is checked only for a
								// standard and, if it is a period task, for its window.
								if (submitInspect != null) {
									String taskType = submitInspect.getTaskType();
									String startTime = submitInspect.getStartTime();
									String endTime = submitInspect.getEndTime();
									// Bounds are normalized only when both are non-empty.
									if (!AppUtils.isEmpty(startTime)
											&& !AppUtils.isEmpty(endTime)) {
										if (InspectTaskUtils
												.isTimeOfDay(startTime)) {
											startTime = sdfTemp.format(current)
													+ " " + startTime;
										} else if (InspectTaskUtils
												.isDate(startTime)) {
											startTime += " 0:0:0";
										}

										if (InspectTaskUtils
												.isTimeOfDay(endTime)) {
											endTime = sdfTemp.format(current)
													+ " " + endTime;
										} else if (InspectTaskUtils
												.isDate(endTime)) {
											endTime += " 23:59:59";
										}
									}
									String checkContent = submitInspect.getCheckContent();
									boolean hasStandard = false;
									if ("1".equals(checkContent)) {
										hasStandard = hasStandard(false,
												submitInspect);
									} else if ("2".equals(checkContent)) {
										hasStandard = true;
									}
									if (hasStandard) {
										fillStandardInfo(false, submitInspect);
										// A period task must fall inside the normalized window; a
										// cyclical task ("2") opens directly; any other type opens
										// nothing.
										if ("1".equals(taskType)) {
											try {
												Date start = sdf
														.parse(startTime);
												Date end = sdf.parse(endTime);
												if (current.getTime() >= start
														.getTime()
														&& current.getTime() <= end
																.getTime()) {
													if ("1"
															.equals(checkContent)) {
														intent.putExtra(
																"isHideNext",
																true);
														intent.setClass(
																EquipmentNotDealTaskActivity.this,
																InspectFormRecordActivity.class);
													} else if ("2"
															.equals(checkContent)) {
														intent.setClass(
																EquipmentNotDealTaskActivity.this,
																InspectScanEquipListActivity.class);
													}

													intent.putExtra(
															"inspectObj",
															submitInspect);
													startActivity(intent);
												} else {
													Toast.makeText(
															this,
															R.string.task_not_start,
															Toast.LENGTH_SHORT)
															.show();
												}
											} catch (ParseException e1) {
												// An unparseable window prints the stack trace
												// and shows a toast.
												e1.printStackTrace();
												Toast.makeText(
														EquipmentNotDealTaskActivity.this,
														R.string.inspect_time_error,
														Toast.LENGTH_SHORT).show();
											}

										} else if ("2".equals(taskType)) {

											if ("1".equals(checkContent)) {
												intent.putExtra("isHideNext",
														true);
												intent.setClass(
														EquipmentNotDealTaskActivity.this,
														InspectFormRecordActivity.class);
											} else if ("2"
													.equals(checkContent)) {
												intent.setClass(
														EquipmentNotDealTaskActivity.this,
														InspectScanEquipListActivity.class);
											}

											intent.putExtra("inspectObj",
													submitInspect);
											startActivity(intent);
										}
									} else {
										Toast.makeText(
												EquipmentNotDealTaskActivity.this,
												getString(R.string.equip_no_standard),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(
											EquipmentNotDealTaskActivity.this,
											getString(R.string.equip_nostask),
											Toast.LENGTH_SHORT).show();
								}
							}

						}
					}
				}
			} else if (REQUEST_PROJECT_CODE == requestCode) {
				// Only the filter changes here; the reload happens in onResume, which follows this
				// callback.
				selector = data.getStringExtra("filter_name");
				NoticeLogger.infoWithTag("projectId", selector);

			} else if (requestCode == 274
					|| requestCode == 275
					|| requestCode == 277) {
				// The returned Intent is reused and redirected to InspectFinishedSubmitActivity.
				// It carries the clicked row's task, the roadId of the newest record in that
				// task's handleTime–nextTime window (any time if either is empty) and
				// isparentdevice false.
				if (data != null) {
					data.setClass(this, InspectFinishedSubmitActivity.class);
					data.putExtra("formEntity", formEntity);
					data.putExtra("roadid", queryRoadId(formEntity.getTaskId(), formEntity.getFinalTime(), formEntity.getNextDealTime()));
					data.putExtra("isparentdevice", false);
					startActivity(data);
				}
			} else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
				Toast.makeText(this, getString(R.string.relay_success),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Converts each cursor row into a PatrolTask, appends it to contentList, records its project
	 * id in ids and closes the cursor. An expired period task ("1") is not listed; its task row is
	 * updated to taskState "2", so later loads, which select taskState '0', skip it. A period task
	 * with an empty endTime is neither listed nor updated.
	 */
	private void loadTaskList(Cursor result) {
		if (result != null) {
			result.moveToFirst();
			while (!result.isAfterLast()) {
				PatrolTask inspectObj = new PatrolTask();

				String taskId = result.getString(result
						.getColumnIndex("taskId"));
				inspectObj.setTaskId(taskId);

				inspectObj
						.setTaskState(result.getString(result
								.getColumnIndex("taskState")));

				String projectId = result
						.getString(result
								.getColumnIndex("projectId"));
				inspectObj.setProjectId(projectId);
				if (!ids.contains(projectId)) {
					ids.add(projectId);
				}
				inspectObj.setProjectName(result.getString(result
						.getColumnIndex("projectName")));

				inspectObj.setStandardLeveId(result.getString(result
						.getColumnIndex("standardLeveId")));

				inspectObj.setUserName(QPIApplication.getPreference("userName", ""));

				String start = result.getString(result
						.getColumnIndex("startTime"));
				inspectObj.setStartTime(start);

				String end = result.getString(result
						.getColumnIndex("endTime"));
				inspectObj.setEndTime(end);

				String intervalType = result
						.getString(result
								.getColumnIndex("intervalType"));
				inspectObj.setIntervalType(intervalType);
				String intervalNum = result.getString(result
						.getColumnIndex("intervalNum"));
				inspectObj.setIntervalNum(intervalNum);
				String ruleName = result.getString(result
						.getColumnIndex("ruleName"));
				inspectObj.setRuleName(ruleName);
				inspectObj.setEquipName(result.getString(result
						.getColumnIndex("deviceName")));
				String deviceId = result.getString(result
						.getColumnIndex("deviceId"));
				inspectObj.setDeviceId(deviceId);
				// queryStandardName runs two more provider queries for each row loaded.
				inspectObj.setStandardName(queryStandardName(false, inspectObj));
				inspectObj.setDeviceNumber(result.getString(result
						.getColumnIndex("deviceNumber")));
				String taskType = result.getString(result
						.getColumnIndex("taskType"));
				inspectObj.setTaskType(taskType);
				inspectObj.setFinalTime(result.getString(result
						.getColumnIndex("handleTime")));
				inspectObj.setNextDealTime(result.getString(result
						.getColumnIndex("nextTime")));
				String checkContent = result.getString(result
						.getColumnIndex("checkContent"));
				inspectObj.setCheckContent(checkContent);
				// 抽样率
				if ("2".equals(checkContent)) {
					String sampleRate = result
							.getString(result
									.getColumnIndex("sampleRate"));
					inspectObj.setStandardSampleRate(sampleRate);
				}
				if ("1".equals(taskType)) {
					if (!AppUtils.isEmpty(end)) {
						// Example: an end given only as a time of day becomes today's date plus
						// that time, so the task expires at that time today; a date-only end lasts
						// until 23:59:59 on that date.
						Date current = new Date();
						if (InspectTaskUtils.isTimeOfDay(end)) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							end = sdf.format(current) + " " + end;
						} else if (InspectTaskUtils.isDate(end)) {
							end += " 23:59:59";
						}
						// isPastTime returns false when parsing fails, so an end time in an
						// unrecognized form keeps the task listed.
						boolean isPast = isPastTime(current, end);
						if (isPast) {
							ContentValues values = new ContentValues();
							values.put("taskState", "2");
							// The update matches the user, the task and cycle other than '0'; no
							// selection args are used.
							String where = "userId ="
									+ sqlValue(userId) + " " + " AND taskId ="
									+ sqlValue(taskId) + " AND cycle<>'0'";
							getContentResolver().update(
									QPIPhoneProvider.INSPECT_TASK_URI, values,
									where, null);
						} else {
							contentList.add(inspectObj);
						}
					}
				} else {
					contentList.add(inspectObj);
				}
				result.moveToNext();
			}
			result.close();
		}
	}

	/**
	 * Renders a value as a quoted SQL literal through DatabaseUtils.sqlEscapeString, which doubles
	 * embedded single quotes: it's becomes 'it''s'. A null value becomes the text "null" through
	 * String.valueOf, so it matches the literal 'null' rather than SQL NULL.
	 */
	private static String sqlValue(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * True only when the current time is strictly after endTime as parsed by sdf; an equal time
	 * counts as not past, and any parse failure gives false.
	 */
	private boolean isPastTime(Date currentTime, String endTime) {
		try {
			Date end = sdf.parse(endTime);
			return currentTime.getTime() > end.getTime();
		} catch (Exception e) {
			return false;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes contentList directly; the tapped task goes to
			// EquipmentInspectDetailActivity as the serializable "inspectDetail".
			PatrolTask patrol = contentList.get(position);
			Intent intent = new Intent();
			intent.setClass(EquipmentNotDealTaskActivity.this,
					EquipmentInspectDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("inspectDetail", patrol);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Holds a row's views so a recycled row skips the findViewById calls; it is stored as the row
	 * view's tag.
	 */
	private final class TaskViewHolder {
		TextView projectName;
		TextView hengLine;
		TextView frequency;
		TextView equipTime;
		TextView ruleName;
		TextView equipName;
		TextView equipNumber;
		TextView equipSubmit;
		TextView equipLook;
		TextView equipScan;
		TextView equipRelay;
	}

	/**
	 * Adapter over contentList. getItem returns the position, not the task, so callers index
	 * contentList themselves. getView queries the content provider for each row to decide the
	 * submit, view and relay buttons.
	 */
	protected class TaskListAdapter extends BaseAdapter {

		private LayoutInflater flater;

		TaskListAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return contentList == null ? 0 : contentList.size();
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
			TaskViewHolder holder = null;
			// Views are inflated and looked up only for a new row; a recycled row reuses its
			// holder, so each view state below has to be set on every path.
			if (convertView == null) {
				holder = new TaskViewHolder();
				convertView = flater.inflate(
						R.layout.equipment_inspect_listview_item, null);
				holder.projectName = ((TextView) convertView
						.findViewById(R.id.project_name));
				holder.hengLine = ((TextView) convertView
						.findViewById(R.id.heng_line));
				holder.frequency = ((TextView) convertView
						.findViewById(R.id.frequency));
				holder.equipTime = ((TextView) convertView
						.findViewById(R.id.equip_time));
				holder.ruleName = ((TextView) convertView
						.findViewById(R.id.rule_name));
				holder.equipName = ((TextView) convertView
						.findViewById(R.id.equip_name));
				holder.equipNumber = ((TextView) convertView
						.findViewById(R.id.equip_number));
				holder.equipSubmit = ((TextView) convertView
						.findViewById(R.id.equip_submit));
				holder.equipLook = ((TextView) convertView.findViewById(R.id.equip_look));
				holder.equipScan = ((TextView) convertView
						.findViewById(R.id.equip_scan));
				holder.equipRelay = ((TextView) convertView
						.findViewById(R.id.equip_relay));
				convertView.setTag(holder);
			} else {
				holder = (TaskViewHolder) convertView.getTag();
			}
			PatrolTask formItem = contentList.get(position);
			holder.projectName.setText(formItem.getProjectName());
			// intervalType picks the frequency unit: "2" hours, "1" days, "4" weeks, "3" months,
			// anything else blank; an empty intervalNum counts as 1. Example: type "3" with an
			// empty number shows "1" followed by the month_number string.
			String processMode = formItem.getIntervalType();
			String hour = formItem.getIntervalNum();
			if (!AppUtils.isEmpty(processMode)) {
				holder.hengLine.setVisibility(View.VISIBLE);
				if (AppUtils.isEmpty(hour)) {
					hour = "1";
				}
				if ("2".equals(processMode)) {
					holder.frequency.setText(hour + getString(R.string.hour_number));
				} else if ("1".equals(processMode)) {
					holder.frequency.setText(hour + getString(R.string.day_number));
				} else if ("4".equals(processMode)) {
					holder.frequency.setText(hour + getString(R.string.week_number));
				} else if ("3".equals(processMode)) {
					holder.frequency.setText(hour + getString(R.string.month_number));
				} else {
					holder.frequency.setText("");
				}
			} else {
				holder.hengLine.setVisibility(View.GONE);
				holder.frequency.setText("");
			}
			String endTime = formItem.getEndTime();

			if (AppUtils.isEmpty(endTime)) {
				holder.equipTime.setText("");
			} else if (InspectTaskUtils.isDateTime(endTime)) {
				DateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
				String deadline = null;
				try {
					deadline = sdf.format(EquipmentNotDealTaskActivity.this.sdf
							.parse(endTime));
				} catch (ParseException e) {
					endTime = endTime.trim();
					deadline = endTime.substring(endTime.indexOf("-") + 1, endTime.lastIndexOf(":"));
				}
				holder.equipTime.setText(deadline);
			} else {
				holder.equipTime.setText(endTime);
			}
			holder.ruleName.setText(formItem.getRuleName());
			holder.equipName.setText(formItem.getEquipName());
			holder.equipNumber.setText(formItem.getDeviceNumber());
			final String taskId = formItem.getTaskId();
			final String taskType = formItem.getTaskType();
			// Submit shows only where the sampling rate is met below; a reused row keeps none.
			holder.equipSubmit.setVisibility(View.GONE);
			// 抽样检查
			if ("2".equals(formItem.getCheckContent())) {
				// Sampling check: rate is the required percentage from sampleRate (0 when empty);
				// startTime and endTime2 are the task's handleTime and nextTime, the current cycle
				// window.
				String sampleRate = formItem.getStandardSampleRate();
				String startTime = formItem.getFinalTime();
				String endTime2 = formItem.getNextDealTime();
				int rate = 0;
				if (!AppUtils.isEmpty(sampleRate)) {
					rate = Integer.parseInt(sampleRate);
				}

				// Finds the child devices (di.parentId) of this row's device that belong to this
				// open task.
				String selection = "it.userId =" + sqlValue(userId) + " "
						+ " AND it.taskState ='0' "
						+ " AND it.taskId =" + sqlValue(taskId) + " "
						+ " AND it.cycle <>'0' "
						+ " AND di.userId =" + sqlValue(userId) + " "
						+ " AND di.parentId =" + sqlValue(formItem.getDeviceId()) + " ";
				String[] projectionArgs = { "it.taskId", "it.standardLeveId",
						"di.deviceId", "di.eLevelId" };
				StringBuilder joinTableStr = new StringBuilder();
				joinTableStr
						.append("equipment_infor di INNER JOIN ")
						.append("inspect_task it ")
						.append(" ON (it.deviceId = di.parentId) ");
				Cursor cursor = getContentResolver().query(
						QPIPhoneProvider.INSPECT_INFOR_TASK_URI, projectionArgs,
						selection, new String[] { joinTableStr.toString() }, null);
				if (cursor != null) {
					StringBuffer deviceBuffer = new StringBuffer();
					int equipNum = 0;
					cursor.moveToFirst();
					// For each child device, the standard is looked up by the task's
					// standardLeveId and the device's eLevelId. equipNum counts children with at
					// least one standard, and deviceBuffer collects their quoted ids for an IN
					// list, such as 'd1','d2'.
					while (!cursor.isAfterLast()) {
						String deviceId = cursor
								.getString(cursor
										.getColumnIndex("deviceId"));
						String eleveId = cursor
								.getString(cursor
										.getColumnIndex("eLevelId"));
						String standardLeveId = cursor
								.getString(cursor
										.getColumnIndex("standardLeveId"));
						String where = "standardLeveId =" + sqlValue(standardLeveId) + " "
								+ " AND eLevelId =" + sqlValue(eleveId) + " ";
						Cursor standardCursor = getContentResolver().query(
								QPIPhoneProvider.INSPECT_STANDARD_URI, null,
								where, null, null);
						if (standardCursor != null) {
							if (standardCursor.getCount() > 0) {
								equipNum++;
								if (deviceBuffer.length() != 0) {
									deviceBuffer.append("," + sqlValue(deviceId));
								} else {
									deviceBuffer.append(sqlValue(deviceId));
								}
							}
						}
						standardCursor.close();
						cursor.moveToNext();
					}
					cursor.close();
					boolean isShow = false;
					// For a cyclical task, the submit button is considered only once the task has
					// been handled and its nextTime, if set, has not passed; other task types are
					// always considered.
					if ("2".equals(taskType)) {
						boolean flag = false;
						if (com.selnedor.util.AppUtils.isBlank(startTime)) {
							flag = true;
						} else if (!com.selnedor.util.AppUtils.isBlank(endTime2)) {
							Date current = new Date();
							flag = isPastTime(current, endTime2);
						}
						if (!flag) {
							isShow = true;
						}

					} else {
						isShow = true;
					}

					if (isShow) {
						int selectNum = 0;
						if (deviceBuffer.length() != 0) {
							String inspectWhere = "userId =" + sqlValue(userId) + " "
									+ " AND taskId =" + sqlValue(taskId) + " "
									+ " AND deviceId IN("
									+ deviceBuffer.toString() + ") ";
							// For a cyclical task, only records whose submitTime lies between
							// handleTime and nextTime inclusive are counted.
							if ("2".equals(taskType)) {
								inspectWhere += " AND submitTime >=" + sqlValue(startTime) + " "
										+ " AND submitTime <=" + sqlValue(endTime2) + " ";
							}

							Cursor detailCursor = getContentResolver().query(
									QPIPhoneProvider.EQUIPMENT_RECORD_URI, null,
									inspectWhere, null, null);
							if (detailCursor != null) {
								selectNum = detailCursor.getCount();
								detailCursor.close();
							}
						}
						// Coverage is records found divided by devices with a standard, times 100,
						// truncated. Example: 3 records over 5 devices gives 60, so sampleRate
						// "50" shows the submit button and "70" keeps it hidden. Each record
						// counts, including several for one device; no records or no eligible
						// devices leave the button hidden.
						if (equipNum != 0 && selectNum >= 1) {
							double current = (selectNum * 1d) / equipNum * 100;
							if (((int) current) >= rate) {
								holder.equipSubmit.setVisibility(View.VISIBLE);
								holder.equipSubmit
										.setOnClickListener(new TaskButtonClickListener(
												position, 1));
							} else {
								holder.equipSubmit.setVisibility(View.GONE);
							}
						}
					}
				}
				// Sampling tasks also get the view button (action 2), which opens the child
				// equipment list.
				holder.equipLook.setVisibility(View.VISIBLE);
				holder.equipLook.setOnClickListener(new TaskButtonClickListener(
						position, 2));
			} else {
				holder.equipLook.setVisibility(View.GONE);
			}
			// Every row's scan button (action 3) starts a scan limited to this row's task.
			holder.equipScan.setOnClickListener(new TaskButtonClickListener(
					position, 3));
			// For a period task, a relay listener (action 4) is attached only when the user has no
			// records for the task.
			if ("1".equals(taskType)) {
				String inspectWhere = "userId =" + sqlValue(userId) + " "
						+ " AND taskId =" + sqlValue(taskId) + " ";
				Cursor detailCursor = getContentResolver().query(
						QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, inspectWhere, null,
						null);
				if (detailCursor != null) {
					int count = detailCursor.getCount();
					if (count == 0) {
						holder.equipRelay.setVisibility(View.GONE);
						holder.equipRelay
								.setOnClickListener(new TaskButtonClickListener(
										position, 4));
					} else {
						holder.equipRelay.setVisibility(View.GONE);
					}
					detailCursor.close();
				}
			} else {
				holder.equipRelay.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Handles a row button, using the row position and an action code: 1 photo, 2 equipment list,
	 * 3 scan, 4 relay.
	 */
	private class TaskButtonClickListener implements View.OnClickListener {

		private int position = -1;
		private int flag = 0;

		public TaskButtonClickListener(int pos, int flag) {
			this.position = pos;
			this.flag = flag;
		}

		@Override
		public void onClick(View v) {
			// Acts only when AppUtils.isDoubleClick(v) returns true; formEntity is set first so
			// the result handlers see this row's task.
			if (AppUtils.isDoubleClick(v)) {
				formEntity = contentList.get(position);
				if (1 == flag) {
					// Camera in photo mode; its result comes back as request 274 and is forwarded
					// to the submit screen.
					Intent pictureIntent = new Intent(EquipmentNotDealTaskActivity.this, QPICameraActivity.class);
					pictureIntent.putExtra("IS_VIDEO", false);
					startActivityForResult(pictureIntent, 274);
				} else if (2 == flag) {
					Intent intent = new Intent();
					intent.setClass(EquipmentNotDealTaskActivity.this, InspectEquipListActivity.class);
					intent.putExtra("inspectObj", formEntity);
					startActivity(intent);
				} else if (3 == flag) {
					// taskid limits the 409 lookup to this row's task.
					taskid = formEntity.getTaskId();
					Intent intent = new Intent(EquipmentNotDealTaskActivity.this, CaptureActivity.class);
					EquipmentNotDealTaskActivity.this.startActivityForResult(intent, 409);
				} else if (4 == flag) {
					taskid = formEntity.getTaskId();
					Intent intent = new Intent(EquipmentNotDealTaskActivity.this, InspectRelayActivity.class);
					intent.putExtra("taskid", taskid);
					intent.putExtra("deviceid", formEntity.getDeviceId());
					startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
				}
			}
		}

	}

	// 是否有巡检记录
			public boolean hasSubmittedRecord(PatrolTask patrol) {
				// True when EQUIPMENT_RECORD_URI holds any record for the user, the task and the
				// task's sunDeviceId. For a cyclical task ("2") with both handleTime and nextTime
				// set, only records whose submitTime lies between them inclusive count; other
				// types match any time.
				String selection = "userId =" + sqlValue(userId) + " "
						+ " AND taskId =" + sqlValue(patrol.getTaskId()) + " "
						+ " AND deviceId =" + sqlValue(patrol.getSunDeviceId()) + " ";
				if ("2".equals(patrol.getTaskType())) {
					String timeStart = patrol.getFinalTime();
					String timeEnd = patrol.getNextDealTime();
					if (!AppUtils.isEmpty(timeStart) && !AppUtils.isEmpty(timeEnd)) {
						selection += " AND submitTime >=" + sqlValue(timeStart) + " "
								+ " AND submitTime <=" + sqlValue(timeEnd) + " ";
					}
				}
				Cursor cursor = getContentResolver().query(
						QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection, null, null);
				boolean flag = false;
				if (cursor != null) {
					int count = cursor.getCount();
					if (count == 0) {
						flag = false;
					} else {
						flag = true;
					}

					cursor.close();
				}
				return flag;
			}

			/**
			 * Two-step lookup: first a joined task/device row for the user's open task, then the
			 * standard matching that row's standardLeveId and eLevelId. With isParent, the device
			 * is matched by sunDeviceId and joined on di.parentId = it.deviceId, so it is a child
			 * under the task's device; otherwise it is the task's own device. Returns the first
			 * standard's standardName, or "" when either step finds nothing.
			 */
			public String queryStandardName(boolean isParent, PatrolTask patrolItem) {
				ContentResolver resolver = getContentResolver();
				String standardName = "";
				String selection = "it.userId =" + sqlValue(userId) + " "
						+ " AND it.cycle <>'0' " + " AND it.taskState ='0' "
						+ " AND di.userId =" + sqlValue(userId) + " "
						+ " AND it.taskId =" + sqlValue(patrolItem.getTaskId()) + " ";
				if (isParent) {
					selection += " AND di.deviceId =" + sqlValue(patrolItem.getSunDeviceId())
							+ " ";
				} else {
					selection += " AND di.deviceId =" + sqlValue(patrolItem.getDeviceId())
							+ " ";
				}
				String[] projectionArgs = { "it.taskId", "it.standardLeveId",
						"di.deviceId", "di.eLevelId" };
				StringBuilder joinTableStr = new StringBuilder();
				joinTableStr.append("equipment_infor di INNER JOIN ")
						.append("inspect_task it ");
				if (isParent) {
					joinTableStr.append(" ON (it.deviceId = di.parentId) ");
				} else {
					joinTableStr.append(" ON (it.deviceId = di.deviceId) ");
				}

				Cursor cursor = resolver.query(
						QPIPhoneProvider.INSPECT_INFOR_TASK_URI, projectionArgs,
						selection, new String[] { joinTableStr.toString() }, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						String standardLeveId = cursor
								.getString(cursor
										.getColumnIndex("standardLeveId"));
						String selection2 = "standardLeveId =" + sqlValue(standardLeveId) + " "
								+ " AND eLevelId ="
								+ sqlValue(cursor.getString(cursor.getColumnIndex("eLevelId"))) + " ";
						Cursor standardCursor = resolver.query(
								QPIPhoneProvider.INSPECT_STANDARD_URI, null, selection2, null,
								null);
						if (standardCursor != null) {
							if (standardCursor.getCount() > 0) {
								standardCursor.moveToFirst();
								standardName = standardCursor
										.getString(standardCursor
												.getColumnIndex("standardName"));
							}
							standardCursor.close();
						}
					}
					cursor.close();
				}

				return standardName;
			}

			/**
			 * Uses the same two-step lookup as queryStandardName and copies standardDetail,
			 * extendedCol and standardId from the first matching standard onto patrolItem; when
			 * nothing matches, patrolItem stays unchanged.
			 */
			public void fillStandardInfo(boolean isParent, PatrolTask patrolItem) {
				ContentResolver resolver = getContentResolver();
				String selection = "it.userId =" + sqlValue(userId) + " "
						+ " AND it.cycle <>'0' " + " AND it.taskState ='0' "
						+ " AND it.taskId =" + sqlValue(patrolItem.getTaskId()) + " "
						+ " AND di.userId =" + sqlValue(userId) + " ";
				if (isParent) {
					selection += " AND di.deviceId =" + sqlValue(patrolItem.getSunDeviceId())
							+ " ";
				} else {
					selection += " AND di.deviceId =" + sqlValue(patrolItem.getDeviceId())
							+ " ";
				}

				String[] projectionArgs = { "it.taskId", "it.standardLeveId",
						"di.deviceId", "di.eLevelId" };
				StringBuilder joinTableStr = new StringBuilder();
				joinTableStr.append("equipment_infor di INNER JOIN ")
						.append("inspect_task it ");
				if (isParent) {
					joinTableStr.append(" ON (it.deviceId = di.parentId) ");
				} else {
					joinTableStr.append(" ON (it.deviceId = di.deviceId) ");
				}

				Cursor cursor = resolver.query(
						QPIPhoneProvider.INSPECT_INFOR_TASK_URI, projectionArgs,
						selection, new String[] { joinTableStr.toString() }, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						String standardLeveId = cursor
								.getString(cursor
										.getColumnIndex("standardLeveId"));
						String selection2 = "standardLeveId =" + sqlValue(standardLeveId) + " "
								+ " AND eLevelId ="
								+ sqlValue(cursor.getString(cursor.getColumnIndex("eLevelId"))) + " ";
						Cursor standardCursor = resolver.query(
								QPIPhoneProvider.INSPECT_STANDARD_URI, null, selection2, null,
								null);
						if (standardCursor != null) {
							if (standardCursor.getCount() > 0) {
								standardCursor.moveToFirst();
								patrolItem.setStandardDetail(standardCursor.getString(standardCursor
										.getColumnIndex("standardDetail")));
								patrolItem.setExtendedCol(standardCursor.getString(standardCursor
										.getColumnIndex("extendedCol")));
								patrolItem
										.setStandardId(standardCursor.getString(standardCursor
												.getColumnIndex("standardId")));
							}
							standardCursor.close();
						}
					}
					cursor.close();
				}
			}

			/**
			 * Returns the roadId of the user's newest record for taskId, ordered by submitTime
			 * descending, or "" when there is none. When both bounds are non-empty they add an
			 * inclusive submitTime window; otherwise every record counts, so queryRoadId(t, null,
			 * null) takes the newest record ever made for t.
			 */
			public String queryRoadId(String taskId, String startTime, String endTime) {
				ContentResolver resolver = getContentResolver();
				String roadId = "";
				String where = "taskId =" + sqlValue(taskId) + " "
						+ " AND userId =" + sqlValue(userId) + " ";
				if (!AppUtils.isEmpty(startTime) && !AppUtils.isEmpty(endTime)) {
					where += " AND submitTime >="
							+ sqlValue(startTime) + " " + " AND submitTime <=" + sqlValue(endTime) + " ";
				}
				Cursor cursor = resolver.query(
						QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, where, null,
						"submitTime desc ");
				if (cursor != null) {
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						roadId = cursor.getString(cursor.getColumnIndex("roadId"));
					}
					cursor.close();
				}
				return roadId;
			}

			/**
			 * True when the two-step lookup finds at least one standard; only the first
			 * task/device row is examined, and any empty step gives false.
			 */
			public boolean hasStandard(boolean isParent, PatrolTask patrolItem) {
				ContentResolver resolver = getContentResolver();
				boolean flag = false;
				String selection = "it.userId =" + sqlValue(userId) + " "
						+ " AND it.cycle <>'0' " + " AND it.taskState ='0' "
						+ " AND di.userId =" + sqlValue(userId) + " "
						+ " AND it.taskId =" + sqlValue(patrolItem.getTaskId()) + " ";
				if (isParent) {
					selection += " AND di.deviceId =" + sqlValue(patrolItem.getSunDeviceId())
							+ " ";
				} else {
					selection += " AND di.deviceId =" + sqlValue(patrolItem.getDeviceId())
							+ " ";
				}

				String[] projectionArgs = { "it.taskId", "it.standardLeveId",
						"di.deviceId", "di.eLevelId" };
				StringBuilder joinTableStr = new StringBuilder();
				joinTableStr.append("equipment_infor di INNER JOIN ")
						.append("inspect_task it ");
				if (isParent) {
					joinTableStr.append(" ON (it.deviceId = di.parentId) ");
				} else {
					joinTableStr.append(" ON (it.deviceId = di.deviceId) ");
				}

				Cursor cursor = resolver.query(
						QPIPhoneProvider.INSPECT_INFOR_TASK_URI, projectionArgs,
						selection, new String[] { joinTableStr.toString() }, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						String standardLeveId = cursor
								.getString(cursor
										.getColumnIndex("standardLeveId"));
						String selection2 = "standardLeveId =" + sqlValue(standardLeveId) + " "
								+ " AND eLevelId ="
								+ sqlValue(cursor.getString(cursor.getColumnIndex("eLevelId"))) + " ";
						Cursor standardCursor = resolver.query(
								QPIPhoneProvider.INSPECT_STANDARD_URI, null, selection2, null,
								null);
						if (standardCursor != null) {
							if (standardCursor.getCount() > 0) {
								flag = true;
							}
							standardCursor.close();
						}
					}
					cursor.close();
				}

				return flag;
			}
}
