/*
 * Shows one image named by the intent's "file" extra, scaled to fit the view and then open to
 * panning and pinch zoom. The first window focus loads the bitmap, trying assets first and then
 * downloaded storage, and closes the activity with a toast if neither gives an image. A message
 * delayed by 100 ms then computes the fit scale from the view's size, builds the starting matrix
 * and only then attaches the touch listener. The touch listener and that handler share matrix,
 * savedMatrix and minScale, so zoom-out stops at the fitted size.
 */
package com.org.notfallmedizin.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;

/**
 * View an image
 *
 */

public class FileActivity extends Activity {
    ImageView iv;
    /**
     * Stays null until an image loads, so it also marks whether loading has already happened.
     */
    Bitmap bitmap = null;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on the first focus gain only, so returning to this activity keeps the zoom and pan.
        if (hasFocus && bitmap == null) {
            Intent intent = getIntent();

            if (intent == null) {
                finish();
                return;
            }

            Bundle extras = intent.getExtras();

            if (extras == null) {
                finish();
                return;
            }

            String action = extras.getString("action");

            // Only the image action loads anything; any other action leaves the activity open with
            // an empty view.
            if (action.equals(TabActivity.ACTION_IMAGE)) {
                iv = (ImageView) findViewById(R.id.image);

                try {
                    // Tries the bundled asset first. On an exception or a null bitmap, it falls
                    // back to images/ in the storage that the download used.
                    InputStream is = getResources().getAssets().open("images/" + extras.getString("file"));
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    iv.setImageBitmap(bitmap);

                    if (bitmap == null) {
                        // Forces the download fallback when the asset decodes to no bitmap.
                        throw new Throwable();
                    }
                } catch (Throwable th) {
                    try {
                        // Internal unless external storage was chosen, as ImageDownloader stores.
                        boolean external = PreferenceManager.getDefaultSharedPreferences(this)
                                .getInt("downloadStorage", ImageDownloader.MODE_INTERNAL) == ImageDownloader.MODE_EXTERNAL;
                        // With no exception thrown here, a missing or undecodable file leaves
                        // bitmap null, which the check below catches.
                        bitmap = BitmapFactory.decodeFile((external ? getExternalFilesDir(null) : getFilesDir()) + "/images/" + extras.getString("file"));
                        iv.setImageBitmap(bitmap);
                    } catch (Throwable th2) {
                        Log.d("e", th.toString());
                        Toast.makeText(this, R.string.fileNotFound,
                                Toast.LENGTH_LONG).show();
                        finish();

                        return;
                    }
                }

                if (bitmap == null) {
                    Toast.makeText(this, R.string.fileNotFound,
                            Toast.LENGTH_LONG).show();
                    finish();

                    return;
                }
                // The fit is computed in delayHandler from iv's width and height, so it runs a
                // short time after focus rather than at once.
                Message msg = new Message();
                msg.what = 0;
                delayHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The smaller of the two ratios fits the whole image: a 1080x1920 view with a
                // 2160x1080 bitmap gives 0.5 and 1.78, so 0.5 wins.
                float fac = (float) iv.getWidth() / (float) bitmap.getWidth();
                float facY = (float) iv.getHeight() / (float) bitmap.getHeight();

                if (facY < fac)
                    fac = facY;

                // The fitted scale becomes the lower bound for pinch zoom-out.
                minScale = fac;

                iv.setScaleType(ImageView.ScaleType.MATRIX);
                savedMatrix.reset();
                savedMatrix.postScale(fac, fac);
                Log.d("fac", fac + " " + iv.getWidth() + " " + bitmap.getWidth()
                        + "");
                // Centers the scaled image: in the example the image becomes 1080x540, so it
                // shifts by 0 in x and (1920 - 540) / 2 = 690 in y.
                savedMatrix.postTranslate((iv.getWidth() - bitmap.getWidth() * fac) / 2, (iv.getHeight() - bitmap.getHeight() * fac) / 2);
                defaultMatrix.set(savedMatrix);
                matrix.set(savedMatrix);
                iv.setImageMatrix(matrix);
                // Attached only now, so no touch can act on a matrix that has not been set up.
                iv.setOnTouchListener(touchListener);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_viewer);
    }

