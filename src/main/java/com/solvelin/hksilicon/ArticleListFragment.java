/*
 * Shows a paged list of article titles for one of five sources: a category, a search keyword, the
 * user's authors, bookmarks or subscribed feeds. Fetching goes through the shared
 * TitleListManager, which reports back through the fragment's handler; the handler then calls
 * onTitlesLoaded, showList and similar methods on the main thread. onStart must run
 * setupDataManager before anything uses dataManager, and loadCategory reconfigures the fragment in
 * place. Paging works like this: each ArticleItem keeps the page it came from, the last item's
 * page plus one is the next request, and requestedPages stops the same page from being requested
 * twice. Scroll position and the list travel to the article screen and come back through
 * onActivityResult.
 */
package com.solvelin.hksilicon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solvelin.customview.MarqueeTextView;
import com.solvelin.datafunc.ArticleItem;
import com.solvelin.datafunc.TitleListManager;
import com.solvelin.datafunc.AuthorManager;
import com.solvelin.image.NetworkUtils;
import com.solvelin.login.LoginDialog;
import com.solvelin.slidecomponent.OnSlideStateListener;
import com.solvelin.slidecomponent.SlideControl;
import com.solvelin.util.AnalyticsTracker;
import com.solvelin.util.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Article title list that pages through TitleListManager results by category, keyword, author,
 * bookmark or subscription. UI updates arrive through ArticleMessageHandler.
 */
public class ArticleListFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, OnSlideStateListener {
	/**
	 * Bundle keys read by setArguments. onSaveInstanceState writes three of them, so a saved
	 * bundle uses the same names.
	 */
	public static final String KEY_TITLE_LIST = "TitleIdList";
	public static final String KEY_LIST_CHILD_TOP = "ListChildTop";
	public static final String KEY_LIST_VISIBLE_POS = "ListVisiblePos";
	public static final String KEY_START_LOAD_INDEX = "StartLoadIndex";
	public static final String KEY_LOAD_LAST_PAGE = "LoadLastPage";
	/**
	 * Values for listBy; the same number is passed to the data manager with setListType and to the
	 * article screen as "List_By".
	 */
	public static final int LIST_BY_CATEGORY = 1;
	public static final int LIST_BY_KEYWORD = 2;
	public static final int LIST_BY_MY_AUTHOR = 3;
	public static final int LIST_BY_BOOKMARK = 4;
	public static final int LIST_BY_MY_SUBSCRIBE = 5;
	/**
	 * Request code for the article screen started from onItemClick.
	 */
	static final int REQUEST_TITLELIST = 1;

	/**
	 * What codes the fragment sends to its own handler.
	 */
	static final int MESSAGE_POST_LOAD_CATEGORY_EFFECTS = 2;
	static final int MESSAGE_SHOW_AD = 5;
	static final int MESSAGE_RESET_SERVER_URL = 17;

	private ImageView menuImg, refreshImg;
	private MarqueeTextView titleText;
	private ProgressBar refreshProgress;
	private ImageView authorImg;
	private ImageView subscribeImg;
	private ImageView arrowImg;
	private RelativeLayout titleLayout;
	private ViewGroup titleBar;
	ListView listView;
	ProgressBar loadingSpinner;
	View footerView;
	private View footerInclude;
	RelativeLayout footerLayout;
	TextView infoText, loginPromptText, footerNextPageText;

	private ArticleListAdapter listAdapter;
	/**
	 * ArticleItem entries, each carrying an id and the page it was loaded from. It may arrive
	 * already filled from the arguments.
	 */
	ArrayList titleIds;

	private String catName;
	/**
	 * When true, no further page is requested and the footer stays hidden.
	 */
	public boolean loadLastPage = false;
	private boolean showAtOnce;

	private int page = 1;
	int listBy = LIST_BY_MY_AUTHOR;
	private int itemsPerPage;
	String catId, userId;
	private String language;
	private String region;
	/**
	 * Latch set when a next-page load starts from scrolling. It is cleared when the page is
	 * appended or when the user scrolls back above the threshold, so one scroll triggers one
	 * request.
	 */
	public boolean isLoadingMore;
	public int lastVisibleIndex;
	/**
	 * startLoadIndex is how many items from the end of the list the scroll threshold sits; it is
	 * half the size of the last loaded batch.
	 */
	public int listVisiblePos, listChildTop, startLoadIndex;
	/**
	 * Page numbers already requested, stored as strings for both key and value. refreshList resets
	 * it to page 1 only.
	 */
	HashMap requestedPages = new HashMap();

	LayoutInflater inflater;
	Context context;
	SharedPreferences prefs;

	TitleListManager dataManager;
	private AlertDialog syncConfirmDialog;
	AlertDialog syncDialog;
	AnalyticsTracker tracker;
	AdRequest.Builder adRequestBuilder;
	LinearLayout adLayout;
	AdView adView;
	int enableAd;
	SlideControl menuListener;
	private boolean wasPaused = false;

	// handler responsible to update UI components on main thread
	private Handler handler = new ArticleMessageHandler(this);

