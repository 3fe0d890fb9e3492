/*
 * Content provider that exposes five ArticleDatabase tables under one authority, where each URI
 * path names the table of the same name. Every operation matches the URI and then forwards to the
 * matching SQLiteDatabase call for that table. The caller's selection, values and sort order are
 * passed through unchanged.
 */
package com.solvelin.datafunc;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SiliconProvider extends ContentProvider{
	/**
	 * Public and non-final, but URI_MATCHER reads it once during class initialization, so changing
	 * it later does not change matching.
	 */
	public static String AUTHORITY = "com.solvelin.datafunc.SiliconProvider";
	// Uri_Matcher
	private static final int TABLE_TITLE = 1;
	private static final int TABLE_ARTICLE = 3;
	private static final int TABLE_AUTHOR = 4;
	private static final int TABLE_ACCOUNT_AUTHOR = 5;
	private static final int TABLE_ACCOUNT_ARTICLE = 6;
	
	private static final UriMatcher URI_MATCHER = buildUriMatcher();
	/**
	 * Created in onCreate, so no operation can work before onCreate has run.
	 */
	private ArticleDatabase dbHelper;

	private static UriMatcher buildUriMatcher(){
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, "title", TABLE_TITLE);
		matcher.addURI(AUTHORITY, "article", TABLE_ARTICLE);
		matcher.addURI(AUTHORITY,"author",TABLE_AUTHOR);
		matcher.addURI(AUTHORITY, "account_author", TABLE_ACCOUNT_AUTHOR);
		matcher.addURI(AUTHORITY,"account_article",TABLE_ACCOUNT_ARTICLE);
		return matcher;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getDatabase();
		int ret = 0;
		switch (URI_MATCHER.match(uri)) {
			case TABLE_TITLE:
				ret = db.delete("title", selection, selectionArgs);
				break;
			case TABLE_ARTICLE:
				ret = db.delete("article", selection, selectionArgs);
				break;
			case TABLE_AUTHOR:
				ret = db.delete("author", selection, selectionArgs);
				break;
			case TABLE_ACCOUNT_AUTHOR:
				ret = db.delete("account_author", selection, selectionArgs);
				break;
			case TABLE_ACCOUNT_ARTICLE:
				ret = db.delete("account_article", selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unkow Uri:" + uri );
		}
		return ret;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getDatabase();
		Uri resultUri;
		long rowId = 0;
		switch (URI_MATCHER.match(uri)) {
			case TABLE_TITLE:
				// The second argument is SQLite's null-column hack, which is only used when values
				// is empty.
				rowId = db.insert("title", "table", values);
				resultUri = ContentUris.withAppendedId(uri,rowId);
				break;
			case TABLE_ARTICLE:
				rowId = db.insert("article", "article", values);
				resultUri = ContentUris.withAppendedId(uri,rowId);
				break;
			case TABLE_AUTHOR:
				rowId = db.insert("author", "author", values);
				resultUri = ContentUris.withAppendedId(uri,rowId);
				break;
			case TABLE_ACCOUNT_AUTHOR:
				rowId = db.insert("account_author", "account_author", values);
				resultUri = ContentUris.withAppendedId(uri,rowId);
				break;
			case TABLE_ACCOUNT_ARTICLE:
				rowId = db.insert("account_article", "account_article", values);
				resultUri = ContentUris.withAppendedId(uri,rowId);
				break;
			default:
				throw new IllegalArgumentException("Unkow Uri:" + uri );
		}
		return resultUri;
	}
	
	@Override
	public boolean onCreate() {
		dbHelper = new ArticleDatabase(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getDatabase();
		Cursor c;
		switch (URI_MATCHER.match(uri)) {
			case TABLE_TITLE:
				c = db.query("title", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case TABLE_ARTICLE:
				c = db.query("article", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case TABLE_AUTHOR:
				c = db.query("author", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case TABLE_ACCOUNT_AUTHOR:
				c = db.query("account_author", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case TABLE_ACCOUNT_ARTICLE:
				c = db.query("account_article", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unkow Uri:" + uri );
		}
		return c;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getDatabase();
		int ret = 0;
		switch (URI_MATCHER.match(uri)) {
			case TABLE_TITLE:
					ret = db.update("title", values, selection, selectionArgs);
			break;
			case TABLE_ARTICLE:
					ret = db.update("article", values, selection, selectionArgs);
				break;
			case TABLE_AUTHOR:
					ret = db.update("author", values, selection, selectionArgs);
				break;
			case TABLE_ACCOUNT_AUTHOR:
					ret = db.update("account_author", values, selection, selectionArgs);
				break;
			case TABLE_ACCOUNT_ARTICLE:
					ret = db.update("account_article", values, selection, selectionArgs);
				break;
			default:
		}
		return ret;
	}
}
