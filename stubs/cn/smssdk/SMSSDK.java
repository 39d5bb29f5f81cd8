// Stand-in for MobTech SMSSDK, the SMS verification code service: it makes a random code per phone,
// logs the text it would send (tag SMSSDK) and checks submitted codes. Events reach the handlers on
// a worker thread.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	public static void initSDK(Context c, String appKey, String appSecret) {
	}

	public static void registerEventHandler(EventHandler h) {
		handlers.add(h);
	}

	public static void unregisterAllEventHandler() {
		handlers.clear();
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(country + phone, code);
		Log.i("SMSSDK", "to +" + country + " " + phone + ": 您的验证码是 " + code);
		report(2, -1, "sent");
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String want = codes.get(country + phone);
		if (want != null && want.equals(code)) {
			codes.remove(country + phone);
			report(3, -1, "verified");
		} else {
			report(3, 0, new Throwable("verification code does not match"));
		}
	}

	/** The code last sent to the phone and not yet used, or null (for tests: the user reading the SMS). */
	public static String lastCode(String country, String phone) {
		return codes.get(country + phone);
	}

	private static void report(final int event, final int result, final Object data) {
		new Thread("SMSSDK") {
			public void run() {
				for (EventHandler h : handlers) {
					h.afterEvent(event, result, data);
				}
			}
		}.start();
	}
}
