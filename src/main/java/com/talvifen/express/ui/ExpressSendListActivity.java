/*
 * Shows a paged list of express orders waiting to be sent or waiting to be collected, choosing the
 * mode from the launching intent's action and keeping the selected project in SharedPreferences
 * under a key for each mode. LoadListTask fetches one page from the server, keeps only orders with
 * the status that fits the mode, and either replaces or appends to mDatas, which DeliveryAdapter
 * renders. Pull-down reloads page one, and reaching the bottom or pulling up requests the next
 * page. In send mode a row's action button confirms and then runs UpdateStatusTask. In collection
 * mode it first opens SignActivity, then SaveSignTask, UploadSignTask and UpdateStatusTask run in
 * sequence. These steps share mDelivery, mSignPath, actionId and the single mProgressDialog field.
 */
package com.talvifen.express.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.express.ui.dialog.AlertDialogHelper;
import com.talvifen.express.ui.dialog.DeliveryListAdapter;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.OperationResult;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.sign.SignActivity;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.talvifen.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity itself listens for clicks only so that the title area can open the project chooser.
 */
public class ExpressSendListActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Each request code selects one branch in onActivityResult.
	 */
	private static final int REQUEST_PROJECT_CODE = 100;
	private static final int REQUEST_EDIT_CODE = 200;
	private static final int REQUEST_CANCEL_CODE = 300;
	private static final int REQUEST_SIGN = 400;
	private EditText etSearch;
	private TextView tvScan, tvCancel;
	private PullToRefreshListView mContentListView;
	private ListView mListView;
	private TitleBar mTitleBar;
	private LinearLayout title_layout;
	private ProgressDialog mProgressDialog;
	/**
	 * loadMoreDatas records whether the last load came from the scroll handler, and it picks the
	 * toast text for an empty page; havaMoreDatas stops scroll paging after an empty page until
	 * pull-down resets it; firstComeIn is cleared by whichever of LoadListTask and the scroll
	 * handler reaches it first.
	 */
	private boolean loadMoreDatas, havaMoreDatas = true, firstComeIn = true;
	/**
	 * flag becomes "1" or "2" in initViews and is passed to the project chooser; it stays null for
	 * any other action.
	 */
	private String loginId, projectId = "", flag;
	/**
	 * Paging values are kept as strings because they are concatenated straight into the query, so
	 * each page step parses pageNum with Integer.valueOf and writes it back, for example "1"
	 * becomes "2".
	 */
	private String pageNum = "1", perSize = "20";
	private String searchField = "";
	private ArrayList<ExpressDelivery> mDatas;
	private DeliveryAdapter mAdapter;
	private String mFlag;// "SEND_EXPRESS":待寄件,"COLLECTION_EXPRESS":待取件
	private Context mContext;
	private Intent intent;
	/**
	 * The row whose action button was pressed last; the confirm dialog and UploadSignTask read it
	 * later, so it must be set before either runs.
	 */
	private ExpressDelivery mDelivery;
	/**
	 * Set when the confirm dialog is accepted; UploadSignTask reuses it when it chains into the
	 * status update.
	 */
	private String actionId;
	private String mSpName;
	private ProjectInfo mProject;
	private SharedPreferences sp;
	/**
	 * Signature image path returned by SignActivity and read by SaveSignTask.
	 */
	private String mSignPath;
	// 是否有客户签字
	private boolean mIsCustomerSign = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_send_list);
		initData();
		initViews();
	}

	/**
	 * Must run before initViews, which reads sp and mSpName.
	 */
	private void initData() {
		mContext = this;
		intent = getIntent();
		mFlag = intent.getAction();
		mDatas = new ArrayList<ExpressDelivery>();
		sp = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		loginId = sp.getString("userId", "");
		// isSendMode is false for any action other than SEND_EXPRESS, so a missing action falls
		// back to the collection preference key.
		if (isSendMode()) {
			mSpName = "EXPRESS_SEND_LIST_PROJECT";
		} else {
			mSpName = "EXPRESS_COLLECTION_LIST_PROJECT";
		}
	}

	private void initViews() {
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		ImageView iv = (ImageView) findViewById(R.id.titleImage);
		iv.setVisibility(View.VISIBLE);
		if (mTitleBar != null) {
			mTitleBar.setTitle(R.string.select_a_project);
		}
		title_layout = (LinearLayout) findViewById(R.id.title_layout);
		title_layout.setOnClickListener(this);

		Button btnRight1 = (Button) findViewById(R.id.btnRight1);
		btnRight1.setVisibility(View.VISIBLE);
		btnRight1.setPadding(2, 2, 10, 2);
		btnRight1.setBackgroundResource(R.drawable.btn_new_delivery);

		// With no saved project, getString returns "" and new JSONObject("") throws JSONException;
		// the catch leaves projectId as "" and keeps the select-a-project title.
		try {
			String project = sp.getString(mSpName, "");
			JSONObject jsonObject = new JSONObject(project);
			projectId = jsonObject.getString("projectId");
			String projectName = jsonObject.getString("projectName");
			// 存储项目信息
			mProject = new ProjectInfo();
			mProject.setProjectId(projectId);
			mProject.setProjectName(projectName);
			mTitleBar.setTitle(projectName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ("SEND_EXPRESS".equals(mFlag)) {
			flag = "1";
		} else if ("COLLECTION_EXPRESS".equals(mFlag)) {
			flag = "2";
		}

		mContentListView = (PullToRefreshListView) findViewById(R.id.contentListView);
		mListView = mContentListView.getRefreshableView();
		LayoutInflater inflater = getLayoutInflater();
		// The search header is added before setAdapter and is not selectable; it counts toward the
		// ListView's item count that the scroll handler compares against.
		View view = inflater.inflate(R.layout.qpi_list_search_head, null);
		etSearch = (EditText) view.findViewById(R.id.etSearch);
		etSearch.setHint("请搜索手机号码或快递单号");
		tvScan = (TextView) view.findViewById(R.id.tvScan);
		tvScan.setVisibility(View.GONE);
		tvCancel = (TextView) view.findViewById(R.id.tvCancel);
		tvCancel.setText(R.string.search);
		mListView.addHeaderView(view, null, false);

		mAdapter = new DeliveryAdapter(mDatas);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(R.color.transparent));
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops and the last visible position is the final index, the user
				// has reached the bottom of the list.
				int dataLastPosition = view.getLastVisiblePosition();
				int dataCount = view.getCount();
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					if (dataLastPosition == dataCount - 1) {
						loadMoreDatas = true;
						int perSizeInt = Integer.valueOf(perSize);
						// mDatas holds the filtered rows gathered so far. If it holds fewer than
						// perSize (20), for example 12, there is less than one full page, so no
						// further page is requested.
						if (mDatas.size() < perSizeInt) {
							havaMoreDatas = false;
							if (firstComeIn) {
								Toast.makeText(ExpressSendListActivity.this,
										"没有更多数据", Toast.LENGTH_SHORT).show();
								firstComeIn = false;
							}

						} else if (havaMoreDatas) {
							// Otherwise the next page is requested: pageNum goes from "1" to "2",
							// and onPostExecute appends because pageNum is no longer "1".
							mContentListView.startLoading();
							int pageNumInt = Integer.valueOf(pageNum);
							pageNum = String.valueOf(pageNumInt + 1);
							loadData();
						}
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

		mContentListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> arg0) {
						// Pull-down resets paging, the empty-page latch and the search text, and
						// empties the list before page one is fetched again.
						loadMoreDatas = false;
						havaMoreDatas = true;
						pageNum = String.valueOf(1);
						searchField = "";
						etSearch.setText("");
						mDatas.clear();
						mAdapter.notifyDataSetChanged();
						loadData();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> arg0) {
						// Pull-up moves to the next page without checking havaMoreDatas.
						int pageNumInt = Integer.valueOf(pageNum);
						pageNum = String.valueOf(pageNumInt + 1);
						loadData();
					}
				});
	}

	private void loadData() {
		// Each call starts a new task; pageNum, searchField, projectId and mFlag are read when the
		// background work runs, not when it is queued.
		new LoadListTask().execute();
	}

	/**
	 * 搜索点击事件
	 */
	public void onSearchCancelClicked(View view) {
		// Searching restarts at page one; the current rows stay visible until onPostExecute clears
		// them for page "1".
		searchField = etSearch.getText().toString().trim();
		pageNum = "1";
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also performs the first load after onCreate. onActivityResult runs before onResume,
		// so a result branch that calls loadData is followed by this reload as well.
		pageNum = "1";
		loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled child screens fall through here and leave the list unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PROJECT_CODE) {
				// The chooser returns a ProjectInfo. It is saved as JSON with the same keys that
				// initViews reads, so the choice survives for this mode.
				ProjectInfo result = (ProjectInfo) data
						.getSerializableExtra("project");
				mTitleBar.setTitle(result.getProjectName());
				projectId = result.getProjectId();
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("projectId", projectId);
					jsonObject.put("projectName", result.getProjectName());
					sp.edit().putString(mSpName, jsonObject.toString())
							.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pageNum = "1";
				searchField = "";
				loadData();
			} else if (requestCode == REQUEST_EDIT_CODE) {
				ExpressDelivery delivery = (ExpressDelivery) data
						.getSerializableExtra("EXPRESS_ORDER");
				// This depends on ExpressDelivery equality to match the edited copy to the list
				// entry. The copy is reinserted at the same index, so an item at index 3 stays at
				// index 3.
				if (mDatas.contains(delivery)) {
					int index = mDatas.indexOf(delivery);
					mDatas.remove(delivery);
					mDatas.add(index, delivery);
					mAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == REQUEST_CANCEL_CODE) {
				ExpressDelivery delivery = (ExpressDelivery) data
						.getSerializableExtra("EXPRESS_ORDER");
				// A cancelled order is dropped locally without a reload from this branch.
				if (mDatas.contains(delivery)) {
					mDatas.remove(delivery);
					mAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == REQUEST_SIGN) {
				// 获取签名路径
				this.mSignPath = data.getStringExtra("path");
				// A null path means no signature came back, so no confirmation is offered.
				if (mSignPath != null) {
					mIsCustomerSign = true;
					showConfirmDialog();
				}
			}
		}
	}

	/**
	 * On confirm, actionId becomes "1" for send and "2" for collection. Send mode updates the
	 * status at once, while collection mode first stores and uploads the signature, whose chain
	 * ends in the same status update.
	 */
	private void showConfirmDialog() {
		AlertDialogHelper.showMessageDialog(
				ExpressSendListActivity.this,
				new AlertDialogHelper.ConfirmListener() {

					@Override
					public void onPositiveButtonClick() {
						if (isSendMode()) {
							actionId = "1";
						} else {
							actionId = "2";
						}
						if (isSendMode()) {
							new UpdateStatusTask(mFlag, mDelivery
									.getDeliveryId(), actionId, loginId, "", "")
									.execute();
						} else {
							// 保存数据
							new SaveSignTask().execute();
						}
					}
				}, R.string.confoirm_operation);
	}

	/**
	 * Opens the entry screen for a new send or collection. The new order appears through the
	 * reload in onResume when the user returns.
	 */
	public void onBtnRightClicked(View view) {
		Intent intent = new Intent(this, NewExpressCollectionActivity.class);
		if (isSendMode()) {
			intent.setAction("SEND");
		} else {
			intent.setAction("COLLECTION");
		}
		intent.putExtra("COME_FROM_LIST", true);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// title_layout is the only view registered with this listener.
		if (v == title_layout) {
			Intent intent = new Intent(this, ExpressChooseProjectActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, REQUEST_PROJECT_CODE);
		}
	}

	private class LoadListTask extends
			AsyncTask<Void, Void, ArrayList<ExpressDelivery>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking progress dialog appears only for the first load; later loads rely on
			// the pull-to-refresh indicator.
			if (firstComeIn) {
				mProgressDialog = AppUtils.showProgressDialogById(
						ExpressSendListActivity.this,
						R.string.please_wait_for_a_sec,
						R.string.please_wait_for_a_sec, true, true,
						mProgressDialog);
				firstComeIn = false;
			}
		}

		@Override
		protected ArrayList<ExpressDelivery> doInBackground(Void... params) {
			ArrayList<ExpressDelivery> resutList = null;
			try {
				// url stays null for an unknown action, so the isEmpty check skips the request and
				// the task returns null.
				String url = null;
				if ("SEND_EXPRESS".equals(mFlag)) {// 待寄件
					url = "http://203.0.113.10:5902/qpi/"
							+ "rest/expressManageInfo/getUnpostExpressOrderListByLoginId?"
							+ "loginId" + "=" + loginId + "&" + "projectId"
							+ "=" + projectId + "&" + "pageNum" + "=" + pageNum
							+ "&" + "perSize" + "=" + perSize + "&"
							+ "searchField" + "=" + URLEncoder.encode(searchField, "UTF-8");
				} else if ("COLLECTION_EXPRESS".equals(mFlag)) {// 待取件
					url = "http://203.0.113.10:5902/qpi/"
							+ "rest/expressManageInfo/getUntakeExpressOrderListByLoginId?"
							+ "loginId" + "=" + loginId + "&" + "projectId"
							+ "=" + projectId + "&" + "pageNum" + "=" + pageNum
							+ "&" + "perSize" + "=" + perSize + "&"
							+ "searchField" + "=" + URLEncoder.encode(searchField, "UTF-8");
				}
				if (!AppUtils.isEmpty(url)) {
					XmlParseTool xmlParseTool = new XmlParseTool();
					InputStream inputStream = XmlParseTool.openUrlStream(url,
							false);
					// The finally block closes the stream even when parsing throws.
					try {
						resutList = xmlParseTool.parseExpressList(inputStream);
					} finally {
						if (inputStream != null) inputStream.close();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return resutList;
		}

		@Override
		protected void onPostExecute(ArrayList<ExpressDelivery> result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Both indicators are completed whichever gesture started the load.
			mContentListView.onPullDownRefreshComplete();
			mContentListView.onPullUpRefreshComplete();
			if (result != null && result.size() > 0) {
				if (result.get(0) != null) {
					// A non-null delivery name on the first item is taken as the sign of a usable
					// list; otherwise the rows stay as they are.
					if (result.get(0).getDeliveryName() != null) {
						// Page one replaces the rows, and later pages append to them.
						if ("1".equals(pageNum)) {
							if (mDatas.size() > 0) {
								mDatas.clear();
							}
						}
						// The server page is filtered here: send mode keeps status 0 and
						// collection mode keeps status 1. For example, a page of 20 with 5
						// status-1 orders adds 15 rows in send mode.
						for (ExpressDelivery delivery : result) {
							if ("SEND_EXPRESS".equals(mFlag)) {// 待寄件
								if (delivery.getDeliveryStatus() == 0) {
									mDatas.add(delivery);
								}
							} else if ("COLLECTION_EXPRESS".equals(mFlag)) {// 待取件
								if (delivery.getDeliveryStatus() == 1) {
									mDatas.add(delivery);
								}
							}
						}
						if (mDatas.size() == 0) {
							Toast.makeText(ExpressSendListActivity.this,
									"没有请求到数据", Toast.LENGTH_SHORT).show();
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			} else {
				// An empty or failed page one clears the list. The toast then appears once, until
				// pull-down sets havaMoreDatas again; its text depends on whether the load came
				// from scrolling.
				if ("1".equals(pageNum)) {
					mDatas.clear();
					mAdapter.notifyDataSetChanged();
				}
				if (havaMoreDatas) {
					String tip = loadMoreDatas ? "没有更多数据" : "没有请求到数据";
					Toast.makeText(ExpressSendListActivity.this, tip,
							Toast.LENGTH_SHORT).show();
					havaMoreDatas = false;
				}
			}
		}
	}

	/**
	 * Rows are read from the activity's mDatas by position, the same list the activity mutates
	 * before each notifyDataSetChanged.
	 */
	private class DeliveryAdapter extends DeliveryListAdapter {
		public DeliveryAdapter(ArrayList<ExpressDelivery> datas) {
			super(datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are looked up only when a row is first inflated, and the holder is stored in
			// the tag for recycled rows.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(ExpressSendListActivity.this,
						R.layout.delivery_item, null);

				holder.ll_delivery_item = (LinearLayout) convertView
						.findViewById(R.id.ll_delivery_item);
				holder.tv_delivery_status = (TextView) convertView
						.findViewById(R.id.tv_delivery_status);
				holder.tv_delivery_time = (TextView) convertView
						.findViewById(R.id.tv_delivery_time);
				holder.tv_houseHoldName = (TextView) convertView
						.findViewById(R.id.tv_houseHoldName);
				holder.tv_houseHoldPhoneNum = (TextView) convertView
						.findViewById(R.id.tv_houseHoldPhoneNum);
				holder.tv_deliveryType = (TextView) convertView
						.findViewById(R.id.tv_deliveryType);
				holder.tv_deliveryNo = (TextView) convertView
						.findViewById(R.id.tv_deliveryNo);
				holder.tv_house_address = (TextView) convertView
						.findViewById(R.id.tv_house_address);
				holder.btn_collectOrSend = (Button) convertView
						.findViewById(R.id.btn_collectOrSend);
				holder.btn_cancel = (Button) convertView
						.findViewById(R.id.btn_cancel);
				holder.btn_opearte = (Button) convertView
						.findViewById(R.id.btn_opearte);
				holder.btn_opearte.setVisibility(View.GONE);
				holder.btn_phone_call = (Button) convertView
						.findViewById(R.id.btn_phone_call);
				holder.ll_pending_task_item = (LinearLayout) convertView
						.findViewById(R.id.ll_pending_task_item);
				holder.ll_pending_task_item
						.setBackgroundResource(R.color.white);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// ListView's header wrapper already offsets positions for the search header, so
			// position indexes mDatas directly.
			final ExpressDelivery delivery = ExpressSendListActivity.this.mDatas
					.get(position);
			if (delivery != null) {
				holder.tv_delivery_time.setText(delivery.getOrderTime());
				holder.tv_houseHoldName.setText(delivery.getHouseHoldName());
				holder.tv_houseHoldPhoneNum.setText(delivery
						.getHouseHoldPhoneNum());
				holder.tv_deliveryType.setText(delivery.getDeliveryName());
				holder.tv_deliveryNo.setText(delivery.getDeliveryNo());
				// Rows with an empty owner address show placeholder text instead.
				if (!AppUtils.isEmpty(delivery.getOwerAddr())) {
					holder.tv_house_address.setText(delivery.getOwerAddr());
				} else {
					holder.tv_house_address.setText("暂无地址");
				}

				// Status 0 shows the send action and hides the dial button; status 1 shows the
				// finish action and a dial button.
				switch (delivery.getDeliveryStatus()) {
				case 0:// 待寄件
					holder.tv_delivery_status.setText("待寄件");
					holder.btn_collectOrSend.setVisibility(View.VISIBLE);
					holder.btn_cancel.setVisibility(View.VISIBLE);
					holder.btn_phone_call.setVisibility(View.GONE);
					holder.btn_collectOrSend.setText(AppUtils.getResString(
							getApplicationContext(), R.string.send_delivery));
					break;
				case 1:// 待取件
					holder.tv_delivery_status.setText("待取件");
					holder.btn_collectOrSend.setVisibility(View.VISIBLE);
					holder.btn_collectOrSend.setText(R.string.finish);
					holder.btn_cancel.setVisibility(View.VISIBLE);
					holder.btn_collectOrSend.setText(AppUtils.getResString(
							getApplicationContext(), R.string.finish));
					holder.btn_phone_call.setVisibility(View.VISIBLE);
					holder.btn_phone_call
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// The number is read when the button is clicked, from the
									// delivery captured for this binding.
									String phoneNumber = delivery
											.getHouseHoldPhoneNum();
									if (AppUtils.isEmpty(phoneNumber)) {
										Toast.makeText(
												ExpressSendListActivity.this,
												"号码为空", Toast.LENGTH_SHORT)
												.show();
									} else {
										// ACTION_DIAL only opens the dialer with the number filled
										// in; it does not place the call.
										Intent intent = new Intent(
												Intent.ACTION_DIAL, Uri
														.parse("tel:"
																+ phoneNumber));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								}
							});
					break;
				default:
					break;
				}

				// Listeners are reattached on every bind so that a recycled row acts on its
				// current delivery, not a previous one.
				holder.btn_collectOrSend.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The selection is stored for the async steps that follow. Collection mode
						// waits for the REQUEST_SIGN result before it confirms.
						mDelivery = delivery;
						if (isSendMode()) {
							showConfirmDialog();
						} else {
							startActivityForResult(new Intent(mContext, SignActivity.class), REQUEST_SIGN);
						}
					}
				});

				holder.btn_opearte.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ExpressSendListActivity.this,
								ExpressEditActivity.class);
						intent.putExtra("delivery", delivery);
						startActivityForResult(intent, REQUEST_EDIT_CODE);
					}
				});

				holder.btn_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ExpressSendListActivity.this,
								ExpressCancelActivity.class);
						// The cancel screen gets the mode as its action. Its RESULT_OK removes the
						// order in onActivityResult.
						intent.setAction(mFlag);
						intent.putExtra("delivery", delivery);
						startActivityForResult(intent, REQUEST_CANCEL_CODE);
					}
				});
			}
			return convertView;
		}

		/**
		 * Holds the looked-up child views of one inflated row.
		 */
		class ViewHolder {
			public LinearLayout ll_delivery_item;
			public LinearLayout ll_pending_task_item;
			public TextView tv_delivery_status;
			public TextView tv_delivery_time;
			public TextView tv_houseHoldName;
			public TextView tv_house_address;
			public TextView tv_houseHoldPhoneNum;
			public TextView tv_deliveryType;
			public TextView tv_deliveryNo;
			public Button btn_collectOrSend;
			public Button btn_opearte;
			public Button btn_cancel;
			public Button btn_phone_call;
		}
	}

	/**
	 * True only for SEND_EXPRESS; any other or missing action counts as collection mode.
	 */
	public boolean isSendMode() {
		boolean isSendMode = false;
		if ("SEND_EXPRESS".equals(mFlag)) {// 待寄件
			isSendMode = true;
		} else if ("COLLECTION_EXPRESS".equals(mFlag)) {// 待取件
			isSendMode = false;
		}
		return isSendMode;
	}

	/**
	 * Posts one status change as a form. Its own mFlag, actionId and loginId fields shadow the
	 * activity's, so the values given at construction are used.
	 */
	public class UpdateStatusTask extends
			AsyncTask<Void, Void, OperationResult> {
		private String mFlag, expressId, actionId, loginId, cancelReasonId,
				remark;
		private boolean isSucceed;

		public UpdateStatusTask(String flag, String expressId, String actionId,
				String loginId, String cancelReasonId, String remark) {
			super();
			this.mFlag = flag;
			this.expressId = expressId;
			this.actionId = actionId;
			this.loginId = loginId;
			this.cancelReasonId = cancelReasonId;
			this.remark = remark;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					ExpressSendListActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, true, mProgressDialog);
		}

		@Override
		protected OperationResult doInBackground(Void... params) {
			OperationResult operationResult = null;
			try {
				String url = null;
				if ("SEND_EXPRESS".equals(mFlag)) {// 待寄件
					url = "http://203.0.113.10:5902/qpi/"
							+ "rest/expressManageInfo/updateUnpostExpressOrderStatusOfExpressId";
				} else if ("COLLECTION_EXPRESS".equals(mFlag)) {// 待取件
					url = "http://203.0.113.10:5902/qpi/"
							+ "rest/expressManageInfo/updateUntakeExpressOrderStatusOfExpressId";
				}
				// Both callers in this activity pass empty strings for cancelReasonId and remark.
				Map<String, String> param = new HashMap<String, String>();
				param.put("expressId", expressId);
				param.put("actionId", actionId);
				param.put("loginId", loginId);
				param.put("cancelReasonId", cancelReasonId);
				param.put("remark", remark);
				XmlParseTool xmlParseTool = new XmlParseTool();
				// The form response is parsed into an OperationResult. Any exception leaves it
				// null.
				operationResult = xmlParseTool
						.parseListResult(xmlParseTool.postFormTimed(url, param,
								-1));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return operationResult;
		}

		@Override
		protected void onPostExecute(OperationResult result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				String tip = null;
				// result 0 gives a mode-specific success message, and 1 shows the server's errMsg.
				// Dismissing the dialog reloads the list so that the handled order drops out.
				if (result.result == 0) {
					isSucceed = true;
					if (isSendMode()) {
						tip = "寄件成功";
					} else {
						tip = "取件成功";
					}
				} else if (result.result == 1) {
					tip = result.errMsg;
				}

				AlertDialogHelper
						.showTextDialog(ExpressSendListActivity.this,
								new AlertDialogHelper.ConfirmListener() {

									@Override
									public void onPositiveButtonClick() {
										loadData();
									}
								}, tip);
			} else {
				// A null result means the request or parsing failed.
				Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Registers an uploaded signature file with the server and links it through recordId to the
	 * selected delivery.
	 */
	private class UploadSignTask extends AsyncTask<Void, Void, OperationResult> {

		// 保存的签名文件id
		private String fileId, fileCreatedTime;

		public UploadSignTask(String fileId, String fileCreatedTime) {
			super();
			this.fileId = fileId;
			this.fileCreatedTime = fileCreatedTime;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					ExpressSendListActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected OperationResult doInBackground(Void... params) {

			OperationResult operationResult = null;
			try {
				String url = "http://203.0.113.10:5902/qpi/"
						+ "rest/expressManageInfo/uploadExpressFiles";
				Map<String, String> param = new HashMap<String, String>();
				// 签名文件主键
				param.put("fileId", fileId);
				param.put("fileType", "1");
				// 文件记录主键
				param.put("recordId", mDelivery.getDeliveryId());
				param.put("fileStatu", "0");
				param.put("createTime", fileCreatedTime);
				param.put("doModified", "0");
				XmlParseTool xmlParseTool = new XmlParseTool();
				operationResult = xmlParseTool
						.parseListResult(xmlParseTool.postFormTimed(url, param,
								-1));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return operationResult;
		}

		@Override
		protected void onPostExecute(OperationResult result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				// For this endpoint, result 1 is treated as success and leads into the status
				// update with the actionId set by the confirm dialog. Result 0 or null shows an
				// upload-failed toast.
				if (result.result == 1) {// 成功
					new UpdateStatusTask(mFlag, mDelivery.getDeliveryId(),
							actionId, loginId, "", "").execute();
				} else if (result.result == 0) {
					Toast.makeText(mContext, "签名文件信息上传失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "签名文件信息上传失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 保存签字文件
	 * 
	 */
	private class SaveSignTask extends AsyncTask<Void, Void, Boolean> {

		// 保存的签名文件id
		private String fileId, fileCreatedTime;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					ExpressSendListActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a signature path, nothing is stored and false is returned, which shows the
			// failure toast.
			boolean result = false;
			// 保存签名文件
			if (mSignPath != null) {
				// A local attachment row is inserted with unloadFlag "0" before the upload, so a
				// record exists even if the upload fails. It is keyed by the new fileId.
				String taskDetailId = AppUtils.generateUniqueId();
				fileId = AppUtils.generateUuid();
				ContentValues valuesA = new ContentValues();
				valuesA.put("serverTaskDetailId", taskDetailId);
				valuesA.put("attachmentType",
						"ATTACHMENT_EXPRESS_ORDER");
				valuesA.put("userAccount",
						QPIApplication.getPreference("userAccount",
								null));
				valuesA.put("localPath", mSignPath);
				valuesA.put("status",
						"3");
				valuesA.put("type", 1);
				valuesA.put("fileId", fileId);
				valuesA.put("size", "0");
				// 标明文件未上传完成
				valuesA.put("unloadFlag",
						"0");
				getContentResolver().insert(
						QPIPhoneProvider.TASK_ATTACHMENTS_URI, valuesA);
				// The signature is uploaded under the name fileId plus ".jpg". The bundle receives
				// values from the uploader that are read below.
				FileUploader fileUploader = new FileUploader(mContext, null);
				Bundle bundle = new Bundle();
				result = fileUploader.uploadFile(fileId, mSignPath, fileId
						+ ".jpg", bundle, true);
				String fileStatus = bundle.getString("UNLOCK RESULT");
				// fileCreatedTime is kept in a field so that onPostExecute can pass it to
				// UploadSignTask.
				fileCreatedTime = bundle.getString("fileCreatedTime");
				ContentValues valuesB = new ContentValues();
				valuesB.put("fileStatus", fileStatus);
				// unloadFlag becomes "1" only when the upload reported success.
				if (result) {
					valuesB.put("unloadFlag",
							"1");
				} else {
					valuesB.put("unloadFlag",
							"0");
				}
				// The selection matches the single row inserted above through its generated
				// fileId.
				mContext.getContentResolver().update(
						QPIPhoneProvider.TASK_ATTACHMENTS_URI, valuesB,
						"fileId" + "='" + fileId + "'", null);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// The server record step runs only after a successful upload; this method runs on the
			// UI thread, so starting the next task here is allowed.
			if (result) {
				new UploadSignTask(fileId, fileCreatedTime).execute();
			} else {
				Toast.makeText(mContext, "签名文件上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
