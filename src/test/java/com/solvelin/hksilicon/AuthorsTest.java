/*
 * Covers the author features reached from the home screen. These include the full author list and
 * its paging, the list filtered by menu category and regions, and an author's article page opened
 * from an article's bar. They also include subscribing from rows and author pages and the footer's
 * list of subscribed authors. startApp simulates a process start on each call but shows the region
 * dialog only on a test's first call. next builds whatever activity a screen last started, since
 * Robolectric only records started intents. Icons are checked through the resource id their
 * drawable was created from.
 */
package com.solvelin.hksilicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.datafunc.TitleListManager;
import com.solvelin.datafunc.AuthorManager;
import com.solvelin.stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The author jobs from the app's start: author lists, author pages and subscriptions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class AuthorsTest {
	/**
	 * Null until a test's first startApp, which is how startApp tells a first start from a
	 * restart.
	 */
	HKSiliconActivity activity;
	/**
	 * The author list opened last by openAuthorList; tests start author pages from it.
	 */
	AuthorlistActivity screen;

	/** Starts the app as a new process would; on the first start ticks the given extra regions. */
	private void startApp(int... extraRegions) throws Exception {
		AppDriver.startServer();
		boolean firstStart = activity == null;
		activity = Robolectric.buildActivity(HKSiliconActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.TitleListview);
		if (firstStart) {
			AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
			Dialog regions = ShadowDialog.getLatestDialog();
			ListView regionList = (ListView) regions.findViewById(R.id.RegionListView);
			// Each given position is clicked on the dialog's region list to tick that region in
			// addition to the preselected ones.
			for (int region : extraRegions)
				regionList.performItemClick(regionList.getChildAt(region), region, 0);
			regions.findViewById(R.id.RegionOkBtn).performClick();
		}
		// Runs on every start, so a restarted home also has its list loaded before the test goes
		// on.
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	/** Builds the activity the given one started last. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the next recorded started intent, so it must follow the click that started the
		// wanted activity.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The list screen's authors button, then the author list once it shows rows. */
	private ListView openAuthorList() throws Exception {
		activity.findViewById(R.id.BarSubscribeImg).performClick();
		screen = next(activity, AuthorlistActivity.class);
		return shownList(screen);
	}

	private static ListView shownList(AuthorlistActivity screen) throws Exception {
		final ListView authors = (ListView) screen.findViewById(R.id.AuthorListView);
		// Waits until the list is on screen with laid-out children, because tests read rows
		// through getChildAt.
		AppDriver.idleUntil(() -> authors.isShown() && authors.getChildCount() > 0);
		return authors;
	}

	private static String title(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int rowIcon(ListView authors, int row) {
		ImageButton button = (ImageButton) authors.getChildAt(row).findViewById(R.id.AuthorSubscribeImgBtn);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private static int barIcon(AuthorActivity page) {
		return shadowOf(page.findViewById(R.id.AuthorBarSubscribeImg).getBackground()).getCreatedFromResId();
	}

	@Test
	public void authorsButtonListsTwentyAuthorsAPageAndPagesOnScroll() throws Exception {
		startApp(1, 3); // China and Oversea besides the preselected regions: all 24 authors
		final ListView authors = openAuthorList();
		assertEquals("全部作者", title(screen, R.id.AuthorListTitleTextView));
		String rows = AppDriver.rows(authors);
		// The first page holds 20 rows; after scrolling to the end the next page brings the total
		// to 24.
		assertEquals(rows, 20, rows.split("\n").length);
		assertTrue(rows, rows.startsWith("[Subscribe]|Alan Wong|Reviews phones and cameras.\n"));
		final ImageView avatar = (ImageView) authors.getChildAt(0).findViewById(R.id.AuthorLogoImg);
		// The avatar starts from the default drawable, so a different source resource id means the
		// author image has been set.
		AppDriver.idleUntil(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_avatar_default);

		// a finger drags the list up: near its end the next page is asked for
		AppDriver.scrollToEnd(authors);
		AppDriver.idleUntil(() -> AppDriver.rows(authors).split("\n").length == 24);
		assertTrue(AppDriver.rows(authors).endsWith("[Subscribe]|Yuki Tanaka|Buyer's guides for tablets and laptops.\n"));
	}

	@Test
	public void authorListTakesTheCategoryAndTheRegions() throws Exception {
		startApp(); // Hong Kong and Taiwan
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.MenuExList1);
		menu.performItemClick(menu.getChildAt(2), 2, 0); // 手機
		AppDriver.settle(100);
		menu.performItemClick(menu.getChildAt(3), 3, 0); // 手機全部
		// The longer settle gives the home list time to load the chosen category before the author
		// list is opened.
		AppDriver.settle(1000);
		ListView authors = openAuthorList();
		AppDriver.settle(500);
		// the phone writers of Hong Kong and Taiwan, one short page
		assertEquals("Alan Wong,Cindy Lam,Derek Chan,Lin Yu-ting,Huang Chih-ming,Hsu Ya-wen,",
				AppDriver.rows(authors).replaceAll("\\[Subscribe\\]\\|([^|]*)\\|.*\n", "$1,"));
	}

	@Test
	public void articleBarAuthorOpensTheAuthorsArticlesWithRefresh() throws Exception {
		startApp();
		ListView list = (ListView) activity.findViewById(R.id.TitleListview);
		// The home list's first row opens an article; a tag on the author view marks that the
		// author is known.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ArticleActivity article = next(activity, ArticleActivity.class);
		final TextView author = (TextView) article.findViewById(R.id.ArticleAuthorTextView);
		AppDriver.idleUntil(() -> author.getTag() != null);
		// The home list type is recorded before the author page opens, and is compared after
		// leaving it.
		int homeListType = TitleListManager.getInstance(activity).getListType();
		author.performClick();
		ActivityController<AuthorActivity> controller = Robolectric.buildActivity(AuthorActivity.class,
				shadowOf(article).getNextStartedActivity()).setup();
		AuthorActivity page = controller.get();
		final ListView articles = (ListView) page.findViewById(R.id.TitleListview);
		final View refresh = page.findViewById(R.id.AuthorBarRefreshImg);
		// The refresh button is shown only once loading ends, so the wait needs both the articles
		// and the button.
		AppDriver.idleUntil(() -> articles.getCount() > 1 && refresh.isShown());
		assertEquals("Grace Lau的文章", title(page, R.id.AuthorBarTitleTxt));
		String rows = AppDriver.rows(articles);
		// The first row is a given title and every row ends with the same author.
		assertTrue(rows, rows.matches("(Satellite internet trials begin\\|.*\\|作者：Grace Lau\n)(.*\\|作者：Grace Lau\n)+"));

		refresh.performClick();
		// During a refresh a progress bar replaces the button; when it ends the button is back and
		// the rows are unchanged.
		assertTrue(page.findViewById(R.id.AuthorBarRefreshProgressBar).isShown());
		AppDriver.idleUntil(() -> refresh.isShown());
		assertEquals(rows, AppDriver.rows(articles));
		// a refresh that fails stops the indicator too
		System.setProperty("http.proxyPort", "1");
		refresh.performClick();
		AppDriver.idleUntil(() -> refresh.isShown());
		ContentServer.start();

		// turned, the page still hands the home its own list type back on leaving
		controller.recreate();
		controller.get().onBackPressed();
		assertEquals(homeListType, TitleListManager.getInstance(activity).getListType());
	}

	@Test
	public void subscriptionsFromRowAndAuthorPageAreKeptAcrossRestarts() throws Exception {
		startApp();
		ListView authors = openAuthorList();
		// rows 0 and 1: Alan Wong, Cindy Lam
		authors.getChildAt(0).findViewById(R.id.AuthorSubscribeImgBtn).performClick();
		authors.getChildAt(1).findViewById(R.id.AuthorSubscribeImgBtn).performClick();
		// After a click, the row's button shows the unsubscribe icon.
		assertEquals(R.drawable.barbtn_unsubscribe, rowIcon(authors, 1));
		authors.performItemClick(authors.getChildAt(1), 1, 0);
		AuthorActivity page = next(screen, AuthorActivity.class);
		AppDriver.settle(1000);
		assertEquals("Cindy Lam的文章", title(page, R.id.AuthorBarTitleTxt));
		// The author page bar shows the subscribed icon for an author subscribed from the list,
		// and its click unsubscribes.
		assertEquals(R.drawable.ic_action_subscribe_author1b, barIcon(page));
		page.findViewById(R.id.AuthorBarSubscribeImg).performClick(); // unsubscribe
		assertEquals(R.drawable.barbtn_subscribe_author, barIcon(page));

		// The second start skips the dialog. Row 0 stays subscribed, and row 1, unsubscribed on
		// the page, is back to the subscribe icon.
		startApp();
		authors = openAuthorList();
		AppDriver.settle(500);
		assertEquals(R.drawable.barbtn_unsubscribe, rowIcon(authors, 0));
		assertEquals(R.drawable.ic_action_subscribe1, rowIcon(authors, 1));
	}

	@Test
	public void menuAuthorsButtonListsTheSubscribedAuthors() throws Exception {
		startApp();
		ListView authors = openAuthorList();
		// rows 2 and 3: Derek Chan, Eva Ho
		authors.getChildAt(2).findViewById(R.id.AuthorSubscribeImgBtn).performClick();
		authors.getChildAt(3).findViewById(R.id.AuthorSubscribeImgBtn).performClick();
		screen.onBackPressed();
		// a subscribed author stored without a description
		ContentValues author = new ContentValues();
		author.put("author_id", "525");
		author.put("author_name", "Kim Ng");
		author.put("subscribe", 1);
		author.put("lang", "zh-TW");
		// The author goes into the author table, then a second row links it to account "0" in the
		// account-author table.
		activity.getContentResolver().insert(AuthorManager.AUTHOR_URI, author);
		author = new ContentValues();
		author.put("author_id", "525");
		author.put("account_id", "0");
		activity.getContentResolver().insert(AuthorManager.ACCOUNT_AUTHOR_URI, author);

		activity.findViewById(R.id.FooterAuthorListImgBtn).performClick();
		AuthorlistActivity mine = next(activity, AuthorlistActivity.class);
		assertEquals("訂閱作者", title(mine, R.id.AuthorListTitleTextView));
		String rows = AppDriver.rows(shownList(mine));
		// Three rows: the two subscribed from the list and the inserted author, whose row ends
		// after the name because it has no description.
		assertEquals(rows, 3, rows.split("\n").length);
		assertTrue(rows, rows.contains("Derek Chan|Battery tests and long-term reviews.") && rows.contains("Eva Ho|"));
		assertTrue(rows, rows.contains("[Subscribe]|Kim Ng\n"));
	}
}
