/*
 * Decides per tag whether diagnostic tracing is on and prints trace lines to standard error.
 * enabled reads the system property on every call, splits it on commas and trims each part, so "a,
 * b" enables tags "a" and "b" and "*" enables all. traceIf takes the result of enabled as a
 * boolean and prints only when it is true. trace prefixes each line with the source's simple class
 * name, or "null".
 */
package com.pelvaro.wi.util;

/** Diagnostic tracing to standard error, switched on per tag by the system property "pelvaro.trace". */
public class Trace {

    private Trace() {
    }

    /** @return true when "pelvaro.trace" (a comma list) holds the tag or "*". */
    public static boolean enabled(String tag) {
        String tags = System.getProperty("pelvaro.trace");
        if (tags == null) {
            return false;
        }
        String[] parts = tags.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.equals("*") || part.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    public static void trace(Object source, String msg) {
        String name = source == null ? "null" : source.getClass().getSimpleName();
        System.err.println("[trace] " + name + ": " + msg);
    }

    public static void traceIf(boolean enabled, Object source, String msg) {
        if (enabled) {
            trace(source, msg);
        }
    }

    public static void traceIf(boolean enabled, Object source, String msg, Object exception) {
        if (enabled) {
            trace(source, msg + ": " + exception);
        }
    }
}
