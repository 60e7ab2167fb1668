/*
 * Static event hub: each fire method wraps its arguments in a VBISEvent and passes it, with a type
 * code from VBISEventConstants, to fireEvent. fireEvent calls every registered listener in turn on
 * the caller's thread. Registration and delivery share the class lock, so adding or removing a
 * listener waits while an event is being delivered.
 */
package com.milaren.remote.event.vbis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VBISEventGenerator - Generates various general VBIS Events. This is where the
 * listener management is done as well at least for the generic events.
 *
 */
public class VBISEventGenerator {

    private static final Logger logger = LoggerFactory.getLogger(VBISEventGenerator.class.getName());

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener that adds or removes listeners
     * while being notified causes no ConcurrentModificationException; the change applies from the
     * next event.
     */
    private static List<VBISListener> listeners = new CopyOnWriteArrayList<VBISListener>();

    // methods to handle specific events

    public static void firePingFailed(String msg) {

        // Ping failure is the only event whose flag is always false.
        VBISEvent event = new VBISEvent(msg, false);

        fireEvent(VBISEventConstants.VBIS_PING_FAILED, event);

    }

    public static void fireGeneralStop(String message, boolean status) {

        VBISEvent event = new VBISEvent(message, status);

        fireEvent(VBISEventConstants.VBIS_GENERAL_STOP, event);

    }

    public static void fireGeneralStart(String message) {

        VBISEvent event = new VBISEvent(message, true);

        fireEvent(VBISEventConstants.VBIS_GENERAL_START, event);

    }

    public static void fireCalculationStop() {

        // Calculation events carry a fixed "dummy" message and a true flag.
        VBISEvent event = new VBISEvent("dummy", true);

        fireEvent(VBISEventConstants.VBIS_CALCULATION_STOP, event);

    }

    public static void fireCalculationStart() {

        VBISEvent event = new VBISEvent("dummy", true);

        fireEvent(VBISEventConstants.VBIS_CALCULATION_START, event);

    }

    public static void fireSaveStop(String msg, boolean status) {

        VBISEvent event = new VBISEvent(msg, status);

        fireEvent(VBISEventConstants.VBIS_SAVE_STOP, event);

    }

    public static void fireSaveStart(String msg) {

        VBISEvent event = new VBISEvent(msg, true);

        fireEvent(VBISEventConstants.VBIS_SAVE_START, event);

    }

    public static void fireLoadStop(String msg, boolean status) {

        VBISEvent event = new VBISEvent(msg, status);

        fireEvent(VBISEventConstants.VBIS_LOAD_STOP, event);

    }

    public static void fireLoadStart(String msg) {

        VBISEvent event = new VBISEvent(msg, true);

        fireEvent(VBISEventConstants.VBIS_LOAD_START, event);

    }

    public static void fireMessage(String message) {

        VBISEvent event = new VBISEvent(message, true);

        fireEvent(VBISEventConstants.VBIS_MESSAGE, event);

    }

    // a private method to actually fire the event
    private static synchronized void fireEvent(int type, VBISEvent event) {

        // Listeners run in registration order; an exception from one stops delivery to the rest
        // and propagates to the caller that fired the event.
        for (VBISListener each : listeners) {
            each.eventFired(type, event);
        }

    }

    // methods to handle listener

    public static synchronized void removeListener(VBISListener listener) {

        if (listener == null) {

            logger.error("tried to remove null as listener");

            return;

        }
        listeners.remove(listener);

    }

    public static synchronized void addListener(VBISListener listener) {

        // Null is logged and ignored rather than added, so fireEvent never meets a null entry.
        if (listener == null) {

            logger.error("tried to add null as listener");

            return;

        }
        listeners.add(listener);
    }

}
