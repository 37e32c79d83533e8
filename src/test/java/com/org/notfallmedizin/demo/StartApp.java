/*
 * Launcher.start has already run the background work and its posts when printing begins. Dialog
 * titles and messages come from the Robolectric shadow, and only positive and negative buttons
 * that exist and are visible are printed. The start screen's buttons are found as the siblings of
 * btnOperation.
 */
package com.org.notfallmedizin.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as Android starts it (the manifest's launcher activity) and
 * prints what the start screen shows: its dialogs, the last on top, and its buttons. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		Activity start = Launcher.start();
		System.out.println("== " + start.getClass().getSimpleName());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Every shown dialog is taken to be an AlertDialog; any other kind would end the run
			// with a ClassCastException.
			AlertDialog a = (AlertDialog) d;
			System.out.println("Dialog: " + shadowOf(a).getTitle() + "\n  " + shadowOf(a).getMessage());
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				Button b = a.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) {
					System.out.println("  [" + b.getText() + "]");
				}
			}
		}
		// Every child of that parent is cast to Button, so the layout must hold only buttons
		// there.
		ViewGroup screen = (ViewGroup) start.findViewById(R.id.btnOperation).getParent();
		for (int i = 0; i < screen.getChildCount(); i++) {
			System.out.println("Button: " + ((Button) screen.getChildAt(i)).getText());
		}
	}
}
