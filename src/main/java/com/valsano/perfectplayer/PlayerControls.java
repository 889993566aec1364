/*
 * Ties remote keys, taps, voice results and menus to the PlaybackEngine and shows their effect on
 * screen. Playlist loading runs on a single background thread: loadPlaylist locks the controls,
 * loads the PlaybackSource and refreshes the XMLTV guide there, then posts back to the main
 * thread, which unlocks and calls load to pick the channel. All panels share one row list:
 * showPanel fills rowTexts and selected, showRows draws the page that holds the selection, and
 * selectItem acts on that row according to panelId. The message line, the info bar and typed
 * channel numbers run on delayed runnables on the main-thread handler, which release clears along
 * with the executor.
 */
package com.valsano.perfectplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firedie.md.R;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.XmlTvLoader;
import com.valsano.perfectplayer.media.MediaItem;
import com.valsano.perfectplayer.player.PlaybackEngine;
import com.valsano.perfectplayer.remote.StandbyService;
import com.valsano.perfectplayer.settings.PlaylistSettings;
import com.valsano.perfectplayer.settings.SettingsActivity;
import com.valsano.perfectplayer.source.PlaybackSource;
import com.valsano.perfectplayer.util.DeviceUtils;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player's controls, built in code: a list panel (channels, guide, playlists, menu), an info
 * bar, a message line and the free-version note. Loads the playlist and runs the EPG update.
 */
public class PlayerControls extends FrameLayout
{
	/**
	 * Values kept in panelId, where 0 means no panel shows, so none of these may be 0.
	 */
	public static final int PANEL_CHANNELS = 10;
	public static final int PANEL_GUIDE = 11;
	public static final int PANEL_PLAYLISTS = 12;
	public static final int PANEL_MENU = 13;

	/**
	 * Rows per page in showRows, and the step of a page scroll in scrollUp and scrollDown.
	 */
	private static final int PAGE = 10;
	/**
	 * Playlist slots 1 to PLAYLIST_COUNT are read from the preferences pref_key_playlist_1 and so
	 * on.
	 */
	private static final int PLAYLIST_COUNT = 3;
	/**
	 * Millisecond spans used for the guide window (6 hours back to a day ahead) and for the
	 * download ages in needsDownload.
	 */
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	private final PlaybackEngine engine;
	/**
	 * Background results, hide timers and the typed-number timeout are all posted here, so they
	 * reach the views on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so a second update queues behind the first instead of loading at the same
	 * time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final PlaylistSettings playlistSettings = new PlaylistSettings();
	private final AudioManager audioManager;

	private final LinearLayout panel;
	private final TextView panelTitle;
	private final LinearLayout rows;
	private final LinearLayout infoBar;
	private final TextView infoTitle;
	private final TextView infoGuide;
	private final TextView infoTime;
	private final TextView message;
	private final TextView freeNote;

	/**
	 * Feeds textSize; onRestart replaces it when the font size setting changes.
	 */
	private int fontScale;
	private String theme;
	/**
	 * True from the start of loadPlaylist until its posted result runs; read through isLocked.
	 */
	private volatile boolean locked = false;
	/**
	 * Cleared by the first finished load, so the hidden-flag update and the license check run
	 * after only that one.
	 */
	private boolean firstLoad = true;
	// what update asked for when it had to wait for the storage permission
	private boolean waitingForPermission = false;
	private boolean waitingKeepPlayback = false;

	/**
	 * Null while no playlist is loaded; every channel access goes through hasChannels or a null
	 * check first.
	 */
	private PlaybackSource source = null;
	/**
	 * The raw preference value of the last started load, compared in onRestart to spot a changed
	 * playlist.
	 */
	private String loadedPlaylistValue = null;
	/**
	 * Index into source.channels of what plays, or -1 when no channel of the list plays (none, or
	 * a file from setFile).
	 */
	private int current = -1;
	/**
	 * Channel URLs of the loaded playlist marked as favourites, saved per playlist URL.
	 */
	private Set<String> favorites = new HashSet<>();

	/**
	 * 0 when no panel shows, else one of the PANEL_ values; selected is an index into rowTexts.
	 */
	private int panelId = 0;
	private int selected = 0;
	private final List<String> rowTexts = new ArrayList<>();
	/**
	 * Filled in step with rowTexts by showMenu, so a menu row index is also its action index.
	 */
	private final List<Runnable> menuActions = new ArrayList<>();

