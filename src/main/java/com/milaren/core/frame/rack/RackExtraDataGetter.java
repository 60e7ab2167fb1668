/*
 * Reads rack layout settings (slot roles, offsets, positions, static size tables, multipliers and
 * the names of size, availability, legal and fixed variables) from the lists, tables and constants
 * in the supplementary data of a RackControllerData, looked up by fixed key strings. Most getters
 * check that a key exists before reading it. When it is absent they log and return an empty list,
 * null, or a default: 1 for counts and multipliers, or a position control id built from a base
 * name. The column count, parsed from the "columns" constant, decides whether the X offset and
 * position lists are read at all, and it divides the number of roles in getRackDimension. Only the
 * data reference is held, and every call reads the data afresh.
 */
package com.milaren.core.frame.rack;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RackExtraDataGetter implements IRackDataGetters {

    /**
     * Keys looked up in the supplementary data. The Y-axis keys use plain names, and most X-axis
     * keys add an "x" suffix.
     */
    private static final String LIST_ROLES = "roles";
    private static final String LIST_OFFSETS_Y = "offsets";
    private static final String LIST_OFFSETS_X = "offsetsx";
    private static final String LIST_POSITIONS_Y = "positions";
    private static final String LIST_POSITIONS_X = "positionsx";
    private static final String LIST_GEO_MULTIPLIER_X_VARS = "columnwidths";
    private static final String LIST_GEO_MULTIPLIER_Y_VARS = "rowheights";
    private static final String CONSTANT_COLUMNS = "columns";
    private static final String CONSTANT_GEO_MULTIPLIER_Y = "multiplier";
    private static final String CONSTANT_GEO_MULTIPLIER_X = "multiplierx";
    private static final String CONSTANT_AVAILABILITY_Y = "availablerows";
    private static final String CONSTANT_AVAILABILITY_X = "availablecolumns";
    private static final String CONSTANT_SIZEVARIABLE_Y = "sizevar";
    private static final String CONSTANT_SIZEVARIABLE_X = "sizevarx";
    private static final String CONSTANT_GEOMETRICSIZEVARIABLE_Y = "heightvar";
    private static final String CONSTANT_GEOMETRICSIZEVARIABLE_X = "widthvar";
    private static final String CONSTANT_CONTROLID_Y = "positioncontrolid";
    private static final String CONSTANT_CONTROLID_X = "positioncontrolidx";
    private static final String CONSTANT_LEGAL_VAR = "legalvar";
    private static final String CONSTANT_FIXED_VAR = "fixedvar";
    private static final String TABLE_SIZES_Y = "sizes";
    private static final String TABLE_SIZES_X = "sizesx";
    /**
     * Base for the default position control id. getDefault turns it into "rackposition" for Y and
     * "rackpositionx" for X.
     */
    private static final String DEFAULT_POS_CONTROL_ID = "rackposition";

    /**
     * SLF4J pattern whose "{}" is filled with the key of the missing list.
     */
    private static final String REQUIRED_LIST_MISSING = "Required list '{}' missing.";
    private static final Logger logger = LoggerFactory.getLogger(RackExtraDataGetter.class);

    /**
     * Single source for every getter, read through getSupData() on each call without caching.
     */
    private RackControllerData data;

    public RackExtraDataGetter(RackControllerData data) {
        this.data = data;
    }

    @Override
    public List<String> getSlotsRole() {
        // Roles are required. A missing list is logged as an error and yields an empty list, which
        // getRackDimension then counts as zero roles.
        if (!data.getSupData().existList(LIST_ROLES)) {
            logger.error(REQUIRED_LIST_MISSING, LIST_ROLES);
            return Collections.emptyList();
        }
        return data.getSupData().getListAsStrings(LIST_ROLES);
    }

    @Override
    public List<String> getSlotsOffsetX() {
        // A single column needs no X offsets, so the list is neither read nor reported missing.
        // That includes the default of 1 when "columns" is absent or not an integer.
        if (getColumnCount() == 1) return Collections.emptyList();

        if (!data.getSupData().existList(LIST_OFFSETS_X)) {
            logger.error(REQUIRED_LIST_MISSING, LIST_OFFSETS_X);
            return Collections.emptyList();
        }
        return data.getSupData().getListAsStrings(LIST_OFFSETS_X);
    }

    @Override
    public List<String> getSlotsOffsetY() {
        // The two keys differ, so this guard never returns here and the Y offsets list is checked
        // for any column count.
        if (LIST_OFFSETS_X.equals(LIST_OFFSETS_Y) && getColumnCount() == 1) return Collections.emptyList();
        if (!data.getSupData().existList(LIST_OFFSETS_Y)) {
            logger.error(REQUIRED_LIST_MISSING, LIST_OFFSETS_Y);
            return Collections.emptyList();
        }
        return data.getSupData().getListAsStrings(LIST_OFFSETS_Y);
    }

    @Override
    public List<String> getSlotsPositionX() {
        // Same single-column shortcut as getSlotsOffsetX, applied to the X positions list.
        if (getColumnCount() == 1) return Collections.emptyList();

        if (!data.getSupData().existList(LIST_POSITIONS_X)) {
            logger.error(REQUIRED_LIST_MISSING, LIST_POSITIONS_X);
            return Collections.emptyList();
        }
        return data.getSupData().getListAsStrings(LIST_POSITIONS_X);
    }

    @Override
    public List<String> getSlotsPositionY() {
        // As in getSlotsOffsetY, the keys differ, so the Y positions list is checked for any
        // column count.
        if (LIST_POSITIONS_X.equals(LIST_POSITIONS_Y) && getColumnCount() == 1) return Collections.emptyList();

        if (!data.getSupData().existList(LIST_POSITIONS_Y)) {
            logger.error(REQUIRED_LIST_MISSING, LIST_POSITIONS_Y);
            return Collections.emptyList();
        }
        return data.getSupData().getListAsStrings(LIST_POSITIONS_Y);
    }

    @Override
    public List<String> getColumnsGeoWidth() {
        // This list is optional, so its absence is logged only at info level and returns an empty
        // list.
        if (data.getSupData().existList(LIST_GEO_MULTIPLIER_X_VARS)) {
            return data.getSupData().getListAsStrings(LIST_GEO_MULTIPLIER_X_VARS);
        } else {
            logger.info("No '{}' size multiplier variable list was specified.", LIST_GEO_MULTIPLIER_X_VARS);
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> getRowsGeoHeight() {
        // Optional counterpart of getColumnsGeoWidth for rows, read from the "rowheights" key.
        if (data.getSupData().existList(LIST_GEO_MULTIPLIER_Y_VARS)) {
            return data.getSupData().getListAsStrings(LIST_GEO_MULTIPLIER_Y_VARS);
        } else {
            logger.info("No '{}' size multiplier variable list was specified.", LIST_GEO_MULTIPLIER_Y_VARS);
            return Collections.emptyList();
        }
    }

    @Override
    public Map<String, Integer> getElementsStaticHeight() {
        // Converts each string cell of the "sizes" table to an Integer, so an entry A -> "3"
        // becomes A -> 3. A non-numeric cell is not caught, and its NumberFormatException
        // propagates to the caller.
        Map<String, Integer> result = new HashMap<String, Integer>();

        if (data.getSupData().existTable(TABLE_SIZES_Y)) {
            Map<String, String> tmp = data.getSupData().getTableAsMap(TABLE_SIZES_Y);
            for (Map.Entry<String, String> entry : tmp.entrySet()) {
                result.put(entry.getKey(), Integer.valueOf(entry.getValue()));
            }
            return result;
        } else {
            logger.info("No static size table '{}' specified.", TABLE_SIZES_Y);
            // Unlike the list getters, a missing table gives null rather than an empty map, so
            // callers must check for null.
            return null;
        }
    }

    @Override
    public Map<String, Integer> getElementsStaticWidth() {
        // Same conversion as getElementsStaticHeight, applied to the "sizesx" table.
        Map<String, Integer> result = new HashMap<String, Integer>();

        if (data.getSupData().existTable(TABLE_SIZES_X)) {
            Map<String, String> tmp = data.getSupData().getTableAsMap(TABLE_SIZES_X);
            for (Map.Entry<String, String> entry : tmp.entrySet()) {
                result.put(entry.getKey(), Integer.valueOf(entry.getValue()));
            }
            return result;
        } else {
            logger.info("No static size table '{}' specified.", TABLE_SIZES_X);
            return null;
        }
    }

    @Override
    public Rectangle getRackDimension() {
        // The result is Rectangle.of(columns, roles / columns). 12 roles in 3 columns gives
        // Rectangle.of(3, 4), while 10 roles in 3 columns leaves remainder 1 and returns null. A
        // column count parsed as 0 makes the modulo throw ArithmeticException.
        int cols = getColumnCount();
        int rolesSum = getSlotsRole().size();
        if (rolesSum % cols != 0) {
            logger.error("Devision of number of roles (" + rolesSum + ") by number of columns (" + cols + ") does not result in equal amount of slots in each column.");
            return null;
        }
        return Rectangle.of(cols, rolesSum / cols);
    }


    /**
     * Get number of columns.
     *
     * @return number of columns. 1 if number is not specified.
     */
    private int getColumnCount() {
        // Zero or negative values parse and are returned as they are. An unparseable value logs an
        // error and falls through to the default, so the "not specified" info message appears in
        // that case too.
        if (data.getSupData().existConstant(CONSTANT_COLUMNS)) {
            String tmp = data.getSupData().getConstantValue(CONSTANT_COLUMNS);
            try {
                return Integer.parseInt(tmp);
            } catch (NumberFormatException nfe) {
                logger.error("Column size '{}' must be an integer. Was '{}'.", CONSTANT_COLUMNS, tmp);
            }
        }

        // Return default value of 1.
        int def = 1;
        logger.info("Number of columns not specified; default to '{}'", def);
        return def;
    }


    @Override
    public String getElementsWidthVar() {
        // The value is returned as a variable name without validation. An absent constant gives
        // null after an info log.
        if (data.getSupData().existConstant(CONSTANT_SIZEVARIABLE_X)) {
            return data.getSupData().getConstantValue(CONSTANT_SIZEVARIABLE_X);
        } else {
            logger.info("No size variable specified for axis {}", CONSTANT_SIZEVARIABLE_X);
            return null;
        }
    }

    @Override
    public String getElementsHeightVar() {
        // Height counterpart of getElementsWidthVar, read from "sizevar".
        if (data.getSupData().existConstant(CONSTANT_SIZEVARIABLE_Y)) {
            return data.getSupData().getConstantValue(CONSTANT_SIZEVARIABLE_Y);
        } else {
            logger.info("No size variable specified for axis {}", CONSTANT_SIZEVARIABLE_Y);
            return null;
        }
    }

    @Override
    public String getElementsGeoWidthVar() {
        // Looks up the geometric width variable under "widthvar". It returns null when that key is
        // absent.
        if (data.getSupData().existConstant(CONSTANT_GEOMETRICSIZEVARIABLE_X)) {
            return data.getSupData().getConstantValue(CONSTANT_GEOMETRICSIZEVARIABLE_X);
        } else {
            logger.info("No geometric size variable specified for axis {}", CONSTANT_GEOMETRICSIZEVARIABLE_X);
            return null;
        }
    }

    @Override
    public String getElementsGeoHeightVar() {
        // Looks up the geometric height variable under "heightvar". It returns null when that key
        // is absent.
        if (data.getSupData().existConstant(CONSTANT_GEOMETRICSIZEVARIABLE_Y)) {
            return data.getSupData().getConstantValue(CONSTANT_GEOMETRICSIZEVARIABLE_Y);
        } else {
            logger.info("No geometric size variable specified for axis {}", CONSTANT_GEOMETRICSIZEVARIABLE_Y);
            return null;
        }
    }

    @Override
    public Integer getColumnDefaultWidth() {
        // Parses "multiplierx" as an Integer. An absent or unparseable value yields 1, through the
        // same fall-through as getColumnCount.
        if (data.getSupData().existConstant(CONSTANT_GEO_MULTIPLIER_X)) {
            String tmp = data.getSupData().getConstantValue(CONSTANT_GEO_MULTIPLIER_X);
            try {
                return Integer.valueOf(tmp);
            } catch (NumberFormatException nfe) {
                logger.error("Geometric size multiplier must be a number. Was '{}'.", tmp);
            }
        }

        // Return default value of 1.
        logger.info("No '{}' size multiplier was specified; default to '{}'.", CONSTANT_GEO_MULTIPLIER_X, 1);
        return 1;
    }

    @Override
    public Integer getRowDefaultHeight() {
        // Same parsing and fallback to 1 as getColumnDefaultWidth, applied to the "multiplier"
        // constant.
        if (data.getSupData().existConstant(CONSTANT_GEO_MULTIPLIER_Y)) {
            String tmp = data.getSupData().getConstantValue(CONSTANT_GEO_MULTIPLIER_Y);
            try {
                return Integer.valueOf(tmp);
            } catch (NumberFormatException nfe) {
                logger.error("Geometric size multiplier must be a number. Was '{}'.", tmp);
            }
        }

        // Return default value of 1.
        logger.info("No '{}' size multiplier was specified; default to '{}'.", CONSTANT_GEO_MULTIPLIER_Y, 1);
        return 1;
    }

    @Override
    public String getColumnsAvailabilityVar() {
        // Absence is not logged, and null means no column availability variable is configured.
        if (data.getSupData().existConstant(CONSTANT_AVAILABILITY_X)) {
            return data.getSupData().getConstantValue(CONSTANT_AVAILABILITY_X);
        } else {
            return null;
        }
    }

    @Override
    public String getRowsAvailabilityVar() {
        // Row counterpart of getColumnsAvailabilityVar, which also returns null silently.
        if (data.getSupData().existConstant(CONSTANT_AVAILABILITY_Y)) {
            return data.getSupData().getConstantValue(CONSTANT_AVAILABILITY_Y);
        } else {
            return null;
        }
    }

    @Override
    public String getElementsPositionControlY() {
        if (data.getSupData().existConstant(CONSTANT_CONTROLID_Y)) {
            return data.getSupData().getConstantValue(CONSTANT_CONTROLID_Y);
        } else {
            // Without a configured id, the default for the Y axis is "rackposition".
            String def = getDefault(DEFAULT_POS_CONTROL_ID, Axis.Y);
            logger.info("No controlid '{}' specified; default to '{}'.", CONSTANT_CONTROLID_Y, def);
            return def;
        }
    }

    @Override
    public String getElementsPositionControlX() {
        if (data.getSupData().existConstant(CONSTANT_CONTROLID_X)) {
            return data.getSupData().getConstantValue(CONSTANT_CONTROLID_X);
        } else {
            // Without a configured id, the default for the X axis is "rackpositionx".
            String def = getDefault(DEFAULT_POS_CONTROL_ID, Axis.X);
            logger.info("No controlid '{}' specified; default to '{}'.", CONSTANT_CONTROLID_X, def);
            return def;
        }
    }

    /**
     * Only Axis.X gets the "x" suffix. Any other axis returns the base unchanged, since s + ""
     * adds nothing.
     */
    private static String getDefault(String s, Axis axis) {
        return axis == Axis.X ? s + "x" : s + "";
    }

    @Override
    public String getElementsLegalVar() {
        // Returns null silently when "legalvar" is absent.
        if (data.getSupData().existConstant(CONSTANT_LEGAL_VAR)) {
            return data.getSupData().getConstantValue(CONSTANT_LEGAL_VAR);
        } else {
            return null;
        }
    }

    @Override
    public String getElementsFixedVar() {
        // Returns null silently when "fixedvar" is absent.
        if (data.getSupData().existConstant(CONSTANT_FIXED_VAR)) {
            return data.getSupData().getConstantValue(CONSTANT_FIXED_VAR);
        } else {
            return null;
        }
    }

    @Override
    public String getElementsPositionMirrorX() {
        // Mirror variables cannot be configured through this getter, so both mirror methods return
        // null unconditionally.
        return null;
    }

    @Override
    public String getElementsPositionMirrorY() {
        return null;
    }

}
