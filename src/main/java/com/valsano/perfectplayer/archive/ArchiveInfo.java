/*
 * Builds the URL that plays a past span: resolve checks that the type has what it needs,
 * ArchiveUtils.isAvailable stores the span, and buildUrl then fills it in.
 */
package com.valsano.perfectplayer.archive;

/**
 * A catch-up archive: the remote's archive type and its URL template, and the span to play.
 */
public class ArchiveInfo
{
    public final String type;
    public String source;
    // the span to play, epoch ms, set by ArchiveUtils.isAvailable
    public long start;
    public long stop;

    public ArchiveInfo(String type)
    {
        this.type = type;
    }

    // returns this info for a known type with what it needs, else null
    public ArchiveInfo resolve()
    {
        boolean hasTemplate = source != null && source.length() > 0;

        // "shift" works without a template, while "default" and "append" need a non-empty source;
        // any other type gives null.
        if ("shift".equals(type) || ("default".equals(type) || "append".equals(type)) && hasTemplate)
            return this;

        return null;
    }

    // the URL that plays the span of the given live URL
    public String buildUrl(String url)
    {
        long startSeconds = start / 1000;
        long nowSeconds = System.currentTimeMillis() / 1000;

        // Shift only adds query parameters to the live URL, with "&" when it already has a query.
        if ("shift".equals(type))
            return url + (url.contains("?") ? "&" : "?") + "utc=" + startSeconds + "&lutc=" + nowSeconds;

        // A stop of 0 runs up to now: a start 1000 s ago gives a duration of 1000.
        long duration = (stop > 0 ? stop / 1000 : nowSeconds) - startSeconds;
        String filled = source.replace("{utc}", Long.toString(startSeconds))
                .replace("{start}", Long.toString(startSeconds))
                .replace("{lutc}", Long.toString(nowSeconds))
                .replace("{now}", Long.toString(nowSeconds))
                .replace("{duration}", Long.toString(duration));

        // "append" adds the filled template to the live URL, while "default" uses it as the whole
        // URL.
        return "append".equals(type) ? url + filled : filled;
    }
}
