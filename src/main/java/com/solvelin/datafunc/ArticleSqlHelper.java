/*
 * Opens silicondb.db at version 7, builds the tables from ArticleDatabase's statements and
 * upgrades older files step by step.
 */
package com.solvelin.datafunc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ArticleSqlHelper extends SQLiteOpenHelper {
	
	final ArticleDatabase schema;

	public ArticleSqlHelper(ArticleDatabase schema, Context context) {
		super(context, "silicondb.db", null, 7);
		this.schema = schema;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(schema.sqlTitle);
		db.execSQL(schema.sqlArticle);
		db.execSQL(schema.sqlAuthor);
		db.execSQL(schema.sqlAccountAuthor);
		db.execSQL(schema.sqlAccountArticle);
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are independent, so a version 1 file passes through each of them in order.
		if(oldVersion < 2){
			db.execSQL("DROP TABLE IF EXISTS author");
			onCreate(db);
		}
		
		if(oldVersion < 4){
			db.execSQL("ALTER TABLE article ADD COLUMN thumb_url text");
		}
		
		// Below version 2 this is skipped because that step recreated author with the column
		// already.
		if(oldVersion < 5 && oldVersion >= 2){
			db.execSQL("ALTER TABLE author ADD COLUMN last_modifytime text");
		}
		
		if(oldVersion < 6){
			db.execSQL(schema.sqlAccountAuthor);
		}
		
		if(oldVersion < 7){
			db.execSQL("DROP TABLE IF EXISTS category");
			db.execSQL(schema.sqlAccountArticle);
		}
	}
	
}
