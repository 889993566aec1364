/*
 * Checks the remote-control service, the stubbed purchase flow and the reset command against a
 * running MainActivity. Before each test, a temporary M3U file holding ControlsTest.PLAYLIST
 * becomes playlist 1, the terms are marked accepted and the remote is enabled in preferences.
 * PlayerLauncher.hostMedia and start then build the activity, and the fields below are taken from
 * it. Keys go in through PlayerLauncher.step and steps, which settle the looper, and screen text
 * is read back through PlayerLauncher.screen.
 */
package com.valsano.perfectplayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.valsano.perfectplayer.billing.PurchaseManager;
import com.valsano.perfectplayer.player.PlaybackEngine;
import com.valsano.perfectplayer.remote.StandbyService;
import com.valsano.perfectplayer.settings.PlaylistSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PlaybackEngine engine;
	private String playlist;

	@Before
	public void start() throws Exception
	{
		// A real file, so the playlist path stored in preferences can actually be opened.
		File list = File.createTempFile("list", ".m3u");
		Files.write(list.toPath(), ControlsTest.PLAYLIST.getBytes("UTF-8"));
		playlist = list.getPath();
		// Granted before start, so the activity can read the playlist file straight away.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("pref_key_terms_accepted", 1)
			.putString("pref_key_playlist_1", playlist).putBoolean("pref_key_enable_perfect_remote", true).commit();

		// Must come before start, or the activity's binding of StandbyService finds no binder.
		PlayerLauncher.hostMedia();
		activity = PlayerLauncher.start(null);
		controller = PlayerLauncher.controller;
		engine = PlayerLauncher.engine();
	}

	@After
	public void forgetPurchase()
	{
		// PurchaseManager keeps its purchase state in static fields that outlive each test
		// instance, so this cleanup runs after every test.
		new PlaybackTest().forgetPurchase();
	}

	@Test
	public void remoteKeysAndMediaReachThePlayerWhileBound() throws Exception
	{
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(StandbyService.class.getName(), started.getComponent().getClassName());
		StandbyService service = ReflectionHelpers.getField(activity, "perfectRemoteService");
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// The key code travels as an intent extra, as if sent from a remote app; start ids 1 and 2
		// keep the two commands distinct.
		service.onStartCommand(new Intent().putExtra("com.valsano.ppremote.KeyCode", KeyEvent.KEYCODE_C), 0, 1);
		PlayerLauncher.settle();
		assertTrue(PlayerLauncher.screen().contains("▸ 1. News 24"));

		Intent media = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/clip.ts")).putExtra("com.valsano.ppremote.MediaTitle", "Clip");
		service.onStartCommand(media, 0, 2);
		// The service starts the activity rather than calling it, so the test hands that intent to
		// the running activity, as Android would through newIntent.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("StartActivity", intent.getStringExtra("Action"));
		controller.newIntent(intent);
		PlayerLauncher.settle();
		assertEquals("Clip", engine.getTitle());
		assertEquals("http://127.0.0.1:9/clip.ts", engine.getUrl());

		// unbound while paused: keys from the remote no longer reach the player
		controller.pause();
		assertNull(ReflectionHelpers.getField(service, "remoteListener"));
	}

	@Test
	public void unpaidUntilATestApprovesThePurchase() throws Exception
	{
		assertTrue(PlayerLauncher.screen().contains("Free version"));
		assertFalse(PurchaseManager.isPurchased());

		PlayerLauncher.step("SEARCH");
		// The SEARCH key starts no activity for result in this setup.
		assertNull(shadowOf((Activity)activity).getNextStartedActivityForResult());

		// MENU, then five moves down and select: the sixth entry from where the menu opens, which
		// the assertions below tie to buying.
		String[] toBuy = { "MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER" };
		PlayerLauncher.steps(toBuy);

		// Without approval the stub only shows a toast, and premium stays off.
		assertEquals("The store is not available", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isPremium);

		// The approval is used up by the next launchPurchase, so repeating the same keys completes
		// exactly one purchase.
		PurchaseManager.setStoreApprovesForTest(true);
		PlayerLauncher.steps(toBuy);
		assertTrue(MainActivity.isPremium && PurchaseManager.isPurchased());
		String screen = PlayerLauncher.steps("MENU");
		assertFalse(screen, screen.contains("Free version") || screen.contains("Buy premium"));
	}

	@Test
	public void resetWipesSettingsAndRestarts() throws Exception
	{
		// After the W key, the settings hold exactly one favorite for this playlist.
		PlayerLauncher.step("W");
		PlaylistSettings settings = new PlaylistSettings();
		assertEquals(1, settings.getFavorites(playlist).size());
		// An empty epg_1 file is created so the reset has a file to delete.
		activity.openFileOutput("epg_1", 0).close();

		// One more move down than toBuy, reaching the entry after the purchase one.
		PlayerLauncher.steps("MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");

		assertTrue(activity.isFinishing());
		assertEquals(0, settings.getFavorites(playlist).size());
		assertFalse(MainActivity.preferences.contains("pref_key_playlist_1"));
		// Terms acceptance survives the reset, while the playlist preference is gone.
		assertEquals(1, MainActivity.preferences.getInt("pref_key_terms_accepted", 0));
		assertFalse(new File(activity.getFilesDir(), "epg_1").exists());

		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// The relaunch is a scheduled alarm whose PendingIntent opens MainActivity again.
		Intent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
	}
}
