/*
 * Gives every screen shared helpers: preferences through Core, toasts, dialogs built from the
 * customdialog layout, a modal busy mask, keyboard hiding and a photo chooser. Every alert,
 * confirm and prompt goes through showDialog, which posts to the UI thread and wires both buttons
 * through bindButton. maskDialog is the single mask shared by mask, unmask and onDestroy. A photo
 * pick runs in a fixed order: showChoosePhoto stores the callback, the gallery or camera is
 * started for a result, onActivityResult decodes, shrinks and writes a JPEG, and onChoosePhotoEnd
 * hands it over once and clears the callback.
 */
package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.ActivityCode;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.myapi.DmCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Base of every screen: shared attributes, toasts, dialogs, the busy mask and the photo chooser.
 * toast, alert, confirm, mask and unmask may be called from any thread. A dialog button with a
 * listener only calls it (the listener dismisses); a button without one dismisses the dialog.
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Log tag for dialogs dropped on a finishing activity, mask dismissal errors and photo
	 * failures.
	 */
	private static final String TAG = "DM_BaseActivity";

	/**
	 * The one busy mask, or null when none is shown; it is only read and written on the UI thread.
	 */
	private ProgressDialog maskDialog;
	/**
	 * Callback of the pick in progress; onActivityResult ignores results while it is null, and
	 * onChoosePhotoEnd clears it so it fires at most once.
	 */
	private ChoosePhotoCallback choosePhotoCallback;
	/**
	 * Temp file the camera is asked to write into; onActivityResult deletes it after every camera
	 * or gallery result.
	 */
	private File cameraFile;

	/**
	 * onS receives the finished JPEG; onE covers cancel, no app to handle the request, and any
	 * decode or write failure.
	 */
	public interface ChoosePhotoCallback {
		void onS(File file);
		void onE();
	}

	/** Same "AOAO" preferences as Core.getAttr; never null. */
	public String getAttr(String key) {
		return Core.getAttr(this, key);
	}

	/** A null value removes the key. */
	public void setAttr(String key, String value) {
		Core.setAttr(this, key, value);
	}

	public void toast(final String msg) {
		// Posted to the UI thread because callers may be network callbacks running on other
		// threads.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Button click sound, when MainActivity has loaded its sounds and the setting allows it. */
	public static void btnVoice() {
		// soundPool stays null until MainActivity has loaded its sounds, so no click sound plays
		// before then.
		if (MainActivity.soundPool != null) {
			MainActivity.voice(MainActivity.myVoice.btnVoice);
		}
	}

	//=================DIALOGS=============
	public void alert(String msg) {
		// A single button with no listener, so a click only dismisses.
		showDialog(null, msg, null, "确定", null, null, null);
	}

	public void alert(View content) {
		showDialog(null, null, content, "确定", null, null, null);
	}

	public void alert(View content, DialogInterface.OnClickListener l) {
		showDialog(null, null, content, "确定", l, null, null);
	}

	public void alert(String title, String msg, DialogInterface.OnClickListener l) {
		showDialog(title, msg, null, "确定", l, null, null);
	}

	public void confirm(String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		// A null ok or cancel listener makes that button only dismiss the dialog.
		showDialog(null, msg, null, "确定", ok, "取消", cancel);
	}

	public void confirm(String msg, String btnRight, DialogInterface.OnClickListener l1, String btnLeft, DialogInterface.OnClickListener l2) {
		// btnRight goes to confirm_btn with l1, btnLeft to cancel_btn with l2; a null btnLeft
		// hides the left button.
		showDialog(null, msg, null, btnRight, l1, btnLeft, l2);
	}

	public void confirm(View content, String btnRight, DialogInterface.OnClickListener l1, String btnLeft, DialogInterface.OnClickListener l2) {
		showDialog(null, null, content, btnRight, l1, btnLeft, l2);
	}

	public void confirm(View content, String btnRight, DialogInterface.OnClickListener l1, String btnLeft, DialogInterface.OnClickListener l2, String title) {
		showDialog(title, null, content, btnRight, l1, btnLeft, l2);
	}

	/**
	 * Text input dialog (win_prompt_editext). OK passes the trimmed text to cb.onSucc, or null when
	 * it is empty; cancel only closes.
	 */
	public void prompt(final String title, final String defaultText, final DmCallback cb) {
		// Inflated anew on each call, so the field starts with only defaultText.
		final View cnt = getLayoutInflater().inflate(R.layout.win_prompt_editext, null);
		final EditText edit = (EditText) cnt.findViewById(R.id.elPromptEditext);
		if (defaultText != null) {
			edit.setText(defaultText);
		}
		showDialog(title, null, cnt, "确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The listener must dismiss the dialog itself, because bindButton only calls it.
				dialog.dismiss();
				String txt = edit.getText().toString().trim();
				if (cb != null) {
					// Whitespace-only input such as "   " trims to "" and is passed on as null.
					cb.onSucc(txt.length() > 0 ? txt : null);
				}
			}
		}, "取消", null);
	}

	/**
	 * One customdialog: the right button (confirm_btn) gets l1, the left one (cancel_btn) gets l2 and
	 * is hidden when btnLeft is null.
	 */
	private void showDialog(final String title, final String msg, final View content, final String btnRight,
			final DialogInterface.OnClickListener l1, final String btnLeft, final DialogInterface.OnClickListener l2) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The runnable may run after the activity has started finishing; the dialog is
				// then dropped and logged instead of shown.
				if (isFinishing()) {
					Log.e(TAG, "dialog on finishing activity:" + msg);
					return;
				}
				final Dialog dialog = new Dialog(BaseActivity.this);
				// The system title bar is removed because customdialog has its own title view,
				// hidden when the title is null or empty.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.customdialog);
				TextView titleView = (TextView) dialog.findViewById(R.id.title);
				titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
				titleView.setText(title);
				((TextView) dialog.findViewById(R.id.message)).setText(msg);
				if (content != null) {
					// A view can have only one parent, so a content view that is still attached,
					// for example from an earlier dialog, is detached before it is added.
					if (content.getParent() != null) {
						((ViewGroup) content.getParent()).removeView(content);
					}
					ViewGroup cntLayout = (ViewGroup) dialog.findViewById(R.id.contentLayout);
					// Whatever the layout puts in contentLayout is replaced by the caller's view.
					cntLayout.removeAllViews();
					cntLayout.addView(content);
				}
				// which is BUTTON_POSITIVE for the right button and BUTTON_NEGATIVE for the left,
				// so a listener shared by both can tell them apart.
				bindButton(dialog, (TextView) dialog.findViewById(R.id.confirm_btn), btnRight, l1, DialogInterface.BUTTON_POSITIVE);
				bindButton(dialog, (TextView) dialog.findViewById(R.id.cancel_btn), btnLeft, l2, DialogInterface.BUTTON_NEGATIVE);
				dialog.show();
			}
		});
	}

	private void bindButton(final Dialog dialog, TextView btn, String text, final DialogInterface.OnClickListener l, final int which) {
		// Only null hides the button; an empty string still shows an empty button.
		if (text == null) {
			btn.setVisibility(View.GONE);
			return;
		}
		btn.setText(text);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (l != null) {
					l.onClick(dialog, which);
				} else {
					dialog.dismiss();
				}
			}
		});
	}

	//=================MASK=============
	/** Modal busy indicator; a second call only replaces the message. */
	public void mask(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				// While a mask is showing, a second call keeps that dialog and only changes its
				// text.
				if (maskDialog != null && maskDialog.isShowing()) {
					maskDialog.setMessage(msg);
				} else if (!isFinishing()) {
					maskDialog = new ProgressDialog(BaseActivity.this);
					maskDialog.setMessage(msg);
					// Not cancelable, so Back cannot remove it; only unmask or onDestroy does.
					maskDialog.setCancelable(false);
					maskDialog.show();
				}
			}
		});
	}

	/** No-op when nothing is masked. */
	public void unmask() {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissMask();
			}
		});
	}

	private void dismissMask() {
		if (maskDialog != null) {
			// dismiss can throw if the window is already gone; the error is logged and the field
			// is still cleared.
			try {
				maskDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "unmask:" + e.getMessage());
			}
			// Cleared so the next mask builds a new dialog.
			maskDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the mask window does not outlive the activity.
		dismissMask();
		super.onDestroy();
	}

	/** Safe when nothing has focus. */
	public void hideKeyboard() {
		View v = getCurrentFocus();
		// With nothing focused, the decor view's token belongs to the same window and still works
		// for hiding the keyboard.
		if (v == null && getWindow() != null) {
			v = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (v != null && imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	//=================PHOTO=============
	/**
	 * Offers the gallery or the camera. The result arrives in onActivityResult and goes to cb as a
	 * temp JPEG of at most MainActivity.LARGEST_WIDTH x LARGEST_HEIGHT; cancel or failure calls cb.onE().
	 */
	public void showChoosePhoto(final ChoosePhotoCallback cb) {
		// Stored first, so every way out (cancel, missing app, result) ends in onChoosePhotoEnd
		// with this callback.
		choosePhotoCallback = cb;
		new AlertDialog.Builder(this).setTitle("选择图片")
			.setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// which is the item index: 0 is the gallery, 1 is the camera.
					if (which == 0) {
						pickFromGallery();
					} else {
						takeFromCamera();
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Back or a touch outside the chooser reports onE.
					onChoosePhotoEnd(null);
				}
			}).show();
	}

	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		try {
			// Fails when no app can handle the intent; the callback then gets onE at once.
			startActivityForResult(intent, ActivityCode.MAIN_CHOOSE_PIC_ZOOM);
		} catch (Exception e) {
			toast("没有可用的相册");
			onChoosePhotoEnd(null);
		}
	}

	/** A camera that ignores EXTRA_OUTPUT returns a thumbnail in "data" instead. */
	private void takeFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// getExternalCacheDir returns null when external storage is unavailable, so the
			// internal cache is used then.
			File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
			cameraFile = File.createTempFile("camera", ".jpg", dir);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(intent, ActivityCode.MAIN_CAMERA_PIC_ZOOM);
		} catch (Exception e) {
			Log.e(TAG, "camera:" + e.getMessage());
			toast("没有可用的相机");
			onChoosePhotoEnd(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to subclasses after super has run, and with no callback
		// waiting there is nothing to deliver.
		if (choosePhotoCallback == null || (requestCode != ActivityCode.MAIN_CHOOSE_PIC_ZOOM
				&& requestCode != ActivityCode.MAIN_CHOOSE_PIC_HANDLED && requestCode != ActivityCode.MAIN_CAMERA_PIC_ZOOM)) {
			return;
		}
		File file = null;
		// Any result other than RESULT_OK, such as a cancel, leaves file null and ends in onE.
		if (resultCode == RESULT_OK) {
			try {
				Bitmap bmp = null;
				// A non-empty camera file wins; an empty one means the camera did not write it, so
				// the data URI and then the "data" thumbnail are tried.
				if (requestCode == ActivityCode.MAIN_CAMERA_PIC_ZOOM && cameraFile != null && cameraFile.length() > 0) {
					bmp = decodeScaled(Uri.fromFile(cameraFile));
				} else if (data != null && data.getData() != null) {
					bmp = decodeScaled(data.getData());
				} else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
					bmp = (Bitmap) data.getExtras().get("data");
				}
				if (bmp != null) {
					// decodeScaled only shrinks by powers of two; fitIn then enforces the exact
					// limits.
					bmp = fitIn(bmp, MainActivity.LARGEST_WIDTH, MainActivity.LARGEST_HEIGHT);
					// Written to the internal cache dir; the callback receives this file.
					file = File.createTempFile("photo", ".jpg", getCacheDir());
					FileOutputStream out = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "photo result:" + e.getMessage());
				file = null;
			}
		}
		// The camera file is deleted on every path, since the picture, if any, now lives in file.
		if (cameraFile != null) {
			cameraFile.delete();
			cameraFile = null;
		}
		onChoosePhotoEnd(file);
	}

	private void onChoosePhotoEnd(File file) {
		// Read and cleared before the call, so a callback that starts another pick keeps its new
		// callback.
		ChoosePhotoCallback cb = choosePhotoCallback;
		choosePhotoCallback = null;
		if (cb != null) {
			if (file != null) {
				cb.onS(file);
			} else {
				cb.onE();
			}
		}
	}

	/** Decodes with a sample size that keeps the picture near the target size. */
	private Bitmap decodeScaled(Uri uri) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The bounds-only pass reads the size without decoding pixels; the stream is opened again
		// because the first one is consumed.
		opts.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		int sample = 1;
		// The sample doubles while halving again keeps both sides at or above the limits. With
		// limits of 1000x750, a 4000x3000 image goes 1 to 2 to 4, because 4000/8 is below 1000,
		// and decodes to 1000x750. If the bounds are unknown (-1), sample stays 1.
		while (opts.outWidth / (sample * 2) >= MainActivity.LARGEST_WIDTH && opts.outHeight / (sample * 2) >= MainActivity.LARGEST_HEIGHT) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = getContentResolver().openInputStream(uri);
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		return bmp;
	}

	private static Bitmap fitIn(Bitmap bmp, int maxW, int maxH) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		// A bitmap already within both limits is returned as it is.
		if (w <= maxW && h <= maxH) {
			return bmp;
		}
		// The tighter ratio keeps the aspect ratio: 1200x900 into 1000x1000 gives 0.833 and
		// 1000x750. Math.max(1, ...) keeps each side at least 1 pixel.
		float scale = Math.min((float) maxW / w, (float) maxH / h);
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}
}
