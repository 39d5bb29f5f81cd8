package com.pellaro.aoao.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoaoa.AppTestBase;

import org.json.JSONObject;
import org.robolectric.Robolectric;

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
		main = signIn("13800000001", annHx);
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
