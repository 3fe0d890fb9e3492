/*
 * Covers search and the settings screen: the search dialog opened from the options menu and from
 * the side menu, paged search results, saved-query suggestions, the region preferences that always
 * keep one region checked, and the clear actions that run only after confirmation. A custom
 * SearchManager shadow supplies the activity's real searchable metadata, so suggestions are read
 * through the same provider query the search box uses. start() keeps the activity's controller, so
 * tests can deliver the search intent to the same activity and pause or restart it around the
 * settings screen.
 */
package com.solvelin.hksilicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;

import com.solvelin.datafunc.ArticleStore;
import com.solvelin.datafunc.TitleStore;

import java.io.File;
import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW", shadows = SearchSettingsTest.SearchableShadow.class)
public class SearchSettingsTest {
	/** Reads the activity's searchable meta-data as the platform's search service does (Robolectric's answers null). */
	@Implements(SearchManager.class)
	public static class SearchableShadow extends ShadowSearchManager {
		/**
		 * Builds SearchableInfo from the activity's "android.app.searchable" meta-data XML, using
		 * the class's non-public constructor through reflection.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName name) {
			try {
				Context context = RuntimeEnvironment.getApplication();
				ActivityInfo info = context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
				XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
				// Advances past the document start to the root element, whose attributes the
				// constructor reads.
				while (xml.next() != XmlPullParser.START_TAG)
					;
				Constructor<SearchableInfo> make = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
				// The constructor is not public, so access is forced.
				make.setAccessible(true);
				return make.newInstance(context, Xml.asAttributeSet(xml), name);
			} catch (Exception e) {
				// Any failure, such as missing meta-data, fails the test at once instead of
				// returning null.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Must match the suggestion provider's authority; otherwise saveRecentQuery would write where
	 * the search does not read.
	 */
	static final String AUTHORITY = "com.solvelin.hksilicon.SearchSuggestionProvider";
	/**
	 * Kept so tests can send new intents to the activity and drive its lifecycle.
	 */
	ActivityController<HKSiliconActivity> controller;
	HKSiliconActivity activity;
	ListView list;

