/*
 * Lists one author's articles in an ArticleListFragment under a bar with back, refresh and
 * subscribe buttons and the author's picture. It borrows the shared TitleListManager by setting
 * its user id to the author and its list type to 3. It remembers the previous list type and
 * restores it in finishWithTransition, the method both back and the menu button leave through.
 * AuthorManager, also shared, is given this activity's handler and refreshed on create. On
 * recreation the whole saved bundle becomes the new fragment's arguments.
 */
package com.solvelin.hksilicon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.datafunc.TitleListManager;
import com.solvelin.datafunc.AuthorManager;
import com.solvelin.feed.Topic;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.CacheConfig;
import com.solvelin.image.DiskCache;
import com.solvelin.image.NetworkUtils;
import com.solvelin.util.AnalyticsTracker;
import com.solvelin.util.ServerConfig;

public class AuthorActivity extends FragmentActivity implements View.OnClickListener {
	private SharedPreferences prefs;
	private ArticleListFragment listFragment;
	private ViewGroup actionBar;
	private ImageView menuImg;
	private ImageView authorImg;
	private TextView titleText;
	private ImageView refreshImg;
	private ProgressBar refreshProgress;
	ImageView subscribeImg;
	private TitleListManager authorDataManager;
	private ImageLoader imageLoader;
	/**
	 * The list type the shared TitleListManager had before this screen set it to 3; saved as
	 * AuthorRecordId.
	 */
	private int priorListType;
	String authorId;
	private String authorName;
	private String categoryId;
	private AnalyticsTracker tracker;
	AuthorManager subscriptionManager;
	
	private Handler handler = new AuthorHandler(this);
	
