// Stand-in for the EaseMob chat SDK's EMChatManager: the chat client. It talks over HTTP to the
// stand-in server's chat relay (http://im.example/chat/...): login checks the account made at
// sign-up, sendMessage uploads image/voice files to the file store and posts the message, and
// while logged in a poller fetches the user's inbox. Incoming CMD messages go out as a broadcast
// on getCmdMessageBroadcastAction() with the extra "message"; the others join their conversation
// and go to the registered EMEventListeners. All of that runs on the main looper.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.util.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
	private static final String TAG = "EMChatManager";
	static final String RELAY = "http://im.example/chat/";
	static final String FILE_STORE = "http://files.example/up?name=";
	/** How long the poller waits before each fetch; tests may set Long.MAX_VALUE and call fetchNow(). */
	public static long pollIntervalMs = 300;

	private static final EMChatManager instance = new EMChatManager();
	private Context appContext;
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final List<EMEventListener> eventListeners = new CopyOnWriteArrayList<EMEventListener>();
	private volatile String currentUser, token;
	private volatile boolean connected;
	private volatile Thread poller;

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized void init(Context c) {
		appContext = c.getApplicationContext();
		stopSession();
		conversations.clear();
		connectionListeners.clear();
		eventListeners.clear();
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg." + pkg();
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg." + pkg();
	}

	private String pkg() {
		return appContext == null ? "" : appContext.getPackageName();
	}

	public void addConnectionListener(EMConnectionListener l) {
		connectionListeners.add(l);
	}

	public void removeConnectionListener(EMConnectionListener l) {
		connectionListeners.remove(l);
	}

	public void registerEventListener(EMEventListener l) {
		eventListeners.add(l);
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public synchronized EMConversation getConversation(String user) {
		Map<String, EMConversation> mine = conversations.get(currentUser);
		if (mine == null) {
			conversations.put(currentUser, mine = new HashMap<String, EMConversation>());
		}
		EMConversation c = mine.get(user);
		if (c == null) {
			mine.put(user, c = new EMConversation());
		}
		return c;
	}

	/** Loads the latest messages of each of the user's conversations; older ones stay in the history. */
	public synchronized void loadAllConversations() {
		Map<String, EMConversation> mine = conversations.get(currentUser);
		for (EMConversation c : mine == null ? new java.util.ArrayList<EMConversation>() : mine.values()) {
			c.load();
		}
	}

	public boolean isConnected() {
		return currentUser != null && connected;
	}

	public void login(final String user, final String pwd, final EMCallBack cb) {
		new Thread("EMChat-login") {
			public void run() {
				JSONObject r;
				try {
					r = call("login", new JSONObject().put("user", user).put("pwd", pwd));
				} catch (Exception e) {
					cb.onError(-1001, String.valueOf(e.getMessage()));
					return;
				}
				if (r.has("error")) {
					cb.onError(r.optInt("error"), r.optString("msg"));
					return;
				}
				synchronized (EMChatManager.this) {
					stopSession();
					currentUser = user;
					token = r.optString("token");
					connected = true;
					poller = new Poller();
					poller.start();
				}
				cb.onSuccess();
				connected();
			}
		}.start();
	}

	public synchronized void logout() {
		final String t = token;
		stopSession();
		if (t != null) {
			new Thread("EMChat-logout") {
				public void run() {
					try {
						call("logout", new JSONObject().put("token", t));
					} catch (Exception e) {
						Log.e(TAG, "logout: " + e);
					}
				}
			}.start();
		}
	}

	private void stopSession() {
		Thread p = poller;
		poller = null;
		if (p != null) {
			p.interrupt();
		}
		currentUser = null;
		token = null;
		connected = false;
	}

	/** Sends the nick to the relay in the background; false when not logged in. */
	public boolean updateCurrentUserNick(final String nick) {
		final String t = token;
		if (t == null) {
			return false;
		}
		new Thread("EMChat-nick") {
			public void run() {
				try {
					call("nick", new JSONObject().put("token", t).put("nick", nick));
				} catch (Exception e) {
					Log.e(TAG, "nick: " + e);
				}
			}
		}.start();
		return true;
	}

	public void sendMessage(final EMMessage msg, final EMCallBack cb) {
		msg.status = EMMessage.Status.INPROGRESS;
		final String t = token;
		new Thread("EMChat-send") {
			public void run() {
				JSONObject r;
				try {
					MessageBody b = msg.body;
					if (b instanceof ImageMessageBody) {
						((ImageMessageBody) b).remoteUrl = upload(new File(((ImageMessageBody) b).localUrl));
					} else if (b instanceof VoiceMessageBody) {
						((VoiceMessageBody) b).remoteUrl = upload(new File(((VoiceMessageBody) b).localUrl));
					}
					if (b instanceof ImageMessageBody || b instanceof VoiceMessageBody) {
						cb.onProgress(100, null);
					}
					r = call("send", new JSONObject().put("token", t).put("msg", msg.toJson()));
				} catch (Exception e) {
					r = new JSONObject();
					try {
						r.put("error", -1001).put("msg", String.valueOf(e.getMessage()));
					} catch (Exception ignored) {
					}
				}
				if (r.has("error")) {
					msg.status = EMMessage.Status.FAIL;
					cb.onError(r.optInt("error"), r.optString("msg"));
				} else {
					msg.status = EMMessage.Status.SUCCESS;
					cb.onSuccess();
				}
			}
		}.start();
	}

	/**
	 * Fetches the inbox once on the calling thread and dispatches what arrived (at once on the main
	 * thread, else posted to it). Returns how many messages arrived, or -1 if not logged in.
	 */
	public static int fetchNow() {
		return instance.fetch(instance.token);
	}

	private int fetch(String t) {
		if (t == null) {
			return -1;
		}
		JSONObject r;
		try {
			r = new JSONObject(http(RELAY + "poll?token=" + URLEncoder.encode(t, "UTF-8"), null));
		} catch (Exception e) {
			if (connected && t.equals(token)) {
				connected = false;
				disconnected(-1001);
			}
			return 0;
		}
		if (r.has("error")) {
			synchronized (this) {
				if (!t.equals(token)) {
					return 0; // the answer to a session that has since ended (a new login ends the old one)
				}
				stopSession();
			}
			disconnected(r.optInt("error"));
			return 0;
		}
		if (!connected) {
			connected = true;
			connected();
		}
		JSONArray arr = t.equals(token) ? r.optJSONArray("msgs") : null;
		int n = arr == null ? 0 : arr.length();
		for (int i = 0; i < n; i++) {
			try {
				final EMMessage m = EMMessage.fromJson(arr.getJSONObject(i));
				onMain(new Runnable() {
					public void run() {
						if (t.equals(token)) { // not after the session ended
							dispatch(m);
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "bad message: " + e);
			}
		}
		return n;
	}

	private void dispatch(EMMessage m) {
		if (m.type == EMMessage.Type.CMD) {
			Intent i = new Intent(getCmdMessageBroadcastAction());
			i.putExtra("message", m);
			appContext.sendBroadcast(i);
			return;
		}
		getConversation(m.from).addReceived(m);
		for (EMEventListener l : eventListeners) {
			l.onEvent(m);
		}
	}

	private void connected() {
		for (final EMConnectionListener l : connectionListeners) {
			onMain(new Runnable() {
				public void run() {
					l.onConnected();
				}
			});
		}
	}

	private void disconnected(final int error) {
		for (final EMConnectionListener l : connectionListeners) {
			onMain(new Runnable() {
				public void run() {
					l.onDisconnected(error);
				}
			});
		}
	}

	private static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	private class Poller extends Thread {
		Poller() {
			super("EMChat-poller");
			setDaemon(true);
		}

		public void run() {
			while (poller == this) {
				try {
					Thread.sleep(pollIntervalMs);
				} catch (InterruptedException e) {
					return;
				}
				if (poller == this && EMChat.getInstance().isAppInited()) {
					fetch(token);
				}
			}
		}
	}

	private static JSONObject call(String op, JSONObject body) throws Exception {
		return new JSONObject(http(RELAY + op, body.toString().getBytes("UTF-8")));
	}

	private static String upload(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			String rsl = http(FILE_STORE + URLEncoder.encode(f.getName(), "UTF-8"), readAll(in));
			return new JSONObject(rsl).getString("url");
		} finally {
			in.close();
		}
	}

	/** GET when body is null, else POST of body; answers the response text. Without a network it fails. */
	static String http(String url, byte[] body) throws Exception {
		if (instance.appContext != null && !NetUtils.hasNetwork(instance.appContext)) {
			throw new java.io.IOException("no network");
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		try {
			if (c.getResponseCode() != 200) {
				throw new java.io.IOException("HTTP " + c.getResponseCode() + " " + url);
			}
			return new String(readAll(c.getInputStream()), "UTF-8");
		} finally {
			c.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}
}
