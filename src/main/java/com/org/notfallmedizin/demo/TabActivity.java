/*
 * Shows one database entry as a set of tabbed pages. onCreate reads the entry id and name from the
 * intent extras and loads the entry text and its category number from a "CAT:" line. inflateAll
 * then turns each text line into a row under one of five tab containers, adds the tabs for that
 * category plus a comment tab, and wires the header, the favourite star and the comment box to
 * UserDatabaseClass. Text lines are "|"-separated, with a numeric object id after the first ":". A
 * line goes to the tab whose number matches its id, and ACTION lines with a matching id supply
 * click handlers. If the text is empty or has no category, a purchase dialog is shown instead and
 * the activity finishes when the dialog closes.
 */
package com.org.notfallmedizin.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

public class TabActivity extends Activity {
	/**
	 * Line-type prefixes, matched against the upper-cased start of each line; PREFIX_CAT is
	 * searched for with ":" appended.
	 */
	public static String PREFIX_LINEBLOCK = "LINE_BLOCK";
	public static String PREFIX_LINECORNER = "LINE_CORNER";
	public static String PREFIX_ACTION = "ACTION";
	public static String PREFIX_CAT = "CAT";

	public static String ACTION_FILE = "FILE";
	public static String ACTION_LINK = "LINK";
	public static String ACTION_IMAGE = "FILE_IMAGE";
	/**
	 * String.split takes a regular expression, so the pipe is escaped to split on a literal "|".
	 */
	public static String SPLIT_CHAR = "\\|";

	DatabaseClass database;
	UserDatabaseClass userDatabase;
	Context context;
	/**
	 * Entry id in DatabaseClass; -1 until resolved from the extras or the name.
	 */
	int data;
	/**
	 * Category read from the entry text; values 1 to 3 pick the tab set through the TYPE_
	 * constants and index cats as catId - 1.
	 */
	int catId;

	String txt;
	String dataName;
	private String primaryName;
	/**
	 * Overwritten by inflateAll from the fontSize preference before any row is built.
	 */
	public float TEXT_SIZE = 16f;
	public static int TYPE_MEDICAMENT = 3;
	public static int TYPE_EMERGENCY = 2;
	public static int TYPE_OPERATION = 1;
	/**
	 * Tab titles per category, one row per category, filled in inflateAll from string arrays.
	 */
	String[][] cats = new String[3][];

	/**
	 * Tab to select after building: the intent extra, replaced by the saved "tab" value when state
	 * is restored.
	 */
	int currentTab;
	boolean isFavourite = false;

	/**
	 * Parses the text between the first ":" and the next "|", so "LINE_BLOCK:2|Text" gives 2.
	 * Returns -1 when there is no ":" or the number does not parse, because every error is
	 * swallowed.
	 */
	public static int getObjectId(String line) {
		int id = -1;
		try {
			String[] spl = line.split(":");
			String[] spl2 = spl[1].split(SPLIT_CHAR);
			id = Integer.parseInt(spl2[0].trim());
		} catch (Throwable t) {

		}
		return id;
	}

	/**
	 * Upper-cases the whole text, splits at the first "CAT:" and parses the rest of that line, so
	 * "cat: 3" gives 3. Returns -1 if the marker is absent or the value is not a number.
	 */
	public static int getCatId(String file) {
		int id = -1;
		try {
			String[] spl = file.toUpperCase().split(PREFIX_CAT + ":");
			String[] spl2 = spl[1].split("\n");
			id = Integer.parseInt(spl2[0].trim());
		} catch (Throwable t) {

		}
		return id;
	}

	/**
	 * Reads decimal "r,g,b" parts, so "204,0,0" gives Color.rgb(204, 0, 0). Parts after the third
	 * are ignored, and fewer than three parts or a bad number gives black.
	 */
	public static int getColor(String color) {
		String[] spl = color.trim().split(",");
		int c = Color.BLACK;
		if (spl.length >= 3) {
			try {
				c = Color.rgb(Integer.parseInt(spl[0]), Integer.parseInt(spl[1]), Integer.parseInt(spl[2]));
			} catch (Throwable t) {
				Log.d("color", t.toString());
			}
		}
		return c;
	}

	/**
	 * Only the all-upper and all-lower marker spellings are replaced; a form such as "#Br#" stays
	 * in the text.
	 */
	public static String convertRawText(String txt) {
		return txt.replace("#TAB#", "\t").replace("#tab#", "\t").replace("#BR#", "\n").replace("#br#", "\n");
	}

