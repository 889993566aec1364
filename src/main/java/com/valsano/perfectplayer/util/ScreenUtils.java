/*
 * Sets the window brightness override and keeps the last changed window in a static field.
 * restore() sets that window back to BRIGHTNESS_OVERRIDE_NONE so the system brightness applies
 * again, then forgets the window.
 */
package com.valsano.perfectplayer.util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window brightness that the app sets, and gives back to the system.
 */
public class ScreenUtils
{
    private static Window changedWindow = null;

    // 0..1 of the window's own brightness, or -1 while the system decides
    public static float getBrightness(Window window)
    {
        return window.getAttributes().screenBrightness;
    }

    public static void setBrightness(Window window, float brightness)
    {
        WindowManager.LayoutParams params = window.getAttributes();
        // Clamped to 0.01..1, because a negative value would mean no override and 0 would be the
        // darkest setting. For example, -0.3 becomes 0.01 and 1.4 becomes 1.
        params.screenBrightness = Math.max(0.01f, Math.min(1f, brightness));
        window.setAttributes(params);
        // Only one window is remembered; a later call on another window replaces it.
        changedWindow = window;
    }

    public static void restore()
    {
        if (changedWindow != null)
        {
            WindowManager.LayoutParams params = changedWindow.getAttributes();
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            changedWindow.setAttributes(params);
            changedWindow = null;
        }
    }
}
