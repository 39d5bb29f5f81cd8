/*
 * Opens a web page in an in-app WebView with JavaScript on and shows the page's title in the
 * header. callWebApp puts the user id into the URL, passes it as the "url" extra and starts the
 * screen for a result with WEB_RESULT_REQUEST_CODE; onCreate loads that extra.
 */
package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.ActivityCode;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;

/**
 * 网页应用界面：在应用内打开一个网址
 */
public class WebActivity extends BaseActivity {

	/**
	 * 打开网页应用，网址中的@USERID换成当前用户的id
	 */
	public static void callWebApp(Activity a, String url) {
		// A null activity or URL does nothing.
		if (a == null || url == null) {
			return;
		}
		Intent intent = new Intent(a, WebActivity.class);
		// String.valueOf turns a missing user id into "null" in the URL.
		intent.putExtra("url", url.replace("@USERID", String.valueOf(G.getUserId())));
		a.startActivityForResult(intent, ActivityCode.WEB_RESULT_REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		final TextView title = (TextView) findViewById(R.id.actWebTitle);
		findViewById(R.id.actWebBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webViewMain);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps clicked links inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String t) {
				// The header follows each page title as it arrives.
				title.setText(t);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Core.setActivityOn(this, Core.PAGE_WEB);
	}
}
