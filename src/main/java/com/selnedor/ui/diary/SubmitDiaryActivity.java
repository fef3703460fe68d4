/*
 * Lets the user write a diary entry and send it along with the JournalData passed in under
 * "diary". Startup sets the title from the "type" extra and loads a horizontal strip of leaders in
 * the background from the entry's flag, project id and job ids. Pressing submit sends the typed
 * text with the entry on another background task, then shows the server's reply. Both tasks show a
 * progress dialog before starting and dismiss it when done.
 */
package com.selnedor.ui.diary;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.view.HorizontalListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitDiaryActivity extends PNBaseActivity {
	private String type;
	private EditText diary;
	private Context mContext;
	private HorizontalListView leaderlist;
	private ArrayList<Leader> list;
	private LeaderAdapter adapter;
	private JournalData model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_diary);
		mContext = this;
		initViews();
	}

	/**
	 * Has to run before the rest of initViews, which reads type and hands the adapter to the list
	 * view. The "diary" extra is required: without it model is null and reading its flag throws.
	 */
	private void showLoading() {
		list = new ArrayList<Leader>();
		adapter = new LeaderAdapter(this, list);
		// "" + null yields "null", so a missing type falls through to the person title.
		type = "" + getIntent().getStringExtra("type");
		model = (JournalData) getIntent().getSerializableExtra("diary");
		// The values go in the order getLeaderList takes them: flag, project id, job ids.
		new LeaderLoadTask().execute2(new String[] { model.getJournalFlag(), model.getProjectId(), model.getJobIds() });
	}

	private void initViews() {
		showLoading();
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (type.equals("project")) {
			tvTitle.setText(R.string.diary_of_project);
		} else if (type.equals("person")) {
			tvTitle.setText(R.string.diary_of_person);
		} else {
			tvTitle.setText(R.string.diary_of_person);
		}
		TextView img = (TextView) findViewById(R.id.btnRight);
		img.setVisibility(View.GONE);
		diary = (EditText) findViewById(R.id.diary_content);
		leaderlist = (HorizontalListView) findViewById(R.id.leader_horizon);
		leaderlist.setAdapter(adapter);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onClickSubmit(View v) {
		String content = diary.getText().toString();
		if (AppUtils.isEmpty(content)) {
			showToast("请填写日志内容");
		} else {
			// The text is passed separately; model itself is sent as received, without its content
			// field being set here.
			new SubmitDiaryTask().execute2(new String[] { content });
		}
	}

	private class LeaderLoadTask extends BackgroundTask<String, ArrayList<Leader>> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute2() {
			mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.loading, true, false,
					mProgressDialog);
		}

		@Override
		protected ArrayList<Leader> doInBackground2(String... params) {
			ArrayList<Leader> result = JournalClient.getLeaderList(params[0], params[1], params[2]);
			return result;
		}

		@Override
		protected void onPostExecute2(ArrayList<Leader> result) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// Clearing first means a null or empty reply empties the strip rather than keeping
			// earlier leaders.
			list.clear();
			if (result != null && result.size() > 0) {
				list.addAll(result);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class SubmitDiaryTask extends BackgroundTask<String, String> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute2() {
			mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.loading, true, false,
					mProgressDialog);
		}

		@Override
		protected String doInBackground2(String... params) {
			// params[0] is the text that onClickSubmit checked as non-empty.
			String result = JournalClient.submitJournal(params[0], model);
			String msg = "";
			// Prefers "msg" and falls back to "result". No response, or one that does not parse
			// as JSON, yields null.
			if (result == null) {
				return null;
			}
			try {
				JSONObject js = new JSONObject(result);
				msg = js.optString("msg");
				if (AppUtils.isEmpty(msg)) {
					msg = js.optString("result");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg = null;
			}
			return msg;
		}

		@Override
		protected void onPostExecute2(String result) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// Only the exact text "1" counts as success; anything else is shown as the message.
			// The activity finishes with result code 588 unless the response could not be parsed.
			if (result == null) {
				showToast("日志提交失败，请重试");
				return;
			}
			if (result.equals("1")) {
				showToast("日志提交成功！");
			} else {
				showToast(result);
			}
			setResult(588);
			finish();
		}
	}

}
