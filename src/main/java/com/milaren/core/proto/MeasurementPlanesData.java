/*
 * Gathers every measurement plane under one tag into a map keyed by plane id. The Builder builds
 * one MeasurementPlaneData per child tag and applies the parent's offsetbase, default "world", to
 * each. The constructor indexes them and throws if an id repeats.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MeasurementPlanesData {
    
    private static final String OFFSETBASE = "offsetbase";
    private static final String DEFAULT_OFFSETBASE = "world";
    private final Map<String, MeasurementPlaneData> planes;
    
    /**
     * Duplicates are caught through the value put returns, e.g. two planes with id "p1" throw
     * IllegalArgumentException, so no object is produced.
     */
    private MeasurementPlanesData(Builder b) {
        planes = new HashMap<>(b.planes.size());
        for (MeasurementPlaneData mp : b.planes) {
            MeasurementPlaneData duplicate = planes.put(mp.getId(), mp);
            if (duplicate != null) {
                throw new IllegalArgumentException(String.format("Found two measurementplanes with the same id=%1s", mp.getId()));
            }
        }
    }

    /**
     * Returns the internal HashMap itself, so changes made through it alter this object.
     */
    public Map<String, MeasurementPlaneData> getPlanes() {
        return planes;
    }

    public static class Builder implements com.milaren.util.Builder<MeasurementPlanesData> {
        
        private Collection<MeasurementPlaneData> planes = Collections.emptyList();
        
        /**
         * A null tag leaves planes as the empty list, so build yields an empty map.
         */
        public Builder(Tag tag) {
            if (tag == null) return;
            String ob = tag.getParameter(OFFSETBASE, DEFAULT_OFFSETBASE);
            this.planes = new ArrayList<>(tag.getNumberTags());
            for (Tag each : tag) {
                MeasurementPlaneData.Builder builder = new MeasurementPlaneData.Builder(each);
                builder.setOffsetBase(ob);
                this.planes.add(builder.build());
            }
        }

        @Override
        public MeasurementPlanesData build() {
            return new MeasurementPlanesData(this);
        }
        
    }
    
}
