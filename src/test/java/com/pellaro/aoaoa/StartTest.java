/*
 * Checks where the splash leads at start. With no saved login, the splash starts EntryActivity
 * showing the five-page introduction. After one login through the entry screens and home, the next
 * start goes straight to MainActivity with the saved phone, password and "N". Home saves the login
 * only once on the chat, so the test waits on Core.hasLogin before starting again.
 */
package com.pellaro.aoaoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.easemob.chat.EMChatManager;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class StartTest extends AppTestBase {

	@Test
	public void withoutSavedLoginTheEntryShowsTheIntroduction() throws Exception {
		Intent next = startFromSplash();
		assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, entry.findViewById(R.id.actEntryIntroduceFrm).getVisibility());
		assertEquals(5, ((ViewPager) entry.findViewById(R.id.contentPager)).getAdapter().getCount());
		// A meta-data key that is not declared gives null rather than throwing.
		assertNull(G.getAppIns().getAppMeta("NOT_DECLARED"));
	}

	@Test
	public void aLoginTheAppSavedGoesStraightHomeAtTheNextStart() throws Exception {
		StandInServer.newUser("13900000001", "secret", "Ann", 0);
		EntryActivity entry = EntryTest.openLogin();
		EntryTest.type(entry, R.id.loginPhone, "13900000001");
		EntryTest.type(entry, R.id.loginPwd, "secret");
		entry.findViewById(R.id.loginBtnLogin).performClick();
		openHome(EntryTest.awaitStarted(entry));
		waitFor(() -> Core.hasLogin()); // home saves the login once on the chat

		Intent main = startFromSplash();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("13900000001", main.getStringExtra("userPhone"));
		assertEquals("secret", main.getStringExtra("password"));
		assertEquals("N", main.getStringExtra("askYrqlAutoMatch"));
		openHome(main);
		waitFor(() -> EMChatManager.getInstance().isConnected() && Core.hasLogin());
	}
}