	/**
	 * TitleListManager is a shared instance. The list type it had before onCreate switched it to 3
	 * is put back before leaving.
	 */
	private void finishWithTransition() {
		authorDataManager.setListType(priorListType);
		finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);	
	}
	
	/**
	 * Swaps the refresh icon for a spinner while loading; onCreate and the refresh button turn it
	 * on.
	 */
	public void setRefreshing(boolean refresh) {
		if (refresh) {
			refreshImg.setVisibility(View.INVISIBLE);			
			refreshProgress.setVisibility(View.VISIBLE);
		} else {
			refreshImg.setVisibility(View.VISIBLE);
			refreshProgress.setVisibility(View.INVISIBLE);
		}		
	}
	
	@Override
	public void onBackPressed() {
		finishWithTransition();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.AuthorBarRefreshImg: {
				if (listFragment != null) {
					setRefreshing(true);					
					listFragment.refreshList();
				}
				break;
			}
			case R.id.AuthorBarMenuImg: {
				finishWithTransition();
				break;
			}
			case R.id.AuthorBarSubscribeImg: {
				// The icon is chosen from the stored state read before the toggle below. No stored
				// author, or a subscribe value other than 1, shows ic_action_subscribe_author1b; a
				// value of 1 shows barbtn_subscribe_author.
				Topic author = subscriptionManager.getAuthor(authorId);
				
				if (author == null) {
					subscribeImg.setBackgroundResource(R.drawable.ic_action_subscribe_author1b);
				} else if (author.getSubscribe() == 1) {
					subscribeImg.setBackgroundResource(R.drawable.barbtn_subscribe_author);
				} else {
					subscribeImg.setBackgroundResource(R.drawable.ic_action_subscribe_author1b);	
					// A subscribe event is logged only for a stored author whose subscribe value is not
					// 1.
					tracker.trackEvent("ui_action", "subscribe", authorId, 0);
				}
				
				subscriptionManager.toggleAuthorSubscription(authorId, authorName);

				break;				
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_author);
		tracker = new AnalyticsTracker(this, R.xml.tracker);
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		
		imageLoader = new ImageLoader(this);
		CacheConfig conf = new CacheConfig("author");
		// The disk cache is named author and sized at one third of getMemoryClass times 1024*1024;
		// for example, 48 gives 16,777,216.
		conf.cacheSize = 1024*1024*NetworkUtils.getMemoryClass(this)/3;
		imageLoader.setDiskCache(new DiskCache(this, conf));
		imageLoader.setThreadCount(3);
		imageLoader.setFadeIn(false);
		
		subscriptionManager = AuthorManager.getInstance(this);	
		String lang = prefs.getString("Language", "zh-TW");
		subscriptionManager.setLanguage(lang);
		subscriptionManager.setHandler(handler);
		// AuthorManager is shared, so its language, handler, filter mode 1 and time offset are set
		// before refresh() runs below.
		subscriptionManager.setFilterMode(1);
		long timeOffset = prefs.getLong("TimeOffset", 0);
		subscriptionManager.setTimeOffset(timeOffset);
		
		Intent intent = getIntent();
		authorId = intent.getStringExtra("AuthorID");
		authorName = intent.getStringExtra("Author");
		categoryId = intent.getStringExtra("CategoryID");
		
		actionBar = (ViewGroup) findViewById(R.id.AuthorBarInclude);
		menuImg = (ImageView) findViewById(R.id.AuthorBarMenuImg);
		authorImg = (ImageView) findViewById(R.id.AuthorBarAuthorImg);
		titleText = (TextView) findViewById(R.id.AuthorBarTitleTxt);
		refreshImg = (ImageView) findViewById(R.id.AuthorBarRefreshImg);
		refreshProgress = (ProgressBar) findViewById(R.id.AuthorBarRefreshProgressBar);
		
		menuImg.setOnClickListener(this);
		refreshImg.setOnClickListener(this);
		titleText.setText(String.format(getResources().getString(R.string.text_author_article),authorName));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		
		subscribeImg = (ImageView) findViewById(R.id.AuthorBarSubscribeImg);
		subscribeImg.setOnClickListener(this);

		subscriptionManager.refresh();
		
		String imgUrl = ServerConfig.getUrl() + "/user/img" + "/" + authorId; 
		imageLoader.loadImage(imgUrl, authorImg);
		
		authorDataManager = TitleListManager.getInstance(this);
		// Tasks still running for the previous list are cancelled before the shared manager is
		// pointed at this author. The prior list type is remembered for finishWithTransition; after
		// recreation the manager already holds 3, so the saved one is taken.
		authorDataManager.cancelAllTasks();
		priorListType = savedInstanceState == null ? authorDataManager.getListType()
				: savedInstanceState.getInt("AuthorRecordId");
		authorDataManager.setUserId(authorId);
		authorDataManager.setListType(3);
		
		setRefreshing(true);
		listFragment = new ArticleListFragment();
		FragmentTransaction fragT = getSupportFragmentManager().beginTransaction();
		
		// On recreation the saved bundle becomes the fragment's arguments. onSaveInstanceState
		// therefore writes CatId, CatName and ListBy under the same keys as a fresh start, plus
		// the list position fields. A new fragment replaces the old one either way.
		if (savedInstanceState != null) {
			listFragment.setArguments(savedInstanceState);
		} else {
			Bundle arguments = new Bundle();
			arguments.putString("CatId", categoryId);
			arguments.putString("CatName", authorName);
			arguments.putBoolean("ShowAtonce", true);
			arguments.putInt("ListBy", 3);
			listFragment.setArguments(arguments);
		}
		fragT.replace(R.id.AuthorFrameLayout, listFragment);
		fragT.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("AuthorRecordId", priorListType);
		if (listFragment != null) {
			outState.putSerializable("TitleIdList", listFragment.getTitleIds());
			outState.putInt("ListChildTop", listFragment.getListChildTop());
			outState.putInt("ListVisiblePos", listFragment.getListVisiblePos());
			outState.putInt("ListBy", listFragment.getListBy());
			outState.putString("CatId", listFragment.getCatId());
			outState.putString("CatName", listFragment.getCatName());
			outState.putInt("StartLoadIndex", listFragment.getStartLoadIndex());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	
	
}
