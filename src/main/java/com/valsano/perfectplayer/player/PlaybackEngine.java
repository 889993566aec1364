/*
 * Wraps one android.media.MediaPlayer at a time. play() releases the old player and stores the
 * URL, title and type; start() then builds a new player, which prepares asynchronously and starts
 * in onPrepared after seeking to the kept start position. release(true) frees the player but keeps
 * the URL so refresh() can rebuild it, while release(false) forgets the item too. Video goes to
 * the back or the front SurfaceView according to the decoder preference, and applyZoom sizes that
 * surface from the surface size, the video size, the zoom mode and picture-in-picture. For
 * TYPE_MEDIA the position is stored per title on pause and shutdown and removed at completion.
 */
package com.valsano.perfectplayer.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.firedie.md.R;
import com.google.android.exoplayer2.text.Cue;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerControls;
import com.valsano.perfectplayer.media.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one URL at a time on android.media.MediaPlayer, on the surface that fits the decoder.
 */
public class PlaybackEngine implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnTimedTextListener, MediaPlayer.OnVideoSizeChangedListener
{
    private static final String TAG = "PlaybackEngine";

    // 1 - live stream, 2 - media that resumes
    public static final int TYPE_LIVE = 1;
    public static final int TYPE_MEDIA = 2;

    // zoom modes
    public static final int ZOOM_FIT = 0;
    public static final int ZOOM_FILL = 1;
    public static final int ZOOM_STRETCH = 2;

    private PlayerControls controls = null;
    private MediaPlayer player = null;
    /**
     * Turns true only in onPrepared. Calls such as getCurrentPosition, seekTo and getTrackInfo are
     * gated on it, because the player cannot answer them before it is prepared.
     */
    private boolean prepared = false;
    /**
     * Set by setSuspended(false) and cleared by setSuspended(true); it is only read through
     * isPausedForVoice.
     */
    private boolean pausedForVoice = false;

    private MediaItem item = null;
    private String url = null;
    private String title = null;
    private int type = TYPE_LIVE;
    /**
     * The ms position where the next start() seeks. play() sets it, and release() overwrites it
     * with the current position when the player was prepared, which is how refresh() resumes.
     */
    private int startPosition = 0;

    private SurfaceView backSurface = null;
    private SurfaceView frontSurface = null;
    /**
     * Both stay 0 until setSurfaceSize is called, and while either is 0 applyZoom does nothing.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Reset to 0 at each start() and set by onVideoSizeChanged. A value of 0 means unknown, so
     * applyZoom fills the surface and getAspectRatio falls back to 16:9.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int zoom = ZOOM_FIT;
    private boolean pictureInPicture = false;
    /**
     * Indexes into getTrackInfo() of the chosen audio and subtitle track, or -1 while none has
     * been chosen; both are reset at each start().
     */
    private int audioTrack = -1;
    private int subtitleTrack = -1;

    public void setControls(PlayerControls controls)
    {
        this.controls = controls;
    }

    /**
     * One file holds the positions of all titles, keyed by the title string, so two media with the
     * same title share one saved position.
     */
    private SharedPreferences positions()
    {
        return MainActivity.appContext.getSharedPreferences("positions", Context.MODE_PRIVATE);
    }

    // the position saved for the title in ms, or -1
    public long getSavedPosition(String title)
    {
        return positions().getLong(title, -1);
    }

    private void savePosition()
    {
        // Only resumable media that reached onPrepared keep a position; live streams and players
        // still preparing are skipped.
        if (type == TYPE_MEDIA && title != null && player != null && prepared)
            positions().edit().putLong(title, player.getCurrentPosition()).apply();
    }

    public void play(String url, String title, int type, int positionMs)
    {
        play(null, url, title, type, positionMs);
    }

    // the archive URL when the media has an archive span, else its URL
    public void play(MediaItem media)
    {
        // Archive playback always starts as TYPE_LIVE at position 0, so its position is never
        // saved.
        play(media, media.archive != null ? media.archive.buildUrl(media.url) : media.url, media.title, TYPE_LIVE, 0);
    }

    private void play(MediaItem media, String url, String title, int type, int positionMs)
    {
        // The previous player and item are dropped first, so at most one MediaPlayer exists at any
        // time.
        release(false);

        this.item = media;
        this.url = url;
        this.title = title;
        this.type = type;
        this.startPosition = positionMs;

        start();
    }

    // plays the kept item again from its position after release(true)
    public void refresh()
    {
        // Does nothing while a player exists, or after release(false) has cleared the URL.
        if (url != null && player == null)
            start();
    }

