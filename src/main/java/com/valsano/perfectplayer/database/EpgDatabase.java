/*
 * Keeps a local SQLite store of EPG sources, their channels and their programmes. Callers call
 * open() first, which fills the public database handle that every other method uses. A refresh
 * marks a source's rows deleted, re-adds channels through upsertChannel, which revives matching
 * soft-deleted rows, then purges what stayed deleted. Channel and programme inserts reuse lazily
 * compiled statements that stay cached in fields until closeStatements or closeProgrammeStatement
 * releases them. getProgrammes reads back live rows for a channel, resolving aliases to their
 * primary channel and adding the source's hour shift.
 */
package com.valsano.perfectplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.firedie.md.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epg.Channel;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgSource;

import java.util.ArrayList;

/**
 * Class represents EPG database. Stores EPG sources, channels and programmes.
 */
public class EpgDatabase extends SQLiteOpenHelper
{
    private static final String DB_NAME = "epg.db";
    private static final int SCHEMA_VERSION = 5;
    /**
     * Null until open() and again after close(); every query method dereferences it directly.
     */
    public SQLiteDatabase database = null;
    /**
     * Compiled statements are created on first use and cached here, and the close methods set them
     * back to null; each use binds, runs, then clears its bindings so no value carries over to the
     * next call.
     */
    private SQLiteStatement selectChannelStatement = null;
    private SQLiteStatement updateChannelStatement = null;
    private SQLiteStatement insertChannelStatement = null;
    private SQLiteStatement insertProgrammeStatement = null;

    public EpgDatabase(Context context)
    {
        super(context, DB_NAME, null, SCHEMA_VERSION);
    }

    public void open()
    {
        // The returned handle is stored for the other methods.
        database = getWritableDatabase();
    }

    @Override
    public void close()
    {
        // The handle is closed and nulled under the same lock so no other synchronized code sees a
        // closed but non-null handle.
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
        // The deleted flag on channels and programmes is what lets a refresh soft-delete a
        // source's rows and then revive or purge them.
        db.execSQL("CREATE TABLE epg_source(id INTEGER PRIMARY KEY AUTOINCREMENT, id_user TEXT, num_pref INTEGER, url TEXT, format TEXT, download_case TEXT, shift INTEGER)");
        db.execSQL("CREATE TABLE epg_channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_primary INTEGER, id_epg_source INTEGER, tvg_id TEXT, tvg_name TEXT, icon TEXT, deleted INTEGER)");
        db.execSQL("CREATE TABLE epg_programme(id INTEGER PRIMARY KEY AUTOINCREMENT, id_epg_channel INTEGER, id_epg_source INTEGER, title TEXT, start INTEGER, stop INTEGER, category TEXT, description TEXT, deleted INTEGER)");

        db.execSQL("CREATE INDEX index_epg_channel_1 ON epg_channel(tvg_id)");
        db.execSQL("CREATE INDEX index_epg_channel_2 ON epg_channel(tvg_name)");

        // Covers the per-channel time-range lookups that getProgrammes runs.
        db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each step adds only what its schema version introduced, so a database at version 2 gets
        // all three blocks (deleted, icon, id_primary), and one at 4 gets only id_primary.
        if (oldVersion < 5 && newVersion >= 5)
        {
            db.execSQL("ALTER TABLE epg_channel ADD COLUMN id_primary INTEGER");
        }

        if (oldVersion < 4 && newVersion >= 4)
        {
            db.execSQL("ALTER TABLE epg_channel ADD COLUMN icon TEXT");
        }

        if (oldVersion < 3 && newVersion >= 3)
        {
            db.execSQL("ALTER TABLE epg_channel ADD COLUMN deleted INTEGER");
            db.execSQL("ALTER TABLE epg_programme ADD COLUMN deleted INTEGER");

            // Rows that already exist get deleted=0 explicitly, because the new column would
            // otherwise be NULL, and both the deleted=0 and deleted=1 filters skip NULL.
            ContentValues contentValues = new ContentValues();
            contentValues.put("deleted", 0);

            db.update("epg_programme", contentValues, null, null);
            db.update("epg_channel", contentValues, null, null);
        }

        // Only a version 1 database rebuilds the programme index, giving it the same three-column
        // form that onCreate creates.
        if (oldVersion == 1 && newVersion > 1)
        {
            db.execSQL("DROP INDEX IF EXISTS index_epg_programme_1");
            db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
        }
    }

    public long addSource(EpgSource epgSource)
    {
        // Returns the new row id, from saveSource's insert branch.
        return saveSource(epgSource, false /* update */);
    }

