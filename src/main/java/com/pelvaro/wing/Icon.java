/*
 * Holds an icon's raw bytes with its square size in pixels and its colour depth in bits per pixel,
 * all fixed at construction; size 32 and depth 8 print as "32px/8bit".
 */
package com.pelvaro.wing;

/** An icon image: raw data of a square size in pixels at a colour depth in bits per pixel. */
public class Icon {

    private byte[] data;
    private int size;
    private int colorDepth;

    public Icon(byte[] data, int size, int colorDepth) {
        this.data = data;
        this.size = size;
        this.colorDepth = colorDepth;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public int getColorDepth() {
        return colorDepth;
    }

    /** @return for example "32px/4bit". */
    public String toString() {
        return size + "px/" + colorDepth + "bit";
    }
}
