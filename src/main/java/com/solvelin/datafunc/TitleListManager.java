/*
 * Single shared coordinator for the article lists. It builds request urls from its list state
 * (listType, keyword, language, region, userId), starts AsyncTasks that fetch, reload or sync
 * data, and those tasks report back through handler as Message codes. It owns a TitleStore for
 * fetched pages and a BookmarkStore for bookmarks, which tasks in this package reach through
 * package-private fields. It also fills list rows with title text and loads thumbnails through a
 * disk-cached ImageLoader. The setters must run before fetchPage or bindTitleView read this state,
 * and setListType must run before setKeyword.
 */
package com.solvelin.datafunc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.feed.ArticleSummary;
import com.solvelin.feed.ArticleSummaryParser;
import com.solvelin.hksilicon.R;
import com.solvelin.image.CacheConfig;
import com.solvelin.image.DiskCache;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.NetworkUtils;
import com.solvelin.util.HttpUtil;
import com.solvelin.util.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("NewApi")
public class TitleListManager {
	private Resources resources;
	private String xmlDir, userName;
	/**
	 * A null language or userId is joined into urls as the text "null". A null region leaves the
	 * region parameter out for type 1.
	 */
	String userId, language, region;
	
	/**
	 * Input must end in a zone offset such as "+0800", or parsing fails.
	 */
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"); 
	SimpleDateFormat displayDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	TitleStore pageStore;
	BookmarkStore bookmarkStore;
	Map pageCache;
	/**
	 * Maps request url to CacheListTask; newsfeedTasks maps url to NetListTask. cancelAllTasks
	 * cancels and clears both.
	 */
	Map pageTasks;
	Map newsfeedTasks;
	
	/**
	 * Set once by getInstance and never reset, so every caller shares one manager.
	 */
	static TitleListManager instance;
	/**
	 * Set through setHandler before starting tasks, because LoadBookmarksTask and
	 * LoadAuthorPageTask send to it without a null check.
	 */
	Handler handler;
	/**
	 * Unbounded cached pool used for ImageLoadTask from API 11 on, so thumbnails load in parallel
	 * instead of on AsyncTask's serial executor.
	 */
	ExecutorService executor;
	private String category;
	/**
	 * Types 1 and 3 are also handled in fetchPage.
	 */
	int listType; // 2=search 5=newsfeed
	String keyword;
	/**
	 * Remains 0 until setTimeOffset is called, so until then getServerTime gives device time in
	 * GMT+8.
	 */
	private long timeOffset = 0;
	ImageLoader imageLoader;
	private int currentPage; //setting use setPage()
	
	public TitleListManager(Context context){
		 executor = Executors.newCachedThreadPool();
		 pageCache = Collections.synchronizedMap(new LinkedHashMap());
		 pageTasks = new HashMap();
		 newsfeedTasks = new HashMap();
		 pageStore = new TitleStore(context);
		 bookmarkStore = new BookmarkStore(context);
		 resources = context.getResources();
		 // Download directory for page xml, under the app's private files directory.
		 xmlDir = context.getFilesDir().getPath()+"/xml";
		 region = null;
		 
		 imageLoader = new ImageLoader(context);
		 CacheConfig config = new CacheConfig("list");
		 // A third of the memory class, in bytes. Class 48 gives 1024*1024*48/3 = 16,777,216.
		 config.cacheSize = 1024*1024*NetworkUtils.getMemoryClass(context)/3;
		 DiskCache cache = new DiskCache(context, config);
		 imageLoader.setDiskCache(cache);
		 imageLoader.setThreadCount(3);
		 imageLoader.setMemoryCacheEnabled(false);
		 imageLoader.setPlaceholderResId(-1);
	}
	
	/**Obtain the title list manager*/
	public static TitleListManager getInstance(Context context){
		// The first caller's context is kept. Later contexts are ignored.
		if(instance == null)
			instance = new TitleListManager(context);
		return instance;
	}
	
	/**
	 * Returns null for a null view, a null tag, a tag of another type, or a task that has been
	 * collected.
	 */
	public static ImageLoadTask getTaskFromLayout(FrameLayout view){
		if(view != null){
			Object obj = view.getTag();
			if(obj == null){
				return null;
			}else if(obj instanceof WeakTaskRef){
				WeakTaskRef w = (WeakTaskRef)obj;
				return (ImageLoadTask)w.get();
			}else
				return null;
		}else
			return null;
	}
	
	final File getXmlFile(String url, String outFile){
		//store under the name with xml suffix
		return HttpUtil.downloadFile(xmlDir, url+".xml", outFile);
	}
	
