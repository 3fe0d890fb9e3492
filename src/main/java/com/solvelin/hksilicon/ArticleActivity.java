/*
 * Shows a swipeable pager of articles from the list the caller passes in, with an action bar for
 * the author, bookmark, share and font size, and hands state back to the caller when it closes.
 * titleIds holds the list items. stringList holds one whitespace-separated entry per page, and the
 * last id in an entry is the article that page shows. Back first lets tryHandlePendingLoad step
 * back within the current entry, and only then closes. The shared ArticleManager is configured in
 * onCreate and posts to this activity's handler. closeArticle cancels its tasks and the pending
 * messages 11 and 12 before finishing.
 */
package com.solvelin.hksilicon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solvelin.datafunc.ArticleItem;
import com.solvelin.datafunc.ArticleManager;
import com.solvelin.feed.Article;
import com.solvelin.image.CacheConfig;
import com.solvelin.image.DiskCache;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.NetworkUtils;
import com.solvelin.util.AnalyticsTracker;
import com.solvelin.util.ServerConfig;

import java.util.ArrayList;

public class ArticleActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, 
View.OnClickListener, View.OnTouchListener, Animation.AnimationListener, SeekBar.OnSeekBarChangeListener {
	ViewPager viewPager;
	ArticlePagerAdapter pagerAdapter;
	/**
	 * Items passed in by the list screen, possibly with one placeholder appended; handed back to
	 * the caller in closeArticle.
	 */
	ArrayList<ArticleItem> titleIds;
	/**
	 * One entry per pager page, parallel to titleIds. An entry can hold several ids separated by
	 * whitespace; the last one is the article the page shows and is what share, bookmark and back
	 * act on.
	 */
	ArrayList<String> stringList;
	public ArticleManager articleCache;
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	int page;
	int enableAd;
	AdView adView;
	AnalyticsTracker tracker;
	String categoryId;
	/**
	 * True while titleIds ends with the placeholder added in onCreate; saved as AddEmptyItem so it
	 * survives recreation.
	 */
	boolean addedEmptyItem;
	private String category;
	private String region;
	private String userId;
	private int startPos;
	private int listBy;
	boolean loadLastPage;
	private long timeOffset;	
	private int animDuration;
	private Animation fadeAnimation;
	/**
	 * Keyed by page number; loadPage removes a page it could not fetch while offline.
	 */
	SparseArray requestedPages = new SparseArray();
	/**
	 * Passed to ArticleManager through setHandler in onCreate, and used here for the delayed
	 * messages 12 and 13.
	 */
	Handler handler = new ArticleHandler(this);
	float pageOffset = 1;
	int fontSize;
	private ViewGroup actionBar;
	private TextView authorText;
	private ImageView fontSizeImg;
	private ImageView backImg;
	private ImageView shareImg;
	private ImageView savedImg;
	private ImageView authorImg;
	private ImageLoader imageLoader;
	private ViewGroup fontSizeLayout;
	private SeekBar fontSizeSeekBar;
	LinearLayout adLayout;
	AdRequest.Builder adRequestBuilder;
	/**
	 * X of the previous ACTION_MOVE in onTouch; 0 means no move has been seen since the last
	 * ACTION_UP.
	 */
	private int touchStartX = 0;
	
	
	/**
	 * When offline, nothing is fetched now. Message 12 is posted 5 s later, carrying the page in
	 * arg2 and the category id in obj. closeArticle removes any pending 12 messages, so no retry
	 * fires after the activity closes.
	 */
	public void loadPage(int page, String categoryId) {
		if (NetworkUtils.isOnline(getApplicationContext())) {
			articleCache.loadPage(page, categoryId);	
		} else {
			// retry later while offline; unmarking the page lets message 12 load it then
			requestedPages.remove(page);
			Message msg = new Message();
			msg.what = 12;
			msg.arg2 = page;
			msg.obj = categoryId;
			handler.sendMessageDelayed(msg, 5000);
		}
	}	
	
	/**
	 * Returns true when back was used up by stepping back within the current page instead of
	 * closing. For each WebView attached to the pager, if its tag equals the last id of the
	 * current stringList entry and that entry has two or more ids, the last id is dropped and the
	 * one before it is loaded into that page's frame. Example: entry "A B" with a WebView tagged
	 * "B" becomes "A" and article A is loaded, while an entry "A" alone returns false.
	 */
	public boolean tryHandlePendingLoad() {
		boolean isPending = false;
		int curItem = viewPager.getCurrentItem();
		
		if (viewPager == null) return isPending;
		
		int childCount = viewPager.getChildCount();
		
		for (int i=0; i<childCount;i++) {
			View child = viewPager.getChildAt(i);
			WebView webView = (WebView) child.findViewById(R.id.ArticleWebView);
			
			String articleId = (String) webView.getTag();
			if (articleId == null) continue;
			
			String entry = stringList.get(curItem);
			String[] splits = entry.split("\\s");
			
			int length = splits.length;
			
			if (splits[length-1].equals(articleId) && splits.length > 1) {
				// The greedy match keeps everything before the last whitespace, so "A B C" becomes
				// "A B".
				stringList.set(curItem, entry.replaceAll("(.*)\\s.*", "$1"));
				FrameLayout frameLayout = (FrameLayout) child.findViewById(R.id.ArticleFrameLayout);
				articleCache.loadArticleInto(splits[length-2], frameLayout);
				isPending = true;
				break;
			} else {
				isPending = false;
			}
		}
		
		return isPending;
	}
	
	/**
	 * The order matters: ArticleManager tasks and queued handler messages 11 and 12 are dropped
	 * first, so nothing reaches this activity after it finishes. The result code is
	 * RESULT_CANCELED, with the list, page and the author shown in the action bar so the caller
	 * can restore its state.
	 */
	public void closeArticle() {
		articleCache.cancelLoadingTasks();
		articleCache.cancelArticleTasks();
		handler.removeMessages(12);		
		handler.removeMessages(11);
		Intent intent = new Intent("Close Article");		
		// The placeholder item appended in onCreate is removed once, so the caller gets back its
		// own list even when a swipe calls this again before the activity finishes.
		if (addedEmptyItem) {
			try {
				titleIds.remove(titleIds.size()-1);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			addedEmptyItem = false;
		}
		intent.putExtra("CategoryID", categoryId);
		intent.putExtra("array", titleIds);
		intent.putExtra("Page", page);
		intent.putExtra("LoadLastPage",loadLastPage);
		// Author name and id come from the last article onPageSelected displayed; they stay empty
		// text and a null tag if no article was found.
		intent.putExtra("Author", authorText.getText());
		intent.putExtra("AuthorID", (String) authorText.getTag());
		intent.putExtra("List_By", listBy);
		setResult(RESULT_CANCELED, intent);		
		finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);		
	}
	
	
	/**
	 * Builds a tracker only if none exists; onCreate already assigns one, so after onCreate this
	 * returns that instance.
	 */
	public AnalyticsTracker getTracker() {
		if (tracker == null) {
			tracker = new AnalyticsTracker(this, R.xml.tracker);
		}
		return tracker;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the font-size fade hides the panel. The fade does not keep its end state, so
		// without setting the panel invisible it would snap back to full opacity.
		if (animation.equals(fadeAnimation)) {
			if (fontSizeLayout.isShown()) {
				fontSizeLayout.setVisibility(View.INVISIBLE);
			}
		}		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Back first undoes a stacked article in the current page; the activity closes only when
		// there is none.
		boolean reloadPage = tryHandlePendingLoad();
		if (!reloadPage) closeArticle();
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Shares the name and URL of the article the current page shows, found by the last id
			// of its stringList entry; nothing happens if that article is not in the cache.
			case R.id.ArticleShareImgView: {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

				int curItem = viewPager.getCurrentItem();
				String entry = stringList.get(curItem);
				String[] splits = entry.split("\\s");				
				int length = splits.length;
				Article article = articleCache.getStoredArticle(splits[length-1]);
				
				if (article != null) {
					String articleText = article.getName();
					String articleUrl = article.getUrl();
					
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, articleText);
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, articleText + "\n" + articleUrl);
					
					startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
				}
				break;
			}
			case R.id.ArticleBackImgView: {
				boolean reloadPage = tryHandlePendingLoad();
				if (!reloadPage) closeArticle();
				break;
			}
			// Showing the panel starts the fade after a 5 s delay, so the panel hides itself. A
			// second tap hides it at once and cancels the fade.
			case R.id.ArticleFontSizeImgView: {
				if (!fontSizeLayout.isShown()) {
					fontSizeLayout.setVisibility(View.VISIBLE);
					fadeAnimation.setStartOffset(5000);
					fontSizeLayout.startAnimation(fadeAnimation);
				} else {
					fontSizeLayout.setVisibility(View.INVISIBLE);
					fontSizeLayout.clearAnimation();
				}
				break;
			}
			// Toggles the bookmark: isStored returning 1 means saved, and saveArticle's last
			// argument is 1 to save and 0 to remove. onPageSelected runs again to redraw the
			// bookmark icon.
			case R.id.ArticleSavedImgView: {
				int curItem = viewPager.getCurrentItem();
				String entry = stringList.get(curItem);
				String[] splits = entry.split("\\s");				
				int length = splits.length;
				Article article = articleCache.getStoredArticle(splits[length-1]);
				
				if (article != null) { 
					boolean isSaved = articleCache.isStored(userId, article.getId()) == 1 ? true : false;
					if (isSaved) {
						tracker.trackEvent("ui_action", "unbookmark", article.getId(), 0);
						articleCache.saveArticle(userId, article, 0);
						onPageSelected(curItem);
					} else {
						// User id "0" is the default onCreate uses when no CurUserID preference
						// exists. For it, saving stops at 200 stored items and a toast is shown
						// instead.
						if (userId.equals("0")) {
							int savedItemCount = articleCache.countStored(userId);
							if (savedItemCount < 200) {
								tracker.trackEvent("ui_action", "bookmark", article.getId(), 0);
								articleCache.saveArticle(userId, article, 1);
								onPageSelected(curItem);
							} else {
								Toast.makeText(this, R.string.toast_reach_maxsave, Toast.LENGTH_SHORT).show();
							}
						} else {
							tracker.trackEvent("ui_action", "bookmark", article.getId(), 0);
							articleCache.saveArticle(userId, article, 1);								
							onPageSelected(curItem);
						}
						
					}
				
				}

				break;
			}
			case R.id.ArticleAuthorImgView:
			case R.id.ArticleAuthorTextView: {
				// In LIST_BY_MY_AUTHOR mode the author button closes back to the calling list;
				// otherwise it opens AuthorActivity for the author shown in the action bar.
				if (listBy == ArticleListFragment.LIST_BY_MY_AUTHOR) {
					closeArticle();
				} else {
					Intent intent = new Intent(this, AuthorActivity.class);
					intent.putExtra("Author", authorText.getText());
					intent.putExtra("AuthorID", (String) authorText.getTag());	
					intent.putExtra("CategoryID", categoryId);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);				
				}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		tracker = new AnalyticsTracker(this, R.xml.tracker);
				
		imageLoader = new ImageLoader(this);
		CacheConfig conf = new CacheConfig("author");
		// The disk cache size is one third of getMemoryClass times 1024*1024; for example, 48
		// gives 1024*1024*48/3 = 16,777,216.
		conf.cacheSize = 1024*1024*NetworkUtils.getMemoryClass(this)/3;
		imageLoader.setDiskCache(new DiskCache(this, conf));
		imageLoader.setThreadCount(3);
		imageLoader.setFadeIn(false);
		
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Defaults used when preferences are unset: font size 16, language zh-TW, user "0", time
		// offset 0.
		fontSize = prefs.getInt("FontSize", 16);
		String lang = prefs.getString("Language", "zh-TW");
		userId = prefs.getString("CurUserID", "0");	
		timeOffset = prefs.getLong("TimeOffset", 0);
		
		Intent intent = getIntent();	
		startPos = intent.getIntExtra("pos", 0);
		page = intent.getIntExtra("Page", 1);
		category = intent.getStringExtra("intent_category");
		categoryId = intent.getStringExtra("CategoryID");
		listBy = intent.getIntExtra("List_By", 1);
		loadLastPage = intent.getBooleanExtra("LoadLastPage", false);
		// Region is read only for category lists; in other modes it stays null, and null is what
		// setRegion receives.
		if (listBy == ArticleListFragment.LIST_BY_CATEGORY) region = intent.getStringExtra("Region");
		
		// After recreation the saved list, placeholder flag, position, page and stringList replace
		// the intent values, so stacked ids in stringList survive.
		if (savedInstanceState != null) {
			titleIds = (ArrayList<ArticleItem>) 
					savedInstanceState.getSerializable("TitleIdList");
			addedEmptyItem = savedInstanceState.getBoolean("AddEmptyItem", false);			
			startPos = savedInstanceState.getInt("CurItem");
			page = savedInstanceState.getInt("LastPage");			
			loadLastPage = savedInstanceState.getBoolean("LoadLastPage", false);
			stringList = savedInstanceState.getStringArrayList("StringList");			
		} else {
			titleIds = (ArrayList<ArticleItem>) intent.getSerializableExtra("array");
			if (!loadLastPage) {
				boolean isBookmarks = listBy == ArticleListFragment.LIST_BY_BOOKMARK;
				// A placeholder item with id "0" is appended only when there are more than 3
				// items, the list is not the bookmarks and loadLastPage is off. The flag lets
				// closeArticle strip the item again.
				if (titleIds.size() > 3 && !isBookmarks) {
					ArticleItem lastitem = new ArticleItem("0", startPos);
					titleIds.add(lastitem);
					addedEmptyItem = true;
				}			
			}
			// On a fresh start each page begins with only its own item id, the placeholder
			// included.
			stringList = new ArrayList<String>();
			for(int i=0;i<titleIds.size();i++) {
				stringList.add(titleIds.get(i).getId());
			}
		}

		// ArticleManager is a shared instance, so every setting here overwrites what an earlier
		// screen set; setHandler routes its messages to this activity.
		articleCache = ArticleManager.getInstance(this);
		articleCache.setHandler(handler);
		articleCache.setMode(listBy);
		articleCache.setLanguage(lang);
		articleCache.setTimeOffset(timeOffset);
		articleCache.setRegion(region);
		articleCache.loadArticleCache();
		articleCache.loadBookmarks(userId);
		
		pagerAdapter = new ArticlePagerAdapter(this, getSupportFragmentManager());		
		pagerAdapter.setItems(stringList);
		
		actionBar = (ViewGroup) findViewById(R.id.ArticleActionBar);
		authorText = (TextView) actionBar.findViewById(R.id.ArticleAuthorTextView);
		authorText.setText("");
		authorText.setOnClickListener(this);
		fontSizeImg = (ImageView) actionBar.findViewById(R.id.ArticleFontSizeImgView);
		fontSizeImg.setOnClickListener(this);
		backImg = (ImageView) actionBar.findViewById(R.id.ArticleBackImgView);
		backImg.setOnClickListener(this);
		shareImg = (ImageView) actionBar.findViewById(R.id.ArticleShareImgView);
		shareImg.setOnClickListener(this);
		savedImg = (ImageView) actionBar.findViewById(R.id.ArticleSavedImgView);
		savedImg.setOnClickListener(this);
		authorImg = (ImageView) actionBar.findViewById(R.id.ArticleAuthorImgView);		
		authorImg.setOnClickListener(this);		
		
		fontSizeLayout = (ViewGroup) findViewById(R.id.ArticleFontSizeLayout);
		fontSizeSeekBar = (SeekBar) fontSizeLayout.findViewById(R.id.FontSizeSeekBar);
		fontSizeSeekBar.setOnSeekBarChangeListener(this);
		// Seek bar progress is the font size minus 10, so the default 16 sits at 6. setProgress
		// can fire onProgressChanged before viewPager is assigned below, which is why that
		// callback checks for null.
		int progress = fontSize-10;
		fontSizeSeekBar.setProgress(progress);
		fontSizeLayout.setVisibility(View.INVISIBLE);
		
		viewPager = (ViewPager) findViewById(R.id.ArticleViewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(startPos);
		viewPager.setOnPageChangeListener(this);
		viewPager.setOnTouchListener(this);
		// The listener was attached after setCurrentItem, so the starting page was not reported;
		// this call fills the action bar for it.
		onPageSelected(startPos);
		
	    // Retrieve and cache the system's default "long" animation time.
	    animDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
	    // Create and configure animation
	    fadeAnimation = new AlphaAnimation(1,0);
	    fadeAnimation.setDuration(animDuration);
	    fadeAnimation.initialize(1, 1, 1, 1);
	    fadeAnimation.setAnimationListener(this);		
	    
		
        adLayout = (LinearLayout) findViewById(R.id.ArticleAdLayout);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        adLayout.addView(adView);  
        adRequestBuilder = new AdRequest.Builder();
        
        
        // Message 13 is sent at once when the application reports it is loaded, otherwise after 2
        // s.
        if (((SiliconApplication) getApplication()).isLoaded()) {
        	handler.sendEmptyMessage(13);
        } else {
        	handler.sendEmptyMessageDelayed(13, 2000);
        }
        
	}

	@Override
	protected void onDestroy() {
		// The ad view follows the activity lifecycle: it is paused, resumed and destroyed along
		// with it.
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPix) {
		pageOffset = offset;
	}

	@Override
	public void onPageSelected(int pos) {
		// The page's fragment supplies the article id for the cache lookup. If the article is not
		// stored, the bookmark icon, author name and picture keep whatever the previous page set.
		ArticleFragment artFragment = pagerAdapter.getFragment(pos);
		Article article = articleCache.getStoredArticle(artFragment.getArticleId());
		
		if (article != null) {
			boolean isSaved = articleCache.isStored(userId, article.getId()) == 1 ? true : false;
			if (isSaved) {
				savedImg.setBackgroundResource(R.drawable.barbtn_saved);
			} else {
				savedImg.setBackgroundResource(R.drawable.barbtn_unsaved);
			}
			
			authorText.setText(article.getAuthorName());
			authorText.setTag(article.getAuthorId());
			
			String imgUrl = ServerConfig.getUrl() + "/user/img" + "/" + article.getAuthorId();
			imageLoader.loadImage(imgUrl, authorImg);			
		}
				
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Progress maps back to a size by adding 10, so progress 0 gives 10. The static
		// ArticleFragment size covers pages created later, and the loop updates only WebViews
		// already attached to the pager.
		fontSize = progress + 10;
		ArticleFragment.setFontSize(fontSize);
		
		if (viewPager == null) return;
		
		int childCount = viewPager.getChildCount();
		
		for (int i=0; i<childCount;i++) {
			View child = viewPager.getChildAt(i);
			WebView webView = (WebView) child.findViewById(R.id.ArticleWebView);
			webView.getSettings().setDefaultFontSize(fontSize);
			child.invalidate();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The current page is saved as CurItem and comes back as startPos in onCreate.
		int curItem = viewPager.getCurrentItem();
		outState.putBoolean("LoadLastPage", loadLastPage);
		outState.putInt("CurItem", curItem);
		outState.putInt("LastPage", page);
		outState.putSerializable("TitleIdList", titleIds);
		outState.putBoolean("AddEmptyItem", addedEmptyItem);
		outState.putStringArrayList("StringList", stringList);		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Restarts the running fade's timing when a drag begins, which pushes the fade-out back
		// while the user adjusts the size.
		fontSizeLayout.getAnimation().reset();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The size is saved with commit, which writes synchronously, and then the panel fades out
		// after 3 s.
		fontSize = seekBar.getProgress() + 10;
		prefsEditor.putInt("FontSize", fontSize);
		prefsEditor.commit();		
		fadeAnimation.setStartOffset(3000);
		fontSizeLayout.startAnimation(fadeAnimation);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(event.getAction()){
	    case MotionEvent.ACTION_MOVE:
	    	// swiping right on the first page closes the article
	    	if (touchStartX == 0) touchStartX = (int) event.getX();
	    	// The difference is measured between consecutive move events, not from touch-down.
	    	// Moves at x=100 then x=115 give 15, which is more than 10, so the activity closes if
	    	// the first page is shown.
	    	int touchXDiff = (int) (event.getX() - touchStartX);
	    	if (touchXDiff > 10 && viewPager.getCurrentItem() == 0) {
	    		closeArticle();
	    	}
	    	touchStartX = (int) event.getX();
	    	break;
	    case MotionEvent.ACTION_UP:
	    	touchStartX = 0;
	    	break;
	    default:
	    	break;
		}		
		// Returning false lets the ViewPager still handle the touch and scroll.
		return false;
	}
	
}
