/*
 * Stores per-playlist state in a private preferences file whose name is derived from the hex
 * hashCode of the URL, so each URL gets its own file. The last channel defaults to 0 and the
 * previous one to -1, and setLastChannel moves the old last value into previous. Favourites are a
 * string set, which is copied on read.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsano.perfectplayer.MainActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Per playlist URL, in its own preferences file: the last and the previous channel and the
 * favourites.
 */
public class PlaylistSettings
{
    private SharedPreferences get(String url)
    {
        return MainActivity.appContext.getSharedPreferences("playlist_" + Integer.toHexString(url.hashCode()), Context.MODE_PRIVATE);
    }

    public int getLastChannel(String url)
    {
        return get(url).getInt("last", 0);
    }

    public int getPreviousChannel(String url)
    {
        return get(url).getInt("previous", -1);
    }

    // the old last channel becomes the previous one
    public void setLastChannel(String url, int index)
    {
        SharedPreferences settings = get(url);

        // Writing the same index again leaves previous unchanged. Example: with last 2, setting 5
        // gives previous 2 and last 5, and setting 5 again changes nothing.
        if (settings.getInt("last", -1) != index)
            settings.edit().putInt("previous", settings.getInt("last", -1)).putInt("last", index).apply();
    }

    public Set<String> getFavorites(String url)
    {
        // The copy lets callers change the set freely, since the set returned by getStringSet must
        // not be modified.
        return new HashSet<>(get(url).getStringSet("favorites", new HashSet<String>()));
    }

    public void setFavorites(String url, Set<String> favorites)
    {
        get(url).edit().putStringSet("favorites", favorites).apply();
    }

    /**
     * Removes every key of the playlist's file with commit, which writes synchronously, unlike the
     * apply calls above.
     */
    public void delete(String url)
    {
        get(url).edit().clear().commit();
    }
}
