/*
 * Exercises how the signed-in app reacts to commands and chat traffic under Robolectric. In each
 * test StandInServer delivers a CMD, a TXT carrying a command, or a client send to Me. The test
 * then polls for the visible effect, such as a toast, a dialog, a grid button or a started
 * activity, or for what the app reported back to StandInServer. The setup resets StandInServer,
 * creates three accounts, makes Me and Ann friends with Ann's wxNotify on, and signs in, so every
 * test starts from the same home screen.
 */
package com.pellaro.aoao.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.TextMessageBody;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.activity.WebActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoaoa.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.StandInServer;

/** Commands that reach a signed-in user ("Me", friend of Ann) through the chat: from the server or Ann's client. */
public class CmdTest extends AppTestBase {
	JSONObject me, ann, bob;
	/**
	 * Chat ids are kept because sends, conversations and grid buttons are keyed by huanXinId,
	 * while getUser takes the userId.
	 */
	String meHx, annHx;
	MainActivity main;

	@Before
	public void home() throws Exception {
		StandInServer.reset();
		me = StandInServer.newUser("13700000001", "pw", "Me", 0);
		ann = StandInServer.newUser("13700000002", "pw", "Ann", 1);
		bob = StandInServer.newUser("13700000003", "pw", "Bob", 1);
		meHx = me.getString("huanXinId");
		annHx = ann.getString("huanXinId");
		// Tag "1" links Me to Ann before sign-in, so Ann's grid button exists when tests look it
		// up by annHx.
		relate(me, ann, "1");
		StandInServer.proc("SJUPDATEUSRINFO", "userId", ann.getString("userId"), "wxNotify", "Y");
		main = signIn("13700000001", annHx);
	}

	/**
	 * Writes a relationship through the SJUPDATERELATIONSHIP proc with a as userId1 and b as
	 * userId2, so argument order matters. It is static so that ConnectionTest can reuse it.
	 */
	static void relate(JSONObject a, JSONObject b, String tag) throws Exception {
		StandInServer.proc("SJUPDATERELATIONSHIP", "userId1", a.getString("userId"), "userId2", b.getString("userId"),
				"relationshipTag", tag);
	}

	/**
	 * Polls until the latest toast matches exactly. A matching toast that has since been replaced
	 * by another no longer counts.
	 */
	static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Sends a sys_cmd_message CMD from the aoaosys account, where attrs alternate name and value,
	 * e.g. "action", "HINT".
	 */
	void sysCmd(String... attrs) {
		StandInServer.sendMessage("aoaosys", meHx, "CMD", "sys_cmd_message", attrs);
	}

	static Dialog dialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void aFriendAddedByBobIsToastedAndJoinsTheGrid() throws Exception {
		// The relationship is written before the command, so StandInServer already holds it when
		// the app handles friend_change_add.
		relate(bob, me, "1");
		StandInServer.sendMessage(bob.getString("huanXinId"), meHx, "CMD", "friend_change_add", "fromUser", "Bob");
		toast("\"Bob\"与你成为好友");
		waitFor(() -> UsrBtnAdapter.getUserBtn(bob.getString("huanXinId")) != null);
	}

	@Test
	public void aFriendWhoDeletesMeClosesTheirChatAndLeavesTheGrid() throws Exception {
		UsrBtnAdapter.getUserBtn(annHx).performClick();
		// Building the started intent into a live ChatActivity gives the delete command an open
		// chat to finish.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		relate(ann, me, "0");
		StandInServer.sendMessage(annHx, meHx, "CMD", "friend_change_delete", "fromUser", "Ann");
		toast("\"Ann\"已与您解除好友关系");
		assertTrue(chat.isFinishing());
		waitFor(() -> UsrBtnAdapter.getUser(ann.getString("userId")) == null);
	}

	@Test
	public void aFlooderIsMutedAndNamed() throws Exception {
		// The first four sends from Ann are accepted. The fifth is refused and brings the mute
		// toast, and the sixth shows that the mute still holds.
		for (int i = 0; i < 4; i++) {
			assertTrue(StandInServer.clientSend(annHx, meHx, "m" + i));
		}
		assertFalse(StandInServer.clientSend(annHx, meHx, "m4"));
		toast("Ann消息很多哦，Ta已被禁言10秒钟，觉得骚扰可删除好友");
		assertFalse(StandInServer.clientSend(annHx, meHx, "m5"));
	}

