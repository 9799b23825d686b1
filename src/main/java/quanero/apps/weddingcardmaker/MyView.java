package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The crop screen's picture: one finger drags it, two fingers pinch-zoom it. The image matrix
 * always holds what is shown, since the crop draws the photo with it.
 */
public class MyView extends AppCompatImageView {

    /**
     * Every change goes into this matrix first and is then pushed with setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    private int lastPointerCount;

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the point between the fingers, so that point stays under them.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getScaleType() != ScaleType.MATRIX) {
                // Start from the matrix the current scale type gave, so the picture doesn't jump.
                // A new photo is set with CENTER_CROP again, so this runs once per photo.
                matrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
            }
            // The detector sees every event before the drag code, so one move can both zoom and
            // pan.
            scaleDetector.onTouchEvent(event);

            // Drag by the centre of the fingers; when a finger comes or goes that centre moves,
            // so it is taken again instead of dragging.
            float x = 0;
            float y = 0;
            int count = event.getPointerCount();
            // On ACTION_POINTER_UP the lifting finger is still in the event, so it is left out of
            // the centre.
            int upIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            int used = 0;
            for (int i = 0; i < count; i++) {
                if (i != upIndex) {
                    x += event.getX(i);
                    y += event.getY(i);
                    used++;
                }
            }
            // used is never 0: ACTION_UP is not POINTER_UP, so the last finger is still counted.
            x /= used;
            y /= used;
            // Two fingers at (100, 100) and (200, 200) centre at (150, 150); both moving 10 px
            // right move the picture 10 px.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && used == lastPointerCount) {
                matrix.postTranslate(x - lastX, y - lastY);
                setImageMatrix(matrix);
            }
            lastX = x;
            lastY = y;
            lastPointerCount = used;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always true, so this view keeps the whole gesture, even after an exception.
        return true;
    }
}
