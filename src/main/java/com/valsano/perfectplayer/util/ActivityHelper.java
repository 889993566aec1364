/*
 * Controls the system bars through the system UI visibility of one anchor view. tick() hides the
 * bars with the stored flags plus immersive sticky, and stop() clears all flags so the bars show.
 * start() installs a visibility listener that reports visible whenever any of the flags is
 * cleared. The activity passed to create is not kept.
 */
package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars on an anchor view and reports when they show or hide.
 */
public class ActivityHelper
{
    public interface ActivityHelperListener
    {
        void onChanged(boolean visible);
    }

    private final View anchor;
    // View.SYSTEM_UI_FLAG_* bits that hide the bars
    private final int flags;
    private ActivityHelperListener listener = null;

    private ActivityHelper(View anchor, int flags)
    {
        this.anchor = anchor;
        this.flags = flags;
    }

    public static ActivityHelper create(Activity activity, View anchor, int flags)
    {
        return new ActivityHelper(anchor, flags);
    }

    public void setListener(ActivityHelperListener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        anchor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if (listener != null)
                    listener.onChanged((visibility & flags) != flags);
            }
        });
    }

    // hides the bars
    public void tick()
    {
        anchor.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // shows the bars
    public void stop()
    {
        // Clears every flag, not only the ones given to create.
        anchor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
