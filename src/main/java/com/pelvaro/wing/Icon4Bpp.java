/*
 * An Icon whose colour depth is always 4 bits per pixel.
 */
package com.pelvaro.wing;

/** An icon with 4 bits per pixel. */
public class Icon4Bpp extends Icon {

    public Icon4Bpp(byte[] data, int size) {
        super(data, size, 4);
    }
}
