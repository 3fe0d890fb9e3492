/*
 * Exercises the article reader reached from the home list. Each test starts from a first-start
 * home screen with its region dialog confirmed and its list loaded, then taps a row to launch
 * ArticleActivity. Helpers build the article activity from the intent the home activity started
 * and find the current page's WebView by its tag and its last loaded HTML. Other helpers send raw
 * touch sequences for seek bar drags, double taps and swipes. Tests compare page HTML with list
 * rows and check paging, the result handed back to home, remembered font size, sharing, a bookmark
 * limit, the image viewer, link routing and offline paging.
 */
package com.solvelin.hksilicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solvelin.datafunc.ArticleItem;
import com.solvelin.datafunc.BookmarkStore;
import com.solvelin.imagepager.ImagePagerActivity;
import com.solvelin.imagepager.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/** Issue 8: reading articles from the home list, font size, share, bookmarks, images, links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rTW-w400dp-h700dp")
public class ArticleReadingTest {
	/**
	 * Kept as a controller so tests can pause, restart and resume the home activity around an
	 * opened article.
	 */
	ActivityController<HKSiliconActivity> home;
	ListView list;
	/**
	 * The intent of the last opened article. Tests rebuild a second ArticleActivity from it and
	 * pass it back as the request in receiveResult.
	 */
	Intent opened;

	@Before
	public void start() throws Exception {
		AppDriver.startServer();
		// The dialog is confirmed without touching its rows, so every test starts with the
		// preselected regions.
		startHome();
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.RegionOkBtn).performClick();
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	/**
	 * Also called mid-test to start the app anew; it reassigns both fields, so later helpers read
	 * the new activity and its list.
	 */
	private void startHome() {
		home = Robolectric.buildActivity(HKSiliconActivity.class).setup();
		list = (ListView) home.get().findViewById(R.id.TitleListview);
	}

	/**
	 * Walks the content fragment's title ids from row 0 until one matches. An id that is not in
	 * the list runs past the end and makes get throw.
	 */
	private int rowOf(String articleId) {
		int row = 0;
		while (!((ArticleItem) home.get().contentFragment.getTitleIds().get(row)).getId().equals(articleId))
			row++;
		return row;
	}

	/** Taps the list row and opens the article screen it starts. */
	private ArticleActivity open(int row) throws Exception {
		// getView builds a row view for the click, and the intent the home activity starts in
		// response is kept in opened.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		opened = shadowOf(home.get()).getNextStartedActivity();
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, opened).setup().get();
		// The page loads after setup returns, so the helper waits until page finds a loaded
		// WebView.
		AppDriver.idleUntil(() -> page(a) != null);
		return a;
	}

	/** The WebView of the page on screen, once it shows its article. */
	private static WebView page(ArticleActivity a) {
		// The pager keeps several page views as children. The current one is the child whose
		// WebView tag equals the current fragment's article id and which has had data loaded; null
		// means it is not ready yet.
		String id = a.pagerAdapter.getFragment(a.viewPager.getCurrentItem()).getArticleId();
		for (int i = 0; i < a.viewPager.getChildCount(); i++) {
			WebView w = (WebView) a.viewPager.getChildAt(i).findViewById(R.id.ArticleWebView);
			if (id.equals(w.getTag()) && shadowOf(w).getLastLoadDataWithBaseURL() != null)
				return w;
		}
		return null;
	}

	private static String html(ArticleActivity a) {
		// Callers wait for page to be non-null before reading its HTML.
		return shadowOf(page(a)).getLastLoadDataWithBaseURL().data;
	}

	private static void swipeTo(ArticleActivity a, int pos) throws Exception {
		// Scrolls smoothly, then waits until the new current page shows its article.
		a.viewPager.setCurrentItem(pos, true);
		AppDriver.idleUntil(() -> page(a) != null);
	}

	private static void touch(View v, int action, float x, long downTime, long time) {
		// Every event uses y = 300 and meta state 0. Callers pass one downTime for all events of a
		// gesture, so the view handles them as one stroke.
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, 300, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void setOnline(Context c, NetworkInfo info) {
		// Passing null makes the connectivity manager report no active network, which the app
		// treats as offline.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	@Test
	public void rowOpensArticleSwipesPageOnAndBackKeepsPlace() throws Exception {
		// Row 8 becomes the first visible row. The final assertion that position 8 is first
		// visible again shows the home list kept its place.
		list.setSelection(8);
		AppDriver.settle(100);
		// Row 10's text is captured before opening it, so the page and action bar can be checked
		// against that row.
		String row = AppDriver.rows(list).split("\n")[10];
		ArticleActivity a = open(10);
		home.pause().stop();
		// row: title|分類：cats|date|作者：author; page: title, date | cats, body; bar: author, avatar
		String[] cells = row.split("\\||：");
		assertTrue(html(a), html(a).matches(".*<h1>" + cells[0] + "</h1><div class=\"info\"><span class=\"info-date highlight\">"
				+ cells[3] + "</span><span class=\"info-cat\">&nbsp; \\| &nbsp;" + cells[2] + "</span></div><div clas+=\"content\"><p>.*"));
		assertTrue(AppDriver.describe(a.findViewById(R.id.ArticleActionBar)).endsWith(cells[5] + "\n"));
		ImageView avatar = (ImageView) a.findViewById(R.id.ArticleAuthorImgView);
		// The avatar starts from the default drawable, so a different source resource id means the
		// author image has been set.
		AppDriver.idleUntil(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_avatar_default);

		swipeTo(a, 11);
		assertTrue(html(a).contains(AppDriver.rows(list).split("\n")[11].replaceAll("\\|.*", "")));
		swipeTo(a, 9);
		assertTrue(html(a).contains(AppDriver.rows(list).split("\n")[9].replaceAll("\\|.*", "")));
		// past the 20 loaded rows the viewer fetches page 2 (the last: 100002, 100001)
		swipeTo(a, 19);
		swipeTo(a, 20);
		assertTrue(html(a), html(a).contains("<h1>Nova X2 launches in Hong Kong stores</h1>"));
		// stringList holds the pager's article ids in order, so index 21 is the last of the 22
		// articles.
		assertEquals("100001", a.stringList.get(21));
		// the last page is in: the pager holds the list's 22 articles, no spinner page after them
		assertEquals(22, a.pagerAdapter.getCount());

		// The back button must finish the activity; Robolectric does not carry the result over to
		// home on its own.
		a.findViewById(R.id.ArticleBackImgView).performClick();
		assertTrue(a.isFinishing());
		// Home is restarted, then handed the article's result code and intent by hand before
		// resume, as the framework would do it.
		home.restart();
		shadowOf(home.get()).receiveResult(opened, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		home.resume();
		AppDriver.settle(300);
		// The home list now holds one more row than the 22 articles the viewer had loaded.
		assertEquals(22 + 1, list.getAdapter().getCount());
		// Row 21 is the last article fetched by the viewer, so home took over the longer list.
		assertTrue(AppDriver.rows(list).split("\n")[21].startsWith("Hands-on: the Nova X2 phone camera|"));
		assertEquals(8, list.getFirstVisiblePosition());
	}

	@Test
	public void swipeRightOnTheFirstPageClosesWithTheWholeList() throws Exception {
		// Recorded before opening, so the list handed back can be compared with it.
		int rows = home.get().contentFragment.getTitleIds().size();
		ArticleActivity a = open(0);
		dragRight(a.viewPager); // every move step past 10 px asks to close
		assertTrue(a.isFinishing());
		// The result intent carries the list under the extra "array"; its size matching the home
		// rows means the whole list came back.
		ArrayList<?> back = (ArrayList<?>) shadowOf(a).getResultIntent().getSerializableExtra("array");
		assertEquals(rows, back.size());
	}

	@Test
	public void fontSizeSeekBarAppliesToPagesAndIsRemembered() throws Exception {
		ArticleActivity a = open(3);
		a.findViewById(R.id.ArticleFontSizeImgView).performClick();
		assertTrue(a.findViewById(R.id.ArticleFontSizeLayout).isShown());
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.FontSizeSeekBar);
		// The drag moves from 20% to 70% of the bar's width. The font size is progress plus 10,
		// and the check against 16 rules out a progress of 6.
		long t = SystemClock.uptimeMillis();
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() * 0.2f, t, t);
		touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.7f, t, t + 50);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.7f, t, t + 100);
		int size = seekBar.getProgress() + 10;
		assertTrue(size != 16);
		// Every page view the pager holds must use the new size, not only the current one.
		for (int i = 0; i < a.viewPager.getChildCount(); i++)
			assertEquals(size, ((WebView) a.viewPager.getChildAt(i).findViewById(R.id.ArticleWebView)).getSettings().getDefaultFontSize());
		a.onBackPressed();

		// A second activity built from the same intent must start with the remembered progress and
		// font size.
		ArticleActivity b = Robolectric.buildActivity(ArticleActivity.class, opened).setup().get();
		AppDriver.idleUntil(() -> page(b) != null);
		assertEquals(size - 10, ((SeekBar) b.findViewById(R.id.FontSizeSeekBar)).getProgress());
		assertEquals(size, page(b).getSettings().getDefaultFontSize());
	}

	@Test
	public void shareOffersTitleAndLink() throws Exception {
		ArticleActivity a = open(rowOf("100032"));
		a.findViewById(R.id.ArticleShareImgView).performClick();
		// Sharing starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT. Its text is
		// the title, a newline and the article link.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + send.getAction());
		assertEquals("Review: Nova X2 battery life", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Review: Nova X2 battery life\nhttp://technews.example/articles/100032", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Tests tell saved from unsaved by the resource id the saved button's background was created
	 * from.
	 */
	private static int savedIcon(ArticleActivity a) {
		return shadowOf(a.findViewById(R.id.ArticleSavedImgView).getBackground()).getCreatedFromResId();
	}

	@Test
	public void savedButtonTogglesAndSavedListReadsOfflineFromStore() throws Exception {
		ArticleActivity a = open(rowOf("100006"));
		assertEquals(R.drawable.barbtn_unsaved, savedIcon(a));
		View saved = a.findViewById(R.id.ArticleSavedImgView);
		saved.performClick();
		assertEquals(R.drawable.barbtn_saved, savedIcon(a));
		saved.performClick();
		assertEquals(R.drawable.barbtn_unsaved, savedIcon(a));
		// The third click leaves the article saved, so it is in the store when the app restarts
		// offline.
		saved.performClick();
		a.onBackPressed();

		// the app starts anew without a network and opens the menu's saved articles
		AppDriver.startServer();
		// The network is cut before the new home activity is built, so that activity starts with
		// no network.
		setOnline(home.get(), null);
		startHome();
		// offline, the home list shows its cached titles
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The footer's saved button switches the list to saved articles; the title bar text and
		// first row confirm the switch.
		home.get().findViewById(R.id.FooterSavedImgBtn).performClick();
		AppDriver.idleUntil(() -> list.getAdapter() != null && AppDriver.rows(list).length() > 0);
		assertTrue(AppDriver.describe(home.get().findViewById(R.id.TitleListBar)).endsWith("我的收藏\n"));
		assertTrue(AppDriver.rows(list), AppDriver.rows(list).startsWith("Ultrabook review: thin but fast|"));
		ArticleActivity b = open(0);
		assertTrue(html(b).contains("<h1>Ultrabook review: thin but fast</h1>"));
		// The saved icon also reflects the store when an article is opened from the saved list.
		assertEquals(R.drawable.barbtn_saved, savedIcon(b));
	}

	@Test
	public void strangerKeepsAtMost200SavedArticles() throws Exception {
		// One ContentValues object is reused and only article_id changes, giving 199 rows for
		// account "0" with ids 900000 to 900198.
		ContentValues row = new ContentValues();
		row.put("account_id", "0");
		row.put("deleted", 0);
		for (int i = 0; i < 199; i++) { // 199 saved before
			row.put("article_id", "" + (900000 + i));
			home.get().getContentResolver().insert(BookmarkStore.CONTENT_URI, row);
		}
		ArticleActivity a = open(0);
		// The first save makes 200 and succeeds. The save on the next page is refused with a
		// toast, its icon stays unsaved and the count stays at 200.
		a.findViewById(R.id.ArticleSavedImgView).performClick();
		assertEquals(R.drawable.barbtn_saved, savedIcon(a));
		swipeTo(a, 1);
		a.findViewById(R.id.ArticleSavedImgView).performClick();
		assertEquals("收藏已達上限（200篇）", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.barbtn_unsaved, savedIcon(a));
		assertEquals(200, a.articleCache.countStored("0"));
	}

	/** The image page in front, once its image has loaded. */
	private static View front(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()
					&& !pager.getChildAt(i).findViewById(R.id.ImageProgressBar).isShown())
				return pager.getChildAt(i);
		return null;
	}

	/** The media provider's scan call, which keeps the path it is asked to scan. */
	public static class MediaScans extends ContentProvider {
		static volatile String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Only scan_file calls are recorded; the other provider methods return empty values.
			if ("scan_file".equals(method))
				scanned = arg;
			return new Bundle();
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * Two taps at x = 200, each with its own downTime and 150 ms apart, form a double tap; the
	 * settle lets the zoom run.
	 */
	private static void doubleTap(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, 200, t, t);
		touch(v, MotionEvent.ACTION_UP, 200, t, t + 50);
		touch(v, MotionEvent.ACTION_DOWN, 200, t + 150, t + 150);
		touch(v, MotionEvent.ACTION_UP, 200, t + 150, t + 200);
		AppDriver.settle(400);
	}

	/**
	 * Down at x = 50, then ten moves of 30 px every 20 ms up to 350, then up at 350 after 220 ms:
	 * a 300 px drag to the right.
	 */
	private static void dragRight(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, 50, t, t);
		for (int k = 1; k <= 10; k++)
			touch(v, MotionEvent.ACTION_MOVE, 50 + 30 * k, t, t + 20 * k);
		touch(v, MotionEvent.ACTION_UP, 350, t, t + 220);
		AppDriver.settle(600);
	}

	@Test
	public void imageLinkOpensViewerThatZoomsPansAndSaves() throws Exception {
		ArticleActivity a = open(rowOf("100006"));
		// Calls the WebView client directly with an image URL, as if the link had been tapped. The
		// viewer must open with two images, with the tapped one (index 1) current.
		shadowOf(page(a)).getWebViewClient().shouldOverrideUrlLoading(page(a), "http://img.example/p/100006-2.png");
		Intent images = shadowOf(a).getNextStartedActivity();
		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, images).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.ImagePager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		AppDriver.idleUntil(() -> front(pager) != null);

		// The provider is installed before saving, so the scan that follows a save reaches
		// MediaScans.
		Robolectric.setupContentProvider(MediaScans.class, "media");
		View save = viewer.findViewById(R.id.ImagePagerDownloadBtn);
		save.performClick();
		AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Stripping the toast's prefix leaves the saved path. It must end in the app's picture
		// folder and name a file that is not empty.
		String path = ShadowToast.getTextOfLatestToast().toString().replace("圖片已儲存至：", "");
		assertTrue(path, path.endsWith("/HKSilicon/pic/100006-2.png") && new File(path).length() > 0);
		AppDriver.idleUntil(() -> MediaScans.scanned != null); // the saved picture goes to the gallery
		assertEquals(new File(path).getCanonicalPath(), MediaScans.scanned);
		// Saving the same image again gives a toast with the existing path instead; the wait is
		// for the second toast.
		save.performClick();
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("圖片已存在：" + path, ShadowToast.getTextOfLatestToast());

		// drawing fits the image and runs the zoom; the screenshots show it fit, zoomed, panned
		ZoomImageView image = (ZoomImageView) front(pager).findViewById(R.id.zoomImageView);
		AppDriver.screenshot(viewer, "viewer.png");
		assertFalse(image.isZoomedIn());
		doubleTap(image);
		for (int frames = 0; frames < 2; frames++) // the zoom, then its move into bounds
			AppDriver.screenshot(viewer, "viewer-zoomed.png");
		assertTrue(image.isZoomedIn());
		// While zoomed in, the drag pans the image and the pager stays on page 1. The two
		// screenshots having different bytes shows the image moved.
		dragRight(pager);
		AppDriver.screenshot(viewer, "viewer-panned.png");
		assertEquals(1, pager.getCurrentItem());
		assertFalse(Arrays.equals(Files.readAllBytes(Paths.get("target/viewer-zoomed.png")),
				Files.readAllBytes(Paths.get("target/viewer-panned.png"))));
		doubleTap(image);
		AppDriver.screenshot(viewer, "viewer-fit.png");
		assertFalse(image.isZoomedIn());
		// Once the image fits again, the same drag reaches the pager, which turns to page 0.
		dragRight(pager);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void articleLinkOpensInPlaceOtherLinksGoToBrowser() throws Exception {
		ArticleActivity a = open(rowOf("100032"));
		int pos = a.viewPager.getCurrentItem();
		// A link to another article loads in place: the pager position stays and the action bar
		// shows the new article's author.
		shadowOf(page(a)).getWebViewClient().shouldOverrideUrlLoading(page(a), "http://technews.example/articles/100001");
		AppDriver.idleUntil(() -> page(a) != null && html(a).contains("<h1>Hands-on: the Nova X2 phone camera</h1>"));
		assertEquals(pos, a.viewPager.getCurrentItem());
		assertTrue(AppDriver.describe(a.findViewById(R.id.ArticleActionBar)).endsWith("Alan Wong\n"));

		// A link to another host starts an ACTION_VIEW intent carrying the URL.
		shadowOf(page(a)).getWebViewClient().shouldOverrideUrlLoading(page(a), "http://www.other.example/story");
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.other.example/story", browser.getDataString());

		// The first back returns to the previous article in the same activity; only the second
		// back finishes it.
		a.onBackPressed();
		AppDriver.idleUntil(() -> page(a) != null && html(a).contains("<h1>Review: Nova X2 battery life</h1>"));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void nextPageAskedOfflineIsFetchedOnceBackOnline() throws Exception {
		// Row 18 is opened and the network cut. Swiping to 19, the last loaded row, asks for the
		// next page; after a settle stringList still has 21 entries.
		ArticleActivity a = open(18);
		NetworkInfo network = ((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		setOnline(a, null);
		swipeTo(a, 19);
		AppDriver.settle(1000);
		assertEquals(21, a.stringList.size());
		// Restoring the saved network info lets the pending request run, and the page's last
		// article id appears.
		setOnline(a, network);
		AppDriver.idleUntil(() -> a.stringList.contains("100001"));
	}
}
