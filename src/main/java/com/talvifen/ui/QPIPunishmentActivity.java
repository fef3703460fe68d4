/*
 * Collects a punishment entry for one inspection item and passes it on either to a
 * person-selection screen or to a new repair order screen. onCreate reads the task record, score
 * cap, project id and location ids from the launching Intent. It builds the views and then starts
 * a chain of background loads: the stored task detail, and then either its attachments or the last
 * finished conclusion as a fallback. It also loads positions, projects and problem types. The user
 * can record voice by holding a button, attach media, scan location codes and pick a project,
 * position and problem type; onClick then checks the fields in a fixed order before handing the
 * data on. Fields such as fileId, filename, attachments, locationIdList and devicePatrAddrIds are
 * shared between the touch handlers, the background tasks and onClick. finish() is overridden to
 * confirm discarding input, and onReady() performs the real finish.
 */
package com.talvifen.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.AudioRecorder;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.ProblemTypeTask;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.selnedor.ui.customviews.NoOpTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles clicks only for the next button (mBtnRight) through onClick. Other buttons reach their
 * on...Clicked methods from the layout, and the two task callbacks fill the location text and the
 * problem type choices.
 */
public class QPIPunishmentActivity extends BaseFlingActivity implements
		OnClickListener, CheckPointNameTask.OnCheckPointLoadedListener,
		ProblemTypeTask.ProblemTypeListener {

	private Button mBtnRight;
	/**
	 * These inputs are read and validated by onClick. finish() checks the same fields, except the
	 * deadline, to decide whether to ask before discarding.
	 */
	private EditText etQpiSampleRecord = null, etQpiConclusion = null,
			etQpiCorrectiveSuggestion = null, etPunishmentValue = null,
			etPersonToPunish = null, etDeadline = null;
	private Button btnSampleValidation = null, btnSpotValidation = null,
			btnInterviewValidation = null;
	private View attachmentLayoutParent = null;
	private LinearLayout attachmentLayout = null;
	/**
	 * Holds the paths of media files added through MediaResultTask. It stays null until the first
	 * media result, and finish() treats null as "no attachments". The list is passed to the next
	 * screen, or its files are deleted when the user confirms discarding.
	 */
	private ArrayList<String> attachments = null;
	private LayoutInflater inflater = null;
	private InspectionDetail taskRecord = null;
	/**
	 * The server detail id taken from the first stored detail row. It selects that row's
	 * attachments and is copied into the InspectionRecord built in onClick.
	 */
	private String tempTaskDetalId = null;
	/**
	 * The upper bound for the punishment value, parsed from the task's score. It is 0 when there
	 * is no task or the score does not parse, so any positive punishment then fails validation.
	 */
	private double score = 0;
	/**
	 * Built by updateValidationType. It holds an empty string when no validation button is
	 * selected, and onClick rejects that.
	 */
	private String currentValidationType = null;
	private ProgressDialog mProgressDialog = null;
	private ArrayList<ProjectInfo> projects = null;
	private ProjectInfo selectedProject = null;
	private View projectLayout = null;
	private TextView tvProject = null, tvQPIContent = null,
			tvQPICheckMethod = null;
	private final int REQUEST_PROJECT_ACTIVITY = 2323;
	/**
	 * This array runs parallel to positions: the index the user taps in the dialog is used
	 * directly as the index into positions.
	 */
	private String[] positionTitles = null;
	private ArrayList<PositionInfo> positions = null;
	private PositionInfo selectedPosition = null;
	private TextView tvPosition = null;
	private View positionLayout = null;
	private String mUserId = null;
	private TextView tvProblemType = null;
	private View problemTypeLayout = null;
	private ArrayList<ProblemItem> problemTypeList = null;
	private String[] problemTypeNames = null;
	private ProblemItem problemType = null;
	private View voiceLayout = null;
	private Button btnVoice = null;
	/**
	 * Created on the thread that builds the activity. It reposts mPollTask while a recording is
	 * running.
	 */
	private Handler mHandler = new Handler();
	private AudioRecorder mSensor = null;
	private ImageView volume = null;
	/**
	 * Derived as fileId + ".amr" inside AppConstants.FILE_DIR. Both filename and fileId are null
	 * when no recording is kept.
	 */
	private String filename = null;
	private String fileId = null;
	private Button btnAudio = null;
	/**
	 * The delay in milliseconds between amplitude reads while recording.
	 */
	private static final int POLL_INTERVAL = 300;
	private View deadlineLayout = null;
	/**
	 * Set to false in initViews for server-backed tasks whose qpi type is not 1. When it stays
	 * true, a problem type is required and the deadline is derived from that type instead of being
	 * picked by hand.
	 */
	private boolean shouldSelectProblemType = true;
	/**
	 * Toggled by the repair button. It chooses whether onClick opens NewOrderActivity or
	 * QPIPersonActivity.
	 */
	private boolean doNeedRepairOrder = false;
	private String projectId = null;
	/**
	 * A comma-delimited id list. It may be replaced by the stored detail's value, and onClick
	 * rewrites it into the ",a,b," form before saving it.
	 */
	private String devicePatrAddrIds = "";
	private Button btnRepair = null;
	private static final int REQUEST_QPI_PERSON_ACTIVITY = 281,
			REQUEST_NEW_ORDER_ACTIVITY = 282;

	private EditText etLocation = null;
	/**
	 * Holds raw location strings from the Intent or from scans. onActivityResult refuses a scan
	 * already in the list, so each string appears once.
	 */
	private ArrayList<String> locationIdList = new ArrayList<String>();
	/**
	 * Makes the scroll-to-bottom in the pre-draw listener happen only on the first draw.
	 */
	private boolean hasMeasured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_punishment);
		// mUserId filters the position rows in PositionQueryTask; an empty default is passed on as
		// is.
		mUserId = QPIApplication.getPreference("userId", "");
		Intent mIntent = getIntent();
		if (mIntent != null) {
			taskRecord = (InspectionDetail) mIntent
					.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
			projectId = mIntent
					.getStringExtra("QPI_PROJECT_ID_EXTRA");
			// A missing or unparsable score falls back to 0, which leaves 0 as the only punishment
			// value that passes validation.
			if (taskRecord != null) {
				try {
					score = Double.parseDouble(taskRecord.getScore());
				} catch (Exception e) {
					score = 0;
				}
			} else {
				score = 0;
			}
			// The raw string is kept in locationIdList, and the copy with "@06" removed is sent to
			// CheckPointNameTask, whose callback appends the name to etLocation. This must happen
			// before initViews, which hides the location scan button when the list is not empty.
			String locationIds = mIntent
					.getStringExtra("QPI_LOCATION_IDS");
			if (!AppUtils.isEmpty(locationIds)) {
				new CheckPointNameTask(this, locationIds.replace(
						"@06",
						""), this).execute();
				locationIdList.add(locationIds);
			}
		}
		// initViews runs before the tasks are started because their callbacks write into the views
		// it looks up, and because it decides shouldSelectProblemType.
		initViews();
		// Starts the load chain: detail row, then attachments when that row has them, or the last
		// concluded detail when there is no row.
		new TaskDetailQueryTask().execute();
		// Problem types are fetched only when a problem type can be chosen. Otherwise the list
		// stays null and onClick does not ask for one.
		if (shouldSelectProblemType) {
			new ProblemTypeTask(this, this).execute2();
		}
	}

	private void initViews() {
		mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setBackgroundResource(R.drawable.btn_next);
		mBtnRight.setOnTouchListener(new NoOpTouchListener());
		mBtnRight.setOnClickListener(this);
		projectLayout = findViewById(R.id.projectLayout);
		findViewById(R.id.btnQrcode).setVisibility(View.GONE);

		findViewById(R.id.locationLayout).setVisibility(View.VISIBLE);
		View btnQrcodeLocation = findViewById(R.id.btnQrcodeLocation);
		// A location passed in by the Intent replaces scanning, so the location scan button is
		// hidden; the location row itself is always shown.
		if (locationIdList.size() > 0) {
			btnQrcodeLocation.setVisibility(View.GONE);
		}

		etLocation = (EditText) findViewById(R.id.etLocation);

		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.punishment);

		final ScrollView scroll = (ScrollView) findViewById(R.id.ScrollView);
		// Scrolls to the bottom once, on the first draw after layout. Returning true lets every
		// draw go ahead.
		scroll.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						if (!hasMeasured) {
							scroll.scrollTo(0, scroll.getHeight());
							hasMeasured = true;
						}
						return true;
					}
				});
		positionLayout = findViewById(R.id.positionLayout);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		tvProblemType = (TextView) findViewById(R.id.tvProblemType);
		problemTypeLayout = findViewById(R.id.problemTypeLayout);
		deadlineLayout = findViewById(R.id.deadlineLayout);
		// Server-backed tasks whose type is not 1 hide both the problem type and deadline rows and
		// turn off problem type selection. Tasks without a server id, and tasks of type 1, show
		// the problem type row.
		if (taskRecord != null
				&& !AppUtils.isEmpty(taskRecord.getServerID())) {
			if (1 != taskRecord.getQpiTaskType()) {
				problemTypeLayout.setVisibility(View.GONE);
				deadlineLayout.setVisibility(View.GONE);
				shouldSelectProblemType = false;
			} else {
				problemTypeLayout.setVisibility(View.VISIBLE);
			}
		} else {
			problemTypeLayout.setVisibility(View.VISIBLE);
		}
		etQpiSampleRecord = (EditText) findViewById(R.id.etRecord);
		etQpiConclusion = (EditText) findViewById(R.id.etConclusion);
		etQpiCorrectiveSuggestion = (EditText) findViewById(R.id.etCorrectiveSuggestion);
		etPunishmentValue = (EditText) findViewById(R.id.etPunishmentValue);
		etPersonToPunish = (EditText) findViewById(R.id.etPersonToPunish);
		etDeadline = (EditText) findViewById(R.id.etDeadline);
		// TYPE_NULL keeps the soft keyboard away, so the deadline is set only by the date picker
		// or by the chosen problem type.
		etDeadline.setInputType(InputType.TYPE_NULL);
		etDeadline.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a problem type is selectable, the deadline comes from that type's limit
				// days, so touches do not open the picker.
				if (shouldSelectProblemType) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					OnDateSetListener listener = new OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
							// DatePicker months are zero-based, so 1 is added. No zero padding is
							// applied, so month 0 and day 5 come out as "-1-5" after the year.
							String selectedDate = String.format(
									"%1$d-%2$d-%3$d", year,
									monthOfYear + 1, dayOfMonth);
							etDeadline.setText(selectedDate);
						}
					};
					AppUtils.showDatePicker(QPIPunishmentActivity.this, listener,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				}
				// Returning false leaves the normal touch handling of the field in place.
				return false;
			}
		});
		btnSampleValidation = (Button) findViewById(R.id.btnSampleValidation);
		btnSpotValidation = (Button) findViewById(R.id.btnSpotValidation);
		btnInterviewValidation = (Button) findViewById(R.id.btnInterviewValidation);
		btnRepair = (Button) findViewById(R.id.btnRepairOrder);
		attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		attachmentLayoutParent = findViewById(R.id.attachmentParent);
		tvQPIContent = (TextView) findViewById(R.id.tvQpiContentDescription);
		tvQPICheckMethod = (TextView) findViewById(R.id.tvQpiMethod);
		voiceLayout = findViewById(R.id.voiceLayout);
		volume = (ImageView) voiceLayout.findViewById(R.id.voice_rcd_hint_anim);
		btnAudio = (Button) findViewById(R.id.btnAudio);
		btnAudio.setVisibility(View.GONE);
		btnVoice = (Button) findViewById(R.id.btnVoice);
		// Press and hold to record: ACTION_DOWN starts, and ACTION_UP, ACTION_CANCEL or a move of
		// 15 pixels or more stops. The stopped flag makes sure a single press is stopped and
		// measured once.
		btnVoice.setOnTouchListener(new OnTouchListener() {
			private long downTime = 0;
			private long upTime = 0;
			// The minimum press length in milliseconds for a recording to be kept.
			private long LOWLIMITTIME = 1000;
			private float downY = 0;
			private float upY = 0;
			private float downX = 0;
			private float upX = 0;
			private boolean stopped = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					stopped = false;
					downTime = System.currentTimeMillis();
					downY = event.getY();
					downX = event.getX();
					AppUtils.showAndCenterView(QPIPunishmentActivity.this,
							voiceLayout);
					// When the external storage directory is missing, recording is not started and
					// the rest of the press is ignored.
					if (!Environment.getExternalStorageDirectory().exists()) {
						Toast.makeText(QPIPunishmentActivity.this,
								R.string.no_external_storage, Toast.LENGTH_LONG)
								.show();
						return false;
					}
					// Only one recording is kept: the file from the previous press is deleted
					// before a new id is made.
					if (!AppUtils.isEmpty(fileId)) {
						File file = new File(AppConstants.FILE_DIR + "/"
								+ filename);
						AppUtils.deleteRecursively(file);
						btnAudio.setVisibility(View.GONE);
					}
					fileId = AppUtils.generateUniqueId();
					filename = fileId + ".amr";
					startRecording(filename);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// The move branch has already stopped this press, so the release that follows
					// does nothing more.
					if (stopped) {
						break;
					}
					stopped = true;
					stopRecording();
					AppUtils.hideAndUnlockOrientation(
							QPIPunishmentActivity.this, voiceLayout);
					upTime = System.currentTimeMillis();
					// A press held for 600 ms gives 600 < 1000, so the file is deleted and fileId
					// and filename are cleared. onClick then needs sample text again.
					if (upTime - downTime < LOWLIMITTIME) {
						if (!AppUtils.isEmpty(fileId)) {
							File seconds = new File(AppConstants.FILE_DIR
									+ "/" + filename);
							AppUtils.deleteRecursively(seconds);
							fileId = null;
							filename = null;
						}
						Toast.makeText(QPIPunishmentActivity.this,
								R.string.speaking_to_short, Toast.LENGTH_LONG)
								.show();
						btnAudio.setVisibility(View.GONE);
					} else {
						btnAudio.setVisibility(View.VISIBLE);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					upY = event.getY();
					upX = event.getX();
					// This is the straight-line distance from the touch-down point. For example,
					// dx 9 and dy 12 give 15, which is not below 15, so the recording stops.
					double mov = Math.sqrt((double) (upX - downX) * (upX - downX)
							+ (double) (upY - downY) * (upY - downY));
					if (mov < 15 || stopped) {
						return false;
					}
					stopped = true;
					stopRecording();
					AppUtils.hideAndUnlockOrientation(
							QPIPunishmentActivity.this, voiceLayout);
					upTime = System.currentTimeMillis();
					if (upTime - downTime < LOWLIMITTIME) {
						if (!AppUtils.isEmpty(fileId)) {
							File seconds = new File(AppConstants.FILE_DIR
									+ "/" + filename);
							AppUtils.deleteRecursively(seconds);
							fileId = null;
							filename = null;
						}
						Toast.makeText(QPIPunishmentActivity.this,
								R.string.speaking_to_short, Toast.LENGTH_LONG)
								.show();
						btnAudio.setVisibility(View.GONE);
					} else {
						btnAudio.setVisibility(View.VISIBLE);
					}
				default:
					break;
				}
				return false;
			}
		});
		// Tasks without a server id need a project and a position. Both rows are shown, positions
		// are queried, and the first project returned is chosen automatically, which overwrites
		// the projectId from the Intent.
		if (taskRecord != null) {
			tvQPIContent.setText(taskRecord.getQpiContent());
			tvQPICheckMethod.setText(taskRecord.getQpiCheckMethod());
			if (AppUtils.isEmpty(taskRecord.getServerID())) {
				projectLayout.setVisibility(View.VISIBLE);
				tvProject = (TextView) findViewById(R.id.tvProject);
				tvProject.setVisibility(View.VISIBLE);
				positionLayout.setVisibility(View.VISIBLE);
				new PositionQueryTask().execute();
				FilteredProjectQueryTask projectQueryTask = new FilteredProjectQueryTask(
						this,
						new FilteredProjectQueryTask.FilteredProjectQueryListener() {

							@Override
							public void onProjectsLoaded(
									ArrayList<ProjectInfo> projectList,
									ArrayList<ProjectInfo> leafProjectList) {
								// When the project list is empty, selectedProject stays null, and
								// onClick blocks submission while the project row is visible.
								if (projectList != null) {
									projects = projectList;
									if (projects != null
											&& projects.size() > 0) {
										selectedProject = projects.get(0);
										tvProject.setText(selectedProject
												.getProjectName());
										projectId = selectedProject
												.getProjectId();
									}
								}

							}
						}, true);
				projectQueryTask.execute2();
			}
		}
	}

	/**
	 * Plays back the kept recording. Nothing happens after a too-short press, because filename was
	 * cleared then.
	 */
	public void onBtnAudioClicked(View source) {
		if (!AppUtils.isEmpty(filename)) {
			String path = AppConstants.FILE_DIR + "/" + filename;
			AppUtils.playAudio(path, this);
		}
	}

	/**
	 * Creates the recorder lazily and reuses it afterwards. It writes into AppConstants.FILE_DIR
	 * and starts the amplitude polling loop.
	 */
	private void startRecording(String filePath) {
		if (mSensor == null) {
			mSensor = new AudioRecorder();
		}
		mSensor.start(AppConstants.FILE_DIR + "/", filePath);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	private void stopRecording() {
		// The pending poll is removed before the recorder stops, so mPollTask does not read the
		// amplitude of a stopped recorder. The icon is then reset to its lowest level.
		mHandler.removeCallbacks(mPollTask);
		if (mSensor != null) {
			mSensor.stop();
		}
		volume.setImageResource(R.drawable.amp1);
	}

	/**
	 * Reposts itself every POLL_INTERVAL until stopRecording removes it. It dereferences mSensor,
	 * so it is scheduled only after startRecording has created the recorder.
	 */
	private Runnable mPollTask = new Runnable() {

		@Override
		public void run() {
			double amp = mSensor.getAmplitude();
			updateVolumeIcon(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}

	};

	/**
	 * The amplitude is truncated to an int, and each icon covers two values: 0–1 gives amp1, up to
	 * 10–11 giving amp6. Anything else, such as 12 and above or -1, gives amp7. For example, 5.8
	 * becomes 5 and shows amp3.
	 */
	private void updateVolumeIcon(double amp) {
		switch ((int) amp) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp6);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	/**
	 * Toggles whether submission goes through a repair order. The selected state of the button
	 * mirrors the flag.
	 */
	public void onRepairOrderClicked(View source) {
		doNeedRepairOrder = !doNeedRepairOrder;
		btnRepair.setSelected(doNeedRepairOrder);
	}

	/**
	 * Opens the picker only after the projects have loaded; the choice returns through
	 * REQUEST_PROJECT_ACTIVITY.
	 */
	public void onProjectLayoutClicked(View view) {
		if (projects != null && projects.size() > 0) {
			Intent intent = new Intent(this, QPIProjectSelectionActivity.class);
			intent.putExtra("QPI PROJECT LIST ID EXTRA NAME",
					projects);
			startActivityForResult(intent, REQUEST_PROJECT_ACTIVITY);
		}
	}

	/**
	 * Each validation button toggles its selected state and then rebuilds the combined label.
	 */
	public void onBtnSampleValidationClicked(View view) {
		if (btnSampleValidation.isSelected()) {
			btnSampleValidation.setSelected(false);
		} else {
			btnSampleValidation.setSelected(true);
		}
		updateValidationType();
	}

	public void onBtnSpotValidationClicked(View view) {
		if (btnSpotValidation.isSelected()) {
			btnSpotValidation.setSelected(false);
		} else {
			btnSpotValidation.setSelected(true);
		}
		updateValidationType();
	}

	public void onBtnInterviewValidationClicked(View view) {
		if (btnInterviewValidation.isSelected()) {
			btnInterviewValidation.setSelected(false);
		} else {
			btnInterviewValidation.setSelected(true);
		}
		updateValidationType();
	}

	/**
	 * Joins the selected labels in the fixed order sample, spot, interview. Each label is wrapped
	 * in spaces, and commas go between labels. With sample and interview selected, this gives "
	 * <sample> , <interview> ". With none selected, it gives an empty string.
	 */
	private void updateValidationType() {
		String validationType = "";
		if (btnSampleValidation.isSelected()) {
			validationType = " "
					+ AppUtils.getResString(this, R.string.sample_validation)
					+ " ";
		}
		if (btnSpotValidation.isSelected()) {
			if (!AppUtils.isEmpty(validationType)) {
				validationType = validationType + ",";
			}
			validationType = validationType
					+ " "
					+ AppUtils.getResString(this, R.string.spot_validation)
					+ " ";
		}
		if (btnInterviewValidation.isSelected()) {
			if (!AppUtils.isEmpty(validationType)) {
				validationType = validationType + ",";
			}
			validationType = validationType
					+ " "
					+ AppUtils.getResString(this,
							R.string.interview_validation) + " ";
		}
		currentValidationType = validationType;
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	/**
	 * Request code 409 marks the scan result in onActivityResult.
	 */
	public void onBtnQrCodeClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 409);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so a cancelled sub-screen leaves the form
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_QPI_PERSON_ACTIVITY) {
				// The person screen completed the submission. Its data is forwarded to this
				// activity's caller, and super.finish() skips the discard prompt.
				setResult(RESULT_OK, data);
				super.finish();
			} else if (REQUEST_PROJECT_ACTIVITY == requestCode) {
				if (data != null) {
					ProjectInfo selectedProject = (ProjectInfo) data
							.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
					if (selectedProject != null) {
						this.selectedProject = selectedProject;
						tvProject.setText(this.selectedProject.getProjectName());
						projectId = selectedProject.getProjectId();
					}
				}
			} else if (requestCode == 409) {
				// The raw scanned string is kept for devicePatrAddrIds, while the stripped form is
				// looked up for a display name.
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("barcoderesult");
				// only location codes are accepted, each one once
				if (!AppUtils.isEmpty(scanResult)
						&& scanResult.contains("@06")) {
					boolean shouldQuery = true;
					if (!locationIdList.contains(scanResult)) {
						locationIdList.add(scanResult);
					} else {
						shouldQuery = false;
					}
					if (shouldQuery) {
						new CheckPointNameTask(this, scanResult.replace(
								"@06",
								""), this).execute();
					}
				}
			} else if (REQUEST_NEW_ORDER_ACTIVITY == requestCode) {
				// A completed repair order ends this screen without the discard prompt.
				onReady();
			} else {
				// Any other request code is treated as a media result. MediaResultTask reads the
				// actual media kind from the "fileType" extra.
				mProgressDialog = AppUtils.showProgressDialogById(this, -1,
						R.string.please_wait_for_a_sec, true, false,
						mProgressDialog);
				new MediaResultTask(requestCode, data).execute();
			}
		}
	}

	@Override
	public void finish() {
		// Closes at once only when there are no attachments, no recording and the five text fields
		// are empty. Location, deadline and the pickers do not count as input here.
		if (attachments == null
				&& AppUtils.isEmpty(etQpiSampleRecord.getText().toString())
				&& AppUtils.isEmpty(etQpiCorrectiveSuggestion.getText()
						.toString())
				&& AppUtils.isEmpty(etQpiConclusion.getText().toString())
				&& AppUtils.isEmpty(etPunishmentValue.getText().toString())
				&& AppUtils.isEmpty(etPersonToPunish.getText().toString())
				&& AppUtils.isEmpty(fileId)) {
			super.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.data_will_not_save);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming deletes the attached media files before closing, because
							// they were not submitted.
							AppUtils.deleteFiles(attachments);
							onReady();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			// The dialog cannot be dismissed by the back key, so the user has to choose one of its
			// buttons.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Performs the real finish and skips the discard check in finish(). It is used after
	 * confirming the discard and after a repair order.
	 */
	@Override
	public void onReady() {
		super.finish();
	}

	public void onPositionLayoutClicked(View view) {
		// Until positions have loaded, a tap starts a new query instead of opening the dialog, so
		// the user has to tap again.
		if (positions != null && positions.size() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.position_selection)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(positionTitles,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
                                                    int item) {
									dialog.dismiss();
									selectedPosition = positions.get(item);
									tvPosition.setText(selectedPosition
											.getPositionTitle());
								}
							})
					.setNegativeButton(R.string.cancel, null).show();
		} else {
			new PositionQueryTask().execute();
		}
	}

	public void onProblemTypeLayoutClicked(View view) {
		// As with positions, a tap before the problem types arrive only starts another load.
		if (problemTypeList != null && problemTypeList.size() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.select_problem_type)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(problemTypeNames,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
                                                    int item) {
									dialog.dismiss();
									problemType = problemTypeList.get(item);
									tvProblemType.setText(problemType
											.getProblemName());
									// The deadline is today at midnight plus (limit days − 1)
									// days, with a floor of 0. For example, "3" gives today + 2
									// days, while "1", "0" or a non-number gives today. Formatting
									// and then parsing with yyyy-MM-dd drops the time of day.
									String problemLimitDay = problemType
											.getProblemLimitDay();
									int days = 0;
									try {
										if (!AppUtils.isEmpty(problemLimitDay)) {
											days = Integer
													.parseInt(problemLimitDay) - 1;
											days = (days < 0) ? 0 : days;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									Date currentDate = AppUtils
											.parseDate(
													AppUtils.formatMillis(
															new Date()
																	.getTime(),
															"yyyy-MM-dd"),
													"yyyy-MM-dd");
									long millis = currentDate.getTime() + days
											* 24 * 60 * 60 * 1000L;
									String deadline = AppUtils.formatMillis(
											millis, "yyyy-MM-dd");
									etDeadline.setText(deadline);
								}
							}).setNegativeButton(R.string.cancel, null).show();
		} else {
			new ProblemTypeTask(this, this).execute2();
		}
	}

	/**
	 * Checks, in this order: sample record or recording, conclusion, opinion, problem type,
	 * deadline when visible, project when visible, punishment, person, then validation type. The
	 * first failure shows a toast and stops.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnRight) {
			String sampleRecord = etQpiSampleRecord.getText().toString();
			if (AppUtils.isEmpty(sampleRecord) && AppUtils.isEmpty(fileId)) {
				Toast.makeText(this, R.string.field_required, Toast.LENGTH_SHORT)
						.show();
			} else {
				// The free-text values are passed through removeInvalidXmlChars before being sent
				// on; the punishment value is passed on as typed.
				sampleRecord = AppUtils.removeInvalidXmlChars(sampleRecord);
				String conclusion = etQpiConclusion.getText().toString();
				if (AppUtils.isEmpty(conclusion)) {
					Toast.makeText(this, R.string.field_required,
							Toast.LENGTH_SHORT).show();
				} else {
					conclusion = AppUtils.removeInvalidXmlChars(conclusion);
					String opinion = etQpiCorrectiveSuggestion.getText()
							.toString();
					if (AppUtils.isEmpty(opinion)) {
						Toast.makeText(this, R.string.field_required,
								Toast.LENGTH_SHORT).show();
					} else {
						opinion = AppUtils.removeInvalidXmlChars(opinion);

						if (shouldSelectProblemType && problemType == null) {
							Toast.makeText(this,
									R.string.please_select_problem_type,
									Toast.LENGTH_SHORT).show();
							return;
						}

						String deadline = etDeadline.getText().toString();
						if (deadlineLayout.getVisibility() == View.VISIBLE
								&& AppUtils.isEmpty(deadline)) {
							Toast.makeText(this,
									R.string.qpi_dealine_required,
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (projectLayout.getVisibility() == View.VISIBLE
								&& selectedProject == null) {
							Toast.makeText(this,
									R.string.please_select_a_project,
									Toast.LENGTH_LONG).show();
							return;
						}

						String punishment = etPunishmentValue.getText()
								.toString();
						if (AppUtils.isEmpty(punishment)) {
							Toast.makeText(this, R.string.field_required,
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								double score = Double.parseDouble(punishment);
								// The punishment has to be a number between 0 and the task score.
								// With a score of 10, "12" is rejected, "abc" is caught by the
								// exception handler, and "10" passes.
								if (score < 0 || score > this.score) {
									Toast.makeText(this,
											R.string.please_enter_correct_qpi_value,
											Toast.LENGTH_SHORT).show();
									return;
								}
							} catch (Exception e) {
								Toast.makeText(this,
										R.string.please_enter_correct_qpi_value,
										Toast.LENGTH_SHORT).show();
								return;
							}
							String punishedPerson = etPersonToPunish.getText()
									.toString();
							if (AppUtils.isEmpty(punishedPerson)) {
								Toast.makeText(this, R.string.field_required,
										Toast.LENGTH_SHORT).show();
							} else {
								punishedPerson = AppUtils
										.removeInvalidXmlChars(punishedPerson);

								if (AppUtils.isEmpty(currentValidationType)) {
									Toast.makeText(this,
											R.string.qpi_type_required,
											Toast.LENGTH_SHORT).show();
								} else {
									// The repair order screen receives the collected data. Its OK
									// result returns through REQUEST_NEW_ORDER_ACTIVITY and calls
									// onReady.
									if (doNeedRepairOrder) {
										Intent intent = new Intent(this,
												NewOrderActivity.class);
										if (attachments != null
												&& attachments.size() > 0) {
											intent.putExtra(
													"QPI TEMP TASK ATTACHMENT EXTRA NAME",
													attachments);
										}
										intent.putExtra("mProjectId", projectId);
										intent.putExtra("record", sampleRecord);
										// The order detail is the opinion and the conclusion
										// joined by a full-width semicolon.
										intent.putExtra("detail", opinion
												+ "；" + conclusion);
										intent.putExtra("orderFromType", "0");
										String taskId = taskRecord
												.getServerID();
										// A server id links the order to the existing task.
										// Without one, "-1" and shouldInsertNewTask ask the order
										// screen to create the task, using the local id, position
										// and problem type.
										if (!AppUtils.isEmpty(taskId)) {
											intent.putExtra("taskId", taskId);
											intent.putExtra("mVerificationId",
													taskId);
											intent.putExtra(
													"shouldInsertNewTask",
													false);
										} else {
											intent.putExtra("mVerificationId",
													"-1");
											intent.putExtra(
													"shouldInsertNewTask", true);
											intent.putExtra("qpiId",
													taskRecord.getId());
											if (selectedPosition != null) {
												intent.putExtra(
														"QPI_SELECTED_POSITION_EXTRA_NAME",
														selectedPosition);
											}
											if (problemType != null) {
												intent.putExtra(
														"QPI_SELECTED_PROBLEM_TYPE_EXTRA_NAME",
														problemType);
											}
										}
										startActivityForResult(intent,
												REQUEST_NEW_ORDER_ACTIVITY);
									} else {
										// Without a repair order, the entry is packed into an
										// InspectionRecord and passed to QPIPersonActivity.
										InspectionRecord detail = new InspectionRecord();
										detail.setConclusion(conclusion);
										detail.setOpinion(opinion);
										detail.setToPunishScore(punishment);
										detail.setRecord(sampleRecord);
										detail.setCheckTypeStr(currentValidationType);
										detail.setServerTaskDetailId(tempTaskDetalId);
										detail.setPunishPerson(punishedPerson);
										detail.setDeadline(deadline);
										detail.setFileId(fileId);
										// Normalizes to a list with leading and trailing commas so
										// that ids can be matched as ",id,". For example, "a"
										// becomes ",a,". With the list ["b", "a"] it becomes
										// ",a,b,", since "a" is already present.
										if (!AppUtils
												.isEmpty(devicePatrAddrIds)) {
											if (!devicePatrAddrIds
													.startsWith(",")) {
												devicePatrAddrIds = ","
														+ devicePatrAddrIds;
											}
											if (!devicePatrAddrIds
													.endsWith(",")) {
												devicePatrAddrIds = devicePatrAddrIds
														+ ",";
											}
										}
										if (locationIdList.size() > 0) {
											if (AppUtils
													.isEmpty(devicePatrAddrIds)) {
												// With no previous ids, a single comma gives the
												// first appended id its leading delimiter; for
												// example, ["x"] gives ",x,".
												devicePatrAddrIds = ",";
											}
											for (String id : locationIdList) {
												if (!AppUtils.isEmpty(id)
														&& !devicePatrAddrIds
																.contains(","
																		+ id
																		+ ",")) {
													devicePatrAddrIds = devicePatrAddrIds
															+ id
															+ ",";
												}
											}
										}
										detail.setDevicePatrAddrIds(devicePatrAddrIds);
										Intent intent = new Intent(this,
												QPIPersonActivity.class);
										intent.putExtra(
												"QPI TASK DETAIL EXTRA NAME",
												detail);
										intent.putExtra(
												"QPI_LOCATION_IDS",
												locationIdList);
										if (attachments != null) {
											intent.putStringArrayListExtra(
													"QPI TASK ATTACHMENT EXTRA NAME",
													attachments);
										}
										// The task is passed on as a reduced copy that carries the
										// punishment value as its score, together with the id,
										// server id and type.
										InspectionDetail task = new InspectionDetail();
										task.setId(taskRecord.getId());
										task.setScore(punishment);
										task.setServerID(taskRecord
												.getServerID());
										task.setType(taskRecord.getType());
										intent.putExtra(
												"QPI TASK RECORD EXTRA NAME",
												task);
										if (!AppUtils.isEmpty(projectId)) {
											intent.putExtra(
													"QPI_PROJECT_ID_EXTRA",
													projectId);
										}
										if (selectedProject != null) {
											intent.putExtra(
													"QPI SELECTED PROJECT LIST ID EXTRA NAME",
													selectedProject);
										}
										if (selectedPosition != null) {
											intent.putExtra(
													"QPI_SELECTED_POSITION_EXTRA_NAME",
													selectedPosition);
										}
										if (problemType != null) {
											intent.putExtra(
													"QPI_SELECTED_PROBLEM_TYPE_EXTRA_NAME",
													problemType);
										}

										// When this screen returns RESULT_OK, onActivityResult
										// forwards its data and closes this activity.
										startActivityForResult(intent,
												REQUEST_QPI_PERSON_ACTIVITY);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fallback prefill, used when no detail row exists. It checks that a task with this server id
	 * has status 2 and then reads the details that have a conclusion, newest submitTime first.
	 */
	private class ConclusionQueryTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryLastConclusion(params);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			fillConclusion(c);
		}

		protected Cursor queryLastConclusion(Void... arg0) {
			Cursor c = null;
			String serverTaskId = taskRecord.getServerID();
			String where = "serverTaskId = ? AND status = 2";
			String[] selectionArgs = { String.valueOf(serverTaskId) };
			ContentResolver cr = getContentResolver();
			String[] projection = { "serverTaskId" };
			Cursor taskCursor = cr.query(QPIPhoneProvider.TASK_URI, projection,
					where, selectionArgs, null);
			// The task cursor only proves that such a task exists, so it is closed on both
			// branches. c stays null when the task is absent, and fillConclusion then does
			// nothing.
			if (taskCursor != null && !taskCursor.isClosed()
					&& taskCursor.getCount() != 0) {
				taskCursor.close();
				where = "serverTaskId = ? AND conclusion IS NOT NULL";
				projection = new String[] { "record",
						"conclusion", "opinion" };
				String sortOrder = "submitTime desc";
				c = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, projection,
						where, selectionArgs, sortOrder);
			} else if (taskCursor != null) {
				taskCursor.close();
			}
			return c;
		}

		protected void fillConclusion(Cursor c) {
			// Rows are scanned from newest to oldest, and the first row with a non-empty opinion
			// fills the three text fields. Rows without an opinion are skipped.
			if (c != null && !c.isClosed() && c.getCount() != 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String opinion = c.getString(c
							.getColumnIndex("opinion"));
					if (!AppUtils.isEmpty(opinion)) {
						String record = c.getString(c
								.getColumnIndex("record"));
						etQpiSampleRecord.setText(record);
						String conclusion = c.getString(c
								.getColumnIndex("conclusion"));
						etQpiConclusion.setText(conclusion);
						etQpiCorrectiveSuggestion.setText(opinion);
						break;
					}
					c.moveToNext();
				}
			}
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Looks up the stored detail rows with sync = 2 for the task's server id, oldest submitTime
	 * first, so the earliest row is used. It returns null when there is no server id.
	 */
	private class TaskDetailQueryTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryTaskDetail(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			fillTaskDetail(cursor);
		}

		protected Cursor queryTaskDetail(Void... arg0) {
			Cursor c = null;
			if (!AppUtils.isEmpty(taskRecord.getServerID())) {
				String where = "serverTaskId = ? AND sync = 2";
				String[] selectionArgs = { taskRecord.getServerID() };
				ContentResolver cr = getContentResolver();
				String[] projection = { "record",
						"attachments",
						"serverTaskDetailId",
						"fileId",
						"devicePatrAddrIds" };
				String sortOrder = "submitTime";
				c = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, projection,
						where, selectionArgs, sortOrder);
			}
			return c;
		}

		protected void fillTaskDetail(Cursor c) {
			super.onPostExecute(c);
			if (c != null) {
				// Indexes 0 and 2 depend on the projection order: record, attachments,
				// serverTaskDetailId.
				c.moveToFirst();
				if (!c.isAfterLast()) {
					etQpiSampleRecord.setText(c.getString(0));
					tempTaskDetalId = c.getString(2);
					devicePatrAddrIds = c
							.getString(c
									.getColumnIndex("devicePatrAddrIds"));
					// An attachments value of "1" marks rows that have attachment records, and
					// they are loaded by their detail id.
					if ("1".equals(c.getString(1))) {
						new AttachmentQueryTask(tempTaskDetalId).execute();
					}
					// A stored fileId restores the recording as if it had just been made, so
					// playback and the sample-record check both see it.
					fileId = c.getString(c
							.getColumnIndex("fileId"));
					if (!AppUtils.isEmpty(fileId)) {
						filename = fileId + ".amr";
						btnAudio.setVisibility(View.VISIBLE);
					} else {
						filename = null;
						btnAudio.setVisibility(View.GONE);
					}
					c.close();
					// Returning here means the conclusion fallback runs only when no detail row
					// was found.
					return;
				}
				c.close();
			}
			// nothing saved yet: fall back to the last finished conclusion
			new ConclusionQueryTask().execute();
		}

	}

	/**
	 * Loads the attachment rows for one detail id and draws a button for each through
	 * AppUtils.renderAttachButtons. Those buttons use the shared click listener.
	 */
	private class AttachmentQueryTask extends AsyncTask<Void, Void, Cursor> {

		private String mId = null;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryAttachments(params);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			showAttachments(c);
		}

		public AttachmentQueryTask(String id) {
			mId = id;
		}

		protected Cursor queryAttachments(Void... arg0) {
			String where = " serverTaskDetailId = ? ";
			String[] selectionArgs = { String.valueOf(mId) };
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					AppConstants.ATTACH_PROJECTION, where, selectionArgs, null);
			return c;
		}

		protected void showAttachments(Cursor c) {
			// An empty or missing cursor draws nothing, but a non-null cursor is still closed
			// below.
			if (c != null && !c.isClosed() && c.getCount() != 0) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				if (attachmentLayout == null) {
					attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
				}
				AppUtils.renderAttachButtons(c, inflater,
						7, 4,
						listener, attachmentLayout, attachmentLayoutParent);
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The tag of each attachment button is its MediaAttachment. A pathType of 277 downloads the
	 * file by fileId and closes the progress dialog on completion. Any other pathType decrypts and
	 * opens the local file, and the dialog is handed to decryptAndOpenFile.
	 */
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MediaAttachment attachment = (MediaAttachment) v.getTag();
			if (attachment == null) {
				return;
			}
			int pathType = attachment.pathType;
			if (pathType != 277) {
				File file = attachment.mediaFile;
				mProgressDialog = AppUtils.showProgressDialogById(
						QPIPunishmentActivity.this, -1,
						R.string.please_wait_for_a_sec, true, false,
						mProgressDialog);
				AppUtils.decryptAndOpenFile(file.getPath(),
						QPIPunishmentActivity.this, mProgressDialog);
			} else if (attachment.pathType == 277) {
				// not available locally yet: download it first
				mProgressDialog = AppUtils.showProgressDialogById(
						QPIPunishmentActivity.this, -1,
						R.string.download_in_progress, true, false,
						mProgressDialog);
				DownloadListener downloadListener = new DownloadListener() {
					@Override
					public void onDownloadComplete() {
						mProgressDialog.dismiss();
					}
				};
				DownloadTask downloadTask = new DownloadTask(
						QPIPunishmentActivity.this);
				downloadTask.setListener(downloadListener);
				downloadTask.execute(attachment.fileId);
			}
		}
	};

	/**
	 * Turns a media result into attachments. onPreExecute shows the progress dialog,
	 * doInBackground locks the files and records their paths, and onPostExecute adds one button
	 * per file.
	 */
	private class MediaResultTask extends AsyncTask<Void, Void, Void> {

		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public MediaResultTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					QPIPunishmentActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, false, false,
					mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return processMediaFiles(params);
		}

		protected Void processMediaFiles(Void... arg0) {
			mediaFiles = new ArrayList<File>();
			// The request code given by the caller is replaced by the "fileType" extra. When that
			// extra is missing, the default 0 matches no case and no file is added.
			if (data != null) {
				requestCode = data.getIntExtra(
						"fileType", 0);
			}
			switch (requestCode) {
			// Kind 274 carries a list of paths, and each path is locked separately. Kinds 275 and
			// 277 each produce a single file from the Intent.
			case 274:
				ArrayList<String> pathList = data
						.getStringArrayListExtra("PHOTOS_KEY");
				if (pathList != null && pathList.size() > 0) {
					for (String path : pathList) {
						File pictureFile = AppUtils.lockMediaFile(path);
						mediaFiles.add(pictureFile);
					}
				}
				break;
			case 275:
				File videoFile = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(videoFile);
				break;
			case 277:
				File audio = AppUtils.lockRecordedMedia(data);
				mediaFiles.add(audio);
				break;
			default:
				break;
			}
			// Paths are appended to the shared attachments list, which is created on first use, so
			// results from earlier screens are kept.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (attachments == null) {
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
				if (attachmentLayoutParent.getVisibility() != View.VISIBLE) {
					attachmentLayoutParent.setVisibility(View.VISIBLE);
				}
				View view = null;
				for (File file : mediaFiles) {
					MediaAttachment mediaAttachment = new MediaAttachment();
					// Each kind maps to a button layout and an attachment type: 274 gives 272, 275
					// gives 273 and 277 gives 274.
					switch (requestCode) {
					case 274:
						// Paths containing "self_modified_" get a different image button layout.
						if (file.getPath().contains("self_modified_")) {
							view = inflater
									.inflate(
											R.layout.image_attach_modified_button_downloaded,
											null);
						} else {
							view = inflater
									.inflate(R.layout.image_attach_button,
											null);
						}
						mediaAttachment.type = 272;
						break;
					case 275:
						view = inflater.inflate(R.layout.video_attach_button,
								null);
						mediaAttachment.type = 273;
						break;
					case 277:
						view = inflater.inflate(R.layout.audio_attach_button,
								null);
						mediaAttachment.type = 274;
						break;
					default:
						break;
					}
					// A null file, or a kind with no layout, adds no button. view is reset after
					// each add so a later file can never reuse the previous button.
					if (view == null || file == null) {
						continue;
					}
					mediaAttachment.mediaFile = file;
					view.setTag(mediaAttachment);
					view.setClickable(true);
					view.setOnClickListener(listener);
					attachmentLayout.addView(view);
					view = null;
				}
			}
			// Clears the task's references once the buttons have been added.
			mediaFiles = null;
			data = null;
			inflater = null;
		}

	}

	/**
	 * Loads the positions linked to the current user id for the position picker.
	 */
	private class PositionQueryTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryPositions(params);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			loadPositions(c);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Cursor queryPositions(Void... arg0) {
			String where = "positionUserId=?";
			String[] selectionArgs = { String.valueOf(mUserId) };
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(QPIPhoneProvider.POSITION_URI, null, where,
					selectionArgs, null);
			return c;
		}

		protected void loadPositions(Cursor c) {
			super.onPostExecute(c);
			// removeAll(positions) empties the list in place, so a repeated query replaces the
			// earlier results instead of adding to them.
			if (positions != null) {
				positions.removeAll(positions);
			} else {
				positions = new ArrayList<PositionInfo>();
			}
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String positionId = c.getString(c
							.getColumnIndex("positionId"));
					String positionTitle = c.getString(c
							.getColumnIndex("positionTitle"));
					// Rows without an id or a title are skipped, so positionTitles holds only
					// complete entries.
					if (!AppUtils.isEmpty(positionTitle)
							&& !AppUtils.isEmpty(positionId)) {
						PositionInfo info = new PositionInfo();
						info.setPositionId(positionId);
						info.setPositionTitle(positionTitle);
						positions.add(info);
					}
					c.moveToNext();
				}
				c.close();
			}
			positionTitles = null;
			if (positions != null && positions.size() > 0) {
				positionTitles = new String[positions.size()];
				int index = 0;
				for (PositionInfo p : positions) {
					positionTitles[index] = p.getPositionTitle();
					index++;
				}
				// The first position becomes the default only when none has been chosen, so
				// reloading keeps the user's choice.
				if (selectedPosition == null) {
					selectedPosition = positions.get(0);
					tvPosition.setText(selectedPosition.getPositionTitle());
				}
			}
		}

	}

	/**
	 * The picker dialog uses the tapped index of problemTypeNames directly as an index into list,
	 * so both must be in the same order.
	 */
	@Override
	public void onProblemTypesLoaded(ArrayList<ProblemItem> list,
			String[] problemTypeNames) {
		problemTypeList = list;
		this.problemTypeNames = problemTypeNames;
	}

	@Override
	public void onMainProblemsLoaded(ArrayList<String> list) {

	}

	/**
	 * Appends each resolved check point name to the location text, separated by commas. A null
	 * name leaves the text unchanged.
	 */
	@Override
	public void onCheckPointLoaded(String checkPointId, String checkPointType,
			String detailName) {
		if (detailName != null) {
			String location = etLocation.getText().toString();
			if (!AppUtils.isEmpty(location)) {
				location = location + "," + detailName;
			} else {
				location = detailName;
			}
			etLocation.setText(location);
		}
	}

}
