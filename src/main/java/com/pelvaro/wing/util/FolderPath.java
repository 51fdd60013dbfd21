/*
 * Splits a slash-separated path into its non-empty parts once, at construction. The name, the
 * parent and the normalized string are all derived from that part array. Each parent is a new
 * object over a shorter copy of the array, so repeated getParent calls reach the root, whose
 * parent is null.
 */
package com.pelvaro.wing.util;

/**
 * A "/"-separated folder path such as "/A/B"; null, "" and "/" are the root.
 */
public class FolderPath {

    private String[] parts;

    /** Leading, trailing and repeated "/" are ignored. */
    public FolderPath(String path) {
        this(split(path));
    }

    private FolderPath(String[] parts) {
        this.parts = parts;
    }

    private static String[] split(String path) {
        if (path == null) return new String[0];
        // split drops trailing empty strings but keeps leading and repeated ones, so "/A//B/"
        // gives ["", "A", "", "B"]. The loop below keeps only A and B.
        String[] raw = path.split("/");
        int n = 0;
        for (int i = 0; i < raw.length; i++) {
            // This compacts the array in place. n never runs ahead of i, so no entry is
            // overwritten before it has been read.
            if (raw[i].length() > 0) raw[n++] = raw[i];
        }
        String[] parts = new String[n];
        System.arraycopy(raw, 0, parts, 0, n);
        return parts;
    }

    /** @return the last part, or "" for the root */
    public String getName() {
        return (parts.length == 0) ? "" : parts[parts.length - 1];
    }

    /** @return the parent's path string, or null for the root */
    public String getParentPath() {
        FolderPath parent = getParent();
        return (parent == null) ? null : parent.toString();
    }

    /** @return the parent folder, or null for the root */
    public FolderPath getParent() {
        if (parts.length == 0) return null;
        String[] parentParts = new String[parts.length - 1];
        System.arraycopy(parts, 0, parentParts, 0, parentParts.length);
        return new FolderPath(parentParts);
    }

    public String toString() {
        // The root prints as "/", and any other path as "/A/B" whatever slashes it was given, so
        // "A/B/" and "//A/B" both give "/A/B".
        if (parts.length == 0) return "/";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append('/').append(parts[i]);
        }
        return sb.toString();
    }
}
