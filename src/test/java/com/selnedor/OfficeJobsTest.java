package com.selnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.LeaveApproveActivity;
import com.selnedor.ui.diary.DiaryActivity;
import com.selnedor.ui.diary.JournalClient;
import com.selnedor.ui.diary.JournalData;
import com.selnedor.ui.diary.SubmitDiaryActivity;
import com.selnedor.ui.mine.ChangePasswordActivity;
import com.selnedor.ui.mine.MineActivity;
import com.selnedor.ui.mine.NewMsgTipsActivity;
import com.selnedor.ui.mine.VersionService;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.ServerUrls;
import com.talvifen.application.QPIApplication;
import com.talvifen.net.HttpUtil;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.session.ImSessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import qpistub.Main;
import qpistub.Store;

/**
 * The office jobs of the chat part against stubs/server, as user demo (1001): the diary (port 5700), leave
 * approval, the password change and the IM session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QPIApplication.class)
public class OfficeJobsTest {

	private QPIApplication app;

	@Before
	public void setUp() throws Exception {
		Main.start();
		app = (QPIApplication) org.robolectric.RuntimeEnvironment.getApplication();
		QPIApplication.sharedPreferences.edit().putString("userId", "1001").putString("userAccount", "demo")
				.putString("password_pn", "demo123").commit();
	}

	/** The project diary lists today's journals; one is written and sent; the other project member receives it. */
	@Test
	public void diaryWrittenAndReceived() throws Exception {
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class,
				new Intent(app, DiaryActivity.class).putExtra("type", "project")).setup().get();
		ListView list = ((PullToRefreshListView) diary.findViewById(R.id.listView)).getRefreshableView();
		ChatJobsTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.submit_diary).performClick();
		Intent write = Shadows.shadowOf(diary).getNextStartedActivity();
		assertEquals(SubmitDiaryActivity.class.getName(), write.getComponent().getClassName());

		String text = "checked hall " + System.currentTimeMillis();
		ActivityController<SubmitDiaryActivity> c = Robolectric.buildActivity(SubmitDiaryActivity.class, write).setup();
		ChatJobsTest.await(() -> c.get().findViewById(R.id.leader_horizon) != null);
		((EditText) c.get().findViewById(R.id.diary_content)).setText(text);
		c.get().findViewById(R.id.submit).performClick();
		ChatJobsTest.await(() -> c.get().isFinishing());

		QPIApplication.saveString("userId", "1002");
		List<JournalData> got = JournalClient.getReceivedJournal("0", "50", "0");
		assertNotNull(got);
		boolean found = false;
		for (JournalData j : got) {
			// written under the project of the row tapped
			found |= j.getJournalContent() != null && j.getJournalContent().contains(text)
					&& ((TextView) row.findViewById(R.id.title)).getText().toString().equals(j.getTopTitle());
		}
		assertTrue(found);
	}

	/** A file upload (the chat's) of a path that is gone fails, and makes no empty file there to send. */
	@Test
	public void uploadOfAMissingFileFails() throws Exception {
		File gone = new File(app.getCacheDir(), "gone.amr");
		Map<String, String> params = new HashMap<>();
		params.put("rw", gone.getPath());
		try {
			new ApiClient().uploadFile(params, ServerUrls.UPLOAD_AND_DOWNLOAD_FILE);
		} catch (FileNotFoundException expected) {
		}
		assertFalse(gone.exists());
	}

	/** tech's waiting leave request is synced into LeaveApproveActivity and agreed. */
	@Test
	public void leaveApproved() throws Exception {
		String id = "L" + System.currentTimeMillis();
		// tech's request, as the leave screen uploads it
		HttpUtil.postForm("http://127.0.0.1:5902/qpi/sync_SyncTbpVacation_uploadVacationRecordTI.do", Map.of(
				"recordId", id, "userId", "1002", "type", "1", "beginTime", "2026-12-20 09:00:00", "endTime", "2026-12-21 18:00:00",
				"vacationDay", "2", "recordDesc", "family")).close();
		QPIApplication.saveString("account_pn", "demo");
		LeaveApproveActivity approve = Robolectric.buildActivity(LeaveApproveActivity.class).setup().get();
		approve.findViewById(R.id.btnRight_ib).performClick();
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		ChatJobsTest.await(() -> db.isApproveExist(id));
		ListView list = approve.findViewById(R.id.lstv_approve_list);
		ChatJobsTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.btn_approve_agree).getTag() != null) {
				row = i;
			}
		}
		list.getAdapter().getView(row, null, list).findViewById(R.id.btn_approve_agree).performClick();
		ChatJobsTest.await(() -> "1".equals(Store.str(record("leaveRecords", "recordId", id), "status")));
		assertEquals("1001", Store.str(record("leaveRecords", "recordId", id), "confirmUserId"));
	}

	/**
	 * ChangePasswordActivity changes demo's password on the server and keeps it; after a logout and a login with it,
	 * the chat logs in with it; then it is changed back.
	 */
	@Test
	public void passwordChanged() throws Exception {
		QPIApplication.saveString("account_pn", "demo");
		XmppManager.mXMPPConnection = null;
		XmppHelper.mXmppHelper = null;
		XmppHelper.getInstance().connect(); // the chat log-in, with demo123
		ChatJobsTest.await(XmppManager::isLoggedIn);
		change("demo123", "demo456");
		assertEquals("demo456", Store.str(record("users", "userAccount", "demo"), "password"));
		assertEquals("demo456", QPIApplication.getPreference("password_pn", ""));
		XmppManager.clearSavedAccount(); // the logout ends the chat session
		assertFalse(XmppManager.isLoggedIn());
		QPIApplication.sharedPreferences.edit().putString("account_pn", "demo").putString("password_pn", "demo456").commit();
		XmppHelper.getInstance().connect(); // the chat log-in after the login, with the saved password
		ChatJobsTest.await(XmppManager::isLoggedIn);
		XmppManager.mXMPPConnection.disconnect();
		XmppManager.mXMPPConnection = null;
		change("demo456", "demo123");
		assertEquals("demo123", Store.str(record("users", "userAccount", "demo"), "password"));
	}

	/** A record of the server's store (GET /qpi/qpistub/store). */
	static JsonObject record(String list, String key, String value) {
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:5902/qpi/qpistub/store").openStream()) {
			JsonObject root = new com.google.gson.JsonParser().parse(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
			for (com.google.gson.JsonElement e : root.getAsJsonArray(list)) {
				if (value.equals(Store.str(e.getAsJsonObject(), key))) {
					return e.getAsJsonObject();
				}
			}
			return null;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private void change(String from, String to) throws Exception {
		ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		((EditText) a.findViewById(R.id.txtPassword)).setText(from);
		((EditText) a.findViewById(R.id.txtNewPassword)).setText(to);
		((EditText) a.findViewById(R.id.txtConfirmPassword)).setText(to);
		a.findViewById(R.id.tvRight).performClick();
		ChatJobsTest.await(() -> a.isFinishing());
	}

	/** VersionService downloads the new version in the background to the file the update dialog installs. */
	@Test
	public void versionDownloadedInBackground() throws Exception {
		java.io.File apk = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "PropertyNotice_NEW.apk");
		apk.delete();
		QPIApplication.sharedPreferences.edit().putBoolean("has_new_version", true).commit();
		Robolectric.buildService(VersionService.class, new Intent(app, VersionService.class)
				.putExtra("url", "http://203.0.113.10:5902/qpi/qpistub/store")).create().startCommand(0, 1);
		ChatJobsTest.await(() -> !QPIApplication.sharedPreferences.getBoolean("has_new_version", true));
		assertTrue(apk.length() > 0);
	}

	/** An update notice's Download now, when the address answers with a file that is not the app's package, installs nothing. */
	@Test
	public void updateNoticeDownloadNotInstalledUnlessTheApp() throws Exception {
		Robolectric.buildActivity(NewMsgTipsActivity.class).setup();
		app.sendBroadcast(new Intent("com.selnedor.ui.has.new.version.unread").putExtra("url", "http://203.0.113.10:5902/qpi/qpistub/store"));
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChatJobsTest.await(() -> ShadowToast.getLatestToast() != null || Shadows.shadowOf(app).peekNextStartedActivity() != null);
		assertNull(Shadows.shadowOf(app).peekNextStartedActivity());
		assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Mine's Check new version with a newer version whose address answers with a file that is not the app's package installs nothing. */
	@Test
	public void newVersionDownloadNotInstalledUnlessTheApp() throws Exception {
		JsonObject version = Main.start().store.root.getAsJsonObject("app");
		JsonObject saved = version.deepCopy();
		version.addProperty("version", "2");
		version.addProperty("androidUrl", "http://203.0.113.10:5902/qpi/qpistub/store");
		try {
			MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
			ListView list = mine.findViewById(R.id.listView);
			list.performItemClick(null, 3, 3);
			ChatJobsTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ChatJobsTest.await(() -> ShadowToast.getLatestToast() != null || Shadows.shadowOf(app).peekNextStartedActivity() != null);
			assertNull(Shadows.shadowOf(app).peekNextStartedActivity());
			assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		} finally {
			Main.start().store.root.add("app", saved);
		}
	}

	/** The IM session logs in to the IM SDK with the saved user signature. */
	@Test
	public void imSessionLogsIn() throws Exception {
		QPIApplication.saveString("userSig", "sig-demo");
		new ImSessionManager().login2(app, "demo");
		ChatJobsTest.await(() -> "online".equals(QPIApplication.getPreference("im_login_state", "")));
	}

	/** Switching the sound off in NewMsgTipsActivity is kept where the message alerts read it, and shows so again. */
	@Test
	public void messageTipsSoundSwitchedOff() throws Exception {
		NewMsgTipsActivity tips = Robolectric.buildActivity(NewMsgTipsActivity.class).setup().get();
		ListView list = tips.findViewById(R.id.listView);
		CheckBox sound = list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox);
		assertTrue(sound.isChecked());
		sound.setChecked(false);
		assertEquals(0, AppUtils.getIntPref(app, "isVoiceTips", 1));
		NewMsgTipsActivity again = Robolectric.buildActivity(NewMsgTipsActivity.class).setup().get();
		ListView list2 = again.findViewById(R.id.listView);
		assertFalse(((CheckBox) list2.getAdapter().getView(1, null, list2).findViewById(R.id.checkbox)).isChecked());
	}
}
