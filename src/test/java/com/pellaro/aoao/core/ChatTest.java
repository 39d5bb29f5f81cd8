/*
 * Robolectric tests of the chat screen against StandInServer, which records what each user sends.
 * home creates three users, links me to ann and bob through SJUPDATERELATIONSHIP, and signs in as
 * me. Each test opens a chat by clicking a user button on the home grid, acts through the screen's
 * views, then checks what sent() recorded and what the list rows show. Incoming messages are made
 * on the server side with sendMessage and annSendsFile. After each test, closeChat and
 * resetSendLimit undo per-test state.
 */
package com.pellaro.aoao.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import com.easemob.chat.EMChatManager;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.GameActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.activity.MenuActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.contrler.HxMsgHandler;
import com.pellaro.aoao.core.contrler.MsgTimeContrler;
import com.pellaro.aoao.core.element.ExpandGridView;
import com.pellaro.aoao.core.element.MsgViewTxt;
import com.pellaro.aoao.core.element.XListView;
import com.pellaro.aoaoa.AppTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import standin.StandInServer;

/** The chat screen, opened from the home grid of a signed-in user ("Me") with a friend ("Ann"). */
public class ChatTest extends AppTestBase {
	/**
	 * Rows returned by StandInServer.newUser; tests read userId, huanXinId, pwd and txImage from
	 * them.
	 */
	JSONObject me, ann, bob;
	String meHx, annHx, bobHx;
	MainActivity main;
	ChatActivity chat;
	/**
	 * Kept so closeChat can take the screen through pause, stop and destroy.
	 */
	ActivityController<ChatActivity> chatCtl;

	@Before
	public void home() throws Exception {
		// Also run here so the first test starts with a fresh send limiter too.
		resetSendLimit();
		StandInServer.reset();
		me = StandInServer.newUser("13800000001", "pw", "Me", 0);
		ann = StandInServer.newUser("13800000002", "pw", "Ann", 1);
		meHx = me.getString("huanXinId");
		annHx = ann.getString("huanXinId");
		bob = StandInServer.newUser("13800000003", "pw", "Bob", 1);
		bobHx = bob.getString("huanXinId");
		// Both are linked to me, so either can be chatted with and can move within the home user
		// list.
		for (JSONObject friend : new JSONObject[] { ann, bob }) {
			StandInServer.proc("SJUPDATERELATIONSHIP", "userId1", me.getString("userId"), "userId2",
					friend.getString("userId"), "relationshipTag", "1");
		}
		main = signIn("13800000001", annHx);
	}

	@After
	public void closeChat() {
		// Skips a chat the test already destroyed itself, so it is not destroyed twice.
		if (chat != null && !chat.isDestroyed()) {
			chatCtl.pause().stop().destroy();
		}
	}

	/** The send limit is kept across screens for the whole run; each test starts afresh. */
	@After
	public void resetSendLimit() throws Exception {
		// timeContrler is static in HxMsgHandler and outlives each screen. Replacing it through
		// reflection with a new MsgTimeContrler clears the count of recent sends; otherwise the
		// rapid sends of one test would be refused in the next.
		Field f = HxMsgHandler.class.getDeclaredField("timeContrler");
		f.setAccessible(true);
		f.set(null, new MsgTimeContrler());
	}

	ChatActivity openChat(String hx) throws Exception {
		// The click only asks main to start ChatActivity. Robolectric records that intent, and the
		// test builds the activity from it and runs it up to resumed with setup.
		UsrBtnAdapter.getUserBtn(hx).performClick();
		chatCtl = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return chat = chatCtl.get();
	}

