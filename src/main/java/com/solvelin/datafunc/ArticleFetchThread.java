/*
 * Background thread that fetches one page of article summaries for a TitleListManager and caches
 * each in its pageStore. run builds a URL from type, cacheKey, page and the owner's language,
 * region, userId or keyword. Type 5 fetches JSON text and parses it; every other type goes through
 * the owner's XML file download and loader. After caching, the thread sleeps three seconds and
 * then removes the page number, as a string, from owner.pageCache.
 */
package com.solvelin.datafunc;

import com.solvelin.feed.ArticleSummary;
import com.solvelin.util.HttpUtil;
import com.solvelin.util.ServerConfig;

import java.io.File;
import java.util.ArrayList;

public class ArticleFetchThread extends Thread {
	final TitleListManager owner;
	ArrayList articles;
	int type;
	/**
	 * Serves as both the path segment after /content/articles and the file key passed to
	 * getXmlFile.
	 */
	String cacheKey = "";
	int page;
	
	/* type 
	 *  1: stream  2: search  3: follow  5: newsfeed
	 */
	public ArticleFetchThread(TitleListManager owner, int type, String cacheKey, int page) {
		this.owner = owner;
		this.type = type;
		this.cacheKey = cacheKey;
		this.page = page;
	}

	@Override
    public void run() {
        super.run();
        String urlString = "";
        if (type == 1) {
        	urlString = ServerConfig.getUrl() + "/content/articles"
				+ "/" + cacheKey + "?page=" + page + "&lang=" + owner.language
				+ (owner.region == null ? "" : "&region=" + owner.region);
        	
        } else if (type == 3) {
			urlString = ServerConfig.getUrl() + "/content/articles"
					+ "/" + cacheKey + "?page=" + page + "&lang=" + owner.language
					+ "&user=" + owner.userId;
		} else if (type == 2) {
			urlString = ServerConfig.getUrl() + "/content/search"
					+ "/?keyword=" + owner.keyword + "&lang=" + owner.language +"&type=article"
					+ "&page=" + page;
			
        }else if (type == 5) {
        	urlString = "http://newsfeed.example/user/newsfeed" + "?page=" + page+ "&lang=" + owner.language;
        }
        // An unknown type leaves urlString empty and still takes the file branch below.
        if (type == 5) {
        	String jsonString = 
        			HttpUtil.fetchString(urlString);
				articles = owner.parseArticles(jsonString);
        } else {
        	File xmlFile = owner.getXmlFile(cacheKey, urlString);
			articles = owner.loadArticles(xmlFile);
        }

        // Summaries are keyed by their own id, so a repeated id replaces the earlier entry.
        for (int i = 0; i < articles.size(); i++)  {
        	ArticleSummary summary = (ArticleSummary) articles.get(i);
        	owner.pageStore.cacheTitle(summary.getId(), summary);
        }
        try {  
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Runs even after an interrupt, so the key for this page (for example "2" for page 2)
			// is always removed.
			owner.pageCache.remove(page + "");
		}
    }
	

}
