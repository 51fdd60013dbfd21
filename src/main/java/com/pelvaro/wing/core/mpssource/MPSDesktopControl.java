/*
 * Declares the power-off action for a published desktop, which takes the caller's context and can
 * fail with token, missing-resource, resource-use or I/O exceptions.
 */
package com.pelvaro.wing.core.mpssource;

import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.NoSuchResourceException;
import com.pelvaro.wing.ResourceUseException;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.core.Context;

/**
 * Behaviour of a published desktop that the user may power off.
 */
public interface MPSDesktopControl {

    void powerOff(Context ctx) throws AccessTokenException, NoSuchResourceException, ResourceUseException, SourceIOException;
}
