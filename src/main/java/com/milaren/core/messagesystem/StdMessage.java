package com.milaren.core.messagesystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdMessage implements Message {

    private final static Logger logger = LoggerFactory.getLogger(StdMessage.class);

    /** describes, classifies the message */
    private final String type;
    /** describes the actual message */
    private final String description;
    private final MsgLevel errorLevel;

    /** constructs a message for the system
     * an error message normally consists of a type, to distinguish between errors,
     * and a descriptive message.
     *
     * It is considered completely in-error to generate Messages with NO type.
     */
    public StdMessage(String type, String description,
                      MsgLevel errorLevel) {
        this.type = type;
        this.description = description;
        this.errorLevel = errorLevel;

        // A null type is only logged, not rejected; the message is still built with it.
        if (type == null)
            logger.error("type=NULL. An error must have a type!");
    }

    @Override
    public String toString() {
        // Falls back to the type when no description was given, so reports still show some text.
        return (this.description == null) ? this.type : this.description;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public boolean isType(String typetocheck) {
        return this.type.equals(typetocheck);
    }

    @Override
    public MsgLevel getLevel() {
        return this.errorLevel;
    }

    @Override
    public boolean levelIsGreaterOrEqualTo(MsgLevel levelToCheck) {
        // Delegates to MsgLevel, so only the numeric levels decide; e.g. WARNING passes a check
        // against MESSAGE.
        return this.errorLevel.greaterOrEqual(levelToCheck);
    }
};
