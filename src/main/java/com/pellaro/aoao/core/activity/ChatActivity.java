/*
 * Runs the chat screen for one conversation partner, who is held in the static currentUser.
 * onCreate sizes views to the screen and wires their listeners, then initForUser loads the
 * partner's conversation into a list shown through MsgViewAdapter. onResume asks YrqlApi for the
 * pair's current couple task and renders the task banner from the asynchronous reply. Static
 * fields let the static entry points reach the live instance from other classes: open, onNewMsg,
 * onMessageCountChange, closeIfIsUser and showUsrInfo. Outgoing messages go through HxMsgHandler,
 * and task answers carry a handler that reports the finished task and refreshes the banner.
 */
package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.adapter.MsgViewAdapter;
import com.pellaro.aoao.core.base.ActivityCode;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.base.UAgent;
import com.pellaro.aoao.core.contrler.HxMsgHandler;
import com.pellaro.aoao.core.element.Guide;
import com.pellaro.aoao.core.element.InputFrameView;
import com.pellaro.aoao.core.element.InputerBar;
import com.pellaro.aoao.core.element.PressSpeaker;
import com.pellaro.aoao.core.element.RefreshView;
import com.pellaro.aoao.core.element.XListView;
import com.pellaro.aoao.core.element.XListView.IXListViewListener;
import com.pellaro.aoao.core.json.JsonLoginRsl;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.json.JsonYrqlTask;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.myapi.YrqlApi;
import com.pellaro.aoao.core.utils.ImageUtil;
import com.pellaro.aoao.core.utils.WeGameUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unqualified helpers toast, hideKeyboard, showChoosePhoto, btnVoice and unmask are not
 * declared here, so they come from BaseActivity or one of its ancestors.
 */
public class ChatActivity extends BaseActivity {
	/**
	 * Used both as the log tag and as the page name passed to UAgent.onPageStart and
	 * UAgent.onPageEnd.
	 */
	private static final String TAG = "DM_MsgContrler";

	/**
	 * Points at the live instance so static methods can reach its views. onCreate sets it, and
	 * onDestroy clears it only while it still points at the instance being destroyed.
	 */
	public static ChatActivity chatActivity;
	/**
	 * Set when the partner's avatar finishes loading in initForUser. getTxImage derives
	 * userTxBitmapBlur from it.
	 */
	public static Bitmap userTxBitmap;
	public static Bitmap userTxBitmapBlur;
	/**
	 * Built once, in the first onResume, from JsonLoginRsl.myTxBitmap with a corner radius of 20.
	 * It is then reused by every later instance.
	 */
	public static Bitmap myTxBitmap;

	public MsgViewAdapter msgViewAdapter;
	private XListView msgListView;
	/**
	 * Static so that onNewMsg can reset its unread count. The static guards also treat null here
	 * as no chat having been set up yet.
	 */
	private static EMConversation conversation;
	// 正在查看消息的用户
	public static JsonUser currentUser;
	/**
	 * Passed to UserInfoActivity.open. doUnlockHintIfNeed sets it to the current task step, or
	 * back to 100 when there is no task.
	 */
	private static int unLockStep = 100;

	private TextView msgUserName;

	private LinearLayout msgMainLayout;
	private InputerBar inputerBar;
	private PressSpeaker pressSpeaker;
	private JsonYrqlTask yrqlInfo;

	/**
	 * This same list object is handed to MsgViewAdapter. It is only mutated in place (clear,
	 * addAll, add at 0) and never reassigned, so each change needs notifyDataSetChanged.
	 */
	private List<EMMessage> messages = new ArrayList<EMMessage>();

	protected View mainFrm;
	protected InputFrameView inputFrameView;
	private View msgTopBanner;

	protected View cameraFrm;
	private View msgYrqlTaskBar;
	private TextView msgYrqlTaskText;
	private TextView msgYrqlTaskWaitingMsg;
	private TextView msgYrqlTaskTitle;
	private View msgYrqlTaskActionFrm;
	private Button msgYrqlTaskPlayImageBtn;
	private View msgYrqlTaskPlayPictureBtn;
	private View msgYrqlTaskPlayVoiceBtn;
	private View msgYrqlTaskChoices;
	private Button msgYrqlTaskChoice1;
	private Button msgYrqlTaskChoice2;
	private Button msgYrqlTaskChoice3;
	private Button msgYrqlTaskChoice4;

	private View msgYrqlTaskTag;
	/**
	 * Blocks re-entry into loadMoreMsg until the delayed reset runs one second later.
	 */
	private boolean isLoadingMore = false;

	private ImageView msgNoMsgBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// Published first, so static callers can reach this instance while the rest of setup runs.
		chatActivity = this;
		pressSpeaker = new PressSpeaker(this);

		cameraFrm = findViewById(R.id.msgCameraFrm);
		// Height equals the screen width, which makes the camera frame square; doCameraFrmChange
		// slides the layout by that same width.
		cameraFrm.getLayoutParams().height = GValue.getSW();

		RelativeLayout mainCameraView = (RelativeLayout) findViewById(R.id.mainCameraView);
		mainCameraView.getLayoutParams().width = GValue.getSW();
		mainCameraView.getLayoutParams().height = GValue.getSH();
		// for input interface
		inputerBar = new InputerBar(this, outputListener);

		msgMainLayout = (LinearLayout) findViewById(R.id.msgMainLayout);

		msgNoMsgBg = (ImageView) findViewById(R.id.msgNoMsgBg);
		msgNoMsgBg.getLayoutParams().height = GValue.getSH();
		msgNoMsgBg.getLayoutParams().width = GValue.getSW();

		findViewById(R.id.msgBackView).setOnClickListener(onBtnClick);
		findViewById(R.id.msgUsrInfoView).setOnClickListener(onBtnClick);

