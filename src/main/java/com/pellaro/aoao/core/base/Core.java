/*
 * Base activity that registers the chat SDK ack and cmd receivers and a connection listener in
 * onCreate and removes them in onDestroy. It also exposes static helpers that work through shared
 * static state: mainActivity for login checks and guide flags, and activityOn with
 * CURRENT_PAGE_KEY for toasts, alerts and page checks. login2HX logs in to the chat server with
 * the id from G and, on success, hands control to the subclass through onFinishLogin2HX on the UI
 * thread. A disconnect for a removed account or a login elsewhere ends in Logout, which clears
 * stored entries and restarts the entry activity.
 */
package com.pellaro.aoao.core.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.util.NetUtils;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.activity.YrqlActivity;
import com.pellaro.aoao.core.contrler.HxMsgHandler;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.utils.ImageUtil;

import java.util.Date;

public abstract class Core extends BaseActivity {
	private static final String TAG = "DM_Core";

	public static final String PAGE_HOME = "HOME";
	public static final String PAGE_CHAT = "CHAT";
	public static final String PAGE_INFO = "INFO";
	public static final String PAGE_YRQL = "YRQL";
	public static final String PAGE_WEB = "WEB";
	public static final String PAGE_INTRODUCE = "INTRODUCE";

	/**
	 * Gates success handling in login2HX: hasLoginHX is set and onFinishLogin2HX reached only
	 * while this is true.
	 */
	protected boolean isLogining = true;
	/**
	 * Assigned elsewhere; showYrqlPage, isGuideShown, clearGuideHistory and hasLogin dereference
	 * it, while getAttr2 returns "" and setAttr2 does nothing while it is null.
	 */
	public static MainActivity mainActivity;
	protected boolean hasLogin = false;
	protected boolean hasLoginHX = false;