    public long updateSource(EpgSource epgSource)
    {
        // Returns the number of rows changed, not an id.
        return saveSource(epgSource, true /* update */);
    }

    public void deleteSource(long epgSourceId)
    {
        // The channels and programmes go before the source row, so nothing is left pointing at a
        // removed source id.
        removeSourceContent(epgSourceId, true /* physicallyRemove */);

        database.delete("epg_source", "id=" + epgSourceId, null);
    }

    // removes or marks as deleted all programmes and channels of the given source
    public void removeSourceContent(long epgSourceId, boolean physicallyRemove)
    {
        // A soft delete, with physicallyRemove false, sets deleted=1 so that later addChannel
        // calls can revive the same channel rows and keep their ids.
        if (physicallyRemove)
        {
            database.delete("epg_programme", "id_epg_source=" + epgSourceId, null);
            database.delete("epg_channel", "id_epg_source=" + epgSourceId, null);
        }
        else
        {
            // mark as deleted instead of physically deleting
            ContentValues contentValues = new ContentValues();
            contentValues.put("deleted", 1);

            database.update("epg_programme", contentValues, "id_epg_source=" + epgSourceId, null /* whereArgs */);
            database.update("epg_channel", contentValues, "id_epg_source=" + epgSourceId, null /* whereArgs */);
        }
    }

