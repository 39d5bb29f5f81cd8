/*
 * Drives the entry screens through their UI: the introduction pager, login, phone and SMS sign-up,
 * the detail step, QQ sign-in and the feedback links. Each test builds EntryActivity or another
 * screen, finds views by id or by their shown text, sets field text directly and clicks. It then
 * checks the latest dialog or toast and the intents the activity starts. Accounts are created and
 * read back through StandInServer, and sent SMS codes through SMSSDK.lastCode. The helpers at the
 * end walk the view tree for text, read dialogs, and pump the main looper through await.
 */
package com.pellaro.aoaoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaro.aoao.core.activity.FAQActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.base.Core;
import com.umeng.fb.FeedbackActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import cn.smssdk.SMSSDK;
import standin.StandInServer;

public class EntryTest extends AppTestBase {

	@Test
	public void introduceShowsFivePagesWithDotsCursorFollowsAndStartLeadsToChoose() throws Exception {
		EntryActivity a = open();
		ViewPager pager = (ViewPager) a.findViewById(R.id.contentPager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, ((ViewGroup) a.findViewById(R.id.dot_contain)).getChildCount());
		ImageView cur = (ImageView) a.findViewById(R.id.cur_dot);
		// A positive width shows the cursor was laid out; with a width of 0 the position check
		// below would pass for any animation.
		assertTrue(cur.getWidth() > 0);
		for (int i = 0; i < 5; i++) {
			pager.setCurrentItem(i);
			// Each page view is found by its tag, which is that page's introduce resource id.
			ImageView page = (ImageView) pager.findViewWithTag(SplashActivity.introduceIds[i]);
			assertNotNull(((BitmapDrawable) page.getDrawable()).getBitmap());
		}
		// The loop leaves the pager on index 4, so the cursor must end 4 cursor widths from its
		// start, one width per page; for example, a width of 20 gives 80.
		assertEquals(4f * cur.getWidth(), endX(cur.getAnimation()), 0.01f);
		click(a, "开始");
		assertTrue(a.findViewById(R.id.actEntryChooseFrm).isShown());
		assertFalse(a.findViewById(R.id.actEntryIntroduceFrm).isShown());
	}

	@Test
	public void introduceScreenOffersOpenOnLastPageOnly() throws Exception {
		// The introduction screen is built on its own, outside the entry flow.
		IntroduceActivity in = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		ViewPager pager = (ViewPager) in.findViewById(R.id.contentPager);
		View open = in.findViewById(R.id.introduceOpen);
		pager.setCurrentItem(4);
		// Visibility changes after a page switch are awaited rather than read at once; the switch
		// back to page 3 shows that the button hides again.
		await(() -> open.getVisibility() == View.VISIBLE);
		pager.setCurrentItem(3);
		await(() -> open.getVisibility() == View.INVISIBLE);
		pager.setCurrentItem(4);
		await(() -> open.getVisibility() == View.VISIBLE);
		open.performClick();
		// Clicking the open button closes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(in).getResultCode());
		assertTrue(in.isFinishing());
	}

