/*
 * Tests the entry screen, TabActivity. It checks how an entry opened from a list or by name fills
 * its tabs, rows, colours and header, and the full-version offer for an entry without text. It
 * also covers row actions that open the image viewer or a linked entry, and comments and
 * favourites kept in the user database. Finally, it checks the font-size menu that restarts on the
 * same tab and the swipes that change tabs. The helpers find views by id and gather row texts
 * depth first.
 */
package com.org.notfallmedizin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** An entry opened by its name, as a LINK action opens it. */
	static ActivityController<TabActivity> open(String name) {
		// Only the name extra is given, unlike the list click, which leads to an intent built by
		// ListActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class);
		intent.putExtra("name", name);
		return Robolectric.buildActivity(TabActivity.class, intent).setup();
	}

	private static TabHost tabs(TabActivity tab) {
		return (TabHost) tab.findViewById(R.id.tabhost);
	}

	private static LinearLayout tabView(TabActivity tab, int id) {
		return (LinearLayout) tab.findViewById(id);
	}

	private static String header(TabActivity tab) {
		return ((TextView) tab.findViewById(R.id.headerText)).getText().toString();
	}

	/** The texts of a row, in order. */
	private static List<String> texts(View v) {
		// Recurses depth first in child order and collects the text of every TextView, EditText
		// included; views of other kinds, such as images, add nothing.
		List<String> texts = new ArrayList<String>();
		if (v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return texts;
	}

	@Test
	public void entryFromListShowsCategoryTabsRowsAndHeader() throws Exception {
		ListActivity list = ListActivityTest.openCategory(R.id.btnEmergency).get();
		// The row index serves as both position and id, and a null view is passed, so the
		// item-click handler must not need the view.
		int row = ListActivityTest.names(list).indexOf("Reanimation");
		((ListView) list.findViewById(R.id.list)).performItemClick(null, row, row);
		TabActivity tab = Launcher.next(list, TabActivity.class).get();

		// The title joins the entry name and the app name with " - ".
		assertEquals("Reanimation - Notfallmedizin Demo", tab.getTitle().toString());
		// An emergency has six tabs and shows tab45. The Intubation operation further down has
		// four and hides it, and the medication Adrenalin has six.
		assertEquals(6, tabs(tab).getTabWidget().getTabCount());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tab45).getVisibility());
		// A row may hold one text with a line break, or several texts such as label and value
		// pairs, which come back flattened in order.
		assertEquals(Arrays.asList("Bewusstlosigkeit\nSchnappatmung oder Apnoe"), texts(tabView(tab, R.id.tabView2)));
		assertEquals(Arrays.asList("Kompression", "100-120/min", "Verhältnis", "30:2"),
				texts(tabView(tab, R.id.tabView3)));
		LinearLayout therapy = tabView(tab, R.id.tabView4);
		// Backgrounds are compared by the resource id they were created from, read through the
		// shadow. The therapy row that takes the category red has textlines_icon, while a plain
		// row has textlines and no click listener.
		assertEquals(2, therapy.getChildCount());
		TextView colored = (TextView) ((ViewGroup) therapy.getChildAt(0)).getChildAt(0);
		assertEquals(Color.rgb(204, 0, 0), colored.getCurrentTextColor());
		assertEquals(R.drawable.textlines_icon, shadowOf(therapy.getChildAt(0).getBackground()).getCreatedFromResId());
		View plain = tabView(tab, R.id.tabView1).getChildAt(0);
		assertEquals(R.drawable.textlines, shadowOf(plain.getBackground()).getCreatedFromResId());
		assertFalse(plain.hasOnClickListeners());

		// The header follows the current tab: Definition on the first, Therapie on the third, and
		// the comment string on the sixth. It takes the category colour as its background.
		assertEquals("Definition", header(tab));
		assertEquals(Color.rgb(204, 0, 0),
				((ColorDrawable) tab.findViewById(R.id.headerText).getBackground()).getColor());
		tabs(tab).setCurrentTab(2);
		assertEquals("Therapie", header(tab));
		tabs(tab).setCurrentTab(5);
		assertEquals(app.getString(R.string.comment), header(tab));

		TabActivity operation = open("Intubation").get();
		assertEquals(4, tabs(operation).getTabWidget().getTabCount());
		assertEquals(View.GONE, operation.findViewById(R.id.tab45).getVisibility());
		// An operation's first header is Indikation, so tab headers depend on the entry's
		// category.
		assertEquals("Indikation", header(operation));
		assertEquals(6, tabs(open("Adrenalin").get()).getTabWidget().getTabCount());
	}

	@Test
	public void entryWithoutTextOffersFullVersionAndClosesOnEveryAnswer() {
		// The three answers are accept, decline, and cancel, with 0 standing for no button. Each
		// one finishes the activity, and only accepting also starts the store.
		for (int answer : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0 }) {
			TabActivity tab = open("Ketamin").get();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.buyFullForItem), shadowOf(offer).getMessage().toString());
			assertFalse(tab.isFinishing());
			if (answer == 0) {
				// Cancelling reaches the dialog's listener through the looper, hence the idle
				// before checking.
				offer.cancel();
				shadowOf(tab.getMainLooper()).idle();
			} else {
				Launcher.press(offer, answer);
			}
			assertTrue(tab.isFinishing());
			Intent store = shadowOf(tab).getNextStartedActivity();
			// getNextStartedActivity is null when nothing was started, so declining and cancelling
			// both compare null with null.
			assertEquals(answer == DialogInterface.BUTTON_POSITIVE ? TabActivity.MARKET_FULLVERSION : null,
					store == null ? null : store.getDataString());
		}
	}

	@Test
	public void rowActionsOpenImageViewerAndLinkedEntry() {
		TabActivity intubation = open("Intubation").get();
		// The first row of Intubation's third tab carries an image action: it opens FileActivity
		// with ACTION_IMAGE and the file name.
		tabView(intubation, R.id.tabView3).getChildAt(0).performClick();
		Intent file = shadowOf(intubation).getNextStartedActivity();
		assertEquals(FileActivity.class.getName(), file.getComponent().getClassName());
		assertEquals(TabActivity.ACTION_IMAGE, file.getStringExtra("action"));
		assertEquals("atemweg.png", file.getStringExtra("file"));

		TabActivity reanimation = open("Reanimation").get();
		// The second therapy row of Reanimation links to Amiodaron, and the new entry receives its
		// id, here 6, as the int extra data.
		tabView(reanimation, R.id.tabView4).getChildAt(1).performClick();
		TabActivity linked = Launcher.next(reanimation, TabActivity.class).get();
		assertEquals("Amiodaron - Notfallmedizin Demo", linked.getTitle().toString());
		assertEquals(6, linked.getIntent().getIntExtra("data", -1));
	}

	@Test
	public void commentIsSavedAsTypedAndShownUnderEveryName() {
		ActivityController<TabActivity> controller = open("Reanimation");
		((EditText) controller.get().findViewById(R.id.comments)).setText("Eigene Notiz");
		// Taking the activity through pause, stop and destroy covers whichever of those steps
		// saves the comment.
		controller.pause().stop().destroy();

		// CPR opens the same comment as Reanimation, so a comment is shared by every name of an
		// entry.
		TabActivity keyword = open("CPR").get();
		assertEquals("Eigene Notiz", ((EditText) keyword.findViewById(R.id.comments)).getText().toString());
	}

	@Test
	public void starTogglesFavouriteOfThisName() {
		TabActivity tab = open("Adrenalin").get();
		ImageView star = (ImageView) tab.findViewById(R.id.favourite);
		// Favourites are kept per name: starring Adrenalin leaves Epinephrin unset.
		star.performClick();
		assertTrue(new UserDatabaseClass(app).getFavourite("Adrenalin"));
		assertEquals(R.drawable.star_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertFalse(new UserDatabaseClass(app).getFavourite("Epinephrin"));

		// A fresh open reads the stored favourite back; a second click clears it and swaps the
		// icon back to star_off.
		TabActivity again = open("Adrenalin").get();
		ImageView star2 = (ImageView) again.findViewById(R.id.favourite);
		assertEquals(R.drawable.star_on, shadowOf(star2.getDrawable()).getCreatedFromResId());
		star2.performClick();
		assertFalse(new UserDatabaseClass(app).getFavourite("Adrenalin"));
		assertEquals(R.drawable.star_off, shadowOf(star2.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void fontSizeRestartsOnSameTabAndMainMenuReturnsToStart() {
		TabActivity tab = open("Reanimation").get();
		// The default size is 17. Choosing item 2 stores 2 under fontSize and finishes the
		// activity, which restarts on the same third tab with TEXT_SIZE 24.
		assertEquals(17f, tab.TEXT_SIZE, 0f);
		tabs(tab).setCurrentTab(2);
		shadowOf(tab).clickMenuItem(R.id.fontSize);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("fontSize", -1));
		assertTrue(tab.isFinishing());
		TabActivity large = Launcher.next(tab, TabActivity.class).get();
		assertEquals(2, tabs(large).getCurrentTab());
		assertEquals("Therapie", header(large));
		assertEquals(24f, large.TEXT_SIZE, 0f);
		TextView row = (TextView) ((ViewGroup) tabView(large, R.id.tabView1).getChildAt(0)).getChildAt(0);
		// Row text size is given in sp, so the pixel size is 24 times scaledDensity.
		assertEquals(24f * app.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01f);

		shadowOf(large).clickMenuItem(R.id.mainMenu);
		Intent home = shadowOf(large).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
		// The main menu returns to StartActivity with CLEAR_TOP, so the activities above it in the
		// task are closed.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** A horizontal swipe on the view, from x1 to x2, taking the given time. */
	private static void swipe(View v, float x1, float x2, float drift, long millis) {
		// All three events share the down time t. The move comes at half the time and halfway
		// along, with half the drift, and drift is the vertical offset reached at the end. For
		// example, going from 300 to 50 in 40 ms covers 250 px in 0.04 s, which is about 6250
		// px/s.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 100 + drift / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x2, 100 + drift, 0));
	}

	@Test
	public void flingMovesToNextAndPreviousTabWithSlides() {
		TabActivity tab = open("Reanimation").get();
		TabHost th = tabs(tab);
		View first = th.getCurrentView();

		// A right-to-left swipe goes to the next tab and a left-to-right one goes back. Both the
		// outgoing and the incoming view get a slide animation.
		swipe(first, 300, 50, 0, 40);
		assertEquals(1, th.getCurrentTab());
		assertEquals("Symptome", header(tab));
		assertNotNull(first.getAnimation());
		assertNotNull(th.getCurrentView().getAnimation());

		swipe(th.getCurrentView(), 50, 300, 0, 40);
		assertEquals(0, th.getCurrentTab());
	}

	@Test
	public void flingOutsideTheRulesKeepsTheTab() {
		TabHost th = tabs(open("Reanimation").get());
		// Each swipe breaks one rule: a backward swipe from the first tab, 300 px of vertical
		// drift against 250 px across, only 100 px across, and 250 px over 2 s, which is about 125
		// px/s.
		swipe(th.getCurrentView(), 50, 300, 0, 40);
		assertEquals("no tab before the first", 0, th.getCurrentTab());
		swipe(th.getCurrentView(), 300, 50, 300, 40);
		assertEquals("too far off the line", 0, th.getCurrentTab());
		swipe(th.getCurrentView(), 300, 200, 0, 40);
		assertEquals("too short", 0, th.getCurrentTab());
		swipe(th.getCurrentView(), 300, 50, 0, 2000);
		assertEquals("too slow", 0, th.getCurrentTab());

		// From the last tab, index 5, a forward swipe has nowhere to go.
		th.setCurrentTab(5);
		swipe(th.getCurrentView(), 300, 50, 0, 40);
		assertEquals("no tab after the last", 5, th.getCurrentTab());
	}
}
