/*
 * Holds an article id and a page number, both fixed in the constructor. getBookmarks builds one of
 * these with page 0 for every active bookmark.
 */
package com.solvelin.datafunc;

import java.io.Serializable;

/**
 * One row of an article list: the article id and the page it was loaded from. Lists of these are
 * passed in bundles and intents, so it is Serializable.
 */
public class ArticleItem implements Serializable {
	private String id;
	private int page;
	
	public ArticleItem(String id, int page) {
		this.id = id;
		this.page = page;
	}
	
	public String getId() {
		return id;
	}
	
	public int getPage() {
		return page;
	}
}
