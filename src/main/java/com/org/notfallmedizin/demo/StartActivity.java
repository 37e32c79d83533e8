/*
 * Sets up the start screen and sends its four buttons to the category list or the about screen. On
 * each creation it opens and closes the database on a worker thread, bumps a start counter in the
 * default shared preferences, starts the image download offer and shows the disclaimer until it is
 * accepted. Database errors come back through the static ErrorHandler, which turns a message with
 * what 0 into a long toast.
 */
package com.org.notfallmedizin.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class StartActivity extends Activity
{
    /**
     * Static, so worker code such as DatabaseClass can post to it without holding this activity;
     * messages with any other what value are ignored.
     */
    public static Handler ErrorHandler = new Handler(){
        public void handleMessage(Message message) {
            if(message.what == 0)
            {
                // obj carries { Throwable, Context }
                Object [] o = (Object [])message.obj;
                Throwable t = (Throwable)o[0];
            	Context c = (Context)o[1];
            	// The toast shows the localized general error string, a newline, then the
            	// throwable's toString.
            	Toast.makeText(c, c.getString(R.string.generalError) + "\n" + t.toString(), Toast.LENGTH_LONG).show();
            }
        }
    };
    
    Context context = null;
    ProgressDialog LicenseDialog;
	public void onCreate(final Bundle savedInstanceState)
	{
	    context = this;
		super.onCreate(savedInstanceState);
		Log.d("os", Build.BRAND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.startup);

		// DatabaseClass is built off the UI thread and closed at once, so only its construction
		// matters here.
		new Thread()
		{
			public void run()
			{
				DatabaseClass db = new DatabaseClass(context, ErrorHandler);
				db.close();
			}
		}.start();
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// The count starts at 0, so a stored 5 shows the ad and stores 6, and the next ad comes at
		// 11.
		int count = p.getInt("startCount", 0);
		// every sixth start advertises the full version
		if(count % 6 == 5)
			TabActivity.adFullVersion(this, R.string.buyFullInfo, null);
		Editor e = p.edit();
		e.putInt("startCount", count + 1);
		e.commit();

		// Offers the image download while the app's version differs from the last download.
		new ImageDownloader(this);

		// The flag defaults to true, so the disclaimer shows on first start; the dialog cannot be
		// cancelled, so only the accept button, which stores false, closes it.
		if(p.getBoolean("disclaimer", true))
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.disclaimer);
			b.setCancelable(false);
			b.setMessage(R.string.disclaimerText);
			b.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Editor e = p.edit();
					e.putBoolean("disclaimer", false);
					e.commit();
					dialog.cancel();
				}
			});
			b.show();
		}

		// The three category buttons share one intent; each click overwrites catId before starting
		// ListActivity, so the value sent is always the clicked button's.
		final Intent i = new Intent(this, ListActivity.class);
		View v = findViewById(R.id.btnOperation);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				i.putExtra("catId", TabActivity.TYPE_OPERATION);
				startActivity(i);
			}
		});

		v = findViewById(R.id.btnEmergency);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				i.putExtra("catId", TabActivity.TYPE_EMERGENCY);
				startActivity(i);
			}
		});

		v = findViewById(R.id.btnMedicament);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				i.putExtra("catId", TabActivity.TYPE_MEDICAMENT);
				startActivity(i);
			}
		});

		v = findViewById(R.id.btnAbout);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent iAbout = new Intent(context, AboutActivity.class);
				startActivity(iAbout);
			}
		});
	}
}
