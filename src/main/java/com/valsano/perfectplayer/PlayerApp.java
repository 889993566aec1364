/*
 * Opens the shared EPG database once, when the application process starts, and keeps it in a
 * static field for other classes.
 */
package com.valsano.perfectplayer;

import android.app.Application;

import com.valsano.perfectplayer.database.EpgDatabase;

public class PlayerApp extends Application
{
	public static EpgDatabase epgDatabase = null;

	@Override
	public void onCreate()
	{
		super.onCreate();

		epgDatabase = new EpgDatabase(this);
		epgDatabase.open();
	}
}
