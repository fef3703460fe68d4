/*
 * Lists project areas from the local content provider in a pull-to-refresh list. Tapping an area
 * opens the project screen for it, and scanning a code opens the equipment form list. Areas load
 * on a background AsyncTask on every resume and again after a successful sync. A sync runs
 * EquipmentSyncTask2 on the HTTP thread pool and can start from a pull-down or from the middle
 * button. The start path is stored as a shared-preferences flag before the task is queued, and
 * onMessage reads it back to choose between progress dialogs and the pull header for each reported
 * code.
 */
package com.talvifen.equipment.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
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
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.util.ArrayList;

/**
 * onMessage receives the integer codes delivered through MessageRunnable.MessageListener2; this
 * activity is handed to every EquipmentSyncTask2 it creates.
 */
public class EquipmentSelectAreaActivity extends BaseFlingActivity implements
		AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {

	private BaseAdapter adapter;
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	private Handler mChildHandler = null;
	/**
	 * Progress dialog for button-started syncs, replaced by whatever showProgressDialogById
	 * returns for the dialog passed in. Cases that call dismiss or setMessage on it without a null
	 * check expect an earlier progress case to have set it.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Upload-progress dialog built the first time code 38 arrives and reused while it is still
	 * showing; the four fields below are bound to views inside its layout.
	 */
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage = null;
	private TextView mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;
	/**
	 * Holds the pull-refresh flag that is written before each sync and read at the start of every
	 * onMessage call.
	 */
	SharedPreferences spf = QPIApplication.sharedPreferences;
	/**
	 * The single list instance that AreaAdapter reads; updateList empties and refills it on the UI
	 * thread.
	 */
	private ArrayList<ProjectInfo> list;
	private TextView tvTitle;
	/**
	 * Holds the last barcode text returned by the scanner.
	 */
	private String param = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_index_layout);
		// Must run before the listener and adapter setup below, because it assigns
		// pullToRefreshListView and creates list.
		initViews();
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Setting the flag to true makes onMessage reset the pull header instead
						// of touching progress dialogs. commit writes before the task is queued,
						// so the task's messages see the new value.
						SharedPreferences.Editor editor = spf.edit();
						editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK,
								true);
						editor.commit();
						EquipmentSyncTask2 equipmentSyncTask2 = new EquipmentSyncTask2(
								EquipmentSelectAreaActivity.this,
								EquipmentSelectAreaActivity.this);
						ThreadPools.HTTP_THREAD_POOL.execute(equipmentSyncTask2);
					}

					// Pulling up does nothing; only the pull-down gesture starts a sync.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});
		adapter = new AreaAdapter(this);
		listView = pullToRefreshListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(
				R.color.darker_gray));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Initialize views.
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(R.string.equip_location_title);
		}
		Button button = (Button) findViewById(R.id.btnMid);
		button.setVisibility(View.VISIBLE);
		button = (Button) findViewById(R.id.btnRight);
		button.setBackgroundResource(R.drawable.equip_scan);
		// Tip banner that slides in after a successful pull-refresh sync and is hidden by
		// myHandler three seconds later.
		mLlTips = (RelativeLayout) findViewById(R.id.task_tips);
		pullToRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.listview);
		// Created here so it exists before onResume first calls loadAreas.
		list = new ArrayList<ProjectInfo>();
	}

	/**
	 * Start a manual sync of the data.
	 */
	public void onBtnMidClicked(View v) {
		// The sync starts only when AppUtils.isDoubleClick returns true for this view.
		if (AppUtils.isDoubleClick(v)) {
			SharedPreferences.Editor editor = spf.edit();
			// false selects the dialog path in onMessage, unlike a pull-down, which stores true.
			editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK,
					false);
			editor.commit();
			EquipmentSyncTask2 equipmentSyncTask = new EquipmentSyncTask2(
					this, this);
			ThreadPools.HTTP_THREAD_POOL.execute(equipmentSyncTask);
		}
	}

	/**
	 * Open scanner to scan two-dimensional code on the equipment.
	 */
	public void onBtnRightClicked(View v) {
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		// The request code 409 is matched in onActivityResult to read the scan result.
		startActivityForResult(openCameraIntent, 409);
	}

	private void loadAreas() {
		// A new task is created on each call because an AsyncTask instance can be executed only
		// once.
		new LoadAreasTask().execute();
	}

	private class LoadAreasTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			// Runs off the UI thread and only queries; the list itself is touched in
			// onPostExecute.
			return queryAreas(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// onPostExecute runs on the UI thread, so list and adapter are changed there.
			updateList(result);
		}

		protected Cursor queryAreas(Void... params) {
			String[] columns = new String[] { "projectArea",
					"projectAreaId" };
			ContentResolver contentResolver = getContentResolver();
			// Queries every row with no selection or sort order, so rows come in the provider's
			// default order. Rows with the same area are not merged, and each becomes its own list
			// entry.
			Cursor cursor = contentResolver.query(
					QPIPhoneProvider.PROJECT_TABLE_URI, columns, null, null,
					null);
			return cursor;
		}

		protected void updateList(Cursor cursor) {
			super.onPostExecute(cursor);
			// A null cursor leaves the current list and display unchanged.
			if (cursor != null) {
				if (list != null && list.size() > 0) {
					// removeAll with the list itself as argument empties it before the rows are
					// copied in.
					list.removeAll(list);
				}
				// On an empty cursor isAfterLast is already true, so the loop adds nothing and the
				// adapter shows an empty list.
				cursor.moveToFirst();
				ProjectInfo qpiTaskInfo;
				while (!cursor.isAfterLast()) {
					qpiTaskInfo = new ProjectInfo();
					qpiTaskInfo
							.setProjectArea(cursor.getString(cursor
									.getColumnIndex("projectArea")));
					qpiTaskInfo
							.setAreaId(cursor
									.getString(cursor
											.getColumnIndex("projectAreaId")));
					list.add(qpiTaskInfo);
					cursor.moveToNext();
				}
				// The cursor is closed once its rows are copied, so the adapter never holds it.
				cursor.close();
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class AreaAdapter extends BaseAdapter {

		private Context context;

		public AreaAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the ProjectInfo; onItemClick reads list directly instead
			// of calling getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			View view;
			// A recycled row keeps its ItemHolder as its tag, so findViewById runs only when a new
			// row is inflated.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.text_and_image, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			ProjectInfo projectInfo = list.get(position);
			holder.name.setText(projectInfo.getProjectArea());
			holder.name.setTextColor(getResources().getColor(
					R.color.black));
			view = convertView;
			return view;
		}
	}

	class ItemHolder {
		private TextView name;
		private ImageView image;
	}

	/**
	 * Close this page.
	 */
	public void onBtnBackClicked(View mView) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume so rows changed while another screen was open appear here.
		loadAreas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long arg3) {
		// The position indexes list, and the extras areaId and areaName carry the tapped row to
		// EquipmentSelectProjectActivity.
		ProjectInfo projectInfo = list.get(position);
		Intent intent = new Intent(EquipmentSelectAreaActivity.this,
				EquipmentSelectProjectActivity.class);
		intent.putExtra("areaId", projectInfo.getAreaId());
		intent.putExtra("areaName", projectInfo.getProjectArea());
		startActivity(intent);
	}

	@Override
	public void onMessage(int what, String message, Object obj) {
		// Read once per message. A sync started from the other path while one runs would change
		// how its remaining messages are handled.
		boolean isPullRefresh = spf.getBoolean(
				AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
		// Messages that arrive after the activity starts finishing are ignored entirely.
		if (!this.isFinishing())
			switch (what) {
			// Codes 54, 67, 81, 98, 99 and 107 each show or re-text the progress dialog with their
			// own string, in button mode only.
			case 54:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(
							EquipmentSelectAreaActivity.this, -1,
							R.string.login_in_progress, true, false,
							mProgressDialog);
				}
				break;
			// Codes 53, 68, 69 and 404 each show their own toast, open the login screen, set
			// result 405 and finish this activity.
			case 53:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(EquipmentSelectAreaActivity.this,
						R.string.please_relogin, Toast.LENGTH_LONG).show();
				startActivity(new Intent(EquipmentSelectAreaActivity.this,
						QPILoginActivity.class));
				setResult(405);
				finish();
				break;
			case 67:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(
							EquipmentSelectAreaActivity.this, -1,
							R.string.begin_authorize, true, false,
							mProgressDialog);
				}
				break;
			case 81:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(
							EquipmentSelectAreaActivity.this, -1,
							R.string.task_sync_remind, true, false,
							mProgressDialog);
				}
				break;
			// In button mode this reloads areas and shows the success dialog. In pull mode the
			// banner slides from one own height above (-1) down to 0 over 500 ms, a hide is posted
			// for 3000 ms later, and areas reload.
			case 52:
				if (!isPullRefresh) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					loadAreas();
					AppUtils.showSyncSuccessDialog(EquipmentSelectAreaActivity.this);
				} else {
					pullToRefreshListView.onPullDownRefreshComplete();
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, -1,
							TranslateAnimation.RELATIVE_TO_SELF, 0);
					anim.setDuration(500);
					mLlTips.setAnimation(anim);
					mLlTips.setVisibility(View.VISIBLE);
					myHandler.sendEmptyMessageDelayed(DISAPEAR_TEXT, 3000);
					loadAreas();
				}
				break;
			// Both modes end their wait indicator before the time error dialog is shown.
			case 75:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				} else {
					pullToRefreshListView.onPullDownRefreshComplete();
				}
				AppUtils.showTimeErrorDialog(EquipmentSelectAreaActivity.this);
				break;
			case 68:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(EquipmentSelectAreaActivity.this,
						R.string.sync_user_password_error, Toast.LENGTH_LONG)
						.show();
				startActivity(new Intent(EquipmentSelectAreaActivity.this,
						QPILoginActivity.class));
				setResult(405);
				finish();
				break;
			case 69:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(EquipmentSelectAreaActivity.this,
						R.string.sync_user_department_not_found,
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(EquipmentSelectAreaActivity.this,
						QPILoginActivity.class));
				setResult(405);
				finish();
				break;
			case 404:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(EquipmentSelectAreaActivity.this,
						R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
				startActivity(new Intent(EquipmentSelectAreaActivity.this,
						QPILoginActivity.class));
				setResult(405);
				finish();
				break;
			case 70:
				if (!isPullRefresh) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(EquipmentSelectAreaActivity.this,
							R.string.server_problem, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(EquipmentSelectAreaActivity.this,
							R.string.server_problem, Toast.LENGTH_LONG).show();
					pullToRefreshListView.onPullDownRefreshComplete();
				}
				break;
			// The toast and AppUtils.handleConnectError run in both modes; a pull refresh has its
			// header reset, a button refresh its progress dialog dismissed.
			case 33:
				Toast.makeText(EquipmentSelectAreaActivity.this,
						R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT)
						.show();
				if (isPullRefresh) {
					pullToRefreshListView.onPullDownRefreshComplete();
				} else if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				AppUtils.handleConnectError(EquipmentSelectAreaActivity.this);
				break;
			// Codes 32, 48, 61, 82, 83, 85, 96 and 57 only change the progress dialog text, and
			// only in button mode.
			case 32:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this, R.string.please_wait_for_a_sec));
				}
				break;
			// Failure in button mode closes both dialogs and shows a toast; in pull mode it only
			// resets the header, with no toast.
			case 31:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
					if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
						mAttachmentDialog.dismiss();
					}
					Toast.makeText(EquipmentSelectAreaActivity.this,
							R.string.syc_failed, Toast.LENGTH_LONG).show();
				} else {
					pullToRefreshListView.onPullDownRefreshComplete();
				}
				break;
			case 48:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.download_data_in_progress));
				}
				break;
			case 61:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.download_mission_attachment));
				}
				break;
			case 82:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.task_down_remind));
				}
				break;
			case 83:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.task_detaile_down_remind));
				}
				break;
			case 85:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.download_equip_remind));
				}
				break;
			case 96:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.download_addr_rule_text));
				}
				break;
			case 38:
				if (!isPullRefresh) {
					// The tip text comes from obj cast to String, or an empty string when obj is
					// null.
					String tips = obj != null ? (String) obj : "";
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.upload_attachment));
					// An upload dialog that is already showing is reused and reset to 0 rather
					// than rebuilt.
					if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
						// 设置消息内容
						mAttachmentMessage.setText(tips);
						// 设置初始值
						mAttachmentProcess.setText("0");
						mAttachmentPercentage.setText("0%");
						// 设置的初始值
						mAttachmentProcessBar.setProgress(0);
					} else {
						View attachmentView = View.inflate(
								EquipmentSelectAreaActivity.this,
								R.layout.processdialog, null);
						mAttachmentMessage = (TextView) attachmentView
								.findViewById(R.id.message);
						mAttachmentProcess = (TextView) attachmentView
								.findViewById(R.id.process);
						mAttachmentPercentage = (TextView) attachmentView
								.findViewById(R.id.percentage);
						mAttachmentProcessBar = (ProgressBar) attachmentView
								.findViewById(R.id.progress_horizontal);
						// 设置消息内容
						mAttachmentMessage.setText(tips);
						// 设置初始值
						mAttachmentProcess.setText("0");
						mAttachmentPercentage.setText("0%");
						// 设置的初始值
						mAttachmentProcessBar.setProgress(0);
						// The exit button dismisses the dialog and sends 39 to mChildHandler when
						// that handler is set.
						mAttachmentDialog = new AlertDialog.Builder(
								EquipmentSelectAreaActivity.this)
								.setView(attachmentView)
								.setTitle(R.string.upload_attachment)
								.setNegativeButton(R.string.exit,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												if (mChildHandler != null) {
													mChildHandler
															.sendEmptyMessage(39);
												}
											}
										}).create();
						// Not cancelable, so back presses and outside taps leave it open; only the
						// exit button closes it.
						mAttachmentDialog.setCancelable(false);
						mAttachmentDialog.show();
					}
				}
				break;
			// message is a progress number as text. For example, "42" sets process to "42",
			// percentage to "42%" and the bar to 42. A non-numeric message makes parseInt throw
			// NumberFormatException. Updates are applied only while the upload dialog is showing.
			case 49:
				if (!isPullRefresh) {
					if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
						mAttachmentProcess.setText("" + message);
						mAttachmentPercentage.setText(message + "%");
						mAttachmentProcessBar.setProgress(Integer
								.parseInt(message));
					}
				}
				break;
			case 98:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(
							EquipmentSelectAreaActivity.this, -1,
							R.string.load_authorized_building, true, false,
							mProgressDialog);
				}
				break;
			case 99:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(
							EquipmentSelectAreaActivity.this, -1,
							R.string.load_authorized_location, true, false,
							mProgressDialog);
				}
				break;
			case 107:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(
							EquipmentSelectAreaActivity.this, -1,
							R.string.download_equip_state_text, true, false,
							mProgressDialog);
				}
				break;
			// Opens the authorization screen in both modes, dismisses the dialog in button mode,
			// then sets result 405 and finishes.
			case 63:
				startActivity(new Intent(EquipmentSelectAreaActivity.this,
						QPIAuthorizeCommonActivity.class));
				if (!isPullRefresh) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				setResult(405);
				finish();
				break;

			// Closes the upload dialog in button mode; the progress dialog stays open.
			case 56:
				if (!isPullRefresh) {
					if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
						mAttachmentDialog.dismiss();
					}
				}
				break;

			case 57:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(
							EquipmentSelectAreaActivity.this,
							R.string.upload_attachment));
				}
				break;

			default:
				break;
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed scans are ignored; only RESULT_OK is handled.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 409:
				Bundle extras = data.getExtras();
				// With RESULT_OK, data is read without a null check. When AppUtils.isEmpty reports
				// the text empty, a toast is shown and nothing opens.
				param = extras.getString("barcoderesult");
				if (AppUtils.isEmpty(param)) {
					Toast.makeText(this, R.string.device_decode_isnull,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(this, EquipmentFormListActivity.class);
					intent.putExtra("param", param);
					startActivity(intent);
				}
				break;
			}

		}
	}

	/**
	 * Message code that myHandler uses to hide the tip banner after a pull-refresh sync.
	 */
	final int DISAPEAR_TEXT = 1;
	private RelativeLayout mLlTips;

	/**
	 * Created on the UI thread with no Looper argument, so it uses the main looper and may change
	 * views directly.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DISAPEAR_TEXT:
				// Reverses the entry animation, moving from 0 to one own height above (-1) in 500
				// ms, and the banner is then set to GONE.
				TranslateAnimation anim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, -1);
				anim.setDuration(500);
				mLlTips.setAnimation(anim);
				mLlTips.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		};
	};
}
