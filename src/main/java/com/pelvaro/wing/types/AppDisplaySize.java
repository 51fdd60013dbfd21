/*
 * Encodes a window size as the text toString returns. The private constructor means the four
 * factory methods are the only ways to build one, which limits values to these four formats.
 */
package com.pelvaro.wing.types;

/** The window size an application asks for: pixels, a percentage of the screen, full screen or seamless. */
public class AppDisplaySize {

    private String text;

    private AppDisplaySize(String text) {
        this.text = text;
    }

    public static AppDisplaySize fromPixels(int width, int height) {
        // For example, 1024 and 768 give "1024x768". The numbers are not checked, so zero or
        // negative values pass through.
        return new AppDisplaySize(width + "x" + height);
    }

    public static AppDisplaySize fromPercentage(int percent) {
        return new AppDisplaySize(percent + "%");
    }

    public static AppDisplaySize fromFullScreen() {
        return new AppDisplaySize("fullscreen");
    }

    public static AppDisplaySize fromSeamless() {
        return new AppDisplaySize("seamless");
    }

    /** @return "800x600", "75%", "fullscreen" or "seamless". */
    public String toString() {
        return text;
    }
}