	final String getServerTime(){
		Calendar cal = Calendar.getInstance();
		long curTime = cal.getTimeInMillis();
		// Subtracting device-minus-server moves device time to server time. A device 5 minutes
		// fast has an offset of 300000, so the result is 5 minutes earlier.
		curTime -= timeOffset; //time offset = device time - server time
		cal.setTimeInMillis(curTime);
		
		// The formatter is a shared SimpleDateFormat whose zone is set here, so calls must not
		// overlap across threads. Output is always GMT+8, whatever the device zone.
		displayDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return displayDateFormat.format(cal.getTime());
	}
	
	/**
	 * Turns a time that carries a zone offset into text relative to now. Examples: with now at
	 * 14:50, a post at 14:20 the same day gives 30 in text_min_ago; a post at 09:10 gives 5 in
	 * text_hour_ago; a post on the previous day of the year gives text_yestoday.
	 */
	private String formatRelativeTime(String isoTime){
		// Fallback text is everything before the first whitespace, so only the date part of the
		// input remains. It is also the text of a date that does not parse.
		String pubTime = isoTime.replaceAll("(.[^\\s]*).*", "$1");
		Calendar cal = Calendar.getInstance(); //now
		Calendar pubCal = Calendar.getInstance();
		
		Date pubDate = null;
		try {
			pubDate = isoDateFormat.parse(isoTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return pubTime;
		}
		// Fields are read in the device zone, so "same day" and "yesterday" follow the device's
		// local day, not GMT+8.
		pubCal.setTimeZone(TimeZone.getDefault());
		pubCal.setTime(pubDate);
		
		// Relative text is used only within the same calendar year. A post from late in the
		// previous year falls back to the date.
		if(cal.get(Calendar.YEAR) == pubCal.get(Calendar.YEAR)){
			int nowDay = cal.get(Calendar.DAY_OF_YEAR);
			int pubDay = pubCal.get(Calendar.DAY_OF_YEAR);
			
			if(nowDay == pubDay){
				//In the same day
				int nowHour = cal.get(Calendar.HOUR_OF_DAY);
				int pubHour = pubCal.get(Calendar.HOUR_OF_DAY);
				
				if(pubHour == nowHour){
					int nowMin = cal.get(Calendar.MINUTE);
					int pubMin = pubCal.get(Calendar.MINUTE);
					pubTime = String.format(resources.getString(R.string.text_min_ago), nowMin-pubMin);
				}else{					
					// Compares clock hours, not elapsed time: 13:55 to 14:05 reads as 1 hour.
					pubTime = String.format(resources.getString(R.string.text_hour_ago), nowHour-pubHour);
				}
			}else{
				// A post from two or more days ago keeps the date text.
				pubDay++;
				if(nowDay == pubDay)
					pubTime = resources.getString(R.string.text_yestoday);
			}
		}
		return pubTime;
	}
	
	public TitleStore getPageStore(){
		return pageStore;
	}
	
	/**Load article objects from xml file*/
	public ArrayList loadArticles(File xmlFile){
		InputStream is = null;
		ArrayList<ArticleSummary> result = new ArrayList<ArticleSummary>();
		
		if(xmlFile != null){
			try {
				is = new FileInputStream(xmlFile);
				ArticleSummaryParser parser = new ArticleSummaryParser(is);
				result = parser.readText();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The file is removed after any read attempt, whether it parsed or not. A file
					// that could not be opened is left in place.
					xmlFile.delete();
				}
			}
		}
		return result;
	}
	
	public void setPage(int page){
		currentPage = page;
	}
	
	/**
	 * Any listType other than 1, 2, 3 or 5 leaves url empty and still starts a CacheListTask.
	 */
	public void fetchPage(int loadType, int page){
		String url ="";
		if(listType==1){
			// Type 1 puts keyword in the url path and appends region only when one is set.
			url = ServerConfig.getUrl()+"/content/articles"+"/"+keyword+"?page="+page+"&lang="+language+(region == null? "" : "&region="+region);
		}else if(listType==2){
			// Search sends keyword as the keyword parameter exactly as given, together with
			// type=article.
			url = ServerConfig.getUrl()+"/content/search"+"/"+"?keyword="+keyword+"&lang="+language+"&type=article"+"&page="+page;
		}else if(listType==3){
			// Type 3 uses the path segment "0" plus the user id, so setUserId must have run first.
			url = ServerConfig.getUrl()+"/content/articles"+"/"+"0"+"?page="+page+"&lang="+language+"&user="+userId;			
		}else if(listType==5){			
			url = "http://app.newsfeed.example/user/newsfeed?page="+page+"&lang="+language;			
		}
		
		// Tasks are tracked by url so cancelAllTasks can reach them. Fetching the same url again
		// replaces the stored task.
		if(listType == 5){
			NetListTask task = new NetListTask(this, loadType, page);
			newsfeedTasks.put(url, task);
			// From API 11 on, execute() runs tasks one at a time, so the thread pool is used to
			// load pages in parallel.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				task.execute(new String[]{url});
			else
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
		}else{
			CacheListTask task = new CacheListTask(this, loadType, page);
			pageTasks.put(url, task);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				task.execute(new String[]{url});
			else
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
		}
	}
	
