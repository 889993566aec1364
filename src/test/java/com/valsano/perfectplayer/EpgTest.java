/*
 * Checks the XMLTV guide path from end to end under Robolectric. Each test registers an EpgSource
 * in the app's EpgDatabase, writes raw bytes to that source's file in app storage and runs
 * XmlTvLoader on it. It then reads back what the database kept, through getProgrammes or raw SQL.
 * The database is the static PlayerApp.epgDatabase, available only after start has built a
 * MainActivity and let PlayerLauncher settle, so every helper depends on start having run.
 * Programme times are reported as minutes after DAY_2030, so the guide's timestamps on that day
 * can be checked as small numbers.
 */
package com.valsano.perfectplayer;

import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.epg.Channel;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.XmlTvLoader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EpgTest
{
	// 2030-01-01 00:00 UTC
	private static final long DAY_2030 = 1893456000000L;
	private static final long HOUR = 3600000L;

	/**
	 * Two channels: news.tv has an icon and two display names, film.tv has one. Of the three
	 * programmes the last has an unparsable start, and the tests never see it. A load of this
	 * guide reports 2.
	 */
	static final String GUIDE = "<?xml version=\"1.0\"?><tv>"
		+ "<channel id=\"news.tv\"><icon src=\"http://logo/news.png\"/><display-name>News 24</display-name><display-name>News</display-name></channel>"
		+ "<channel id=\"film.tv\"><display-name>Film</display-name></channel>"
		+ "<programme start=\"20300101120000 +0300\" stop=\"20300101130000 +0300\" channel=\"news.tv\"><title>Morning news</title><desc>Headlines</desc><category>News</category></programme>"
		+ "<programme start=\"20300101100000 +0000\" stop=\"20300101113000 -0030\" channel=\"film.tv\"><title>Old film</title></programme>"
		+ "<programme start=\"bad\" stop=\"20300101120000\" channel=\"film.tv\"><title>Dropped</title></programme>"
		+ "</tv>";

	/**
	 * Used both to write the source file with openFileOutput and as the context for XmlTvLoader.
	 */
	private PlayerApp app;
	private EpgDatabase database;

	@Before
	public void start()
	{
		// Setting up the activity and settling is what brings PlayerApp and its static database
		// into being.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PlayerLauncher.settle();
		app = (PlayerApp)activity.getApplication();
		database = PlayerApp.epgDatabase;
	}

	static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The id returned by addSource is stored on the source so that later updateSource,
	 * removeSourceContent and restore calls address the same row.
	 */
	private EpgSource source(String url, int numPref)
	{
		EpgSource source = new EpgSource();
		source.url = url;
		source.numPref = numPref;
		source.id = database.addSource(source);
		return source;
	}

	private int load(EpgSource source, byte[] data) throws Exception
	{
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file, so each load reads only the
		// bytes passed in; the loader finds the file by the same getFileName.
		try (OutputStream output = app.openFileOutput(source.getFileName(), 0))
		{
			output.write(data);
		}

		return new XmlTvLoader(app).load(source);
	}

	/**
	 * Builds a lookup key only; tests pass either field as null to show that programmes can be
	 * found by id alone or by display name alone.
	 */
	static Channel channel(String tvgId, String tvgName)
	{
		Channel channel = new Channel();
		channel.tvgId = tvgId;
		channel.tvgName = tvgName;
		return channel;
	}

	private List<String> titles(Channel channel)
	{
		List<String> titles = new ArrayList<>();

		// The range 0 to Long.MAX_VALUE returns every stored programme of the channel; a start of
		// 09:00 UTC on DAY_2030 becomes "@540".
		for (EpgEntry entry : database.getProgrammes(channel, 0, Long.MAX_VALUE))
		{
			titles.add(entry.title + "@" + (entry.start - DAY_2030) / 60000);
		}

		return titles;
	}

	@Test
	public void loadsPlainGzipZipXzAndTarGz() throws Exception
	{
		byte[] xml = bytes(GUIDE);

		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		// Each encoder must be closed, which the try block does, before toByteArray holds a
		// complete stream.
		try (OutputStream output = new GZIPOutputStream(gzip))
		{
			output.write(xml);
		}

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream output = new ZipOutputStream(zip))
		{
			output.putNextEntry(new ZipEntry("guide.xml"));
			output.write(xml);
		}

		ByteArrayOutputStream xz = new ByteArrayOutputStream();
		try (OutputStream output = new XZCompressorOutputStream(xz))
		{
			output.write(xml);
		}

		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream output = new TarArchiveOutputStream(new GZIPOutputStream(tar)))
		{
			// A directory entry comes first, so the loader has to pass over it to reach the XML
			// entry.
			output.putArchiveEntry(new TarArchiveEntry("guide/"));
			output.closeArchiveEntry();
			TarArchiveEntry entry = new TarArchiveEntry("guide/guide.xml");
			// A tar header records the entry size before the data, so the size must be set before
			// putArchiveEntry.
			entry.setSize(xml.length);
			output.putArchiveEntry(entry);
			output.write(xml);
			output.closeArchiveEntry();
		}

		// Each URL ends in the suffix that matches its encoding.
		Object[][] files = { { "http://h/g.xml", xml }, { "http://h/g.xml.gz", gzip.toByteArray() }, { "http://h/g.zip", zip.toByteArray() },
			{ "http://h/g.xz", xz.toByteArray() }, { "http://h/g.tar.gz", tar.toByteArray() } };

		for (Object[] file : files)
		{
			EpgSource source = source((String)file[0], 1);
			// The URL is the failure message, so a failing assert names the encoding.
			assertEquals(file[0].toString(), 2, load(source, (byte[])file[1]));
		}

		// Each of the five sources stores its own copy of "Old film", so film.tv ends up with five
		// programmes.
		assertEquals(5, titles(channel("film.tv", null)).size());
	}

	@Test
	public void keepsAliasesIconsAndZoneOffsets() throws Exception
	{
		load(source("http://h/g.xml", 1), bytes(GUIDE));

		// 12:00 +0300 is 09:00 UTC; 11:30 -0030 is 12:00 UTC
		assertEquals(List.of("Morning news@540"), titles(channel(null, "news 24")));
		assertEquals(List.of("Morning news@540"), titles(channel(null, "NEWS")));
		assertEquals(List.of("Old film@600"), titles(channel("film.tv", null)));
		// The stop time is compared in whole minutes: 12:00 UTC is 12 × 60 = 720.
		assertEquals(720, database.getProgrammes(channel("film.tv", null), 0, Long.MAX_VALUE).get(0).stop / 60000 - DAY_2030 / 60000);

		// The loader stores one epg_channel row per display name, upper-cased with the space
		// turned into an underscore, and both rows carry the channel's icon. Only the later row
		// has id_primary set.
		android.database.Cursor cursor = database.database.rawQuery("SELECT tvg_name, icon, id_primary IS NOT NULL FROM epg_channel WHERE tvg_id='news.tv' ORDER BY id", null);
		assertTrue(cursor.moveToNext());
		assertEquals("NEWS_24 http://logo/news.png 0", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
		assertTrue(cursor.moveToNext());
		assertEquals("NEWS http://logo/news.png 1", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
		cursor.close();
	}

	@Test
	public void reloadReplacesDataAndBrokenFileKeepsChannels() throws Exception
	{
		EpgSource source = source("http://h/g.xml", 1);
		load(source, bytes(GUIDE));
		String reload = GUIDE.replace("Morning news", "Evening news").replace("Old film", "New film");
		assertEquals(2, load(source, bytes(reload)));
		// After loading the same source a second time, MAX(id) is still 3 (NEWS_24, NEWS, Film),
		// so the reload did not stack new channel rows on top of the first ones.
		assertEquals(3, database.database.compileStatement("SELECT MAX(id) FROM epg_channel").simpleQueryForLong());
		assertEquals(List.of("Evening news@540"), titles(channel("news.tv", null)));

		// A truncated guide returns 0 and an empty file returns -3. After both, the data from the
		// last good load is still there.
		assertEquals(0, load(source, bytes("<tv><channel id=\"x\"><display-name>X</display")));
		assertEquals(-3, load(source, new byte[0]));
		assertEquals(List.of("Evening news@540"), titles(channel("news.tv", null)));
		assertEquals(List.of("New film@600"), titles(channel(null, "Film")));
	}

	@Test
	public void guideQueryAddsShiftAndSkipsDeletedRows() throws Exception
	{
		EpgSource shifted = source("http://h/g.xml", 1);
		shifted.shift = 2;
		database.updateSource(shifted);
		load(shifted, bytes(GUIDE));
		// The two-hour shift moves 09:00 UTC to 11:00, which gives 660. The channel is found by
		// its id even though the name is unknown.
		assertEquals(List.of("Morning news@660"), titles(channel("news.tv", "unknown")));
		// The shifted programme spans 11:00 to 12:00, so a window starting at 12:00 misses it and
		// the window from 11:00 to 12:00 finds it.
		assertEquals(0, database.getProgrammes(channel("news.tv", null), DAY_2030 + 12 * HOUR, DAY_2030 + 13 * HOUR).size());
		assertEquals(1, database.getProgrammes(channel("news.tv", null), DAY_2030 + 11 * HOUR, DAY_2030 + 12 * HOUR).size());

		// With false, the content is only hidden. Restoring the channels alone still shows
		// nothing; the programmes come back only after restoreProgrammes.
		database.removeSourceContent(shifted.id, false);
		assertEquals(0, titles(channel("news.tv", "NEWS")).size());
		database.restoreChannels(shifted.id);
		assertEquals(0, titles(channel("news.tv", "NEWS")).size());
		database.restoreProgrammes(shifted.id);
		assertEquals(1, titles(channel(null, "NEWS")).size());
	}

	@Test
	public void databaseRules()
	{
		EpgSource user = source("u", 0);
		source("p", 2);
		EpgSource hidden = source("h", -1);
		// What the getSources filter returns: 0 gives all three sources, 1 the numPref 0 source, 2
		// the numPref 2 source, 3 the two that are not hidden, and 4 the hidden one.
		assertEquals(3, database.getSources(0).size());
		assertEquals("u", database.getSources(1).get(0).url);
		assertEquals("p", database.getSources(2).get(0).url);
		assertEquals(2, database.getSources(3).size());
		assertEquals(hidden.id, database.getSources(4).get(0).id);

		// freshness: the last stop against now minus the shift hours
		long now = System.currentTimeMillis();
		assertFalse(database.isProgrammeDataFresh(user));
		long channelId = database.addChannel(user.id, channel("a", "A"));
		EpgEntry entry = new EpgEntry();
		entry.title = "Now";
		entry.start = now - 3 * HOUR;
		entry.stop = now - HOUR;
		database.insertProgramme(channelId, user.id, entry);
		// The stop at now − 1 h is before now with a shift of 0, so the data is stale. With shift
		// 2 it is compared with now − 2 h and counts as fresh.
		assertFalse(database.isProgrammeDataFresh(user));
		user.shift = 2;
		assertTrue(database.isProgrammeDataFresh(user));

		// soft delete, restore, and what deleteOldProgrammes removes of the marked rows
		entry.title = "Old";
		entry.start = now - 9 * 24 * HOUR;
		entry.stop = entry.start + HOUR;
		database.insertProgramme(channelId, user.id, entry);
		entry.title = "Outside";
		entry.start = now + 10 * HOUR;
		entry.stop = entry.start + HOUR;
		database.insertProgramme(channelId, user.id, entry);
		database.removeSourceContent(user.id, false);
		assertEquals(0, database.getProgrammes(channel("a", null), 0, Long.MAX_VALUE).size());
		database.restoreChannels(user.id);
		// Of the three hidden programmes, only "Outside", which starts ten hours from now, is
		// still there after restore. "Old" from nine days ago and "Now", which ended an hour ago,
		// are gone.
		database.deleteOldProgrammes(user.id, now - 7 * 24 * HOUR, now - 4 * HOUR, now);
		database.restoreProgrammes(user.id);
		List<EpgEntry> left = database.getProgrammes(channel("a", null), 0, Long.MAX_VALUE);
		assertEquals(1, left.size());
		assertEquals("Outside", left.get(0).title);
	}

	@Test
	public void migratesLegacyPreferences()
	{
		// The legacy value is fields separated by semicolons. The key's number becomes numPref and
		// the last field becomes shift. A plain URL gets format 1 and shift 0. The key numbered 4
		// is left untouched in the preferences.
		MainActivity.preferences.edit().putString("pref_key_epg_1", "http://h/a.xml;" + app.getString(com.firedie.md.R.string.epg_format_value_jtv) + ";x;3")
			.putString("pref_key_epg_2", "http://h/b.xml").putString("pref_key_epg_4", "skipped").commit();
		database.migrateLegacyPreferences();

		List<EpgSource> sources = database.getSources(3);
		assertEquals(2, sources.size());
		assertEquals("http://h/a.xml 2 3 1", sources.get(0).url + " " + sources.get(0).format + " " + sources.get(0).shift + " " + sources.get(0).numPref);
		assertEquals("http://h/b.xml 1 0 2", sources.get(1).url + " " + sources.get(1).format + " " + sources.get(1).shift + " " + sources.get(1).numPref);
		assertFalse(MainActivity.preferences.contains("pref_key_epg_1"));
		assertTrue(MainActivity.preferences.contains("pref_key_epg_4"));
	}
}
