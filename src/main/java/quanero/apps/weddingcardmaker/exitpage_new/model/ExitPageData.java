package quanero.apps.weddingcardmaker.exitpage_new.model;

import java.io.Serializable;

/**
 * Serializable holder for one exit page's text styling and image; alignment stays 0 until set.
 */
public class ExitPageData implements Serializable {
    private String text;
    private String fontName;
    private String colorHex;
    private String imagePath;
    private int alignment;

    /**
     * Copies the argument, not this instance, into a new object; strings are shared, not
     * duplicated.
     */
    public ExitPageData copy(ExitPageData original){
        ExitPageData copy = new ExitPageData();
        copy.setText(original.text);
        copy.setFontName(original.fontName);
        copy.setColorHex(original.colorHex);
        copy.setImagePath(original.imagePath);
        copy.setAlignment(original.alignment);
        return copy;
    }

    public String getFontName() {
        return fontName;
    }

    public String getText() {
        return text;
    }

    public String getColorHex() {
        return colorHex;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }
}
