package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the sizes of the rack and its elements from the rack configuration:
 * element sizes in slots, geometric sizes of columns and rows, offsets and availability variables.
 */
public class SizeHelper {

    /** size in slots of an element type without a configured size */
    private static final int DEFAULT_SIZE = 1;

    private final RackControllerData data;
    private final ComponentState frame;

    private final String widthVarId;
    private final String heightVarId;
    private final String geoWidthVarId;
    private final String geoHeightVarId;
    private final String columnsAvailabilityVarId;
    private final String rowsAvailabilityVarId;
    private final List<String> columnWidthVarIds;
    private final List<String> rowHeightVarIds;
    private final int columnDefaultWidth;
    private final int rowDefaultHeight;
    private final Map<String, Integer> staticWidths;
    private final Map<String, Integer> staticHeights;

    SizeHelper(RackControllerData data, ComponentState frame) {
        this.data = data;
        this.frame = frame;
        widthVarId = data.getElementsWidthVar();
        heightVarId = data.getElementsHeightVar();
        geoWidthVarId = data.getElementsGeoWidthVar();
        geoHeightVarId = data.getElementsGeoHeightVar();
        columnsAvailabilityVarId = data.getColumnsAvailabilityVar();
        rowsAvailabilityVarId = data.getRowsAvailabilityVar();
        columnWidthVarIds = data.getColumnsGeoWidth();
        rowHeightVarIds = data.getRowsGeoHeight();
        columnDefaultWidth = valueOrOne(data.getColumnDefaultWidth());
        rowDefaultHeight = valueOrOne(data.getRowDefaultHeight());
        staticWidths = mapOrEmpty(data.getElementsStaticWidth());
        staticHeights = mapOrEmpty(data.getElementsStaticHeight());
    }

    /**
     * @return true if the size covers at least one slot
     */
    static boolean isValidSize(Rectangle size) {
        return size.width() >= 1 && size.height() >= 1;
    }

    /**
     * @return the number of columns and rows of the rack
     */
    Rectangle rackSize() {
        return data.getRackDimension();
    }

    /**
     * @return the variable holding the size in slots of the component along the axis, or null
     */
    public StateVar getSizeVar(ComponentState c, Axis a) {
        return getVar(c, a == Axis.X ? widthVarId : heightVarId);
    }

    /**
     * @return the variable holding the geometric size of the component along the axis, or null
     */
    public StateVar getGeometricSizeVar(ComponentState c, Axis a) {
        return getVar(c, a == Axis.X ? geoWidthVarId : geoHeightVarId);
    }

    /**
     * @return the frame variable holding the number of available columns (X) or rows (Y), or null
     */
    StateVar getAvailablityVar(Axis a) {
        return getVar(frame, a == Axis.X ? columnsAvailabilityVarId : rowsAvailabilityVarId);
    }

    /**
     * @return the frame variable holding the geometric width of the column (X) or
     *         height of the row (Y) with the given 1-based index, or null
     */
    StateVar getRackGeometricSize(Axis a, int index) {
        List<String> ids = a == Axis.X ? columnWidthVarIds : rowHeightVarIds;
        if (index < 1 || index > ids.size()) {
            return null;
        }
        return frame.getStateVector().getVar(ids.get(index - 1));
    }

    /**
     * @return the geometric width variable of the 1-based column, or null if none is configured
     */
    StateVar getColumnGeometricWidth(int column) {
        return getRackGeometricSize(Axis.X, column);
    }

    /**
     * @return a new rectangle with the current size in slots of the component
     */
    public Rectangle findSize(ComponentState c) {
        Rectangle size = findSize(c.getTypeData());
        StateVar width = getSizeVar(c, Axis.X);
        StateVar height = getSizeVar(c, Axis.Y);
        if (width != null) {
            size.setWidth(StateValueUtils.getInt(width.getValue()));
        }
        if (height != null) {
            size.setHeight(StateValueUtils.getInt(height.getValue()));
        }
        return size;
    }

    /**
     * @return a new rectangle with the configured size in slots of the component type
     */
    public Rectangle findSize(ComponentType t) {
        return Rectangle.of(staticSize(staticWidths, t.getID(), t), staticSize(staticHeights, t.getID(), t));
    }

    /**
     * @return a new rectangle with the configured size in slots of the component type with that id
     */
    public Rectangle findSize(String typeId) {
        ComponentType type = frame.getWorld().getDatamgr().getModel().getComponentType(typeId);
        return Rectangle.of(staticSize(staticWidths, typeId, type), staticSize(staticHeights, typeId, type));
    }

    /**
     * @return the geometric offset of the 1-based row: the heights of the rows above it
     */
    int rowOffset(int row) {
        return rowHeights(1, row - 1);
    }

    /**
     * @return the geometric offset of the 1-based column: the widths of the columns left of it
     */
    int columnOffset(int col) {
        return columnWidths(1, col - 1);
    }

    /**
     * @return the geometric width of the 1-based column
     */
    int columnWidth(int col) {
        StateVar var = getRackGeometricSize(Axis.X, col);
        return var != null ? StateValueUtils.getInt(var.getValue()) : columnDefaultWidth;
    }

    /**
     * @return the summed geometric width of the columns from..to, both included
     */
    int columnWidths(int from, int to) {
        int sum = 0;
        for (int col = from; col <= to; col++) {
            sum += columnWidth(col);
        }
        return sum;
    }

    /**
     * @return the summed geometric height of the rows from..to, both included
     */
    int rowHeights(int from, int to) {
        int sum = 0;
        for (int row = from; row <= to; row++) {
            StateVar var = getRackGeometricSize(Axis.Y, row);
            sum += var != null ? StateValueUtils.getInt(var.getValue()) : rowDefaultHeight;
        }
        return sum;
    }

    private static StateVar getVar(ComponentState c, String varId) {
        return varId == null ? null : RackController.getVar(c, varId);
    }

    // size keyed by the type id, else by the most specific type of actor the type matches
    private static int staticSize(Map<String, Integer> sizes, String typeId, ComponentType type) {
        Integer size = sizes.get(typeId);
        if (size == null && type != null) {
            String match = null;
            for (String toa : sizes.keySet()) {
                if (type.isTypeOfActor(toa) && (match == null || toa.length() > match.length())) {
                    match = toa;
                }
            }
            size = match == null ? null : sizes.get(match);
        }
        return size == null ? DEFAULT_SIZE : size;
    }

    private static int valueOrOne(Integer value) {
        return value == null ? 1 : value;
    }

    private static Map<String, Integer> mapOrEmpty(Map<String, Integer> map) {
        return map == null ? Collections.emptyMap() : map;
    }
}
