/*
 * Callback that receives an event type code and its VBISEvent payload.
 */
package com.milaren.remote.event.vbis;

public interface VBISListener {

    public void eventFired(int type, VBISEvent event);
}