	/**
	 * Digits typed so far, at most four.
	 */
	private String digits = "";
	private boolean startedFromRemoteIntent = false;
	/**
	 * Path set by setFile; showControls shows its file name while the engine still plays that URL.
	 */
	private String file = null;
	/**
	 * tapTime and infoBeforeTap let dismissOverlay answer for the state before a tap.
	 */
	private long tapTime = 0;
	private boolean infoBeforeTap = false;

	private final Runnable hideInfo = new Runnable()
	{
		@Override
		public void run()
		{
			infoBar.setVisibility(GONE);
		}
	};

	private final Runnable hideMessage = new Runnable()
	{
		@Override
		public void run()
		{
			message.setVisibility(GONE);
		}
	};

	/**
	 * Runs 2 s after the last digit key. selectDigit posts it only while digits is not empty, so
	 * parseInt always gets one to four digits; for "12" with 40 channels it plays index 11.
	 */
	private final Runnable playDigits = new Runnable()
	{
		@Override
		public void run()
		{
			int number = Integer.parseInt(digits);
			digits = "";

			if (source != null && number >= 1 && number <= source.channels.size())
			{
				playChannel(number - 1);
			}
			else
			{
				showMessage(getContext().getString(R.string.no_channel_number, number));
			}
		}
	};

