/*
 * Base drawable that paints a subclass's shape in the colour its ColorStateList gives for the
 * current state, scaled by the drawable's own alpha. setState looks up the colour and redraws when
 * it changes, and draw sets up the paint and hands it to drawShape.
 */
package quanero.apps.weddingcardmaker.shapes;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class ColorStateShape extends Drawable {

    private final Paint paint;
    private ColorStateList stateColors;
    private int currentColor;
    private int alpha = 255;

    ColorStateShape(ColorStateList stateColors) {
        this.setStateColors(stateColors);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private boolean updateColor(int[] stateSet) {
        // Passing currentColor as the fallback keeps the last colour when the state set matches no
        // entry.
        final int newColor = stateColors.getColorForState(stateSet, currentColor);
        if (newColor != currentColor) {
            currentColor = newColor;
            invalidateSelf();
            return true;
        }
        return false;
    }

    int scaleAlpha(int alpha) {
        // Turns this.alpha 0–255 into a 0–256 factor so 255 leaves the colour's alpha unchanged;
        // with this.alpha 128 and alpha 200, 200*129>>8 gives 100.
        return alpha * (this.alpha + (this.alpha >> 7)) >> 8;
    }

    public void setStateColors(ColorStateList stateColors) {
        this.stateColors = stateColors;
        currentColor = stateColors.getDefaultColor();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(currentColor);
        paint.setAlpha(scaleAlpha(Color.alpha(currentColor)));
        drawShape(canvas, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public boolean isStateful() {
        return (stateColors.isStateful() || super.isStateful());
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public boolean setState(int[] stateSet) {
        boolean handled = super.setState(stateSet);
        // updateColor is evaluated first, so the colour updates even when the base class reports
        // no change.
        return updateColor(stateSet) || handled;
    }

    abstract void drawShape(Canvas canvas, Paint paint);
}
