/*
 * Shows one feedback order's details and follow-up records, and offers the operations the order's
 * state allows. onCreate takes the order id from the intent and binds the views, and every
 * onResume calls loadOrderData. When no records are stored locally, loadOrderData first downloads
 * them into the provider, along with the linked repair order's records when a repair order id is
 * known, and then runs LoadRecordsTask. That task reads the order row and its records off the UI
 * thread, then on the UI thread replaces the activity's order and record list, builds the
 * operation list from the order state, redraws the record rows and shows the operation bar.
 * Operation taps start other screens for a result, and onActivityResult may replace the order or
 * close the screen. onMessage turns numeric sync codes into progress-dialog text, toasts and
 * logout.
 */
package com.talvifen.feedback.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.feedback.model.FeedbackOperation;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.model.FeedbackRecord;
import com.talvifen.feedback.util.FeedbackRecordLayout;
import com.talvifen.feedback.util.FeedbackSyncer;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the click listener for the operation buttons, the start-order row and the call icon, and
 * receives sync callbacks through onMessage.
 */
@SuppressLint("NewApi")
public class FeedbackRecordActivity extends BaseFlingActivity implements
		View.OnClickListener, MessageRunnable.MessageListener2 {

	/**
	 * Null until the first LoadRecordsTask finishes; after that it is set only by
	 * LoadRecordsTask.onPostExecute or onActivityResult, and bindOrderInfo and the click handlers
	 * read it.
	 */
	private FeedbackOrder mOrder;
	/**
	 * The list the record rows are drawn from; LoadRecordsTask copies it when created and refills
	 * it in onPostExecute, so only the UI thread changes it.
	 */
	private List<FeedbackRecord> mRecords;
	/**
	 * Rebuilt from the order state on each load; its order decides placement, since entries 0–2 go
	 * to buttons 1–3 and entry 3 goes to the fourth button or behind "more".
	 */
	private List<FeedbackOperation> mOperations;
	/**
	 * Holds the four operation TextViews in button order, so operation i is shown on
	 * mTvOpers.get(i).
	 */
	private List<TextView> mTvOpers;
	/**
	 * Read from the shared preference "userId", empty when absent; used in the order query and to
	 * decide whether this user may see the operation bar.
	 */
	private String mUserId;
	/**
	 * Created by showMoreOperations and set back to null once a popup entry is picked.
	 */
	private PopupWindow mPopupWindow;

	private LinearLayout mLlOper;
	private LinearLayout mRecordLayout;
	private TextView mTvTitle;
	private TextView mTvName;
	private TextView mTvTelephone;
	private TextView mTvAddress;
	private TextView mTvProcessLimited;
	private TextView mTvProject;
	private TextView mTvOrderNo;
	private TextView mTvAppointmentTime;
	private TextView mTvFeedbackClassify;
	private TextView mTvOper1;
	private TextView mTvOper2;
	private TextView mTvOper3;
	private TextView mTvOper4;
	private LinearLayout mStartOrderLayout;
	private ImageView mIvMakeCall;

	/**
	 * The dialog driven by onMessage; codes 50, 54, 67, 98 and 99 create it through
	 * showProgressDialogById, and the other codes update or dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Taken from the intent extra "orderId"; when it is null LoadRecordsTask queries nothing and
	 * hands back the order and records it captured.
	 */
	private String mOrderId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up views in it; data is
        // loaded in onResume rather than here, so it is reloaded each time the screen comes back.
        setContentView(R.layout.feedback_record);
		mOrderId = getIntent().getStringExtra("orderId");
        initViews();
    }
    
    private void initViews() {
    	mTvTitle = (TextView) findViewById(R.id.tvTitle);
    	if (mTvTitle != null) {
    		mTvTitle.setText(R.string.task_record);
    	}
    	Button btnRight = (Button) findViewById(R.id.btnRight);
    	// INVISIBLE rather than GONE, so the header keeps its spacing while the right button is
    	// hidden.
    	btnRight.setVisibility(View.INVISIBLE);
    	mUserId = QPIApplication.sharedPreferences.getString(
				"userId", "");
    	mRecords = new ArrayList<FeedbackRecord>();
    	mOperations = new ArrayList<FeedbackOperation>();
    	mTvOpers = new ArrayList<TextView>();
    	mLlOper = (LinearLayout) findViewById(R.id.llOpers);
    	mTvOper1 = (TextView) findViewById(R.id.tvOper1);
    	mTvOper2 = (TextView) findViewById(R.id.tvOper2);
    	mTvOper3 = (TextView) findViewById(R.id.tvOper3);
    	mTvOper4 = (TextView) findViewById(R.id.tvOper4);
    	// The order in which these are added fixes the index mapping used by showOperationButtons.
    	mTvOpers.add(mTvOper1);
    	mTvOpers.add(mTvOper2);
    	mTvOpers.add(mTvOper3);
    	mTvOpers.add(mTvOper4);
    	mRecordLayout = (LinearLayout) findViewById(R.id.record_layout);
		mTvName = (TextView) findViewById(R.id.name);
		mTvTelephone = (TextView) findViewById(R.id.telephone);
		mTvProject = (TextView) findViewById(R.id.project);
		mTvAddress = (TextView) findViewById(R.id.address);
		mTvOrderNo = (TextView) findViewById(R.id.order_no);
		mTvFeedbackClassify = (TextView) findViewById(R.id.feedback_classify);
		mTvProcessLimited = (TextView) findViewById(R.id.process_limited);
		mTvAppointmentTime = (TextView) findViewById(R.id.appointment_time);
		mStartOrderLayout = (LinearLayout) findViewById(R.id.startOrderLayout);
		// The start-order row and the call icon both route to onClick, which tells them apart by
		// view identity.
		mStartOrderLayout.setOnClickListener(FeedbackRecordActivity.this);
		mIvMakeCall = (ImageView) findViewById(R.id.makeCall);
		mIvMakeCall.setOnClickListener(FeedbackRecordActivity.this);
    }
    
    /**
     * Needs a non-null mOrder, and its only caller, LoadRecordsTask.onPostExecute, checks for that
     * first.
     */
    private void bindOrderInfo() {
		mTvName.setText(mOrder.getCustomerName());
		mTvTelephone.setText(mOrder.getContactPhone());
		mTvProject.setText(mOrder.getProjectName());
		mTvAddress.setText(mOrder.getLocation());
		mTvOrderNo.setText(mOrder.getFeedbackOrderCode());
		mTvFeedbackClassify.setText(mOrder.getFeedbackClassifyName());
		mTvProcessLimited.setText(mOrder.getProcessLimited());

		String time = "";
		// When AppUtils.isSameYear accepts the appointment date, the year is left out, giving
		// "MM-dd HH:mm" in place of "yyyy-MM-dd HH:mm".
		if (AppUtils.isSameYear(mOrder.getAppointmentDate())) {
			time = AppUtils.convertDateFormat(mOrder.getAppointmentDate(),
					"MM-dd HH:mm");
		} else {
			time = AppUtils.convertDateFormat(mOrder.getAppointmentDate(),
					"yyyy-MM-dd HH:mm");
		}
		mTvAppointmentTime.setText(time);
	}

	private void refreshRecordViews() {
		// Removing the old rows first means repeated loads replace the list instead of adding
		// duplicate rows.
		mRecordLayout.removeAllViews();
		for (int i = 0; i < mRecords.size(); i++) {
			View view = new View(this);
			FeedbackRecord fr = mRecords.get(i);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FeedbackRecordLayout fel = (FeedbackRecordLayout) inflater.inflate(
					R.layout.feedback_record_item, null);
			// Each record is passed to FeedbackRecordLayout through a plain View. The default tag
			// holds the index, and the record sits under the key R.id.record0 + i.
			view.setTag(i);
			view.setTag(R.id.record0 + i, fr); // set data to view
			fel.setContent(view);
			mRecordLayout.addView(fel);
		}
	}

    
    /**
	 * Shows up to four operation buttons; with more than four operations the
	 * fourth button opens the "more" popup instead.
	 */
	private void showOperationButtons() {
		// All four buttons are hidden first, so buttons left over from a longer operation list of
		// an earlier load do not stay visible.
		mTvOper1.setVisibility(View.GONE);
		mTvOper2.setVisibility(View.GONE);
		mTvOper3.setVisibility(View.GONE);
		mTvOper4.setVisibility(View.GONE);

		for (int i = 0; i < mOperations.size(); i++) {
			// With five operations, i = 0..2 fill buttons 1–3; at i = 3 the size is over four, so
			// button 4 becomes "more" and the loop stops. With exactly four operations, button 4
			// shows the fourth operation itself.
			if (i == 3 && mOperations.size() > 4) {
				mTvOper4.setVisibility(View.VISIBLE);
				mTvOper4.setText(getString(R.string.more));
				// The string tag lets onClick tell "more" apart from a real operation with an
				// instanceof check.
				mTvOper4.setTag(getString(R.string.more));
				mTvOper4.setBackgroundResource(R.drawable.content_normal);
				mTvOper4.setOnClickListener(this);
				break;
			}
			mTvOpers.get(i).setVisibility(View.VISIBLE);
			mTvOpers.get(i).setText(mOperations.get(i).getOperationName());
			// The tag carries the operation, and onClick reads it back to pass to the next screen.
			mTvOpers.get(i).setTag(mOperations.get(i));
			mTvOpers.get(i).setOnClickListener(this);
		}
	}
    
    private void loadOrderData() {
		// The operation bar stays hidden until LoadRecordsTask decides whether this user may act
		// on the order.
		mLlOper.setVisibility(View.GONE);
		String selection = "feedback_record.feedbackOrderId = '"+ mOrderId+"'";
		Cursor cursor = null;
		boolean isExitRecord = false;
		String repairOrderId = "";
		cursor = getContentResolver().query(
				QPIPhoneProvider.FEEDBACK_RECORD_URI, null,selection,
				null, null);
		if (cursor != null) {
			// Any stored record row for this order id counts as existing, and the provider is then
			// read without downloading.
			if (cursor.getCount() > 0) {
				isExitRecord = true;
			}
			if (cursor.moveToFirst()) {
				repairOrderId = cursor.getString(
						cursor.getColumnIndex("repairOrderId"));
			}
			cursor.close();
		}

		if (isExitRecord) {
			new LoadRecordsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// With no records stored, the linked repair order's id is read from the order's own row
			cursor = getContentResolver().query(
					QPIPhoneProvider.FEEDBACK_ORDER_URI, new String[] { "repairOrderId" },
					"feedbackOrderId = ?", new String[] { mOrderId }, null);
			// When the order row is missing or has no repair order id, repairOrderId stays "" and
			// only the feedback records are downloaded.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					repairOrderId = cursor.getString(0);
				}
				cursor.close();
			}
			// No local records yet: download them first, then load
			new AsyncTask<String, Void, Void>() {
				// This dialog is local to the download task and is separate from the activity's
				// mProgressDialog that onMessage uses.
				private ProgressDialog mProgressDialog;
				// Becomes true only once applyBatch has returned without one of the caught
				// exceptions.
				private boolean mDownloaded;
				
				protected void onPreExecute() {
					mProgressDialog = AppUtils.showProgressDialogById(
							FeedbackRecordActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false,
							mProgressDialog);
					mProgressDialog.show();
				};
				
				@Override
				protected Void doInBackground(String... params) {
					// params[0] is the repairOrderId passed to executeOnExecutor below.
					String repairOrderCode = params[0];
					FeedbackSyncer tool = new FeedbackSyncer(FeedbackRecordActivity.this,
							null);
					// The set holds only this order's id, so the download covers this one order.
					Set<String> downloadAttaSet = new HashSet<String>();
					downloadAttaSet.add(mOrderId);
					// Both download tools add their provider operations to this one list, which is
					// then applied in a single applyBatch call.
					ArrayList<ContentProviderOperation> operations =
							new ArrayList<ContentProviderOperation>();
					try {
						tool.downloadFeedbackRecords(
								downloadAttaSet, operations);
						if(!AppUtils.isEmpty(repairOrderCode)){
							MaintainSyncTool mMaintainSyncTool = new MaintainSyncTool(FeedbackRecordActivity.this); 
							// The repair order detail is downloaded first, and its return value is
							// passed on as the input for downloading that order's repair records.
							mMaintainSyncTool.downloadRepairRecords(mMaintainSyncTool.downloadRepairOrderDetail(
									repairOrderCode, operations),operations);
						}
						// The authority string passed to applyBatch must match the one the
						// provider is registered under.
						getContentResolver().applyBatch(
								"com.talvifen.provider.qpiprovider.phone", operations);
						mDownloaded = true;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
					return null;
				};
				
				protected void onPostExecute(Void result) {
					mProgressDialog.dismiss();
					// A failed download still goes on to LoadRecordsTask, so whatever is already
					// stored locally is shown after the toast.
					if (!mDownloaded) {
						Toast.makeText(FeedbackRecordActivity.this, R.string.server_problem,
								Toast.LENGTH_LONG).show();
					}
					new LoadRecordsTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				};
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,repairOrderId);
		}
	}
    
    public void onBtnBackClicked(View v) {
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so an order returned by a launched screen is in
		// mOrder when LoadRecordsTask captures it; the task then replaces it whenever the stored
		// order row is found.
		loadOrderData();
	}
	
	@Override 
    protected void onDestroy() {  
        super.onDestroy();  
    }

	@Override
	public void onClick(View v) {
		if (v == mTvOper1 || v == mTvOper2 || v == mTvOper3) {
			// A visible button 1–3 carries an operation tag, set in showOperationButtons.
			FeedbackOperation oper = (FeedbackOperation) v.getTag();
			Intent intent = new Intent(this, MakeOrderActivity.class);
			intent.putExtra("operation", oper);
			intent.putExtra("order", mOrder);
			startActivityForResult(intent, 13);
		} else if (v == mTvOper4) {
			// The fourth button's tag is either a FeedbackOperation (four or fewer operations) or
			// the "more" string (more than four).
			Object obj = v.getTag();
			if (obj instanceof FeedbackOperation) {
				FeedbackOperation operation = (FeedbackOperation) obj;
				Intent intent = new Intent();
				// An operation with id 6 opens NewRepairOrderActivity; every other operation opens
				// MakeOrderActivity.
				if (operation.getOperationId() == 6) {
					intent.setClass(FeedbackRecordActivity.this,
							NewRepairOrderActivity.class);
				} else {
					intent.setClass(FeedbackRecordActivity.this,
							MakeOrderActivity.class);
				}
				intent.putExtra("order", mOrder);
				intent.putExtra("operation", operation);
				startActivityForResult(intent, 12);
			} else {
				// The highlight colour lasts until the popup's dismiss listener resets the text to
				// black.
				mTvOper4.setTextColor(getResources().getColor(
						R.color.btnset_hover));
				showMoreOperations();
			}
		} else if (v == mStartOrderLayout) {
			Intent intent = new Intent(FeedbackRecordActivity.this,
					FeedbackStartOrderActivity.class);
			intent.putExtra("orderId",mOrderId);
			startActivity(intent);
		} else if (v == mIvMakeCall) {
			String tel = mTvTelephone.getText().toString().trim();
			// Dials the number currently shown in the telephone view; ACTION_CALL places the call
			// directly and needs the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL,
		               Uri.parse("tel:" + tel));
			startActivity(intent);
		}
	}

	/**
	 * Shows the operations beyond the third one in a popup above the fourth
	 * button.
	 */
	private void showMoreOperations() {
		final ArrayList<FeedbackOperation> moreOperations = new ArrayList<FeedbackOperation>();
		// With five operations, number is 2 and the popup lists the operations at indices 3 and 4.
		int number = mOperations.size() - 3;
		for (int i = 0; i < number; i++) {
			moreOperations.add(mOperations.get(i + 3));
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout popupLayout = (LinearLayout) inflater.inflate(
				R.layout.btnset, null);
		OperationAdapter adapter = new OperationAdapter(this, moreOperations);
		ListView lvOpers = (ListView) popupLayout.findViewById(R.id.lv_dialog);
		lvOpers.setAdapter(adapter);

		mPopupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is set together with outside-touchable and focusable, so a tap outside the
		// popup dismisses it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup is as wide as the fourth button it opens from.
		mPopupWindow.setWidth(mTvOper4.getWidth());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setContentView(popupLayout);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mTvOper4.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		});
		int[] position = new int[2];
		mTvOper4.getLocationOnScreen(position);

		// For a button at screen x = 600 with height 48, the popup is placed with gravity
		// bottom-right at offsets (-150, 48).
		mPopupWindow.showAtLocation(mTvOper4, Gravity.BOTTOM | Gravity.RIGHT,
				-position[0] / 4, mTvOper4.getHeight());

		lvOpers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The operation comes from the row's tag set in getView, because the adapter's
				// getItem returns only the position.
				FeedbackOperation operation = (FeedbackOperation) view
						.getTag();
				// Only the last popup entry can open NewRepairOrderActivity, with request 12;
				// other entries use MakeOrderActivity with request 11. In state 1 with canOrder 1,
				// the entries are the operations with ids 11 and 6, so the last opens
				// NewRepairOrderActivity.
				if (position == moreOperations.size() - 1) {
					Intent intent = new Intent();
					if (operation.getOperationId() == 6) {
						intent.setClass(FeedbackRecordActivity.this,
								NewRepairOrderActivity.class);
					} else {
						intent.setClass(FeedbackRecordActivity.this,
								MakeOrderActivity.class);
					}
					intent.putExtra("order", mOrder);
					intent.putExtra("operation", operation);
					startActivityForResult(intent, 12);
				} else {
					Intent intent = new Intent(FeedbackRecordActivity.this,
							MakeOrderActivity.class);
					intent.putExtra("order", mOrder);
					intent.putExtra("operation", operation);
					startActivityForResult(intent, 11);
				}
				// Dismissing runs the dismiss listener, which resets the fourth button's colour;
				// the field is then cleared so a later "more" tap builds a new popup.
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
		});
	}

	

	/**
	 * Feeds the "more" popup's list; its mOperations is the subset passed in, not the activity's
	 * full list.
	 */
	public class OperationAdapter extends BaseAdapter {

		private ArrayList<FeedbackOperation> mOperations;
		private Context mContext;

		public OperationAdapter(Context context,
				ArrayList<FeedbackOperation> operations) {
			mOperations = operations;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mOperations == null ? 0 : mOperations.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the operation; callers read the operation from the row
			// view's tag.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// A recycled row is reused as it is, while a new row gets a fixed height equal to
			// bottom_bar_height.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				view = (LinearLayout) inflater.inflate(R.layout.btnset_item, null);
				int height = (int) getResources().getDimension(
						R.dimen.bottom_bar_height);
				view.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, height));
			} else {
				view = convertView;
			}
			TextView textView = (TextView) view.findViewById(R.id.tv_text);
			textView.setText(mOperations.get(position).getOperationName());
			// The tag is reset on every bind, so a recycled row carries the operation for its
			// current position.
			view.setTag(mOperations.get(position));
			return view;
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			// Requests 11, 12 and 13 come from the operation screens; results that are not
			// RESULT_OK are ignored.
			if (requestCode == 11 || requestCode == 12 || requestCode == 13) {
				if (data != null) {
					// A returned intent replaces the order with its "repairOrder" extra; a null
					// intent broadcasts a task-number refresh and closes this screen.
					mOrder = (FeedbackOrder) data
							.getSerializableExtra("repairOrder");
				} else {
					sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
					this.finish();
				}
			}
		}
	}
    
    
	// Progress and result codes reported by the sync
	@Override
	public void onMessage(int what, String msg, Object data) {
		// The codes that create a dialog store the returned dialog in mProgressDialog, which they
		// pass in to showProgressDialogById; the other codes change its message or dismiss it.
		switch (what) {
		case 31:
			mProgressDialog.dismiss();
			break;
		case 32:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.please_wait_for_a_sec));
			break;
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server,
					Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 34:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.upload_repaird_order_in_progress));
			break;
		case 35:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.upload_repaird_record_in_progress));
			break;
		case 36:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.upload_new_qpi_in_progress));
			break;

		case 40:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_repaird_order_in_progress));
			break;
		case 41:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_repaird_record_in_progress));
			break;

		case 43: {
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_attachment));
			break;
		}
		case 48:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_data_in_progress));
			break;
		case 50:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.upgrade_in_progress, true, false, mProgressDialog);
			break;
		// The sync has finished: the maintain-task counters in preferences are reset, listeners
		// are notified, and the screen reloads before showing the success dialog.
		case 52: {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			SharedPreferences.Editor mEditor = QPIApplication.sharedPreferences
					.edit();
			mEditor.putInt(AppConstants.MAINTAIN_TASK_NUM, 0);
			mEditor.putBoolean(AppConstants.NEW_MAINTAN_TASK, false);
			mEditor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true);
			// commit writes the preference changes synchronously, so they are stored before the
			// broadcasts below go out.
			mEditor.commit();

			Intent broadcastIntent = new Intent("new_maintain_task_action");
			sendBroadcast(broadcastIntent);
			
			broadcastIntent = new Intent("new_maintain_task_action");
			sendBroadcast(broadcastIntent);

			broadcastIntent = new Intent(
					"REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(broadcastIntent);
			
			// Reloading makes the screen show the data the sync just stored.
			loadOrderData();
			AppUtils.showSyncSuccessDialog(this);
			break;
		}
		// Login and account failures end this screen with result 405 after logout.
		case 53:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.please_relogin,
					Toast.LENGTH_LONG).show();
			logout();
			this.setResult(405);
			this.finish();
			break;
		case 54:
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackRecordActivity.this, -1,
					R.string.login_in_progress, true, false, mProgressDialog);
			break;
		case 57: {
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.upload_attachment));
			break;
		}
		case 58:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.upload_mission));
			break;
		case 63: {
			// Opens the authorize screen and closes this one with result 405 without calling
			// logout, unlike codes 53, 68, 69 and 404.
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			this.setResult(405);
			this.finish();
			break;
		}
		case 67:
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackRecordActivity.this, -1,
					R.string.begin_authorize, true, false, mProgressDialog);
			break;
		case 68:
			// Codes 68, 69 and 404 follow the same logout-and-405 path as code 53, each with its
			// own message.
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_password_error,
					Toast.LENGTH_LONG).show();
			logout();
			this.setResult(405);
			this.finish();
			break;
		case 69:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_department_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			this.setResult(405);
			this.finish();
			break;
		case 70: {
			// The dialog is dismissed only when one exists and is showing.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG)
					.show();
			break;
		}
		case 71:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT)
					.show();
			break;
		case 74:
			Toast.makeText(this, R.string.qpi_task_validate_fail,
					Toast.LENGTH_SHORT).show();
			break;
		case 75:
			mProgressDialog.dismiss();
			AppUtils.showTimeErrorDialog(this);
			break;
		case 79:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_definition));
			break;
		case 80:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_cate));
			break;
		case 84:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_action));
			break;
		case 95:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_service));
			break;
		case 98:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.load_authorized_building, true, false,
					mProgressDialog);
			break;
		case 99:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.load_authorized_location, true, false,
					mProgressDialog);
			break;
		case 101:
			// Dismissal here goes through AppUtils.dismissDialog instead of calling dismiss
			// directly.
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_location_failed,
					Toast.LENGTH_LONG).show();
			break;
		case 404:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			this.setResult(405);
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs the provider reads off the UI thread and publishes the results in onPostExecute, so the
	 * activity's lists change only on the UI thread.
	 */
	private class LoadRecordsTask extends AsyncTask<Void, Void, Void>{

		// Each task works on its own order and record list, taken from the activity when the
		// task is created and handed back in onPostExecute on the UI thread.
		private FeedbackOrder mOrder = FeedbackRecordActivity.this.mOrder;
		private List<FeedbackRecord> mRecords = new ArrayList<FeedbackRecord>(
				FeedbackRecordActivity.this.mRecords);

		protected Void doInBackground(Void... params) {
			// Rows are limited to the current user; with no order id this is the only condition
			// and no query runs.
			String selection = "currUserId = '" + mUserId + "' ";
			if (mOrderId != null) {
				selection += " AND feedback_order.feedbackOrderId = '"
						+ mOrderId + "'";
				Cursor orderCursor = getContentResolver().query(
						QPIPhoneProvider.FEEDBACK_ORDER_URI, null, selection,
						null, null);
				if (orderCursor != null) {
					// Only the first matching order row is read; when no row matches, mOrder keeps
					// the value captured at construction.
					if (orderCursor.moveToFirst()) {
						mOrder = new FeedbackOrder();
						mOrder.setFeedbackOrderId(orderCursor.getString(orderCursor
								.getColumnIndex("feedbackOrderId")));
						mOrder.setFeedbackOrderCode(orderCursor
								.getString(orderCursor
										.getColumnIndex("feedbackOrderCode")));
						mOrder.setAppointmentDate(orderCursor
								.getString(orderCursor
										.getColumnIndex("appointmentDate")));
						mOrder.setAppointmentMode(orderCursor
								.getString(orderCursor
										.getColumnIndex("appointmentMode")));
						mOrder.setCanOrder(orderCursor
								.getInt(orderCursor
										.getColumnIndex("canOrder")));
						mOrder.setContactPhone(orderCursor
								.getString(orderCursor
										.getColumnIndex("contactPhone")));
						mOrder.setCurrId(orderCursor.getString(orderCursor
								.getColumnIndex("currId")));
						mOrder.setCurrName(orderCursor.getString(orderCursor
								.getColumnIndex("currName")));
						mOrder.setCustomerName(orderCursor
								.getString(orderCursor
										.getColumnIndex("customerName")));
						mOrder.setLocation(orderCursor.getString(orderCursor
								.getColumnIndex("location")));
						mOrder.setOwnerId(orderCursor.getString(orderCursor
								.getColumnIndex("ownerId")));
						mOrder.setOwnerName(orderCursor.getString(orderCursor
								.getColumnIndex("ownerName")));
						mOrder.setProjectId(orderCursor.getString(orderCursor
								.getColumnIndex("projectId")));
						mOrder.setProjectName(orderCursor.getString(orderCursor
								.getColumnIndex("projectName")));
						mOrder.setDoUpload(orderCursor.getInt(orderCursor
								.getColumnIndex("doUpload")));
						mOrder.setEmergencyLevelId(orderCursor
								.getString(orderCursor
										.getColumnIndex("emergencyLevelId")));
						mOrder.setEmergencyLevelName(orderCursor
								.getString(orderCursor
										.getColumnIndex("emergencyLevelName")));
						mOrder.setTaskDesc(orderCursor.getString(orderCursor
								.getColumnIndex("taskDesc")));
						mOrder.setFeedbackClassifyId(orderCursor
								.getString(orderCursor
										.getColumnIndex("feedbackClassifyId")));
						mOrder.setFeedbackClassifyName(orderCursor
								.getString(orderCursor
										.getColumnIndex("feedbackClassifyName")));
						mOrder.setFeedbackType(orderCursor
								.getInt(orderCursor
										.getColumnIndex("feedbackType")));
						mOrder.setLocation(orderCursor.getString(orderCursor
								.getColumnIndex("location")));
						mOrder.setProcessLimited(orderCursor
								.getString(orderCursor
										.getColumnIndex("processLimited")));
						mOrder.setState(orderCursor.getInt(orderCursor
								.getColumnIndex("state")));
						mOrder.setTaskType(orderCursor.getInt(orderCursor
								.getColumnIndex("taskType")));
						
						
						mOrder.setSubmitterId(orderCursor.getString(orderCursor
								.getColumnIndex("submitterId")));
						mOrder.setSubmitterName(orderCursor.getString(orderCursor
								.getColumnIndex("submitterName")));
						mOrder.setSubmitDate(orderCursor.getString(orderCursor
								.getColumnIndex("submitDate")));
					}
				}
				if (orderCursor != null && !orderCursor.isClosed()) {
					orderCursor.close();
					orderCursor = null;
				}

				if (mOrder != null) {
					// Records are matched here by the order's feedbackOrderCode, whereas
					// loadOrderData checks for them by feedbackOrderId.
					String selections = "feedback_record.feedbackOrderCode = '"
							+ mOrder.getFeedbackOrderCode() + "'";
					Cursor cursor = getContentResolver().query(
							QPIPhoneProvider.FEEDBACK_RECORD_URI, null,
							selections, null, null);
					if (cursor != null) {
						// The copied list is emptied so the result holds exactly the rows from
						// this query.
						mRecords.removeAll(mRecords);
						// On an empty cursor isAfterLast is true after moveToFirst, so the loop
						// adds nothing and the list stays empty.
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							FeedbackRecord record = new FeedbackRecord();
							record.setFeedbackRecordId(cursor.getString(cursor
									.getColumnIndex("feedbackRecordId")));
							record.setFeedbackOrderCode(cursor.getString(cursor
									.getColumnIndex("feedbackOrderCode")));
							record.setFollowId(cursor.getString(cursor
									.getColumnIndex("followId")));
							record.setFollowName(cursor.getString(cursor
									.getColumnIndex("followName")));
							record.setSubmitDate(cursor.getString(cursor
									.getColumnIndex("submitDate")));
							record.setSortNum(cursor.getInt(cursor
									.getColumnIndex("sortNum")));
							record.setOperationId(cursor.getString(cursor
									.getColumnIndex("operationId")));
							record.setOperationName(cursor.getString(cursor
									.getColumnIndex("operationName")));
							record.setRecordDesc(cursor.getString(cursor
									.getColumnIndex("recordDesc")));
							record.setState(cursor.getInt(cursor
									.getColumnIndex("state")));
							
							record.setRepairOrderId(cursor.getString(cursor
									.getColumnIndex("repairOrderId")));
							mRecords.add(record);
							cursor.moveToNext();
						}
					}

					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
						cursor = null;
					}
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, which makes it the one place where the task's order and
			// records replace the activity's.
			FeedbackRecordActivity.this.mOrder = mOrder;
			FeedbackRecordActivity.this.mRecords.clear();
			FeedbackRecordActivity.this.mRecords.addAll(mRecords);
			if (mOrder != null) {
				bindOrderInfo();
				mOperations.removeAll(mOperations);
				int state = mOrder.getState();
				// State 1 gives operations 1, 2, 5 and 11, plus 6 when canOrder is 1; state 2
				// gives 1, 3 and 11; state 3 gives 8, 4 and 11. Any other state gives none, and
				// the bar stays hidden.
				if (state == 1) {
					FeedbackOperation operation = new FeedbackOperation();
					operation.setOperationId(1);
					operation.setOperationName(OrderStatusHelper
							.getActionText(1, FeedbackRecordActivity.this));
					mOperations.add(operation);
					FeedbackOperation operation2 = new FeedbackOperation();
					operation2.setOperationId(2);
					operation2.setOperationName(OrderStatusHelper
							.getActionText(2, FeedbackRecordActivity.this));
					mOperations.add(operation2);
					FeedbackOperation operation3 = new FeedbackOperation();
					operation3.setOperationId(5);
					operation3.setOperationName(OrderStatusHelper
							.getActionText(5, FeedbackRecordActivity.this));
					mOperations.add(operation3);
					FeedbackOperation operation4 = new FeedbackOperation();
					operation4.setOperationId(11);
					operation4.setOperationName(OrderStatusHelper
							.getActionText(11, FeedbackRecordActivity.this));
					mOperations.add(operation4);
					if (mOrder.getCanOrder() == 1) {
						FeedbackOperation operation5 = new FeedbackOperation();
						operation5.setOperationId(6);
						operation5.setOperationName(OrderStatusHelper
								.getActionText(6, FeedbackRecordActivity.this));
						mOperations.add(operation5);
					}
				} else if (state == 2) {
					FeedbackOperation operation3 = new FeedbackOperation();
					operation3.setOperationId(1);
					operation3.setOperationName(OrderStatusHelper
							.getActionText(1, FeedbackRecordActivity.this));
					mOperations.add(operation3);
					FeedbackOperation operation = new FeedbackOperation();
					operation.setOperationId(3);
					operation.setOperationName(OrderStatusHelper
							.getActionText(3, FeedbackRecordActivity.this));
					mOperations.add(operation);
					FeedbackOperation operation2 = new FeedbackOperation();
					operation2.setOperationId(11);
					operation2.setOperationName(OrderStatusHelper
							.getActionText(11, FeedbackRecordActivity.this));
					mOperations.add(operation2);
				} else if (state == 3) {
					FeedbackOperation operation = new FeedbackOperation();
					operation.setOperationId(8);
					operation.setOperationName(OrderStatusHelper
							.getActionText(8, FeedbackRecordActivity.this));
					mOperations.add(operation);
					FeedbackOperation operation2 = new FeedbackOperation();
					operation2.setOperationId(4);
					operation2.setOperationName(OrderStatusHelper
							.getActionText(4, FeedbackRecordActivity.this));
					mOperations.add(operation2);
					FeedbackOperation operation3 = new FeedbackOperation();
					operation3.setOperationId(11);
					operation3.setOperationName(OrderStatusHelper
							.getActionText(11, FeedbackRecordActivity.this));
					mOperations.add(operation3);
				}
				refreshRecordViews();
				if (mOperations.size() > 0) {
					// The bar is shown only when the stored user id is non-empty and equals the
					// order's currId. For example, an empty user id hides it even when operations
					// exist.
					boolean isAllocateType = !AppUtils.isEmpty(mUserId)
							&& mUserId.equals(mOrder.getCurrId());
					if (isAllocateType) {
						mLlOper.setVisibility(View.VISIBLE);
						showOperationButtons();
					} else {
						mLlOper.setVisibility(View.GONE);
					}
				} else {
					mLlOper.setVisibility(View.GONE);
				}
			}
		};
		
	}
}
