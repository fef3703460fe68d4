/*
 * Lists the stored equipment inspection records for one task, read from the app's content
 * provider, and lets the user filter them by type, open one record, or start a background sync.
 * Each resume and each filter choice calls reloadRecords, which builds the three type labels once
 * and runs LoadRecordsTask. Its query runs off the main thread, and its result refills contentList
 * on the main thread before RecordListAdapter redraws. The selector label chosen in the type list
 * decides the extra patrolStatus clause of that query. A sync tap hands EquipmentSyncTask2 to a
 * shared thread pool, and that task reports numeric codes back through onMessage, which drives the
 * progress and attachment dialogs and may send the user to login.
 */
package com.talvifen.equipment.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MessageListener2 so that EquipmentSyncTask2, built with this activity as listener,
 * can report its progress codes to onMessage.
 */
public class EquipmentAllRecordsActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2 {

	private TextView tvTitle = null;
	private ListView listView = null;
	private ListView recordListView = null;
	/**
	 * Label of the chosen record type; null until the user taps an entry in recordListView, and
	 * compared by string equality with the labels below to pick the query filter.
	 */
	private String selector = null;
	private TextView recordTitle = null;
	private ImageView selectImage = null;
	private View recordLayout = null;
	private View recordSelector = null;
	private View recordList = null;
	private BaseAdapter adapter = null;
	private RecordTypeAdapter recordAdapter = null;
	/**
	 * Rows shown by RecordListAdapter; emptied in place and refilled each time LoadRecordsTask
	 * finishes.
	 */
	private List<PatrolTask> contentList = null;
	/**
	 * Type labels for recordListView, built lazily by ensureRecordTypes in the order all, repair,
	 * normal.
	 */
	private List<String> records = null;
	/**
	 * Task passed in the launching intent under recordEntity; its taskId limits every query, so
	 * the intent must carry it.
	 */
	private PatrolTask equipRecord = null;
	
	/**
	 * These labels are loaded in initViews, which onCreate runs before onResume can call
	 * ensureRecordTypes, so the list is never built from null labels.
	 */
	private String allRecords = null;
	private String repairRecords = null;
	private String normalRecords = null;
	/**
	 * Holds the pull-refresh flag that SyncClickListener clears and onMessage reads on each code.
	 */
	SharedPreferences spf = QPIApplication.sharedPreferences;

