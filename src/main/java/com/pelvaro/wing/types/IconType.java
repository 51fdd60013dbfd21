/*
 * Stores an icon's size, colour depth and format as given to the constructor.
 */
package com.pelvaro.wing.types;

/** Describes one available icon image: size in pixels, colour depth in bits and data format. */
public class IconType {

    private int size;
    private int colorDepth;
    private String format;

    public IconType(int size, int colorDepth, String format) {
        this.size = size;
        this.colorDepth = colorDepth;
        this.format = format;
    }
}
