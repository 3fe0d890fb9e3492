/*
 * Process-wide coordinator for showing single articles and loading article list pages.
 * loadArticleInto puts the article frame into its loading state, tags the frame with a weakly held
 * ArticleFetchTask and starts the task. showArticle then renders the fetched Article as HTML in
 * the frame's WebView, or shows a warning and a retry link. loadPage builds a list URL and runs an
 * ArticleListLoadTask. pendingTasks and loadingTasks record the two kinds of task so they can be
 * cancelled. setLanguage, setMode, setRegion, setHandler and setTimeOffset must be called first,
 * because URLs, timestamps and the render message read those fields.
 */
package com.solvelin.datafunc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.hksilicon.R;
import com.solvelin.feed.Article;
import com.solvelin.feed.ArticleParser;
import com.solvelin.util.AnalyticsTracker;
import com.solvelin.util.HttpUtil;
import com.solvelin.util.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class ArticleManager {
	private static ArticleManager instance;
	Context context;
	
	// Keyed by list URL and filled by loadPage. This class never removes entries, so a later load
	// of the same URL replaces the earlier task here.
	Map pendingTasks = new LinkedHashMap();
	// Keyed by article id and filled by loadArticleInto. A reload of the same id replaces the
	// older task, which then can no longer be cancelled through this map.
	Map loadingTasks = new LinkedHashMap();
	String language;
	int mode;
	Handler handler;
	private String region;
	// Parses publication dates that carry a zone offset. plainFormat writes bookmark timestamps
	// without an offset.
	private SimpleDateFormat zonedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");	
	private SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	ArticleStore store;
	
	private String cacheDirPath;
	// Milliseconds subtracted from the device clock in formatCurrentTime.
	private long timeOffset;
	private Resources resources;
	 TitleListManager dataManager;
	 BookmarkStore bookmarkStore;
	// 获取应用的数据统计
	AnalyticsTracker tracker ;
	
	public ArticleManager(Context ctx) {
		context = ctx;
		store = new ArticleStore(ctx);
		resources = ctx.getResources();
		cacheDirPath = ctx.getFilesDir().getPath() + "/xml";
		dataManager = TitleListManager.getInstance(ctx);
		bookmarkStore = new BookmarkStore(context);
		tracker = new AnalyticsTracker(ctx, R.xml.tracker);
	}
	// Lazily creates the single instance from the first context passed. Later calls ignore ctx and
	// return that same object.
	public static ArticleManager getInstance(Context ctx){
		if (instance == null) {
			return instance = new ArticleManager(ctx);
		}
		return instance;
	}
	
	// Reads back the WeakTaskHolder that loadArticleInto set as the frame's tag. Returns null for
	// a null frame, for any other tag, or once the task has been collected.
	public static ArticleFetchTask getFetchTask(FrameLayout space) {
		if (space != null) {
			Object task = space.getTag();
			if (task != null && task instanceof WeakTaskHolder) {
				return ((WeakTaskHolder) task).get();
			}
		}
		return null;
	}
	
	// Returns null if the file is null, if parsing fails, or if the parsed article has no
	// description.
	Article parseArticle(File dataFile){
		Article article = null;
		if(dataFile != null){
			FileInputStream dataStream = null;
			
			try{
				dataStream = new FileInputStream(dataFile);
				ArticleParser parser = new ArticleParser(dataStream);
				article = parser.readText();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(XmlPullParserException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if (dataStream != null){
					try{
						dataStream.close();
					}catch(IOException e){
						e.printStackTrace();
					}
					// The file is deleted only when the stream was opened, so a file that could
					// not be opened stays on disk.
					dataFile.delete();
				}
				
			}
		}
		
		if(article != null){
			if(article.getDescription() != null){
				article.getDescription().replace("<![CDATA[", "");
				article.getDescription().replace("]]>", "");
			}else{
				article = null;
			}
				
		}
		return article;
	}
	// Downloads url into cacheDirPath as id + ".xml". The returned File is what parseArticle
	// reads.
	final File getCacheFile(String id, String url) {
		return HttpUtil.downloadFile(cacheDirPath, id + ".xml", url);
	}
	private static String escapeHtml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	// Device time shifted back by timeOffset and written as GMT+8 wall time; for example, an
	// offset of 60000 yields one minute earlier.
	private String formatCurrentTime() {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(time.getTimeInMillis() - timeOffset);
		plainFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return plainFormat.format(time.getTime());
	}
	private String formatRelativeTime(String timeString) {
		// Keeps everything up to the first whitespace, so the fallback label is the date part
		// without the time.
		String timeDesc = timeString.replaceAll("(.[^\\s]*).*", "$1");
		Calendar referenceTime = Calendar.getInstance();
		Calendar timePoint = Calendar.getInstance();
		Date time = null;
		try {
			time = zonedFormat.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		timePoint.setTimeZone(TimeZone.getDefault());
		timePoint.setTime(time);
		if (referenceTime.get(Calendar.YEAR) == timePoint.get(Calendar.YEAR)) {
			int today = referenceTime.get(Calendar.DAY_OF_YEAR);
			int day = timePoint.get(Calendar.DAY_OF_YEAR);
			if (today == day) {
				int hour = referenceTime.get(Calendar.HOUR_OF_DAY);
				int h = timePoint.get(Calendar.HOUR_OF_DAY);
				// Same hour gives the minute difference; for example, a stamp at :40 shown at :55
				// gives 15. Otherwise only the hour fields are subtracted, so 07:50 shown at 09:10
				// gives 2 hours.
				if (h == hour) {
					int min = referenceTime.get(Calendar.MINUTE);
					int m = timePoint.get(Calendar.MINUTE);
					timeDesc = String.format(resources.getString(R.string.text_min_ago),
							min - m);
				} else {
					timeDesc = String.format(resources.getString(R.string.text_hour_ago),
							hour - h);
				}
			} else if (today == day + 1) {
				timeDesc = resources.getString(R.string.text_yestoday);
			}
		}
		return timeDesc;
	}
	// Collects one image URL for each anchor-then-img match: the href if it is an http .jpg or
	// .png link, otherwise the img src if that one is. When an attribute is absent, replaceAll
	// leaves the whole matched tag, which then fails the URL test and is skipped.
	final ArrayList extractImageUrls(String content) {
		ArrayList urls = new ArrayList();
		Pattern urlPattern = Pattern.compile("<a[^>]+>[^(<a)]*<img[^>]+>");
		Matcher matcher = urlPattern.matcher(content);
		while (matcher.find()) {
			String linkUrl = matcher.group().replaceAll(".*href=\"([^\\s]+)\".*", "$1");
			String imgUrl = matcher.group().replaceAll(".*src=\"([^\\s]+)\".*", "$1");
			if (!TextUtils.isEmpty(linkUrl)) {
				if (linkUrl.matches("http://[^\\s]+\\.(jpg|png)")) {
					urls.add(linkUrl);
				} else if (imgUrl.matches("http://[^\\s]+\\.(jpg|png)")) {
					urls.add(imgUrl);
				}
			}
		}
		return urls;
	}
	// Reports the bookmark state as 1 or 0 instead of a boolean.
	public int isStored(String accountName, String articleId) {
		return bookmarkStore.hasArticle(accountName, articleId) ? 1 : 0;
	}
	
	// Starts LoadCacheTask on AsyncTask's default executor, unlike the other loaders in this
	// class.
	public void loadArticleCache() {
		LoadCacheTask task = new LoadCacheTask(this);
		task.execute();
	}
	
	public void setMode(int value) {
		mode = value;
	}
	
	public void showArticle(int errorCode, Article article, FrameLayout articleSpace) {
		RelativeLayout webLayout = (RelativeLayout) 
				articleSpace.findViewById(R.id.ArticleWebRelLayout);
		ProgressBar articleProgress = (ProgressBar) 
				articleSpace.findViewById(R.id.ArticleLoadProgressBar);
		TextView articleWarnText = (TextView) 
				articleSpace.findViewById(R.id.ArticleWarnTextView);
		TextView articleRetryText = (TextView) 
				articleSpace.findViewById(R.id.ArticleRetryTextView);
		// Error code 1 selects the no-network text and 2 the connect-error text. Any other code
		// leaves the warning text as it was.
		if (article == null) {
			if (errorCode == 1) {
				articleWarnText.setText(R.string.toast_no_network);
			} else if (errorCode == 2) {
				articleWarnText.setText(R.string.toast_connect_error);
			}
			webLayout.setVisibility(View.INVISIBLE);
			articleProgress.setVisibility(View.INVISIBLE);
			articleWarnText.setVisibility(View.VISIBLE);
			articleRetryText.setVisibility(View.VISIBLE);
			return;
		}
		WebView articleWebView = (WebView)
				articleSpace.findViewById(R.id.ArticleWebView); 
		articleWebView.setTag(article.getId());
		ImageButton articleTopButton = (ImageButton)
				articleSpace.findViewById(R.id.ArticleTopBtn);
		// The top button starts hidden. The click and touch listeners share this same WebView and
		// button.
		articleTopButton.setVisibility(View.INVISIBLE);
		
		ScrollTopClickListener topBtnLisener = new ScrollTopClickListener(
				this, articleWebView, articleTopButton);
		articleTopButton.setOnClickListener(topBtnLisener);
		
		articleWebView.setWebViewClient(new ArticleWebViewClient(this, article, articleWebView, articleSpace));
		ScrollButtonTouchListener touchListener = new ScrollButtonTouchListener(
				this, articleWebView, articleTopButton);
		articleWebView.setOnTouchListener(touchListener);
		
		String pubDate = formatRelativeTime(article.getPubDate());
		// Name and category are HTML-escaped before insertion. The description goes in unescaped,
		// so its markup renders.
		String title = "<h1>" + escapeHtml(article.getName()) + "</h1>";
		String pubInfo = "<span class=\"info-date highlight\">" + pubDate + "</span>";
		String catName = article.getCatName();
		// Requires a non-null category. An empty one still yields an empty span so the info line
		// keeps its structure; otherwise commas become ", ".
		if (catName.length() == 0) {
			catName = "<span class=\"info-cat\"></span>";
		} else {
			catName = "<span class=\"info-cat\">&nbsp; | &nbsp;"
					+ escapeHtml(catName.replace(",", ", ")) + "</span>";
		}
		String text = "<div class=\"content\">" + article.getDescription() + "</div>";
		String shareText = context.getString(R.string.text_btn_share_with_facebook);
		String fbButton = "<div class=\"share_button\"><a target=\"_blank\" data-no-turbolink=\"true\" " +
						"href=\"" + shareText + "\"><b>f</b> " + 
						shareText + "</a></div>";  
		String srcUrl = escapeHtml(article.getSourceUrl());
		String srcShareText = resources.getString(R.string.text_view_original_site);
		String srcButton = "<div class=\"src_button\"><a target=\"_blank\" data-no-turbolink=\"true\" " +
						"href=\"" + srcUrl + "\">" +
						srcShareText + "</a></div>";
		String style = "<style type=\"text/css\">"
				+"body{color: #333; line-height:150%; padding:8px; padding-bottom:15px;} "
				+"a.intlink{background: #d8d8d8; padding:0px 5px; text-decoration:none;} "
				+"h1 {font-size:135%; line-height:125%; margin-bottom:10px; " +
						"/*color:#2672a3; color:#9e2015; */ color:#333; " +
						"font-weight:bold;}" +
				" a {color: #2d88c3; text-decoration:none;}" +
				" .info{font-size:80%; color:#666; line-height:130%; border-bottom:1px solid #efefef; padding-bottom:10px; margin-bottom:10px;}" +
				" .highlight {color: #2d88c3;}"+
				" img {margin:5px 0 10px 0; max-width:100%; height:auto;}"+
				"h2 {font-size:125%;}"+
				" .content {margin:10px 0; clear:both;}"+
				" .src_button {text-align:center; margin:30px 0 30px 0;} .src_button a {width:auto; margin:0 auto; background: #2d88c3; padding:10px; color:#fff; text-decoration:none;}"+
				" blockquote{color:#000;border:1px dashed #abc;background-color:#ffc;padding:10px;margin-left:15px;margin-right:0;}"+
				".share_button {text-align:center; margin:30px 0 30px 0; font-size:130%; width:85%; line-height:170%; border-radius: 10px; margin-left:auto; margin-right:auto;} .share_button a {display:block; border-radius: 10px; width:100%; margin:0 auto; background: #3A5795; padding:12px; color:#fff; text-decoration:none;}" +
				" .en {line-height:145%;}" +
				"</style>";
		
		String htmlString = "<html><head>" + style + "</head><body>"
				+ "<p align=\"justify\">" + title
				+ "<div class=\"info\">" + pubInfo + catName + "</div>"
				+ text + fbButton + srcButton + "</p> </body></html>";
		// The page is loaded as UTF-8 with a null base URL and scrolled to the top before the
		// layout is made visible.
		articleWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
		articleWebView.scrollTo(0, 0);
		webLayout.setVisibility(View.VISIBLE);
		// handler must already be set by setHandler, or this line throws NullPointerException
		// after rendering.
		handler.sendEmptyMessage(14);
		
	}
	/**
	 * 加载文章列表
	 */
	public void loadPage(int p, String id) {
		String url = null;
		int page = p + 1;
		if (mode == 1) {
			url = ServerConfig.getUrl() + "/content/articles"
					+ "/" + id + "?page=" + page + "&lang=" + language
					+ (region == null ? "" : "&region=" + region);
		} else if (mode == 2) {
			url = ServerConfig.getUrl() + "/content/search" + "/?keyword="
					+ id + "&lang=" + language + "&type=article" + "&page=" + page;
		}else if(mode == 3){
			url = ServerConfig.getUrl() + "/content/articles"
					+ "/" + id + "?page=" + page + "&lang=" + language
					+ "&user=" + dataManager.getUserId();
		}else if(mode == 5){
			url = "http://newsfeed.example/user/newsfeed?" + "page=" + page+ "&lang=" + language;
		}
		
		ArticleListLoadTask task = new ArticleListLoadTask(this, mode, page);
		pendingTasks.put(url, task);
		task.execute(id, url);
	}
	
	public void setTimeOffset(long value) {
		timeOffset = value;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setLanguage(String language) {
		this.language = language;
		store.setLanguage(language);
	}
	// Shows only the progress bar and wires retry to reload the same id. It records the task both
	// in loadingTasks and as the frame's tag, so getFetchTask finds the current task for this
	// frame.
	public void loadArticleInto(String id, FrameLayout space) {
		RelativeLayout webLayout = (RelativeLayout) 
				space.findViewById(R.id.ArticleWebRelLayout);
		ProgressBar loadProgress = (ProgressBar) 
				space.findViewById(R.id.ArticleLoadProgressBar);
		TextView warnText = (TextView) 
				space.findViewById(R.id.ArticleWarnTextView);
		TextView retryText = (TextView) 
				space.findViewById(R.id.ArticleRetryTextView);
		retryText.setVisibility(View.INVISIBLE);
		retryText.setOnClickListener(new ReloadClickListener(this, id, space));
		webLayout.setVisibility(View.INVISIBLE);
		warnText.setVisibility(View.INVISIBLE);
		loadProgress.setVisibility(View.VISIBLE);
		
		ArticleFetchTask task = new ArticleFetchTask(this, space);
		loadingTasks.put(id, task);
		space.setTag(new WeakTaskHolder(task));
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is chosen
		// explicitly to let several article fetches run concurrently.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(id);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id); 
		} 
	}
	// Stamps the bookmark with the offset-corrected GMT+8 time from formatCurrentTime.
	public void saveArticle(String accountId, Article article, int flag) {
		String timeString = formatCurrentTime();
		bookmarkStore.updateArticle(accountId, article, flag, timeString);
	}
	
	// Cancels every recorded list task with interruption allowed. Entries stay in the map
	// afterwards.
	public void cancelArticleTasks() {
		Iterator iter = pendingTasks.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry pair = (Map.Entry) iter.next();
			ArticleListLoadTask task = (ArticleListLoadTask)pair.getValue();
			task.cancel(true);
		}
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	public Article getStoredArticle(String id) {
		return store.getArticle(id);
	}
	// Same as cancelArticleTasks, but for the article fetches recorded by loadArticleInto.
	public void cancelLoadingTasks() {
		Iterator iter = loadingTasks.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry pair = (Map.Entry) iter.next();
			ArticleFetchTask task = (ArticleFetchTask)pair.getValue();
			task.cancel(true);
		}
	}
	
	public int countStored(String accountName) {
		return bookmarkStore.countActive(accountName);
	}
	// Uses the same executor choice as loadArticleInto, so account loading does not wait behind
	// other tasks.
	public void loadBookmarks(String accountId){
		LoadAccountTask loadAccountTask = new LoadAccountTask(this);
		if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			loadAccountTask.execute(accountId);
		}else{
			loadAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountId);
		}
	}
}
