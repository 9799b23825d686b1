/*
 * Circle drawable of fixed diameter centred in its bounds that can be hidden after a short delay.
 * scheduleHide posts a task that hides it and clears running 100 ms later, while resetAnimation
 * and stop cancel that task and show the circle again. start does nothing, so running becomes true
 * only through scheduleHide.
 */
package quanero.apps.weddingcardmaker.shapes;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;

public class LoadingCircle extends ColorStateShape implements Animatable {

    private final int diameter;
    private boolean running;
    private boolean hidden;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidden = true;
            invalidateSelf();
            running = false;
        }
    };

    public LoadingCircle(ColorStateList stateColors, int diameter) {
        super(stateColors);
        this.diameter = diameter;
    }

    @Override
    public void drawShape(Canvas canvas, Paint paint) {
        if (!hidden) {
            final Rect bounds = getBounds();
            // Integer division: a diameter of 7 gives radius 3, not 3.5.
            final float radius = diameter / 2;
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
        }
    }

    public void resetAnimation() {
        hidden = false;
        running = false;
        unscheduleSelf(hideRunnable);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        return diameter;
    }

    @Override
    public int getIntrinsicWidth() {
        return diameter;
    }

    @Override
    public void start() {

    }

    public void scheduleHide() {
        // scheduleSelf goes through the drawable's callback, so the hide only happens while one is
        // attached.
        scheduleSelf(hideRunnable, SystemClock.uptimeMillis() + 100);
        running = true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        resetAnimation();

    }
}
