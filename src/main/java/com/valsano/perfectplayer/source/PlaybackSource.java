/*
 * Reads an M3U playlist into MediaItems. load() opens the URL as a network stream or a file path,
 * and parse() reads it line by line as UTF-8. Each #EXTINF line starts a new item, taking the
 * title after the comma and tvg-id, tvg-name and tvg-logo from the quoted attributes. The next
 * non-comment line gives that item's URL and adds it. parse() replaces any earlier channel list.
 */
package com.valsano.perfectplayer.source;

import com.valsano.perfectplayer.epg.Channel;
import com.valsano.perfectplayer.media.MediaItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist: its URL and its channels, read from an M3U file (http, https, file URL or path).
 */
public class PlaybackSource
{
    /**
     * Matches name="value" pairs; a value cannot contain a quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)=\"([^\"]*)\"");

    public final String url;
    public final ArrayList<MediaItem> channels = new ArrayList<>();

    public PlaybackSource(String url)
    {
        this.url = url;
    }

    public static boolean isLocal(String url)
    {
        // A string without a scheme is a plain path, so it counts as local as well.
        return !url.contains("://") || url.startsWith("file:");
    }

    // a URL (http, https, file) or a plain path
    public static InputStream open(String url) throws IOException
    {
        return url.contains("://") ? new URL(url).openStream() : new FileInputStream(url);
    }

    public void load() throws IOException
    {
        InputStream input = open(url);

        try
        {
            parse(new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)));
        }
        finally
        {
            // The stream is closed even when parsing throws.
            input.close();
        }
    }

    public void parse(BufferedReader reader) throws IOException
    {
        channels.clear();
        MediaItem item = null;
        String line;

        while ((line = reader.readLine()) != null)
        {
            line = line.trim();

            if (line.startsWith("#EXTINF"))
            {
                item = new MediaItem();
                item.epg = new Channel();
                // the name follows the first comma outside the quoted attributes
                int comma = line.indexOf(',', line.lastIndexOf('"') + 1);
                item.title = comma >= 0 ? line.substring(comma + 1).trim() : "";

                // Without a comma the title is empty, and the attributes are matched on the whole
                // line.
                Matcher matcher = ATTRIBUTE.matcher(comma >= 0 ? line.substring(0, comma) : line);

                while (matcher.find())
                {
                    // An empty value is stored as null, so tvg-logo="" leaves no icon.
                    String value = matcher.group(2).isEmpty() ? null : matcher.group(2);

                    if ("tvg-id".equals(matcher.group(1)))
                        item.epg.tvgId = value;
                    else if ("tvg-name".equals(matcher.group(1)))
                        item.epg.tvgName = value;
                    else if ("tvg-logo".equals(matcher.group(1)))
                        item.epg.icon = value;
                }
            }
            else if (!line.isEmpty() && !line.startsWith("#") && item != null)
            {
                item.url = line;

                // A channel without tvg-name takes its title as tvg-name.
                if (item.epg.tvgName == null)
                    item.epg.tvgName = item.title;

                channels.add(item);
                // Clearing item means a second URL line after one #EXTINF is ignored. An #EXTINF
                // at the end with no URL is never added.
                item = null;
            }
        }
    }
}
