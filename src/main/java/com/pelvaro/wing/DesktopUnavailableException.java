/*
 * A resource-use failure for a desktop that carries no resource id. The message is "Desktop
 * unavailable: " followed by the reason, the reason is kept for getReason, and the transaction
 * status failure becomes the cause.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.types.DesktopUnavailableErrorType;

/** A desktop cannot be used now; the reason says why. */
public class DesktopUnavailableException extends ResourceUseException {

    private DesktopUnavailableErrorType reason;

    public DesktopUnavailableException(DesktopUnavailableErrorType reason, TransactionStatusException cause) {
        super("Desktop unavailable: " + reason, null, cause);
        this.reason = reason;
    }

    public DesktopUnavailableErrorType getReason() {
        return reason;
    }
}
