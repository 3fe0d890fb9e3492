/*
 * Holds one bookmark row as twelve public, mutable strings, with no parsing or checking of its
 * own. The constructor assigns its arguments in parameter order, so callers must pass them in
 * exactly that order: every parameter is a String, and the compiler cannot catch two swapped
 * values.
 */
package com.solvelin.datafunc;

/**
 * One bookmark row as the server sends it, merged into the bookmark store by ParseArticlesTask.
 */
public class TitleRecord {
	public String accountId;
	public String articleId;
	public String lastModified;
	public String deleted;
	public String name;
	public String url;
	public String pubDate;
	public String thumbUrl;
	public String authorName;
	public String authorId;
	public String catName;
	public String catId;
	
	public TitleRecord(String accountId, String articleId, String lastModified, String deleted,
			String name, String url, String pubDate, String thumbUrl,
			String authorName, String authorId, String catName, String catId) {
		this.accountId = accountId;
		this.articleId = articleId;
		this.lastModified = lastModified;
		this.deleted = deleted;
		this.name = name;
		this.url = url;
		this.pubDate = pubDate;
		this.thumbUrl = thumbUrl;
		this.authorName = authorName;
		this.authorId = authorId;
		this.catName = catName;
		this.catId = catId;
	}
}
