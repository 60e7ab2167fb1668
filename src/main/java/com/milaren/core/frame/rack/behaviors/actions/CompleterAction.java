/*
 * Runs a named completer for a component: when the completer exists and is a frame completer, it
 * completes that specific component; otherwise the complete controller runs it by id alone.
 */
package com.milaren.core.frame.rack.behaviors.actions;

import com.milaren.core.ComponentState;
import com.milaren.core.complete.Complete;
import com.milaren.core.complete.CompleteController;
import com.milaren.core.frame.FrameComplete;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompleterAction extends AbstractAction {

    /** Logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(CompleterAction.class);

    private String completerId;

    /**
     * Every completer action is marked as a rack action from the start.
     */
    public CompleterAction(String completerId) {
        this.completerId = completerId;
        setRackAction(true);
    }

    @Override
    public void execute(ComponentState comp) {
        CompleteController cc = comp.getWorld().getManager().getCompleteController();
        
        // An unsupported id is only logged as an error, and nothing runs.
        if (cc.doCompleteSupported(completerId)) {
            
            if (cc.exist(completerId)) {
                
                Complete completer = cc.getCompleter(completerId);
                // Frame completers take the component directly, and the return keeps the generic
                // by-id call below from also running.
                if (completer instanceof FrameComplete) {
                    ((FrameComplete)completer).doComplete(comp);
                    return;
                }
            }
            
            cc.doComplete(completerId);
        } else {
            logger.error("{}: do complete action not supported.", completerId);
        }
    }
    
    @Override
    public String toString() {
        return "CompleterAction ["
                + "completerId=" + completerId
                + "]";
    }

}
