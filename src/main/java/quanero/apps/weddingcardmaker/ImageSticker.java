package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import quanero.apps.weddingcardmaker.stickers.Sticker;

/**
 * One picture on the card, in a view as large as the text layer. The picture has its own matrix
 * (a Sticker drawing the bitmap, so it shares the hit tests and handles of the text stickers);
 * a touch outside it is not taken, so it reaches the views below.
 */
public class ImageSticker extends View {

    /**
     * Callbacks for the picture's gestures; the sticker neither deletes nor mirrors anything
     * itself, it only reports the tap.
     */
    public interface OnImageStickerOperationListener {
        void onFocusLost(ImageSticker imageSticker);

        /** The flip handle was tapped; the listener mirrors the bitmap and calls setFlipBitmap. */
        void onFlip(Bitmap bitmap);

        void onDelete();

        void onSelected(ImageSticker imageSticker);
    }

    /**
     * Used only by setBitmap to size and centre a new bitmap.
     */
    private final int layerWidth, layerHeight;
    private Bitmap bitmap;
    /**
     * Reads the bitmap field on every call, so swapping the bitmap changes what is drawn and
     * hit-tested while the matrix stays.
     */
    private final Sticker picture = new Sticker() {
        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }

        @Override
        protected void drawContent(Canvas canvas) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    };
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint;
    // Handle icons by corner; there is no edit handle for a picture.
    private final Drawable[] icons;
    private final int iconRadius;
    private final int touchSlop;
    private boolean inEdit;
    private OnImageStickerOperationListener listener;

    // The gesture in progress: the handle grabbed (-1 for a drag) and where it started.
    private boolean touching, moved;
    private int handle;
    private float downX, downY;
    private final Matrix downMatrix = new Matrix();
    private PointF downCenter;

    public ImageSticker(Context context, int width, int height) {
        super(context);
        layerWidth = width;
        layerHeight = height;
        icons = Sticker.loadHandleIcons(context);
        // Clears the bottom-left icon, leaving top-left (delete) and top-right (flip) as the
        // handles a tap acts on in onTouchEvent.
        icons[Sticker.BOTTOM_LEFT] = null;
        borderPaint = Sticker.borderPaint(context);
        // 12 dp in pixels; at density 3 this is 36 px.
        iconRadius = (int) (12 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOperationListener(OnImageStickerOperationListener listener) {
        this.listener = listener;
    }

    public void setImageResource(int resId) {
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Shows the bitmap at half the layer's size (keeping its shape), in the middle of the layer.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The smaller fit ratio, halved: a 2000 x 1000 bitmap on a 1000 x 800 layer gives min(0.5,
        // 0.8) / 2 = 0.25, so it shows at 500 x 250 and is moved to (250, 275).
        float scale = Math.min((float) layerWidth / bitmap.getWidth(), (float) layerHeight / bitmap.getHeight()) / 2;
        Matrix matrix = picture.getMatrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((layerWidth - bitmap.getWidth() * scale) / 2f, (layerHeight - bitmap.getHeight() * scale) / 2f);
        invalidate();
    }

    /**
     * Swaps in the mirrored bitmap; the matrix, and so the place on the card, stays.
     */
    public void setFlipBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Handles are drawn and answer touches only while in edit.
     */
    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null)
            return;
        picture.draw(canvas);
        if (inEdit)
            picture.drawHandles(canvas, borderPaint, icons, iconRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (bitmap == null)
                    return false;
                // Handles are only searched while in edit; -1 means the body is being dragged.
                handle = inEdit ? picture.findHandle(x, y, icons, iconRadius) : -1;
                // Returning false lets a touch outside the picture reach the views below; while in
                // edit it also ends the focus.
                if (handle == -1 && !picture.contains(x, y)) {
                    if (inEdit && listener != null)
                        listener.onFocusLost(this);
                    return false;
                }
                touching = true;
                moved = false;
                downX = x;
                downY = y;
                // The gesture is applied from the state at down, not step by step, so errors don't
                // build up over many moves.
                downMatrix.set(picture.getMatrix());
                downCenter = picture.getCenter();
                // Only a touch on the body selects; grabbing a handle does not.
                if (handle == -1 && listener != null)
                    listener.onSelected(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touching)
                    return false;
                // Movement within the touch slop is still a tap; once past it, moved stays true
                // for the rest of the gesture.
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop)
                    moved = true;
                if (moved) {
                    picture.follow(handle, downMatrix, downCenter, downX, downY, x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Delete and flip fire only for a handle tapped without moving; a dragged handle
                // only follows the finger.
                if (touching && !moved && listener != null) {
                    if (handle == Sticker.TOP_LEFT)
                        listener.onDelete();
                    else if (handle == Sticker.TOP_RIGHT)
                        listener.onFlip(bitmap);
                }
                touching = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture fires neither delete nor flip.
                touching = false;
                return true;
        }
        return true;
    }
}
