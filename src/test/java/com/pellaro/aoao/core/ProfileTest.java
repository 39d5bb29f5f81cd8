/*
 * Robolectric tests of the user-info screen, reached from the partner's info view in the couple
 * chat or from Me's own avatar in the main screen's side menu. Each test sets up server state
 * through TaskBaseTest.login and StandInServer, builds UserInfoActivity from the intent the
 * earlier screen started, and drives its rows and dialogs. Results are checked both on screen and
 * in server rows read back with profile() or StandInServer.proc, and waitFor polls until a change
 * has arrived. openInfo points the shared field on at this screen so text() and shown() read it.
 */
package com.pellaro.aoao.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaro.aoao.core.activity.UserInfoActivity;
import com.pellaro.aoao.core.activity.YrqlActivity;
import com.pellaro.aoao.core.element.ColoredRatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

/** Profiles: Ann's from the couple chat, and Me's own from the menu. */
public class ProfileTest extends TaskBaseTest {
	/**
	 * The profile screen under test, set by openInfo together with on.
	 */
	UserInfoActivity info;

	/**
	 * getNextStartedActivity removes the newest started intent from the queue, so this must run
	 * right after the click that opened the profile.
	 */
	void openInfo(Activity from) {
		on = info = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(from).getNextStartedActivity()).setup()
				.get();
	}

	/**
	 * Both users have finished two tasks; Me signs in, opens the chat and taps Ann's info view
	 * there.
	 */
	void openAnnsProfile() throws Exception {
		login(2);
		openChat();
		chat.findViewById(R.id.msgUsrInfoView).performClick();
		openInfo(chat);
	}

	/**
	 * No tasks are finished; Me signs in and taps her own avatar in the main screen's side menu.
	 */
	void openMyProfile() throws Exception {
		login(0);
		main.findViewById(R.id.slideTxView).performClick();
		openInfo(main);
	}

	/**
	 * Reads a user's row back through SJUPDATEUSRINFO, called with the userId alone and no fields
	 * to change.
	 */
	static JSONObject profile(String userId) {
		return StandInServer.proc("SJUPDATEUSRINFO", "userId", userId);
	}

	/** The button showing text among the children of a tag layout. */
	static Button tag(ViewGroup tags, String text) {
		// Matches the button text exactly; every child is cast to Button, so any other view type
		// among them throws ClassCastException.
		for (int i = 0; i < tags.getChildCount(); i++) {
			if (text.equals(((Button) tags.getChildAt(i)).getText().toString())) {
				return (Button) tags.getChildAt(i);
			}
		}
		// No match fails the test, with the missing text as the message.
		throw new AssertionError(text);
	}

	/** Types text into the latest dialog (a prompt) and presses its OK. */
	static void prompt(String text) {
		// Takes the newest dialog, so call this right after the click that opens the prompt and
		// before any other dialog appears.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.elPromptEditext)).setText(text);
		d.findViewById(R.id.confirm_btn).performClick();
	}

	@Test
	public void partnerProfileShowsWhatTheirStepUnlockedAndRemovesThem() throws Exception {
		openAnnsProfile();
		assertEquals("Ann", text(R.id.myInfoTitle));
		assertEquals("白羊座", text(R.id.myInfoCostellaion));
		// After two finished steps the constellation row is shown, while the profession and
		// footprint rows stay hidden, even though login set Ann's footprint.
		assertTrue(shown(R.id.myInfoConstellationTr) && !shown(R.id.myInfoProTr) && !shown(R.id.myInfoFootprintTr));
		assertTrue(!shown(R.id.myInfoYrqlTagTr) && !shown(R.id.myInfoMyYrqlCard));
		// The couple was just made, so the time left must read 23 hours and some minutes, or
		// exactly 24 hours; the actual text is the failure message.
		assertTrue(text(R.id.myInfoYrqlTimeLeft), text(R.id.myInfoYrqlTimeLeft).matches("剩余时间：(23时\\d\\d|24时00)分"));
		// No share of the avatar is unlocked yet, so the hint reads 0%.
		assertEquals("头像解锁：0%", text(R.id.myInfoYrqlTxBlur));

		// Removing the partner asks for confirmation; confirming closes the profile and the chat
		// behind it.
		info.findViewById(R.id.myInfoDeleteUsr).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> info.isFinishing());
		assertTrue(chat.isFinishing());
		assertEquals("已断开一日情侣联系", ShadowToast.getTextOfLatestToast());
		// The friend row is gone from the server, so the query returns null.
		assertNull(StandInServer.proc("DSZISJFRIENDS", "userId", meId));
		// The first message Me sent is a command to Ann's messaging id saying the friendship was
		// deleted.
		JSONObject cmd = StandInServer.sentBy(meHx).get(0);
		assertEquals(annHx + " friend_change_delete", cmd.getString("to") + " " + cmd.getString("action"));
	}

	@Test
	public void theRemovalDialogScoresThePartner() throws Exception {
		openAnnsProfile();
		info.findViewById(R.id.myInfoDeleteUsr).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ColoredRatingBar stars = (ColoredRatingBar) d.findViewById(R.id.winYrqlIfKeepRatingBar);
		// The star positions depend on the laid-out height, so the touch waits for layout.
		waitFor(() -> stars.getHeight() > 0);
		// A touch inside the left half of the fourth star gives three and a half stars.
		stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stars.getHeight() * 3.2f, 5, 0));
		tag((ViewGroup) d.findViewById(R.id.myInfoTags), "幽默").performClick();
		d.findViewById(R.id.confirm_btn).performClick();
		// The chosen tag is stored under Ann's id and read back through SJYRQLSCORETAGSDO with
		// GET.
		waitFor(() -> "幽默".equals(StandInServer.proc("SJYRQLSCORETAGSDO", "myId", annId, "action", "GET")
				.getString("tags")));
		// 3.5 stars are saved as a score of 7.0, twice the rating.
		assertEquals(7.0, profile(annId).getDouble("yrqlScore"), 0);
	}

	@Test
	public void ownProfileEditsAreSavedAndShownAgain() throws Exception {
		openMyProfile();
		assertEquals("我的资料", text(R.id.myInfoTitle));
		// On one's own profile the footprint row is shown and the remove button is not.
		assertTrue(shown(R.id.myInfoFootprintTr) && !shown(R.id.myInfoDeleteUsr));
		info.findViewById(R.id.myInfoNameTr).performClick();
		prompt("Mia");
		waitFor(() -> "Mia".equals(text(R.id.myInfoName)));
		assertEquals("Mia", profile(meId).getString("userName"));

		// Item 1 of the chooser starts a capture; a PNG is written to its EXTRA_OUTPUT file and
		// RESULT_OK lets the screen upload it, so the check waits for txImage to point at the
		// upload store.
		info.findViewById(R.id.myTx).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent capture = shadowOf(info).getNextStartedActivity();
		ChatTest.writePng(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitFor(() -> profile(meId).getString("txImage").startsWith("http://files.example/f/"));

		info.findViewById(R.id.myInfoTagTr).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup tags = (ViewGroup) d.findViewById(R.id.myInfoTags);
		// Two preset tags are picked, then a new one is made through the prompt and picked; a
		// fourth pick, 文艺, brings up the 标签太多啦 warning, so three tags at most are kept.
		tag(tags, "吃货").performClick();
		tag(tags, "宅").performClick();
		tag(tags, "创建我的标签").performClick();
		prompt("爱猫");
		tag(tags, "爱猫").performClick();
		tag(tags, "文艺").performClick();
		assertEquals("标签太多啦", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText());
		// Confirms on the tag dialog d itself, not on the warning, which is now the latest dialog.
		d.findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> ((ViewGroup) info.findViewById(R.id.myInfoTags)).getChildCount() == 3);
		// The tags are saved as one comma-joined string, in the order they were picked.
		assertEquals("吃货,宅,爱猫", profile(meId).getString("myTags"));

		// The card row starts YrqlActivity with a src extra other than main.
		info.findViewById(R.id.myInfoMyYrqlCard).performClick();
		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals(YrqlActivity.class.getName(), card.getComponent().getClassName());
		assertNotEquals("main", card.getStringExtra("src"));
	}

	@Test
	public void ownEvaluationsCanBeHiddenAndShownAgain() throws Exception {
		login(0);
		// Ann scores Me 8 with two tags before Me opens her profile, so both tags show there.
		StandInServer.proc("SJYRQLSCORE", "myId", annId, "tarId", meId, "score", "8", "tags", "幽默,温柔");
		main.findViewById(R.id.slideTxView).performClick();
		openInfo(main);
		ViewGroup tags = (ViewGroup) info.findViewById(R.id.myInfoYrqlTag);
		waitFor(() -> tags.getChildCount() == 2);
		// Tapping a tag greys it and drops it from the server's longArg for Me; tapping it again
		// brings it back, and the stored order is again 幽默,温柔.
		tag(tags, "温柔").performClick();
		waitFor(() -> tag(tags, "温柔").getCurrentTextColor() == Color.GRAY);
		assertEquals("幽默", StandInServer.proc("SJYRQLSCORETAGSDO", "myId", meId, "action", "GET").getString("longArg"));
		tag(tags, "温柔").performClick();
		waitFor(() -> "幽默,温柔".equals(StandInServer.proc("SJYRQLSCORETAGSDO", "myId", meId, "action", "GET")
				.getString("longArg")));
	}

	@Test
	public void aCityNeedsProvinceAndCityAndAnAgeANumber() throws Exception {
		openMyProfile();
		info.findViewById(R.id.myInfoCityTr).performClick();
		// A city given without the comma-separated province part is refused with a toast, and so
		// is an age written in words.
		prompt("北京");
		assertEquals("请按“省,市”填写城市", ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.myInfoAgeTr).performClick();
		prompt("二十");
		assertEquals("请填写正确的年龄", ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.myInfoCityTr).performClick();
		// A city in the province,city form is accepted and shown.
		prompt("广东,深圳");
		waitFor(() -> "广东,深圳".equals(text(R.id.myInfoCity)));
	}
}
