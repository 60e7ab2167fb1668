/*
 * Holds one immutable message made of the ID of its source, its severity and its text.
 */
package com.milaren.core.complete;

public class MessageObject {

    private final String sourceid;

    private final Severity severity;

    private final String message;

    public MessageObject(final String id, final Severity severity,
            final String message) {
        sourceid = id;
        this.severity = severity;
        this.message = message;
    }

    public final String getSourceId() {
        return sourceid;
    }

    public final Severity getSeverity() {
        return severity;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * The element order is source ID, severity, message.
     */
    public final Object[] toArray() {
        return new Object[] { sourceid, severity, message };
    }

    @Override
    public String toString() {
        // Returns only the text, so MessageHolder.toString prints neither the source nor the
        // severity.
        return message;
    }
}
