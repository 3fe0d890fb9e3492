/*
 * Writes each article summary in the given list, in list order, to the owner's title store on its
 * own background thread.
 */
package com.solvelin.datafunc;

import com.solvelin.feed.ArticleSummary;

import java.util.ArrayList;

public class ArticleSaveThread extends Thread {
	final TitleListManager owner;
	
	ArrayList articles;
	
	public ArticleSaveThread(TitleListManager owner, ArrayList arts) {
		this.owner = owner;
		this.articles = arts;
	}
	
	public void run() {
		for (int ii = 0; ii < articles.size(); ii++) {
			owner.pageStore.saveTitle((ArticleSummary) articles.get(ii));
		}
	}
}
