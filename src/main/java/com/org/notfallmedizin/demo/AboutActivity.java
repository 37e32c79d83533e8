/*
 * Shows the about screen. It fills the version label from a string resource plus the installed
 * package's version name. It then wires two taps: one opens a cancelable help dialog, the other
 * opens a viewer, chosen by the system, on the site address kept in a string resource.
 */
package com.org.notfallmedizin.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView version = (TextView) findViewById(R.id.version);
		// getPackageInfo declares a checked exception, and any failure here is only logged, so the
		// label keeps whatever text the layout gave it.
		try {
			version.setText(getString(R.string.version) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			Log.d("version", e.toString());
		}

		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(AboutActivity.this);
				b.setTitle(R.string.helpTitle);
				b.setMessage(R.string.helpText);
				b.setCancelable(true);
				b.show();
			}
		});

		findViewById(R.id.logoIseye).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.iseyeSite))));
			}
		});
	}
}