    private void start()
    {
        MainActivity.instance.updateSurfaces();

        player = new MediaPlayer();
        prepared = false;
        videoWidth = videoHeight = 0;
        audioTrack = subtitleTrack = -1;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnTimedTextListener(this);
        player.setOnVideoSizeChangedListener(this);

        // setDataSource must come before prepareAsync. attachSurface sets the display and the
        // layout before preparation begins.
        try
        {
            player.setDataSource(url);
            attachSurface();
            player.prepareAsync();
        }
        catch (Exception e)
        {
            Log.w(TAG, "Cannot play " + url, e);
            // Any failure in setup takes the normal error path, which releases the player and
            // reports to the controls that playback ended with an error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private boolean usesBackSurface()
    {
        // Only the hw decoder value routes video to the back surface; every other value, including
        // the native default, uses the front one.
        return MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(getDecoder());
    }

    private SurfaceView currentSurface()
    {
        return usesBackSurface() ? backSurface : frontSurface;
    }

    private void attachSurface()
    {
        if (player != null)
        {
            SurfaceView surface = currentSurface();
            // With no surface the display is detached by passing null.
            player.setDisplay(surface == null ? null : surface.getHolder());
            applyZoom();
        }
    }

    // back surface, used by the hw decoder
    public void setSurface(SurfaceView surface)
    {
        backSurface = surface;
        attachSurface();
    }

    // front surface, used by the other decoders
    public void setVideoSurface(SurfaceView surface)
    {
        frontSurface = surface;
        attachSurface();
    }

    public String getDecoder()
    {
        // Falls back to the native decoder value when the preference is unset.
        return MainActivity.preferences.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));
    }

    public boolean needsSurfaceSize()
    {
        return surfaceWidth == 0 || surfaceHeight == 0;
    }

    public void setSurfaceSize(int width, int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;
        applyZoom();
    }

    public boolean isActive()
    {
        return url != null;
    }

    public boolean isPlaying()
    {
        return player != null && prepared && player.isPlaying();
    }

