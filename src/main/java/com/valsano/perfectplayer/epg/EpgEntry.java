/*
 * Holds one guide programme as plain public fields, which other code fills and reads.
 */
package com.valsano.perfectplayer.epg;

/**
 * One programme; start and stop are epoch milliseconds.
 */
public class EpgEntry
{
    public String title;
    public String category;
    public String description;
    public long start;
    public long stop;
}
