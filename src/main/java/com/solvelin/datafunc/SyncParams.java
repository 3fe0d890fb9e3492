/*
 * Holds one set of author sync values, set once in the constructor, which takes the author id
 * before the deleted value.
 */
package com.solvelin.datafunc;

public class SyncParams {
	final AuthorManager manager;
	String lastModified;
	String userId;
	String deleted;
	String authorId;
	
	public SyncParams(AuthorManager manager, String lastModified, String userId, String authorId, String deleted){
		this.manager = manager;
		this.lastModified = lastModified;
		this.userId = userId;
		this.authorId = authorId;
		this.deleted = deleted;
	}
}
