/*
 * Keeps per-entry user data in a private SQLite database: comment text in table info, and
 * favourites as the presence of a row in table favourite, both keyed by an entry name. Both tables
 * are created on construction if missing, and close() ends use of the connection.
 */
package com.org.notfallmedizin.demo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserDatabaseClass {
	private static final String USER_DB = "user_db";

	Context context;

	SQLiteDatabase database;

	public UserDatabaseClass(Context context) {
		super();
		this.context = context;
		database = context.openOrCreateDatabase(USER_DB, Context.MODE_PRIVATE, null);

		database.execSQL("CREATE TABLE IF NOT EXISTS info (id varchar(255) PRIMARY KEY,comment text,favourite integer)");
		database.execSQL("CREATE TABLE IF NOT EXISTS favourite (id varchar(255) PRIMARY KEY)");
	}

	public void close() {
		database.close();
	}

	public void setComment(String id, String comment) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("comment", comment);
		// Replacing on conflict makes this an upsert by id, so the latest text wins.
		database.insertWithOnConflict("info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns true only when a favourite row exists for id.
	 */
	public boolean getFavourite(String id) {
		Cursor c = database.rawQuery("SELECT * FROM favourite WHERE id = ?", new String[] { id });
		boolean fav = true;
		if (c.moveToFirst()) {
			c.close();
		} else {
			fav = false;
			c.close();
		}
		return fav;
	}

	/**
	 * Deleting an absent id or re-inserting an existing one changes nothing more, so repeated
	 * calls have the same effect.
	 */
	public void setFavourite(String id, boolean fav) {
		if (!fav) {
			database.delete("favourite", "id = ?", new String[] { id });
		} else {
			Log.d(id, fav + "");
			ContentValues values = new ContentValues();
			values.put("id", id);
			database.insertWithOnConflict("favourite", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Returns "" when no row exists for id.
	 */
	public String getComment(String id) {
		Cursor c = database.rawQuery("SELECT comment FROM info WHERE id = ?", new String[] { id });
		String comment;
		if (c.moveToFirst()) {
			comment = c.getString(0);
			c.close();
		} else {
			comment = "";
			c.close();
		}
		return comment;
	}

	@Override
	protected void finalize() throws Throwable {
		if (database != null) {
			database.close();
		}
		super.finalize();
	}

}
