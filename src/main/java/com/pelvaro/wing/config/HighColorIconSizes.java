/*
 * Holds the size mask unchanged; 6, for instance, asks for both 32px and 48px icons.
 */
package com.pelvaro.wing.config;

/**
 * The high color icon sizes to request, as a bit mask: 1 = 16px, 2 = 32px, 4 = 48px.
 */
public class HighColorIconSizes {

    private int sizes;

    public HighColorIconSizes(int sizes) {
        this.sizes = sizes;
    }

    public int getSizes() {
        return sizes;
    }
}
