/*
 * Robolectric tests of the couple task bar in the chat between Me and Ann. Each test sets how many
 * tasks both have finished with login(n) and opens the chat. It then moves on by marking tasks
 * done on the server with finish() and by delivering Ann's messages through
 * StandInServer.sendMessage. The bar refreshes on the yrql_task_finish command and counts incoming
 * text messages. Checks read the bar's title, task text, colour and waiting note, and the unlock
 * tips frame.
 */
package com.pellaro.aoao.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import standin.StandInServer;

/** Couple tasks in the chat of "Me" with her one-day couple "Ann". */
public class TaskTest extends TaskBaseTest {

	@Test
	public void taskBarShowsTheTaskAndCountsDownALock() throws Exception {
		login(0);
		openChat();
		assertEquals("初次见面(1/2)", text(R.id.msgYrqlTaskTitle));
		assertEquals("你更喜欢哪种约会？", text(R.id.msgYrqlTaskText));
		// The bar's background is the step-one colour resource.
		assertEquals(chat.getResources().getColor(R.color.yrql_task_step1), ((ColorDrawable) chat.findViewById(R.id.msgYrqlTaskBar).getBackground()).getColor());
		assertEquals("宅在家", text(R.id.msgYrqlTaskChoice4));
		assertTrue(shown(R.id.msgYrqlTaskChoice4) && !shown(R.id.msgYrqlTaskPlayPictureBtn));

		// Only Ann has finished so far; her command makes the bar show Me the waiting note.
		finish(annId);
		StandInServer.sendMessage(annHx, meHx, "CMD", "yrql_task_finish", "userId", annId);
		waitFor(() -> shown(R.id.msgYrqlTaskWaitingMsg));
		assertEquals("(对方已完成此任务，正等你哦)", text(R.id.msgYrqlTaskWaitingMsg));
		// With both done, the action frame hides, the title moves to step 2 of 2, and the next
		// task stays locked for seven messages.
		finish(meId);
		StandInServer.sendMessage(annHx, meHx, "CMD", "yrql_task_finish", "userId", annId);
		waitFor(() -> !shown(R.id.msgYrqlTaskActionFrm));
		assertEquals("先聊一会吧，7条消息之后开启下一个情侣任务", text(R.id.msgYrqlTaskWaitingMsg));
		assertEquals("初次见面(2/2)", text(R.id.msgYrqlTaskTitle));
		// Each incoming text message lowers the count: one message gives six, and six more reach
		// zero.
		StandInServer.sendMessage(annHx, meHx, "TXT", "hi");
		waitFor(() -> "6条消息之后开启下一个情侣任务".equals(text(R.id.msgYrqlTaskWaitingMsg)));
		for (int i = 0; i < 6; i++) {
			StandInServer.sendMessage(annHx, meHx, "TXT", "hi");
		}
		// At zero the task is asked for again with lockFlag N, and it opens.
		waitFor(() -> shown(R.id.msgYrqlTaskPlayPictureBtn) && shown(R.id.msgYrqlTaskActionFrm));
		assertEquals("发一张你最喜欢的照片给对方", text(R.id.msgYrqlTaskText));
	}

