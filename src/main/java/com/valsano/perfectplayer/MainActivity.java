/*
 * Hosts the whole player screen. onCreate detects the device kind, migrates and resets stored
 * preferences, opens the shared database, builds the playback engine and its controls, and stacks
 * a black backdrop, a back video surface, subtitles and the controls in one frame layout. The
 * surface callbacks hand the back and front SurfaceViews to the engine, and updateSurfaces or
 * onRestart rebuild that stack when the decoder or destroyed surfaces require it. Key events,
 * start intents and new intents are turned into calls on the controls or into playback through
 * openUri. Static fields expose the instance, context, preferences, database and device flags, and
 * releaseResources tears these down once, whichever of finish or onDestroy runs first.
 */
package com.valsano.perfectplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.firedie.md.R;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.valsano.perfectplayer.archive.ArchiveInfo;
import com.valsano.perfectplayer.archive.ArchiveUtils;
import com.valsano.perfectplayer.billing.PurchaseListener;
import com.valsano.perfectplayer.billing.PurchaseManager;
import com.valsano.perfectplayer.database.GeneralDatabase;
import com.valsano.perfectplayer.epg.Channel;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.media.MediaItem;
import com.valsano.perfectplayer.player.PlaybackEngine;
import com.valsano.perfectplayer.remote.StandbyService;
import com.valsano.perfectplayer.settings.PlaylistSettings;
import com.valsano.perfectplayer.util.ActivityHelper;
import com.valsano.perfectplayer.util.DeviceUtils;
import com.valsano.perfectplayer.util.GestureLayout;
import com.valsano.perfectplayer.util.ScreenUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the SurfaceHolder callback for the back surface only; the front surface is served by
 * OverlayCallback, so the engine receives the two through different setters.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback
{
	private static final String TAG = MainActivity.class.getSimpleName();

	// Префикс ключей extras, передаваемых пультом
	private static final String REMOTE_EXTRA_PREFIX = "com.valsano.ppremote";

	/**
	 * Distinct request codes let onRequestPermissionsResult and onActivityResult pick out their
	 * own replies and ignore any others.
	 */
	private static final int REQUEST_CODE_PERMISSION = 15345;
	private static final int REQUEST_CODE_SPEECH = 21450;

	/**
	 * Shared handles assigned in onCreate and read elsewhere through the class; appContext is the
	 * base context, not the application context, and database is set back to null by
	 * releaseResources.
	 */
	public static Context appContext = null;
	public static MainActivity instance = null;
	public static SharedPreferences preferences = null;
	public static GeneralDatabase database = null;	
	/**
	 * Device flags are recomputed on every onCreate; isPremiumDevice combines isPremium with two
	 * of them.
	 */
	public static boolean isTv = false;
	public static boolean isAmazon = false;
	public static boolean isFireTv = false;
	public static boolean isMotorola = false;
	public static boolean isPremium = false;
	public static boolean showFreeVersionNote = true;

	/**
	 * True only from the end of onCreate until releaseResources runs, so it marks the window in
	 * which the engine, controls and database all exist.
	 */
	public static boolean ready = false;

	/**
	 * Only compared with zero in checkLicense, where a nonzero value together with a pending
	 * request marks the remote as started.
	 */
	private int state = 0;
	
	private PlaybackEngine playbackEngine = null;
	private PlayerControls playerControls = null;
		
	// Задняя поверхность для воспроизведения видео
	private SurfaceView surfaceView = null;
	
	// Главный контейнер всех перекрытий GUI и видео
	private ViewGroup rootLayout = null;
	
	// Контейнер под заднюю поверхность 
	private ViewGroup surfaceContainer = null;

	// Черный фон под рабочей поверхностью
	private View blackView = null;
	
	// Наложение субтитров
	private SubtitleView subtitleView = null;
	
	// Передняя поверхность для воспроизведения видео
	private SurfaceView videoSurface = null;
	
	// Контейнер под переднюю поверхность
	private ViewGroup videoContainer = null;

	/**
	 * Created on first need and reused for every rebuilt front surface, so each new holder gets
	 * the same callback object.
	 */
	private OverlayCallback overlayCallback = null;
	
	/**
	 * Time of the previous back press in milliseconds; handleBackPress compares it against the
	 * current press to detect a double press.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Repeat count of the last joystick left or right down event; onKeyUp skips the short seek
	 * once this reached 4, because onKeyDown already did the long seek at that count.
	 */
	private int keyRepeatCount = 0;

	/**
	 * Set by either surface's destroy callback; onRestart checks it to rebuild the whole view
	 * stack and then clears it.
	 */
	private boolean surfaceDestroyed = false;

	// Флаг режима "Картинка в картинке"
	private boolean inPictureInPicture = false;

	private boolean remoteStarted = false;

	/**
	 * While non-null, checkLicense keeps running even for a premium user or with the note
	 * disabled; onDestroy clears it.
	 */
	private String pendingRequest = null;

	// Для определения правильной кнопки "Назад"
	private boolean fromRemoteIntent = false;
	
	/**
	 * Added above the controls whenever the view stack is built or rebuilt, but only if it is
	 * non-null.
	 */
	private LinearLayout extraLayout = null;

	/**
	 * Bitmask of reasons to hide the free-version note; the note is shown only when every bit is
	 * clear, and onCreate resets it to the same starting value. Bit 8 is held while the activity
	 * is paused.
	 */
	private int hiddenFlags = 16;

	private PurchaseManager purchaseManager = null;
	/**
	 * Guards the one-time store detection and purchase setup in checkLicense.
	 */
	private boolean purchaseInitialized = false;

	private boolean amazonStore = false;

	/**
	 * When non-null, its extras are copied into the relaunch intent built by restartApp.
	 */
	private Intent pendingIntent = null;
	/**
	 * Playlist named by finishWithAction; restartApp deletes its settings and clears the field.
	 */
	private String pendingPlaylist = null;

	/**
	 * Turns finish into a reset: releaseResources deletes the database file and restartApp wipes
	 * preferences and stored files.
	 */
	private boolean exitRequested = false;
	private boolean requested = false;
	/**
	 * Makes releaseResources run its teardown once, although finish and onDestroy both call it.
	 */
	private boolean destroyed = false;
	/**
	 * Remembers that startVoiceSearch changed the engine's suspension, so onActivityResult
	 * restores it only in that case.
	 */
	private boolean voiceRequested = false;

	/**
	 * Forwards every mode change to the engine, but only entering the mode sets the flag that
	 * onStop reads.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
	{
		if (playbackEngine != null)
		{
			playbackEngine.setPictureInPicture(isInPictureInPictureMode);
		}

		if (isInPictureInPictureMode)
		{
			inPictureInPicture = true;
		}
	}

	/**
	 * Runs before onCreate, so the static preferences may still be null; the language is read from
	 * newBase's default preferences, and the base is wrapped so resources resolve in the chosen
	 * language.
	 */
	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(applyLocale(newBase, getLanguagePreference(newBase)));
	}

	private StandbyService perfectRemoteService;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	Handler handler = new Handler();
	private boolean perfectRemoteBound = false;

	/**
	 * Delegates to helper, which onCreate assigns; scheduleUiHide first posts it from onResume,
	 * after onCreate has run.
	 */
	Runnable hideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			helper.tick();
		}
	};

	private ActivityHelper helper;

	/**
	 * Links the standby service to the controls while bound: a connection installs the controls'
	 * remote listener, and a disconnect removes it.
	 */
	private ServiceConnection perfectRemoteConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			StandbyService.LocalBinder binder = (StandbyService.LocalBinder) service;
			perfectRemoteService = binder.getService();

			// Passes a null listener if the controls were already released, so the service never
			// holds onto released controls.
			perfectRemoteService.setRemoteListener(playerControls == null ? null : playerControls.getRemoteListener());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Cleared so the next bindPerfectRemote call binds again after the service connection
			// drops.
			perfectRemoteBound = false;

			if (perfectRemoteService != null)
			{
				perfectRemoteService.setRemoteListener(null);
				perfectRemoteService = null;
			}
		}
	};

	/**
	 * Callback for the front videoSurface; it routes to setVideoSurface, while the activity's own
	 * callback routes the back surface to setSurface.
	 */
	private class OverlayCallback implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder)
		{
			if (playbackEngine != null)
			{
				playbackEngine.setVideoSurface(videoSurface);	
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) 
		{
			// Ignore
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) 
		{
			// Shares the flag with the back surface callback, so losing either surface makes
			// onRestart rebuild both.
			surfaceDestroyed = true;
			
			if (playbackEngine != null)
			{
				playbackEngine.setVideoSurface(null);
			}			
		}
	}

	// Показ пользовательского соглашения
	private void showTermsDialog()
	{
		// Shows the full terms page in a dialog that fills the window and cannot be cancelled.
		// Accepting stores 1 under pref_key_terms_accepted, which checkTermsAccepted treats as
		// accepted, and closes the dialog.
		final Dialog dialog = new Dialog(instance);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.terms);

		final ProgressBar bar = dialog.findViewById(R.id.pbPleaseWait);
		bar.setVisibility(View.VISIBLE);

		final Button acceptButton = dialog.findViewById(R.id.bAccept);

		acceptButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("pref_key_terms_accepted", 1);
				editor.apply();				
				dialog.cancel();
			}
		});

		// Кнопка доступна только после загрузки соглашения
		acceptButton.setEnabled(false);

		// Стилизация диалога с пользовательским соглашением
		final LinearLayout border = dialog.findViewById(R.id.llTermsBorder);

		// Отображаем файл с пользовательским соглашением
		final WebView termsView = dialog.findViewById(R.id.wvTerms);
		termsView.loadUrl("file:///android_asset/terms.html");

		termsView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				bar.setVisibility(View.GONE);	
				acceptButton.setEnabled(true);
				super.onPageFinished(view, url);
			}
		});

		// Consuming the long click stops the WebView's default long-press handling, such as text
		// selection.
		termsView.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});

		termsView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Draws the orange border only when focus comes from key navigation rather than
				// touch, so D-pad users can see that the page has focus; otherwise the border is
				// white.
				border.setBackgroundColor(hasFocus && !termsView.isInTouchMode() ? Color.argb(255, 0xff, 0x90, 0x20) : Color.WHITE);
			}
		});

		Window window = dialog.getWindow();

		if (window != null)
		{
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		dialog.show();		
	}

	/**
	 * Shows a short terms notice that cannot be cancelled. Accept stores the same flag as the full
	 * dialog, and Read replaces the notice with showTermsDialog, so each way out leads to
	 * acceptance.
	 */
	private void showTermsNotification()
	{
		final Dialog dialog = new Dialog(instance);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.terms_notification);

		Button acceptButton = dialog.findViewById(R.id.bAccept);
		
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("pref_key_terms_accepted", 1);
				editor.apply();				
				dialog.cancel();
			}
		});

		Button readButton = dialog.findViewById(R.id.bRead);
		
		readButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.cancel();
				showTermsDialog();
			}
		});

		dialog.show();		
	}
	
	/**
	 * Returns the context unchanged for null or "auto". Otherwise it sets the JVM default locale;
	 * on N and later it returns a new configuration context, and on older releases it updates the
	 * given context's resources in place and returns the same context.
	 */
	private Context applyLocale(Context context, String language)
	{
		Context localized = context;

		if (language != null && !"auto".equals(language))
		{
			// zh_CN is mapped to the Chinese constant because new Locale("zh_CN") would treat the
			// whole string as a language code with no country.
			Locale locale = "zh_CN".equals(language) ? Locale.SIMPLIFIED_CHINESE : new Locale(language);

			Locale.setDefault(locale);
			Configuration config = new Configuration();
			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
			{
				config.setLocale(locale);
				localized = context.createConfigurationContext(config);
			}
			else
			{
				//noinspection deprecation
				config.locale = locale;
				//noinspection deprecation
				context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
			}
		}

		return localized;
	}

	/**
	 * A null context falls back to the static preferences; if neither is available the result is
	 * null, which applyLocale treats like "auto".
	 */
	private String getLanguagePreference(Context context)
	{
		SharedPreferences settings = context != null ? PreferenceManager.getDefaultSharedPreferences(context) : preferences;
		return settings != null ? settings.getString("pref_key_language", "auto") : null;
	}	

	/**
	 * Removing the pending copy first keeps only one tick queued however often this is called; a
	 * delay of 0 runs the tick on the next pass of the message loop.
	 */
	private void scheduleUiHide(int delayMillis)
	{
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, delayMillis);
	}

	/**
	 * Queues conversions of older preference keys onto the caller's editor; nothing is stored
	 * until the caller applies it.
	 */
	private void migratePreferences(SharedPreferences.Editor editor)
	{
		int i;

		// Indices start at 1 and the loop stops at the first missing index, so entries after a gap
		// are not migrated.
		for (i = 1; preferences.contains("pref_key_playlist_" + i); ++i)
		{
			String format = preferences.getString("pref_key_playlist_format_" + i, null);

			if (format != null)
			{
				// Semicolons are stripped before the format is appended after one, so ";" stays a
				// single separator; for example " a;b " with format "f" becomes "ab;f", while an
				// empty URL is stored empty and its format is dropped.
				String url = preferences.getString("pref_key_playlist_" + i, "").replaceAll(";", "").trim();

				if (url.length() > 0)
				{
					url += ";" + format;
				}

				editor.putString("pref_key_playlist_" + i, url);

				editor.remove("pref_key_playlist_format_" + i);
			}
		}

		for (i = 1; preferences.contains("pref_key_epg_" + i); ++i)
		{
			String format = preferences.getString("pref_key_epg_format_" + i, null);

			if (format != null)
			{
				String url = preferences.getString("pref_key_epg_" + i, "").replaceAll(";", "").trim();

				if (url.length() > 0)
				{
					url += ";" + format;
				}

				editor.putString("pref_key_epg_" + i, url);

				editor.remove("pref_key_epg_format_" + i);
			}
		}

		String decoder = null;

		// The native-player flag wins when it is true; only when it is false or absent does the
		// hardware-decoder flag choose between the hardware and software values.
		if (preferences.contains("pref_key_use_native_player"))
		{
			if (preferences.getBoolean("pref_key_use_native_player", true))
			{
				decoder = getString(R.string.array_decoder_value_native);
			}

			editor.remove("pref_key_use_native_player");
		}

		if (preferences.contains("pref_key_hw_decoder"))
		{
			if (decoder == null)
			{
				decoder = getString(preferences.getBoolean("pref_key_hw_decoder", true) ? R.string.array_decoder_value_hw : R.string.array_decoder_value_sw);
			}

			editor.remove("pref_key_hw_decoder");
		}

		if (decoder != null)
		{
			editor.putString("pref_key_decoder", decoder);
		}

		// The old single logo option becomes the playlist-source flag, and the logos-directory
		// source is switched on alongside it.
		if (preferences.contains("pref_key_download_supposed_logos"))
		{
			editor.putBoolean("pref_key_logos_source_playlist", preferences.getBoolean("pref_key_download_supposed_logos", true));
			editor.putBoolean("pref_key_logos_source_logos_dir", true);
			editor.remove("pref_key_download_supposed_logos");
		}
	}

	/**
	 * Plays a URI handed to the activity. It does nothing unless the controls exist and are
	 * unlocked, the engine exists and the terms are accepted, so on a first run nothing plays
	 * until the terms are accepted. The scheme decides how the URI becomes a path or URL and a
	 * title.
	 */
	private void openUri(Uri uri)
	{
		fromRemoteIntent = false;

		if (playerControls != null)
		{
			playerControls.setStartedFromRemoteIntent(false);
		}

		if (uri != null && playerControls != null && !playerControls.isLocked() && playbackEngine != null && checkTermsAccepted(false))
		{
			String appUrl = null;
			String appTitle = null;

			// String.valueOf turns a null scheme into "null", which falls through to the default
			// branch instead of throwing inside the switch.
			switch (String.valueOf(uri.getScheme()))
			{
				case "content":

					String[] columns = { MediaStore.Video.Media.DATA };

					Cursor cursor = null;

					try
					{
						// Content URIs are resolved to a file path through the DATA column; an
						// empty cursor or any exception leaves appUrl null, so nothing is played.
						cursor = appContext.getContentResolver().query(uri, columns, null, null, null);
						
						if (cursor != null && cursor.getCount() != 0)
						{
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
							
							cursor.moveToFirst();
							appUrl = cursor.getString(columnIndex);
						}
					}
					catch (Exception exc)
					{
						appUrl = null;
					}
					finally
					{
						if (cursor != null)
						{
							cursor.close();
						}
					}
					
					break;

				case "file":
					appUrl = uri.getPath();
					break;

				default:
					appUrl = uri.toString();
					// The title is the percent-decoded last path segment, so ".../My%20Movie.mp4"
					// becomes "My Movie.mp4"; if decoding fails the raw segment is kept.
					appTitle = uri.getLastPathSegment();

					if (!TextUtils.isEmpty(appTitle))
					{
						try
						{
							appTitle = URLDecoder.decode(appTitle, "UTF-8");
						}
						catch (UnsupportedEncodingException exc)
						{
							// Оставляем заголовок как есть
						}
					}
					break;
			}

			if (!TextUtils.isEmpty(appUrl))
			{
				if (TextUtils.isEmpty(appTitle))
				{
					// With no title the URL itself is used, and the same string is the key under
					// which the saved position is looked up.
					appTitle = appUrl;
				}

				// Extras sent by the remote produce a MediaItem, which takes precedence over
				// playing the plain URL.
				MediaItem mediaItem = buildMediaItemFromIntent(appUrl);

				if (new File(appUrl).isFile())
				{
					playerControls.setFile(appUrl);
				}

				playerControls.prepare();

				// The saved position is narrowed to int, and negative values are clamped to 0 so
				// playback starts from the beginning.
				int position = (int)playbackEngine.getSavedPosition(appTitle);

				if (position < 0)
				{
					position = 0;
				}

				if (playbackEngine.needsSurfaceSize())
				{
					Point size = new Point();
					
					// On API 17 and later the real size includes the system bars, so the engine
					// sizes its surface to the full screen.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						getWindowManager().getDefaultDisplay().getRealSize(size);
					}
					else
					{
						getWindowManager().getDefaultDisplay().getSize(size);
					}
					
					playbackEngine.setSurfaceSize(size.x, size.y);	
				}

				if (mediaItem != null)
				{
					playerControls.setStartedFromRemoteIntent(true);
					playbackEngine.play(mediaItem);
				}
				else
				{
					playbackEngine.play(appUrl, appTitle, PlaybackEngine.TYPE_MEDIA, position);
				}

				// The controls load only if the play call actually left the engine active.
				if (playbackEngine.isActive())
				{
					playerControls.load(null, true);
				}

				// Marks that playback came from an external URI, so handleBackAction finishes the
				// activity instead of only hiding the menu.
				fromRemoteIntent = true;
			}
		}
	}

	/**
	 * Deletes the plain files inside a directory, recursing into subdirectories only when
	 * allSubdirs is set; directories themselves are never removed. It returns false when the
	 * argument is not a directory or any delete fails.
	 */
	private boolean deleteRecursively(File fileOrDirectory, boolean allSubdirs)
	{
		boolean success = true;

		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				if (!child.isFile())
				{
					if (allSubdirs && child.isDirectory() && !deleteRecursively(child, true))
					{
						success = false;	
					}
				}
				else
				{
					if (!child.delete())
					{
						success = false;
					}
				}
			}
		}
		else
		{
			success = false;
		}

		return success;
	}

	/**
	 * The note is requested only for a non-premium user with the note enabled and the controls
	 * present.
	 */
	private void showFreeVersionNoteIfNeeded()
	{
		if (!isPremium && showFreeVersionNote && playerControls != null)
		{
			playerControls.setShowFreeVersionNote(true);
		}
	}

	/**
	 * Any stored value of 1 or more counts as accepted; the notice dialog is shown only when
	 * showDialog is set.
	 */
	@SuppressLint("InflateParams")
	private boolean checkTermsAccepted(boolean showDialog)
	{
		boolean accepted = (preferences.getInt("pref_key_terms_accepted", 0) >= 1);

		if (!accepted && showDialog)
		{
			showTermsNotification();
		}

		return accepted;
	}

	/**
	 * Builds a MediaItem from remote extras, but only when the MediaTitle extra is present;
	 * otherwise it returns null and openUri plays the plain URL. A missing PlayPos reads as 0.
	 */
	private MediaItem buildMediaItemFromIntent(String url)
	{
		Intent intent = getIntent();
		
		if (intent != null)
		{	
			Bundle extras = intent.getExtras();

			if (extras != null && extras.containsKey(REMOTE_EXTRA_PREFIX + ".MediaTitle"))
			{
				MediaItem media = new MediaItem();
				media.url = url;
				media.title = extras.getString(REMOTE_EXTRA_PREFIX + ".MediaTitle");
				
				long startTimestamp = extras.getLong(REMOTE_EXTRA_PREFIX + ".PlayPos");
				long stopTimestamp = 0;

				if (extras.containsKey(REMOTE_EXTRA_PREFIX + ".EpgTitle"))
				{
					Channel channel = new Channel();
					String[] epgTitle = extras.getStringArray(REMOTE_EXTRA_PREFIX + ".EpgTitle");

					// The EPG extras are parallel arrays indexed like EpgTitle.
					ArrayList<EpgEntry> entries = new ArrayList<>(epgTitle == null ? 0 : epgTitle.length);

					for (int i = 0; epgTitle != null && i < epgTitle.length; ++i)
					{
						try
						{
							EpgEntry item = new EpgEntry();
							item.title = epgTitle[i];
							
							// A missing array or one shorter than EpgTitle throws here, and the
							// catch below skips that entry only.
							item.category = extras.getStringArray(REMOTE_EXTRA_PREFIX + ".EpgCategory")[i];
							item.description = extras.getStringArray(REMOTE_EXTRA_PREFIX + ".EpgDescription")[i];
							item.start = extras.getLongArray(REMOTE_EXTRA_PREFIX + ".EpgStart")[i];
							item.stop = extras.getLongArray(REMOTE_EXTRA_PREFIX + ".EpgStop")[i];

							// Remembers the stop time of the entry that contains the start
							// position; for example, start 1000 inside an entry from 900 to 1200
							// gives stopTimestamp 1200.
							if (item.start <= startTimestamp && item.stop > startTimestamp)
							{
								stopTimestamp = item.stop;
							}
							
							entries.add(item);
						}
						catch (Exception exc)
						{
							// Пропускаем неполную запись
						}
					}

					if (entries.size() > 0)
					{
						channel.epgEntries = entries;
						media.epg = channel;
					}
				}

				// An archive is attempted only with a positive start position and both the type
				// and original-URL extras. If resolve returns null, or ArchiveUtils reports the
				// span unavailable, the item keeps the live URL and no archive.
				if (startTimestamp > 0 && extras.containsKey(REMOTE_EXTRA_PREFIX + ".ArchiveType") && extras.containsKey(REMOTE_EXTRA_PREFIX + ".MediaOrigUrl"))
				{
					ArchiveInfo info = new ArchiveInfo(extras.getString(REMOTE_EXTRA_PREFIX + ".ArchiveType"));
					info.source = extras.getString(REMOTE_EXTRA_PREFIX + ".ArchiveSource");
					
					ArchiveInfo archive = info.resolve();

					if (archive != null)
					{
						media.archive = archive;
						media.url = extras.getString(REMOTE_EXTRA_PREFIX + ".MediaOrigUrl");
						
						if (!ArchiveUtils.isAvailable(media, 0, startTimestamp, stopTimestamp))
						{
							media.archive = null;
							media.url = url;
						}
					}
				}

				return media;
			}
		}
		
		return null;
	}

	/**
	 * Tears down in order: controls, then the database (deleted by file name when an exit was
	 * requested), then the engine, then the device and screen state. The destroyed flag makes a
	 * second call return at once.
	 */
	private void releaseResources()
	{
		if (destroyed)
		{
			return;
		}

		ready = false;

		if (playerControls != null)
		{
			playerControls.release();
			playerControls.shutdown(exitRequested);
			playerControls = null;
		}

		if (database != null)
		{
			database.close();
			database = null;

			if (exitRequested)
			{
				appContext.deleteDatabase("general.db");
			}
		}

		if (playbackEngine != null)
		{
			playbackEngine.shutdown();
			playbackEngine = null;
		}

		DeviceUtils.reset();
		ScreenUtils.restore();

		destroyed = true;
	}

	/**
	 * Returns the current grant. When it is denied, an asynchronous request is fired, so callers
	 * get false now and onRequestPermissionsResult notifies the controls once the user grants it.
	 */
	@SuppressWarnings({ "BooleanMethodIsAlwaysInverted", "SameParameterValue" })
	private boolean requestPermission(String permission)
	{
		boolean permitted = (ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED);

		if (!permitted)
		{
			ActivityCompat.requestPermissions(instance, new String[] { permission }, REQUEST_CODE_PERMISSION);
		}

		return permitted;
	}

	/**
	 * Counts the two device flags as premium even without a purchase.
	 */
	public static boolean isPremiumDevice()
	{
		return isPremium || isFireTv || isAmazon;
	}

	private void hideFreeVersionNote()
	{
		if (playerControls != null)
		{
			playerControls.setShowFreeVersionNote(false);
		}
	}

	/**
	 * Skipped when amazonStore is set. A completed purchase marks the user premium, resets the
	 * controls' session and hides the note.
	 */
	private void initPurchase()
	{
		if (!amazonStore)
		{
			purchaseManager = new PurchaseManager(instance, new PurchaseListener()
			{
				@Override
				public void onPurchased()
				{
					isPremium = true;
					
					if (playerControls != null)
					{
						playerControls.resetSession();
					}

					hideFreeVersionNote();
				}
			});
		}
	}

	/**
	 * Locked controls pass the press to the system back handler. Otherwise two presses less than
	 * 400 ms apart run handleBackAction, and a single press acts as a tap. For example, presses at
	 * 1000 and 1300 ms differ by 300 and trigger the back action. The timestamp is updated on
	 * every press, so a third press at 1600 ms counts as well.
	 */
	public void handleBackPress()
	{
		if (playerControls == null)
		{
			return;
		}

		long timestamp = System.currentTimeMillis();

		if (playerControls.isLocked())
		{
			onBackPressed();
		}
		else if (timestamp - lastBackPressTime < 400)
		{
			handleBackAction();
		}
		else
		{
			playerControls.onTap();
		}

		lastBackPressTime = timestamp;
	}

	/**
	 * On M and later it returns true when access is granted or the manager is missing; otherwise
	 * it opens the access settings screen and returns false, so the caller must check again later.
	 * Earlier releases always return true.
	 */
	public boolean checkNotificationPolicy()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				NotificationManager manager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				
				if (manager == null || manager.isNotificationPolicyAccessGranted())
				{
					return true;
				}

				startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
			}
			catch (Exception exc)
			{
				// Доступ не получен
			}

			return false;
		}

		return true;
	}

	public boolean hasStoragePermission()
	{
		// Below JELLY_BEAN the read permission is not requested, so it counts as granted.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
	}

	public boolean hasMicPermission()
	{
		return requestPermission(Manifest.permission.RECORD_AUDIO);
	}

	public boolean hasWritePermission()
	{
		// On R and later, write access is judged by the read-storage permission instead.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? hasStoragePermission() : requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	/**
	 * Does nothing for premium users. The note changes only when the mask crosses zero: from 0,
	 * hiding bit 8 gives 8 and hides the note; clearing 8 again gives 0 and shows it if needed.
	 * With the starting value 16 still set, clearing 8 leaves 16 and the note stays hidden.
	 */
	public void updateHiddenFlags(int flags, boolean hide)
	{
		if (isPremium)
		{
			return;
		}

		int newFlags = (hide ? hiddenFlags | flags : hiddenFlags & ~flags);

		if (hiddenFlags == 0 && newFlags != 0)
		{
			hideFreeVersionNote();
		}
		else if (hiddenFlags != 0 && newFlags == 0)
		{
			showFreeVersionNoteIfNeeded();
		}

		hiddenFlags = newFlags;
	}

	@Override
	public void finish()
	{
		// Releasing before super.finish frees the engine and database at once, rather than waiting
		// for onDestroy.
		releaseResources();
		super.finish();
	}
	
	/**
	 * Marks the finish as an exit, so releaseResources deletes the database and restartApp later
	 * removes this playlist.
	 */
	public void finishWithAction(String playlistUrl)
	{
		pendingPlaylist = playlistUrl;
		exitRequested = true;

		finish();
	}

	public void setSubtitleCues(List<Cue> cues)
	{
		// subtitleView is created in onCreate, so this works only after onCreate has run.
		subtitleView.setCues(cues);
	}

	public void setSurfaceVisible(boolean visible)
	{
		if (videoSurface != null)
		{
			videoSurface.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void updateSurfaces()
	{
		boolean backSurfaceNeeded = false;

		// A back surface is rebuilt only while the engine is active with the hardware decoder
		// value.
		if (playbackEngine.isActive() && appContext.getString(R.string.array_decoder_value_hw).equals(playbackEngine.getDecoder()))
		{
			backSurfaceNeeded = true;
		}

		if (videoSurface != null && !backSurfaceNeeded)
		{
			//
			// Меняем только содержимое фронтальной поверхности
			//
			setSurfaceVisible(false);
			// Hiding and then showing a SurfaceView destroys and recreates its surface, so the
			// front surface's callbacks fire again and the engine gets a fresh surface without a
			// layout rebuild.
			setSurfaceVisible(true);
		}
		else
		{
			//
			// Пересоздаём фронтальную поверхность, а при аппаратном декодере и заднюю
			//
			rootLayout.removeAllViews();

			if (videoSurface != null)
			{
				videoSurface.setVisibility(View.GONE);
			}

			videoSurface = new SurfaceView(appContext);

			if (overlayCallback == null)
			{
				overlayCallback = new OverlayCallback();	
			}

			videoSurface.getHolder().addCallback(overlayCallback);
			videoSurface.setZOrderMediaOverlay(true);

			rootLayout.addView(blackView);

			if (backSurfaceNeeded)
			{
				// The old back surface is hidden so its surface is destroyed before the
				// replacement registers this activity as its callback.
				surfaceView.setVisibility(View.GONE);
				
				surfaceView = new SurfaceView(appContext);
				surfaceView.getHolder().addCallback(this);
			}

			if (surfaceContainer != null)
			{
				// Emptying the old container detaches the back surface, because a view that still
				// has a parent cannot be added to the new container.
				surfaceContainer.removeAllViews();
			}

			surfaceContainer = new GestureLayout(this);
			surfaceContainer.addView(surfaceView);
			rootLayout.addView(surfaceContainer);
			rootLayout.addView(subtitleView);

			videoContainer = new GestureLayout(this);
			videoContainer.addView(videoSurface);
			rootLayout.addView(videoContainer);
			rootLayout.addView(playerControls);
			
			if (extraLayout != null)
			{
				rootLayout.addView(extraLayout);
			}
		}
	}

	public void exitIfRequested()
	{
		// System.exit ends the process at once, without further lifecycle callbacks.
		if (requested)
		{
			System.exit(0);
		}
	}

	/**
	 * Hiding and reshowing the back surface makes it go through surfaceDestroyed and
	 * surfaceCreated, which hand the engine a null and then the fresh surface.
	 */
	public void resetSurface()
	{
		if (surfaceView != null)
		{
			surfaceView.setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * After an exit request, it wipes all preferences but keeps the terms flag so the notice is
	 * not shown again. It deletes the files directly under logos, libs and the files directory,
	 * and removes the pending playlist. It only schedules a relaunch; the current process is not
	 * stopped here.
	 */
	public void restartApp()
	{
		if (exitRequested)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.putInt("pref_key_terms_accepted", 1);
			editor.apply();

			deleteRecursively(new File(getFilesDir().getAbsolutePath(), "logos"), false);
			deleteRecursively(new File(getFilesDir().getAbsolutePath(), "libs"), false);
			deleteRecursively(getFilesDir(), false);
			
			if (pendingPlaylist != null)
			{
				new PlaylistSettings().delete(pendingPlaylist);
				pendingPlaylist = null;
			}
		}

		Intent restartIntent = new Intent(appContext, MainActivity.class);
		
		if (pendingIntent != null)
		{
			restartIntent.putExtras(pendingIntent);
		}

		// The fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending relaunch,
		// so repeated calls leave one alarm, firing about 3 seconds later.
		PendingIntent action = PendingIntent.getActivity(appContext, 120440, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
		
		if (manager != null)
		{
			manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, action);
		}
	}

	/**
	 * Takes the data URI only from intents whose Action extra is "StartActivity", and removes that
	 * extra so the same intent is not opened twice by a later call.
	 */
	private Uri getStartUri()
	{
		Intent intent = getIntent();
		Uri uri = null;
		
		if (intent != null && "StartActivity".equals(intent.getStringExtra("Action")))
		{
			intent.removeExtra("Action");
			uri = intent.getData();
		}
		
		return uri;
	}

	public void checkLicense()
	{
		// Nothing to do when no request is pending and the note is either disabled or unneeded for
		// a premium user.
		if (pendingRequest == null && (!showFreeVersionNote || isPremium))
		{
			return;
		}

		if (!purchaseInitialized)
		{
			purchaseInitialized = true;

			try
			{
				getPackageManager().getInstallerPackageName(getPackageName());

				amazonStore = "com.android.vending".startsWith("com.amazon");
			}
			catch (Exception exc)
			{
				amazonStore = false;
			}

			try
			{
				// Purchase setup failures are logged, so licensing problems never abort the
				// caller.
				initPurchase();
			}
			catch (Exception exc)
			{
				Log.e(TAG, exc.getMessage(), exc);
			}

			// The note is shown only while no hide reasons are set in hiddenFlags.
			if (playerControls != null && hiddenFlags == 0)
			{
				playerControls.setShowFreeVersionNote(true);
			}
		}

		if (pendingRequest == null)
		{
			return;
		}

		if (!remoteStarted && state != 0)
		{
			remoteStarted = true;
		}
	}

	public void refreshPurchaseStatus()
	{
		// The purchase flow is launched only when nothing is purchased yet, the store check allows
		// it and a manager was created.
		if (!PurchaseManager.isPurchased() && !amazonStore && purchaseManager != null)
		{
			try
			{
				purchaseManager.launchPurchase(instance);
			}
			catch (Exception exc)
			{
				Log.e(TAG, exc.getMessage(), exc);
			}
		}
	}

	public void pollRemoteState()
	{
		helper.tick();
	}

	public void checkPendingRequest()
	{
	}

	/**
	 * Launches the system speech recognizer. If the engine is playing and not already paused for
	 * voice, it adjusts suspension and remembers doing so, so onActivityResult can restore it. A
	 * missing recognizer throws before the flag is set, and the exception is only logged.
	 */
	public void startVoiceSearch()
	{
		try
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

			startActivityForResult(intent, REQUEST_CODE_SPEECH);

			if (playbackEngine != null && playbackEngine.isActive() && !playbackEngine.isPausedForVoice())
			{
				playbackEngine.setSuspended(false);
				voiceRequested = true;
			}
		}
		catch (ActivityNotFoundException exc)
		{
			Log.w(TAG, exc.getMessage(), exc);
		}
	}

	public void handleBackAction()
	{
		// After a URI start, back first closes an overlay, then the guide or channel panel, and
		// finishes the activity only when neither was open; otherwise back just hides the menu.
		if (fromRemoteIntent)
		{
			if (!playerControls.dismissOverlay(true) && !playerControls.dismissPanel(PlayerControls.PANEL_GUIDE, PlayerControls.PANEL_CHANNELS))
			{
				finish();
			}
		}
		else
		{
			playerControls.setMenuVisible(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_SPEECH && playerControls != null)
		{
			// Any cancel, failure or empty result passes null to the controls, so they always
			// receive an answer to a voice search.
			if (resultCode == Activity.RESULT_OK)
			{
				List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				if (results != null && results.size() > 0)
				{
					playerControls.setSpeechResults(results);
				}
				else
				{
					playerControls.setSpeechResults(null);
				}
			}
			else
			{
				playerControls.setSpeechResults(null);
			}

			if (voiceRequested)
			{
				if (playbackEngine != null && playbackEngine.isActive() && playbackEngine.isPausedForVoice())
				{
					playbackEngine.setSuspended(true);
				}

				voiceRequested = false;
			}
		}
	}

	public void stopRecognizer()
	{
		helper.stop();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// A null context makes getLanguagePreference read the static preferences, so the language
		// is reapplied after every configuration change.
		applyLocale(appContext, getLanguagePreference(null));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UiModeManager uiModeManager = null;

		try
		{
			uiModeManager = (UiModeManager)getSystemService(UI_MODE_SERVICE);
		}
		catch (Exception exc)
		{
			// Сервис недоступен
		}

		// isTv is true only when the system UI mode reports a television.
		isTv = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
		showFreeVersionNote = true;
		
		isAmazon = "Amazon".equals(Build.MANUFACTURER);
		
		try
		{
			isFireTv = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
		}
		catch (Exception exc)
		{
			isFireTv = false;
		}

		// The flag is set if the manufacturer, brand or display string contains "moto" in any
		// letter case.
		isMotorola = (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("moto") ||
			Build.BRAND != null && Build.BRAND.toLowerCase().contains("moto") ||
			Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("moto"));

		hiddenFlags = 16;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = preferences.edit();
		// The assignment and management editing modes are switched off on every launch, so none of
		// them survives a restart.
		editor.putBoolean("pref_key_epgs_assign_mode", false);
		editor.putBoolean("pref_key_logos_assign_mode", false);
		editor.putBoolean("pref_key_groups_management_mode", false);
		editor.putBoolean("pref_key_channels_management_mode", false);

		// Migration goes onto the same editor, so the resets and the conversions are stored by one
		// apply.
		migratePreferences(editor);

		editor.apply();

		// The statics are assigned before the engine, database and controls are built below.
		instance = this;
		appContext = getBaseContext();
		playbackEngine = new PlaybackEngine();

		applyLocale(appContext, getLanguagePreference(null));

		String theme = preferences.getString("pref_key_theme", "satin");

		if (PurchaseManager.isPurchased())
		{
			isPremium = true;
		}

		// The theme is applied before the views are built, since the subtitle style below reads
		// ThemeManager.subtitleEdgeColor.
		ThemeManager.applyTheme(theme);

		database = new GeneralDatabase(appContext);
		database.open();

		int fontScale = 1;

		try
		{
			// The font size is stored as a string; a value that is not numeric keeps the default
			// of 1.
			fontScale = Integer.parseInt(preferences.getString("pref_key_font_size", "1"));
		}
		catch (Exception exc)
		{
			// Оставляем размер по умолчанию
		}

		// The start URI is read before the controls are built, because they are told whether the
		// launch came with one; getStartUri also consumes the extra.
		Uri startUri = getStartUri();

		playerControls = new PlayerControls(getApplicationContext(), playbackEngine, fontScale, startUri != null);
		// The engine and the controls reference each other, so the controls are handed to the
		// engine right after they are built.
		playbackEngine.setControls(playerControls);

		rootLayout = new FrameLayout(this);
		
		blackView = new View(appContext);
		blackView.setBackgroundColor(Color.BLACK);

		surfaceView = new SurfaceView(appContext);
		surfaceView.getHolder().addCallback(this);
		
		subtitleView = new SubtitleView(appContext);
		subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, ThemeManager.subtitleEdgeColor, null));

		// The first stack has no front surface; updateSurfaces adds one later.
		rootLayout.addView(blackView);
		
		surfaceContainer = new GestureLayout(this);
		surfaceContainer.addView(surfaceView);
		
		rootLayout.addView(surfaceContainer);
		rootLayout.addView(subtitleView);
		rootLayout.addView(playerControls);
		
		if (extraLayout != null)
		{
			rootLayout.addView(extraLayout);
		}

		setContentView(rootLayout);

		// The helper is given the hide-navigation and fullscreen flags; whenever it reports an
		// exclusive change, the controls are shown again.
		helper = ActivityHelper.create(this, playerControls, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		helper.start();
		helper.setListener(new ActivityHelper.ActivityHelperListener()
		{
			@Override
			public void onChanged(boolean exclusive)
			{
				if (exclusive && playerControls != null)
				{
					playerControls.showControls();
				}
			}
		});

		// The URI is opened only after the content view and helper exist, and before the terms
		// check, which shows the notice if the terms are still unaccepted.
		openUri(startUri);

		checkTermsAccepted(true);

		if (preferences.getBoolean("pref_key_enable_perfect_remote", false))
		{
			// Only starts the standby service; binding to it happens in onResume.
			startPerfectRemoteService();
		}

		ready = true;
	}

	@Override
	protected void onDestroy()
	{
		// Returns at once if finish already released everything.
		releaseResources();

		if (pendingRequest != null)
		{
			pendingRequest = null;
		}

		if (purchaseManager != null)
		{
			try
			{
				purchaseManager.dispose();
			}
			catch (Exception exc)
			{
				Log.e(TAG, exc.getMessage(), exc);
			}

			purchaseManager = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Once the controls are released, every key is swallowed.
		if (playerControls == null)
		{
			return true;
		}

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			// Digit, play and channel keys are consumed on the down event and acted on in onKeyUp.
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!playerControls.isLocked())
			{
				if (playerControls.canSeek())
				{
					// Tracking enables onKeyLongPress and marks the event so onKeyUp can confirm a
					// short press.
					event.startTracking();
					
					// Joystick sources are tested by source class. Their fifth auto-repeat (count
					// 4) starts the long seek directly from the down event.
					if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
					{
						keyRepeatCount = event.getRepeatCount();
						
						if (keyRepeatCount == 4)
						{
							playerControls.seekLeft(0, true);
						}
					}
				}
				else
				{
					// When seeking is not possible, the short seek runs at once on the down event
					// instead of waiting for the key up.
					playerControls.seekLeft(0, false);
				}
				
			}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!playerControls.isLocked())
			{
				if (playerControls.canSeek())
				{
					event.startTracking();
					
					if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
					{
						keyRepeatCount = event.getRepeatCount();
						
						if (keyRepeatCount == 4)
						{
							playerControls.seekRight(0, true);
						}
					}
				}
				else
				{
					playerControls.seekRight(0, false);
				}
			}
			break;

		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			handleBackPress();
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			if (!playerControls.isLocked())
			{
				playerControls.scrollUp(false, 0);
			}
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (!playerControls.isLocked())
			{
				playerControls.scrollDown(false, 0);
			}
			break;
			
		case KeyEvent.KEYCODE_PAGE_UP:
			if (!playerControls.isLocked())
			{
				playerControls.scrollUp(true, 0);
			}
			break;
			
		case KeyEvent.KEYCODE_PAGE_DOWN:
			if (!playerControls.isLocked())
			{
				playerControls.scrollDown(true, 0);
			}
			break;
				
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			// Tracking lets a held select key reach onKeyLongPress, while a short press is handled
			// in onKeyUp.
			if (!playerControls.isLocked())
			{
				event.startTracking();
			}
			break;

		// Volume and the equals and minus keys go to the controls instead of the system volume,
		// and they work even when locked.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_EQUALS:
			playerControls.volumeUp();
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MINUS:
			playerControls.volumeDown();
			break;

		case KeyEvent.KEYCODE_MEDIA_REWIND:
			playerControls.startSeek(2);
			break;

		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			playerControls.startSeek(1);
			break;

		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
		case KeyEvent.KEYCODE_CHANNEL_UP:
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * Called only for keys that onKeyDown started tracking: a held select key runs
	 * dispatchCenter(false), and held left or right starts a long seek.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (playerControls == null)
		{
			return true;
		}

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			if (!playerControls.isLocked())
			{
				playerControls.dispatchCenter(false);
			}
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!playerControls.isLocked())
			{
				playerControls.seekLeft(0, true);
			}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!playerControls.isLocked())
			{
				playerControls.seekRight(0, true);
			}
			break;

		default:
			return super.onKeyLongPress(keyCode, event);
		}

		return true;
	}

	/**
	 * Most actions fire on key up and only while the controls are unlocked; mute works even when
	 * locked.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (playerControls == null)
		{
			return true;
		}

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			if (!playerControls.isLocked())
			{
				// Digit key codes are consecutive, so subtracting KEYCODE_0 maps keys 0 to 9 onto
				// the values 0 to 9; DEL below passes -1.
				playerControls.selectDigit(keyCode - KeyEvent.KEYCODE_0);
			}
			break;

		case KeyEvent.KEYCODE_DEL:
			if (!playerControls.isLocked())
			{
				playerControls.selectDigit(-1);
			}
			break;

		case KeyEvent.KEYCODE_A:
		case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
			if (!playerControls.isLocked())
			{
				playerControls.switchAudioTrack();
			}
			break;

		case KeyEvent.KEYCODE_C:
			if (!playerControls.isLocked())
			{
				playerControls.showChannelList();
			}
			break;

		case KeyEvent.KEYCODE_E:
		case KeyEvent.KEYCODE_GUIDE:
			if (!playerControls.isLocked())
			{
				playerControls.dispatchCenter(true);
			}
			break;

		case KeyEvent.KEYCODE_L:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_PROG_RED:
			if (!playerControls.isLocked())
			{
				playerControls.dispatchCenter(false);
			}
			break;

		case KeyEvent.KEYCODE_I:
		case KeyEvent.KEYCODE_INFO:
			if (!playerControls.isLocked())
			{
				playerControls.toggleInfo();
			}
			break;

		case KeyEvent.KEYCODE_M:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			playerControls.mute();
			break;

		case KeyEvent.KEYCODE_P:
			if (!playerControls.isLocked())
			{
				playerControls.showPlaylist();
			}
			break;

		case KeyEvent.KEYCODE_S:
			if (!playerControls.isLocked())
			{
				playerControls.showSettings();
			}
			break;

		case KeyEvent.KEYCODE_T:
		case KeyEvent.KEYCODE_CAPTIONS:
			if (!playerControls.isLocked())
			{
				playerControls.switchSubtitles();
			}
			break;

		case KeyEvent.KEYCODE_U:
			if (!playerControls.isLocked())
			{
				playerControls.update(false);
			}
			break;

		case KeyEvent.KEYCODE_W:
			if (!playerControls.isLocked())
			{
				playerControls.toggleFavorite();
			}
			break;

		case KeyEvent.KEYCODE_X:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if (!playerControls.isLocked())
			{
				playerControls.stopPlayback();
			}
			break;

		case KeyEvent.KEYCODE_Z:
		case KeyEvent.KEYCODE_TV_ZOOM_MODE:
			if (!playerControls.isLocked())
			{
				playerControls.cycleZoom();
			}
			break;

		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (!playerControls.isLocked())
			{
				playerControls.togglePlayPause();
			}
			break;

		case KeyEvent.KEYCODE_LEFT_BRACKET:
			if (!playerControls.isLocked())
			{
				playerControls.stepBack();
			}
			break;

		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			if (!playerControls.isLocked())
			{
				playerControls.stepForward();
			}
			break;

		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_CHANNEL_UP:
			if (!playerControls.isLocked())
			{
				playerControls.nextChannel();
			}
			break;

		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			if (!playerControls.isLocked())
			{
				playerControls.previousChannel();
			}
			break;

		case KeyEvent.KEYCODE_LAST_CHANNEL:
			if (!playerControls.isLocked())
			{
				playerControls.switchToLastChannel();
			}
			break;

		case KeyEvent.KEYCODE_PROG_BLUE:
			if (!playerControls.isLocked())
			{
				handleBackAction();
			}
			break;

		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_PROG_GREEN:
			if (!isPremium || playerControls.isLocked() || !hasMicPermission())
			{
				// Voice search needs premium, unlocked controls and the microphone permission;
				// when the permission was only just requested, this press does nothing.
				break;
			}

			playerControls.setListening(false);

			startVoiceSearch();
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			if (!playerControls.isLocked() && event.isTracking() && !event.isCanceled())
			{
				playerControls.selectItem(0);
			}
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			// A short seek runs only for a tracked, uncancelled press, and for joysticks only if
			// the long seek did not already start (repeat count below 4).
			if (!playerControls.isLocked() && event.isTracking() && !event.isCanceled() && ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != InputDevice.SOURCE_CLASS_JOYSTICK || keyRepeatCount < 4))		
			{
				playerControls.seekLeft(0, false);
			}
			break;
			
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!playerControls.isLocked())
			{
				if (playerControls.isLive())
				{
					// On live content, right starts voice search for premium users instead of
					// seeking.
					if (isPremium)
					{
						startVoiceSearch();
					}
				}
				else if (event.isTracking() && !event.isCanceled() && ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != InputDevice.SOURCE_CLASS_JOYSTICK || keyRepeatCount < 4))
				{
					playerControls.seekRight(0, false);
				}
			}
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MINUS:
		case KeyEvent.KEYCODE_EQUALS:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_PAGE_DOWN:
			// These keys were handled on the down event, so their up events are just consumed.
			break;

		default:
			return super.onKeyUp(keyCode, event);
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes getStartUri and buildMediaItemFromIntent read the new intent instead of
		// the launch one.
		setIntent(intent);
		openUri(getStartUri());
	}

	@Override
	protected void onPause()
	{
		// Bit 8 hides the free-version note while paused; onResume clears it.
		updateHiddenFlags(8, true);

		if (preferences.getBoolean("pref_key_enable_perfect_remote", false))
		{
			unbindPerfectRemote();
		}

		// Picture-in-picture is entered only for premium users on N and later, when the activity
		// is not finishing, background playback is enabled, and playback is active with unlocked
		// controls.
		if (isPremium && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isFinishing() && preferences.getBoolean("pref_key_playback_in_background", false))
		{
			if (playbackEngine != null && playbackEngine.isActive() && !playerControls.isLocked())
			{
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
						// On O and later the window keeps the video's aspect ratio.
						builder.setAspectRatio(playbackEngine.getAspectRatio());

						enterPictureInPictureMode(builder.build());
					}
					else
					{
						enterPictureInPictureMode();
					}
				}
				catch (IllegalStateException exc)
				{
					Log.e(TAG, exc.getMessage(), exc);
				}
			}
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first result is checked, since each request asks for a single permission.
		if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && playerControls != null)
		{
			playerControls.onPermissionGranted();	
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (isFinishing())
		{
			return;
		}

		applyLocale(appContext, getLanguagePreference(null));

		// Rebuilds the whole stack after either surface was destroyed, because the old
		// SurfaceViews may not deliver new surfaces again.
		if (surfaceDestroyed)
		{
			// Пересоздаём поверхности после их уничтожения
			if (surfaceView != null)
			{
				// The old back surface is unhooked so that the dropped view cannot call this
				// activity again.
				surfaceView.getHolder().removeCallback(this);
			}

			rootLayout.removeAllViews();
			
			surfaceView = new SurfaceView(appContext);
			surfaceView.getHolder().addCallback(this);

			// A front surface is recreated only if one existed before, matching the layout left by
			// updateSurfaces.
			if (videoSurface != null)
			{
				videoSurface = new SurfaceView(appContext);

				if (overlayCallback == null)
				{
					overlayCallback = new OverlayCallback();
				}

				videoSurface.getHolder().addCallback(overlayCallback);
				videoSurface.setZOrderMediaOverlay(true);
			}

			rootLayout.addView(blackView);
			
			surfaceContainer = new GestureLayout(this);
			surfaceContainer.addView(surfaceView);
			rootLayout.addView(surfaceContainer);
			
			rootLayout.addView(subtitleView);

			if (videoSurface != null)
			{
				videoContainer = new GestureLayout(this);
				videoContainer.addView(videoSurface);
				rootLayout.addView(videoContainer);
			}
			
			rootLayout.addView(playerControls);

			if (extraLayout != null)
			{
				rootLayout.addView(extraLayout);
			}
			
			surfaceDestroyed = false;
		}

		if (playbackEngine != null)
		{
			// The engine is refreshed after any rebuild, so it can attach to the new surfaces.
			playbackEngine.refresh();
		}

		if (playerControls != null)
		{
			playerControls.onRestart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (playerControls != null && !playerControls.isLocked())
		{
			// A zero delay runs the helper's tick right after the activity resumes.
			scheduleUiHide(0);
		}

		if (preferences.getBoolean("pref_key_enable_perfect_remote", false))
		{
			bindPerfectRemote();
		}

		updateHiddenFlags(8, false);
	}

	@Override
	protected void onStop()
	{
		// Playback is paused and released when the activity was in picture-in-picture with
		// unlocked controls, or when background playback is disabled. Otherwise it keeps running
		// after the activity stops.
		if (playbackEngine != null && (inPictureInPicture && playerControls != null && !playerControls.isLocked() || !preferences.getBoolean("pref_key_playback_in_background", false)))
		{
			playbackEngine.pause(true);
			playbackEngine.release(true);		
		}

		super.onStop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Ignore
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (playbackEngine != null)
		{
			// The back surface goes to the engine through setSurface; the front surface uses
			// setVideoSurface in OverlayCallback.
			playbackEngine.setSurface(surfaceView);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceDestroyed = true;

		if (playbackEngine != null)
		{
			playbackEngine.setSurface(null);
		}
	}

	void bindPerfectRemote()
	{
		if (!perfectRemoteBound)
		{
			// Flags 0 leave out BIND_AUTO_CREATE, so the binding connects only while the service
			// is running, as started by startPerfectRemoteService.
			bindService(new Intent(getApplicationContext(), StandbyService.class), perfectRemoteConnection, 0);
			perfectRemoteBound = true;
		}
	}

	void unbindPerfectRemote()
	{
		if (perfectRemoteBound)
		{
			// The listener is detached right after unbinding, since onServiceDisconnected is not
			// called for a deliberate unbind.
			unbindService(perfectRemoteConnection);
			perfectRemoteBound = false;
			
			if (perfectRemoteService != null)
			{
				perfectRemoteService.setRemoteListener(null);
				perfectRemoteService = null;
			}
		}
	}

	void startPerfectRemoteService()
	{
		Intent intent = new Intent(getApplicationContext(), StandbyService.class);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// On O and later a service started from here must be started as a foreground service.
			startForegroundService(intent);
		}
		else
		{
			startService(intent);
		}
	}

	void stopPerfectRemoteService()
	{
		stopService(new Intent(getApplicationContext(), StandbyService.class));
	}
}