		// for top info
		mainFrm = findViewById(R.id.mainMsgFrm);
		msgTopBanner = findViewById(R.id.msgTopBanner);
		msgUserName = (TextView) findViewById(R.id.msgUserName);
		msgYrqlTaskTitle = (TextView) findViewById(R.id.msgYrqlTaskTitle);
		msgYrqlTaskText = (TextView) findViewById(R.id.msgYrqlTaskText);
		msgYrqlTaskWaitingMsg = (TextView) findViewById(R.id.msgYrqlTaskWaitingMsg);
		msgYrqlTaskBar = findViewById(R.id.msgYrqlTaskBar);

		msgYrqlTaskActionFrm = findViewById(R.id.msgYrqlTaskActionFrm);
		msgYrqlTaskPlayImageBtn = (Button) findViewById(R.id.msgYrqlTaskPlayImageBtn);
		msgYrqlTaskPlayPictureBtn = findViewById(R.id.msgYrqlTaskPlayPictureBtn);
		msgYrqlTaskPlayVoiceBtn = findViewById(R.id.msgYrqlTaskPlayVoiceBtn);
		msgYrqlTaskChoices = findViewById(R.id.msgYrqlTaskChoices);
		msgYrqlTaskChoice1 = (Button) findViewById(R.id.msgYrqlTaskChoice1);
		msgYrqlTaskChoice2 = (Button) findViewById(R.id.msgYrqlTaskChoice2);
		msgYrqlTaskChoice3 = (Button) findViewById(R.id.msgYrqlTaskChoice3);
		msgYrqlTaskChoice4 = (Button) findViewById(R.id.msgYrqlTaskChoice4);

		LayoutParams choiceLp1 = msgYrqlTaskChoice1.getLayoutParams();
		LayoutParams choiceLp2 = msgYrqlTaskChoice2.getLayoutParams();
		LayoutParams choiceLp3 = msgYrqlTaskChoice3.getLayoutParams();
		LayoutParams choiceLp4 = msgYrqlTaskChoice4.getLayoutParams();

		// All four choice buttons get one shared width, 45% of the screen width.
		choiceLp1.width = choiceLp2.width = choiceLp3.width = choiceLp4.width = GValue
				.getSW(0.45);

		msgYrqlTaskTag = findViewById(R.id.msgYrqlTaskTag);
		msgYrqlTaskPlayImageBtn.setOnClickListener(onBtnClick);
		msgYrqlTaskPlayPictureBtn.setOnClickListener(onBtnClick);
		msgYrqlTaskPlayVoiceBtn.setOnClickListener(onBtnClick);
		msgYrqlTaskTag.setOnClickListener(onBtnClick);
		msgYrqlTaskChoice1.setOnClickListener(onBtnClick);
		msgYrqlTaskChoice2.setOnClickListener(onBtnClick);
		msgYrqlTaskChoice3.setOnClickListener(onBtnClick);
		msgYrqlTaskChoice4.setOnClickListener(onBtnClick);

		{
			View lock = findViewById(R.id.unLockImageView);
			LayoutParams lp = lock.getLayoutParams();
			// The unlock image is made square, half the screen width on each side.
			lp.height = lp.width = GValue.getSW(0.5);
		}

