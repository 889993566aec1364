/*
 * Holds an EPG channel's guide ids, icon and optional programme list, and turns display names into
 * the form the guide stores.
 */
package com.valsano.perfectplayer.epg;

import java.util.ArrayList;

/**
 * An EPG channel: its guide ids, icon and, when it came with them, its programmes.
 */
public class Channel
{
    public long id = -1;
    public String tvgId;
    public String tvgName;
    public String icon;
    public ArrayList<EpgEntry> epgEntries;

    // a display name as the guide stores and looks it up: upper case, spaces as underscores
    public static String toStoredName(String name)
    {
        // "News One" becomes "NEWS_ONE".
        return name.replace(' ', '_').toUpperCase();
    }
}
