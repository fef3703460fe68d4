package com.talvifen.companytask.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.companytask.ui.attachment.CompanyTaskUtil;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.maintain.ui.CateOneActivity;
import com.talvifen.maintain.ui.FollowActivity;
import com.talvifen.model.Cate;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.QpiTask;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.UserInfo;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.FilteredProjectQueryTask;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIChoosedProblemTypeActivity;
import com.talvifen.ui.QPIDonePersonActivity;
import com.talvifen.ui.QPIDraftActivity;
import com.talvifen.ui.QPIPersonActivity;
import com.talvifen.ui.checkpoint.QPICheckPointRecordLocationActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.PunishmentValue;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.MessageRunnable;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CompanyTaskRecordActivity extends BaseActivity implements MessageRunnable.MessageListener2 {
	private TextView tvTaskLocatioin;
	private boolean isCateSelected;
	private String mUserId = null;
	private ProjectInfo project = null;

	private String companyTaskId = null;
	private String qpiId = null;
	/**
	 * Inspection item passed in by the caller. It supplies the punishment maximum, the evaluation
	 * standard and score, and the code shown in the header, and for a new task its evaluation
	 * score is the base from which buildTaskStatus subtracts the current score.
	 */
	private QpiDetail qpiInfo = null;
	private String taskId = null;

	/**
	 * Existing task record when an open task is being continued. Its task id is the only source of
	 * taskId, which decides whether drafts are loaded and how buildTaskStatus computes the score.
	 */
	private InspectionDetail taskRecord = null;

	private String mUserAccount = null;

	private EditText etQpiSampleRecord = null;
	private PunishmentValue etPunishmentValue = null;
	private EditText etPersonToPunish = null;

	private EditText etDeadline = null;
	private EditText etEvalScore = null;
	private TextView tvEvalStandard = null;
	private TextView tvPerformanceScore = null;
	private CheckBox ck_DefaultRect = null;

	private TextView mTvCate = null;
	private EditText mEtDetailLocation = null;

	private TextView tvQpiCode = null;
	private TextView tvQpiDesc = null;

	/**
	 * Paths of media files added on this screen; stays null until AttachmentProcessTask adds the
	 * first file. finish treats null as nothing attached, so a list that was created and later
	 * emptied by deletions still triggers the discard prompt.
	 */
	private ArrayList<String> attachments = null;
	private GridView gvRecordAttachment = null;

	/**
	 * Grid entry for the add button (type 288, pathType 289). Taps on it open the media picker,
	 * long presses on it are ignored, and AttachmentProcessTask inserts every new holder in front
	 * of the last grid entry.
	 */
	private MediaAttachment btnAddAttachmentHolder;
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	private AttachmentFileAdapter mAttachmentAdapter;

	private LayoutInflater inflater = null;

	/**
	 * Record type from the intent, expected to be 0 to 3; -1 when the extra is missing, which
	 * sends the switches in initViews and onBtnRightClicked to their default branches.
	 */
	private int taskRecordType = -1;
	private ProgressDialog mProgressDialog = null;

	private ContentResolver contentResolver = null;

	/**
	 * Server id of the draft detail loaded by UnsyncedDetailTask or DraftDetailTask;
	 * buildTaskDetail copies it into the record only when it is non-empty.
	 */
	private String taskDetailId = null;

	/**
	 * 存储原来的分值。
	 */
	private String oldEvalScore = "0";
	/**
	 * A value of "2" keeps a type 1 record on the direct submit path, with no follow-up person
	 * lookup or picker.
	 */
	private String relationship = null;

	/**
	 * File id read from the loaded draft and copied unchanged into every InspectionRecord built
	 * here.
	 */
	private String fileId = null;
	private String mProjectId = null;
	/**
	 * Follow-up person name and account, filled by FollowupPersonTask for type 1. They are read by
	 * buildTaskDetail; an empty account makes the submit open QPIDonePersonActivity so the user
	 * can pick someone.
	 */
	private String followupPersonName = "";

	private String followupPersonAccount = "";
	private TextView tvPerson = null;
	private Button btnRight = null;

	private String mProjectName;
	private View personLayout = null;

	private String mCateId;
	private String mServiceId;

	private String mServiceName;
	private String mPhone;

	private String mDepartId;
	private String mDepartName;

	private String mFollowId;
	private String mFollowName;
	private String mFollowType;
	private String mLocationName;
	
	/**
	 * True only for type 1 when the task has status 2, belongs to another account and relationship
	 * is not "2"; FollowupPersonTask changes the UI only while it is set.
	 */
	private boolean shouldAsign = false;

	private View evalLayout = null;
	private View problemTypeLayout = null;
	private LinearLayout llPunishmentLayout;

	/**
	 * Problem type chosen in QPIChoosedProblemTypeActivity. Type 2 requires it while the problem
	 * type row is visible, and buildTaskDetail writes its id and name, or nulls when it is absent.
	 */
	private ProblemItem problemType = null;
	private Handler mChildHandler = null;
	private String[] problemTypeNames = null;

	private ArrayList<ProblemItem> problemTypeList = null;

	private TextView tvProblemType = null;
	/**
	 * 整改
	 */
	private LinearLayout llCorrectiveLayout;

	/**
	 * Comma-separated location ids taken from a single draft. buildTaskDetail wraps this value in
	 * commas and appends new ids in place, so the field keeps its accumulated value between
	 * builds.
	 */
	private String devicePatrAddrIds = null;
	private ArrayList<String> locationIdList = new ArrayList<String>();
	private ArrayList<String> tempAttachments = null;
	/**
	 * Set once any attachment is deleted; every exit through finish then reports RESULT_OK to the
	 * caller.
	 */
	private boolean isDeleteFile = false;

	private Context mContext;

	private CompanyTaskUtil qpiCompanyTaskUtil = null;

	/**
	 * True when the provider already holds detail rows for this task whose sync is not '2'. Such
	 * rows satisfy the attachment requirement for types 2 and 3 without a new file.
	 */
	private boolean isHaveDetailRecord = false;
	
	/**
	 * Set when a loaded draft reports stored attachments; like isHaveDetailRecord, it lets types 2
	 * and 3 pass validation without a newly added file.
	 */
	private boolean isHaveTempAttachments = false;

	private static final int REQUEST_MANTAIN_TYPE_ACTIVITY = 0x115;
	private static final int REQUEST_NEW_ORDER_ACTIVITY = 0x11A;
	
	private static final int REQUEST_QPI_PERSON = 0X120;
	private static final int REQUEST_PROBLEN_TYPE = 0x999;
	private static final int REQUEST_CHECK_POINT = 0x914;
	
	/**
	 * 起草
	 */
	private final static int REQUEST_DRAFT = 0x138;
	
	private static final int REQUEST_QPI_ATTACHMENT = 0x920;

	/**
	 * Extras must be read before initViews, which branches on qpiInfo, taskRecord and
	 * taskRecordType. Draft loading is then started in the background, while the unsynced-row
	 * check below runs synchronously on the calling thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_task_record);
		mContext = this;

		mUserId = QPIApplication.getPreference("userId", "");

		qpiCompanyTaskUtil = new CompanyTaskUtil(mContext);

		Intent intent = getIntent();
		if (intent != null) {
			project = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");

			qpiInfo = (QpiDetail) intent.getSerializableExtra("COMPANY TASK QPI INFO EXTRA NAME");
			if (qpiInfo != null) {
				qpiId = qpiInfo.getQpiId();
			}
			taskRecordType = intent.getIntExtra("COMPANY TASK RECORD TYPE EXTRA NAME", -1);

			taskRecord = (InspectionDetail) intent.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
			// Replaces the "0" default and can leave null when the caller omits the extra.
			oldEvalScore = intent.getStringExtra("EVAL SCORE EXTRA NAME");

			if (taskRecord != null) {
				taskId = taskRecord.getTaskId();
			}

			relationship = intent.getStringExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME");

			mProjectId = intent.getStringExtra("QPI_PROJECT_ID_EXTRA");

		}
		initViews();

		contentResolver = getContentResolver();

		QPIApplication.getBoolean("IF_COMPANY_TASK_RECORD_SHOULD_BE_SEPARATED", true);

		// Drafts exist only for tasks that already have a server id, so new records start with an
		// empty form.
		if (!AppUtils.isEmpty(taskId)) {
			new UnsyncedDetailTask().execute();
		}

		// Counts detail rows for this task whose sync is not '2', the value UnsyncedDetailTask
		// uses to find drafts. With no taskId, Java string concatenation puts the text null into
		// the literal.
		String selection = "serverTaskId = '" + taskId + "' AND sync != '2'";

		Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null, selection, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isHaveDetailRecord = true;
			}
			cursor.close();
		}
	}


	/**
	 * Finds the views and sets visibility, hints, title and button text for the current record
	 * type, then installs the attachment grid. Every branch reads fields filled in onCreate.
	 */
	private void initViews() {
		btnRight = (Button) findViewById(R.id.btnTextRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnRightClicked(v);
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

		etQpiSampleRecord = (EditText) findViewById(R.id.etRecord);

		etPunishmentValue = (PunishmentValue) findViewById(R.id.etPunishmentValue);
		// Gives the punishment input its upper bound; onBtnRightClicked checks against the same
		// score again before accepting a value.
		if (qpiInfo != null && qpiInfo.getScore() != null) {
			etPunishmentValue.setMaxScore(qpiInfo.getScore());
		}
		etPersonToPunish = (EditText) findViewById(R.id.etPersonToPunish);

		etDeadline = (EditText) findViewById(R.id.etDeadline);
		ck_DefaultRect = (CheckBox) findViewById(R.id.ck_DefaultRect);

		View llDefaultRect = findViewById(R.id.llDefaultRect);
		// The default-deadline row is invisible, so the checkbox inside it cannot be toggled by
		// touch. Its state still decides whether showProblemType keeps or clears the computed
		// deadline.
		llDefaultRect.setVisibility(View.INVISIBLE);
		
		llPunishmentLayout = (LinearLayout)findViewById(R.id.llPunishmentLayout);

		etEvalScore = (EditText) findViewById(R.id.etEvalScore);
		tvEvalStandard = (TextView) findViewById(R.id.tvEvalStandard);

		if (qpiInfo != null && qpiInfo.getEvalStandard() != null) {
			tvEvalStandard.setText(qpiInfo.getEvalStandard());
		}
		tvPerformanceScore = (TextView) findViewById(R.id.tvPerformaceScore);
		if (qpiInfo != null && qpiInfo.getEvalScore() != null) {
			tvPerformanceScore.setText(qpiInfo.getEvalScore());
		}

		tvPerson = (TextView) findViewById(R.id.tvPerson);
		personLayout = findViewById(R.id.personLayout);

		problemTypeLayout = findViewById(R.id.problemTypeLayout);
		tvProblemType = (TextView) findViewById(R.id.tvProblemType);

		mTvCate = (TextView) findViewById(R.id.tvMaintenanceCate);
		mEtDetailLocation = (EditText) findViewById(R.id.etDetailLocation);

		tvTaskLocatioin = (TextView) findViewById(R.id.tvTaskLocatioin);
		findViewById(R.id.ivProjectLocationDivider).setVisibility(View.GONE);
		findViewById(R.id.llProjectLocationLayout).setVisibility(View.GONE);

		tvQpiCode = (TextView) findViewById(R.id.tvQpiCode);
		tvQpiDesc = (TextView) findViewById(R.id.tvQpiDesc);

		// Header text from the existing record; the description falls back to the code when it is
		// empty.
		if (taskRecord != null && !AppUtils.isEmpty(taskRecord.getQpiCode())) {
			String qpiCode = null;
			String qpiDesc = null;
			if (AppUtils.isEmpty(taskRecord.getQpiCode())) {
				qpiCode = getResources().getString(R.string.cannot_watch_the_qpi);
			} else {
				qpiCode = taskRecord.getQpiCode();
			}

			if (!AppUtils.isEmpty(taskRecord.getQpiDesc())) {
				qpiDesc = taskRecord.getQpiDesc();
			} else {
				qpiDesc = qpiCode;
			}
			tvQpiCode.setText(qpiCode);
			tvQpiDesc.setText(qpiDesc);

		}

		// Runs after the taskRecord block, so when both objects carry a code, the qpiInfo values
		// replace the ones just set.
		if (qpiInfo != null && !AppUtils.isEmpty(qpiInfo.getQpiCode())) {
			String qpiCode = null;
			String qpiDesc = null;
			if (AppUtils.isEmpty(qpiInfo.getQpiCode())) {
				qpiCode = getResources().getString(R.string.cannot_watch_the_qpi);
			} else {
				qpiCode = qpiInfo.getQpiCode();
			}

			if (AppUtils.isEmpty(qpiInfo.getCategorySubdivesion())) {
				qpiDesc = getResources().getString(R.string.cannot_watch_the_qpi);
			} else {
				qpiDesc = qpiInfo.getCategorySubdivesion();
			}
			tvQpiCode.setText(qpiCode);
			tvQpiDesc.setText(qpiDesc);

		}

		// Type 0 hides the conclusion choice. Type 1 forces the satisfied radio, and type 2 forces
		// the corrective radio and adds a deadline picker. Type 3 loads order defaults and may
		// start a maintenance-order sync.
		switch (taskRecordType) {
		case 0:
			findViewById(R.id.llSelectConclusionLayout).setVisibility(View.GONE);
			break;
		// performClick on the remaining radio button selects it, so the user cannot choose the
		// other conclusion.
		case 1:
			((RadioButton) findViewById(R.id.rbtnCorrective)).setClickable(false);
			((RadioButton) findViewById(R.id.rbtnCorrective)).setVisibility(View.GONE);
			((RadioButton) findViewById(R.id.rbtnRequestSatisfied)).performClick();
			etQpiSampleRecord.setHint(R.string.task_record_hint_qualified);
			break;
		case 2:
			llCorrectiveLayout = (LinearLayout) findViewById(R.id.ll_correctiveLayout);
			llCorrectiveLayout.setVisibility(View.VISIBLE);
			llPunishmentLayout.setVisibility(View.VISIBLE);
		
			((RadioButton) findViewById(R.id.rbtnRequestSatisfied)).setClickable(false);
			((RadioButton) findViewById(R.id.rbtnRequestSatisfied)).setVisibility(View.GONE);
			((RadioButton) findViewById(R.id.rbtnCorrective)).performClick();

			View deadlineLayout = findViewById(R.id.deadlineLayout);
			deadlineLayout.setVisibility(View.VISIBLE);
			
			etQpiSampleRecord.setHint(R.string.task_record_hint_rectification);
			// For an existing task, the deadline appears only when its rectify right equals 1. A
			// new record, with no task id, always shows the deadline.
			if (taskRecord != null && !AppUtils.isEmpty(taskRecord.getTaskId())) {
				if (1 != taskRecord.getRectifyRight()) {
					deadlineLayout.setVisibility(View.GONE);
					etDeadline.setVisibility(View.GONE);
				} else {
					deadlineLayout.setVisibility(View.VISIBLE);
					// TYPE_NULL, together with the non-focusable settings below, keeps the soft
					// keyboard closed, so the deadline can only come from the date picker.
					etDeadline.setInputType(InputType.TYPE_NULL);
					etDeadline.setVisibility(View.VISIBLE);
				}
			} else {
				deadlineLayout.setVisibility(View.VISIBLE);
				etDeadline.setInputType(InputType.TYPE_NULL);
				etDeadline.setVisibility(View.VISIBLE);
			}
			etDeadline.setFocusable(false);
			etDeadline.setFocusableInTouchMode(false);
			etDeadline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					final Date date = new Date();
					c.setTime(date);
					// Both dates are formatted in the zero-padded yyyy-MM-dd pattern, so plain
					// string comparison follows calendar order. A day before today compares
					// greater than zero and is rejected with a toast; today itself is accepted.
					final SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					final String today = sdfTime.format(date);
					DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
							Calendar c2 = Calendar.getInstance();
							c2.set(year, monthOfYear, dayOfMonth);
							String time = sdfTime.format(c2.getTime());
							if (today.compareTo(time) > 0) {
								Toast.makeText(mContext, getResources().getString(R.string.dead_line_cannot_early_today),
										Toast.LENGTH_SHORT).show();
							} else {
								etDeadline.setText(time);
								// The tag keeps the last accepted deadline, so the checkbox
								// listener and showProblemType can restore it after the text is
								// cleared.
								etDeadline.setTag(etDeadline.getText().toString());
							}
						}
					};
					AppUtils.showDatePicker(CompanyTaskRecordActivity.this, d, c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
			});
			// Unchecking moves the current text into the tag, clears the field and disables it;
			// checking restores the tagged text and enables the field again.
			ck_DefaultRect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (etDeadline.getTag() != null) {
							etDeadline.setText(etDeadline.getTag().toString());
						}
						etDeadline.setBackgroundResource(R.drawable.task_record_edit_text_bg);
						etDeadline.setClickable(true);
						etDeadline.setEnabled(true);
					} else {
						etDeadline.setTag(etDeadline.getText().toString());
						etDeadline.setText("");
						etDeadline.setBackgroundResource(R.color.darker_gray);
						etDeadline.setClickable(false);
						etDeadline.setEnabled(false);
					}
				}
			});
			break;
		// Type 3 needs default category, service, department and project values before submit can
		// pass its checks, so LoadDataTask starts here.
		case 3:
			llPunishmentLayout.setVisibility(View.VISIBLE);
			new LoadDataTask().execute();

			SharedPreferences prefs = QPIApplication.sharedPreferences;
			boolean alreadySynced = prefs.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
			boolean syncing = prefs.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
			// A maintenance-order sync starts only when none has completed and none is running.
			// Its progress and outcome arrive through onMessage, which reloads the defaults when
			// it reports success.
			if (!alreadySynced && !syncing) {
				mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskRecordActivity.this, -1, R.string.syc_in_progress, true, false,
						mProgressDialog);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
				editor.commit();
				MaintainOrderSyncTask task = new MaintainOrderSyncTask(CompanyTaskRecordActivity.this, CompanyTaskRecordActivity.this);
				new Thread(task).start();
			}
			break;
		default:
			break;
		}

		String title = null;
		evalLayout = (LinearLayout) findViewById(R.id.evalLayout);
		// The evaluation block follows the same rectify-right rule as the deadline, and only types
		// 2 and 3 show it.
		if (taskRecordType == 2 || taskRecordType == 3) {
			if (taskRecord != null && !AppUtils.isEmpty(taskRecord.getTaskId())) {
				if (1 != taskRecord.getRectifyRight()) {
					evalLayout.setVisibility(View.GONE);
				} else {
					evalLayout.setVisibility(View.VISIBLE);
				}
			} else {
				evalLayout.setVisibility(View.VISIBLE);
			}
		} else {
			evalLayout.setVisibility(View.GONE);
		}

		mUserAccount = QPIApplication.sharedPreferences.getString("userAccount", null);
		// A qualified result carries a score of 0. When the task is at status 2, owned by another
		// account and not in relationship "2", the follow-up person is looked up in the
		// background.
		if (1 == taskRecordType) {
			etEvalScore.setText("0");
			btnRight.setText(R.string.submit);
			title = getResources().getString(R.string.request_satisfied);
			tvTitle.setText(title);
			if (taskRecord != null && taskRecord.getTaskStatus() == 2 && !mUserAccount.equals(taskRecord.getUserAccount())
					&& !"2".equals(relationship)) {
				shouldAsign = true;
				new FollowupPersonTask().execute();
			}
		} else if (3 == taskRecordType || 2 == taskRecordType) {
			// Types 2 and 3 hide the score input and hand off to another screen, hence the Next
			// label. For these types the score field is later set from the punishment value.
			findViewById(R.id.evalScoreLayout).setVisibility(View.GONE);
			btnRight.setText(R.string.next);

			if (3 == taskRecordType) {
				title = getResources().getString(R.string.punishment);
			} else {
				title = getResources().getString(R.string.corrective);
			}

			tvTitle.setText(title);
			// Without the rectify right, the problem type and deadline are hidden, which also
			// lifts the type 2 checks for them. Otherwise the problem type row depends on whether
			// the title resource text equals this literal, so the result follows the active string
			// resources.
			if (taskRecord != null && 1 != taskRecord.getRectifyRight()) {
				problemTypeLayout.setVisibility(View.GONE);
				etDeadline.setVisibility(View.GONE);
			} else {
				// 整改
				if ("\u6574\u6539".equals(tvTitle.getText())) {
					problemTypeLayout.setVisibility(View.GONE);
				} else {
					problemTypeLayout.setVisibility(View.VISIBLE);
				}
				etDeadline.setVisibility(View.VISIBLE);
			}

		} else if (0 == taskRecordType) {
			btnRight.setText(R.string.submit);
			title = getResources().getString(R.string.qpi_record);
			tvTitle.setText(title);
		}

		// The grid starts with only the add-button holder. Later holders are inserted before it,
		// and mAttachmentAdapter must be notified after each change to the list.
		gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, CompanyTaskRecordActivity.this);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setOnItemLongClickListener(gvLongListener);
	}

	/**
	 * Calls super.finish directly, skipping this class's discard prompt, and then broadcasts a
	 * refresh request. It is used after hand-offs that complete and after the user confirms
	 * discarding.
	 */
	@Override
	public void closeActivity() {
		super.finish();
		sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
	}

	public void onCorrectiveClicked(View v) {

	}

	public void onRequestSatisfiedClicked(View v) {

	}

	public void onOrderCateLayoutClicked(View view) {
		Intent intent = new Intent(this, CateOneActivity.class);
		intent.putExtra("type", 1);
		startActivityForResult(intent, REQUEST_MANTAIN_TYPE_ACTIVITY);
	}

	/**
	 * The selected check point is handled in onActivityResult, where it takes slot 0 of
	 * locationIdList.
	 */
	public void onQPILocationClicked(View view) {
		startActivityForResult(new Intent(CompanyTaskRecordActivity.this, QPICheckPointRecordLocationActivity.class),
				REQUEST_CHECK_POINT);
	}

	public void onBtnQrCodeClicked(View v) {
		startActivityForResult(new Intent(CompanyTaskRecordActivity.this, CaptureActivity.class),
				409);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	/**
	 * Validates the form for the current record type, returning after the first toast, and then
	 * dispatches. Type 0 and most type 1 records submit here; type 1 may open
	 * QPIDonePersonActivity, type 2 opens QPIPersonActivity and type 3 opens FollowActivity.
	 */
	public void onBtnRightClicked(View v) {
		
		String description = etQpiSampleRecord.getText().toString();
		String conclusion = "";

		String submissionDate = etDeadline.getText().toString();
		
		// Punishment value as the custom view reports it; it is validated only when this value or
		// the person to punish is filled in.
		String punishment = etPunishmentValue.getPunishmentValues();
		String impounded = etPersonToPunish.getText().toString();
		
		etEvalScore.getText().toString();

		switch (taskRecordType) {
		// A plain record needs either text or at least one attachment added on this screen.
		case 0:
			if (AppUtils.isEmpty(description) && (attachments == null || attachments.size() <= 0)) {
				Toast.makeText(CompanyTaskRecordActivity.this, R.string.field_required, Toast.LENGTH_SHORT).show();
				return;
			}
			description = AppUtils.removeInvalidXmlChars(description);
			conclusion = "";
			break;
		case 1:
			conclusion = getResources().getString(R.string.pendingtask_qualified);
			if (AppUtils.isEmpty(description) && (attachments == null || attachments.size() <= 0)) {
				Toast.makeText(CompanyTaskRecordActivity.this, R.string.field_required, Toast.LENGTH_SHORT).show();
				return;
			}
			// This is reached only when an attachment exists; an empty description then takes the
			// qualified hint text as the record.
			description = AppUtils.isEmpty(description) ? etQpiSampleRecord.getHint().toString() : description;
			description = AppUtils.removeInvalidXmlChars(description);

			break;
		// Service, category, project and location values come from LoadDataTask and intent extras.
		// A tap made before LoadDataTask delivers them fails one of these checks.
		case 3:
			conclusion = getResources().getString(R.string.to_order);
			String mCate = mTvCate.getText().toString();
			if (AppUtils.isEmpty(mCate)) {
				Toast.makeText(CompanyTaskRecordActivity.this, getString(R.string.cate) + getString(R.string.not_null),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (AppUtils.isEmpty(mProjectId)) {
				Toast.makeText(CompanyTaskRecordActivity.this, getString(R.string.item) + getString(R.string.not_null),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (AppUtils.isEmpty(mLocationName)) {
				Toast.makeText(CompanyTaskRecordActivity.this,
						getString(R.string.repair_location) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
				return;
			}

			if (AppUtils.isEmpty(mServiceName)) {
				Toast.makeText(CompanyTaskRecordActivity.this,
						getString(R.string.service_cate) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
				return;
			}
			// falls through to the punishment and attachment checks shared with type 2
		case 2:
			// Type 3 falls through into this case, so the problem type and deadline checks apply
			// to type 2 only.
			if(taskRecordType == 2){
				conclusion = getResources().getString(R.string.pendingtask_rectification);
				if (problemTypeLayout.getVisibility() == View.VISIBLE && null == problemType) {
					Toast.makeText(CompanyTaskRecordActivity.this, R.string.please_select_problem_type, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (etDeadline.getVisibility() == View.VISIBLE && AppUtils.isEmpty(submissionDate)) {
					Toast.makeText(CompanyTaskRecordActivity.this, R.string.qpi_dealine_required, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			
			// If either punishment field is filled, both are required, and the value must parse
			// and lie between 0 and the item score. With score "5", a value of 6 is rejected and 5
			// is accepted. A missing or unparsable score, including a null qpiInfo whose exception
			// is caught, leaves the maximum at 0, so only 0 passes.
			if (!AppUtils.isEmpty(punishment) || !AppUtils.isEmpty(impounded)) {
				double maxScore = 0;
				try {
					maxScore = Double.parseDouble(qpiInfo.getScore());
				} catch (Exception e) {
				}
				if (AppUtils.isEmpty(punishment)) {
					Toast.makeText(CompanyTaskRecordActivity.this, R.string.qpi_detail_punishment_value_null,
							Toast.LENGTH_LONG).show();
					return;
				} else {
					try {
						double temp = Double.parseDouble(punishment);
						if (temp <0||temp > maxScore) {
							Toast.makeText(CompanyTaskRecordActivity.this, R.string.please_enter_correct_qpi_value,
									Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e) {
						Toast.makeText(CompanyTaskRecordActivity.this, R.string.please_enter_correct_qpi_value,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				if (AppUtils.isEmpty(impounded)) {
					Toast.makeText(CompanyTaskRecordActivity.this, R.string.qpi_detail_person_punish_null,
							Toast.LENGTH_LONG).show();
					return;
				}

				impounded = AppUtils.removeInvalidXmlChars(impounded);
			}
			
			// Copies the punishment into the score field, where buildTaskStatus and
			// buildTaskDetail read it as the current score. An empty punishment empties the field,
			// and the score then parses as 0.
			etEvalScore.setText(punishment);
			
			
			// Types 2 and 3 need a new attachment, an unsynced detail row or draft attachments.
			// Given any of these, an empty description becomes the default rectification text.
			if (attachments != null && attachments.size() > 0 || isHaveDetailRecord || isHaveTempAttachments) {
				description = AppUtils.isEmpty(description) ? AppUtils.getResString(mContext,
						R.string.task_record_default_rect) : description;
				description = AppUtils.removeInvalidXmlChars(description);
			} else {
				Toast.makeText(CompanyTaskRecordActivity.this, R.string.field_required, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		default:
			conclusion = "";
			break;
		}
		// Type 0 submits directly with status "1" and no conclusion.
		if (0 == taskRecordType) {
			submitTask(taskRecordType, String.valueOf(1), description, "", "", "", "",
					"", "");
			return;
		}
		// The reassignment case mirrors the condition set in initViews. Otherwise the qualified
		// record closes the task with status 3.
		if (1 == taskRecordType) {
			if (taskRecord != null && taskRecord.getTaskStatus() == 2 && !mUserAccount.equals(taskRecord.getUserAccount())
					&& !"2".equals(relationship)) {
				QpiTask task = buildTaskStatus(String.valueOf(2));
				InspectionRecord detail = buildTaskDetail(String.valueOf(taskRecordType), description, conclusion, "", "", "",
						"", "", followupPersonAccount, followupPersonName);
				// No follow-up account was found, so the user picks one; that screen receives the
				// prepared task and detail, and its result closes this activity.
				if (AppUtils.isEmpty(followupPersonAccount)) {
					Intent intent = new Intent(CompanyTaskRecordActivity.this, QPIDonePersonActivity.class);
					intent.putExtra("COMPANY QPI PERSON TASK TYPE EXTRA NAME", 1);
					if (!AppUtils.isEmpty(mProjectId)) {
						intent.putExtra("QPI_PROJECT_ID_EXTRA", mProjectId);
					}
					intent.putExtra("COMPANY TASK QPI ID EXTRA NAME", qpiId);
					intent.putExtra("QPI TASK EXTRA NAME", task);
					intent.putExtra("QPI TASK DETAIL EXTRA NAME", detail);
					intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
					intent.putExtra("QPI TASK ATTACHMENT EXTRA NAME", attachments);
					intent.putExtra("QPI TASK RECORD EXTRA NAME", taskRecord);

					startActivityForResult(intent, REQUEST_QPI_PERSON);
				} else {
					// Status 2 passes the task to the follow-up person. When that person is the
					// current user, the follow-up fields are cleared and the task is closed with
					// status 3 instead; submitTask reads the cleared fields.
					int state = 2;
					if (mUserAccount.equals(followupPersonAccount)) {
						followupPersonAccount = null;
						followupPersonName = null;
						state = 3;
					}
					submitTask(taskRecordType, String.valueOf(state), description, conclusion, "", "", "", "", "");
				}
			} else {
				submitTask(taskRecordType, String.valueOf(3), description, conclusion, "",
						"", "", "", "");
			}
			return;
		} else if (3 == taskRecordType) {

			// Type 3 hands every value FollowActivity needs through extras, including any
			// attachments, the defaults gathered by LoadDataTask and the built task and detail.
			// The returned server task id is handled in onActivityResult.
			Intent intent = new Intent(CompanyTaskRecordActivity.this, FollowActivity.class);
			intent.putExtra("COMPANY QPI PERSON TASK TYPE EXTRA NAME", 1);
			intent.setAction("maintenance");
			if (attachments != null && attachments.size() > 0){
				intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", attachments);
			}
			intent.putExtra("projectName", mProjectName);
			intent.putExtra("mCateId", mCateId);
			intent.putExtra("mCateName", mTvCate.getText().toString());
			intent.putExtra("mServiceId", mServiceId);
			intent.putExtra("mServiceName", mServiceName);
			intent.putExtra("mPhone", mPhone);
			intent.putExtra("mDepartId", mDepartId);
			intent.putExtra("mDepartName", mDepartName);
			intent.putExtra("record", description);

			intent.putExtra("followType", mFollowType);
			intent.putExtra("location", mEtDetailLocation.getText().toString
					());
			
			intent.putExtra("buildLocation", mLocationName);
			
			// A stored verification id tells FollowActivity to reuse the existing order instead of
			// inserting one; without it, "-1" is sent and insertion is requested.
			String verificationId = taskRecord == null ? "" : taskRecord.getVerificationId();
			if(!AppUtils.isEmpty(verificationId)){
				intent.putExtra("mVerificationId", verificationId);
				intent.putExtra("shouldInsertNewTask", false);
			}else{
				intent.putExtra("mVerificationId",  "-1");
				intent.putExtra("shouldInsertNewTask", true);
			}

			QpiTask task = buildTaskStatus(String.valueOf(2));
			InspectionRecord detail = buildTaskDetail(String.valueOf(taskRecordType), description, conclusion, "", "",
					submissionDate, impounded, punishment, followupPersonAccount, followupPersonName);
			intent.putExtra("COMPANY TASK QPI ID EXTRA NAME", qpiId);
			intent.putExtra("QPI TASK EXTRA NAME", task);
			intent.putExtra("QPI TASK DETAIL EXTRA NAME", detail);
			intent.putExtra("QPI_LOCATION_IDS", locationIdList);
			// With a punishment present, the passed record is replaced by a copy carrying only the
			// record id, punishment, verification id and record flag. The field itself is
			// reassigned, so later reads in this activity see the trimmed copy.
			if (taskRecord != null && !AppUtils.isEmpty(punishment)) {
				InspectionDetail tempDetail = new InspectionDetail();
				tempDetail.setRecordId(taskRecord.getRecordId());
				tempDetail.setPunishmentValue(punishment);
				tempDetail.setVerificationId(taskRecord.getVerificationId());
				tempDetail.setRecordFlag(taskRecord.getRecordFlag());
				taskRecord = tempDetail;
			}
			intent.putExtra("QPI TASK RECORD EXTRA NAME", taskRecord);
			if (!AppUtils.isEmpty(mProjectId)) {
				intent.putExtra("projectId", mProjectId);
			}
			if (project != null) {
				intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
			}

			startActivityForResult(intent, REQUEST_NEW_ORDER_ACTIVITY);
			return;
		} else if (2 == taskRecordType) {
			/* 整改-通知 */
			QpiTask task = buildTaskStatus(String.valueOf(2));
			// Rectification goes to QPIPersonActivity with status 2, the deadline, the punishment
			// data and the attachments; its result closes this screen.
			InspectionRecord detail = buildTaskDetail(String.valueOf(taskRecordType), description, conclusion, "", "",
					submissionDate, impounded, punishment, followupPersonAccount, followupPersonName);
			Intent intent = new Intent(CompanyTaskRecordActivity.this, QPIPersonActivity.class);
			intent.putExtra("COMPANY QPI PERSON TASK TYPE EXTRA NAME", 1);

			intent.putExtra("COMPANY TASK QPI ID EXTRA NAME", qpiId);
			intent.putExtra("QPI TASK EXTRA NAME", task);
			intent.putExtra("QPI TASK DETAIL EXTRA NAME", detail);
			intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
			intent.putExtra("QPI_LOCATION_IDS", locationIdList);
			if (!AppUtils.isEmpty(mProjectId)) {
				intent.putExtra("QPI_PROJECT_ID_EXTRA", mProjectId);
			}
			intent.putExtra("QPI TASK ATTACHMENT EXTRA NAME", attachments);
			startActivityForResult(intent, REQUEST_QPI_PERSON);
		} else {
			// Records with an unrecognised type take the same person-picking path as type 2.
			QpiTask task = buildTaskStatus(String.valueOf(2));
			InspectionRecord detail = buildTaskDetail(String.valueOf(taskRecordType), description, conclusion, "", "",
					submissionDate, impounded, punishment, followupPersonAccount, followupPersonName);
			Intent intent = new Intent(CompanyTaskRecordActivity.this, QPIPersonActivity.class);
			intent.putExtra("COMPANY QPI PERSON TASK TYPE EXTRA NAME", 1);

			intent.putExtra("COMPANY TASK QPI ID EXTRA NAME", qpiId);
			intent.putExtra("QPI TASK EXTRA NAME", task);
			intent.putExtra("QPI TASK DETAIL EXTRA NAME", detail);
			intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
			intent.putExtra("QPI_LOCATION_IDS", locationIdList);
			if (!AppUtils.isEmpty(mProjectId)) {
				intent.putExtra("QPI_PROJECT_ID_EXTRA", mProjectId);
			}
			intent.putExtra("QPI TASK ATTACHMENT EXTRA NAME", attachments);
			startActivityForResult(intent, REQUEST_QPI_PERSON);
		}
	}

	/**
	 * The follow-up account and name come from the fields, not from the parameters. The score sent
	 * to TaskSubmitter is qpiInfo's evaluation score, or "0" when no item was passed.
	 */
	private void submitTask(int recordType, String state, String description, String conclusion, String recheckOpinion,
			String checkType, String deadLine, String impounded, String punishment) {
		QpiTask task = buildTaskStatus(state);
		InspectionRecord detail = buildTaskDetail(String.valueOf(recordType), description, conclusion, recheckOpinion,
				checkType, deadLine, impounded, punishment, followupPersonAccount, followupPersonName);
		TaskSubmitter submitter = new TaskSubmitter(task, detail, attachments, CompanyTaskRecordActivity.this,
				project, qpiId, qpiInfo == null ? "0" : qpiInfo.getEvalScore(), 
				locationIdList);
		submitter.execute();
	}


	/**
	 * The task score is the base score minus the current score field, floored at zero. For an
	 * existing task the base is oldEvalScore; for a new one it is qpiInfo's evaluation score, and
	 * the task carries companyTaskId as its rule id.
	 */
	private QpiTask buildTaskStatus(String state) {
		QpiTask task = new QpiTask();
		task.setStatus(state);

		// An empty or non-numeric score field counts as 0.
		String currentScoreText = etEvalScore.getText().toString();
		double currentScoreValue = 0;
		try {
			currentScoreValue = Double.parseDouble(currentScoreText);
		} catch (Exception e) {
		}
		if (!AppUtils.isEmpty(taskId)) {
			task.setTaskId(taskId);
			double oldScore = 0;
			try {
				oldScore = Double.parseDouble(oldEvalScore);
			} catch (Exception e) {
			}
			// Example: an old score of "8" with a current score of "3" stores "5.0". The
			// conditional mixes an int with a double, so a negative result is stored as "0.0", not
			// "0".
			double score = oldScore - currentScoreValue;
			task.setEvalScore(String.valueOf(score < 0 ? 0 : score));
		} else {
			// A null qpiInfo or an unparsable score falls into the catch and stores "0".
			task.setTaskId("");
			task.setRuleId(companyTaskId);
			String qpiScoreText = null;
			try {
				double qpiScore = Double.parseDouble(qpiInfo.getEvalScore());
				double score = qpiScore - currentScoreValue;
				qpiScoreText = String.valueOf(score < 0 ? 0 : score);
			} catch (Exception e) {
				qpiScoreText = "0";
				e.printStackTrace();
			}
			task.setEvalScore(qpiScoreText);
		}
		return task;
	}

	/**
	 * Copies the form values and the passed arguments into a new InspectionRecord, and merges
	 * locationIdList into devicePatrAddrIds.
	 */
	private InspectionRecord buildTaskDetail(String recordType, String description, String conclusion,
			String recheckOpinion, String checkType, String deadLine, String impounded, String punishment,
			String followupAccount, String followupName) {
		InspectionRecord detail = new InspectionRecord();
		// Only a loaded draft sets taskDetailId, so a fresh record leaves the server detail id
		// unset.
		if (!AppUtils.isEmpty(taskDetailId)) {
			detail.setServerTaskDetailId(taskDetailId);
		}
		detail.setScore(etEvalScore.getText().toString());
		detail.setRecordType(recordType);
		detail.setRecord(description);
		detail.setConclusion(conclusion);
		detail.setOpinion(recheckOpinion);
		detail.setFollowupAccount("");
		detail.setFollowupName("");
		detail.setCheckType(checkType);
		detail.setDeadline(deadLine);
		detail.setPunishPerson(impounded);
		detail.setToPunishScore(punishment);
		detail.setFileId(fileId);
		detail.setFollowupAccount(followupAccount);
		detail.setFollowupName(followupName);
		
		// Wraps the stored ids in commas, so that every id can be matched as ",id,".
		if(!AppUtils.isEmpty(devicePatrAddrIds)){
			if(!devicePatrAddrIds.startsWith(",")){
				devicePatrAddrIds = "," + devicePatrAddrIds;
			}
			if(!devicePatrAddrIds.endsWith(",")){
				devicePatrAddrIds = devicePatrAddrIds + ",";
			}
		}
		// Example: a stored "a" with locationIdList ["b@06", "a"] becomes ",a," and then
		// ",a,b@06,", and "a" is skipped as already present. Because the field is updated in
		// place, repeated builds add no duplicates.
		if(locationIdList.size() > 0){
			if(AppUtils.isEmpty(devicePatrAddrIds)){
				devicePatrAddrIds = ",";
			}
			for(String detailLocationId : locationIdList){
				if(!AppUtils.isEmpty(detailLocationId) && !devicePatrAddrIds.contains("," + detailLocationId + ",")){
					devicePatrAddrIds += detailLocationId + ",";
				}
			}
		}
		detail.setDevicePatrAddrIds(devicePatrAddrIds);
		// The problem type is written when chosen; otherwise both fields are set to null.
		if(problemType != null){
			detail.setProblemTypeId(problemType.getId());
			detail.setProblemTypeName(problemType.getName());
		}else{
			detail.setProblemTypeId(null);
			detail.setProblemTypeName(null);
		}
		return detail;
	}

	/**
	 * Closes at once when nothing was entered; otherwise asks before discarding. Deletions always
	 * set RESULT_OK, so the caller still learns that files changed even when the user backs out.
	 */
	@Override
	public void finish() {
		// For types other than 1, the screen counts as empty when no attachments list exists and
		// both the record and the punish person fields are empty. Type 1 has no punish person to
		// check, so the next branch ignores it.
		if (attachments == null && AppUtils.isEmpty(etQpiSampleRecord.getText().toString())
				&& AppUtils.isEmpty(etPersonToPunish.getText().toString())
				&& taskRecordType != 1) {
			if (isDeleteFile) {
				setResult(RESULT_OK);
			}
			super.finish();
		} else if (taskRecordType == 1 && attachments == null
				&& AppUtils.isEmpty(etQpiSampleRecord.getText().toString())) {
			if (isDeleteFile) {
				setResult(RESULT_OK);
			}
			super.finish();
		} else {
			// Confirming deletes the files listed in attachments and then closes through
			// closeActivity, which skips this check.
			AlertDialog.Builder builder = new AlertDialog.Builder(CompanyTaskRecordActivity.this);
			builder.setMessage(R.string.data_will_not_save);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppUtils.deleteFiles(attachments);
					if (isDeleteFile) {
						setResult(RESULT_OK);
					}
					closeActivity();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			// Not cancelable, so the user must choose one of the two buttons.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Receives numeric status codes from work that is given this activity as its listener, such as
	 * MaintainOrderSyncTask. Account and credential failures log out, set result 405 and finish;
	 * network and server failures close the progress dialog and show a toast.
	 */
	@Override
	public void onMessage(int type, String message, Object data) {
		// Codes 102 and 103 only change the text of the dialog that the sync start in initViews
		// opened.
		switch (type) {
		case 102:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_cate_remind));
			break;
		case 103:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_good_remind));
			break;
		case 53:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 68:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 404:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;

		case 69:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG)
					.show();
			logout();
			setResult(405);
			finish();
			break;
		case 75:
			AppUtils.showTimeErrorDialog(this);
			break;
		case 70:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.server_problem, Toast.LENGTH_LONG).show();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			break;
		case 33:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 31:
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.refresh_fail, Toast.LENGTH_LONG).show();
			break;
		case 101:
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
			break;
		// A completed sync resets the maintenance task count and flags, and marks the sync as done
		// so initViews does not start another. It then reloads the defaults from the freshly
		// synced tables.
		case 52:
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.syc_successfully, Toast.LENGTH_LONG).show();
			SharedPreferences prefs = QPIApplication.sharedPreferences;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(AppConstants.MAINTAIN_TASK_NUM, 0);
			editor.putBoolean(AppConstants.NEW_MAINTAN_TASK, false);
			editor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true);
			editor.commit();
			new LoadDataTask().execute();
			break;
		case 74:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		case 71:
			Toast.makeText(CompanyTaskRecordActivity.this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
			break;

		// Opens the authorization screen, then finishes with 405 through the overridden finish.
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			setResult(405);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches results by request code. Any cancelled result is ignored, including a cancelled
	 * draft choice or check point choice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// Scanned codes are kept only when they contain "@06" and are not already listed.
		if (requestCode == 409) {
			Bundle bundle = data.getExtras();
			String qrCode = bundle.getString("barcoderesult");
			if (!AppUtils.isEmpty(qrCode) && qrCode.contains("@06") && !locationIdList.contains(qrCode)) {
				locationIdList.add(qrCode);
			}
		} else if (requestCode == 274
				|| requestCode == 275
				|| requestCode == 277
				|| requestCode == REQUEST_QPI_ATTACHMENT) {
			// Photo, video and audio results, and results from the media picker, are converted
			// into attachments in the background.
			mProgressDialog = AppUtils.showProgressDialogById(this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false, mProgressDialog);
			AttachmentProcessTask task = new AttachmentProcessTask(requestCode, data);
			task.execute();
		} else if (REQUEST_QPI_PERSON == requestCode) {
			// The person picker's result data is passed straight back to this screen's caller.
			setResult(RESULT_OK, data);
			closeActivity();
		} else if (REQUEST_DRAFT == requestCode) {
			// The draft picked in QPIDraftActivity is loaded by its server detail id.
			String serverDetailId = data.getStringExtra("DRAFT EXTRA NAME");
			new DraftDetailTask().execute(serverDetailId);
		} else if (REQUEST_CHECK_POINT == requestCode) {
			// The check point selection is stored at index 0 with the suffix "@06", replacing
			// whatever id was there, which may be a scanned one. An empty selection clears only
			// the label.
			String qpiLocationIds = data.getStringExtra("QPI_LOCATION_IDS");
			String qpiLocationName = data.getStringExtra("QPI_LOCATION_NAME");
			if(!AppUtils.isEmpty(qpiLocationIds)){
				
				if(locationIdList.size() > 0){
					locationIdList.set(0, qpiLocationIds + "@06");
				}else{
					locationIdList.add(qpiLocationIds + "@06");
				}
				tvTaskLocatioin.setText(qpiLocationName);
			}else{
				tvTaskLocatioin.setText("");
			}
			
		} else if (REQUEST_NEW_ORDER_ACTIVITY == requestCode) {
			// Returns the server task id from the order screen, or "" when it sent no data.
			String serverTaskId = data != null ? data.getStringExtra("serverTaskId") : "";

			Intent intent = new Intent();
			intent.putExtra("serverTaskId", serverTaskId);
			setResult(RESULT_OK, intent);
			closeActivity();
		} else if (requestCode == REQUEST_PROBLEN_TYPE) {
			// The form changes only when the result actually carries a problem type.
			if (data.hasExtra("PROBLEM_TYPE")) {
				handleProblemType(data);
			}
		} else if (requestCode == 281) {
			// A picked photo is resolved to a file path and watermarked with the user name in the
			// background. It is then fed to AttachmentProcessTask as a fileType 274 photo list,
			// like a camera photo.
			Uri photoUri = data.getData();
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					String filePath = processPhoto(params);
					return filePath;
				}

				@Override
				protected void onPostExecute(String filePath) {
					onPhotoPicked(filePath);
				}

				@Override
				protected void onPreExecute() {
					mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskRecordActivity.this,
							R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
				}

				// Returns null when the content URI cannot be resolved to a path; onPhotoPicked
				// then only dismisses the dialog.
				protected String processPhoto(String... params) {
					String dataPath = AppUtils.getPathFromUri(mContext, photoUri);
					String compressedMediaFile = null;
					if (!AppUtils.isEmpty(dataPath)) {
						String userName = QPIApplication.getPreference("userName", "");
						compressedMediaFile = ImageUtil.saveWatermarkedPhoto(mContext, dataPath, userName, "");
					}
					return compressedMediaFile;
				}

				// AttachmentProcessTask reads the fileType extra in preference to its request
				// code, so request 281 is processed as a photo.
				protected void onPhotoPicked(String compressedMediaFile) {
					if (!AppUtils.isEmpty(compressedMediaFile)) {
						ArrayList<String> mediaFiles = new ArrayList<String>();
						mediaFiles.add(compressedMediaFile);
						Intent photoIntent = new Intent();
						photoIntent.putExtra("fileType", 274);
						photoIntent.putExtra("PHOTOS_KEY", mediaFiles);
						AttachmentProcessTask task = new AttachmentProcessTask(requestCode, photoIntent);
						task.execute();
					} else {
						mProgressDialog.dismiss();
					}
				}
			};
			task.execute();
		}
	}

	/**
	 * The add button opens the media picker. Holders with pathType 277 download their file by
	 * fileId. Any other holder is decrypted and opened from its local path, which includes holders
	 * created by AttachmentProcessTask, since they set no pathType.
	 */
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaAttachment holder = mAttachmentsDataHolder.get(position);
			if (null == holder) {
				return;
			}

			if (holder.pathType == 289) {
				Intent intent = new Intent(CompanyTaskRecordActivity.this, QPIMediaActivity.class);
				startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
			} else if(holder.pathType != 277) {
				mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskRecordActivity.this, -1,
						R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				AppUtils.decryptAndOpenFile(holder.mediaFile.getPath(), CompanyTaskRecordActivity.this, mProgressDialog);
			} else if (holder.pathType == 277) {
				mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskRecordActivity.this, -1, R.string.download_in_progress, true, false,
						mProgressDialog);
				
				DownloadListener listener = new DownloadListener() {
					
					@Override
					public void onDownloadComplete() {
						mProgressDialog.dismiss();
					}
				};
				DownloadTask task = new DownloadTask(CompanyTaskRecordActivity.this);
				task.setListener(listener);
				task.execute(new String[] { holder.fileId });
			}
		}
	};

	/**
	 * Offers deletion for every holder except the add button. Returning true consumes the long
	 * press, so the click listener does not also fire.
	 */
	private AdapterView.OnItemLongClickListener gvLongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final MediaAttachment holder = mAttachmentsDataHolder.get(position);

			if (holder.pathType != 289) {
				String deleteString = AppUtils.getResString(mContext, R.string.delete);
				String cancelString = AppUtils.getResString(mContext, R.string.cancel);
				String[] menuItems = new String[] { deleteString, cancelString };
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setItems(menuItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// audio attachments (pathType 277) cannot be deleted here
						if (0 == which && holder.pathType != 277) {
							boolean deleteSuccess;
							// A holder with a file id is deleted through CompanyTaskUtil and may
							// fail. A holder without one is only removed from the in-memory path
							// list.
							if(!AppUtils.isEmpty(holder.fileId)){
								deleteSuccess = qpiCompanyTaskUtil.deleteAttachmentByFileId(holder.fileId);
							}else {
								attachments.remove(holder.mediaFile.getPath());
								deleteSuccess = true;
							}

							// Only a successful deletion removes the holder, deletes the local
							// file and refreshes the grid.
							if (deleteSuccess) {
								isDeleteFile = true;
								mAttachmentsDataHolder.remove(holder);
								AppUtils.deleteFile(holder.mediaFile.getPath());
								Toast.makeText(mContext, R.string.deletion_success, Toast.LENGTH_SHORT).show();
								mAttachmentAdapter.notifyDataSetChanged();
							}

						}
					}
				});
				builder.show();
			}
			return true;
		}
	};

	/**
	 * Reads type 3 defaults in the background: the first service, the first top-level category by
	 * name, the current user with any signed-in project, the project name and a follow-up user.
	 * onPostExecute stores them in fields that onBtnRightClicked validates and forwards.
	 */
	private class LoadDataTask extends AsyncTask<String, Void, Bundle> {

		@Override
		protected Bundle doInBackground(String... arg0) {
			Bundle bundle = new Bundle();
			ServiceItem service = null;
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.SERVICE_URI, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				service = new ServiceItem();
				service.setServiceId(cursor.getString(cursor.getColumnIndex("serviceId")));
				service.setServiceName(cursor.getString(cursor.getColumnIndex("serviceName")));
				service.setServiceCode(cursor.getString(cursor.getColumnIndex("serviceCode")));
				bundle.putSerializable("service", service);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// An empty parent id selects top-level categories; ordering by name makes the first
			// row alphabetical.
			String selection = "qpi_cate.cateParentId = '" + ""
					+ "'";
			cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, selection, null,
					"cateName" + " asc ");
			if (cursor != null && cursor.moveToFirst()) {
				Cate cate = new Cate();
				cate.setCateId(cursor.getString(cursor.getColumnIndex("cateId")));
				cate.setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
				cate.setCateParentId(cursor.getString(cursor.getColumnIndex("cateParentId")));
				bundle.putParcelable("cate", cate);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			selection = "userId = '" + mUserId + "'";
			cursor = getContentResolver().query(QPIPhoneProvider.USERS_URI, null, selection, null, null);
			UserInfo user = null;

			String signId = null;
			String signName = null;
			// Single quotes in the account are doubled for the SQL literal. String.valueOf turns a
			// null account into the text null.
			selection = "userAccount = '" + String.valueOf(mUserAccount).replace("'", "''") + "'" + " and " + "signIn = '1'";
			Cursor signCursor = getContentResolver().query(QPIPhoneProvider.SIGN_URI, null, selection, null, null);
			if (signCursor != null && signCursor.moveToFirst()) {
				signId = signCursor.getString(signCursor.getColumnIndex("signProjectId"));
				signName = signCursor.getString(signCursor.getColumnIndex("signProjectName"));
			}

			// A signed-in project overrides the user's stored project id and name; department,
			// phone, name and id come from the user row.
			if (cursor != null && cursor.moveToFirst()) {
				user = new UserInfo();
				if (!AppUtils.isEmpty(signId)) {
					user.setProjectId(signId);
				} else {
					user.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				}

				if (!AppUtils.isEmpty(signName)) {
					user.setProjectName(signName);
				} else {
					user.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
				}

				user.setDepartId(cursor.getString(cursor.getColumnIndex("departId")));
				user.setDepartName(cursor.getString(cursor.getColumnIndex("departName")));
				user.setConPhone(cursor.getString(cursor.getColumnIndex("conPhone")));
				user.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
				user.setUserid(cursor.getString(cursor.getColumnIndex("userId")));
				bundle.putSerializable("qpiUser", user);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (signCursor != null && !signCursor.isClosed()) {
				signCursor.close();
			}

			// The follow-up user query is filtered by the passed project when there is one,
			// otherwise by the user's own project. Without either, the selection stays null and
			// the provider returns unfiltered rows, of which the first is used.
			selection = null;
			if (!AppUtils.isEmpty(mProjectId)) {
				selection = "project_table.projectId = '" + mProjectId + "'";
				cursor = getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI, null, selection, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					bundle.putString("projectName", cursor.getString(cursor.getColumnIndex("projectName")));
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				selection = "projectId = '" + mProjectId + "' " + " AND " + "userId"
						+ " = '" + ((user == null) ? "" : user.getUserid()) + "' ";
			} else if (user != null && !AppUtils.isEmpty(user.getProjectId())) {
				selection = "projectId = '" + user.getProjectId() + "' "
						+ " AND " + "userId" + " = '" + user.getUserid() + "' ";
			}

			NoticeLogger.info("selection:" + selection);
			cursor = getContentResolver().query(QPIPhoneProvider.USER_URI, null, selection, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				UserInfo2 userInfo = new UserInfo2();
				userInfo.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				userInfo.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
				userInfo.setUserType(cursor.getString(cursor.getColumnIndex("userType")));
				bundle.putSerializable("user", userInfo);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return bundle;
		}

		/**
		 * Values are copied into fields only when the background read found them, so a missing row
		 * leaves the earlier value in place.
		 */
		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			ServiceItem service = (ServiceItem) bundle.get("service");
			if (service != null) {
				mServiceId = service.getServiceId();
				mServiceName = service.getServiceName();
			}

			Cate cate = (Cate) bundle.get("cate");
			if (cate != null) {
				mTvCate.setText(cate.getCateName());
				mCateId = cate.getCateId();
				isCateSelected = true;
			}

			UserInfo user = (UserInfo) bundle.get("qpiUser");
			if (user != null) {
				mDepartId = user.getDepartId();
				mDepartName = user.getDepartName();
				mPhone = user.getConPhone();
			}

			UserInfo2 userInfo = (UserInfo2) bundle.get("user");
			if (userInfo != null) {
				mFollowId = userInfo.getUserId();
				mFollowName = userInfo.getUserName();
				mFollowType = userInfo.getUserType();
			}

			// A passed project id keeps its id and takes its name from the project table.
			// Otherwise the id and name come from the user row. The location name mirrors the
			// project name, which satisfies the location check for type 3.
			if (!AppUtils.isEmpty(mProjectId)) {
				mProjectName = (String) bundle.get("projectName");
				mLocationName = mProjectName;
			} else if (user != null) {
				mProjectId = user.getProjectId();
				mProjectName = user.getProjectName();
				mLocationName = mProjectName;
			}
			
			// When the record has no verification id, the first project from the filtered query
			// replaces the project, id, name and location name once it loads.
			if(taskRecord != null && AppUtils.isEmpty(taskRecord.getVerificationId())){
				FilteredProjectQueryTask projectTask = new FilteredProjectQueryTask(CompanyTaskRecordActivity.this,
						new FilteredProjectQueryTask.FilteredProjectQueryListener() {
							@Override
							public void onProjectsLoaded(ArrayList<ProjectInfo> projectList,
									ArrayList<ProjectInfo> otherProjectList) {
								if (projectList != null) {
									if (projectList != null && projectList.size() > 0) {
										project = projectList.get(0);
										mProjectId = project.getProjectId();
										mProjectName = project.getProjectName();
										mLocationName = mProjectName;
									}
								}
							}
						}, true);
				projectTask.execute2(new Void[0]);
			}
		}
	}

	/**
	 * Turns a media result into locked files, appends their paths to attachments and adds a holder
	 * for each file to the grid. The fileType extra on the intent decides which media branch runs.
	 */
	private class AttachmentProcessTask extends AsyncTask<Void, Void, Void> {
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public AttachmentProcessTask(int requestCode, Intent data) {
			super();
			this.requestCode = requestCode;
			this.data = data;
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskRecordActivity.this,
					R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... params) {
			mediaFiles = new ArrayList<File>();
			if (this.data != null) {
				// The intent's fileType replaces the request code. An intent without that extra
				// yields 0, which reaches the default branch and adds nothing.
				requestCode = this.data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
			case 274:
				ArrayList<String> photosMediaKey = this.data.getStringArrayListExtra("PHOTOS_KEY");
				if (photosMediaKey != null && photosMediaKey.size() > 0) {
					for (String photoKey : photosMediaKey) {
						File file = AppUtils.lockMediaFile(photoKey);
						mediaFiles.add(file);
					}
				}
				break;
			case 275:
				File videoFile = AppUtils.lockCapturedMedia(this.data);
				mediaFiles.add(videoFile);
				break;
			case 277:
				File audioFile = AppUtils.lockRecordedMedia(this.data);
				mediaFiles.add(audioFile);
				break;
			default:
				break;
			}
			// Creates the attachments list on first use; finish relies on that list staying null
			// until a file arrives.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if(attachments == null){
					attachments = new ArrayList<String>();
				}
				for (File file : mediaFiles) {
					attachments.add(file.getPath());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (mediaFiles != null && mediaFiles.size() > 0) {
				for (File file : mediaFiles) {
					MediaAttachment holder = new MediaAttachment();
					// Holder types follow the media branch: 272 for photos, 273 for video and 274
					// for audio.
					switch (requestCode) {
					case 274:
						if (file.getPath().contains("self_modified_")) {
							inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
						} else {
							inflater.inflate(R.layout.image_attach_button, null);
						}
						holder.type = 272;
						break;
					case 275:
						inflater.inflate(R.layout.video_attach_button, null);
						holder.type = 273;
						break;
					case 277:
						inflater.inflate(R.layout.audio_attach_button, null);
						holder.type = 274;
						break;
					default:
						break;
					}
					holder.mediaFile = file;
					if (mAttachmentsDataHolder == null) {
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					// Inserts in front of the last entry, the add button in the grid built by
					// initViews. Example: [add] of size 1 takes the new holder at index 0, giving
					// [photo, add].
					mAttachmentsDataHolder.add(
							mAttachmentsDataHolder.size() == 0 ? 0 : mAttachmentsDataHolder.size() - 1, holder);
				}
			}
			mAttachmentAdapter.notifyDataSetChanged();
			mediaFiles = null;
			this.data = null;
			inflater = null;
		}

	}

	/**
	 * Finds drafts, meaning detail rows with sync '2', for this task. A single draft fills the
	 * form directly, and several open QPIDraftActivity so the user can pick one. When none exist,
	 * a previous recorded opinion may be pre-filled instead.
	 */
	private class UnsyncedDetailTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskRecordActivity.this,
					R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected Cursor doInBackground(Void... arg0) {
			String selection = "sync='2' and serverTaskId='" + taskId
					+ "'";
			Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[] {
					"record", "attachments", "serverTaskDetailId",
					"taskDetailScore", "fileId", "devicePatrAddrIds"}, selection, null,
					"submitTime");
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// A single draft restores the record text, detail id, score, file id and location ids.
			// It loads stored attachments when the attachments column holds "1".
			if (cursor != null && cursor.getCount() != 0) {
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					etQpiSampleRecord
							.setText(cursor.getString(cursor.getColumnIndex("record")));
					taskDetailId = cursor.getString(cursor.getColumnIndex("serverTaskDetailId"));
					String taskDetailScore = cursor
							.getString(cursor.getColumnIndex("taskDetailScore"));
				
					fileId = cursor.getString(cursor.getColumnIndex("fileId"));
					devicePatrAddrIds = cursor.getString(cursor.getColumnIndex("devicePatrAddrIds"));
					taskDetailScore = AppUtils.isEmpty(taskDetailScore) ? "0" : taskDetailScore;
					etEvalScore.setText(taskDetailScore);
					String attachmentAmount = cursor.getString(cursor.getColumnIndex("attachments"));
					if ("1".equals(attachmentAmount)) {
						isHaveTempAttachments = true;
						AttachmentsTask aTask = new AttachmentsTask(taskDetailId);
						aTask.execute();
					}
				} else {
					// The chosen draft comes back as REQUEST_DRAFT and is loaded by
					// DraftDetailTask.
					Intent intent = new Intent(CompanyTaskRecordActivity.this, QPIDraftActivity.class);
					intent.putExtra("QPI TASK FROM EXTRA NAME", "2");
					intent.putExtra("COMPANY TASK SHOULD SHOW MENU EXTRA NAME", false);
					intent.putExtra("COMPANY TASK SHOULD SELECT DRAFT EXTRA NAME", true);
					intent.putExtra("QPI TASK ID EXTRA NAME", taskId);
					startActivityForResult(intent, REQUEST_DRAFT);
				}
			} else {
				// taskId is only ever taken from taskRecord, and this task runs only when taskId
				// is set, so ConclusionTask finds a record to read. Type 0 gets no pre-filled
				// text.
				if(CompanyTaskRecordActivity.this.taskRecordType != 0) {
					ConclusionTask task = new ConclusionTask();
					task.execute();
				}
			}
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	/**
	 * Loads the draft chosen in QPIDraftActivity by its server detail id and fills the form like
	 * the single-draft case, except that devicePatrAddrIds is left unchanged.
	 */
	private class DraftDetailTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskRecordActivity.this,
					R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		@Override
		protected Cursor doInBackground(String... params) {
			Cursor cursor = null;
			if (params != null && params.length > 0) {
				String detailId = params[0];
				String selection = "serverTaskDetailId='" + detailId + "'";
				cursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, selection, null, null);
			}
			return cursor;

		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (cursor == null) {
				return;
			}
			// On an empty cursor, moveToFirst leaves the cursor after the last row, so nothing is
			// filled and the cursor is closed.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				etQpiSampleRecord.setText(cursor.getString(cursor.getColumnIndex("record")));
				taskDetailId = cursor.getString(cursor.getColumnIndex("serverTaskDetailId"));
				String taskDetailScore = cursor.getString(cursor.getColumnIndex("taskDetailScore"));
				
				fileId = cursor.getString(cursor.getColumnIndex("fileId"));
				taskDetailScore = AppUtils.isEmpty(taskDetailScore) ? "0" : taskDetailScore;
				etEvalScore.setText(taskDetailScore);
				if ("1".equals(cursor.getString(cursor.getColumnIndex("attachments")))) {
					isHaveTempAttachments = true;
					new AttachmentsTask(taskDetailId).execute();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Pre-fills the record text for a task at status 2 from the newest detail that has a
	 * conclusion and a non-empty opinion.
	 */
	private class ConclusionTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... arg0) {
			Cursor cursor = null;
			String serverTaskId = taskRecord.getTaskId();
			// Without a task row at status 2, null is returned and onPostExecute does nothing.
			String selection = "serverTaskId = '" + serverTaskId + "' AND status = 2";
			Cursor taskCursor = getContentResolver().query(QPIPhoneProvider.TASK_URI,
					new String[] { "serverTaskId" }, selection, null, null);
			if (taskCursor == null || taskCursor.isClosed() || taskCursor.getCount() == 0) {
				if (taskCursor != null) {
					taskCursor.close();
				}
				return null;
			} else {
				taskCursor.close();
			}
			// Newest first, so the loop below stops at the latest detail whose opinion is
			// non-empty.
			selection = "serverTaskId = '" + serverTaskId + "'" + " AND "
					+ "conclusion IS NOT NULL";
			cursor = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, new String[] { "record",
					"conclusion", "opinion", "checkType" },
					selection, null, "submitTime desc");
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor taskDetailCursor) {
			if (taskDetailCursor == null || taskDetailCursor.isClosed() || taskDetailCursor.getCount() == 0) {
				if (taskDetailCursor != null) {
					taskDetailCursor.close();
				}
				return;
			}
			taskDetailCursor.moveToFirst();
			while (!taskDetailCursor.isAfterLast()) {
				String opinion = taskDetailCursor.getString(taskDetailCursor.getColumnIndex("opinion"));
				if (!AppUtils.isEmpty(opinion)) {
					etQpiSampleRecord.setText(taskDetailCursor.getString(taskDetailCursor.getColumnIndex("record")));
					break;
				} else {
					taskDetailCursor.moveToNext();
				}
			}
			taskDetailCursor.close();
		}
	}

	/**
	 * Loads the stored attachments of one detail and has AppUtils.renderAttachButtons add them to
	 * the shared grid list around the add-button holder.
	 */
	private class AttachmentsTask extends AsyncTask<Void, Void, Cursor> {
		private String mId = null;

		public AttachmentsTask(String taskDetailServerId) {
			super();
			mId = taskDetailServerId;
		}

		@Override
		protected Cursor doInBackground(Void... arg0) {
			String selection = " serverTaskDetailId = '" + mId + "' ";
			Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					AppConstants.ATTACH_PROJECTION, selection, null, null);
			return cursor;
		}

		@Override
		protected void onPostExecute(final Cursor cursor) {
			if (cursor != null) {
				if (inflater == null) {
					inflater = (LayoutInflater) CompanyTaskRecordActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				AppUtils.renderAttachButtons(cursor, 7, 4,
						mAttachmentAdapter, gvListener, mAttachmentsDataHolder,
						btnAddAttachmentHolder);
				cursor.close();
			}
		}
	}
	/**
	 * Stores the chosen problem type and derives a deadline from its rectification days.
	 */
	private void handleProblemType(Intent data) {
		problemType = (ProblemItem) data.getSerializableExtra("PROBLEM_TYPE");
		showProblemType(problemType);
	}

	/**
	 * The deadline is today at midnight plus rectification days minus one, floored at zero. "3"
	 * gives today plus two days; "1", "0", empty or unparsable values give today. The result is
	 * saved in the tag, and the text is cleared again while the default-deadline box is unchecked.
	 */
	private void showProblemType(ProblemItem problemType) {
		tvProblemType.setText(problemType.getName());
		String time = problemType.getRectifyDays();
		int day = 0;
		try {
			if (!AppUtils.isEmpty(time)) {
				int r = Integer.parseInt(time) - 1;
				day = r < 0 ? 0 : r;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Formatting and re-parsing the current date drops the time of day, so the days are added
		// to midnight.
		String nowDate = AppUtils.formatMillis(new Date().getTime(), "yyyy-MM-dd");
		long standard = AppUtils.parseDate(nowDate, "yyyy-MM-dd").getTime();
		long time2 = standard + day * 24 * 60 * 60 * 1000L;
		String deadline = AppUtils.formatMillis(time2, "yyyy-MM-dd");
		etDeadline.setText(deadline);
		etDeadline.setTag(etDeadline.getText().toString());
		if (!ck_DefaultRect.isChecked()) {
			etDeadline.setText("");
		}
	}
	
	public void onProblemTypeLayoutClicked(View v) {
		startActivityForResult(new Intent(mContext, QPIChoosedProblemTypeActivity.class), REQUEST_PROBLEN_TYPE);
	}
	
	/**
	 * Finds the person the task returns to: the account just before the user's last entry in the
	 * task's follow-up list, or the last entry when the user is absent. The name is resolved from
	 * colleagues, falling back to the account.
	 */
	private class FollowupPersonTask extends AsyncTask<Void, Void, Cursor> {
		private String followUpAccountList = null;
		private String userAccount = null;

		@Override
		protected Cursor doInBackground(Void... arg0) {
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(QPIPhoneProvider.TASK_URI,
					new String[] { "sync", "originaluserAccount", "taskFollowUpAccountList" },
					"serverTaskId = ?", new String[] { taskId }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					followUpAccountList = cursor.getString(cursor.getColumnIndex("taskFollowUpAccountList"));
				}
				cursor.close();
			}
			userAccount = QPIApplication.sharedPreferences.getString("userAccount", null);
			// With no stored follow-up list, both follow-up fields keep their empty defaults and
			// the submit opens the person picker.
			if (!AppUtils.isEmpty(followUpAccountList)) {
				String[] tempArray = followUpAccountList.split(",");
				int length = tempArray.length;
				int followUpIndex = length - 1;
				// The loop below walks back from the end and stops one place before the user's
				// last entry. Example: "a,b,c" with user "c" picks "b".
				if (Arrays.asList(tempArray).contains(userAccount)) {
					// walk back to the account that precedes the current user
					while (followUpIndex > 0) {
						String temp = tempArray[followUpIndex];
						if (userAccount.equals(temp)) {
							followUpIndex--;
							break;
						} else {
							followUpIndex--;
						}
					}
					// When the user appears only first, as "c" in "c,a,b", no earlier account
					// exists, so the account stays empty. The user-only list "c" behaves the same
					// way.
					if (followUpIndex + 1 < length && userAccount.equals(tempArray[followUpIndex + 1])) {
						followupPersonAccount = tempArray[followUpIndex];
					} else {
						followupPersonName = userAccount;
					}
				} else {
					// The user is not in the list, so the last entry is used: "a,b" with user "c"
					// gives "b".
					followupPersonAccount = tempArray[followUpIndex];
				}

				// The colleague's name wins when a row matches; otherwise the account itself,
				// possibly empty, becomes the displayed name.
				cursor = cr.query(QPIPhoneProvider.COLLEAGUE_URI, new String[] { "userName",
						"colleagueUserId" }, " userAccount = '" + String.valueOf(followupPersonAccount).replace("'", "''")
						+ "'" + " AND userId ='" + mUserId + "' ", null, null);

				if (cursor != null) {
					cursor.moveToFirst();
					if (!cursor.isAfterLast()) {
						followupPersonName = cursor.getString(0);
					} else {
						followupPersonName = followupPersonAccount;
					}
					cursor.close();
				} else {
					followupPersonName = followupPersonAccount;
				}
			}

			return null;
		}

		/**
		 * Only the reassigning type 1 case reacts. An empty account turns the button into Next,
		 * because submit will open a picker; another person's account shows the person row with
		 * the resolved name.
		 */
		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (shouldAsign) {
				if (AppUtils.isEmpty(followupPersonAccount)) {
					btnRight.setText(R.string.next);
				} else if (!userAccount.equals(followupPersonAccount)) {
					personLayout.setVisibility(View.VISIBLE);
					tvPerson.setText(followupPersonName);
				}
			}
		}
	}
}
