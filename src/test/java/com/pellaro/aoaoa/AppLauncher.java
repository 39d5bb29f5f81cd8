/*
 * Launches the app from its splash screen under Robolectric, builds whichever activity the splash
 * starts next, and reports what that screen shows. It reuses AppTestBase for the server start and
 * the looper waits. A recursive walk prints the visible view tree with resource names and texts.
 * The decor view is then drawn into a bitmap and written as a PNG one level above the aapt.gen
 * directory.
 */
package com.pellaro.aoaoa;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric: the stand-in server answers every host, SplashActivity starts as the
 * launcher does, and the screen it arrives at is printed (and saved as target/screen.png).
 * Run with: mvn -B test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent next = startFromSplash();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		waitFor(() -> true);
		System.out.println("=== " + screen.getClass().getSimpleName() + " shows:");
		print(screen.getWindow().getDecorView(), "");
		View root = screen.getWindow().getDecorView();
		// Width and height are clamped to at least 1 because createBitmap refuses a zero size,
		// which a decor view that was never laid out would report.
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		File png = new File(System.getProperty("aapt.gen", "target/gen"), "../screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: " + png.getCanonicalPath());
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resource package, are looked up by name;
		// View.NO_ID (-1) shifts to 0xff, so unnamed views and framework ids print no name.
		String name = v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + name + ": " + ((TextView) v).getText());
		} else if (!name.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + name);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
