/*
 * Collects MessageObject entries under a name and tracks the highest severity among them. Only
 * code in this package can add messages.
 */
package com.milaren.core.complete;

import com.milaren.util.CollectionInitializer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MessageHolder {

    private final String name;

    /**
     * Starts as the shared immutable empty list. add relies on newIfEmpty to switch to a list that
     * accepts entries.
     */
    private List<MessageObject> messages = Collections.emptyList();

    /**
     * Starts at INFO, so an empty holder, or one with only INFO messages, reports INFO.
     */
    private Severity maxSeverity = Severity.INFO;
    
    public MessageHolder(final String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public Collection<MessageObject> getMessages() {
        return messages;
    }

    void add(final MessageObject message) {
        messages = CollectionInitializer.newIfEmpty(messages);
        messages.add(message);
        maxSeverity = Severity.max(maxSeverity, message.getSeverity());
    }

    public Severity getMaxSeverity() {
        return maxSeverity;
    }

    @Override
    public String toString() {
        // Each message is followed by the platform line separator, and the holder's name is not
        // printed.
        final String NL = System.getProperty("line.separator");
        StringBuilder result = new StringBuilder();
        for (MessageObject message : messages) {
            result.append(message).append(NL);
        }
        return result.toString();
    }
}
