package quanero.apps.weddingcardmaker.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import quanero.apps.weddingcardmaker.R;

/**
 * Something drawn on a sticker layer: content of getWidth() x getHeight() placed on screen by its
 * own matrix. Hit tests map the touch back through the inverted matrix; handles sit on the
 * corners that the matrix maps, so both follow any move, scale or rotation.
 */
public abstract class Sticker {
    // Corner order used by getCorners(), findHandle() and the icons arrays.
    public static final int TOP_LEFT = 0, TOP_RIGHT = 1, BOTTOM_RIGHT = 2, BOTTOM_LEFT = 3;

    /**
     * getMatrix hands out this instance itself, so callers that change it move the sticker.
     */
    private final Matrix matrix = new Matrix();
    private boolean flipped;

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Draws the content in its own 0..width x 0..height space.
     */
    protected abstract void drawContent(Canvas canvas);

    public Matrix getMatrix() {
        return matrix;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        // Mirrored inside its own box, so the matrix (and so the handles) stays as it was.
        if (flipped)
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        drawContent(canvas);
        canvas.restore();
    }

    /**
     * Screen x, y pairs of the top-left, top-right, bottom-right and bottom-left corners.
     */
    public float[] getCorners() {
        // Corner i sits at index 2i, 2i + 1, in the order of TOP_LEFT through BOTTOM_LEFT.
        float[] points = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    public PointF getCenter() {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * Screen rectangle holding the whole (possibly rotated) sticker.
     */
    public RectF getBounds() {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        // mapRect gives an axis-aligned box. Once the sticker is rotated, this box is larger than
        // the sticker itself.
        matrix.mapRect(bounds);
        return bounds;
    }

    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix that cannot be inverted (such as one scaled to zero) is never hit.
        if (!matrix.invert(inverse))
            return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        // The edges count as inside.
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }

    /**
     * The corner whose handle (a non-null entry of icons) lies within radius of x, y, or -1.
     */
    public int findHandle(float x, float y, Drawable[] icons, float radius) {
        float[] corners = getCorners();
        // icons needs at least 4 entries. Where handles overlap, the first one in corner order
        // wins.
        for (int i = 0; i < 4; i++) {
            if (icons[i] != null && Math.hypot(x - corners[2 * i], y - corners[2 * i + 1]) <= radius)
                return i;
        }
        return -1;
    }

    /**
     * The handle icons by corner (delete, flip, scale, edit), shared by the text and image layers.
     */
    public static Drawable[] loadHandleIcons(Context context) {
        Drawable[] icons = new Drawable[4];
        icons[TOP_LEFT] = ContextCompat.getDrawable(context, R.drawable.ic_sticker_delete);
        icons[TOP_RIGHT] = ContextCompat.getDrawable(context, R.drawable.ic_sticker_flip);
        icons[BOTTOM_RIGHT] = ContextCompat.getDrawable(context, R.drawable.ic_sticker_scale);
        icons[BOTTOM_LEFT] = ContextCompat.getDrawable(context, R.drawable.ic_sticker_edit);
        return icons;
    }

    /**
     * The selection border, one pixel of density wide.
     */
    public static Paint borderPaint(Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
        return paint;
    }

    /**
     * The selection frame: a border along the mapped edges and each icon centred on its corner.
     */
    public void drawHandles(Canvas canvas, Paint borderPaint, Drawable[] icons, int radius) {
        float[] c = getCorners();
        for (int i = 0; i < 4; i++) {
            // The modulo wraps corner 3 back to corner 0, which closes the frame.
            int next = (i + 1) % 4;
            canvas.drawLine(c[2 * i], c[2 * i + 1], c[2 * next], c[2 * next + 1], borderPaint);
        }
        for (int i = 0; i < 4; i++) {
            if (icons[i] == null)
                continue;
            // Corner positions are truncated to whole pixels for the icon bounds.
            int x = (int) c[2 * i], y = (int) c[2 * i + 1];
            icons[i].setBounds(x - radius, y - radius, x + radius, y + radius);
            icons[i].draw(canvas);
        }
    }

    /**
     * Follows a gesture begun at startX, startY with startMatrix: handle -1 drags the sticker with
     * the finger, the bottom-right handle scales and rotates it, any other handle leaves it.
     */
    public void follow(int handle, Matrix startMatrix, PointF center, float startX, float startY, float x, float y) {
        if (handle == -1) {
            // Each event starts again from startMatrix, so the offsets do not add up from one
            // event to the next.
            matrix.set(startMatrix);
            matrix.postTranslate(x - startX, y - startY);
        } else if (handle == BOTTOM_RIGHT) {
            scaleAndRotate(startMatrix, center, startX, startY, x, y);
        }
    }

    /**
     * Scales and rotates startMatrix about center so that the point grabbed at startX, startY
     * follows the finger to x, y.
     */
    public void scaleAndRotate(Matrix startMatrix, PointF center, float startX, float startY, float x, float y) {
        float startDistance = (float) Math.hypot(startX - center.x, startY - center.y);
        // For example, a finger that started 100 px from the centre and is now 150 px away gives a
        // scale of 1.5.
        float scale = (float) Math.hypot(x - center.x, y - center.y) / startDistance;
        // This is the angle swept around the centre. Moving from straight right of it to straight
        // below it gives 90 degrees.
        float degrees = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x)
                - Math.atan2(startY - center.y, startX - center.x));
        matrix.set(startMatrix);
        // Both steps use the same pivot, so the centre stays where it was.
        matrix.postScale(scale, scale, center.x, center.y);
        matrix.postRotate(degrees, center.x, center.y);
    }
}
