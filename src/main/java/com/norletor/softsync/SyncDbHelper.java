/*
 * Opens the SQLite database sdc.db at schema version 4 and creates its tables. These are sync
 * tasks with remote address, port, credentials, local folder and integer option flags; a per-task
 * log; contacts keyed by imei; and messages between imei values, indexed on ts, fromimei and
 * toimei. Any upgrade sets SyncDatabase.upgraded and runs the create statements for the contact
 * and message tables only, leaving both task tables unchanged.
 */
package com.norletor.softsync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SyncDbHelper extends SQLiteOpenHelper {

	SyncDbHelper(Context context) {
		// Raising this version makes existing databases run onUpgrade on next open; the null
		// factory keeps the default cursors.
		super(context, "sdc.db", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses "if not exists", so running it against a database that already has
		// the table does nothing. Flag columns hold 0 or 1 as integers.
		db.execSQL("create table if not exists sdc_tasks ("
				+ "_TASKID integer primary key autoincrement, "
				+ "_TASKNAME text not null, "
				+ "_TASKMODE integer default 0, "
				+ "_REMOTEADDR text not null, "
				+ "_REMOTEPORT integer not null, "
				+ "_REMOTEUSERNAME text, "
				+ "_REMOTEPWD text, "
				+ "_LOCALFOLDER text not null, "
				+ "_SYNCSCEDULE integer default 0, "
				+ "_SYNCWIFI integer default 1, "
				+ "_SYNCMOBILE integer default 0, "
				+ "_MULTITHREAD integer default 1, "
				+ "_DELETELOCAL integer default 0, "
				+ "_SECUREFTP integer default 0, "
				+ "_PROGRESS integer default 0, "
				+ "_RESULT integer default 0, "
				+ "_TIMESTAMP integer default 0, "
				+ "_NOTE text"
				+ ");");
		
		// _TASKID is not declared a foreign key, so SQLite does nothing to log rows when their
		// task row is deleted.
		db.execSQL("create table if not exists sdc_tasks_log ("
				+ "_ROWID integer primary key autoincrement, "
				+ "_TASKID integer not null,"
				+ "_RESULT text, "
				+ "_TIMESTAMP integer default 0, "
				+ "_NOTE text"
				+ ");");

		db.execSQL("create table if not exists sdc_anyness_contact ("
				+ "id integer primary key autoincrement, "
				+ "imei text not null, "
				+ "nickname text not null, "
				+ "email text, "
				+ "model text, "
				+ "brand text, "
				+ "lastseen integer default 0, "
				+ "lastupdate integer default 0, "
				+ "msgtocount integer default 0, "
				+ "whatsup text, "
				+ "avatar text"
				+ ");");
		
		db.execSQL("create table if not exists sdc_nearby_msgs ("
				+ "id integer primary key autoincrement, "
				+ "toimei text not null, "
				+ "fromimei text not null, " 
				+ "content text not null, "
				+ "ts integer default 0, "
				+ "extra text, "
				+ "status integer default 0"
				+ ");");
		
		// SQLite index names share one namespace per database, so an index named ts, fromimei or
		// toimei on another table would make these statements skip silently.
		db.execSQL("CREATE INDEX IF NOT EXISTS ts ON sdc_nearby_msgs(ts);");
		db.execSQL("CREATE INDEX IF NOT EXISTS fromimei ON sdc_nearby_msgs(fromimei);");
		db.execSQL("CREATE INDEX IF NOT EXISTS toimei ON sdc_nearby_msgs(toimei);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion is never consulted, so upgrading from any earlier version runs the same
		// statements.
		SyncDatabase.upgraded = true;
		// The contact and message tables are created on every upgrade
		db.execSQL("create table if not exists sdc_anyness_contact ("
				+ "id integer primary key autoincrement, "
				+ "imei text not null, "
				+ "nickname text not null, "
				+ "email text, "
				+ "model text, "
				+ "brand text, "
				+ "lastseen integer default 0, "
				+ "lastupdate integer default 0, "
				+ "msgtocount integer default 0, "
				+ "whatsup text, "
				+ "avatar text"
				+ ");");
		
		// These statements mirror onCreate's and must be changed together, or fresh and upgraded
		// installs will end up with different schemas.
		db.execSQL("create table if not exists sdc_nearby_msgs ("
				+ "id integer primary key autoincrement, "
				+ "toimei text not null, "
				+ "fromimei text not null, " 
				+ "content text not null, "
				+ "ts integer default 0, "
				+ "extra text, "
				+ "status integer default 0"
				+ ");");
		
		db.execSQL("CREATE INDEX IF NOT EXISTS ts ON sdc_nearby_msgs(ts);");
		db.execSQL("CREATE INDEX IF NOT EXISTS fromimei ON sdc_nearby_msgs(fromimei);");
		db.execSQL("CREATE INDEX IF NOT EXISTS toimei ON sdc_nearby_msgs(toimei);");
		// The switch has only a default case, so newVersion adds no steps.
		switch (newVersion) {
		default:
			break;
		}
	}
}
