/*
 * Lets the user pick a close reason for one inspection task and send a special close request for
 * it. On creation it shows a progress dialog and starts a background load that fetches the reason
 * list over HTTP, parses the XML into EquipmentDetail objects and fills the parallel lists beans
 * and strs. Tapping the reason text opens a dialog built from strs, and the chosen item's code is
 * kept in closeReason. The right-button handler starts a second background task that posts the
 * request, reads a JSON reply and, on retCode 1, sets the local task row to state 3 and closes the
 * screen.
 */
package com.talvifen.equipment.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.json.parser.GsonParser;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.model.EquipmentDetail;
import com.talvifen.equipment.model.SyncResult;
import com.talvifen.model2.ToastUtil;
import com.talvifen.net.ServerAddress;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 特殊关闭页面
 *
 */

public class InspectTaskSpecialCloseActivity extends PNBaseActivity {
	TextView tvReason,tvTitle;
	EditText etRemark;
	Button btnSubmit;
	String mUserId;
	/**
	 * beans and strs are filled in the same loop, so strs.get(i) is the name of beans.get(i); the
	 * reason dialog depends on this to map a list position back to its bean.
	 */
	List<EquipmentDetail> beans = new ArrayList<EquipmentDetail>();
	List<String> strs = new ArrayList<String>();
	
	private ProgressDialog mProgressDialog = null;
	
