package com.milaren.core.complete;

import com.milaren.reader.ParserUtil;
import com.milaren.util.debug.DebugController;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This completer returns true if the world is EMPTY. You can use this class to
 * block the completion of the world, if you demand that at least one component
 * must be in the world.
 * <p>
 * By default, true is returned when the world is indeed empty. This behaviour
 * may be controlled with a data-tag called true_on_empty. If you specify
 * TRUE, than the default behaviour is followed. If you specify FALSE, then the
 * completer will return true if the world is not empty.
 *
 */
public class WorldEmptyComplete extends CompleterSkeleton {
    private static final Logger logger=
            LoggerFactory.getLogger(WorldEmptyComplete.class.getName());

    private static final String MSG_1= "No components found in world";
    private static final String MSG_2= "World is not empty";

    private static final String DATA_TRUE_ON_EMPTY= "true_on_empty";

    private boolean trueOnEmpty= true;


    @Override
    protected void init() {
        // Without the data tag the default "true" is parsed, so trueOnEmpty stays true.
        String toe= getConstantValue(DATA_TRUE_ON_EMPTY,"true");
        if (toe!=null) {
            if (ParserUtil.isBoolean(toe)) {
                trueOnEmpty= ParserUtil.parseBoolean(toe);
            } else {
                // A non-boolean value keeps the previous setting, which is true.
                logger.error("Data tag {} had a non-boolean value: {}",DATA_TRUE_ON_EMPTY,toe);
            }
        }
        logger.debug(DebugController.INFOOLD,"Using {} as value for {}",trueOnEmpty,DATA_TRUE_ON_EMPTY);
    }


    @Override
    public boolean isCompleteSupported() {
        return true;
    }


    @Override
    public boolean isComplete() {
        return checkEmpty();
    }

    private boolean checkEmpty() {
        Collection components= getConfiguration().getAllComponents();
        // Together these return true exactly when trueOnEmpty equals components.isEmpty().
        if (trueOnEmpty && components.isEmpty()) { return true; }
        if (!trueOnEmpty && !components.isEmpty()) { return true; }
        // Message "2" means emptiness was required but components exist; "1" means at least one
        // component was required but none exist.
        if( trueOnEmpty) {
            addMessage("2",null,MSG_2);
        } else {
            addMessage("1",null,MSG_1);
        }
        return false;
    }

}
