/*
 * Drives MainActivity end to end under Robolectric through key presses, touches, activity results
 * and permission results. Before each test, a local HttpServer serves a three-channel playlist, a
 * one-channel music playlist and an XMLTV guide whose times are built around the current hour. The
 * default preferences point playlists 1 and 2 and EPG 1 at that server. PlayerLauncher starts the
 * activity and sends named steps, and the returned screen text is searched by the assertions. The
 * last two tests call the M3U parser and the download rule directly, without an activity.
 */
package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.player.PlaybackEngine;
import com.valsano.perfectplayer.remote.StandbyService;
import com.valsano.perfectplayer.settings.SettingsActivity;
import com.valsano.perfectplayer.source.PlaybackSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.valsano.perfectplayer.PlayerLauncher.steps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	/**
	 * Three channels: one with tvg-id and a logo, one with only tvg-name, and one with only a
	 * title.
	 */
	static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1 tvg-id=\"news.tv\" tvg-logo=\"http://l/n.png\",News 24\nhttp://127.0.0.1:9/news.ts\n"
		+ "#EXTINF:-1 tvg-name=\"Film\",Film Channel\nhttp://127.0.0.1:9/film.ts\n#EXTINF:-1,Sport\nhttp://127.0.0.1:9/sport.ts\n";

	/**
	 * Maps a request path to a body; any other path answers 404.
	 */
	private final Map<String, String> files = new HashMap<>();
	private HttpServer server;
	private String base;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PlaybackEngine engine;

	private static String time(long offsetHours)
	{
		// The hour is formatted in UTC, while minutes and seconds are literal zeros. Example: at
		// 14:37 UTC, offset -1 gives 13:00 and offset 1 gives 15:00.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH0000 +0000", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + offsetHours * 3600000));
	}

	@Before
	public void serve() throws Exception
	{
		files.put("/list.m3u", PLAYLIST);
		files.put("/music.m3u", "#EXTM3U\n#EXTINF:-1,Music\nhttp://127.0.0.1:9/music.ts\n");
		// news.tv gets one programme running now and one after it. Channel f shares only its
		// display name Film with the tvg-name of the second playlist channel, and its programme is
		// running now.
		files.put("/guide.xml", "<tv><channel id=\"news.tv\"><display-name>News 24</display-name></channel><channel id=\"f\"><display-name>Film</display-name></channel>"
			+ "<programme start=\"" + time(-1) + "\" stop=\"" + time(1) + "\" channel=\"news.tv\"><title>Headlines</title></programme>"
			+ "<programme start=\"" + time(1) + "\" stop=\"" + time(2) + "\" channel=\"news.tv\"><title>Weather</title></programme>"
			+ "<programme start=\"" + time(-1) + "\" stop=\"" + time(3) + "\" channel=\"f\"><title>Big Film</title></programme></tv>");

		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = files.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes("UTF-8");
			// A length of -1 sends no body, which is what the 404 needs.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);

			try (OutputStream output = exchange.getResponseBody())
			{
				output.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		PlayerLauncher.hostMedia();
		// commit writes at once, so the activity reads these values when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("pref_key_terms_accepted", 1)
			.putString("pref_key_playlist_1", base + "/list.m3u").putString("pref_key_playlist_2", base + "/music.m3u")
			.putString("pref_key_epg_1", base + "/guide.xml").commit();
	}

	@After
	public void stop()
	{
		server.stop(0);
		new PlaybackTest().forgetPurchase();
	}

	private void start(Intent intent)
	{
		activity = PlayerLauncher.start(intent);
		controller = PlayerLauncher.controller;
		engine = PlayerLauncher.engine();
	}

	// a key pressed and released without waiting
	private void press(int keyCode)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private PlayerControls controls()
	{
		// playerControls is a private field, so it is read by reflection.
		return ReflectionHelpers.getField(activity, "playerControls");
	}

	@Test
	public void startLoadsPlaylistAndGuideAndPlaysLastChannel() throws Exception
	{
		start(null);
		assertEquals("News 24", engine.getTitle());
		TextView message = ReflectionHelpers.getField(controls(), "message");
		assertEquals("Loading the guide: 100%", message.getText().toString());

		String screen = PlayerLauncher.screen();
		assertTrue(screen, screen.contains("Free version\n1. News 24\n") && screen.contains(" Headlines\n") && screen.contains(" Weather\n"));

		// After CHANNEL_UP moves to channel 2, a new start resumes on Film Channel and shows its
		// guide entry.
		PlayerLauncher.step("CHANNEL_UP");
		activity.finish();
		start(null);
		assertEquals("Film Channel", engine.getTitle());
		assertTrue(PlayerLauncher.screen().contains(" Big Film\n"));
	}

	@Test
	public void channelKeysListsGuideMenuAndInfo() throws Exception
	{
		start(null);
		steps("CHANNEL_DOWN");
		assertEquals("Sport", engine.getTitle());
		steps("DPAD_UP");
		assertEquals("News 24", engine.getTitle());
		// Going by the asserts: from News, CHANNEL_DOWN wraps to Sport and DPAD_UP wraps back to
		// News. Two DPAD_DOWN presses leave a different channel playing, and LAST_CHANNEL returns
		// to Sport.
		steps("DPAD_DOWN", "DPAD_DOWN", "LAST_CHANNEL");
		assertEquals("Sport", engine.getTitle());

		// Typing 3, deleting it and typing 2 tunes channel 2 once two seconds of looper time have
		// passed.
		steps("3", "DEL", "2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Film Channel", engine.getTitle());

		// The channel list marks the playing channel with ▸, and W marks it as a favourite, shown
		// with ★.
		assertTrue(steps("C").contains("▸ 2. Film Channel\n"));
		steps("DPAD_DOWN", "DPAD_CENTER");
		assertEquals("Sport", engine.getTitle());
		assertTrue(steps("W").contains("Added to favourites"));
		assertTrue(steps("C").contains("▸ 3. Sport ★\n"));

		assertTrue(steps("CHANNEL_DOWN", "CHANNEL_DOWN", "E").contains("Guide\n1. News 24\n"));
		assertTrue(PlayerLauncher.screen().contains("Headlines\n") && PlayerLauncher.screen().contains("Weather\n"));
		// BACK closes the guide, so the channel line disappears.
		assertFalse(steps("BACK").contains("1. News 24"));
		assertTrue(steps("I").contains("1. News 24\n"));

		assertTrue(steps("L").contains("Menu\n") && PlayerLauncher.screen().contains("Buy premium"));
		assertTrue(steps("MENU", "DPAD_CENTER").contains("Channels\n"));

		String screen = steps("P");
		// P lists both playlist URLs from the preferences with the first marked; choosing the
		// second plays its only channel.
		assertTrue(screen, screen.contains("Playlists\n") && screen.contains("▸ 1. " + base + "/list.m3u\n  2. " + base + "/music.m3u\n"));
		steps("DPAD_DOWN", "DPAD_CENTER");
		assertEquals("Music", engine.getTitle());
	}

	@Test
	public void playbackKeysSayWhatTheyDid() throws Exception
	{
		start(null);
		// On a live channel seeking is refused. Once a file is opened, the seek keys report the
		// offset and the new position.
		assertTrue(steps("DPAD_RIGHT").contains("Seeking is not available"));
		PlayerLauncher.step("open:file:///tmp/film.mkv");

		assertTrue(steps("SPACE").contains("Paused"));
		assertTrue(steps("SPACE").contains("Playing"));
		assertTrue(steps("DPAD_RIGHT").contains("+10 s: 0:00:1"));
		assertTrue(steps("MEDIA_FAST_FORWARD").contains("+60 s: 0:01:1"));
		assertTrue(steps("MEDIA_REWIND").contains("-60 s: 0:00:1"));
		assertTrue(steps("LEFT_BRACKET").contains("-5 s"));
		assertTrue(steps("RIGHT_BRACKET").contains("+5 s"));
		assertTrue(steps("A").contains("No other audio track"));
		assertTrue(steps("T").contains("Subtitles off"));
		assertTrue(steps("Z").contains("Zoom: fill"));
		// Z cycles fill, stretch and fit, in the order nextZoom uses.
		assertTrue(steps("Z", "Z").contains("Zoom: fit"));
		assertTrue(steps("X").contains("Stopped"));
		// X stops playback, which drops the item.
		assertFalse(engine.isActive());

		AudioManager audio = activity.getSystemService(AudioManager.class);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(steps("VOLUME_UP").contains("Volume " + (volume + 1) + "/"));
		assertTrue(steps("VOLUME_DOWN").contains("Volume " + volume + "/"));
		assertTrue(steps("M").contains("Sound off"));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		activity.finish();
		// Finishing the activity undoes the mute made with M.
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	private static void swipe(View view, float x, float fromY, float toY)
	{
		// Sends a down at fromY, then a move and an up at toY, all at the same x.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 1 }, { MotionEvent.ACTION_UP, 1 } })
		{
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], x, step[1] == 0 ? fromY : toY, 0));
		}
	}

	@Test
	public void swipesSetBrightnessAndVolume()
	{
		start(null);
		ViewGroup video = (ViewGroup)((ViewGroup)ReflectionHelpers.getField(activity, "rootLayout")).getChildAt(3);
		int width = video.getWidth();
		int height = video.getHeight();
		assertTrue(width > 0 && height > 0);

		// The left quarter sets brightness. The window starts at -1, so the swipe begins at 0.5
		// and half the height raises it to 1.
		swipe(video, width / 4f, height * 0.9f, height * 0.4f);
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.01f);

		AudioManager audio = activity.getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		swipe(video, width * 0.75f, height * 0.9f, height * 0.4f);
		// On the right side, volume starts at 0, and a half-height swipe gives half the maximum,
		// rounded.
		assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		activity.finish();
		// Finishing hands the brightness back to the system, which reads as -1.
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
	}

	@Test
	public void updateLocksAndSettingsTakeEffectOnReturn() throws Exception
	{
		start(null);
		// After U the controls are locked and C opens no channel list; after settle the lock is
		// gone and channel keys work again.
		press(KeyEvent.KEYCODE_U);
		assertTrue(controls().isLocked());
		press(KeyEvent.KEYCODE_C);
		assertFalse(PlayerLauncher.screen().contains("Channels"));
		PlayerLauncher.settle();
		assertFalse(controls().isLocked());
		assertTrue(steps("CHANNEL_UP").contains("2. Film Channel"));

		PlayerLauncher.step("S");
		Intent settings = shadowOf((Activity)activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		assertTrue(screen.findPreference("pref_key_enable_perfect_remote") != null && screen.findPreference("pref_key_playlist_3") != null);

		// Preferences changed behind the activity take effect after it stops and restarts.
		// Playlist 1 becomes the music list, the font size and theme change, and the remote
		// service is started.
		MainActivity.preferences.edit().putString("pref_key_playlist_1", base + "/music.m3u").putString("pref_key_theme", "dark")
			.putString("pref_key_epg_1", base + "/guide.xml").putString("pref_key_font_size", "3").putBoolean("pref_key_enable_perfect_remote", true).commit();
		controller.pause().stop().restart().start().resume();
		PlayerLauncher.settle();
		assertEquals("Music", engine.getTitle());
		assertEquals(1, PlayerApp.epgDatabase.getSources(3).size());
		TextView message = ReflectionHelpers.getField(controls(), "message");
		assertEquals(22f, message.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		ThemeManager.applyTheme("satin");
		assertTrue(message.getCurrentTextColor() != ThemeManager.textColor);
		assertEquals(StandbyService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

		press(KeyEvent.KEYCODE_U);
		press(KeyEvent.KEYCODE_BACK);
		// With the controls locked again, BACK finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void voiceSearchPausesAndPlaysTheChannelThatWasSaid() throws Exception
	{
		start(null);
		PlaybackTest.buyPremium(activity);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

		// Each case holds the recognised phrases, the channel expected to play afterwards, and the
		// message expected on screen or null. A matching phrase plays Film Channel, while no match
		// or a cancelled search keeps it and shows why.
		Object[][] cases = { { new String[] { "weather", "film" }, "Film Channel", null }, { new String[] { "opera" }, "Film Channel", "No channel matches" },
			{ null, "Film Channel", "Nothing was recognized" } };

		for (Object[] result : cases)
		{
			PlayerLauncher.step("SEARCH");
			// SEARCH pauses playback until the result comes back; the assertion after settle shows
			// playback running again.
			assertFalse(engine.isPlaying());
			Intent request = shadowOf((Activity)activity).getNextStartedActivityForResult().intent;
			Intent data = result[0] == null ? null : new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of((String[])result[0])));
			// A null result is delivered as a cancel with no data.
			shadowOf((Activity)activity).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
			PlayerLauncher.settle();
			assertTrue(engine.isPlaying() && result[1].equals(engine.getTitle()));
			assertTrue(result[2] == null || PlayerLauncher.screen().contains((String)result[2]));
		}
	}

	@Test
	public void localPlaylistWaitsForTheStoragePermission() throws Exception
	{
		File list = File.createTempFile("list", ".m3u");
		Files.write(list.toPath(), PLAYLIST.getBytes("UTF-8"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_key_playlist_1", list.getPath()).commit();

		start(null);
		// A path playlist waits for READ_EXTERNAL_STORAGE, so nothing plays until the permission
		// result arrives.
		assertFalse(engine.isActive());
		assertTrue(PlayerLauncher.screen().contains("storage permission"));
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf((Activity)activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(15345, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		PlayerLauncher.settle();
		assertEquals("News 24", engine.getTitle());
	}

	@Test
	public void backTwiceHidesTheMenuOrClosesAPanelThenFinishes() throws Exception
	{
		start(null);
		PlayerLauncher.step("MENU");
		// Two quick backs with the menu open close it without finishing the activity.
		press(KeyEvent.KEYCODE_BACK);
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(PlayerLauncher.screen().contains("Menu"));

		PlayerLauncher.step("open:http://127.0.0.1:9/vod/clip.mp4");
		PlayerLauncher.step("C");
		// the info bar hides by itself; the panel stays
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(450);
		press(KeyEvent.KEYCODE_BACK);
		press(KeyEvent.KEYCODE_BACK);
		// With the panel open, two backs close it and the activity stays; the next two backs
		// finish it.
		assertFalse(activity.isFinishing());
		assertFalse(PlayerLauncher.screen().contains("Channels"));
		Thread.sleep(450);
		press(KeyEvent.KEYCODE_BACK);
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void m3uParserRules() throws Exception
	{
		PlaybackSource source = new PlaybackSource("x");
		// The input covers an orphan URL before any #EXTINF, commas in both an attribute and the
		// title, an empty logo, an #EXTVLCOPT line, a padded URL and a trailing #EXTINF with no
		// URL. Only two channels result.
		source.parse(new BufferedReader(new StringReader("#EXTM3U\n\nhttp://h/orphan.ts\n"
			+ "#EXTINF:-1 tvg-id=\"a.tv\" tvg-name=\"A, B\" tvg-logo=\"\" group-title=\"g\",Name, with comma\n#EXTVLCOPT:x=y\n  http://h/a.ts  \n"
			+ "#EXTINF:0,Plain\nhttp://h/b.ts\n#EXTINF:-1,No url\n")));

		assertEquals(2, source.channels.size());
		assertEquals("Name, with comma|http://h/a.ts|a.tv|A, B|null", source.channels.get(0).title + "|" + source.channels.get(0).url + "|"
			+ source.channels.get(0).epg.tvgId + "|" + source.channels.get(0).epg.tvgName + "|" + source.channels.get(0).epg.icon);
		// Plain has no tvg-name, so it takes its title, and its tvg-id stays null.
		assertEquals("Plain|Plain|null", source.channels.get(1).title + "|" + source.channels.get(1).epg.tvgName + "|" + source.channels.get(1).epg.tvgId);
	}

	@Test
	public void downloadCaseRules() throws Exception
	{
		long now = System.currentTimeMillis();
		File file = File.createTempFile("epg", "");
		File missing = new File(file.getPath() + ".none");

		// The first argument takes the EpgSource downloadCase values. For 3 and 4, a fresh file
		// needs no download, while one two days old needs it for case 3 and one eight days old
		// needs it for case 4.
		assertTrue(PlayerControls.needsDownload(1, file, false, now));
		assertFalse(PlayerControls.needsDownload(1, missing, true, now));
		assertTrue(PlayerControls.needsDownload(2, file, true, now));
		assertTrue(PlayerControls.needsDownload(3, missing, true, now));
		assertFalse(PlayerControls.needsDownload(3, file, false, now));
		file.setLastModified(now - 2 * 86400000L);
		assertTrue(PlayerControls.needsDownload(3, file, true, now));
		assertFalse(PlayerControls.needsDownload(4, file, false, now));
		file.setLastModified(now - 8 * 86400000L);
		assertTrue(PlayerControls.needsDownload(4, file, true, now));
	}
}
