/*
 * Passes progress to one static listener. report(percent, last, app) records the whole percent,
 * then posts the call to the app's main looper, so the listener runs on the main thread. The file
 * overload computes the percent from the channel position of a FileInputStream, and skips the call
 * when the whole percent is unchanged since the last report. All state is static and shared by
 * every caller.
 */
package com.valsano.perfectplayer.util;

import android.os.Handler;

import com.valsano.perfectplayer.PlayerApp;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Hands the progress of a long task, on the app's main looper, to the one listener that the
 * controls register.
 */
public class ProgressReporter
{
    public interface Listener
    {
        void onProgress(float percent, boolean last);
    }

    private static Listener listener = null;
    private static int lastPercent = -1;

    public static void setListener(Listener newListener)
    {
        listener = newListener;
    }

    public static void report(final float percent, final boolean last, PlayerApp app)
    {
        // A last report resets lastPercent to -1, so the next task reports from its first percent.
        // The value is stored even when app is null and nothing is posted.
        lastPercent = last ? -1 : (int)percent;

        if (app == null)
        {
            return;
        }

        // The listener is read when the Runnable runs, not when it is posted, so one set or
        // cleared in between is the one that counts.
        new Handler(app.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onProgress(percent, last);
                }
            }
        });
    }

    // reports the read position of the file, only when the whole percent changes
    public static void report(FileInputStream file, long fileSize, float scale, PlayerApp app)
    {
        if (file == null || fileSize <= 0)
        {
            return;
        }

        try
        {
            // scale sets the range: with scale 100, position 250000 of 1000000 gives 25.0. The int
            // cast below drops the fraction, so 25.0 and 25.9 count as the same percent.
            float percent = file.getChannel().position() * scale / fileSize;

            if ((int)percent != lastPercent)
            {
                report(percent, false, app);
            }
        }
        catch (IOException e)
        {
            // the file is closed: nothing to report
        }
    }
}
