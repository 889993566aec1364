/*
 * Checks a programme span against the current time and, when it can be played, copies it into the
 * media's ArchiveInfo, which buildUrl reads later.
 */
package com.valsano.perfectplayer.archive;

import com.valsano.perfectplayer.media.MediaItem;

public class ArchiveUtils
{
    /**
     * True when the span lies in the past (and, for days > 0, within that many days); the span
     * is then kept in the media's archive for the URL to play.
     */
    public static boolean isAvailable(MediaItem media, int days, long start, long stop)
    {
        long now = System.currentTimeMillis();
        // A stop of 0 counts as ended. With days 2, a start 50 hours ago fails and one 30 hours
        // ago passes.
        boolean available = start < now && (stop == 0 || stop <= now)
                && (days <= 0 || start >= now - days * 24L * 60 * 60 * 1000);

        if (available && media.archive != null)
        {
            media.archive.start = start;
            media.archive.stop = stop;
        }

        return available;
    }
}
