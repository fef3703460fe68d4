/*
 * Turns a feedback order, passed in the "order" extra along with an "operation" extra, into a new
 * local repair order. On create it fills the project and location from the feedback order.
 * LoadDataTask then prefills service, category, department, contact and follower from the local
 * provider. Each selector row launches a picker under its own request code, and onActivityResult
 * writes the picked name into the view and its id into a field. Submit validates the form;
 * SaveOrderTask then writes the order, its records, attachments and a feedback record, starts a
 * background upload and finishes the screen. AttachmentTask fills mAttachments, which saving
 * reads.
 */
package com.talvifen.feedback.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.ui.QPIBuildingSelectionActivity;
import com.talvifen.feedback.model.FeedbackOperation;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.util.FeedbackSyncer;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.maintain.ui.CateOneActivity;
import com.talvifen.maintain.ui.ChooseDepartActivity;
import com.talvifen.maintain.ui.DeviceFilterActivity;
import com.talvifen.maintain.ui.FollowActivity;
import com.talvifen.maintain.ui.ServiceFilterActivity;
import com.talvifen.model.Cate;
import com.talvifen.model.Department;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.UserInfo;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIProjectSelectionActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.LocationNameTask;
import com.talvifen.util.MessageRunnable;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the click handler for its selector rows and submit button, as the callback for
 * resolved building names, and as the listener for messages from the maintenance sync runnable.
 */
