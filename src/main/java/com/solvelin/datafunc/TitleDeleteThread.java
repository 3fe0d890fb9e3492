/*
 * Deletes the title rows whose article_id is in the given list, using one provider call on its own
 * thread.
 */
package com.solvelin.datafunc;

import android.database.DatabaseUtils;

import java.util.ArrayList;

public class TitleDeleteThread extends Thread {
	final TitleStore owner;
	
	ArrayList ids;
	
	public TitleDeleteThread(TitleStore owner, ArrayList ids) {
		this.owner = owner;
		this.ids = ids;
	}
	
	public void run() {
		int articlesToDelete = ids.size();
		String whereClause = "article_id in (";
		// Ids a and b give article_id in ('a', 'b'); TitleStore starts this thread only with a
		// non-empty list.
		for(int ii = 0; ii < articlesToDelete; ii++) {
			// ids are quoted so they cannot alter the where clause
			if (ii != articlesToDelete - 1) {
				whereClause += DatabaseUtils.sqlEscapeString((String) ids.get(ii)) + ", ";
			} else {
				whereClause += DatabaseUtils.sqlEscapeString((String) ids.get(ii)) + ")";
			}
		}
		owner.resolver.delete(TitleStore.TITLE_URI, whereClause, null);
	}
}
