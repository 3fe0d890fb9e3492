/*
 * LoadAuthorPageTask starts it after caching the topics and sending their ids. saveAuthor runs
 * once per topic on this thread, and no result is reported.
 */
package com.solvelin.datafunc;

import com.solvelin.feed.Topic;

import java.util.ArrayList;

/**
 * Writes each fetched author to the author table in list order on its own thread.
 */
public class SaveTopicsThread extends Thread {
	final AuthorManager manager;
	
	ArrayList topics;
	
	public SaveTopicsThread(AuthorManager manager, ArrayList topics) {
		this.manager = manager;
		this.topics = topics;
	}
	
	public void run() {
		for (int i = 0; i < topics.size(); i++) {
			manager.saveAuthor((Topic) topics.get(i));
		}
	}
}
