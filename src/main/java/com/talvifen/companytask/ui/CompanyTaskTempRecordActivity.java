package com.talvifen.companytask.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIProjectSelectionActivity;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Quick company-inspection record (the company counterpart of QPITempRecordingActivity): a
 * project, a QPI item of the company task (picked through CompanyTaskQPIFilterCategoryActivity), a
 * record text and photos, saved and uploaded by TaskSubmitter as a corrective record of the task. Opened from the home hub, FunctionActivity, the drafts and the QPI list.
 */
public class CompanyTaskTempRecordActivity extends BaseActivity {
	private static final int REQUEST_PROJECT_ACTIVITY = 0x201;
	private static final int REQUEST_QPI_ATTACHMENT = 0x920;
	private static final int REQUEST_QPI = 0x202;

	private String companyTaskId = null;
	private String taskId = null;
	private String qpiId = null;
	private ProjectInfo project = null;
	private int taskRecordType = 2;
	private boolean isProjectSelectEnabled = true;
	private ArrayList<String> attachments = new ArrayList<String>();

	private TextView tvProject = null;
	private TextView tvAttachments = null;
	private TextView tvQpi = null;
	private EditText etRecord = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_task_temp_record);

		Intent intent = getIntent();
		companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");
		taskId = intent.getStringExtra("QPI TASK ID EXTRA NAME");
		project = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
		// Type 0 (plain record, as the QPI list and drafts send it) is kept as a corrective record.
		int type = intent.getIntExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 2);
		taskRecordType = type == 0 ? 2 : type;
		isProjectSelectEnabled = intent.getBooleanExtra("isProjectSelectEnabled", project == null);
		@SuppressWarnings("unchecked")
		ArrayList<String> files = (ArrayList<String>) intent.getSerializableExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME");
		if (files != null) {
			for (String path : files) {
				if (path != null && new File(path).exists()) {
					attachments.add(path);
				}
			}
		}

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.company_inspect);
		tvProject = (TextView) findViewById(R.id.tvProject);
		tvAttachments = (TextView) findViewById(R.id.tvAttachments);
		tvQpi = (TextView) findViewById(R.id.tvQpiCode);
		etRecord = (EditText) findViewById(R.id.etRecord);
		String banCode = intent.getStringExtra("banCode");
		if (!AppUtils.isEmpty(banCode)) {
			etRecord.setText(banCode);
		}
		Button btnSubmit = (Button) findViewById(R.id.btnTextRight);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRecord();
			}
		});
		showState();
	}

	private void showState() {
		if (project != null) {
			tvProject.setText(project.getProjectName());
		}
		tvAttachments.setText(String.valueOf(attachments.size()));
		if (qpiId != null) {
			Cursor c = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI, new String[] { "qpiCode" },
					"qpiId=?", new String[] { qpiId }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					tvQpi.setText(c.getString(0));
				}
				c.close();
			}
		}
	}

	public void onQpiLayoutClicked(View view) {
		Intent intent = new Intent(this, CompanyTaskQPIFilterCategoryActivity.class);
		intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
		intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
		// picker mode: the item list returns the chosen qpiId
		intent.putExtra("isProjectSelectEnabled", true);
		startActivityForResult(intent, REQUEST_QPI);
	}

	public void onProjectLayoutClicked(View view) {
		if (isProjectSelectEnabled) {
			Intent intent = new Intent(this, QPIProjectSelectionActivity.class);
			startActivityForResult(intent, REQUEST_PROJECT_ACTIVITY);
		}
	}

	public void onAddAttachmentClicked(View view) {
		Intent intent = new Intent(this, QPIMediaActivity.class);
		startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
	}

	private void submitRecord() {
		String record = etRecord.getText().toString().trim();
		if (project == null) {
			Toast.makeText(this, R.string.please_select_a_project, Toast.LENGTH_SHORT).show();
			return;
		}
		if (AppUtils.isEmpty(qpiId)) {
			Toast.makeText(this, R.string.please_select_company_qpi, Toast.LENGTH_SHORT).show();
			return;
		}
		if (AppUtils.isEmpty(record) && attachments.isEmpty()) {
			Toast.makeText(this, R.string.task_record_is_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		QpiTask task = new QpiTask();
		task.setStatus("2");
		task.setTaskId(AppUtils.isEmpty(taskId) ? "" : taskId);
		task.setRuleId(companyTaskId);
		task.setEvalScore("0");

		InspectionRecord detail = new InspectionRecord();
		detail.setRecordType(String.valueOf(taskRecordType));
		detail.setRecord(record);
		detail.setConclusion("1");
		detail.setScore("0");
		new TaskSubmitter(task, detail, attachments, this, project, qpiId, "0", new ArrayList<String>()).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_PROJECT_ACTIVITY) {
			ProjectInfo selected = (ProjectInfo) data.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			if (selected != null) {
				project = selected;
			}
		} else if (requestCode == REQUEST_QPI) {
			qpiId = data.getStringExtra("QPI SELECTED ID EXTRA NAME");
		} else if (requestCode == REQUEST_QPI_ATTACHMENT) {
			switch (data.getIntExtra("fileType", 0)) {
			case 274:
				ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
				if (photos != null) {
					for (String photo : photos) {
						attachments.add(AppUtils.lockMediaFile(photo).getPath());
					}
				}
				break;
			case 275:
				attachments.add(AppUtils.lockCapturedMedia(data).getPath());
				break;
			case 277:
				attachments.add(AppUtils.lockRecordedMedia(data).getPath());
				break;
			default:
				break;
			}
		}
		showState();
	}
}
