/*
 * Mutable holder for one text sticker's style, read and written only through its getters and
 * setters. No setter checks or converts its value, so any range rule belongs to the callers. Every
 * field starts at Java's default of null or zero, except alpha, which starts at 1f.
 */
package quanero.apps.weddingcardmaker;

/**
 * The stored style of one text sticker. textAlpha and shadowAlpha are the colour bars' progress
 * values (kept so the bars can be restored), not alpha values; shadowOffset is the shadow bar's
 * value, while shadowRadius/Dx/Dy are the pixel values actually drawn.
 */
public class TextProperties {
    /**
     * Null until setText is called, so a fresh object returns null here.
     */
    private String text;
    /**
     * Also null on a fresh object.
     */
    private String category;
    private int textSize;
    private int textAlpha;
    private int shadowAlpha;
    private float shadowOffset;
    private int width;
    private int height;
    /**
     * Defaults to 0, which as an ARGB colour int is fully transparent.
     */
    private int shadowColor;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    /**
     * An index, not a font; 0 by default, so a fresh object selects the first entry of whatever
     * list the caller indexes.
     */
    private int fontIndex;
    /**
     * Also 0 by default, a fully transparent colour int, until setTextColor is called.
     */
    private int textColor;
    /**
     * The only field with a non-zero default.
     */
    private float alpha = 1f;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public void setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
    }

    public int getShadowAlpha() {
        return shadowAlpha;
    }

    public void setShadowAlpha(int shadowAlpha) {
        this.shadowAlpha = shadowAlpha;
    }

    public float getShadowOffset() {
        return shadowOffset;
    }

    public void setShadowOffset(float shadowOffset) {
        this.shadowOffset = shadowOffset;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public void setShadowDx(float shadowDx) {
        this.shadowDx = shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public void setShadowDy(float shadowDy) {
        this.shadowDy = shadowDy;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
