/*
 * Asks the server for its app version, stores it, and compares it with the installed version name.
 * When the server's is newer and the context is a BaseActivity, the user is prompted; accepting
 * opens a progress dialog while a thread streams the apk to app storage, and then the package
 * installer is started. Every other outcome (nothing newer, declined, failed or cancelled) ends in
 * goOn, which runs the caller's callback once on the UI thread; a started install does not call
 * it.
 */
package com.pellaro.aoao.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.base.Attrs;
import com.pellaro.aoao.core.myapi.DmApi;
import com.pellaro.aoao.core.myapi.DmCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks the server's app version (proc SJAPPVERSION, row {versionName, apkUrl}), offers a newer
 * one, downloads its apk and starts the installer.
 */
public class UpdateManager {
	private static final String TAG = "DM_UpdateManager";
	private static final String APK_NAME = "aoao.apk";

	private Context mContext;
	/**
	 * Carries work from network and download threads to the UI thread, where dialogs, the progress
	 * bar and afterCb run.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String apkUrl;
	private String serverVersion;
	/** Called once, on the UI thread, when the app should go on. */
	private DmCallback afterCb;
	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	/**
	 * Set by the cancel button on the UI thread and read by the download loop on another thread,
	 * hence volatile.
	 */
	private volatile boolean interceptFlag = false;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Stores the server's version under Attrs.SYS_SERVER_VERSION_NAME2. cb.onSucc runs on the UI
	 * thread when there is no newer version, the check fails, or the update is declined or fails.
	 */
	public void checkUpdate(DmCallback cb) {
		afterCb = cb;
		DmApi.proc("SJAPPVERSION", new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				boolean newer = false;
				if (obj instanceof JSONObject) {
					JSONObject rsl = (JSONObject) obj;
					serverVersion = rsl.optString("versionName");
					apkUrl = rsl.optString("apkUrl");
					if (!TextUtils.isEmpty(serverVersion)) {
						// Saved even when it is not newer than the installed version.
						mContext.getSharedPreferences("AOAO", Context.MODE_PRIVATE).edit()
								.putString(Attrs.SYS_SERVER_VERSION_NAME2, serverVersion).commit();
						// An empty versionName leaves newer false, so a bad answer just goes on.
						newer = compareVersion(serverVersion, getVersionName()) > 0;
					}
				}
				if (newer) {
					showNoticeDialog();
				} else {
					goOn();
				}
			}

			@Override
			public void onError(Object obj) {
				Log.e(TAG, "checkUpdate:" + obj);
				goOn();
			}
		}, "os", "ANDROID");
	}

	private void goOn() {
		mHandler.post(new Runnable() {
			public void run() {
				DmCallback cb = afterCb;
				// Cleared before the call, so any later goOn finds null and the callback runs at
				// most once per checkUpdate.
				afterCb = null;
				if (cb != null) {
					cb.onSucc(serverVersion);
				}
			}
		});
	}

	private String getVersionName() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// With "" the comparison falls back to text: "1.0" against "" compares "1" with "",
			// which is positive, so any non-empty server version counts as newer.
			return "";
		}
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers: "1.10" > "1.9". */
	private static int compareVersion(String v1, String v2) {
		String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
		String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A missing part counts as "0", so "1.2" equals "1.2.0".
			String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
			int c;
			try {
				c = Long.valueOf(x).compareTo(Long.valueOf(y));
			} catch (NumberFormatException e) {
				// A part that is not a number on either side compares as text: "2b" against "2a"
				// is positive.
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private void showNoticeDialog() {
		// The prompt needs BaseActivity.confirm; with any other context the update is skipped.
		if (!(mContext instanceof BaseActivity)) {
			goOn();
			return;
		}
		((BaseActivity) mContext).confirm("发现新版本" + serverVersion + "，是否更新？", "立即更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}, "以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goOn();
					}
				});
	}

	/** Shows the progress dialog (download_apk_progress) and downloads the apk; call on the UI thread. */
	public void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.download_apk_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.downloadProgressBar);
		// Reset so a cancel from an earlier download does not stop this one.
		interceptFlag = false;
		downloadDialog = new AlertDialog.Builder(mContext).setTitle("正在下载新版本").setView(v)
				.setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						interceptFlag = true;
					}
				}).create();
		downloadDialog.show();
		// Without a url it asks the server again. If that fails, apkUrl stays empty or null, the
		// URL constructor in downloadApk throws, and the failure path there shows the toast and
		// goes on.
		if (TextUtils.isEmpty(apkUrl)) {
			DmApi.proc("SJAPPVERSION", new DmCallback() {
				@Override
				public void onSucc(Object obj) {
					apkUrl = obj instanceof JSONObject ? ((JSONObject) obj).optString("apkUrl") : null;
					downloadApk();
				}

				@Override
				public void onError(Object obj) {
					downloadApk();
				}
			}, "os", "ANDROID");
		} else {
			new Thread() {
				public void run() {
					downloadApk();
				}
			}.start();
		}
	}

	/** Runs on a worker thread. */
	private void downloadApk() {
		// Uses external app storage when it is available, else internal storage.
		File dir = mContext.getExternalFilesDir(null) != null ? mContext.getExternalFilesDir(null) : mContext.getFilesDir();
		final File apkFile = new File(dir, APK_NAME);
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			if (conn.getResponseCode() >= 300) {
				throw new Exception("download failed:" + conn.getResponseCode());
			}
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			int count = 0;
			// interceptFlag is checked after each read, so a cancel stops the download within one
			// buffer.
			for (int n = in.read(buf); n != -1 && !interceptFlag; n = in.read(buf)) {
				out.write(buf, 0, n);
				count += n;
				// 100L keeps count * 100 in a long, because 30,000,000 bytes times 100 would
				// overflow an int. An unknown length (-1) shows 0.
				final int progress = length > 0 ? (int) (count * 100L / length) : 0;
				// setProgress is posted because views may only be touched on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			out.close();
			in.close();
			conn.disconnect();
			// A cancel that arrives during the last read still leaves done false.
			done = !interceptFlag;
		} catch (Exception e) {
			Log.e(TAG, "downloadApk:" + e.getMessage());
		}
		final boolean ok = done;
		mHandler.post(new Runnable() {
			public void run() {
				if (downloadDialog.isShowing()) {
					downloadDialog.dismiss();
				}
				// Once the installer has started nothing else happens, afterCb included.
				if (ok && installApk(apkFile)) {
					return;
				}
				// Removes a partial or failed file; the toast is skipped when the user cancelled.
				apkFile.delete();
				if (!interceptFlag) {
					Toast.makeText(mContext, "下载新版本失败", Toast.LENGTH_SHORT).show();
				}
				goOn();
			}
		});
	}

	private boolean installApk(File apkFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed to start an activity from a context that may not itself be an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(i);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "installApk:" + e.getMessage());
			return false;
		}
	}
}