    /**
     * savedMatrix holds the matrix at the start of a gesture, and zoom steps are applied to it;
     * matrix is the one shown.
     */
    Matrix savedMatrix = new Matrix();
    Matrix defaultMatrix = new Matrix();
    Matrix matrix = new Matrix();
    float minScale;
    float scaleGlobal;

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        // NONE ignores moves, DRAG pans with one finger, and ZOOM scales with two fingers.
        int mode = NONE;

        PointF start = new PointF();
        PointF mid = new PointF();
        float oldDist;
        final static int MAXZOOM = 20;

        // Distance between the first two pointers, in view pixels.
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        }

        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // val[0] and val[4] are the x and y scale and val[2] and val[5] the x and y
            // translation, in Android Matrix order; val[0] alone stands for the scale.
            float[] val = new float[9];
            matrix.getValues(val);
            float scale = val[0];
            scaleGlobal = scale;
            ImageView v2 = (ImageView) v;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Snapshots the matrix and the touch point, so a drag is measured from here.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                // Lifting any finger ends the gesture; a remaining finger does not pan until a new
                // first touch.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    mode = NONE;

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // start moves to the current point on every move, so x and y are the step
                        // since the last event, not since the touch began.
                        float x = event.getX() - start.x;
                        float y = event.getY() - start.y;
                        start.x = event.getX();
                        start.y = event.getY();

                        // center the image if it is smaller than the view
                        if (bitmap.getWidth() * scale <= iv.getWidth()) {
                            x = 0;
                            // Example: view width 1080 and scaled width 864 put the left edge at
                            // (1080 - 864) / 2 = 108; with val[2] at 100 this shifts by 8.
                            matrix.postTranslate((iv.getWidth() - bitmap
                                    .getWidth() * scale) / 2 - val[2], 0);
                        }

                        if (bitmap.getHeight() * scale <= iv.getHeight()) {
                            y = 0;
                            matrix.postTranslate(
                                    0,
                                    (iv.getHeight() - bitmap.getHeight() * scale) / 2
                                            - val[5]);
                        }

                        // keep the image edges from moving into the view
                        if (bitmap.getWidth() * scale < -val[2] + iv.getWidth()) {
                            // When the right edge is already inside the view, further leftward
                            // moves are blocked.
                            if (x < 0)
                                x = 0;
                        }
                        if (bitmap.getHeight() * scale < -val[5] + iv.getHeight()) {
                            if (y < 0)
                                y = 0;
                        }
                        // A positive translation means the left or top edge is inside the view, so
                        // moves that would pull it further in are dropped.
                        if (val[2] > 0 && x > 0)
                            x = 0;
                        if (val[5] > 0 && y > 0)
                            y = 0;

                        matrix.postTranslate(x, y);
                    } else if (mode == ZOOM) {
                        // Below 10 px the two fingers are too close, and that event is skipped.
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            // The ratio compares against the spacing at pinch start, so each move
                            // rescales savedMatrix instead of adding to the last step.
                            float zoom = newDist / oldDist;

                            float compA = val[0];
                            float compB = val[4];
                            if (compB > compA)
                                compA = compB;

                            // Zooming in is allowed while the larger axis scale is under 20, and
                            // zooming out while it is above the fitted minScale.
                            if (zoom > 1 && compA < MAXZOOM || zoom < 1
                                    && compA > minScale) {
                                matrix.set(savedMatrix);
                                matrix.postScale(zoom, zoom, mid.x, mid.y);
                                matrix.getValues(val);
                                scale = val[0];

                                if (bitmap.getWidth() * scale <= iv.getWidth()) {
                                    matrix.postTranslate((iv.getWidth() - bitmap
                                            .getWidth() * scale) / 2 - val[2], 0);
                                    // When an axis is centered, its pivot moves to the view center
                                    // so later steps of the same pinch stay centered on that axis.
                                    mid.x = iv.getWidth() / 2.0f;
                                }

                                if (bitmap.getHeight() * scale <= iv.getHeight()) {
                                    matrix.postTranslate(0, (iv.getHeight() - bitmap.getHeight() * scale) / 2 - val[5]);
                                    mid.y = iv.getHeight() / 2.0f;
                                }
                            }

                            matrix.getValues(val);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger starts a zoom only if the fingers are more than 10 px apart;
                    // otherwise the mode stays as it was.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
            }

            // Returning true consumes the event, so this listener keeps receiving the rest of the
            // gesture.
            v2.setImageMatrix(matrix);
            return true;
        }
    };
}
