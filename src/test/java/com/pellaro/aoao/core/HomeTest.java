/*
 * Covers the home screen and the screens it leads to, under Robolectric against StandInServer. The
 * areas tested are sign-in through the entry screen, the partner grid's order, badges and clicks,
 * the best-lover panel, the slide menu, settings with update and logout, the FAQ, and sounds and
 * vibration. The setup only creates three accounts. Each test adds friendships, couples or saved
 * preferences first and then calls home, which signs in and waits until both the chat connection
 * and the app login are up. Started activities are read from shadows one by one, in the order they
 * were started.
 */
package com.pellaro.aoao.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.FAQActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.activity.SetupActivity;
import com.pellaro.aoao.core.activity.UserInfoActivity;
import com.pellaro.aoao.core.activity.WebActivity;
import com.pellaro.aoao.core.activity.YrqlActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.contrler.HxMsgHandler;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.utils.UpdateManager;
import com.pellaro.aoaoa.AppTestBase;
import com.pellaro.aoaoa.EntryActivity;
import com.pellaro.aoaoa.IntroduceActivity;
import com.umeng.fb.FeedbackActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The home screen of a signed-in user ("Me"). */
public class HomeTest extends AppTestBase {
	/**
	 * Records returned by newUser; id and hx read their userId and huanXinId.
	 */
	JSONObject me, ann, bob;
	MainActivity main;

	@Before
	public void accounts() throws Exception {
		// Reset before creating accounts so the fixed phone numbers are free again.
		StandInServer.reset();
		me = StandInServer.newUser("13900000001", "pw", "Me", 0);
		ann = StandInServer.newUser("13900000002", "pw", "Ann", 1);
		bob = StandInServer.newUser("13900000003", "pw", "Bob", 1);
	}

	/** Signs in as the entry screen does, opens home with the intent it starts and waits for the chat login. */
	static MainActivity home(String askYrqlAutoMatch) throws Exception {
		// askYrqlAutoMatch goes straight to enterMainAct together with the phone and password of
		// the Me account made in the setup.
		final EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		entry.enterMainAct("13900000001", "pw", askYrqlAutoMatch);
		// A lambda cannot assign a local, so the started intent is caught in a one-element array.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(entry).getNextStartedActivity()) != null);
		MainActivity main = openHome(next[0]);
		// Waiting for both the chat connection and Core's login flag lets tests read saved
		// attributes right away.
		waitFor(() -> EMChatManager.getInstance().isConnected() && Core.hasLogin());
		return main;
	}

	static String id(JSONObject u) throws Exception {
		return u.getString("userId");
	}

