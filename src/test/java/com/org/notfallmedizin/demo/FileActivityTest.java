/*
 * Drives the image viewer under Robolectric. view() starts it on a file as a FILE action would.
 * placement() reads scale and offsets back from the ImageView matrix. touch, pinch and drag feed
 * synthetic pointer events into the view. The tests check that an asset image is fitted and
 * centred, that panning a fitted image changes nothing, and that zoom stays between the fit and a
 * cap. They also check that a missing file ends the activity with a toast. ImageDownloaderTest
 * reuses view() and assertFittedAndCentred on a downloaded file.
 */
package com.org.notfallmedizin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

	/** The image viewer on a file, as a FILE action opens it, once it has the focus and has fitted. */
	static FileActivity view(String file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class)
				.putExtra("action", TabActivity.ACTION_IMAGE).putExtra("file", file);
		// The focus change is delivered after setup. The main looper is then advanced by 100 ms of
		// fake time, so that work the viewer posted has run before the matrix is read.
		FileActivity viewer = Robolectric.buildActivity(FileActivity.class, intent).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return viewer;
	}

	/** Scale and translation of the shown image: { scale, x, y }. */
	static float[] placement(FileActivity viewer) {
		float[] v = new float[9];
		viewer.iv.getImageMatrix().getValues(v);
		// Only the X scale is returned, so the assertions treat the scale as uniform.
		return new float[] { v[Matrix.MSCALE_X], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y] };
	}

	/** The image fills the view along one side and is centred along both. */
	static void assertFittedAndCentred(FileActivity viewer, int width, int height) {
		ImageView iv = viewer.iv;
		float[] p = placement(viewer);
		// The right and bottom values are the gaps left after the scaled image. For example, take
		// a 480x400 view showing a 400x300 image at scale 1.2 with offsets (0, 20): right is 480 -
		// (0 + 480) = 0 and bottom is 400 - (20 + 360) = 20.
		float right = iv.getWidth() - (p[1] + width * p[0]);
		float bottom = iv.getHeight() - (p[2] + height * p[0]);
		// Equal gaps on each axis mean the image is centred; the 0.5 px tolerance absorbs
		// rounding.
		assertEquals(p[1], right, 0.5f);
		assertEquals(p[2], bottom, 0.5f);
		// No negative offset means the image overflows neither axis, and an offset near zero on
		// one axis means it touches both edges there, so it fills that side.
		assertTrue(p[1] >= -0.5f && p[2] >= -0.5f);
		assertTrue(Math.abs(p[1]) < 0.5f || Math.abs(p[2]) < 0.5f);
	}

	/**
	 * Builds one pointer per (x, y) pair in xy, with ids 0 to n-1; an odd trailing value is
	 * dropped by the integer division.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta and button state, device, edge flags, source and flags are all zero; only
		// the x and y precisions are 1.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The first finger rests at (100,100) and the second starts the from distance to its right.
	 * The pointer index 1 is packed into the action through ACTION_POINTER_INDEX_SHIFT. The second
	 * finger then moves to each distance in to, so the span ratio sets the zoom: going from 100 to
	 * 200 asks for twice the scale.
	 */
	private static void pinch(ImageView iv, float from, float... to) {
		iv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		iv.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				100, 100, 100 + from, 100));
		for (float d : to) {
			iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100 + d, 100));
		}
		iv.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
	}

	/**
	 * A single-finger horizontal drag by dx, starting from (150,150).
	 */
	private static void drag(ImageView iv, float dx) {
		iv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
		iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150 + dx, 150));
		iv.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150 + dx, 150));
	}

	@Test
	public void imageFromAssetsIsFittedCentredAndZoomsWithinLimits() {
		FileActivity viewer = view("atemweg.png");
		assertEquals(400, viewer.bitmap.getWidth());
		assertFittedAndCentred(viewer, 400, 300);
		float fit = placement(viewer)[0];

		// A fitted image cannot be panned: a 40 px drag to the left leaves it fitted and centred.
		drag(viewer.iv, -40);
		assertFittedAndCentred(viewer, 400, 300);
		// Shrinking the span from 100 to 50 asks for half the scale, and the viewer holds it at
		// the fit instead.
		pinch(viewer.iv, 100, 50);
		assertEquals("no zoom out below the fit", fit, placement(viewer)[0], 0.001f);

		// Doubling the span doubles the scale. Once the image is zoomed, a 10 px drag moves the x
		// offset by exactly 10.
		pinch(viewer.iv, 100, 200);
		assertEquals(2 * fit, placement(viewer)[0], 0.001f);
		float x = placement(viewer)[1];
		drag(viewer.iv, -10);
		assertEquals(x - 10, placement(viewer)[1], 0.001f);

		// The spans 20, 40, 400, 8000 ask for up to 400 times the scale. The result must reach at
		// least 20, and a further pinch asking for twenty times more must leave it unchanged,
		// which shows the cap.
		pinch(viewer.iv, 20, 40, 400, 8000);
		float stopped = placement(viewer)[0];
		assertTrue(stopped >= 20);
		pinch(viewer.iv, 20, 400);
		assertEquals("no zoom in past 20", stopped, placement(viewer)[0], 0.001f);
	}

	@Test
	public void missingImageGivesNotFoundToastAndCloses() {
		// With invalid image data disallowed, Robolectric's decoder yields no bitmap for the
		// missing file instead of a placeholder.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		FileActivity viewer = view("fehlt.png");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fileNotFound), ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
	}
}
