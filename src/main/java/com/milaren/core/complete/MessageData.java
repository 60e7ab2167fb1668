/*
 * Wraps one MessageHandler, stores message templates in it by ID, and hands the handler out for
 * later lookups.
 */
package com.milaren.core.complete;

import com.milaren.core.proto.Proto;
import com.milaren.util.MessageHandler;

public class MessageData extends Proto {

    private final MessageHandler handler = new MessageHandler();
    
    public MessageData() {
        super(31);
    }

    public void addMessage(final String id, final String message) {
        handler.addTemplate(id, message);
    }

    public MessageHandler getMessageHandler() {
        return handler;
    }


}
