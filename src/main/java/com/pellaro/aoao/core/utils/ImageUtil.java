/*
 * Keeps bitmaps in three static maps: decoded resources by id, sampled-down local files by path,
 * and finished avatars by user key. Avatars come either from a drawable id on the user or through
 * the shared universal image loader. The loader's post-processor runs fastblur and then
 * getCornerBitmap, and the result is stored in txCache and handed straight back on later calls
 * until removeTxBitmapCache. saveImage posts a file's bytes to the file store on its own thread
 * and reports the url the store answers with.
 */
package com.pellaro.aoao.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.DmCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bitmaps: resource and local-file caches, blur and round corners, URL loading through the
 * universal image loader, and uploads to the file store.
 */
public class ImageUtil {
	private static final String TAG = "DM_ImageUtil";
	/** The file store: POST the bytes here, the answer is {"url":"..."}. */
	public static final String FILE_UP_URL = "http://files.example/up?name=";
	/**
	 * Target for the longer side of a local file: the sample size doubles while halving once more
	 * would still leave at least this many pixels.
	 */
	private static final int LOCAL_MAX_SIZE = 1024;

	/**
	 * Entries leave this map and localCache only through removeCache and clearLocalBitmap, so each
	 * decoded bitmap stays in memory until then.
	 */
	private static Map<Integer, Bitmap> resCache = new HashMap<Integer, Bitmap>();
	private static Map<String, Bitmap> localCache = new HashMap<String, Bitmap>();
	/** Finished (blurred, rounded) avatars by huanXinId. */
	private static Map<String, Bitmap> txCache = new HashMap<String, Bitmap>();

	public static boolean isUpYunImg(String url) {
		// True only when the marker is found after position 0, so null or a url that begins with
		// it gives false.
		return url != null && url.indexOf("upaiyun.com") > 0;
	}

	/** A copy with round corners; null for null. */
	public static Bitmap getCornerBitmap(Bitmap b, float radius) {
		if (b == null) {
			return null;
		}
		// ARGB_8888 keeps an alpha channel, so the cut-off corners end up transparent.
		Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
		// The rounded rectangle is drawn first as an opaque mask, and SRC_IN then keeps source
		// pixels only where the mask is, clipping the picture to it.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(b, rect, rect, paint);
		return out;
	}

	/**
	 * Synchronized on the class, as removeCache is, so the lookup and the put cannot interleave; a
	 * failed decode (null) is not cached, so the next call tries again.
	 */
	public static synchronized Bitmap getBitmapByRes(Context c, int resId) {
		Bitmap b = resCache.get(resId);
		if (b == null) {
			b = BitmapFactory.decodeResource(c.getResources(), resId);
			if (b != null) {
				resCache.put(resId, b);
			}
		}
		return b;
	}

	public static synchronized void removeCache(int resId) {
		resCache.remove(resId);
	}

	/** Decodes a local file (sampled down to about LOCAL_MAX_SIZE), cached until clearLocalBitmap. */
	public static Bitmap getBitmapFromLocal(String path) {
		// The lock is held only for the lookup; the decode below runs outside it.
		synchronized (localCache) {
			Bitmap b = localCache.get(path);
			if (b != null) {
				return b;
			}
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight and decodes no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Example: for a 4000x3000 file, 4000/2 = 2000 >= 1024, so sample becomes 2; then 4000/4 =
		// 1000 < 1024 stops the loop, and the file decodes at 2000x1500. A 1500-pixel side keeps
		// sample 1. An unreadable file leaves the sizes at -1, so sample stays 1 and the decode
		// below returns null.
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= LOCAL_MAX_SIZE) {
			sample *= 2;
		}
		// A fresh Options object, so inJustDecodeBounds is false again and pixels are decoded.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeFile(path, opts);
		if (b != null) {
			synchronized (localCache) {
				localCache.put(path, b);
			}
		}
		return b;
	}

	public static void clearLocalBitmap() {
		synchronized (localCache) {
			localCache.clear();
		}
	}

