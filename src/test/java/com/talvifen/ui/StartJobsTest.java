package com.talvifen.ui;

import static com.talvifen.JobsFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnedor.ui.MainActivity;
import com.selnedor.ui.homepage.HomePageActivity2;
import com.selnedor.ui.homepage.ServiceActivity;
import com.selnedor.ui.recent.RecentContactActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import device.Platform;
import qpistub.Main;

/**
 * The start chain with the manifest's Application (QPIApplication): the application starts whole, the splash opens the
 * login (or the main tabs with saved credentials, which route a check point's NFC tag), and QPILoginActivity's own login checks the user against stubs/server
 * (demo/demo123 in data.json): the right password is accepted, stored in qpi_users and opens the home hub; a wrong one
 * is refused with the code's message.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Before
	public void setUp() throws Exception {
		Main.start();
		Platform.allowChildActivities();
	}

	@Test
	public void applicationStartsWhole() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof QPIApplication);
		assertSame(RuntimeEnvironment.getApplication(), QPIApplication.getInstance());
		assertNotNull(QPIApplication.sharedPreferences);
		assertNotNull(QPIApplication.getQpiGeofence());
		assertNotNull(QPIApplication.getQpiBaiduTraceController());
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(QPIApplication.getInstance().getLocationClient().isStarted());
	}

	@Test
	public void splashOpensLoginOrTheMainTabs() {
		Activity splash = Robolectric.buildActivity(QPISplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(QPILoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		QPIApplication.sharedPreferences.edit().putString("userAccount", "demo").putString("userId", "1001").commit();
		com.selnedor.util.AppUtils.putStringPref(splash, "account_pn", "demo");
		com.selnedor.util.AppUtils.putStringPref(splash, "password_pn", "demo123");
		splash = Robolectric.buildActivity(QPISplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = controller.get();
		TabHost tabs = main.getTabHost();
		assertEquals(HomePageActivity2.class.getName(), tabContent(tabs, "friendsTag"));
		assertEquals(RecentContactActivity.class.getName(), tabContent(tabs, "contactTag"));
		assertEquals(ServiceActivity.class.getName(), tabContent(tabs, "serviceTag"));
		assertEquals(QPISettingActivity.class.getName(), tabContent(tabs, "mineTag"));

		// a check point's NFC tag, written by Write2NfcActivity as a text/plain record, opens its tasks
		QPIApplication.saveString("permission", "xiangmu");
		NdefMessage tag = new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0],
				"CP1@06".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { tag }));
		Intent task = shadowOf(main).getNextStartedActivity();
		assertEquals(QPICheckPointTaskListActivity.class.getName(), task.getComponent().getClassName());
		assertEquals("CP1@06", task.getStringExtra("CHECK_POINT_ID"));
	}

	@Test
	public void loginChecksThePasswordWithTheServer() throws Exception {
		QPILoginActivity login = Robolectric.buildActivity(QPILoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUserName)).setText("demo");
		((EditText) login.findViewById(R.id.etPassword)).setText("wrong");
		ShadowToast.reset();
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.login_password_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, loggedIn("demo"));

		((EditText) login.findViewById(R.id.etPassword)).setText("demo123");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		assertEquals(HomePageActivity2.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, loggedIn("demo"));
		assertEquals("1001", QPIApplication.getPreference("userId", ""));
		assertTrue(QPIApplication.getPreference("permission", "").contains("xiangmu"));
	}

	/** An account and a password holding '&', '+', ' ', '#' and '%' (the server's user tech here) log in as typed. */
	@Test
	public void loginKeepsAnAccountAndPasswordWithReservedCharacters() throws Exception {
		JsonObject tech = Main.start().store.one("users", "userAccount", "tech");
		tech.addProperty("userAccount", "t&ch+ #1");
		tech.addProperty("password", "t&1+ #%");
		try {
			QPILoginActivity login = Robolectric.buildActivity(QPILoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.etUserName)).setText("t&ch+ #1");
			((EditText) login.findViewById(R.id.etPassword)).setText("t&1+ #%");
			ShadowToast.reset();
			login.findViewById(R.id.btnLogin).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(login.getString(R.string.login_successfully), ShadowToast.getTextOfLatestToast());
			assertEquals("1002", QPIApplication.getPreference("userId", ""));
		} finally {
			tech.addProperty("userAccount", "tech");
			tech.addProperty("password", "tech123");
		}
	}

	/** Launched with auto-login on and no saved password, the login asks for the password and shows its form. */
	@Test
	public void autoLoginWithoutASavedPasswordShowsTheForm() throws Exception {
		QPIApplication.sharedPreferences.edit().putString("userAccount", "demo").putBoolean("autoLoginStatus", true).commit();
		QPILoginActivity login = Robolectric.buildActivity(QPILoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowToast.reset();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.passord_required), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginFrame).getVisibility());
	}

	/** The activity a tab shows (Robolectric keeps a TabHost's tabs without starting their content). */
	private static String tabContent(TabHost tabs, String tag) {
		ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(tag));
		return spec.getContentAsIntent().getComponent().getClassName();
	}

	private static int loggedIn(String account) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QPIPhoneProvider.USERS_URI, null,
				"userAccount=? AND password=? AND loginStatus='1'", new String[] { account, "demo123" }, null)) {
			return c.getCount();
		}
	}
}
