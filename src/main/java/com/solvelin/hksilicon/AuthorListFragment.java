/*
 * Shows author ids, either fetched page by page from the server (listType 1) or taken from the
 * manager's subscribed ids (listType 2), and keeps subscriptions in step with the user's account.
 * onCreate configures the manager and registers the handler. Requests go out to the manager, and
 * its replies come back through AuthorListHandler, which calls package-visible members here such
 * as appendAuthors, loadAuthors and startSync. setArguments must run before onCreate, because
 * onCreate passes catId and listType to the manager. Scroll position and the id list live in
 * fields so every refresh can restore them, and the getters expose them.
 */
package com.solvelin.hksilicon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solvelin.datafunc.AuthorManager;
import com.solvelin.feed.Topic;
import com.solvelin.image.NetworkUtils;
import com.solvelin.util.AnalyticsTracker;

import java.util.ArrayList;

public class AuthorListFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	LayoutInflater inflater;
	Context context;
	private Activity activity;
	SharedPreferences prefs;
	AuthorListAdapter adapter;
	AuthorManager authorDataManager;
	ProgressBar progressBar;
	TextView infoTextView;
	ListView authorListView;
	AlertDialog syncDialog;
	private AlertDialog localSyncDialog;
	
	LinearLayout adLayout;
	AdView adView;
	AdRequest.Builder adRequestBuilder;
	
	//listType = 1: load page by page, 2: subscribed authors
	int listType;
	private String catId;
	//only visible children position will be restore
	int listVisiblePos;
	int listChildTop;
	/**
	 * Prefetch distance from the end of the list: half the size of the last appended page, or 20
	 * from the arguments by default.
	 */
	private int startLoadIndex;
	private int lastVisibleIndex;
	boolean loadLastPage;
	
	/**
	 * Raw list of author id strings behind the adapter; appends and removals change it in place,
	 * while loadAuthors replaces it.
	 */
	ArrayList authors;
	private String regionFilter;
	
	/**
	 * Pages already requested, so loadMore does not ask for a pending page twice; the handler
	 * deletes a page that failed so it can be retried.
	 */
	SparseBooleanArray loadingPages = new SparseBooleanArray();
	/**
	 * Next page to request; the handler sets it one past the page just loaded.
	 */
	int lastPage = 1;
	String userId;
	boolean autoLogin;
	
	//footer buttons
	View footerView;
	RelativeLayout footerLayout;
	TextView footerWarnTextView;
	TextView footerNextPageTextView;
	
	private AnalyticsTracker tracker;
	AuthorListCallback listener;
	
	private Handler handler = new AuthorListHandler(this);
	
	/**
	 * With zero ids the list view is left as it was and the no-subscription text is shown instead;
	 * the spinner is hidden either way.
	 */
	private void showAuthorList(int count){
		if(count > 0){			
			infoTextView.setVisibility(View.INVISIBLE);
			authorListView.setAdapter(adapter);
			adapter.notifyDataSetInvalidated();
			authorListView.setVisibility(View.VISIBLE);
			authorListView.invalidate();
		}else{
			infoTextView.setText(R.string.text_no_subscribe);
			infoTextView.setVisibility(View.VISIBLE);
		}
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The real user id is sent only when logged in and a sync time has been stored; every other
	 * case submits as user "0". All cases use mode 2.
	 */
	final void startSync(){
		String lastSyncTime = prefs.getString("UserSyncAuthors", "0");
		if(autoLogin){
			if(!lastSyncTime.equals("0")){
				authorDataManager.submitSubscription(userId, 2);
			}else{
				authorDataManager.submitSubscription("0", 2);
			}
		}else{
			authorDataManager.submitSubscription("0", 2);
		}
	}
	
	final void showSyncDialog(){
		View layoutView = inflater.inflate(R.layout.dlg_sync_layout, null);
		
		syncDialog = new AlertDialog.Builder(context)
					.setView(layoutView)
					.create();
		syncDialog.show();
	}

	final void syncFromLastTime(){
		// Sync times are kept per user, so user "42" reads "LastSyncTime_42", with a fixed default
		// timestamp when none is stored.
		String lastSyncKey = "LastSyncTime_" + userId;
		String lastTime = prefs.getString(lastSyncKey, "2013-05-02 00:00:00");
		authorDataManager.fetchSubscriptionSince(lastTime);
	}
	
	private void showLocalSyncDialog(){
		localSyncDialog = new AlertDialog.Builder(context)
			 				.setTitle(R.string.dlg_text_synclocal)
			 				.setPositiveButton(R.string.dlg_text_ok, new SyncPositiveListener(this))
			 				.setNegativeButton(R.string.dlg_text_cancel, new AuthorSyncCancelListener(this))
			 				.setCancelable(false)
			 				.create();
		localSyncDialog.show();
	}
	
	/**
	 * Swaps in a new list object from the manager, then showAuthorList reattaches the adapter so
	 * the rows read the new list.
	 */
	public void loadAuthors(){
		if(listType == 2){
			authors = authorDataManager.getSubscribedAuthorIds();
		}else{
			authors = authorDataManager.getFirstAuthorIds();
		}
		showAuthorList(authors.size());
	}
	
	public void appendAuthors(ArrayList authorList){
		// A page of 20 ids sets the prefetch distance to 10.
		startLoadIndex = authorList.size() / 2;
		
		for(int i = 0; i < authorList.size(); i++){
			authors.add((String)authorList.get(i));
		}
		adapter.notifyDataSetChanged();
		// While the spinner is still up the list has not been revealed, so the adapter is attached
		// and the list shown here.
		if(progressBar.isShown()){
			progressBar.setVisibility(View.INVISIBLE);
			authorListView.setAdapter(adapter);
			authorListView.setVisibility(View.VISIBLE);
		}
		authorListView.setSelectionFromTop(listVisiblePos, listChildTop);
		authorListView.invalidate();
	}
	
	public void syncAuthors(boolean isShowDialog,int reqCode){
		// Does nothing until a first sync time has been stored; the listener hears of the sync
		// only when isShowDialog is true.
		if(!prefs.getString("UserSyncAuthors", "0").equals("0")){
			if(isShowDialog){
				listener.onSyncStateChanged(true);
			}
			String lastSyncKey = "LastSyncTime_" + userId;
			String lastTime = prefs.getString(lastSyncKey, "2013-05-02 00:00:00");
			authorDataManager.pullSubscriptionDelta(reqCode, userId, lastTime);		
		}
		
	}
	
	public void loadMore(){
		int pageId = lastPage;
		
		// Offline, it falls back to local ids if the list is empty, turns the footer into a manual
		// next-page button and shows a toast. Online, it requests the page unless that page is
		// already pending.
		if(!NetworkUtils.isNetworkAvailable(activity)){
			if(authors.size() == 0){
				loadAuthors();
			}
			footerLayout.setVisibility(View.INVISIBLE);
			footerNextPageTextView.setVisibility(View.VISIBLE);
			footerWarnTextView.setVisibility(View.INVISIBLE);
			
			Toast.makeText(context, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
		}else if(loadingPages.get(pageId) == false){
			footerLayout.setVisibility(View.VISIBLE);
			footerNextPageTextView.setVisibility(View.INVISIBLE);
			footerWarnTextView.setVisibility(View.INVISIBLE);
			
			loadingPages.put(pageId, true);
			authorDataManager.loadAuthorPage(pageId);
		}
	}
	
	public int getListVisiblePos(){
		return listVisiblePos;
	}
	
	public int getListChildTop(){
		return listChildTop;
	}
	
	public int getStartLoadIndex(){
		return startLoadIndex;
	}
	
	public boolean isLoadLastPage(){
		return loadLastPage;
	}
	
	public int getListType(){
		return listType;
	}
	
	public String getCatId(){
		return catId;
	}
	
	public ArrayList getAuthors(){
		return authors;
	}
	
	public int getLastPage(){
		return lastPage;
	}
	
	public void requestSync(){
		String lastSyncTime = prefs.getString("UserSyncAuthors", "0");
		// A user who has never synced but has authors in the list is first asked whether to upload
		// them. Otherwise a progress dialog opens and changes since the last sync are fetched.
		if(lastSyncTime.equals("0") && adapter.getCount() > 0){
			showLocalSyncDialog();
		}else{
			showSyncDialog();
			syncFromLastTime();
		}
	}
	
	/**
	 * Returns null when all four regions are on; otherwise it returns the enabled codes joined by
	 * commas. Hong Kong and Taiwan on builds "1,3,", and the regex, whose greedy group stops at
	 * the last comma, strips it to "1,3". All four off gives an empty string.
	 */
	public String buildRegionFilter(){
		String filter = null;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hongKongAuthor = settings.getBoolean(getString(R.string.key_region_hongkong), true); 
        boolean chinaAuthor = settings.getBoolean(getString(R.string.key_region_china), true);
        boolean taiwanAuthor = settings.getBoolean(getString(R.string.key_region_taiwan), true);
        boolean overseaAuthor = settings.getBoolean(getString(R.string.key_region_oversea), true);
        
        if(hongKongAuthor && chinaAuthor && taiwanAuthor && overseaAuthor){
        	
        }else{
        	filter = "";
        	if(hongKongAuthor){
        		filter += "1,";
        	}
        	if(chinaAuthor){
        		filter += "2,";
        	}
        	if(taiwanAuthor){
        		filter += "3,";
        	}
        	if(overseaAuthor){
        		filter += "4,";
        	}
        	filter = filter.replaceAll("(.*),", "$1");
        }
		
		return filter;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// When the stored version is below 8, a full author sync runs and the current version code
		// is saved; otherwise the normal startSync path runs. If the package lookup fails, 0 is
		// saved and the full sync repeats on the next start.
		int storedVersion = 0;
		final int versionIntro = 8;
		
		storedVersion = prefs.getInt("VersionCode", 0);
		int versionCode = 0;
        try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        if(storedVersion < versionIntro){
        	authorDataManager.syncAuthors();
        	
        	prefs.edit().putInt("VersionCode", versionCode).commit();
        }else{
        	startSync();
        }
        
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.context = activity;
		
		// The listener stays null when the host does not implement the callback.
		if(activity instanceof AuthorListCallback){
			this.listener = (AuthorListCallback)activity;
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.FooterNextPageTextView:
			loadMore();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tracker = new AnalyticsTracker(getActivity(), R.xml.tracker);
		
		// The handler reads and writes this same preferences file.
		prefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		authorDataManager = AuthorManager.getInstance(activity);
		authorDataManager.setHandler(handler);
		authorDataManager.setCategory(catId);
		authorDataManager.setLanguage(prefs.getString("Language", "zh-TW"));
		authorDataManager.setFilterMode(listType);
		
		adapter = new AuthorListAdapter(this);
		
		loadingPages.clear();
		
		// The user id defaults to "0" when none is stored, the same value startSync sends for
		// anonymous submits.
		userId = prefs.getString("CurUserID", "0");
    	autoLogin = prefs.getBoolean("AutoLoginSuccess", false);
    	
    	long offset = prefs.getLong("TimeOffset", 0);
    	authorDataManager.setTimeOffset(offset);
    	
    	regionFilter = buildRegionFilter();
    	authorDataManager.setRegion(regionFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_authorlist_layout, null);
		
		progressBar = (ProgressBar)view.findViewById(R.id.AuthorlistProgressBar);
		infoTextView = (TextView)view.findViewById(R.id.AuthorInfoTextView);
		infoTextView.setVisibility(View.INVISIBLE);
		authorListView = (ListView)view.findViewById(R.id.AuthorListView);
		authorListView.setOnItemClickListener(this);
		authorListView.setOnScrollListener(this);
		authorListView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		
		adLayout = (LinearLayout)view.findViewById(R.id.AuthorlistAdRelLayout);
		adView = new AdView(getActivity());
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);
		adLayout.addView(adView);
		adRequestBuilder = new AdRequest.Builder();
		
		footerView = inflater.inflate(R.layout.titlelist_footer_layout, null);
		footerLayout = (RelativeLayout)footerView.findViewById(R.id.FooterLayout);
		footerWarnTextView = (TextView)footerView.findViewById(R.id.FooterWarnTextView);
		footerWarnTextView.setVisibility(View.INVISIBLE);
		footerNextPageTextView = (TextView)footerView.findViewById(R.id.FooterNextPageTextView);
		footerNextPageTextView.setText(R.string.text_download_more_author);
		footerNextPageTextView.setVisibility(View.INVISIBLE);
		footerNextPageTextView.setOnClickListener(this);

		// Only the paged list gets a footer. It is added before any setAdapter call, as older
		// ListView versions require, and it is not selectable, so item click positions map
		// straight into authors.
		if(listType == 1){
			authorListView.addFooterView(footerView, null, false);
			authorListView.setFooterDividersEnabled(false);
		}
		footerView.setVisibility(View.INVISIBLE);
		
		// message 24: show ads
		if(((SiliconApplication)getActivity().getApplication()).isLoaded()){
			handler.sendEmptyMessage(24);
		}else{
			handler.sendEmptyMessageDelayed(24, 2000);
		}
		
		return view;
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		// Dismissing here keeps the dialog from outliving its window.
		if(localSyncDialog != null){
			localSyncDialog.dismiss();
		}
		
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Leaving the subscribed list while logged in pulls the latest changes quietly, without
		// telling the listener.
		if(listType == 2 && autoLogin){
			syncAuthors(false, 51);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String authorId = adapter.getAuthorId(position);
		Topic author = authorDataManager.getAuthor(authorId);
		
    	Intent authorIntent = new Intent(activity, AuthorActivity.class);
    	authorIntent.putExtra("Author", author.getName());
    	authorIntent.putExtra("AuthorID", authorId);
    	authorIntent.putExtra("CategoryID", catId);
    	startActivity(authorIntent);
    	activity.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}

	@Override
	public void onPause() {
		adView.pause();
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
		
		// Region settings may have changed while paused, so the filter is rebuilt; registering the
		// handler again routes the manager's replies back here.
		regionFilter = buildRegionFilter();
    	authorDataManager.setRegion(regionFilter);
		
		authorDataManager.setHandler(handler);
		adapter.notifyDataSetInvalidated();
		authorListView.setSelectionFromTop(listVisiblePos, listChildTop);
		authorListView.invalidate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A first visible row of 5 with 8 rows visible gives a last index of 12; the footer counts
		// as a row.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		
		// Reading child 0 needs at least one child; its top offset lets a partly scrolled row be
		// restored.
		if(authorListView.getChildCount() > 0){
			listVisiblePos = authorListView.getFirstVisiblePosition();
			//only visible children position will be restore
			listChildTop = authorListView.getChildAt(0).getTop();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// With 40 ids and a distance of 10, a scroll state change past index 30 loads the next
		// page. It is skipped if the footer is already shown, the last page has arrived, or the
		// list shows subscriptions.
		if(lastVisibleIndex > (authors.size() - startLoadIndex)){
			if(!footerView.isShown() && loadLastPage == false && listType != 2){
				footerView.setVisibility(View.VISIBLE);
				loadMore();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(listType == 2){
			tracker.trackScreen("/authors" + "/subscription");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The sync progress dialog is closed whenever the fragment stops.
		if(syncDialog != null){
			syncDialog.dismiss();
		}
	}
	
	@Override
	public void setArguments(Bundle args) {
		// Missing keys fall back to defaults, and a missing list becomes an empty one so later
		// size and add calls work.
		listType = args.getInt("AuthorListType");
		catId = args.getString("CatId");
		listVisiblePos = args.getInt("ListVisiblePos", 0);
		listChildTop = args.getInt("ListChildTop", 0);
		startLoadIndex = args.getInt("StartLoadIndex", 20);
		loadLastPage = args.getBoolean("LoadLastPage", false);
		authors = args.getStringArrayList("StringList");
		lastPage = args.getInt("LastPage", 1);
		
		if(authors == null){
			authors = new ArrayList();
		}
	}
}
