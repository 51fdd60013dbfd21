/*
 * Signals that the service wants the request repeated, wrapping the transaction status failure as
 * its cause. The delay hint starts at -1 and the reason and key at null. Whoever throws it fills
 * in what the service gave through the setters, so a catcher must read -1 and null as "not given".
 * As a SourceIOException, it is also caught by handlers of that type.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;

/** The service asked for the request to be made again later, with an optional delay, reason and key. */
public class RetryRequiredException extends SourceIOException {

    private int retryDelayHint = -1;
    private String retryReason;
    private String retryKey;

    public RetryRequiredException(TransactionStatusException cause) {
        super(cause);
    }

    public void setRetryDelayHint(int retryDelayHint) {
        this.retryDelayHint = retryDelayHint;
    }

    /** @return the suggested delay before retrying, or -1 when none was given. */
    public int getRetryDelayHint() {
        return retryDelayHint;
    }

    public void setRetryReason(String retryReason) {
        this.retryReason = retryReason;
    }

    public String getRetryReason() {
        return retryReason;
    }

    public void setRetryKey(String retryKey) {
        this.retryKey = retryKey;
    }

    public String getRetryKey() {
        return retryKey;
    }
}
