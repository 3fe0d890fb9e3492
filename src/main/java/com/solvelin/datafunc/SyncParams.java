package com.solvelin.datafunc;

public class SyncParams {
	final AuthorManager manager;
	String type;
	String name;
	String extra;
	String value;
	
	/**
	 * The constructor takes value before extra, which is not the order of the fields.
	 */
	public SyncParams(AuthorManager manager, String type, String name, String value, String extra){
		this.manager = manager;
		this.type = type;
		this.name = name;
		this.value = value;
		this.extra = extra;
	}
}
