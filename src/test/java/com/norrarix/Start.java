/*
 * Launches Main under Robolectric and follows each activity it starts to the last screen in the
 * chain. It then lets the main looper run for five seconds, prints the visible texts found by
 * walking that screen's view tree recursively, and saves a native-rendered screenshot of its decor
 * view.
 */
package com.norrarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrarix.activities.Main;
import com.norrarix.server.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher would, with the cloud stand-in running: launches Main, follows it to the screen it opens, prints
 * that screen's visible texts and writes its screenshot to target/start.png. Not a test: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		CloudServer server = new CloudServer();
		server.start();
		Activity screen = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Each screen may start another, so the loop only ends at the first screen that starts
		// none.
		while (next != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> clz = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(clz, next).setup().get();
			next = shadowOf(screen).getNextStartedActivity();
		}
		// Lets delayed posted work, such as UI updates, run for five seconds of looper time before
		// the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(root);

		// The decor view must already be laid out, because createBitmap rejects a width or height
		// of zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		server.stop();
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field falls back to its hint, so an empty input prints its placeholder; a
			// view with neither prints nothing.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
