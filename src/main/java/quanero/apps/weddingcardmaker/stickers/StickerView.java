package quanero.apps.weddingcardmaker.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The card's text layer: draws its stickers in the order added and lets the user select, move,
 * scale, rotate, flip, edit and delete them. A touch that lands on no sticker (or on a locked
 * view) is not taken, so the card below gets it.
 */
public class StickerView extends View {

    public interface OnStickerOperationListener {
        void onStickerDown(Sticker sticker);

        void onStickerSelected(Sticker sticker);

        void onStickerReleased(Sticker sticker);

        void onStickerMoved(Sticker sticker);

        /** A tap: the sticker was touched and let go without moving. */
        void onStickerEdited(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        /** The edit handle of the selected sticker was tapped. */
        void onStickerTextEditRequested();

        /** The sticker was double tapped. */
        void onStickerTextEdit(Sticker sticker);

        void onStickerDismissed(Sticker sticker);
    }

    /**
     * Stickers are drawn in list order, so the last one added is on top.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    // Handle icons by corner, see Sticker.TOP_LEFT etc.
    private final Drawable[] icons;
    private final Paint borderPaint;
    private final int iconRadius;
    private final int touchSlop;
    private Sticker current;
    private boolean locked, constrained;
    private OnStickerOperationListener listener;

    // The gesture in progress: the sticker it acts on, the handle grabbed (-1 for a drag) and
    // where it started.
    private Sticker touched;
    private int handle;
    private float downX, downY;
    private boolean moved, doubleTap;
    private final Matrix downMatrix = new Matrix();
    private PointF downCenter;
    // The last tap, to spot a double tap.
    private Sticker lastTapSticker;
    private long lastTapTime;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icons = Sticker.loadHandleIcons(context);
        borderPaint = Sticker.borderPaint(context);
        iconRadius = (int) (12 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public List<Sticker> getStickers() {
        // The caller gets a copy, so changing it does not add or remove stickers here.
        return new ArrayList<>(stickers);
    }

    public int getStickersCount() {
        return stickers.size();
    }

    /**
     * Scales the sticker to fit the view, divided by size, and centres it on a spot: row 1 to 6
     * are the invitation's rows from top to bottom; row 0 uses position ("Top" a quarter down,
     * anything else the middle). orientation is not needed here, as size already differs by
     * orientation. The new sticker is selected.
     */
    public void addSticker(float size, Sticker sticker, int orientation, String position, int row) {
        // For example, a 1000 x 800 view, a 500 x 200 sticker and size 2 give min(2, 4) / 2 = 1.
        float scale = Math.min((float) getWidth() / sticker.getWidth(),
                (float) getHeight() / sticker.getHeight()) / size;
        float centerX = getWidth() / 2f;
        float centerY;
        if (row > 0)
            centerY = getHeight() * row / 7f;
        else if ("Top".equals(position))
            centerY = getHeight() / 4f;
        else
            centerY = getHeight() / 2f;
        Matrix matrix = sticker.getMatrix();
        // Translating first puts the sticker's centre on the spot. Scaling about that spot then
        // leaves the centre where it is.
        matrix.setTranslate(centerX - sticker.getWidth() / 2f, centerY - sticker.getHeight() / 2f);
        matrix.postScale(scale, scale, centerX, centerY);
        if (constrained)
            keepInside(sticker);
        stickers.add(sticker);
        // The listener hears onStickerSelected for every added sticker.
        selectSticker(sticker);
    }

    /**
     * notify says whether the listener hears of it through onStickerDismissed.
     */
    public void removeSticker(Sticker sticker, boolean notify) {
        stickers.remove(sticker);
        // This stops handles being drawn for a sticker that is no longer in the list.
        if (current == sticker)
            current = null;
        if (notify && listener != null)
            listener.onStickerDismissed(sticker);
        invalidate();
    }

    public void selectSticker(Sticker sticker) {
        current = sticker;
        if (listener != null)
            listener.onStickerSelected(sticker);
        invalidate();
    }

