/*
 * Stores article summaries as rows of the provider's title table and keeps an access-ordered
 * in-memory cache of them, capped near 1000 entries. reload rebuilds the cache from the table and
 * cacheTitle adds single entries; both hand surplus or unwanted rows to a TitleDeleteThread so the
 * deletes run off the calling thread. saveTitle writes one summary, getTitle and getSavedTitles
 * read from the cache, and queryIds scans the table for the newest ids of a category or author.
 * The language from setLanguage is written with each row and decides which rows reload keeps.
 */
package com.solvelin.datafunc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.solvelin.feed.ArticleSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TitleStore {
	
		
	public final static String[] TITLE_COLUMNS = {
  	   		   BaseColumns._ID, 
  	   		   "article_id",
  	   		   "name",
  	   		   "url",
  	   		   "thumb_url",
  	   		   "cat_name",
  	   		   "cat_id",
  	   		   "author_name",
  	   		   "author_id",
  	   		   "pub_date",
  	   		   "last_modify",
  	   		   "time",
  	   		   "lang",
  	   		   "saved"
  			};
	public final static String[] CATEGORY_COLUMNS = {
  	   		   BaseColumns._ID, 
  	   		   "article_id",
  	   		   "cat_name",
  	   		   "cat_id",
  			};
	public static final Uri TITLE_URI = Uri.parse("content://com.solvelin.datafunc.SiliconProvider/title");
	public static final Uri CATEGORY_URI = Uri.parse("content://com.solvelin.datafunc.SiliconProvider/category");
	
	/**
	 * Package-private so TitleDeleteThread can run its delete through it.
	 */
	ContentResolver resolver;
	private Context context;
	/**
	 * Written as lang on each save; stays the empty string until setLanguage is called.
	 */
	private String language = "";
	
	/**
	 * Access-ordered map from article id to ArticleSummary: a put or get moves the entry to the
	 * end, so iteration starts at the least recently used entry, which evictOldest removes first.
	 */
	private Map cache = Collections.synchronizedMap(new LinkedHashMap(40, 0.75f, true));

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String currentCategory;
	
	public TitleStore(Context context) {
		this.context = context;
		resolver = this.context.getContentResolver();
	}
	
	/**
	 * Reads the cursor's current row without moving it and caches the summary, which also makes it
	 * the most recently used entry.
	 */
	private void readTitle(Cursor cursor) {
		String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
		String articleName = cursor.getString(cursor.getColumnIndex("name"));
    	String articleUrl = cursor.getString(cursor.getColumnIndex("url"));
    	String articleThumb = cursor.getString(cursor.getColumnIndex("thumb_url"));
    	String articleCatName = cursor.getString(cursor.getColumnIndex("cat_name"));
    	String catId = cursor.getString(cursor.getColumnIndex("cat_id"));
    	String articleAuthName = cursor.getString(cursor.getColumnIndex("author_name"));
    	String authId = cursor.getString(cursor.getColumnIndex("author_id"));
    	String pubDate = cursor.getString(cursor.getColumnIndex("pub_date"));
    	String lastModify = cursor.getString(cursor.getColumnIndex("last_modify"));
    	int saved = cursor.getInt(cursor.getColumnIndex("saved"));
    	
    	ArticleSummary title = new ArticleSummary(articleId, articleName, articleUrl, articleThumb, articleCatName, catId, articleAuthName, authId, pubDate, lastModify, saved);
    	cache.put(articleId, title);
	}
	
	/**
	 * Scans the whole table newest first and returns at most 20 matching ids. Type 1 matches a
	 * category, and query "0" takes every row; type 3 matches author_id exactly; any other type
	 * returns an empty list.
	 */
	public ArrayList queryIds(int type, String query) {
		ArrayList ids = new ArrayList();
		Cursor cursor = resolver.query(TITLE_URI, TITLE_COLUMNS, null, null, "time desc");
		if (cursor != null && cursor.getCount() > 0) {
			int ii = 0;
			while (cursor.moveToNext()) {
				if (ii < 20) {
					String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
					String cat = cursor.getString(cursor.getColumnIndex("cat_id"));
					String auth = cursor.getString(cursor.getColumnIndex("author_id"));
					if (type == 1) {
						if (query.equals("0")) {
							ids.add(articleId);
							ii++;
						} else {
							// Splitting on runs of non-digits turns "3,12" into 3 and 12, so query
							// "12" matches and query "1" does not.
							String[] catIds = cat.split("\\D+");
							for (int jj = 0; jj < catIds.length; jj++) {
								if (catIds[jj].equals(query)) {
									ids.add(articleId);
									ii++;
									break;
								}
							}
						}
					} else if (type == 3) {
						if (auth.equals(query)) {
							ids.add(articleId);
							ii++;
						}
					}
				}
			}
		}
		closeCursor(cursor);
		
		return ids;
	}

	/**
	 * Acts only above 1000 entries and then removes the first 20 in access order, saved or not, so
	 * 1001 entries become 981; with more than 1000 entries next() always has 20 to return.
	 */
	public void evictOldest() {
		int cacheTrim = 20;
		int size = cache.size();
		Iterator iter = cache.entrySet().iterator();
		ArrayList articlesToDelete = new ArrayList();
		if (size > 1000) {
			int ii = 0;
			while (ii < cacheTrim) {
				Map.Entry entry = (Map.Entry)iter.next();
				String articleId = (String)entry.getKey();
				articlesToDelete.add(articleId);
				iter.remove();
				size--;
				ii++;
			}
		}
		if (articlesToDelete.size() > 0) {
			new TitleDeleteThread(this, articlesToDelete).start();
		}
	}
	
	public void closeCursor(Cursor cursor) {
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Synchronized on the store so saves from background threads do not interleave their lookup
	 * and write; the row count decides between insert and update.
	 */
	public synchronized void saveTitle(ArticleSummary title) {
		String articleId = title.getId();

		int count = 0;
		Cursor cursor = resolver.query(TITLE_URI, TITLE_COLUMNS, "article_id=?", new String[] { articleId }, null);
		if (cursor != null) {
			count = cursor.getCount();
			closeCursor(cursor);
		}

		ContentValues values = new ContentValues();
		values.put("article_id", articleId);
		values.put("name", title.getName());
		values.put("url", title.getUrl());
		values.put("thumb_url", title.getThumbUrl());
		values.put("cat_name", title.getCatName());
		values.put("cat_id", title.getCatId());
		values.put("author_name", title.getAuthorName());
		values.put("author_id", title.getAuthorId());
		values.put("pub_date", title.getPubDate());
		values.put("last_modify", title.getLastModified());
		values.put("lang", this.language);
		
		// Same trimming as ArticleStore: only the date and time parts are kept before parsing.
		String dateString = title.getPubDate().replaceAll("(.[^\\s]*\\s.[^\\s]*).*", "$1");
		// If parsing fails, time is left out of values, so an insert gets no time from this call
		// and an update keeps the old one.
		try {
		    values.put("time", dateFormat.parse(dateString).getTime());
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		
		// saved is written from getViews() only on insert, so an update never changes a row's
		// saved value.
		if (count == 0) {
			values.put("saved", title.getViews());
			if (resolver != null) {
				resolver.insert(TITLE_URI, values);
			}			
		} else {
			if (resolver != null) {
				resolver.update(TITLE_URI, values, "article_id=?", new String[] { articleId });
			}
		}
	}
	
	public void setCategory(String category) {
		this.currentCategory = category;
	}
	
	/**
	 * Caches a new id and then evicts, writing nothing to the table; holding the map's lock keeps
	 * evictOldest's iteration apart from other map calls.
	 */
	public void cacheTitle(String articleId, ArticleSummary title) {
		synchronized (cache) {
			if (cache.get(articleId) == null) {
				cache.put(articleId, title);
				evictOldest();
			}
		}
	}
	
	/**
	 * Rebuilds the cache from the provider, oldest first; a null lang counts as the current
	 * language. With deleteArticles, rows in another language whose saved is 0 are deleted, and
	 * saved ones are kept but not cached. Rows past the 1000th are deleted. An empty or null query
	 * leaves the cache unchanged. Returns whether anything is cached.
	 */
	public boolean reload(boolean deleteArticles) {
		ArrayList articlesToDelete = new ArrayList();
		Cursor cursor = resolver.query(TITLE_URI, TITLE_COLUMNS, null, null, "time desc");
		if (cursor != null && cursor.getCount() > 0) {
			cache.clear();
			
			int ii = 0;
			while (cursor.moveToNext()) {
				String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
				String lang = cursor.getString(cursor.getColumnIndex("lang"));
				int saved = cursor.getInt(cursor.getColumnIndex("saved"));
				if (lang == null) lang = this.language;
				if (!lang.equals(this.language) && deleteArticles) {
					if (saved == 0) {
						articlesToDelete.add(articleId);
					}
				} else {
					// Rows in the current language, or every row when deleteArticles is false,
					// count toward the 1000; with 1005 such rows the 5 oldest are deleted.
					if (ii < 1000) {
						readTitle(cursor);
						ii++;
					} else {
						articlesToDelete.add(articleId);
					}
				}
			}
			// Rows come newest first; getting them oldest first moves each to the end in turn,
			// so evictOldest trims the oldest.
			ArrayList ids = new ArrayList(cache.keySet());
			for (int jj = ids.size() - 1; jj >= 0; jj--)
				cache.get(ids.get(jj));
		}
		closeCursor(cursor);
		
		if (articlesToDelete.size() > 0) {
			new TitleDeleteThread(this, articlesToDelete).start();
		}
		
		boolean loaded = false;
		if (cache.size() > 0) {
			loaded = true;
		}
		return loaded;
	}
	
	/**
	 * Iterating a synchronized map needs its lock held by hand; entries come in access order, and
	 * only those whose getViews() is 1 are kept.
	 */
	public ArrayList getSavedTitles() {
		ArrayList articleList = new ArrayList();
		
		synchronized (cache) {
			Iterator iterator = cache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();
				
				ArticleSummary summary = (ArticleSummary)entry.getValue();
				if (summary.getViews() == 1) {
					articleList.add(summary);
				}
			}
		}
		
		return articleList;
	}
		
	/**
	 * containsKey is not an access, so checking leaves the eviction order alone.
	 */
	public boolean isCached(String articleId) {
		boolean cachedStatus = false;
		if (cache.containsKey(articleId)) {
			cachedStatus = true;
		}
		return cachedStatus;
	}
	
	public int cacheSize() {
		return cache.size();
	}
	
	/**
	 * get counts as an access and moves the entry to the end, so titles read here are evicted
	 * last; an uncached id gives null.
	 */
	public ArticleSummary getTitle(String articleId) {
		synchronized (cache) {
			return (ArticleSummary)cache.get(articleId);
		}
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
