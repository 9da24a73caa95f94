package com.synovex.gyapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the three tables in the column order of DBManager's positional INSERTs and reads. The
 * flags are INTEGER so that both getInt and the '1'/'0' comparisons match what is stored.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "gyapp.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS schedule_list (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "scheduleId INTEGER, theme TEXT, address TEXT, date TEXT, week TEXT, "
                + "begainTime TEXT, endTime TEXT, isCollected INTEGER, isOverdue INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS user_list (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "head_img_url TEXT, name TEXT, company TEXT, position TEXT, tel TEXT, email TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS message_list (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sender TEXT, senderImgUrl TEXT, content TEXT, time TEXT, isRead INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
