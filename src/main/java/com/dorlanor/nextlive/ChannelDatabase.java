/*
 * Keeps the channel list in table chlist of a private SQLite file. The insert, clear and close
 * calls use the handle that open sets, so open must come first, and callers can also query that
 * handle directly through getDatabase.
 */
package com.dorlanor.nextlive;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

// The box's channels, kept in the table chlist that MainActivity lists.
public class ChannelDatabase {
	private final Context context;
	private SQLiteDatabase database;

	public ChannelDatabase(Context context) {
		this.context = context;
	}

	public void open() {
		database = context.openOrCreateDatabase("nextlive.db", Context.MODE_PRIVATE, null);
		// The "if not exists" clause lets open run on every start without failing when the table
		// is already there.
		database.execSQL("create table if not exists chlist (_id integer primary key autoincrement, chid integer, lcn integer, name text)");
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void clearChannels() {
		database.delete("chlist", null, null);
	}

	public void insertChannel(int chid, String name, int lcn) {
		ContentValues values = new ContentValues();
		values.put("chid", chid);
		values.put("lcn", lcn);
		values.put("name", name);
		database.insert("chlist", null, values);
	}

	public void close() {
		database.close();
	}
}