	@Test
	public void aHomeOpenedAgainActsOnACommandOnce() throws Exception {
		// The first home is fully destroyed and a second is opened from the same intent. If both
		// acted on the command, shownToastCount would be 2 instead of 1.
		homeCtl.pause().stop().destroy();
		homeCtl = null;
		main = openHome(main.getIntent());
		StandInServer.sendMessage("aoaosys", meHx, "CMD", "msg_disable_as_too_much", "fromUser", "Bob");
		toast("Bob消息很多哦，Ta已被禁言10秒钟，觉得骚扰可删除好友");
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aCommandCarriedByATextIsActedOnAndLeavesNoMessage() throws Exception {
		// A TXT whose extendType and action attributes mark it as a command. The test expects it
		// to be acted on and then dropped from the aoaosys conversation, with both total and
		// unread counts at zero.
		StandInServer.sendMessage("aoaosys", meHx, "TXT", "cmd", "extendType", "cmd", "action",
				"msg_disable_as_too_much", "fromUser", "Bob");
		toast("Bob消息很多哦，Ta已被禁言10秒钟，觉得骚扰可删除好友");
		assertEquals(0, EMChatManager.getInstance().getConversation("aoaosys").getMsgCount());
		assertEquals(0, EMChatManager.getInstance().getConversation("aoaosys").getUnreadMsgCount());
	}

	@Test
	public void aWebAppShowsItsUnreadCount() throws Exception {
		StandInServer.sendMessage("aoaosys", meHx, "CMD", "app_unread_msg_count", "appId", "app1", "num", "3");
		waitFor(() -> UsrBtnAdapter.getUserBtn("app1") != null);
		TextView count = (TextView) UsrBtnAdapter.getUserBtn("app1").findViewById(R.id.usrBtnMsgCount);
		waitFor(() -> "3".equals(count.getText().toString()));
		assertEquals(View.VISIBLE, count.getVisibility());
	}

	@Test
	public void aHintIsToastedUnlessItTimedOut() throws Exception {
		// timeout is an absolute time in epoch milliseconds: one second past for the first hint
		// and one minute ahead for the second.
		long now = System.currentTimeMillis();
		sysCmd("action", "HINT", "text", "too late", "timeout", "" + (now - 1000));
		// The expired hint is sent first, so by the time the in-time toast shows, the first has
		// had its turn and must not have been toasted.
		sysCmd("action", "HINT", "text", "in time", "timeout", "" + (now + 60000));
		toast("in time");
		assertFalse(ShadowToast.showedToast("too late"));
	}

	@Test
	public void anAlertsViewButtonOpensTheWebAndReports() throws Exception {
		// btns is split at the comma into the confirm and cancel labels. CODE, type1 and URL1
		// describe the first button, and @USERID is replaced by Me's userId, as the URL assertion
		// shows.
		sysCmd("action", "ALERT", "text", "新活动", "btns", "去看看,以后再说", "CODE", "C7", "type1", "VIEW", "URL1",
				"http://www.app.example/act?u=@USERID");
		Dialog d = dialog();
		assertEquals("新活动", text(d, R.id.message));
		assertEquals("去看看", text(d, R.id.confirm_btn));
		assertEquals("以后再说", text(d, R.id.cancel_btn));
		d.findViewById(R.id.confirm_btn).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.app.example/act?u=" + me.getString("userId"), web.getStringExtra("url"));
		waitFor(() -> StandInServer.cmdAnswers().size() == 1);
		JSONObject a = StandInServer.cmdAnswers().get(0);
		// The answer ties Me's userId to code C7, with tag VIEW_CALLBACK for the VIEW button and
		// index 1 for the first button.
		assertEquals(me.getString("userId") + ",C7,VIEW_CALLBACK,1",
				a.getString("userId") + "," + a.getString("cmdCode") + "," + a.getString("tag") + "," + a.getString("index"));
	}

	@Test
	public void anAlertWithOneButtonShowsOnlyThatButton() throws Exception {
		sysCmd("action", "ALERT", "text", "维护通知", "btns", "知道了");
		Dialog d = dialog();
		assertEquals("知道了", text(d, R.id.confirm_btn));
		assertEquals(View.GONE, d.findViewById(R.id.cancel_btn).getVisibility());
	}

	@Test
	public void anImageCommandsProcButtonCallsItsProc() throws Exception {
		// Here the labels come from btn1 and btn2. type2 PROC with PROC2 and TAG2 makes the second
		// (confirm) button call SJWINCMDRSL, so the answer reads C8, TAKE, 2.
		sysCmd("action", "WIN", "text", "送你一张图", "title", "惊喜", "image", "http://files.example/f/apps/app1.png",
				"blur", "10", "btn1", "不要", "btn2", "收下", "CODE", "C8", "type2", "PROC", "PROC2", "SJWINCMDRSL",
				"TAG2", "TAKE");
		Dialog d = dialog();
		assertEquals("惊喜", text(d, R.id.title));
		assertEquals("送你一张图", text(d, R.id.custDCITText));
		assertEquals("不要", text(d, R.id.cancel_btn));
		waitFor(() -> ((ImageView) d.findViewById(R.id.custDCITImage)).getDrawable() != null);
		d.findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> StandInServer.cmdAnswers().size() == 1);
		JSONObject a = StandInServer.cmdAnswers().get(0);
		assertEquals("C8,TAKE,2", a.getString("cmdCode") + "," + a.getString("tag") + "," + a.getString("index"));
		assertFalse(d.isShowing());
	}

	@Test
	public void aMessageToAWxNotifyFriendIsReportedOnlyWithoutAck() throws Exception {
		UsrBtnAdapter.getUserBtn(annHx).performClick();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// Ann fetches "one" and replies, so the ten-second timer that follows finds an answer and
		// files no notice.
		send(chat, "one");
		StandInServer.fetch(annHx);
		StandInServer.sendMessage(annHx, meHx, "TXT", "got it");
		waitFor(() -> "got it".equals(((TextMessageBody) EMChatManager.getInstance().getConversation(annHx)
				.getLastMessage().getBody()).getMessage()));
		Thread.sleep(10500); // the app's ten-second timer runs on the real clock
		assertEquals(0, StandInServer.notices().size());
		// "two" gets no reply, so after the timer a notice is filed with Ann's userId, the text
		// and Me's name.
		send(chat, "two");
		Thread.sleep(10000);
		waitFor(() -> StandInServer.notices().size() > 0);
		JSONObject n = StandInServer.notices().get(0);
		assertEquals(ann.getString("userId") + ",two,Me", n.getString("uid") + "," + n.getString("text") + ","
				+ n.getString("from"));
	}

	void send(ChatActivity chat, String text) throws Exception {
		int sent = StandInServer.sentBy(meHx).size();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		waitFor(() -> StandInServer.sentBy(meHx).size() == sent + 1);
	}
}
