/*
 * Hosts a web game in a WebView and bridges it to the app through a weGameInterface that open
 * stores in a static field before starting the activity. Pages talk to the app by loading URLs
 * containing /WGCMD/. The exit command closes the screen. The invite command builds a link and
 * passes it to onInvite. The login command pushes the user's details into the page through a
 * javascript: URL. Every other link loads in the same WebView. Because iface lives only as long as
 * the process that called open, onCreate checks it first.
 */
package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pellaro.aoao.core.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GameActivity extends BaseActivity {

	/**
	 * Filled from the inviteMode extra; when true, inviteMode=Y is appended to the home URL.
	 */
	private boolean widthInvitMode;
	private WebView webView;
	/**
	 * Set by open before the activity starts, and shared by whichever instance is created next.
	 */
	private static weGameInterface iface;
	/** Only the game portal's own pages are given the user's details. */
	private static final String GAME_HOST = "www.game-portal.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (iface == null) {
			// Restored without the screen that opened the game (the process was killed): the app's login is gone too.
			finish();
			return;
		}
		setContentView(R.layout.activity_game);
		widthInvitMode = getIntent().getBooleanExtra("inviteMode", false);
		String homeUrl = "http://www.game-portal.example/sys/file/190.html?appFlag=Y";
		// An inviteUrl extra from the second open overload replaces the default home page.
		String url = getIntent().getStringExtra("inviteUrl");
		if (!TextUtils.isEmpty(url)) {
			homeUrl = url;
		}

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("DM_TMP", "URL:" + url);
				// Every command URL is consumed by returning true, even when no branch matches, so
				// it is never loaded as a page.
				if (url.indexOf("/WGCMD/") >= 0) {
					if (url.endsWith("exitWeGame")) {
						finish();
						return true;
					} else if (url.indexOf("/WGCMD/invite/") >= 0) {
						// The title is whatever follows the first comma; text after any further
						// comma is dropped.
						String[] data = url.split(",");
						url = data[0];
						String title = "游戏";
						if (data.length > 1) {
							try {
								title = data[1];
								// The raw text's bytes are reread as UTF-8 and then
								// percent-decoded, so "Hi%20there" becomes "Hi there". If this
								// fails, title keeps its last assigned value.
								title = new String(title.getBytes("ISO-8859-1"), "UTF-8");
								title = URLDecoder.decode(title, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						url = url.replace("/WGCMD/invite/", "");
						// The link ends in appId-userId-currentMillis, so each invite carries the
						// sender and a timestamp.
						url += iface.getAppId() + "-" + iface.getUserId() + "-" + System.currentTimeMillis();
						iface.onInvite(title, url);
					}else if(url.indexOf("/WGCMD/login/")>=0 && GAME_HOST.equals(Uri.parse(String.valueOf(view.getUrl())).getHost())){
						// Builds a WGUI.Login call with five quoted arguments: app id, user id,
						// name, image and sex. Each value is escaped first.
						url = "javascript:WGUI.Login(";
						url+="'"+escapeJs(iface.getAppId())+"',";
						url+="'"+escapeJs(iface.getUserId())+"',";
						url+="'"+escapeJs(iface.getUserName())+"',";
						url+="'"+escapeJs(iface.getUserImage())+"',";
						url+="'"+escapeJs(iface.getUserSex())+"')";
						view.loadUrl(url);
					}
					return true;
				}
				// Ordinary links are loaded in this WebView rather than handed to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		if(widthInvitMode){
			homeUrl+="&inviteMode=Y";
		}
		webView.loadUrl(homeUrl);
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// Backslashes are replaced first so that the backslashes added for quotes and line breaks
		// are not doubled again. For example, it's becomes it\'s, and a null value becomes the
		// text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history and closes the screen only when no history is
		// left. Repeat events from a held key fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both overloads keep iface in the static field rather than the Intent. This one passes only
	 * the invite-mode flag.
	 */
	public static void open(Activity activity, weGameInterface iface,boolean widthInvitMode) {
		GameActivity.iface = iface;
		Intent intent = new Intent(activity, GameActivity.class);
		intent.putExtra("inviteMode", widthInvitMode);
		activity.startActivity(intent);
	}
	/**
	 * Opens the given page instead of the default home URL, with invite mode left off.
	 */
	public static void open(Activity activity, weGameInterface iface,String inviteUrl) {
		GameActivity.iface = iface;
		Intent intent = new Intent(activity, GameActivity.class);
		intent.putExtra("inviteUrl", inviteUrl);
		activity.startActivity(intent);
	}

	/**
	 * Supplies the user's details for the login command and receives each finished invite link.
	 */
	static public interface weGameInterface {
		String getAppId();
		String getUserId();
		String getUserName();
		String getUserImage();
		String getUserSex();
		void onInvite(String title, String url);
	}
}
