/*
 * Lets the user trace a freehand outline over a bitmap and turns it into a cut-out. onTouch
 * appends a Point for each touch event and calls invalidate, so onDraw repaints the image scaled
 * into bounds with the traced line on top. createCroppedBitmap later fills the same points as a
 * soft-edged mask, draws the image through it and trims the result. bounds sets both the on-screen
 * image size and the output size before trimming.
 */
package quanero.apps.weddingcardmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CropView extends View implements View.OnTouchListener {

    private Bitmap image;
    private final Rect bounds;
    private Paint strokePaint;
    /**
     * True while touches still add points; cleared when the outline closes and set again by the
     * next ACTION_DOWN.
     */
    private boolean open = true;
    private Point firstPoint = null;
    private Point lastPoint = null;
    private List<Point> cropPoints;

    private boolean snapToFirst;

    /**
     * True when point lies strictly within 3 pixels of point2 on both axes, for example (12,20)
     * against (10,20), and only once at least 10 points exist.
     */
    private boolean isNearPoint(Point point, Point point2) {
        return point2.x - 3 < point.x && point.x < point2.x + 3 && point2.y - 3 < point.y && point.y < point2.y + 3 && cropPoints.size() >= 10;
    }

    @SuppressLint("ClickableViewAccessibility")
    public CropView(Context context, Bitmap image, int width, int height) {
        super(context);
        this.image = image;
        setFocusable(true);
        setFocusableInTouchMode(true);
        bounds = new Rect(0, 0, width, height);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.0f);
        strokePaint.setColor(Color.WHITE);
        setOnTouchListener(this);
        cropPoints = new ArrayList<>();
        snapToFirst = false;
    }

    /**
     * Tracks the smallest box around every pixel with alpha above zero; opaque pixels at x 5 to 9
     * and y 2 to 4 give a 5 by 3 copy taken from (5,2). Returns null when no pixel has any alpha.
     */
    Bitmap trimTransparent(Bitmap bitmap) {
        int minX = bitmap.getWidth();
        int minY = bitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int alpha = (bitmap.getPixel(x, y) >> 24) & 255;
                if (alpha > 0) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        // Fully transparent bitmap: nothing to keep
        if (maxX < minX || maxY < minY) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    public void clearPoints() {
        cropPoints.clear();
        invalidate();
    }

    public Bitmap createCroppedBitmap() {

        Bitmap output = null;

        try {

            output =
                    Bitmap.createBitmap(bounds.width(), bounds.height(),
                            Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);

            final Path path = new Path();

            // The path has no moveTo, so it begins at the origin and joins every recorded point
            // with straight lines.
            for (int i = 0; i < cropPoints.size(); i++) {
                path.lineTo(cropPoints.get(i).x, cropPoints.get(i).y);
            }

            // The default fill style paints the enclosed area, and the 8 pixel blur softens its
            // edge.
            paint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
            canvas.drawPath(path, paint);

            // SRC_IN keeps the image only where the mask already has alpha, so everything outside
            // the outline stays transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            final Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawBitmap(this.image, null, rect, paint);

        }

        catch (NullPointerException e) {
            e.printStackTrace();
        }

        catch (Exception e) {
            e.printStackTrace();
        }


        assert output != null;
        return trimTransparent(output);
    }

    public void setBounds(int width, int height) {
        bounds.set(0, 0, width, height);
    }

    public List<Point> getCropPoints() {
        return cropPoints;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(this.image, null, bounds, null);


        Path path = new Path();
        Point point;
        boolean firstSegment = true;
        // Walks the points two at a time: index 0 starts the path, each later even index with a
        // successor is the control point of a curve ending at the next point, and a trailing even
        // index gets a straight line. Five points give moveTo p0, quadTo p2 to p3, lineTo p4.
        for (int i = 0; i < cropPoints.size(); i += 2) {
            point = cropPoints.get(i);
            if (firstSegment) {
                path.moveTo(point.x, point.y);
                firstSegment = false;
            } else if (i < cropPoints.size() - 1) {
                Point point2 = cropPoints.get(i + 1);
                path.quadTo(point.x, point.y, point2.x, point2.y);
            } else {
                lastPoint = cropPoints.get(i);
                path.lineTo(point.x, point.y);
            }
        }
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Point point = new Point();
        point.x = (int) motionEvent.getX();
        point.y = (int) motionEvent.getY();
        // A new touch reopens the outline, but points from earlier strokes stay until clearPoints.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            open = true;
            firstPoint = point;
        }
        if (open) {
            if (snapToFirst) {
                if (isNearPoint(firstPoint, point)) {
                    cropPoints.add(firstPoint);
                    open = false;
                } else {
                    cropPoints.add(point);
                }
            } else {
                cropPoints.add(point);
            }
        }
        invalidate();
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            lastPoint = point;
            // On lift, a stroke of more than 12 points that did not end next to its start is
            // closed by appending the first point.
            if (open && cropPoints.size() > 12 && !isNearPoint(firstPoint, lastPoint)) {
                open = false;
                cropPoints.add(firstPoint);
            }
        }
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        image = bitmap;
    }

}
