/*
 * Plain holder of one changed account_article row. All four fields are strings; deleted is the
 * row's integer column as text, such as "0" or "1".
 */
package com.solvelin.datafunc;

/**
 * One local bookmark change, as SyncDeltaTask sends it to the server.
 */
public class ArticleRecord {
	public String userId;
	public String articleId;
	public String lastModified;
	public String deleted;
	
	public ArticleRecord(String userId, String articleId, String lastModified, String deleted) {
		this.userId = userId;
		this.articleId = articleId;
		this.lastModified = lastModified;
		this.deleted = deleted;
	}
}