    public MediaItem getItem()
    {
        return item;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUrl()
    {
        return url;
    }

    public int getPosition()
    {
        // Before preparation, or after release, this reports the kept start position, so a
        // released item still shows where it will resume.
        return player != null && prepared ? player.getCurrentPosition() : startPosition;
    }

    // ms, or -1 when unknown (a live stream)
    public int getDuration()
    {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs)
    {
        if (player != null && prepared)
            player.seekTo(positionMs);
    }

    // returns whether it plays now
    public boolean togglePlayPause()
    {
        // Returns false and changes nothing while no prepared player exists.
        if (player == null || !prepared)
            return false;

        if (player.isPlaying())
            pause(true);
        else
            player.start();

        // Read after the change, so the result is the new state.
        return player.isPlaying();
    }

    public void pause(boolean savePosition)
    {
        if (player != null && prepared && player.isPlaying())
            player.pause();

        if (savePosition)
            savePosition();
    }

    // frees the player; keepItem keeps what plays so that refresh() plays it again
    public void release(boolean keepItem)
    {
        if (player != null)
        {
            // The position is only taken from a prepared player. A player released while still
            // preparing leaves the old startPosition, so the next start seeks to the same spot
            // again.
            if (prepared)
                startPosition = player.getCurrentPosition();

            player.release();
            player = null;
            prepared = false;
        }

        if (!keepItem)
        {
            url = null;
            item = null;
        }
    }

    public void stop()
    {
        shutdown();
        // An empty list clears any subtitle cue left on screen.
        MainActivity.instance.setSubtitleCues(new ArrayList<Cue>());
    }

    public void shutdown()
    {
        // The position must be saved before release(false) drops the player, because savePosition
        // needs a prepared player.
        savePosition();
        release(false);
    }

    public boolean isPausedForVoice()
    {
        return pausedForVoice;
    }

    // false pauses for the voice search, true resumes
    public void setSuspended(boolean resume)
    {
        if (resume)
        {
            pausedForVoice = false;

            // Resuming starts any prepared player, whatever paused it before the search.
            if (player != null && prepared)
                player.start();
        }
        else
        {
            // The position is not saved for this pause.
            pause(false);
            pausedForVoice = true;
        }
    }

    public void setPictureInPicture(boolean enabled)
    {
        pictureInPicture = enabled;
        applyZoom();
    }

    public Rational getAspectRatio()
    {
        // For example, a 1920x1080 video gives 1920/1080. With no video size known yet, the ratio
        // is 16:9.
        return videoWidth > 0 && videoHeight > 0 ? new Rational(videoWidth, videoHeight) : new Rational(16, 9);
    }

    // returns the new zoom mode
    public int nextZoom()
    {
        // Cycles fit, fill, stretch and back to fit.
        zoom = (zoom + 1) % 3;
        applyZoom();
        return zoom;
    }

    private void applyZoom()
    {
        SurfaceView surface = currentSurface();

        // With no surface or no known surface size there is nothing to lay out. setSurfaceSize,
        // setPictureInPicture, onVideoSizeChanged and attachSurface call this again later.
        if (surface == null || needsSurfaceSize())
            return;

        int width = surfaceWidth;
        int height = surfaceHeight;

        // the small window always fits the whole video
        int mode = pictureInPicture ? ZOOM_FIT : zoom;

        // Stretch, or an unknown video size, keeps the full surface size.
        if (mode != ZOOM_STRETCH && videoWidth > 0 && videoHeight > 0)
        {
            // The aspect ratios are compared by cross-multiplying in long, which avoids both
            // division and int overflow. The video is wider when videoWidth/videoHeight exceeds
            // surfaceWidth/surfaceHeight.
            boolean wider = videoWidth * (long) surfaceHeight > videoHeight * (long) surfaceWidth;

            // Fit shrinks the side that would overflow, while fill grows the other side so the
            // surface is covered. Example: a 1440x1080 video on a 1920x1080 surface is not wider.
            // Fit keeps height 1080 and sets width 1080*1440/1080 = 1440. Fill keeps width 1920
            // and sets height 1920*1080/1440 = 1440, which is larger than the surface and is
            // centred.
            if (wider == (mode == ZOOM_FIT))
                height = (int) (surfaceWidth * (long) videoHeight / videoWidth);
            else
                width = (int) (surfaceHeight * (long) videoWidth / videoHeight);
        }

        surface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    // selects the next track of the type after the current one; returns its index or -1 for none
    private int nextTrack(int trackType, int current, boolean allowOff)
    {
        if (player == null || !prepared)
            return -1;

        // Track indexes are positions in the whole track list, with all types mixed; matching
        // keeps only the indexes of the wanted type.
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        List<Integer> matching = new ArrayList<>();

        for (int i = 0; tracks != null && i < tracks.length; ++i)
            if (tracks[i].getTrackType() == trackType)
                matching.add(i);

        if (matching.isEmpty())
            return -1;

        // A current index missing from the list, such as -1, gives indexOf -1, so the first
        // matching track is chosen. Example: with audio tracks at 1 and 3 and current 1, next is
        // 1, which selects index 3.
        int next = matching.indexOf(current) + 1;

        // Past the last track, subtitles switch off by deselecting the current track, while audio
        // wraps around to the first track.
        if (next >= matching.size())
        {
            if (allowOff)
            {
                player.deselectTrack(current);
                return -1;
            }
            next = 0;
        }

        player.selectTrack(matching.get(next));
        return matching.get(next);
    }

    // returns the language of the new audio track, or null when there is none to switch to
    public String nextAudioTrack()
    {
        audioTrack = nextTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, audioTrack, false);
        // With a single audio track this reselects it and returns its language. The result is null
        // only when there is no audio track or no prepared player.
        return audioTrack < 0 ? null : player.getTrackInfo()[audioTrack].getLanguage();
    }

    // returns the language of the new subtitle track, or null when subtitles are off
    public String nextSubtitleTrack()
    {
        subtitleTrack = nextTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, subtitleTrack, true);

        // Switching subtitles off also clears the cues already shown.
        if (subtitleTrack < 0)
            MainActivity.instance.setSubtitleCues(new ArrayList<Cue>());

        return subtitleTrack < 0 ? null : player.getTrackInfo()[subtitleTrack].getLanguage();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;

        // The seek is skipped when there is no start position, or when the player reports no
        // positive duration.
        if (startPosition > 0 && mp.getDuration() > 0)
            mp.seekTo(startPosition);

        mp.start();

        if (controls != null)
            controls.onPlaybackStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Finished media forget their saved position, so the next play starts from the beginning.
        if (type == TYPE_MEDIA && title != null)
            positions().edit().remove(title).apply();

        // The item is dropped here, so refresh() cannot replay it.
        release(false);

        if (controls != null)
            controls.onPlaybackEnded(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.w(TAG, "Playback error " + what + "/" + extra + ": " + url);
        release(false);

        if (controls != null)
            controls.onPlaybackEnded(true);

        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text)
    {
        List<Cue> cues = new ArrayList<>();

        // A null text, or one without text, sends an empty list, which clears the cues.
        if (text != null && text.getText() != null)
            cues.add(new Cue.Builder().setText(text.getText()).build());

        MainActivity.instance.setSubtitleCues(cues);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        videoWidth = width;
        videoHeight = height;
        applyZoom();
    }
}