	public ArticleListFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_TITLELIST: // result from the article page
			// Only RESULT_CANCELED that carries data is used. It is
			// applied only when the list type is unchanged.
			if (resultCode != Activity.RESULT_CANCELED || intent == null)
				break;
			// In keyword mode catId holds the search text, which is why it is passed to setKeyword
			// as well.
			int listType = intent.getIntExtra("List_By", LIST_BY_CATEGORY);
			String catId = intent.getStringExtra("CategoryID");

			if (listType == listBy) {
				setListBy(listType);
				dataManager.setHandler(handler);
				dataManager.setListType(listType);
				dataManager.setKeyword(catId);
				// The article screen reports the last page it holds. One is added so page points
				// at the next page to fetch.
				page = intent.getIntExtra("Page", 1) + 1;
				ArrayList data = (ArrayList) intent.getSerializableExtra("array");
				loadLastPage = intent.getBooleanExtra(KEY_LOAD_LAST_PAGE, false);
				setFooterVisible(loadLastPage);
				// The article screen may have paged further than this list did. Its list is taken
				// only when longer, so returning never shrinks the titles shown here.
				if (data.size() > titleIds.size())
					titleIds = data;
				listAdapter.notifyDataSetChanged();

				// Restores the scroll position recorded in onItemClick before the article screen
				// opened.
				listView.setSelectionFromTop(listVisiblePos, listChildTop);
				listView.invalidate();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.TitleLoginTextView:
			new LoginDialog().show(getActivity().getSupportFragmentManager(), "login");
			break;
		case R.id.FooterNextPageTextView:
			// The footer swaps its tap-to-retry text for the progress layout. Bookmarks are not
			// paged, so nothing is fetched for them.
			footerNextPageText.setVisibility(View.INVISIBLE);
			footerLayout.setVisibility(View.VISIBLE);
			if (listBy != LIST_BY_BOOKMARK)
				loadNextPage();
			break;
		case R.id.BarMenuImg:
			if (menuListener != null)
				menuListener.toggle();
			break;
		case R.id.BarRefreshImg:
			// Syncing bookmarks needs both login flags and a network connection; otherwise only a
			// toast is shown.
			if (listBy == LIST_BY_BOOKMARK) {
				boolean isLoggedIn = prefs.getBoolean("IsLogIn", false);
				boolean autoLoginSuccess = prefs.getBoolean("AutoLoginSuccess", false);
				if (!isLoggedIn || !autoLoginSuccess || !NetworkUtils.isOnline(context)) {
					Toast.makeText(context, R.string.toast_sync_needlogin, Toast.LENGTH_SHORT).show();
					break;
				}
				syncBookmarks();
			} else if (listBy == LIST_BY_MY_SUBSCRIBE) {
				loadFeeds();
			} else
				refreshList();
			break;
		case R.id.BarSubscribeImg:
			// Pending title requests are cancelled before leaving, so their results do not land in
			// this list while another screen is in front.
			setLoadingState(false);
			stopLoading();
			dataManager.cancelAllTasks();
			Intent intent = new Intent(context, AuthorlistActivity.class);
			// Subscription mode opens the subscribed-authors list (type 1 is not used here, 2 is)
			// under category "0". Other modes open the authors of the current category (type 1).
			// The home category "0" is titled with the "all" text instead of its name.
			if (listBy == LIST_BY_MY_SUBSCRIBE) {
				intent.putExtra("intent_title",
						context.getString(R.string.text_subscribe_author));
				intent.putExtra("CategoryID", "0");
				intent.putExtra("AuthorListType", 2);
			} else {
				String categoryName = getCatName();
				if (catId.equals("0"))
					categoryName = getString(R.string.text_all);
				intent.putExtra("intent_title",
						String.format(context.getString(R.string.text_author), categoryName));
				intent.putExtra("AuthorListType", 1);
				intent.putExtra("CategoryID", catId);
			}
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
			break;
		case R.id.BarTitleTxt:
			// Only the home category title is tappable; it offers the homepage mode choice, whose
			// listener receives this fragment.
			if (catId.equals("0"))
				new AlertDialog.Builder(context).setTitle(R.string.text_homepage)
						.setItems(R.array.array_text_homepage_mode, new HomepageModeListener(this)).create().show();
			break;
		default:
			break;
		}
	}

	public void setMenuListener(SlideControl listener) {
		this.menuListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings come from the private "config" preferences. The region filter instead comes
		// from the default preferences (see getRegionFilter).
		tracker = new AnalyticsTracker(getActivity(), R.xml.tracker);
		prefs = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		userId = prefs.getString("CurUserID", "0");
		language = prefs.getString("Language", "zh-TW");
		itemsPerPage = prefs.getInt("item_per_page", 20);
		region = getRegionFilter();
		requestedPages.clear();
		// setArguments may already have supplied the list, so a new one is created only when none
		// was given.
		if (titleIds == null)
			titleIds = new ArrayList();
		// The adapter receives the fragment itself rather than the list.
		listAdapter = new ArticleListAdapter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_title_layout, null);
		titleBar = (ViewGroup) view.findViewById(R.id.TitleListBar);
		titleBar.setOnClickListener(this);
		menuImg = (ImageView) titleBar.findViewById(R.id.BarMenuImg);
		menuImg.setOnClickListener(this);
		refreshImg = (ImageView) titleBar.findViewById(R.id.BarRefreshImg);
		refreshImg.setOnClickListener(this);
		refreshProgress = (ProgressBar) titleBar.findViewById(R.id.BarRefreshProgressBar);
		refreshProgress.setVisibility(View.INVISIBLE);
		titleText = (MarqueeTextView) titleBar.findViewById(R.id.BarTitleTxt);
		titleText.setOnClickListener(this);
		authorImg = (ImageView) titleBar.findViewById(R.id.BarAuthorImg);
		authorImg.setVisibility(View.INVISIBLE);
		authorImg.setOnClickListener(this);
		subscribeImg = (ImageView) titleBar.findViewById(R.id.BarSubscribeImg);
		subscribeImg.setVisibility(View.VISIBLE);
		subscribeImg.setOnClickListener(this);
		arrowImg = (ImageView) titleBar.findViewById(R.id.BarArrowImg);
		arrowImg.setVisibility(View.INVISIBLE);
		// The title bar is hidden in my-author mode and shown in every other mode.
		if (listBy == LIST_BY_MY_AUTHOR)
			titleBar.setVisibility(View.GONE);
		else
			titleBar.setVisibility(View.VISIBLE);

		titleLayout = (RelativeLayout) view.findViewById(R.id.TitleRelLayout);
		titleLayout.setOnClickListener(this);

		listView = (ListView) view.findViewById(R.id.TitleListview);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setVisibility(View.INVISIBLE);
		loadingSpinner = (ProgressBar) view.findViewById(R.id.TitleFragmentProgressBar);
		loadingSpinner.setVisibility(View.INVISIBLE);
		infoText = (TextView) view.findViewById(R.id.TitleInfoTextView);
		infoText.setVisibility(View.INVISIBLE);
		loginPromptText = (TextView) view.findViewById(R.id.TitleLoginTextView);
		loginPromptText.setOnClickListener(this);
		loginPromptText.setVisibility(View.INVISIBLE);

		footerView = inflater.inflate(R.layout.titlelist_footer_layout, null);
		footerInclude = footerView.findViewById(R.id.IncludeFooterLayout);
		footerLayout = (RelativeLayout) footerInclude.findViewById(R.id.FooterLayout);
		footerWarnText = (TextView) footerInclude.findViewById(R.id.FooterWarnTextView);
		footerNextPageText = (TextView) footerInclude.findViewById(R.id.FooterNextPageTextView);
		footerNextPageText.setVisibility(View.INVISIBLE);
		footerNextPageText.setOnClickListener(this);

		// Bookmarks are not paged, so they get no footer. The footer is
		// added here, before any adapter is set in onTitlesLoaded or showList.
		if (listBy != LIST_BY_BOOKMARK) {
			listView.addFooterView(footerView, null, false);
			listView.setFooterDividersEnabled(false);
		}
		listView.setOnItemClickListener(this);
		footerView.setVisibility(View.INVISIBLE);

		adLayout = (LinearLayout) view.findViewById(R.id.TitleAdLayout);
		adView = new AdView(getActivity());
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);
		adLayout.addView(adView);
		adRequestBuilder = new AdRequest.Builder();

		setLoadingState(false);
		// The ad is shown right away if the application reports it has finished loading; otherwise
		// the request is delayed by 2000 ms.
		if (((SiliconApplication) getActivity().getApplication()).isLoaded()) {
			handler.sendEmptyMessage(MESSAGE_SHOW_AD);
		} else
			handler.sendEmptyMessageDelayed(MESSAGE_SHOW_AD, 2000);

		return view;
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Loading stops before the article screen opens. The position of the first visible row and
		// its pixel offset are recorded so onActivityResult can restore the view.
		setLoadingState(false);
		dataManager.cancelAllTasks();
		listVisiblePos = listView.getFirstVisiblePosition();
		listChildTop = listView.getChildAt(0).getTop();

		// The last item's page tells the article screen how far the list has been paged. With an
		// empty list there would be no item here, but a click needs a row to exist.
		int lastPage = ((ArticleItem) titleIds.get(titleIds.size() - 1)).getPage();

		Intent intent = new Intent(getActivity(), ArticleActivity.class);
		intent.putExtra("array", titleIds);
		intent.putExtra("pos", position);
		intent.putExtra("Page", lastPage);
		intent.putExtra("intent_category", catName);
		intent.putExtra("CategoryID", catId);
		intent.putExtra(KEY_LOAD_LAST_PAGE, loadLastPage);
		intent.putExtra("List_By", listBy);
		// Only category lists pass the region filter along.
		if (listBy == LIST_BY_CATEGORY)
			intent.putExtra("Region", region);
		startActivityForResult(intent, REQUEST_TITLELIST);
		getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
		// Marks that onResume follows a real pause rather than the first start.
		wasPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStart runs before onResume and creates dataManager in setupDataManager, so it is never
		// null here. The region is re-read because the user may have changed it in settings.
		adView.resume();
		region = getRegionFilter();
		dataManager.setRegion(region);

		// dataManager comes from getInstance, so its handler is set back to this fragment's. An
		// empty list is reloaded, except for bookmarks and subscriptions, which load through their
		// own paths.
		if (wasPaused && prefs.getBoolean("InitRegion", false)) {
			dataManager.setHandler(handler);
			setLoadingState(false);
			loadingSpinner.setVisibility(View.INVISIBLE);
			if (titleIds.size() == 0 && listBy != LIST_BY_BOOKMARK && listBy != LIST_BY_MY_SUBSCRIBE) {
				refreshList();
			}
			wasPaused = false;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the list and scroll position are saved, under the same keys setArguments reads.
		outState.putSerializable(KEY_TITLE_LIST, titleIds);
		outState.putInt(KEY_LIST_CHILD_TOP, listChildTop);
		outState.putInt(KEY_LIST_VISIBLE_POS, listVisiblePos);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible 8 with 5 visible gives lastVisibleIndex 12. The first visible
		// position and the top of the first child are recorded continuously so any later reload
		// can restore them.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		if (listView.getChildCount() > 0) {
			listVisiblePos = listView.getFirstVisiblePosition();
			listChildTop = listView.getChildAt(0).getTop();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Next-page loading is triggered when the last visible row passes the threshold. Example:
		// 20 items with startLoadIndex 10 gives a threshold of 10, so lastVisibleIndex 11 starts a
		// load. Exactly 10 neither starts a load nor clears the latch.
		if (listBy != LIST_BY_BOOKMARK)
			if (lastVisibleIndex > listAdapter.getCount() - startLoadIndex) {
				setFooterVisible(loadLastPage);
				if (!isLoadingMore) {
					isLoadingMore = true;
					// Offline, the latch is still set, so scrolling stays quiet until the user
					// scrolls back above the threshold and down again.
					if (NetworkUtils.isOnline(getActivity())) {
						footerNextPageText.setVisibility(View.INVISIBLE);
						footerLayout.setVisibility(View.VISIBLE);
						footerWarnText.setVisibility(View.INVISIBLE);
						loadNextPage();
					} else {
						footerNextPageText.setVisibility(View.INVISIBLE);
						footerLayout.setVisibility(View.INVISIBLE);
						footerWarnText.setVisibility(View.VISIBLE);
					}
				}
			} else if (lastVisibleIndex < listAdapter.getCount() - startLoadIndex)
				if (isLoadingMore)
					isLoadingMore = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The server URL comes from the "cdn_1" preference, falling back to the default shown.
		ServerConfig.setUrl(prefs.getString("cdn_1", "http://cdn.example"));
		updateTitleBar();
		setupDataManager();
		// Bookmark mode fetches only when the manager holds no bookmarks. Other modes fetch only
		// when the page cache is empty and the "InitRegion" flag is set. Otherwise the cached
		// results are shown by posting the post-load message.
		if (listBy == LIST_BY_BOOKMARK) {
			if (dataManager.getBookmarkCount() == 0) {
				resetListViews();
				loadBookmarks();
			}
		} else if (dataManager.getPageStore().cacheSize() == 0) {
			resetListViews();
			if (prefs.getBoolean("InitRegion", false))
				loadArticles();
		} else
			handler.sendEmptyMessage(MESSAGE_POST_LOAD_CATEGORY_EFFECTS);
		// The server URL is reset from the "cdn_1" preference 3000 ms after start.
		handler.sendEmptyMessageDelayed(MESSAGE_RESET_SERVER_URL, 3000);
		trackCurrentScreen();
	}

	private void trackCurrentScreen() {
		// Each mode is logged as its own screen path. Keyword mode logs catId as the search text.
		// My-author mode logs nothing.
		if (listBy == LIST_BY_CATEGORY) {
			tracker.trackScreen("/articles/" + catId);
		} else if (listBy == LIST_BY_KEYWORD) {
			tracker.trackScreen("/search/?keyword=" + catId);
		} else if (listBy == LIST_BY_MY_SUBSCRIBE) {
			tracker.trackScreen("/articles/newsfeed");
		} else if (listBy == LIST_BY_BOOKMARK) {
			tracker.trackScreen("/articles/bookmarks");
		}
	}

	public boolean isLoadLastPage() {
		return loadLastPage;
	}

	public void syncBookmarks() {
		String userSync = prefs.getString("UserSyncArticles", "0");
		// A user who has never synced ("0") and already has local bookmarks is asked first whether
		// to merge them. Everyone else gets the sync dialog and a pull from the server.
		if (userSync.equals("0") && listAdapter.getCount() > 0)
			showSyncConfirmDialog();
		else {
			showSyncDialog();
			pullBookmarks();
		}
	}

	public void reloadBookmarks() {
		// The user id is read again before the list is emptied and bookmarks are fetched. The
		// spinner stays until results arrive through the handler.
		userId = prefs.getString("CurUserID", "0");
		titleIds.clear();
		listAdapter.notifyDataSetInvalidated();
		listView.setVisibility(View.INVISIBLE);
		loadBookmarks();
		loadingSpinner.setVisibility(View.VISIBLE);
	}

	public void loadFeeds() {
		boolean isAutoLoginSuccess = prefs.getBoolean("AutoLoginSuccess", false);
		long timeOffset = prefs.getLong("TimeOffset", 0);
		String language = prefs.getString("Language", "zh-TW");

		String userSync = prefs.getString("UserSyncAuthors", "0");
		// The subscription delta is pulled only when auto-login succeeded and the user has synced
		// authors. The last sync time is stored per user under "LastSyncTime_" plus the id.
		// Otherwise a message asks the user to log in or to subscribe.
		if (isAutoLoginSuccess && !userSync.equals("0")) {
			AuthorManager authorManager = AuthorManager.getInstance(context);
			authorManager.setHandler(handler);
			authorManager.setLanguage(language);
			authorManager.setTimeOffset(timeOffset);
			String key = "LastSyncTime_" + userId;
			String lastSyncTime = prefs.getString(key, "2013-05-02 00:00:00");
			authorManager.pullSubscriptionDelta(43, userId, lastSyncTime);
		} else {
			if (!isAutoLoginSuccess) {
				infoText.setText(R.string.text_feeds_needLogin);
				loginPromptText.setVisibility(View.VISIBLE);
			} else
				infoText.setText(R.string.text_feeds_needsubscribe);
			infoText.setVisibility(View.VISIBLE);
		}
	}

	// returns null when every region is selected, else a comma separated list of region numbers
	public String getRegionFilter() {
		String regionString = null;
		// These are the default shared preferences, not the "config" file that the fields use.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean hongKongChecked = prefs.getBoolean(getString(R.string.key_region_hongkong), true);
		boolean chinaChecked = prefs.getBoolean(getString(R.string.key_region_china), true);
		boolean taiwanChecked = prefs.getBoolean(getString(R.string.key_region_taiwan), true);
		boolean overseaChecked = prefs.getBoolean(getString(R.string.key_region_oversea), true);

		if (!hongKongChecked || !chinaChecked || !taiwanChecked || !overseaChecked) {
			regionString = "";

			if (hongKongChecked)
				regionString += "1,";
			if (chinaChecked)
				regionString += "2,";
			if (taiwanChecked)
				regionString += "3,";
			if (overseaChecked)
				regionString += "4,";

			regionString = regionString.replaceAll("(.*),", "$1");
		}

		return regionString;
	}

	private TextView footerWarnText;

	final void showSyncDialog() {
		View dialogView = inflater.inflate(R.layout.dlg_sync_layout, null);
		syncDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
		syncDialog.show();
	}

	private void showSyncConfirmDialog() {
		syncConfirmDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dlg_text_synclocalarticles)
				.setPositiveButton(R.string.dlg_text_ok, new SyncConfirmListener(this))
				.setNegativeButton(R.string.dlg_text_cancel, new SyncCancelListener(this)).setCancelable(false)
				.create();
		syncConfirmDialog.show();
	}

	final void pullBookmarks() {
		// The sync time is stored per user under "ArticleSyncTime_" plus the id, and the same key
		// is used by syncLocalBookmarks. Server bookmarks changed since that time are fetched.
		String key = "ArticleSyncTime_" + userId;
		String lastSyncTime = prefs.getString(key, "2013-05-01 00:00:00");
		dataManager.fetchBookmarksSince(lastSyncTime);
	}

	final void syncLocalBookmarks() {
		String key = "ArticleSyncTime_" + userId;
		String lastSyncTime = prefs.getString(key, "2013-05-01 00:00:00");
		// Unlike pullBookmarks, this passes the user id and the last sync time to syncBookmark.
		dataManager.syncBookmark(userId, lastSyncTime);
	}

	final void loadBookmarks() {
		String userSync = prefs.getString("UserSyncArticles", "0");
		// Bookmarks are fetched under user "0" unless auto-login succeeded and the user has synced
		// articles, in which case the real user id is used.
		if (prefs.getBoolean("AutoLoginSuccess", false))
			if (userSync.equals("0"))
				dataManager.fetchBookmarks("0");
			else
				dataManager.fetchBookmarks(userId);
		else
			dataManager.fetchBookmarks("0");
	}

	public void refreshList() {
		if (listBy != LIST_BY_BOOKMARK) {
			// A refresh starts over at page 1 and marks it as requested, so a scroll-triggered
			// loadNextPage cannot ask for it again.
			requestedPages.clear();
			page = 1;
			requestedPages.put("" + page, "" + page);
			if (!NetworkUtils.isOnline(context)) {
				loadingSpinner.setVisibility(View.INVISIBLE);
				setLoadingState(false);
				Toast.makeText(context, R.string.toast_no_network, Toast.LENGTH_SHORT).show();

				// Offline: subscription mode shows a login or subscribe message. Category and
				// my-author modes fall back to cached titles if the manager has any. Keyword
				// searches have no cached fallback.
				if (listBy == LIST_BY_MY_SUBSCRIBE) {
					boolean isLoggedIn = prefs.getBoolean("IsLogIn", false);
					boolean autoLoginSuccess = prefs.getBoolean("AutoLoginSuccess", false);
					if (!isLoggedIn && !autoLoginSuccess) {
						infoText.setText(R.string.text_feeds_needLogin);
						loginPromptText.setVisibility(View.VISIBLE);
					} else
						infoText.setText(R.string.text_feeds_needsubscribe);
					infoText.setVisibility(View.VISIBLE);
				} else if (dataManager.hasCachedItems() && listBy != LIST_BY_KEYWORD) {
					if (titleIds.size() == 0)
						loadingSpinner.setVisibility(View.VISIBLE);
					if (listBy == LIST_BY_CATEGORY)
						dataManager.queryCachedTitles(listBy, catId);
					else if (listBy == LIST_BY_MY_AUTHOR) {
						String authorId = dataManager.getUserId();
						dataManager.queryCachedTitles(listBy, authorId);
					}
				}
			} else {
				// An empty list shows the central spinner; a list already on screen stays visible
				// while the title-bar progress runs. Load type 1 makes onTitlesLoaded replace the
				// list.
				if (titleIds.size() == 0) {
					loadingSpinner.setVisibility(View.VISIBLE);
					infoText.setVisibility(View.INVISIBLE);
					loginPromptText.setVisibility(View.INVISIBLE);
					setLoadingState(false);
				} else {
					setLoadingState(true);
					loadingSpinner.setVisibility(View.INVISIBLE);
					infoText.setVisibility(View.INVISIBLE);
					loginPromptText.setVisibility(View.INVISIBLE);
				}
				dataManager.fetchPage(1, page);
			}
		}
	}

	public void onTitlesLoaded(int loadType, int pageIndex, ArrayList result) {
		// Load type 1 replaces the list. Type 3 appends a page (requested by loadNextPage). Type 5
		// replaces the list only when the result is not empty, so an empty answer leaves the
		// current titles in place. Each id is wrapped with pageIndex so loadNextPage can work out
		// the following page.
		switch (loadType) {
		case 1:
			// The scroll threshold becomes half of the batch just loaded. Example: 20 results give
			// startLoadIndex 10, so the next page loads once the last visible row passes ten rows
			// from the end.
			startLoadIndex = result.size() / 2;
			titleIds = new ArrayList();
			for (int index = 0; index < result.size(); index++)
				titleIds.add(new ArticleItem((String) result.get(index), pageIndex));
			setLoadingState(false);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetInvalidated();
			break;
		case 3:
			// next page appended to the current list
			startLoadIndex = result.size() / 2;
			for (int index = 0; index < result.size(); index++)
				titleIds.add(new ArticleItem((String) result.get(index), pageIndex));
			listAdapter.notifyDataSetChanged();
			// The saved position is reapplied because appending data can move the list.
			listView.setSelectionFromTop(listVisiblePos, listChildTop);
			isLoadingMore = false;
			break;
		case 5:
			if (result.size() > 0) {
				titleIds = new ArrayList();
				for (int index = 0; index < result.size(); index++)
					titleIds.add(new ArticleItem((String) result.get(index), pageIndex));
				setLoadingState(false);
				listView.setVisibility(View.VISIBLE);
				listView.setAdapter(listAdapter);
				listAdapter.notifyDataSetInvalidated();
			}
			break;
		default:
			break;
		}
		listView.requestFocus(View.FOCUS_DOWN);
		loadingSpinner.setVisibility(View.INVISIBLE);
		// With fewer than five titles the list cannot scroll far enough to need the footer
		// progress, so it is hidden.
		if (titleIds.size() < 5)
			footerLayout.setVisibility(View.INVISIBLE);
		if (infoText.isShown())
			infoText.setVisibility(View.INVISIBLE);
		if (loginPromptText.isShown())
			loginPromptText.setVisibility(View.INVISIBLE);
		// Sliding was disabled by loadCategory when it opened the left menu; it is re-enabled once
		// titles arrive.
		if (menuListener != null)
			menuListener.setSlideEnabled(true);
	}

	public void loadNextPage() {
		int titleIdCount = titleIds.size();
		if (titleIdCount > 0) {
			// Example: the last item is from page 3, so page 4 is requested with load type 3. It
			// is skipped if page 4 is already in requestedPages or if the last page has been
			// reached.
			page = ((ArticleItem) titleIds.get(titleIdCount - 1)).getPage() + 1;
			if (!requestedPages.containsKey("" + page) && !loadLastPage) {
				requestedPages.put("" + page, "" + page);
				dataManager.fetchPage(3, page);
			}
		}
	}

	public void loadArticles() {
		loadingSpinner.setVisibility(View.VISIBLE);
		// Every mode except bookmarks forces a reload.
		boolean forceLoad = listBy != LIST_BY_BOOKMARK;
		dataManager.refreshArticles(forceLoad);
	}

	public void showList() {
		// Three cases: a list already in memory is shown at its saved position; bookmark mode
		// takes the manager's bookmarks and shows a "no saved articles" text when there are none;
		// any other empty mode starts a fresh refresh.
		if (titleIds.size() > 0) {
			loadingSpinner.setVisibility(View.INVISIBLE);
			listView.setAdapter(listAdapter);
			listView.setVisibility(View.VISIBLE);
			listView.setSelectionFromTop(listVisiblePos, listChildTop);
			listView.invalidate();
		} else if (listBy == LIST_BY_BOOKMARK) {
			setLoadingState(false);
			loadingSpinner.setVisibility(View.INVISIBLE);
			titleIds = dataManager.getBookmarks();
			listView.setAdapter(listAdapter);
			if (titleIds.size() > 0) {
				infoText.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.invalidate();
			} else {
				listView.setVisibility(View.INVISIBLE);
				infoText.setText(R.string.text_no_savedarticles);
				infoText.setVisibility(View.VISIBLE);
			}
		} else
			refreshList();
	}

	public void stopLoading() {
		setLoadingState(false);
		// The footer shows the tap-to-load text instead of progress, so the user can retry through
		// onClick.
		footerLayout.setVisibility(View.INVISIBLE);
		footerNextPageText.setVisibility(View.VISIBLE);
		footerWarnText.setVisibility(View.INVISIBLE);

		loadingSpinner.setVisibility(View.INVISIBLE);
	}

	public int getListBy() {
		return listBy;
	}

	public ArrayList getTitleIds() {
		return titleIds;
	}

	public int getListChildTop() {
		return listChildTop;
	}

	public int getListVisiblePos() {
		return listVisiblePos;
	}

	public int getStartLoadIndex() {
		return startLoadIndex;
	}

	public String getCatId() {
		return catId;
	}

	public String getCatName() {
		return catName;
	}

	@Override
	public void onStateChanged(boolean isSliding, boolean open) {
		// The list accepts touches only when the side menu is neither moving nor open.
		if (isSliding)
			listView.setEnabled(false);
		else if (open)
			listView.setEnabled(false);
		else
			listView.setEnabled(true);
	}

	public void resetListViews() {
		boolean isLoggedIn = prefs.getBoolean("IsLogIn", false);
		// Subscription mode logged in shows the spinner while feeds load. Logged out, it shows the
		// login message and prompt instead. All other modes show the spinner with the list hidden;
		// bookmark mode also pre-sets its empty text for showList to use.
		if (listBy == LIST_BY_MY_SUBSCRIBE) {
			if (isLoggedIn) {
				infoText.setText(R.string.text_feeds_needsubscribe);
				loadingSpinner.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				infoText.setVisibility(View.INVISIBLE);
				loginPromptText.setVisibility(View.INVISIBLE);
			} else {
				infoText.setText(R.string.text_feeds_needLogin);
				loadingSpinner.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.INVISIBLE);
				infoText.setVisibility(View.VISIBLE);
				loginPromptText.setVisibility(View.VISIBLE);
			}
		} else {
			if (listBy == LIST_BY_BOOKMARK)
				infoText.setText(R.string.text_no_savedarticles);

			loadingSpinner.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			infoText.setVisibility(View.INVISIBLE);
			loginPromptText.setVisibility(View.INVISIBLE);
		}
	}

	public void setupDataManager() {
		// init article list variables
		if (dataManager == null)
			dataManager = TitleListManager.getInstance(getActivity());

		dataManager.setHandler(handler);
		dataManager.setListType(listBy);
		dataManager.setKeyword(catId);
		dataManager.setCategory(catName);
		dataManager.setPage(itemsPerPage);
		userId = prefs.getString("CurUserID", "0");
		dataManager.setUserName(userId);
		dataManager.setLanguage(language);
		long timeOffset = prefs.getLong("TimeOffset", 0);
		dataManager.setTimeOffset(timeOffset);
		region = getRegionFilter();
		dataManager.setRegion(region);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		catName = args.getString("CatName");
		catId = args.getString("CatId");
		showAtOnce = args.getBoolean("ShowAtonce");
		// startLoadIndex defaults to 5 until the first batch sets it to half the batch size.
		listBy = args.getInt("ListBy");
		listChildTop = args.getInt(KEY_LIST_CHILD_TOP, 0);
		listVisiblePos = args.getInt(KEY_LIST_VISIBLE_POS, 0);
		titleIds = (ArrayList) args.getSerializable(KEY_TITLE_LIST);
		startLoadIndex = args.getInt(KEY_START_LOAD_INDEX, 5);
		loadLastPage = args.getBoolean(KEY_LOAD_LAST_PAGE, false);
	}

	public void setFooterVisible(boolean isLastPage) {
		// The last page hides the footer. Bookmark lists are never given a visible footer.
		if (isLastPage)
			footerView.setVisibility(View.INVISIBLE);
		else if (listBy != LIST_BY_BOOKMARK)
			footerView.setVisibility(View.VISIBLE);
	}

	public void setHomepageMode(int mode, boolean force) {
		Bundle args = new Bundle();
		// Mode 1 switches to the home category. Mode 2 switches to subscribed feeds, but only when
		// not already in that mode or when that list is empty. The chosen mode is stored under
		// "HomepageMode" in either case.
		if (mode == LIST_BY_CATEGORY) {
			args.putString("CatId", "0");
			args.putString("CatName", context.getString(R.string.text_homepage));
			args.putInt("ListBy", LIST_BY_CATEGORY);
			loadCategory(args, true, false);
		} else if (mode == 2) {
			args.putString("CatId", "0");
			args.putString("CatName", context.getString(R.string.text_homepage));
			args.putInt("ListBy", LIST_BY_MY_SUBSCRIBE);
			if (titleIds != null)
				if (listBy != LIST_BY_MY_SUBSCRIBE || listBy == LIST_BY_MY_SUBSCRIBE && titleIds.size() == 0)
					loadCategory(args, true, false);
		}
		prefs.edit().putInt("HomepageMode", mode).commit();
	}

	public void loadCategory(Bundle args, boolean delayMove, boolean openLeftMenu) {
		// Nothing happens unless delayMove is true. The order matters: pending tasks are
		// cancelled, the new mode is applied to the fields, the scroll position is reset, and the
		// old list is cleared. Only then are the views and the data manager reconfigured and the
		// post-load message sent.
		if (delayMove) {
			if (dataManager != null) {
				dataManager.cancelAllTasks();
			}
			this.catId = args.getString("CatId");
			this.catName = args.getString("CatName");
			listBy = args.getInt("ListBy");
			listChildTop = 0;
			listVisiblePos = 0;
			trackCurrentScreen();
			if (titleIds != null)
				titleIds.clear();
			updateTitleBar();
			resetListViews();
			setupDataManager();
			// When the left menu is opening, sliding is blocked and the load is delayed by 500 ms;
			// onTitlesLoaded enables sliding again.
			if (openLeftMenu) {
				if (menuListener != null)
					menuListener.setSlideEnabled(false);
				handler.sendEmptyMessageDelayed(MESSAGE_POST_LOAD_CATEGORY_EFFECTS, 500);
			} else
				handler.sendEmptyMessage(MESSAGE_POST_LOAD_CATEGORY_EFFECTS);
		}
	}

	public void setListBy(int listBy) {
		this.listBy = listBy;
	}

	public void updateTitleBar() {
		authorImg.setVisibility(View.GONE);
		// Bookmarks take the footer out of the layout (GONE); other modes only hide it until
		// paging shows it.
		if (listBy == LIST_BY_BOOKMARK)
			footerView.setVisibility(View.GONE);
		else
			footerView.setVisibility(View.INVISIBLE);

		switch (listBy) {
		case LIST_BY_CATEGORY:
			// The home category gets the arrow and a color state list, matching the tappable title
			// in onClick.
			if (catId.equals("0")) {
				arrowImg.setVisibility(View.VISIBLE);
				titleText.setText(R.string.text_homepage_latestnews);
				titleText.setTextColor(getResources().getColorStateList(R.drawable.back_text_color));
			} else {
				arrowImg.setVisibility(View.INVISIBLE);
				titleText.setText(catName);
				titleText.setTextColor(getResources().getColor(R.color.white));
			}
			subscribeImg.setBackgroundResource(R.drawable.barbtn_authorlist);
			subscribeImg.setVisibility(View.VISIBLE);
			refreshImg.setBackgroundResource(R.drawable.barbtn_refresh);
			break;
		case LIST_BY_KEYWORD:
			arrowImg.setVisibility(View.INVISIBLE);
			titleText.setText(catName);
			titleText.setTextColor(getResources().getColor(R.color.white));
			subscribeImg.setVisibility(View.INVISIBLE);
			refreshImg.setBackgroundResource(R.drawable.barbtn_refresh);
			break;
		case LIST_BY_BOOKMARK:
			arrowImg.setVisibility(View.INVISIBLE);
			titleText.setText(catName);
			titleText.setTextColor(getResources().getColor(R.color.white));
			subscribeImg.setVisibility(View.INVISIBLE);
			refreshImg.setBackgroundResource(R.drawable.barbtn_sync);
			break;
		case LIST_BY_MY_SUBSCRIBE:
			arrowImg.setVisibility(View.VISIBLE);
			titleText.setText(R.string.text_homepage_feedsnews);
			titleText.setTextColor(getResources().getColorStateList(R.drawable.back_text_color));
			subscribeImg.setBackgroundResource(R.drawable.barbtn_mysubscribe_authors);
			subscribeImg.setVisibility(View.VISIBLE);
			refreshImg.setBackgroundResource(R.drawable.barbtn_refresh);
			break;
		default:
			break;
		}
	}

	public void setLoadingState(boolean isLoading) {
		// The title-bar refresh icon and its progress bar swap places; exactly one of them is
		// visible after each call.
		if (isLoading) {
			refreshImg.setVisibility(View.INVISIBLE);
			refreshProgress.setVisibility(View.VISIBLE);
		} else {
			refreshImg.setVisibility(View.VISIBLE);
			refreshProgress.setVisibility(View.INVISIBLE);
		}
	}

	public void reloadAll() {
		// Reconfigures the manager before rebuilding the views and reloading, so the load uses the
		// current settings.
		setupDataManager();
		updateTitleBar();
		resetListViews();
		loadArticles();
	}
}