	private Handler mChildHandler = null;
	/**
	 * Created by codes 54, 67 and 81 in onMessage and reused by the later codes that change its
	 * message or dismiss it.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Upload progress dialog built on the first code 38 and reused while it is still showing.
	 */
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage = null;
	private TextView mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_all_records_layout);
		// Read before the first reload so queryRecords can use its taskId.
		equipRecord = (PatrolTask) getIntent().getSerializableExtra("recordEntity");
		initViews();
		contentList = new ArrayList<PatrolTask>();
		// Both adapters exist before the first onResume, so reloadRecords and the type list always
		// have an adapter to notify.
		adapter = new RecordListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		recordAdapter = new RecordTypeAdapter(this);
		recordListView.setAdapter(recordAdapter);
		// Both lists share one click listener, which tells them apart by the parent view.
		recordListView.setOnItemClickListener(onItemClickListener);
	}
	
	private void initViews() {
		Resources res = getResources();
		// These strings are both display text and the filter keys matched against selector.
		allRecords = res.getString(R.string.equip_all_records);
		repairRecords = res.getString(R.string.equip_repair_records);
		normalRecords = res.getString(R.string.equip_normal_records);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.equip_detail_record_text);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		listView = (ListView) findViewById(R.id.listview);
		recordListView = (ListView) findViewById(R.id.record_listview);
		recordTitle = (TextView) findViewById(R.id.record_title);
		selectImage = (ImageView) findViewById(R.id.recordImage);
		recordLayout = findViewById(R.id.record_layout);
		recordList = findViewById(R.id.record_list);
		recordSelector = findViewById(R.id.record_selector);
	}
	
	/**
	 * Each call makes sure the type labels exist, then starts a fresh query; the result replaces
	 * the shown list asynchronously, so quick successive calls each refill the list when they
	 * finish.
	 */
	private void reloadRecords() {
		ensureRecordTypes();
		new LoadRecordsTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up records changed while another screen was on top, such
		// as after the detail screen.
		reloadRecords();
	}
	
	/**
	 * Click handler for the selector bar, bound from the layout; it flips the dropdown and redraws
	 * the type list so the lazily built labels appear.
	 */
	public void onRecordLayoutClicked(View v) {
		toggleRecordLayout(v);
		ensureRecordTypes();
		recordAdapter.notifyDataSetChanged();
	}
	
	private void ensureRecordTypes() {
		if (null == records) {
			records = new ArrayList<String>();
			records.add(allRecords);
			records.add(repairRecords);
			records.add(normalRecords);
		}
	}
	
	/**
	 * Copies each cursor row into a new PatrolTask appended to contentList, keeping the cursor's
	 * order, newest submitTime first, then closes the cursor. Column submitTime is stored as the
	 * final time and isSyncStatus as the sync status. A null cursor leaves the list as it was.
	 */
	private void fillContentList(Cursor cursor) {
		if (null != cursor) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PatrolTask record = new PatrolTask();
				record.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
				record.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
				record.setFinalTime(cursor.getString(cursor.getColumnIndex("submitTime")));
				record.setExtendResult(cursor.getString(cursor.getColumnIndex("extendedResult")));
				record.setReceiptsNum(cursor.getString(cursor.getColumnIndex("receiptsNum")));
				record.setFollowId(cursor.getString(cursor.getColumnIndex("followId")));
				record.setFollowName(cursor.getString(cursor.getColumnIndex("followName")));
				record.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
				String pStatus = cursor.getString(cursor.getColumnIndex("patrolStatus"));
				record.setPatrolStatus(pStatus);
				record.setRecordDetail(cursor.getString(cursor.getColumnIndex("recordDetail")));
				record.setSubmitStyle(cursor.getString(cursor.getColumnIndex("submitStyle")));
				record.setSyncStatus(cursor.getString(cursor.getColumnIndex("isSyncStatus")));
				contentList.add(record);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean isProcessed = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (recordList.getVisibility() == View.VISIBLE) {
				hideRecordList(recordList);
			}
			isProcessed = true;
		}else{
			isProcessed = super.onKeyDown(keyCode, event);
		}
		return isProcessed;
	}
	
	/**
	 * Places the dropdown with a negative top margin equal to the height from
	 * AppUtils.getScreenSize minus the selector's bottom edge; a height of 1920 and a bottom of
	 * 300 gives offset 1620 and topMargin -1620. The view's layout params must be RelativeLayout
	 * params for the cast to hold.
	 */
	private void showRecordList(View v) {
		int selectorBottom = recordSelector.getBottom();
		int offset = AppUtils.getScreenSize(this).height - selectorBottom;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		lp.topMargin = -offset;
		v.setLayoutParams(lp);
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Resets the title color and arrow to the closed look first, then, only when the selector bar
	 * itself was tapped, flips its selected state and shows or hides the list, repainting the open
	 * colors when it opens. A null view just clears the bar's selection without touching list
	 * visibility, which is how hideRecordList uses it.
	 */
	private void toggleRecordLayout(View v) {
		Resources res = getResources();
		int txtColor = res.getColor(android.R.color.black);
		int selectColor = res.getColor(R.color.side_bar_color_selected);

		recordTitle.setTextColor(txtColor);
		selectImage.setImageResource(R.drawable.arrow_down_gray);

		if (null == v) {
			recordLayout.setSelected(false);
			return;
		}
		// Any other view gets only the reset look, with no change to selection or list.
		if (v == recordLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				// 隐藏选择型列表
				hideRecordList(recordList);
			} else {
				v.setSelected(true);
				// 显示选择型列表
				showRecordList(recordList);
				recordTitle.setTextColor(selectColor);
				selectImage.setImageResource(R.drawable.arrow_down_sky_blue);
			}
		}
	}
	
	
	/**
	 * Clears the selector look before hiding so the bar and the list return to the closed state
	 * together.
	 */
	private void hideRecordList(View v) {
		toggleRecordLayout(null);
		v.setVisibility(View.GONE);
	}
	
	public void onBtnBackClicked(View unused) {
		finish();
	}
	
	/**
	 * Runs the provider query on a background thread and hands the cursor to the main thread,
	 * where contentList is rebuilt. The content resolver is captured when the task object is made
	 * on the main thread.
	 */
	protected class LoadRecordsTask extends AsyncTask<Void, Void, Cursor> {

		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryRecords(params);
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			onRecordsLoaded(result);
		}

		/**
		 * Builds the selection from the stored userId preference and the task id, then narrows it
		 * by patrolStatus when selector matches the normal or repair label; the all label or a
		 * null selector adds no clause. With the repair label, for example, rows must match user,
		 * task and patrolStatus '2', sorted newest submitTime first.
		 */
		protected Cursor queryRecords(Void... params) {
			String where = "userId ='"
					+ QPIApplication.getPreference("userId", "") + "' AND taskId"
					+ " ='" + equipRecord.getTaskId() + "' ";
			if (null != selector && !"".equals(selector)) {
				if (normalRecords.equals(selector)) {
					where = where + " AND patrolStatus ='1' ";//正常记录
				} else if (repairRecords.equals(selector)) {
					where = where + " AND patrolStatus ='2' ";//故障
				}
			}
			final Cursor cursor = contentResolver.query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, where,null,
					"submitTime desc ");
			return cursor;
		}
		
		/**
		 * Empties contentList in place rather than replacing it, so the adapter keeps reading the
		 * same list object, then refills it and notifies the adapter on the main thread.
		 */
		protected void onRecordsLoaded(Cursor cursor) {
			super.onPostExecute(cursor);
			if (null == contentList) {
				contentList = new ArrayList<PatrolTask>();
			} else {
				contentList.removeAll(contentList);
			}
			fillContentList(cursor);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows the type labels from records, one text row each; getCount stays zero until
	 * ensureRecordTypes has run.
	 */
	protected class RecordTypeAdapter extends BaseAdapter {
		private LayoutInflater flater;

		RecordTypeAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		public int getCount() {
			return records == null ? 0 : records.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				convertView = flater.inflate(
						R.layout.single_text_content_list_list_item, null);
				tv = (TextView) convertView.findViewById(R.id.tv);
			} else {
				// A recycled row keeps its TextView as the tag, and the item click listener reads
				// that same tag to learn the chosen label.
				tv = (TextView) convertView.getTag();
			}
			convertView.setTag(tv);
			tv.setText(records.get(position));
			return convertView;
		}
	}
	
	/**
	 * Caches a record row's text views in the view tag so recycled rows skip the lookups.
	 */
	private final class RecordViewHolder {
		TextView formName;
		TextView subTime;
		TextView equip1;
		TextView equip2;
		TextView equip3;
		TextView equip4;
		TextView repairTab;
		TextView equipSync;
	}
	
	/**
	 * Draws each contentList row: a fixed form title, the formatted submit time, a repair tag for
	 * patrolStatus "2", a sync button for unsynced rows, and up to four key and value lines from
	 * the record's extended result JSON.
	 */
	protected class RecordListAdapter extends BaseAdapter {

		private LayoutInflater flater;

		RecordListAdapter(Context context) {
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
			RecordViewHolder viewHolder = null;
			if (null == convertView) {
				viewHolder = new RecordViewHolder();
				convertView = flater.inflate(
						R.layout.equipment_record_listview_layout, null);
				viewHolder.formName = (TextView) convertView.findViewById(R.id.form_record);
				viewHolder.subTime = (TextView) convertView.findViewById(R.id.submit_time);
				viewHolder.equip1 = (TextView) convertView.findViewById(R.id.situation1);
				viewHolder.equip2 = (TextView) convertView.findViewById(R.id.situation2);
				viewHolder.equip3 = (TextView) convertView.findViewById(R.id.situation3);
				viewHolder.equip4 = (TextView) convertView.findViewById(R.id.situation4);
				viewHolder.repairTab = (TextView) convertView.findViewById(R.id.repair_tab);
				viewHolder.equipSync = (TextView) convertView.findViewById(R.id.equipSync);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (RecordViewHolder) convertView.getTag();
			}
			PatrolTask record = contentList.get(position);
			viewHolder.formName.setText(R.string.equip_form_record_text);
			String pStatus = record.getPatrolStatus();
			// A null patrolStatus leaves the repair tag as the recycled row had it.
			if (null != pStatus) {
				if ("2".equals(pStatus)) {
					viewHolder.repairTab.setVisibility(View.VISIBLE);
				} else {
					viewHolder.repairTab.setVisibility(View.INVISIBLE);
				}
			}
			// The sync button appears only for a record not yet synced (sync status "0") and carries
			// that record's taskId.
			if ("0".equals(record.getSyncStatus())) {
				viewHolder.equipSync.setVisibility(View.VISIBLE);
				viewHolder.equipSync.setOnClickListener(new SyncClickListener(record.getTaskId()));
			} else {
				viewHolder.equipSync.setVisibility(View.INVISIBLE);
			}
			String subTime = record.getFinalTime();
			viewHolder.subTime.setText(EquipmentInspectActivity.formatDateTime(subTime));
			String ext = record.getExtendResult();
			Map<String, String> extMap = parseRecordMap(ext);
			// The four lines are cleared first so a recycled row never keeps the previous record's
			// values.
			viewHolder.equip1.setText("");
			viewHolder.equip2.setText("");
			viewHolder.equip3.setText("");
			viewHolder.equip4.setText("");
			// Entries come from a HashMap, so which key lands on which line follows the map's
			// iteration order, not the JSON order. Values "0" and "1" are shown as the localized
			// no and yes strings.
			if (null != extMap && extMap.size() > 0) {
				int extSize = extMap.size();
				int count = 0;
				// With four or fewer entries each gets its own line joined by two spaces; three
				// entries fill lines one to three and leave line four blank.
				if (4 >= extSize) {
					for (Map.Entry<String, String> entry : extMap.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						if (!AppUtils.isEmpty(value)) {
							if ("0".equals(value)) {
								value = getResources().getString(R.string.equip_no);
							} else if ("1".equals(value)) {
								value = getResources().getString(R.string.equip_yes);
							}
						}
						count = count + 1;
						if (count == 1) {
							viewHolder.equip1.setText(key + "  " + value);
						} else if (count == 2) {
							viewHolder.equip2.setText(key + "  " + value);
						} else if (count == 3) {
							viewHolder.equip3.setText(key + "  " + value);
						} else if (count == 4) {
							viewHolder.equip4.setText(key + "  " + value);
						}
					}

				} else {
					// With five or more entries the first three are shown joined by one space,
					// line four shows an ellipsis, and later entries are counted but not shown.
					for (Map.Entry<String, String> entry : extMap.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						if (!AppUtils.isEmpty(value)) {
							if ("0".equals(value)) {
								value = getResources().getString(R.string.equip_no);
							} else if ("1".equals(value)) {
								value = getResources().getString(R.string.equip_yes);
							}
						}
						count = count + 1;
						if (count == 1) {
							viewHolder.equip1.setText(key + " " + value );
						} else if (count == 2) {
							viewHolder.equip2.setText(key + " " + value );
						} else if (count == 3) {
							viewHolder.equip3.setText(key + " " + value );
						} else if (count == 4) {
							viewHolder.equip4.setText("...");
						}
					}
				}
			}
			return convertView;
		}
	}
	
	/**
	 * A tap on the record list opens the detail screen with that PatrolTask under equipRecord; a
	 * tap on the type list stores the row's label as selector, shows it in the title, reloads and
	 * closes the dropdown.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (parent == listView) {
				PatrolTask record = contentList.get(position);
				Intent intent = new Intent();
				intent.setClass(EquipmentAllRecordsActivity.this, EquipmentDetailRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("equipRecord", record);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (parent == recordListView) {
				TextView tv = (TextView) view.getTag();
				// This label text is the filter key compared in queryRecords.
				selector = (String) tv.getText();
				recordTitle.setText(selector);
				reloadRecords();
				hideRecordList(recordList);
			}
		}
	};
	
	private class SyncClickListener implements View.OnClickListener {
		private String id = null;
		public SyncClickListener(String id) {
			this.id = id;
		}
		@Override
		public void onClick(View v) {
			//设备资产同步
			SharedPreferences.Editor editor = spf.edit();
			editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
			editor.commit();
				// When a sync is already flagged as running, only a toast is shown and no second
				// task starts.
				if (QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS",
						false)) {
					Toast.makeText(EquipmentAllRecordsActivity.this,
							R.string.sync_in_background, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				EquipmentSyncTask2 syncTask = new EquipmentSyncTask2(
						EquipmentAllRecordsActivity.this, EquipmentAllRecordsActivity.this);
				// The task runs on the shared HTTP pool and reports back to onMessage, since this
				// activity is its listener.
				ThreadPools.HTTP_THREAD_POOL.execute(syncTask);
			
		}
	}
	
	
	/**
	 * Parses a JSON array of objects into one flat map of key to string value;
	 * [{"a":"1"},{"b":"0"}] gives a to 1 and b to 0. A later object's key replaces an earlier one
	 * of the same name. Empty input, malformed JSON or a non-string value returns null; an empty
	 * array returns an empty map, and either way the row shows no lines.
	 */
	public static Map<String, String> parseRecordMap(String value) {
		if (!AppUtils.isEmpty(value)) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				JSONArray array = new JSONArray(value);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Iterator<String> it = obj.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value2 = (String) obj.get(key);
						map.put(key, value2);
					}
				}
				return map;
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	public void onMessage(int what, String result, Object other) {
		boolean bin = spf.getBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK,
				false);
		if (isFinishing()) {

		} else {
			switch (what) {
			// Code 31 closes both dialogs and shows the sync failure toast.
			case 31:
				if (!bin) {
					mProgressDialog.dismiss();
					if (null != mAttachmentDialog
							&& mAttachmentDialog.isShowing()) {
						mAttachmentDialog.dismiss();
					}
					Toast.makeText(this, R.string.syc_failed,
							Toast.LENGTH_LONG).show();
				}
				break;
			case 32:
				if (!bin) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.please_wait_for_a_sec));
				}
				break;

			// Code 52 closes the progress dialog, reloads the list from the provider so changed
			// sync states show, then shows the success dialog.
			case 52:
				if (!bin) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					reloadRecords();
					AppUtils.showSyncSuccessDialog(this);
				}
				break;

			// Code 33 shows a connection toast and lets AppUtils check the wifi, whatever bin is.
			case 33:
				Toast.makeText(this,
						R.string.cannot_connect_to_the_server,
						Toast.LENGTH_SHORT).show();
				AppUtils.checkWifiOrPrompt(this);
				break;

			// Codes 54, 67 and 81 open or reuse the progress dialog, passing the old one in; later
			// message-only codes update that same dialog.
			case 54:
				if (!bin) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.login_in_progress, true, false,
							mProgressDialog);
				}
				break;
			// Codes 404, 69, 68 and 53 end the same way: a toast, the login screen, result code
			// 405 for the caller, and finish.
			case 404:
				if (!bin) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.sync_user_not_found,
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, QPILoginActivity.class);
				startActivity(intent);
				setResult(405);
				finish();
				break;
			case 69:

				if (!bin) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this,
						R.string.sync_user_department_not_found,
						Toast.LENGTH_LONG).show();
				intent = new Intent(this, QPILoginActivity.class);
				startActivity(intent);
				setResult(405);
				finish();
				break;
			case 68:
				if (!bin) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this,
						R.string.sync_user_password_error, Toast.LENGTH_LONG)
						.show();
				intent = new Intent(this, QPILoginActivity.class);
				startActivity(intent);
				setResult(405);
				finish();
				break;
			case 48:
				if (!bin) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.download_data_in_progress));
				}
				break;

			// Code 49 carries upload progress as a decimal string in result; "40" sets the count
			// to 40, the label to 40% and the bar to 40, and a non-numeric string makes parseInt
			// throw.
			case 49:
				if (!bin) {
					if (null != mAttachmentDialog
							&& mAttachmentDialog.isShowing()) {
						mAttachmentProcess.setText("" + result);
						mAttachmentPercentage.setText(result + "%");
						mAttachmentProcessBar.setProgress(Integer
								.parseInt(result));
					}
				}
				break;
			// Code 63 opens the authorization screen instead of login, then sets result 405 and
			// finishes.
			case 63:
				intent = new Intent(this,QPIAuthorizeCommonActivity.class);
				startActivity(intent);
				if (!bin && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				setResult(405);
				finish();
				break;
			case 67:
				if (!bin) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.begin_authorize, true, false,
							mProgressDialog);
				}
				break;
			case 57:
				if (!bin) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.upload_attachment));
				}
				break;
			// Code 38 starts an attachment upload with the file message in other; a showing dialog
			// is reset to zero, otherwise a new non-cancelable dialog is built from the
			// processdialog layout.
			case 38:
				if (!bin) {
					String msg = "";
					if (other != null) {
						msg = (String) other;
					}
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.upload_attachment));
					// 上传文件前显示文件上传的进度

					if (null != mAttachmentDialog
							&& mAttachmentDialog.isShowing()) {
						mAttachmentMessage.setText(msg);
						mAttachmentProcess.setText("0");
						mAttachmentPercentage.setText("0%");
						mAttachmentProcessBar.setProgress(0);
						// Breaking here keeps a second dialog from being built while one is
						// showing.
						break;
					}

					final View mAttachmentView = View.inflate(this,
							R.layout.processdialog, null);
					mAttachmentMessage = (TextView) mAttachmentView
							.findViewById(R.id.message);
					mAttachmentProcess = (TextView) mAttachmentView
							.findViewById(R.id.process);
					mAttachmentPercentage = (TextView) mAttachmentView
							.findViewById(R.id.percentage);
					mAttachmentProcessBar = (ProgressBar) mAttachmentView
							.findViewById(R.id.progress_horizontal);
					mAttachmentMessage.setText(msg);
					mAttachmentProcess.setText("0");
					mAttachmentPercentage.setText("0%");
					mAttachmentProcessBar.setProgress(0);
					mAttachmentDialog = new AlertDialog.Builder(this)
							.setView(mAttachmentView)
							.setTitle(R.string.upload_attachment)
							.setNegativeButton(R.string.exit,
									new DialogInterface.OnClickListener() {
										// The exit button dismisses the dialog and, when a child
										// handler exists, sends it code 39.
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											if (mChildHandler != null) {
												mChildHandler
														.sendEmptyMessage(39);
											}
										}
									}).create();
					mAttachmentDialog.setCancelable(false);
					mAttachmentDialog.show();
				}
				break;
			// Code 56 closes the attachment dialog when it is showing.
			case 56:
				if (!bin && null != mAttachmentDialog
						&& mAttachmentDialog.isShowing()) {
					mAttachmentDialog.dismiss();
				}
				break;
			// Code 75 closes the progress dialog and shows the time error dialog from AppUtils.
			case 75:
				if (!bin) {
					mProgressDialog.dismiss();
					AppUtils.showTimeErrorDialog(EquipmentAllRecordsActivity.this);
				}
				break;

			// Code 70 shows the server problem toast in both branches; only the dialog dismissal
			// depends on bin.
			case 70:
				if (!bin) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(EquipmentAllRecordsActivity.this, R.string.server_problem,
							Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(EquipmentAllRecordsActivity.this,
							R.string.server_problem, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 61:
				if (!bin) {
					mProgressDialog
							.setMessage(AppUtils.getResString(this,
									R.string.download_mission_attachment));
				}
				break;
			case 81:
				if (!bin) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.task_sync_remind, true, false,
							mProgressDialog);
				}
				break;
			case 82:
				if (!bin) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.task_down_remind));
				}
				break;

			case 83:
				if (!bin) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.task_detaile_down_remind));
				}
				break;
			case 85:
				if (!bin) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.download_equip_remind));
				}
				break;
			case 96:
				if (!bin) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.download_addr_rule_text));
				}
				break;
			case 53:
				if (!bin) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG)
						.show();
				intent = new Intent(this, QPILoginActivity.class);
				startActivity(intent);
				setResult(405);
				finish();
				break;
			default:
				break;
			}
		}
	}

}
