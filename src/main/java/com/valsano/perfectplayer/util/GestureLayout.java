/*
 * Handles swipes itself in onTouchEvent. ACTION_DOWN records the start Y and which half was
 * touched, plus the starting value: the brightness from ScreenUtils, or the music volume scaled to
 * 0..1. Each ACTION_MOVE sets the value to that start plus the swipe distance divided by the view
 * height. All other actions go to FrameLayout.
 */
package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around a video surface: a vertical swipe on the left half sets the window brightness, on
 * the right half the media volume.
 */
public class GestureLayout extends FrameLayout
{
    private float startY;
    private float startValue;
    private boolean leftHalf;

    public GestureLayout(Context context)
    {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                leftHalf = event.getX() < getWidth() / 2f;

                if (leftHalf)
                {
                    // The view's context must be an Activity here, since its window is taken for
                    // the brightness.
                    float brightness = ScreenUtils.getBrightness(((Activity) getContext()).getWindow());
                    // A window left to the system reports a negative brightness, so the swipe then
                    // starts from the middle, 0.5.
                    startValue = brightness < 0 ? 0.5f : brightness;
                }
                else
                {
                    startValue = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) maxVolume;
                }
                // Consuming the down event is what makes the later move events arrive here.
                return true;

            case MotionEvent.ACTION_MOVE:
                // a swipe over the whole height changes the value from 0 to 1
                float value = startValue + (startY - event.getY()) / Math.max(1, getHeight());

                if (leftHalf)
                    ScreenUtils.setBrightness(((Activity) getContext()).getWindow(), value);
                else
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(Math.max(0, Math.min(1, value)) * maxVolume), 0);
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }
}