	@Before
	public void start() throws Exception {
		AppDriver.startServer();
		controller = Robolectric.buildActivity(HKSiliconActivity.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.TitleListview);
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.RegionOkBtn).performClick();
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	/** The queries the search offers for what is typed, asked for as its suggestion list does. */
	private String suggestions(String typed) {
		SearchManager manager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		StringBuilder offered = new StringBuilder();
		// The cursor is closed by try-with-resources. Each row's query column is joined with
		// spaces and trimmed, so one saved query gives exactly its text and none gives "".
		try (Cursor rows = manager.getSuggestions(manager.getSearchableInfo(activity.getComponentName()), typed)) {
			while (rows.moveToNext())
				offered.append(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))).append(' ');
		}
		return offered.toString().trim();
	}

	@Test
	public void searchListsPagedResultsAndOffersTheQueryAgain() throws Exception {
		// The options-menu search opens the platform search dialog. It is cancelled so that the
		// side-menu path can open it again.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_search));
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search.isShowing());
		search.cancel();
		// the same search from the side menu's search button
		activity.findViewById(R.id.BarMenuImg).performClick();
		AppDriver.drawFor(activity, 900);
		assertTrue(activity.slideGroup.isOpened());
		activity.findViewById(R.id.FooterSearchImgBtn).performClick();
		assertTrue(search.isShowing());
		// The search field is looked up by the platform's own id, because it is part of the system
		// dialog's layout.
		SearchView field = (SearchView) search.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
		assertEquals("搜尋文章", field.getQueryHint().toString());
		// Submitting closes the dialog and starts a search intent, which is delivered back to the
		// same activity as a new intent.
		field.setQuery("chip", true);
		assertFalse(search.isShowing());
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals("\"chip\"的搜尋結果\n", AppDriver.describe(activity.findViewById(R.id.BarTitleTxt)));
		// the server's 6 matches come as pages of 5 and 1: a page of 3 or fewer is the last
		assertEquals(5, activity.contentFragment.getTitleIds().size());
		assertFalse(activity.contentFragment.isLoadLastPage());
		// An idle scroll state triggers the request for the next page, here the last.
		activity.contentFragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppDriver.idleUntil(() -> activity.contentFragment.getTitleIds().size() == 6);
		assertTrue(activity.contentFragment.isLoadLastPage());
		// No toast appears, so reaching the short last page ends paging quietly.
		assertNull(ShadowToast.getTextOfLatestToast());
		String rows = AppDriver.rows(list);
		assertTrue(rows, rows.startsWith("Chip export rules tighten|") && rows.contains("\nLocal chip design startup raises funds|"));
		// The menu opened earlier is closed by the time the results show.
		AppDriver.drawFor(activity, 900);
		assertFalse(activity.slideGroup.isOpened());
		// the query is saved: the search offers it for what is typed next
		AppDriver.idleUntil(() -> suggestions("ch").equals("chip"));
	}

	/**
	 * Opens settings from its intent. The main activity is paused and stopped first, so it can
	 * later be restarted as when returning from settings.
	 */
	private ActivityController<SettingsActivity> openSettings() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		controller.pause().stop();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	/**
	 * Clicks a preference row, then returns the preference at that position so its state can be
	 * read after the click.
	 */
	private CheckBoxPreference click(ListView preferences, int position) {
		preferences.performItemClick(null, position, position);
		return (CheckBoxPreference) preferences.getAdapter().getItem(position);
	}

	@Test
	public void settingsRegionsKeepOneCheckedAndTheListFollowsThem() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		ListView preferences = settings.get().getListView();
		// rows: region title, Hong Kong, China, Taiwan, Oversea; first start checked Hong Kong and Taiwan
		assertFalse(click(preferences, 1).isChecked());
		CheckBoxPreference taiwan = click(preferences, 3);
		assertTrue(taiwan.isChecked());
		assertFalse(taiwan.isEnabled());
		assertTrue(click(preferences, 4).isChecked());
		assertTrue(taiwan.isEnabled());
		assertFalse(click(preferences, 4).isChecked());
		// Settings closes and the main activity restarts; refresh then loads by the Taiwan-only
		// region set.
		settings.pause().stop().destroy();
		controller.restart().resume();
		activity.findViewById(R.id.BarRefreshImg).performClick();
		AppDriver.idleUntil(() -> AppDriver.rows(list).startsWith("Phone repair shops see boom|"));
		String rows = AppDriver.rows(list);
		// Authors seen in articles from the other regions are absent.
		assertFalse(rows, rows.contains("Grace Lau") || rows.contains("Alan Wong"));
	}

	/**
	 * Clicks the preference at a position and presses the given button of its confirmation dialog.
	 * The pause gives the chosen action time to run.
	 */
	private void clear(ListView preferences, int position, int button) throws Exception {
		preferences.performItemClick(null, position, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(button).performClick();
		AppDriver.settle(300);
	}

	/**
	 * Counts rows of a content URI for an optional where clause; null counts all rows.
	 */
	private int count(Uri table, String where) {
		try (Cursor rows = activity.getContentResolver().query(table, null, where, null, null)) {
			return rows.getCount();
		}
	}

	@Test
	public void settingsClearActionsRunOnlyAfterTheirConfirmation() throws Exception {
		// List thumbnails are cached under "list" in the external cache directory.
		File thumbnails = new File(activity.getExternalCacheDir(), "list");
		// Waits until thumbnails exist and every listed title is in the title table, so the clears
		// have something to remove.
		AppDriver.idleUntil(() -> thumbnails.list() != null && thumbnails.list().length > 0
				&& count(TitleStore.TITLE_URI, null) == activity.contentFragment.getTitleIds().size());
		// Saves a query through the same authority the search reads from.
		new SearchRecentSuggestions(activity, AUTHORITY, 1).saveRecentQuery("chip", null);
		AppDriver.idleUntil(() -> suggestions("").equals("chip"));
		ContentResolver resolver = activity.getContentResolver();
		// One saved title row, one saved article row and one unsaved article row, so the final
		// clear can be seen to keep only saved rows.
		ContentValues saved = new ContentValues();
		saved.put("article_id", "100001");
		saved.put("saved", 1);
		resolver.insert(TitleStore.TITLE_URI, saved);
		resolver.insert(ArticleStore.ARTICLE_URI, saved);
		saved.put("article_id", "100002");
		saved.put("saved", 0);
		resolver.insert(ArticleStore.ARTICLE_URI, saved);

		// The title count before clearing, used to show that a cancelled clear leaves it
		// unchanged.
		int titles = count(TitleStore.TITLE_URI, null);
		ListView preferences = openSettings().get().getListView();
		// Positions 6 to 9 are the four clear actions: internal cache, external thumbnails, search
		// history and stored titles and articles.
		clear(preferences, 6, DialogInterface.BUTTON_POSITIVE);
		assertEquals("已清除內部快取", ShadowToast.getTextOfLatestToast());
		// Cancelling leaves the thumbnails in place.
		clear(preferences, 7, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(thumbnails.list().length > 0);
		clear(preferences, 7, DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleUntil(() -> "已清除SD卡快取".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, thumbnails.list().length);
		// a folder that can't be listed (here a file in its place) is skipped, and the toast follows
		int toasts = ShadowToast.shownToastCount();
		assertTrue(thumbnails.delete() && thumbnails.createNewFile());
		clear(preferences, 7, DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
		clear(preferences, 8, DialogInterface.BUTTON_POSITIVE);
		// Clearing the search history leaves no suggestions at all.
		assertEquals("", suggestions(""));
		clear(preferences, 9, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(titles, count(TitleStore.TITLE_URI, null));
		clear(preferences, 9, DialogInterface.BUTTON_POSITIVE);
		// only the saved rows stay
		assertEquals(1, count(TitleStore.TITLE_URI, null) * count(TitleStore.TITLE_URI, "saved=1"));
		assertEquals(1, count(ArticleStore.ARTICLE_URI, null) * count(ArticleStore.ARTICLE_URI, "saved=1"));
	}
}
