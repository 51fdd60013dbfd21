/*
 * Names three reasons a desktop cannot be reached; no details are attached.
 */
package com.pelvaro.wing.types;

/** Why a desktop cannot be used now. */
public enum DesktopUnavailableErrorType {
    NO_AVAILABLE_WORKSTATION, OPERATION_IN_PROGRESS, WORKSTATION_IN_MAINTENANCE
}