	/** A blurred copy (two box-blur passes); radius below 1 returns src itself. */
	public static Bitmap fastblur(Context c, Bitmap src, int radius) {
		if (src == null || radius < 1) {
			return src;
		}
		// Works on a mutable copy, so src is left as it was.
		Bitmap bmp = src.copy(Bitmap.Config.ARGB_8888, true);
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bmp.getPixels(pix, 0, w, 0, 0, w, h);
		// Each pass blurs rows of pix into tmp, transposed. It then blurs the rows of tmp, which
		// are the original columns, back into pix, transposing again so pix is w x h once more.
		// The second pass softens the square box shape.
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pix, tmp, w, h, radius);
			boxBlur(tmp, pix, h, w, radius);
		}
		bmp.setPixels(pix, 0, w, 0, 0, w, h);
		return bmp;
	}

	/** Blurs each row of in (w x h) and writes the result transposed into out (h x w). */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r) {
		// Example: r = 2 gives div = 5, so each output channel is the integer mean of 5
		// neighbouring pixels.
		int div = r * 2 + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, red = 0, g = 0, b = 0;
			// Primes the window for x = 0. Indices are clamped to 0..w-1, so pixels past the edge
			// count as copies of the edge pixel.
			for (int i = -r; i <= r; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				// >>> keeps alpha unsigned; the other channels are masked to 0..255.
				a += p >>> 24;
				red += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Writing at x * h + y transposes, so row y of in becomes column y of out.
				out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
				// Slides the window one step by adding the pixel entering at x + r + 1 and
				// dropping the one leaving at x - r, both clamped. Each row therefore costs O(w)
				// whatever r is.
				int pIn = in[row + Math.min(x + r + 1, w - 1)];
				int pOut = in[row + Math.max(x - r, 0)];
				a += (pIn >>> 24) - (pOut >>> 24);
				red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	public static Bitmap blurPic(ImageView v, Bitmap src, int radius) {
		// A null view is allowed; fastblur then gets a null context.
		return fastblur(v == null ? null : v.getContext(), src, radius);
	}

	/** Same as ImageLoader.loadImage: the listener gets the uri unchanged. */
	public static void loadBitmapImage(String uri, ImageLoadingListener l) {
		ImageLoader.getInstance().loadImage(uri, l);
	}

	public static void displayImage(ImageView v, String url) {
		// Uses the loader's default display options, so there is no blur and no corners.
		ImageLoader.getInstance().displayImage(url, v);
	}

	/** Shows the image blurred by blur (0 = sharp). */
	public static void displayImage(ImageView v, String url, int blur) {
		// options(blur, 0) adds no post-processor when blur is 0 or less, so the image shows
		// sharp.
		ImageLoader.getInstance().displayImage(url, v, options(blur, 0));
	}

	/**
	 * A user's avatar with round corners of radius, blurred by u.getTxImageBlur(); special buttons
	 * show their drawable. The result is kept until removeTxBitmapCache.
	 */
	public static void displayImage(final ImageView v, final JsonUser u, int radius) {
		// A drawable id wins over any url. The drawable goes through the resource cache and, with
		// radius > 0, is rounded afresh on every call.
		if (u.getImageSrc() != null) {
			Bitmap b = getBitmapByRes(v.getContext(), u.getImageSrc());
			v.setImageBitmap(radius > 0 ? getCornerBitmap(b, radius) : b);
			return;
		}
		// Avatars are keyed by huanXinId, else by the url text, which is "null" for a user with
		// neither.
		final String key = txKey(u);
		Bitmap cached;
		synchronized (txCache) {
			cached = txCache.get(key);
		}
		if (cached != null) {
			// Cancels any load still pending on this view, for example from a recycled row of
			// another user, so it cannot later overwrite the cached bitmap set next.
			ImageLoader.getInstance().cancelDisplayTask(v);
			v.setImageBitmap(cached);
			return;
		}
		Integer blur = u.getTxImageBlur();
		// A null blur counts as 0; with blur and radius both 0 the loader shows the image
		// unprocessed.
		ImageLoader.getInstance().displayImage(u.getTxImage(), v, options(blur == null ? 0 : blur, radius),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Keeps the bitmap the listener is given; a failed load stores nothing, so
						// the next call loads again.
						if (loadedImage != null) {
							synchronized (txCache) {
								txCache.put(key, loadedImage);
							}
						}
					}
				});
	}

	/**
	 * The user's large avatar, blurred by blur or else by u.getTxImageBlur(). cb (may be null) gets
	 * the bitmap once it is shown.
	 */
	public static void displayUserTxImageHd(ImageView v, JsonUser u, Integer blur, final DmCallback cb) {
		// An explicit blur, 0 included, overrides the user's: null with a user blur of 10 gives
		// 10, while 0 gives a sharp image.
		if (blur == null) {
			blur = u.getTxImageBlur();
		}
		ImageLoader.getInstance().displayImage(u.getTxImageHd(), v, options(blur == null ? 0 : blur, 0),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (cb != null) {
							cb.onSucc(loadedImage);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						if (cb != null) {
							cb.onError(failReason);
						}
					}
				});
	}

	/** Forgets the user's finished avatar; clearMemory also drops the loader's copy of the image. */
	public static void removeTxBitmapCache(JsonUser u, boolean clearMemory) {
		synchronized (txCache) {
			txCache.remove(txKey(u));
		}
		// The loader's memory cache is only touched once the loader is initialised.
		if (clearMemory && u.getTxImage() != null && ImageLoader.getInstance().isInited()) {
			// Removes every memory-cache entry made for this uri, whatever size it was cached at.
			MemoryCacheUtils.removeFromCache(u.getTxImage(), ImageLoader.getInstance().getMemoryCache());
		}
	}

	private static String txKey(JsonUser u) {
		// removeTxBitmapCache depends on this being the same key displayImage stored under;
		// otherwise removal misses the entry.
		return u.getHuanXinId() != null ? u.getHuanXinId() : String.valueOf(u.getTxImage());
	}

	private static DisplayImageOptions options(final int blur, final float corner) {
		// Memory and disk caching are on for every load made through these options.
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
		if (blur > 0 || corner > 0) {
			// The processor captures blur and corner. fastblur returns the bitmap unchanged for
			// blur below 1, and corners are added only when corner > 0.
			b.postProcessor(new BitmapProcessor() {
				@Override
				public Bitmap process(Bitmap bitmap) {
					Bitmap out = fastblur(null, bitmap, blur);
					return corner > 0 ? getCornerBitmap(out, corner) : out;
				}
			});
		}
		return b.build();
	}

	/**
	 * Uploads f to the file store on a worker thread: cb.onSucc(url String) there, or cb.onError on
	 * failure.
	 */
	public static void saveImage(final File f, final DmCallback cb) {
		// The upload runs on its own thread. Both callbacks run on this worker thread, so a caller
		// that touches views must post back to the UI thread.
		new Thread() {
			public void run() {
				String url;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(FILE_UP_URL
							+ URLEncoder.encode(f.getName(), "UTF-8")).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					// Fixed-length mode streams the body without buffering it and requires writing
					// exactly f.length() bytes.
					conn.setFixedLengthStreamingMode((int) f.length());
					OutputStream out = conn.getOutputStream();
					InputStream in = new FileInputStream(f);
					copy(in, out);
					in.close();
					out.close();
					// Any status of 300 or above counts as failure, before the body is read.
					if (conn.getResponseCode() >= 300) {
						throw new Exception("upload failed:" + conn.getResponseCode());
					}
					ByteArrayOutputStream rsp = new ByteArrayOutputStream();
					in = conn.getInputStream();
					copy(in, rsp);
					in.close();
					conn.disconnect();
					// The answer must be JSON with a non-empty "url"; a missing key throws and
					// goes to onError like any other failure.
					url = new JSONObject(rsp.toString("UTF-8")).getString("url");
					if (TextUtils.isEmpty(url)) {
						throw new Exception("no url");
					}
				} catch (Exception e) {
					Log.e(TAG, "saveImage:" + e.getMessage());
					if (cb != null) {
						cb.onError(e);
					}
					// Returning here keeps onSucc from also running after an error.
					return;
				}
				if (cb != null) {
					cb.onSucc(url);
				}
			}
		}.start();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		// Reads until end of stream (-1) and writes only the n bytes each read filled.
		for (int n = in.read(buf); n != -1; n = in.read(buf)) {
			out.write(buf, 0, n);
		}
	}
}
