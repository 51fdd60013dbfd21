/*
 * Holds MIME type and extension arrays as passed, without copying, and returns the same arrays.
 * App builds each one from a file-type element's mime and extension children.
 */
package com.pelvaro.wing.types;

/** A file type an application opens, given by MIME types and file name extensions. */
public class FileType {

    private String[] mimeTypes;
    private String[] extensions;

    public FileType(String[] mimeTypes, String[] extensions) {
        this.mimeTypes = mimeTypes;
        this.extensions = extensions;
    }

    public String[] getSupportedMIMETypes() {
        return mimeTypes;
    }

    public String[] getSupportedExtensions() {
        return extensions;
    }
}
