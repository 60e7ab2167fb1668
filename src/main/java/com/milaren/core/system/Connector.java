package com.milaren.core.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Connector {
    private static final Logger logger = LoggerFactory.getLogger(Connector.class);

    /**
     * Writes the given text to the log at info level. Nothing else is kept.
     */
    public final void copyright(final String copyright) {
        logger.info(copyright);
    }
}
