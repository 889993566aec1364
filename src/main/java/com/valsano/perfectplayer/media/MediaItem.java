/*
 * Carries what the player needs for one item: the stream URL, the title, the guide channel and an
 * optional archive span that changes the URL played.
 */
package com.valsano.perfectplayer.media;

import com.valsano.perfectplayer.archive.ArchiveInfo;
import com.valsano.perfectplayer.epg.Channel;

/**
 * Something to play: a playlist channel or a media item handed over by the remote.
 */
public class MediaItem
{
    public String url;
    public String title;
    public Channel epg;
    public ArchiveInfo archive;
}