    // restore all channels of the source
    public void restoreChannels(long epgSourceId)
    {
        // Sets deleted=0 on every channel of the source, whether or not the source still lists it.
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 0);
        database.update("epg_channel", contentValues, "id_epg_source=" + epgSourceId, null /* whereArgs */);
    }

    // restore all programmes
    public void restoreProgrammes(long epgSourceId)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 0);
        database.update("epg_programme", contentValues, "id_epg_source=" + epgSourceId, null /* whereArgs */);
    }

    // delete programmes marked as deleted that start before maxOldDataTimestamp
    // or lie within [minStartTime; maxStopTime]
    public void deleteOldProgrammes(long epgSourceId, long maxOldDataTimestamp, long minStartTime, long maxStopTime)
    {
        // AND binds tighter than OR, so the condition reads start<maxOld OR (start>=minStart AND
        // stop<=maxStop). For example, with minStart=100 and maxStop=200, a deleted programme
        // spanning 120 to 180 is removed, and one spanning 90 to 180 stays unless 90 is below
        // maxOld.
        database.delete("epg_programme", "id_epg_source=" + epgSourceId
                + " AND (start<" + maxOldDataTimestamp
                + " OR start>=" + minStartTime + " AND stop<=" + maxStopTime + ") AND deleted=1", null);

        // delete programmes marked as deleted whose channel no longer exists
        database.delete("epg_programme", "id_epg_source=" + epgSourceId
                + " AND NOT id_epg_channel IN (SELECT id FROM epg_channel) AND deleted=1", null);
    }

    // delete channels of the source that are marked as deleted
    public void deleteUnusedChannels(long epgSourceId)
    {
        database.delete("epg_channel", "id_epg_source=" + epgSourceId + " AND deleted=1", null);
    }

    // data is fresh if the latest programme stop time is later than now minus shift hours
    public boolean isProgrammeDataFresh(EpgSource epgSource)
    {
        // An aggregate query always returns one row, even for a source with no programmes.
        Cursor cursor = database.rawQuery("SELECT MAX(stop) FROM epg_programme WHERE id_epg_source=" + epgSource.id, null);
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return false;
        }

        // The shift is in hours and becomes milliseconds here. With shift=3, data counts as fresh
        // while its latest stop is later than three hours before the current time.
        boolean fresh = cursor.getLong(0) > System.currentTimeMillis() - epgSource.shift * 60 * 60 * 1000;

        cursor.close();
        return fresh;
    }

    public ArrayList<EpgSource> getSources(int sourceType)
    {
        // sourceType 1 keeps num_pref=0, 2 keeps num_pref>0, 3 keeps num_pref>=0 and 4 keeps
        // num_pref=-1.
        String sql = "SELECT id, id_user, num_pref, url, format, download_case, shift FROM epg_source";
        // Any other sourceType value adds no filter and returns every source.
        if (sourceType == 2)
            sql += " WHERE num_pref>0";
        else if (sourceType == 1)
            sql += " WHERE num_pref=0";
        else if (sourceType == 3)
            sql += " WHERE num_pref>=0";
        else if (sourceType == 4)
            sql += " WHERE num_pref=-1";

        // Ordering by num_pref first lists the -1 and 0 groups before the numbered preference
        // sources.
        sql += " ORDER BY num_pref, id_user";

        ArrayList<EpgSource> epgSources = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, null);
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return epgSources;
        }

        do
        {
            EpgSource epgSource = new EpgSource();
            epgSource.id = cursor.getLong(0);
            epgSource.userId = cursor.getString(1);
            epgSource.numPref = cursor.getInt(2);
            epgSource.url = cursor.getString(3);
            // format: 2 - JTV, 1 - XMLTV
            epgSource.format = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(cursor.getString(4)) ? 2 : 1;
            // download case: 1 - if no data, 2 - at each update, 3 - once a day, 4 - once a week
            epgSource.downloadCase = 1;
            // A stored value that matches none of the three resources, including the "if no data"
            // one, leaves the default 1.
            if (MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(cursor.getString(5)))
                epgSource.downloadCase = 2;
            else if (MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(cursor.getString(5)))
                epgSource.downloadCase = 3;
            else if (MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(cursor.getString(5)))
                epgSource.downloadCase = 4;

            epgSource.shift = cursor.getInt(6);

            epgSources.add(epgSource);
        }
        while (cursor.moveToNext());

        cursor.close();

        return epgSources;
    }

    private long saveSource(EpgSource epgSource, boolean update)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_user", epgSource.userId);
        contentValues.put("num_pref", epgSource.numPref);
        contentValues.put("url", epgSource.url);
        // Stores the localized resource text rather than the number, which is what getSources
        // compares against when it reads the value back.
        contentValues.put("format", epgSource.format == 2 ? MainActivity.appContext.getString(R.string.epg_format_value_jtv) : MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
        // This is the reverse of the mapping in getSources, and any downloadCase outside 2 to 4 is
        // saved as "if no data".
        if (epgSource.downloadCase == 2)
            contentValues.put("download_case", MainActivity.appContext.getString(R.string.epg_download_at_each_update_value));
        else if (epgSource.downloadCase == 3)
            contentValues.put("download_case", MainActivity.appContext.getString(R.string.epg_download_once_a_day_value));
        else if (epgSource.downloadCase == 4)
            contentValues.put("download_case", MainActivity.appContext.getString(R.string.epg_download_once_a_week_value));
        else
            contentValues.put("download_case", MainActivity.appContext.getString(R.string.epg_download_if_no_data_value));

        contentValues.put("shift", epgSource.shift);

        // update returns an affected-row count and insert returns the new row id, or -1 if the
        // insert fails, so the meaning of the result depends on the flag.
        if (update)
            return database.update("epg_source", contentValues, "id=" + epgSource.id, null);

        return database.insert("epg_source", null, contentValues);
    }

    // adds a channel without a merged channel as parent
    public long addChannel(long epgSourceId, Channel channel)
    {
        // A null merged channel binds id_primary as NULL, which marks the row as a primary
        // channel.
        return upsertChannel(epgSourceId, channel, null /* mergedChannel */);
    }

    // adds aliases linked to the merged channel through id_primary
    public void saveChannelAliases(long epgSourceId, Channel mergedChannel, ArrayList<Channel> aliases)
    {
        // Without a saved merged channel, where id -1 means it was never stored, there is no
        // parent id for the aliases to point at, so nothing is written.
        if (mergedChannel == null || mergedChannel.id == -1 || aliases == null || aliases.size() <= 0)
            return;

        for (Channel alias : aliases)
            upsertChannel(epgSourceId, alias, mergedChannel);
    }

    public long insertProgramme(long epgChannelId, long epgSourceId, EpgEntry programme)
    {
        // Compiled on first use against the current handle and reused for every later programme;
        // closeProgrammeStatement releases it.
        if (insertProgrammeStatement == null)
            insertProgrammeStatement = database.compileStatement("INSERT INTO epg_programme (id_epg_channel, id_epg_source, title, start, stop, category, description, deleted) VALUES(?, ?, ?, ?, ?, ?, ?, 0)");

        insertProgrammeStatement.bindLong(1/*column index*/, epgChannelId);
        insertProgrammeStatement.bindLong(2/*column index*/, epgSourceId);

        // NULL strings have to go through bindNull, because bindString does not accept null.
        if (programme.title == null)
            insertProgrammeStatement.bindNull(3/*column index*/);
        else
            insertProgrammeStatement.bindString(3/*column index*/, programme.title);

        // start and stop are stored unshifted; getProgrammes applies the source's hour shift when
        // it reads them.
        insertProgrammeStatement.bindLong(4/*column index*/, programme.start);
        insertProgrammeStatement.bindLong(5/*column index*/, programme.stop);

        if (programme.category == null)
            insertProgrammeStatement.bindNull(6/*column index*/);
        else
            insertProgrammeStatement.bindString(6/*column index*/, programme.category);

        if (programme.description == null)
            insertProgrammeStatement.bindNull(7/*column index*/);
        else
            insertProgrammeStatement.bindString(7/*column index*/, programme.description);

        long insertedProgrammeId = insertProgrammeStatement.executeInsert();

        // Clearing the bindings keeps this call's values from leaking into the next insert, where
        // a parameter could otherwise be left bound.
        insertProgrammeStatement.clearBindings();

        return insertedProgrammeId;
    }

    private long insertChannel(long epgSourceId, Channel channel, Channel mergedChannel)
    {
        if (insertChannelStatement == null)
            insertChannelStatement = database.compileStatement("INSERT INTO epg_channel (id_primary, id_epg_source, tvg_id, tvg_name, icon, deleted) VALUES(?, ?, ?, ?, ?, 0)");

        // id -1 is treated like a missing parent, so the row becomes a primary channel with
        // id_primary NULL.
        if (mergedChannel == null || mergedChannel.id == -1)
            insertChannelStatement.bindNull(1/*column index*/);
        else
            insertChannelStatement.bindLong(1/*column index*/, mergedChannel.id);

        insertChannelStatement.bindLong(2/*column index*/, epgSourceId);

        if (channel.tvgId == null)
            insertChannelStatement.bindNull(3/*column index*/);
        else
            insertChannelStatement.bindString(3/*column index*/, channel.tvgId);

        if (channel.tvgName == null)
            insertChannelStatement.bindNull(4/*column index*/);
        else
            insertChannelStatement.bindString(4/*column index*/, channel.tvgName);

        if (channel.icon == null)
            insertChannelStatement.bindNull(5/*column index*/);
        else
            insertChannelStatement.bindString(5/*column index*/, channel.icon);

        // Returns the new channel row id, which callers pass to insertProgramme as epgChannelId.
        long insertedChannelId = insertChannelStatement.executeInsert();

        insertChannelStatement.clearBindings();

        return insertedChannelId;
    }

    private long upsertChannel(long epgSourceId, Channel channel, Channel mergedChannel)
    {
        // Looks only at rows soft-deleted by removeSourceContent, so a refreshed channel reuses
        // its old row instead of adding a duplicate. IS matches a NULL parent, id or name too.
        if (selectChannelStatement == null)
            selectChannelStatement = database.compileStatement("SELECT id FROM epg_channel WHERE id_primary IS ? AND id_epg_source=? AND tvg_id IS ? AND tvg_name IS ? AND deleted=1 LIMIT 1");

        // The parent is bound with the same rule as insertChannel, so a lookup and the insert it
        // falls back to agree on id_primary.
        if (mergedChannel == null || mergedChannel.id == -1)
            selectChannelStatement.bindNull(1/*column index*/);
        else
            selectChannelStatement.bindLong(1/*column index*/, mergedChannel.id);

        selectChannelStatement.bindLong(2/*column index*/, epgSourceId);

        if (channel.tvgId == null)
            selectChannelStatement.bindNull(3/*column index*/);
        else
            selectChannelStatement.bindString(3/*column index*/, channel.tvgId);

        if (channel.tvgName == null)
            selectChannelStatement.bindNull(4/*column index*/);
        else
            selectChannelStatement.bindString(4/*column index*/, channel.tvgName);

        long channelId;
        try
        {
            // simpleQueryForLong throws SQLiteDoneException when no row matches, and the catch
            // below treats that as a new channel.
            channelId = selectChannelStatement.simpleQueryForLong();
        }
        catch (SQLiteDoneException e) // no data was found
        {
            // The bindings are cleared before insertChannel runs, because the early return skips
            // the clear below.
            selectChannelStatement.clearBindings();

            return insertChannel(epgSourceId, channel, mergedChannel); // add channel
        }

        selectChannelStatement.clearBindings();

        // existing deleted channel. restore channel and update icon
        if (updateChannelStatement == null)
            updateChannelStatement = database.compileStatement("UPDATE epg_channel SET icon=?, deleted=0 WHERE id=?");

        if (channel.icon == null)
            updateChannelStatement.bindNull(1/*column index*/);
        else
            updateChannelStatement.bindString(1/*column index*/, channel.icon);

        updateChannelStatement.bindLong(2/*column index*/, channelId);

        updateChannelStatement.executeUpdateDelete();

        updateChannelStatement.clearBindings();

        return channelId;
    }

    /**
     * Releases the three channel statements but not the programme insert, which has its own
     * release in closeProgrammeStatement. A later call recompiles any statement it needs.
     */
    public void closeStatements()
    {
        if (selectChannelStatement != null)
        {
            selectChannelStatement.close();
            selectChannelStatement = null;
        }

        if (updateChannelStatement != null)
        {
            updateChannelStatement.close();
            updateChannelStatement = null;
        }

        if (insertChannelStatement != null)
        {
            insertChannelStatement.close();
            insertChannelStatement = null;
        }
    }

    public void closeProgrammeStatement()
    {
        if (insertProgrammeStatement != null)
        {
            insertProgrammeStatement.close();
            insertProgrammeStatement = null;
        }
    }

    /**
     * Programmes of the channel that overlap [from; to], shifted by their source's hours. A
     * channel matches by tvg_id, or by tvg_name as the loader stores it (upper case, spaces as
     * underscores); an alias leads to its primary channel.
     */
    public ArrayList<EpgEntry> getProgrammes(Channel channel, long from, long to)
    {
        // An absent name or id is bound as an empty string, so that side of the OR matches only
        // rows whose value is an empty string, never NULL.
        String name = channel.tvgName == null ? "" : Channel.toStoredName(channel.tvgName);
        // This adds the source's shift in milliseconds to a stored time. A source with shift 2
        // moves a programme stored at 10:00 to 12:00, and a missing source shift counts as 0.
        String shifted = " + IFNULL(s.shift, 0) * 3600000";
        // Both the overlap filter and the returned times use the shifted values; the CAST is
        // needed because the bounds arrive as string arguments. Deleted programmes and deleted
        // channels are left out.
        Cursor cursor = database.rawQuery("SELECT p.title, p.category, p.description, p.start" + shifted + ", p.stop" + shifted
                + " FROM epg_programme p JOIN epg_source s ON s.id=p.id_epg_source"
                + " WHERE p.deleted=0 AND p.id_epg_channel IN (SELECT IFNULL(c.id_primary, c.id) FROM epg_channel c"
                + " WHERE c.deleted=0 AND (c.tvg_id=? OR c.tvg_name=?))"
                + " AND p.stop" + shifted + ">CAST(? AS INTEGER) AND p.start" + shifted + "<CAST(? AS INTEGER) ORDER BY p.start",
                new String[] { channel.tvgId == null ? "" : channel.tvgId, name, Long.toString(from), Long.toString(to) });

        ArrayList<EpgEntry> entries = new ArrayList<>();
        // moveToNext on a fresh cursor goes to the first row, and an empty result gives an empty
        // list.
        while (cursor.moveToNext())
        {
            EpgEntry entry = new EpgEntry();
            entry.title = cursor.getString(0);
            entry.category = cursor.getString(1);
            entry.description = cursor.getString(2);
            entry.start = cursor.getLong(3);
            entry.stop = cursor.getLong(4);
            entries.add(entry);
        }

        cursor.close();
        return entries;
    }

    public void migrateLegacyPreferences()
    {
        // Legacy keys are numbered from 1 upward, and the scan stops at the first number with no
        // key, so a gap hides every later key.
        int i = 1;
        while (true)
        {
            //получаем из файла настроек иформацию о EPG-источниках и записываем в базу данных
            String key = "pref_key_epg_" + i;
            if (!MainActivity.preferences.contains(key))
                break;

            String pref = MainActivity.preferences.getString(key, null);
            if (pref != null)
            {
                // один элемент для сохранения настроек одного epg-источника в SharedPreferences
                EpgSource epgSource = new EpgSource();
                epgSource.userId = Integer.toString(i);
                epgSource.numPref = i;
                // The split uses -1 so that trailing empty fields are kept, and positions stay
                // fixed as url;format;(unused);shift.
                String[] params = pref.split(";", -1);
                if (params.length > 0)
                    epgSource.url = params[0];
                if (params.length > 1)
                    epgSource.format = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(params[1]) ? 2 : 1;
                if (params.length > 3)
                {
                    try
                    {
                        // A shift that cannot be parsed leaves the EpgSource default untouched.
                        epgSource.shift = Integer.parseInt(params[3]);
                    }
                    catch (Exception e)
                    {
                    }
                }

                // The key is removed only after its source has been written, and a key whose
                // stored value is null is skipped but left in place.
                addSource(epgSource);

                SharedPreferences.Editor preferencesEditor = MainActivity.preferences.edit();
                preferencesEditor.remove(key);
                preferencesEditor.apply();
            }

            ++i;
        }
    }
}
