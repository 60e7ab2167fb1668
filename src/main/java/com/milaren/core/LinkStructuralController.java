/*
 * Remembers during preDelete whether a deleted line member's parent line must be rejoined, then
 * performs the rejoin in postDelete. preDelete must run before postDelete, since the two share the
 * reconnect flag and controller fields.
 */
package com.milaren.core;

import com.milaren.core.frame.LineController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkStructuralController extends StructuralController {

    private static final Logger logger = LoggerFactory.getLogger(LinkStructuralController.class);

    public LinkStructuralController(ComponentBase owner) {
        super(owner);
    }

    @Override
    protected void preDelete() {
        if (!struct.hasLinkParent()) {
            return;
        }

        if (getOwner().isLineMember()) {
            //Notify if two subparts should be remerged
            LineController lc = ((ComponentState) getOwner().getLinkParent()).getLineController("line");

            // The parent's line controller decides whether the two parts on either side of this
            // component should be merged again.
            reconnect = lc.prepareReconnectAtDelete(getOwner());

            if (reconnect) {
                reconnect_linecontroller = lc;
            }

        }

    }
    private boolean reconnect = false;
    private LineController reconnect_linecontroller = null;

    @Override
    protected void postDelete() {
        // Skips components without a link parent, components that are not line members, and cases
        // where no rejoin was prepared.
        if (!reconnect) {
            return;
        }

        //call reconnect and clean variable
        final LineController lc = reconnect_linecontroller;
        lc.postDeleteReconnect();

        // Resetting both fields keeps a later delete from reusing a stale controller.
        reconnect = false;
        reconnect_linecontroller = null;
    }



}
