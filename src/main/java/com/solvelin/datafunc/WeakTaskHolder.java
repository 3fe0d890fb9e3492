/*
 * Holds an ArticleFetchTask weakly, so get yields null once the task is collected.
 */
package com.solvelin.datafunc;

import java.lang.ref.WeakReference;

class WeakTaskHolder {
	
	private final WeakReference ref;
	
	public WeakTaskHolder(ArticleFetchTask task){
		ref = new WeakReference(task);
	}
	
	public ArticleFetchTask get(){
		return (ArticleFetchTask) ref.get();
	}
}
