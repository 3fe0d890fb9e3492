/*
 * Mirrors full articles into the provider's article table and keeps an in-memory index of the
 * stored article ids, each mapped to its saved flag. loadCache rebuilds the index from the newest
 * 300 rows and deletes the rest. cacheArticle adds a new id, writes its row through saveArticle
 * and then lets trimCache shrink the index toward 300. isCached answers from the index, while
 * getArticle reads rows back and prefers the current language.
 */
package com.solvelin.datafunc;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.solvelin.feed.Article;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ArticleStore {

	
	public final static String[] ARTICLE_COLUMNS = {
		  	   		   BaseColumns._ID, 
		  	   		   "article_id",
		  	   		   "name",
		  	   		   "url",
		  	   		   "description",
		  	   		   "cat_name",
		  	   		   "cat_id",
		  	   		   "author_name",
		  	   		   "author_id",
		  	   		   "pub_date",
		  	   		   "last_modify",
		  	   		   "time",
		  	   		   "views",
		  	   		   "source_url",
		  	   		   "saved",
		  	   		   "thumb_url"
		  			};
	
	public static final Uri ARTICLE_URI = Uri.parse("content://com.solvelin.datafunc.SiliconProvider/article");
	
	private ContentResolver resolver;
	private Context context;
	private String language; 
	
	/**
	 * Turns trimmed publish dates into the epoch milliseconds stored in the time column, which the
	 * queries here sort on.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Access-ordered map (third argument true): iteration starts at the least recently put or read
	 * entry, and trimCache removes from there. The synchronized wrapper locks on itself, so
	 * synchronized (cache) blocks also exclude single map calls.
	 */
	private Map cache = Collections.synchronizedMap(new LinkedHashMap(40, 0.75f, true));
	
	public ArticleStore(Context context) {
		this.context = context;
		resolver = this.context.getContentResolver();
	}
	
	/**
	 * Moves the cursor once and builds an Article from that row only, so callers must first check
	 * getCount() > 0; under their time desc order this is the newest match.
	 */
	private Article readArticle(Cursor cursor) {
		Article article = null;
		cursor.moveToNext();
		
		String artId = cursor.getString(cursor.getColumnIndex("article_id"));
    	String artName = cursor.getString(cursor.getColumnIndex("name"));
    	String artUrl = cursor.getString(cursor.getColumnIndex("url"));
    	String artDesc = cursor.getString(cursor.getColumnIndex("description"));
    	String artCategoryName = cursor.getString(cursor.getColumnIndex("cat_name"));
    	String artCategoryId = cursor.getString(cursor.getColumnIndex("cat_id"));
    	String artAuthorName = cursor.getString(cursor.getColumnIndex("author_name"));
    	String artAuthorId = cursor.getString(cursor.getColumnIndex("author_id"));
    	String pubDate = cursor.getString(cursor.getColumnIndex("pub_date"));
    	String artLastModify = cursor.getString(cursor.getColumnIndex("last_modify"));
    	String artViews = cursor.getString(cursor.getColumnIndex("views"));
    	String artSourceUrl = cursor.getString(cursor.getColumnIndex("source_url"));
    	int saved = cursor.getInt(cursor.getColumnIndex("saved"));
    	String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
		
    	article = new Article(artId, artName, artUrl, artDesc, artCategoryName, artCategoryId, artAuthorName, artAuthorId, pubDate, artLastModify, artViews, artSourceUrl, saved, thumbUrl);
	
		return article;
	}
	
	/**
	 * The index is cleared and refilled only when the query returns a cursor. Rows come newest
	 * first, so 305 rows leave 300 indexed and the 5 oldest deleted from the provider.
	 */
	public void loadCache() {
		Cursor cursor = resolver.query(ARTICLE_URI, ARTICLE_COLUMNS, null, null, "time desc");
		if (cursor != null) {
			cache.clear();
			int ii = 0;
			while (cursor.moveToNext()) {
				String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
				int saved = cursor.getInt(cursor.getColumnIndex("saved"));
				if (ii < 300) {
					cache.put(articleId, saved);
				} else {
					resolver.delete(ARTICLE_URI, "article_id=?", new String[] { articleId } );
				}
				ii++;
			}
		}
		
		closeCursor(cursor);
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	public void saveArticle(Article article) {
		String articleId = article.getId();
		
		Cursor cursor = resolver.query(ARTICLE_URI, ARTICLE_COLUMNS, "article_id=?", new String[] { articleId }, null);
		int count = cursor.getCount();
		closeCursor(cursor);
		
		ContentValues values = new ContentValues();
		values.put("article_id", article.getId());
		values.put("name", article.getName());
		values.put("url", article.getUrl());
		values.put("description", article.getDescription());
		values.put("cat_name", article.getCatName());
		values.put("cat_id", article.getCatId());
		values.put("author_name", article.getAuthorName());
		values.put("author_id", article.getAuthorId());
		values.put("pub_date", article.getPubDate());
		values.put("last_modify", article.getLastModified());
		values.put("source_url", article.getSourceUrl());
		values.put("lang", this.language);
		values.put("saved", article.getScore());
		values.put("thumb_url", article.getThumbUrl());
		
		//this is used for date sorting; only the date and time parts are kept, zone or not
		String dateString = article.getPubDate().replaceAll("(.[^\\s]*\\s.[^\\s]*).*", "$1");
		// If parsing fails, time is left out of values, so an insert gets no time from this call
		// and an update keeps the row's previous time.
		try {
			values.put("time", dateFormat.parse(dateString).getTime());
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		
		values.put("views", article.getViews());
		
		if (resolver != null) {
			if (count > 0) {
				resolver.update(ARTICLE_URI, values, "article_id=?", new String[] { articleId });
			} else {
				resolver.insert(ARTICLE_URI, values);
			}
		}
	}
		
	/**
	 * Checks only the in-memory index, so a row written by saveArticle alone is not seen;
	 * containsKey does not change the access order.
	 */
	public boolean isCached(String articleId) {
		boolean cached = false;
		
		if (cache.containsKey(articleId)) {
			cached = true;
		}
		
		return cached;
	}
	
	/**
	 * Tries the current language first, then any language, reading the newest row by time each
	 * time; returns null when both find nothing.
	 */
	public Article getArticle(String articleId) {
		Article article = null;
		
		Cursor cursor = resolver.query(ARTICLE_URI, ARTICLE_COLUMNS, "article_id=? and lang=?", new String[] { articleId, this.language }, "time desc");
		if (cursor.getCount() > 0) {
			article = readArticle(cursor);
		} else {
			Cursor anyLangCursor = resolver.query(ARTICLE_URI, ARTICLE_COLUMNS, "article_id=?", new String[] { articleId }, "time desc");
			if (anyLangCursor.getCount() > 0) {
				article = readArticle(anyLangCursor);
			}
			closeCursor(anyLangCursor);
		}

		closeCursor(cursor);

		return article;
	}
	
	/**
	 * Acts only above 300 ids. It walks from the least recently used end, removing up to 4 entries
	 * whose saved flag is not 1 and deleting their rows; saved entries are stepped over. For
	 * example, 301 ids holding four unsaved entries drop to 297.
	 */
	public void trimCache() {
		int cacheTrim = 4;
		int size = cache.size();
		Iterator iter = cache.entrySet().iterator();
		if (size > 300) {
			int ii = 0;
			while (ii < cacheTrim && iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				String articleId = (String)entry.getKey();
				int saved = (Integer)entry.getValue();
				if (saved != 1) {
					iter.remove();
					size--;
					ii++;
					resolver.delete(ArticleStore.ARTICLE_URI, "article_id=?", new String[] { articleId } );
				}
			}
		}
	}
	
	/**
	 * Only a new id is stored, saved and trimmed; holding the map's own lock keeps the check, the
	 * write and trimCache's iteration from interleaving with other map calls.
	 */
	public void cacheArticle(Article article) {
		synchronized (cache) {
			if (cache.get(article.getId()) == null) {
				cache.put(article.getId(), article.getScore());					
				saveArticle(article);
				trimCache();
			}
		}
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
}
