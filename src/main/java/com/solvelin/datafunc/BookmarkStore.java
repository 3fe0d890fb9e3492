/*
 * Links the provider's account_article table to an in-memory cache of ArticleSummary objects for
 * one account. loadAccount rebuilds the cache from the table, and updateArticle writes to both.
 * saveArticle, insertArticles, assignAccount and the deletions in getArticlesSince change only the
 * table, so the cache shows their effect only after the next loadAccount. A row's deleted column
 * (0 or 1) appears in the cache as views (1 or 0). Bookmarks made without an account use
 * account_id "0". Stored times are strings that are read in GMT+8 through the shared dateFormat.
 */
package com.solvelin.datafunc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solvelin.feed.Article;
import com.solvelin.feed.ArticleSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps the account_article rows of the provider and, for the loaded account, an in-memory map
 * from article id to ArticleSummary.
 */
public class BookmarkStore {
	/**
	 * Every query, insert, update and delete in this class targets this one table uri.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.solvelin.datafunc.SiliconProvider/account_article");
	/**
	 * Every query asks for all columns, even the ones that only count rows. Readers look columns
	 * up with getColumnIndex by name, so the order here does not matter to them.
	 */
	public static final String[] PROJECTION = new String[] { "_id", "account_id", "article_id", "last_modifytime", "deleted",
		   "name", "url", "pub_date", "thumb_url" ,"author_name", "author_id", "cat_name", "cat_id", "pub_time" };
	
	private ContentResolver resolver;
	
	/**
	 * The LinkedHashMap keeps the pub_time-descending order of loadAccount. Iterating the
	 * synchronized map still needs its lock, as getActiveIds takes.
	 */
	private Map cache = Collections.synchronizedMap(new LinkedHashMap());
	
	public BookmarkStore(Context context) {
		resolver = context.getContentResolver();
	}
	
	SimpleDateFormat zonedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	/**
	 * parseTime and getArticlesSince both read with the GMT+8 zone set on this shared instance.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	/**
	 * Tolerates null and already closed cursors, so callers can pass in whatever query returned.
	 */
	private void closeCursor(Cursor cursor){
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	/**
	 * Returns epoch milliseconds, or 0 when the text cannot be parsed. A trailing zone is dropped,
	 * e.g. "2013-04-12 00:00:00 +0800" becomes "2013-04-12 00:00:00".
	 */
	private long parseTime(String dateTime){
		
		// Stays 0 when parsing fails, so such rows sort last under loadAccount's pub_time desc
		// order.
		long time = 0;
		
		// keep only the date and time parts, e.g. "2013-04-12 00:00:00"
		String replaced = dateTime.replaceAll("(.[^\\s]*\\s.[^\\s]*).*", "$1");
		// Set before every parse because dateFormat is shared with getArticlesSince. A clock time
		// of 08:00:00 is therefore read as 00:00:00 UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		try {
			time = dateFormat.parse(replaced).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return time;
	}
	
	/**
	 * Counts rows with no account (account_id 0) that are not deleted.
	 */
	public int countUnassigned(){
		// LoadBookmarksTask calls this before loadAccount, because loadAccount deletes these same
		// rows when a real account is loaded.
		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "account_id=0 and deleted=0", null, null);
		int count = cursor.getCount();
		closeCursor(cursor);
		return count;
	}
	
	/**
	 * Returns this account's rows modified after lastUpdate (milliseconds). Rows reported with
	 * deleted=1 are removed from the provider during the loop. An unparsable last_modifytime
	 * counts as 0, so such rows are skipped unless lastUpdate is negative.
	 */
	public ArrayList getArticlesSince(long lastUpdate, String accountId) {
		ArrayList list = new ArrayList();
		
		// SQL does no time filtering. last_modifytime is text that is compared after it is parsed
		// in Java, so every row of the account is read.
		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "account_id=?", new String[]{ accountId } , null);
		
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		
		while(cursor.moveToNext()){
			String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
			String lastModified = cursor.getString(cursor.getColumnIndex("last_modifytime"));
			int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
			long lastModifyTime;
			try {
				// Text with a trailing zone still parses, because DateFormat.parse stops where the
				// pattern ends. Text missing the seconds fails and counts as 0.
				lastModifyTime = dateFormat.parse(lastModified).getTime();
			} catch (ParseException e) {
				lastModifyTime = 0;
				e.printStackTrace();
			}
			// The comparison is strict, so a row stamped exactly at lastUpdate is not returned.
			if(lastModifyTime > lastUpdate){
				list.add(new ArticleRecord(accountId, articleId, lastModified, deleted + ""));
				if(deleted == 1){
					String where = "account_id=? and article_id=?";
					// A deleted row is reported once and then removed, so later calls no longer
					// return it.
					resolver.delete(CONTENT_URI, where, new String[]{ accountId, articleId });
				}
			}
		}
		
