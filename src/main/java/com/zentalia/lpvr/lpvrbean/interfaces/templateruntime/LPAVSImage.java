/*
 * Describes one picture for the body, weather and player-info messages as a url and a pixel width
 * and height. The constructor sets these values, and with no setters nothing changes them
 * afterwards.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * An image of a display message: url and size in pixels (0 when not given).
 */
public class LPAVSImage {
    private String url;
    private int widthPixels;
    private int heightPixels;

    public LPAVSImage(String url, int widthPixels, int heightPixels) {
        this.url = url;
        this.widthPixels = widthPixels;
        this.heightPixels = heightPixels;
    }

    public String getUrl() {
        return url;
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public int getHeightPixels() {
        return heightPixels;
    }
}
