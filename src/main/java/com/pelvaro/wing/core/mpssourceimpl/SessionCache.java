/*
 * Holds two independent session sets chosen by the wantActive flag, so a fetch that includes
 * active sessions never overwrites a disconnected-only one. Both start null, and reads and writes
 * are synchronized.
 */
package com.pelvaro.wing.core.mpssourceimpl;

/**
 * The user's sessions as last fetched: one set including active sessions, one of disconnected
 * sessions only.
 */
class SessionCache {
    private AppSet withActive;
    private AppSet disconnectedOnly;

    /** @return the set stored for that kind of request, or null */
    synchronized AppSet getSessions(boolean wantActive) {
        return wantActive ? withActive : disconnectedOnly;
    }

    synchronized void setSessions(AppSet sessions, boolean wantActive) {
        if (wantActive) {
            withActive = sessions;
        } else {
            disconnectedOnly = sessions;
        }
    }
}
