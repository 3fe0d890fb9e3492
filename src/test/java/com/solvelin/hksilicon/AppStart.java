/*
 * Drives one full first start of the app under Robolectric and reports what appears, without
 * asserting anything. It starts the stub content server and builds the home activity. It confirms
 * the region dialog with its preset choice and waits until the home list has loaded. After a
 * settle pause it saves a screenshot and prints the dialog, title bar, menu and home list as text.
 */
package com.solvelin.hksilicon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): HKSiliconActivity under Robolectric against the content server in
 * stubs/server. It takes the first-start region dialog's choice, waits for the home list, prints
 * the screen and writes target/start.png. Named so that `mvn test` skips it; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rTW-w400dp-h700dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		AppDriver.startServer();
		HKSiliconActivity activity = Robolectric.buildActivity(HKSiliconActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.TitleListview);
		// The region dialog appears only after setup returns, so the test polls for it through
		// AppDriver rather than reading it at once.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog regions = ShadowDialog.getLatestDialog();
		System.out.println("== first start: region dialog ==\n" + AppDriver.describe(regions.getWindow().getDecorView()));
		// Clicking OK without touching any row keeps the regions the dialog preselects.
		regions.findViewById(R.id.RegionOkBtn).performClick();
		// A row count above one is the condition all these tests use for titles having loaded from
		// the server.
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The extra settle time lets images and layout finish, so the screenshot and the printed
		// text show a still screen.
		AppDriver.settle(3000);
		AppDriver.screenshot(activity, "start.png");
		System.out.println("== title bar ==\n" + AppDriver.describe(activity.findViewById(R.id.TitleListBar)));
		System.out.println("== menu ==\n" + AppDriver.rows((ExpandableListView) activity.findViewById(R.id.MenuExList1)));
		System.out.println("== home list ==\n" + AppDriver.rows(list));
		System.out.println("screenshot: target/start.png");
	}
}
