/*
 * Hosts the form a user fills in to carry out one workflow action on a repair order, then records
 * or submits the result. The action, the order and the caller's mode come from the launching
 * Intent. The action's flags decide which sections are shown, and those flags also select which
 * server dictionaries are fetched and whether the workflow definition is read from the local
 * provider. Attachments arrive through other activities and AttachmentTask, which fill
 * mAttachments and the grid's holder list. On submit, submitIfValid checks the form and builds a
 * JSON array from the form rows. It then hands that array to SaveAndUploadTask, SubmitRecordTask
 * or WebSubmitTask, and each finishes with a result Intent. Many fields are written by background
 * tasks and read by UI handlers, so the order in which loads complete matters.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.CateSummary;
import com.talvifen.model.CheckableItem;
import com.talvifen.model.CodeItem;
import com.talvifen.model.DutyKnowledge;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.WorkflowDefinition;
import com.talvifen.model.Cate;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.QPIBottomBar;
import com.talvifen.ui.customviews.TextAndEditLayout;
import com.talvifen.ui.customviews.TextAndSelectLayout;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.XmlParseTool;
import com.talvifen.attachment.AttachmentUploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick dispatches on the identity of the clicked view, and onSignClicked comes from the bottom
 * bar and leads to the customer-confirmation flow.
 */
public class AutoFormActivity extends BaseFlingActivity implements OnClickListener,QPIBottomBar.SignClickListener{

	/**
	 * onActivityResult uses this request code to run an AttachmentTask, which then branches on the
	 * result's "fileType" extra rather than on this code.
	 */
	private final static int REQUEST_QPI_ATTACHMENT = 2336;
	private Context mContext;
	private TextView mTvTitle;
	private QPIBottomBar mQpiBottomBar;
	private LinearLayout mAttachmentLayout;
	/**
	 * This progress dialog is shared by the dictionary load, the definition load, attachment
	 * handling and file opening. Each caller passes the current instance to
	 * AppUtils.showProgressDialogById and stores the dialog it returns.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the local paths of chosen media. It sets the "attachments" flag, drives the timeout
	 * photo check and feeds the attachment rows in saveRecord. AttachmentTask appends to it on a
	 * background thread, and a long-press delete removes from it.
	 */
	private ArrayList<String> mAttachments;
	/**
	 * Backs the attachment grid. The add-button holder is added first, and AttachmentTask inserts
	 * new holders before the last slot, so the add button stays at the end.
	 */
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	private MediaAttachment btnAddAttachmentHolder;
	private LayoutInflater mLayoutInflater;
	private AttachmentFileAdapter mAttachmentAdapter;
	private GridView gvRecordAttachment;

	private Button mBtnTextRight,mBtnTimeout;
	/**
	 * DefinitionLoadTask fills this on a background thread, and loadRejectDefinition may overwrite
	 * it. saveRecord and onSignClicked read its definition name.
	 */
	private WorkflowDefinition mDefinition;

	private LinearLayout mFormLayout;
	private View mFollowLayout,mCateNumberLayout,mRespondTypeLayout,mRejectReasonLayout,mRemarkLayout,mPayAVisitLayout
				,mFirstClassificationLayout,mSecondClassificationLayout,mThirdClassificationLayout,mMoreCate,mManHourLayout
				,mHelpUser,mFaultCodeLayout,mKnowLayout,mIvArrow,mLackMaterialLayout;
	private EditText mEtCateNumber,mEtRecordDesc;
	private TextView mTvFollow,mTvManHour,mTvSecond,mTvThird,mTvFaultCode,mTvKnow,mTvMoreCate,mTvHelpUser,mTvRespondType,mTvRejectReason,tvMatRemark;
	private ListView mlvRemark;
	private LinearLayout mTimeoutLayout;
	private TextView mTvFirst,mTvRemark;
	private AlertDialog.Builder mRejectReasonDialog;
	private Dialog mRespondTypeDialog,mRemarkDialog;

	/**
	 * Used only by the long-press delete, to remove an attachment that already has a fileId.
	 */
	private MaintainTaskRecordManager qpiProjectTaskUtil;

	private BaseAdapter adapterRemark;
	/**
	 * mIsTimeout follows the selected state of the timeout button. mIsTakePhoto is set when a
	 * photo list comes back.
	 */
	private boolean mIsTimeout,mIsTakePhoto;
	private boolean isDeleteFile = false;
	/**
	 * In the three selection indexes, -1 means nothing is chosen. Every save path checks for a
	 * value above -1 before it indexes the matching list.
	 */
	private int mRespondTypeSelectedPosition = -1;
	private int mRemarkSelectedPosition = -1;
	private int mRejectReasonSelectedPosition = -1;
	private CheckBox mCbPayAVisit;

	private XmlParseTool xmlParseTool;

	/**
	 * mRemarks is filled by both the "remark" and "shortMaterial" dictionary loads. It is also
	 * read by the remark list adapter and by both the remark and lack-material dialogs.
	 */
	private ArrayList<CheckableItem> mRespondTypes,mRemarks,mRejectReasons;

	private RepairOrder mRepairOrder;
	/**
	 * Set only when the definition id is empty or the definition has a nonzero isEnd. It is passed
	 * to FollowActivity as the "cate" extra.
	 */
	private Cate mCate;
	/**
	 * mUserIds holds the helper user ids joined by commas. peopleOrderList holds the raw helper
	 * JSON that saveRecord compares with the order's stored value.
	 */
	private String mFollowId,mUserName,mUserId,
				   mRepairOrderId,mProjectId,
				   mFirstCateId,mSecondCateId,mThirdCateId,mMoreCateStr,mTemp,
				   mUserIds,peopleOrderList;
	/**
	 * Both start at 0.0. CateManHourTask shows their sum followed by the minute string.
	 */
	private Double mMoreCateManHour=0.0,mManHour=0.0;
	/**
	 * The intent value is replaced in initViews by the "sortNum" preference, and saveRecord writes
	 * the value plus one back to that preference.
	 */
	private int mCurrentSortNum;
	/**
	 * Must be non-null, because initViews reads its flags with no check. loadRejectDefinition may
	 * change its result status before records are written.
	 */
	private ActionInfo mAction;