	static String hx(JSONObject u) throws Exception {
		return u.getString("huanXinId");
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Acts on the newest dialog only; a missing id throws NullPointerException.
	 */
	static void clickDialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	static Intent started(Class<?> cls) {
		// Reads from the application's shadow so starts made by any activity are seen. Each call
		// consumes one intent, so calls must follow the order of the clicks.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	void friends(JSONObject u) throws Exception {
		// Writes only the row with Me as userId1, using tag "1".
		StandInServer.proc("SJUPDATERELATIONSHIP", "userId1", id(me), "userId2", id(u), "relationshipTag", "1");
	}

	@Test
	public void chatLoginShowsTipSavesLoginAndAnswersAutoMatch() throws Exception {
		// "Y" asks for an automatic match on sign-in. The offered partner may be Ann or Bob, so
		// both are accepted.
		main = home("Y");
		assertEquals(View.GONE, main.findViewById(R.id.login_loading).getVisibility());
		assertEquals("成功登陆", text(main.findViewById(R.id.mainTipsText)));
		assertEquals("Y", main.getAttr("sysLoginFlag"));
		assertEquals("13900000001", main.getAttr("userPhone"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog win = ShadowDialog.getLatestDialog();
		String offered = text(win.findViewById(R.id.winYrqlIfKeepName));
		assertTrue(offered.equals("Ann") || offered.equals("Bob"));
		clickDialogButton(R.id.confirm_btn);
		waitFor(() -> !win.isShowing());
		// The match comes back (yrql_match) and the partner joins the grid as a couple.
		JSONObject partner = offered.equals("Ann") ? ann : bob;
		waitFor(() -> UsrBtnAdapter.getUser(id(partner)) != null && UsrBtnAdapter.getUser(id(partner)).isYrql());
		// Once matched, the partner sits first in usrList.
		assertEquals(id(partner), UsrBtnAdapter.usrList.get(0).getUserId());
	}

	@Test
	public void partnerGridOrderUnreadCountsAndClicks() throws Exception {
		friends(ann);
		StandInServer.makeCouple(id(me), id(bob));
		JSONObject carl = StandInServer.newUser("13900000004", "pw", "Carl", 1);
		// setMatchTime takes epoch seconds, hence the division. 25 * 3600 places Carl's match 25
		// hours back.
		StandInServer.setMatchTime(StandInServer.makeCouple(id(me), id(carl)), System.currentTimeMillis() / 1000 - 25 * 3600);
		// The saved order lists chat ids, each followed by a comma, with Bob before Ann, and the
		// grid must follow it.
		RuntimeEnvironment.getApplication().getSharedPreferences("AOAO", Context.MODE_PRIVATE).edit()
				.putString("AoAoUserListOrder", hx(bob) + "," + hx(ann) + ",").commit();
		main = home("N");
		waitFor(() -> UsrBtnAdapter.getUser(id(bob)) != null); // the grid is shared: an earlier home's is there first
		// Bob and Ann come in saved order, followed by the fixed entries; Carl is absent.
		assertEquals("[Bob, Ann, 恋爱君, 一日情侣, 小游戏, 示例应用]", names());
		StandInServer.sendMessage(hx(ann), hx(me), "TXT", "hi");
		// A new message from Ann moves her to the front and shows a badge of 1, while Bob's badge
		// stays GONE.
		waitFor(() -> "Ann".equals(UsrBtnAdapter.usrList.get(0).getUserName()));
		waitFor(() -> UsrBtnAdapter.getUserBtn(hx(ann)).findViewById(R.id.usrBtnMsgCount).getVisibility() == View.VISIBLE);
		assertEquals("1", text(UsrBtnAdapter.getUserBtn(hx(ann)).findViewById(R.id.usrBtnMsgCount)));
		assertEquals(View.GONE, UsrBtnAdapter.getUserBtn(hx(bob)).findViewById(R.id.usrBtnMsgCount).getVisibility());

		// Each click starts a different screen, and started() takes them in the same order.
		UsrBtnAdapter.getUserBtn(hx(ann)).performClick();
		started(ChatActivity.class);
		assertEquals(hx(ann), G.getCurChatHxId());
		UsrBtnAdapter.getUserBtn("btnYrql").performClick();
		started(YrqlActivity.class);
		UsrBtnAdapter.getUserBtn("app1").performClick();
		assertEquals("http://www.app.example/h5base/apps/game/index.html", started(WebActivity.class).getStringExtra("url"));
		UsrBtnAdapter.getUserBtn("app0").performClick();
		Intent web = started(WebActivity.class);
		// app0 opens URL_PELLARO_HOME with @USERID replaced by Me's userId, and the WebView must
		// load exactly that URL.
		assertEquals(JsonUser.URL_PELLARO_HOME.replace("@USERID", id(me)), web.getStringExtra("url"));
		WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		assertEquals(web.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webViewMain)).getLastLoadedUrl());
		page.findViewById(R.id.actWebBack).performClick();
		assertTrue(page.isFinishing());
		homeCtl.pause().resume();
		// The expired couple was left out of the grid; home asks what to do about it (timeout + 5 s).
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.winYrqlIfKeepTxt) != null);
		assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.winYrqlIfKeepTxt)).startsWith("你与\"Carl\"的一日情侣已经结束"));
	}

	/**
	 * Grid names in usrList order, formatted by List.toString, e.g. "[Bob, Ann, ...]".
	 */
	String names() {
		List<String> names = new ArrayList<String>();
		for (JsonUser u : UsrBtnAdapter.usrList) {
			names.add(u.getUserName());
		}
		return names.toString();
	}

	@Test
	public void bestLoverIsTheCoupleWithMostMessages() throws Exception {
		StandInServer.makeCouple(id(me), id(ann));
		StandInServer.makeCouple(id(me), id(bob));
		// Bob sends three messages and Ann one, so Bob's couple has the most.
		for (int i = 0; i < 3; i++) {
			StandInServer.sendMessage(hx(bob), hx(me), "TXT", "m" + i);
		}
		StandInServer.sendMessage(hx(ann), hx(me), "TXT", "m");
		main = home("N");
		waitFor(() -> EMChatManager.getInstance().getConversation(hx(bob)).getMsgCount() == 3
				&& UsrBtnAdapter.getUser(id(bob)) != null && UsrBtnAdapter.getUser(id(ann)) != null);
		// Home's own timer (every 10 s) finds the best lover.
		waitFor(25000, () -> "Bob".equals(text(main.findViewById(R.id.bestYrqlName))));
		// The pattern accepts 23时50分 through 23时59分 and 24时00分, since Bob's match was only just
		// made.
		assertTrue(text(main.findViewById(R.id.bestYrqlTimeLeft)).matches("(23时5\\d|24时00)分"));
		assertEquals("3%", text(main.findViewById(R.id.bestYrqlTxBlur)));
		// Two seconds of looper time let delayed posts run before the panel's visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, main.mainBestYrqlFrm.getVisibility());
		// With a best lover shown, the picture opens that couple's chat.
		main.mainPicViewer.performClick();
		started(ChatActivity.class);
		assertEquals(hx(bob), G.getCurChatHxId());
	}

	@Test
	public void withoutACoupleHomeShowsNoMatchAndThePictureOpensTheCards() throws Exception {
		friends(ann);
		main = home("N");
		waitFor(() -> UsrBtnAdapter.getUser(id(ann)) != null);
		// Calls refreshBestLover directly instead of waiting for home's timer.
		main.refreshBestLover();
		assertEquals(R.drawable.no_match_status, shadowOf(main.mainPicViewer.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, main.mainBestYrqlFrm.getVisibility());
		// Without a couple, the picture opens YrqlActivity instead of a chat.
		main.mainPicViewer.performClick();
		started(YrqlActivity.class);
	}

	/**
	 * Dispatches a down and then an up at (1, 1), both at time 0, for the menu buttons that this
	 * test presses by touch.
	 */
	static void touchUp(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void slideMenuOpensClosesAndLeadsToProfileIntroductionFaqAndSettings() throws Exception {
		// The introduce button starts whatever class G.introduceCls holds, as the for-result
		// intent checked below shows.
		G.introduceCls = IntroduceActivity.class;
		main = home("N");
		// The menu button toggles the slide menu, and a picture click while the menu is open
		// closes it.
		assertTrue(main.slideMenu.isMainScreenShowing());
		main.findViewById(R.id.homeMenuBtn).performClick();
		assertFalse(main.slideMenu.isMainScreenShowing());
		assertEquals("Me", text(main.findViewById(R.id.slideMyName)));
		main.mainPicViewer.performClick();
		assertTrue(main.slideMenu.isMainScreenShowing());
		main.findViewById(R.id.homeMenuBtn).performClick();
		main.findViewById(R.id.homeMenuBtn).performClick();
		assertTrue(main.slideMenu.isMainScreenShowing());

		main.findViewById(R.id.slideTxView).performClick();
		started(UserInfoActivity.class);
		touchUp(main.findViewById(R.id.slideCmmBtn));
		started(FAQActivity.class);
		touchUp(main.findViewById(R.id.slideSetupBtn));
		started(SetupActivity.class);
		touchUp(main.findViewById(R.id.slideShareBtn));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		main.findViewById(R.id.homeMenuBtn).performClick();
		// The introduce button closes the menu and starts the page for a result. The back key then
		// finishes that page with a result naming MainActivity.
		touchUp(main.findViewById(R.id.slideIntroduceBtn));
		assertTrue(main.slideMenu.isMainScreenShowing());
		Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(IntroduceActivity.class.getName(), intro.getComponent().getClassName());
		IntroduceActivity page = Robolectric.buildActivity(IntroduceActivity.class, intro).setup().get();
		page.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(page.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(page).getResultIntent().getComponent().getClassName());
	}

	@Test
	public void settingsSwitchAndAreKeptUpdateDownloadsAndLogoutReturnsToEntry() throws Exception {
		main = home("N");
		// Server version 1.0 equals the installed version shown later, so the update button
		// reports that no update is needed.
		checkVersion("1.0");
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// Labels are in voice, voice-button, vibrate order. Each click flips one label, and the
		// static flags on MainActivity follow.
		assertEquals("[已开启, 已关闭, 已开启]", toggles(setup));
		setup.findViewById(R.id.setupVoice).performClick();
		setup.findViewById(R.id.setupVoiceBtn).performClick();
		setup.findViewById(R.id.setupVibrate).performClick();
		assertEquals("[已关闭, 已开启, 已关闭]", toggles(setup));
		assertFalse(MainActivity.isVoiceSetupOn || MainActivity.isVibrateSetupOn || !MainActivity.isVoiceBtnSetupOn);
		setup.findViewById(R.id.setupUpdateBtn).performClick();
		assertEquals("已是最新版本，不用更新", ShadowToast.getTextOfLatestToast());

		checkVersion("2.0");
		// A new SetupActivity still shows the switched labels, so they were stored. It also offers
		// 2.0 over the installed 1.0.
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals("[已关闭, 已开启, 已关闭]", toggles(setup));
		assertEquals("1.0", text(setup.findViewById(R.id.setupMyVersion)));
		assertEquals("2.0", text(setup.findViewById(R.id.setupUpdateBtn)));
		// Confirming starts a download shown with a progress bar, then an install intent of the
		// APK type for the downloaded file.
		setup.findViewById(R.id.setupUpdateBtn).performClick();
		clickDialogButton(R.id.confirm_btn);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.downloadProgressBar) != null);
		final Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("stand-in apk", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath())));

		// Logout clears userPhone, returns to EntryActivity with clearFlag Y, and finishes both
		// home and settings.
		setup.findViewById(R.id.setupLogoutBtn).performClick();
		clickDialogButton(R.id.confirm_btn);
		assertEquals("Y", started(EntryActivity.class).getStringExtra("clearFlag"));
		assertEquals("", main.getAttr("userPhone"));
		assertTrue(main.isFinishing() && setup.isFinishing());
	}

	/** The version check the splash screen makes, which keeps the server's answer. */
	static void checkVersion(String serverVersion) throws Exception {
		StandInServer.setVersion(serverVersion);
		// checkUpdate is given null. The wait ends once Core holds the server's version under
		// sysServerVersionName2.
		new UpdateManager(RuntimeEnvironment.getApplication()).checkUpdate(null);
		waitFor(() -> serverVersion.equals(Core.getAttr2("sysServerVersionName2")));
	}

	static String toggles(SetupActivity setup) {
		return Arrays.asList(text(setup.findViewById(R.id.setupVoice)), text(setup.findViewById(R.id.setupVoiceBtn)),
				text(setup.findViewById(R.id.setupVibrate))).toString();
	}

	@Test
	public void faqAnswersEachQuestionAndItsLastRowOpensFeedback() throws Exception {
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
		ListView list = (ListView) faq.findViewById(R.id.faqListView);
		// The list has 17 rows. Row 3 opens its answer dialog, row 16 opens none, and the feedback
		// view inside row 16 starts FeedbackActivity.
		assertEquals(17, list.getAdapter().getCount());
		list.performItemClick(null, 3, 0);
		Dialog answer = ShadowDialog.getLatestDialog();
		assertEquals("怎么知道有人喜欢我了？", text(answer.findViewById(R.id.faqTextTitle)));
		assertTrue(text(answer.findViewById(R.id.faqTextCnt)).startsWith("如果有人喜欢你"));
		list.performItemClick(null, 16, 0);
		assertEquals(answer, ShadowDialog.getLatestDialog());
		// getView builds a fresh row 16 to reach its feedback view.
		list.getAdapter().getView(16, null, list).findViewById(R.id.myInfoFeedBack2).performClick();
		started(FeedbackActivity.class);
		faq.findViewById(R.id.faqBackView).performClick();
		assertTrue(faq.isFinishing());
	}

	@Test
	public void soundsAndVibrationFollowTheSettings() throws Exception {
		friends(ann);
		// Button sounds are switched on in preferences before home is opened.
		RuntimeEnvironment.getApplication().getSharedPreferences("AOAO", Context.MODE_PRIVATE).edit()
				.putString("sysSetupVoiceBtn", "Y").commit();
		main = home("N");
		waitFor(() -> UsrBtnAdapter.getUser(id(ann)) != null);
		// soundPool is static on MainActivity, so one shadow sees every sound played.
		final ShadowSoundPool sounds = shadowOf(MainActivity.soundPool);
		main.findViewById(R.id.homeMenuBtn).performClick();
		main.mainPicViewer.performClick();
		assertTrue(sounds.wasResourcePlayed(R.raw.btn));
		// A button click plays btn, a sent message plays completed, and a received one plays rcv
		// along with a 500 ms vibration.
		HxMsgHandler.sendTextMessage(UsrBtnAdapter.getUser(id(ann)), "hi", null);
		waitFor(() -> sounds.wasResourcePlayed(R.raw.completed));
		StandInServer.sendMessage(hx(ann), hx(me), "TXT", "one");
		waitFor(() -> sounds.wasResourcePlayed(R.raw.rcv));
		assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.setupVoice).performClick();
		setup.findViewById(R.id.setupVibrate).performClick();
		// Played sounds and vibrator state are cleared, so only what follows the switches counts.
		sounds.clearPlayed();
		ShadowVibrator.reset();
		StandInServer.sendMessage(hx(ann), hx(me), "TXT", "two");
		// Three messages (hi, one, two) prove "two" was received before the test checks that no
		// sound or vibration followed it.
		waitFor(() -> EMChatManager.getInstance().getConversation(hx(ann)).getMsgCount() == 3);
		assertFalse(sounds.wasResourcePlayed(R.raw.rcv));
		assertFalse(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}
}
