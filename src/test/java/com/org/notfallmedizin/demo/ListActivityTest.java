/*
 * Checks the category lists. Each start-screen button opens a ListActivity with its own header
 * colour and sorted names, and the medication adapter also acts as a section index. The search
 * field filters by prefix, the favourites-only toggle survives recreation, and the list switch in
 * the menu drops keyword rows. openCategory and names are reused by TabActivityTest.
 */
package com.org.notfallmedizin.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** The list that a start screen button opens. */
	static ActivityController<ListActivity> openCategory(int button) throws Exception {
		Activity start = Launcher.start();
		// The click starts the list through an intent, and next() builds the list from that
		// intent.
		start.findViewById(button).performClick();
		return Launcher.next(start, ListActivity.class);
	}

	/** The names the list shows, or none while the no-results text stands in its place. */
	static List<String> names(Activity list) {
		ListView lv = (ListView) list.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		// While the list is hidden, names is empty even if the adapter still holds rows.
		if (lv.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				// Each row is inflated fresh (with a null convertView), so names reflects the
				// adapter's data rather than what the ListView has laid out.
				View row = lv.getAdapter().getView(i, null, lv);
				names.add(((TextView) row.findViewById(R.id.text)).getText().toString());
			}
		}
		return names;
	}

	private static String noResults(Activity list) {
		TextView v = (TextView) list.findViewById(R.id.noResults);
		// The text must be visible, so every call also acts as an assertion.
		assertEquals(View.VISIBLE, v.getVisibility());
		return v.getText().toString();
	}

	private static void assertHeader(Activity list, String text, int color) {
		TextView header = (TextView) list.findViewById(R.id.headerListText);
		assertEquals(text, header.getText().toString());
		// The header background must be a ColorDrawable; otherwise the cast fails the test.
		assertEquals(color, ((ColorDrawable) header.getBackground()).getColor());
	}

	@Test
	public void categoryButtonsOpenSortedEntriesUnderTheirHeader() throws Exception {
		ListActivity operations = openCategory(R.id.btnOperation).get();
		assertHeader(operations, "Maßnahmen", Color.rgb(153, 153, 153));
		assertEquals(Arrays.asList("Atemwegssicherung", "Intubation", "Koniotomie"), names(operations));

		ListActivity emergencies = openCategory(R.id.btnEmergency).get();
		assertHeader(emergencies, "Notfälle", Color.rgb(204, 0, 0));
		// CPR appears here because keyword rows are shown by default;
		// switchListLeavesOutKeywordRows shows it disappearing once they are switched off.
		assertEquals(Arrays.asList("Anaphylaxie", "CPR", "Reanimation"), names(emergencies));

		ListActivity medicaments = openCategory(R.id.btnMedicament).get();
		assertHeader(medicaments, "Medikamente", Color.rgb(148, 53, 147));
		assertEquals(Arrays.asList("Adrenalin", "Amiodaron", "Epinephrin", "Ketamin"), names(medicaments));

		ListView lv = (ListView) medicaments.findViewById(R.id.list);
		SectionIndexer sections = (SectionIndexer) lv.getAdapter();
		// The sections are the first letters A, E and K. Section 1 (E) starts at position 2
		// (Epinephrin), position 1 (Amiodaron) falls in section 0, and position 3 (Ketamin) in
		// section 2.
		assertArrayEquals(new Object[] { "A", "E", "K" }, sections.getSections());
		assertEquals(2, sections.getPositionForSection(1));
		assertEquals(0, sections.getSectionForPosition(1));
		assertEquals(2, sections.getSectionForPosition(3));
	}

	@Test
	public void searchShowsEntriesStartingWithTheText() throws Exception {
		ListActivity list = openCategory(R.id.btnMedicament).get();
		EditText search = (EditText) list.findViewById(R.id.search);

		// Matching is by prefix and ignores case. "am" keeps Amiodaron but not Adrenalin, while
		// "miodaron", which appears inside the name but not at its start, matches nothing and
		// brings up the no-results text.
		search.setText("am");
		assertEquals(Arrays.asList("Amiodaron"), names(list));
		search.setText("miodaron");
		assertTrue(names(list).isEmpty());
		assertEquals(app.getString(R.string.noResults), noResults(list));
	}

	@Test
	public void favouritesOnlyIsKeptAcrossRestart() throws Exception {
		ActivityController<ListActivity> controller = openCategory(R.id.btnMedicament);
		// Favourites-only with no favourites set shows the favourites variant of the no-results
		// text.
		controller.get().findViewById(R.id.favouritesOnly).performClick();
		assertEquals(app.getString(R.string.noResultsFavourites), noResults(controller.get()));

		// The favourite is written straight into the user database. recreate() rebuilds the
		// activity, which then rereads both the favourite and the kept toggle, shown as star_on.
		new UserDatabaseClass(app).setFavourite("Epinephrin", true);
		controller.recreate();
		assertEquals(Arrays.asList("Epinephrin"), names(controller.get()));
		ImageView star = (ImageView) controller.get().findViewById(R.id.favouritesOnly);
		assertEquals(R.drawable.star_on, shadowOf(star.getDrawable()).getCreatedFromResId());

		// Turning the toggle off brings back all four medication rows.
		star.performClick();
		assertEquals(4, names(controller.get()).size());
	}

	@Test
	public void switchListLeavesOutKeywordRows() throws Exception {
		ListActivity list = openCategory(R.id.btnEmergency).get();
		// Item 1 of the switch dialog stores showAll as false. The same list refreshes without a
		// restart and drops CPR.
		shadowOf(list).clickMenuItem(R.id.switchList);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showAll", true));
		assertEquals(Arrays.asList("Anaphylaxie", "Reanimation"), names(list));
	}
}