	/**
	 * Activity last reported through setActivityOn; toastTry, alertTry, alertWithImage and
	 * showHomePage do nothing while it is null.
	 */
	private static BaseActivity activityOn;
	private final MyConnectionListener connectionListener = new MyConnectionListener();
	/**
	 * Static, so one receiver instance serves every Core activity; each onCreate registers it on
	 * its own context and each onDestroy unregisters it from that context.
	 */
	public static BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			HxMsgHandler.handleCmdMsg(context, intent);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerMsgReceiver();
	}

	public abstract void showTips(String tip);

	@Override
	protected void onDestroy() {
		// Pairs with registerMsgReceiver in onCreate; unregisterReceiver throws
		// IllegalArgumentException for a receiver not registered on this context.
		unregisterReceiver(HxMsgHandler.ackMessageReceiver);
		unregisterReceiver(cmdMessageReceiver);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		super.onDestroy();
	}

	/**
	 * Reads from the private "AOAO" preferences; a null activity and an absent key both give "",
	 * so callers cannot tell a missing value from an empty one.
	 */
	public static String getAttr(Activity act, String key) {
		String rsl = "";
		if (act == null) {
			return rsl;
		}
		SharedPreferences sp = act.getSharedPreferences("AOAO",
				Activity.MODE_PRIVATE);
		rsl = sp.getString(key, null);
		if (rsl == null) {
			rsl = "";
		}
		return rsl;
	}

	/**
	 * commit writes synchronously, so the value is stored when this returns; a null activity is
	 * ignored.
	 */
	public static void setAttr(Activity act, String key, String value) {
		if (act == null) {
			return;
		}
		SharedPreferences sp = act.getSharedPreferences("AOAO",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Goes through mainActivity, so it returns "" until mainActivity is assigned.
	 */
	public static String getAttr2(String key) {
		return getAttr(mainActivity, key);
	}

	public static void setAttr2(String key, String value) {
		setAttr(mainActivity, key, value);
	}

	protected void registerMsgReceiver() {

		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		// Priority orders this receiver among others for ordered broadcasts of the ack action.
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(HxMsgHandler.ackMessageReceiver,
				ackMessageIntentFilter);
		registerReceiver(cmdMessageReceiver, new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction()));

		// 注册一个连接状态监控client
		EMChatManager.getInstance()
				.addConnectionListener(connectionListener);
		// setAppInited is called only after both receivers and the listener are in place.
		EMChat.getInstance().setAppInited();
	}

	public static BaseActivity getActivityOn() {
		return activityOn;
	}

	/**
	 * The page key drives isChatActivityOn, isYrqlActivityOn and isHomeActivityOn, so it must be
	 * one of the PAGE_ constants for those checks to match.
	 */
	public static void setActivityOn(BaseActivity _activityOn,
			String _CURRENT_PAGE_KEY) {
		activityOn = _activityOn;
		CURRENT_PAGE_KEY = _CURRENT_PAGE_KEY;
	}

	/**
	 * Returns false when there is no current activity and the tip is dropped; unlike alertTry,
	 * toast is called on the caller's thread.
	 */
	public static boolean toastTry(String tip) {
		boolean rsl = false;
		if (activityOn != null) {
			activityOn.toast(tip);
			rsl = true;
		}
		return rsl;
	}

	/**
	 * Posts the alert to the UI thread so it can be called from other threads; the runnable reads
	 * activityOn when it runs, not when it is posted.
	 */
	public static boolean alertTry(final String msg) {
		boolean rsl = false;
		if (activityOn != null) {
			activityOn.runOnUiThread(new Runnable() {
				public void run() {
					activityOn.alert(msg);
				}
			});
			rsl = true;
		}
		return rsl;
	}

	/**
	 * Shows a two-button confirm with an image loaded from imgUrl with the given radius above the
	 * tip text; cb.onSucc gets "1" for the right button and "0" for the left, and cb is never
	 * called when no activity is current.
	 */
	public static void alertWithImage(String imgUrl, String tip,
			String title, String btnLeft, String btnRight, final int radius,
			final DmCallback cb) {
		BaseActivity activity = Core.getActivityOn();
		if (activity == null) {
			Log.e(TAG, "activityOn null:" + (activity == null));
			return;
		}

		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cntView = layoutInflater.inflate(
				R.layout.customdialog_cnt_img_txt_view, null);
		ImageView img = (ImageView) cntView.findViewById(R.id.custDCITImage);
		ImageUtil.displayImage(img, imgUrl, radius);
		TextView tipView = (TextView) cntView.findViewById(R.id.custDCITText);
		tipView.setText(tip);

		activity.confirm(cntView, btnRight, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cb.onSucc("1");
			}
		}, btnLeft, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cb.onSucc("0");
			}
		}, title);
	}

	/**
	 * Clears seven stored entries through the inherited setAttr, logs out of the chat SDK, then
	 * starts the AppBase entry class with clearFlag "Y" and finishes this activity.
	 */
	public void Logout() {
		setAttr("userPhone", null);
		setAttr("userPassword", null);
		setAttr("yrqlAttrData", null);
		setAttr("sysLastLoginPhone", null);
		setAttr("shequTxImageChange", null);
		setAttr("shequRegister", null);
		setAttr("shequUserNameChange", null);
		EMChatManager.getInstance().logout();
		Intent intent = new Intent(this, G.getAppIns().getEntryClass());
		intent.putExtra("clearFlag", "Y");
		startActivity(intent);

		finish();
	}

	/**
	 * Replaces the current activity with MainActivity unless the home page key is current or no
	 * activity is set.
	 */
	public static void showHomePage() {
		if (!isHomeActivityOn() && activityOn != null) {
			Intent intent = new Intent(activityOn, MainActivity.class);
			activityOn.startActivity(intent);
			activityOn.finish();
		}
	}

	/**
	 * The check is mainActivity.hasLogin; without it the user gets a toast and openButHxNotLogin
	 * is recorded instead of opening the chat.
	 */
	public static void showChatPage(BaseActivity activity, JsonUser user) {
		if (!hasLogin()) {
			activity.toast("亲爱的，通讯异常，恋爱君迷路了，稍后再来找我哦");
			UAgent.raise(UEventCodes.openButHxNotLogin);
		} else
			ChatActivity.open(activity, user);
	}

	public static void showYrqlPage() {
		showYrqlPage("main");
	}

	/**
	 * Does nothing while the YRQL page is current; otherwise needs mainActivity.hasLogin, then
	 * starts YrqlActivity from mainActivity with src in the "src" extra whatever its value.
	 */
	public static void showYrqlPage(String src) {
		if (!isYrqlActivityOn()) {
			if (!mainActivity.hasLogin) {
				mainActivity.toast("登陆后才能匹配一日情侣");
			} else if ("main".equals(src)) {
				Intent intent = new Intent(mainActivity, YrqlActivity.class);
				intent.putExtra("src", src);
				mainActivity.startActivity(intent);
			} else {
				Intent intent = new Intent(mainActivity, YrqlActivity.class);
				intent.putExtra("src", src);
				mainActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Null until the first setActivityOn call, so every isXxxActivityOn check returns false before
	 * then.
	 */
	public static String CURRENT_PAGE_KEY;

	/**
	 * Marks the guide shown on the first check: the first call for a key returns false, and every
	 * later call returns true until clearGuideHistory runs.
	 */
	public static boolean isGuideShown(String key) {
		boolean rsl = "Y".equals(mainActivity.getAttr(key));
		if (!rsl) {
			mainActivity.setAttr(key, "Y");
		}
		return rsl;
	}

	public static void clearGuideHistory() {
		mainActivity.setAttr(Attrs.GUIDE_HOME_SHOWN, null);
		mainActivity.setAttr(Attrs.GUIDE_MSG_SHOWN, null);
		mainActivity.setAttr(Attrs.GUIDE_YRQL_SHOWN, null);
	}

	/**
	 * Reads mainActivity's hasLogin, not this instance's hasLoginHX.
	 */
	public static boolean hasLogin() {
		return mainActivity.hasLogin;
	}

	public static boolean isChatActivityOn() {
		return PAGE_CHAT.equals(CURRENT_PAGE_KEY);
	}

	public static boolean isYrqlActivityOn() {
		return PAGE_YRQL.equals(CURRENT_PAGE_KEY);
	}

	public static boolean isHomeActivityOn() {
		return PAGE_HOME.equals(CURRENT_PAGE_KEY);
	}

	/**
	 * Called on the UI thread after a successful chat login, unless login2HX ran with isOnly true.
	 */
	public abstract void onFinishLogin2HX(final String phone, final String password);

	/**
	 * Start time of the pending chat login in milliseconds, reset to 0 on success; the delayed
	 * check in login2HX compares against it.
	 */
	private long lastTimeLoginHx = 0;

	/**
	 * Example: a call at time t whose login succeeds at t+3000 ms sets lastTimeLoginHx to 0, so
	 * the check at t+10000 raises nothing; if no success arrives, loginHxError with eMsg
	 * "timeout10s" is raised. The check is scheduled before the empty id or password test, so an
	 * early return also ends in that event.
	 */
	public void login2HX(final String phone, final String password, final boolean isOnly) {
		final String username = G.getHxId();
		lastTimeLoginHx = new Date().getTime();
		// new Handler() binds to the calling thread's Looper, so login2HX must be called on a
		// thread that has one, such as the UI thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (lastTimeLoginHx != 0) {
					if (new Date().getTime() - lastTimeLoginHx >= 10000) {
						UAgent.raise(UEventCodes.loginHxError, "eMsg",
								"timeout10s");
					}
				}

			}
		}, 10000);
		UAgent.raise(UEventCodes.loginHxStart);
		Log.v(TAG, "start Login HX:" + username);
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			return;
		}
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(username, password, new EMCallBack() {
			@Override
			public void onSuccess() {
				lastTimeLoginHx = 0;
				if (isLogining) {
					hasLoginHX = true;
					UAgent.raise(UEventCodes.loginHxSuccs);
					Log.v(TAG, "succ Login HX");

					if (!isOnly) {
						// The subclass callback is posted to the UI thread rather than run inside
						// the SDK callback.
						runOnUiThread(new Runnable() {
							public void run() {
								onFinishLogin2HX(phone, password);
							}
						});
					}

				}
			}

			@Override
			public void onError(int code, final String message) {
				UAgent.raise(UEventCodes.loginHxError, "eMsg", message);
				toast("登陆失败：" + message);
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/**
	 * Receives chat server connection changes between registerMsgReceiver and onDestroy.
	 */
	private class MyConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
			Log.e(TAG, "成功链接环信，onConnected");
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {
				// Both strings are read when the runnable is built, before it is posted to the UI
				// thread.
				final String st1 = getResources().getString(
						R.string.Less_than_chat_server_connection);
				final String st2 = getResources().getString(
						R.string.the_current_network);

				public void run() {
					// -1023: account removed
					if (error == -1023) {
						toast("账号已被移除，连接断开");
						Logout();
						return;
					// -1014: account logged in elsewhere
					} else if (error == -1014) {
						toast("账号已在其它地方登陆，连接断开");
						Logout();
						return;
					} else {
						// For other codes the drop is only logged when a network exists; without
						// one the user sees st2.
						if (NetUtils.hasNetwork(Core.this)) {
							Log.e(TAG, "链接被断开：" + st1);
						} else {
							toast(st2);
						}
					}
				}
			});
		}
	}
}
