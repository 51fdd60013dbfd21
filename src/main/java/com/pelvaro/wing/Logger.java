/*
 * Two logging entry points, one of which also names the object reporting the message.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.util.LocalizableString;

/** The host's diagnostic log. */
public interface Logger {

    void log(Object source, MessageType type, LocalizableString message);

    void log(MessageType type, LocalizableString message);
}