	@Test
	public void answeringAChoiceFinishesTheTaskAndTellsThePartner() throws Exception {
		login(0);
		openChat();
		// Answering sends a text of the question and the chosen answer, tagged yrql_task 101, then
		// a command telling Ann that Me has finished; the wait covers the command, which is sent
		// after the text.
		chat.findViewById(R.id.msgYrqlTaskChoice2).performClick();
		waitFor(() -> "等待对方完成此任务才可以启动下一任务".equals(text(R.id.msgYrqlTaskWaitingMsg)));
		List<JSONObject> sent = StandInServer.sentBy(meHx);
		assertEquals("你更喜欢哪种约会？:\n逛公园", sent.get(0).getString("text"));
		assertEquals("101", sent.get(0).getJSONObject("attrs").getString("yrql_task"));
		waitFor(() -> StandInServer.sentBy(meHx).size() == 2);
		JSONObject cmd = StandInServer.sentBy(meHx).get(1);
		assertEquals(annHx + " yrql_task_finish " + meId, cmd.getString("to") + " " + cmd.getString("action") + " "
				+ cmd.getJSONObject("attrs").getString("userId"));

		finish(annId);
		StandInServer.sendMessage(annHx, meHx, "CMD", "yrql_task_finish", "userId", annId);
		waitFor(() -> "初次见面(2/2)".equals(text(R.id.msgYrqlTaskTitle)));
		// The count is six here, while the first test, where Me sent no message, showed seven.
		assertEquals("先聊一会吧，6条消息之后开启下一个情侣任务", text(R.id.msgYrqlTaskWaitingMsg));
	}

	@Test
	public void finishingAStepShowsItsUnlockHintOnceThenTheProfileToast() throws Exception {
		// Both have finished step one, and Ann has also finished the current task, so Me's photo
		// completes it.
		login(1);
		openChat();
		finish(annId);
		chat.findViewById(R.id.msgYrqlTaskPlayPictureBtn).performClick();
		// Item 1 of the chooser starts a capture; a PNG is written to its EXTRA_OUTPUT path and
		// RESULT_OK is returned.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent capture = shadowOf(chat).getNextStartedActivity();
		ChatTest.writePng(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitFor(() -> shown(R.id.unLockTipsFrm));
		assertEquals("IMAGE", StandInServer.sentBy(meHx).get(0).getString("type"));
		assertEquals("声音印象(1/2)", text(R.id.msgYrqlTaskTitle));
		// The tip names what step one unlocked: Ann's constellation, which login set.
		assertEquals("完成第一阶段任务！\n成功解锁对方星座:白羊座!", text(R.id.unLockTipsText));
		ImageView image = (ImageView) chat.findViewById(R.id.unLockImageView);
		assertEquals(R.drawable.unlock_speed_up, shadowOf(image.getDrawable()).getCreatedFromResId());

		View frm = chat.findViewById(R.id.unLockTipsFrm);
		// A touch on the tip followed by a second of main-looper time hides the tip and shows the
		// toast about Me's own constellation.
		frm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("您的星座信息未完善，点击头像可完善信息", ShadowToast.getTextOfLatestToast());
		assertTrue(!shown(R.id.unLockTipsFrm));
		// A message changes the count shown, then a refresh of the same step brings no second hint.
		StandInServer.sendMessage(annHx, meHx, "TXT", "hi");
		// Waits for the count to change so that the refresh after the next command can be seen.
		waitFor(() -> !text(R.id.msgYrqlTaskWaitingMsg).startsWith("先聊一会吧"));
		StandInServer.sendMessage(annHx, meHx, "CMD", "yrql_task_finish", "userId", annId);
		waitFor(() -> text(R.id.msgYrqlTaskWaitingMsg).startsWith("先聊一会吧"));
		assertTrue(!shown(R.id.unLockTipsFrm));
	}

	@Test
	public void finishingTheLastTaskShowsTheFinishImage() throws Exception {
		// Both have finished nine tasks; finishing one more ends them all, which hides the bar and
		// shows the finish image in the tips frame.
		login(9);
		openChat();
		finish(annId);
		finish(meId);
		StandInServer.sendMessage(annHx, meHx, "CMD", "yrql_task_finish", "userId", annId);
		waitFor(() -> shown(R.id.unLockTipsFrm));
		assertTrue(!shown(R.id.msgYrqlTaskBar));
		assertTrue(text(R.id.unLockTipsText).startsWith("恭喜完成所有情侣任务~"));
		ImageView image = (ImageView) chat.findViewById(R.id.unLockImageView);
		assertEquals(R.drawable.lover_task_finish, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
