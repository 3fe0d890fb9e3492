/*
 * Drives the main news activity under Robolectric against a test server, covering password login
 * and its field checks, logout, logging in again at start from a stored login, the web-view login
 * bridge, and bookmark and subscription sync. Every test begins from start(), which also accepts
 * the first-run region dialog and waits for the first list page, so each test starts from the
 * normal home screen. The helpers chain together: pressLoginButton opens the login or member
 * dialog, enter fills and submits it, and login combines both and waits for the stored IsLogIn
 * flag. Results are read back from the "config" preferences, toasts, list rows and direct server
 * requests made with get().
 */
package com.solvelin.hksilicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.datafunc.ArticleItem;
import com.solvelin.datafunc.ArticleManager;
import com.solvelin.login.LoginNotifier;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, logout, auto-login, web login, bookmark and subscription sync, the feeds home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class LoginSyncTest {
	/**
	 * Reassigned when a test builds a second activity, and helpers such as title() and info() read
	 * this field, so they always follow the current instance.
	 */
	HKSiliconActivity activity;
	ListView list;
	/**
	 * The app's "config" preferences, from which the tests read the login state (IsLogIn,
	 * CurUserName) and the last sync times (UserSyncArticles, UserSyncAuthors).
	 */
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		AppDriver.startServer();
		activity = Robolectric.buildActivity(HKSiliconActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.TitleListview);
		prefs = activity.getSharedPreferences("config", 0);
		// The region dialog appears after setup, and it must be accepted before the home list
		// loads. A count above one means at least one article row is present besides the footer.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.RegionOkBtn).performClick();
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	/**
	 * Finds a dialog fragment by its tag ("login", "logout" or "web_login"). It returns null once
	 * the fragment has been dismissed and removed, which the web-login test asserts.
	 */
	private DialogFragment dialog(String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Opens the menu and presses its login button. */
	private void pressLoginButton() throws Exception {
		// The footer's login button is only reachable with the slide menu open. The menu icon is
		// clicked only when the menu is closed, so calling this twice does not click it a second
		// time.
		if (!activity.slideGroup.isOpened())
			activity.findViewById(R.id.BarMenuImg).performClick();
		// With no user this button opens the dialog tagged "login"; with a user logged in it opens
		// the one tagged "logout", which the logout test relies on.
		activity.findViewById(R.id.FooterLoginImgBtn).performClick();
		AppDriver.settle(100);
	}

	private void enter(String name, String password) {
		// Works on the dialog that is currently open. The validation test calls this alone several
		// times without reopening the dialog.
		Dialog d = dialog("login").getDialog();
		((EditText) d.findViewById(R.id.LoginUsernameEdit)).setText(name);
		((EditText) d.findViewById(R.id.LoginPasswordEdit)).setText(password);
		d.findViewById(R.id.LoginBtn).performClick();
	}

	private void login(String name, String password) throws Exception {
		pressLoginButton();
		enter(name, password);
		// The wait needs both the stored flag and a drawn home. Either the list or the info line
		// counts, because an account with no subscriptions gets the info text instead of rows.
		AppDriver.idleUntil(() -> prefs.getBoolean("IsLogIn", false) && (list.isShown() || info().isShown()));
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.BarTitleTxt)).getText().toString();
	}

	private TextView info() {
		// The message line shown in place of the list in feeds mode, for example the ask-to-log-in
		// or subscribe-first text.
		return (TextView) activity.findViewById(R.id.TitleInfoTextView);
	}

	/** Asks the server directly; only the login host gets the app's session cookie. */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Reads the whole body as UTF-8. check_login answers "0" or "1", and the sync endpoints
		// answer JSON that the tests search by substring.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void loginChecksTheFieldsAndTheHomeFollowsTheHomepageMode() throws Exception {
		pressLoginButton();
		// An empty name is rejected with a toast; no wait is needed because no server answer is
		// involved.
		enter("", "alice123");
		assertEquals(activity.getString(R.string.toast_enter_username), ShadowToast.getTextOfLatestToast());
		enter("alice", "");
		assertEquals(activity.getString(R.string.toast_enter_password), ShadowToast.getTextOfLatestToast());
		// A wrong password is only known after the server answers, so the test waits for the
		// incorrect-login toast instead of asserting it at once.
		enter("alice", "wrong");
		AppDriver.idleUntil(() -> activity.getString(R.string.toast_login_incorrect).equals(ShadowToast.getTextOfLatestToast()));
		// A failed login keeps the dialog open and keeps the typed name.
		assertEquals("alice", ((EditText) dialog("login").getDialog().findViewById(R.id.LoginUsernameEdit)).getText().toString());
		enter("alice", "alice123");
		// Just after the click the dialog is still showing; it closes only once the asynchronous
		// login has succeeded.
		assertTrue(activity.loginDialog.isShowing());
		AppDriver.idleUntil(() -> prefs.getBoolean("IsLogIn", false) && list.isShown());
		assertFalse(activity.loginDialog.isShowing());
		assertEquals("alice", prefs.getString("CurUserName", ""));
		// Each sync time must be either "0" or a timestamp beginning with a four-digit year; only
		// the shape is checked.
		assertTrue(prefs.getString("UserSyncArticles", "").matches("0|\\d{4}-.*"));
		assertTrue(prefs.getString("UserSyncAuthors", "").matches("0|\\d{4}-.*"));
		// After this login the home shows the feeds title.
		assertEquals(activity.getString(R.string.text_homepage_feedsnews), title());
	}

	@Test
	public void logoutClearsTheUserAndTheFeedsHomeAsksToLogIn() throws Exception {
		login("bob", "bob123");
		pressLoginButton();
		// The member dialog's text includes the logged-in user's name.
		Dialog member = dialog("logout").getDialog();
		assertTrue(AppDriver.describe(member.getWindow().getDecorView()).contains("bob"));
		member.findViewById(R.id.MemberLogoutBtn).performClick();
		// Waiting for the latest-news title and the list ensures the logout has finished before
		// the toast and preferences are read.
		AppDriver.idleUntil(() -> activity.getString(R.string.text_homepage_latestnews).equals(title()) && list.isShown());
		assertEquals(activity.getString(R.string.toast_logout), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("IsLogIn", true));
		// The name is stored as an empty string rather than removed, so the null default is never
		// returned.
		assertEquals("", prefs.getString("CurUserName", null));
		// The server also reports no session, so logging out reached the server and did not only
		// clear local state.
		assertEquals("0", get("http://api.newsportal.example/user/check_login"));
		// the title offers the homepage modes; "my feeds" now asks to log in
		activity.findViewById(R.id.BarTitleTxt).performClick();
		// Item 1 of the title chooser is feeds mode; MainScreenTest shows item 0 is latest news.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.idleUntil(() -> info().isShown() && activity.findViewById(R.id.TitleLoginTextView).isShown());
		assertEquals(activity.getString(R.string.text_feeds_needLogin), info().getText().toString());
	}

	@Test
	public void aStartWithAStoredLoginLogsInAgainWhenTheSessionIsGone() throws Exception {
		login("alice", "alice123");
		AppDriver.startServer(); // a new process keeps the stored login
		get("http://api.newsportal.example/user/logout"); // the server forgets the session
		// Checked before the new activity starts, so the later "1" can only come from the app
		// logging in again on its own.
		assertEquals("0", get("http://api.newsportal.example/user/check_login"));
		// A new activity built on the same preferences, which still hold IsLogIn and the user name
		// from the earlier login.
		activity = Robolectric.buildActivity(HKSiliconActivity.class).setup().get();
		// Reassigned so the lambdas and helpers below read the new activity's list.
		list = (ListView) activity.findViewById(R.id.TitleListview);
		// the feeds home first finds no user, then lists the feed (or says to subscribe first)
		String subscribeFirst = activity.getString(R.string.text_feeds_needsubscribe);
		// Because && binds tighter than ||, this reads as: list shown, or (info shown and the
		// subscribe-first text).
		AppDriver.idleUntil(() -> list.isShown() || info().isShown() && subscribeFirst.equals(info().getText().toString()));
		assertEquals(activity.getString(R.string.text_homepage_feedsnews), title());
		// The session now exists again on the server, set up by the app during startup.
		assertEquals("1", get("http://api.newsportal.example/user/check_login"));
	}

	@Test
	public void webLoginLogsInWithTheNameAndHashThePageHandsBack() throws Exception {
		pressLoginButton();
		// The social button opens a web-login fragment tagged "web_login" whose WebView loads the
		// portal's mobile login page.
		dialog("login").getDialog().findViewById(R.id.SocialLoginBtn).performClick();
		AppDriver.settle(100);
		WebView web = (WebView) dialog("web_login").getView().findViewById(R.id.LoginWebview);
		assertEquals("https://www.portal.example/mobiapp/login", shadowOf(web).getLastLoadedUrl());
		// the page's form signs in; the answer sets the cookie and calls the bridge
		String signin = "http://www.newsportal.example/mobiapp/signin?username=bob&password=bob123";
		// Robolectric's WebView loads no pages, so the test plays the page callbacks, the network
		// request and the bridge call itself, in page order.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, signin, null);
		HttpURLConnection c = (HttpURLConnection) new URL(signin).openConnection();
		// Copies the server's Set-Cookie into the WebView cookie store, as a real page load would.
		// The bridge reads the user name from this cookie, as the next test shows.
		CookieManager.getInstance().setCookie(signin, c.getHeaderField("Set-Cookie"));
		// The sign-in response contains the bridge call and the value that the test then passes to
		// loginSuccess.
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("Solvelin.loginSuccess(43)"));
		client.onPageFinished(web, signin);
		((LoginNotifier) shadowOf(web).getJavascriptInterface("Solvelin")).loginSuccess(43);
		// This account follows nobody, so the info line, not the list, shows that the login has
		// finished.
		AppDriver.idleUntil(() -> prefs.getBoolean("IsLogIn", false) && info().isShown());
		// Both the web-login and the login fragments are dismissed and removed, so looking them up
		// by tag returns null.
		assertEquals(null, dialog("web_login"));
		assertEquals(null, dialog("login"));
		assertEquals("bob", prefs.getString("CurUserName", ""));
		// bob follows nobody: the feeds home says to subscribe first
		assertEquals(activity.getString(R.string.text_feeds_needsubscribe), info().getText().toString());
	}

	@Test
	public void webLoginWithoutTheNameCookieTriesNoLogin() throws Exception {
		pressLoginButton();
		dialog("login").getDialog().findViewById(R.id.SocialLoginBtn).performClick();
		AppDriver.settle(100);
		WebView web = (WebView) dialog("web_login").getView().findViewById(R.id.LoginWebview);
		// Only an unrelated cookie is stored at the callback address, so the bridge finds no user
		// name.
		CookieManager.getInstance().setCookie("http://www.newsportal.example/janrain/callback", "visit=1");
		((LoginNotifier) shadowOf(web).getJavascriptInterface("Solvelin")).loginSuccess(43);
		// A fixed wait is used instead of a condition, because the expected result is that nothing
		// happens.
		AppDriver.settle(1000);
		// A login attempt would end in a toast (a wrong name gives the incorrect-login toast), so
		// no toast at all means no request was made.
		assertEquals(null, ShadowToast.getTextOfLatestToast()); // no login with the cookie's text
		assertEquals("visit=1", CookieManager.getInstance().getCookie("http://www.newsportal.example/janrain/callback"));
		assertFalse(prefs.getBoolean("IsLogIn", false));
	}

	@Test
	public void firstBookmarkSyncMergesTheLocalBookmarksIntoTheAccount() throws Exception {
		// bookmark the newest article before logging in
		String title = AppDriver.rows(list).split("\\|")[0];
		// rows() separates fields with "|" and rows with newlines, so the first field of the text
		// is the first row's title. The adapter item gives that row's id.
		String id = ((ArticleItem) list.getAdapter().getItem(0)).getId();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The click only records an intent; the article screen is built from it by hand, because
		// Robolectric starts no activity itself.
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The saved button is pressed only after the article is in the local store.
		AppDriver.idleUntil(() -> ArticleManager.getInstance(article).getStoredArticle(id) != null);
		article.findViewById(R.id.ArticleSavedImgView).performClick();
		article.finish();
		login("alice", "alice123");
		// The saved-items list shows the local bookmarks, which still include the one made before
		// login.
		activity.findViewById(R.id.FooterSavedImgBtn).performClick();
		AppDriver.idleUntil(() -> list.isShown() && AppDriver.rows(list).contains(title));
		// Refresh on the saved list syncs bookmarks. Because local bookmarks exist, the app first
		// asks whether to merge them into the account.
		activity.findViewById(R.id.BarRefreshImg).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dlg_text_synclocalarticles), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the merge the list holds the account's bookmark from the server as well as the
		// local one.
		AppDriver.idleUntil(() -> list.isShown() && AppDriver.rows(list).contains("Hands-on: the Nova X2 phone camera"));
		assertTrue(AppDriver.rows(list).contains(title));
		// A successful bookmark sync replaces the "0" sync time.
		assertFalse(prefs.getString("UserSyncArticles", "0").equals("0"));
		// An early since value returns every bookmark of the account. The local bookmark appearing
		// there shows it was pushed to the server.
		String server = get("http://app.newsfeed.example/user/syn_bookmark_get?lang=zh-TW&since=2000-01-01%2000:00:00");
		// On failure the server's body is printed as the assertion message.
		assertTrue(server, server.contains("\"name\":\"" + title + "\""));
	}

	@Test
	public void subscriptionSyncPullsAndPushesAndTheFeedsHomeListsTheSubscribedAuthors() throws Exception {
		login("alice", "alice123");
		// The subscription screen is its own activity, built from the started intent. The intent
		// is kept so the screen can be opened again later.
		activity.findViewById(R.id.FooterAuthorListImgBtn).performClick();
		Intent subscriptions = shadowOf(activity).getNextStartedActivity();
		AuthorlistActivity authors = Robolectric.buildActivity(AuthorlistActivity.class, subscriptions).setup().get();
		ListView rows = (ListView) authors.findViewById(R.id.AuthorListView);
		// The fixed pause lets the screen finish its startup work before the sync button is
		// pressed.
		AppDriver.settle(1000);
		authors.findViewById(R.id.AuthorListSyncImgView).performClick();
		// The pull brings the account's subscriptions from the server. One server author is
		// missing from the rows, which shows that only subscribed authors were pulled.
		AppDriver.idleUntil(() -> rows.isShown() && AppDriver.rows(rows).contains("Alan Wong"));
		// Kept as the failure message.
		String pulled = AppDriver.rows(rows);
		assertTrue(pulled, pulled.contains("Li Wei") && pulled.contains("Lin Yu-ting") && !pulled.contains("Sam Porter"));
		// a second on (sync times have whole seconds), unsubscribe Alan Wong and push it: his
		// articles leave the feeds home
		AppDriver.settle(1100);
		// Rows are matched by their text because their positions follow the server's order. The
		// row's subscribe button toggles that author off.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (AppDriver.describe(rows.getChildAt(i)).contains("Alan Wong"))
				rows.getChildAt(i).findViewById(R.id.AuthorSubscribeImgBtn).performClick();
		// The push sends the change; the author's row leaves the list once the sync completes.
		authors.findViewById(R.id.AuthorListSyncImgView).performClick();
		AppDriver.idleUntil(() -> !AppDriver.rows(rows).contains("Alan Wong"));
		// The server's own feed no longer includes the author, so the push reached the account.
		assertFalse(get("http://app.newsfeed.example/user/newsfeed?page=1&lang=zh-TW").contains("Alan Wong"));
		authors.finish();
		// The home list keeps its old rows until it is refreshed, so the author still appears
		// there right after the screen closes.
		assertTrue(AppDriver.rows(list).contains("Alan Wong"));
		activity.findViewById(R.id.BarRefreshImg).performClick();
		AppDriver.idleUntil(() -> list.isShown() && !AppDriver.rows(list).contains("Alan Wong"));
		assertTrue(AppDriver.rows(list).contains("Lin Yu-ting"));
		// another device of alice subscribes him again: the next sync pulls it
		AppDriver.settle(1500);
		// The change is stamped with whole seconds in GMT+8. The pause before it keeps the stamp
		// later than the previous sync time.
		SimpleDateFormat gmt8 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt8.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Posts to the commit endpoint directly, as another device of the account would. The body
		// is a URL-encoded JSON array of rows carrying the user, the subscribed author, the
		// modification time and Deleted "0".
		HttpURLConnection post = (HttpURLConnection) new URL("http://api.example/user/syn_sub_commit").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("delta=" + URLEncoder.encode("[{\"UserID\":\"42\",\"SubscribeUserID\":\"501\",\"LastModified\":\""
				+ gmt8.format(new Date()) + "\",\"Deleted\":\"0\"}]", "UTF-8")).getBytes());
		// The server answers "1" when it accepts the delta.
		assertEquals("1", new String(post.getInputStream().readAllBytes()));
		// A fresh subscription screen from the same intent; its sync should pull the new
		// subscription back.
		AuthorlistActivity later = Robolectric.buildActivity(AuthorlistActivity.class, subscriptions).setup().get();
		ListView laterRows = (ListView) later.findViewById(R.id.AuthorListView);
		AppDriver.settle(1000);
		later.findViewById(R.id.AuthorListSyncImgView).performClick();
		AppDriver.idleUntil(() -> laterRows.isShown() && AppDriver.rows(laterRows).contains("Alan Wong"));
	}
}
