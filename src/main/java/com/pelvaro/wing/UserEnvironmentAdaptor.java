package com.pelvaro.wing;

import java.util.Map;

/** What the host offers for one user's session. */
public interface UserEnvironmentAdaptor {

    /** @return a map kept for the length of the user's session. */
    Map getSessionState();
}
