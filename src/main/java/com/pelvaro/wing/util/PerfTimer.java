/*
 * Traces a label with the milliseconds since the previous traced mark, or since class load for the
 * first, and measures nothing while the Perf tag is off.
 */
package com.pelvaro.wing.util;

import com.pelvaro.wi.util.Trace;

/**
 * Traces labelled time marks, with the milliseconds since the previous mark, under the "Perf" tag.
 */
public class PerfTimer {

    private static final PerfTimer SOURCE = new PerfTimer();
    private static long last = System.currentTimeMillis();

    private PerfTimer() {
    }

    public static void record(String label) {
        if (!Trace.enabled("Perf")) return;
        long now = System.currentTimeMillis();
        long elapsed;
        // Reading and updating last under one lock gives each caller its own interval, e.g. marks
        // taken at 100 and 130 trace +30ms.
        synchronized (SOURCE) {
            elapsed = now - last;
            last = now;
        }
        Trace.trace(SOURCE, label + " +" + elapsed + "ms");
    }
}
