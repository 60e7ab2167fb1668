/*
 * Holds a touch sensor's settings: its visual id, role id, and the colours for the error, selected
 * and standard states. The element type is always set to sensor. The sensor id is passed as both
 * StateData constructor arguments. The two drop colours stay null until setDropColors is called.
 */
package com.milaren.core.proto;

import com.milaren.core.state.StateConstants;

public class TouchSensorData extends StateData {

    public final String id;
    public final String visualid;
    public final String errorColor;
    public final String selectedColor;
    public final String standardColor;
    public final String roleId;
    /**
     * Not final, unlike the other fields, because they are filled in after construction by
     * setDropColors.
     */
    public String dropLegalColor;
    public String dropIllegalColor;

    public TouchSensorData(String sid, String hndl, String vid, String errC, String selC, String stdC, String rid)
    {
        super(sid, sid);
        super.setHandle(hndl);

        setElementType(StateConstants.ElementType.ET_SENSOR);
        id = sid; visualid = vid; errorColor = errC; selectedColor = selC; standardColor = stdC; roleId = rid;
    }

    public void setDropColors(String dropLegalColor, String dropIllegalColor) {
        this.dropLegalColor = dropLegalColor;
        this.dropIllegalColor = dropIllegalColor;
    }
}
