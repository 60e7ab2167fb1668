/*
 * String getters naming the rack configuration variables: column and row availability, element
 * size and geometric size, legality, fixed state, position control and position mirroring.
 * Alongside them come the default column width and row height, per-slot role, offset and position
 * lists, per-column and per-row geometric size lists, static element sizes keyed by string, and
 * the overall rack dimension.
 */
package com.milaren.core.frame.rack;

import java.util.List;
import java.util.Map;

/**
 * Getters for the rack configuration data.
 *
 */
interface IRackDataGetters {

    /* --- Rack dimensions --- */

    String getColumnsAvailabilityVar();

    Integer getColumnDefaultWidth();

    String getRowsAvailabilityVar();

    Integer getRowDefaultHeight();

    /* --- Rack element dimensions --- */

    String getElementsHeightVar();

    String getElementsWidthVar();

    String getElementsGeoHeightVar();

    String getElementsGeoWidthVar();

    /* --- Rack element legal position --- */

    String getElementsLegalVar();

    String getElementsFixedVar();

    String getElementsPositionControlX();

    String getElementsPositionControlY();

    String getElementsPositionMirrorX();

    String getElementsPositionMirrorY();

    /* --- Rack element default --- */

    List<String> getSlotsRole();

    List<String> getSlotsOffsetX();

    List<String> getSlotsOffsetY();

    List<String> getSlotsPositionX();

    List<String> getSlotsPositionY();

    List<String> getColumnsGeoWidth();
    List<String> getRowsGeoHeight();

    Map<String, Integer> getElementsStaticHeight();

    Map<String, Integer> getElementsStaticWidth();

    Rectangle getRackDimension();


}