	/**
	 * Rebuilt from helper JSON. It is passed to CurrentManActivity so that screen can show the
	 * current selection.
	 */
	private List<UserInfo2> mUserSelectedList;
	/**
	 * Handed back to CateMoreActivity so the earlier selection comes back with it;
	 * onActivityResult replaces it.
	 */
	private ArrayList<CateSummary> mMoreCateLists;
	/**
	 * "ACTION_FROM_WEB" here sends non-handle submissions straight to the server through
	 * WebSubmitTask.
	 */
	private String mActivityAction;
	private ArrayList<String> mUserids;
	private ArrayList<String> mUsernames;
	/**
	 * Set from the fault-code picker result. saveRecord stores its code id, or an empty string
	 * when it is null.
	 */
	private CodeItem mFaultCode;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.auto_form);
		mContext = this;
		
		// The repair order extra must be present, because its id and category are read at once.
		Intent intent = getIntent();
		mActivityAction = intent.getAction();
		mAction = (ActionInfo) intent.getSerializableExtra("action");
		mRepairOrder = (RepairOrder) intent.getSerializableExtra("repairOrder");
		mRepairOrderId = mRepairOrder.getRepairOrderId();
		mProjectId = intent.getStringExtra("projectId");
		// initViews later overwrites this value with the stored preference.
		mCurrentSortNum = intent.getIntExtra("sortNum",-1);
		mFirstCateId = mRepairOrder.getCateId();
		
		xmlParseTool = new XmlParseTool();

		mRespondTypes = new ArrayList<CheckableItem>();
		mRemarks = new ArrayList<CheckableItem>();
		mRejectReasons = new ArrayList<CheckableItem>();
		mUserSelectedList = new ArrayList<UserInfo2>();

		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
	
		// Runs last because the helper parsing inside initViews fills mUserSelectedList and the
		// selection lists created above.
		initViews();
	}

	/**
	 * Looks up and wires every view and parses the existing helper list. It shows or hides
	 * sections from the action's flags and starts the man-hour, dictionary and definition loads.
	 * It finishes by building the attachment grid with its add button.
	 */
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if(mTvTitle != null && mAction != null){
			mTvTitle.setText(mAction.getActionName());
		}
		mQpiBottomBar = (QPIBottomBar) findViewById(R.id.bottomBar);
		mQpiBottomBar.setVideoVisible(View.GONE);
		mQpiBottomBar.setRecordVisible(View.GONE);
		mQpiBottomBar.setSignClickListener(this);
		mQpiBottomBar.setRepairOrderCode(mRepairOrder.getRepairOrderCode());
		mQpiBottomBar.setAction(mAction);

		mDefinition = new WorkflowDefinition();
		mLayoutInflater = getLayoutInflater();

		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		// This container stays hidden. Attachments are shown in the grid built at the end of this
		// method.
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
		mAttachmentLayoutParent.setVisibility(View.GONE);
		mAttachments = new ArrayList<String>();

		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);
		mBtnTextRight = ((Button) findViewById(R.id.btnTextRight));
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		mFormLayout = (LinearLayout) findViewById(R.id.formLayout);

		mFollowLayout = findViewById(R.id.llIsFollow);
		mFollowLayout.setOnClickListener(this);
		mCateNumberLayout = findViewById(R.id.llCateNumber);

		mRespondTypeLayout = findViewById(R.id.llRespondType);
		mRespondTypeLayout.setOnClickListener(this);
		mTvRespondType = (TextView) findViewById(R.id.tvRespondType);

		mRemarkLayout = findViewById(R.id.llRemark);
		mPayAVisitLayout = findViewById(R.id.llPayAVisit);

		mlvRemark = (ListView) findViewById(R.id.lvRemark);
		// Keeps the list single-choice: every item is unchecked, the tapped one is checked and its
		// index is remembered.
		mlvRemark.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mRemarkSelectedPosition = position;
				for(CheckableItem item:mRemarks){
					item.setChecked(false);
				}
				mRemarks.get(position).setChecked(true);
				adapterRemark.notifyDataSetChanged();
			}
		});
		adapterRemark = new RemarkAdapter();
		mlvRemark.setAdapter(adapterRemark);

		mCbPayAVisit = (CheckBox) findViewById(R.id.cb_pay_a_visit);
		// Checking the box shows the list and preselects the first item. Unchecking it hides the
		// list and resets the index to -1, so saveRecord leaves out the satisfaction value.
		mCbPayAVisit.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mlvRemark.setVisibility(View.VISIBLE);
					if(mRemarks != null && mRemarks.size()>0){
						mRemarkSelectedPosition = 0;
						for(CheckableItem item:mRemarks){
							item.setChecked(false);
						}
						mRemarks.get(0).setChecked(true);
						adapterRemark.notifyDataSetChanged();
					}
				}else{
					mlvRemark.setVisibility(View.GONE);
					mRemarkSelectedPosition = -1;
				}
			}
		});
		mRemarkLayout.setOnClickListener(this);
		mTvRemark = (TextView) findViewById(R.id.tvRemark);

		mRejectReasonLayout = findViewById(R.id.llRejectReason);
		mRejectReasonLayout.setOnClickListener(this);
		mTvRejectReason = (TextView) findViewById(R.id.tvRejectReason);

		mLackMaterialLayout = findViewById(R.id.lackMark);
		mLackMaterialLayout.setOnClickListener(this);
		tvMatRemark = (TextView) findViewById(R.id.tvMatRemark);

		mEtCateNumber = (EditText) findViewById(R.id.etCateNumber);
		mTvFirst = (TextView) findViewById(R.id.tvFirstClassification);
		mTvFirst.setText(mRepairOrder.getCateName());

		mTvSecond = (TextView) findViewById(R.id.tvSecondClassification);
		mTvThird = (TextView) findViewById(R.id.tvThirdClassification);
		mFirstClassificationLayout = findViewById(R.id.llFirstClassification);
		mSecondClassificationLayout = findViewById(R.id.llSecondClassification);
		mSecondClassificationLayout.setOnClickListener(this);
		mThirdClassificationLayout = findViewById(R.id.llThirdClassification);
		mThirdClassificationLayout.setOnClickListener(this);

		//协助人
		mHelpUser = findViewById(R.id.llHelpUser);
		mHelpUser.setOnClickListener(this);
		mTvHelpUser = (TextView) findViewById(R.id.tvHelpUser);
		mHelpUser.setVisibility(View.GONE);

		// Null is turned into an empty string and written back, so saveRecord's equals check
		// compares two non-null values. An unchanged helper list therefore causes no helpUserInfo
		// update.
		peopleOrderList = AppUtils.nullToEmpty(mRepairOrder.getHelpUserInfo());
		mRepairOrder.setHelpUserInfo(peopleOrderList);

		String  name = "";
		mUserSelectedList.clear();
		mUserIds = "";
		// Entries whose "type" is "1" are skipped. Every other entry adds its name followed by
		// ";", a UserInfo2 and its id to the comma-joined list. For example, entries for users a
		// (type "2") and b (type "1") give the name "A;" and mUserIds "a". A missing key throws a
		// JSONException, which is caught after the earlier entries were already added.
		if (!AppUtils.isEmpty(mRepairOrder.getHelpUserInfo())) {
			try {
				JSONArray jsonArrayAll = new JSONArray(mRepairOrder.getHelpUserInfo());
				for(int i=0;i < jsonArrayAll.length();i++){
					JSONObject jsonObject = jsonArrayAll.getJSONObject(i);
					String user_Name = jsonObject.getString("userName");
					if(!"1".equals(jsonObject.getString("type"))){
						name =name+user_Name+";";
						UserInfo2 userInfo = new UserInfo2();
						userInfo.setUserId(jsonObject.getString("userId"));
						userInfo.setUserName(user_Name);
						userInfo.setRate(AppUtils.yuanToFen(jsonObject.getString("rate")));
						mUserSelectedList.add(userInfo);
						if(mUserIds.length() > 0){
							mUserIds += ",";
						}
						mUserIds += userInfo.getUserId();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		mTvHelpUser.setText(name);

		mMoreCate = findViewById(R.id.llMoreCate);
		mMoreCate.setOnClickListener(this);
		mTvMoreCate = (TextView) findViewById(R.id.tvMoreCate);

		mManHourLayout = findViewById(R.id.llManHour);
		mTvManHour = (TextView) findViewById(R.id.tvManHour);

		mBtnTimeout = (Button) findViewById(R.id.btnTimeout);
		mTimeoutLayout = (LinearLayout) findViewById(R.id.llTimeout);
		mFaultCodeLayout = findViewById(R.id.fcodeLayout);
		mFaultCodeLayout.setOnClickListener(this);
		mTvFaultCode = (TextView) findViewById(R.id.tvFaultCode);

		mKnowLayout = findViewById(R.id.knowLayout);
		mTvKnow = (TextView) findViewById(R.id.tvKnow);
		mIvArrow = findViewById(R.id.ivArrow);

		// Whichever branch runs, the cate number, classification, more-cate, man-hour and
		// fault-code rows end up hidden. The helper row was hidden earlier anyway.
		if(mAction.getIsDispatch() == 1){//派单
			mCateNumberLayout.setVisibility(View.GONE);
			mFirstClassificationLayout.setVisibility(View.GONE);
			mSecondClassificationLayout.setVisibility(View.GONE);
			mThirdClassificationLayout.setVisibility(View.GONE);
			mMoreCate.setVisibility(View.GONE);
			mManHourLayout.setVisibility(View.GONE);
			mFaultCodeLayout.setVisibility(View.GONE);
		}else{
			mFaultCodeLayout.setVisibility(View.GONE);
			mCateNumberLayout.setVisibility(View.GONE);
			mFirstClassificationLayout.setVisibility(View.GONE);
			mSecondClassificationLayout.setVisibility(View.GONE);
			mThirdClassificationLayout.setVisibility(View.GONE);
			mHelpUser.setVisibility(View.GONE);
			mMoreCate.setVisibility(View.GONE);
			mManHourLayout.setVisibility(View.GONE);
		}
		// Handle actions show the record and sign buttons again, along with the man-hour and
		// timeout rows. Passing null to CateManHourTask makes it read the man hour from the joined
		// record and category for this order.
		if(mAction.getIsHandle() == 1){//处理人处理
			mQpiBottomBar.setRecordVisible(View.VISIBLE);
			mQpiBottomBar.setSignVisible(View.VISIBLE);
			mManHourLayout.setVisibility(View.VISIBLE);
			mTimeoutLayout.setVisibility(View.VISIBLE);/**是否超时完成*/

			new CateManHourTask(null).execute();
		}
		// Action "5" shows the pay-a-visit section and fetches the satisfaction list into
		// mRemarks.
		if("5".equals(mAction.getActionId())){/**客户确认*/
			mPayAVisitLayout.setVisibility(View.VISIBLE);
			loadDictData("remark");//获取满意度
		}

		if(mAction.getIsReject() == 1){/**驳回流程*/
			mRejectReasonLayout.setVisibility(View.VISIBLE);
		}
		// The lack-material row appears only for action "3" when the configuration flag is on. Its
		// choices also land in mRemarks.
		if("3".equals(mAction.getActionId()) && ConfigManager.getInstance().isMaintainTaskOutOfContract()){
			mLackMaterialLayout.setVisibility(View.VISIBLE);
			loadDictData("shortMaterial");//缺料
		}
		mTvFollow = (TextView) findViewById(R.id.tvContent);
		mEtRecordDesc = (EditText) findViewById(R.id.etRecordDesc);
		// The current user's id and name come from application preferences. The follow-up person
		// defaults to this user until DefinitionLoadTask chooses another.
		SharedPreferences mSettings = QPIApplication.sharedPreferences;
		mCurrentSortNum = mSettings.getInt("sortNum", -1);
		mUserId = mSettings.getString("userId", "");
		mUserName = mSettings.getString("userName", "");
		mTvFollow.setText(mUserName);
		mFollowId = mUserId;
		// Called after mUserId is set, because the task's post-execute step copies mUserId into
		// mFollowId.
		loadDefinition();

		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		// The add-button holder carries type 288 and pathType 289. gvListener opens the media
		// pickers only for pathType 289, and the long-press handler ignores that pathType.
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;// new added one of the actual file
		// types
		btnAddAttachmentHolder.pathType = 289;// new added one of the actual
		// path
		// types
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);

		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder,this);
		gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setOnItemLongClickListener(gvLongListener);
	}

	/**
	 * 加载数据字典的数据
	 */
	private void loadDictData(final String type){
		new AsyncTask<Void,Void,Void>(){

			// Set by any exception during the post or the parse. Lists then keep their earlier
			// contents, and a network-failure toast is shown.
			private boolean loadFailed;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = "http://203.0.113.10:5902/qpi/sync_SyncCommonData_getDictDetailInfoTI.do";
					Map<String, String> map = new HashMap<String, String>();
					if("responeType".equals(type)){//接单类型
						map.put("dictCode", "recieveResponeType");
					}else if("remark".equals(type)){//满意度
						map.put("dictCode", "satisfyLevel");
					}else if("rejectReason".equals(type)){//驳回原因
						map.put("dictCode", "mtainRejectReason");
					}else if("shortMaterial".equals(type)){//缺料
						map.put("dictCode", "materialType");
					}
					InputStream post = xmlParseTool.postForm(url, map, true);
					List<CheckableItem> list = xmlParseTool.parseTaskSources3(post);
					if("responeType".equals(type)){
						if(list != null){
							mRespondTypes.clear();
							mRespondTypes.addAll(list);
						}
					}else if("remark".equals(type)){
						if(list != null){
							mRemarks.clear();
							mRemarks.addAll(list);
						}
					}else if("rejectReason".equals(type)){
						if(list != null){
							mRejectReasons.clear();
							mRejectReasons.addAll(list);
						}
					}else if("shortMaterial".equals(type)){
						if(list != null){
							// The material list is written into mRemarks, the same list the
							// satisfaction choices use.
							mRemarks.clear();
							mRemarks.addAll(list);
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					loadFailed = true;
				} catch (Exception e) {
					e.printStackTrace();
					loadFailed = true;
				}
				return null;
			}

			protected void onPreExecute() {
				mProgressDialog = AppUtils.showProgressDialogById(
						AutoFormActivity.this, R.string.please_wait_for_a_sec,
						R.string.please_wait_for_a_sec, false, false, mProgressDialog);
				mProgressDialog.show();
			};

			protected void onPostExecute(Void result){
				// Dismissing is skipped while the activity is finishing.
				if (mProgressDialog != null && mProgressDialog.isShowing()
						&& !isFinishing()) {
					mProgressDialog.dismiss();
				}
				if (loadFailed && !isFinishing()) {
					Toast.makeText(mContext, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
				if("responeType".equals(type)){
					if(mRespondTypes.size() > 0){
						mRespondTypeSelectedPosition = 0;
						mTvRespondType.setText(mRespondTypes.get(0).getName());
					}
				}else if("remark".equals(type)){
					if(mRemarks.size() > 0){
						mRemarkSelectedPosition = 0;
						mTvRemark.setText(mRemarks.get(0).getName());
						mRemarks.get(0).setChecked(true);
						adapterRemark.notifyDataSetChanged();;
					}
				}else if("rejectReason".equals(type)){
					if(mRejectReasons.size() == 0){
						return;
					}else{
						String[] choice = new String[mRejectReasons.size()];
						for(int i=0;i<choice.length;i++){
							choice[i] = mRejectReasons.get(i).getName();
						}
						// The builder is created once and reused. Each call resets its items with
						// no preselection, and since the reject row calls this method on every
						// tap, the list is fetched again each time.
						if(mRejectReasonDialog == null){
							mRejectReasonDialog = new AlertDialog.Builder(mContext)
								.setTitle(getString(R.string.options) + getString(R.string.reject_reason));
						}
						mRejectReasonDialog.setSingleChoiceItems(choice, -1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									// The chosen index is what submitIfValid and saveRecord later
									// use to look up the reason id.
									mRejectReasonSelectedPosition = which;
									mTvRejectReason.setText(mRejectReasons.get(which).getName());
									dialog.dismiss();
								}
						});
						if(!isFinishing()){
							mRejectReasonDialog.show();
						}
					}
				}else if("shortMaterial".equals(type)){
					if(mRemarks.size() > 0){
						mRemarkSelectedPosition = 0;
						tvMatRemark.setText(mRemarks.get(0).getName());
					}
				}
			};
		}.execute();
	}
	/**
	 * The action's result status is used as the definition id to look up.
	 */
	private void loadDefinition() {
		DefinitionLoadTask loadTask = new DefinitionLoadTask(mAction.getResultStatus());
		loadTask.execute();
	}

	/**
	 * Reads workflow definition rows from the local provider into the shared mDefinition on a
	 * background thread. It also loads mCate when the definition is missing or marks the end. On
	 * the UI thread it either finishes the activity, if the definition could not be found, or
	 * picks the default follow-up person.
	 */
	private class DefinitionLoadTask extends AsyncTask<Void, Void, Cursor> {

		private String mDefinitionId;
		private boolean hasError;

		public DefinitionLoadTask(String definitionId) {
			mDefinitionId = definitionId;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String selection = "";
			String[] selectionArgs = null;
			// A null id leaves the selection empty and so returns every definition. The loop
			// copies each row in turn, so mDefinition ends up holding the last row's values.
			if (mDefinitionId != null) {
				selection = " qpi_definition.definitionId = ?";
				selectionArgs = new String[] { mDefinitionId };
			}
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI,null, selection, selectionArgs,null);
			// An error is reported only when an id was given and no row matched. An empty or null
			// id never counts as an error.
			hasError = !AppUtils.isEmpty(mDefinitionId) && (cursor == null || cursor.getCount() == 0);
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
			// mCate is loaded only for an empty id or a definition whose isEnd is nonzero. In
			// every other case it stays null.
			if (AppUtils.isEmpty(mDefinitionId) || mDefinition.getIsEnd() != 0) {
				mCate = new Cate();
				mCate.setCateId(mFirstCateId);
				mCate.reloadFromDatabase();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(mContext,-1, R.string.please_wait_for_a_sec, true,false, mProgressDialog);
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()&& !isFinishing()) {
				mProgressDialog.dismiss();
			}
			// A missing definition shows a toast asking the user to sync first, then closes the
			// form without a result.
			if (hasError) {
				Toast.makeText(mContext, "请先同步数据", Toast.LENGTH_SHORT).show();
				finish();
			} else if (!AppUtils.isEmpty(mDefinitionId)) {
				// When isEnd is 0 the follow-up row is hidden, so the person chosen below cannot
				// be changed by the user.
				if (mDefinition.getIsEnd() == 0) {//没有结束
					mFollowLayout.setVisibility(View.GONE);
				}
				// Chooses the follow-up person in this order: a reject goes back to the order's
				// source, handle or complete keeps the current handler, and action "9" clears it.
				// A cleared id makes submitIfValid refuse to submit.
				mFollowId = mUserId;
				if(mAction.getIsReject() == 1){
					mFollowId = mRepairOrder.getSourId();
					mTvFollow.setText(mRepairOrder.getSourName());
				}else if (mAction.getIsHandle() == 1 || mAction.getIsComplete() == 1) {
					mFollowId = mRepairOrder.getCurrId();
					mTvFollow.setText(mRepairOrder.getCurrName());
				}else if("9".equals(mAction.getActionId())){
					mFollowId = null;
					mTvFollow.setText("");
				}
				// Runs only after visibility has been settled, because the stripe pattern counts
				// visible rows only.
				applyRowBackgrounds();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onBtnBackClicked(View view) {
		finish();
	}
	
	
	/**
	 * Flips the button's selected state and keeps mIsTimeout equal to it.
	 */
	public void onBtnTimeoutClicked(View view) {
		mIsTimeout = !mBtnTimeout.isSelected();
		mBtnTimeout.setSelected(mIsTimeout);
	};

	/**
	 * In web mode the record goes straight to the server, with no local row. Otherwise it is saved
	 * locally first and then synced.
	 */
	private void submitRecord(String extendInfo) {
		if("ACTION_FROM_WEB".equals(mActivityAction)){
			new WebSubmitTask(extendInfo).execute();
		}else{
			new SubmitRecordTask(extendInfo).execute();
		}
	}

	/**
	 * Needs a valid selected reject index. For reason codes "rejectReasonOne" and
	 * "rejectReasonTwo" it sets the action's result status to "9" and reloads definition "9" into
	 * mDefinition. Both the record and the order rows then carry that status and definition name.
	 */
	private void loadRejectDefinition(){
		CheckableItem checkableItem = mRejectReasons.get(mRejectReasonSelectedPosition);
		if("rejectReasonOne".equals(checkableItem.getCode()) || "rejectReasonTwo".equals(checkableItem.getCode())){
			mAction.setResultStatus("9");
			String selection = "qpi_definition.definitionId = '"+"9"+"'";
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI,null, selection, null,null);
			if (cursor != null) {
				if(cursor.moveToFirst()){
					if (mDefinition == null) {
						mDefinition = new WorkflowDefinition();
					}
					mDefinition.setDefinitionId(cursor.getString(cursor.getColumnIndex("definitionId")));
					mDefinition.setDefinitionName(cursor.getString(cursor.getColumnIndex("definitionName")));
					mDefinition.setExtendColum(cursor.getString(cursor.getColumnIndex("extendColum")));
					mDefinition.setIsEnd(cursor.getInt(cursor.getColumnIndex("isEnd")));
					mDefinition.setIsFollow(cursor.getInt(cursor.getColumnIndex("isFollow")));
					mDefinition.setIsReject(cursor.getInt(cursor.getColumnIndex("isReject")));
					mDefinition.setIsStart(cursor.getInt(cursor.getColumnIndex("isStart")));
					mDefinition.setOperName(cursor.getString(cursor.getColumnIndex("operName")));
					mDefinition.setSubAction(cursor.getString(cursor.getColumnIndex("subAction")));
				}
				cursor.close();
			}
		}
	}

	/**
	 * Runs on a background thread. The order of steps is: optional reject redefinition, insert the
	 * record, advance sortNum, update the order row, update the in-memory order, insert attachment
	 * rows, read back project data and save a scan record. The redefinition comes first because it
	 * changes the result status that both writes store.
	 */
	private void saveRecord(String extendInfo) {
		
		if(mAction.getIsReject() == 1){
			loadRejectDefinition();
		}
		
		ContentValues cv;
		String millisToDate = AppUtils.formatMillis(System.currentTimeMillis(),
				"yyyy-MM-dd HH:mm:ss");
		// This id ties the new record to its attachment rows through serverTaskDetailId.
		String uniqueId = AppUtils.generateUniqueId();
		cv = new ContentValues();
		cv.put("repairOrderId", mRepairOrderId);
		cv.put("repairRecordId", uniqueId);
		cv.put("userId", mUserId);
		cv.put("userName", mUserName);
		cv.put("followId", mFollowId);
		cv.put("followName", mTvFollow.getText().toString());
		cv.put("receiptState", mAction.getResultStatus());
		cv.put("actionId", mAction.getActionId());
		cv.put("actionName", mAction.getActionName());
		cv.put("status", 1);
		// The record gets the next sort number, and the same number is saved to preferences below,
		// so the next form continues the sequence.
		cv.put("sortNum", mCurrentSortNum+1);
		cv.put("currUserId", mUserId);
		cv.put("recordDesc", mEtRecordDesc.getText().toString());
		// Stores "1" when at least one attachment path exists, otherwise "0".
		if (mAttachments != null && mAttachments.size() > 0) {
			cv.put("attachments", "1");
		} else {
			cv.put("attachments", "0");
		}
		cv.put("submitDate", millisToDate);
		cv.put("extendInfo", extendInfo);
		cv.put("cateNumber", mEtCateNumber.getText().toString());
		cv.put("secondCateId", mSecondCateId);
		cv.put("secondCateName", mTvSecond.getText().toString());
		cv.put("thirdCateId", mThirdCateId);
		cv.put("thirdCateName", mTvThird.getText().toString());
		cv.put("helpUserIds", mUserIds);/**协助人*/
		cv.put("moreCateIds", mMoreCateStr);/**更多分类*/
		cv.put("isTimeoutComplete", mIsTimeout? 1:0);

		cv.put("fcodeName", mTvFaultCode.getText().toString());
		cv.put("fcodeId", mFaultCode != null?mFaultCode.getCodeId():"");

		// Satisfaction is written only for action "5" with a selected remark. Reject and
		// lack-material fields follow the same rule of a non-empty list and an index above -1.
		if("5".equals(mAction.getActionId())){
			if (mRemarks.size() > 0 && mRemarkSelectedPosition > -1) {
				cv.put("satisfaction", mRemarks.get(mRemarkSelectedPosition).getId());/**满意度*/
			}
		}

		if(mAction.getIsReject() == 1){//驳回原因
			if (mRejectReasons.size() > 0 && mRejectReasonSelectedPosition > -1) {
				cv.put("rejectReasonId", mRejectReasons.get(mRejectReasonSelectedPosition).getId());
				cv.put("rejectReasonName", mTvRejectReason.getText().toString());
			}
		}

		if("3".equals(mAction.getActionId()) && ConfigManager.getInstance().isMaintainTaskOutOfContract()){//缺料
			if (mRemarks.size() > 0 && mRemarkSelectedPosition > -1) {
				cv.put("lacMateralId", mRemarks.get(mRemarkSelectedPosition).getId());
				cv.put("lacMateralName", tvMatRemark.getText().toString());
			}
		}

		// The record is inserted before the order update. SubmitRecordTask then finds its id when
		// it collects this order's records.
		getContentResolver().insert(QPIPhoneProvider.REPAIR_RECORD_URI, cv);

		SharedPreferences mSettings = QPIApplication.sharedPreferences;
		Editor edit = mSettings.edit();
		edit.putInt("sortNum", mCurrentSortNum+1);
		edit.commit();
		cv = new ContentValues();
		cv.put("receiptState", mAction.getResultStatus());
		cv.put("definitionName", mDefinition.getDefinitionName());
		cv.put("currId", mFollowId);
		cv.put("sourId", mUserId);
		cv.put("sourName", mUserName);
		cv.put("modifyTime", millisToDate);
		// Appends the action id in angle brackets to the flow history. For example, "<1><3>" with
		// action "5" becomes "<1><3><5>".
		cv.put("taskOperateFlow", AppUtils.nullToEmpty(mRepairOrder.getTaskOperateFlow()) + "<" + mAction.getActionId() + ">");
		
		// helpUserInfo is written, and isUpdated set to 0, only when the helper JSON differs from
		// the order's stored value.
		if(!peopleOrderList.equals(mRepairOrder.getHelpUserInfo())){
			cv.put("helpUserInfo", peopleOrderList);
			cv.put("isUpdated", 0);
		}
		
		if(mAttachments != null && mAttachments.size() > 0){
			cv.put("doHasAttachUpload", 1);
		}
		if(mAction.getIsReject() == 1){//驳回原因
			if (mRejectReasons.size() > 0 && mRejectReasonSelectedPosition > -1) {
				cv.put("rejectReasonId", mRejectReasons.get(mRejectReasonSelectedPosition).getId());
				cv.put("rejectReasonName", mTvRejectReason.getText().toString());
			}
		}
		// Only the order row owned by the current user is updated.
		getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, cv,
				"repairOrderId=? AND currUserId=?",new String[] { mRepairOrderId, mUserId });

		/**存到mRepairOrder中携带*/
		if(mRepairOrder == null) {
			mRepairOrder = new RepairOrder();
		}
		mRepairOrder.setRepairOrderId(mRepairOrderId);
		mRepairOrder.setReceiptState(mAction.getResultStatus());

		// The in-memory order, which is returned to the caller, gets the reject fields and the
		// extended flow history only on reject actions.
		if(mAction.getIsReject() == 1){//驳回原因
			if (mRejectReasons.size() > 0 && mRejectReasonSelectedPosition > -1) {
				mRepairOrder.setRejectReasonId(mRejectReasons.get(mRejectReasonSelectedPosition).getId());
				mRepairOrder.setRejectReasonName(mTvRejectReason.getText().toString());
			}
			mRepairOrder.setTaskOperateFlow(AppUtils.nullToEmpty(mRepairOrder.getTaskOperateFlow()) + "<" + mAction.getActionId() + ">");
		}

		//保存附件
		if(mAttachments != null && mAttachments.size() > 0){
			for (int i = 0; i < mAttachments.size(); i++) {
				String attachmentUrl = mAttachments.get(i);
				// Paths for which AppUtils.getMediaType returns 0 get no attachment row.
				int mediaType = AppUtils.getMediaType(attachmentUrl);
				if(mediaType != 0){
					ContentValues cvAtt = new ContentValues();
					cvAtt.put("serverTaskDetailId", uniqueId);
					cvAtt.put("attachmentType", "REPAIR_ATTACHMENT");
					cvAtt.put("userAccount", QPIApplication.getPreference("userAccount", null));
					cvAtt.put("localPath", attachmentUrl);
					cvAtt.put("status", "3");
					cvAtt.put("type", String.valueOf(mediaType));
					cvAtt.put("fileId", AppUtils.generateUuid());
					cvAtt.put("size", "0");
					cvAtt.put("unloadFlag", "0");
					// "1" marks files whose path contains "self_modified_".
					cvAtt.put("doModified", attachmentUrl.contains("self_modified_") ? "1":"0");
					getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, cvAtt);
				}
			}
		}

		// Project id and task description are read back from the stored order, so the scan record
		// uses what the database holds.
		String selection = "repairOrderId = ? AND currUserId = ?";
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI,null, selection, new String[] { mRepairOrderId, mUserId },null);
		if(cursor != null && cursor.moveToFirst()){
			String projectId = cursor.getString(cursor.getColumnIndex("projectId"));
			mRepairOrder.setProjectId(projectId);

			mRepairOrder.setTaskDesc(cursor.getString(cursor.getColumnIndex("taskDesc")));
		}
		if(cursor != null){
			cursor.close();
		}

		CheckPointScanManager.getInstance().saveScanRecord(mRepairOrder.getProjectId(), 2, mRepairOrderId,mRepairOrder.getTaskDesc());
	}

	/**
	 * Saves locally, then asks the server to update the task and, when updateTaskInfo returns 1,
	 * pulls the latest data and status. It then marks attachments for every record of this order
	 * and user as status "4" and reports them as pending. An IllegalStateException or IOException
	 * flags the order with doHasRecordUpload and broadcasts a refresh. The task always returns 0.
	 */
	private class SubmitRecordTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * This dialog belongs to the task and hides the activity's shared field of the same name.
		 */
		private ProgressDialog mProgressDialog;
		private String mJson;

		public SubmitRecordTask(String json) {
			mJson = json;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(mContext,R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected Integer doInBackground(
				Void... params) {
			//保存工单
			saveRecord(mJson);
			MaintainSyncTool mSyncManager = new MaintainSyncTool(AutoFormActivity.this);
			AttachmentUploader attachmentUploader = new AttachmentUploader(mContext, null, null);
			try {
				//更新任务信息
				int retCode = mSyncManager.updateTaskInfo(mRepairOrderId);
				if (retCode == 1) {
					mSyncManager.pullLatestData(mRepairOrderId);				
					mSyncManager.pullStatus(mRepairOrderId);
				} 
				//上传处理记录（带附件列表）
				List<String> stringList = new ArrayList<String>();
				// Collects every record id this user has for the order, not just the one saved
				// above.
				Cursor cursor = AutoFormActivity.this.getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null,
						"repairOrderId=? AND currUserId=?", new String[]{mRepairOrderId,mUserId}, null);
				if (cursor != null) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						String value = cursor.getString(cursor.getColumnIndex("repairRecordId"));
						stringList.add(value);
					}
					cursor.close();
				}

				// placeholders supplies one "?" per id. For three ids the clause is "status<> '5'
				// AND serverTaskDetailId IN (?,?,?)". Rows with status "5" are left unchanged.
				String selection = "status<> '5' AND serverTaskDetailId IN (" + placeholders(stringList.size()) + ")";
				ContentValues values = new ContentValues();
				values.put("status", "4");
				getContentResolver().update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values, selection,
						stringList.toArray(new String[stringList.size()]));
				attachmentUploader.reportPendingAttachmentInfo(stringList.toArray(new String[stringList
						.size()]), "REPAIR_ATTACHMENT");

			} catch (IllegalStateException e) {
				e.printStackTrace();
				ContentValues cv = new ContentValues();
				cv.put("doHasRecordUpload", 1);
				getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, cv,
						"repairOrderId=? AND currUserId=?",new String[] { mRepairOrderId, mUserId });

				Intent intent = new Intent("REFRESH DATA ACTION");
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				ContentValues cv = new ContentValues();
				cv.put("doHasRecordUpload", 1);
				getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, cv,
						"repairOrderId=? AND currUserId=?",new String[] { mRepairOrderId, mUserId });

				Intent intent = new Intent("REFRESH DATA ACTION");
				sendBroadcast(intent);
			} catch(URISyntaxException e){
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()&& !isFinishing()) {
				mProgressDialog.dismiss();
			}

			// The updated order is returned only when the follow-up person is the current user.
			// Otherwise RESULT_OK is sent with no data.
			Intent intent = new Intent();
			if(mUserId.equals(mFollowId)){
				intent.putExtra("repairOrder", mRepairOrder);
				intent.putExtra("isModified", true);
			}else{
				intent = null;
			}
			setResult(RESULT_OK, intent);

			finish();
		}
	}

	@SuppressWarnings("deprecation")
	private void applyRowBackgrounds() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.view_content);
		int j = 0;
		for (int i = 1; i < parent.getChildCount() - 1; i++) {
			View view = parent.getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				j++;
				if (j % 2 == 0) {
					view.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					view.setBackgroundColor(getResources().getColor(R.color.bg_color));
				}
			}
		}
	}

	/**
	 * Builds a comma-separated list of "?" marks, one per bound argument. For example, 3 gives
	 * "?,?,?" and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mFollowLayout) {
			Intent intent = new Intent(this, FollowActivity.class);
			intent.setAction("dispachList");
			intent.putExtra("followType", 1);
			intent.putExtra("followId", mFollowId);
			intent.putExtra("followName", mTvFollow.getText());
			intent.putExtra("projectId", mProjectId);
			intent.putExtra("serviceId", mRepairOrder.getCategoryId());
			intent.putExtra("cate", mCate);
			startActivityForResult(intent, 1);
		}else if (v == mBtnTextRight) {
			// Submission runs only when AppUtils.isDoubleClick returns true. Otherwise a toast
			// says the interval was too short.
			if (AppUtils.isDoubleClick(v)) {
				submitIfValid();
			} else {
				Toast.makeText(this, R.string.interval_too_short, Toast.LENGTH_LONG).show();
			}
		}else if(v == mSecondClassificationLayout){
			// The second class needs a first class id, and the third class needs a second class
			// id. Each picker is seeded with its parent id.
			if(AppUtils.isEmpty(mFirstCateId)){
				Toast.makeText(this, getString(R.string.first_classification) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(this, ChooseCateActivity.class);
				intent.putExtra("cateId", mFirstCateId);
				startActivityForResult(intent, 2);
			}
		}else if(v == mThirdClassificationLayout){
			if(AppUtils.isEmpty(mSecondCateId)){
				Toast.makeText(this, getString(R.string.choose_second_classification_first_please), Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(this, ChooseCateActivity.class);
				intent.putExtra("cateId", mSecondCateId);
				startActivityForResult(intent, 3);
			}
		}else if(v == mHelpUser){
			Intent intent = new Intent(this,CurrentManActivity.class);
			intent.putExtra("repairOrderId", this.mRepairOrderId);
			intent.putExtra("projectId", mRepairOrder.getProjectId());
			intent.putExtra("repairOrder", mRepairOrder);
			intent.putExtra("selectedList", (Serializable)mUserSelectedList);
			startActivityForResult(intent, 7);
		}else if(v == mMoreCate){
			Intent intent = new Intent(this,CateMoreActivity.class);
			/**onActivityForResult返回的时候带回来 需要展示*/
			intent.putExtra("moreCate", mMoreCateLists);
			startActivityForResult(intent, 5);
		}else if(v == mRespondTypeLayout){
			if (mRespondTypes.size() == 0) {
				return;
			}
			// The dialog is built once from the list as it was then. Later dictionary reloads do
			// not change its items.
			if(mRespondTypeDialog == null){
				String[] choice = new String[mRespondTypes.size()];
				for(int i=0;i<choice.length;i++){
					choice[i] = mRespondTypes.get(i).getName();
				}
				mRespondTypeDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.options) + getString(R.string.order_repond_type))
					.setSingleChoiceItems(choice, -1,
				new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								mRespondTypeSelectedPosition = which;
								mTvRespondType.setText(mRespondTypes.get(which).getName());
								mRespondTypeDialog.dismiss();
							}
						}).create();
			}
			if(!isFinishing()){
				mRespondTypeDialog.show();
			}
		}else if(v == mRemarkLayout){//服务完成
			if (mRemarks.size() == 0) {
				return;
			}
			if(mRemarkDialog == null){
				String[] choice = new String[mRemarks.size()];
				for(int i=0;i<choice.length;i++){
					choice[i] = mRemarks.get(i).getName();
				}
				mRemarkDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.options) + getString(R.string.dispose_comment))
					.setSingleChoiceItems(choice, -1,
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								mRemarkSelectedPosition = which;
								mTvRemark.setText(mRemarks.get(which).getName());
								mRemarkDialog.dismiss();
							}
					}).create();
			}
			if(!isFinishing()){
				mRemarkDialog.show();
			}
		}else if(v == mRejectReasonLayout){
			// The reject reasons are fetched again on every tap. loadDictData opens the choice
			// dialog once the fetch completes.
			loadDictData("rejectReason");//实时加载驳回原因
		}else if(v == mFaultCodeLayout){//故障码
			startActivityForResult(new Intent(this,FaultCodesActivity.class), 8);
		}else if(v == mLackMaterialLayout){//缺料
			// Lack-material choices are read from mRemarks, where the "shortMaterial" load put
			// them.
			if (mRemarks.size() == 0) {
				return;
			}
			if(mRemarkDialog == null){
				String[] choice = new String[mRemarks.size()];
				for(int i=0;i<choice.length;i++){
					choice[i] = mRemarks.get(i).getName();
				}
				mRemarkDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.options) + getString(R.string.lack_material_people))
					.setSingleChoiceItems(choice, -1,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							mRemarkSelectedPosition = which;
							tvMatRemark.setText(mRemarks.get(which).getName());
							mRemarkDialog.dismiss();
						}
					}).create();
			}
			if(!isFinishing()){
				mRemarkDialog.show();
			}
		}
	}

	/**
	 * Checks that a follow-up person is set and, for non-dispatch rejects, that a reason is
	 * chosen. It then checks each required form row while collecting every row into a JSON array
	 * of label-to-content objects. Handle actions go through SaveAndUploadTask. Every other action
	 * goes through submitRecord.
	 */
	private void submitIfValid() {
		//下一环节处理人
		if(AppUtils.isEmpty(mFollowId) || AppUtils.isEmpty(mTvFollow.getText().toString()) ){
			Toast.makeText(this, getString(R.string.person_of_follow_up) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
			return;
		}
		if(mAction.getIsDispatch() != 1 && mAction.getIsReject() == 1){
			if(mRejectReasons.size() == 0 || mRejectReasonSelectedPosition < 0){
				Toast.makeText(this, getString(R.string.reject_reason) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		int count = mFormLayout.getChildCount();
		TextAndSelectLayout textAndSelectLayout = null;
		TextAndEditLayout textAndEditLayout = null;
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < count; i++) {
			View childAt = mFormLayout.getChildAt(i);
			Object tag = childAt.getTag();

			// A Boolean tag of true marks a required row. If validateContent returns true for that
			// row, submission stops with a "<label> not null" toast.
			if(tag instanceof Boolean){
				boolean required = (Boolean) tag;
				if(required){
					if(childAt instanceof TextAndEditLayout){
						textAndEditLayout = (TextAndEditLayout) childAt;
						if(textAndEditLayout.validateContent()){
							String text = textAndEditLayout.getText();
							Toast.makeText(this, text+getString(R.string.not_null), Toast.LENGTH_SHORT).show();
							return;
						}
					}else if(childAt instanceof TextAndSelectLayout){
						textAndSelectLayout = (TextAndSelectLayout) childAt;
						if(textAndSelectLayout.validateContent()){
							String text = textAndSelectLayout.getText();
							Toast.makeText(this, text+getString(R.string.not_null), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}

			// Each select or edit row adds one object to the array. For example, label "Model"
			// with content "X1" becomes {"Model":"X1"}. Other child views add nothing.
			if (childAt instanceof TextAndSelectLayout) {
				textAndSelectLayout = (TextAndSelectLayout) childAt;
				JSONObject jsonObject = new JSONObject();
				String text = textAndSelectLayout.getText();
				String content = textAndSelectLayout.getContent();
				try {
					jsonObject.put(text, content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
			} else if (childAt instanceof TextAndEditLayout) {
				textAndEditLayout = (TextAndEditLayout) childAt;
				JSONObject jsonObject = new JSONObject();
				String text = textAndEditLayout.getText();
				String content = textAndEditLayout.getContent();
				try {
					jsonObject.put(text, content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
			}
		}
		//处理完成
		if(mAction.getIsHandle() == 1){
			//超时完成需要拍照
			if(mIsTimeout && mAttachments.size() <= 0){
				Toast.makeText(this, getString(R.string.must_take_photo_for_timeout), Toast.LENGTH_SHORT).show();
				return;
			}
			// Handle actions always take this path, even in web mode, so their record is saved
			// locally first.
			saveAndSync(jsonArray.toString());
		}else{//其它意见，直接提交
			submitRecord(jsonArray.toString());
		}
	}

	private void saveAndSync(String json) {
		new SaveAndUploadTask(json).execute();
	}

	/**
	 * Saves the record on the AsyncTask thread, then starts a separate thread to upload the user's
	 * coordinates and sync the task. The activity finishes without waiting for that thread.
	 */
	private class SaveAndUploadTask extends AsyncTask<Void, Void, Void> {
		private String mJson;

		public SaveAndUploadTask(String json) {
			mJson = json;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			finishWithResult(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			saveRecord(mJson);
			// The thread keeps running after finish(). A sync failure flags the order with
			// doHasRecordUpload and broadcasts a refresh, just as SubmitRecordTask does.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					//工程师手机位置坐标信息采集
					try {
						// Failures in the coordinate upload are only logged, and the sync below
						// runs regardless.
						QPIApplication qpiApp = QPIApplication.getInstance();
						Map<String, String> params = new HashMap<String, String>();
						params.put("userId", mUserId);
						params.put("longitude", qpiApp.getLongitude());
						params.put("latitude", qpiApp.getLatitude());
						params.put("type", "3");
						AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncCommonData_uploadUserCoordinateTI.do", params);//将工程师的位置信息同步给服务端
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					MaintainSyncTool mSyncManager = new MaintainSyncTool(AutoFormActivity.this);
					try {
						//更新任务信息
						int retCode = mSyncManager.updateTaskInfo(mRepairOrderId);
						if (retCode == 1) {
							mSyncManager.pullLatestData(mRepairOrderId);//拉取最新数据
							mSyncManager.pullStatus(mRepairOrderId);//拉取状态
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
						ContentValues cv = new ContentValues();
						cv.put("doHasRecordUpload", 1);
						getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, cv,
								"repairOrderId=? AND currUserId=?",new String[] { mRepairOrderId, mUserId });

						Intent intent = new Intent("REFRESH DATA ACTION");
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						ContentValues cv = new ContentValues();
						cv.put("doHasRecordUpload", 1);
						getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, cv,
								"repairOrderId=? AND currUserId=?",new String[] { mRepairOrderId, mUserId });

						Intent intent = new Intent("REFRESH DATA ACTION");
						sendBroadcast(intent);
					} catch(URISyntaxException e){
						e.printStackTrace();
					}
				}
			});
			thread.start();
			return null;
		}

		/**
		 * The updated order is returned only when the follow-up person is the current user. Unlike
		 * SubmitRecordTask, no "isModified" extra is added.
		 */
		private void finishWithResult(Void result) {
			Intent intent = new Intent();
			if(mUserId.equals(mFollowId)){
				intent.putExtra("repairOrder", mRepairOrder);
			}else{
				intent = null;
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Turns a media result into files off the UI thread and appends their paths to mAttachments.
	 * On the UI thread it then adds one grid holder per file and refreshes the grid.
	 */
	private class AttachmentTask extends AsyncTask<Void, Integer, Void> {
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public AttachmentTask(int code, Intent intent) {
			requestCode = code;
			data = intent;
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = AppUtils.showProgressDialogById(AutoFormActivity.this,
						R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			mediaFiles = new ArrayList<File>();
			if (data != null) {
				// When result data is present, its "fileType" extra replaces the request code,
				// defaulting to 0. A value not handled below collects no files.
				requestCode = data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
				case 274:
					// 274 carries a list of photo paths under "PHOTOS_KEY", each passed through
					// AppUtils.lockMediaFile. 275 and 277 each give a single file from the result
					// Intent.
					ArrayList<String> pathList = data.getStringArrayListExtra("PHOTOS_KEY");
					if(pathList != null && pathList.size() > 0){
						mIsTakePhoto = true;
						for(String path:pathList){
							File file = AppUtils.lockMediaFile(path);
							mediaFiles.add(file);
						}
					}
					break;
				case 275:
					File file = AppUtils.lockCapturedMedia(data);
					mediaFiles.add(file);
					break;
				case 277:
					File recordedFile = AppUtils.lockRecordedMedia(data);
					mediaFiles.add(recordedFile);
					break;
				default:
					break;
			}
			// Null files are skipped, so only real paths reach mAttachments.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (mAttachments == null) {
					mAttachments = new ArrayList<String>();
				}
				for(File fileA:mediaFiles){
					if (fileA != null) {
						mAttachments.add(fileA.getPath());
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
				MediaAttachment holder;
				for(File fileA:mediaFiles){
					holder = new MediaAttachment();
					// Holder types follow the request code: 274 sets 272, 275 sets 273 and 277
					// sets 274.
					switch (requestCode) {
						case 274:
							if(fileA != null && fileA.getPath().contains("self_modified_")){
								View inflate = inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
							}else{
								View inflate = inflater.inflate(R.layout.image_attach_button, null);
							}
							holder.type = 272;
							break;
						case 275:
							View inflate = inflater.inflate(R.layout.video_attach_button, null);
							holder.type = 273;
							break;
						case 277:
							View inflate1 = inflater.inflate(R.layout.audio_attach_button, null);
							holder.type = 274;
							break;
						default:
							break;
					}
					if (fileA != null) {
						holder.mediaFile = fileA;
					}
					if (mAttachmentsDataHolder == null) {
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					// Inserting at size - 1 keeps the add button last. For example, [add] becomes
					// [photo, add], and then [photo, photo2, add].
					mAttachmentsDataHolder.add(mAttachmentsDataHolder.size() == 0 ? 0: mAttachmentsDataHolder.size() - 1, holder);
				}
			}
			mAttachmentAdapter.notifyDataSetChanged();
			mediaFiles = null;
			data = null;
			inflater = null;
		}

	}

	/**
	 * Tapping the add button opens media capture. Dispatch and handle actions first get a choice
	 * between camera and the gallery, which uses request 281. Tapping any other item opens its
	 * local file, or downloads it by fileId when pathType is 277.
	 */
	private OnItemClickListener gvListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaAttachment currentMediaHolder = mAttachmentsDataHolder.get(position);
			if (currentMediaHolder != null) {
				if (currentMediaHolder.pathType == 289) {// add button
					if(mAction != null && (mAction.getIsDispatch() == 1 || mAction.getIsHandle() == 1)){
						String[] choice = {"拍照","从手机中选取照片"};
						new AlertDialog.Builder(mContext).setSingleChoiceItems(choice, -1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch(which){
								case 0:
									Intent intent = new Intent(mContext, QPIMediaActivity.class);
									intent.putExtra("hideVideo", true);
									intent.putExtra("hideVoice", true);
									intent.putExtra("repairOrderCode", mRepairOrder.getRepairOrderCode());
									startActivityForResult(intent,REQUEST_QPI_ATTACHMENT);
									break;
								case 1:
									Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT, null);
									mediaChooser.setType("image/*");
									startActivityForResult(mediaChooser, 281);
									break;
								}
							}
						}).show();
					}else{
						Intent intent = new Intent(mContext, QPIMediaActivity.class);
						intent.putExtra("hideVideo", true);
						intent.putExtra("hideVoice", true);
						intent.putExtra("repairOrderCode", mRepairOrder.getRepairOrderCode());
						startActivityForResult(intent,REQUEST_QPI_ATTACHMENT);
					}
				} else {
					if (currentMediaHolder.pathType != 277) {
						mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
						// AppUtils.decryptAndOpenFile receives the progress dialog it is expected
						// to close.
						AppUtils.decryptAndOpenFile(currentMediaHolder.mediaFile.getPath(), mContext,mProgressDialog);
					}else if (currentMediaHolder.pathType == 277) {
						mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.download_in_progress, true, false, mProgressDialog);
						DownloadListener mDownloadListener = new DownloadListener() {

							@Override
							public void onDownloadComplete() {
								if (mProgressDialog != null && mProgressDialog.isShowing()&& !isFinishing()) {
									mProgressDialog.dismiss();
								}
							}
						};
						DownloadTask mDownloadTask = new DownloadTask(mContext);
						mDownloadTask.setListener(mDownloadListener);
						mDownloadTask.execute(currentMediaHolder.fileId);
					}
				}
			}
		}
	};
	
	/**
	 * A long press on any item except the add button offers delete or cancel. Items with pathType
	 * 277 are never deleted. Items with a fileId are deleted through the task manager, and local
	 * ones just lose their path. After a successful delete, the holder and the file on disk are
	 * removed. Returning true consumes the long press.
	 */
	private OnItemLongClickListener gvLongListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id){
			final MediaAttachment holder = mAttachmentsDataHolder.get(position);
			if(holder.pathType != 289){
				String[] items = {AppUtils.getResString(mContext, R.string.delete),
						AppUtils.getResString(mContext, R.string.cancel)};
				new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(which == 0){
							
							if(holder.pathType == 277){
								return;
							}
							boolean isDeleteSuccess = false;
							if(!AppUtils.isEmpty(holder.fileId)){
								isDeleteSuccess = qpiProjectTaskUtil.deleteAttachmentByFileId(holder.fileId);
							}else{
								mAttachments.remove(holder.mediaFile.getPath());
								isDeleteSuccess = true;
							}
							if(isDeleteSuccess){
								isDeleteFile = true;
								mAttachmentsDataHolder.remove(holder);
								AppUtils.deleteFile(holder.mediaFile.getPath());
								Toast.makeText(mContext, R.string.deletion_success,Toast.LENGTH_SHORT).show();
								mAttachmentAdapter.notifyDataSetChanged();
							}
						}
					}
				}).show();
			}
			return true;
		}
	};

	/**
	 * Loads the knowledge entries for one fault code. It previews the first three comments on
	 * separate lines, and when there are more it shows an arrow and makes the row open a list of
	 * all of them. No rows hides the section.
	 */
	class  KnowledgeQueryTask extends AsyncTask<Void, Void, Cursor>{

		private String fcodeId;

		public KnowledgeQueryTask(String fcodeId) {
			this.fcodeId = fcodeId;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String selection = "knowledge_base.fcodeId = ?";
			return getContentResolver().query(QPIPhoneProvider.KNOWLEDGE_BASE_URI, null, selection,
					new String[] { String.valueOf(fcodeId) }, null);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);

			List<DutyKnowledge> list = new ArrayList<DutyKnowledge>();
			if(result != null){
				result.moveToFirst();
				while(!result.isAfterLast()){
					DutyKnowledge dutyKnowledge = new DutyKnowledge();
					dutyKnowledge.setComment(result.getString(result.getColumnIndex("comment")));
					dutyKnowledge.setKnowId(result.getString(result.getColumnIndex("know_id")));
					dutyKnowledge.setCodeId(result.getString(result.getColumnIndex("fcodeId")));
					list.add(dutyKnowledge);
					result.moveToNext();
				}
				result.close();
			}
			if(list.size() > 0){
				String previewText = "";
				mKnowLayout.setVisibility(View.VISIBLE);
				String allComments = "";
				for(int i=0;i<list.size();i++){
					String comment = list.get(i).getComment();
					allComments = allComments+comment+";";
					// For comments a, b, c and d the preview is "a;\nb;\nc;", and the dialog lists
					// all four split on ";".
					if(i<=2){
						if(i > 0){
							previewText = previewText + "\n";
						}
						previewText = previewText+comment+";";
					}
				}
				mTvKnow.setText(previewText);
				if(list.size() > 3){
					mIvArrow.setVisibility(View.VISIBLE);
					// Splitting the joined text on ";" also splits any comment that itself
					// contains ";".
					String[] items = allComments.split(";");
					mKnowLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(mContext).setTitle(R.string.back).setIcon(android.R.drawable.ic_dialog_info).setItems(items,new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog,int which) {
								}
							}).setNegativeButton(R.string.cancel, null).create().show();
						}
					});
				}else{
					mIvArrow.setVisibility(View.GONE);
				}
			}else{
				mKnowLayout.setVisibility(View.GONE);
				mTvKnow.setText("");
			}
		}
	}

	private View mAttachmentLayoutParent;

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if (274 == requestCode || 275 == requestCode
					|| 277 == requestCode) {
				AttachmentTask task = new AttachmentTask(requestCode, data);
				task.execute();
			}else if(REQUEST_QPI_ATTACHMENT == requestCode){
				// A progress dialog is shown before the task starts. AttachmentTask.onPreExecute
				// creates another only when none is showing.
				mProgressDialog = AppUtils.showProgressDialogById(AutoFormActivity.this, -1,
						R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				AttachmentTask task = new AttachmentTask(requestCode, data);
				task.execute();
			}else if(281 == requestCode){
				// The picked image is resolved to a path and saved with a watermark built from the
				// order code. That path is then wrapped in an Intent with fileType 274, so
				// AttachmentTask treats it like a photo from the camera screen.
				final Uri imageUri = data.getData();
				new AsyncTask<String, Void, String>() {
					protected void onPreExecute() {
						mProgressDialog = AppUtils.showProgressDialogById(AutoFormActivity.this,R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false,false, mProgressDialog);
					}

					@Override
					protected String doInBackground(String... params) {
						String wipedImagePath = null;
						
						wipedImagePath = AppUtils.getPathFromUri(mContext, imageUri);
						if(!AppUtils.isEmpty(wipedImagePath)){
							wipedImagePath = ImageUtil.saveWatermarkedPhoto(mContext, wipedImagePath, mRepairOrder.getRepairOrderCode(), "");
						}
						
						return wipedImagePath;
					}

					protected void onPostExecute(String result) {
						if (!AppUtils.isEmpty(result)) {
							
							ArrayList<String> list = new ArrayList<String>();
							list.add(result);
							Intent intent = new Intent();
							intent.putExtra("fileType", 274);
							intent.putExtra(
									"PHOTOS_KEY", list);
							AttachmentTask task = new AttachmentTask(requestCode, intent);
							task.execute();
						} else {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()&& !isFinishing()) {
								mProgressDialog.dismiss();
							}
						}
					};
				}.execute();
			}else if(requestCode == 1){
				UserInfo2 userInfo = (UserInfo2) data.getSerializableExtra("user");
				if(userInfo != null){
					mTvFollow.setText(userInfo.getUserName());
					mFollowId = userInfo.getUserId();
				}
			}else if(requestCode == 2){
				// Choosing a different second class clears the third class, which belonged to the
				// old parent.
				Cate cate = data.getParcelableExtra("cate");
				if(cate != null){
					if(cate.getCateId() != null && !cate.getCateId().equals(mSecondCateId)){
						mThirdCateId = "";
						mTvThird.setText("");
					}
					mTvSecond.setText(cate.getCateName());
					mSecondCateId = cate.getCateId();
				}
			}else if(requestCode == 3){
				Cate cate = data.getParcelableExtra("cate");
				if(cate != null){
					mTvThird.setText(cate.getCateName());
					mThirdCateId = cate.getCateId();
					// Choosing a third class reloads its man hour from the category table.
					new CateManHourTask(mThirdCateId).execute();
				}
			}else if(requestCode == 4){//协助人
				mUserids = (ArrayList<String>) data.getSerializableExtra("userids");
				mUsernames = (ArrayList<String>) data.getSerializableExtra("usernames");
				if(mUserids != null){
					// Request code 4 replaces the helper ids and the shown names with
					// AppUtils.wrapEach of the returned lists.
					mUserIds = AppUtils.wrapEach(mUserids, "");
				}
				if(mUsernames != null){
					mTvHelpUser.setText(AppUtils.wrapEach(mUsernames, ""));
				}
			}else if(requestCode == 5){//更多分类
				// Builds the more-class string. Each summary's cate ids are joined with "-", then
				// ":" and the count are added, and the summaries are joined with ",". For example,
				// [c1,c2] with count 2 and [c3] with count 1 give "c1-c2:2,c3:1". A summary with
				// no cates adds an empty segment with no count.
				mMoreCateStr = "";
				mTemp = "";
				mMoreCateLists = (ArrayList<CateSummary>) data.getSerializableExtra("moreCate");
				if(mMoreCateLists != null){
					for(int i=0;i<mMoreCateLists.size();i++){
						CateSummary cateSummary = mMoreCateLists.get(i);
						ArrayList<Cate> cateList = cateSummary.getCateList();
						for (int j = 0; j < cateList.size(); j++) {
							Cate c = cateList.get(j);
							if(j == 0){
								mTemp = c.getCateId();
							}else{
								mTemp = mTemp+"-"+c.getCateId();
							}
						}
						if(!AppUtils.isEmpty(mTemp)){
							mTemp += ":"+cateSummary.getCateNum();
						}
						if(i == 0){
							mMoreCateStr = mTemp;
						}else{
							mMoreCateStr = mMoreCateStr+","+mTemp;
						}
						mTemp = "";
					}
				}
			}else if(requestCode == 6){
				// The customer confirmation result is passed straight to this activity's caller.
				setResult(RESULT_OK, data);
				finish();
			}else if(requestCode == 7){
				
				// Parses the helper JSON by the same rules as initViews. The new peopleOrderList
				// then differs from the stored value, so saveRecord writes it.
				peopleOrderList = (String) data.getExtras().get("peopleOrderList");
				String  name = "";
				mUserSelectedList.clear();
				try {
					JSONArray jsonArrayAll = new JSONArray(peopleOrderList);
					mUserIds = "";
					for(int i=0;i < jsonArrayAll.length();i++){
						JSONObject  jsonObject = jsonArrayAll.getJSONObject(i);
						String  user_Name = jsonObject.getString("userName");
						if(!"1".equals(jsonObject.getString("type"))){
							name =name+user_Name+";";
							UserInfo2 userInfo = new UserInfo2();
							userInfo.setUserId(jsonObject.getString("userId"));
							userInfo.setUserName(user_Name);
							userInfo.setRate(AppUtils.yuanToFen(jsonObject.getString("rate")));
							mUserSelectedList.add(userInfo);
							if(mUserIds.length() > 0){
								mUserIds += ",";
							}
							mUserIds += userInfo.getUserId();
						}
					}
					mTvHelpUser.setText(name);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 8){
				mFaultCode = (CodeItem) data.getSerializableExtra("faultCode");
				if(mFaultCode != null){
					mTvFaultCode.setText(mFaultCode.getCodeName());
					// Runs on the shared thread pool rather than the default serial executor.
					new KnowledgeQueryTask(mFaultCode.getCodeId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Shows the man hour in minutes. With a cate id it reads that category's manHour. Without one
	 * it reads the record joined with its category for this order, state and user, and multiplies
	 * manHour by cateNumber. It then adds manHour × count for each entry in moreCateIds and shows
	 * the total.
	 */
	private class CateManHourTask extends AsyncTask<Void, Void, Cursor>{

		private String mCateId;
		
		public CateManHourTask(String cateId) {
			mCateId = cateId;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String selection = "";
			String[] selectionArgs;
			Uri uri;
			if(!AppUtils.isEmpty(mCateId)){
				selection = "cateId = ? ";
				selectionArgs = new String[] { mCateId };
				uri = QPIPhoneProvider.CATE_URI;
			}else{
				selection = "repairOrderId = ? "
						+" AND receiptState = ? "
						+" AND currUserId = ? ";
				selectionArgs = new String[] { String.valueOf(mRepairOrderId),
						String.valueOf(mRepairOrder.getReceiptState()), String.valueOf(mUserId) };
				uri = QPIPhoneProvider.REPAIR_RECORD_AND_CATE_URI;
			}
			return getContentResolver().query(uri, null, selection, selectionArgs, null);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			if(result != null){
				if(result.moveToFirst()){
					if(!AppUtils.isEmpty(mCateId)){
						// When several rows match, the last non-empty manHour is the one kept and
						// shown.
						while(!result.isAfterLast()){
							String manHourSingleS = result.getString(result.getColumnIndex("manHour"));
							if(!AppUtils.isEmpty(manHourSingleS)){
								mManHour = Double.parseDouble(manHourSingleS);
								mTvManHour.setText(String.valueOf(mManHour)+getString(R.string.minute));
							}
							result.moveToNext();
						}
					}else{//第一个加载，含有二级分类和更多分类拼接起来的字段
						/**获取二级分类工时和更多分类工时*/
						String manHourS = result.getString(result.getColumnIndex("manHour"));
						String cateNumberS = result.getString(result.getColumnIndex("cateNumber"));
						String moreCateIds = result.getString(result.getColumnIndex("moreCateIds"));
						if(!AppUtils.isEmpty(manHourS)){
							double manHourSingle = Double.parseDouble(manHourS);
							int cateNumber = Integer.parseInt(cateNumberS);
							// For example, manHour "30" with cateNumber "2" gives 60.0.
							mManHour = manHourSingle * cateNumber;
						}
						if(!AppUtils.isEmpty(moreCateIds)){//是否有其它分类
							String[] moreCateAll = moreCateIds.split(",");
							//计算工时
							final Handler mHandler = new Handler();
								LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
								// A single-thread executor with an unbounded queue runs the extra
								// category lookups one at a time, so its tasks add to
								// mMoreCateManHour in turn. After each task, afterExecute posts a
								// label update through the Handler created on the UI thread.
								ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, mQueue){
									@Override
									protected void afterExecute(Runnable r,
																Throwable t) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												//显示工时合计
												mTvManHour.setText(String.valueOf(mManHour+mMoreCateManHour)+getString(R.string.minute));
											}
										});
									}
								};
							for(int i=0;i<moreCateAll.length;i++){
								// Splits an entry such as "c1-c2:3" into the id path and the
								// count, and uses the last id, "c2", as the category to look up.
								// With manHour 10 it adds 30.
								String[] moreIds = moreCateAll[i].split(":")[0].split("-");
								final String cateNum = moreCateAll[i].split(":")[1];
								final String cateThirdId = moreIds[moreIds.length - 1];
								mThreadPoolExecutor.execute(new Runnable() {
									@Override
									public void run() {
										String selection = "";
										String[] selectionArgs = null;
										if(!AppUtils.isEmpty(cateThirdId)){
											selection = "cateId = ? ";
											selectionArgs = new String[] { cateThirdId };
										}
										Cursor result = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, selection, selectionArgs, null);
										if(result != null){
											if(result.moveToFirst()){
												String manHourS = result.getString(result.getColumnIndex("manHour"));
												if(!AppUtils.isEmpty(manHourS)){
													mMoreCateManHour += Double.parseDouble(manHourS)*Integer.parseInt(cateNum);
												}
											}
											result.close();
										}
									}
								});
							}
							// shutdown stops new tasks being accepted, while the ones already
							// queued still run.
							mThreadPoolExecutor.shutdown();
						}else{//只有二级分类
							//显示工时合计
							mTvManHour.setText(String.valueOf(mManHour+mMoreCateManHour)+getString(R.string.minute));
						}
					}
				}
				result.close();
			}
		}
	}

	/**
	 * Shows mRemarks as radio buttons with each item's name and its description below. The checked
	 * state comes from each item, so checking or unchecking an item and calling
	 * notifyDataSetChanged redraws the selection.
	 */
	private class RemarkAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mRemarks == null ? 0 : mRemarks.size();
		}

		@Override
		public Object getItem(int position) {
			return mRemarks == null ? null : mRemarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mRemarks == null ? 0 : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemarkViewHolder viewHolder;
			// Recycled rows reuse the holder stored in their tag, so each view is looked up only
			// once.
			if(convertView == null){
				viewHolder = new RemarkViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_radiobutton_text, null);
				viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radiobutton);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (RemarkViewHolder) convertView.getTag();
			}
			if(mRemarks != null){
				if(mRemarks.get(position).isChecked()){
					viewHolder.radioButton.setChecked(true);
				}else{
					viewHolder.radioButton.setChecked(false);
				}
				viewHolder.radioButton.setText(mRemarks.get(position).getName());
				viewHolder.textView.setText(mRemarks.get(position).getDesc());
			}
			return convertView;
		}
		public class RemarkViewHolder{
			RadioButton radioButton;
			TextView textView;
		}
	}

	@Override
	public void onSignClicked() {
		if(mAction.getIsDispatch() == 1){
		}
		int count = mFormLayout.getChildCount();
		TextAndSelectLayout textAndSelectLayout = null;
		TextAndEditLayout textAndEditLayout = null;
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < count; i++) {
			View childAt = mFormLayout.getChildAt(i);
			Object tag = childAt.getTag();

			if(tag instanceof Boolean){
				boolean required = (Boolean) tag;
				if(required){
					if(childAt instanceof TextAndEditLayout){
						textAndEditLayout = (TextAndEditLayout) childAt;
						if(textAndEditLayout.validateContent()){
							String text = textAndEditLayout.getText();
							Toast.makeText(this, text+getString(R.string.not_null), Toast.LENGTH_SHORT).show();
							return;
						}
					}else if(childAt instanceof TextAndSelectLayout){
						textAndSelectLayout = (TextAndSelectLayout) childAt;
						if(textAndSelectLayout.validateContent()){
							String text = textAndSelectLayout.getText();
							Toast.makeText(this, text+getString(R.string.not_null), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}

			if (childAt instanceof TextAndSelectLayout) {
				textAndSelectLayout = (TextAndSelectLayout) childAt;
				JSONObject jsonObject = new JSONObject();
				String text = textAndSelectLayout.getText();
				String content = textAndSelectLayout.getContent();
				try {
					jsonObject.put(text, content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
			} else if (childAt instanceof TextAndEditLayout) {
				textAndEditLayout = (TextAndEditLayout) childAt;
				JSONObject jsonObject = new JSONObject();
				String text = textAndEditLayout.getText();
				String content = textAndEditLayout.getContent();
				try {
					jsonObject.put(text, content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
			}
		}
		String millisToDate = AppUtils.formatMillis(System.currentTimeMillis(),
				"yyyy-MM-dd HH:mm:ss");
		String uniqueId = AppUtils.generateUniqueId();
		// The record mirrors the columns saveRecord writes. It has no timeout, fault code,
		// satisfaction or reject fields, and nothing is stored locally here.
		OrderFollow mRepairRecord = new OrderFollow();
		mRepairRecord.setRecordId(uniqueId);
		mRepairRecord.setRepairOrderId(mRepairOrderId);
		mRepairRecord.setUserId(mUserId);
		mRepairRecord.setUserName(mUserName);
		mRepairRecord.setFollowId(mFollowId);
		mRepairRecord.setFollowName(mTvFollow.getText().toString());
		mRepairRecord.setReceiptState(mAction.getResultStatus());
		mRepairRecord.setActionId(mAction.getActionId());
		mRepairRecord.setActionName(mAction.getActionName());
		mRepairRecord.setSortNum(mCurrentSortNum+1);

		mRepairRecord.setRecordDesc(mEtRecordDesc.getText().toString());
		mRepairRecord.setCurrUserId(mUserId);

		if (mAttachments != null && mAttachments.size() > 0) {
			mRepairRecord.setAttachments("1");
		} else {
			mRepairRecord.setAttachments("0");
		}
		mRepairRecord.setSubmitDate(millisToDate);
		mRepairRecord.setExtendInfo(jsonArray.toString());
		mRepairRecord.setCateNumber(mEtCateNumber.getText().toString());
		mRepairRecord.setSecondCateId(mSecondCateId);
		mRepairRecord.setSecondCateName(mTvSecond.getText().toString());
		mRepairRecord.setThirdCateId(mThirdCateId);
		mRepairRecord.setThirdCateName(mTvThird.getText().toString());
		mRepairRecord.setHelpUserIds(mUserIds);
		mRepairRecord.setMoreCateIds(mMoreCateStr);
		
		Intent intent = new Intent(this,CustomerConfirmActivity.class);
		// The attachment paths are sent only when there is at least one.
		if (mAttachments != null && mAttachments.size() > 0) {
			intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mAttachments);
		}
		/**添加后续动作的状态*/ 
		mRepairOrder.setReceiptState(mAction.getResultStatus());
		mRepairOrder.setDefinitionName(mDefinition.getDefinitionName());
		mRepairOrder.setCurrId(mFollowId);/**下一处理人id*/
		mRepairOrder.setSourId(mUserId);/**当前处理人id*/
		mRepairOrder.setSourName(mUserName);
		
		intent.putExtra("mRepairOrder", mRepairOrder);
		intent.putExtra("mRepairRecord", mRepairRecord);
		startActivityForResult(intent,6);
	}
	
	/**
	 * Uploads the record directly with no local insert and no sortNum preference update.
	 * Attachment details are then reported as maps, and a scan record is saved. Any failure
	 * returns -1 and keeps the form open.
	 */
	private class WebSubmitTask extends AsyncTask<Void, Void, Integer> {

		private String mJson;

		public WebSubmitTask(String json) {
			mJson = json;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			MaintainSyncTool syncManager = new MaintainSyncTool(AutoFormActivity.this);
			AttachmentUploader attachmentUploader = new AttachmentUploader(mContext,null,null);
			try {
				// The reject redefinition runs here too, so the uploaded record uses the result
				// status "9" whenever loadRejectDefinition changes it.
				if(mAction.getIsReject() == 1){
					loadRejectDefinition();
				}
				String repairRecordId =AppUtils.generateUniqueId();
				String currentTime = AppUtils.formatMillis(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
				OrderFollow mRepairRecord = new OrderFollow();
				mRepairRecord.setRepairOrderId(mRepairOrderId);
				mRepairRecord.setRecordId(repairRecordId);
				mRepairRecord.setUserId(mUserId);
				mRepairRecord.setUserName(mUserName);
				mRepairRecord.setFollowId(mFollowId);
				mRepairRecord.setFollowName(mTvFollow.getText().toString());
				mRepairRecord.setReceiptState(mAction.getResultStatus());
				mRepairRecord.setActionId(mAction.getActionId());
				mRepairRecord.setActionName(mAction.getActionName());
				mRepairRecord.setStatus("1");//是否同步至服务器
				mRepairRecord.setSortNum(mCurrentSortNum+1);
				mRepairRecord.setCurrUserId(mUserId);
				
				mRepairRecord.setRecordDesc(mEtRecordDesc.getText().toString());
				mRepairRecord.setAttachments((mAttachments != null && mAttachments.size() > 0) ? "1" : "0");
				mRepairRecord.setSubmitDate(currentTime);
				mRepairRecord.setExtendInfo(mJson);
				mRepairRecord.setCateNumber(mEtCateNumber.getText().toString());
				mRepairRecord.setSecondCateId(mSecondCateId);
				mRepairRecord.setSecondCateName(mTvSecond.getText().toString());
				mRepairRecord.setThirdCateId(mThirdCateId);
				mRepairRecord.setThirdCateName(mTvThird.getText().toString());
				mRepairRecord.setHelpUserIds(mUserIds);
				mRepairRecord.setMoreCateIds(mMoreCateStr);
				mRepairRecord.setIsTimeoutComplete(mIsTimeout? 1 : 0);
				if("5".equals(mAction.getActionId())){/**客户确认*/
					if (mRemarks.size() > 0 && mRemarkSelectedPosition > -1) {
						mRepairRecord.setSatisfactionId(mRemarks.get(mRemarkSelectedPosition).getId());/**满意度*/
						mRepairRecord.setSatisfactionName(mRemarks.get(mRemarkSelectedPosition).getName());/**满意度*/
					}
				}
				if(mAction.getIsReject() == 1){/**驳回流程*/
					if (mRejectReasons.size() > 0 && mRejectReasonSelectedPosition > -1) {
						mRepairRecord.setRejectReasonId(mRejectReasons.get(mRejectReasonSelectedPosition).getId());/**驳回原因*/
						mRepairRecord.setRejectReasonName(mTvRejectReason.getText().toString());
					}
				}
				// uploadRepairRecord must return 1. Any other value stops the task before
				// attachments are reported.
				if (syncManager.uploadRepairRecord(mRepairRecord) != 1) {
					return -1;
				}
				if (mAttachments != null && mAttachments.size() > 0) {
					
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					for (int i = 0; i < mAttachments.size(); i++) {
						String attachmentUrl = mAttachments.get(i);
						int fileType = AppUtils.getMediaType(attachmentUrl);
						// As in saveRecord, files of media type 0 are skipped, and each remaining
						// file gets a new fileId tied to this record id.
						if (fileType != 0) {
							Map<String, String> attachmentMap = new HashMap<String, String>();
							attachmentMap.put("serverTaskDetailId", repairRecordId);
							attachmentMap.put("attachmentType", "REPAIR_ATTACHMENT");
							attachmentMap.put("userAccount", QPIApplication.getPreference("userAccount", null));
							attachmentMap.put("localPath", attachmentUrl);
							attachmentMap.put("status", "3");
							attachmentMap.put("type", String.valueOf(fileType));
							attachmentMap.put("fileId", AppUtils.generateUuid());
							attachmentMap.put("size", "0");
							attachmentMap.put("unloadFlag", "0");
							attachmentMap.put("doModified", attachmentUrl.contains("self_modified_") ? "1":"0");
							list.add(attachmentMap);
						}
					}
					attachmentUploader.reportAttachmentInfoList(list, "REPAIR_ATTACHMENT");
				}
				CheckPointScanManager.getInstance().saveScanRecord(mRepairOrder.getProjectId(), 2, mRepairOrderId,mRepairOrder.getTaskDesc());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On failure a retry toast is shown and the activity stays open with the form
			// unchanged.
			if (result != 0) {
				Toast.makeText(mContext, "提交失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			// Unlike the local paths, the order is always returned, along with an "isFromWeb"
			// flag.
			intent.putExtra("repairOrder", mRepairOrder);
			intent.putExtra("isModified", true);
			intent.putExtra("isFromWeb", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
