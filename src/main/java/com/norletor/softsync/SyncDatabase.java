/*
 * Wraps one SQLite file, opened through an inner SQLiteOpenHelper, and gives the app table-level
 * reads and writes for sync tasks and their logs, nearby contacts, nearby messages and a transfer
 * log. A caller must call open() first. It stores the writable handle in a field that every method
 * reads, and close() clears the open flag so open() can run again. Rows are mapped to and from
 * SyncTask, SyncRecord, UserRecord and TransferRecord column by column, and several record getters
 * are stored under columns with unrelated names. Reads swallow SQL errors and return null, -1, 0,
 * false or an empty list; the int-returning inserts report 0 on success and 3 otherwise.
 */
package com.norletor.softsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.valsadex.util.SdcUtils;
import com.norletor.anyness.SyncRecord;
import com.norletor.anyness.TransferRecord;
import com.norletor.anyness.UserRecord;
import com.norletor.softdatacable.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncDatabase {
    /**
     * Set to true by DatabaseHelper.onUpgrade when an older database file is upgraded. Nothing in
     * this class resets it, so it stays true for the rest of the process.
     */
    public static boolean upgraded = false;

    private final Context context;
    /**
     * Owns the connection; close() goes through it, and open() obtains the writable handle from
     * it.
     */
    private DatabaseHelper helper;
    /**
     * Stays null until open() succeeds. Methods that guard against null do nothing or return their
     * failure value when it is null.
     */
    private SQLiteDatabase database;
    /**
     * Keeps open() idempotent: repeated calls reuse the existing handle until close() clears this
     * flag.
     */
    private boolean opened;

    public SyncDatabase(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(this.context);
    }

    /**
     * Creates or migrates the "sdc.db" file at schema version 5. onCreate builds all six tables
     * plus the message indexes on a fresh install. onUpgrade re-creates, with IF NOT EXISTS, only
     * the tables and indexes added since the early schema.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "sdc.db", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SDC tasks table
            db.execSQL("create table if not exists sdc_tasks (_TASKID integer primary key autoincrement, _TASKNAME text not null, _TASKMODE integer default 0, _REMOTEADDR text not null, _REMOTEPORT integer not null, _REMOTEUSERNAME text, _REMOTEPWD text, _LOCALFOLDER text not null, _SYNCSCEDULE integer default 0, _SYNCWIFI integer default 1, _SYNCMOBILE integer default 0, _MULTITHREAD integer default 1, _DELETELOCAL integer default 0, _SECUREFTP integer default 0, _PROGRESS integer default 0, _RESULT integer default 0, _TIMESTAMP integer default 0, _NOTE text);");

            // task log table
            db.execSQL("create table if not exists sdc_tasks_log (_ROWID integer primary key autoincrement, _TASKID integer not null,_RESULT text, _TIMESTAMP integer default 0, _NOTE text);");

            // contact table
            db.execSQL("create table if not exists sdc_anyness_contact (id integer primary key autoincrement, imei text not null, nickname text not null, email text, model text, brand text, lastseen integer default 0, lastupdate integer default 0, msgtocount integer default 0, whatsup text, avatar text);");

            // local message table
            db.execSQL("create table if not exists sdc_nearby_msgs (id integer primary key autoincrement, toimei text not null, fromimei text not null, content text not null, ts integer default 0, extra text, status integer default 0);");

            // indexes on the message table
            db.execSQL("CREATE INDEX IF NOT EXISTS ts ON sdc_nearby_msgs(ts);");
            // Together with the ts index, these let lookups by sender, recipient or timestamp on
            // sdc_nearby_msgs use an index. getMessages filters on toimei/fromimei, and
            // hasMessageAt and deleteMessagesAt filter on ts.
            db.execSQL("CREATE INDEX IF NOT EXISTS fromimei ON sdc_nearby_msgs(fromimei);");
            db.execSQL("CREATE INDEX IF NOT EXISTS toimei ON sdc_nearby_msgs(toimei);");

            // sync log table
            db.execSQL("create table if not exists sdc_sync_log (rowid integer primary key autoincrement, peerimei text not null, name text, size integer default 0, start integer default 0, issend integer default 0, error text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // Recorded before any statement runs, so the flag is already true even if a later
            // statement throws.
            SyncDatabase.upgraded = true;
            // firstly tried to create all new tables
            db.execSQL("create table if not exists sdc_anyness_contact (id integer primary key autoincrement, imei text not null, nickname text not null, email text, model text, brand text, lastseen integer default 0, lastupdate integer default 0, msgtocount integer default 0, whatsup text, avatar text);");
            // local message table
            db.execSQL("create table if not exists sdc_nearby_msgs (id integer primary key autoincrement, toimei text not null, fromimei text not null, content text not null, ts integer default 0, extra text, status integer default 0);");
            // indexes on the message table
            db.execSQL("CREATE INDEX IF NOT EXISTS ts ON sdc_nearby_msgs(ts);");
            // Each statement uses IF NOT EXISTS, so upgrading a file that already has these
            // objects leaves them and their rows untouched.
            db.execSQL("CREATE INDEX IF NOT EXISTS fromimei ON sdc_nearby_msgs(fromimei);");
            db.execSQL("CREATE INDEX IF NOT EXISTS toimei ON sdc_nearby_msgs(toimei);");

            // Because the helper is always built with version 5, newVer is 5 here and the sync log
            // table is created on every upgrade, whatever oldVer was.
            switch (newVer) {
                case 5:
                    // sync log table
                    db.execSQL("create table if not exists sdc_sync_log (rowid integer primary key autoincrement, peerimei text not null, name text, size integer default 0, start integer default 0, issend integer default 0, error text);");
                default:
                    break;
            }
        }
    }

    /**
     * Returns this, so calls can chain, as in new SyncDatabase(ctx).open().getTasks(). If
     * getWritableDatabase throws, the trace is printed, opened stays false and database keeps its
     * previous value, which is null on first use.
     */
    public SyncDatabase open() {
        if (!this.opened) {
            try {
                this.database = this.helper.getWritableDatabase();
                this.opened = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Closes the helper's database and clears opened so the next open() fetches a new handle. The
     * database field still refers to the closed handle until then.
     */
    public void close() {
        this.helper.close();
        this.opened = false;
    }

    /**
     * Returns a cursor already on its first row, ordered oldest first, or null when there are no
     * logs or the query fails. The caller owns a non-null cursor and must close it.
     */
    public Cursor getTaskLogs(int taskId) {
        Cursor cursor = null;
        try {
            String firstSql = "SELECT * FROM sdc_tasks_log WHERE _TASKID=" + taskId + " ORDER BY _TIMESTAMP ASC";
            // If open() never succeeded, database is null and this call throws
            // NullPointerException. The generic catch below absorbs it and the method returns
            // null.
            cursor = this.database.rawQuery(firstSql, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }
        // An empty cursor is closed here rather than returned, so callers only need to test for
        // null, not for zero rows.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Removes every log row of the task and leaves the sdc_tasks row itself in place; deleteTask
     * removes both.
     */
    public void deleteTaskLogs(int taskId) {
        if (database == null) {
            return;
        }
        database.delete("sdc_tasks_log", "_TASKID=" + taskId, null);
    }

    /**
     * Lists tasks newest id first, leaving out any row whose _TASKMODE is 2. The result is null,
     * not an empty list, when nothing matches or the query fails.
     */
    public List<SyncTask> getTasks() {
        List<SyncTask> tasks = null;
        Cursor cursor = null;
        try {
            String firstSql = "SELECT * FROM sdc_tasks WHERE _TASKMODE!=2 ORDER BY _TASKID DESC";
            cursor = this.database.rawQuery(firstSql, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }

        if (cursor != null && cursor.getCount() > 0) {
            // 有记录
            cursor.moveToFirst();
            tasks = new ArrayList<SyncTask>();
            // Column indexes are looked up once, before the loop, and reused for every row.
            int colTaskId = cursor.getColumnIndex("_TASKID");
            int colTaskName = cursor.getColumnIndex("_TASKNAME");
            int colMode = cursor.getColumnIndex("_TASKMODE");
            int colRemoteUrl = cursor.getColumnIndex("_REMOTEADDR");
            int colRemotePort = cursor.getColumnIndex("_REMOTEPORT");
            int colRemoteUserName = cursor.getColumnIndex("_REMOTEUSERNAME");
            int colLocalFolder = cursor.getColumnIndex("_LOCALFOLDER");
            int colDuration = cursor.getColumnIndex("_SYNCSCEDULE");
            int colFromWifi = cursor.getColumnIndex("_SYNCWIFI");
            int colFromMobile = cursor.getColumnIndex("_SYNCMOBILE");
            int colMultiThread = cursor.getColumnIndex("_MULTITHREAD");
            int colDeleteLocal = cursor.getColumnIndex("_DELETELOCAL");
            int colSecure = cursor.getColumnIndex("_SECUREFTP");
            int colResult = cursor.getColumnIndex("_RESULT");
            int colTimestamp = cursor.getColumnIndex("_TIMESTAMP");
            int colNote = cursor.getColumnIndex("_NOTE");
            do {
                // This list form leaves out the password ("") and the progress (0); the port is kept
                // for the list's "browse remote". getTask(int) loads the full row.
                SyncTask task = new SyncTask(cursor.getString(colTaskName),
                        cursor.getInt(colMode),
                        cursor.getString(colRemoteUrl),
                        cursor.getInt(colRemotePort),
                        cursor.getString(colRemoteUserName),
                        "",
                        cursor.getString(colLocalFolder),
                        cursor.getInt(colDuration),
                        cursor.getInt(colFromWifi),
                        cursor.getInt(colFromMobile),
                        cursor.getInt(colMultiThread),
                        cursor.getInt(colDeleteLocal),
                        cursor.getInt(colSecure),
                        cursor.getString(colNote),
                        0,
                        cursor.getInt(colResult));
                task.setTaskId(cursor.getInt(colTaskId));
                // The list form carries _TIMESTAMP, read as a long, so the list can show when each
                // task last finished.
                task.setTimestamp(cursor.getLong(colTimestamp));
                tasks.add(task);
            } while (cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // The cursor is closed on both branches before returning, so callers only hold plain
        // SyncTask objects.
        return tasks;
    }

    /**
     * Appends a log row only when the database is open; otherwise the call is silently dropped.
     * Rows are read back by getTaskLogs in _TIMESTAMP order.
     */
    public void insertTaskLog(int taskId, String result, long timestamp, String note) {
        ContentValues contentValues = null;
        if (this.database != null) {
            contentValues = new ContentValues();
            contentValues.put("_TASKID", taskId);
            contentValues.put("_RESULT", result);
            contentValues.put("_TIMESTAMP", timestamp);
            contentValues.put("_NOTE", note);
            this.database.insert("sdc_tasks_log", null, contentValues);
        }
    }

    /**
     * Returns the _RESULT column of one task, or -1 when the id matches no row or the query fails.
     */
    public int getTaskResult(int taskId) {
        int result = -1;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM sdc_tasks WHERE _TASKID=" + taskId;
            cursor = this.database.rawQuery(sql, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {}

        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            result = cursor.getInt(cursor.getColumnIndex("_RESULT"));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Loads the full row, including _REMOTEPWD and _PROGRESS. Returns null unless exactly one row
     * matches.
     */
    public SyncTask getTask(int taskId) {
        SyncTask task = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM sdc_tasks WHERE _TASKID = " + taskId + " ORDER BY _TASKID DESC LIMIT 1";
            cursor = this.database.rawQuery(sql, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {}

        if (cursor != null && cursor.getCount() == 1) {
            // 有记录
            cursor.moveToFirst();
            task = new SyncTask(cursor.getString(cursor.getColumnIndex("_TASKNAME")),
                    cursor.getInt(cursor.getColumnIndex("_TASKMODE")),
                    cursor.getString(cursor.getColumnIndex("_REMOTEADDR")),
                    cursor.getInt(cursor.getColumnIndex("_REMOTEPORT")),
                    cursor.getString(cursor.getColumnIndex("_REMOTEUSERNAME")),
                    cursor.getString(cursor.getColumnIndex("_REMOTEPWD")),
                    cursor.getString(cursor.getColumnIndex("_LOCALFOLDER")),
                    cursor.getInt(cursor.getColumnIndex("_SYNCSCEDULE")),
                    cursor.getInt(cursor.getColumnIndex("_SYNCWIFI")),
                    cursor.getInt(cursor.getColumnIndex("_SYNCMOBILE")),
                    cursor.getInt(cursor.getColumnIndex("_MULTITHREAD")),
                    cursor.getInt(cursor.getColumnIndex("_DELETELOCAL")),
                    cursor.getInt(cursor.getColumnIndex("_SECUREFTP")),
                    cursor.getString(cursor.getColumnIndex("_NOTE")),
                    cursor.getInt(cursor.getColumnIndex("_PROGRESS")),
                    cursor.getInt(cursor.getColumnIndex("_RESULT")));
            // Only the id is set after construction; _TIMESTAMP is not read on this path.
            task.setTaskId(cursor.getInt(cursor.getColumnIndex("_TASKID")));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return task;
    }

    /**
     * Counts tasks with the same _TASKMODE!=2 filter as getTasks, so the count matches that list's
     * size. Returns 0 if the statement fails or the database is not open.
     */
    public long countTasks() {
        SQLiteStatement statement = null;
        long ret = 0;
        try {
            String sql = "SELECT COUNT(*) FROM sdc_tasks WHERE _TASKMODE!=" + 2;
            statement = this.database.compileStatement(sql);
            ret = statement.simpleQueryForLong();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return ret;
    }

    /**
     * Returns 0 when the row is written, and 3 when the database is not open or insert reports -1
     * for an error. _TASKID comes from autoincrement, and _TIMESTAMP is left at its default of 0.
     */
    public int insertTask(SyncTask task) {
        int result = 3;
        if (this.database == null) {
            return result;
        }
        long rowid = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("_TASKNAME", task.getTaskName());
        contentValues.put("_TASKMODE", task.getTaskMode());
        contentValues.put("_REMOTEADDR", task.getRemoteAddr());
        contentValues.put("_REMOTEPORT", task.getRemotePort());
        contentValues.put("_REMOTEUSERNAME", task.getRemoteUserName());
        contentValues.put("_REMOTEPWD", task.getRemotePassword());
        contentValues.put("_LOCALFOLDER", task.getLocalFolder());
        contentValues.put("_SYNCSCEDULE", task.getSyncSchedule());
        contentValues.put("_SYNCWIFI", task.getSyncWifi());
        contentValues.put("_SYNCMOBILE", task.getSyncMobile());
        contentValues.put("_MULTITHREAD", task.getMultiThread());
        contentValues.put("_DELETELOCAL", task.getDeleteLocal());
        contentValues.put("_SECUREFTP", task.getSecureFtp());
        contentValues.put("_PROGRESS", task.getProgress());
        contentValues.put("_RESULT", task.getResult());
        contentValues.put("_NOTE", task.getNote());

        rowid = this.database.insert("sdc_tasks", null, contentValues);
        if(rowid != -1) {
            result = 0;
        }
        return result;
    }

    /**
     * Rewrites every column except _TASKID and _TIMESTAMP for the row with the given id. An
     * unknown id updates nothing and reports nothing.
     */
    public void updateTask(SyncTask task, int taskId) {
        if (this.database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_TASKNAME", task.getTaskName());
            contentValues.put("_TASKMODE", task.getTaskMode());
            contentValues.put("_REMOTEADDR", task.getRemoteAddr());
            contentValues.put("_REMOTEPORT", task.getRemotePort());
            contentValues.put("_REMOTEUSERNAME", task.getRemoteUserName());
            contentValues.put("_REMOTEPWD", task.getRemotePassword());
            contentValues.put("_LOCALFOLDER", task.getLocalFolder());
            contentValues.put("_SYNCSCEDULE", task.getSyncSchedule());
            contentValues.put("_SYNCWIFI", task.getSyncWifi());
            contentValues.put("_SYNCMOBILE", task.getSyncMobile());
            contentValues.put("_MULTITHREAD", task.getMultiThread());
            contentValues.put("_DELETELOCAL", task.getDeleteLocal());
            contentValues.put("_SECUREFTP", task.getSecureFtp());
            contentValues.put("_PROGRESS", task.getProgress());
            contentValues.put("_RESULT", task.getResult());
            contentValues.put("_NOTE", task.getNote());
            this.database.update("sdc_tasks", contentValues, "_TASKID=" + taskId, null);
        }
    }

    /**
     * Records the outcome of a run: result code, finish time and note. Progress is left as it was.
     */
    public void updateTaskResult(int taskId, int result, long timestamp, String note) {
        if (this.database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_RESULT", result);
            contentValues.put("_TIMESTAMP", timestamp);
            contentValues.put("_NOTE", note);
            this.database.update("sdc_tasks", contentValues, "_TASKID=" + taskId, null);
        }
    }

    /**
     * Every task whose _RESULT is 4 is switched to 2, with the given progress and timestamp, in
     * one statement across all tasks. Rows with any other result are untouched.
     */
    public void resetInterruptedTasks(int progress, long timestamp) {
        if (this.database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_RESULT", 2);
            contentValues.put("_PROGRESS", progress);
            contentValues.put("_TIMESTAMP", timestamp);
            this.database.update("sdc_tasks", contentValues, "_RESULT=4", null);
        }
    }

    /**
     * Writes only _PROGRESS, so it can be called often during a run without touching the task's
     * other columns.
     */
    public void updateTaskProgress(int taskId, int progress) {
        if (this.database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_PROGRESS", progress);
            this.database.update("sdc_tasks", contentValues, "_TASKID=" + taskId, null);
        }
    }

    /**
     * Logs are deleted before the task row so no orphan log rows remain. The return value reflects
     * only the task row: true when at least one sdc_tasks row was removed.
     */
    public boolean deleteTask(int taskId) {
        boolean deleted = false;
        if (this.database != null) {
            this.database.delete("sdc_tasks_log", "_TASKID=" + taskId, null);
            int rowsDel = this.database.delete("sdc_tasks", "_TASKID=" + taskId, null);
            deleted = rowsDel > 0;
        }
        return deleted;
    }

    /**
     * SyncRecord getters map to contact columns as follows: getPath to imei, getName to nickname,
     * getTitle to model, getSummary to brand, getUuid to avatar, getTimestamp to lastseen,
     * getFileSize to lastupdate, getTag to whatsup. The other contact methods use the same
     * mapping. msgtocount starts at its default of 0.
     */
    public int insertContact(SyncRecord contact) {
        int result = 3;
        ContentValues contentValues = null;
        if (this.database != null) {
            contentValues = new ContentValues();
            contentValues.put("imei", contact.getPath());
            contentValues.put("email", contact.getEmail());
            contentValues.put("nickname", contact.getName());
            contentValues.put("model", contact.getTitle());
            contentValues.put("brand", contact.getSummary());
            contentValues.put("avatar", contact.getUuid());
            contentValues.put("lastseen", contact.getTimestamp());
            contentValues.put("lastupdate", contact.getFileSize());
            contentValues.put("whatsup", contact.getTag());
            // No uniqueness is enforced on imei, so inserting the same device twice creates two
            // rows; getContact then returns whichever row the query yields first.
            if (this.database.insert("sdc_anyness_contact", null, contentValues) != -1) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Stores the record's getModifiedAt value as the contact's msgtocount. Returns the number of
     * rows updated, 0 when no contact has that imei, or -1 when the database is not open.
     */
    public int updateMsgCount(SyncRecord contact) {
        int nRetCode = -1;
        ContentValues contentValues = null;
        if (this.database != null) {
            contentValues = new ContentValues();
            contentValues.put("msgtocount", contact.getModifiedAt());
            nRetCode = this.database.update("sdc_anyness_contact", contentValues, "imei=?", new String[]{String.valueOf(contact.getPath())});
        }
        return nRetCode;
    }

    /**
     * Updates the descriptive fields only. lastseen, lastupdate and msgtocount keep their stored
     * values.
     */
    public void updateContactInfo(SyncRecord contact) {
        if(this.database == null)
            return;
        ContentValues contentValues = new ContentValues();
        contentValues.put("email", contact.getEmail());
        contentValues.put("nickname", contact.getName());
        contentValues.put("avatar", contact.getUuid());
        contentValues.put("brand", contact.getSummary());
        contentValues.put("model", contact.getTitle());
        contentValues.put("whatsup", contact.getTag());
        this.database.update("sdc_anyness_contact", contentValues, "imei=?", new String[]{String.valueOf(contact.getPath())});
    }

    /**
     * Like updateContactInfo but also writes lastseen and lastupdate. The row is found by imei, so
     * writing imei back sets the same value. msgtocount is left alone.
     */
    public int updateContact(SyncRecord contact) {
        int nRetCode = -1;
        if(this.database == null)
            return nRetCode;
        ContentValues contentValues = new ContentValues();
        contentValues.put("imei", contact.getPath());
        contentValues.put("email", contact.getEmail());
        contentValues.put("nickname", contact.getName());
        contentValues.put("model", contact.getTitle());
        contentValues.put("brand", contact.getSummary());
        contentValues.put("avatar", contact.getUuid());
        contentValues.put("whatsup", contact.getTag());
        contentValues.put("lastseen", contact.getTimestamp());
        contentValues.put("lastupdate", contact.getFileSize());
        nRetCode = this.database.update("sdc_anyness_contact", contentValues, "imei=?", new String[]{String.valueOf(contact.getPath())});
        return nRetCode;
    }

    /**
     * Empties sdc_sync_log. The sent and received totals kept in SharedPreferences by
     * insertSyncLog are not reduced.
     */
    public void clearSyncLogs() {
        if(this.database == null)
            return;
        this.database.delete("sdc_sync_log", null, null);
    }

    public void deleteSyncLog(TransferRecord syncLog) {
        if(this.database == null || syncLog == null) {
            return;
        }
        // Matches the row written by insertSyncLog for the same record: peerimei holds
        // getSessionId and start holds getEndTime. Every row sharing both values is removed.
        this.database.delete("sdc_sync_log", "peerimei=? AND start=" + syncLog.getEndTime(), new String[]{String.valueOf(syncLog.getSessionId())});
    }

    public void deleteContact(String imei) {
        if(this.database == null)
            return;
        this.database.delete("sdc_anyness_contact", "imei=?", new String[]{String.valueOf(imei)});
    }

    /**
     * Read-modify-write through getContact and updateMsgCount: a stored msgtocount of 4 becomes 5.
     * Does nothing if no contact has this imei.
     */
    public void incrementMsgCount(String imei) {
        SyncRecord contact = this.getContact(imei);
        if(contact != null) {
            contact.setModifiedAt(contact.getModifiedAt() + 1);
            this.updateMsgCount(contact);
        }
    }

    /**
     * Returns null for a null or empty imei, a closed database, a failed query or no match. With
     * several matching rows, only the first one is read.
     */
    public SyncRecord getContact(String imei) {
        SyncRecord contact = null;
        Cursor cursor = null;
        if(TextUtils.isEmpty(imei) || this.database == null)
            return contact;
        try {
            String sql = "SELECT * FROM sdc_anyness_contact WHERE imei=?";
            cursor = this.database.rawQuery(sql, new String[]{imei});
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }

        // Closing an empty cursor here lets the next test handle both the null and the empty case
        // with one condition.
        if(cursor != null && cursor.getCount() == 0) {
            cursor.close();
            cursor = null;
        }
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int colImei = cursor.getColumnIndex("imei");
            int colNick = cursor.getColumnIndex("nickname");
            int colEmail = cursor.getColumnIndex("email");
            int colModel = cursor.getColumnIndex("model");
            int colBrand = cursor.getColumnIndex("brand");
            int colAvatar = cursor.getColumnIndex("avatar");
            int colLastseen = cursor.getColumnIndex("lastseen");
            int colWhatsup = cursor.getColumnIndex("whatsup");
            int colLastupdate = cursor.getColumnIndex("lastupdate");
            int colMsgtocount = cursor.getColumnIndex("msgtocount");
            contact = new SyncRecord(cursor.getString(colImei),
                    cursor.getString(colNick),
                    cursor.getString(colEmail),
                    cursor.getString(colModel),
                    cursor.getString(colBrand),
                    cursor.getString(colAvatar),
                    cursor.getLong(colLastseen),
                    cursor.getString(colWhatsup),
                    cursor.getLong(colLastupdate));
            // msgtocount travels in the record's modified-at field, the same field that
            // updateMsgCount reads back.
            contact.setModifiedAt(cursor.getLong(colMsgtocount));
            cursor.close();
        }
        return contact;
    }

    /**
     * Same lookup and mapping as getContact, keyed on the avatar column, which insertContact fills
     * from getUuid.
     */
    public SyncRecord getContactByAvatar(String avatarUrl) {
        SyncRecord contact = null;
        Cursor cursor = null;
        if(TextUtils.isEmpty(avatarUrl) || this.database == null)
            return contact;
        try {
            String sql = "SELECT * FROM sdc_anyness_contact WHERE avatar=?";
            cursor = this.database.rawQuery(sql, new String[]{avatarUrl});
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }

        if(cursor != null && cursor.getCount() == 0) {
            cursor.close();
            cursor = null;
        }
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int colImei = cursor.getColumnIndex("imei");
            int colNick = cursor.getColumnIndex("nickname");
            int colEmail = cursor.getColumnIndex("email");
            int colModel = cursor.getColumnIndex("model");
            int colBrand = cursor.getColumnIndex("brand");
            int colAvatar = cursor.getColumnIndex("avatar");
            int colLastseen = cursor.getColumnIndex("lastseen");
            int colWhatsup = cursor.getColumnIndex("whatsup");
            int colLastupdate = cursor.getColumnIndex("lastupdate");
            int colMsgtocount = cursor.getColumnIndex("msgtocount");
            contact = new SyncRecord(cursor.getString(colImei),
                    cursor.getString(colNick),
                    cursor.getString(colEmail),
                    cursor.getString(colModel),
                    cursor.getString(colBrand),
                    cursor.getString(colAvatar),
                    cursor.getLong(colLastseen),
                    cursor.getString(colWhatsup),
                    cursor.getLong(colLastupdate));
            contact.setModifiedAt(cursor.getLong(colMsgtocount));
            cursor.close();
        }
        return contact;
    }

    /**
     * Returns every contact except the one whose imei equals the argument. The list is empty,
     * never null, when the table has no rows or the query fails.
     */
    public List<SyncRecord> getContactsExcept(String imei) {
        List<SyncRecord> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM sdc_anyness_contact";
            cursor = this.database.rawQuery(sql, null);
        } catch (SQLiteException ex) {
        } catch (Exception ex) {
        }

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int colImei = cursor.getColumnIndex("imei");
            int colNick = cursor.getColumnIndex("nickname");
            int colEmail = cursor.getColumnIndex("email");
            int colModel = cursor.getColumnIndex("model");
            int colBrand = cursor.getColumnIndex("brand");
            int colAvatar = cursor.getColumnIndex("avatar");
            int colLastseen = cursor.getColumnIndex("lastseen");
            int colWhatsup = cursor.getColumnIndex("whatsup");
            int colLastupdate = cursor.getColumnIndex("lastupdate");
            int colMsgtocount = cursor.getColumnIndex("msgtocount");
            SyncRecord contact = null;
            do {
                if(imei.equals(cursor.getString(colImei))) {
                    // Inside a do-while, continue jumps to the moveToNext() condition, so the
                    // skipped row still advances the cursor.
                    continue;
                }
                contact = new SyncRecord(cursor.getString(colImei),
                        cursor.getString(colNick),
                        cursor.getString(colEmail),
                        cursor.getString(colModel),
                        cursor.getString(colBrand),
                        cursor.getString(colAvatar),
                        cursor.getLong(colLastseen),
                        cursor.getString(colWhatsup),
                        cursor.getLong(colLastupdate));
                contact.setModifiedAt(cursor.getLong(colMsgtocount));
                contacts.add(contact);
            } while (cursor.moveToNext());
        }
        if(cursor != null) {
            cursor.close();
        }
        return contacts;
    }

    /**
     * Maps getAccountId to fromimei, getNickname to toimei, getWhatsup to content and getTimestamp
     * to ts. The timestamp works as a duplicate key: if any message already has the same ts,
     * nothing is written and 3 is returned.
     */
    public int insertNearbyMessage(UserRecord msg) {
        int result = 3;
        if(this.database == null || msg == null || this.hasMessageAt(msg.getTimestamp())) {
            return result;
        }
        long rowid = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("fromimei", msg.getAccountId());
        contentValues.put("toimei", msg.getNickname());
        contentValues.put("content", msg.getWhatsup());
        contentValues.put("ts", msg.getTimestamp());
        // extra is written only when an avatar URL is present; otherwise the column stays NULL,
        // and getMessages passes that NULL to setAvatarUrl.
        if(!TextUtils.isEmpty(msg.getAvatarUrl())) {
            contentValues.put("extra", msg.getAvatarUrl());
        }
        rowid = this.database.insert("sdc_nearby_msgs", null, contentValues);
        if(rowid != -1) {
            // 更新联系人
            String myImei = SdcUtils.getDeviceId2(this.context);
            // Only messages sent from this device bump a counter, and the counter bumped is the
            // msgtocount of the contact row whose imei is this device's own id.
            if(msg.getAccountId().equals(myImei))
                this.incrementMsgCount(myImei);
            result = 0;
        }
        return result;
    }

    /**
     * Deletes every message with exactly this timestamp, which is at most one when rows come
     * through insertNearbyMessage. Returns true if any row went.
     */
    public boolean deleteMessagesAt(long timestamp) {
        int rowsDel = this.database.delete("sdc_nearby_msgs", "ts=" + timestamp, null);
        return rowsDel > 0;
    }

    /**
     * Returns false when no row has this ts and also when the count query fails, so a failure lets
     * insertNearbyMessage go ahead with the insert.
     */
    public boolean hasMessageAt(long timestamp) {
        SQLiteStatement statement = null;
        long ret = 0;
        try {
            String sql = "SELECT COUNT(*) FROM sdc_nearby_msgs WHERE ts=" + timestamp;
            statement = this.database.compileStatement(sql);
            ret = statement.simpleQueryForLong();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return ret > 0;
    }

    /**
     * lasttimestamp -1 means no bound. Any other value keeps only messages strictly older than it.
     * Returns the newest 100 matches, oldest first: for 250 older messages, this gives the latest
     * 100 of them.
     */
    public List<UserRecord> getMessages(String imei, long lasttimestamp) {
        List<UserRecord> records = new ArrayList<>();
        // Caches each peer's contact, including a null result, so getContact runs once per
        // distinct peer and not once per message.
        HashMap<String, SyncRecord> avatars = new HashMap<>();
        Cursor cursor = null;
        // Used below to decide which side of each message is the peer: the recipient when this
        // device sent it, the sender otherwise.
        String myImei = SdcUtils.getDeviceId2(this.context);
        try {
            String sql = "";
            if(lasttimestamp == -1) {
                sql = "SELECT * FROM (SELECT * FROM sdc_nearby_msgs WHERE toimei=? OR fromimei=? ORDER BY ts DESC LIMIT 100) ORDER BY ts ASC";
            } else {
                // The inner query takes the newest 100 in descending order and the outer one flips
                // them back. Passing the oldest ts of the current page as lasttimestamp returns
                // the 100 messages just before it.
                sql = "SELECT * FROM (SELECT * FROM sdc_nearby_msgs WHERE (toimei=? OR fromimei=?) AND ts<" + lasttimestamp + " ORDER BY ts DESC LIMIT 100) ORDER BY ts ASC";
            }
            // imei is bound to both placeholders, so messages in either direction between this
            // device and the peer are returned.
            cursor = this.database.rawQuery(sql, new String[]{String.valueOf(imei), String.valueOf(imei)});
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int colTo = cursor.getColumnIndex("toimei");
            int colFrom = cursor.getColumnIndex("fromimei");
            int colContent = cursor.getColumnIndex("content");
            int colTimestamp = cursor.getColumnIndex("ts");
            int colExtra = cursor.getColumnIndex("extra");
            String toImei = "", fromImei = "";
            String nickname = "", avatarUrl = "";
            String extra = "";
            do {
                fromImei = cursor.getString(colFrom);
                toImei = cursor.getString(colTo);
                extra = cursor.getString(colExtra);
                // the peer's contact supplies nickname and avatar
                if (fromImei.equals(myImei)) {
                    if(!avatars.containsKey(toImei)) {
                        // containsKey is tested rather than get, so a peer with no contact row is
                        // cached as null and not looked up again.
                        avatars.put(toImei, this.getContact(toImei));
                    }
                    SyncRecord peer = avatars.get(toImei);
                    // A peer without a contact row gives an empty nickname and avatar rather than
                    // null.
                    nickname = peer != null ? peer.getName() : "";
                    avatarUrl = peer != null ? peer.getUuid() : "";
                } else {
                    if(!avatars.containsKey(fromImei)) {
                        avatars.put(fromImei, this.getContact(fromImei));
                    }
                    SyncRecord peer = avatars.get(fromImei);
                    nickname = peer != null ? peer.getName() : "";
                    avatarUrl = peer != null ? peer.getUuid() : "";
                }
                UserRecord msg = new UserRecord(fromImei,
                        toImei,
                        nickname,
                        avatarUrl,
                        cursor.getString(colContent),
                        cursor.getLong(colTimestamp));
                // extra is the value insertNearbyMessage wrote from getAvatarUrl, so this restores
                // the field the message was saved with.
                msg.setAvatarUrl(extra);
                records.add(msg);
            } while (cursor.moveToNext());
        }
        if(cursor != null) {
            cursor.close();
        }
        return records;
    }

    /**
     * TransferRecord getters map to sync log columns as follows: getSessionId to peerimei, getName
     * to name, getStartTime to size, getEndTime to start, getStatus to issend, getPath to error.
     * Returns 0 if the row is written, 3 otherwise.
     */
    public int insertSyncLog(TransferRecord log) {
        int result = 3;
        if(this.database == null || log == null) {
            return result;
        }
        long rowid = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("peerimei", log.getSessionId());
        contentValues.put("name", log.getName());
        contentValues.put("size", log.getStartTime());
        contentValues.put("start", log.getEndTime());
        contentValues.put("issend", log.getStatus());
        contentValues.put("error", log.getPath());
        rowid = this.database.insert("sdc_sync_log", null, contentValues);

        // The totals are updated whether or not the insert succeeded, and are kept apart from the
        // table, so clearSyncLogs and deleteSyncLog leave them unchanged.
        if(this.context != null) {
            SharedPreferences sp = this.context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
            SharedPreferences.Editor edit = sp.edit();
            long recv = sp.getLong("sync_received", 0);
            long send = sp.getLong("sync_sent", 0);

            // A status of 1 counts as sent and anything else as received. Each adds the value
            // stored as size: a running sent total of 500 plus a record of 200 becomes 700.
            if(log.getStatus() == 1) {
                // sending
                edit.putLong("sync_sent", send + log.getStartTime());
            } else {
                edit.putLong("sync_received", recv + log.getStartTime());
            }
            // commit() writes synchronously, so the new totals are on disk before this method
            // returns.
            edit.commit();
        }

        if(rowid != -1)
            result = 0;
        return result;
    }

    /**
     * Stamps the message with the current time in milliseconds. A second message created in the
     * same millisecond hits the duplicate-timestamp check in insertNearbyMessage and is dropped.
     */
    public void insertMessage(String fromImei, String toImei, String content) {
        UserRecord record = new UserRecord(fromImei, toImei, "", "", content, System.currentTimeMillis());
        this.insertNearbyMessage(record);
    }

    /**
     * since of -1 means no bound. Any other value keeps rows whose start is at or before it,
     * inclusive, unlike getMessages' strict bound. At most 1000 rows are returned, newest first,
     * as an empty list if none.
     */
    public List<TransferRecord> getSyncLogs(long since) {
        List<TransferRecord> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "";
            if(since == -1) {
                sql = "SELECT * FROM sdc_sync_log ORDER BY start DESC LIMIT 1000";
            } else {
                sql = "SELECT * FROM sdc_sync_log WHERE start<=" + since + " ORDER BY start DESC LIMIT 1000";
            }
            cursor = this.database.rawQuery(sql, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int colPeerImei = cursor.getColumnIndex("peerimei");
            int colFromImei = cursor.getColumnIndex("name");
            int colSize = cursor.getColumnIndex("size");
            int colTimestamp = cursor.getColumnIndex("start");
            int colError = cursor.getColumnIndex("error");
            int colSend = cursor.getColumnIndex("issend");

            String peerImei = "", fromImei = "";
            String error = "";
            long size = 0;
            int send = 1;
            do {
                peerImei = cursor.getString(colPeerImei);
                fromImei = cursor.getString(colFromImei);
                error = cursor.getString(colError);
                size = cursor.getLong(colSize);
                // The since parameter is reused to hold each row's start value; the query was
                // already built, so this does not change which rows are read.
                since = cursor.getLong(colTimestamp);
                send = cursor.getInt(colSend);
                // Values are passed in the column order peerimei, name, size, start, error,
                // issend.
                TransferRecord log = new TransferRecord(peerImei,
                        fromImei,
                        size,
                        since,
                        error,
                        send);
                records.add(log);
            } while (cursor.moveToNext());
        }
        if(cursor != null) {
            cursor.close();
        }
        return records;
    }
}
