/*
 * Serializable bean that pairs text styling settings (text, font name, colour hex, image path,
 * alignment) with an app entry (name, icon link, local icon path, store link and version number).
 * Every field is a plain get and set pair without validation.
 */
package quanero.apps.weddingcardmaker.exitpage_new.model;

import java.io.Serializable;

public class ExitPageData implements Serializable {
    private String text;
    private String fontName;
    private String colorHex;
    private String imagePath;
    private int alignment;
    private String appName;
    private String appIconLink;
    private String localPathForAppIcon;
    private String appPlayStoreLink;
    private int versionNumber;

    /**
     * Builds the copy from the argument, not from this instance. Only text, font name, colour,
     * image path and alignment carry over, so the app name, links, local icon path and version
     * number come back null or zero.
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

    // Exit ads entry, filled by ExitActivity from the ads file or FallbackAds
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppIconLink() {
        return appIconLink;
    }

    public void setAppIconLink(String appIconLink) {
        this.appIconLink = appIconLink;
    }

    /**
     * A separate field from appIconLink, so each must be set on its own.
     */
    public String getLocalPathForAppIcon() {
        return localPathForAppIcon;
    }

    public void setLocalPathForAppIcon(String localPathForAppIcon) {
        this.localPathForAppIcon = localPathForAppIcon;
    }

    public String getAppPlayStoreLink() {
        return appPlayStoreLink;
    }

    public void setAppPlayStoreLink(String appPlayStoreLink) {
        this.appPlayStoreLink = appPlayStoreLink;
    }

    /**
     * Zero until setVersionNumber is called.
     */
    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }
}
