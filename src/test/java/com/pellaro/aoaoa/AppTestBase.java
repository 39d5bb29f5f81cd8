package com.pellaro.aoaoa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.easemob.chat.EMChatManager;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Starts the stand-in server (every host of the app reaches it through the JVM's proxy setting). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The home a test opened; it goes to the background when another opens or the test ends, as when the app is left. */
	protected static ActivityController<MainActivity> homeCtl;

	@Before
	public void startServer() {
		StandInServer.start();
	}

	/** Home leaves the screen, so its timer rests; the chat session ends, so nothing it fetched reaches the next test. */
	@After
	public void leaveHome() {
		if (homeCtl != null) {
			homeCtl.pause().stop();
			homeCtl = null;
		}
		EMChatManager.getInstance().logout();
	}

	/** Opens home with the intent the app started it with. */
	public static MainActivity openHome(Intent intent) {
		if (homeCtl != null) {
			homeCtl.pause().stop();
		}
		homeCtl = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return homeCtl.get();
	}

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds; worker threads of the
	 * app reach the server meanwhile.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(10000, condition);
	}

	public static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts the app as the launcher does and answers the intent of the screen the splash goes on to. */
	public static Intent startFromSplash() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The app starts with a saved login (password "pw") and shows home once on the chat, with the friend's button. */
	public static MainActivity signIn(String phone, String friendHx) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("AOAO", Context.MODE_PRIVATE).edit()
				.putString("userPhone", phone).putString("userPassword", "pw").commit();
		MainActivity main = openHome(startFromSplash());
		waitFor(() -> EMChatManager.getInstance().isConnected() && UsrBtnAdapter.getUserBtn(friendHx) != null);
		return main;
	}
}
