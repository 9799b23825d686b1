/*
 * Fills its whole bounds with the colour ColorStateShape picks for the current state, scaled by
 * its alpha.
 */
package quanero.apps.weddingcardmaker.shapes;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;

public class RectangleShape extends ColorStateShape {
    public RectangleShape(ColorStateList stateColors) {
        super(stateColors);
    }

    @Override
    void drawShape(Canvas canvas, Paint paint) {
        canvas.drawRect(getBounds(), paint);
    }
}
