/*
 * Supplies a Complete that supports neither operation and does nothing, so subclasses override
 * only the operations they support. CompleteController also returns a fresh instance of it for
 * unknown IDs.
 */
package com.milaren.core.complete;

public class CompleterSkeleton extends Complete {

    /* (non-Javadoc)
     * @see com.milaren.core.complete.Complete#doComplete()
     */
    @Override
    public boolean doComplete() {
        // Callers check doCompleteSupported, which is false here, before running this.
        return false;
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.Complete#doCompleteSupported()
     */
    @Override
    public boolean doCompleteSupported() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.Complete#init()
     */
    @Override
    protected void init() {
        
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.Complete#isComplete()
     */
    @Override
    public boolean isComplete() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.Complete#isCompleteSupported()
     */
    @Override
    public boolean isCompleteSupported() {
        return false;
    }

}
