/*
 * Tests ImageDownloader against a local ImageServer that serves two copies of the 400x300 asset
 * image, with FILE_SOURCE pointed at the server's list. Launcher runs the download threads and the
 * results they post to the main thread before anything is checked. The cases are: an accepted
 * offer stored in internal storage with its version remembered, a file that disappears between
 * listing and fetching, and a single bitmap handed to a Handler.
 */
package com.org.notfallmedizin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ImageServer;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private File served;
	private ImageServer server;

	@Before
	public void serveTwoImages() throws Exception {
		// Both served files are byte copies of atemweg.png, so the stored sizes can be compared
		// with the served ones and the decoded bitmap is 400x300.
		served = Files.createTempDirectory("served").toFile();
		for (String name : new String[] { "herz.png", "lunge.png" }) {
			try (InputStream in = app.getAssets().open("images/atemweg.png")) {
				Files.copy(in, new File(served, name).toPath());
			}
		}
		// FILE_SOURCE is static, so it keeps pointing at this server for everything later in the
		// same JVM; each test therefore sets it again here.
		server = new ImageServer(served, 0);
		ImageDownloader.FILE_SOURCE = server.listUrl();
	}

	@After
	public void stopServer() {
		// Stopping in @After frees the server even when a test fails.
		server.stop();
	}

	@Test
	public void offeredDownloadStoresImagesInChosenStorageAndRemembersVersion() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Launcher.start();
		AlertDialog offer = Launcher.dialog(R.string.downloadQuestionTitle);
		assertEquals(app.getString(R.string.downloadQuestionMessage), shadowOf(offer).getMessage().toString());
		// Accepting brings up the storage choice list. MODE_INTERNAL is clicked as an item index,
		// so the mode constants must match the list positions.
		Launcher.press(offer, DialogInterface.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ImageDownloader.MODE_INTERNAL);
		// Runs the download threads and their posts to completion before the results are read.
		Launcher.finishBackground();

		assertEquals(app.getString(R.string.downloadSucceed), ShadowToast.getTextOfLatestToast());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A progress of 2 means both listed files were counted.
		assertEquals(2, progress.getProgress());
		// A stored version of 1, together with the chosen mode, marks the download as done; that
		// is why the second start below shows no offer.
		assertEquals(1, prefs.getInt("versionDownload", 0));
		assertEquals(ImageDownloader.MODE_INTERNAL, prefs.getInt("downloadStorage", -1));
		File stored = new File(app.getFilesDir(), "images/lunge.png");
		assertEquals(new File(served, "lunge.png").length(), stored.length());

		// The viewer finds lunge.png in the chosen storage and shows it fitted like an asset.
		FileActivity viewer = FileActivityTest.view("lunge.png");
		assertEquals(300, viewer.bitmap.getHeight());
		FileActivityTest.assertFittedAndCentred(viewer, 400, 300);

		// Clears the record of dialogs from the first start, so that dialog() looks only at the
		// second start's.
		ShadowDialog.reset();
		Launcher.start();
		assertNull(Launcher.dialog(R.string.downloadQuestionTitle));
	}

	@Test
	public void fileThatFailsGivesDownloadErrorAndNoVersion() throws Exception {
		// An AboutActivity serves only as a plain Activity context for the downloader.
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// joinBackground waits for the threads started so far without running their posts. The
		// file is then removed before finishBackground runs the posts and any later threads.
		new ImageDownloader(activity).downloadData(0, ImageDownloader.MODE_EXTERNAL);
		Launcher.joinBackground();
		// Listed, then gone before it is fetched.
		assertTrue(new File(served, "lunge.png").delete());
		Launcher.finishBackground();

		assertEquals(app.getString(R.string.downloadError), ShadowToast.getTextOfLatestToast());
		// The other file is still stored, yet no version is written, so the download does not
		// count as done.
		assertTrue(new File(activity.getExternalFilesDir(null), "images/herz.png").exists());
		assertFalse(prefs.contains("versionDownload"));
	}

	@Test
	public void downloadImageHandsTheBitmapToTheHandler() throws Exception {
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// A one-element array lets the anonymous handler hand the bitmap back to the test.
		final Bitmap[] got = new Bitmap[1];
		// Downloader is an inner class, so it is created through an ImageDownloader instance. The
		// handler, built on the main thread, receives the Downloader itself as msg.obj.
		ImageDownloader.Downloader downloader = new ImageDownloader(activity).new Downloader(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				got[0] = ((ImageDownloader.Downloader) msg.obj).getImage();
			}
		});
		downloader.downloadImage(server.url("herz.png"));
		Launcher.finishBackground();

		assertEquals(400, got[0].getWidth());
		assertEquals(300, got[0].getHeight());
	}
}