	/**
	 * With startedFromUri the playlist is not loaded and only the license is checked; otherwise
	 * update(true) loads and plays the last channel. The views are built before applyStyle, which
	 * colours them.
	 */
	public PlayerControls(Context context, PlaybackEngine engine, int fontScale, boolean startedFromUri)
	{
		super(context);

		this.engine = engine;
		this.fontScale = fontScale;
		this.theme = MainActivity.preferences.getString("pref_key_theme", "satin");
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(16, 16, 16, 16);
		panel.setVisibility(GONE);
		panelTitle = new TextView(context);
		panel.addView(panelTitle);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		panel.addView(rows);
		addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));

		infoBar = new LinearLayout(context);
		infoBar.setOrientation(LinearLayout.VERTICAL);
		infoBar.setPadding(16, 16, 16, 16);
		infoBar.setVisibility(GONE);
		infoTitle = new TextView(context);
		infoGuide = new TextView(context);
		infoTime = new TextView(context);
		infoBar.addView(infoTitle);
		infoBar.addView(infoGuide);
		infoBar.addView(infoTime);
		addView(infoBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		message = new TextView(context);
		message.setPadding(16, 8, 16, 8);
		message.setVisibility(GONE);
		addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		freeNote = new TextView(context);
		freeNote.setText(R.string.free_version_note);
		freeNote.setVisibility(GONE);
		addView(freeNote, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

		applyStyle();

		// Guide loading reports progress as a float percent, shown truncated: 42.7 shows as 42.
		ProgressReporter.setListener(new ProgressReporter.Listener()
		{
			@Override
			public void onProgress(float percent, boolean last)
			{
				showMessage(getContext().getString(R.string.guide_progress, (int)percent));
			}
		});

		if (!startedFromUri)
		{
			update(true);
		}
		else
		{
			MainActivity.instance.checkLicense();
		}
	}

	/**
	 * Font scale 1 gives 14 sp and each step adds 4, so scale 3 gives 22 sp.
	 */
	private float textSize()
	{
		return 14 + 4 * (fontScale - 1);
	}

	// colours from the theme, text size from the font scale
	private void applyStyle()
	{
		float size = textSize();

		for (TextView view : new TextView[] { panelTitle, infoTitle, infoGuide, infoTime, message, freeNote })
		{
			view.setTextColor(ThemeManager.textColor);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}

		panelTitle.setTextColor(ThemeManager.accentColor);
		panel.setBackgroundColor(ThemeManager.backgroundColor);
		infoBar.setBackgroundColor(ThemeManager.backgroundColor);
		message.setBackgroundColor(ThemeManager.backgroundColor);
		freeNote.setTextColor(ThemeManager.accentColor);

		// Each row sets its own colour and size, so an open panel is redrawn to take the new
		// style.
		if (panelId != 0)
		{
			showRows();
		}
	}

	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * Slot 1 when nothing was chosen yet.
	 */
	private int selectedPlaylist()
	{
		return MainActivity.preferences.getInt("pref_key_selected_playlist", 1);
	}

	/**
	 * Trimmed, and empty when the slot is unset; the part before the first ';' is the URL.
	 */
	private String playlistValue(int number)
	{
		return MainActivity.preferences.getString("pref_key_playlist_" + number, "").trim();
	}

	/**
	 * At startup the last channel of the list plays; otherwise, as from the menu's update, the
	 * channel that plays stays current.
	 */
	public void update(boolean startup)
	{
		loadPlaylist(!startup);
	}

	/**
	 * Reads the selected playlist and runs the EPG update on the background thread while the
	 * controls are locked, then loads the playlist.
	 */
	private void loadPlaylist(final boolean keepPlayback)
	{
		final String value = playlistValue(selectedPlaylist());
		// A value "list.m3u;extra" gives the URL "list.m3u", and an empty value gives "".
		final String url = value.split(";")[0].trim();

		// A local playlist without storage permission is not loaded: the request is stored,
		// nothing is locked, and onPermissionGranted runs it again.
		if (!url.isEmpty() && PlaybackSource.isLocal(url) && !MainActivity.instance.hasStoragePermission())
		{
			waitingForPermission = true;
			waitingKeepPlayback = keepPlayback;
			showMessage(getContext().getString(R.string.storage_permission_needed));
			return;
		}

		locked = true;
		// Set before the work starts, so onRestart compares against the list being loaded.
		loadedPlaylistValue = value;
		showMessage(getContext().getString(url.isEmpty() ? R.string.no_playlist : R.string.loading_playlist));

		final PlayerApp app = (PlayerApp)getContext().getApplicationContext();

		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// With an empty URL nothing loads; result stays null and load clears the channel
				// list.
				PlaybackSource loaded = null;
				String error = null;

				if (!url.isEmpty())
				{
					try
					{
						loaded = new PlaybackSource(url);
						loaded.load();
						// The guide update runs on this thread, and only after the playlist
						// loaded; an IOException from the constructor or load skips it and reports
						// its message.
						updateGuide(app);
					}
					catch (IOException e)
					{
						loaded = null;
						error = e.getMessage();
					}
				}

				final PlaybackSource result = loaded;
				final String failure = error;

				// The result goes back to the main thread, where load and the views are touched.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						locked = false;

						if (failure != null)
						{
							showMessage(getContext().getString(R.string.playlist_error, failure));
						}
						else if (result != null)
						{
							message.setVisibility(GONE);
						}

						// Runs on failure too, and with a null result it leaves no channel list.
						load(result, keepPlayback);

						// Runs once, after the first load has finished, whether it failed or not.
						if (firstLoad && MainActivity.instance != null)
						{
							firstLoad = false;
							MainActivity.instance.updateHiddenFlags(16, false);
							MainActivity.instance.checkLicense();
						}
					}
				});
			}
		});
	}

	/**
	 * The EPG update: moves the legacy EPG settings into the database, then downloads and loads
	 * each XMLTV source whose download case asks for it. There is no JTV reader.
	 */
	private void updateGuide(PlayerApp app)
	{
		EpgDatabase database = PlayerApp.epgDatabase;

		// a guide URL set in the settings replaces the source that its field gave before
		for (EpgSource old : database.getSources(2))
		{
			if (MainActivity.preferences.getString("pref_key_epg_" + old.numPref, null) != null)
			{
				database.deleteSource(old.id);
			}
		}

		// The deletion above runs first, so it sees only the sources present before this
		// migration.
		database.migrateLegacyPreferences();

		for (EpgSource epgSource : database.getSources(3))
		{
			// Only sources with format 1 are downloaded and read; any other format is skipped.
			if (epgSource.format != 1)
			{
				continue;
			}

			// The copy lives in app-private storage under the source's file name; its modification
			// time decides cases 3 and 4.
			File local = app.getFileStreamPath(epgSource.getFileName());

			if (!needsDownload(epgSource.downloadCase, local, database.isProgrammeDataFresh(epgSource), System.currentTimeMillis()))
			{
				continue;
			}

			try
			{
				InputStream input = PlaybackSource.open(epgSource.url);
				OutputStream output = app.openFileOutput(epgSource.getFileName(), Context.MODE_PRIVATE);
				// Copies in 64 KiB chunks; the saved file replaces the old one.
				byte[] buffer = new byte[65536];
				int count;

				while ((count = input.read(buffer)) > 0)
				{
					output.write(buffer, 0, count);
				}

				output.close();
				input.close();
			}
			catch (IOException e)
			{
				// A failed download loads what the file already holds.
			}

			// Reached only when a download was due, and it runs whether that download worked or
			// not.
			new XmlTvLoader(app).load(epgSource);
			// Closed after each source's load, before the next source starts.
			database.closeStatements();
			database.closeProgrammeStatement();
		}
	}

	/**
	 * Download case: 1 if no fresh data, 2 at each update, 3 when the file is missing or older
	 * than a day, 4 older than a week.
	 */
	static boolean needsDownload(int downloadCase, File local, boolean fresh, long now)
	{
		// For case 3 with a file 30 hours old, lastModified is before now - DAY and it downloads;
		// at 20 hours it does not. Case 1 and any other number fall to the default and depend only
		// on fresh.
		switch (downloadCase)
		{
			case 2:
				return true;
			case 3:
				return !local.exists() || local.lastModified() < now - DAY;
			case 4:
				return !local.exists() || local.lastModified() < now - 7 * DAY;
			default:
				return !fresh;
		}
	}

	public void onPermissionGranted()
	{
		if (waitingForPermission)
		{
			waitingForPermission = false;
			loadPlaylist(waitingKeepPlayback);
		}
	}

	/**
	 * The current channel list (null: none). Without keepPlayback it plays the playlist's last
	 * channel; with it, the channel that plays stays the current one.
	 */
	public void load(PlaybackSource newSource, boolean keepPlayback)
	{
		source = newSource;
		// Reset before the search below, so without a match no channel counts as current.
		current = -1;

		if (source != null)
		{
			// Favourites belong to the playlist URL, so switching lists loads the new list's set.
			favorites = playlistSettings.getFavorites(source.url);

			// Stops at the first channel whose URL equals the engine's, so with duplicates the
			// earliest one becomes current.
			for (int i = 0; keepPlayback && current < 0 && i < source.channels.size(); ++i)
			{
				if (source.channels.get(i).url.equals(engine.getUrl()))
				{
					current = i;
				}
			}

			if (!keepPlayback && !source.channels.isEmpty())
			{
				int last = playlistSettings.getLastChannel(source.url);
				// A stored index past the end falls back to the first channel: stored 7 with 5
				// channels plays index 0.
				playChannel(last < source.channels.size() ? last : 0);
			}
		}

		if (panelId == PANEL_CHANNELS)
		{
			showChannelList();
		}
	}

	/**
	 * Callers check hasChannels first, since a size of 0 would make the modulo throw.
	 */
	private void playChannel(int index)
	{
		int size = source.channels.size();
		// Wraps in both directions: with 5 channels, index -1 gives 4 and index 5 gives 0.
		current = (index % size + size) % size;
		playlistSettings.setLastChannel(source.url, current);
		// Cleared so showControls shows the engine's title, not a file name.
		file = null;
		prepare();
		engine.play(source.channels.get(current));
		showControls();
	}

	private boolean hasChannels()
	{
		return source != null && !source.channels.isEmpty();
	}

	public void nextChannel()
	{
		if (hasChannels())
		{
			playChannel(current + 1);
		}
	}

	public void previousChannel()
	{
		if (hasChannels())
		{
			playChannel(current - 1);
		}
	}

	public void switchToLastChannel()
	{
		// -1 means no previous channel is stored or there is no list; an index past the end is
		// ignored too.
		int previous = hasChannels() ? playlistSettings.getPreviousChannel(source.url) : -1;

		if (previous >= 0 && previous < source.channels.size())
		{
			playChannel(previous);
		}
	}

	/**
	 * Without a panel, up switches to the next channel. A positive count wins over page: count 3
	 * moves three rows, page moves 10, otherwise one.
	 */
	public void scrollUp(boolean page, int count)
	{
		if (panelId != 0)
		{
			moveSelection(-(count > 0 ? count : page ? PAGE : 1));
		}
		else
		{
			nextChannel();
		}
	}

	public void scrollDown(boolean page, int count)
	{
		if (panelId != 0)
		{
			// Without a panel, down switches to the previous channel.
			moveSelection(count > 0 ? count : page ? PAGE : 1);
		}
		else
		{
			previousChannel();
		}
	}

	private void moveSelection(int step)
	{
		if (!rowTexts.isEmpty())
		{
			// Clamped to the list: with 25 rows, selected 20 plus 10 stops at 24.
			selected = Math.max(0, Math.min(rowTexts.size() - 1, selected + step));
			showRows();
		}
	}

	/**
	 * offset is relative to the selected row; with no panel, any select opens the channel list
	 * instead.
	 */
	public void selectItem(int offset)
	{
		if (panelId == 0)
		{
			showChannelList();
			return;
		}

		int index = selected + offset;

		if (index < 0 || index >= rowTexts.size())
		{
			return;
		}

		switch (panelId)
		{
			case PANEL_CHANNELS:
				playChannel(index);
				break;

			case PANEL_GUIDE:
				// Shows the entry's description, or its title when it has none.
				EpgEntry entry = guide().get(index);
				showMessage(entry.description != null ? entry.description : entry.title);
				break;

			case PANEL_PLAYLISTS:
				hidePanel();
				// Empty slots are left out of the rows, so playlistNumbers maps the row back to
				// the slot: with slots 1 and 3 set, row 1 selects slot 3.
				MainActivity.preferences.edit().putInt("pref_key_selected_playlist", playlistNumbers().get(index)).apply();
				loadPlaylist(false);
				break;

			case PANEL_MENU:
				// The panel is hidden before the action runs, so an action that opens a panel
				// shows its own.
				hidePanel();
				menuActions.get(index).run();
				break;
		}
	}

	// a digit, or -1 to delete the last one
	public void selectDigit(int digit)
	{
		// Each key restarts the 2 s timeout, so a number plays 2 s after its last digit.
		handler.removeCallbacks(playDigits);

		if (digit < 0)
		{
			// -1 deletes the last digit; a fifth digit is ignored because of the four-digit limit.
			digits = digits.isEmpty() ? "" : digits.substring(0, digits.length() - 1);
		}
		else if (digits.length() < 4)
		{
			digits += digit;
		}

		// Deleting the last digit cancels the number without playing anything.
		if (digits.isEmpty())
		{
			message.setVisibility(GONE);
			return;
		}

		showMessage(getContext().getString(R.string.channel_number, digits));
		handler.postDelayed(playDigits, 2000);
	}

	public void setListening(boolean listening)
	{
		// Stopping listening drops a number still being typed.
		if (!listening)
		{
			handler.removeCallbacks(playDigits);
			digits = "";
		}
	}

	public void toggleFavorite()
	{
		if (current < 0)
		{
			return;
		}

		String url = source.channels.get(current).url;

		// remove returns false when the URL was no favourite, so one call toggles it.
		if (!favorites.remove(url))
		{
			favorites.add(url);
		}

		playlistSettings.setFavorites(source.url, favorites);
		showMessage(getContext().getString(favorites.contains(url) ? R.string.favorite_added : R.string.favorite_removed));

		if (panelId == PANEL_CHANNELS)
		{
			showChannelList();
		}
	}

	private void showPanel(int id, int titleId, List<String> texts, int selection)
	{
		panelId = id;
		panelTitle.setText(titleId);
		rowTexts.clear();
		rowTexts.addAll(texts);
		// Clamped into the rows: a selection of -1, such as current with no channel, becomes 0,
		// and with no rows it is 0 as well.
		selected = Math.max(0, Math.min(selection, texts.size() - 1));
		showRows();
		panel.setVisibility(VISIBLE);
	}

	// the page of rows that holds the selection; the selected row is marked
	private void showRows()
	{
		rows.removeAllViews();
		// Rounds down to the start of the page: selected 23 draws rows 20 to 29.
		int first = selected / PAGE * PAGE;

		for (int i = first; i < rowTexts.size() && i < first + PAGE; ++i)
		{
			final int index = i;
			TextView row = new TextView(getContext());
			row.setText((i == selected ? "▸ " : "  ") + rowTexts.get(i));
			row.setTextColor(ThemeManager.textColor);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize());
			row.setBackgroundColor(i == selected ? ThemeManager.selectedColor : Color.TRANSPARENT);
			// A click selects its row and then acts on it as a select key would.
			row.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					selected = index;
					selectItem(0);
				}
			});
			rows.addView(row);
		}
	}

	private void hidePanel()
	{
		panelId = 0;
		panel.setVisibility(GONE);
	}

	public void showChannelList()
	{
		List<String> texts = new ArrayList<>();

		for (int i = 0; source != null && i < source.channels.size(); ++i)
		{
			MediaItem item = source.channels.get(i);
			// Numbers shown start at 1, matching the typed channel numbers; a star marks
			// favourites.
			texts.add((i + 1) + ". " + item.title + (favorites.contains(item.url) ? " ★" : ""));
		}

		showPanel(PANEL_CHANNELS, R.string.channels, texts, current);
	}

	// the programmes of what plays: its own entries when it came with them, else the database's
	private List<EpgEntry> guide()
	{
		// An item without EPG data gives an empty list.
		MediaItem item = engine.getItem();

		if (item == null || item.epg == null)
		{
			return new ArrayList<>();
		}

		if (item.epg.epgEntries != null)
		{
			return item.epg.epgEntries;
		}

		long now = System.currentTimeMillis();
		// Database entries from 6 hours back to a day ahead of now.
		return PlayerApp.epgDatabase.getProgrammes(item.epg, now - 6 * HOUR, now + DAY);
	}

	private String formatEntry(EpgEntry entry)
	{
		// Start time in local HH:mm, then the title.
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(entry.start)) + " " + entry.title;
	}

	// true: the guide of the current channel, false: the menu
	public void dispatchCenter(boolean showGuide)
	{
		if (showGuide)
		{
			List<String> texts = new ArrayList<>();
			// Counts entries that have already ended, so in a time-ordered list it lands on the
			// programme on now and the panel opens there.
			int now = 0;

			for (EpgEntry entry : guide())
			{
				if (entry.stop <= System.currentTimeMillis())
				{
					++now;
				}

				texts.add(formatEntry(entry));
			}

			if (texts.isEmpty())
			{
				// The guide panel still opens, empty, after the message.
				showMessage(getContext().getString(R.string.no_guide));
			}

			showPanel(PANEL_GUIDE, R.string.guide, texts, now);
		}
		else
		{
			showMenu();
		}
	}

	private void showMenu()
	{
		List<String> texts = new ArrayList<>();
		// Rebuilt on every show, so the rows and actions always match, whether or not the premium
		// row appears.
		menuActions.clear();

		addMenuItem(texts, R.string.channels, new Runnable()
		{
			@Override
			public void run()
			{
				showChannelList();
			}
		});
		addMenuItem(texts, R.string.guide, new Runnable()
		{
			@Override
			public void run()
			{
				dispatchCenter(true);
			}
		});
		addMenuItem(texts, R.string.playlists, new Runnable()
		{
			@Override
			public void run()
			{
				showPlaylist();
			}
		});
		addMenuItem(texts, R.string.update, new Runnable()
		{
			@Override
			public void run()
			{
				update(false);
			}
		});
		addMenuItem(texts, R.string.settings, new Runnable()
		{
			@Override
			public void run()
			{
				showSettings();
			}
		});

		// The buy row appears only while the app is not premium; resetSession redraws the menu
		// after a purchase.
		if (!MainActivity.isPremium)
		{
			addMenuItem(texts, R.string.buy_premium, new Runnable()
			{
				@Override
				public void run()
				{
					MainActivity.instance.refreshPurchaseStatus();
				}
			});
		}

		addMenuItem(texts, R.string.reset_settings, new Runnable()
		{
			@Override
			public void run()
			{
				// Passes the loaded playlist's URL, or null when none is loaded.
				MainActivity.instance.finishWithAction(source != null ? source.url : null);
			}
		});

		showPanel(PANEL_MENU, R.string.menu, texts, 0);
	}

	private void addMenuItem(List<String> texts, int labelId, Runnable action)
	{
		texts.add(getContext().getString(labelId));
		menuActions.add(action);
	}

	private List<Integer> playlistNumbers()
	{
		List<Integer> numbers = new ArrayList<>();

		for (int i = 1; i <= PLAYLIST_COUNT; ++i)
		{
			if (!playlistValue(i).isEmpty())
			{
				numbers.add(i);
			}
		}

		return numbers;
	}

	public void showPlaylist()
	{
		List<String> texts = new ArrayList<>();
		List<Integer> numbers = playlistNumbers();

		for (int number : numbers)
		{
			texts.add(number + ". " + playlistValue(number).split(";")[0]);
		}

		// indexOf gives -1 when the selected slot is empty, and showPanel turns that into row 0.
		showPanel(PANEL_PLAYLISTS, R.string.playlists, texts, numbers.indexOf(selectedPlaylist()));
	}

	public void showSettings()
	{
		MainActivity.instance.startActivity(new Intent(getContext(), SettingsActivity.class));
	}

	public void toggleInfo()
	{
		// Hides the info bar when it showed, otherwise shows it.
		if (!dismissOverlay(false))
		{
			showControls();
		}
	}

	public void onTap()
	{
		// Recorded before the toggle, for a Back press that follows within 400 ms.
		infoBeforeTap = infoBar.getVisibility() == VISIBLE;
		tapTime = System.currentTimeMillis();
		toggleInfo();
	}

	// shows the info bar: number and name, now and next programme, position and duration
	public void showControls()
	{
		// With no title the bar is left as it was.
		String title = file != null && file.equals(engine.getUrl()) ? new File(file).getName() : engine.getTitle();

		if (title == null)
		{
			return;
		}

		infoTitle.setText(current >= 0 ? (current + 1) + ". " + title : title);

		List<String> guideTexts = new ArrayList<>();
		long now = System.currentTimeMillis();

		for (EpgEntry entry : guide())
		{
			// Up to two entries that have not ended yet: the programme on now and the next one.
			if (entry.stop > now && guideTexts.size() < 2)
			{
				guideTexts.add(formatEntry(entry));
			}
		}

		infoGuide.setText(TextUtils.join("\n", guideTexts));
		infoGuide.setVisibility(guideTexts.isEmpty() ? GONE : VISIBLE);
		// A positive duration shows position and length; live streams show the live text.
		infoTime.setText(canSeek() ? formatTime(engine.getPosition()) + " / " + formatTime(engine.getDuration()) : getContext().getString(R.string.live));

		infoBar.setVisibility(VISIBLE);
		handler.removeCallbacks(hideInfo);
		// Hides after 5 s, restarted on every call.
		handler.postDelayed(hideInfo, 5000);
	}

	private static String formatTime(int ms)
	{
		// 3725000 ms gives 3725 s, shown as "1:02:05".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Hides the info bar and says whether it showed. Right after a tap (the first of two Back
	 * presses) it says whether the bar showed before that tap.
	 */
	public boolean dismissOverlay(boolean afterTap)
	{
		// A Back 300 ms after a tap reports whether the bar showed before the tap, since the tap
		// itself just toggled it; later it reports the bar's current state.
		boolean shown = afterTap && System.currentTimeMillis() - tapTime < 400 ? infoBeforeTap : infoBar.getVisibility() == VISIBLE;
		infoBar.setVisibility(GONE);
		return shown;
	}

	public boolean dismissPanel(int firstPanel, int secondPanel)
	{
		// Hides the panel only when it is one of the two given; otherwise nothing changes and it
		// returns false.
		if (panelId != 0 && (panelId == firstPanel || panelId == secondPanel))
		{
			hidePanel();
			return true;
		}

		return false;
	}

	public void setMenuVisible(boolean visible)
	{
		if (visible)
		{
			showMenu();
		}
		else
		{
			hidePanel();
			infoBar.setVisibility(GONE);
		}
	}

	private void showMessage(String text)
	{
		message.setText(text);
		message.setVisibility(VISIBLE);
		handler.removeCallbacks(hideMessage);
		// Hides after 3 s, restarted by each new message.
		handler.postDelayed(hideMessage, 3000);
	}

	public void togglePlayPause()
	{
		// Ignored while the engine is not active.
		if (engine.isActive())
		{
			showMessage(getContext().getString(engine.togglePlayPause() ? R.string.playing : R.string.paused));
		}
	}

	public void stopPlayback()
	{
		engine.stop();
		infoBar.setVisibility(GONE);
		showMessage(getContext().getString(R.string.stopped));
	}

	public boolean canSeek()
	{
		return engine.getDuration() > 0;
	}

	public boolean isLive()
	{
		return !canSeek();
	}

	private void seekBy(int seconds)
	{
		if (!canSeek())
		{
			showMessage(getContext().getString(R.string.cannot_seek));
			return;
		}

		// Clamped to the media: at 5 s, a 10 s step back goes to 0, not -5 s.
		int target = Math.max(0, Math.min(engine.getDuration(), engine.getPosition() + seconds * 1000));
		engine.seekTo(target);
		showMessage(getContext().getString(R.string.seek_to, (seconds > 0 ? "+" : "") + seconds, formatTime(target)));
	}

	// 0 seconds: a 10 s step, fast: 60 s
	public void seekLeft(int seconds, boolean fast)
	{
		// A positive count wins; otherwise 60 s when fast and 10 s otherwise, negated to go back.
		seekBy(-(seconds > 0 ? seconds : fast ? 60 : 10));
	}

	public void seekRight(int seconds, boolean fast)
	{
		seekBy(seconds > 0 ? seconds : fast ? 60 : 10);
	}

	// 1: forward, 2: back
	public void startSeek(int direction)
	{
		// Any direction other than 1 seeks back.
		seekBy(direction == 1 ? 60 : -60);
	}

	public void stepBack()
	{
		seekBy(-5);
	}

	public void stepForward()
	{
		seekBy(5);
	}

	public void switchAudioTrack()
	{
		String language = engine.nextAudioTrack();
		showMessage(language == null ? getContext().getString(R.string.no_audio_tracks) : getContext().getString(R.string.audio_track, language));
	}

	public void switchSubtitles()
	{
		String language = engine.nextSubtitleTrack();
		showMessage(language == null ? getContext().getString(R.string.subtitles_off) : getContext().getString(R.string.subtitles, language));
	}

	public void cycleZoom()
	{
		int[] names = { R.string.zoom_fit, R.string.zoom_fill, R.string.zoom_stretch };
		// nextZoom's result indexes fit, fill and stretch, in that order.
		showMessage(getContext().getString(names[engine.nextZoom()]));
	}

	private void changeVolume(int step)
	{
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + step;
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Clamped to the stream's range: at 15 of 15, a step up stays 15; the message reads the
		// volume back after setting it.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
		showMessage(getContext().getString(R.string.volume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), max));
	}

	public void volumeUp()
	{
		changeVolume(1);
	}

	public void volumeDown()
	{
		changeVolume(-1);
	}

	public void mute()
	{
		// Flips the current mute state.
		boolean mute = !DeviceUtils.isMuted(getContext());
		DeviceUtils.setMute(getContext(), mute);
		showMessage(getContext().getString(mute ? R.string.muted : R.string.unmuted));
	}

	// plays the first channel whose name holds a result, case ignored
	public void setSpeechResults(List<String> results)
	{
		if (results != null && hasChannels())
		{
			// Results are tried in their given order and the first channel matched wins: "news"
			// matches "World News" as well.
			for (String result : results)
			{
				for (int i = 0; i < source.channels.size(); ++i)
				{
					if (source.channels.get(i).title.toLowerCase().contains(result.toLowerCase()))
					{
						playChannel(i);
						return;
					}
				}
			}
		}

		// Reached when there were no results, no channels or no match; only null results count as
		// not recognized.
		showMessage(getContext().getString(results == null ? R.string.speech_not_recognized : R.string.speech_no_channel));
	}

	public void setStartedFromRemoteIntent(boolean started)
	{
		startedFromRemoteIntent = started;
	}

	public void setFile(String path)
	{
		file = path;
		// -1 so the info bar shows the file's name without a channel number.
		current = -1;
	}

	// hides panels and the old info before a new playback
	public void prepare()
	{
		hidePanel();
		infoBar.setVisibility(GONE);
	}

	public void onPlaybackStarted()
	{
		// Updates the bar only when it already shows, so a new playback does not pop it up.
		if (infoBar.getVisibility() == VISIBLE)
		{
			showControls();
		}
	}

	public void onPlaybackEnded(boolean failed)
	{
		// Playback started from a remote intent closes the activity when it ends, whether it
		// failed or not.
		if (startedFromRemoteIntent)
		{
			MainActivity.instance.finish();
		}
		else if (failed)
		{
			showMessage(getContext().getString(R.string.playback_error));
		}
	}

	public void setShowFreeVersionNote(boolean show)
	{
		freeNote.setVisibility(show ? VISIBLE : GONE);
	}

	// after a purchase: the menu without "buy premium"
	public void resetSession()
	{
		if (panelId == PANEL_MENU)
		{
			showMenu();
		}
	}

	public void release()
	{
		// Stops all timers and the executor, which interrupts a running load, and stops progress
		// reports before favourites are saved.
		handler.removeCallbacksAndMessages(null);
		executor.shutdownNow();
		ProgressReporter.setListener(null);

		if (source != null)
		{
			playlistSettings.setFavorites(source.url, favorites);
		}
	}

	public void shutdown(boolean exit)
	{
		if (exit)
		{
			MainActivity.instance.restartApp();
		}
	}

	// settings that may have changed while the settings screen showed
	public void onRestart()
	{
		String newTheme = MainActivity.preferences.getString("pref_key_theme", "satin");
		int newFontScale = fontScale;

		try
		{
			// The font size preference is stored as a string; a value that does not parse keeps
			// the current size.
			newFontScale = Integer.parseInt(MainActivity.preferences.getString("pref_key_font_size", "1"));
		}
		catch (NumberFormatException e)
		{
			// keep the size
		}

		if (!newTheme.equals(theme) || newFontScale != fontScale)
		{
			theme = newTheme;
			fontScale = newFontScale;
			// The theme colours are set first, so applyStyle reads the new ones.
			ThemeManager.applyTheme(theme);
			applyStyle();
		}

		// Reloads only when the selected slot's value differs from the loaded one; null means no
		// load has started yet, as while waiting for permission.
		if (loadedPlaylistValue != null && !loadedPlaylistValue.equals(playlistValue(selectedPlaylist())))
		{
			loadPlaylist(false);
		}

		if (MainActivity.preferences.getBoolean("pref_key_enable_perfect_remote", false))
		{
			MainActivity.instance.startPerfectRemoteService();
		}
		else
		{
			MainActivity.instance.stopPerfectRemoteService();
		}
	}

	// replays a key code from the remote as a key press on the activity
	public StandbyService.RemoteListener getRemoteListener()
	{
		return new StandbyService.RemoteListener()
		{
			@Override
			public void onKey(final int keyCode)
			{
				// Keys are posted to the main thread and sent as a down and then an up event; they
				// are dropped when no activity exists.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (MainActivity.instance != null)
						{
							MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
							MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
						}
					}
				});
			}
		};
	}
}
