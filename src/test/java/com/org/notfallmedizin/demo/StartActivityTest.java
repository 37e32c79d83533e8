/*
 * Covers the start screen launched as Android would. It checks the four buttons, the copy of the
 * bundled content database, a disclaimer that stays until accepted, the full-version offer tied to
 * the start counter, a failed database copy, and the about screen's version, help and site link.
 * Between starts within a test, state carries over only through default preferences and database
 * files, and Robolectric resets both between tests.
 */
package com.org.notfallmedizin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsButtonsCopiesContentAndKeepsDisclaimerUntilAccepted() throws Exception {
		Activity start = Launcher.start();

		assertEquals("Maßnahmen", text(start, R.id.btnOperation));
		assertEquals("Notfälle", text(start, R.id.btnEmergency));
		assertEquals("Medikamente", text(start, R.id.btnMedicament));
		assertEquals("Über die App", text(start, R.id.btnAbout));
		// The copied database is read directly: its version table must hold current = 1.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("content.jet").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT current FROM version", null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
		// A first start shows no buy offer.
		assertNull(Launcher.dialog(R.string.buyFull));

		AlertDialog disclaimer = Launcher.dialog(R.string.disclaimer);
		// The disclaimer cannot be cancelled, so only a button closes it. Accepting stores
		// disclaimer as false, and a later start shows no disclaimer.
		assertFalse(shadowOf(disclaimer).isCancelable());
		assertEquals(app.getString(R.string.disclaimerText), shadowOf(disclaimer).getMessage().toString());
		Launcher.press(disclaimer, DialogInterface.BUTTON_POSITIVE);
		assertFalse(disclaimer.isShowing());
		assertFalse(prefs.getBoolean("disclaimer", true));

		// Forgets the dialogs shown so far, so that dialog() sees only those of the next start.
		ShadowDialog.reset();
		Launcher.start();
		assertNull(Launcher.dialog(R.string.disclaimer));
	}

	@Test
	public void fullVersionOfferComesAtStartCountFiveAndBuyOpensStore() throws Exception {
		// With the counter preset to 4, the first start shows no offer and the second does. That
		// leaves startCount at 6, so each start adds one.
		prefs.edit().putInt("startCount", 4).commit();
		Launcher.start();
		assertNull(Launcher.dialog(R.string.buyFull));

		Activity start = Launcher.start();
		AlertDialog offer = Launcher.dialog(R.string.buyFull);
		assertEquals(app.getString(R.string.buyFullInfo), shadowOf(offer).getMessage().toString());
		assertEquals(6, prefs.getInt("startCount", 0));

		Launcher.press(offer, DialogInterface.BUTTON_POSITIVE);
		// Accepting the offer makes the start activity open MARKET_FULLVERSION with ACTION_VIEW.
		Intent store = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(TabActivity.MARKET_FULLVERSION, store.getDataString());
	}

	@Test
	public void failedDatabaseCopyIsShownAsToast() throws Exception {
		// A folder where the copy should go makes the copy fail.
		assertTrue(app.getDatabasePath("content.jet").mkdirs());
		Launcher.start();
		assertNotNull(ShadowToast.getLatestToast());
		// Only the leading generalError text and the newline are checked; whatever follows is left
		// open.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.generalError) + "\n"));
	}

	@Test
	public void aboutButtonShowsVersionHelpAndSite() throws Exception {
		Activity start = Launcher.start();
		start.findViewById(R.id.btnAbout).performClick();
		AboutActivity about = Launcher.next(start, AboutActivity.class).get();

		// AboutActivity joins the version string and the package's versionName with one space.
		assertEquals("Version 1.0", text(about, R.id.version));
		about.findViewById(R.id.help).performClick();
		AlertDialog help = Launcher.dialog(R.string.helpTitle);
		assertEquals(app.getString(R.string.helpText), shadowOf(help).getMessage().toString());
		about.findViewById(R.id.logoIseye).performClick();
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(app.getString(R.string.iseyeSite), site.getDataString());
	}
}