	public static TableLayout.LayoutParams getDefaultLayoutParams() {
		return new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Builds a bold black text view at the current TEXT_SIZE, using wrap-content params when par
	 * is null.
	 */
	public TextView getDefaultTextView(final Activity activity, String text, TableLayout.LayoutParams par) {
		TextView t = new TextView(activity);
		if (par != null) {
			t.setLayoutParams(par);
		} else {
			t.setLayoutParams(getDefaultLayoutParams());
		}
		t.setTextColor(Color.BLACK);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setTextSize(TEXT_SIZE);
		t.setText(convertRawText(text));
		return t;
	}

	/**
	 * action is a whole ACTION line, for example "ACTION:4|LINK|Name". Field 1 picks the kind,
	 * case-insensitively, and field 2 is its argument. FILE opens FileActivity with the file name,
	 * and LINK opens another TabActivity for the entry named in field 2, passing both its
	 * looked-up id and the name. Any other kind does nothing.
	 */
	public void performAction(final Context context, final String action) {
		String act[] = action.trim().split(SPLIT_CHAR);
		final String a = act[1].toUpperCase();
		if (a.equals(ACTION_FILE)) {
			Intent intent = new Intent(context, FileActivity.class);
			intent.putExtra("action", ACTION_IMAGE);
			intent.putExtra("file", act[2]);
			context.startActivity(intent);
		} else if (a.equals(ACTION_LINK)) {
			Intent intent = new Intent(context, TabActivity.class);
			intent.putExtra("data", database.getEntryId(act[2]));
			intent.putExtra("name", act[2]);
			intent.putExtra("back", true);
			context.startActivity(intent);
		}
	}

	/**
	 * Returns a listener for the first ACTION line whose object id equals id. Returns null if id
	 * does not parse or no line matches, since the parse error is caught.
	 */
	public OnClickListener getAction(final Context context, String id, final String[] lines) {
		OnClickListener onClick = null;
		if (id != "") {
			try {
				int idInt = Integer.parseInt(id);
				for (int i = 0; i < lines.length; i++) {
					final String line = lines[i];
					if (line.toUpperCase().startsWith(PREFIX_ACTION)) {
						if (getObjectId(line) == idInt) {
							onClick = new OnClickListener() {
								@Override
								public void onClick(View v) {
									performAction(context, line);
								}
							};
							break;
						}
					}
				}
			} catch (Throwable t) {

			}
		}
		return onClick;
	}

	/**
	 * Appends one horizontal row to the layout resId for each line whose object id equals tabId.
	 * LINE_BLOCK fields are the text, an optional action id and an optional colour. LINE_CORNER
	 * fields are the top-left, top-right, bottom-left and bottom-right texts, followed by an
	 * optional action id.
	 */
	public void inflateViewFromString(final Activity activity, String text, int tabId, int resId) {
		LinearLayout ll = (LinearLayout) activity.findViewById(resId);
		final String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String[] splLine = line.split(SPLIT_CHAR);
			int tabObjId = getObjectId(line);
			// Lines without an id get -1 here and so never match, because the callers pass tab ids
			// 1 to 5.
			if (tabObjId != tabId) {
				continue;
			}

			LinearLayout lGroup = new LinearLayout(activity);
			LinearLayout.LayoutParams par = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			lGroup.setLayoutParams(par);
			lGroup.setOrientation(LinearLayout.HORIZONTAL);
			lGroup.setBackgroundResource(R.drawable.textlines);
			lGroup.setPadding(14, 24, 14, 24);

			int l = splLine.length;
			OnClickListener onClick = null;
			// A matching line with fewer than two fields adds no row at all.
			if (splLine.length >= 2) {

				if (line.toUpperCase().startsWith(PREFIX_LINEBLOCK)) {
					TextView t = getDefaultTextView(activity, splLine[1], null);
					if (l > 2) {
						// lines is the whole entry text, so the referenced ACTION line may sit
						// anywhere, not only in this tab.
						onClick = getAction(activity, splLine[2], lines);
					}
					if (l > 3) {
						t.setTextColor(getColor(splLine[3]));
					}
					lGroup.addView(t);

				} else if (line.toUpperCase().startsWith(PREFIX_LINECORNER)) {
					LinearLayout lOut = new LinearLayout(activity);
					lOut.setOrientation(LinearLayout.VERTICAL);
					lOut.setLayoutParams(getDefaultLayoutParams());
					LinearLayout l1 = new LinearLayout(activity);
					TableLayout.LayoutParams lay = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
							TableLayout.LayoutParams.WRAP_CONTENT);
					l1.setLayoutParams(lay);
					LinearLayout l2 = new LinearLayout(activity);
					l2.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
							TableLayout.LayoutParams.WRAP_CONTENT));

					// Zero width with weight 1 gives each text in a row an equal share, so the
					// left and right halves split evenly.
					TableLayout.LayoutParams side = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT);
					side.weight = 1;
					l1.addView(getDefaultTextView(activity, splLine[1], side));
					TextView textView;
					if (l > 2) {
						textView = getDefaultTextView(activity, splLine[2], side);
						textView.setGravity(Gravity.RIGHT);
						l1.addView(textView);
					}
					if (l > 3) {
						l2.addView(getDefaultTextView(activity, splLine[3], side));
					}
					if (l > 4) {
						textView = getDefaultTextView(activity, splLine[4], side);
						textView.setGravity(Gravity.RIGHT);
						l2.addView(textView);
					}
					lOut.addView(l1);
					lOut.addView(l2);
					if (l > 5) {
						onClick = getAction(activity, splLine[5], lines);
					}
					lGroup.addView(lOut);
				}
				// Clickable rows replace the plain background set above with the icon background
				// and get a wider right padding.
				if (onClick != null) {
					lGroup.setBackgroundResource(R.drawable.textlines_icon);
					lGroup.setOnClickListener(onClick);
					lGroup.setPadding(14, 24, 34, 24);
				}
				ll.addView(lGroup);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.tabs_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// CLEAR_TOP drops any activities above an existing StartActivity instance and returns to
		// it.
		case R.id.mainMenu:
			Intent intent = new Intent(this, StartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.fontSize:

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.fontSize);
			builder.setCancelable(true);

			// The choice index 0 to 2 is stored as "fontSize". The preselected item is defaultSize
			// from the last inflateAll when nothing is stored yet.
			builder.setSingleChoiceItems(new String[] { getString(R.string.small), getString(R.string.medium),
					getString(R.string.large) }, prefs.getInt("fontSize", defaultSize), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Text size is applied only when inflateAll builds the views. So the choice is
					// committed, and the activity is restarted with the same entry id and the
					// visible tab.
					TabHost t = (TabHost) findViewById(R.id.tabhost);
					Editor e = prefs.edit();
					e.putInt("fontSize", which);
					e.commit();
					dialog.cancel();

					Intent intent = new Intent(context, TabActivity.class);
					intent.putExtra("data", data);
					intent.putExtra("currentTab", t.getCurrentTab());
					startActivity(intent);
					finish();
				}
			});
			builder.show();
		default:
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
		}
		userDatabase.close();
	}

	/**
	 * Re-reads the stored flag for dataName, which keeps isFavourite and the star image in step
	 * with the database.
	 */
	public void setFavourite() {
		isFavourite = userDatabase.getFavourite(dataName);
		ImageView favourite = (ImageView) findViewById(R.id.favourite);
		if (isFavourite) {
			favourite.setImageResource(R.drawable.star_on);
		} else {
			favourite.setImageResource(R.drawable.star_off);
		}
	}

	protected static final String MARKET_FULLVERSION = "https://play.google.com/store/apps/details?id=com.org.notfallmedizin";

	/**
	 * onClick runs on every way of leaving the dialog: cancel, buy or close. Callers can rely on
	 * it once the dialog is dismissed. messageId is the string resource for the message.
	 */
	public static void adFullVersion(final Activity activity, int messageId, final Runnable onClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.buyFull);
		builder.setMessage(messageId);
		builder.setCancelable(true);
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (onClick != null) {
					onClick.run();
				}
			}
		});

		builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_VIEW lets the system choose an app to open the store page.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_FULLVERSION));
				activity.startActivity(intent);
				if (onClick != null) {
					onClick.run();
				}
			}
		});
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onClick != null) {
					onClick.run();
				}
			}
		});
		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		database = new DatabaseClass(this, null);
		userDatabase = new UserDatabaseClass(this);
		setContentView(R.layout.tabs);

		txt = "";
		// -1 marks that no id has arrived yet; the name lookup below depends on it.
		data = -1;

		Intent intent = getIntent();

		currentTab = 0;
		dataName = "";

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				data = extras.getInt("data", -1);
				currentTab = extras.getInt("currentTab", 0);
				// This is null when only an id was passed, and it is filled from the primary name
				// below.
				dataName = extras.getString("name");
			}
		}

		if (data == -1) {
			// Without an id, the entry is found by name, as for the LINK action, which passes
			// both.
			data = database.getEntryId(dataName);
		}

		txt = database.getEntry(data);
		primaryName = database.getEntryPrimaryName(data);
		// Favourites are keyed by dataName, which can be any name passed in. Comments use
		// primaryName, so a comment is shared by all names of one entry while a favourite is not.
		if (dataName == null || dataName.equals("")) {
			dataName = primaryName;
		}
		catId = getCatId(txt);

		// Instead of showing content, the purchase dialog runs, and finish() is called on every
		// way out of it.
		if (txt.equals("") || catId == -1) {
			adFullVersion(this, R.string.buyFullForItem, new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		} else {
			setTitle(dataName + " - " + getString(R.string.app_name));
			setFavourite();

			// After recreation, the saved tab replaces the one from the intent.
			if (savedInstanceState != null) {
				currentTab = savedInstanceState.getInt("tab", 0);
			}
			inflateAll();
			ImageView favourite = (ImageView) findViewById(R.id.favourite);
			favourite.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flips the local flag, stores it, then reloads it through setFavourite so the
					// star shows what was saved.
					isFavourite = !isFavourite;
					userDatabase.setFavourite(dataName, isFavourite);
					setFavourite();
				}
			});
		}
	}

	/**
	 * Default fontSize index when none is stored: 1, or 2 on large screens. It also preselects the
	 * font dialog.
	 */
	int defaultSize = 1;

	public void inflateAll() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		defaultSize = 1;
		// Masking keeps only the size bits of screenLayout; large and xlarge screens default to
		// index 2, which is 24f.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			defaultSize = 2;
		}

		int fontSize = prefs.getInt("fontSize", defaultSize);
		// Maps index 0 to 12f, 1 to 17f and 2 to 24f; any other stored value leaves TEXT_SIZE as
		// it was.
		if (fontSize == 0) {
			TEXT_SIZE = 12f;
		} else if (fontSize == 1) {
			TEXT_SIZE = 17f;
		} else if (fontSize == 2) {
			TEXT_SIZE = 24f;
		}

		// All five containers are filled whatever the category; tab45 is made visible only for the
		// emergency and medicament sets.
		inflateViewFromString(this, txt, 1, R.id.tabView1);
		inflateViewFromString(this, txt, 2, R.id.tabView2);
		inflateViewFromString(this, txt, 3, R.id.tabView3);
		inflateViewFromString(this, txt, 4, R.id.tabView4);
		inflateViewFromString(this, txt, 5, R.id.tabView5);

		TabHost t = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found by id must be set up before tabs are added.
		t.setup();

		// Each array needs at least as many titles as its category adds tabs: 3 for operation and
		// 5 for the other two.
		cats[0] = getResources().getStringArray(R.array.cat1);
		cats[1] = getResources().getStringArray(R.array.cat2);
		cats[2] = getResources().getStringArray(R.array.cat3);

		TabHost.TabSpec spec;
		// Any catId outside 1 to 3 adds only the comment tab.
		if (catId == TYPE_OPERATION) {
			spec = t.newTabSpec("o1");
			spec.setIndicator(cats[0][0], getResources().getDrawable(R.drawable.indikation));
			spec.setContent(R.id.tab1);
			t.addTab(spec);

			spec = t.newTabSpec("o2");
			spec.setIndicator(cats[0][1], getResources().getDrawable(R.drawable.technik));
			spec.setContent(R.id.tab2);
			t.addTab(spec);

			spec = t.newTabSpec("o3");
			spec.setIndicator(cats[0][2], getResources().getDrawable(R.drawable.abb_algo));
			spec.setContent(R.id.tab3);
			t.addTab(spec);

		} else if (catId == TYPE_EMERGENCY) {
			spec = t.newTabSpec("e1");
			spec.setIndicator(cats[1][0], getResources().getDrawable(R.drawable.definitionen));
			spec.setContent(R.id.tab1);
			t.addTab(spec);

			spec = t.newTabSpec("e2");
			spec.setIndicator(cats[1][1], getResources().getDrawable(R.drawable.symptome));
			spec.setContent(R.id.tab2);
			t.addTab(spec);

			spec = t.newTabSpec("e3");
			spec.setIndicator(cats[1][2], getResources().getDrawable(R.drawable.therapie));
			spec.setContent(R.id.tab3);
			t.addTab(spec);

			spec = t.newTabSpec("e4");
			spec.setIndicator(cats[1][3], getResources().getDrawable(R.drawable.medikamente));
			spec.setContent(R.id.tab4);
			t.addTab(spec);

			spec = t.newTabSpec("e5");
			spec.setIndicator(cats[1][4], getResources().getDrawable(R.drawable.diff_diag));
			spec.setContent(R.id.tab5);
			t.addTab(spec);

			View v = findViewById(R.id.tab45);
			v.setVisibility(View.VISIBLE);
		} else if (catId == TYPE_MEDICAMENT) {
			spec = t.newTabSpec("m1");
			spec.setIndicator(cats[2][0], getResources().getDrawable(R.drawable.praeparate));
			spec.setContent(R.id.tab1);
			t.addTab(spec);

			spec = t.newTabSpec("m2");
			spec.setIndicator(cats[2][1], getResources().getDrawable(R.drawable.indikation));
			spec.setContent(R.id.tab2);
			t.addTab(spec);

			spec = t.newTabSpec("m3");
			spec.setIndicator(cats[2][2], getResources().getDrawable(R.drawable.dosierung));
			spec.setContent(R.id.tab3);
			t.addTab(spec);

			spec = t.newTabSpec("m4");
			spec.setIndicator(cats[2][3], getResources().getDrawable(R.drawable.kontraindikation));
			spec.setContent(R.id.tab4);
			t.addTab(spec);

			spec = t.newTabSpec("m5");
			spec.setIndicator(cats[2][4], getResources().getDrawable(R.drawable.nebenwirkungen));
			spec.setContent(R.id.tab5);
			t.addTab(spec);

			View v = findViewById(R.id.tab45);
			v.setVisibility(View.VISIBLE);
		}

		// The comment tab always comes last, so its index equals the number of category tabs.
		spec = t.newTabSpec("comment");
		spec.setIndicator(getString(R.string.comment), getResources().getDrawable(R.drawable.comments));
		spec.setContent(R.id.tabComment);
		t.addTab(spec);

		t.setOnTabChangedListener(new AnimatedTabHostListener(context, t, new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				refreshHeader();
			}
		}));

		// TabHost ignores an out-of-range index, so the first tab, selected by the first addTab,
		// stays current.
		t.setCurrentTab(currentTab);

		setTabColors(t);
		EditText et = (EditText) findViewById(R.id.comments);
		// The saved text is set before the watcher is attached, so loading it does not write back.
		et.setText(userDatabase.getComment(primaryName));
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit stores the whole text at once, replacing the previous comment for
				// primaryName.
				userDatabase.setComment(primaryName, s.toString());
			}
		});
		refreshHeader();
	}

	/**
	 * From Honeycomb on, the tab bar is white and titles are dark grey, with the current tab's
	 * title in black. Each tab view is expected to hold an android.R.id.title TextView.
	 */
	@SuppressLint("NewApi")
	private void setTabColors(TabHost tabHost) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tabHost.getTabWidget().setBackgroundColor(Color.WHITE);

			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.DKGRAY);
			}

			((TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title)).setTextColor(Color.BLACK);
		}
	}

	/**
	 * Colours the header by category and titles it from cats[catId - 1] at the current tab index.
	 * If that lookup throws, for example on the comment tab when the array holds no more titles
	 * than tabs, the comment string is shown.
	 */
	public void refreshHeader() {
		TabHost t = (TabHost) findViewById(R.id.tabhost);
		TextView tv = (TextView) findViewById(R.id.headerText);
		if (catId == TYPE_OPERATION) {
			tv.setBackgroundColor(Color.rgb(153, 153, 153));
		} else if (catId == TYPE_EMERGENCY) {
			tv.setBackgroundColor(Color.rgb(204, 0, 0));
		} else if (catId == TYPE_MEDICAMENT) {
			tv.setBackgroundColor(Color.rgb(148, 53, 147));
		}
		try {
			tv.setText(cats[catId - 1][t.getCurrentTab()]);
		} catch (Throwable th) {
			tv.setText(R.string.comment);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		// onCreate reads this back as "tab" to restore the selected tab.
		out.putInt("tab", ((TabHost) findViewById(R.id.tabhost)).getCurrentTab());
		super.onSaveInstanceState(out);
	}
}