		closeCursor(cursor);
		
		return list;
	}
	
	/**
	 * Writes one row for the record's account and leaves the cache alone. The query decides
	 * between insert and update, so saving the same pair twice still leaves one row.
	 */
	public void saveArticle(int flag, TitleRecord titleRecord){

		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "account_id=? and article_id=?", 
				new String[] { titleRecord.accountId, titleRecord.articleId }, null);
		
		// Only flag 1 keeps the article; any other flag marks it deleted.
		int deleted = flag == 1 ? 0 : 1;
		
		// A new account/article pair gets a full row. An existing one only gets last_modifytime
		// and deleted changed; its other columns are kept.
		if(cursor.getCount() == 0){
			ContentValues values = new ContentValues();
			values.put("account_id", titleRecord.accountId);
			values.put("article_id", titleRecord.articleId);
			values.put("last_modifytime", titleRecord.lastModified);
			values.put("deleted", deleted);
			values.put("name", titleRecord.name);
			values.put("url", titleRecord.url);
			values.put("pub_date", titleRecord.pubDate);
			values.put("thumb_url", titleRecord.thumbUrl);
			values.put("author_name", titleRecord.authorName);
			values.put("author_id", titleRecord.authorId);
			values.put("cat_name", titleRecord.catName);
			values.put("cat_id", titleRecord.catId);
			values.put("pub_time", parseTime(titleRecord.pubDate));
			// pub_time stores parseTime's milliseconds, so loadAccount can sort by number instead
			// of by the pub_date text.
			resolver.insert(CONTENT_URI, values);
		} else if(cursor.getCount() > 0){
			ContentValues values = new ContentValues();
			values.put("last_modifytime", titleRecord.lastModified);
			values.put("deleted", deleted);
			// Matches on both ids, the same pair the query above looked up.
			resolver.update(CONTENT_URI, values, "account_id=? and article_id=?", 
					new String[]{ titleRecord.accountId, titleRecord.articleId });
		}
		
		closeCursor(cursor);
	}

	/**
	 * Rebuilds the cache from the provider. Switching to a real account first drops unassigned
	 * rows that are not deleted.
	 */
	public void loadAccount(String accountId) {
		// Cleared first, so entries from the previously loaded account never carry over into the
		// new one.
		cache.clear();
		
		// Only active unassigned rows are removed; deleted ones stay. AssignBookmarksTask calls
		// assignAccount first, so local bookmarks are moved before this runs.
		if(!accountId.equals("0")) // clean un-assigned articles
			resolver.delete(CONTENT_URI, "account_id=0 and deleted=0", null);
		
		// Newest pub_time comes first, and rows whose pub_date did not parse (pub_time 0) come
		// last.
		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "account_id=?", new String[] { accountId }, "pub_time desc");
		
		if(cursor.getCount() > 0){
			while(cursor.moveToNext()){
				String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
				String catName = cursor.getString(cursor.getColumnIndex("cat_name"));
				String catId = cursor.getString(cursor.getColumnIndex("cat_id"));
				String authorName = cursor.getString(cursor.getColumnIndex("author_name"));
				String authorId = cursor.getString(cursor.getColumnIndex("author_id"));
				String pubDate = cursor.getString(cursor.getColumnIndex("pub_date"));
				String lastModified = cursor.getString(cursor.getColumnIndex("last_modifytime"));
				int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
				
				// views 1 marks an active row. getActiveIds only returns entries with views 1.
				int views = (deleted == 0) ? 1 : 0;
				
				ArticleSummary as = new ArticleSummary(articleId, name, url, thumbUrl, catName,
						catId, authorName, authorId, pubDate, lastModified, views);

				// Keyed by article id. A second row with the same id, which insertArticles can
				// create, replaces the value but keeps the first entry's position in the
				// LinkedHashMap.
				cache.put(articleId, as);
			}
		}
		
		closeCursor(cursor);
	}
	
	/**
	 * Keeps cache and provider in step. The cache stores flag as views while the row stores the
	 * inverse in deleted, so flag 1 gives views 1 and deleted 0.
	 */
	public void updateArticle(String accountId, Article article, int flag, String lastModified){
		String articleId = article.getId();
		int deleted = flag == 1 ? 0 : 1;
		
		// The branch depends only on cache membership, with no query as in saveArticle. The cache
		// must therefore hold the same account as accountId for cache and table to agree.
		if(cache.containsKey(articleId)){
			ArticleSummary articleSummary = (ArticleSummary)cache.get(articleId);
			// The cached object is changed in place, so a summary obtained earlier from getArticle
			// shows the new views and lastModified.
			articleSummary.setViews(flag);
			articleSummary.setLastModified(lastModified);
			
			ContentValues values = new ContentValues();
			values.put("deleted", deleted);
			values.put("last_modifytime", lastModified);
			resolver.update(CONTENT_URI, values, "account_id=? and article_id=?", 
					new String[] { accountId, articleId });
		} else {
			String name = article.getName();
			String url = article.getSourceUrl();
			String thumbUrl = article.getThumbUrl();
			String authorName = article.getAuthorName();
			String authorId = article.getAuthorId();
			String catName = article.getCatName();
			String catId = article.getCatId();
			String pubDate = article.getPubDate();
			
			ArticleSummary articleSummary = new ArticleSummary(articleId, name, url
					, thumbUrl, catName, catId, authorName, authorId, pubDate, lastModified, flag);
			
			// A new entry goes to the end of the LinkedHashMap. A fresh bookmark is therefore
			// listed last until the next loadAccount sorts by pub_time again.
			cache.put(articleId, articleSummary);
			
			ContentValues values = new ContentValues();
			values.put("account_id", accountId);
			values.put("article_id", articleId);
			values.put("last_modifytime", lastModified);
			values.put("deleted", deleted);
			values.put("name", name);
			values.put("url", url);
			values.put("pub_date", pubDate);
			values.put("thumb_url", thumbUrl);
			values.put("author_name", authorName);
			values.put("author_id", authorId);
			values.put("cat_name", catName);
			values.put("cat_id", catId);
			values.put("pub_time", parseTime(pubDate));
			resolver.insert(CONTENT_URI, values);
		}
	}
	
	/**
	 * Inserts each summary as active with a fixed last_modifytime. Existing rows are not checked,
	 * so an id given twice yields two rows.
	 */
	public void insertArticles(String accountId, ArrayList data){
		// The cache is not touched; these rows show up there only after loadAccount.
		for(int i = 0; i < data.size(); i++){
			ArticleSummary summary = (ArticleSummary) data.get(i);
			
			ContentValues values = new ContentValues();
			values.put("account_id", accountId);
			values.put("article_id", summary.getId());
			values.put("last_modifytime", "2013-05-02 00:00:00");
			values.put("deleted", 0);
			values.put("name", summary.getName());
			values.put("url", summary.getUrl());
			values.put("pub_date", summary.getPubDate());
			values.put("thumb_url", summary.getThumbUrl());
			values.put("author_name", summary.getAuthorName());
			values.put("author_id", summary.getAuthorId());
			values.put("cat_name", summary.getCatName());
			values.put("cat_id", summary.getCatId());
			values.put("pub_time", parseTime(summary.getPubDate()));
			resolver.insert(CONTENT_URI, values);
		}
	}
	
	/**
	 * True only when a non-deleted row exists for the pair.
	 */
	public boolean hasArticle(String accountId, String articleId){
		// Reads the provider, not the cache, so it also sees rows written by saveArticle or
		// insertArticles.
		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "account_id=? and article_id=? and deleted=0", 
				new String[] { accountId, articleId }, null);
		int count = cursor.getCount();
		closeCursor(cursor);
		return count != 0;
	}
	
	public ArticleSummary getArticle(String id){
		synchronized (cache) {
			return (ArticleSummary)cache.get(id);
		}
	}
	
	/**
	 * Ids of cached summaries with views 1, in cache order. The lock is held for the whole
	 * iteration.
	 */
	public ArrayList getActiveIds(){
		ArrayList activeIds = new ArrayList();
		
		synchronized (cache) {
			Iterator iter = cache.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				ArticleSummary articleSummary = (ArticleSummary)entry.getValue();
				if(articleSummary.getViews() == 1){
					String id = (String)entry.getKey();
					activeIds.add(id);
				}
			}
		}
		
		return activeIds;
	}
	
	/**
	 * Counts every cached entry, including those with views 0, so it can be larger than
	 * getActiveIds().size().
	 */
	public int cacheSize(){
		return cache.size();
	}

	/**
	 * Counts in the provider, whichever account the cache currently holds.
	 */
	public int countActive(String accountId) {
		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "account_id=? and deleted=?", 
				new String[] { accountId, 0+"" }, null);
		int count = cursor.getCount();
		closeCursor(cursor);
		return count;
	}
	
	/**
	 * Also true for entries with views 0, which getActiveIds leaves out.
	 */
	public boolean isCached(String id){
		return cache.containsKey(id);
	}

	/**
	 * Moves every unassigned row (account_id "0") to the given account.
	 */
	public void assignAccount(String accountId) {
		ContentValues values = new ContentValues();
		values.put("account_id", accountId);
		// Deleted rows are moved as well, unlike countUnassigned and loadAccount's cleanup, which
		// only see deleted=0. The cache is left unchanged.
		resolver.update(CONTENT_URI, values, "account_id=?", new String[] { 0+"" });
	}
}
