/*
 * Exercises the main news screen against a test server: the first-run region dialog and how it
 * filters the list, the latest-articles list and its thumbnails, the slide menu's categories,
 * paging with a failed and retried page, refresh online and offline, the homepage-mode chooser,
 * and quitting from the menu. start() only builds the activity, so each test first handles the
 * region dialog, usually through acceptRegions(). Adapter counts include the list footer, so a
 * full page of 20 articles reads 21 and a page of 10 reads 11.
 */
package com.solvelin.hksilicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvelin.datafunc.ArticleItem;
import com.solvelin.util.ServerConfig;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

	private Dialog regionDialog() throws Exception {
		// The region dialog shows up only after queued work runs, so the lookup waits until a
		// dialog exists.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	private void acceptRegions() throws Exception {
		regionDialog().findViewById(R.id.RegionOkBtn).performClick();
		waitForList();
	}

	private void waitForList() throws Exception {
		// A count above one excludes the footer-only adapter, so at least one article row has
		// arrived.
		AppDriver.idleUntil(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Every listed article belongs to category cat (by the cat_id the server sent). */
	private void assertAllInCategory(String cat) {
		// Each listed item's stored title carries a comma-separated cat_id. A value such as "1,31"
		// passes for both "1" and "31".
		for (Object item : activity.contentFragment.getTitleIds()) {
			String ids = activity.contentFragment.dataManager.getPageStore().getTitle(((ArticleItem) item).getId()).getCatId();
			assertTrue(ids, Arrays.asList(ids.split(",")).contains(cat));
		}
	}

	@Test
	public void firstStartAsksForRegionsAndFiltersTheHomeListByThem() throws Exception {
		Dialog dialog = regionDialog();
		// Back does not dismiss the region dialog, because a region choice is required.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		ListView regions = (ListView) dialog.findViewById(R.id.RegionListView);
		// preselected Hong Kong and Taiwan; unticking Hong Kong leaves Taiwan, whose row then locks
		shadowOf(regions).performItemClick(0);
		// Running the click's queued work before the row state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(regions.getAdapter().isEnabled(2));
		dialog.findViewById(R.id.RegionOkBtn).performClick();
		waitForList();
		// the ten Taiwan articles, one short page, and the footer
		assertEquals(11, list.getAdapter().getCount());
		assertTrue(AppDriver.rows(list).contains("Review: the Lumo 5 mini"));
		assertFalse(AppDriver.rows(list).contains("Grace Lau"));
		// the next start asks no more and lists by the stored regions
		activity.finish();
		// Calls start() again to build a second activity on the same stored preferences, as a new
		// app start would.
		start();
		waitForList();
		// On the second start no region fragment is added, so the stored choice is used.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("region"));
		assertEquals(11, list.getAdapter().getCount());
	}

	@Test
	public void homeListShowsTheServersLatestArticles() throws Exception {
		acceptRegions();
		// one page of item_per_page rows, plus the footer
		assertEquals(21, list.getAdapter().getCount());
		String rows = AppDriver.rows(list);
		assertTrue(rows, rows.startsWith("Satellite internet trials begin|分類：科技|"));
		// The first row's time field is an age in minutes or hours. The regex keeps the check
		// independent of when the test runs.
		assertTrue(rows, rows.split("\n")[0].matches(".*\\|\\d+(分鐘|小時)前\\|作者：Grace Lau"));
		final ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.TitleImageview);
		// the loaded thumbnail fades in over the placeholder
		AppDriver.idleUntil(() -> thumb.getDrawable() instanceof TransitionDrawable);
	}

	@Test
	public void slideMenuOpensTheCatalogsCategories() throws Exception {
		acceptRegions();
		ExpandableListView menu1 = (ExpandableListView) activity.findViewById(R.id.MenuExList1);
		ExpandableListView menu2 = (ExpandableListView) activity.findViewById(R.id.MenuExList2);
		click(R.id.BarMenuImg);
		// The menu slides over time, so frames are drawn before isOpened() is read.
		AppDriver.drawFor(activity, 700);
		assertTrue(activity.slideGroup.isOpened());
		// The first list shows the home entry followed by the catalog's top categories.
		assertEquals("首頁\n科技\n手機\n產業\n電腦\n", AppDriver.rows(menu1));
		// thirdlevel 1: the category's own list, the menu closes
		menu1.performItemClick(null, 1, 0);
		waitForList();
		AppDriver.drawFor(activity, 700);
		assertFalse(activity.slideGroup.isOpened());
		assertTrue(AppDriver.describe(activity.findViewById(R.id.TitleListBar)).endsWith("科技\n"));
		// "1" is the cat_id of the category that was opened.
		assertAllInCategory("1");
		// the back key opens the menu; thirdlevel 0 expands, thirdlevel 3 opens the second list
		activity.onBackPressed();
		// Here back opens the menu; with the menu already open it asks to quit instead (see the
		// last test).
		AppDriver.drawFor(activity, 700);
		assertTrue(activity.slideGroup.isOpened());
		// Position 2 is a group whose click expands it in place instead of loading a list.
		menu1.performItemClick(null, 2, 0);
		assertTrue(menu1.isGroupExpanded(2));
		AppDriver.drawFor(activity, 100);
		// The flat position of group 3 is looked up because expanding group 2 pushed the later
		// groups down by the number of its children.
		menu1.performItemClick(null, menu1.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 0);
		AppDriver.drawFor(activity, 700);
		assertTrue(menu2.isShown());
		// The second list starts with an "all" entry, followed by the subcategories.
		assertEquals("產業全部\n半導體\n電子零件\n", AppDriver.rows(menu2));
		menu2.performItemClick(null, 1, 0);
		waitForList();
		assertTrue(AppDriver.describe(activity.findViewById(R.id.TitleListBar)).endsWith("半導體\n"));
		assertAllInCategory("31");
	}

	@Test
	public void pagingLoadsEachPageOnceAndRetriesFromTheFooter() throws Exception {
		acceptRegions();
		// past the delayed base-URL reset of the list's start; then page 2 fails to connect
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Port 1 on localhost refuses connections, so the page-2 request fails and shows the
		// connection-error toast.
		ServerConfig.setUrl("http://127.0.0.1:1");
		AppDriver.scrollToEnd(list);
		AppDriver.idleUntil(() -> "連線錯誤，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));
		View nextPage = activity.findViewById(R.id.FooterNextPageTextView);
		assertTrue(nextPage.isShown());
		// The failed page adds no rows, and the footer now shows a next-page button for retrying.
		assertEquals(21, list.getAdapter().getCount());
		ServerConfig.setUrl("http://api.example");
		nextPage.performClick();
		// 23 is the 21 rows of page one plus the 2 rows of the short page 2.
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 23);
		// page 2 was short: the last page; more scrolling asks for nothing (an empty page 3 would toast)
		assertFalse(activity.findViewById(R.id.IncludeFooterLayout).isShown());
		// The toast count is taken before scrolling again.
		int toasts = ShadowToast.shownToastCount();
		// Scrolling to the top and then to the end triggers the end-of-list check once more.
		list.setSelection(0);
		AppDriver.settle(100);
		AppDriver.scrollToEnd(list);
		AppDriver.settle(1000);
		assertEquals(23, list.getAdapter().getCount());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void refreshReloadsPageOneAndKeepsTheTitlesOffline() throws Exception {
		acceptRegions();
		AppDriver.scrollToEnd(list);
		// Two pages are loaded first, so the drop back to 21 shows that refresh reloaded page one
		// alone.
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 23);
		click(R.id.BarRefreshImg);
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 21);
		String rows = AppDriver.rows(list).replaceAll("\\d+分鐘前", ""); // a minute may pass
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline; refresh then only toasts.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.BarRefreshImg);
		AppDriver.settle(1000);
		assertEquals("沒有網路連線", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isShown());
		// Apart from minute ages, the rows match those before refresh, so the titles already
		// loaded stay shown offline.
		assertEquals(rows, AppDriver.rows(list).replaceAll("\\d+分鐘前", ""));
	}

	@Test
	public void titleOffersTheHomepageModes() throws Exception {
		acceptRegions();
		click(R.id.BarTitleTxt);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists the two homepage modes, latest and feeds.
		assertEquals("最新新聞\n訂閱新聞\n", AppDriver.rows(chooser.getListView()));
		shadowOf(chooser).clickOnItem(1);
		// With no user logged in, feeds mode shows the login prompt instead of rows.
		AppDriver.idleUntil(() -> activity.findViewById(R.id.TitleLoginTextView).isShown());
		assertTrue(AppDriver.describe(activity.findViewById(R.id.TitleListBar)).endsWith("訂閱新聞\n"));
		// Picking item 1 stores HomepageMode 2, so the stored value is not the item index.
		assertEquals(2, activity.prefs.getInt("HomepageMode", 0));
		click(R.id.BarTitleTxt);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForList();
		assertTrue(AppDriver.describe(activity.findViewById(R.id.TitleListBar)).endsWith("最新新聞\n"));
		// Back in latest mode, page one loads again with its 21 rows.
		assertEquals(21, list.getAdapter().getCount());
	}

	@Test
	public void backWithTheMenuOpenAsksToQuit() throws Exception {
		acceptRegions();
		// A cookie set before quitting, to check that confirming the quit clears it.
		CookieManager.getInstance().setCookie("http://api.newsportal.example", "sid=1");
		click(R.id.BarMenuImg);
		AppDriver.drawFor(activity, 700);
		// With the menu open, back asks whether to quit instead of closing the menu.
		activity.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppDriver.describe(quit.getWindow().getDecorView()).startsWith("確定要離開嗎？"));
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the click's queued work so that finishing and cookie removal have happened
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(CookieManager.getInstance().getCookie("http://api.newsportal.example"));
	}
}
