package com.solvelin.hksilicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class MainScreenTest {
	HKSiliconActivity activity;
	ListView list;

	@Before
	public void start() throws Exception {
		AppDriver.startServer();
		activity = Robolectric.buildActivity(HKSiliconActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.TitleListview);
	}

	private void acceptRegions() throws Exception {
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog regions = ShadowDialog.getLatestDialog();
		regions.findViewById(R.id.RegionOkBtn).performClick();
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	@Test
	public void homeListShowsTheServersLatestArticles() throws Exception {
		acceptRegions();
		// one page of item_per_page rows, plus the footer
		assertEquals(21, list.getAdapter().getCount());
		String rows = AppDriver.rows(list);
		assertTrue(rows, rows.startsWith("Satellite internet trials begin|分類：科技|"));
		assertTrue(rows, rows.split("\n")[0].endsWith("|作者：Grace Lau"));
	}
}
