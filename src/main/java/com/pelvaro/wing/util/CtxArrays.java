/*
 * Provides static array helpers; the private constructor prevents instances.
 */
package com.pelvaro.wing.util;

/**
 * Array helpers.
 */
public class CtxArrays {

    private CtxArrays() {
    }

    /**
     * Splits an array into consecutive chunks of chunkSize entries; the last chunk holds the rest.
     * An empty array gives no chunks.
     */
    public static String[][] chunk(String[] array, int chunkSize) {
        // This is ceiling division: 10 entries with chunkSize 4 give (10 + 3) / 4 = 3 chunks. A
        // chunkSize of 0 throws ArithmeticException.
        String[][] chunks = new String[(array.length + chunkSize - 1) / chunkSize][];
        for (int i = 0; i < chunks.length; i++) {
            int start = i * chunkSize;
            // Only the last chunk can be shorter; with 10 entries it starts at 8 and holds 10 - 8
            // = 2.
            chunks[i] = new String[Math.min(chunkSize, array.length - start)];
            System.arraycopy(array, start, chunks[i], 0, chunks[i].length);
        }
        return chunks;
    }
}
