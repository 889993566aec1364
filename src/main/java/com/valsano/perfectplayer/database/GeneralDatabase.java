/*
 * Holds one table of programme notifications, each with a start, stop, title, channel name and
 * channel URL, behind a helper that opens one writable handle in open() and releases it in
 * close().
 */
package com.valsano.perfectplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class represents general database. Stores EPG programme notifications.
 */
public class GeneralDatabase extends SQLiteOpenHelper
{
    private static final String DB_NAME = "general.db";
    private static final int SCHEMA_VERSION = 1;
    public SQLiteDatabase database = null;

    public GeneralDatabase(Context context)
    {
        super(context, DB_NAME, null, SCHEMA_VERSION);
    }

    public void open()
    {
        database = getWritableDatabase();
    }

    @Override
    public void close()
    {
        synchronized(this)
        {
            database.close();
            database = null;
            super.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE epg_programme_notification(id INTEGER PRIMARY KEY AUTOINCREMENT, start INTEGER, stop INTEGER, title TEXT, channel_name TEXT, channel_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table and recreates it, so every saved notification is lost
        // on upgrade.
        db.execSQL("DROP TABLE IF EXISTS epg_programme_notification");
        onCreate(db);
    }
}
