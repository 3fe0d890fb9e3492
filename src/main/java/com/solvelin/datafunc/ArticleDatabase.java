/*
 * Keeps the CREATE TABLE statements for the app's local article store and hands out a writable
 * SQLite database. The constructor passes this object to ArticleSqlHelper as its schema, so the
 * helper's create and upgrade steps read the statement strings from here.
 */
package com.solvelin.datafunc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ArticleDatabase {
	private ArticleSqlHelper helper;
	
	/**
	 * Each statement uses IF NOT EXISTS, so running it again on a database that already has the
	 * table does nothing, as happens when an upgrade reruns creation.
	 */
	String sqlTitle = "CREATE TABLE IF NOT EXISTS title (_id integer primary key autoincrement, article_id text, "
			+ "name text,url text, thumb_url text, cat_name text, cat_id text, author_name text, "
			+ "author_id text, pub_date text, last_modify text, time integer, lang text, saved integer)";
	
	String sqlCategory = "CREATE TABLE IF NOT EXISTS category (_id integer primary key autoincrement, article_id text, "
			+ "cat_name text, cat_id text)";
	
	String sqlArticle = "CREATE TABLE IF NOT EXISTS article (_id integer primary key autoincrement, article_id text, "
			+ "name text, url text, description text, cat_name text, cat_id text, author_name text, "
			+ "author_id text, pub_date text, last_modify text, time integer, views text, source_url text, lang text, saved integer, "
			+ "thumb_url text)";
	
	String sqlAuthor = "CREATE TABLE IF NOT EXISTS author("
			+ "_id integer primary key autoincrement, author_id text, "
			+ "author_name text, author_desc text, follower_count text, subscribe integer, lang text, "
			+ "last_modifytime text)";
	
	String sqlAccountAuthor = "CREATE TABLE IF NOT EXISTS account_author("
			+ "_id integer primary key autoincrement, "
			+ "author_id text, account_id text)";
	
	String sqlAccountArticle = "CREATE TABLE IF NOT EXISTS account_article("
			+ "_id integer primary key autoincrement, "
			+ "account_id text, article_id text, last_modifytime text, deleted integer, name text, url text, "
			+ "pub_date text, thumb_url text, author_name text, author_id text, cat_name text, cat_id text, "
			+ "pub_time integer)";
	
	public ArticleDatabase(Context context){
		helper = new ArticleSqlHelper(this, context);
	}
	
	/**
	 * The helper returns its open database or opens it, first running onCreate or onUpgrade when
	 * the file is new or at an older version.
	 */
	public SQLiteDatabase getDatabase(){
		return helper.getWritableDatabase();
	}

}
