/*
 * Groups child MessageHolder objects under one named holder, so its messages and maximum severity
 * include both its own and those of every child, in the order the children were added.
 */
package com.milaren.core.complete;

import com.milaren.util.CollectionInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompositeMessageHolder extends MessageHolder {

    /**
     * Starts as the shared immutable empty list, so no list is allocated for a holder that never
     * gets children.
     */
    private List<MessageHolder> messageHolders = Collections.emptyList();
    
    public CompositeMessageHolder(final String name) {
        super(name);
    }

    public void add(final MessageHolder holder) {
        // The empty list rejects add, so it must be replaced through newIfEmpty before the first
        // child is stored.
        messageHolders = CollectionInitializer.newIfEmpty(messageHolders);
        messageHolders.add(holder);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Collection getMessages() {
        // Copies the parent's messages first, so the result can be extended without touching them.
        Collection result = new ArrayList(super.getMessages());
        for (Object element : messageHolders) {
            MessageHolder holder = (MessageHolder) element;
            result.addAll(holder.getMessages());
        }
        return result;
    }
    
    @Override
    public Severity getMaxSeverity() {
        Severity result = super.getMaxSeverity();
        for (MessageHolder holder : messageHolders) {
            // Folds each child's severity into the running maximum; with no children the parent's
            // own value is returned.
            result = Severity.max(result, holder.getMaxSeverity());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (MessageHolder holder : messageHolders) {
            result.append(holder);
        }
        return result.toString();
    }
}
