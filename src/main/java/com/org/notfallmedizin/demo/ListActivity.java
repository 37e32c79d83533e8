/*
 * Lists the entries of one category from DatabaseClass, narrowed by the search field and a
 * favourites toggle, and opens TabActivity with the tapped entry's id and name. Every filter
 * change reloads the list from the database and builds a new adapter. That adapter's constructor
 * indexes entries by first letter so the fast-scroll thumb can show section letters. The
 * favourites flag lives on the database object and is carried across recreation through the saved
 * instance state.
 */
package com.org.notfallmedizin.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ListActivity extends Activity {
	List<DatabaseClass.DatabaseList> list;
	public DatabaseClass database;
	Context context;
	int catId;

	/**
	 * Closes the database opened in onCreate; the null check covers destruction before it was
	 * assigned.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null)
			database.close();
	}

	/**
	 * Clears the search box and reloads every entry of the current category, so a change of the
	 * favourites flag takes effect on an unfiltered list.
	 */
	public void refreshListEmptySearch() {
		((EditText) findViewById(R.id.search)).setText("");
		list = database.getAllEntries(catId, "");
		setListAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		context = this;
		database = new DatabaseClass(this, null);

		Intent i = getIntent();
		// The favourites flag must be restored before the first list load below, because
		// getAllEntries runs with the flag as it stands at that moment.
		if (savedInstanceState != null) {
			database.favouritesOnly = savedInstanceState
					.getBoolean("favouritesOnly");
		}

		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				// catId is read only from the intent extras and stays 0 when there are none; it
				// also decides the header below.
				this.catId = b.getInt("catId");
			}

		}

		final ListView lv = (ListView) findViewById(R.id.list);
		refreshListEmptySearch();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(context, TabActivity.class);
				// position indexes the list field, which is the same list most recently passed to
				// the adapter in setListAdapter.
				i.putExtra("data", list.get(position).id);
				i.putExtra("name", list.get(position).name);
				startActivity(i);
			}
		});

		final ImageView favourite = (ImageView) findViewById(R.id.favouritesOnly);
		if (database.favouritesOnly) {
			favourite.setImageResource(R.drawable.star_on);
		}
		favourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (database.favouritesOnly) {
					database.favouritesOnly = false;
					favourite.setImageResource(R.drawable.star_off);
				} else {
					database.favouritesOnly = true;
					favourite.setImageResource(R.drawable.star_on);
				}
				refreshListEmptySearch();
			}
		});

		TextView tv = (TextView) findViewById(R.id.headerListText);
		// Categories other than these three keep the layout's default header text and colour.
		if (catId == TabActivity.TYPE_OPERATION) {
			tv.setText(R.string.btnOperation);
			tv.setBackgroundColor(Color.rgb(153, 153, 153));
		} else if (catId == TabActivity.TYPE_EMERGENCY) {
			tv.setText(R.string.btnEmergency);
			tv.setBackgroundColor(Color.rgb(204, 0, 0));
		} else if (catId == TabActivity.TYPE_MEDICAMENT) {
			tv.setText(R.string.btnMedicament);
			tv.setBackgroundColor(Color.rgb(148, 53, 147));
		}

		EditText et = (EditText) findViewById(R.id.search);
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Every edit reloads from the database with the full field text as the filter, instead
			// of narrowing the list already shown.
			public void afterTextChanged(Editable s) {
				String filter = s.toString();

				list = database.getAllEntries(catId, filter);
				setListAdapter();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.switchList:
			final SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(this);
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.switchList);
			b.setCancelable(true);
			// The checked item reflects the showAll preference, which defaults to true; picking an
			// item stores the choice and reloads the unfiltered list.
			b.setSingleChoiceItems(new String[] { getString(R.string.showAll),
					getString(R.string.showUnique) },
					(p.getBoolean("showAll", true)) ? 0 : 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor e = p.edit();
							e.putBoolean("showAll", which == 0);
							e.commit();

							dialog.cancel();
							((EditText) findViewById(R.id.search)).setText("");
							list = database.getAllEntries(catId, "");
							setListAdapter();
						}
					});
			b.show();
			break;
		}
		// Returns false even after handling the item.
		return false;
	}

	@Override
	public boolean onSearchRequested() {
		EditText et = (EditText) findViewById(R.id.search);
		et.requestFocus();

		// A synthetic press and release at 0,0 makes the field react as if tapped; returning true
		// keeps the system search from opening.
		et.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				0, 0, 0, 0, 0, 0, 0, 0, 0));
		et.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				0, 0, 0, 0, 0, 0, 0, 0, 0));
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("catId", catId);
		outState.putBoolean("favouritesOnly", database.favouritesOnly);
		Log.d("saveMode", database.favouritesOnly + "");
	}

	public void setListAdapter() {
		ListView lv = (ListView) findViewById(R.id.list);

		TextView v = (TextView) findViewById(R.id.noResults);

		EditText et = (EditText) findViewById(R.id.search);
		// The message is chosen before visibility: noResults when a search term is present,
		// otherwise noResultsFavourites.
		if (!et.getText().toString().equals("")) {
			v.setText(R.string.noResults);
		} else {
			v.setText(R.string.noResultsFavourites);
		}

		// Only a null list shows the message; a non-null empty list shows an empty list view.
		if (list == null) {
			v.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			lv.setFastScrollEnabled(true);
			lv.setAdapter(new ListAdapter(this, android.R.layout.simple_list_item_1,
					list));
		}
	}

	private class ListAdapter extends ArrayAdapter<DatabaseClass.DatabaseList>
			implements SectionIndexer {
		List<DatabaseClass.DatabaseList> content;
		UserDatabaseClass userDatabase;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are reused when Android supplies convertView, and only the text is rebound for
			// each position.
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list_row, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(content.get(position).name);

			return convertView;
		}

		public ListAdapter(Context context, int textViewResourceId,
				List<DatabaseClass.DatabaseList> objects) {
			super(context, textViewResourceId, objects);
			this.content = objects;

			userDatabase = new UserDatabaseClass(context);

			alphaIndexer = new HashMap<String, Integer>();
			int size = objects.size();

			// walk backwards so each letter ends up mapped to its first position
			for (int i = size - 1; i >= 0; i--) {
				String s;

				// Entries with an empty or missing name throw here and get no section.
				try {
					s = objects
							.get(i).name
							.substring(0, 1).toUpperCase();
				} catch (Exception e) {
					continue;
				}
				if (!alphaIndexer.containsValue(s)) {
					alphaIndexer.put(s, i);
				}
			}

			Set<String> keys = alphaIndexer.keySet();
			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();

			while (it.hasNext()) {
				String next = it.next();
				keyList.add(next);
			}
			// Sections are the distinct upper-cased first characters in natural string order,
			// independent of the list's order.
			Collections.sort(keyList);

			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}

		@Override
		public int getPositionForSection(int section) {
			// Section indexes past the end map to position 0.
			return (section >= sections.length) ? 0 : alphaIndexer
					.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the last section that starts at or before position. With A at 0, B at 3 and
			// C at 7, position 5 passes A and B, stops at C, and returns 1.
			int prevIndex = 0;
			for (int i = 0; i < sections.length; i++) {
				if (getPositionForSection(i) <= position
						|| prevIndex > position) {
					prevIndex = i;
				} else {
					return prevIndex;
				}
			}
			return prevIndex;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

	}
}