		inputFrameView = (InputFrameView) findViewById(R.id.msgInputFrame);
		inputFrameView.setTopLeftBtn(R.drawable.aoao_back_alpha,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// This button returns the input bar to keyboard mode.
						btnVoice();
						inputerBar.setModeKeyboard(null);
					}

				});
		// Must run before initForUser, which sets the adapter on the list view created here.
		initMsgListView();

		inputerBar.initView();

		// The task voice button and the input bar's press-to-speak button share one listener
		// class. On release it tells them apart by view identity, so only the task button's
		// recording counts as a task answer.
		msgYrqlTaskPlayVoiceBtn.setOnTouchListener(new PressToSpeakListen());
		inputerBar.getButtonPressToSpeak().setOnTouchListener(
				new PressToSpeakListen());

		// Calling finish() does not stop onCreate from continuing. initForUser checks again and
		// skips loading when there is no user.
		if (currentUser == null) {
			finish();
		}
		initForUser();
	}

	/**
	 * Finishes the open chat only when its partner has the given HuanXin id, and reports whether
	 * it did. No instance or no user returns false.
	 */
	public static boolean closeIfIsUser(String hxId) {
		if (chatActivity != null && currentUser != null
				&& currentUser.getHuanXinId().equals(hxId)) {
			chatActivity.finish();
			return true;
		} else {
			return false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Core.setActivityOn(this, "CHAT");
		// Built lazily here, not in onCreate, and kept in a static field across instances.
		if (myTxBitmap == null) {
			myTxBitmap = ImageUtil.getCornerBitmap(JsonLoginRsl.myTxBitmap, 20);
		}
		msgUserName.setText(currentUser.getUserName());
		// With nothing loaded, a full-screen empty-state image is shown; _onMessageCountChange
		// hides it again once messages arrive.
		if (messages.size() == 0) {
			msgNoMsgBg.setImageBitmap(ImageUtil.getBitmapByRes(this,
					R.drawable.chat_msg_empty_bg));
			msgNoMsgBg.setVisibility(View.VISIBLE);
		} else {
			msgNoMsgBg.setVisibility(View.GONE);
		}

		// A false return means no valid match id, so no request was sent and the banner is hidden
		// at once. Otherwise the reply decides what the banner shows.
		if (!refreshYrqlInfoTask()) {
			hideYrqlTask();
		}
		UAgent.onPageStart(TAG);

		// Runs with whatever yrqlInfo an earlier reply left. On the first resume of a new instance
		// that is null, and the reply calls this again.
		doUnlockHintIfNeed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An older instance destroyed after a newer one was created must not clear the newer
		// instance's reference.
		if (chatActivity == this) chatActivity = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e("DM_TMP", "onSaveInstanceState...");
		// The partner is saved as JSON text because the Bundle can outlive the process, while
		// static fields do not.
		outState.putString("currentUser", currentUser.getJson().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			// If the saved JSON fails to parse, the exception is only printed and currentUser
			// keeps its previous value.
			currentUser = new JsonUser(new JSONObject(
					savedInstanceState.getString("currentUser")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Links the header progress bar and RefreshView to the list. Touches are forwarded to the
	 * RefreshView, and a pull for more calls loadMoreMsg.
	 */
	private void initMsgListView() {
		msgListView = (XListView) findViewById(R.id.mainMsgListView);

		msgListView.progressBar = findViewById(R.id.msgViewHeaderProBar);
		final RefreshView rv = (RefreshView) findViewById(R.id.msgViewHeaderRefreashView);
		rv.listView = msgListView;

		msgListView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onTouchEvent(MotionEvent event) {
				rv.onTouchEvent(event);
			}

			@Override
			public void onLoadMore() {
				loadMoreMsg();

			}

		});
		msgListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list closes the camera frame, if it is open, by switching to
				// keyboard mode. It then hides the soft keyboard.
				if (isCameraFrmShow) {
					inputerBar.setModeKeyboard(null);
				}
				hideKeyboard();
				inputerBar.onHideKeyboad();

				// Returning false leaves the touch unconsumed, so the list still scrolls.
				return false;
			}
		});
	}

	/**
	 * Pages older history from the local store, 5 messages per pull. The id of the oldest
	 * displayed message is the anchor.
	 */
	private void loadMoreMsg() {
		if (!isLoadingMore) {
			isLoadingMore = true;
			System.gc();
			String toast = "";
			// With an empty list there is no anchor id, so nothing is loaded and only the "no
			// records" toast is shown.
			if (messages.size() == 0)
				toast = "没有消息记录";
			else {
				EMMessage msg = messages.get(0);
				List<EMMessage> msgList = conversation.loadMoreMsgFromDB(
						msg.getMsgId(), 5);
				// Every loaded message is added, and an empty result is reported as no more history.
				// Each is inserted at index 0, so the last one loaded (the oldest) ends up first.
				int loadedCount = msgList.size();
				if (loadedCount <= 0) {
					toast = "没有更多消息记录";
				} else {
					for (int i = 0; i < loadedCount; i++) {
						messages.add(0, msgList.get(i));
					}
					msgViewAdapter.notifyDataSetChanged();
					toast = "加载完毕";
				}
			}
			// The header is released, and further pulls are allowed, only after 1000 ms; the toast
			// appears immediately.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					msgListView.onLoadMoreFinish();
					isLoadingMore = false;
				}
			}, 1000);
			toast(toast);
		}
	}

	/**
	 * Replaces the list contents with every message the conversation currently holds, keeping the
	 * same list object the adapter uses. This discards any older pages added by loadMoreMsg.
	 */
	public void refreshMessageList() {
		messages.clear();
		List<EMMessage> msgs = conversation.getAllMessages();
		Log.v(TAG, "msgSize:" + msgs.size());
		messages.addAll(msgs);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		// Canceled results are ignored. Only MSG_CONTEXT_MENU_OPEN results are forwarded to the
		// adapter.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case ActivityCode.MSG_CONTEXT_MENU_OPEN:
				msgViewAdapter.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/***************************************************************************************
	 * Activity Open
	 */

	public static void open(Activity parent, JsonUser user) {
		// setUser must run before startActivity because onCreate reads the static currentUser. A
		// null user leaves the previous partner in place, or, if there is none, the new screen
		// finishes itself.
		setUser(user);
		Intent intent = new Intent(parent, ChatActivity.class);
		parent.startActivity(intent);
	}

	private static void setUser(JsonUser user) {
		if (user != null) {
			currentUser = user;
			G.setCurChatHxId(currentUser.getHuanXinId());
		}
	}

	/**
	 * 显示当前用户信息后，刷新此用户的信息
	 */
	private void initForUser() {
		if (currentUser == null) {
			finish();
		} else {
			// The old blurred avatar is cleared first, so none is held until this user's image
			// loads. The load is asynchronous; only onLoadingComplete sets the bitmaps.
			userTxBitmapBlur = null;
			ImageUtil.loadBitmapImage(currentUser.getTxImage(),
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							userTxBitmap = loadedImage;
							userTxBitmapBlur = getTxImage(20);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});

			// The conversation is looked up by the partner's HuanXin id; the same id keys onNewMsg
			// and closeIfIsUser.
			conversation = EMChatManager.getInstance().getConversation(
					currentUser.getHuanXinId());
			refreshMessageList();

			msgViewAdapter = new MsgViewAdapter(this, messages);
			msgListView.setAdapter(msgViewAdapter);
			// Scrolls to the newest message, the last in the list.
			msgListView.setSelection(messages.size() - 1);
			// Clears the unread count because the partner's messages are now on screen.
			conversation.resetUnreadMsgCount();

		}
	}

	/**
	 * Requires a yrql partner whose match id is neither empty nor "0". For example, a match id of
	 * "0" returns false and no task request is made.
	 */
	private boolean hasYrqlMatchId() {
		if (currentUser != null && currentUser.isYrql()) {
			String mi = currentUser.getMatchId();
			if (!TextUtils.isEmpty(mi) && !"0".equals(mi)) {
				return true;
			}
		}
		return false;
	}

	public boolean refreshYrqlInfoTask() {
		// The overload without a flag sends a null lock flag.
		return refreshYrqlInfoTask(null);
	}

	/**
	 * 刷新情侣任务<br>
	 * <br>
	 * 如果后台返回任务信息为空，则隐藏情侣任务条幅<br>
	 * 
	 * @param lockFlag
	 *            锁定标记，随请求发送
	 * 
	 * @return <br>
	 *         true，是情侣<br>
	 *         false，不是情侣
	 */
	public boolean refreshYrqlInfoTask(final String lockFlag) {
		// The return value only says whether a request was sent. The banner is rendered later, on
		// the UI thread, from the callback.
		if (!hasYrqlMatchId()) {
			return false;
		} else {
			final String matchId = currentUser.getMatchId();
			YrqlApi.getYrqlInfo(matchId, lockFlag, new DmCallback() {
				@Override
				public void onError(Object err) {
					// 请求错误时，隐藏Yrql任务条幅（任务并未完成，步骤与解锁记录不变）
					super.onError(err);
					// The callback may run off the UI thread, so every view change is posted
					// through runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideYrqlTask();
						}
					});
				}

				@Override
				public void onSucc(Object data) {
					if (data == null) {
						// 数据为空，则隐藏任务条幅
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								yrqlInfo = null;
								unLockStep = 100;
								doUnlockHintIfNeed();
								hideYrqlTask();
							}
						});
					} else {
						// matchId was captured when the request was made. A reply that arrives
						// after the partner has changed is dropped, though only on this non-null
						// path.
						if (!matchId.equals(currentUser.getMatchId())) {
							// 如果切换了对话者则丢弃之
							return;
						}
						// yrqlInfo is assigned on the callback thread, before the UI runnable
						// reads it.
						yrqlInfo = new JsonYrqlTask((JSONObject) data);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Runs first, so a step change in the new reply can raise the
									// unlock tip before the banner is rebuilt.
									doUnlockHintIfNeed();
									if ("Y".equals(yrqlInfo.getLockFlag())) {
										// 如果情侣任务显示是锁定的
										int lockCount = yrqlInfo
												.getLockCount(currentUser);
										// A locked task whose countdown has reached zero is
										// requested again with "N". Rendering is left to that
										// second reply. For example, a lock count of 3 instead
										// shows a three-message countdown and hides the title,
										// text and actions.
										if (lockCount <= 0) {
											refreshYrqlInfoTask("N");
											return;
										} else {
											msgYrqlTaskWaitingMsg.setText("先聊一会吧，"
													+ lockCount
													+ "条消息之后开启下一个情侣任务");
											msgYrqlTaskTitle
													.setVisibility(View.GONE);
											msgYrqlTaskText
													.setVisibility(View.GONE);
											msgYrqlTaskActionFrm
													.setVisibility(View.GONE);
										}
									} else if (yrqlInfo.isMeWaiting()) {
										msgYrqlTaskActionFrm
												.setVisibility(View.GONE);
										msgYrqlTaskWaitingMsg
												.setText("等待对方完成此任务才可以启动下一任务");
										msgYrqlTaskWaitingMsg
												.setVisibility(View.VISIBLE);
										msgYrqlTaskText
												.setVisibility(View.VISIBLE);
									} else {
										// Before showing the one control that matches the task
										// type, all four action controls are hidden. The type
										// checks run in order: image, voice, choice, picture.
										if (yrqlInfo.isWaitingMe()) {
											msgYrqlTaskWaitingMsg
													.setText("(对方已完成此任务，正等你哦)");
											msgYrqlTaskWaitingMsg
													.setVisibility(View.VISIBLE);
										} else {
											msgYrqlTaskWaitingMsg
													.setVisibility(View.GONE);
										}
										msgYrqlTaskActionFrm
												.setVisibility(View.VISIBLE);
										msgYrqlTaskText
												.setVisibility(View.VISIBLE);
										msgYrqlTaskPlayImageBtn
												.setVisibility(View.GONE);
										msgYrqlTaskPlayPictureBtn
												.setVisibility(View.GONE);
										msgYrqlTaskPlayVoiceBtn
												.setVisibility(View.GONE);
										msgYrqlTaskChoices
												.setVisibility(View.GONE);

										if (yrqlInfo.isImageType()) {
											msgYrqlTaskPlayImageBtn
													.setVisibility(View.VISIBLE);
										} else if (yrqlInfo.isVoiceType()) {
											msgYrqlTaskPlayVoiceBtn
													.setVisibility(View.VISIBLE);
										} else if (yrqlInfo.isChoiceType()) {
											msgYrqlTaskChoices
													.setVisibility(View.VISIBLE);
											// Choices 1 and 2 always get their text. Choice 4 is
											// considered only when choice 3 is non-empty.
											msgYrqlTaskChoice1.setText(yrqlInfo
													.getChoice1());
											msgYrqlTaskChoice2.setText(yrqlInfo
													.getChoice2());
											if (!TextUtils.isEmpty(yrqlInfo
													.getChoice3())) {
												msgYrqlTaskChoice3
														.setText(yrqlInfo
																.getChoice3());

												msgYrqlTaskChoice3
														.setVisibility(View.VISIBLE);
												if (!TextUtils
														.isEmpty(yrqlInfo
																.getChoice4())) {
													msgYrqlTaskChoice4
															.setText(yrqlInfo
																	.getChoice4());

													msgYrqlTaskChoice4
															.setVisibility(View.VISIBLE);
												} else {
													msgYrqlTaskChoice4
															.setVisibility(View.GONE);
												}
											} else {

												msgYrqlTaskChoice3
														.setVisibility(View.GONE);
												msgYrqlTaskChoice4
														.setVisibility(View.GONE);
											}

										} else if (yrqlInfo.isPictureType()) {
											msgYrqlTaskPlayPictureBtn
													.setVisibility(View.VISIBLE);
										}
									}
									// The title is the task name followed by the step info string.
									// Its visibility is restored here because the locked branch
									// hid it.
									msgYrqlTaskTitle.setText(yrqlInfo
											.getTaskName()
											+ yrqlInfo.getStepInfoStr());
									msgYrqlTaskText.setText(yrqlInfo
											.getTaskText());
									msgYrqlTaskTitle
											.setVisibility(View.VISIBLE);
									int colorId = -1;
									// Steps 1 to 5 each map to their own banner colour resource.
									switch (yrqlInfo.getCurrentTaskStep()) {
									case 1:
										colorId = R.color.yrql_task_step1;
										break;
									case 2:
										colorId = R.color.yrql_task_step2;
										break;
									case 3:
										colorId = R.color.yrql_task_step3;
										break;
									case 4:
										colorId = R.color.yrql_task_step4;
										break;
									case 5:
										colorId = R.color.yrql_task_step5;
										break;
									}
									msgYrqlTaskBar.setBackgroundColor(getResources()
											.getColor(colorId));
									if (msgYrqlTaskBar.getVisibility() != View.VISIBLE) {
										msgYrqlTaskBar.setVisibility(View.VISIBLE);
									}

									// 显示为滚动效果
									TranslateAnimation mShowAction = new TranslateAnimation(
											Animation.ABSOLUTE, 0,
											Animation.ABSOLUTE, 0,
											Animation.ABSOLUTE, -1
													* msgYrqlTaskBar.getHeight(),
											Animation.ABSOLUTE, 0);

									// Together with the offsets above, this slides the banner down
									// from one bar height above its place over 500 ms. startGuide
									// runs when the slide ends.
									mShowAction.setDuration(500);
									mShowAction
											.setAnimationListener(new Animation.AnimationListener() {
												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													startGuide();
												}
											});
									msgYrqlTaskBar.startAnimation(mShowAction);
								} catch (Exception e) {
								}
							}
						});
					}
				} // onSucc
			});
			return true;
		}
	}

	/**
	 * 刷新情侣信息
	 */
	public void refreshYrqlInfoTaskOnMsg() {
		// Runs after message-count changes and uses the cached yrqlInfo without a new request. A
		// count of 2, for example, shows a two-message countdown; negative counts change nothing.
		if (hasYrqlMatchId() && yrqlInfo != null) {
			int lockCount = yrqlInfo.getLockCount(currentUser);
			// lockCount 为0，则进行到下一任务
			if (lockCount == 0) {
				refreshYrqlInfoTask("N");
			} else if (lockCount > 0) {
				msgYrqlTaskWaitingMsg.setText(lockCount + "条消息之后开启下一个情侣任务");
				msgYrqlTaskWaitingMsg.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideYrqlTask() {

		msgYrqlTaskBar.setVisibility(View.GONE);
	}

	/**
	 * Image-task mode is marked only by the task tag being visible, which isOnImageTask reads.
	 * Starting it switches the input bar to camera mode and scales the tag from 20% to full size
	 * around its centre in 200 ms.
	 */
	private void startYrqlImageTask() {
		inputerBar.setModeCamera(null);
		Animation mShowAction = new ScaleAnimation(0.2f, 1f, 0.2f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mShowAction.setDuration(200);
		msgYrqlTaskTag.setVisibility(View.VISIBLE);
		msgYrqlTaskTag.startAnimation(mShowAction);
		msgYrqlTaskPlayImageBtn.setText("拍摄");
	}

	/**
	 * Leaving image-task mode hides the tag and restores the button label.
	 */
	private void stopYrqlImageTask() {
		msgYrqlTaskTag.setVisibility(View.GONE);
		msgYrqlTaskPlayImageBtn.setText("Play");
	}

	/**
	 * Read by choosePhotoCallback.onS to decide whether the chosen photo is sent as a task answer.
	 * showChoosePicture sets it just before the chooser opens.
	 */
	private boolean isChoosePictureTask = false;

	private void showChoosePicture(boolean isChoosePictureTask) {
		this.isChoosePictureTask = isChoosePictureTask;
		showChoosePhoto(choosePhotoCallback);
	}

	/**
	 * One listener serves every button and dispatches by view id.
	 */
	private OnClickListener onBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			btnVoice();
			int i = v.getId();
			if (i == R.id.msgBackView) {
				finish();
			} else if (i == R.id.msgUsrInfoView) {
				showUsrInfo();
			} else if (i == R.id.msgYrqlTaskTag) {
				stopYrqlImageTask();
			} else if (i == R.id.msgYrqlTaskPlayImageBtn) {
				// A second press while image-task mode is active does nothing.
				if (!isOnImageTask()) {
					startYrqlImageTask();
				}

			} else if (i == R.id.msgYrqlTaskPlayVoiceBtn) {
				// 语音任务由按住说话的触摸监听处理
			} else if (i == R.id.msgYrqlTaskPlayPictureBtn) {
				showChoosePicture(true);
			} else if (i == R.id.msgYrqlTaskChoice1
					|| i == R.id.msgYrqlTaskChoice2
					|| i == R.id.msgYrqlTaskChoice3
					|| i == R.id.msgYrqlTaskChoice4) {
				// The answer text is the task text, a colon, a newline, then the button label. For
				// task text "Q" and label "A", the message is "Q:\nA".
				Button choiceBtn = (Button) v;
				String msg = yrqlInfo.getTaskText() + ":\n"
						+ choiceBtn.getText();
				sendYrqlTextTaskMsg(msg, yrqlInfo.getCurrentTaskId());
			}
		}
	};

	// 相机
	private boolean isCameraFrmShow = false;
	private boolean isCameraReleased = true;
	ChoosePhotoCallback choosePhotoCallback = new ChoosePhotoCallback() {

		@Override
		public void onS(File photo) {
			// deleteOnExit only schedules the file for removal when the VM exits. The task handler
			// is attached only when the chooser was opened for a picture task.
			photo.deleteOnExit();
			HxMsgHandler.sendImageMessage(currentUser, photo, "",
					isChoosePictureTask ? getTaskMsgHandler() : null);
		}

		@Override
		public void onE() {

		}

	};

	/**
	 * Static, but it opens the user screen from chatActivity, so a live instance is needed.
	 */
	public static void showUsrInfo() {
		UserInfoActivity.open(chatActivity, currentUser, unLockStep);
	}

	/**
	 * Toggles the camera frame. Closing relocks the text field, restores the banner and leaves
	 * image-task mode. Opening raises the main layout to screen height plus width while it slides
	 * down by one width, then restores the saved height. For example, with width 1080 and height
	 * 1920, the layout is 3000 tall during the slide.
	 */
	private void doCameraFrmChange(int duration) {

		int sh = GValue.getSH();
		int sw = GValue.getSW();
		if (isCameraFrmShow) {
			isCameraFrmShow = false;
			inputFrameView.lockEditText();
			cameraFrm.setVisibility(View.GONE);
			msgTopBanner.setVisibility(View.VISIBLE);
			stopYrqlImageTask();
		} else {
			isCameraFrmShow = true;
			inputFrameView.unLockEditText();
			final LayoutParams lp = msgMainLayout.getLayoutParams();
			final int orgH = lp.height;
			lp.height = sh + sw;

			msgMainLayout.setLayoutParams(lp);
			msgTopBanner.setVisibility(View.GONE);
			cameraFrm.setVisibility(View.VISIBLE);
			// 显示为滚动效果
			TranslateAnimation mShowAction = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, -1 * sw, Animation.ABSOLUTE, 0);

			mShowAction.setDuration(duration);
			mShowAction.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					lp.height = orgH;
					msgMainLayout.setLayoutParams(lp);
				}
			});

			msgMainLayout.startAnimation(mShowAction);
		}
	}

	/**
	 * Closes the camera frame without animation, ends page tracking and releases locally cached
	 * bitmaps.
	 */
	public void hide() {
		if (isCameraFrmShow) {
			doCameraFrmChange(0);
		}
		UAgent.onPageEnd(TAG);
		ImageUtil.clearLocalBitmap();
	}

	/**
	 * Reacts only to messages from the current partner. It clears the unread count and reloads the
	 * list on the UI thread.
	 */
	public static void onNewMsg(String from) {
		if (conversation == null || chatActivity == null || from == null) {
			return;
		}
		if (from.equals(currentUser.getHuanXinId())) {
			chatActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					conversation.resetUnreadMsgCount();
					chatActivity._onMessageCountChange(true);
				}
			});
		}
	}

	/**
	 * Unlike onNewMsg, this does not check the sender. The caller decides whether the list is
	 * reloaded.
	 */
	public static void onMessageCountChange(final boolean reload) {
		if (conversation == null || chatActivity == null) {
			return;
		}
		chatActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatActivity._onMessageCountChange(reload);
			}
		});
	}

	/**
	 * yrql partners get the avatar blurred by their own blur level. The corner radius is applied
	 * only when corner is non-null.
	 */
	private Bitmap getTxImage(Integer corner) {
		Bitmap b;
		if (currentUser.isYrql()) {
			b = ImageUtil.fastblur(this, userTxBitmap,
					currentUser.getTxImageBlur());
		} else {
			b = userTxBitmap;
		}

		if (corner != null) {
			b = ImageUtil.getCornerBitmap(b, corner.intValue());
		}
		return b;
	}

	private void _onMessageCountChange(boolean reload) {

		// For yrql partners, the task countdown is refreshed and the blurred avatar is rebuilt,
		// since the blur level comes from currentUser.
		if (currentUser != null && currentUser.isYrql()) {
			refreshYrqlInfoTaskOnMsg();
			userTxBitmapBlur = getTxImage(20);
		}
		if (reload)
			refreshMessageList();
		msgViewAdapter.notifyDataSetChanged();
		// After the adapter is notified, the list jumps to the newest item and the empty-state
		// image is hidden.
		msgListView.setSelection(msgViewAdapter.getCount() - 1);
		msgNoMsgBg.setVisibility(View.GONE);
	}

	private boolean isOnImageTask() {
		return msgYrqlTaskTag.getVisibility() == View.VISIBLE;
	}

	/**
	 * Drives hold-to-record for both voice buttons. A press starts recording and then shares the
	 * move handling that updates the hint. Release either discards the recording or sends it.
	 */
	class PressToSpeakListen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// If the recorder refuses to start, the press is consumed and nothing else
				// happens.
				if (!pressSpeaker.onPressToSpeakStart(currentUser.getUserId())) {
					return true;
				}
				v.setPressed(true);
				// fall through: update the recording hint
			case MotionEvent.ACTION_MOVE:
				// A negative Y means the finger has moved above the button's top edge. That
				// position switches the hint to release-to-cancel, and releasing there discards
				// the recording.
				if (event.getY() < 0) {
					pressSpeaker.recordingHint
							.setText(getString(R.string.release_to_cancel));
					pressSpeaker.recordingHint
							.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					pressSpeaker.recordingHint
							.setText(getString(R.string.move_up_to_cancel));
					pressSpeaker.recordingHint.setBackgroundColor(0);
				}
				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				pressSpeaker.recordingContainer.setVisibility(View.INVISIBLE);
				// The wake lock is released only if it is still held.
				if (pressSpeaker.wakeLock.isHeld()) {
					pressSpeaker.wakeLock.release();
				}
				if (event.getY() < 0) {
					// discard the recorded audio.
					pressSpeaker.voiceRecorder.discardRecording();
				} else {
					// stop recording and send voice file
					String noPermissionMsg = getResources().getString(
							R.string.Recording_without_permission);
					String tooShortMsg = getResources().getString(
							R.string.The_recording_time_is_too_short);

					String sendFailMsg = getResources().getString(
							R.string.send_failure_please);
					try {
						int length = pressSpeaker.voiceRecorder
								.stopRecoding();
						// A positive length is sent. The value -1011 shows the no-permission
						// message, and any other result shows the too-short message.
						if (length > 0) {
							HxMsgHandler.sendVoiceMessage(
									currentUser,
									pressSpeaker.voiceRecorder
											.getVoiceFilePath(),
									pressSpeaker.voiceRecorder
											.getVoiceFileName(currentUser
													.getUserId()), Integer
											.toString(length), false,
									v == msgYrqlTaskPlayVoiceBtn ? getTaskMsgHandler()
											: null);
						} else if (length == -1011) {
							toast(noPermissionMsg);
						} else {
							toast(tooShortMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						toast(sendFailMsg);
					}
				}
				return true;
			default:
				// Any other action, such as a cancel, hides the recording UI and discards the
				// audio. The event is left unconsumed.
				pressSpeaker.recordingContainer.setVisibility(View.INVISIBLE);
				if (pressSpeaker.voiceRecorder != null)
					pressSpeaker.voiceRecorder.discardRecording();
				return false;
			}
			return true;
		}
	}

	/**
	 * Receives send and camera requests from InputerBar and maps them to HxMsgHandler calls or
	 * camera toggles.
	 */
	private InputerBar.OutputListener outputListener = new InputerBar.OutputListener() {

		@Override
		public void onSendVoice(String filePath, String fileName,
				String voiceLength, boolean isResend) {
			HxMsgHandler.sendVoiceMessage(currentUser, filePath, fileName,
					voiceLength, isResend, null);
		}

		@Override
		public void onSendText(String text) {
			HxMsgHandler.sendTextMessage(currentUser, text, null);
		}

		@Override
		public void onSendImage() {
			// A photo sent while image-task mode is active counts as the task answer.
			showChoosePicture(isOnImageTask());
		}

		@Override
		public void onSendSticker(String packageName, String id) {
			Integer sid = null;
			try {
				// Sticker ids are sent one lower than received: "3" becomes "2". Ids that are not
				// numbers send nothing.
				sid = Integer.parseInt(id) - 1;
			} catch (NumberFormatException e) {
				sid = null;
			}
			if (sid != null) {
				HxMsgHandler.sendStickerMessage(currentUser, packageName, ""
						+ sid);
			}
		}

		@Override
		public void onPickPicture() {
			showChoosePicture(false);
		}

		@Override
		public void onInviteGame() {
			GameActivity.open(ChatActivity.this, WeGameUtil.getIface(), true);
		}

		@Override
		public void onOpenCamera() {
			// The open and close requests act only when the camera frame is in the other state;
			// onToggleCamera always flips it.
			if (!isCameraFrmShow)
				doCameraFrmChange(500);
		}

		@Override
		public boolean isCameraOpen() {
			return isCameraFrmShow;
		}

		@Override
		public void onCloseCamera() {
			if (isCameraFrmShow)
				doCameraFrmChange(500);
		}

		@Override
		public void onToggleCamera() {
			doCameraFrmChange(500);
		}

		@Override
		public String getTargetUserId() {
			return currentUser.getHuanXinId();
		}
	};

	/**
	 * Maps a user id to the last task step recorded for that user. A stored null value reads the
	 * same as a missing entry.
	 */
	private HashMap<String, Integer> unlockHintHistory = new HashMap<String, Integer>();

	public int getUnlockStep() {
		return unLockStep;
	}

	/**
	 * Decides whether to show an unlock tip by comparing the current task step with the recorded
	 * one. For example, recorded 2 and current step 3 gives step 3, a tip, and records 3. If the
	 * task then disappears after a recorded 5, the step becomes 6 and the final tip shows once,
	 * because the record is cleared.
	 */
	private void doUnlockHintIfNeed() {
		boolean hintNeed;

		Integer history = unlockHintHistory.get(currentUser.getUserId());
		if (yrqlInfo == null) {
			// 如果当前没有任务
			if (history == null) {
				// 并且没有记录
				hintNeed = false;
				unLockStep = 100;
			} else {
				// 有记录
				hintNeed = true;
				unLockStep = history + 1;
				unlockHintHistory.put(currentUser.getUserId(), null);
			}
		} else {
			// 如果现在有任务
			int currStep = yrqlInfo.getCurrentTaskStep();

			if (history == null) {
				// 并且没有记录
				hintNeed = false;
				unLockStep = currStep;
				unlockHintHistory.put(currentUser.getUserId(), unLockStep);
			} else if (history == currStep) {
				// 步骤一致
				hintNeed = false;
				unLockStep = currStep;
			} else {
				// 步骤不一致
				hintNeed = true;
				unLockStep = currStep;
				unlockHintHistory.put(currentUser.getUserId(), unLockStep);
			}
		}
		if (hintNeed) {
			String tips = null;
			String toastStr = null;
			// The tip describes the stage just finished, one below unLockStep. Cases 1 to 4 add a
			// toast when the user's own profile lacks the matching field. Case 5 shows the final
			// tip directly, with the finish image.
			switch (unLockStep - 1) {
			case 1:
				tips = "完成第一阶段任务！\n成功解锁对方星座:"
						+ (TextUtils.isEmpty(currentUser.getConstellation()) ? "未填写"
								: currentUser.getConstellation()) + "!";
				if (TextUtils.isEmpty(UserApi.getMyInfo().getConstellation())) {
					toastStr = "您的星座信息未完善，点击头像可完善信息";
				}
				break;
			case 2:
				tips = "完成第二阶段任务！\n成功解锁对方的职业,"
						+ (TextUtils.isEmpty(currentUser.getProfession()) ? "未填写"
								: currentUser.getProfession()) + "!";
				if (TextUtils.isEmpty(UserApi.getMyInfo().getProfession())) {
					toastStr = "您的职业信息未填写，点击个人头像可完善信息";
				}
				break;
			case 3:
				tips = "完成第三阶段任务！\n成功解锁对方喜欢的\n美食:"
						+ (TextUtils.isEmpty(currentUser.getFoodLike()) ? "未填写"
								: currentUser.getFoodLike())
						+ "\n运动:"
						+ (TextUtils.isEmpty(currentUser.getSportLike()) ? "未填写"
								: currentUser.getSportLike());
				if (TextUtils.isEmpty(UserApi.getMyInfo().getSportLike())
						|| TextUtils.isEmpty(UserApi.getMyInfo().getFoodLike())) {
					toastStr = "您喜欢的美食、运动信息未填写，点击个人头像可完善信息";
				}
				break;
			case 4:
				tips = "完成第四阶段任务！\n成功解锁对方足迹,"
						+ (TextUtils.isEmpty(currentUser.getFootprint()) ? "未填写"
								: currentUser.getFootprint()) + "!";
				if (TextUtils.isEmpty(UserApi.getMyInfo().getFootprint())) {
					toastStr = "您的足迹信息未填写，点击个人头像可完善信息";
				}
				break;
			case 5:
				tips = null;
				showUnlockTips("恭喜完成所有情侣任务~\n你们必定是注定的一对~\n要珍惜彼此啊啊啊！！\n成功解锁对方获得的情侣评价",
						null, true);
				break;
			default:
				break;
			}
			if (tips != null)
				showUnlockTips(tips, toastStr, false);
		}
	}

	/**
	 * Holds the toast for the current tip until the tip is hidden. hideUnLockTips shows it once,
	 * then clears it.
	 */
	private String unLockTipsToastStr;

	private void sendYrqlTextTaskMsg(String msg, String userTaskId) {
		HxMsgHandler.sendTextMessage(currentUser, msg, getTaskMsgHandler());
	}

	/**
	 * Requires a non-null yrqlInfo. The task id and text are captured now, so a later refresh
	 * cannot change what is attached. The message passed to onBoxMsg is tagged with both, and
	 * success calls onFinishTask.
	 */
	private HxMsgHandler.OnSendMessage getTaskMsgHandler() {
		final String taskId = yrqlInfo.getCurrentTaskId();
		final String taskText = yrqlInfo.getTaskText();
		return new HxMsgHandler.OnSendMessage() {

			@Override
			public void onS(Object data) {
				onFinishTask();
			}

			@Override
			public void onE(Object data) {
			}

			@Override
			public void onBoxMsg(EMMessage msg) {
				msg.setAttribute("yrql_task", taskId);
				msg.setAttribute("yrql_task_text", taskText);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 发布了情侣任务的消息
						msgYrqlTaskActionFrm.setVisibility(View.GONE);
						if (isOnImageTask()) {
							inputerBar.setModeKeyboard(null);
						}
					}
				});
			}
		};
	}

	/**
	 * The banner is hidden at once. The finish is then reported through YrqlApi. On success the
	 * banner is refreshed, unmask is called, and a "yrql_task_finish" command carrying this user's
	 * id goes to the partner. Any exception in that step is swallowed.
	 */
	private void onFinishTask() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isOnImageTask()) {
					stopYrqlImageTask();
					inputerBar.setModeKeyboard(null);
				}
				hideYrqlTask();
			}
		});
		YrqlApi.yrqlTaskFinish(currentUser.getMatchId(), new DmCallback() {
			@Override
			public void onSucc(Object data) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshYrqlInfoTask();
							unmask();
						}
					});
					HxMsgHandler.sendCmdMessage(currentUser.getHuanXinId(),
							"yrql_task_finish", null,
							"userId", G.getUserId());

				} catch (Exception e) {
				}
			}

		});

	}

	public void startGuide() {
		// Shown only while Core reports the "guideMsgShown" guide as not yet shown.
		if (!Core.isGuideShown("guideMsgShown")) {
			Guide guide = new Guide(this);
			guide.setButtonY(GValue.getSW());
			final ImageView view = guide
					.getImageView(R.drawable.newer_guide_android_4);
			guide.show(null);
			// The image is positioned 20 ms later, once it has a width. It sits just below the
			// task bar, centred horizontally. For example, width 1080 and image width 400 give x =
			// 540 − 200 = 340.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					float y = msgYrqlTaskBar.getHeight();
					float x = (float) (GValue.getSW(0.5) - view.getWidth() * 0.5);
					view.setX(x);
					view.setY(y);
				}
			}, 20);
		}
	}

	private View unLockTips;
	private View unLockTipsFrm;
	private TextView unLockTipsText;
	private ImageView unLockImageView;

	public void showUnlockTips(String tips, String toastStr, boolean finish) {
		unLockTipsToastStr = toastStr;
		// The tip views are looked up once, on first use. Touching the frame hides the tip.
		if (unLockTips == null) {
			unLockTips = findViewById(R.id.unLockTips);
			unLockTipsFrm = findViewById(R.id.unLockTipsFrm);
			unLockTipsText = (TextView) findViewById(R.id.unLockTipsText);
			unLockImageView = (ImageView) findViewById(R.id.unLockImageView);
			unLockTipsFrm.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideUnLockTips();
					return false;
				}
			});
		}

		unLockTipsText.setText(tips);
		unLockImageView
				.setImageResource(finish ? R.drawable.lover_task_finish
						: R.drawable.unlock_speed_up);
		unLockTipsFrm.setVisibility(View.VISIBLE);
		// Slides the tip in from one screen width to the right over 500 ms.
		TranslateAnimation mShowAction = new TranslateAnimation(
				Animation.ABSOLUTE, GValue.getSW(), Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		mShowAction.setDuration(500);
		unLockTips.startAnimation(mShowAction);
	}

	/**
	 * Slides the tip out to the left by its own width. When the slide ends, the frame is hidden
	 * and any pending toast is shown.
	 */
	public void hideUnLockTips() {
		// 显示为滚动效果
		TranslateAnimation mShowAction = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -1
						* unLockTips.getWidth(), Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);

		mShowAction.setDuration(500);
		mShowAction.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				unLockTipsFrm.setVisibility(View.GONE);
				if (unLockTipsToastStr != null) {
					toast(unLockTipsToastStr);
					unLockTipsToastStr = null;
				}
			}
		});
		unLockTips.startAnimation(mShowAction);
	}

	public void doGameInvite(String gameName, String url) {
		HxMsgHandler.sendGameInvite(currentUser, gameName, url);
	}

}