	/**
	 * mode is sent as text. The task uses plain execute, so from API 11 on it waits behind other
	 * AsyncTasks on the serial executor.
	 */
	public void queryCachedTitles(int mode, String query){
		ListQueryTask queryTask = new ListQueryTask(this);
		queryTask.execute(new String[]{mode+"", query});
	}
	
	/**
	 * Shows the progress bar until a summary is bound. listBy 4 reads the bookmark cache and
	 * expects articleId to be there. Other types use the page cache when it holds the id;
	 * otherwise they start an ImageLoadTask for that page, which fills the row later.
	 */
	public void loadTitleImage(int listBy, String keyword, int page, String articleId, FrameLayout view, ImageView image){	
		//prepare layout
		RelativeLayout titleLayout = (RelativeLayout)view.findViewById(R.id.TitleTextRelLayout);
		titleLayout.setVisibility(View.INVISIBLE);
		ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.TitleTextProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		if(listBy==4){
			ArticleSummary summary = bookmarkStore.getArticle(articleId);
			// The tag is cleared so getTaskFromLayout finds no stale task on a reused view.
			view.setTag(null);
			bindTitleView(view, summary);
			String imageUrl = summary.getThumbUrl();
			imageLoader.loadImage(imageUrl, image);
		}else{
			if(pageStore.isCached(articleId)){
				ArticleSummary summary = pageStore.getTitle(articleId);
				view.setTag(null);
				bindTitleView(view, summary);
				String imageUrl = summary.getThumbUrl();
				imageLoader.loadImage(imageUrl, image);
			}else{
				image.setImageResource(R.drawable.bg_titledefault);
				// The default drawable stays until the task finishes. The tag lets
				// getTaskFromLayout find the task that belongs to this view.
				ImageLoadTask task = new ImageLoadTask(this, listBy, keyword, articleId, view, image);						
				// A weak reference, so the view does not keep a finished task alive.
				view.setTag(new WeakTaskRef(task));
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					task.execute(new Integer[]{page});
				}else
					task.executeOnExecutor(executor, new Integer[]{page});
			}
		}
	}
	
	public void setTimeOffset(long offset){
		timeOffset = offset;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void bindTitleView(FrameLayout layout, ArticleSummary articleSummary){		
		RelativeLayout titleLayout = (RelativeLayout)layout.findViewById(R.id.TitleTextRelLayout);
		ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.TitleTextProgressBar);
		progressBar.setVisibility(View.INVISIBLE);
		TextView tTextview = (TextView)layout.findViewById(R.id.TitleTextview);
		TextView aTextview = (TextView)layout.findViewById(R.id.TitleAuthorTextview);
		TextView timeTextview= (TextView)layout.findViewById(R.id.TitleTimeTextview);
		TextView catTextview = (TextView)layout.findViewById(R.id.TitleCatTextview);
		
		// For type 1 both category and keyword must be set.
		if(listType == 1 && !category.contains(resources.getString(R.string.text_all)) && !keyword.equals("0")){
			catTextview.setVisibility(View.INVISIBLE);
		}else
			catTextview.setVisibility(View.VISIBLE);
		
		// pubDate needs a zone offset to give relative text; without one, only its date part is
		// shown.
		String time = formatRelativeTime(articleSummary.getPubDate());
		String author = String.format(resources.getString(R.string.title_author), articleSummary.getAuthorName());
		// Commas get a trailing space: "A,B" becomes "A, B".
		String cat = String.format(resources.getString(R.string.title_cat), articleSummary.getCatName().replace(",", ", "));
		
		tTextview.setText(articleSummary.getName());
		aTextview.setText(author);
		timeTextview.setText(time);
		// Runs after the check above, so an empty category still hides the view.
		if(articleSummary.getCatName().length() == 0)
			catTextview.setVisibility(View.INVISIBLE);
		else
			catTextview.setText(cat);
		
		titleLayout.setVisibility(View.VISIBLE);
	}
	
	public void setKeyword(String keyword){
		this.keyword = keyword;
		
		// Call setListType before this; otherwise the page store does not get the keyword.
		if(listType == 1)
			pageStore.setCategory(keyword);
	}
	
	/**
	 * SyncDeltaTask receives the endpoint, the account and the sync time as its three params, in
	 * that order.
	 */
	public void syncBookmark(String account, String syncTime){
		String url = "http://app.newsfeed.example/user/syn_bookmark_commit";
		String[] params = new String[]{url, account, syncTime};
		new SyncDeltaTask(this).execute(params);
	}
	
	/**
	 * isRefresh is passed to TitleStore.reload, and message 2 follows once the reload finishes.
	 */
	public void refreshArticles(boolean isRefresh){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			new ReloadTitlesTask(this).execute(new Boolean[]{isRefresh});
		}else
			new ReloadTitlesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{isRefresh});
	}
	
	/**
	 * BookmarkStore.cacheSize also counts deleted entries, so this can be larger than
	 * getBookmarks().size().
	 */
	public int getBookmarkCount(){
		return bookmarkStore.cacheSize();
	}
	
	public void setListType(int type){
		listType = type;
	}
	
	public void setLanguage(String language){
		this.language = language;
		pageStore.setLanguage(language);
	}
	
	public void setRegion(String region){
		this.region = region;
	}
	
	public boolean hasCachedItems(){
		if(pageStore.cacheSize() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Keeps the bookmark cache's order, which is newest pub_time first after loadAccount. Every
	 * item gets page 0.
	 */
	public ArrayList getBookmarks(){
		ArrayList articles = new ArrayList();
		ArrayList<String> bookmarkIds = bookmarkStore.getActiveIds();
		
		for(int i = 0; i < bookmarkIds.size(); i++){
			String id = bookmarkIds.get(i);
			ArticleItem item = new ArticleItem(id, 0);
			articles.add(item);
		}
		
		return articles;
	}
	
	/**
	 * Expects a JSON array of objects with all nine keys. A missing key ends parsing, and the
	 * topics read so far are returned.
	 */
	public ArrayList parseArticles(String data){
		ArrayList topics = new ArrayList();
		// No reply (a failed fetch) gives no articles.
		if(data == null)
			return topics;
		try {
			// A reply that is not a JSON array throws here straight away and yields an empty list.
			JSONArray array = new JSONArray(data);
			
			for(int i = 0 ; i < array.length(); i++){
				JSONObject obj = (JSONObject)array.get(i);
				String id = obj.getString("ArticleID");
				String title = obj.getString("name");
				String url = obj.getString("url");
				String pubTime = obj.getString("pub_date");
				String imgUrl = obj.getString("thumb_url");
				String authorName = obj.getString("author_name");
				String authorId = obj.getString("author_id");
				String catName = obj.getString("cat_name");
				String catId = obj.getString("cat_id");
				
				// Parsed articles get an empty lastModified and views 0.
				ArticleSummary summary = new ArticleSummary(id, title, url, imgUrl, catName, catId, authorName, authorId, pubTime, "", 0);
				topics.add(summary);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return topics;
	}
	
	/**
	 * Cancels every tracked page and newsfeed task and then forgets them. Tasks started after this
	 * are tracked again from scratch.
	 */
	public void cancelAllTasks(){
		Iterator it = pageTasks.entrySet().iterator();
		while(it.hasNext()){
			Entry entry = (Entry)it.next();
			CacheListTask task = (CacheListTask)entry.getValue();
			// true interrupts tasks that are already running. The maps are cleared afterwards.
			task.cancel(true);
		}
		pageTasks.clear();
		
		it = newsfeedTasks.entrySet().iterator();
		while(it.hasNext()){
			Entry entry = (Entry)it.next();
			NetListTask task = (NetListTask)entry.getValue();
			task.cancel(true);
		}
		newsfeedTasks.clear();
	}
	
	public void setCategory(String category){
		this.category = category;
	}
	
	public int getCurrentPage(){
		return currentPage;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}
	
	public int getListType(){
		return listType;
	}
	
	public void setUserName(String userName){
		this.userName = userName;
	}
	
	public String getUserId(){
		return userId;
	}
	
	/**
	 * LoadBookmarksTask reloads the cache for accountId and reports message 8 with the unassigned
	 * count in arg2.
	 */
	public void fetchBookmarks(String accountId){
		new LoadBookmarksTask(this).execute(new String[]{accountId});
	}
	
	public void moveSavedArticles(){
		new SaveListTask(this).execute(new Void[0]);
	}
	
	public void fetchBookmarksSince(String date){
		String dateTime = "";
		try {
			// URLEncoder turns spaces into "+". This code turns them into "%20" and restores
			// colons, so "a b:c" becomes "a%20b:c".
			dateTime = URLEncoder.encode(date, "utf-8").replace("+", "%20").replace("%3A", ":");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// %1s inserts language unchanged, since a minimum width of 1 does not pad text such as
		// "en"; the result reads lang=en.
		String url = "http://app.newsfeed.example"+String.format("/user/syn_bookmark_get?lang=%1s&since=", language)+dateTime;
		new ParseArticlesTask(this).execute(new String[]{url});
	}
	
	/**
	 * Moves the local bookmarks to userId and reloads them; AssignBookmarksTask then sends message
	 * 20 if a handler is set.
	 */
	public void syncSavedArticles(String userId){		
		new AssignBookmarksTask(this).execute(new String[]{userId});
	}
}
