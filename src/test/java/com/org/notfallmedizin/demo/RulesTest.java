package com.org.notfallmedizin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void lineIdsAreReadBetweenColonAndBar() {
		assertEquals(2, TabActivity.getObjectId("LINE_BLOCK: 2 |Text|6"));
		assertEquals(7, TabActivity.getObjectId("ACTION:7|LINK|Herz: Stillstand"));
		assertEquals(-1, TabActivity.getObjectId("LINE_BLOCK|Text"));
		assertEquals(-1, TabActivity.getObjectId("LINE_BLOCK:x|Text"));
	}

	@Test
	public void categoryIsTakenFromTheCatLineInAnyCase() {
		assertEquals(3, TabActivity.getCatId("LINE_BLOCK:1|A\ncat: 3\nLINE_BLOCK:2|B"));
		assertEquals(-1, TabActivity.getCatId("LINE_BLOCK:1|A"));
		assertEquals(-1, TabActivity.getCatId("CAT:drei"));
	}

	@Test
	public void colorsNeedThreeDecimalParts() {
		assertEquals(Color.rgb(204, 0, 0), TabActivity.getColor(" 204,0,0,9 "));
		assertEquals(Color.BLACK, TabActivity.getColor("204,0"));
		assertEquals(Color.BLACK, TabActivity.getColor("rot,0,0"));
	}

	@Test
	public void rawTextMarkersInOneCaseBecomeBreaksAndTabs() {
		assertEquals("a\nb\tc\nd\te#Br#", TabActivity.convertRawText("a#BR#b#TAB#c#br#d#tab#e#Br#"));
	}

	@Test
	public void sizesAreShownInTheLargestUnitWithOneDecimal() {
		// The download of this version is done, so no offer is shown.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("versionDownload", 1).commit();
		ImageDownloader d = new ImageDownloader(app);
		assertEquals("1.5 KB", d.formatSize("1536"));
		assertEquals("2.3 MB", d.formatSize("2411724"));
		assertEquals("?", d.formatSize("viel"));
	}

	@Test
	public void rc4DecryptGivesTheKnownResult() {
		assertEquals("/T\u0000z\u0088",
				new DatabaseClass(app, null).rc4Decrypt("0A1B2C3D4E5F60718293", "schluessel"));
	}

	private static List<String> names(List<DatabaseClass.DatabaseList> entries) {
		List<String> names = new ArrayList<String>();
		for (DatabaseClass.DatabaseList e : entries) {
			names.add(e.name);
		}
		return names;
	}

	@Test
	public void entryFiltersApplyToSearchesToo() {
		DatabaseClass db = new DatabaseClass(app, null);
		UserDatabaseClass user = new UserDatabaseClass(app);
		user.setFavourite("Adrenalin", true);
		user.setFavourite("Amiodaron", true);
		db.favouritesOnly = true;
		assertEquals(Arrays.asList("Amiodaron"), names(db.getAllEntries(3, "am")));

		db.favouritesOnly = false;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showAll", false).commit();
		assertNull(db.getAllEntries(3, "e"));
	}

	@Test
	public void contentCopyOfAnotherVersionIsReplaced() {
		new DatabaseClass(app, null).close();
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(app.getDatabasePath("content.jet").getPath(), null, 0);
		copy.execSQL("UPDATE version SET current = 0");
		copy.execSQL("DELETE FROM lists");
		copy.close();

		DatabaseClass db = new DatabaseClass(app, null);
		assertEquals(4, db.getAllEntries(3, "").size());
		assertEquals(5, db.getEntryId("Epinephrin"));
	}
}
