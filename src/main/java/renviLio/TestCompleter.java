/*
 * Minimal completer whose doComplete only logs an info line and returns true, and which reports
 * completion as supported.
 */
package renviLio;

import com.milaren.core.complete.CompleterSkeleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple completer that is used for testing.
 */
public class TestCompleter extends CompleterSkeleton {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren." + TestCompleter.class);

    @Override
    public boolean doComplete() {
        logger.info("TestCompleter is running!");
        return true;
    }


    @Override
    public boolean doCompleteSupported() {
        return true;
    }
}
