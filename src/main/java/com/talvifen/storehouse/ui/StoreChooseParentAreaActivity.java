/*
 * Shows the current user's project areas from the local provider in a pull-to-refresh list, lets
 * the user pick one to open its sub-areas, and drives a two-stage sync. A pull or the sync button
 * starts MaintainOrderSyncTask on a new thread, with this activity as the listener. Progress and
 * outcome arrive as numeric codes in onMessage, where one code queues a StoreHouseSyncTask on the
 * HTTP pool and another reloads the list. The IS_PULLREFRESH_STORE_HOUSE preference is written
 * before each sync starts. It tells onMessage whether to report through the progress dialog or
 * through the pull-to-refresh header. An OK result from the sub-area screen is passed back and
 * closes this screen too.
 */
package com.talvifen.storehouse.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.storehouse.sync.StoreHouseSyncTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable.MessageListener2;

import java.util.ArrayList;

public class StoreChooseParentAreaActivity extends BaseFlingActivity implements OnItemClickListener, MessageListener2 {

	/**
	 * Inner list of the pull-to-refresh widget; it is assigned in onCreate after initViews, so it
	 * is still null while initViews runs.
	 */
	private ListView listView;
	private BaseAdapter adapter;
	private PullToRefreshListView pullToRefreshListView;
	private TextView tvTitle;
	private static final int PARENT_REQUEST = 1;
	/**
	 * Backing rows for the adapter; created in initViews before the first load and rebuilt in
	 * place by fillAreas, so the adapter keeps reading the same reference.
	 */
	private ArrayList<ProjectInfo> list;
	private Handler mChildHandler = null;
	/**
	 * Dialog for button-started syncs; only the showProgressDialogById cases in onMessage create
	 * or replace it, and later cases change its message or dismiss it.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Application-wide preferences; they carry the in-progress flag read before a sync starts and
	 * the pull/button mode flag read in onMessage.
	 */
	SharedPreferences spf = QPIApplication.sharedPreferences;

	/**
	 * Banner that slides in after a successful pull refresh and is slid out again by myHandler.
	 */
	private RelativeLayout mLlTips;
	final int DISAPEAR_TEXT = 1;
	/**
	 * Created with the activity, so it runs on the main thread; it receives DISAPEAR_TEXT 3000 ms
	 * after the banner appears and hides the banner.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISAPEAR_TEXT:
				// Y moves from 0 to -1 of the view's own height, so the banner slides up out of
				// sight over 500 ms; this is the reverse of the slide-in used for code 111 in pull
				// mode.
				TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				animation.setDuration(500);
				mLlTips.setAnimation(animation);
				mLlTips.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Binds each entry of the activity's list to a text_and_image row that shows its area name;
	 * because it reads list directly, notifyDataSetChanged after a refill is enough.
	 */
	private class ParentAreaAdapter extends BaseAdapter {

		private Context context;

