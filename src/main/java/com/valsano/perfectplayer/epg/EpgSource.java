/*
 * Holds one EPG source row as public fields. The id stays -1 until a row is stored, and
 * getFileName builds the local download file name from that id.
 */
package com.valsano.perfectplayer.epg;

/**
 * An EPG source as stored in the epg_source table.
 */
public class EpgSource
{
    public long id = -1;
    public String userId;
    public int numPref;
    public String url;
    // 1 - XMLTV, 2 - JTV
    public int format = 1;
    // 1 - if no data, 2 - at each update, 3 - once a day, 4 - once a week
    public int downloadCase = 1;
    // hours added to the programme times
    public int shift = 0;

    // the local file the source downloads into; openFileInput takes a plain name
    public String getFileName()
    {
        // With the default id this gives epg_-1, so every unsaved source shares one name.
        return "epg_" + id;
    }
}