	void sendText(String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** The row of list position i, scrolled to as the user would, once the list has laid it out. */
	View row(final int i) throws Exception {
		final XListView list = (XListView) chat.findViewById(R.id.mainMsgListView);
		// The list fills asynchronously, so the wait comes before the selection.
		waitFor(() -> list.getCount() > i);
		list.setSelection(i);
		waitFor(() -> list.getFirstVisiblePosition() <= i && list.getLastVisiblePosition() >= i);
		// Only visible rows are children: with first visible 3 and i = 5, the row is child 2.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	List<JSONObject> sent() {
		// Tests read index 0 as the first message the server recorded from my huanXinId.
		return StandInServer.sentBy(meHx);
	}

	@Test
	public void sendsTextAndRefusesBlankOrTooFast() throws Exception {
		openChat(annHx);
		sendText("hello");
		// Delivery to the server finishes asynchronously, so the count is waited for.
		waitFor(() -> sent().size() == 1);
		JSONObject m = sent().get(0);
		assertEquals(annHx, m.getString("to"));
		assertEquals("hello", m.getString("text"));
		View row = row(0);
		assertEquals("hello", text(row, R.id.msgViewTxtTextViewLeft));
		ImageView avatar = ((MsgViewTxt) row.findViewById(R.id.msgViewTxtCtl)).getImageView();
		assertNotNull(((BitmapDrawable) avatar.getDrawable()).getBitmap()); // my avatar
		// The time is a morning or afternoon marker followed by hh:mm.
		assertTrue(text(row, R.id.msgViewTxtDateLeft).matches("(上午|下午)\\d\\d:\\d\\d"));
		// After a send the chat partner moves to the front of the home user list.
		waitFor(() -> annHx.equals(UsrBtnAdapter.usrList.get(0).getHuanXinId()));

		// Text of only spaces is refused with a toast and sends nothing.
		sendText("   ");
		waitFor(() -> "不能发送空白信息".equals(ShadowToast.getTextOfLatestToast()));
		// Three quick sends: a and b go out and c is refused by the limiter, so hello, a and b
		// make 3.
		sendText("a");
		sendText("b");
		sendText("c");
		waitFor(() -> "您发消息太频繁了，请10秒后再发送".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> sent().size() == 3);
	}

	@Test
	public void emoticonsAndStickers() throws Exception {
		openChat(annHx);
		EditText et = (EditText) chat.findViewById(R.id.et_sendmessage);
		chat.findViewById(R.id.iv_emoticons_normal).performClick();
		// The emoticon page is the grid of 21 items: 20 keys plus item 20, which deletes.
		ExpandGridView grid = find(chat.findViewById(R.id.ll_face_container), 21);
		et.setText("hi");
		et.setSelection(2);
		// Keys are inserted at the cursor, which is placed after "hi".
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 0);
		assertEquals("hi[ee_1][ee_2]", et.getText().toString());
		grid.performItemClick(null, 20, 0);
		// The delete item removes the last key whole, not just its closing bracket.
		assertEquals("hi[ee_1]", et.getText().toString());
		chat.findViewById(R.id.btn_send).performClick();
		waitFor(() -> sent().size() == 1);
		assertEquals("hi[ee_1]", sent().get(0).getString("text"));
		Spanned shown = (Spanned) ((TextView) row(0).findViewById(R.id.msgViewTxtTextViewLeft)).getText();
		ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// One ImageSpan covers the key, starting where the key begins at index 2.
		assertEquals(2, shown.getSpanStart(spans[0]));

		chat.findViewById(R.id.expressionBtn2).performClick();
		// The sticker page is the grid of 24; item 4 sends at once, without the send button.
		find(chat.findViewById(R.id.ll_face_container), 24).performItemClick(null, 4, 0);
		waitFor(() -> sent().size() == 2);
		JSONObject sticker = sent().get(1);
		// A sticker goes out as a fixed text with its name and code in attrs; code 4 shows
		// drawable white_bear_5 in the row.
		assertEquals("[表情]", sticker.getString("text"));
		assertEquals("white_bear", sticker.getJSONObject("attrs").getString("stickerName"));
		assertEquals("4", sticker.getJSONObject("attrs").getString("stickerCode"));
		ImageView img = (ImageView) row(1).findViewById(R.id.msgViewStickerLeft);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals(R.drawable.white_bear_5, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	/** The first grid of count items under v, once laid out. */
	ExpandGridView find(final View v, final int count) throws Exception {
		final ExpandGridView[] found = new ExpandGridView[1];
		// The search is repeated on each check until layout has added the grid.
		waitFor(() -> (found[0] = search(v, count)) != null);
		return found[0];
	}

	static ExpandGridView search(View v, int count) {
		// Depth-first search; the item count tells the emoticon and sticker grids apart.
		if (v instanceof ExpandGridView && ((ExpandGridView) v).getCount() == count) {
			return (ExpandGridView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ExpandGridView g = search(((ViewGroup) v).getChildAt(i), count);
			if (g != null) {
				return g;
			}
		}
		return null;
	}

	@Test
	public void sendsAPhotoTakenThroughTheInputBar() throws Exception {
		openChat(annHx);
		chat.findViewById(R.id.btn_more).performClick();
		chat.findViewById(R.id.btn_set_mode_camera).performClick();
		chat.findViewById(R.id.btn_press_to_take_pic).performClick();
		// Picks item 1 of the dialog the button opens, after which the chat starts
		// ACTION_IMAGE_CAPTURE.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent capture = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Plays the camera's part: the picture is written where EXTRA_OUTPUT asked, then RESULT_OK
		// is delivered.
		writePng(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitFor(() -> sent().size() == 1);
		assertEquals("IMAGE", sent().get(0).getString("type"));
		// The url is the one the file store answered the upload with.
		assertTrue(sent().get(0).getString("url").startsWith("http://files.example/f/"));
		View row = row(0);
		// An image row spans the full screen width.
		assertEquals(GValue.getSW(), row.findViewById(R.id.msgViewImage).getLayoutParams().width);
		assertTrue(text(row, R.id.msgViewDateText).startsWith("我发于 "));
		// A row for my photo comes back at once; the photo is read from its file off the UI thread, then shown.
		ImageView img = (ImageView) chat.msgViewAdapter.getView(0, null, (XListView) chat.findViewById(R.id.mainMsgListView))
				.findViewById(R.id.msgViewImage);
		assertNull(img.getDrawable());
		waitFor(() -> img.getDrawable() != null);
	}

	static void writePng(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 40x30 picture is enough for a file that decodes.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Ann's client sends a file message (IMAGE or VOICE) through the relay, as the chat client does (no data: a file the store lost). */
	JSONObject annSendsFile(String type, String name, byte[] data, int length) throws Exception {
		// With data null the url names a file that was never uploaded, so loading it fails.
		String url = data == null ? "http://files.example/f/" + name
				: new JSONObject(http("http://files.example/up?name=" + name, data)).getString("url");
		JSONObject msg = new JSONObject().put("id", "m-" + name).put("to", meHx).put("type", type)
				.put("time", System.currentTimeMillis()).put("url", url).put("length", length)
				.put("attrs", new JSONObject().put("text", ""));
		// Logs in to the relay as ann with the pwd from her row, then posts the message as her
		// client would.
		String token = StandInServer.chatLogin(annHx, ann.getString("pwd"));
		http("http://im.example/chat/send", new JSONObject().put("token", token).put("msg", msg).toString().getBytes("UTF-8"));
		return msg;
	}

	static String http(String url, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		// setDoOutput makes the request a POST.
		c.getOutputStream().write(body);
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// "\\A" matches only the start of input, so next() returns the whole body; an empty
			// body throws.
			return in.useDelimiter("\\A").next();
		}
	}

	/** A row that showed a voice clip or a text, reused for a sticker, neither plays the clip nor opens the menu. */
	@Test
	public void aReusedRowShowingAStickerKeepsNoOldTap() throws Exception {
		openChat(annHx);
		chat.findViewById(R.id.iv_emoticons_normal).performClick();
		chat.findViewById(R.id.expressionBtn2).performClick();
		find(chat.findViewById(R.id.ll_face_container), 24).performItemClick(null, 4, 0);
		sendText("hi");
		// The rows now hold the sticker (0), the text (1) and ann's clip (2).
		JSONObject voice = annSendsFile("VOICE", "v.wav", new byte[100], 3);
		// Registers a 3000 ms clip for that url so ShadowMediaPlayer could prepare it if playback
		// started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getString("url")), new ShadowMediaPlayer.MediaInfo(3000, 0));
		XListView list = (XListView) chat.findViewById(R.id.mainMsgListView);
		// Drops the intents started so far, so only a menu opened below would be found.
		shadowOf(chat).clearNextStartedActivities();
		for (int i : new int[] { 1, 2 }) {
			// Rebinds message 0, the sticker, into the recycled view of row 1 and then of row 2.
			View reused = chat.msgViewAdapter.getView(0, row(i), list).findViewById(R.id.msgViewTxtCtl);
			assertEquals(View.VISIBLE, reused.findViewById(R.id.msgViewStickerLeft).getVisibility());
			reused.performClick();
			reused.performLongClick();
		}
		// No clip was started and no menu activity was asked for.
		assertNull(main.playMsgId);
		assertNull(shadowOf(chat).getNextStartedActivityForResult());
	}

	@Test
	public void receivesWhetherTheChatIsOpenOrClosed() throws Exception {
		openChat(annHx);
		StandInServer.sendMessage(annHx, meHx, "TXT", "hi there");
		// A message that arrives while the chat is open shows on the right at once and is counted
		// as read.
		assertEquals("hi there", text(row(0), R.id.msgViewTxtTextViewRight));
		assertEquals(0, EMChatManager.getInstance().getConversation(annHx).getUnreadMsgCount());
		// Leaves through the back button as a user would; the controller then finishes the
		// lifecycle.
		chat.findViewById(R.id.msgBackView).performClick();
		chatCtl.pause().stop().destroy();
		StandInServer.sendMessage(bobHx, meHx, "TXT", "from Bob");
		// A message that arrives while the chat is closed moves its sender to the front of the
		// home list.
		waitFor(() -> bobHx.equals(UsrBtnAdapter.usrList.get(0).getHuanXinId()));
		StandInServer.sendMessage(annHx, meHx, "TXT", "still there?");
		waitFor(() -> annHx.equals(UsrBtnAdapter.usrList.get(0).getHuanXinId()));
		// Not read on screen, so ann's conversation has one unread message and her button shows
		// "1".
		assertEquals(1, EMChatManager.getInstance().getConversation(annHx).getUnreadMsgCount());
		waitFor(() -> "1".equals(text(UsrBtnAdapter.getUserBtn(annHx), R.id.usrBtnMsgCount)));
	}

	@Test
	public void theHelperAnswersByKeywordOrFirstDialogue() throws Exception {
		// Each reply is the row after the text it answers: row 1 answers row 0 and row 3 answers
		// row 2.
		openChat("guideaoao");
		sendText("你好");
		assertEquals("你好，我是恋爱君，有什么可以帮你的吗？", text(row(1), R.id.msgViewTxtTextViewRight));
		sendText("怎么匹配");
		// The second text gets a different answer from the first, as the test name puts it, by
		// keyword.
		assertTrue(text(row(3), R.id.msgViewTxtTextViewRight).startsWith("在\"一日情侣\"里发布你的卡片"));
	}

	void touch(View v, int action, float y) {
		// Down time and event time are 0 and x is fixed at 10; only the action and y vary.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	/** The latest clip (the recorder keeps its clips in the cache, named by start time). */
	File lastClip() {
		// The name "" sorts before any clip name, so the first .wav replaces it; with no clip the
		// empty File comes back.
		File last = new File("");
		for (File f : chat.getCacheDir().listFiles()) {
			// Names are start times, so the greatest name is the newest clip.
			last = f.getName().endsWith(".wav") && f.getName().compareTo(last.getName()) > 0 ? f : last;
		}
		return last;
	}

	@Test
	public void recordsSendsAndPlaysVoice() throws Exception {
		// Recording needs storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openChat(annHx);
		chat.findViewById(R.id.btn_set_mode_voice).performClick();
		View speak = chat.findViewById(R.id.btn_press_to_speak);
		touch(speak, MotionEvent.ACTION_DOWN, 5);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.recording_container).getVisibility());
		// Held for over a second so the clip is long enough to send.
		Thread.sleep(1100);
		touch(speak, MotionEvent.ACTION_UP, 5);
		waitFor(() -> sent().size() == 1);
		assertEquals("VOICE", sent().get(0).getString("type"));
		int length = sent().get(0).getInt("length");
		assertTrue(length > 0);
		// The row shows the length followed by two single quote marks.
		assertEquals(length + "''", text(row(0), R.id.msgViewVioceSizeLeft));

		touch(speak, MotionEvent.ACTION_DOWN, 5);
		// Moving above the button (y -40) switches the hint to release-to-cancel, and releasing
		// there sends nothing.
		touch(speak, MotionEvent.ACTION_MOVE, -40);
		assertEquals(chat.getString(R.string.release_to_cancel), text(chat.getWindow().getDecorView(), R.id.recording_hint));
		touch(speak, MotionEvent.ACTION_UP, -40);
		// The cancelled clip is remembered so the next wait can tell a new file from it.
		File sentClip = lastClip();
		touch(speak, MotionEvent.ACTION_DOWN, 5);
		// Waits for a new clip larger than a 44-byte WAV header, so recording has written data,
		// and then releases at once.
		waitFor(() -> !lastClip().equals(sentClip) && lastClip().length() > 44);
		touch(speak, MotionEvent.ACTION_UP, 5);
		waitFor(() -> chat.getString(R.string.The_recording_time_is_too_short).equals(ShadowToast.getTextOfLatestToast()));
		// The clip that was too short is not sent.
		assertEquals(1, sent().size());
		// Without an SD card the press is refused, and its release sends nothing (no clip again).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		touch(speak, MotionEvent.ACTION_DOWN, 5);
		assertEquals(chat.getString(R.string.Send_voice_need_sdcard_support), ShadowToast.getTextOfLatestToast());
		Thread.sleep(1100);
		touch(speak, MotionEvent.ACTION_UP, 5);
		// Releasing after the refused press only shows a toast.
		assertEquals(chat.getString(R.string.Recording_without_permission), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent().size());

		JSONObject voice = annSendsFile("VOICE", "v.wav", new byte[100], 3);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getString("url")), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View received = row(1);
		// 3 is the length ann's message carries.
		assertEquals("3''", text(received, R.id.msgViewVioceSizeRight));
		received.findViewById(R.id.msgViewTxtCtl).performClick();
		// Tapping the received clip starts playback, which main records in playMsgId.
		assertEquals(voice.getString("id"), main.playMsgId);
	}

	@Test
	public void invitesToTheWebGame() throws Exception {
		openChat(annHx);
		chat.findViewById(R.id.btn_more).performClick();
		chat.findViewById(R.id.btn_game).performClick();
		// The chat starts the game screen, and the test builds it from the recorded intent.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		WebView web = (WebView) game.findViewById(R.id.webView);
		// Opened from the input bar, the page loads in invite mode.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&inviteMode=Y"));
		// The WebViewClient catches a navigation that carries the invite command, and the chat
		// sends an invite whose text quotes the game named in that url.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.game-portal.example/g/1?room=/WGCMD/invite/,%E4%BA%94%E5%AD%90%E6%A3%8B");
		waitFor(() -> sent().size() == 1);
		JSONObject invite = sent().get(0);
		assertEquals("敢跟我挑战一局'五子棋'吗！(点击此消息，进入游戏)", invite.getString("text"));
		String gameUrl = invite.getJSONObject("attrs").getString("gameUrl");
		// The room starts with 1, then my userId, then a dash.
		assertTrue(gameUrl.startsWith("http://www.game-portal.example/g/1?room=1-" + me.getString("userId") + "-"));

		// Tapping the invite row reopens the game at its gameUrl.
		row(0).findViewById(R.id.msgViewTxtCtl).performClick();
		game = Robolectric.buildActivity(GameActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		web = (WebView) game.findViewById(R.id.webView);
		assertEquals(gameUrl, shadowOf(web).getLastLoadedUrl());
		// The login command is answered by running WGUI.Login with my id, name and avatar url.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gameUrl + "/WGCMD/login/");
		assertEquals("javascript:WGUI.Login('1','" + me.getString("userId") + "','Me','" + me.getString("txImage") + "','0')",
				shadowOf(web).getLastLoadedUrl());
		// A page of another site, reached through a link, gets nothing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/p");
		// Once the page has moved to another site the same command is ignored, so the last loaded
		// url stays that page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gameUrl + "/WGCMD/login/");
		assertEquals("http://other.example/p", shadowOf(web).getLastLoadedUrl());
		// The exitWeGame command finishes the game screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://game.example/WGCMD/exitWeGame");
		assertTrue(game.isFinishing());
		// Restored after the process was killed, with no screen of the app behind it: the game closes.
		Field iface = GameActivity.class.getDeclaredField("iface");
		iface.setAccessible(true);
		iface.set(null, null);
		// With the static iface cleared, a game screen built from an empty intent finishes itself.
		assertTrue(Robolectric.buildActivity(GameActivity.class, new Intent()).setup().get().isFinishing());
	}

	@Test
	public void pullingDownLoadsOlderMessages() throws Exception {
		for (int i = 1; i <= 26; i++) {
			StandInServer.sendMessage(annHx, meHx, "TXT", "m" + i);
		}
		// All 26 messages must be stored before the reload.
		waitFor(() -> EMChatManager.getInstance().getConversation(annHx).getMsgCount() == 26);
		// As at the next login: only the latest messages are loaded, the older ones are history.
		EMChatManager.getInstance().loadAllConversations();
		openChat(annHx);
		XListView list = (XListView) chat.findViewById(R.id.mainMsgListView);
		// The chat opens with the 20 latest messages.
		assertEquals(20, list.getCount());
		chat.findViewById(R.id.msgViewHeaderRefreashView).draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Five older messages a pull, down to the oldest (one); then there are no more.
		pull(list);
		assertEquals("加载完毕", ShadowToast.getTextOfLatestToast());
		assertEquals(25, list.getCount());
		assertEquals("m2", text(row(0), R.id.msgViewTxtTextViewRight));
		// Only one message remains, giving 26 with m1 at the top.
		pull(list);
		assertEquals(26, list.getCount());
		assertEquals("m1", text(row(0), R.id.msgViewTxtTextViewRight));
		// Nothing older remains, so this pull only shows a no-more toast.
		pull(list);
		assertEquals("没有更多消息记录", ShadowToast.getTextOfLatestToast());
	}

	/** Pulls the list down from its top; the header goes once the load is over. */
	void pull(XListView list) throws Exception {
		// A pull works only from the top of the list.
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		touch(list, MotionEvent.ACTION_DOWN, 5);
		// Drags down by more than half the screen width.
		touch(list, MotionEvent.ACTION_MOVE, 5 + GValue.getSW() / 2 + 10);
		touch(list, MotionEvent.ACTION_UP, 5 + GValue.getSW() / 2 + 10);
		// The progress bar is hidden again once the load is over.
		waitFor(() -> list.progressBar.getVisibility() == View.GONE);
	}

	/** A picture that fails to load is not saved, and the saving mask goes. */
	@Test
	public void savingAPictureThatFailsToLoadEndsTheMask() throws Exception {
		openChat(annHx);
		// The image url points to a file the store never received.
		annSendsFile("IMAGE", "lost.png", null, 0);
		longPressAndChoose(row(0).findViewById(R.id.msgViewImage));
		waitFor(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
		// The saving mask, which is the latest dialog, is gone.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// Nothing was inserted into MediaStore.
		assertTrue(shadowOf(chat.getContentResolver()).getInsertStatements().isEmpty());
	}

	/** Long press: the menu's one item; its result goes back to the chat as the system would. */
	void longPressAndChoose(View v) {
		v.performLongClick();
		// The long press starts MenuActivity for a result.
		ShadowActivity.IntentForResult menuIntent = shadowOf(chat).getNextStartedActivityForResult();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent.intent).setup().get();
		((ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(menu.isFinishing());
		// Hands the menu's result code and intent to the chat, as the system would on return.
		shadowOf(chat).receiveResult(menuIntent.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	@Test
	public void copiesATextAndSavesAPicture() throws Exception {
		openChat(annHx);
		sendText("copy me");
		longPressAndChoose(row(0).findViewById(R.id.msgViewTxtCtl));
		ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard now holds the row's text.
		assertEquals("copy me", cm.getText().toString());

		File png = File.createTempFile("pic", ".png");
		writePng(png);
		// ann sends a real PNG through the file store this time.
		annSendsFile("IMAGE", "pic.png", Files.readAllBytes(png.toPath()), 0);
		longPressAndChoose(row(1).findViewById(R.id.msgViewImage));
		waitFor(() -> "图片已保存到图库".equals(ShadowToast.getTextOfLatestToast()));
		// The picture is saved into the external images table of MediaStore.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(chat.getContentResolver()).getInsertStatements().get(0).getUri());
	}
}
