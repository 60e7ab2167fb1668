/*
 * Immutable pair of message text and a boolean flag, passed to each listener along with an event
 * type code.
 */
package com.milaren.remote.event.vbis;

public class VBISEvent {

    private final boolean flag;

    private final String message;

    public VBISEvent(String message, boolean flag) {

        this.message = message;

        this.flag = flag;

    }

    /**
     * @return the message
     */
    public final String getMessage() {
        return message;
    }

    /**
     * @return the flag
     */
    public final boolean getFlag() {
        return flag;
    }

}
