package quanero.apps.weddingcardmaker.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import quanero.apps.weddingcardmaker.TextProperties;

/**
 * A line of text laid out with a StaticLayout inside width x height, centred both ways. The size
 * comes from a measured preview TextView, so textSize is in sp like TextView.setTextSize.
 */
public class TextSticker extends Sticker {
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private StaticLayout layout;
    private String text = "";
    private int width, height;
    private TextProperties properties;

    public TextSticker(Context context, int width, int height, float textSize) {
        this.width = width;
        this.height = height;
        // applyDimension turns sp into pixels with the display's scaled density, so 20 sp at a
        // scaled density of 2 gives a 40 px text size.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // This does not lay the text out again. Call update() before the new text can show,
        // because drawContent only lays out when there is no layout yet.
        this.text = text;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setShadow(int color, float radius, float dx, float dy) {
        paint.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * Keeps the sticker's centre where it was, so retyped text grows to both sides.
     */
    public void setSize(int width, int height) {
        // Shifts by half the change in size. Width 200 to 240 moves the origin 20 left, so the
        // centre stays put.
        getMatrix().preTranslate((this.width - width) / 2f, (this.height - height) / 2f);
        this.width = width;
        this.height = height;
    }

    /**
     * Lays the text out again for the current text, size and typeface. Colour and shadow live in
     * the paint the layout draws with, so they show without this.
     */
    @SuppressWarnings("deprecation")
    public void update() {
        // The StaticLayout constructor (not its Builder) still works on API 21.
        layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER,
                1f, 0f, false);
    }

    public TextProperties getProperties() {
        return properties;
    }

    /**
     * Keeps props as this sticker's stored style and takes its text, size, colour and shadow.
     * The typeface is set by the caller, which knows the font files.
     */
    public void applyProperties(TextProperties props) {
        properties = props;
        text = props.getText();
        // Unlike setSize, the matrix is not moved here, and the text is not laid out again until
        // update() runs.
        width = props.getWidth();
        height = props.getHeight();
        setTextColor(props.getTextColor());
        setShadow(props.getShadowColor(), props.getShadowRadius(), props.getShadowDx(), props.getShadowDy());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // The first draw lays the text out if update() has not been called yet.
        if (layout == null)
            update();
        canvas.save();
        // Centres the block vertically: height 100 with a 40 px layout moves it down 30. If the
        // text is taller than the sticker, the offset is negative.
        canvas.translate(0, (height - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
