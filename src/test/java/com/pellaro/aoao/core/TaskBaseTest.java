package com.pellaro.aoao.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoaoa.AppTestBase;
import com.pellaro.aoaoa.SplashActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** "Me" signs in with her one-day couple "Ann" and opens their chat. */
public abstract class TaskBaseTest extends AppTestBase {
	JSONObject me, ann;
	String meId, annId, meHx, annHx, matchId;
	MainActivity main;
	ChatActivity chat;
	/** The screen text() and shown() look at. */
	Activity on;

	/** Me and Ann are a couple who both finished their first n tasks; Me signs in. */
	void login(int n) throws Exception {
		StandInServer.reset();
		me = StandInServer.newUser("13800000001", "pw", "Me", 0);
		ann = StandInServer.newUser("13800000002", "pw", "Ann", 1);
		meId = me.getString("userId");
		annId = ann.getString("userId");
		meHx = me.getString("huanXinId");
		annHx = ann.getString("huanXinId");
		StandInServer.proc("SJUPDATEUSRINFO", "userId", annId, "constellation", "白羊座", "footprint", "大理");
		matchId = StandInServer.makeCouple(annId, meId);
		for (int i = 0; i < n; i++) {
			finish(annId);
			finish(meId);
		}
		StandInServer.proc("SJYRQLTASKREAD", "matchId", matchId, "lockFlag", "N");
		RuntimeEnvironment.getApplication().getSharedPreferences("AOAO", Context.MODE_PRIVATE).edit()
				.putString("userPhone", "13800000001").putString("userPassword", "pw").commit();
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		waitFor(() -> EMChatManager.getInstance().isConnected() && UsrBtnAdapter.getUserBtn(annHx) != null);
	}

	/** Opens the chat with Ann and waits for the task bar. */
	void openChat() throws Exception {
		UsrBtnAdapter.getUserBtn(annHx).performClick();
		on = chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> shown(R.id.msgYrqlTaskBar));
	}

	void finish(String userId) {
		StandInServer.proc("SJYRQLFINISH", "myId", userId, "matchId", matchId);
	}

	String text(int id) {
		return ((TextView) on.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return on.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