public class NewRepairOrderActivity extends BaseFlingActivity implements
		View.OnClickListener, LocationNameTask.OnLocationNameLoadedListener,
		MessageRunnable.MessageListener2 {

	private EditText mEtRecordDetail, mEtDetailLocation, mEtFinder, mEtConPhone,
			mEtTaskDesc;
	private TextView mTvTitle, mTvProject, mTvService, mTvCate, mTvFollow,
			mTvLocation, mTvDepart, mTvDevice;
	private LinearLayout mAttachmentLayout;

	private Button mBtnTextRight;

	private View mProjectNameLayout, mServiceLayout, mFollowLayout, mCateLayout,
			mLoactionLayout, mAttachmentLayoutParent, mDepartLayout,
			mDeviceLayout;

	/**
	 * Ids chosen by pickers or prefilled by LoadDataTask; submit checks them with
	 * AppUtils.isEmpty, so null and "" count as missing. mFollowType later decides taskNature and
	 * whether a reassignment record is written.
	 */
	private String mUserId, mUserName, mUserAccount, mFollowId,
			mRepairOrderId, mProjectId, mServiceId, mFollowType, mCateId,
			mDepartId, mDeviceId;

	/**
	 * Local paths appended by AttachmentTask on a worker thread and read by saveRepairOrder when
	 * choosing the attachment flag and attachment rows.
	 */
	private ArrayList<String> mAttachments;

	/**
	 * One dialog shared by sync, attachment loading and attachment opening; it is passed back into
	 * showProgressDialogById each time so the helper gets the current instance.
	 */
	private ProgressDialog mProgressDialog;

	private LayoutInflater mInflater;

	/**
	 * Source feedback order; saving reads its id, code, current handler and state, so submitting
	 * depends on the "order" extra being present.
	 */
	private FeedbackOrder mFeedbackOrder;

	/**
	 * Supplies the operation id and name for the feedback record and, together with the order
	 * state, the mapped status.
	 */
	private FeedbackOperation mOperation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_order);
		// initViews runs before the extras are read, so its mProjectId check always sees null
		// there and shows the project row.
		initViews();

		Intent intent = getIntent();
		mOperation = (FeedbackOperation) intent
				.getSerializableExtra("operation");
		mFeedbackOrder = (FeedbackOrder) intent
				.getSerializableExtra("order");
		// The feedback order's location fills both the building label, which submit requires, and
		// the editable detail location.
		if (mFeedbackOrder != null) {
			mTvProject.setText(mFeedbackOrder.getProjectName());
			mProjectId = mFeedbackOrder.getProjectId();
			mTvLocation.setText(mFeedbackOrder.getLocation());
			mEtDetailLocation.setText(mFeedbackOrder.getLocation());
		}

		// Runs on the thread pool rather than the serial executor; when it returns, its defaults
		// overwrite the service, category, department and follower fields.
		new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.new_task));
		}
		// User identity comes from shared preferences and is null if it was never stored; mUserId
		// also keys the user lookups in LoadDataTask.
		SharedPreferences pref = QPIApplication.sharedPreferences;
		mUserAccount = pref.getString("userAccount", null);
		mUserId = pref.getString("userId", null);
		mUserName = pref.getString("userName", null);
		// The sync button is styled but hidden; the text button is the visible action.
		final Button btnSync = (Button) findViewById(R.id.btnRight);
		btnSync.setBackgroundResource(R.drawable.btn_sync_bg);
		btnSync.setVisibility(View.GONE);

		// The right text button becomes Submit and is handled in onClick via the mBtnTextRight
		// branch.
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
		mAttachments = new ArrayList<String>();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mFollowLayout = findViewById(R.id.llIsFollow);
		mFollowLayout.setOnClickListener(this);
		mTvFollow = (TextView) findViewById(R.id.tvFollow);

		mCateLayout = findViewById(R.id.cateLayout);
		mCateLayout.setOnClickListener(this);
		mTvCate = (TextView) findViewById(R.id.tvCate);

		mTvProject = (TextView) findViewById(R.id.tvProjectName);
		mTvLocation = (TextView) findViewById(R.id.tvLoaction);
		mEtRecordDetail = (EditText) findViewById(R.id.etRecordDetail);
		mEtRecordDetail.setVisibility(View.GONE);
		mEtDetailLocation = (EditText) findViewById(R.id.etDetailLocation);

		mServiceLayout = findViewById(R.id.serviceLayout);
		mServiceLayout.setOnClickListener(this);
		mTvService = (TextView) findViewById(R.id.tvService);

		mProjectNameLayout = findViewById(R.id.llProjectName);
		mEtFinder = (EditText) findViewById(R.id.etFinder);
		mEtConPhone = (EditText) findViewById(R.id.etConPhone);
		mTvDepart = (TextView) findViewById(R.id.tvDepartment);
		mEtTaskDesc = (EditText) findViewById(R.id.etTaskDesc);

		mDepartLayout = findViewById(R.id.departmentLayout);
		mDepartLayout.setOnClickListener(this);

		if (AppUtils.isEmpty(mProjectId)) {
			mProjectNameLayout.setVisibility(View.VISIBLE);
		} else {
			mProjectNameLayout.setVisibility(View.GONE);
		}

		mDeviceLayout = findViewById(R.id.deviceLayout);
		mTvDevice = (TextView) findViewById(R.id.tvDevice);

		// The building picker row is hidden, so the location label keeps the value copied from the
		// feedback order.
		mLoactionLayout = findViewById(R.id.llLoaction);
		mLoactionLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 返回
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled; a cancelled picker leaves every field as it was.
		if (resultCode == RESULT_OK) {
			// Media results go to AttachmentTask so file locking runs off the UI thread; the other
			// codes match the ones used in onClick.
			if (274 == requestCode
					|| 275 == requestCode
					|| 277 == requestCode) {
				(new AttachmentTask(requestCode, data))
						.execute((Void[]) null);
			} else if (1 == requestCode) {
				UserInfo2 user = (UserInfo2) data
						.getSerializableExtra("user");
				if (user != null) {
					mTvFollow.setText(user.getUserName());
					mFollowId = user.getUserId();
					mFollowType = user.getUserType();
				}
			} else if (2 == requestCode) {
				// Category arrives as a Parcelable, while the other pickers return Serializable
				// extras.
				Cate cate = data.getParcelableExtra("cate");
				if (cate != null) {
					mTvCate.setText(cate.getCateName());
					mCateId = cate.getCateId();
				}
			} else if (3 == requestCode) {
				ServiceItem serviceItem = (ServiceItem) data
						.getSerializableExtra("service");
				if (serviceItem != null) {
					mTvService.setText(serviceItem.getServiceName());
					mServiceId = serviceItem.getServiceId();
				}
			} else if (4 == requestCode) {
				DeviceInfo2 deviceInfo2 = (DeviceInfo2) data
						.getSerializableExtra("device");
				if (deviceInfo2 != null) {
					mTvDevice.setText(deviceInfo2.getDeviceName());
					mDeviceId = deviceInfo2.getDeviceId();
				}
			} else if (5 == requestCode) {
				ProjectInfo projectInfo = (ProjectInfo) data
						.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
				if (projectInfo != null) {
					mTvProject.setText(projectInfo.getProjectName());

					String newProjectId = projectInfo.getProjectId();
					String oldProjectId = mProjectId;

					// A different project clears the follower and building because they belong to
					// the old project. The first pick with mProjectId null also clears them, since
					// a non-null id never equals null. Re-picking project "A" while on "A" keeps
					// both.
					if(newProjectId != null && !newProjectId.equals(oldProjectId)){
						mTvFollow.setText("");
						mFollowId = "";
						mTvLocation.setText("");
						mFollowType = "";
					}

					mProjectId = projectInfo.getProjectId();
				}
			} else if (6 == requestCode) {
				String selectedLocation = data
						.getStringExtra("CURRENT_VALUE_EXTRA");
				data.getStringExtra("CURRENT_NAME_EXTRA");
				int selectedChooseType = data
						.getIntExtra(
								"CURRENT_ADDRESS_TYPE_EXTRA",
								-1);
				(new LocationNameTask(this, selectedChooseType, selectedLocation,
						mTvProject.getText().toString(), this))
						.execute((Void[]) null);
			}else if(7 == requestCode){
				Department depart = (Department) data.getSerializableExtra("depart");
				if(depart != null){
					mTvDepart.setText(depart.getDepartName());
					mDepartId = depart.getDepartId();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mFollowLayout) {
			// The follower list is per project, so it opens only when both the project id and its
			// label are non-empty.
			if (AppUtils.isEmpty(mProjectId)
					|| AppUtils.isEmpty(mTvProject.getText().toString())) {
				Toast.makeText(this, R.string.please_select_a_project,
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, FollowActivity.class);
				intent.putExtra("projectId", mProjectId);
				intent.putExtra("followType", 0);
				startActivityForResult(intent, 1);
			}
		} else if (v == mCateLayout) {
			Intent intent = new Intent(this, CateOneActivity.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 2);
		} else if (v == mServiceLayout) {
			startActivityForResult(new Intent(this,
							ServiceFilterActivity.class), 3);
		} else if (v == mDeviceLayout) {
			Intent intent = new Intent(this, DeviceFilterActivity.class);
			intent.putExtra("mProjectId", mProjectId);
			startActivityForResult(intent, 4);
		} else if (v == mProjectNameLayout) {
			startActivityForResult(new Intent(this,
							QPIProjectSelectionActivity.class), 5);
		} else if (v == mLoactionLayout) {
			if (AppUtils.isEmpty(mProjectId)
					|| AppUtils.isEmpty(mTvProject.getText().toString())) {
				Toast.makeText(this, R.string.please_select_a_project,
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this,
						QPIBuildingSelectionActivity.class);
				intent.putExtra("CURRENT_KEY_EXTRA", "projectId");
				intent.putExtra("CURRENT_VALUE_EXTRA", mProjectId);
				intent.putExtra("CURRENT_NAME_EXTRA",
						mTvProject.getText().toString());
				intent.putExtra("CURRENT_STEP_EXTRA", 2);
				startActivityForResult(intent, 6);
			}
		} else if (v == mDepartLayout) {
			startActivityForResult(new Intent(this, ChooseDepartActivity.class), 7);
		}else if (v == mBtnTextRight) {
			// Disabling the button first blocks a double submit. Each failed check re-enables it,
			// and on success it stays disabled because the screen finishes.
			mBtnTextRight.setEnabled(false);
			// Checks run in order: project, building location, service, category, follower. Only
			// the first missing one is reported. For example, with no service and no category,
			// only the service toast appears.
			if (AppUtils.isEmpty(mProjectId)) {
				Toast.makeText(
						NewRepairOrderActivity.this,
						getString(R.string.item) + getString(R.string.not_null),
						Toast.LENGTH_SHORT).show();
				mBtnTextRight.setEnabled(true);
			} else if (AppUtils.isEmpty(mTvLocation.getText().toString().trim())) {
				Toast.makeText(
						NewRepairOrderActivity.this,
						getString(R.string.repair_location)
								+ getString(R.string.not_null),
						Toast.LENGTH_SHORT).show();
				mBtnTextRight.setEnabled(true);
			} else if (AppUtils.isEmpty(mTvService.getText().toString())) {
				Toast.makeText(
						NewRepairOrderActivity.this,
						getString(R.string.service_cate)
								+ getString(R.string.not_null),
						Toast.LENGTH_SHORT).show();
				mBtnTextRight.setEnabled(true);
			} else if (AppUtils.isEmpty(mTvCate.getText().toString())) {
				Toast.makeText(
						NewRepairOrderActivity.this,
						getString(R.string.cate) + getString(R.string.not_null),
						Toast.LENGTH_SHORT).show();
				mBtnTextRight.setEnabled(true);
			} else if (AppUtils.isEmpty(mFollowId)
					|| AppUtils.isEmpty(mTvFollow.getText().toString())) {
				Toast.makeText(
						NewRepairOrderActivity.this,
						getString(R.string.orders)
								+ getString(R.string.not_null),
						Toast.LENGTH_SHORT).show();
				mBtnTextRight.setEnabled(true);
			} else {
				// Saving runs on the thread pool with an empty sample record; all field values are
				// read from the views inside the task.
				new SaveOrderTask("").executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}
	}

	public void onBtnRightClicked(View v) {
		SharedPreferences pref = QPIApplication.sharedPreferences;
		/* 同步进行中时只提示，不再重复同步 */
		boolean isMaintainFlag = pref.getBoolean(
				"IS_SYNC_MAINTAIN_IN_PROGRESS", false);
		if (isMaintainFlag) {
			Toast.makeText(this, R.string.sync_in_background,
					Toast.LENGTH_SHORT).show();
		} else {
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.syc_in_progress, true, false, mProgressDialog);

			SharedPreferences.Editor editor = pref.edit();
			// commit writes the flag synchronously, so it is stored before the sync thread starts.
			editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
			editor.commit();// 立即提交

			// The sync runs on a plain thread and reports back through onMessage with this
			// activity as listener.
			Runnable runnable = new MaintainOrderSyncTask(this, this);
			(new Thread(runnable)).start();
		}
	}

	/**
	 * Shared click handler for attachment views; the MediaAttachment set as the view tag decides
	 * how the file is opened.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MediaAttachment attach = (MediaAttachment) view.getTag();
			if (attach != null) {
				// Any pathType other than 277 decrypts and opens the local file. A 277 pathType
				// downloads by fileId instead and dismisses the dialog when the download listener
				// fires.
				if (attach.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(
							NewRepairOrderActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false,
							mProgressDialog);
					AppUtils.decryptAndOpenFile((attach.mediaFile).getPath(),
							NewRepairOrderActivity.this, mProgressDialog);
				} else if (attach.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(
							NewRepairOrderActivity.this, -1,
							R.string.download_in_progress, true, false,
							mProgressDialog);
					DownloadListener listener = new DownloadListener() {
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
					};
					DownloadTask task = new DownloadTask(
							NewRepairOrderActivity.this);
					task.setListener(listener);
					task.execute(new String[] { attach.fileId });
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		com.selnedor.util.AppUtils.hideKeyboard(this, NewRepairOrderActivity.this);
	}

	@Override
	public void onMessage(int what, String content, Object tag) {
		// Dispatches on the message code from the sync runnable. Codes 404, 53, 68 and 69 show a
		// toast, log out, set result 405 and finish. Code 63 opens the authorize screen, sets 405
		// and finishes without logging out.
		switch (what) {
		case 31:
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.refresh_fail, Toast.LENGTH_LONG)
					.show();
			break;
		case 404:
			Toast.makeText(this, R.string.sync_user_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			setResult(405);
			finish();
			break;
		case 53:
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG)
					.show();
			logout();
			setResult(405);
			finish();
			break;
		case 71:
			Toast.makeText(this, R.string.qpi_validate_fail,
					Toast.LENGTH_SHORT).show();
			break;
		case 74:
			Toast.makeText(this, R.string.qpi_task_validate_fail,
					Toast.LENGTH_SHORT).show();
			break;
		case 70:
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG)
					.show();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			break;
		// Besides the toast, this code prompts the user to check Wi-Fi.
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server,
					Toast.LENGTH_SHORT).show();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 75:
			AppUtils.showTimeErrorDialog(this);
			break;
		case 68: {
			Toast.makeText(this, R.string.sync_user_password_error,
					Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		}
		case 69: {
			Toast.makeText(this, R.string.sync_user_department_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		}
		// After a successful sync the pending maintenance count is reset to 0, the new-task flag
		// is cleared and the synced flag is set, all in one commit.
		case 52: {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.syc_successfully, Toast.LENGTH_LONG)
					.show();
			SharedPreferences pref = QPIApplication.sharedPreferences;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(AppConstants.MAINTAIN_TASK_NUM, 0);
			editor.putBoolean(AppConstants.NEW_MAINTAN_TASK, false);
			editor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true);
			editor.commit();

			break;
		}
		case 101:
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.submit_location_failed,
					Toast.LENGTH_LONG).show();
			break;
		// Codes 102 and 103 only change the text of the dialog opened by onBtnRightClicked.
		case 102:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_cate_remind));
			break;
		case 103:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_good_remind));
			break;
		default:
			break;
		}

	}

	@Override
	public void onLocationNameLoaded(String currentLocation, String locationName) {
		// Only the resolved display name is kept; the raw location value passed in is not stored.
		mTvLocation.setText(locationName);
	}

	/**
	 * Reads defaults from four provider tables on a worker thread into a Bundle. A table with no
	 * matching row leaves its key out, so applyInitialData skips that field.
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(String... params) {
			return queryInitialData(params);
		}

		@Override
		protected void onPostExecute(Bundle result) {
			applyInitialData(result);
		}

		protected Bundle queryInitialData(String... params) {
			Bundle bundle = new Bundle();
			ServiceItem item = null;
			// Only the first service row is used, in the provider's default order, with no
			// selection.
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.SERVICE_URI,
					null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				item = new ServiceItem();
				String serviceId = cursor.getString(cursor
						.getColumnIndex("serviceId"));
				item.setServiceId(serviceId);
				String serviceName = cursor.getString(cursor
						.getColumnIndex("serviceName"));
				item.setServiceName(serviceName);
				String serviceCode = cursor.getString(cursor
						.getColumnIndex("serviceCode"));
				item.setServiceCode(serviceCode);
				bundle.putSerializable("service", item);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}

			// Selects top-level categories, those whose parent id is the empty string, sorted by
			// name, and keeps the first. With "Electric" and "Plumbing", "Electric" is
			// preselected.
			String where = "qpi_cate.cateParentId = '" + "" + "'";
			cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, where,
					null, "cateName asc ");
			if (cursor != null && cursor.moveToFirst()) {
				Cate cate = new Cate();
				String cateId = cursor.getString(cursor.getColumnIndex("cateId"));
				cate.setCateId(cateId);
				String cateName = cursor.getString(cursor
						.getColumnIndex("cateName"));
				cate.setCateName(cateName);
				String cateParentId = cursor.getString(cursor
						.getColumnIndex("cateParentId"));
				cate.setCateParentId(cateParentId);
				bundle.putParcelable("cate", cate);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			UserInfo userInfo = null;
			where = "userId = '" + mUserId + "'";
			cursor = getContentResolver().query(QPIPhoneProvider.USERS_URI, null,
					where, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				userInfo = new UserInfo();
				userInfo.setProjectId(cursor.getString(cursor
						.getColumnIndex("projectId")));
				userInfo.setProjectName(cursor.getString(cursor
						.getColumnIndex("projectName")));
				userInfo.setDepartId(cursor.getString(cursor
						.getColumnIndex("departId")));
				userInfo.setDepartName(cursor.getString(cursor
						.getColumnIndex("departName")));
				userInfo.setConPhone(cursor.getString(cursor
						.getColumnIndex("conPhone")));
				userInfo.setUserName(cursor.getString(cursor
						.getColumnIndex("userName")));
				userInfo.setUserid(cursor.getString(cursor
						.getColumnIndex("userId")));
				bundle.putSerializable("qpiUser", userInfo);
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}

			where = "projectId" + " = '" + mProjectId + "' " + " AND "
					+ "userId" + " = '"
					+ ((userInfo == null) ? "" : userInfo.getUserid()) + "' ";

			cursor = getContentResolver().query(QPIPhoneProvider.USER_URI, null,
					where, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				UserInfo2 user = new UserInfo2();
				user.setUserId(cursor.getString(cursor
						.getColumnIndex("userId")));
				user.setUserName(cursor.getString(cursor
						.getColumnIndex("userName")));
				user.setUserType(cursor.getString(cursor
						.getColumnIndex("userType")));
				bundle.putSerializable("user", user);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			return bundle;
		}

		/**
		 * Runs on the UI thread. If the user picked a value before the task finished, these
		 * defaults replace it.
		 */
		protected void applyInitialData(Bundle bundle) {
			super.onPostExecute(bundle);

			ServiceItem item = (ServiceItem) bundle.get("service");
			if (item != null) {
				mTvService.setText(item.getServiceName());
				mServiceId = item.getServiceId();
			}

			Cate cate = (Cate) bundle.get("cate");
			if (cate != null) {
				mTvCate.setText(cate.getCateName());
				mCateId = cate.getCateId();
			}

			UserInfo user = (UserInfo) bundle.get("qpiUser");
			if (user != null) {
				mDepartId = user.getDepartId();
				mTvDepart.setText(user.getDepartName());
				mEtConPhone.setText(user.getConPhone());
				mEtFinder.setText(user.getUserName());
			}

			UserInfo2 user2 = (UserInfo2) bundle.get("user");
			if (user2 != null) {
				mFollowId = user2.getUserId();
				mTvFollow.setText(user2.getUserName());
				mFollowType = user2.getUserType();
			}
		}

	}

	/**
	 * Does all the local writes in doInBackground and returns null; onPostExecute only closes the
	 * screen.
	 */
	private class SaveOrderTask extends AsyncTask<Void, Integer, Cursor> {

		String mSampleRecord;

		public SaveOrderTask(String sampleRecord) {
			mSampleRecord = sampleRecord;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return saveRepairOrder(params);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			onOrderSaved(c);
		}

		protected Cursor saveRepairOrder(Void... params) {
			ContentResolver resolver = getContentResolver();
			String submitDate, recordId;
			ContentValues values;

			// recordId names the first repair record and also links the attachment rows through
			// serverTaskDetailId. mRepairOrderId is stored on the activity so the upload thread
			// can read it.
			recordId = AppUtils.generateUuid();
			mRepairOrderId = AppUtils.generateUuid();
			submitDate = AppUtils.formatMillis(System.currentTimeMillis(),
					"yyyy-MM-dd HH:mm:ss");

			// 写入repair_order
			values = new ContentValues();
			values.put("repairOrderId", mRepairOrderId);
			// The order code is a placeholder string until the server assigns one on upload.
			values.put("repairOrderCode",
					getString(R.string.unupload));
			values.put("cateId", mCateId);
			values.put("cateName", mTvCate.getText().toString());
			values.put("categoryId", mServiceId);
			values.put("categoryName", mTvService.getText().toString());
			values.put("isPaid", 0);
			values.put("location", mEtDetailLocation.getText().toString());
			values.put("buildLocation", mTvLocation.getText().toString());
			values.put("receiptState", "0");
			values.put("definitionName", getString(R.string.unassigned));
			values.put("version", "");
			values.put("projectId", mProjectId);
			values.put("projectName", mTvProject.getText().toString());
			values.put("currId", mFollowId);
			values.put("sourId", mUserId);
			values.put("sourName", mUserName);
			values.put("status", 1);
			values.put("submitDate", submitDate);
			values.put("modifyTime", submitDate);
			values.put("taskDesc", mEtTaskDesc.getText().toString());
			values.put("finder", mEtFinder.getText().toString());
			values.put("conPhone", mEtConPhone.getText().toString());
			values.put("departId", mDepartId);
			values.put("departName", mTvDepart.getText().toString());
			values.put("ownerId", mUserId);
			values.put("ownerName", mUserName);
			values.put("deviceId", mDeviceId);
			values.put("currUserId", mUserId);
			// Follow type "1" gives taskNature "0". Any other value, including null or "", gives
			// "1".
			if("1".equals(mFollowType)){
				values.put("taskNature", "0");
			}else{
				values.put("taskNature", "1");
			}
			values.put("checkedFlag", "1");
			// verificationId links the repair order back to the feedback order it came from.
			values.put("verificationId", mFeedbackOrder.getFeedbackOrderId());
			values.put("orderFromType", "3");

			resolver.insert(QPIPhoneProvider.REPAIR_ORDER_URI, values);

			// Writes the new repair order id onto the feedback order row so the two stay linked.
			values = new ContentValues();
			values.put("repairOrderId", mRepairOrderId);
			getContentResolver().update(QPIPhoneProvider.FEEDBACK_ORDER_URI,
					values,
					"feedbackOrderId=?",
					new String[] { mFeedbackOrder.getFeedbackOrderId() });

			// 写入任务处理记录(take order)
			values = new ContentValues();
			values.put("repairRecordId", recordId);
			values.put("repairOrderId", mRepairOrderId);
			values.put("userId", mUserId);
			values.put("userName", mUserName);
			values.put("followId", mFollowId);
			values.put("followName", mTvFollow.getText().toString());
			values.put("receiptState", "0");
			values.put("actionId", "1");
			values.put("actionName", getString(R.string.order));
			values.put("submitDate", submitDate);
			if (mAttachments != null && mAttachments.size() > 0) {
				values.put("attachments", "1");
			} else {
				values.put("attachments", "0");
			}
			values.put("status", 1);
			SharedPreferences pref = QPIApplication.sharedPreferences;
			// sortNum is a running counter in preferences. The default -1 makes the first record
			// 0; a stored 4 gives this record 5 and stores 5.
			int sortNum = pref.getInt("sortNum", -1);
			values.put("sortNum", sortNum + 1);
			values.put("currUserId", mUserId);
			values.put("recordDesc",
					getString(R.string.qi_dan));
			values.put("secondCateId", "");
			values.put("secondCateName", "");
			values.put("thirdCateId", "");
			values.put("thirdCateName", "");
			values.put("cateNumber", "");
			values.put("helpUserIds", "");
			values.put("extendInfo", "");
			resolver.insert(QPIPhoneProvider.REPAIR_RECORD_URI, values);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("sortNum", sortNum + 1);
			editor.commit();

			// 改派处理
			if (!AppUtils.isEmpty(mFollowType) && !"3".equals(mFollowType))
			{
				String sendRecordId = AppUtils.generateUuid();
				ContentValues cv = new ContentValues();
				cv.put("repairRecordId", sendRecordId);
				cv.put("repairOrderId", mRepairOrderId);
				cv.put("userId", mUserId);
				cv.put("userName", mUserName);
				cv.put("followId", mFollowId);
				cv.put("followName", mTvFollow.getText()
						.toString());
				cv.put("receiptState", "1");
				cv.put("actionId", "9");
				cv.put("actionName",
						getString(R.string.send_order_text));

				cv.put("submitDate", submitDate);
				cv.put("attachments", "0");
				cv.put("status", 1);
				int changedSortNum = pref.getInt("sortNum", -1);
				cv.put("sortNum", changedSortNum + 1);
				cv.put("currUserId", mUserId);
				cv.put("recordDesc",
						getString(R.string.send_order_default));
				cv.put("secondCateId", "");
				cv.put("secondCateName", "");
				cv.put("thirdCateId", "");
				cv.put("thirdCateName", "");
				cv.put("cateNumber", "");
				cv.put("helpUserIds", "");
				cv.put("extendInfo", "");
				resolver.insert(QPIPhoneProvider.REPAIR_RECORD_URI, cv);
				SharedPreferences.Editor edit2 = pref.edit();
				edit2.putInt("sortNum", changedSortNum + 1);
				edit2.commit();
				ContentValues v = new ContentValues();
				v.put("receiptState", "1");
				v.put("definitionName", getString(R.string.wait_to_take_order));
				resolver.update(
						QPIPhoneProvider.REPAIR_ORDER_URI,
						v,
						"repairOrderId=? AND currUserId=?",
						new String[] { mRepairOrderId, String.valueOf(mUserId) });
			}

			// 写入附件记录
			if (mAttachments != null && mAttachments.size() > 0) {
				// Each path with a non-zero media type becomes an attachment row tied to recordId
				// with a fresh fileId; paths of type 0 are skipped. Paths containing
				// "self_modified_" get doModified "1".
				int mediaType;
				for (int i = 0; i < mAttachments.size(); i++) {
					String path = mAttachments.get(i);
					mediaType = AppUtils.getMediaType(path);
					if (mediaType != 0) {
						values = new ContentValues();
						values.put("serverTaskDetailId", recordId);
						values.put("attachmentType", "REPAIR_ATTACHMENT");
						values.put("userAccount", mUserAccount);
						values.put("localPath", path);
						values.put("status", "3");
						values.put("type", String.valueOf(mediaType));
						values.put("fileId", AppUtils.generateUuid());
						values.put("size", "0");
						values.put("unloadFlag", "0");
						values.put("doModified", path.contains("self_modified_") ? "1" : "0");
						resolver.insert(
								QPIPhoneProvider.TASK_ATTACHMENTS_URI,
								values);
					}
				}
			}
			// The feedback record and state change are written before the upload thread starts, so
			// the upload finds them locally.
			saveFeedbackRecord();
			// The upload runs on its own thread and outlives this screen, which finishes as soon
			// as the local rows are written. Each step runs only if the one before returned 1:
			// repair order, then its records, then the feedback order's new record (saved above
			// by saveFeedbackRecord, on failure flagged doHasRecordUpload). A non-1 result ends the
			// chain without changing any row.
			new Thread(new Runnable() {

				@Override
				public void run() {
					MaintainSyncTool syncTool = new MaintainSyncTool(
							NewRepairOrderActivity.this);
					try {
						int resultFlag = syncTool.uploadRepairOrders(mRepairOrderId);
						int result = -1;
						if (resultFlag == 1) {
							result = syncTool.uploadRepairRecords(mRepairOrderId);
							if (result == 1) {
								FeedbackSyncer syncer = new FeedbackSyncer(
										NewRepairOrderActivity.this);
								try {
									syncer.uploadFeedbackRecords(mFeedbackOrder.getFeedbackOrderId());
								} catch (Exception e) {
									e.printStackTrace();
									ContentValues v = new ContentValues();
									v.put("doHasRecordUpload", 1);
									getContentResolver().update(
											QPIPhoneProvider.FEEDBACK_ORDER_URI,
											v,
											"feedbackOrderId=?",
											new String[] { mFeedbackOrder.getFeedbackOrderId() });
									Intent intent = new Intent("REFRESH DATA ACTION");
									sendBroadcast(intent);
								}
							}
						}
					} catch (Exception e) {
						// An exception from the repair order or repair record upload flags both
						// the repair order and the feedback order with doHasRecordUpload, then
						// broadcasts a refresh.
						e.printStackTrace();
						ContentValues v = new ContentValues();
						v.put("doHasRecordUpload", 1);
						getContentResolver().update(
								QPIPhoneProvider.REPAIR_ORDER_URI,
								v,
								"repairOrderId=? AND currUserId=?",
								new String[] { mRepairOrderId, String.valueOf(mUserId) });
						v = new ContentValues();
						v.put("doHasRecordUpload", 1);
						getContentResolver().update(
								QPIPhoneProvider.FEEDBACK_ORDER_URI,
								v,
								"feedbackOrderId=?",
								new String[] { mFeedbackOrder.getFeedbackOrderId() });
						Intent intent = new Intent("REFRESH DATA ACTION");
						sendBroadcast(intent);
					}
				}
			}).start();

			// Nothing uses the return value; the null only satisfies the Cursor result type.
			return null;
		}

		/**
		 * Uses its own timestamp and generateUniqueId, not the UUID helper used for repair rows.
		 * The feedback order's current handler becomes the follower of the record. The state
		 * mapped from the operation id and the current order state is written to both the record
		 * and the feedback order row.
		 */
		private void saveFeedbackRecord(){
			String submitDate = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
			String recordId = AppUtils.generateUniqueId();

			ContentValues values = new ContentValues();
			values.put("feedbackOrderCode", mFeedbackOrder.getFeedbackOrderCode());
			values.put("feedbackOrderId", mFeedbackOrder.getFeedbackOrderId());
			values.put("feedbackRecordId", recordId);
			values.put("repairOrderId", mRepairOrderId);
			values.put("followId", mFeedbackOrder.getCurrId());
			values.put("followName", mFeedbackOrder.getCurrName());
			values.put("operationId", mOperation.getOperationId());
			values.put("operationName", mOperation.getOperationName());
			values.put("submitterId", mUserId);
			values.put("submitterName", mUserName);
			values.put("doUpload", 1);
			SharedPreferences prefs = QPIApplication.sharedPreferences;
			// Uses its own counter key with the same pattern: default -1 gives 0, and the
			// incremented value is committed back.
			int sortNum = prefs.getInt("feedbackRecordSortNum", -1);
			values.put("sortNum", sortNum + 1);
			values.put("currUserId", mUserId);
			values.put("state", OrderStatusHelper.mapStatusCode(mOperation.getOperationId(), mFeedbackOrder.getState()));
			values.put("recordDesc", getString(R.string.to_order));
			values.put("attachments", "0");
			values.put("submitDate", submitDate);

			getContentResolver().insert(QPIPhoneProvider.FEEDBACK_RECORD_URI, values);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("feedbackRecordSortNum", sortNum + 1);
			edit.commit();

			values = new ContentValues();
			values.put("state", OrderStatusHelper.mapStatusCode(mOperation.getOperationId(), mFeedbackOrder.getState()));
			getContentResolver().update(QPIPhoneProvider.FEEDBACK_ORDER_URI, values,
					"feedbackOrderId=?", new String[]{mFeedbackOrder.getFeedbackOrderId()});
		}

		/**
		 * Finishes as soon as the local writes return; the upload thread started during saving
		 * keeps running after the screen closes.
		 */
		protected void onOrderSaved(Cursor c) {
			super.onPostExecute(c);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Locks the picked media files on a worker thread, appends their paths to mAttachments, then
	 * adds one clickable view per file to the attachment list.
	 */
	private class AttachmentTask extends AsyncTask<Void, Integer, Void> {

		private int requestCode = -1;

		private Intent data = null;

		private ArrayList<File> mediaFiles = null;

		private LayoutInflater inflater = null;

		public AttachmentTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
			// The inflater is taken at construction, on the UI thread; showAttachments falls back
			// to the system service if it is null.
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown before the file work starts and dismissed first thing in
			// showAttachments.
			mProgressDialog = AppUtils.showProgressDialogById(
					NewRepairOrderActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, false, false,
					mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return attachMediaFiles(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showAttachments(result);
		}

		protected Void attachMediaFiles(Void... params) {
			File file = null;
			mediaFiles = new ArrayList<File>();
			if (data != null) {
				// The switch uses the result intent's "fileType" extra rather than the request
				// code. A missing extra gives 0, which hits the default branch and attaches
				// nothing.
				requestCode = data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
				// For 274, each path in the PHOTOS_KEY list is locked. 275 locks one captured file
				// from the intent, and 277 locks one recorded file.
				case 274:
					ArrayList<String> paths = data
							.getStringArrayListExtra("PHOTOS_KEY");
					if (paths != null && paths.size() > 0) {
						for (String path : paths) {
							file = AppUtils.lockMediaFile(path);
							mediaFiles.add(file);
						}
					}
					break;
				case 275:
					file = AppUtils.lockCapturedMedia(data);
					mediaFiles.add(file);
					break;
				case 277:
					file = AppUtils.lockRecordedMedia(data);
					mediaFiles.add(file);
					break;
				default:
					break;
			}
			// Paths are appended, so attachments from earlier picks stay in the list for saving.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (mAttachments == null) {
					mAttachments = new ArrayList<String>();
				}
				for (File f : mediaFiles) {
					mAttachments.add(f.getPath());
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread. It reveals the attachment container on first use and picks a
		 * layout per file from requestCode, which now holds the fileType value.
		 */
		protected void showAttachments(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (mAttachmentLayoutParent.getVisibility() != View.VISIBLE) {
					mAttachmentLayoutParent.setVisibility(View.VISIBLE);
				}
				View view = null;
				for (File f : mediaFiles) {
					MediaAttachment mediaAttach = new MediaAttachment();
					switch (requestCode) {
						case 274:
							// Photos whose path contains "self_modified_" use the modified-image
							// layout. The same marker sets doModified when saving.
							if (f.getPath().contains("self_modified_")) {
								view = inflater
										.inflate(R.layout.image_attach_modified_button_downloaded,
												null);
							} else {
								view = inflater
										.inflate(R.layout.image_attach_button, null);
							}
							// The attachment type differs from the request code: 274 photo results
							// get type 272.
							mediaAttach.type = 272;
							break;
						case 275:
							view = inflater.inflate(R.layout.video_attach_button, null);
							mediaAttach.type = 273;
							break;
						case 277:
							view = inflater.inflate(R.layout.audio_attach_button, null);
							mediaAttach.type = 274;
							break;
						default:
							break;
					}
					// A view is added only when a layout was chosen and the file exists; the view
					// is then reset so an unmatched code adds nothing.
					if (view != null && f != null) {
						mediaAttach.mediaFile = f;
						view.setTag(mediaAttach);
						view.setClickable(true);
						view.setOnClickListener(listener);
						mAttachmentLayout.addView(view);
						view = null;
					}
				}
			}
			// Clears the per-run references once the views are built.
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}
}