    public void deselectAll() {
        current = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker sticker : stickers)
            sticker.draw(canvas);
        if (current != null)
            current.drawHandles(canvas, borderPaint, icons, iconRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the views below take the whole gesture.
        if (locked)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(event, x, y);
            case MotionEvent.ACTION_MOVE:
                if (touched == null)
                    return false;
                // Jitter within touchSlop still counts as a tap. Once the touch has moved, it
                // stays moved until the next down.
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop)
                    moved = true;
                if (moved) {
                    // follow starts from the matrix saved at the down event, so each move is
                    // measured from where the gesture began.
                    touched.follow(handle, downMatrix, downCenter, downX, downY, x, y);
                    if (constrained)
                        keepInside(touched);
                    // Only drags report onStickerMoved; scaling does not.
                    if (handle == -1 && listener != null)
                        listener.onStickerMoved(touched);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                onUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends with no release, tap, flip or delete callbacks.
                touched = null;
                return true;
        }
        // Other actions, such as a second pointer, are taken and ignored.
        return true;
    }

    private boolean onDown(MotionEvent event, float x, float y) {
        downX = x;
        downY = y;
        moved = false;
        doubleTap = false;
        // The selected sticker's handles come first, as they stick out over other stickers.
        handle = current == null ? -1 : current.findHandle(x, y, icons, iconRadius);
        if (handle != -1) {
            touched = current;
        } else {
            touched = null;
            // The search runs from the end of the list, so the topmost sticker under the finger
            // wins.
            for (int i = stickers.size() - 1; i >= 0 && touched == null; i--) {
                if (stickers.get(i).contains(x, y))
                    touched = stickers.get(i);
            }
            if (touched == null)
                return false;
            if (listener != null)
                listener.onStickerDown(touched);
            selectSticker(touched);
            // The second down on the same sticker within the double-tap timeout of the last tap's
            // up counts as a double tap. Clearing lastTapSticker stops a third tap from counting
            // again.
            if (touched == lastTapSticker && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                doubleTap = true;
                lastTapSticker = null;
                if (listener != null)
                    listener.onStickerTextEdit(touched);
            }
        }
        // The saved matrix and centre are the fixed reference that every move of this gesture
        // measures from.
        downMatrix.set(touched.getMatrix());
        downCenter = touched.getCenter();
        return true;
    }

    private void onUp(MotionEvent event) {
        if (touched == null)
            return;
        if (handle == -1 || handle == Sticker.BOTTOM_RIGHT) {
            if (listener != null)
                listener.onStickerReleased(touched);
            // The second tap of a double tap neither fires onStickerEdited nor becomes the start
            // of a new double tap.
            if (handle == -1 && !moved && !doubleTap) {
                lastTapSticker = touched;
                lastTapTime = event.getEventTime();
                if (listener != null)
                    listener.onStickerEdited(touched);
            }
        } else if (!moved) {
            if (handle == Sticker.TOP_LEFT) {
                removeSticker(touched, true);
            } else if (handle == Sticker.TOP_RIGHT) {
                touched.setFlipped(!touched.isFlipped());
                if (listener != null)
                    listener.onStickerFlipped(touched);
            } else if (listener != null) {
                listener.onStickerTextEditRequested();
            }
        }
        touched = null;
        invalidate();
    }

    /**
     * Shifts the sticker back inside the view, left/top edge first when it is larger than the view.
     */
    private void keepInside(Sticker sticker) {
        RectF bounds = sticker.getBounds();
        float dx = 0, dy = 0;
        // For example, in a 500 px view, bounds of 450..550 give dx = -50. For bounds of
        // -100..600, dx would first be -100, but the left check then sets it to 100, so the left
        // edge lands at 0.
        if (bounds.right > getWidth())
            dx = getWidth() - bounds.right;
        if (bounds.left + dx < 0)
            dx = -bounds.left;
        if (bounds.bottom > getHeight())
            dy = getHeight() - bounds.bottom;
        if (bounds.top + dy < 0)
            dy = -bounds.top;
        sticker.getMatrix().postTranslate(dx, dy);
    }
}
