/*
 * Drives the player app under Robolectric. System properties can preset the playlist and EPG
 * preferences, open the app on a URI and give a comma-separated list of steps. After each step it
 * prints the visible texts, any dialog web page, the engine state and the latest toast. hostMedia
 * must run before start so that media and the remote service binding are answered by Robolectric,
 * and start stores the controller that step and RemoteTest use later. Every step ends in settle,
 * which drains the main looper, completes dialog page loads and waits while the player controls
 * are locked.
 */
package com.valsano.perfectplayer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.valsano.perfectplayer.player.PlaybackEngine;
import com.valsano.perfectplayer.remote.StandbyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the player under Robolectric, its host here, as a user runs it:
 * mvn -q test -Dtest=PlayerLauncher -Dplayer.uri=... -Dplayer.playlist=... -Dplayer.epg=...
 * -Dplayer.steps=KEY,open:URI,Button text,... and prints what the screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher
{
	/**
	 * WebViews that have already received their page-load callbacks. The list is static, so each
	 * view is handled once, at its first loaded URL, for as long as the class stays loaded.
	 */
	private static final List<WebView> loadedPages = new ArrayList<>();
	/**
	 * Set by start and read by step for open: steps and by RemoteTest; it holds only the latest
	 * activity built.
	 */
	static ActivityController<MainActivity> controller;

	@Test
	public void run() throws Exception
	{
		hostMedia();

		// The preferences are written before start, so the activity finds the playlist and EPG
		// when it is created; commit writes them synchronously.
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();

		if (System.getProperty("player.playlist") != null)
		{
			editor.putString("pref_key_playlist_1", System.getProperty("player.playlist"));
		}

		if (System.getProperty("player.epg") != null)
		{
			editor.putString("pref_key_epg_1", System.getProperty("player.epg"));
		}

		editor.commit();

		String uri = System.getProperty("player.uri");
		// Without player.uri the activity is started with a null intent.
		start(uri == null ? null : viewIntent(uri));
		print("start");

		String steps = System.getProperty("player.steps", "");

		// The empty check comes first because "".split(",") gives one empty string, which would
		// otherwise run as an empty step.
		for (String step : steps.isEmpty() ? new String[0] : steps.split(","))
		{
			step(step.trim());
			print(step.trim());
		}

		// what is left once the timers have run: a typed number plays, messages hide
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		print("end");
	}

	/**
	 * The host's part: Robolectric's media player stands in for the decoder (files have a
	 * duration, streams none), and binding the remote service reaches its binder.
	 */
	static void hostMedia()
	{
		// Binding this intent is answered by the binder of a StandbyService built and created
		// here, so the activity connects without a system service.
		Intent remote = new Intent(RuntimeEnvironment.getApplication(), StandbyService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(remote, remote.getComponent(),
			Robolectric.buildService(StandbyService.class, remote).create().get().onBind(remote));

		ShadowMediaPlayer.setMediaInfoProvider(source ->
		{
			// The string the player was given as its data source; the http prefix alone decides
			// whether it is a stream or a file.
			String path = ReflectionHelpers.getField(source, "dataSource");
			// Duration is -1 for a stream and 3,600,000 ms (one hour) for a file, with no
			// preparation delay.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(path.startsWith("http") ? -1 : 3600 * 1000, 0);

			// a stream has no end: an event far ahead keeps it from completing
			if (path.startsWith("http"))
			{
				// Integer.MAX_VALUE / 2 is 1,073,741,823 ms, about twelve days of looper time, far
				// beyond the few seconds run ever idles.
				info.scheduleInfoAtOffset(Integer.MAX_VALUE / 2, android.media.MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
			}

			return info;
		});
	}

	static MainActivity start(Intent intent)
	{
		// setup() takes the activity through create, start and resume until it is visible; settle
		// then lets its startup work and dialogs finish.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller.get();
	}

	static PlaybackEngine engine()
	{
		// Read by reflection from the current MainActivity.instance, so it follows whichever
		// activity a new intent or restart leaves there.
		return ReflectionHelpers.getField(MainActivity.instance, "playbackEngine");
	}

	static Intent viewIntent(String uri)
	{
		// An explicit component plus ACTION_VIEW data. The "Action" extra matches the one on the
		// intent StandbyService starts in RemoteTest, so both paths look alike to the activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri), RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("Action", "StartActivity");
		return intent;
	}

	// a key name without KEYCODE_, open:<uri>, or the text of a button on the showing dialog
	static void step(String step)
	{
		// A name Android does not know gives KEYCODE_UNKNOWN, so "OK" falls through to the dialog
		// buttons, while a button whose text is also a key name, such as "BACK", is sent as that
		// key.
		int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + step);

		if (step.startsWith("open:"))
		{
			// newIntent delivers the URI to the running activity instead of building a new one.
			controller.newIntent(viewIntent(step.substring(5)));
		}
		else if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
		{
			// Down then up, as in a real press, so handlers of either edge see the key.
			MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
		else
		{
			Dialog dialog = ShadowDialog.getLatestDialog();

			for (View view : views(dialog.getWindow().getDecorView()))
			{
				// Every button whose text matches is clicked, not only the first.
				if (view instanceof Button && step.contentEquals(((Button)view).getText()))
				{
					view.performClick();
				}
			}
		}

		settle();
	}

	static String steps(String... steps) throws Exception
	{
		for (String step : steps)
		{
			// Each step settles before the next, and only the screen after the last step is
			// returned.
			step(step);
		}

		return screen();
	}

	// runs the main looper until the controls are unlocked and each loaded page has finished, then
	// one second more
	static void settle()
	{
		// At most 3000 rounds with a 10 ms sleep each, about 30 s of real time; if the limit is
		// reached the method returns without the extra simulated second.
		for (int i = 0; i < 3000; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();

			if (dialog != null && dialog.isShowing())
			{
				for (View view : views(dialog.getWindow().getDecorView()))
				{
					// Only a WebView that has been given a URL gets the callbacks, so the page is
					// reported finished after its load was requested.
					if (view instanceof WebView && shadowOf((WebView)view).getLastLoadedUrl() != null && !loadedPages.contains(view))
					{
						loadedPages.add((WebView)view);
						shadowOf((WebView)view).performSuccessfulPageLoadClientCallbacks();
					}
				}
			}

			// Before the first activity exists there are no controls, which counts as unlocked.
			PlayerControls controls = MainActivity.instance == null ? null : ReflectionHelpers.getField(MainActivity.instance, "playerControls");

			if (controls == null || !controls.isLocked())
			{
				// the user's second before the next step
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
				return;
			}

			try
			{
				// A real pause lets work on other threads progress while the looper's clock stands
				// still.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends settling early, also without the extra second.
				return;
			}
		}
	}

	static List<View> views(View root)
	{
		List<View> views = new ArrayList<>();
		views.add(root);

		// An index loop is used because the list grows while it is walked: children are appended
		// behind their parent, giving breadth-first order from the root.
		for (int i = 0; i < views.size(); ++i)
		{
			if (views.get(i) instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup)views.get(i);

				for (int j = 0; j < group.getChildCount(); ++j)
				{
					views.add(group.getChildAt(j));
				}
			}
		}

		return views;
	}

	// every visible text of the screen and of the showing dialog, with its web page
	static String screen() throws Exception
	{
		StringBuilder text = new StringBuilder();
		List<View> views = views(MainActivity.instance.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();

		if (dialog != null && dialog.isShowing())
		{
			// Dialog views come after the activity's, so their texts print last.
			views.addAll(views(dialog.getWindow().getDecorView()));
		}

		for (View view : views)
		{
			if (view.isShown() && view instanceof TextView && ((TextView)view).getText().length() > 0)
			{
				// Buttons are bracketed, so an OK button prints as "[OK]" while plain text is
				// unmarked.
				text.append(view instanceof Button ? "[" + ((TextView)view).getText() + "]" : ((TextView)view).getText()).append('\n');
			}

			if (view.isShown() && view instanceof WebView && ((ShadowWebView)shadowOf((WebView)view)).getLastLoadedUrl() != null)
			{
				String path = Uri.parse(shadowOf((WebView)view).getLastLoadedUrl()).getPath().replace("/android_asset/", "");

				try (InputStream page = MainActivity.instance.getAssets().open(path))
				{
					// The delimiter \A matches only at the start of input, so next() returns the
					// whole asset as one token; tags then become spaces and runs of whitespace
					// become one space.
					String html = new Scanner(page, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
					text.append("page: ").append(html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
				}
			}
		}

		PlaybackEngine engine = engine();

		if (engine != null && engine.isActive())
		{
			text.append("engine: ").append(engine.isPlaying() ? "playing " : "not playing ").append(engine.getTitle()).append(" <").append(engine.getUrl()).append(">\n");
		}

		if (ShadowToast.getTextOfLatestToast() != null)
		{
			// The latest toast is reported again in every later screen until Robolectric resets
			// its state for the next test.
			text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}

		return text.toString();
	}

	private static void print(String label) throws Exception
	{
		// A finishing activity prints "(closed)" instead of having its views read.
		System.out.println("== " + label + "\n" + (MainActivity.instance.isFinishing() ? "(closed)\n" : screen()));
	}
}
