package com.milaren.core.complete;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The level of severity, to be attached to a single message produced
 * from a {@link CompleterSkeleton}
 */
public enum Severity
{
    INFO("info"),
    WARN("warn"),
    ERROR("error");

    private final String name;

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.complete.Severity");

    private Severity(final String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Returns the highest {@link Severity} of the two arguments<br>
     * - {@link Severity#ERROR} has highest precedence<br>
     * - {@link Severity#WARN} has medium precedence<br>
     * - {@link Severity#INFO} has lowest precedence<br>
     */
    public final static Severity max(final Severity one, final Severity two)
    {
        // Precedence is ERROR, then WARN, then INFO. Two nulls, or a null with INFO, give INFO.
        if (ERROR == one || ERROR == two)
            return ERROR;
        else if (WARN == one || WARN == two)
            return WARN;

        return INFO;
    }

    /**
     * Returns the appropriate {@link Severity} based on the supplied name-string<br>
     * If no string input matches, {@link Severity#INFO} is returned and an error is logged
     */
    public final static Severity parse(final String str)
    {
        // Matching ignores case, and "warning" is accepted as an alias for WARN. A null or
        // unrecognized string yields INFO after an error is logged.
        if (ERROR.name.equalsIgnoreCase(str))
            return ERROR;
        else if (WARN.name.equalsIgnoreCase(str))
            return WARN;
        else if ("warning".equalsIgnoreCase(str))
            return WARN;
        else if (INFO.name.equalsIgnoreCase(str))
            return INFO;
        logger.error("unrecognized severity-string encountered : '{}'. Use 'info', 'warn' or 'error'", str);
        return INFO;
    }
}
