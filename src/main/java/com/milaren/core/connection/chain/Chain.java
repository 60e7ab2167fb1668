/*
 * Wraps a ChainLogic under an id and tracks whether it is attached, so repeated attach or detach
 * calls are ignored. Failures inside the logic are logged, not thrown, and leave the flag as it
 * was. mark lets other code set the flag directly.
 */
package com.milaren.core.connection.chain;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Chain<S, T> {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.chain.Chain");

    private final String id;
    private final ChainLogic<S, T> logic;
    /**
     * Set to true only after logic.attach() returns normally, and to false only after
     * logic.detach() returns normally or through mark.
     */
    private boolean attached = false;

    public Chain(String id, ChainLogic<S, T> logic) {
        this.id = id;
        this.logic = logic;
    }

    public final String getId() {
        return id;
    }

    final LocalChainEnd<S> getLocal() {
        return logic.getLocal();
    }

    public final void attach() {
        if (attached) {
            return;
        }
        attachLogic();
    }

    public final void detach() {
        if (!attached) {
            return;
        }
        detachLogic();
    }

    private void attachLogic() {
        try {
            logic.attach();
            attached = true;
        } catch (NoSuchElementException e) {
            logger.warn("While attaching chain: {} on {} - {}", id, logic.getRemote(), e.getMessage());
        } catch (RuntimeException e) {
            logger.error("While attaching chain: " + id + " on " + logic.getRemote(), e);
        }
    }

    private final void detachLogic() {
        try {
            logic.detach();
            attached = false;
        } catch (NoSuchElementException e) {
            logger.warn("While detaching chain: {} on {} - {}", id, logic.getRemote(), e.getMessage());
        } catch (RuntimeException e) {
            logger.error("While detaching chain: " + id + " on " + logic.getRemote(), e);
        }
    }

    void mark(boolean otherAttached) {
        attached = otherAttached;
    }

    public final boolean isAttached() {
        return attached;
    }

}
