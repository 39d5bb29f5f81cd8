/*
 * Checks what happens when Me's chat connection ends. A login elsewhere or a removed account logs
 * out to the entry screen with the saved login cleared. A lost network only toasts, and any other
 * disconnect with the network up shows nothing. Setup resets StandInServer, makes Me and Ann
 * friends through CmdTest.relate, and signs in.
 */
package com.pellaro.aoao.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.easemob.chat.EMChatManager;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoaoa.AppTestBase;
import com.pellaro.aoaoa.EntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The chat connection of a signed-in user ("Me") ends. */
public class ConnectionTest extends AppTestBase {
	JSONObject me;
	String meHx;
	MainActivity main;

	@Before
	public void home() throws Exception {
		StandInServer.reset();
		me = StandInServer.newUser("13600000001", "pw", "Me", 0);
		JSONObject ann = StandInServer.newUser("13600000002", "pw", "Ann", 1);
		meHx = me.getString("huanXinId");
		CmdTest.relate(me, ann, "1");
		main = signIn("13600000001", ann.getString("huanXinId"));
	}

	/**
	 * Every logout must show the exact toast, start EntryActivity with clearFlag Y, finish home
	 * and empty the saved password.
	 */
	void loggedOut(String toast) throws Exception {
		CmdTest.toast(toast);
		Intent entry = shadowOf(main).getNextStartedActivity();
		assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals("Y", entry.getStringExtra("clearFlag"));
		assertTrue(main.isFinishing());
		assertEquals("", main.getAttr("userPassword"));
	}

	@Test
	public void aLoginFromAnotherClientLogsOut() throws Exception {
		StandInServer.chatLogin(meHx, me.getString("pwd"));
		loggedOut("账号已在其它地方登陆，连接断开");
	}

	@Test
	public void aRemovedAccountLogsOut() throws Exception {
		StandInServer.removeChatAccount(meHx);
		loggedOut("账号已被移除，连接断开");
	}

	@Test
	public void aLostNetworkIsToasted() throws Exception {
		// Setting a null active network is how the lost network is produced here.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CmdTest.toast("当前网络不可用，请检查网络设置");
		assertFalse(main.isFinishing());
	}

	@Test
	public void anotherDisconnectWithANetworkIsOnlyLogged() throws Exception {
		// Resetting StandInServer drops the connection while the network stays up. The sleep and
		// the looper idle let any queued toast or finish run before the test asserts that none
		// happened.
		StandInServer.reset();
		waitFor(() -> !EMChatManager.getInstance().isConnected());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