	String taskId = "";
	/**
	 * Stays empty until a reason is picked in the dialog, and onBtnRightClicked refuses to submit
	 * while it is still empty.
	 */
	String closeReason = "";
	String remark = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inpsect_task_special_close);
		// taskId is sent in the close request and used to find the local row updated after a
		// successful close.
		taskId = getIntent().getStringExtra("taskId");
		initViews();
		showLoading();
	}
	
	//加载数据dialog
	private void showLoading(){
		// The returned dialog is stored back into mProgressDialog so that LoadReasonsTask can
		// dismiss this same dialog when loading ends.
		mProgressDialog = AppUtils.showProgressDialog(this, -1,
				R.string.pull_to_refresh_footer_refreshing_label, true, false,
				mProgressDialog);
		new LoadReasonsTask().execute();
	}
	
	private void initViews(){
		tvReason = (TextView) findViewById(R.id.tv_special_close_reason);
		etRemark = (EditText) findViewById(R.id.et_special_close_remark);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnSubmit = (Button) findViewById(R.id.btnRight);
		tvTitle.setText("特殊关闭");
		btnSubmit.setText("提交");
		// Only attaches the click listener here; the dialog itself is built anew on every tap.
		showReasonDialog();
		
		
	}
	
	Dialog dialog;
	private void showReasonDialog(){
		
		tvReason.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Kept in a field so the item click listener below can dismiss it.
				dialog = new Dialog(InspectTaskSpecialCloseActivity.this, R.style.customDialog);

				View view = LayoutInflater.from(InspectTaskSpecialCloseActivity.this).inflate(R.layout.dialog_listview, null);
				dialog.setContentView(view);
				ListView lvReason = (ListView) view.findViewById(R.id.lv_reason);
				// The adapter reads strs as it is when the dialog opens, so a tap before loading
				// finishes shows only the names added so far.
				lvReason.setAdapter(new ArrayAdapter<String>(InspectTaskSpecialCloseActivity.this, R.layout.item_dialog_special_close, strs));
				lvReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The list position indexes beans directly because strs was built in the
						// same order.
						EquipmentDetail ed = beans.get(position);
						tvReason.setText(ed.getDetailName());
						closeReason = ed.getDetailCode();
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
		
	}
	
	public void onBtnRightClicked(View v){
		if("".equals(closeReason)){
			ToastUtil.showToast(this, "请选择关闭原因");
			return;
		}
		// Read here on the UI thread so that SubmitCloseTask sends the text as it was when the
		// button was pressed.
		remark = etRemark.getText().toString().trim();
		
		mProgressDialog = AppUtils.showProgressDialog(this, -1,
				R.string.pull_to_refresh_footer_refreshing_label, true, false,
				mProgressDialog);
		new SubmitCloseTask().execute();
		
	}
	
	public void onBtnBackClicked(View v){
		finish();
	}
	
	private class LoadReasonsTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns true only when the request and the parse both finish without an exception.
			return fetchReasons(params);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissProgress(result);
		}
		
		protected Boolean fetchReasons(Void... params) {
			boolean result = false;
			mUserId = QPIApplication.getPreference("userId", "");
			String url = "http://203.0.113.10:5902/qpi/page/app/sync_SyncCommonData_getDictDetailInfoTI.do?dictCode=closeApplyReason";
			HttpURLConnection connection = null;
			InputStream in = null;
			try {
				// The address is passed through ServerAddress.resolve before the connection is
				// opened.
				URL urlReason = new URL(ServerAddress.resolve(url));
				connection = (HttpURLConnection) urlReason.openConnection();
				connection.setConnectTimeout(60 * 1000);
				connection.setReadTimeout(60 * 1000);
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					in = connection.getInputStream();
				}
				// Parsed reasons are appended, and each name is added to strs in the same order.
				beans.addAll(parseReasons(in));
				for(EquipmentDetail ed : beans){
					strs.add(ed.getDetailName());
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, closing the stream and releasing the
				// connection.
				AppUtils.closeQuietly(in);
				if (connection != null) {
					connection.disconnect();
				}
			} 
			
			return result;
		}

		protected void dismissProgress(Boolean result) {
			super.onPostExecute(result);
			AppUtils.dismissProgressDialog(mProgressDialog);
			// On failure a toast is shown; beans and strs keep whatever was added before the
			// error.
			if (!result) {
				ToastUtil.showToast(InspectTaskSpecialCloseActivity.this, "关闭原因加载失败");
			}
		}
		
	}
	
	private class SubmitCloseTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			return submitClose(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onSubmitResult(result);
		}
		
		/**
		 * Returns the server's retCode, or -1 when there is no stream, the reply can't be parsed
		 * or an I/O error occurs.
		 */
		protected Integer submitClose(Void... params) {
			mUserId = QPIApplication.getPreference("userId", "");
			String url = "http://203.0.113.10:5902/qpi/rest/devicePatrolRuleTask/applyClose";
			String userId = QPIApplication.getPreference("userId", "");
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("userId", userId);
			paramMap.put("taskId", taskId);
			paramMap.put("closeReason", closeReason);
			// remark is sent only when AppUtils.isEmpty rejects it; closeReason was already
			// checked on the UI thread.
			if (!AppUtils.isEmpty(remark)) {
				paramMap.put("remark", remark);
			}

			InputStream inputstream = null;
			ByteArrayOutputStream os = null;
			int result = -1;
			try {
				inputstream = AppUtils.httpPost(url, paramMap);
				// No stream (a failed request) is a failed submit, not a crash.
				if (inputstream == null) {
					return result;
				}
				os = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int i = 0;
				// Copies the whole reply into memory in chunks of up to 1024 bytes.
				while ((i = inputstream.read(data)) != -1) {
					os.write(data, 0, i);
				}
				os.close();
				inputstream.close();
				String jsonStr = os.toString();
				SyncResult syncResult = null;
				// A JSON error is caught here so syncResult stays null and result keeps -1.
				try {
					syncResult = new GsonParser().fromJson(jsonStr,
							SyncResult.class);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				if (syncResult != null) {
					result = syncResult.getRetCode();
				}
				// Only retCode 1 counts as success: the local task row matching this user and task
				// gets taskState 3.
				if (result == 1) {
					String where = "userId = ? and taskId = ?";
					String[] whereArgs = new String[] { String.valueOf(mUserId), String.valueOf(taskId) };
					ContentValues values = new ContentValues();
					values.put("taskState", "3");
					// 内容提供者更新数据
					getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,
							values, where, whereArgs);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				AppUtils.closeQuietly(inputstream);
			}

			return result;
		}
		
		protected void onSubmitResult(Integer result) {
			super.onPostExecute(result);
			AppUtils.dismissProgressDialog(mProgressDialog);
			// Any other value just closes the progress dialog, with no message, and the screen
			// stays open for another try.
			if(result == 1){
				ToastUtil.showToast(InspectTaskSpecialCloseActivity.this, "关闭成功");
				finish();
			}
		}
		
	}
	
	
	private XmlPullParser createParser(InputStream inputStream)
			throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// The stream is read as UTF-8 whatever encoding the reply declares.
		parser.setInput(inputStream, "utf-8");
		return parser;
	}
	
	/** 解析服务器返回的关闭原因列表 */
	public List<EquipmentDetail> parseReasons(InputStream inputStream)
			throws IOException, XmlPullParserException {
		// The list is created at the START_DOCUMENT event and filled as taskSource elements close.
		List<EquipmentDetail> list = null;
		EquipmentDetail reason = null;
		XmlPullParser parser = createParser(inputStream);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<EquipmentDetail>();
				break;
			case XmlPullParser.START_TAG:
				// Each taskSource start tag begins a new bean; the child tags that follow fill its
				// fields by name.
				if (parser.getName().equals("taskSource")) {
					reason = new EquipmentDetail();
				}
				if (reason != null) {
					if (parser.getName().equals("detailid")) {
						// nextText reads the element's text and moves the parser to that element's
						// end tag, so the END_TAG case then sees the child name, not taskSource.
						reason.setDetailId(parser.nextText());
					} else if (parser.getName().equals("detailCode")) {
						reason.setDetailCode((parser.nextText()));
					} else if (parser.getName().equals("detailName")) {
						reason.setDetailName((parser.nextText()));
					} else if (parser.getName().equals("detailDesc")) {
						reason.setDetailDesc((parser.nextText()));
					} else if (parser.getName().equals("state")) {
						reason.setState((parser.nextText()));
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// A bean is added when its taskSource element closes; a reply with two taskSource
				// elements yields a list of two.
				if (parser.getName().equals("taskSource")) {
					list.add(reason);
				}
				break;
			}
			// Moves to the next event until the end of the document stops the loop.
			eventType = parser.next();
		}
		return list;
	}
}
