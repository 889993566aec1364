/*
 * Runs as a foreground service with a low-importance notification; on Android O and later, the
 * notification's channel is created first. onStartCommand sorts each intent. One with the KeyCode
 * extra goes to the RemoteListener. One with a data URI starts MainActivity with that URI, its
 * extras and an Action extra. Any other intent is ignored. A bound client reaches the service
 * through LocalBinder and sets the listener there.
 */
package com.valsano.perfectplayer.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.firedie.md.R;
import com.valsano.perfectplayer.MainActivity;

/**
 * Foreground service that the remote companion app talks to by intents: key codes go to the
 * bound activity's listener, media URIs start the activity.
 */
public class StandbyService extends Service
{
    /**
     * The key extra name is this prefix followed by .KeyCode.
     */
    private static final String REMOTE_EXTRA_PREFIX = "com.valsano.ppremote";
    private static final String CHANNEL_ID = "standby";

    public interface RemoteListener
    {
        void onKey(int keyCode);
    }

    public class LocalBinder extends Binder
    {
        public StandbyService getService()
        {
            return StandbyService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private RemoteListener remoteListener = null;

    public void setRemoteListener(RemoteListener listener)
    {
        remoteListener = listener;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.remote_service), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.remote_service));

        // startForeground with id 1 puts the notification up; on O and later it relies on the
        // channel created above.
        startForeground(1, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.hasExtra(REMOTE_EXTRA_PREFIX + ".KeyCode"))
        {
            // A key that arrives with no listener set is dropped, since the extra is matched
            // before the listener is checked.
            if (remoteListener != null)
                remoteListener.onKey(intent.getIntExtra(REMOTE_EXTRA_PREFIX + ".KeyCode", 0));
        }
        else if (intent != null && intent.getData() != null)
        {
            Intent start = new Intent(this, MainActivity.class);
            start.setData(intent.getData());

            // All extras of the incoming intent are copied first, so the Action extra put next
            // replaces any extra with that key.
            if (intent.getExtras() != null)
                start.putExtras(intent.getExtras());

            start.putExtra("Action", "StartActivity");
            // NEW_TASK is required to start an activity from a service context.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(start);
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which both branches check.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
