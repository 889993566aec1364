/*
 * Mutes and unmutes the music stream through AudioManager, and keeps in a static field the manager
 * that last muted it. reset() unmutes only when the last setMute call muted, so it undoes only a
 * mute made here.
 */
package com.valsano.perfectplayer.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * The media stream's mute, remembered when the app set it so that reset() can undo it.
 */
public class DeviceUtils
{
    private static AudioManager mutedManager = null;

    public static boolean isMuted(Context context)
    {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC);
    }

    public static void setMute(Context context, boolean mute)
    {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        // Unmuting clears the record, so a later reset() does nothing.
        mutedManager = mute ? manager : null;
    }

    public static void reset()
    {
        if (mutedManager != null)
        {
            mutedManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            mutedManager = null;
        }
    }
}
