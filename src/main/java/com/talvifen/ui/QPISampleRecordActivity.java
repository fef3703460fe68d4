/*
 * Collects a sampling record for an inspection task: free text, media attachments, a project, a
 * position and check-point locations, then stores it as a draft through MaintainTaskRecordManager.
 * onCreate reads the task and location ids from the intent, builds the views, and starts
 * DraftLoadTask, which refills the form and attachment grid from an earlier draft. Media picked in
 * other screens comes back through onActivityResult into ActivityResultTask, which adds file paths
 * to attachments and new tiles in front of the add tile. Submitting runs DraftSaveTask and then
 * onReady, which closes the screen; finish() first asks for confirmation whenever unsaved text,
 * files or a fileId exist.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ScanRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.checkpoint.QPICheckPointRecordLocationActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.ProjectSelectPopup;
import com.talvifen.ui.customviews.QpiStandardList;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.TaskState;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>
 * QPI取样采集Activity
 * </p>
 * 
 */
public class QPISampleRecordActivity extends BaseFlingActivity implements
		View.OnClickListener,CheckPointNameTask.OnCheckPointLoadedListener {
	/**
	 * Request code for the check-point location screen; onActivityResult uses its result to
	 * replace the first location slot.
	 */
	private static final int REQUEST_CHECK_POINT=2324;
	/** 普通照片&拍照片&视频附件请求码 */
	private static final int REQUEST_QPI_ATTACHMENT = 2336;
	private Button mBtnRight;
	/**
	 * Task being recorded, read from the intent; DraftSaveTask writes the id returned by the save
	 * back into its server id.
	 */
	private InspectionDetail taskRecord = null;
	private View vSelectConclusionLayout = null;
	private EditText etRecord = null;
	/**
	 * Paths of media added on this screen; stays null until the first media result, and being
	 * non-null alone makes finish() ask before discarding.
	 */
	private ArrayList<String> attachments = null;
	/**
	 * Detail id of the loaded draft, or empty when none was found; saved as the last temporary
	 * detail id and used to load that draft's attachments.
	 */
	private String tempTaskDetalId = "";
	private ProgressDialog mProgressDialog = null;

	// 附件
	private GridView gvRecordAttachment;
	/**
	 * The adapter shows mAttachmentsDataHolder, whose last element is always the add tile
	 * btnAddAttachmentHolder; real attachments are inserted before it.
	 */
	private AttachmentFileAdapter mAttachmentAdapter;
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	private MediaAttachment btnAddAttachmentHolder;

	/**
	 * Chosen by the project loader, the project popup or the project screen result; it narrows the
	 * position query and is saved with the draft.
	 */
	private ProjectInfo selectedProject = null;
	private View projectLayout = null;
	private TextView tvProject = null;
	private ImageButton imgbtnProject = null;
	private ArrayList<ProjectInfo> commonProjects = null;
	private ArrayList<ProjectInfo> allProjects = null;

	/**
	 * Request code whose result carries a ProjectInfo that replaces selectedProject and projectId.
	 */
	private final int REQUEST_PROJECT_ACTIVITY = 2323;

	private View vPositionLayout = null;
	private TextView tvPosition = null;
	/**
	 * positionTitles runs parallel to positions, so the index picked in the dialog is also the
	 * index into positions.
	 */
	private String[] positionTitles = null;
	private ArrayList<PositionInfo> positions = null;
	private PositionInfo selectedPosition = null;
	private TextView tvTaskLocatioin = null;
	/**
	 * Current user id from preferences; PositionLoadTask queries the user's positions with it.
	 */
	private String mUserId = null;
	/**
	 * fileId from the loaded draft; a non-empty value counts as content both for submit validation
	 * and for the leave prompt.
	 */
	private String fileId = null;
	/**
	 * Comma-separated location ids from the draft, passed unchanged into the saved record.
	 */
	private String devicePatrAddrIds = null;
	private ArrayList<String> locationIdList = new ArrayList<String>();
	/**
	 * Holds only the most recently resolved check point; each onCheckPointLoaded call and each
	 * check-point screen result overwrite it.
	 */
	private ScanRecord mLocationScanRecord = new ScanRecord();
	private MaintainTaskRecordManager qpiProjectTaskUtil=null;

	private ArrayList<String> tempAttachments = null;
	/**
	 * Slot in locationIdList filled by the check-point screen: 0 after a selection, -1 when none,
	 * so clearing the selection removes only that slot.
	 */
	private int lastLocationIdIndex = -1;
	/**
	 * Created only when a task is present; on submit it supplies the extends-column JSON.
	 */
	private QpiStandardList subStandardLayout = null;

	private String extendsColumn = null;

	private ProjectSelectPopup projectSpinnerPopup = null;

	private Context mContext = null;
	private String projectId = null;
	private ListView lvSubStandard;

	/**
	 * Set after an attachment is deleted so leaving without saving still returns RESULT_OK;
	 * cleared after a save so onReady keeps the saved result intent.
	 */
	private boolean isDeleteFile = false;
	/**
	 * Guards the pre-draw listener so the initial scroll to the bottom happens on the first draw
	 * only.
	 */
	private boolean hasMeasured = false;

	@SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_qpi_recording);
		qpiProjectTaskUtil=new MaintainTaskRecordManager(this);
		mUserId = QPIApplication.getPreference("userId", "");

		// The location id arrives with its "@06" marker; the lookup uses the id without it while
		// the list keeps it as received.
		Intent intent = getIntent();
		if (intent != null) {
			taskRecord = (InspectionDetail) intent
					.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
			projectId = intent.getStringExtra("QPI_PROJECT_ID_EXTRA");
			String locationId = intent
					.getStringExtra("QPI_LOCATION_IDS");
			if (!AppUtils.isEmpty(locationId)) {
				new CheckPointNameTask(this, locationId.replace("@06", ""), this)
						.execute();
				locationIdList.add(locationId);
			}
		}

		// Views must exist before DraftLoadTask starts, because applyDraft writes into etRecord
		// and tvTaskLocatioin.
		initViews();
		// The thread pool executor lets the draft query run beside tasks started with execute(),
		// which share one serial executor on Android.
		new DraftLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Keeps the keyboard hidden each time the screen becomes visible, even though etRecord may
		// take focus.
		AppUtils.hideSoftInput(this, etRecord);
	}

	

	private void initViews() {

		// right button
		mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.submit);
		mBtnRight.setOnClickListener(this);

		// title
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.qpi_record);

		// scroll to the bottom once, on the first draw
		final ScrollView scroll = (ScrollView) findViewById(R.id.ScrollView);
		// Height is known only once layout has run, so the scroll is done in a pre-draw callback
		// instead of directly here.
		scroll.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						if (!hasMeasured) {
							scroll.scrollTo(0, scroll.getHeight());
							hasMeasured = true;
						}
						// Returning true lets the current draw proceed; false would cancel the
						// frame.
						return true;
					}
				});

		vSelectConclusionLayout = findViewById(R.id.llSelectConclusionLayout);
		vSelectConclusionLayout.setVisibility(View.GONE);
		etRecord = (EditText) findViewById(R.id.etRecord);
		findViewById(R.id.LocationLayout).setVisibility(View.VISIBLE);
		vPositionLayout = findViewById(R.id.positionLayout);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		projectLayout = findViewById(R.id.projectLayout);
		tvProject = (TextView) findViewById(R.id.tvProject);
		imgbtnProject = (ImageButton) findViewById(R.id.imgbtnProject);
		// A task without a server id gets selectable project and position with projects loaded
		// asynchronously; otherwise the project is fixed to the task's and its row is not
		// clickable.
		if (taskRecord != null) {
			if (AppUtils.isEmpty(taskRecord.getServerID())) {
				projectLayout.setVisibility(View.VISIBLE);
				tvProject.setVisibility(View.VISIBLE);
				vPositionLayout.setVisibility(View.VISIBLE);
				// The listener later picks a default project, builds the popup and starts the
				// position query.
				new FilteredProjectQueryTask(this,projectLoaderListener,false,true).execute2(new Void[0]);
			} else {
				projectLayout.setClickable(false);
				tvProject.setText(taskRecord.getProjectName());
				tvProject.setVisibility(View.VISIBLE);
			}
		}
		// 附件
		gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		// The add tile uses type 288 and pathType 289; click handlers recognise it by pathType
		// 289.
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType=289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder,
				this);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setOnItemLongClickListener(gvLongListener);

		tvTaskLocatioin = (TextView) findViewById(R.id.tvTaskLocatioin);

		lvSubStandard = (ListView) findViewById(R.id.lv_sub_standard);
		// The standard list needs both the task's server id and local id, so it is skipped when no
		// task was passed.
		if (taskRecord != null) {
			subStandardLayout = new QpiStandardList(lvSubStandard, this, taskRecord
					.getServerID(), taskRecord.getId());
		}
	}

	/**
	 * Goes through finish(), so unsaved input still triggers the discard prompt.
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}

	/**
	 * Tapping a tile: the add tile opens the media screen, local files open directly, and tiles
	 * with pathType 277 are downloaded by fileId.
	 */
	private AdapterView.OnItemClickListener gvListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			MediaAttachment mediaAttachment = mAttachmentsDataHolder
					.get(position);
			if (mediaAttachment != null) {
				if (mediaAttachment.pathType == 289) {
					Intent intent = new Intent(QPISampleRecordActivity.this,
							QPIMediaActivity.class);
					intent.putExtra("locationName", tvTaskLocatioin.getText()
							.toString());
					// REQUEST_QPI_ATTACHMENT matches no named case in onActivityResult, so its
					// result falls to the default branch and ActivityResultTask.
					startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
				} else {
					if (mediaAttachment.pathType != 277) {
						// Type-272 tiles open a gallery of every type-272 tile that has a file,
						// starting at the tapped one.
						if (mediaAttachment.type == 272) {
							Intent intent = new Intent(
									QPISampleRecordActivity.this,
									PhotoGalleryActivity.class);
							// The index counts photos only. Example: tiles [photo A, video B,
							// photo C, add]; tapping position 2 matches C as the second photo, so
							// photoIndex is 1.
							int photoIndex = 0;
							ArrayList<String> photoList = new ArrayList<String>();
							intent.putExtra("photoIndex", 0);
							for (MediaAttachment attachment : mAttachmentsDataHolder) {
								int index = mAttachmentsDataHolder
										.indexOf(attachment);
								if (attachment.mediaFile != null
										&& attachment.type == 272) {
									photoIndex++;
									photoList.add(attachment.mediaFile
											.getPath());
									if (position == index) {
										intent.putExtra("photoIndex",
												photoIndex - 1);
									}
								}
							}
							intent.putExtra("photoList", photoList);
							startActivity(intent);
						} else {
							// Any other local tile is opened through AppUtils.openMediaFile, which
							// receives the progress dialog shown here.
							mProgressDialog = AppUtils
									.showProgressDialog(QPISampleRecordActivity.this, -1,
											R.string.please_wait_for_a_sec,
											true, false, mProgressDialog);
							AppUtils.openMediaFile(
									mediaAttachment.mediaFile.getPath(),
									QPISampleRecordActivity.this,
									mProgressDialog);
						}
					} else if (mediaAttachment.pathType == 277) {
						// Remote tiles are fetched through DownloadTask using their fileId; the
						// listener closes the progress dialog when the download completes.
						mProgressDialog = AppUtils.showProgressDialog(
								QPISampleRecordActivity.this, -1,
								R.string.download_in_progress, true, false,
								mProgressDialog);
						DownloadListener listener = new DownloadListener() {
							@Override
							public void onDownloadComplete() {
								mProgressDialog.dismiss();
							}
						};
						DownloadTask downloadTask = new DownloadTask(QPISampleRecordActivity.this);
						downloadTask.setListener(listener);
						downloadTask.execute(new String[] { mediaAttachment.fileId });
					}
				}
			}
		}
	};

	/**
	 * Long press on anything but the add tile offers delete or cancel; returning true keeps the
	 * event from also counting as a click.
	 */
	private AdapterView.OnItemLongClickListener gvLongListener=new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View v,
									   int position, long id) {
			final MediaAttachment holder = mAttachmentsDataHolder.get(position);
			if (holder.pathType != 289) {
				String[] items = {
						AppUtils.getResString(mContext, R.string.delete),
						AppUtils.getResString(mContext,
								R.string.cancel) };
				new AlertDialog.Builder(mContext)
						.setItems(
								items,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										if (which == 0) {
											// Only tiles whose pathType is not 277 are handled, so
											// choosing delete on a pathType 277 tile does nothing.
											if (holder.pathType != 277) {
												boolean result = false;
												// Tiles with a fileId are removed through the task
												// manager; tiles without one are only dropped from
												// the pending attachments list.
												if (!AppUtils.isEmpty(holder.fileId)) {
													result = qpiProjectTaskUtil
															.deleteAttachmentByFileId(holder.fileId);
												} else {
													attachments.remove(holder.mediaFile.getPath());
													result = true;
												}
												// Only a successful removal updates the grid,
												// deletes the local file, shows the toast and marks
												// isDeleteFile.
												if (result) {
													isDeleteFile = true;
													mAttachmentsDataHolder
															.remove(holder);
													AppUtils.deleteFile(holder.mediaFile.getPath());
													Toast.makeText(
															QPISampleRecordActivity.this,
															R.string.deletion_success,
															Toast.LENGTH_SHORT)
															.show();
													mAttachmentAdapter
															.notifyDataSetChanged();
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
	 * Same open-or-download choice as gvListener, but the attachment is taken from the tapped
	 * view's tag.
	 */
	private View.OnClickListener listener =new View.OnClickListener() {
		public void onClick(View v) {
			MediaAttachment holder = (MediaAttachment) v.getTag();
			if (holder != null) {
				if (holder.pathType != 277) {
					File file = holder.mediaFile;
					mProgressDialog = AppUtils.showProgressDialog(
							QPISampleRecordActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false,
							mProgressDialog);
					AppUtils.openMediaFile(file.getPath(),
							QPISampleRecordActivity.this, mProgressDialog);
				} else if (holder.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialog(
							QPISampleRecordActivity.this, -1,
							R.string.download_in_progress, true, false,
							mProgressDialog);
					DownloadListener listener = new DownloadListener() {
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
					};
					DownloadTask task = new DownloadTask(QPISampleRecordActivity.this);
					task.setListener(listener);
					task.execute(new String[] { holder.fileId });
				}
			}
		}
	};

	public void onProjectLayoutClicked(View v) {
		// The popup exists only after projects were loaded, so the click does nothing until at
		// least one project is known.
		if (allProjects != null && allProjects.size() > 0) {
			projectSpinnerPopup.showAtLocation(getWindow().getDecorView(),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			// 设置背景颜色变暗
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity window while the popup is shown.
			lp.alpha = 0.7f;
			getWindow().setAttributes(lp);
		}
	}

	public void onQPILocationClicked(View v) {
		Intent intent = new Intent(this, QPICheckPointRecordLocationActivity.class);
		// The location screen is limited to the chosen project, falling back to the project id
		// from the intent.
		if(selectedProject!=null){
			intent.putExtra("QPI_PROJECT_ID_EXTRA",
					selectedProject.getProjectId());
		}else{
			intent.putExtra("QPI_PROJECT_ID_EXTRA",
					projectId);
		}
		this.startActivityForResult(intent, REQUEST_CHECK_POINT);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; cancelled screens change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Scan result: only text containing "@06" is accepted, and an id already in the list
			// is neither added again nor looked up again.
			case 409:
				Bundle bundle = data.getExtras();
				String result = bundle
						.getString("barcoderesult");
				boolean reSet = true;
				if (!AppUtils.isEmpty(result) && result.contains("@06")) {
					if (!locationIdList.contains(result)) {
						locationIdList.add(result);
					} else {
						reSet = false;
					}
					if (reSet) {
						new CheckPointNameTask(this, result.replace("@06", ""),
								this).execute();
					}
				}
				break;
			case REQUEST_PROJECT_ACTIVITY:
				if (data != null) {
					ProjectInfo selectedProject = (ProjectInfo) data
							.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
					if (selectedProject != null) {
						this.selectedProject = selectedProject;
						tvProject.setText(this.selectedProject
								.getProjectName());
						projectId = this.selectedProject.getProjectId();
					}
				}
				break;
			// The location picked here replaces slot 0 instead of appending, so it overrides an id
			// from the intent or draft held there.
			case REQUEST_CHECK_POINT:
	    		String locationIds=data.getStringExtra("QPI_LOCATION_IDS");
	    		String locationNames=data.getStringExtra("QPI_LOCATION_NAME");
	    		String scanTime = data.getStringExtra("QPI_LOCATION_SCAN_TIME");
    			if(!AppUtils.isEmpty(locationIds)){
					if(locationIdList.size()>0){
						locationIdList.set(0, locationIds+"@06");
					}else{
						locationIdList.add(locationIds+"@06");
					}

					lastLocationIdIndex = 0;

    				tvTaskLocatioin.setText(locationNames);

    				mLocationScanRecord.setCheckPointId(locationIds);
    				mLocationScanRecord.setCheckPointName(locationNames);
    				mLocationScanRecord.setScanTime(scanTime);
    			}else{
    				mLocationScanRecord=new ScanRecord();
    				tvTaskLocatioin.setText("");
    				if (lastLocationIdIndex != -1) {
						locationIdList.remove(lastLocationIdIndex);
					}
					lastLocationIdIndex = -1;
    			}
				break;
			// Every other request code, media results included, is processed off the UI thread by
			// ActivityResultTask behind a progress dialog.
			default:
				mProgressDialog = AppUtils.showProgressDialog(this, -1,
						R.string.please_wait_for_a_sec, true, false,
						mProgressDialog);
				new ActivityResultTask(requestCode, data).execute(new Void[0]);
				break;
			}
		}
	}

	@Override
	public void finish() {
		// Pending attachment paths, typed text or a draft fileId count as unsaved data and require
		// confirmation.
		if (attachments != null || !AppUtils.isEmpty(etRecord.getText().toString())
				|| !AppUtils.isEmpty(fileId)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.data_will_not_save);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming deletes the files added on this screen before closing
							// through onReady.
							AppUtils.deleteFiles(attachments);
							onReady();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			// Not cancelable, so the user has to choose between leaving and staying.
			dialog.setCancelable(false);
			dialog.show();
		} else {
			if (isDeleteFile) {
				setResult(RESULT_OK);
			}
			super.finish();
		}

	}

	@Override
	public void onReady() {
		if (isDeleteFile) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	public void onPositionLayoutClicked(View v) {
		// Uses the cached positions when present; otherwise it loads them, and that load picks the
		// first position without opening the dialog.
		if (positions != null && positions.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.position_selection);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setItems(positionTitles,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							selectedPosition = positions.get(which);
							tvPosition.setText(selectedPosition
									.getPositionTitle());
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		} else {
			new PositionLoadTask().execute(new Void[0]);
		}
	}

	@Override
	public void onClick(View view) {
		// Continues only when AppUtils.isDoubleClick returns true for the view.
		if (!AppUtils.isDoubleClick(view)) {
			return;
		}
		if (view == mBtnRight) {
			String record = etRecord.getText().toString();
			// Submit needs text, a fileId or at least one attachment. Example: empty text, no
			// fileId and one attached photo passes with an empty record string.
			if (AppUtils.isEmpty(record) && AppUtils.isEmpty(fileId)) {
				if (attachments == null || attachments.size() < 1) {
					Toast.makeText(this, R.string.field_required,
							Toast.LENGTH_SHORT).show();
					return;
				}
				record = "";
			}
			// Strips characters that AppUtils treats as invalid in XML before the text is stored.
			record=AppUtils.removeInvalidXmlChars(record);
			if (subStandardLayout != null) {
				extendsColumn = subStandardLayout.buildExtendsColumnJson();
			}
			// The submit button stays hidden, since a finished save closes the activity through
			// onReady.
			view.setVisibility(View.GONE);
			AppUtils.hideSoftInput(this, etRecord);
			saveDraft(record);
		}
	}

	/**
	 * Every caller passes a Void[], which is why the casts of params in these tasks hold.
	 */
	private class PositionLoadTask extends
			AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object[] params) {
			return queryPositions((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showPositions((Cursor)result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Selects the user's positions, narrowed to the chosen project only when the user's
		 * projectIds string contains that project's id as a substring.
		 */
		protected Cursor queryPositions(Void...params){
			ContentResolver resolver = getContentResolver();
			String selection = "positionUserId='"
					+ mUserId + "'";
			// if a project is specified, we should take the selected project in
			// to consideration
			Cursor userCursor = resolver.query(QPIPhoneProvider.USERS_URI,
					null, "userId='" + mUserId + "'", null,
					null);
			if (userCursor != null) {
				userCursor.moveToFirst();
				String projectIds = userCursor.getString(userCursor
						.getColumnIndex("projectIds"));
				if (selectedProject != null && !AppUtils.isEmpty(projectIds)
						&& projectIds.contains(selectedProject.getProjectId())) {
					selection += " AND projectId='"
							+ selectedProject.getProjectId() + "'";
				}
				userCursor.close();
			}

			return resolver.query(QPIPhoneProvider.POSITION_URI, null,
					selection, null, null);
		}

		/**
		 * Refills the same positions list, keeps only rows with both id and title, rebuilds the
		 * title array and selects the first entry; with no rows the titles become null and the
		 * previous selection stays.
		 */
		protected void showPositions(Cursor cursor){
			super.onPostExecute(cursor);
			if (positions != null) {
				positions.removeAll(positions);
			} else {
				positions = new ArrayList<PositionInfo>();
			}
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String positionId = cursor.getString(cursor
							.getColumnIndex("positionId"));
					String positionTitle = cursor.getString(cursor
							.getColumnIndex("positionTitle"));
					if (!AppUtils.isEmpty(positionTitle) && !AppUtils.isEmpty(positionId)) {
						PositionInfo position = new PositionInfo();
						position.setPositionId(positionId);
						position.setPositionTitle(positionTitle);
						positions.add(position);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			positionTitles = null;
			if (positions != null && positions.size() > 0) {
				positionTitles = new String[positions.size()];
				int index = 0;
				for (Iterator<PositionInfo> iterator = positions.iterator(); iterator.hasNext();) {
					PositionInfo position = iterator.next();
					positionTitles[index] = position.getPositionTitle();
					index++;
				}
				selectedPosition = positions.get(0);
				tvPosition.setText(selectedPosition.getPositionTitle());
			}
		}
	}

	/**
	 * Saving runs on a background task; the screen closes in onDraftSaved once it is done.
	 */
	private void saveDraft(String record) {
		new DraftSaveTask(record).execute(new Void[0]);
	}

	private class DraftSaveTask extends AsyncTask<Object, Object, Object> {
		private String mRecord = null;
		/**
		 * Set to the local task id only for tasks without a server id, and stays -1 otherwise;
		 * returned to the caller in the result intent.
		 */
		long id = -1;

		public DraftSaveTask(String record) {
			mRecord = record;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return buildAndSaveDraft((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDraftSaved((Cursor)result);
		}

		/**
		 * Runs off the UI thread: builds a TaskState from the form state, looks up the qpiId,
		 * attaches a draft InspectionRecord and submits it through the manager.
		 */
		protected Cursor buildAndSaveDraft(Void... params){

			// 保存任务及附件到本地数据库
			TaskState taskInfo = new TaskState();
			taskInfo.setId(taskRecord.getId());
			taskInfo.setTaskId(taskRecord.getServerID());
			taskInfo.setRecordType(taskRecord.getType());
			taskInfo.setLastTempTaskDetailId(tempTaskDetalId);
			taskInfo.setProject(selectedProject);
			taskInfo.setPosition(selectedPosition);
			taskInfo.setLocationIdList(locationIdList);
			taskInfo.setLocationRecord(mLocationScanRecord);
			taskInfo.setAttachments(attachments);
			// Local tasks get their qpiId from the QPI list by row id; tasks with a server id look
			// it up in the task table by serverTaskId.
			if (AppUtils.isEmpty(taskRecord.getServerID())) {
				Cursor cursor = getContentResolver().query(
						QPIPhoneProvider.QPI_LIST_URI,
						new String[] { "qpiId" },
						"_id = '" + (taskRecord.getId()) + "' ", null, null);
				cursor.moveToFirst();
				taskInfo.setQpiId(cursor.getString(0));
				cursor.close();
				id = taskRecord.getId();
			} else {
				Cursor cursor = getContentResolver().query(
						QPIPhoneProvider.TASK_URI,
						new String[] { "qpiId" },
						"serverTaskId = '"
								+ taskRecord.getServerID() + "' ", null, null);
				cursor.moveToFirst();
				taskInfo.setQpiId(cursor.getString(0));
				cursor.close();
			}

			// Checker account and name come from the stored login preferences; the reviewer and
			// punishment fields are stored as empty strings.
			SharedPreferences sp = QPIApplication.sharedPreferences;
			String userAccount = sp.getString("userAccount", null);
			String userName = sp.getString("userName", "");
			InspectionRecord backTaskDetail = new InspectionRecord();
			backTaskDetail
					.setServerTaskId(taskRecord.getServerID());
			backTaskDetail.setUserAccount(userAccount);
			backTaskDetail.setCheckerAccount(userAccount);
			backTaskDetail.setCheckerName(userName);
			backTaskDetail.setReCheckerAccount("");
			backTaskDetail.setReCheckerAccountName("");
			backTaskDetail.setReviewedUserId("");
			backTaskDetail.setReviewedUserName("");
			backTaskDetail.setRecord(mRecord);
			backTaskDetail
					.setConclusion(getResources().getString(
							R.string.draft_record));
			backTaskDetail.setDevicePatrAddrIds(devicePatrAddrIds);
			// Draft records are saved with status "1" and the localized draft label as their
			// conclusion.
			backTaskDetail.setStatus(String.valueOf(1));
			backTaskDetail.setCheckType("");
			backTaskDetail.setDeadline("");
			backTaskDetail.setToPunishScore("");
			backTaskDetail.setPunishPerson("");
			backTaskDetail.setProblemTypeId("");
			backTaskDetail.setProblemTypeName("");
			backTaskDetail.setAttachments("");

			taskInfo.setQpiTaskDetailInfo(backTaskDetail);

			// The id returned by submitTaskReceipt becomes the task's server id, which
			// onDraftSaved then returns to the caller.
			String serverTaskDetailId = qpiProjectTaskUtil.submitTaskReceipt(taskInfo);
			UserActionLog.log("XMHC", "Storage", "任务 "+serverTaskDetailId+" 保存了一条草稿");
			taskRecord.setServerID(serverTaskDetailId);
			return null;
		}

		/**
		 * Puts the local id and server task id into the result, then clears isDeleteFile so
		 * onReady does not replace this intent with a bare RESULT_OK.
		 */
		protected void onDraftSaved(Cursor cursor){
			Intent intent = new Intent();
			intent.putExtra("qpi id extra name", id);
			intent.putExtra("serverTaskId",
					taskRecord.getServerID());
			setResult(RESULT_OK, intent);
			isDeleteFile = false;
			onReady();
		}


	}

	// 加载引用附件
	private class AttachmentLoadTask extends
			AsyncTask<Object, Object, Object> {
		private String mId = null;

		public AttachmentLoadTask(String id) {
			mId = id;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return queryAttachments((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showAttachments((Cursor)result);
		}

		protected Cursor queryAttachments(Void...params){

			String selection = " serverTaskDetailId = '" + mId + "' ";
			return getContentResolver().query(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					AppConstants.ATTACH_PROJECTION, selection, null,
					null);
		}

		protected void showAttachments(Cursor attCursor){

			// Empty or closed cursors skip the fill; any non-null cursor is closed either way.
			if (attCursor != null && !attCursor.isClosed()
					&& attCursor.getCount() != 0) {
				AppUtils.fillAttachments(attCursor,
						7,
						4,
						mAttachmentAdapter, gvListener,
						mAttachmentsDataHolder, btnAddAttachmentHolder);
			}
			if (attCursor != null) {
				attCursor.close();
			}
		}
	}

	/**
	 * 
	 * 主要用于处理包含多个附件的激活远程访问结果
	 * 
	 */
	private class ActivityResultTask extends
			AsyncTask<Object, Object, Object> {
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public ActivityResultTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
			inflater = getLayoutInflater();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return processResults((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFilesProcessed((Void)result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialog(QPISampleRecordActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		/**
		 * The "fileType" extra in the returned intent replaces the original request code, which is
		 * used only when no intent came back.
		 */
		protected Void processResults(Void... params){
			mediaFiles = new ArrayList<File>();
			if (data != null) {
				requestCode = data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
			case 275:
				File file = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(file);
				break;
			case 274:
				ArrayList<String> filePaths = data.getStringArrayListExtra("PHOTOS_KEY");
				if(filePaths!=null&&filePaths.size()>0){
					for(String path:filePaths){
						File imgFile =  AppUtils.lockMediaFile(path);
						mediaFiles.add(imgFile);
					}
				}
				break;
			case 277:
				File audioFile = AppUtils.lockRecordedMedia(data);
				mediaFiles.add(audioFile);
				break;
			default:
				break;
			}
			// Only files that exist are added to attachments; the list is created on first use,
			// which also makes finish() ask before leaving.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if(attachments == null){
					attachments = new ArrayList<String>();
				}
				for(File mf:mediaFiles){
					if (mf != null && mf.exists()) {
						attachments.add(mf.getPath());
					}
				}
			}
			
			return null;
		}

		/**
		 * On the UI thread: closes the progress dialog and adds a tile per existing file, with its
		 * type taken from the request code (275 to 273, 274 to 272, 277 to 274).
		 */
		protected void onFilesProcessed(Void result){
			super.onPostExecute(result);
			AppUtils.dismissProgressDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			MediaAttachment attachment = null;
			if (mediaFiles != null && mediaFiles.size() > 0) {
				for(File mf:mediaFiles){
					if (mf == null || !mf.exists()) {
						continue;
					}
					attachment = new MediaAttachment();
					switch (requestCode) {
					case 275:
						attachment.type = 273;
						break;
					case 274:
						if(mf.getPath().contains("self_modified_")){

						}
						attachment.type = 272;
						break;
					case 277:
						attachment.type = 274;
						break;
					default:
						break;
					}
					attachment.mediaFile = mf;
					if (mAttachmentsDataHolder == null) {
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					// Inserts before the add tile. Example: [A, add] has size 2, so the new tile
					// goes to index 1, giving [A, new, add]; an empty list inserts at 0.
					mAttachmentsDataHolder.add(mAttachmentsDataHolder.size() == 0 ? 0
									: (mAttachmentsDataHolder.size() - 1),
							attachment);
				}
			}
			mAttachmentAdapter.notifyDataSetChanged();
			// Clears the references held for this result once the grid has been updated.
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}

	/**
	 * Fills the form from an earlier draft of the same server task, if one exists.
	 */
	private class DraftLoadTask extends
			AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object[] params) {
			return queryDraft((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyDraft((Cursor)result);
		}

		protected Cursor queryDraft(Void...params){

			Cursor cursor = null;
			// Only tasks with a server id can have a draft; rows with sync 2 are read in
			// submitTime order.
			if (taskRecord != null && !AppUtils.isEmpty(taskRecord.getServerID())) {
				String selection = "serverTaskId = '" + taskRecord.getServerID()
						+ "' AND sync = 2";
				cursor = getContentResolver().query(
						QPIPhoneProvider.TASK_DETAIL_URI,
						new String[] { "record",
								"attachments",
								"serverTaskDetailId",
								"fileId",
								"devicePatrAddrIds" },
						selection, null, "submitTime");
			}

			return cursor;
		}

		protected void applyDraft(Cursor ropCursor){
			super.onPostExecute(ropCursor);
			if (ropCursor != null) {
				// The loop ends at the break, so only the first matching row is applied.
				ropCursor.moveToFirst();
				while (!ropCursor.isAfterLast()) {
					etRecord.setText(ropCursor.getString(0));
					tempTaskDetalId = ropCursor.getString(ropCursor
							.getColumnIndex("serverTaskDetailId"));
					devicePatrAddrIds = ropCursor.getString(ropCursor
							.getColumnIndex("devicePatrAddrIds"));
					// Each comma-separated id starts its own name lookup and is added to
					// locationIdList with its marker kept.
					if(!AppUtils.isEmpty(devicePatrAddrIds)){
						String[] addrIds = devicePatrAddrIds.split(",");
						for (String id : addrIds) {
							new CheckPointNameTask(
									QPISampleRecordActivity.this,
									id.replace("@06", ""),
									QPISampleRecordActivity.this)
									.execute();
							locationIdList.add(id);
						}
					}
					// Column 1 is the attachments flag; "1" means stored attachments exist for
					// this detail id and are loaded into the grid.
					if("1".equals(ropCursor.getString(1))){
						new AttachmentLoadTask(tempTaskDetalId).execute(new Void[0]);
					}
					fileId = ropCursor.getString(ropCursor
							.getColumnIndex("fileId"));
					break;
				}
				ropCursor.close();
			}
		}

	}

	@Override
	public void onCheckPointLoaded(String checkpointId,String checkPointLabel, String checkPointName) {
		if(checkPointName!=null){
			String locations = tvTaskLocatioin.getText().toString();
			if(AppUtils.isEmpty(locations)){
				locations = checkPointName;
            }else {
				locations += ","+checkPointName;
            }
			tvTaskLocatioin.setText(locations);
				
			mLocationScanRecord.setCheckPointId(checkpointId);
			mLocationScanRecord.setCheckPointName(checkPointName);
			mLocationScanRecord.setScanTime(AppUtils.getCurrentTime());
		}
	}

	/**
	 * Defaults to the first project overall, replaced by the first frequent project when any
	 * exist; the expand icon appears only with more than one project.
	 */
	private FilteredProjectQueryTask.FilteredProjectQueryListener projectLoaderListener =new FilteredProjectQueryTask.FilteredProjectQueryListener() {
		@Override
		public void onProjectsLoaded(ArrayList<ProjectInfo> mAllProjects,
									 ArrayList<ProjectInfo> mFrequentProjects) {
			if (mAllProjects != null ) {
				allProjects = new ArrayList<ProjectInfo>();
				allProjects.addAll(mAllProjects);
				if (allProjects != null && allProjects.size() > 0) {
					selectedProject = allProjects.get(0);
					tvProject.setText(selectedProject.getProjectName());
					if (allProjects.size() > 1) {
						imgbtnProject.setVisibility(View.VISIBLE);
					} else {
						projectLayout.setClickable(false);
					}
				}

				if (mFrequentProjects != null && mFrequentProjects.size() > 0) {
					commonProjects = new ArrayList<ProjectInfo>();
					commonProjects.addAll(mFrequentProjects);
					selectedProject = commonProjects.get(0);
					tvProject.setText(selectedProject.getProjectName());
				}
			}
			// The popup is built even when no projects were returned, and positions are then
			// loaded for the chosen project.
			int popupHeight = AppUtils.getScreenSize(QPISampleRecordActivity.this).height;
			projectSpinnerPopup = new ProjectSelectPopup(mContext,
					commonProjects, allProjects, projectSpinnerListener,
					popupHeight);
			new PositionLoadTask().execute(new Void[0]);
		}
	};

	private AdapterView.OnItemClickListener projectSpinnerListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// The chosen ProjectInfo is read from the tag of the row's name view; positions are
			// reloaded because they depend on the project.
			ProjectSelectPopup.ProjectViewHolder viewHolder = (ProjectSelectPopup.ProjectViewHolder) view.getTag();
			selectedProject = (ProjectInfo) viewHolder.tvProjectName.getTag();
			tvProject.setText(selectedProject.getProjectName());
			projectId = selectedProject.getProjectId();
			projectSpinnerPopup.dismiss();
			new PositionLoadTask().execute(new Void[0]);
		}
	};
}
