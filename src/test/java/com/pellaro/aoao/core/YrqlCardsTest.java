/*
 * Robolectric tests of the card screen YrqlActivity, opened from the home grid, and of the
 * end-of-couple dialogs on the home screen. Every test starts from an empty StandInServer, creates
 * users and cards directly on it, then signs in with home() and opens the screen with openCards().
 * card() uploads a real one-colour PNG over HTTP, so the screen's image loader fetches it and
 * picture() can tell cards apart by the colour of one pixel; native graphics mode gives bitmaps
 * real pixels for this. Checks combine what the screen shows, such as name, tag line, rating,
 * picture, toasts and dialogs, with server reads such as firstCardFor().
 */
package com.pellaro.aoao.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.activity.YrqlActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.element.ColoredRatingBar;
import com.pellaro.aoao.core.element.InputFrameView;
import com.pellaro.aoao.core.element.UserBtn;
import com.pellaro.aoao.core.utils.SystemUtils;
import com.pellaro.aoaoa.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

/** The one-day-lover cards (YrqlActivity) opened from the home grid, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YrqlCardsTest extends AppTestBase {
	/**
	 * Counts the users made in this JVM and is never reset, so each user gets its own phone number
	 * and an age of 20 plus phones modulo 9: the third user is 23, the tenth is 21.
	 */
	static int phones;
	/**
	 * main and yrql are the screens that home() and openCards() start.
	 */
	MainActivity main;
	YrqlActivity yrql;

	@Before
	public void fresh() {
		// Clears the server and the static like flag, which would otherwise carry over from an
		// earlier test.
		StandInServer.reset();
		UserBtn.hasYrqlLikeMe = false;
	}

	static JSONObject user(String name, int sex) throws Exception {
		String phone = "1380000" + (++phones);
		// The age is kept in u for later checks and also saved on the server with a city and one
		// tag, which gives each card the tag line city, age, tag.
		JSONObject u = StandInServer.newUser(phone, "pw", name, sex).put("phone", phone).put("age", 20 + phones % 9);
		StandInServer.proc("SJUPDATEUSRINFO", "userId", id(u), "city", "广东,深圳", "age", u.getString("age"),
				"myTags", "幽默");
		return u;
	}

	static String id(JSONObject u) throws Exception {
		return u.getString("userId");
	}

	/** Publishes a card whose picture is one colour; answers {msgId, url}. */
	static JSONObject card(JSONObject u, String text, int color) throws Exception {
		// An 8×8 bitmap of a single colour, so any pixel identifies the card.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// setDoOutput makes the request a POST that carries the PNG; the reply is JSON with the
		// stored file's url.
		HttpURLConnection c = (HttpURLConnection) new URL("http://files.example/up?name=c.png").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ByteArrayOutputStream rsp = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		// Reads the reply one byte at a time until read returns -1.
		for (int n; (n = in.read()) >= 0;) {
			rsp.write(n);
		}
		String url = new JSONObject(rsp.toString("UTF-8")).getString("url");
		// Publishes the card with that url and adds the url to the returned row, which carries
		// msgId.
		return StandInServer.proc("SJYRQLPUBLISHV2", "myId", id(u), "url", url, "text", text).put("url", url);
	}

	/** Logs in as the entry screen leaves it (login row saved, home started), until the chat is on. */
	void home(JSONObject me) throws Exception {
		// Saves the login row under sysMyLoginInfo in the AOAO preferences before MainActivity
		// starts with the phone and password extras.
		JSONObject row = StandInServer.proc("SJUSRLOGINV2", "phone", me.getString("phone"), "pwd", "pw");
		RuntimeEnvironment.getApplication().getSharedPreferences("AOAO", 0).edit()
				.putString("sysMyLoginInfo", row.toString()).commit();
		main = openHome(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("userPhone", me.getString("phone")).putExtra("password", "pw"));
		// Waits until the app reports a login and the grid holds the btnYrql button.
		waitFor(() -> Core.hasLogin() && UsrBtnAdapter.getUserBtn("btnYrql") != null);
	}

	/** Taps the one-day-lover button of the home grid and shows the screen it starts. */
	void openCards() throws Exception {
		UsrBtnAdapter.getUserBtn("btnYrql").performClick();
		// Builds the screen from the intent the grid button started.
		yrql = Robolectric.buildActivity(YrqlActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	String text(int id) {
		return ((TextView) yrql.findViewById(id)).getText().toString();
	}

	String name() {
		return text(R.id.yrqlUsrNameTextView);
	}

	void click(int id) {
		yrql.findViewById(id).performClick();
	}

	InputFrameView frame() {
		return (InputFrameView) yrql.findViewById(R.id.yrqlInputFrame);
	}

	/** The colour of the picture the card frame shows. */
	int picture() {
		// The card frame's current view holds the picture as its first child, and the pixel at 0,0
		// is the card colour.
		ImageView iv = (ImageView) ((ViewGroup) frame().getCurrView()).getChildAt(0);
		return ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0);
	}

	static String firstCardFor(JSONObject u) throws Exception {
		// Gives the first row the server's card list returns for u, as type:name, or null when it
		// returns none.
		JSONObject row = StandInServer.proc("SJYRQLMSGSV2", "myUsrId", id(u));
		return row == null ? null : row.getString("msgType") + ":" + row.getString("userName");
	}

	@Test
	public void browseShowsEachCardThenTheSetYourCardHint() throws Exception {
		JSONObject me = user("我", 0);
		String[] names = { "小B", "小C", "小D" };
		int[] colours = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
		JSONObject[] others = new JSONObject[3];
		String[] urls = new String[3];
		for (int i = 0; i < 3; i++) {
			others[i] = user(names[i], 1);
			urls[i] = card(others[i], "hi " + names[i], colours[i]).getString("url");
			// Me scores the three others 3, 5 and 7; a card shows half its score as stars, so 1.5,
			// 2.5 and 3.5.
			StandInServer.proc("SJYRQLSCORE", "myId", id(me), "tarId", id(others[i]), "score", "" + (3 + 2 * i));
		}
		home(me);
		openCards();
		Set<String> seen = new HashSet<String>();
		for (int n = 0; n < 3; n++) {
			waitFor(() -> name().length() > 0);
			// Cards may come in any order, so the index is found from the shown name, and seen.add
			// fails the test if a card comes back.
			final int i = java.util.Arrays.asList(names).indexOf(name());
			assertTrue(seen.add(names[i]));
			waitFor(() -> picture() == colours[i]);
			assertEquals("hi " + names[i], frame().getInputText());
			// Only the city after the comma is shown, then the age and the tag.
			assertEquals("深圳," + others[i].getInt("age") + ",幽默", text(R.id.yrqlTagsTextView));
			assertEquals((3 + 2 * i) / 2f, ((ColoredRatingBar) yrql.findViewById(R.id.yrqlRatingBar)).getRating(), 0);
			// As a person looks at the card a moment: the pictures fetched ahead are in by then.
			waitFor(() -> java.util.Arrays.stream(urls).allMatch(u -> !MemoryCacheUtils
					.findCachedBitmapsForImageUri(u, ImageLoader.getInstance().getMemoryCache()).isEmpty()));
			// Passing moves on; after the third pass the list is used up.
			click(R.id.yrqlBtnPass);
		}
		// With every card passed and no card of her own, Me gets the hint to set one, and the
		// frame shows a fixed default colour.
		assertEquals("设置你的卡片，才能匹配未来的TA哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFF4C2D7, picture());
	}

	@Test
	public void anEmptyListShowsTheEmptyPictureButNotOverMyCard() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1);
		// Me has a card and only 小B's card is on offer, so reporting it empties the list.
		card(me, "me", 0xFF000000);
		String msgId = card(b, "B", 0xFFFF0000).getString("msgId");
		home(me);
		openCards();
		waitFor(() -> "小B".equals(name()));
		report();
		waitFor(() -> yrql.findViewById(R.id.yrqlLoverEmptyImg).getVisibility() == View.VISIBLE);
		// With no card shown, neither Like nor report goes anywhere.
		click(R.id.yrqlBtnLove);
		// The like count stays at 24, so no like was spent.
		assertEquals("24", text(R.id.yrqlLoveCountText));
		report();
		// Back closes the card screen.
		click(R.id.yrqlBtnBack);
		assertTrue(yrql.isFinishing());
		// The home screen is paused and resumed before the cards open again.
		homeCtl.pause().resume(); // back home, then the cards again
		openCards();
		waitFor(() -> yrql.findViewById(R.id.yrqlLoverEmptyImg).getVisibility() == View.VISIBLE);
		// Reporting while nothing is shown adds no toast within a second.
		int toasts = ShadowToast.shownToastCount();
		report();
		final long t = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() - t > 1000);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The reported msgId is stored once in yrqlAttrData between $ signs; split with -1 keeps
		// trailing empty parts, so the count is the number of parts minus one.
		assertEquals(1, yrql.getAttr("yrqlAttrData").split("\\$" + msgId + "\\$", -1).length - 1);
		// My card hides the empty picture and shows Me's black card.
		click(R.id.yrqlBtnMyMsg);
		assertEquals(View.GONE, yrql.findViewById(R.id.yrqlLoverEmptyImg).getVisibility());
		waitFor(() -> picture() == 0xFF000000);
	}

	/**
	 * Taps report and confirms its dialog.
	 */
	void report() {
		click(R.id.yrqlBtnDelete);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
	}

	@Test
	public void pastTheEndTheNextFiftyLoad() throws Exception {
		JSONObject me = user("我", 0);
		card(me, "me", 0xFF000000);
		// Fifty-one other users publish cards, one more than fifty.
		for (int i = 0; i < 51; i++) {
			StandInServer.proc("SJYRQLPUBLISHV2", "myId", id(user("u" + i, 1)), "url", "http://files.example/f/" + i);
		}
		home(me);
		openCards();
		Set<String> seen = new HashSet<String>();
		waitFor(() -> name().length() > 0);
		// Passes until a name repeats, at which point seen.add returns false and the loop ends.
		while (seen.add(name())) {
			final String shown = name();
			click(R.id.yrqlBtnPass);
			// The wait also ends once all 51 have been seen, since the last pass may leave the
			// name unchanged.
			waitFor(() -> !shown.equals(name()) || seen.size() == 51);
		}
		// Seeing 51 distinct names means cards past the first fifty were loaded.
		assertEquals(51, seen.size());
	}

	@Test
	public void likeCountsDownAndPassDeclinesALikerWhoseCardIsLeftOut() throws Exception {
		JSONObject me = user("我", 0), e = user("小E", 1), f = user("小F", 1);
		JSONObject mine = card(me, "me", 0xFF000000), hers = card(e, "E", 0xFF00FF00);
		card(f, "F", 0xFFFF0000);
		// 小E likes Me's card with her own card's picture and a text.
		StandInServer.proc("SJYRQLLIKEV2", "myUsrId", id(e), "tarMsgId", mine.getString("msgId"), "myText",
				"E likes you", "myImgUrl", hers.getString("url"));
		home(me);
		openCards();
		waitFor(() -> name().length() > 0);
		// The liker's card comes first, with her text and the like tag.
		assertEquals("小E", name());
		assertEquals("E likes you", frame().getInputText());
		assertEquals(View.VISIBLE, yrql.findViewById(R.id.yrqlTagLove).getVisibility());
		// Passing declines her like; 小F is shown next, and the server's first row for Me is a CARD
		// again.
		click(R.id.yrqlBtnPass);
		assertEquals("小F", name());
		waitFor(() -> firstCardFor(me).startsWith("CARD"));
		// Liking 小F spends one of the day's 24 likes, and 小F's first row becomes Me's like.
		click(R.id.yrqlBtnLove);
		assertEquals("23", text(R.id.yrqlLoveCountText));
		assertEquals("今天还有23次喜欢的机会", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "LIKE:我".equals(firstCardFor(f)));
		// The list is then empty, and the name view keeps 小F.
		waitFor(() -> yrql.findViewById(R.id.yrqlLoverEmptyImg).getVisibility() == View.VISIBLE);
		assertEquals("小F", name());
	}

	@Test
	public void likingALikerMatchesAndGoesHome() throws Exception {
		JSONObject me = user("我", 0), e = user("小E", 1);
		JSONObject mine = card(me, "me", 0xFF000000);
		// 小E already likes Me and 小F has a card; liking 小E back makes a match.
		StandInServer.proc("SJYRQLLIKEV2", "myUsrId", id(e), "tarMsgId", mine.getString("msgId"), "myText", "E",
				"myImgUrl", card(e, "E", 0xFF00FF00).getString("url"));
		card(user("小F", 1), "F", 0xFFFF0000);
		home(me);
		openCards();
		waitFor(() -> "小E".equals(name()));
		click(R.id.yrqlBtnLove);
		// The screen closes and starts MainActivity, and the friend row has relationshipTag 2.
		waitFor(() -> yrql.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(yrql).getNextStartedActivity().getComponent().getClassName());
		assertEquals("2", StandInServer.proc("DSZISJFRIENDS", "userId", id(me)).getString("relationshipTag"));
	}

	@Test
	public void reportAsksThenRemembersTheCardForTheDayAndFlipsOn() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1), c = user("小C", 1);
		// Cards may come in either order, so both msgIds are kept and the reported one is picked
		// by name.
		final String[] ids = { card(b, "B", 0xFFFF0000).getString("msgId"), card(c, "C", 0xFF00FF00).getString("msgId") };
		home(me);
		openCards();
		waitFor(() -> name().length() > 0);
		final String reported = name();
		// Report asks first. After confirming, a toast shows, the next card replaces the reported
		// one, and its msgId is stored in yrqlAttrData between $ signs.
		click(R.id.yrqlBtnDelete);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> !ask.isShowing());
		assertEquals("已将该消息标志位垃圾", ShadowToast.getTextOfLatestToast());
		assertFalse(reported.equals(name()));
		String msgId = ids["小B".equals(reported) ? 0 : 1];
		assertTrue(yrql.getAttr("yrqlAttrData").contains("$" + msgId + "$"));
	}

	@Test
	public void myCardIsPublishedWithAPickedPhotoAndItsTextChanges() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1);
		home(me);
		openCards();
		click(R.id.yrqlBtnMyMsg);
		// Sending without a picture gives a toast.
		click(R.id.yrqlBtnSend);
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		click(R.id.yrqlBtnPicture);
		// Item 0 of the picture chooser starts a pick; the reply carries a file Uri to a grey PNG,
		// and -1 is RESULT_OK.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		java.io.File png = new java.io.File(yrql.getCacheDir(), "pick.png");
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF808080);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(png));
		shadowOf(yrql).receiveResult(shadowOf(yrql).getNextStartedActivityForResult().intent, -1,
				new Intent().setData(android.net.Uri.fromFile(png)));
		assertEquals(0xFF808080, picture());
		frame().getEditText().setText("来吧");
		click(R.id.yrqlBtnSend);
		// After sending, the my-card frame shows, and 小B's first row carries the new text.
		waitFor(() -> yrql.findViewById(R.id.yrqlCntMyMsgFrm).getVisibility() == View.VISIBLE);
		assertEquals("来吧", StandInServer.proc("SJYRQLMSGSV2", "myUsrId", id(b)).getString("text"));
		// Sending the text unchanged gives a toast; changed text is saved and shown with the same
		// picture.
		click(R.id.yrqlBtnChangeMyMsg);
		click(R.id.yrqlBtnSend);
		assertEquals("没有内容更新", ShadowToast.getTextOfLatestToast());
		frame().getEditText().setText("改过了");
		click(R.id.yrqlBtnSend);
		waitFor(() -> "改过了".equals(StandInServer.proc("SJYRQLMSGSV2", "myUsrId", id(b)).getString("text")));
		waitFor(() -> yrql.findViewById(R.id.yrqlCntMyMsgFrm).getVisibility() == View.VISIBLE && picture() == 0xFF808080);
	}

	@Test
	public void noLikesLeftForTheDaySendsNoLike() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1);
		card(me, "me", 0xFF000000);
		card(b, "B", 0xFFFF0000);
		// The preferences say that zero likes are left on today's date for Me's messaging id.
		RuntimeEnvironment.getApplication().getSharedPreferences("AOAO", 0).edit()
				.putString("yrqlLoveCountLeft-" + me.getString("huanXinId"), SystemUtils.getSysDate() + ",0").commit();
		home(me);
		openCards();
		waitFor(() -> name().length() > 0);
		// Like then shows the out-of-likes dialog, and 小B still gets Me's card rather than a like.
		click(R.id.yrqlBtnLove);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialogText(R.id.message).startsWith("今天的24次机会用完啦"));
		assertEquals("CARD:我", firstCardFor(b));
	}

	String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void aLikeBackMakesACoupleShownInTheHomeGrid() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1);
		JSONObject mine = card(me, "me", 0xFF000000), hers = card(b, "B", 0xFFFF0000);
		home(me);
		openCards();
		waitFor(() -> name().length() > 0);
		// Me likes 小B; once that like is on the server, 小B likes Me back.
		click(R.id.yrqlBtnLove);
		waitFor(() -> "LIKE:我".equals(firstCardFor(b)));
		StandInServer.proc("SJYRQLLIKEV2", "myUsrId", id(b), "tarMsgId", mine.getString("msgId"), "myImgUrl",
				hers.getString("url"));
		// The match dialog names 小B and loads her picture.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.custDCITText) != null);
		assertEquals("你与\"小B\"相互喜欢了对方，成为一日情侣", dialogText(R.id.custDCITText));
		waitFor(() -> ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.custDCITImage)).getDrawable() != null);
		// 小B joins the grid as a one-day couple with more than 86000 of the 86400 seconds in a day
		// left.
		waitFor(() -> UsrBtnAdapter.getUser(id(b)) != null);
		assertTrue(UsrBtnAdapter.getUser(id(b)).isYrql());
		assertTrue(UsrBtnAdapter.getUser(id(b)).getYrqlTimeLeft() > 86000);
		// Confirming the dialog closes the card screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertTrue(yrql.isFinishing());
	}

	@Test
	public void aLikeWhileAwayTurnsTheButtonRedAndMayComeTooLate() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1);
		JSONObject mine = card(me, "me", 0xFF000000);
		card(b, "B", 0xFFFF0000);
		home(me);
		// 小B's like arrives after sign-in, while the card screen is closed.
		String likeId = StandInServer.proc("SJYRQLLIKEV2", "myUsrId", id(b), "tarMsgId", mine.getString("msgId"))
				.getString("likeId");
		// The grid button's image switches to btn_yrql_love.
		waitFor(() -> UsrBtnAdapter.getUserBtn("btnYrql").getUser().imageSrc == R.drawable.btn_yrql_love);
		// Passing the like on the server before the screen opens leads to the too-late toast.
		StandInServer.proc("SJYRQLLIKEPASS", "likeId", likeId);
		openCards();
		waitFor(() -> "来晚了，喜欢你的人已被匹配，下次来早一点吧".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A couple made nearly a day ago (its timer fires two seconds after login). */
	static void coupleEnding(JSONObject a, JSONObject b) throws Exception {
		// Sets the match time 86398 seconds back, two seconds short of 86400.
		StandInServer.setMatchTime(StandInServer.makeCouple(id(a), id(b)), System.currentTimeMillis() / 1000 - 86398);
	}

	void waitForTheEndDialog() throws Exception {
		// Polls for a dialog that holds winYrqlIfKeepTxt.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.winYrqlIfKeepTxt) != null);
	}

	@Test
	public void atTheEndOfACoupleAskingToStayFriendsSendsTheScore() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1);
		coupleEnding(me, b);
		// Thirty-one messages from 小B reach Me before she signs in.
		for (int i = 0; i < 31; i++) {
			StandInServer.sendMessage(b.getString("huanXinId"), me.getString("huanXinId"), "TXT", "hi " + i);
		}
		home(me);
		waitForTheEndDialog();
		((ColoredRatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.winYrqlIfKeepRatingBar)).setRating(4);
		// Four stars are sent as the score; 小B's yrqlScore reads back as 8, twice the stars, and
		// Me's keep-ask row is gone afterwards.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> "已发出好友申请".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> StandInServer.proc("SJUSRLOGINV2", "phone", b.getString("phone"), "pwd", "pw")
				.getDouble("yrqlScore") == 8);
		assertEquals(null, StandInServer.proc("SJYRQLKEEPASK", "myId", id(me)));
	}

	/** The end dialog on screen, under any other, or null. */
	static Dialog endDialog() {
		// Scans every dialog shown, since another may sit on top, and returns the first one still
		// showing that holds winYrqlIfKeepTxt.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.winYrqlIfKeepTxt) != null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void anEndDialogLeftWithBackLetsTheNextEndShow() throws Exception {
		JSONObject me = user("我", 0);
		// Two couples end at once; leaving the first end dialog with back lets the second one
		// show.
		coupleEnding(me, user("小B", 1));
		coupleEnding(me, user("小C", 1));
		home(me);
		waitFor(() -> endDialog() != null);
		endDialog().onBackPressed();
		waitFor(() -> endDialog() != null);
		endDialog().onBackPressed();
	}

	@Test
	public void atTheEndOfACouplePartingRemovesTheRelationshipAndTellsThePartner() throws Exception {
		JSONObject me = user("我", 0), b = user("小B", 1);
		coupleEnding(me, b);
		home(me);
		waitForTheEndDialog();
		// The end dialog asks whether to keep the friendship, and cancel parts the couple.
		assertTrue(dialogText(R.id.winYrqlIfKeepTxt).endsWith("是否申请保留好友关系？"));
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
		waitFor(() -> "已断开一日情侣联系".equals(ShadowToast.getTextOfLatestToast()));
		// The friend row is gone, and the first message Me sent tells 小B friend_change_delete.
		assertEquals(null, StandInServer.proc("DSZISJFRIENDS", "userId", id(me)));
		JSONObject told = StandInServer.sentBy(me.getString("huanXinId")).get(0);
		assertEquals(b.getString("huanXinId") + " friend_change_delete", told.getString("to") + " " + told.getString("action"));
	}
}
