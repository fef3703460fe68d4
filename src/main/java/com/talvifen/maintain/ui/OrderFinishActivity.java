/*
 * Drives the screen where a worker completes a repair order. The worker picks service categories,
 * stock materials, store repair materials and helper staff with percentage shares, and adds
 * photos, a signature and a satisfaction rating; labour, material and total prices are recomputed
 * from the chosen counts as these change. State lives in activity fields shared by the list
 * adapters, the AsyncTask callbacks and onActivityResult, and price changes set mServicePrice to
 * labour plus material, with mTotalPrice following it unless an actual price was typed. Paid
 * orders pass through a bill-confirm step first, which may sync repair-material stock with the
 * server and switches the screen to a read-only view. Submitting runs SubmitTask, which saves a
 * repair record and its attachment rows through the content provider, updates the local order,
 * uploads order data and returns the updated order as the activity result.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.Cate;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.SatisfactionItem;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.WorkflowDefinition;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.sign.SignActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.XmlParseTool;
import com.talvifen.attachment.AttachmentUploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fields are shared by init, the adapter listeners, onActivityResult and the task callbacks, which
 * all run on the main thread; the doInBackground bodies, syncRepairMaterialStock and
 * saveRepairRecord read the same fields from a worker thread.
 */
public class OrderFinishActivity extends BaseFlingActivity implements View.OnClickListener {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult;
	 * RESULT_REPAIR_MATERIAL is also used as a request code, for the store-material picker.
	 */
	private static final int REQUEST_CATE = 1;
	private static final int REQUEST_STAFF = 2;
	private static final int REQUEST_MATERIAL = 3;
	private static final int REQUEST_SIGN = 4;
	private static final int REQUEST_SATISFY = 5;
	private static final int RESULT_REPAIR_MATERIAL = 6;
	/**
	 * Rate handed to AppUtils.isLessThanRate in validateSubmit together with the planned and the
	 * actual minutes; the result becomes mIsTimeout, which then requires at least one attachment
	 * before submit.
	 */
	private static final float TIME_OUT_PERCENT = 0.5f;
	private View mServiceAddView, mMaterialAddView, mStaffAddView, mRepairMaterialAddView;
	private TextView mTotalPriceText, mServicePriceText, mLabourPriceText, mMaterialPriceText, mCateMaterialPriceText,
			mServiceMinuteText, mStaffSelfText, mTvSatisfaction, mServiceMinuteActualText, mServicePriceActualText,
			mMaterialPriceActualText, tvQpiSampleRecord, mTvFaultCode;
	private TextView percentDefault;
	private EditText mServiceMinuteActualEdit, mServicePriceActualEdit, mMaterialPriceActualEdit, etQpiSampleRecord,
			mEtGuidance, mEtSummary;
	private View mServicePriceView, mMaterialPriceView, mLabourAndCateMaterialPriveView, mServicePriceActualView, mMaterialPriceActualView,
	         mBillView, mConfirmClickView, mAttachView, mFaultCodeLayout;
	private ListView mCateListView, mMaterialListView, mStaffListView, mRepairMaterialListView;
	private Button mConfirmView;
	private Context mContext;
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	private MediaAttachment btnAddAttachmentHolder;
	private LinearLayout mCustomerSignatureLayout;
	/**
	 * Amounts are held as formatted decimal strings and combined with the AppUtils decimal
	 * helpers; refreshTotalPrice compares mTotalPrice with the exact text "0.00", so these fields
	 * must keep the two-decimal form.
	 */
	private String mServiceMinute = "0.0";
	private String mServicePrice = "0.00";
	private String mMaterialPrice = "0.00";
	private String mTotalPrice = "0.00";
	private String mLabourPrice = "0.00";
	/**
	 * JsonHelpUserInfo starts as the order's helpUserInfo, with null turned into empty text, and
	 * is replaced by the rebuilt helper JSON on submit; saveRepairRecord writes it back only if it
	 * now differs from the order's value.
	 */
	private String mUserId, mUserName, JsonHelpUserInfo;
	/**
	 * Category levels of the primary selected service, set by matchFirstCate just before the
	 * record is saved and copied into the order row and the returned RepairOrder.
	 */
	private String mFirstCateId, mFirstCateName, mSecondCateId, mSecondCateName, mThirdCateId, mThirdCateName;
	private String mRepairOrderId;
	private ScrollView mScrollView;
	/**
	 * mSignUnLockPath is the file returned by SignActivity; mSignPath is the locked copy written
	 * from it, and only mSignPath is stored as a signature attachment.
	 */
	private String mSignPath, mSignUnLockPath, mSatisfactionId;
	/**
	 * Paths of locked media files added by AttachmentTask. It stays null until the first
	 * attachment arrives, and finish() treats null as nothing entered when deciding whether to
	 * leave without asking.
	 */
	private ArrayList<String> attachments;
	private boolean isDeleteFile = false;
	/**
	 * True while the bill-confirmed, read-only view is shown: adapters hide their number steppers,
	 * finish() returns to editing instead of leaving, and SubmitTask saves goods info locally
	 * instead of syncing stock again.
	 */
	private boolean mIsBillComfirm;
	private ProgressDialog mProgressDialog = null;
	private boolean mIsTakePhoto = false;
	private boolean mIsTimeout;
	private ActionInfo mAction;
	private WorkflowDefinition mDefinition;
	private List<Cate> mCates;
	/**
	 * Selected counts per item: mCateNumberMap is keyed by cateId, mMaterialNumberMap by goodId,
	 * and mRepairMaterialNumberMap by storeId concatenated with srgId, so one good held in two
	 * stores has two entries.
	 */
	private Map<String, Integer> mCateNumberMap, mMaterialNumberMap, mRepairMaterialNumberMap;
	private ArrayList<UserInfo2> mAddPeopleList;
	/**
	 * Maps helper userId to that helper's percent share; defaultManNum holds the current user's
	 * share, and the adapter steps move percent between them so the shares add up to 100.
	 */
	private Map<String, Integer> mPeopleNumberMap;
	private CateAdapter mCateAdapter;
	private MaterialAdapter mMaterialAdapter;
	private StaffAdapter mStaffAdapter;
	private PeopleAdapter mPeopleAdapter;
	private RepairMaterialAdapter mRepairMaterialAdapter;
	private List<StoreGoodInfor> mGoodInfos, mRepairMaterialGoodInfos;
	private RepairOrder mRepairOrder;
	/**
	 * Last used record sort number from preferences; each saved record takes this value plus one
	 * and the preference is advanced to match.
	 */
	private int mCurrentSortNum;
	private String mProfessional;
	/**
	 * mUserIds is rebuilt from mAddPeopleList on staff selection and on submit, and is also
	 * appended to by RecordQueryTask together with mUserNames.
	 */
	private ArrayList<String> mUserNames, mUserIds;
	private XmlParseTool xmlParseTool;
	private AttachmentFileAdapter mAttachmentAdapter;
	private LayoutInflater mInflater = null;
	private GridView gvRecordAttachment;
	/**
	 * Current user's percent share, starting at 100 and lowered by every helper share loaded or
	 * assigned.
	 */
	private int defaultManNum = 100;
	private RadioButton mPayTypeCrashButton, mPayTypeMonthlyButton;
	private View mPayTypeView;
	private MaintainTaskRecordManager qpiProjectTaskUtil;
	private static final int REQUEST_QPI_ATTACHMENT = 2336;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_finish);
		init();
	}

	@SuppressWarnings("ConstantConditions")
    private void init() {
		mCates = new ArrayList<Cate>();
		mGoodInfos = new ArrayList<StoreGoodInfor>();
        mRepairMaterialGoodInfos = new ArrayList<StoreGoodInfor>();
        mCateNumberMap = new HashMap<String, Integer>();
        mMaterialNumberMap = new HashMap<String, Integer>();
        mRepairMaterialNumberMap = new HashMap<String, Integer>();
		mUserNames = new ArrayList<String>();
        mUserIds = new ArrayList<String>();
		mDefinition = new WorkflowDefinition();
		xmlParseTool = new XmlParseTool();
		mAddPeopleList = new ArrayList<UserInfo2>();
		mPeopleNumberMap = new HashMap<String, Integer>();
		// User identity and sort number come from the shared application preferences; an empty
		// userId would leave every currUserId and userId filter matching no rows.
		SharedPreferences preferences = QPIApplication.sharedPreferences;
		mUserId = preferences.getString("userId", "");
		mUserName = preferences.getString("userName", "");
		mCurrentSortNum = preferences.getInt("sortNum", -1);

		mContext = this;
		mInflater = LayoutInflater.from(mContext);

		Intent intent = getIntent();
		mAction = (ActionInfo) intent.getSerializableExtra("action");
		mRepairOrder = (RepairOrder) intent.getSerializableExtra("repairOrder");
		
		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		
		// A missing order extra is replaced by an empty RepairOrder so later getters have an
		// object to call; mRepairOrderId is then whatever that empty order returns.
		if (mRepairOrder == null) {
			mRepairOrder = new RepairOrder();
		}
		mRepairOrderId = mRepairOrder.getRepairOrderId();

		// The attachment grid always starts with one holder (type 288, pathType 289) kept at the
		// end of the list: clicks on it open a picker, AttachmentTask inserts new files before it,
		// showSubmittedState removes it and finish() adds a new one back.
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.finish);
		View btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);

		findViewById(R.id.btnRight).setVisibility(View.GONE);
		
		mCateListView = (ListView) findViewById(R.id.list_service);
		mMaterialListView = (ListView) findViewById(R.id.list_material);
		mRepairMaterialListView = (ListView) findViewById(R.id.list_repair_material);
		mServiceMinuteText = (TextView) findViewById(R.id.tv_service_time);
		mServicePriceText = (TextView) findViewById(R.id.tv_service_money);
		mStaffSelfText = (TextView) findViewById(R.id.tv_staff_self);
		mMaterialPriceText = (TextView) findViewById(R.id.tv_material_money);
		mTotalPriceText = (TextView) findViewById(R.id.tv_bill_money);
		mStaffListView = (ListView) findViewById(R.id.list_staff);

		etQpiSampleRecord = (EditText) findViewById(R.id.etRecord);
		mServiceMinuteActualText = (TextView) findViewById(R.id.tv_service_time_actual);
		mServicePriceActualText = (TextView) findViewById(R.id.tv_service_money_actual);
		mMaterialPriceActualText = (TextView) findViewById(R.id.tv_material_money_actual);

		tvQpiSampleRecord = (TextView) findViewById(R.id.tvRecord);
		mServiceMinuteActualEdit = (EditText) findViewById(R.id.et_service_time_actual);
		mServicePriceActualEdit = (EditText) findViewById(R.id.et_service_money_actual);
		// Only the actual service price field is watched, since its text overrides the total shown
		// on the bill.
		mServicePriceActualEdit.addTextChangedListener(mTextWatcher);
		mMaterialPriceActualEdit = (EditText) findViewById(R.id.et_material_money_actual);
		gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
		
		mServicePriceView = findViewById(R.id.view_service_money);
		mLabourAndCateMaterialPriveView = findViewById(R.id.view_labour_catematerial);
		mServicePriceActualView = findViewById(R.id.view_service_money_actual);
		mMaterialPriceView = findViewById(R.id.view_material_money);
		mMaterialPriceActualView = findViewById(R.id.view_material_money_actual);
		mBillView = findViewById(R.id.view_bill);
		mServiceAddView = findViewById(R.id.view_service_add);
		mMaterialAddView = findViewById(R.id.view_material_add);
		mStaffAddView = findViewById(R.id.view_staff_add);
		mConfirmView = (Button) findViewById(R.id.btnTextRight);
		mAttachView = findViewById(R.id.view_attach);
		mConfirmClickView = findViewById(R.id.view_bill_click_confirm);
		mTvSatisfaction = (TextView) findViewById(R.id.tvSatisfaction);
		mEtGuidance = (EditText) findViewById(R.id.etGuidance);
		mCustomerSignatureLayout = (LinearLayout) findViewById(R.id.customerSignatureLayout);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mCateMaterialPriceText = (TextView) findViewById(R.id.tv_cate_material_money);
		mLabourPriceText = (TextView) findViewById(R.id.tv_laybour_money);
		mRepairMaterialAddView = findViewById(R.id.view_repair_material_add);
		percentDefault = (TextView) findViewById(R.id.percent);
		mPayTypeView = findViewById(R.id.view_pay_type);
		mPayTypeCrashButton = (RadioButton) findViewById(R.id.rb_pay_type_cash);
		mPayTypeMonthlyButton = (RadioButton) findViewById(R.id.rb_pay_type_monthly);
		mConfirmView.setText(R.string.submit);
		mConfirmView.setVisibility(View.VISIBLE);

		mServiceAddView.setOnClickListener(this);
		mMaterialAddView.setOnClickListener(this);
		mStaffAddView.setOnClickListener(this);
		mRepairMaterialAddView.setOnClickListener(this);
		mConfirmView.setOnClickListener(this);
		findViewById(R.id.view_sign).setOnClickListener(this);
		findViewById(R.id.view_bill_confirm).setOnClickListener(this);
		findViewById(R.id.view_satisfaction).setOnClickListener(this);
		findViewById(R.id.view_material_sync).setOnClickListener(this);

		// Initial labels show the zero amounts and planned minutes before any category or material
		// is chosen.
		mServicePriceText.setText( getString(R.string.money_unit, mServicePrice));
        mLabourPriceText.setText(getString(R.string.money_unit, mLabourPrice));
        mCateMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
        mMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
		mTotalPriceText.setText( getString(R.string.money_unit, mTotalPrice));
		mServiceMinuteText.setText(mServiceMinute);
		mStaffSelfText.setText(mUserName);

		// Each adapter holds the same list object as the field it is given, so changing that
		// field's contents and calling notifyDataSetChanged is enough to redraw it.
		mCateAdapter = new CateAdapter(this, mCates);
		mCateListView.setAdapter(mCateAdapter);

		// loadStaffList runs later in init and sets a PeopleAdapter on this same list view, so the
		// list then shows mAddPeopleList; mStaffAdapter still receives notify calls from other
		// methods.
		mStaffAdapter = new StaffAdapter(this, mUserNames);
		mStaffListView.setAdapter(mStaffAdapter);

		mMaterialAdapter = new MaterialAdapter(this, mGoodInfos);
		mMaterialListView.setAdapter(mMaterialAdapter);

		mRepairMaterialAdapter = new RepairMaterialAdapter(this, mRepairMaterialGoodInfos);
		mRepairMaterialListView.setAdapter(mRepairMaterialAdapter);
		
		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, mContext);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setOnItemLongClickListener(gvLongListener);
		
		mFaultCodeLayout = findViewById(R.id.fcodeLayout);
		mTvFaultCode = (TextView) findViewById(R.id.tvFaultCode);
		mEtSummary = (EditText) findViewById(R.id.etSummary);
		
		// The fault-code row and the summary box start hidden; the summary text is still read into
		// the saved record.
		mFaultCodeLayout.setVisibility(View.GONE);
		mEtSummary.setVisibility(View.GONE);
		
		// All three loads are asynchronous or local reads; prices set here are refined later by
		// loadRepairMaterials' onPostExecute.
		loadDefinitionAndRecords();
		loadStaffList();
		loadRepairMaterials();
		// Reads the professional column of the first category row whose cateId matches the order's
		// category; the value is passed on to ChooseCateActivity.
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, "cateId=" + "'" + mRepairOrder.getCateId() + "'", null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				mProfessional = cursor.getString(cursor.getColumnIndex("professional"));
			}
			cursor.close();
		}
		
		// Paid orders show the price and bill sections and hide the submit button, so the worker
		// must confirm the bill before the submit button appears; the local order row for this
		// user is also marked isPaid 1.
		if (mRepairOrder.getIsPaid() == 1) {
			mServicePriceView.setVisibility(View.VISIBLE);
			mLabourAndCateMaterialPriveView.setVisibility(View.VISIBLE);
			mServicePriceActualView.setVisibility(View.VISIBLE);
			mMaterialPriceView.setVisibility(View.VISIBLE);
			mMaterialPriceActualView.setVisibility(View.VISIBLE);
			mBillView.setVisibility(View.VISIBLE);
			mConfirmView.setVisibility(View.GONE);
			ContentValues repairOrderValues = new ContentValues();
			repairOrderValues.put("isPaid", 1);
			getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, repairOrderValues, "repairOrderId=? AND "
			        + "currUserId='" + mUserId + "'", new String[] { mRepairOrderId });
		}
		
	}

	/**
	 * Long press offers delete for any item except the add holder (pathType 289). Entries with
	 * pathType 277 are never deleted. An entry with a fileId is removed through
	 * MaintainTaskRecordManager; otherwise its path is dropped from attachments. Only when that
	 * step succeeds is the entry removed from the grid and its file deleted.
	 */
	private AdapterView.OnItemLongClickListener gvLongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			final MediaAttachment holder = mAttachmentsDataHolder.get(position);
			if (holder.pathType != 289) {
				final String[] modes = {AppUtils.getResString(mContext,R.string.delete),
						AppUtils.getResString(mContext, R.string.cancel)};
				new AlertDialog.Builder(mContext).setItems(modes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						boolean boo  = false;
						if (id == 0) {
							if (holder.pathType != 277) {
								if (!AppUtils.isEmpty(holder.fileId)) {
									boo = qpiProjectTaskUtil.deleteAttachmentByFileId(holder.fileId);
								} else {
									attachments.remove(holder.mediaFile.getPath());
									boo = true;
								}
								if (boo) {
									isDeleteFile = true;
									mAttachmentsDataHolder.remove(holder);
									AppUtils.deleteFile(holder.mediaFile.getPath());
									Toast.makeText(mContext, R.string.deletion_success, Toast.LENGTH_SHORT).show();
									mAttachmentAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}).show();
			}
			return true;
		}
	};
	
	/**
	 * A tap on the add holder opens a picker, a tap on a local file decrypts and opens it, and a
	 * tap on an entry with pathType 277 downloads it by fileId.
	 */
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaAttachment mediaAttachment = mAttachmentsDataHolder.get(position);
			if (mediaAttachment != null) {
				 if (mediaAttachment.pathType == 289) {
					// When the action is a receive or a complete action, a two-item dialog
					// appears: choice 0 opens QPIMediaActivity with video and voice hidden, and
					// choice 1 opens the system content picker for images with request code 281.
					// Other actions go straight to QPIMediaActivity.
					if (mAction != null && (mAction.getIsRecieve() == 1 || mAction.getIsComplete() == 1)) {
						final String[] modes = {"", "从手机中选取照片"};
						new AlertDialog.Builder(mContext).setSingleChoiceItems(modes, -1, new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								switch (id) {
								case 0:
									Intent intent = new Intent(mContext, QPIMediaActivity.class);
									intent.putExtra("hideVideo", true);
									intent.putExtra("hideVoice", true);
									intent.putExtra("repairOrderCode", mRepairOrder.getRepairOrderCode());
									startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
									break;
								case 1:
									Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
									photoIntent.setType("image/*");
									startActivityForResult(photoIntent, 281);
									break;
								default:
									break;
								}
							}
						}).show();
					} else {
						Intent intent = new Intent(mContext, QPIMediaActivity.class);
						intent.putExtra("hideVideo", true);
						intent.putExtra("hideVoice", true);
						intent.putExtra("repairOrderCode", mRepairOrder.getRepairOrderCode());
						startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
					}
				} else if (mediaAttachment.pathType != 277) {
					// The progress dialog is passed to decryptAndOpenFile so that method can
					// dismiss it once the file is ready.
					mProgressDialog = AppUtils.showProgressDialogById(mContext, -1,
							R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(mediaAttachment.mediaFile.getPath(), mContext, mProgressDialog);
				} else {
					if (mediaAttachment.pathType == 277) {
						mProgressDialog = AppUtils.showProgressDialogById(mContext, -1,
								R.string.download_in_progress, true, false, mProgressDialog);
						// The listener closes the progress dialog only while the activity is still
						// alive, so a download finishing after the screen closed does not touch a
						// dead window.
						DownloadListener downloadListener = new DownloadListener() {
							@Override
							public void onDownloadComplete() {
		                		if (!isFinishing()) {
		                			mProgressDialog.dismiss();
		                		}
							}
						};
						DownloadTask downloadTask = new DownloadTask(mContext);
						downloadTask.setListener(downloadListener);
						downloadTask.execute(mediaAttachment.fileId);
					}
				}
			}
		}
	};
	
	/**
	 * The pay-type choice appears only when the total is not the exact text "0.00"; for example a
	 * total of "35.00" shows it, and clearing every item back to "0.00" hides it again, which also
	 * lets bill confirm skip the pay-type check.
	 */
	private void refreshTotalPrice() {
		mTotalPriceText.setText( getString(R.string.money_unit, mTotalPrice));
		if ("0.00".equals(mTotalPrice)) {
			mPayTypeView.setVisibility(View.GONE);
		} else {
			mPayTypeView.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressWarnings("unchecked")
    private void loadRepairMaterials() {
		new AsyncTask<Void, Void, Void>() {

			List<StoreGoodInfor> goodInfos = new ArrayList<StoreGoodInfor>();

			@Override
			protected Void doInBackground(Void... params) {
				// ids holds distinct srgIds, houses holds distinct store ids, srgHouses maps each
				// srgId to the stores it was taken from, and storeInfos maps store id to its name.
				List<String> ids = new ArrayList<String>();
				List<String> houses = new ArrayList<String>();
				Map<String, List<String>> srgHouses = new HashMap<String, List<String>>();
				Map<String, StoreGoodInfor> storeInfos = new HashMap<String, StoreGoodInfor>();
				Cursor goodsOrderCursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null,
						"taskId=? AND userId=?", new String[] { mRepairOrderId, mUserId }, null);
				String goodsInfo = null;
				if (goodsOrderCursor != null) {
					if (goodsOrderCursor.moveToFirst()) {
						goodsInfo = goodsOrderCursor.getString(goodsOrderCursor.getColumnIndex("goodsInfo"));
					}
					goodsOrderCursor.close();
				}
				// Counts are keyed by houseId plus srgId; for example an entry with number "2",
				// srgId "S1" and houseId "H1" stores 2 under "H1S1" and adds "H1" to the list for
				// "S1".
				mRepairMaterialNumberMap.clear();
				if (!AppUtils.isEmpty(goodsInfo)) {
					try {
						JSONArray goodsInfoArray = new JSONArray(goodsInfo);
						for (int i = 0; i < goodsInfoArray.length(); i++) {
							JSONObject goodJSonList = goodsInfoArray.getJSONObject(i);
							goodJSonList.getString("goodId");
							String count = goodJSonList.getString("number");
							String srgId = goodJSonList.getString("srgId");
							String storeId = goodJSonList.getString("houseId");
							mRepairMaterialNumberMap.put(storeId + srgId, Integer.valueOf(count));
							List<String> srgHouseList = srgHouses.get(srgId);
							if (srgHouseList == null) {
								srgHouseList = new ArrayList<String>();
							}
							srgHouseList.add(storeId);
							srgHouses.put(srgId, srgHouseList);
							if (!ids.contains(srgId)) {
								ids.add(srgId);
							}
							if (!houses.contains(storeId)) {
								houses.add(storeId);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Store names are read only for stores that appear in the saved JSON.
					if (houses.size() > 0) {
						Cursor storeCursor = getContentResolver().query(QPIPhoneProvider.STORE_PROJECT_GOOD_URI, null,
								"storeId IN (" + AppUtils.joinQuoted(houses) + ")", null, null);
						if (storeCursor != null) {
							storeCursor.moveToPosition(-1);
							StoreGoodInfor store = null;
							while (storeCursor.moveToNext()) {
								store = new StoreGoodInfor();
								String storeId = storeCursor.getString(storeCursor
										.getColumnIndex("storeId"));
								store.setStoreId(storeId);
								store.setStoreName(storeCursor.getString(storeCursor
										.getColumnIndex("storeName")));
								storeInfos.put(storeId, store);
							}
							storeCursor.close();
						}
					}
					// The join, the srgId filter and the GROUP BY are passed as the only selection
					// argument with a null selection, so how they are applied rests with the
					// handler for STORE_INVENTORY_PROJECT_GOOD_URI; grouping by srgId yields one
					// row per srgId.
					String[] columns = { "inventory_good.*", "project_good.price", "project_good.srgId" };
					StringBuilder sBuilder = new StringBuilder();
					sBuilder.append("project_good LEFT JOIN inventory_good")
							.append(" ON (project_good.goodId = inventory_good.goodId) ")
							.append(" WHERE project_good.srgId IN (" + AppUtils.joinQuoted(ids) + ")")
							.append("and inventory_good.goodId IS NOT NULL ");
					sBuilder.append(" GROUP BY project_good.srgId");
					Cursor goodCursor = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI, columns, null,
							new String[] { sBuilder.toString() }, null);
					if (goodCursor != null) {
						goodCursor.moveToFirst();
						while (!goodCursor.isAfterLast()) {
							StoreGoodInfor goodInfor = new StoreGoodInfor();
							goodInfor.setGoodId(goodCursor.getString(goodCursor
									.getColumnIndex("goodId")));
							goodInfor.setGoodNo(goodCursor.getString(goodCursor
									.getColumnIndex("goodNo")));
							goodInfor.setGoodName(goodCursor.getString(goodCursor
									.getColumnIndex("goodName")));
							goodInfor.setCategoryId(goodCursor.getString(goodCursor
									.getColumnIndex("categoryId")));
							goodInfor.setCategoryName(goodCursor.getString(goodCursor
									.getColumnIndex("categoryName")));
							goodInfor.setPlace(goodCursor.getString(goodCursor
									.getColumnIndex("place")));
							goodInfor.setStandard(goodCursor.getString(goodCursor
									.getColumnIndex("standard")));
							goodInfor.setComments(goodCursor.getString(goodCursor
									.getColumnIndex("comments")));
							goodInfor.setUnit(goodCursor.getString(goodCursor.getColumnIndex("unit")));
							goodInfor.setPrice(goodCursor.getString(goodCursor.getColumnIndex("price")));
							String srgId = goodCursor.getString(goodCursor.getColumnIndex("srgId"));
							goodInfor.setSrgId(srgId);
							// The cursor advances before the store checks, so the continue below
							// moves on to the next row instead of reading the same one again.
							goodCursor.moveToNext();
							List<String> houselist = srgHouses.get(srgId);
							if (houselist.size() > 0) {
								// The first store in the srgId's list goes on the base record; an
								// item whose first store has no store row is left out.
								if (!storeInfos.containsKey(houselist.get(0))) {
									continue;
								}
								goodInfor.setStoreId(houselist.get(0));
								goodInfor
										.setStoreName(storeInfos.get(houselist.get(0)).getStoreName());
							}
							goodInfos.add(goodInfor);
							// Each further store of the same srgId gets its own copy of the good
							// with that store's id and name; for example "S1" taken from stores H1
							// and H2 yields two list entries, keyed "H1S1" and "H2S1" in the count
							// map.
							for (int i = 1; i < houselist.size(); i++) {
								StoreGoodInfor storeInfor = storeInfos.get(houselist.get(i));
								StoreGoodInfor infor = new StoreGoodInfor();
								infor.setGoodId(goodInfor.getGoodId());
								infor.setGoodNo(goodInfor.getGoodNo());
								infor.setGoodName(goodInfor.getGoodName());
								infor.setCategoryId(goodInfor.getCategoryId());
								infor.setCategoryName(goodInfor.getCategoryName());
								infor.setPlace(goodInfor.getPlace());
								infor.setStandard(goodInfor.getStandard());
								infor.setComments(goodInfor.getComments());
								infor.setUnit(goodInfor.getUnit());
								infor.setPrice(goodInfor.getPrice());
								infor.setStoreId(storeInfor.getStoreId());
								infor.setStoreName(storeInfor.getStoreName());
								goodInfos.add(infor);
							}
						}
						goodCursor.close();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The list behind the shown adapter changes here, on the main thread
				mRepairMaterialGoodInfos.addAll(goodInfos);
				// When the saved order has repair materials, the order is flagged with
				// repairMaterial "1" locally and on the server, and only when it was not flagged
				// already.
				if (mRepairMaterialGoodInfos.size() > 0) {
					if (mRepairMaterialAdapter == null) {
						mRepairMaterialAdapter = new RepairMaterialAdapter(mContext, mRepairMaterialGoodInfos);
						mRepairMaterialListView.setAdapter(mRepairMaterialAdapter);
					} else {
						mRepairMaterialAdapter.notifyDataSetChanged();
					}
					if (!"1".equals(mRepairOrder.getRepairMaterial())) {
						mRepairOrder.setRepairMaterial("1");
						updateRepairMaterialField("1");
						uploadMaterialUsage("1");
					}
				}
				// Adds price times saved count for each loaded item; for example a price of 12.50
				// with a count of 2 adds 25.00 to mMaterialPrice. Items with no count entry add
				// nothing.
				for (StoreGoodInfor storeGood : mRepairMaterialGoodInfos) {
					if (mRepairMaterialNumberMap.containsKey(storeGood.getStoreId() + storeGood.getSrgId())) {
						mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, AppUtils.multiplyDecimal2(storeGood.getPrice(),
								mRepairMaterialNumberMap.get(storeGood.getStoreId() + storeGood.getSrgId())));
					}
				}
				mCateMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
				mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
				mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
				// The computed total replaces mTotalPrice only while the actual price field is
				// empty, so a typed amount stays on the bill.
				if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
					mTotalPrice = mServicePrice;
					refreshTotalPrice();
				}
				if (mRepairMaterialGoodInfos.size() > 0) {
					findViewById(R.id.view_repair_material).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.view_repair_material).setVisibility(View.GONE);
				}
			}
		}.execute();
	}
	
	/**
	 * Parses the order's helper JSON into mAddPeopleList and their shares. Entries of type "1" are
	 * skipped: submit writes the current user with type "1" and helpers with type "2".
	 */
	private void loadStaffList() {
		// Null helper info becomes empty text and is written back to the order, so the equals
		// check in saveRepairRecord compares two non-null strings.
		JsonHelpUserInfo =  AppUtils.nullToEmpty(mRepairOrder.getHelpUserInfo());
		mRepairOrder.setHelpUserInfo(JsonHelpUserInfo);
		if (! AppUtils.isEmpty(mRepairOrder.getHelpUserInfo())) {
			try {
				JSONArray helpUserList = new JSONArray(mRepairOrder.getHelpUserInfo());
				mAddPeopleList.clear();
				mUserIds.clear();
				for (int i = 0; i < helpUserList.length(); i++) {
					JSONObject userInfo = helpUserList.getJSONObject(i);
					String userName = userInfo.getString("userName");
					String type = userInfo.getString("type");
					if (! "1".equals(type)) {
						UserInfo2	userInfo2 = new UserInfo2();
						userInfo2.setUserId( userInfo.getString("userId"));
						userInfo2.setUserName(userName);
						// Rates are written at submit with AppUtils.fenToYuan and read back here
						// with AppUtils.yuanToFen, giving whole percents. For example helpers with
						// 30 and 20 leave defaultManNum at 50.
						userInfo2.setPercent(AppUtils.yuanToFen(userInfo.getString("rate")));
						mAddPeopleList.add(userInfo2);
						mUserIds.add(userInfo2.getUserId());
						defaultManNum = defaultManNum - Integer.valueOf(userInfo2.getPercent());
						mPeopleNumberMap.put(userInfo2.getUserId(),Integer.valueOf(userInfo2.getPercent()));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The list view's adapter is replaced here, so the staff list shows helpers with their
		// share steppers.
		mPeopleAdapter = new PeopleAdapter(mContext, mAddPeopleList);
		mStaffListView.setAdapter(mPeopleAdapter);
		percentDefault.setText(defaultManNum + "");
	}
	
	/**
	 * A typed actual price becomes the total after AppUtils.formatDecimal2; clearing the field
	 * restores the computed service price.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!AppUtils.isEmpty(s.toString())) {
				mTotalPrice = AppUtils.formatDecimal2(s.toString());
			} else {
				mTotalPrice = mServicePrice;
			}
			refreshTotalPrice();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * The action's result status is used as the definition id; the record query fills the
	 * prefilled actual minutes and earlier helpers.
	 */
	private void loadDefinitionAndRecords() {
		new DefinitionQueryTask(mAction.getResultStatus())
				.execute();
		new RecordQueryTask().execute();
	}

	/**
	 * Runs on a worker thread from submitBill or SubmitTask and returns the raw server response,
	 * which the callers parse again. The JSON is built by buildRepairMaterialJson, which first
	 * prunes zero-count repair materials.
	 */
	private String syncRepairMaterialStock() {
		String goodsInfo = buildRepairMaterialJson(null);
		Cursor goodsOrderCursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null,
				"taskId=? AND userId=?", new String[] { mRepairOrderId, mUserId }, null);
		// The order id comes from the first store good order row for this task and user; with no
		// row it is sent as empty text.
		String orderId = "";
		if (goodsOrderCursor != null) {
			if (goodsOrderCursor.moveToFirst()) {
				orderId = goodsOrderCursor.getString(goodsOrderCursor.getColumnIndex("orderId"));
			}
			goodsOrderCursor.close();
		}
		Map<String, String> params = new HashMap<String, String>();
		String result = "";
		params.put("orderId", orderId);
		params.put("goodsInfo", goodsInfo);
		int resultNum = -1;
		InputStream inputStream;
		try {
			inputStream = AppUtils.httpPost("http://203.0.113.10:5902/qpi/page/mobile/sync_SyncInventory_changeGoodsOrderTI.do", params);
			result = xmlParseTool.readStreamToString(inputStream);
			inputStream.close();
			String shortIds = "";
			try {
				if (!AppUtils.isEmpty(result)) {
					JSONObject resultJson = new JSONObject(result);
					// The response is JSON with an int "result" and a "shortIds" text; any JSON
					// failure leaves resultNum at -1.
					resultNum = resultJson.getInt("result");
					shortIds = resultJson.getString("shortIds");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultNum = -1;
			}
			// Result 1 marks the local goods order as synced; result 2 carries, in shortIds, the
			// available stock per houseId and goodId.
			if (resultNum == 1) {
				ContentValues values = new ContentValues();
				values.put("isSyncStatus", "1");
				getContentResolver().update(QPIPhoneProvider.STORE_GOOD_ORDER_URI, values,
						"taskId=? AND userId=?", new String[] { mRepairOrderId, mUserId });
			} else if (resultNum == 2) {
				List<String> goodIds = new ArrayList<String>();
				List<Integer> goodNumbers = new ArrayList<Integer>();
				try {
					JSONArray jsonArray = new JSONArray(shortIds);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String goodId = jsonObject.getString("goodId");
						String goodNumber = jsonObject.getString("availNumber");
						// Shortages are matched to list items by houseId plus goodId, and the
						// available number is stored as the item's goodNumber;
						// RepairMaterialAdapter shows its warning when that number is below the
						// chosen count. An empty availNumber counts as 0.
						goodIds.add(jsonObject.getString("houseId") + goodId);
						goodNumbers.add(AppUtils.isEmpty(goodNumber) ? 0 : Integer.valueOf(goodNumber));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for (StoreGoodInfor info : mRepairMaterialGoodInfos) {
					int i = goodIds.indexOf(info.getStoreId() + info.getGoodId());
					if (i > -1) {
						info.setGoodNumber(goodNumbers.get(i) + "");
					}
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@TargetApi(11)
	private void submitBill() {
		new AsyncTask<Void, Void, Void>() {

			// This task keeps its own dialog field, separate from the activity's mProgressDialog.
			private ProgressDialog mProgressDialog;
			private String mRepairMaterialResult;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec,
						R.string.please_wait_for_a_sec, true, false, mProgressDialog);
			}
			
			@Override
			protected Void doInBackground(Void... voids) {
				mRepairMaterialResult = syncRepairMaterialStock();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					mProgressDialog.dismiss();
				}
				int resultNum = -1;
				try {
					if (!AppUtils.isEmpty(mRepairMaterialResult)) {
						resultNum = new JSONObject(mRepairMaterialResult).getInt("result");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (resultNum == 1) {
					showSubmittedState();
				} else {
					// Any result other than 1 clears the confirm flag so the worker can try again;
					// result 2 redraws the list so shortage warnings appear, and other results
					// show a failure toast.
					mIsBillComfirm = false;
					if (resultNum == 2) {
						mRepairMaterialAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(mContext, R.string.submit_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    private void submitOrder() {
		new SubmitTask().execute();
	}

	/**
	 * Chooses the primary service among mCates and sets the first, second and third category
	 * fields from it; returns its index. It needs at least one entry in mCates, which
	 * validateSubmit ensures before submit.
	 */
	private int matchFirstCate() {
		mFirstCateId = mRepairOrder.getCateId();
		mFirstCateName = mRepairOrder.getCateName();
		Cate firstCate = null;
		for (int i = 0; i < mCates.size(); i++) {
			firstCate = mCates.get(i);
			// A category's parent list runs from the top level down. A match is a category whose
			// first parent is the order's category, or a parentless category equal to it.
			List<String> parents = firstCate.getCateParentIds();
			if (parents != null && parents.size() > 0) {
				if (! AppUtils.isEmpty(mRepairOrder.getCateId()) && mRepairOrder.getCateId().equals(parents.get(0))) {
					// One parent: the category itself is the second level. Two parents: parents[1]
					// is the second level, its name read from the category table, and the category
					// is the third. For example parents [A, B] on category C under order category
					// A gives second B and third C.
					if (parents.size() == 1) {
						mSecondCateId = firstCate.getCateId();
						mSecondCateName = firstCate.getCateName();
						mThirdCateId = "";
						mThirdCateName = "";
					} else if (parents.size() == 2) {
						mSecondCateId = parents.get(1);
						Cursor cateCursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, "cateId=?", new String[]{
								mSecondCateId}, null);
						if (cateCursor != null) {
							if (cateCursor.moveToFirst()) {
								mSecondCateName = cateCursor.getString(cateCursor.getColumnIndex("cateName"));
							}
							cateCursor.close();
						}
						mThirdCateId = firstCate.getCateId();
						mThirdCateName = firstCate.getCateName();
					}
					return i;
				}
			} else if(! AppUtils.isEmpty(mRepairOrder.getCateId()) && mRepairOrder.getCateId().equals(firstCate.getCateId())) {
				mSecondCateId = "";
				mSecondCateName = "";
				mThirdCateId = "";
				mThirdCateName = "";
				return i;
			}
		}
		// With no match the first selected category is used and the first level comes from its own
		// parents, so mFirstCateId can differ from the order's category; saveRepairRecord then
		// writes firstCateId into the record.
		firstCate = mCates.get(0);
		List<String> parents = firstCate.getCateParentIds();
		if (parents != null && parents.size() > 0) {
			mFirstCateId = parents.get(0);
			Cursor cateCursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, "cateId=?", new String[]{
					mFirstCateId}, null);
			if (cateCursor != null) {
				if (cateCursor.moveToFirst()) {
					mFirstCateName = cateCursor.getString(cateCursor.getColumnIndex("cateName"));
				}
				cateCursor.close();
			}
			if (parents.size() == 1) {
				mSecondCateId = firstCate.getCateId();
				mSecondCateName = firstCate.getCateName();
				mThirdCateId = "";
				mThirdCateName = "";
			} else if (parents.size() == 2) {
				mSecondCateId = parents.get(1);
				Cursor secondCateCursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, "cateId=?", new String[]{
						mSecondCateId}, null);
				if (secondCateCursor != null) {
					if (secondCateCursor.moveToFirst()) {
						mSecondCateName = secondCateCursor.getString(secondCateCursor.getColumnIndex("cateName"));
					}
					secondCateCursor.close();
				}
				mThirdCateId = firstCate.getCateId();
				mThirdCateName = firstCate.getCateName();
			}
		} else {
			mFirstCateId = firstCate.getCateId();
			mFirstCateName = firstCate.getCateName();
			mSecondCateId = "";
			mSecondCateName = "";
			mThirdCateId = "";
			mThirdCateName = "";
		}
		return 0;
	}
	
	@SuppressWarnings("rawtypes")
    private String buildExtendInfo() {
		String extendColum = mDefinition.getExtendColum();
		String result = "";
		try {
			JSONArray extendArray = new JSONArray();
			JSONObject extendJson = new JSONObject(extendColum);
			Iterator iterator = extendJson.keys();
			while (iterator.hasNext()) {
				String content = (String) iterator.next();
				JSONArray list = extendJson.getJSONArray(content);
				for (int i = 0; i < list.length(); i++) {
					String colName = list.getJSONObject(i).getString("colName");
					JSONObject object = new JSONObject();
					if ("".equals(colName)) {
						object.put(colName, "");
					} else if ("".equals(colName)) {
						object.put(colName, mUserName);
					} else if ("".equals(colName)) {
						if (mRepairOrder.getIsPaid() != 1) {
							mLabourPrice = "0.00";
						}
						object.put(colName, "0.00".equals(mLabourPrice) ? "" : mLabourPrice);
					} else if ("".equals(colName)) {
						// 材料费
						if (mRepairOrder.getIsPaid() != 1) {
							mMaterialPrice = "0.00";
						}
						object.put(colName, "0.00".equals(mMaterialPrice) ? "" : mMaterialPrice);
					} else if ("维修时长(分钟)".equals(colName)) {
						object.put(colName, mServiceMinuteActualEdit.getText().toString());
					}
					extendArray.put(object);
				}
			}
			// Any JSON failure, including a missing or malformed extendColum, leaves result as
			// empty text.
			result = extendArray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Runs on SubmitTask's worker thread. It inserts the repair record, advances the sort number,
	 * updates the order row, inserts one attachment row per media file and one for the signature,
	 * then records a check-point scan for the order.
	 */
	private void saveRepairRecord() {
		int firstCateIndex = matchFirstCate();
		Cate firstCate = mCates.get(firstCateIndex);
		StringBuilder moreCateIds = new StringBuilder();
		Cate cate;
		StringBuilder moreCateId;
		// Every selected category except the primary one becomes "parents-cateId:count", joined
		// with commas. For example C3 with parents P1 and P2 and count 2, and C5 with no parents
		// and count 1, gives "P1-P2-C3:2,C5:1".
		for (int i = 0; i < mCates.size(); i++) {
			if (i != firstCateIndex) {
				cate = mCates.get(i);
				moreCateId = new StringBuilder();
				List<String> cateParents = cate.getCateParentIds();
				if (cateParents != null && cateParents.size() > 0) {
					for (int j = 0; j < cateParents.size(); j++) {
						String id = cateParents.get(j);
						if (j != 0) {
							moreCateId.append("-");
						}
						moreCateId.append(id);
					}
				}
				if (!AppUtils.isEmpty(moreCateId.toString())) {
					moreCateId.append("-");
				}
				moreCateId.append(cate.getCateId()).append(":")
						.append(mCateNumberMap.get(cate.getCateId()));
				if (!AppUtils.isEmpty(moreCateIds.toString())) {
					moreCateIds.append(",");
				}
				moreCateIds.append(moreCateId.toString());
			}
		}
		StringBuilder moreStockIds = new StringBuilder();
		// Stock consumption is "goodId:count" per selected material, comma-separated, such as
		// "G1:2,G7:1".
		for (int i = 0; i < mGoodInfos.size(); i++) {
			StoreGoodInfor storeGoodInfor = mGoodInfos.get(i);
			if (i > 0) {
				moreStockIds.append(",");
			}
			moreStockIds.append(storeGoodInfor.getGoodId()).append(":")
					.append(mMaterialNumberMap.get(storeGoodInfor.getGoodId()));
		}
		String submitTime = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		String repairRecordId = AppUtils.generateUniqueId();
		ContentValues recordValues = new ContentValues();
		recordValues.put("repairOrderId", mRepairOrderId);
		recordValues.put("repairRecordId", repairRecordId);
		recordValues.put("userId", mUserId);
		recordValues.put("userName", mUserName);
		recordValues.put("followId", mRepairOrder.getOwnerId());
		recordValues.put("followName", mRepairOrder.getOwnerName());
		recordValues.put("receiptState", mAction.getResultStatus());
		recordValues.put("actionId", mAction.getActionId());
		recordValues.put("actionName", mAction.getActionName());
		recordValues.put("status", 1);
		// The record takes the next sort number; the same value is committed to preferences
		// further down so the next record continues from it.
		recordValues.put("sortNum", mCurrentSortNum + 1);
		recordValues.put("currUserId", mUserId);
		// The attachments flag is "1" when there is any media file or a signature.
		if ((attachments != null && attachments.size() > 0) || mSignPath != null) {
			recordValues.put("attachments", "1");
		} else {
			recordValues.put("attachments", "0");
		}
		recordValues.put("submitDate", submitTime);
		recordValues.put("extendInfo", buildExtendInfo());
		recordValues.put("totalMoney", mServicePriceActualEdit.getText().toString());
		// The primary category's count goes into its own column; the others are only in
		// moreCateIds.
		recordValues.put("cateNumber", mCateNumberMap.get(firstCate.getCateId()));
		recordValues.put("secondCateId", mSecondCateId);
		recordValues.put("secondCateName", mSecondCateName);
		recordValues.put("thirdCateId", mThirdCateId);
		recordValues.put("thirdCateName", mThirdCateName);
		recordValues.put("helpUserIds", AppUtils.wrapEach(mUserIds, ""));
		recordValues.put("moreCateIds", moreCateIds.toString());
		recordValues.put("isTimeoutComplete", mIsTimeout ? 1 : 0);
		recordValues.put("satisfaction", mSatisfactionId);
		recordValues.put("guidance", mEtGuidance.getText().toString());
		recordValues.put("stockConsume", moreStockIds.toString());
		recordValues.put("recordDesc", etQpiSampleRecord.getText().toString());
		recordValues.put("summary", mEtSummary.getText().toString());
		String payType = "";
		// A pay type is read only while the pay-type row is visible, that is while the total is
		// not "0.00"; otherwise it stays empty.
		if (mPayTypeView.getVisibility() == View.VISIBLE) {
			if (mPayTypeCrashButton.isChecked()) {
				payType = "";
			} else if (mPayTypeMonthlyButton.isChecked()) {
				payType = "";
			}
		}
		recordValues.put("payTypeId", payType);
		
		// mFirstCateId was set by matchFirstCate, which always runs first in this method.
		boolean firstCateChange = ! mFirstCateId.equals(mRepairOrder.getCateId());
		if (firstCateChange) {
			recordValues.put("firstCateId", mFirstCateId);
		}
		
		getContentResolver().insert(QPIPhoneProvider.REPAIR_RECORD_URI, recordValues);
		

		SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
		editor.putInt("sortNum", mCurrentSortNum + 1);
		editor.commit();

		ContentValues values = new ContentValues();
		values.put("receiptState", mAction.getResultStatus());
		values.put("definitionName", mDefinition.getDefinitionName());
		values.put("currId", mRepairOrder.getOwnerId());
		values.put("sourId", mUserId);
		values.put("sourName", mUserName);
		values.put("cateId", mFirstCateId);
		values.put("cateName", mFirstCateName);
		values.put("modifyTime", submitTime);
		String taskOperateFlow = AppUtils.nullToEmpty(mRepairOrder.getTaskOperateFlow());
		// The action id is appended in angle brackets, so a flow of "<1><2>" with action 3 becomes
		// "<1><2><3>"; onPostExecute builds the same value for the returned order.
		taskOperateFlow = taskOperateFlow + "<" + mAction.getActionId() + ">";
		values.put("taskOperateFlow", taskOperateFlow);
		// Helper info and isUpdated 0 are written only when the submitted helpers differ from the
		// stored ones.
		if (! JsonHelpUserInfo.equals(mRepairOrder.getHelpUserInfo())) {
			values.put("helpUserInfo", JsonHelpUserInfo);
			values.put("isUpdated", 0);
		}
		// doHasAttachUpload is set only when media files exist; a signature alone does not set it.
		if (attachments != null && attachments.size() > 0) {
			values.put("doHasAttachUpload", 1);
		}
		getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
				"repairOrderId=? AND currUserId='" + mUserId + "'", new String[] { mRepairOrderId });

		if (attachments != null && attachments.size() > 0) {
			for (int i = 0; i < attachments.size(); i++) {
				String attachmentsPath = attachments.get(i);
				// Files whose media type AppUtils.getMediaType reports as 0 get no attachment row.
				int typeCode = AppUtils.getMediaType(attachmentsPath);
				if (typeCode != 0) {
					ContentValues cValues = new ContentValues();
					cValues.put("serverTaskDetailId", repairRecordId);
					cValues.put("attachmentType", "REPAIR_ATTACHMENT");
					cValues.put("userAccount", QPIApplication.getPreference("userAccount", null));
					cValues.put("localPath", attachmentsPath);
					// New attachment rows start with status "3" and a fresh fileId; SubmitTask
					// later moves rows of this order's records to "4" before reporting them.
					cValues.put("status", "3");
					cValues.put("type", String.valueOf(typeCode));
					cValues.put("fileId", AppUtils.generateUuid());
					cValues.put("size", "0");
					cValues.put("unloadFlag", "0");
					// Files whose path contains "self_modified_" are flagged doModified "1", the
					// same marker AttachmentTask checks.
					cValues.put("doModified", attachmentsPath.contains("self_modified_") ? "1" : "0");
					getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, cValues);
				}
			}
		}
		if (mSignPath != null) {
			ContentValues cValues = new ContentValues();
			cValues.put("serverTaskDetailId", repairRecordId);
			cValues.put("attachmentType", "REPAIR_ATTACHMENT_SIGN");
			cValues.put("userAccount", QPIApplication.getPreference("userAccount", null));
			cValues.put("localPath", mSignPath);
			cValues.put("status", "3");
			cValues.put("type", 1);
			cValues.put("fileId", AppUtils.generateUuid());
			cValues.put("size", "0");
			cValues.put("unloadFlag", "0");
			getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, cValues);
		}
		// projectId and taskDesc are read back from the local order row so the scan record uses
		// the stored values.
		String selection = "repairOrderId = " + "'"+ mRepairOrderId + "' AND currUserId='" + mUserId + "'";
		Cursor c = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null, selection, null, null);
		if (c != null && c.moveToFirst()) {
			mRepairOrder.setProjectId(c.getString(c.getColumnIndex("projectId")));
			mRepairOrder.setTaskDesc(c.getString(c.getColumnIndex("taskDesc")));
		}
		if (c!=null) {
			c.close();
		}
		CheckPointScanManager.getInstance().saveScanRecord(mRepairOrder.getProjectId(),
				2, mRepairOrderId, mRepairOrder.getTaskDesc());
	}
	
	@SuppressLint("NewApi")
	private void syncMaterialFromServer() {
		new AsyncTask<String, Void, Boolean>() {
			
			List<StoreGoodInfor> goodInfos = new ArrayList<StoreGoodInfor>();
			Map<String, Integer> numberMap = new HashMap<String, Integer>();
			
			@Override
			protected Boolean doInBackground(String... params) {
				boolean isFound = false;
				Map<String, String> param = new HashMap<String, String>();
				param.put("taskId", mRepairOrderId);
				try {
					InputStream inputStream = xmlParseTool.postForm(
							"http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_downloadOutInventoryRecordsTI.do", param, true);
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(inputStream, "utf-8");
					int event = parser.getEventType();
					StoreGoodInfor storeGoodInor = null;
					int number = 1;
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String tag = parser.getName();
							// Each tbRecords element starts a new good; sgId, sgName and numbers
							// fill it, and a numbers value that is not an integer is logged and
							// ignored.
							if ("tbRecords".equals(tag)) {
								storeGoodInor = new StoreGoodInfor();
							} else if ("sgId".equals(tag)) {
								storeGoodInor.setGoodId(parser.nextText());
							} else if ("sgName".equals(tag)) {
								storeGoodInor.setGoodName(parser.nextText());
							} else if ("numbers".equals(tag)) {
								try {
									number = Integer.valueOf(parser.nextText());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							String endTag = parser.getName();
							// On the closing tbRecords tag a good not already in mGoodInfos, by
							// StoreGoodInfor's equals, is filled from the local inventory row with
							// that goodId. Goods with no local row are dropped.
							if ("tbRecords".equals(endTag) && null != storeGoodInor
									&& !mGoodInfos.contains(storeGoodInor)) {
								Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, 
										null, "goodId=?", new String[]{storeGoodInor.getGoodId()}, null);
								if (cursor != null) {
									if (cursor.moveToFirst()) {
										storeGoodInor.setGoodNo(cursor.getString(cursor.
												getColumnIndex("goodNo")));
										storeGoodInor.setCategoryId(cursor.getString(cursor.
												getColumnIndex("categoryId")));
										storeGoodInor.setCategoryName(cursor.getString(cursor.
												getColumnIndex("categoryName")));
										storeGoodInor.setPlace(cursor.getString(cursor.
												getColumnIndex("place")));
										storeGoodInor.setStandard(cursor.getString(cursor.
												getColumnIndex("standard")));
										storeGoodInor.setComments(cursor.getString(cursor.
												getColumnIndex("comments")));
										storeGoodInor.setUnit(cursor.getString(cursor.
												getColumnIndex("unit")));
										storeGoodInor.setPrice(cursor.getString(cursor.
												getColumnIndex("price")));
										goodInfos.add(storeGoodInor);
										numberMap.put(storeGoodInor.getGoodId(), number);
									}
									cursor.close();
								}
							}
							break;
						default:
							break;
						}
						event = parser.next();
					}
				} catch (IllegalStateException e) { 
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The result is true only when at least one good was found locally, and only then
				// is the list updated.
				if (goodInfos.size() > 0) {
					isFound = true;
				}
				return isFound;
			}

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(OrderFinishActivity.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("");
				mProgressDialog.setMessage("");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (!isFinishing()) {
					mProgressDialog.dismiss();
				}
				if (result) {
					// The list behind the shown adapter changes here, on the main thread
					mGoodInfos.addAll(goodInfos);
					// putAll replaces any existing count for the same goodId with the downloaded
					// number.
					mMaterialNumberMap.putAll(numberMap);
					mMaterialAdapter.notifyDataSetChanged();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops selected categories whose count is missing or below 1. The early return skips the loop
	 * when the map holds no null or 0 value.
	 */
	private void removeEmptyCates() {
		if (!mCateNumberMap.containsValue(null) && !mCateNumberMap.containsValue(0)) {
			return;
		}
		int size = mCates.size();
		Cate cate;
		Integer count;
		// Walking backwards keeps the indexes of entries not yet visited valid while entries are
		// removed.
		for (int i = mCates.size() - 1; i > -1; i--) {
			cate = mCates.get(i);
			count = mCateNumberMap.get(cate.getCateId());
			count = count == null ? 0 : count;
			if (count < 1) {
				mCateNumberMap.remove(cate.getCateId());
				mCates.remove(cate);
			}
		}
		if (size != mCates.size()) {
			mCateAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same pruning for stock materials, keyed by goodId; the adapter is notified only when
	 * something was removed.
	 */
	private void removeEmptyGoods() {
		if (! mMaterialNumberMap.containsValue(null) && ! mMaterialNumberMap.containsValue(0)) {
			return;
		}
		int size = mGoodInfos.size();
		StoreGoodInfor goodInfo;
		Integer count;
		for (int i = mGoodInfos.size() - 1; i > -1; i--) {
			goodInfo = mGoodInfos.get(i);
			count = mMaterialNumberMap.get(goodInfo.getGoodId());
			count = count == null ? 0 : count;
			if (count < 1) {
				mMaterialNumberMap.remove(goodInfo.getGoodId());
				mGoodInfos.remove(goodInfo);
			}
		}
		if (size != mGoodInfos.size()) {
			mMaterialAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same pruning for repair materials, keyed by storeId plus srgId. The item whose goodId equals
	 * id is kept even at zero; with a null id every zero or missing count is removed, since
	 * equals(null) is false.
	 */
	private void removeEmptyRepairMaterials(String id) {
		if (! mRepairMaterialNumberMap.containsValue(null) && ! mRepairMaterialNumberMap.containsValue(0)) {
			return;
		}
		int size = mRepairMaterialGoodInfos.size();
		StoreGoodInfor repairMaterialInfo;
		Integer count;
		for (int i = mRepairMaterialGoodInfos.size() - 1; i > -1; i--) {
			repairMaterialInfo = mRepairMaterialGoodInfos.get(i);
			count = mRepairMaterialNumberMap.get(repairMaterialInfo.getStoreId() + repairMaterialInfo.getSrgId());
			count = count == null ? 0 : count;
			if (count < 1 && ! repairMaterialInfo.getGoodId().equals(id)) {
				mRepairMaterialNumberMap.remove(repairMaterialInfo.getStoreId() + repairMaterialInfo.getSrgId());
				mRepairMaterialGoodInfos.remove(repairMaterialInfo);
			}
		}
		if (size != mRepairMaterialGoodInfos.size()) {
			mRepairMaterialAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns true when submission must stop, after showing a toast. It prunes zero-count entries
	 * first, so the category check sees only categories with a positive count.
	 */
	private boolean validateSubmit() {
		removeEmptyCates();
		removeEmptyGoods();
		removeEmptyRepairMaterials((String)null);
		if (mCates.size() == 0) {
			Toast.makeText(mContext, getString(R.string.service) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
			return true;
		} else {
			// Compares the planned minutes on screen with the typed actual minutes; when this
			// flags a timeout, at least one media file must be attached.
			mIsTimeout = AppUtils.isLessThanRate(mServiceMinuteText.getText().toString(),
					mServiceMinuteActualEdit.getText().toString(), TIME_OUT_PERCENT);
			if (mIsTimeout && (attachments == null || attachments.size() <= 0)) {
				Toast.makeText(mContext, getString(R.string.must_take_photo_for_timeout), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Switches to the read-only bill view: edit boxes become text, add buttons and steppers are
	 * hidden, and the trailing add holder is removed from the grid. finish() undoes each of these
	 * steps while mIsBillComfirm is true.
	 */
	private void showSubmittedState() {
		mScrollView.scrollTo(0, 0);
		if (mRepairOrder.getIsPaid() == 1) {
			mServicePriceActualEdit.setVisibility(View.GONE);
			mServicePriceActualText.setText(mServicePriceActualEdit.getText().toString());
			mServicePriceActualText.setVisibility(View.VISIBLE);
			mMaterialPriceActualEdit.setVisibility(View.GONE);
			mMaterialPriceActualText.setText(mMaterialPriceActualEdit.getText().toString());
			mMaterialPriceActualText.setVisibility(View.VISIBLE);
			mBillView.setVisibility(View.GONE);
			mConfirmView.setVisibility(View.VISIBLE);
			mConfirmClickView.setVisibility(View.VISIBLE);
			// For paid orders the attachment section is hidden only when there is no record text
			// and no media file.
			if (AppUtils.isEmpty(etQpiSampleRecord.getText().toString())
					&& (attachments == null || attachments.size() == 0)) {
				mAttachView.setVisibility(View.GONE);
			}
		}
		mServiceMinuteActualEdit.setVisibility(View.GONE);
		mServiceMinuteActualText.setText(mServiceMinuteActualEdit.getText().toString());
		mServiceMinuteActualText.setVisibility(View.VISIBLE);
		mCateAdapter.notifyDataSetChanged();
		mMaterialAdapter.notifyDataSetChanged();
		mRepairMaterialAdapter.notifyDataSetChanged();
		mStaffAdapter.notifyDataSetChanged();
		mServiceAddView.setVisibility(View.GONE);
		mMaterialAddView.setVisibility(View.GONE);
		mStaffAddView.setVisibility(View.GONE);
		mRepairMaterialAddView.setVisibility(View.GONE);
		etQpiSampleRecord.setVisibility(View.GONE);
		tvQpiSampleRecord.setText(etQpiSampleRecord.getText().toString());
		tvQpiSampleRecord.setVisibility(View.VISIBLE);
		// Removes the last grid item, which is the add holder as long as AttachmentTask kept
		// inserting before it.
		mAttachmentsDataHolder.remove(mAttachmentsDataHolder.size() - 1);
		mAttachmentAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_service_add:
			Intent intent = new Intent(this, ChooseCateActivity.class);
			// The current selection is sent to the picker; the picker's full result list replaces
			// it in onActivityResult.
			intent.putParcelableArrayListExtra("selectCates", (ArrayList<Cate>) mCates);
			if (mRepairOrder != null) {
				intent.putExtra("firstCateId", mRepairOrder.getCateId());
				intent.putExtra("professional", mProfessional);
				intent.putExtra("supportCategoryId",mRepairOrder.getCategoryId());
				intent.putExtra("projectId", mRepairOrder.getProjectId());
			}
			startActivityForResult(intent, REQUEST_CATE);
			break;
		case R.id.view_material_sync:
			syncMaterialFromServer();
			break;
		case R.id.view_material_add:
			Intent materialIntent = new Intent(this, ChooseMaterialActivity.class);
			materialIntent.putParcelableArrayListExtra("selectGoods", (ArrayList<StoreGoodInfor>) mGoodInfos);
			materialIntent.putExtra("projectId", mRepairOrder.getProjectId());
			startActivityForResult(materialIntent, REQUEST_MATERIAL);
			break;
		case R.id.view_repair_material_add:
			Intent repairMaterialIntent = new Intent(mContext, ChooseMaterialStoreActivity.class);
			repairMaterialIntent.setAction("fromWeb");
			repairMaterialIntent.putParcelableArrayListExtra("selectGoods", (ArrayList<StoreGoodInfor>) mRepairMaterialGoodInfos);
			repairMaterialIntent.putExtra("repairOrderId", mRepairOrderId);
			repairMaterialIntent.putExtra("projectId", mRepairOrder.getProjectId());
			startActivityForResult(repairMaterialIntent, RESULT_REPAIR_MATERIAL);
			break;
		case R.id.view_staff_add:
			Intent staffIntent = new Intent(this, AddPeopleActivity.class);
			staffIntent.putExtra("projectId", mRepairOrder.getProjectId());
			staffIntent.putExtra("repairOrderId", mRepairOrderId);
			staffIntent.putExtra("selectedPeople", mAddPeopleList);
			startActivityForResult(staffIntent, REQUEST_STAFF);
			break;
		// Ignored while already confirmed or when validateSubmit rejects. The flag is set before
		// any asynchronous work, so a second tap during the sync does nothing.
		case R.id.view_bill_confirm:
			if (mIsBillComfirm || validateSubmit()) {
				return;
			}
			if (mPayTypeView.getVisibility() == View.VISIBLE) {
				if (!mPayTypeCrashButton.isChecked() && !mPayTypeMonthlyButton.isChecked()) {
					Toast.makeText(mContext, getString(R.string.pay_type) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			mIsBillComfirm = true;
			// Orders flagged with repair materials must sync stock first and need a network;
			// without one the flag is reset. Other orders switch to the read-only view at once.
			if ("1".equals(mRepairOrder.getRepairMaterial())) {
				if (AppUtils.checkNetworkOrPrompt(mContext)) {
					submitBill();
				} else {
					mIsBillComfirm = false;
				}
			} else {
				showSubmittedState();
			}
			break;
		case R.id.view_sign:
			startActivityForResult(new Intent(mContext, SignActivity.class), REQUEST_SIGN);
			break;
		case R.id.view_satisfaction:
			startActivityForResult(new Intent(mContext, SatisfactionActivity.class), REQUEST_SATISFY);
			break;
		case R.id.btnBack:
			finish();
			break;
		// Submit validates again, requires a network for repair-material orders, and rebuilds the
		// helper JSON from the current shares.
		case R.id.btnTextRight:
			if (validateSubmit()) {
				return;
			}
			if ("1".equals(mRepairOrder.getRepairMaterial())) {
				if (!AppUtils.checkNetworkOrPrompt(mContext)) {
					return;
				}
			}
			JSONObject mUserInfo = new JSONObject();
			JSONArray jsonUserArray = new JSONArray();
			mUserIds.clear();
			try {
				mUserInfo.put("userId", mUserId);
				mUserInfo.put("userName", mUserName);
				// The current user is written first with type "1" and the remaining share
				// defaultManNum; for example shares of 25 and 15 for two helpers leave 60 here.
				mUserInfo.put("rate", AppUtils.fenToYuan(defaultManNum + ""));
				mUserInfo.put("type", "1");
				jsonUserArray.put(mUserInfo);
				// These checks run only when there are helpers: the current user's share must not
				// be 0 and no helper's share may be 0. Either case shows a toast and stops the
				// submit.
				for (int i = 0; i < mAddPeopleList.size(); i++) {
					UserInfo2 userInfo2 = mAddPeopleList.get(i);
					if (defaultManNum == 0) {
						Toast.makeText(mContext, "本人不能为0，请给本人添加工时", Toast.LENGTH_SHORT).show();
						return;
					}
					if (mPeopleNumberMap.get(userInfo2.getUserId()) == 0) {
						Toast.makeText(mContext, "人员的工时不能为0，请添加工时", Toast.LENGTH_SHORT).show();
						return;
					}
					mUserInfo = new JSONObject();
					mUserInfo.put("userId", userInfo2.getUserId());
					mUserInfo.put("userName", userInfo2.getUserName());
					String currentPercent = String.valueOf(Integer.valueOf(mPeopleNumberMap.get(userInfo2.getUserId())));
					mUserInfo.put("rate", AppUtils.fenToYuan(currentPercent.toString()));
					mUserInfo.put("type", "2");
					jsonUserArray.put(mUserInfo);
					// mUserIds is rebuilt here from mAddPeopleList, so helpers removed through the
					// share steppers are no longer listed.
					mUserIds.add(userInfo2.getUserId());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			JsonHelpUserInfo = jsonUserArray.toString();
			submitOrder();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void finish() {
		if (mIsBillComfirm) {
			mIsBillComfirm = false;
			if (mRepairOrder.getIsPaid() == 1) {
				mServicePriceActualEdit.setVisibility(View.VISIBLE);
				mServicePriceActualText.setVisibility(View.GONE);
				mMaterialPriceActualEdit.setVisibility(View.VISIBLE);
				mMaterialPriceActualText.setVisibility(View.GONE);
				mConfirmView.setVisibility(View.GONE);
				mBillView.setVisibility(View.VISIBLE);
				mConfirmClickView.setVisibility(View.GONE);
				mAttachView.setVisibility(View.VISIBLE);
			}
			mServiceMinuteActualEdit.setVisibility(View.VISIBLE);
			mServiceMinuteActualText.setVisibility(View.GONE);
			mCateAdapter.notifyDataSetChanged();
			mMaterialAdapter.notifyDataSetChanged();
			mRepairMaterialAdapter.notifyDataSetChanged();
			mStaffAdapter.notifyDataSetChanged();
			mServiceAddView.setVisibility(View.VISIBLE);
			mMaterialAddView.setVisibility(View.VISIBLE);
			mStaffAddView.setVisibility(View.VISIBLE);
			mRepairMaterialAddView.setVisibility(View.VISIBLE);
			etQpiSampleRecord.setVisibility(View.VISIBLE);
			tvQpiSampleRecord.setVisibility(View.GONE);
			btnAddAttachmentHolder = new MediaAttachment();
			btnAddAttachmentHolder.type = 288;
			btnAddAttachmentHolder.pathType = 289;
			mAttachmentsDataHolder.add(btnAddAttachmentHolder);
			mAttachmentAdapter.notifyDataSetChanged();
		} else {
			// The activity closes at once only when nothing was entered; a grid child count of 1
			// means only the add holder is shown. Otherwise a dialog asks first, and confirming
			// deletes the attachment files before closing.
			if (attachments == null && mCateListView.getChildCount() == 0
					&& AppUtils.isEmpty(mServiceMinuteActualEdit.getText().toString())
					&& AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())
					&& AppUtils.isEmpty(mMaterialPriceActualEdit.getText().toString())
					&& mStaffListView.getChildCount() == 0
					&& AppUtils.isEmpty(etQpiSampleRecord.getText().toString())
					&& gvRecordAttachment.getChildCount() == 1) {
				super.finish();
			} else {
				new MessageDialog(mContext, getString(R.string.whether_quit_current_edit), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.deleteFiles(attachments);
						OrderFinishActivity.super.finish();
					}
				}).show();
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CATE:
			if (resultCode == RESULT_OK && data != null) {
				mCates.clear();
				ArrayList<Cate> cates = data.getParcelableArrayListExtra("selectCates");
				if (cates != null) {
					mCates.addAll(cates);
				}
				mCateAdapter.notifyDataSetChanged();
				mServiceMinute = "0.0";
				mServicePrice = "0.00";
				mLabourPrice = "0.00";
				// New categories start at count 1 and existing ones keep their counts; minutes and
				// labour are rebuilt from scratch. For example manHour 1.5 and labour cost 30.00
				// at count 2 add 3.0 minutes and 60.00.
				for (Cate c : mCates) {
					if (!mCateNumberMap.containsKey(c.getCateId())) {
						mCateNumberMap.put(c.getCateId(), 1);
					}
					mServiceMinute = AppUtils.addDecimal1(mServiceMinute, AppUtils.multiplyDecimal1(c.getManHour(),
							mCateNumberMap.get(c.getCateId())));
					mLabourPrice = AppUtils.addDecimal2(mLabourPrice, AppUtils.multiplyDecimal2(c.getLabourCost(),
							mCateNumberMap.get(c.getCateId())));
				}
				mServiceMinuteText.setText(mServiceMinute);
				mLabourPriceText.setText(getString(R.string.money_unit, mLabourPrice));
				mCateMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
				mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
				mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
				if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
					mTotalPrice = mServicePrice;
					refreshTotalPrice();
				}
			}
			break;
		case REQUEST_STAFF:
			// The staff picker answers with result code 2 instead of RESULT_OK.
			if (resultCode == 2 && data != null) {
				List<UserInfo2> userInfoList = (List<UserInfo2>) data.getSerializableExtra("selectedList");
				if (userInfoList == null) {
					userInfoList = new ArrayList<UserInfo2>();
				}
				int oldSize = mAddPeopleList.size();
				int newSize = userInfoList.size();
				boolean orderChanged = hasStaffChanged(userInfoList, mAddPeopleList);

				mAddPeopleList.clear();
				mAddPeopleList.addAll(userInfoList);
				
				mUserIds.clear();
				for (UserInfo2 userInfo2 : mAddPeopleList) {
					mUserIds.add(userInfo2.getUserId());
				}
				
				// Split 100 percent evenly between the current user and the added staff
				int manHour = 0;
				// With no earlier staff the split uses integer division and the remainder goes to
				// the current user: 3 helpers get 25 each and the user 25; 2 helpers get 33 each
				// and the user 34. When an existing selection changed, the user gets 100 and each
				// helper 0, since manHour stays 0.
				if (oldSize == 0) {
					manHour = 100 / (newSize + 1);
					defaultManNum = 100 - newSize * manHour;
				} else if (orderChanged) {
					defaultManNum = 100;
				}
				// An unchanged selection keeps every current share.
				if (orderChanged) {
					percentDefault.setText(defaultManNum + "");
					mPeopleNumberMap.clear();
					for (int i = 0; i < mAddPeopleList.size(); i++) {
						UserInfo2 userInfo2 = mAddPeopleList.get(i);
						mPeopleNumberMap.put(userInfo2.getUserId(), manHour);
					}
					mPeopleAdapter.notifyDataSetChanged();
				}
			}
			break;
		case REQUEST_MATERIAL:
			if (resultCode == RESULT_OK && data != null) {
				mGoodInfos.clear();
				ArrayList<StoreGoodInfor> goodInfos = data.getParcelableArrayListExtra("selectGoods");
				if (goodInfos != null) {
					mGoodInfos.addAll(goodInfos);
				}
				mMaterialAdapter.notifyDataSetChanged();
				// Material price is rebuilt from both lists: stock materials at their counts plus
				// repair materials at their store-and-srgId counts.
				mMaterialPrice = "0.00";
				for (StoreGoodInfor c : mGoodInfos) {
					if (!mMaterialNumberMap.containsKey(c.getGoodId())) {
						mMaterialNumberMap.put(c.getGoodId(), 1);
					}
					mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, AppUtils.multiplyDecimal2(c.getPrice(),
							mMaterialNumberMap.get(c.getGoodId())));
				}
				for (StoreGoodInfor c : mRepairMaterialGoodInfos) {
					mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, AppUtils.multiplyDecimal2(c.getPrice(),
							mRepairMaterialNumberMap.get(c.getStoreId() + c.getSrgId())));
				}
				// Stock materials show their total in mMaterialPriceText, while the
				// repair-material branch and adapter write to mCateMaterialPriceText.
				mMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
				mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
				mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
				if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
					mTotalPrice = mServicePrice;
					refreshTotalPrice();
				}
			}
			break;
		case RESULT_REPAIR_MATERIAL:
			if (resultCode == RESULT_OK && data != null) {
				mRepairMaterialGoodInfos.clear();
				ArrayList<StoreGoodInfor> goodInfos = data.getParcelableArrayListExtra("selectGoods");
				if (goodInfos != null) {
					mRepairMaterialGoodInfos.addAll(goodInfos);
				}
				mRepairMaterialAdapter.notifyDataSetChanged();
				mMaterialPrice = "0.00";
				// New repair materials start at count 1, adding one unit price each; existing
				// entries keep their counts.
				for (StoreGoodInfor c : mRepairMaterialGoodInfos) {
					if (!mRepairMaterialNumberMap.containsKey(c.getStoreId() + c.getSrgId())) {
						mRepairMaterialNumberMap.put(c.getStoreId() + c.getSrgId(), 1);
						mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, AppUtils.multiplyDecimal2(c.getPrice(), 1));
					} else {
						mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, AppUtils.multiplyDecimal2(c.getPrice(),
								mRepairMaterialNumberMap.get(c.getStoreId() + c.getSrgId())));
					}
				}
				for (StoreGoodInfor c : mGoodInfos) {
					mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, AppUtils.multiplyDecimal2(c.getPrice(),
							mMaterialNumberMap.get(c.getGoodId())));
				}
				mCateMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
				mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
				mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
				if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
					mTotalPrice = mServicePrice;
					refreshTotalPrice();
				}
			}
			break;
		case REQUEST_SIGN:
			if (resultCode == RESULT_OK && data != null) {
				mSignUnLockPath = data.getStringExtra("path");
				if (mSignUnLockPath != null) {
					String timeStamp = new SimpleDateFormat("", Locale.CHINA).format(new Date());
					String mediaFilePath = AppConstants.FILE_DIR + "/" + timeStamp
							+ "_lock.jpg_lock";

					// The signature is written as a locked copy under AppConstants.FILE_DIR, and
					// that copy's path is what saveRepairRecord stores.
					File mediaFileLocked = AppUtils.writeLockedFile(mSignUnLockPath, mediaFilePath);
					mSignPath = mediaFileLocked.getPath();

					MediaAttachment mediaAttachment = new MediaAttachment();
					mediaAttachment.mediaFile = mediaFileLocked;
					mediaAttachment.pathType = 275;
					ImageView btnAddAttachment = (ImageView) getLayoutInflater().inflate(R.layout.sign_attach_button,
							null);
					// The signature area holds at most one button; a new signature replaces the
					// old one, and tapping it opens the file through listener.
					mCustomerSignatureLayout.removeAllViews();
					mCustomerSignatureLayout.addView(btnAddAttachment);
					btnAddAttachment.setTag(mediaAttachment);
					btnAddAttachment.setClickable(true);
					btnAddAttachment.setOnClickListener(listener);
				}
			}
			break;
		case REQUEST_SATISFY:
			if (resultCode == RESULT_OK && data != null) {
				SatisfactionItem satisfactionItem = (SatisfactionItem) data.getSerializableExtra("satisfaction");
				if (satisfactionItem != null) {
					mSatisfactionId = satisfactionItem.getSatisfactionId();
					mTvSatisfaction.setText(satisfactionItem.getSatisfactionName());
				}
			}
			break;
		// Media results with these request codes are handed to AttachmentTask, which reads the
		// file type from the intent.
		case 274:
		case 275:
		case 277:
			if (resultCode == RESULT_OK) {
				new AttachmentTask(requestCode, data).execute();
			}
			break;
		// A picked gallery image is resolved to a file path, saved as a watermarked copy tagged
		// with the repair order code, and passed on to AttachmentTask as a fileType 274 photo
		// list. An unresolvable image only closes the dialog.
		case 281:
			if (resultCode == RESULT_OK && data != null) {
				final Uri uri = data.getData();
				new AsyncTask<String, Void, String>() {
					@Override
					protected void onPreExecute() {
						mProgressDialog = AppUtils.showProgressDialogById(OrderFinishActivity.this, R.string.please_wait_for_a_sec, 
								R.string.please_wait_for_a_sec, false, false, mProgressDialog);
					}

					@Override
					protected String doInBackground(String... params) {
						String imagePath = AppUtils.getPathFromUri(mContext, uri);
						if (AppUtils.isEmpty(imagePath)) {
							return null;
						}
						return ImageUtil.saveWatermarkedPhoto(mContext, imagePath, mRepairOrder.getRepairOrderCode(), "");
					}

					@Override
					protected void onPostExecute(String result) {
						if (! AppUtils.isEmpty(result)) {
							ArrayList<String> arrayList = new ArrayList<String>();
							arrayList.add(result);
							Intent intent = new Intent();
							intent.putExtra("fileType", 274);
							intent.putExtra("PHOTOS_KEY", arrayList);
							new AttachmentTask(requestCode, intent).execute();
						} else if (! isFinishing()) {
							mProgressDialog.dismiss();
						}
					}
				}.execute();
			}
			break;
		case REQUEST_QPI_ATTACHMENT:
			if (resultCode == RESULT_OK) {
				// The dialog is shown here so AttachmentTask's onPreExecute finds it showing and
				// does not open a second one.
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				new  AttachmentTask(requestCode, data).execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Locks media files off the main thread, records their paths in attachments, then adds grid
	 * entries before the add holder.
	 */
	private class AttachmentTask extends AsyncTask<Void, Void, Void> {

		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public AttachmentTask(int requestCode, Intent intent) {
			this.requestCode = requestCode;
			this.data = intent;
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec, 
						R.string.please_wait_for_a_sec, false, false, mProgressDialog);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			mediaFiles = new ArrayList<File>();
			if (data != null) {
				// When an intent is present its fileType extra replaces the request code,
				// defaulting to 0, which matches no case and adds nothing.
				requestCode = data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
			case 274:
				ArrayList<String> arrayList = data.getStringArrayListExtra("PHOTOS_KEY");
				File mediaFile = null;
				if (arrayList != null && !(arrayList.size() < 1)) {
					// Photo lists come in PHOTOS_KEY; each path is locked through
					// AppUtils.lockMediaFile and the locked file is kept.
					mIsTakePhoto = true;
					for (String f : arrayList) {
						mediaFile = AppUtils.lockMediaFile(f);
						mediaFiles.add(mediaFile);
					}
				}
				break;
			case 275:
				mediaFiles.add(AppUtils.lockCapturedMedia(data));
				break;
			case 277:
				mediaFiles.add(AppUtils.lockRecordedMedia(data));
				break;
			default:
				break;
			}
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (attachments == null) {
					attachments = new ArrayList<String>();
				}
				for (File file : mediaFiles) {
					if (file != null) {
						attachments.add(file.getPath());
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				AppUtils.dismissDialog(mProgressDialog);
			}
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (mediaFiles != null && mediaFiles.size() > 0) {
				for (File f : mediaFiles) {
					MediaAttachment mediaAttachment = new MediaAttachment();
					// File types map to entry types: 274 becomes 272, 275 becomes 273 and 277
					// becomes 274.
					switch (requestCode) {
					case 274:
						if (f != null && AppUtils.nullToEmpty(f.getPath()).contains("self_modified_")) {
							inflater.inflate(R.layout.image_attach_modified_button_downloaded,
								null);
						} else {
							inflater.inflate(R.layout.image_attach_button,
								null);
						}
						mediaAttachment.type = 272;
						break;
					case 275:
						inflater.inflate(R.layout.video_attach_button, 
								null);
						mediaAttachment.type = 273;
						break;
					case 277:
						inflater.inflate(R.layout.audio_attach_button, 
								null);
						mediaAttachment.type = 274;
						break;
					default:
						break;
					}
					if (f != null) {
						mediaAttachment.mediaFile = f;
					}
					if (mAttachmentsDataHolder == null) {
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					// New entries go just before the last item, so the add holder stays last; for
					// example [A, add] becomes [A, B, add]. An empty list gets the entry at index
					// 0.
					mAttachmentsDataHolder.add(mAttachmentsDataHolder.size() == 0 ? 0 : mAttachmentsDataHolder.size() - 1, mediaAttachment);
				}
			}
			mAttachmentAdapter.notifyDataSetChanged();
			// Fields are cleared once used, since each task instance runs only once.
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}

	/**
	 * Opens the signature file, which has pathType 275, through the same decrypt-and-open path as
	 * grid entries.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MediaAttachment mediaAttachment = (MediaAttachment) v.getTag();
			if (mediaAttachment != null) {
				if (mediaAttachment.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(mContext, -1,
							R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(mediaAttachment.mediaFile.getPath(), mContext, mProgressDialog);
				}
			}
		}
	};

	/**
	 * Performs the submit. The record is saved locally before any upload, so an upload failure
	 * leaves the data in place and marks the order for a later upload.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {

		private String mRepairMaterialResult;
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(mContext, 
					R.string.please_wait_for_a_sec,R.string.please_wait_for_a_sec,
					true, false, mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Repair-material orders not yet confirmed sync stock here and stop on any result
			// other than 1, before anything is saved. Confirmed orders already synced in
			// submitBill, so only the goods JSON is saved locally.
			if ("1".equals(mRepairOrder.getRepairMaterial())) {
				if (!mIsBillComfirm) {
					mRepairMaterialResult = syncRepairMaterialStock();
					int resultNum = -1;
					try {
						if (!AppUtils.isEmpty(mRepairMaterialResult)) {
							resultNum = new JSONObject(
									mRepairMaterialResult).getInt("result");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (resultNum != 1) {
						return null;
					}
				} else {
					saveGoodsInfo(mRepairOrderId, null);
				}
			}
			saveRepairRecord();
			// 上传用户位置
			try {
				// Coordinate upload uses type "3"; an IllegalStateException from it is only logged
				// and does not stop the submit.
				QPIApplication application = QPIApplication.getInstance();
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", mUserId);
				params.put("longitude", application.getLongitude());
				params.put("latitude", application.getLatitude());
				params.put("type", "3");
				AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncCommonData_uploadUserCoordinateTI.do", params);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			}
			
			MaintainSyncTool tool = new MaintainSyncTool(mContext);
			AttachmentUploader uploader = new AttachmentUploader(mContext, null, null);
			try {
				// Users and records are uploaded only when the order upload returns 1.
				if (tool.uploadRepairOrders(mRepairOrderId) == 1) {
					tool.uploadOrderUsers(mRepairOrderId);
					tool.uploadRepairRecords(mRepairOrderId);
				}
				List<String> recordIds = new ArrayList<String>();
				Cursor c = getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null, "repairOrderId"
						+ "=? AND currUserId=?", new String[] { mRepairOrderId, mUserId },
						null);
				if (c != null) {
					c.moveToPosition(-1);
					while (c.moveToNext()) {
						recordIds.add(c.getString(c.getColumnIndex("repairRecordId")));
					}
					c.close();
				}
				// Attachment rows of every record of this order for this user move to status "4"
				// unless already "5", then are reported as pending REPAIR_ATTACHMENT uploads.
				String whereCause = "status<> '5' AND serverTaskDetailId IN (" + AppUtils.joinQuoted(recordIds) + ")";
				ContentValues cValues = new ContentValues();
				cValues.put("status", "4");
				getContentResolver().update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, cValues, whereCause, null);
				uploader.reportPendingAttachmentInfo(recordIds.toArray(new String[recordIds.size()]), "REPAIR_ATTACHMENT");
			} catch (IllegalStateException e) {
                e.printStackTrace();
                // On upload failure the order is flagged doHasRecordUpload 1 and a "REFRESH DATA
                // ACTION" broadcast is sent; the activity still closes with a result.
                ContentValues values = new ContentValues();
                values.put("doHasRecordUpload", 1);
                getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
                		"repairOrderId=? AND currUserId" 
                		+ "='" + mUserId+"'", new String[] { mRepairOrderId });
                Intent intent = new Intent("REFRESH DATA ACTION");
                sendBroadcast(intent);
			} catch (IOException e) {
                e.printStackTrace();
                ContentValues values = new ContentValues();
                values.put("doHasRecordUpload", 1);
                getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
                		"repairOrderId=? AND currUserId" 
                		+ "='" + mUserId+"'", new String[] { mRepairOrderId });
                Intent intent = new Intent("REFRESH DATA ACTION");
                sendBroadcast(intent);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			// Repeats the stock-sync check made in doInBackground so a failed sync keeps the
			// screen open: result 2 redraws shortage warnings, anything else shows a failure
			// toast.
			if ("1".equals(mRepairOrder.getRepairMaterial()) && !mIsBillComfirm) {
				int resultNum = -1;
				try {
					if (!AppUtils.isEmpty(mRepairMaterialResult)) {
						resultNum = new JSONObject(
								mRepairMaterialResult).getInt("result");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (resultNum != 1) {
					if (resultNum == 2) {
						mRepairMaterialAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(mContext,
								R.string.submit_fail, Toast.LENGTH_SHORT)
								.show();
					}
					return;
				}
			}
			// The in-memory order mirrors the values written to the order row, so the caller
			// receives the updated state.
			mRepairOrder.setRepairOrderId(mRepairOrderId);
			mRepairOrder.setReceiptState(mAction.getResultStatus());
			mRepairOrder.setDefinitionName(mDefinition.getDefinitionName());
			mRepairOrder.setTaskOperateFlow(AppUtils.nullToEmpty(mRepairOrder.getTaskOperateFlow())
					+ "<" + mAction.getActionId() + ">");
			mRepairOrder.setCurrId(mRepairOrder.getOwnerId());
			mRepairOrder.setCurrName(mRepairOrder.getOwnerName());
			mRepairOrder.setSourId(mUserId);
			mRepairOrder.setSourName(mUserName);
			mRepairOrder.setCateId(mFirstCateId);
			mRepairOrder.setCateName( mFirstCateName);

			Intent intent = new Intent();
			intent.putExtra("repairOrder", mRepairOrder);
			intent.putExtra("isModified", true);
			setResult(RESULT_OK, intent);
			// Calls the superclass finish directly, skipping this class's finish() and its edit
			// checks.
			OrderFinishActivity.super.finish();
		}
	}

	/**
	 * Loads the workflow definition into mDefinition. The cursor is returned to the main thread
	 * and read there.
	 */
	private class DefinitionQueryTask extends AsyncTask<Void, Void, Cursor> {
		private String mDefinitionId;

		public DefinitionQueryTask(String definitionId) {
			mDefinitionId = definitionId;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String selection = "";
			// A null id leaves the selection empty, so every definition is read, and each row
			// overwrites mDefinition; the last row wins.
			if (mDefinitionId != null) {
				selection = " qpi_definition.definitionId = " + "'"
						+ mDefinitionId + "'";
			}
			return getContentResolver().query(QPIPhoneProvider.DEFINITION_URI, null, selection, null, null);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					mDefinition.setDefinitionId(cursor.getString(cursor.getColumnIndex("definitionId")));
					mDefinition.setDefinitionName(cursor.getString(cursor.getColumnIndex("definitionName")));
					mDefinition.setExtendColum(cursor.getString(cursor.getColumnIndex("extendColum")));
					mDefinition.setIsEnd(cursor.getInt(cursor.getColumnIndex("isEnd")));
					mDefinition.setIsFollow(cursor.getInt(cursor.getColumnIndex("isFollow")));
					mDefinition.setIsReject(cursor.getInt(cursor.getColumnIndex("isReject")));
					mDefinition.setIsStart(cursor.getInt(cursor.getColumnIndex("isStart")));
					mDefinition.setOperName(cursor.getString(cursor.getColumnIndex("operName")));
					mDefinition.setSubAction(cursor.getString(cursor.getColumnIndex("subAction")));
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
	}

	/**
	 * Reads this user's records of this order with actionId "2", newest first, and uses the newest
	 * one.
	 */
	private class RecordQueryTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			String selection = "repairOrderId=? and actionId" 
					+ "=? AND currUserId='" + mUserId+"'";
			String[] selectionArgs = new String[] { mRepairOrderId, "2" };
			String sortOrder = "submitDate desc";
			return getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null, selection, selectionArgs, sortOrder);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				int serviceTime;
				if (cursor.moveToFirst()) {
					// The actual minutes are prefilled as the minutes from that record's
					// submitDate to now.
					serviceTime = AppUtils.getTimeDiff(cursor.getString(cursor.getColumnIndex("submitDate")), 
							AppUtils.getCurrentTime(), "minute");
					mServiceMinuteActualEdit.setText(AppUtils.formatDecimal1(serviceTime+""));
					String helpUserIds = cursor.getString(cursor.getColumnIndex("helpUserIds"));
					if (! AppUtils.isEmpty(helpUserIds)) {
						// helpUserIds is placed into the IN clause as stored; saveRepairRecord
						// writes it through AppUtils.wrapEach.
						String selection = "qpi_user" + "."
								+ "userId in (" + helpUserIds + ")";
						Cursor userCursor = getContentResolver().query(QPIPhoneProvider.USER_DISTINCT_URI,
								new String[] { "userId", "userName" }, selection, null, null);
						if (userCursor != null) {
							userCursor.moveToFirst();
							while (!userCursor.isAfterLast()) {
								String userId = userCursor.getString(userCursor.getColumnIndex("userId"));
								String userName = userCursor.getString(userCursor.getColumnIndex("userName"));
								mUserIds.add(userId);
								mUserNames.add(userName);
								userCursor.moveToNext();
							}
							userCursor.close();
							mStaffAdapter.notifyDataSetChanged();
						}
					}
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * Lists selected service categories with a count stepper; each change adjusts minutes and
	 * labour by the difference from the stored count.
	 */
	class CateAdapter extends BaseAdapter {
		private Context mContext;
		private List<Cate> cates;

		public CateAdapter(Context context, List<Cate> cates) {
			this.mContext = context;
			this.cates = cates;
		}

		@Override
		public int getCount() {
			return cates.size();
		}

		@Override
		public Object getItem(int position) {
			return cates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CateHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				holder = new CateHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.numberVariateView = (NumberVariateView) convertView.findViewById(R.id.numberVariateView);
				holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
				convertView.setTag(holder);
			} else {
				holder = (CateHolder) convertView.getTag();
			}
			// After bill confirm the stepper is replaced by the plain count.
			if (mIsBillComfirm) {
				holder.numberVariateView.setVisibility(View.GONE);
				holder.numberText.setVisibility(View.VISIBLE);
			} else {
				holder.numberVariateView.setVisibility(View.VISIBLE);
				holder.numberText.setVisibility(View.GONE);
			}
			final Cate cate = cates.get(position);
			holder.nameText.setText(cate.getCateName());
			holder.numberText.setText("" + mCateNumberMap.get(cate.getCateId()));
			holder.numberVariateView.setNumber(mCateNumberMap.get(cate.getCateId()));
			holder.numberVariateView.setOnNumberVariateListener(new NumberVariateView.NumberVariateListener() {
				@Override
				public void onAdd() {
				}

				@Override
				public void onValueChanged(int number) {
					// Only the change is applied: going from 2 to 3 with manHour 1.5 adds 1.5
					// minutes and one labour cost.
					Integer count = mCateNumberMap.get(cate.getCateId());
					count = count == null ? 0 : count;
					mServiceMinute = AppUtils.addDecimal1(mServiceMinute, AppUtils.multiplyDecimal1(cate.getManHour(), number
							- count));
					mLabourPrice = AppUtils.addDecimal2(mLabourPrice, AppUtils.multiplyDecimal2(cate.getLabourCost(), number
							- count));
					mServiceMinuteText.setText(mServiceMinute);
					mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
					mCateNumberMap.put(cate.getCateId(), number);

					mLabourPriceText.setText(getString(R.string.money_unit, mLabourPrice));
					mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
					mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
					if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
						mTotalPrice = mServicePrice;
						refreshTotalPrice();
					}
				}

				@Override
				public void onLimitReached(boolean min) {
					// At the lower limit the category is removed and its whole count is subtracted
					// from minutes and labour before its count entry is dropped.
					if (min) {
						mCates.remove(position);
						Integer count = mCateNumberMap.get(cate.getCateId());
						count = count == null ? 0 : count;
						mServiceMinute = AppUtils.addDecimal1(mServiceMinute,
								AppUtils.multiplyDecimal1(cate.getManHour(), - count));
						mLabourPrice = AppUtils.addDecimal2(mLabourPrice, 
								AppUtils.multiplyDecimal2(cate.getLabourCost(), - count));
						mServiceMinuteText.setText(mServiceMinute);
						mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
						mLabourPriceText.setText(getString(R.string.money_unit, mLabourPrice));
						mCateNumberMap.remove(cate.getCateId());
						mCateAdapter.notifyDataSetChanged();
						mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
						mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
						removeEmptyCates();
						if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
							mTotalPrice = mServicePrice;
							refreshTotalPrice();
						}
					}
				}
			});
			return convertView;
		}

		class CateHolder {
			TextView nameText;
			NumberVariateView numberVariateView;
			TextView numberText;
		}
	}

	/**
	 * Lists helpers with percent steppers that move shares in steps of 5 between a helper and the
	 * current user.
	 */
	class PeopleAdapter extends BaseAdapter {
		private Context mContext;
		private List<UserInfo2> mUsers;

		public PeopleAdapter(Context mContext, List<UserInfo2> mUsers) {
			this.mContext = mContext;
			this.mUsers = mUsers;
		}

		@Override
		public int getCount() {
			return mUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return mUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.addpeople_item, null);
			}
			NumberVariatePercentView countNum = (NumberVariatePercentView) convertView.findViewById(R.id.count_num);
			TextView choosenName = (TextView) convertView.findViewById(R.id.choosen_name);
			final UserInfo2 userInfo = mUsers.get(position);
			choosenName.setText(userInfo.getUserName());
			countNum.setNumber(mPeopleNumberMap.get(userInfo.getUserId()));

			countNum.setOnNumberVariateListener(new NumberVariatePercentView.NumberVariatePercentListener() {

				@Override
				public void onValueChanged(boolean min, View view, int percent) {
					Integer count = mPeopleNumberMap.get(userInfo.getUserId());
					count = count == null ? 0 : count;
					// Going below the minimum removes the helper and returns its whole share to
					// the current user; otherwise 5 percent moves back from the helper to the
					// current user.
					if (min) {
						mUsers.remove(userInfo);
						mPeopleNumberMap.remove(userInfo.getUserId());
						defaultManNum += count;
					} else {
						mPeopleNumberMap.put(userInfo.getUserId(), count - 5);
						defaultManNum += 5;
					}
					percentDefault.setText(defaultManNum + "");
					mPeopleAdapter.notifyDataSetChanged();
				}

				@Override
				public void onAdd(View view) {
					Integer count = mPeopleNumberMap.get(userInfo.getUserId());
					count = count == null ? 0 : count;
					// Adding takes 5 percent from the current user, or all that remains when less
					// than 5 is left; for example with 3 left the helper gains 3 and the user
					// drops to 0.
					if ((defaultManNum - 5) < 0) {
						mPeopleNumberMap.put(userInfo.getUserId(), count + defaultManNum);
						defaultManNum = 0;
					} else {
						mPeopleNumberMap.put(userInfo.getUserId(), count + 5);
						defaultManNum -= 5;
					}
					percentDefault.setText(defaultManNum + "");
					mPeopleAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	/**
	 * Lists stock materials; count changes adjust mMaterialPrice by price times the change, and
	 * reaching the minimum removes the good and its count.
	 */
	class MaterialAdapter extends BaseAdapter {
		private Context mContext;
		private List<StoreGoodInfor> goodInfos;

		public MaterialAdapter(Context context, List<StoreGoodInfor> goodInfos) {
			this.mContext = context;
			this.goodInfos = goodInfos;
		}

		@Override
		public int getCount() {
			return goodInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return goodInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MaterialHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				holder = new MaterialHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.numberVariateView = (NumberVariateView) convertView.findViewById(R.id.numberVariateView);
				holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
				convertView.setTag(holder);
			} else {
				holder = (MaterialHolder) convertView.getTag();
			}
			if (mIsBillComfirm) {
				holder.numberVariateView.setVisibility(View.GONE);
				holder.numberText.setVisibility(View.VISIBLE);
			} else {
				holder.numberVariateView.setVisibility(View.VISIBLE);
				holder.numberText.setVisibility(View.GONE);
			}
			final StoreGoodInfor goodInfo = goodInfos.get(position);
			// The standard is appended to the name only when it is not empty.
			holder.nameText.setText(goodInfo.getGoodName() + (AppUtils.isEmpty(goodInfo.getStandard()) ? "" : goodInfo.getStandard()));
			holder.numberText.setText("" + mMaterialNumberMap.get(goodInfo.getGoodId()));
			holder.numberVariateView.setNumber(mMaterialNumberMap.get(goodInfo.getGoodId()));
			holder.numberVariateView.setOnNumberVariateListener(new NumberVariateView.NumberVariateListener() {
				@Override
				public void onAdd() {
				}

				@Override
				public void onValueChanged(int number) {
					Integer count = mMaterialNumberMap.get(goodInfo.getGoodId());
					count = count == null ? 0 : count;
					mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, 
							AppUtils.multiplyDecimal2(goodInfo.getPrice(), number - count));
					mMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
					mMaterialNumberMap.put(goodInfo.getGoodId(), number);
					mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
					mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
					if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
						mTotalPrice = mServicePrice;
						refreshTotalPrice();
					}
				}

				@Override
				public void onLimitReached(boolean min) {
					if (min) {
						mGoodInfos.remove(position);
						Integer count = mMaterialNumberMap.get(goodInfo.getGoodId());
						count = count == null ? 0 : count;
						mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, 
								AppUtils.multiplyDecimal2(goodInfo.getPrice(), - count));
						mMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
						mMaterialNumberMap.remove(goodInfo.getGoodId());
						mMaterialAdapter.notifyDataSetChanged();
						removeEmptyGoods();
						mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
						mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
						if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
							mTotalPrice = mServicePrice;
							refreshTotalPrice();
						}
					}
				}
			});
			return convertView;
		}

		class MaterialHolder {
			TextView nameText;
			NumberVariateView numberVariateView;
			TextView numberText;
		}

	}

	/**
	 * Lists helper names with a delete button that is hidden after bill confirm.
	 */
	class StaffAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> staffs;

		public StaffAdapter(Context context, List<String> staffs) {
			this.mContext = context;
			this.staffs = staffs;
		}

		@Override
		public int getCount() {
			return staffs.size();
		}

		@Override
		public Object getItem(int position) {
			return staffs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			StaffHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				holder = new StaffHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.deleteView = convertView.findViewById(R.id.iv_delete);
				convertView.setTag(holder);
			} else {
				holder = (StaffHolder) convertView.getTag();
			}
			convertView.findViewById(R.id.numberVariateView).setVisibility(View.GONE);
			holder.nameText.setText(staffs.get(position));
			if (mIsBillComfirm) {
				holder.deleteView.setVisibility(View.INVISIBLE);
			} else {
				holder.deleteView.setVisibility(View.VISIBLE);
			}
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mUserNames and mUserIds are removed at the same position, so the two lists
					// must stay in step.
					mUserNames.remove(position);
					mUserIds.remove(position);
					mStaffAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

		class StaffHolder {
			TextView nameText;
			View deleteView;
		}
	}
	
	/**
	 * Lists repair materials taken from stores; counts are keyed by storeId plus srgId and limited
	 * to four digits.
	 */
	class RepairMaterialAdapter extends BaseAdapter {
		private Context mContext;
		private List<StoreGoodInfor> repairMaterialGoodInfos;

		public RepairMaterialAdapter(Context context, List<StoreGoodInfor> repairMaterialGoodInfos) {
			this.mContext = context;
			this.repairMaterialGoodInfos = repairMaterialGoodInfos;
		}

		@Override
		public int getCount() {
			return repairMaterialGoodInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return repairMaterialGoodInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RepairMaterialHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				holder = new RepairMaterialHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.numberVariateView = (NumberVariateView) convertView.findViewById(R.id.numberVariateView);
				holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
				convertView.setTag(holder);
				holder.numberVariateView.setMaxLength(4);
			} else {
				holder = (RepairMaterialHolder) convertView.getTag();
			}
			
			if (mIsBillComfirm) {
				holder.numberVariateView.setVisibility(View.GONE);
				holder.numberText.setVisibility(View.VISIBLE);
			} else {
				holder.numberVariateView.setVisibility(View.VISIBLE);
				holder.numberText.setVisibility(View.GONE);
			}
			
			final StoreGoodInfor goodInfo = repairMaterialGoodInfos.get(position);
			boolean isOverLimit = false;
			// goodNumber is set only when the server reported a shortage; for example an available
			// 3 against a chosen 5 shows the warning.
			if (!AppUtils.isEmpty(goodInfo.getGoodNumber())) {
				int goodNumber = Integer.valueOf(goodInfo.getGoodNumber());
				Integer count = mRepairMaterialNumberMap.get(goodInfo.getStoreId()+ goodInfo.getSrgId());
				if (goodNumber < (count == null ? 0 : count)) {
					isOverLimit = true;
				}
			}
			if (isOverLimit) {
				holder.descriptionText.setVisibility(View.VISIBLE);
			} else {
				holder.descriptionText.setVisibility(View.GONE);
			}
			holder.nameText.setText(goodInfo.getGoodName() 
					+ (AppUtils.isEmpty(goodInfo.getStandard()) ? "" : goodInfo.getStandard()) + ""
					+ goodInfo.getPrice() + ")");
			holder.numberText.setText("" + mRepairMaterialNumberMap.get(goodInfo.getStoreId() + goodInfo.getSrgId()));
			// Items without a count entry show 0 on the stepper.
			if (mRepairMaterialNumberMap.get(goodInfo.getStoreId() + goodInfo.getSrgId()) != null) {
				holder.numberVariateView.setNumber(mRepairMaterialNumberMap.get(goodInfo.getStoreId() + goodInfo.getSrgId()));
			} else {
				holder.numberVariateView.setNumber(0);
			}
			holder.numberVariateView.setOnNumberVariateListener(new NumberVariateView.NumberVariateListener() {
				@Override
				public void onAdd() {
				}

				@Override
				public void onValueChanged(int number) {
					Integer count = mRepairMaterialNumberMap.get(goodInfo.getStoreId() + goodInfo.getSrgId());
					count = count == null ? 0 : count;
					mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, 
							AppUtils.multiplyDecimal2(goodInfo.getPrice(), number - count));
					mRepairMaterialNumberMap.put(goodInfo.getStoreId() + goodInfo.getSrgId(), number);
					mCateMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
					mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
					mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
					if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
						mTotalPrice = mServicePrice;
						refreshTotalPrice();
					}
				}

				@Override
				public void onLimitReached(boolean min) {
					// At the lower limit the item is removed and one unit price is subtracted from
					// the material total.
					if (min) {
						mRepairMaterialGoodInfos.remove(position);
						mMaterialPrice = AppUtils.addDecimal2(mMaterialPrice, 
								AppUtils.multiplyDecimal2(goodInfo.getPrice(), -1));
						mRepairMaterialNumberMap.remove(goodInfo.getStoreId() + goodInfo.getSrgId());
						mRepairMaterialAdapter.notifyDataSetChanged();
						mCateMaterialPriceText.setText(getString(R.string.money_unit, mMaterialPrice));
						mServicePrice = AppUtils.addDecimal2(mLabourPrice, mMaterialPrice);
						mServicePriceText.setText(getString(R.string.money_unit, mServicePrice));
						if (AppUtils.isEmpty(mServicePriceActualEdit.getText().toString())) {
							mTotalPrice = mServicePrice;
							refreshTotalPrice();
						}
					}
				}
			});
			return convertView;
		}

		class RepairMaterialHolder {
			TextView nameText;
			NumberVariateView numberVariateView;
			TextView numberText;
			TextView descriptionText;
		}

	}
	
	/**
	 * Returns true when the sizes differ or an old entry is missing from the new list, using
	 * UserInfo2's equals. Two empty lists count as unchanged; for example [A, B] against [B, A] is
	 * unchanged, and against [A, C] is changed.
	 */
	private boolean hasStaffChanged(List<UserInfo2> user1, List<UserInfo2> user2) {
		boolean hasStaffChanged = false;
		if (user2.size() != 0 || user1.size() != 0) {
			if (user2.size() == user1.size()) {
				for (int i = 0; i < user2.size(); i++) {
					UserInfo2 userInfo2 = user2.get(i);
					if (!user1.contains(userInfo2)) {
						hasStaffChanged = true;
						break;
					}
				}
			} else {
				hasStaffChanged = true;
			}
		}
		return hasStaffChanged;
	}
	
	/**
	 * Sets the repairMaterial flag on this user's local order row.
	 */
	private void updateRepairMaterialField(String isChecked) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("repairMaterial", isChecked);
		getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, initialValues, "currUserId"
				+ "=? AND repairOrderId=?", new String[] { mUserId, mRepairOrderId });
	}
	
	/**
	 * Sends the material-use flag on a separate thread without waiting; an IllegalStateException
	 * is only logged.
	 */
	private void uploadMaterialUsage(final String isChecked) {
		new Thread() {
			
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("taskId", mRepairOrderId);
				params.put("ifUseMaterial", isChecked);
				try {
					AppUtils.httpPost("http://203.0.113.10:5902/qpi/page/mobile/sync_SyncMaintainTask_uploadifUseMaterialTI.do", params);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Serializes repair materials as goodId, number, srgId and houseId per item, the same shape
	 * loadRepairMaterials reads back. It prunes zero counts first, keeping the item whose goodId
	 * equals id.
	 */
	private String buildRepairMaterialJson(String id) {
		removeEmptyRepairMaterials(id);
		StoreGoodInfor store;
		Integer count;
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < mRepairMaterialGoodInfos.size(); i++) {
			store = mRepairMaterialGoodInfos.get(i);
			count = mRepairMaterialNumberMap.get(store.getStoreId() + store.getSrgId());
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("goodId", store.getGoodId());
				jsonObject.put("number", count);
				jsonObject.put("srgId", store.getSrgId());
				jsonObject.put("houseId", store.getStoreId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jsonObject);
		}
		return jsonArray.toString();
	}
	
	/**
	 * Saves the current repair materials as goodsInfo on this order and user's store good order
	 * row.
	 */
	private void saveGoodsInfo(String tag, String repairMaterialId) {
		ContentValues cValues = new ContentValues();
		cValues.put("goodsInfo", buildRepairMaterialJson(repairMaterialId));
		getContentResolver().update(QPIPhoneProvider.STORE_GOOD_ORDER_URI, cValues, "taskId=? AND userId=?", new String[]{mRepairOrderId, mUserId});
	}
	
}
