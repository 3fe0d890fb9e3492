/*
 * Gives Robolectric tests a way to drive the app. startServer resets app state and starts the stub
 * server. idleUntil and settle advance the main looper in 30 ms steps while real time passes, and
 * drawFor does the same while drawing the screen. describe and rows turn visible text into strings
 * to compare. screenshot saves a PNG, and scrollToEnd and touch send synthetic drags.
 */
package com.solvelin.hksilicon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.solvelin.stubserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the app inside Robolectric against the content server in stubs/server. */
final class AppDriver {
	private AppDriver() {
	}

	/**
	 * Starts the content server (once per JVM) and forgets the app's singletons, which Robolectric
	 * keeps from one test to the next: each test starts the app as a new process would.
	 */
	static void startServer() throws Exception {
		// With native graphics, the runtime sets up its JNI constants at first use, racily: two app
		// threads doing that at once abort the JVM ("Class not found: java/nio/FloatBuffer").
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// Idempotent per JVM, as the javadoc says, so every test can call it.
		ContentServer.start();
		// Each named class must declare a static field "instance", or getDeclaredField throws
		// NoSuchFieldException.
		for (String name : new String[] { "com.solvelin.datafunc.ArticleManager", "com.solvelin.datafunc.TitleListManager",
				"com.solvelin.datafunc.AuthorManager", "com.solvelin.login.UserSession" }) {
			Field instance = Class.forName(name).getDeclaredField("instance");
			instance.setAccessible(true);
			// A null receiver sets the static field, so the next lookup builds a new singleton.
			instance.set(null, null);
		}
	}

	/**
	 * Runs posted work, with the app's clock following real time, until the condition holds; the
	 * app's network tasks finish in real time.
	 */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// At most 600 rounds of about 60 ms each (30 ms of looper time, then 30 ms of sleep), or
		// roughly 36 s, before failing.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			if (condition.call())
				return;
			Thread.sleep(30);
		}
		throw new AssertionError("timed out waiting for the app");
	}

	/** Lets running tasks settle for a while, e.g. to show that nothing more happens. */
	static void settle(int millis) throws Exception {
		for (int waited = 0; waited < millis; waited += 30) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			Thread.sleep(30);
		}
	}

	/** The text of the shown TextViews under view, one per line, indented by depth. */
	static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out) {
		// Returning here skips the whole subtree, so children of a hidden group are never printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(indent).append(((TextView) view).getText()).append('\n');
		else if (view.getContentDescription() != null)
			out.append(indent).append('[').append(view.getContentDescription()).append("]\n");
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Only the children of list views get the "  | " marker. Other groups keep their
			// parent's indent.
			for (int i = 0; i < group.getChildCount(); i++)
				describe(group.getChildAt(i), view instanceof AbsListView ? indent + "  | " : indent, out);
		}
	}

	/** Every row an adapter holds, bound through its own getView, whether on screen or not. */
	static String rows(AbsListView list) {
		StringBuilder out = new StringBuilder();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Negative view types mark rows that the list does not recycle, such as headers and
			// footers; they are skipped.
			if (adapter.getItemViewType(i) < 0)
				continue;
			// A null convertView makes the adapter inflate a fresh row, so each row is described
			// on its own, with its lines joined by '|'.
			out.append(describe(adapter.getView(i, null, list)).trim().replace('\n', '|')).append('\n');
		}
		return out.toString();
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Needs a laid-out window: createBitmap throws if the decor view's width or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Fades run by the clock from their first draw: draw once, let them finish, draw again.
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		root.draw(new Canvas(bitmap));
		// "target" is resolved against the working directory of the test run.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Runs posted work for a while and draws the screen at every step, as a device would: views
	 * that animate from their draw (Scroller-driven slides via computeScroll) move only when drawn.
	 */
	static void drawFor(Activity activity, int millis) {
		View root = activity.getWindow().getDecorView();
		// Sizes are clamped to at least 1 so this works before layout, when the decor view is 0 by
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (int waited = 0; waited < millis; waited += 30) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			root.draw(new Canvas(bitmap));
		}
	}

	/**
	 * A finger drags the list up, a screen at a time and without a fling, until its last row shows:
	 * the list reports each drag's scroll states to its listener.
	 */
	static void scrollToEnd(AbsListView list) throws Exception {
		// Each drag runs from 90% to 10% of the list's height, in the middle of its width.
		float x = list.getWidth() / 2f, from = list.getHeight() * 0.9f, to = list.getHeight() * 0.1f;
		// Stops once the last row is visible, or after 10 drags.
		for (int drag = 0; drag < 10 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; drag++) {
			long t = SystemClock.uptimeMillis();
			touch(list, MotionEvent.ACTION_DOWN, x, from, t, t);
			// Ten moves 20 ms apart carry the finger through the drag in 200 ms.
			for (int i = 1; i <= 10; i++)
				touch(list, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, t, t + 20 * i);
			// The last move comes 300 ms after the previous one at the same point, so the velocity
			// is near zero when the finger lifts.
			touch(list, MotionEvent.ACTION_MOVE, x, to, t, t + 500); // held still: no fling
			// The up event comes 10 ms later, followed by 60 ms of settling so the list reports
			// its idle scroll state.
			touch(list, MotionEvent.ACTION_UP, x, to, t, t + 510);
			settle(60);
		}
	}

	private static void touch(View view, int action, float x, float y, long downTime, long time) {
		// Meta state 0 means no modifier keys. The event is recycled after dispatch because obtain
		// takes it from a pool.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