	@Test
	public void loginOfExistingAccountOpensMain() throws Exception {
		StandInServer.newUser("13910000001", "pw1", "Ann", 0);
		EntryActivity a = openLogin();
		type(a, R.id.loginPhone, "13910000001");
		type(a, R.id.loginPwd, "pw1");
		a.findViewById(R.id.loginBtnLogin).performClick();
		Intent main = awaitStarted(a);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("13910000001", main.getStringExtra("userPhone"));
		assertEquals("pw1", main.getStringExtra("password"));
		// An existing account comes in with "N", while a fresh sign-up comes in with "Y", as the
		// sign-up tests check.
		assertEquals("N", main.getStringExtra("askYrqlAutoMatch"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginRefusesEmptyPhoneEmptyPasswordAndWrongPassword() throws Exception {
		StandInServer.newUser("13910000002", "pw2", "Bob", 1);
		EntryActivity a = openLogin();
		View login = a.findViewById(R.id.loginBtnLogin);
		// The checks run in order: with both fields empty only the phone message shows, then the
		// password message, and only then does the server refuse.
		login.performClick();
		assertEquals("手机号不能为空", dialogText());
		type(a, R.id.loginPhone, "13910000002");
		login.performClick();
		assertEquals("密码不能为空", dialogText());
		type(a, R.id.loginPwd, "wrong");
		login.performClick();
		// The wrong password is reported by a toast after a server round trip, so it is awaited;
		// the two empty-field dialogs above appear at once.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("登陆失败:密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.actEntryLoginFrm).isShown());
		// Nothing was started, and the login frame is still showing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void signUpAfterAFailedLoginInTheSameScreenStillGetsTheSmsCode() throws Exception {
		EntryActivity a = openReg();
		// Back returns from the sign-up frame to the choose frame, where the login entry can be
		// clicked by its text.
		a.onKeyBack(null);
		click(a, "登录");
		type(a, R.id.loginPhone, "13910000005");
		type(a, R.id.loginPwd, "pw5");
		a.findViewById(R.id.loginBtnLogin).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		a.onKeyBack(null);
		click(a, "注册");
		type(a, R.id.regPhoneNum, "13910000005");
		click(a, "获取验证码");
		await(() -> "验证码短信已发出".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void phoneStepRefusesBadPhoneEmptyCodeAndWrongCode() throws Exception {
		EntryActivity a = openReg();
		// A five-digit number is refused at once with a toast, before any SMS request, so no wait
		// is needed here.
		type(a, R.id.regPhoneNum, "12345");
		click(a, "获取验证码");
		assertEquals("手机号格式有误", ShadowToast.getTextOfLatestToast());
		type(a, R.id.regPhoneNum, "13910000003");
		type(a, R.id.regPwd, "pw3");
		click(a, "获取验证码");
		await(() -> "验证码短信已发出".equals(ShadowToast.getTextOfLatestToast()));
		click(a, "下一步");
		assertEquals("验证码不能为空", dialogText());
		// A code that was never sent is checked asynchronously, so the error dialog is awaited.
		type(a, R.id.regYanZnum, "abcd");
		click(a, "下一步");
		await(() -> "验证码错误，请重新获取。".equals(dialogText()));
		assertTrue(a.findViewById(R.id.actEntryRegPhoneFrm).isShown());
	}

	@Test
	public void signUpWithSmsCodeAndDetailsCreatesAccountAndLogsIn() throws Exception {
		final String phone = "13910000004";
		EntryActivity a = openReg();
		type(a, R.id.regPhoneNum, phone);
		type(a, R.id.regPwd, "pw4");
		click(a, "获取验证码");
		// The test reads the code sent for country code 86 and this phone once it exists, and
		// types it as a user would.
		await(() -> SMSSDK.lastCode("86", phone) != null);
		type(a, R.id.regYanZnum, SMSSDK.lastCode("86", phone));
		click(a, "下一步");
		await(() -> a.findViewById(R.id.actEntryRegDetailFrm).isShown());
		// The detail step names the first missing item on each click: sex, then nickname, then
		// avatar.
		click(a, "下一步");
		assertEquals("请选择男生或女生", dialogText());
		a.findViewById(R.id.regSexBtn0).performClick();
		click(a, "下一步");
		assertEquals("请输入你的昵称", dialogText());
		type(a, R.id.regNick, "Cat");
		click(a, "下一步");
		assertEquals("请选择头像图片", dialogText());
		pickAvatar(a);
		click(a, "下一步");
		// This test takes the cancel button of the dialog after the final step, and the QQ test
		// takes confirm; main is started in both cases.
		dialogButton(R.id.cancel_btn);
		Intent main = awaitStarted(a);
		assertEquals(phone, main.getStringExtra("userPhone"));
		assertEquals("Y", main.getStringExtra("askYrqlAutoMatch"));
		// Reads the new account back from the server by its phone and password.
		JSONObject me = StandInServer.proc("SJUSRLOGINV2", "phone", phone, "pwd", "pw4");
		assertEquals("Cat", me.getString("userName"));
		assertEquals(0, me.getInt("userSex"));
		// The picked avatar was uploaded, so the stored image is a URL on the file host.
		assertTrue(me.getString("txImage").startsWith("http://files.example/f/"));
	}

	@Test
	public void qqSignInOfUnknownUserFillsDetailStepThenSignsUpAndInAndLaterSignsStraightIn() throws Exception {
		EntryActivity a = open();
		click(a, "开始");
		click(a, "QQ登录");
		await(() -> a.findViewById(R.id.actEntryRegDetailFrm).isShown());
		assertEquals("请填写注册信息", ShadowToast.getTextOfLatestToast());
		String nick = ((TextView) a.findViewById(R.id.regNick)).getText().toString();
		String qqId = ((TextView) a.findViewById(R.id.regPhoneNum)).getText().toString();
		// A QQ sign-in prefills the nickname with a "QQ" prefix and puts a "TQQ" identifier in the
		// phone field.
		assertTrue(nick.startsWith("QQ") && qqId.startsWith("TQQ"));
		// The != makes this hold only when exactly one of the two sex buttons shows its "on"
		// background.
		assertTrue(sexOn(a, R.id.regSexBtn0, R.drawable.btn_reg_sex_left_on) != sexOn(a, R.id.regSexBtn1, R.drawable.btn_reg_sex_right_on));
		pickAvatar(a);
		click(a, "下一步");
		dialogButton(R.id.confirm_btn);
		Intent main = awaitStarted(a);
		assertEquals(qqId, main.getStringExtra("userPhone"));
		assertEquals("Y", main.getStringExtra("askYrqlAutoMatch"));
		// A QQ account is logged in with its identifier as both phone and password.
		JSONObject me = StandInServer.proc("SJUSRLOGINV2", "phone", qqId, "pwd", qqId);
		assertEquals(nick, me.getString("userName"));
		assertEquals(1, me.getInt("userSex"));

		// The same QQ user again, after a logout: straight in, with no registration step.
		MainActivity home = openHome(main);
		// Home saves the login only once it is on the chat, so logging out before then would leave
		// no saved QQ user to test.
		waitFor(() -> Core.hasLogin());
		home.Logout();
		// Logout starts the entry screen, which is built from that exact intent.
		EntryActivity again = Robolectric.buildActivity(EntryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		click(again, "开始");
		click(again, "QQ登录");
		main = awaitStarted(again);
		assertEquals(qqId, main.getStringExtra("userPhone"));
		// The second QQ sign-in finds the account and skips the detail frame, so it comes in with
		// "N".
		assertEquals("N", main.getStringExtra("askYrqlAutoMatch"));
		assertFalse(again.findViewById(R.id.actEntryRegDetailFrm).isShown());
	}

	@Test
	public void loginHelpAndFaqFeedbackOpenFeedbackScreen() throws Exception {
		EntryActivity a = openLogin();
		click(a, "登录遇到问题？");
		assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
		faq.findViewById(R.id.myInfoFeedBack).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------- shared steps ----------------

	static EntryActivity open() {
		return Robolectric.buildActivity(EntryActivity.class).setup().get();
	}

	static EntryActivity openLogin() {
		EntryActivity a = open();
		click(a, "开始");
		click(a, "登录");
		return a;
	}

	static EntryActivity openReg() {
		EntryActivity a = open();
		click(a, "开始");
		click(a, "注册");
		return a;
	}

	/** Clicks the first view (in layout order) that shows this text. */
	static void click(Activity a, String text) {
		View v = byText(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
	}

	private static View byText(View v, String text) {
		// contentEquals compares against any CharSequence, so styled text from getText still
		// matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		// The search is depth-first in child order, and the instanceof check stops it at leaf
		// views, so the first match in layout order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The message of the app's latest dialog. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog or the dialog has no message view, so asserts fail
		// on a wrong value instead of throwing.
		TextView msg = d == null ? null : (TextView) d.findViewById(R.id.message);
		return msg == null ? null : msg.getText().toString();
	}

	static void dialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Runs the main looper, letting time pass, until the condition holds. */
	static void await(final Callable<Boolean> c) throws Exception {
		waitFor(() -> {
			// Each turn advances the looper by 100 ms here plus 20 ms in waitFor, so posted delays
			// run faster than the wall clock, while waitFor's 10-second real limit still holds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return c.call();
		});
	}

	static Intent awaitStarted(final Activity a) throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so it is kept in the array and not
		// read twice.
		await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The avatar: notice, "from the album", and the gallery answers a small PNG. */
	static void pickAvatar(EntryActivity a) throws Exception {
		// The avatar frame opens a notice; confirming it shows a list whose first item leads to
		// the picker.
		a.findViewById(R.id.regTxFrm).performClick();
		dialogButton(R.id.confirm_btn);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// startActivityForResult is recorded both as a result request and as a started activity;
		// the assertEquals takes the plain entry off the list, so a later awaitStarted sees the
		// main screen and not this pick.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(pick, shadowOf(a).getNextStartedActivity());
		File png = File.createTempFile("avatar", ".png");
		png.deleteOnExit();
		// A 40 by 40 red image; a width of 40 on the avatar view proves the picked file is the one
		// shown.
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.regTx)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
	}

	private static boolean sexOn(Activity a, int btn, int onRes) {
		return shadowOf(a.findViewById(btn).getBackground()).getCreatedFromResId() == onRes;
	}

	/** Where the cursor animation leaves the dot. */
	private static float endX(Animation anim) {
		// The sizes only satisfy initialize; the animation's end translation does not depend on
		// them here.
		anim.initialize(1, 1, 1, 1);
		Transformation t = new Transformation();
		// The call at time 0 sets the start time, and the call at 2^40 ms, far past any duration,
		// gives the final transformation.
		anim.getTransformation(0, t);
		anim.getTransformation(1L << 40, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// The X translation of the final matrix is the cursor's resting offset.
		return m[Matrix.MTRANS_X];
	}
}
