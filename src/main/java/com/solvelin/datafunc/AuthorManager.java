/*
 * Keeps authors and their subscription state in three places that must agree: an in-memory map of
 * Topic objects keyed by author_id, an author table, and an account_author link table, both
 * reached through the ContentResolver. loadAuthors fills the map from the table. The UI then reads
 * the map through bindAuthorView, and clicks go through SubscribeClickListener to setSubscription,
 * which updates the map, the author row and the link rows together. pushDelta sends rows changed
 * after a sync time to the server, and applySyncResponse applies newer server changes back. Set
 * the language before loading or saving, because rows are stored and filtered by it.
 */
package com.solvelin.datafunc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.feed.Topic;
import com.solvelin.feed.TopicParser;
import com.solvelin.hksilicon.R;
import com.solvelin.image.CacheConfig;
import com.solvelin.image.DiskCache;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.NetworkUtils;
import com.solvelin.util.AnalyticsTracker;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AuthorManager {
	/**
	 * Author table with one row per author_id. subscribe 1 means subscribed, and last_modifytime
	 * holds a "yyyy-MM-dd HH:mm:ss" string compared in GMT+8.
	 */
	public static final Uri AUTHOR_URI = 
			Uri.parse("content://com.solvelin.datafunc.SiliconProvider/author");
	public static final String[] AUTHOR_COLUMNS = {
		"_id",
		"author_id",
		"author_name",
		"author_desc",
		"follower_count",
		"subscribe",
		"lang",
		"last_modifytime"
	};	
	/**
	 * Link table pairing author_id with account_id; account_id "0" is used for links made while
	 * logged out.
	 */
	public static final Uri ACCOUNT_AUTHOR_URI = 
			Uri.parse("content://com.solvelin.datafunc.SiliconProvider/account_author");
	public static final String[] ACCOUNT_AUTHOR_COLUMNS = {
		"_id",
		"author_id",
		"account_id"
	};
	String category;
	String region;
	private Context context;
	private String language;
	/**
	 * Milliseconds subtracted from the device clock in currentTimeString; an offset of 60000 moves
	 * the produced time one minute back.
	 */
	long timeOffset = 0;
	AnalyticsTracker tracker;
	/**
	 * Mode 2 makes loadAuthors read every language; any other value limits it to rows whose lang
	 * equals the current language.
	 */
	private int filterMode;
	/**
	 * Set by refresh before starting a reload and cleared only through setLoading, so a second
	 * refresh in between is refused.
	 */
	private boolean loading = false;
	ContentResolver resolver;
	Handler handler;
	ImageLoader imageLoader;
	/**
	 * author_id string to Topic; filled by loadAuthors, cacheAuthor and applySyncResponse, and
	 * read by the view and sync code.
	 */
	HashMap authors = new HashMap();
	/**
	 * Shared formatter; every use sets the GMT+8 zone first so parsed and formatted times use the
	 * same offset.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SharedPreferences prefs;
	
	public AuthorManager(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
		imageLoader = new ImageLoader(context);
		CacheConfig config = new CacheConfig("author");
		// One third of the memory class, taken as megabytes, in bytes: a memory class of 48 gives
		// 1024*1024*48/3 = 16777216.
		config.cacheSize = 1024 * 1024 * NetworkUtils.getMemoryClass(context) / 3;
		imageLoader.setDiskCache(new DiskCache(context, config));
		imageLoader.setThreadCount(3);
		imageLoader.setFadeIn(false);
		imageLoader.setPlaceholderResId(-1);
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		tracker = new AnalyticsTracker(context, R.xml.tracker);
	}
	/**
	 * Walks all author rows changed after syncTime, brings the link table for userId in line with
	 * each row's subscribe value, and queues one delta entry per row. It then posts the entries as
	 * JSON. Returns 1 when nothing needs sending or the server replies with an integer, and 0
	 * otherwise.
	 */
	int pushDelta(String url, String userId, String syncTime) {
		ArrayList updates = new ArrayList();
		long lastSyncTime = 0;
		long lastModTime = 0;
		String lastModifyTime = "";
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		try {
			// If syncTime does not parse, lastSyncTime stays 0, so every row with a parseable time
			// counts as changed.
			lastSyncTime = dateFormat.parse(syncTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Cursor cursor = resolver.query(
				AUTHOR_URI,
				AUTHOR_COLUMNS,
				null,
				null,
				null);
		while(cursor.moveToNext()) {
			lastModifyTime = cursor.getString(cursor.getColumnIndex("last_modifytime")); // last_modifytime
			try {
				lastModTime = dateFormat.parse(lastModifyTime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				// An unparseable row time becomes 0 and is never later than lastSyncTime, so that
				// row is skipped.
				lastModTime = 0;
			}
			if (lastModTime > lastSyncTime) {
				String authorId = cursor.getString(cursor.getColumnIndex("author_id")); // authorid
				int subscribe = cursor.getInt(cursor.getColumnIndex("subscribe"));
				int deleted;
				// Deleted is the inverse of subscribe: 1 gives "0", and any other value, 0
				// included, gives "1".
				if (subscribe == 1) {
					deleted = 0;
				} else {
					deleted = 1;
				}
				String del = "" + deleted;
				if (subscribe == 0) {
					resolver.delete(ACCOUNT_AUTHOR_URI, "author_id=? and account_id=?", 
							new String[]{authorId, userId});
				} else if (subscribe == 1) {
					Cursor linkCursor = resolver.query(ACCOUNT_AUTHOR_URI, ACCOUNT_AUTHOR_COLUMNS, 
							"author_id=? and account_id=?",
							new String[]{authorId, userId}, null);
					// Inserts only when no link exists, so repeated syncs do not add duplicate
					// pairs.
					if (linkCursor.getCount() == 0) {
						ContentValues values = new ContentValues();
						values.put("author_id", authorId);
						values.put("account_id", userId);
						resolver.insert(ACCOUNT_AUTHOR_URI, values);
					}
					closeCursor(linkCursor);
				}
				
				SyncParams params = new SyncParams(this, lastModifyTime, userId, authorId, del);
				updates.add(params);
			}
		}
		
		closeCursor(cursor);
		// Removes the links recorded under account 0, the account id used while logged out.
		resolver.delete(ACCOUNT_AUTHOR_URI, "account_id=0", null);
		if (updates.size() > 0) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < updates.size(); i++) {
				SyncParams params = (SyncParams) updates.get(i);
				JSONObject object = new JSONObject();
				try {
					object.put("UserID", params.userId);
					object.put("SubscribeUserID", params.authorId);
					object.put("LastModified", params.lastModified);
					object.put("Deleted", params.deleted);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(object);
			}
			
			// Only spaces and double quotes are percent-encoded, so {"Deleted":"0"} is sent as
			// {%22Deleted%22:%220%22}.
			String data = "delta=" + array.toString();
			data = data.replace(" ", "%20");
			data = data.replace("\"", "%22");
			
			String response = HttpUtil.postString(url, data);
			if (response == null) 
				return 0;
			try {
				// Any integer reply counts as success, and its value is not used.
				Integer.parseInt(response);
				return 1;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		
		return 1;
	}
	/**
	 * Lazily created on first call; later calls return the same manager and ignore their context.
	 */
	public static AuthorManager getInstance(Context context) {
		if (instance == null)
			instance = new AuthorManager(context);
		return instance;
	}
	
	/**
	 * Adds the link when subscription is 1 and it is absent, and removes it when subscription is
	 * 0. Other values do nothing.
	 */
	private void updateLocalSubscription(int subscription, SyncParams params) {
		Cursor cursor;
		ContentValues values;
		if (subscription == 1) {
			cursor = resolver.query(ACCOUNT_AUTHOR_URI, ACCOUNT_AUTHOR_COLUMNS,
					"author_id=? and account_id=?", 
					new String[]{params.authorId, params.userId},
					null);
			if (cursor.getCount() == 0) {
				values = new ContentValues();
				values.put("account_id", params.userId);
				values.put("author_id", params.authorId);
				resolver.insert(ACCOUNT_AUTHOR_URI, values);
			}
			closeCursor(cursor);
		} else if (subscription == 0) {
			resolver.delete(ACCOUNT_AUTHOR_URI, "author_id=? and account_id=?", 
					new String[]{params.authorId, params.userId});
		}			
	}
	
	/**
	 * Accepts null and already-closed cursors, so callers can close without checking.
	 */
	void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}
	/**
	 * Upserts by author_id. An existing row keeps its subscribe and last_modifytime, so refreshing
	 * profile data never changes subscription state. A new row stores the topic's subscription as
	 * subscribe.
	 */
	synchronized void saveAuthor(Topic topic) {
		Cursor cursor = resolver.query(
				AUTHOR_URI,
				AUTHOR_COLUMNS,
				"author_id=?",
				new String[]{topic.getId()},
				null);
		if (cursor != null) {
			int count = cursor.getCount();
			closeCursor(cursor);
			if (count > 0) {
				ContentValues values = new ContentValues();
				values.put("author_name", topic.getName());
				values.put("author_desc", topic.getDescription());
				values.put("follower_count", topic.getFollowerCount());
				values.put("lang", language);
				resolver.update(AUTHOR_URI, values, "author_id=?", new String[]{topic.getId()});
				return;
			}
		}
		ContentValues values = new ContentValues();
		values.put("author_id", topic.getId());
		values.put("author_name", topic.getName());
		values.put("author_desc", topic.getDescription());
		values.put("follower_count", topic.getFollowerCount());
		values.put("subscribe", topic.getSubscribe());
		values.put("lang", language);
		values.put("last_modifytime", topic.getUpdateTime());
		resolver.insert(AUTHOR_URI, values);		
	}
	final File getCacheFile(String id, String url) {
		// The download goes into an "xml" folder under the app files dir, named id + ".xml"; the
		// result is whatever HttpUtil.downloadFile returns.
		final String outFile = context.getFilesDir().getPath() + "/xml";
		return HttpUtil.downloadFile(outFile, id + ".xml", url);
	}
	final void loadAuthors() {
		// The map is cleared first, so authors outside the current filter do not linger from an
		// earlier load.
		authors.clear();
		String selection = null;
		String[] args = null;
		if (filterMode == 2) {
			// Load all languages.
			selection = null;
			args = null;
		} else {
			selection = "lang=?";
			args = new String[]{language};
		}
		Cursor cursor = resolver.query(AUTHOR_URI, AUTHOR_COLUMNS, selection, args, null);
		// A null or empty cursor leaves the map empty.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String authorId = cursor.getString(cursor.getColumnIndex("author_id"));
				String authorName = cursor.getString(cursor.getColumnIndex("author_name"));
				String authorDesc = cursor.getString(cursor.getColumnIndex("author_desc"));
				String followerCount = cursor.getString(cursor.getColumnIndex("follower_count"));
				int subscribe = cursor.getInt(cursor.getColumnIndex("subscribe"));
				String lastModifyTime = cursor.getString(cursor.getColumnIndex("last_modifytime"));
				Topic topic = new Topic(authorId, authorName, authorDesc, followerCount, subscribe, lastModifyTime);
				authors.put(authorId, topic);
			}
		}
		closeCursor(cursor);
	}
	/**
	 * The argument is the URL to fetch. Returns 2 for "-1", 1 for "0" or a JSON array, and 0 when
	 * nothing was fetched. If the JSON breaks partway, 0 is returned, and the entries read before
	 * the error are still applied.
	 */
	final int applySyncResponse(String url) {
		int success;
		ArrayList updates = new ArrayList();
		String response = HttpUtil.fetchString(url);
		if (response != null) {
			if (response.equals("-1")) {
				success = 2;
			} else if (response.equals("0")) {
				success = 1;
			} else {
				success = 1;
				try {
					JSONArray array = new JSONArray(response);
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = (JSONObject) array.get(i);
						String userId = object.getString("UserID");
						String authorId = object.getString("SubscribeUserID");
						String lastModified = object.getString("LastModified");
						String del = object.getString("Deleted");
						SyncParams params = new SyncParams(this, lastModified, userId, authorId, del);
						updates.add(params);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					success = 0;
				}
			}
		} else {
			success = 0;
		}
		// Entries read before a JSON error are still applied here. Deleted "0" maps to
		// subscription 1 and any other number to 0.
		for (int i = 0; i < updates.size(); i++) {
			SyncParams params = (SyncParams) updates.get(i);
			int subscription;
			if (Integer.parseInt(params.deleted) == 0)
				subscription = 1;
			else 
				subscription = 0;
			// A known author changes only when the server time is strictly later. If either time
			// fails to parse, the comparison becomes 0 < 0 or 0 < local time, and nothing changes.
			if (authors.containsKey(params.authorId)) {
				Topic topic = (Topic) authors.get(params.authorId);
				ContentValues values;
				long localSyncTime = 0;
				long serverSyncTime = 0;
				try {
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					localSyncTime = dateFormat.parse(topic.getUpdateTime()).getTime();
					serverSyncTime = dateFormat.parse(params.lastModified).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (localSyncTime < serverSyncTime) {
					topic.setSubscribe(subscription);
					topic.setUpdateTime(params.lastModified);
					values = new ContentValues();
					values.put("subscribe", subscription);
					values.put("last_modifytime", params.lastModified);
					resolver.update(AUTHOR_URI, values, "author_id=?", new String[]{params.authorId});
					updateLocalSubscription(subscription, params);
				}
			} else {
				// Only new subscriptions fetch a profile. It goes through cache file "0.xml",
				// which readAuthor deletes after parsing. The link is updated even when the fetch
				// returns null.
				if (subscription == 1) {
					Topic topic = readAuthor(getCacheFile("0", 
							"http://api.example/users/list/0?lang=" + language + "&id=" + params.authorId));
					if (topic != null) {
						topic.setUpdateTime(params.lastModified);
						topic.setSubscribe(subscription);
						authors.put(params.authorId, topic);
						saveAuthor(topic);
					}
				}
				updateLocalSubscription(subscription, params);
			}
		}
		
		return success;
	}
	final String currentTimeString() {
		// Device time minus timeOffset, formatted in GMT+8; the same format is used to store
		// last_modifytime.
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(today.getTimeInMillis() - timeOffset);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return dateFormat.format(today.getTime());
	}
	public Topic getAuthor(String authorId) {
		return (Topic) authors.get(authorId);
	}
	/**
	 * Parse authors from xml file.
	 */
	public ArrayList readAuthorList(File file) {
		// Returns an empty list when the file is null or cannot be opened. Once the file was
		// opened it is deleted, whether parsing succeeded or not.
		ArrayList topics = new ArrayList();
		if (file != null) {
			InputStream input = null;
			try {
				input = new FileInputStream(file);
				TopicParser parser = new TopicParser(input);
				topics = parser.readText();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					file.delete();
				}
			}
		}
		return topics;
	}
	public void refresh() {
		// While a reload runs, a second call starts nothing and sends message 21 to the handler
		// instead.
		if (!loading) {
			loading = true;
			new ReloadAuthorsTask(this)
			.execute(new Void[0]);
		} else {
			handler.sendEmptyMessage(21);
		}
	}
	public void setFilterMode(int mode) {
		filterMode = mode;
	}
	public void pullSubscriptionDelta(int what, String userId, String syncTime) {
		// 1. URL to fetch the delta.
		// 2. URL to commit the delta.
		String freshTime = "";
		try {
			 // URLEncoder turns spaces into "+" and colons into "%3A". The replacements give "%20"
			 // and ":" again, so "a b:c" becomes "a%20b:c".
			 freshTime = URLEncoder.encode(syncTime, "utf-8");
			 freshTime = freshTime.replace("+", "%20");
			 freshTime = freshTime.replace("%3A", ":");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] args;
		// The task receives the fetch URL, the commit URL, userId and the unencoded syncTime, in
		// that order.
		args = new String[]{
				"http://api.example/user/syn_sub_get?since=" + freshTime,
				"http://api.example/user/syn_sub_commit", 
				userId, syncTime};
		new SyncAuthorTask(this, what)
		.execute(args);
	}
	public void setTimeOffset(long offset) {
		timeOffset = offset;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	public void cacheAuthor(Topic topic) {
		synchronized (authors) {
			// An author already cached keeps its Topic object, subscription and update time; only
			// the name and description are refreshed.
			if (!authors.containsKey(topic.getId())) {
				authors.put(topic.getId(), topic);
			} else {
				((Topic) authors.get(topic.getId())).setName(topic.getName());
				((Topic) authors.get(topic.getId())).setDescription(topic.getDescription());
			}
		}
	}
	public void submitSubscription(String accountId, int mode) {
		new SubscribeUpdateTask(this)
		.execute(new String[]{accountId, "" + mode});
	}
	public void setSubscription(String authorId, int subscribe, String now) {
		// Logged out, the link is recorded under account "0" and last_modifytime is not stamped. A
		// row changed this way is therefore not picked up by pushDelta's time comparison.
		boolean loggedIn = prefs.getBoolean("AutoLoginSuccess", false);
		String userId = prefs.getString("CurUserID", "0");
		((Topic) authors.get(authorId)).setSubscribe(subscribe);
		if (loggedIn)
			((Topic) authors.get(authorId)).setUpdateTime(now);
		ContentValues values = new ContentValues();
		
		values.put("subscribe", subscribe);
		values.put("lang", language);
		if (loggedIn) 
			values.put("last_modifytime", now);
		resolver.update(AUTHOR_URI, values, "author_id=?", new String[]{authorId});
		if (subscribe == 1) {
			values = new ContentValues();
			if (loggedIn)
				values.put("account_id", userId);
			else 
				values.put("account_id", "0");
			values.put("author_id", authorId);
			resolver.insert(ACCOUNT_AUTHOR_URI, values);
		} else {
			if (!loggedIn)
				userId = "0";
			resolver.delete(ACCOUNT_AUTHOR_URI, "account_id=? and author_id=?", 
					new String[]{userId, authorId});
		}
	}
	/**
	 * The author id goes into the button tag, so the shared SubscribeClickListener can find the
	 * author again; the author must already be in the map.
	 */
	public void bindAuthorView(String authorId, RelativeLayout layout) {
		ImageView logoImage = (ImageView) layout.findViewById(R.id.AuthorLogoImg);
		ImageButton followBtn = (ImageButton) layout.findViewById(R.id.AuthorSubscribeImgBtn);
		followBtn.setTag(authorId);
		TextView nameTextView = (TextView) layout.findViewById(R.id.AuthorNameTextView);
		TextView descTextView = (TextView) layout.findViewById(R.id.AuthorDescTextView);
		
		Topic topic = getAuthor(authorId);
		nameTextView.setText(topic.getName());
		String description = topic.getDescription();
		if (description != null) {
			// Strip CDATA markers from the description.
			description = description.replace("<![CDATA[", "");
			description = description.replace("]]>", "");
		}
		// Html.fromHtml turns markup into plain text; a null description shows as an empty string.
		descTextView.setText(description == null ? "" : Html.fromHtml(description).toString());


		// Subscribe 1 means subscribed, so the button offers unsubscribe.
		if (topic.getSubscribe() == 1) {
			followBtn.setImageResource(R.drawable.barbtn_unsubscribe);
		} else {
			followBtn.setImageResource(R.drawable.ic_action_subscribe1);
		}

		followBtn.setOnClickListener(new SubscribeClickListener(this));
		// The logo URL is the server base plus "/user/img/" plus the author id, loaded through the
		// author disk cache.
		String url = ServerConfig.getUrl() + "/user/img" + "/" + topic.getId();
		imageLoader.loadImage(url, logoImage);
	}
	/**
	 * An unknown author is created already subscribed (subscribe 1), then cached, saved and
	 * linked under userId, or 0 when logged out. A known author is flipped between 0 and 1.
	 */
	public void toggleAuthorSubscription(String authorId, String authorName) {
		boolean loggedIn = prefs.getBoolean("AutoLoginSuccess", false);
		String userId = prefs.getString("CurUserID", "0");
		String now = currentTimeString();
		Topic topic = getAuthor(authorId);
		ContentValues values;
		if (topic == null) {
			// The new author gets an empty description and follower count and now as its update
			// time. If a row with this id already exists in the table, for example one filtered
			// out by language, saveAuthor keeps that row's stored subscribe value.
			topic = new Topic(authorId, authorName, "", "", 1, now);
			cacheAuthor(topic);
			saveAuthor(topic);
			values = new ContentValues();
			if (loggedIn)
				values.put("account_id", userId);
			else 
				values.put("account_id", 0);
			values.put("author_id", authorId);
			resolver.insert(ACCOUNT_AUTHOR_URI, values);
		} else if (topic.getSubscribe() == 1) {
			setSubscription(authorId, 0, now);
		} else {
			setSubscription(authorId, 1, now);
		}
	}
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	/**
	 * Parse author info from xml file.
	 */
	public Topic readAuthor(File file) {
		// Returns null when the file is null or parsing fails; a file that was opened is deleted
		// afterwards.
		Topic topic = null;
		if (file != null) {
			InputStream input = null;
			try {
				input = new FileInputStream(file);
				TopicParser parser = new TopicParser(input);
				topic = parser.parseTopic();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					file.delete();
				}
			}
		}
		return topic;
	}
	public ArrayList getFirstAuthorIds() {
		// Collects at most 20 ids in HashMap iteration order, which has no defined order.
		ArrayList authorIds = new ArrayList();
		int i = 0;
		Iterator iter = authors.entrySet().iterator();
		while (iter.hasNext() && i < 20) {
			Map.Entry entry = (Map.Entry) iter.next();
			authorIds.add((String) entry.getKey());
			i++;
		}
		return authorIds;
	}
	public void loadAuthorPage(int page) {
		// Builds base + "/users/list/" + category + "?page=" + page + "&lang=" + language, adding
		// "&region=" + region only when region is set.
		String regionStr = region == null ? "" : "&region=" + region;
		String url = new StringBuilder().append(ServerConfig.getUrl()).
				append("/users/list").append("/").append(category).
				append("?page=").append(page).append("&lang=").append(language).
				append(regionStr).toString();
		LoadAuthorPageTask task = new LoadAuthorPageTask(this, page);
		task.execute(new String[]{url});
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void submitSubscriptionCommit(String userId, String syncTime) {
		// Unlike pullSubscriptionDelta, no fetch URL is passed, so only the commit step gets its
		// inputs.
		String[] args = new String[]{
				"http://api.example/user/syn_sub_commit",
				userId, syncTime};
		// The task receives the commit URL, userId and syncTime, in that order.
		new SyncAuthorsTask(this).execute(args);
	}
	public ArrayList getSubscribedAuthorIds() {
		// Only authors whose subscribe is exactly 1 are listed, in map iteration order.
		ArrayList subscribedList = new ArrayList();
		Iterator iter = authors.entrySet().iterator();
		Map.Entry entry;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			if (((Topic) entry.getValue()).getSubscribe() == 1)
				subscribedList.add((String) entry.getKey());			
		}
		return subscribedList;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void syncAuthors() {
		new ResetSubscriptionsTask(this).execute(new Void[0]);
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public void fetchSubscriptionSince(String syncTime) {
		String freshTime = "";
		try {
			// Same time encoding as pullSubscriptionDelta; the task receives only the fetch URL.
			freshTime = URLEncoder.encode(syncTime, "utf-8");
			freshTime = freshTime.replace("+", "%20");
			freshTime = freshTime.replace("%3A", ":");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = "http://api.example/user/syn_sub_get?since=" + freshTime;
		new AuthorStatusTask(this).execute(new String[]{url});
	}
	
	/**
	 * Holds the manager returned by getInstance.
	 */
	private static AuthorManager instance;

}
