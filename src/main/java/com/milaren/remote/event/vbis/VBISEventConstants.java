/*
 * Integer event type codes, plus a name table indexed by those codes that turns a code into
 * readable text.
 */
package com.milaren.remote.event.vbis;

/**
 * VBISEvent Constants
 *
 */
public class VBISEventConstants {

    public static final int VBIS_MESSAGE = 0xF;

    public static final int VBIS_CALCULATION_START = 0x10;

    public static final int VBIS_CALCULATION_STOP = 0x11;

    public static final int VBIS_GENERAL_START = 0x12;

    public static final int VBIS_GENERAL_STOP = 0x13;

    public static final int VBIS_SAVE_START = 0x16;

    public static final int VBIS_SAVE_STOP = 0x17;

    public static final int VBIS_LOAD_START = 0x18;

    public static final int VBIS_LOAD_STOP = 0x19;

    public static final int VBIS_PING_FAILED = 0x1A;

    public static final int VBIS_UNKNOWN = 0x1B;

    /**
     * Index equals code: 0x1A is 26, so VBISEVENT_NAMES[26] is "Vbis ping failed"; indexes 0 to
     * 14, 20 and 21 hold "unknown", and 27 is the last valid index.
     */
    public static final String[] VBISEVENT_NAMES = {

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "unknown",

    "Vbis Message",

    "Vbis Calculation Start",

    "Vbis calculation Stop",

    "Vbis general start",

    "Vbis general stop",

    "unknown",

    "unknown",

    "Vbis save start",

    "Vbis save stop",

    "Vbis load start",

    "Vbis load stop",

    "Vbis ping failed",

    "Unknown"

    };

}
