package com.talvifen;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import qpistub.Main;

/**
 * What the jobs' tests share: the backend stand-in (stubs/server) with the app's provider and a signed-in user, and
 * waits for the screens' background work (real threads in Robolectric's paused looper mode). The waits allow 30 s,
 * for slow machines, and return as soon as their condition holds.
 */
public final class JobsFixture {

	private JobsFixture() {
	}

	/** Starts the backend stand-in and the app's provider, and puts the user in the preferences as the login does. */
	public static Application signIn(String userId, String account, String name, String password) throws Exception {
		Main.start();
		Robolectric.buildContentProvider(QPIPhoneProvider.class).create(QPIPhoneProvider.PROVIDER_NAME);
		Application app = RuntimeEnvironment.getApplication();
		QPIApplication.context = app;
		QPIApplication.sharedPreferences = app.getSharedPreferences(QPIApplication.sharedPreferencesName, 0);
		SharedPreferences.Editor user = QPIApplication.sharedPreferences.edit().putString("userId", userId)
				.putString("userAccount", account).putString("userName", name);
		if (password != null) {
			user.putString("password", password);
		}
		user.commit();
		return app;
	}

	/** Runs the main looper, its clock moving with the real one, until done holds or 30 s pass. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/** {@link #idleUntil}, failing the test when done never holds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		idleUntil(done);
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Runs the main looper for 3 s, and on while the app's AsyncTasks still work (30 s at most). */
	public static void idle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 300 && (i < 30 || pool.getActiveCount() > 0); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();
	}
}
