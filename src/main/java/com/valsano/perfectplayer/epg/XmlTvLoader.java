/*
 * Loads an XMLTV programme guide for one EPG source from the app's private files into the EPG
 * database. load checks the file's first bytes to pick a decompressing stream, then hands that
 * stream to the inner XmlTvReader. The reader pull-parses channel and programme elements and
 * writes them to the database as each element ends. The two classes share the earliest start and
 * latest stop of the saved programmes: load resets them before parsing and passes them to the
 * old-programme cleanup afterwards. The whole replacement runs inside one database transaction,
 * with progress reported at fixed steps after parsing.
 */
package com.valsano.perfectplayer.epg;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerApp;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTvLoader {
    private static final String TAG = XmlTvLoader.class.getSimpleName();

    /**
     * Application reference. Needed for ProgressReporter
     */
    private PlayerApp app = null;

    /**
     * Current XMLTV file
     */
    private FileInputStream file = null;

    /**
     * File size
     */
    private long fileSize;

    /**
     * Earliest programme start and latest programme stop, in UTC milliseconds, among programmes
     * inserted by the current load; -1 until the first programme is saved.
     */
    private long minStartTime, maxStopTime;


    public XmlTvLoader(PlayerApp app) {
        this.app = app;
    }

    /**
     * Returns the number of distinct channel ids added from the file, -3 when the file cannot be
     * read or decompressed, or -2 when the XML cannot be parsed; on those errors count stays 0,
     * yet the cleanup steps after parsing still run and the transaction is still committed.
     */
    public int load(EpgSource epgSource) {
        // Opened before removeSourceContent, so the deletion of the source's old content, the
        // parsed inserts and the later cleanup all belong to the one transaction ended at the
        // bottom of this method.
        PlayerApp.epgDatabase.database.beginTransaction();

        PlayerApp.epgDatabase.removeSourceContent(epgSource.id, false);

        int ret = 0;
        int count = 0;
        // This flag becomes decodeEntities in the reader, which replaces literal &quot; and &apos;
        // left in text.
        boolean torrentTV = epgSource.url != null && epgSource.url.toLowerCase().contains("torrent-tv");
        // Reset on every call because the reader updates these fields as it saves programmes; -1
        // marks that no programme has been seen yet.
        minStartTime = maxStopTime = -1;

        XmlTvReader reader = null;

        try {
            String localFileName = epgSource.getFileName();

            file = MainActivity.appContext.openFileInput(localFileName);
            fileSize = file.getChannel().size();
            // Stays -1 when the file is shorter than six bytes or the header read comes back
            // short; like GZIP (1), that case falls through to the GZIP branch below.
            int archiveType = -1;
            if (fileSize >= 6) {
                byte[] buffer = new byte[6];
                if (file.read(buffer) == 6) {
                    // Rewinds so the decompressor or parser also reads the signature bytes just
                    // consumed; FileInputStream reads from its channel's position.
                    file.getChannel().position(0);
                    if (buffer[0] == 31 && buffer[1] == (byte) 0x8B)
                        archiveType = 1; // GZIP
                    else if (buffer[0] == 'P' && buffer[1] == 'K' && buffer[2] == 3 && buffer[3] == 4)
                        archiveType = 3; // ZIP
                    else if (buffer[0] == (byte) 0xFD && buffer[1] == '7' && buffer[2] == 'z' && buffer[3] == 'X' && buffer[4] == 'Z' && buffer[5] == 0)
                        archiveType = 2; // XZ
                    else
                        archiveType = 0; // XML
                }
            }

            switch (archiveType) {
                case 2:
                    reader = new XmlTvReader(new XZCompressorInputStream(file), epgSource.id, torrentTV);
                    break;
                case 3:
                    // Only the first ZIP entry is read; getNextEntry positions the stream at that
                    // entry's data, and any failure there becomes an IOException, so load returns
                    // -3.
                    ZipInputStream zip = new ZipInputStream(file);
                    ZipEntry entry;
                    try {
                        entry = zip.getNextEntry();
                    } catch (Exception e) {
                        throw new IOException("Corrupted ZIP file");
                    }

                    if (entry == null) {
                        throw new IOException("Empty ZIP file");
                    }
                    reader = new XmlTvReader(zip, epgSource.id, torrentTV);
                    break;
                case 0:
                    reader = new XmlTvReader(file, epgSource.id, torrentTV);
                    break;
            }
            // Reached for GZIP and for a file whose type was not detected.
            if (reader == null) {
                // open the XMLTV as a GZIP archive

                InputStream xml = new GZIPInputStream(file);

                // if the source was downloaded from an URL and it is a TAR file, expect a
                // TAR archive

                if (epgSource.url != null && epgSource.url.toLowerCase().contains(".tar")) {
                    boolean success = false;

                    try {
                        TarArchiveInputStream tar = new TarArchiveInputStream(xml);

                        // skip directory entries
                        TarArchiveEntry entry;
                        // Skips directory entries; entry ends up null when the archive holds only
                        // directories or no entries at all.
                        do {
                            entry = tar.getNextTarEntry();
                        } while (entry != null && entry.isDirectory());

                        // the first non-directory entry is expected to be the XMLTV file

                        if (entry != null) {
                            // From here the TAR stream is what gets parsed and later closed, and
                            // closing it also closes the GZIP stream and the file beneath it.
                            xml = tar;
                            success = true;
                        }
                    } catch (IOException e) {
                        // A TAR read failure is only logged; success stays false, so the plain
                        // GZIP fallback below is used.
                        Log.w(TAG, "Error reading TARed EPG XMLTV file: " + epgSource.getFileName());
                    }

                    // fall back to reading the plain GZIP stream

                    if (!success) {
                        // The first GZIP stream has already been partly consumed by the TAR
                        // attempt; closing it closes the file too, so the file is opened again.
                        xml.close();
                        // Reassigning the field lets the finally block and the reader's progress
                        // reports use the reopened file.
                        file = MainActivity.appContext.openFileInput(localFileName);
                        xml = new GZIPInputStream(file);
                    }
                }
                reader = new XmlTvReader(xml, epgSource.id, torrentTV);
            }
            // Parsing writes rows as elements end, so rows saved before a later parse error remain
            // in the transaction and are committed.
            reader.parse();
            // Counts only channels created in this run; a repeated channel id adds aliases but
            // does not add to the count.
            count = reader.channelsById.size();
        } catch (IOException e) {
            Log.w(TAG, "Error reading EPG XMLTV file: " + epgSource.getFileName());
            ret = -3;
        } catch (XmlPullParserException e) {
            Log.w(TAG, "Error parsing EPG XMLTV file: " + epgSource.getFileName(), e);
            ret = -2;
        } finally {
            if (reader != null) {
                reader.channelsById.clear();
            }
            if (file != null) try {
                // the reader's stream closes its decompressor and the file under it
                (reader != null ? reader.input : file).close();
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            }
        }

        // progress:

        ProgressReporter.report(25.0f, /*last*/ false, app);

        // When no channels were read, including after an error, restoreChannels is called instead
        // of deleteUnusedChannels.
        if (count > 0) {
            PlayerApp.epgDatabase.deleteUnusedChannels(epgSource.id);
        } else {
            PlayerApp.epgDatabase.restoreChannels(epgSource.id);
        }

        ProgressReporter.report(50.0f, /*last*/ false, app);



        // Cutoff passed to deleteOldProgrammes, a fixed span in milliseconds before the current
        // time.
        long beginTime = System.currentTimeMillis() - 604800000;

        if (count > 0) {
            // The time range of the inserted programmes is passed only when channels were read;
            // otherwise 0 and 0 are passed, since minStartTime and maxStopTime may still be -1.
            PlayerApp.epgDatabase.deleteOldProgrammes(epgSource.id, beginTime, minStartTime, maxStopTime);
        } else {
            PlayerApp.epgDatabase.deleteOldProgrammes(epgSource.id, beginTime, 0, 0);
        }

        ProgressReporter.report(75.0f, /*last*/ false, app);

        PlayerApp.epgDatabase.restoreProgrammes(epgSource.id);

        ProgressReporter.report(100.0f, /*last*/ true, app);

        // setTransactionSuccessful must come before endTransaction, or SQLite rolls back
        // everything done since beginTransaction.
        PlayerApp.epgDatabase.database.setTransactionSuccessful();
        PlayerApp.epgDatabase.database.endTransaction();
        PlayerApp.epgDatabase.open();
        PlayerApp.epgDatabase.migrateLegacyPreferences();

        Log.i(TAG, "EPG XMLTV parsed with " + count + " channels");
        return (ret != 0) ? ret : count;
    }

    /**
     * Streaming state machine over one XMLTV document. channel holds the channel being built or
     * the channel a programme belongs to, and null means nested tags are ignored; programme is
     * non-null only inside an accepted programme. A programme is accepted only for a channel id
     * whose channel element has already ended, so channels must come before their programmes in
     * the file.
     */
    private class XmlTvReader {
        private InputStream input = null;
        private Channel channel = null;
        /**
         * Extra display names of the current channel, each a separate Channel with the same tvgId;
         * cleared at each channel end tag.
         */
        private ArrayList<Channel> aliases = null;
        /**
         * Last non-empty icon src seen in the current channel, copied onto names read after it.
         */
        private String lastIcon = null;
        /**
         * True while inside a channel element whose id was already added earlier in this document.
         */
        private boolean inExistingChannel = false;
        private EpgEntry programme = null;
        /**
         * Channels added in this parse, keyed by XMLTV id; used to accept programmes and to spot
         * repeated channel ids.
         */
        private HashMap<String, Channel> channelsById = new HashMap<>();
        /**
         * Times are read as UTC wall-clock digits; parseTime then removes the zone offset.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        private long sourceId = 0;
        private boolean decodeEntities = false;

        public XmlTvReader(InputStream input, long sourceId, boolean decodeEntities) {
            this.input = input;
            this.sourceId = sourceId;
            this.decodeEntities = decodeEntities;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            channelsById.clear();
        }

        /**
         * Converts an XMLTV time (14 digits, optionally followed by a space and an offset) into
         * epoch milliseconds; returns 0 for null or for any parse failure, and callers use 0 to
         * reject the programme. For the suffix +0130, substring(16,18) gives 1 hour, or 60
         * minutes; the minutes add 30, and 90 * 60 * 1000 = 5400000 ms is subtracted. Strings
         * shorter than 18 characters get no offset.
         */
        private long parseTime(String time) {
            if (time == null) {
                return 0;
            }

            // parse time offset and subtract it from the parsed time

            int offset = 0;

            try {
                if (time.length() >= 18) {
                    // Character 15 holds the sign; a leading '+' is skipped for parseInt, while
                    // '-' is kept so the hours come out negative.
                    offset = 60 * Integer.parseInt(time.substring((time.charAt(15) == '+') ? 16 : 15, 18));
                }
                if (time.length() >= 19) {
                    // the minutes take the sign of the hours: -0330 is -210 minutes
                    offset += (time.charAt(15) == '-' ? -1 : 1) * Integer.parseInt(time.substring(18));
                }

                // Only the first 14 characters are parsed; a shorter string throws here and the
                // method returns 0.
                time = time.substring(0, 14);
                Date date = dateFormat.parse(time);
                return date.getTime() - (offset * 60 * 1000);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            return 0;
        }

        /**
         * Walks the events until END_DOCUMENT, acting only on start and end tags. nextText leaves
         * the parser on the element's end tag, and the following next() moves past it, so the end
         * tags of display-name, title, desc and category never reach the END_TAG case.
         */
        public void parse() throws IOException, XmlPullParserException {

            XmlPullParser parser = Xml.newPullParser();
            // Relaxed mode lets the Android parser accept XML that is not strictly well-formed.
            parser.setFeature(Xml.FEATURE_RELAXED, true);
            // A null encoding makes the parser detect the encoding from the stream itself.
            parser.setInput(input, null);

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("channel".equalsIgnoreCase(name)) {
                            String id = parser.getAttributeValue(null, "id");
                            if (id != null) {
                                // A repeated id reuses the channel already saved, so its display
                                // names are collected as aliases instead of replacing its name.
                                if (!channelsById.containsKey(id)) {
                                    channel = new Channel();
                                    channel.tvgId = id;
                                } else {
                                    channel = channelsById.get(id);
                                    inExistingChannel = true;
                                }
                            }
                        } else if ("programme".equalsIgnoreCase(name)) {
                            String channelId = parser.getAttributeValue(null, "channel");
                            // An unknown or missing channel id clears channel, so the programme's
                            // child tags are ignored.
                            if (channelsById.containsKey(channelId)) {
                                programme = new EpgEntry();

                                channel = channelsById.get(channelId);

                                programme.start = parseTime(parser.getAttributeValue(null, "start"));
                                programme.stop = parseTime(parser.getAttributeValue(null, "stop"));

                                // A start or stop of 0 marks a failed time; clearing channel keeps
                                // the end tag from inserting this programme.
                                if (programme.start == 0 || programme.stop == 0) {
                                    channel = null;
                                }
                            } else {
                                channel = null;
                            }
                        } else if (channel != null) {
                            if ("display-name".equalsIgnoreCase(name)) {
                                // Only the first display name of a new channel becomes its stored
                                // name, taking any icon seen before it; every later name, and
                                // every name inside a repeated channel, becomes an alias.
                                if (TextUtils.isEmpty(channel.tvgName) && !inExistingChannel) {
                                    channel.tvgName = Channel.toStoredName(parser.nextText());
                                    if (lastIcon != null) {
                                        channel.icon = lastIcon;
                                    }
                                } else {
                                    if (aliases == null) {
                                        aliases = new ArrayList<>();
                                    }

                                    Channel alias = new Channel();
                                    alias.tvgId = channel.tvgId;
                                    alias.tvgName = Channel.toStoredName(parser.nextText());

                                    // copy the last found icon to the alias
                                    if (!TextUtils.isEmpty(lastIcon)) {
                                        alias.icon = lastIcon;
                                    }
                                    aliases.add(alias);
                                }
                            } else if (programme != null) {
                                // Inside an accepted programme only title, desc and category texts
                                // are stored; icon tags here are not read.
                                if ("title".equalsIgnoreCase(name)) {
                                    programme.title = parser.nextText();
                                    if (decodeEntities && programme.title != null) {
                                        programme.title = programme.title.replace("&quot;", "\"").replace("&apos;", "'");
                                    }
                                }
                                if ("desc".equalsIgnoreCase(name)) {
                                    programme.description = parser.nextText();
                                    if (decodeEntities && programme.description != null) {
                                        programme.description = programme.description.replace("&quot;", "\"").replace("&apos;", "'");
                                    }
                                }
                                if ("category".equalsIgnoreCase(name)) {
                                    programme.category = parser.nextText();
                                    if (decodeEntities && programme.category != null) {
                                        programme.category = programme.category.replace("&quot;", "\"").replace("&apos;", "'");
                                    }
                                }
                            } else
                                // parse icon tag
                                if ("icon".equalsIgnoreCase(name)) {
                                    // The icon sets the channel's icon unless the channel is
                                    // repeated, and it replaces the icon on every alias collected
                                    // so far.
                                    String icon = parser.getAttributeValue(null, "src");
                                    if (!TextUtils.isEmpty(icon)) {
                                        if (!inExistingChannel) {
                                            channel.icon = icon;
                                        }
                                        lastIcon = icon;
                                        // override all found aliases if present
                                        if (aliases != null && aliases.size() > 0) {
                                            for (Channel alias : aliases) {
                                                alias.icon = lastIcon;
                                            }
                                        }
                                    }
                                }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (channel != null) {
                            if (name.equalsIgnoreCase("channel")) {
                                if (inExistingChannel) {
                                    // A repeated channel only gets its aliases saved; it is not
                                    // added again and is not counted.
                                    PlayerApp.epgDatabase.saveChannelAliases(sourceId, channel, aliases);
                                    inExistingChannel = false;
                                } else {
                                    // The id returned by addChannel is the id this channel's
                                    // programmes are later inserted under.
                                    channel.id = PlayerApp.epgDatabase.addChannel(sourceId, channel);

                                    if (aliases != null) {
                                        PlayerApp.epgDatabase.saveChannelAliases(sourceId, channel, aliases);
                                    }

                                    channelsById.put(channel.tvgId, channel);
                                }

                                // Clearing the per-channel state keeps aliases and icons from
                                // leaking into the next channel.
                                channel = null;
                                aliases = null;
                                lastIcon = null;
                            } else if ("programme".equalsIgnoreCase(name)) {
                                if (programme != null) {
                                    PlayerApp.epgDatabase.insertProgramme(channel.id, sourceId, programme);
                                    // Widens the time range of inserted programmes that load uses
                                    // for its cleanup.
                                    if (minStartTime == -1 || minStartTime > programme.start) {
                                        minStartTime = programme.start;
                                    }
                                    if (maxStopTime == -1 || maxStopTime < programme.stop) {
                                        maxStopTime = programme.stop;
                                    }
                                    programme = null;
                                }
                                channel = null;
                            }
                        }

                        // after every end tag update progress
                        ProgressReporter.report(file, fileSize, 100.0f, app);

                        break;
                }

                try {
                    // Parse errors are logged and rethrown, so load returns -2.
                    event = parser.next();
                } catch (XmlPullParserException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    throw e;
                }
            }
        }
    }
}
