/*
 * Drives MainActivity through PlayerLauncher under Robolectric to check playback: files, HTTP URLs
 * and content URIs, the terms gate, remote-control intents that turn into archive URLs, lifecycle
 * stop and restart, picture-in-picture and subtitles. start opens the activity from an intent and
 * keeps the controller and PlaybackEngine for later lifecycle calls and asserts.
 * PlayerLauncher.step and settle feed input and let queued work run. Private fields are read with
 * ReflectionHelpers. acceptTerms runs first so that playback is not gated, and forgetPurchase
 * clears the static premium state that buyPremium leaves behind.
 */
package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.valsano.perfectplayer.archive.ArchiveInfo;
import com.valsano.perfectplayer.archive.ArchiveUtils;
import com.valsano.perfectplayer.billing.PurchaseManager;
import com.valsano.perfectplayer.media.MediaItem;
import com.valsano.perfectplayer.player.PlaybackEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Every key of the remote-control extras starts with this prefix.
	 */
	private static final String REMOTE = "com.valsano.ppremote.";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PlaybackEngine engine;

	// answers the DATA column of a content URI, as the media store does
	public static class MediaProvider extends android.content.ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			// Returning true tells Android the provider loaded, so queries reach it.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });
			// Every query gets the same kind of single row: for .../media/7 the path is
			// /sdcard/Movies/7.mp4.
			cursor.addRow(new Object[] { "/sdcard/Movies/" + uri.getLastPathSegment() + ".mp4" });
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Before
	public void acceptTerms()
	{
		PlayerLauncher.hostMedia();
		// With the terms marked accepted, an opened file plays at once. The terms test clears this
		// to see the gate.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("pref_key_terms_accepted", 1).commit();
	}

	@After
	public void forgetPurchase()
	{
		// Both values are static and outlive the activity, so they are reset after every test.
		PurchaseManager.setStoreApprovesForTest(false);
		MainActivity.isPremium = false;
	}

	private void start(Intent intent)
	{
		activity = PlayerLauncher.start(intent);
		controller = PlayerLauncher.controller;
		// These fields are set again on every start, so tests use them only after calling start.
		engine = PlayerLauncher.engine();
	}

	private MediaPlayer player()
	{
		// Reads the engine's private MediaPlayer so that its Robolectric shadow can fire listeners
		// such as completion.
		return ReflectionHelpers.getField(engine, "player");
	}

	static void buyPremium(MainActivity activity)
	{
		// The store must approve before the license check, and refreshPurchaseStatus then applies
		// the result to the activity.
		PurchaseManager.setStoreApprovesForTest(true);
		activity.checkLicense();
		activity.refreshPurchaseStatus();
	}

	@Test
	public void playsFileUrlAndContentUrisAndResumesFiles() throws Exception
	{
		// The file must exist before it is opened.
		new java.io.File("/tmp/film.mkv").createNewFile();
		start(PlayerLauncher.viewIntent("file:///tmp/film.mkv"));
		assertNotNull(ReflectionHelpers.getField(activity, "purchaseManager"));
		assertTrue(engine.isPlaying());
		assertEquals("/tmp/film.mkv", engine.getUrl());

		// the native decoder plays on the front surface, which updateSurfaces puts in the layout
		ViewGroup root = ReflectionHelpers.getField(activity, "rootLayout");
		SurfaceView front = ReflectionHelpers.getField(activity, "videoSurface");
		assertEquals(front, ((ViewGroup)root.getChildAt(3)).getChildAt(0));

		engine.seekTo(42000);
		PlayerLauncher.settle();
		PlayerLauncher.step("X");
		// Seeking to 42000 and then one step gives a saved position of 43000.
		assertEquals(43000, engine.getSavedPosition("/tmp/film.mkv"));
		// each step lets a second of playback pass
		PlayerLauncher.step("open:file:///tmp/film.mkv");
		// Reopening the same file resumes from the saved 43000, and the step adds a second, which
		// gives 44000.
		assertEquals(44000, engine.getPosition());
		assertTrue(PlayerLauncher.steps("I").startsWith("film.mkv\n"));

		PlayerLauncher.step("open:http://127.0.0.1:9/vod/My%20Film.mp4");
		// The title is the last path segment with %20 decoded to a space.
		assertEquals("My Film.mp4", engine.getTitle());
		assertTrue(engine.isPlaying());
		assertTrue(PlayerLauncher.steps("I").startsWith("My Film.mp4\n"));

		Robolectric.setupContentProvider(MediaProvider.class, "media");
		PlayerLauncher.step("open:content://media/external/video/media/7");
		// The content URI is resolved to the DATA path answered by MediaProvider.
		assertEquals("/sdcard/Movies/7.mp4", engine.getUrl());

		// the hw decoder gets a new back surface
		SurfaceView back = ReflectionHelpers.getField(activity, "surfaceView");
		MainActivity.preferences.edit().putString("pref_key_decoder", "hw").commit();
		PlayerLauncher.step("open:file:///tmp/other.mkv");
		assertFalse(back == ReflectionHelpers.getField(activity, "surfaceView"));
		// With the hw decoder, the new back surface sits as the first child of the layout's second
		// child.
		assertEquals(ReflectionHelpers.getField(activity, "surfaceView"), ((ViewGroup)root.getChildAt(1)).getChildAt(0));
	}

	@Test
	public void termsNotificationReadAndAcceptGatePlayback() throws Exception
	{
		// Clearing the preferences removes the accepted-terms mark, so the opened file must not
		// start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		start(PlayerLauncher.viewIntent("file:///tmp/film.mkv"));
		assertFalse(engine.isActive());
		assertTrue(PlayerLauncher.screen().contains("terms of use.\n[Accept]\n[Read]"));

		PlayerLauncher.step("Read");
		String screen = PlayerLauncher.screen();
		assertTrue(screen, screen.contains("page: Terms of use") && screen.contains("[Accept]") && !screen.contains("[Read]"));
		PlayerLauncher.step("Accept");
		assertFalse(PlayerLauncher.screen().contains("[Accept]"));

		PlayerLauncher.step("open:file:///tmp/film.mkv");
		assertTrue(engine.isPlaying());
	}

	private Intent remoteIntent(String archiveType, long playPos, long programmeStart)
	{
		// The programmes are two one-hour entries, the first starting at programmeStart.
		// ArchiveSource is a template that the "append" type adds to MediaOrigUrl.
		Intent intent = PlayerLauncher.viewIntent("http://127.0.0.1:9/live.ts");
		intent.putExtra(REMOTE + "MediaTitle", "News");
		intent.putExtra(REMOTE + "PlayPos", playPos);
		intent.putExtra(REMOTE + "EpgTitle", new String[] { "Morning", "Noon" });
		intent.putExtra(REMOTE + "EpgCategory", new String[] { "news", "news" });
		intent.putExtra(REMOTE + "EpgDescription", new String[] { "a", "b" });
		intent.putExtra(REMOTE + "EpgStart", new long[] { programmeStart, programmeStart + 3600000 });
		intent.putExtra(REMOTE + "EpgStop", new long[] { programmeStart + 3600000, programmeStart + 7200000 });
		intent.putExtra(REMOTE + "ArchiveType", archiveType);
		intent.putExtra(REMOTE + "ArchiveSource", "?from={utc}&len={duration}");
		intent.putExtra(REMOTE + "MediaOrigUrl", "http://127.0.0.1:9/orig.m3u8");
		return intent;
	}

	@Test
	public void remoteExtrasPlayTheArchiveOfAPastProgramme() throws Exception
	{
		// Rounded to whole seconds so that start / 1000 is exact, four hours ago.
		long start = (System.currentTimeMillis() / 1000 - 4 * 3600) * 1000;
		start(remoteIntent("append", start + 600000, start));
		// PlayPos is 600 s into the programme, so from = start / 1000 + 600 and len = 3600 − 600 =
		// 3000.
		assertEquals("http://127.0.0.1:9/orig.m3u8?from=" + (start / 1000 + 600) + "&len=3000", engine.getUrl());
		assertEquals("News", engine.getTitle());
		assertEquals(2, engine.getItem().epg.epgEntries.size());

		// the guide shows the entries that came with the media
		PlayerLauncher.step("E");
		assertTrue(PlayerLauncher.screen().contains("Noon"));

		// an unknown type, or a span that is not over, plays the intent's URL
		controller.newIntent(remoteIntent("unknown", start + 600000, start));
		PlayerLauncher.settle();
		assertEquals("http://127.0.0.1:9/live.ts", engine.getUrl());
		controller.newIntent(remoteIntent("append", System.currentTimeMillis() + 60000, start));
		PlayerLauncher.settle();
		assertEquals("http://127.0.0.1:9/live.ts", engine.getUrl());

		// the end of a remote playback closes the player
		shadowOf(player()).invokeCompletionListener();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void archiveRules()
	{
		ArchiveInfo info = new ArchiveInfo("default");
		// Without a source, "default", "append" and "flussonic" resolve to null, while "shift"
		// resolves all the same.
		assertNull(info.resolve());
		assertNull(new ArchiveInfo("append").resolve());
		assertNull(new ArchiveInfo("flussonic").resolve());
		assertNotNull(new ArchiveInfo("shift").resolve());

		info.source = "http://h/a/{start}-{now}/{lutc}/{utc}/{duration}";
		MediaItem media = new MediaItem();
		media.archive = info.resolve();
		long now = System.currentTimeMillis();
		assertTrue(ArchiveUtils.isAvailable(media, 0, 1000000, 1300000));
		String url = info.buildUrl("http://h/live");
		// The span given to isAvailable then fills info's template: 1000000 ms gives 1000 for
		// start and utc, 1300000 − 1000000 ms gives a duration of 300, and now and lutc are the
		// same number.
		assertTrue(url, url.matches("http://h/a/1000-(\\d+)/\\1/1000/300"));

		ArchiveInfo shift = new ArchiveInfo("shift");
		shift.start = 5000;
		// 5000 ms becomes utc=5, joined with & because the URL already has a query.
		assertTrue(shift.buildUrl("http://h/live?a=1").startsWith("http://h/live?a=1&utc=5&lutc="));

		// A span that has not started is unavailable, and so is one that has not ended. A stop of
		// 0 with a past start is available.
		assertFalse(ArchiveUtils.isAvailable(media, 0, now + 1000, 0));
		assertFalse(ArchiveUtils.isAvailable(media, 0, now - 1000, now + 1000));
		assertTrue(ArchiveUtils.isAvailable(media, 0, now - 1000, 0));
		// The day count bounds how far back a span may start: 2 days rejects a span that starts
		// exactly 3 days ago, and 3 days accepts one that starts a second inside that.
		assertFalse(ArchiveUtils.isAvailable(media, 2, now - 3 * 86400000L, now - 2 * 86400000L - 1));
		assertTrue(ArchiveUtils.isAvailable(media, 3, now - 3 * 86400000L + 1000, now - 2 * 86400000L));
	}

	@Test
	public void stopRestartPictureInPictureAndSubtitles()
	{
		start(PlayerLauncher.viewIntent("file:///tmp/film.mkv"));
		engine.seekTo(5000);
		PlayerLauncher.settle();
		controller.pause().stop();
		assertFalse(engine.isPlaying());
		// Stopping pauses but keeps the engine active, so restart resumes where it was rather than
		// reopening.
		assertTrue(engine.isActive());
		controller.restart().resume();
		PlayerLauncher.settle();
		assertTrue(engine.isPlaying());
		assertEquals(7000, engine.getPosition());

		// picture-in-picture needs premium and background playback
		MainActivity.preferences.edit().putBoolean("pref_key_playback_in_background", true).commit();
		controller.pause().resume();
		// Background playback alone is not enough; without premium, a pause does not enter
		// picture-in-picture.
		assertFalse(activity.isInPictureInPictureMode());
		buyPremium(activity);
		controller.pause();
		assertTrue(activity.isInPictureInPictureMode());
		controller.resume();

		// timed text from the player reaches the subtitle view
		engine.onTimedText(player(), new TimedText("Hello there", null));
		SubtitleView subtitles = ReflectionHelpers.getField(activity, "subtitleView");
		List<Cue> cues = ReflectionHelpers.getField(subtitles, "cues");
		assertEquals("Hello there", cues.get(0).text.toString());
	}
}