		public ParentAreaAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row data; onItemClick looks the entry up in
			// list by position instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ParentAreaViewHolder holder = null;
			// Child views are inflated and cached in a holder only for a new row; recycled rows
			// reuse the holder stored in the view's tag.
			if (convertView == null) {
				holder = new ParentAreaViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (ParentAreaViewHolder) convertView.getTag();
			}
			ProjectInfo paInfo = list.get(position);
			holder.name.setText(paInfo.getProjectArea());
			// The text color is applied on every bind, for both new and recycled rows.
			holder.name.setTextColor(getResources().getColor(R.color.black));
			return convertView;
		}
	}

	class ParentAreaViewHolder {
		private TextView name;
		private ImageView image;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews looks up views, so it must follow setContentView; it also assigns
		// pullToRefreshListView and adapter, so it must precede the lines below.
		setContentView(R.layout.storehouse_index_layout);
		initViews();
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull path: if the in-progress flag is set, a toast is shown and the pull closes
				// at once; otherwise pull mode is recorded and the maintain sync starts.
				if (spf.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS",
						false)) {
					Toast.makeText(StoreChooseParentAreaActivity.this,
							R.string.sync_in_background, Toast.LENGTH_SHORT)
							.show();
					pullToRefreshListView.onPullDownRefreshComplete();
				} else {
					Editor edit = spf.edit();
					edit.putBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE,
							true);
					// The flag is committed before the thread starts, so the first onMessage call
					// already reads pull mode.
					edit.commit();
					MaintainOrderSyncTask maintainTask = new MaintainOrderSyncTask(
							StoreChooseParentAreaActivity.this,
							StoreChooseParentAreaActivity.this);
					new Thread(maintainTask).start();
				}

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
		listView = pullToRefreshListView.getRefreshableView();
		// The area load started in initViews delivers its result on the main thread only after
		// onCreate returns, so the adapter is attached by then.
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.color.darker_gray));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Finds the views, prepares the adapter and list, then starts the first area load; list must
	 * exist before loadParentAreas because fillAreas adds to it.
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The title is set only when the layout has a tvTitle view.
		if (tvTitle != null)
			tvTitle.setText(R.string.choose_area_title);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
		btnRight.setVisibility(View.VISIBLE);
		adapter = new ParentAreaAdapter(this);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
		list = new ArrayList<ProjectInfo>();
		mLlTips = (RelativeLayout) findViewById(R.id.task_tips);
		loadParentAreas();
	}
	
	/**
	 * 同步按钮监听事件。有网络但不是wifi时弹出提示框，确认后才进行同步；其他情况直接同步。
	 * 
	 * @param view
	 */
	public void onBtnRightClicked(View view) {
		// Nothing happens unless AppUtils.isDoubleClick returns true for this view.
		if (AppUtils.isDoubleClick(view)) {
			boolean isWifi = AppUtils.isWifiReady(this);
			if (com.selnedor.util.AppUtils.isNetworkConnected(this)) {
				if (!isWifi) {
					AlertDialog.Builder alBuilder = new AlertDialog.Builder(this);
					alBuilder.setTitle(R.string.syn_without_wifi);
					alBuilder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startSync();
						}
					});
					alBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = alBuilder.create();
					alertDialog.show();
				} else {
					startSync();
				}
			} else {
				startSync();
			}
		}
	}
	
	/**
	 * Button path: it makes the same in-progress check as a pull but records button mode; no
	 * dialog opens here, because onMessage creates one when code 54, 67 or 81 arrives.
	 */
	private void startSync() {
		if (spf.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
			Toast.makeText(this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
		} else {
			Editor edit = spf.edit();
			edit.putBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE, false);
			edit.commit();
			MaintainOrderSyncTask maintainTask = new MaintainOrderSyncTask(this, this);
			new Thread(maintainTask).start();
		}
	}

	/**
	 * Each call starts a new query task; it runs from initViews and again after code 111.
	 */
	private void loadParentAreas() {
		new ParentAreaLoadTask().execute();
	}

	private class ParentAreaLoadTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryAreas(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillAreas(result);
		}

		protected Cursor queryAreas(Void... params) {
			// The bound argument is the stored userId preference, so only that user's project rows
			// are read.
			String selection = "userId" + " = " + "?" + " ";
			String[] selectionArgs = { String.valueOf(QPIApplication.getPreference("userId", "")) };
			String[] columns = { "projectArea", "projectAreaId" };
			// No sort order is passed, so rows arrive in the provider's own order.
			return getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI, columns, selection, selectionArgs, null);
		}

		/**
		 * Runs on the main thread through onPostExecute. A null cursor leaves the list and view
		 * untouched; otherwise the list is cleared and rebuilt in cursor order, so three rows give
		 * three entries. An empty cursor gives an empty list, because moveToFirst fails and
		 * isAfterLast is then already true.
		 */
		protected void fillAreas(Cursor result) {
			super.onPostExecute(result);
			if (result != null) {
				if (list != null && list.size() > 0) {
					list.clear();
				}
				result.moveToFirst();
				while (!result.isAfterLast()) {
					ProjectInfo paInfo = new ProjectInfo();
					paInfo.setProjectArea(result.getString(result
							.getColumnIndex("projectArea")));
					paInfo.setAreaId(result.getString(result
							.getColumnIndex("projectAreaId")));
					list.add(paInfo);
					result.moveToNext();
				}
				// Closed after copying, because the list holds plain ProjectInfo objects that no
				// longer need the cursor.
				result.close();
				adapter.notifyDataSetChanged();
			}
		}
	}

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

	/**
	 * Opens the sub-area screen with the tapped area's id and name as extras; its result comes
	 * back to onActivityResult under PARENT_REQUEST.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProjectInfo paInfo = list.get(position);
		Intent intent = new Intent(this, StoreChooseSunAreaActivity.class);
		intent.putExtra("areaId", paInfo.getAreaId());
		intent.putExtra("areaName", paInfo.getProjectArea());
		startActivityForResult(intent, PARENT_REQUEST);
	}

	/**
	 * Receives progress codes from MaintainOrderSyncTask and StoreHouseSyncTask and ignores them
	 * once the activity is finishing. Most cases branch on the mode: button mode updates, replaces
	 * or dismisses the progress dialog. Pull mode leaves the dialog alone and, for the codes that
	 * end a sync, closes the pull header.
	 */
	@Override
	public void onMessage(int what, String msg, Object obj) {
		// Read on every call, so it reflects whichever path, pull or button, last started a sync.
		boolean isPullRefresh = spf.getBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE, false);
		int resId;
		if (!isFinishing()) {
			switch (what) {
			// In button mode the retry goes straight to StoreHouseSyncTask, not back through
			// MaintainOrderSyncTask; in pull mode only the header closes.
			case 31:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.syc_failed).setMessage(R.string.syc_failed)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									StoreHouseSyncTask storeHouseSyncTask = new StoreHouseSyncTask(
											StoreChooseParentAreaActivity.this, StoreChooseParentAreaActivity.this);
									ThreadPools.HTTP_THREAD_POOL.execute(storeHouseSyncTask);
								}
							}).setNegativeButton(R.string.cancel, null).show();
				} else {
					pullToRefreshListView.onPullDownRefreshComplete();
				}
				break;
			case 32:
				if (!isPullRefresh) {
					resId = R.string.please_wait_for_a_sec;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			case 33:
				// Runs in both modes and leaves the dialog and pull header as they are.
				Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
				AppUtils.checkWifiOrPrompt(this);
				break;
			case 40:
				if (!isPullRefresh) {
					resId = R.string.download_repaird_order_in_progress;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			case 48:
				if (!isPullRefresh) {
					resId = R.string.download_data_in_progress;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			// Starts the second stage: in either mode a StoreHouseSyncTask with this listener is
			// queued on the HTTP pool; button mode first dismisses the dialog if it is showing.
			case 52:
				if (isPullRefresh) {
					StoreHouseSyncTask storeHouseSyncTask = new StoreHouseSyncTask(this, this);
					ThreadPools.HTTP_THREAD_POOL.execute(storeHouseSyncTask);
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					StoreHouseSyncTask storeHouseSyncTask = new StoreHouseSyncTask(this, this);
					ThreadPools.HTTP_THREAD_POOL.execute(storeHouseSyncTask);
				}
				break;
			// Codes 53, 68, 69 and 404 end the same way: a toast, the login screen opens, the
			// result is set to 405 and this screen finishes.
			case 53:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
				Intent i_to_login = new Intent(this, QPILoginActivity.class);
				startActivity(i_to_login);
				setResult(405);
				finish();
				break;
			// Codes 54, 67 and 81 create or replace the dialog through showProgressDialogById,
			// passing the old one in; the message-only cases then update that instance.
			case 54:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false, mProgressDialog);
				}
				break;
			case 57:
				if (!isPullRefresh) {
					resId = R.string.upload_attachment;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			case 61:
				if (!isPullRefresh) {
					resId = R.string.download_mission_attachment;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			// Opens the authorize screen, then ends this one with result 405, like the login
			// cases.
			case 63:
				Intent toAuthorizeCommonActivity = new Intent(this, QPIAuthorizeCommonActivity.class);
				startActivity(toAuthorizeCommonActivity);
				if (!isPullRefresh) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				setResult(405);
				finish();
				break;
			case 67:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false, mProgressDialog);
				}
				break;
			case 68:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
				Intent i_to_login_1 = new Intent(this, QPILoginActivity.class);
				startActivity(i_to_login_1);
				setResult(405);
				finish();
				break;
			case 69:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
				Intent intent1 = new Intent(this, QPILoginActivity.class);
				startActivity(intent1);
				setResult(405);
				finish();
				break;
			case 70:
				if (isPullRefresh) {
					Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
					pullToRefreshListView.onPullDownRefreshComplete();
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
				}
				break;
			// Closes either the dialog or the header, depending on the mode, then shows the shared
			// time-error dialog.
			case 75:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				} else {
					pullToRefreshListView.onPullDownRefreshComplete();
				}
				AppUtils.showTimeErrorDialog(this);
				break;
			case 81:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false, mProgressDialog);
				}
				break;
			case 102:
				if (!isPullRefresh) {
					resId = R.string.download_cate_remind;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			case 103:
				if (!isPullRefresh) {
					resId = R.string.download_good_remind;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			case 104:
				if (!isPullRefresh) {
					resId = R.string.download_project_goods_text;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			case 105:
				if (!isPullRefresh) {
					resId = R.string.download_good_detail_remind;
					mProgressDialog.setMessage(AppUtils.getResString(this, resId));
				}
				break;
			// Ends a sync with a reload. In pull mode the header closes, the tips banner slides
			// down from one height above over 500 ms, and it is scheduled to leave after 3000 ms.
			// In button mode the dialog closes and a success dialog is shown.
			case 111:
				if (isPullRefresh) {
					pullToRefreshListView.onPullDownRefreshComplete();
					TranslateAnimation animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(500);
					mLlTips.setAnimation(animation);
					mLlTips.setVisibility(View.VISIBLE);
					// myHandler handles the delayed DISAPEAR_TEXT message and runs the reverse
					// slide.
					myHandler.sendEmptyMessageDelayed(DISAPEAR_TEXT, 3000);
					loadParentAreas();
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					loadParentAreas();
					AppUtils.showSyncSuccessDialog(this);
				}
				break;
			case 122:
				if (!isPullRefresh) {
					int retryResId = R.string.download_storehouse_remind;
					mProgressDialog.setMessage(AppUtils.getResString(this, retryResId));
				}
				break;
			case 404:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
				Intent i_to_login_2 = new Intent(this, QPILoginActivity.class);
				startActivity(i_to_login_2);
				setResult(405);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * When the sub-area screen returns RESULT_OK under PARENT_REQUEST, this screen also returns
	 * RESULT_OK and closes, so a completed choice unwinds the chain; any other result leaves it
	 * open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode && PARENT_REQUEST == requestCode) {
			setResult(RESULT_OK);
			finish();
		}
	}

}
