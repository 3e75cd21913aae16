package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;

/**
 * View on which a signature is drawn by touch.
 */
public class SigCaptureView extends View {
    /** The image we're drawing on. */
    private Bitmap bitmap;
    private final Canvas canvas;
    private final Path path;
    private final Paint bitmapPaint;

    /** The paint by which the line is drawn stroke by stroke. */
    private final Paint paint;

    private float lastX;
    private float lastY;


    /** Padding kept around the signature when cropping. */
    private final static int CROP_BORDER_SIZE = 15;
    private static final int BG_COLOR = Color.WHITE;

    public SigCaptureView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // Image Drawing buffer:
        bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The 10x10 placeholder gives the canvas a bitmap before the first layout. onSizeChanged
        // replaces it.
        canvas = new Canvas(bitmap);
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Signature drawing parameters:
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // touch_up uses half this width, 4.5 px, as the radius of the dot drawn for a tap.
        paint.setStrokeWidth(9);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The current image is redrawn centered in the new buffer, so strokes survive a resize.
        createBitmap(w, h, bitmap);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        // Only the cropped signature is saved, which keeps the parcel small. The bitmap crop
        // returns is not recycled here.
        b.putParcelable("img", crop());
        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle)state;
            super.onRestoreInstanceState(b.getParcelable("super"));
            Bitmap bm = (Bitmap)b.getParcelable("img");
            // The buffer takes the cropped image's size until the next onSizeChanged centers it in
            // the view.
            if (bm != null) {
                // Recreate image from the saved bitmap:
                createBitmap(bm.getWidth(), bm.getHeight(), bm);
            }
            invalidate();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Clears the drawing buffer.
     */
    public void clear() {
        // A blank buffer of the same size, with no source drawn on it.
        createBitmap(bitmap.getWidth(), bitmap.getHeight(), null);
        invalidate();
    }

    /**
     * Creates a new bitmap and draws on it the argument, as necessary. The previous video
     * buffer is recycled.
     */
    private void createBitmap(int w, int h, Bitmap src) {
        // The old bitmap is recycled only after src is drawn, because onSizeChanged passes the
        // current bitmap as src.
        Bitmap oldbm = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BG_COLOR);
        canvas.setBitmap(bitmap);

        if (src != null) {
            // Integer division truncates before the float conversion. For example, a 401-wide src
            // in a 600-wide buffer gives left 99. A larger src gets negative offsets and its edges
            // are clipped.
            float left = (w - src.getWidth()) / 2;
            float top = (h - src.getHeight()) / 2;
            canvas.drawBitmap(src, left, top, bitmapPaint);
        }

        if (oldbm != null) {
            oldbm.recycle();
        }
    }

    /**
     * Crop the image and save to the output stream.
     */
    public void save(OutputStream os) throws IOException {
        try {
            Bitmap bm = crop();
            // JPEG at quality 80. JPEG has no alpha, which is why the buffer is filled with opaque
            // white.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
            bm.recycle();
        } finally {
            // The stream is always closed here, even when compress fails.
            os.close();
        }
    }

    /**
     * Crops the video buffer so that there is a CROP_BORDER_SIZE boundary on all sides. The caller is
     * responsible for recycling this intermediate image.
     */
    private Bitmap crop() {
        int ow = bitmap.getWidth();
        int oh = bitmap.getHeight();
        // The buffer is sized to the longer side so it can hold either a full row (width) or a
        // full column (height).
        int[] pb = new int[Math.max(oh, ow)];
        int minY, maxY, minX, maxX;
        // Rows are scanned first, and columns only between minY and maxY. Ink on rows 100–200 of a
        // 400-high image gives minY 85 and maxY 215. A blank image crops to a 15x15 corner at the
        // bottom right.
        minY = Math.max(0, findRowEdge(pb, 0, 0, oh, 1) - CROP_BORDER_SIZE);
        maxY = Math.min(oh, findRowEdge(pb, oh-1, minY, oh, -1) + CROP_BORDER_SIZE);
        minX = Math.max(0, findColEdge(pb, 0, 0, ow, 1, minY, maxY) - CROP_BORDER_SIZE);
        maxX = Math.min(ow, findColEdge(pb, ow-1, minX, ow, -1, minY, maxY) + CROP_BORDER_SIZE);
        return Bitmap.createBitmap(bitmap, minX, minY, maxX-minX, maxY-minY);
    }

    /**
     * Find the first row from a given start position that distinguishes it from the rest of the
     * image.
     *
     * @param start the row to start searching at
     * @param min the smallest row value
     * @param max the large row value
     * @param dir the direction to step in: 1 or -1
     * @returns the row found (clipped to min, max).
     */
    private int findRowEdge(int[] pb, int start, int min, int max, int dir) {
        int w = bitmap.getWidth();
        int y = start;
        do {
            // Reads one full row of w pixels into pb.
            bitmap.getPixels(pb, 0, w, 0, y, w, 1);
            if (!isBackgroundOnly(pb, w)) break;
            y += dir;
        } while (y > min && y < max);
        return y;
    }

    /**
     * Find the first col from a given start position that distinguishes it from the rest of the
     * image.
     *
     * @param start the col to start searching at
     * @param min the smallest col value
     * @param max the largest col value
     * @param dir the direction to step in: 1 or -1
     * @param minY the minimum y value
     * @param maxY the maximum y value
     * @returns the col found (clipped to min, max).
     */
    private int findColEdge(int[] pb, int start, int min, int max, int dir, int minY, int maxY) {
        int h = maxY - minY;
        int x = start;
        do {
            // Stride 1 and width 1 put the h pixels of column x into pb from top to bottom.
            bitmap.getPixels(pb, 0, 1, x, minY, 1, h);
            if (!isBackgroundOnly(pb, h)) break;
            x += dir;
        } while (x > min && x < max);
        return x;
    }

    private boolean isBackgroundOnly(int[] pb, int n) {
        boolean result = true;
        for (int i=0; i<n; i++) {
            // Any pixel that is not exactly white, including anti-aliased grey, counts as ink.
            if (pb[i] != BG_COLOR) {
                result = false;
                break;
            }
        }
        return result;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The committed strokes come first, then the stroke still in progress on top.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    private static final float TOUCH_TOLERANCE = 4;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                invalidate();
                break;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the following MOVE and UP
        // events.
        return true;
    }

    private void touch_start(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 px on both axes are ignored. Each curve ends at the midpoint, with the
        // last point as control. For example, last (10,10) and now (20,14) give control (10,10)
        // and end (15,12).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            lastX = x;
            lastY = y;
        }
    }
    private void touch_up(float x, float y) {
        // A tap leaves only the moveTo, which Path counts as empty, so a dot is drawn instead.
        if (path.isEmpty()) {
            path.addCircle(x, y, paint.getStrokeWidth()/2, Path.Direction.CW);
        } else {
            path.lineTo(x, y);
        }

        // The stroke is committed to the bitmap and then reset, so onDraw doesn't draw it twice.
        canvas.drawPath(path, paint);
        path.reset();
    }
}
