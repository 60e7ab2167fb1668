/*
 * Immutable description of one measurement plane, created from a parsed Tag through the nested
 * Builder. The Builder reads id, offset, type and name from the tag and builds a visual from an
 * optional visualref subtag; the caller may then set the offset base. build hands the Builder to
 * the private constructor, which rejects a missing id and turns the offset text into a Double.
 */
package com.milaren.core.proto;

import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPlaneData {
    private static final Logger logger = LoggerFactory.getLogger(MeasurementPlaneData.class);
    
    private static final String ID = "id";
    private static final String OFFSET = "offset";
    
    public static enum Type {
        FRONT, SIDE, TOP;
    }
    
    private static final Double DEFAULT_OFFSET = 100D;
    private static final String TYPE = "type";
    private static final String NAME = "name";
    
    private final String id;
    private final Double offset;
    private final MeasurementPlane.OffsetBase base;
    private final Type type;
    private final String name;
    private final VisualMeasurementData visual;
    
    /**
     * Validation runs before any field is assigned, so a null id throws NullPointerException and
     * no object is produced.
     */
    private MeasurementPlaneData(Builder b) {
        checkRequired(b);
        
        this.id = b.id;
        this.offset = setOffset(b);
        this.base = b.base;
        this.type = b.type;
        this.name = b.name;
        this.visual = b.visual;
    }

    private void checkRequired(Builder b) {
        if (b.id == null) throw new NullPointerException(String.format("Required parameter must not be null: %1s=%2s", ID, b.id));
    }

    /**
     * A missing offset gives DEFAULT_OFFSET 100.0; "12.5" gives 12.5; "abc" throws
     * IllegalArgumentException wrapping the NumberFormatException.
     */
    private Double setOffset(Builder b) {
        try {
            return b.offset == null ? DEFAULT_OFFSET : Double.valueOf(b.offset);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("Parameter %1s=%2s is not a double", OFFSET, b.offset), e);
        }
    }

    public String getId() {
        return id;
    }

    public Double getOffset() {
        return offset;
    }

    public MeasurementPlane.OffsetBase getOffsetBase() {
        return base;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public VisualMeasurementData getVisual() {
        return visual;
    }

    public static class Builder implements com.milaren.util.Builder<MeasurementPlaneData> {
        private static final String TAG_VISUALREF = "visualref";
        private final String id, offset;
        private final Type type;
        private final String name;
        private VisualMeasurementData visual;
        private MeasurementPlane.OffsetBase base;
        
        /**
         * The name falls back to the id when absent. The visual is only built when a visualref
         * subtag exists, otherwise it stays null.
         */
        public Builder(Tag tag) {
            id = tag.getParameter(ID);
            offset = tag.getParameter(OFFSET);
            type = getType(tag);
            
            name = tag.getParameter(NAME) != null ? tag.getParameter(NAME) : id;
            Tag visualTag = tag.getSubtag(TAG_VISUALREF);
            if (visualTag != null) {
                buildVisual(visualTag);
            }
        }
        
        /**
         * The base name is uppercased before valueOf, e.g. "world" becomes WORLD; an unknown name
         * throws IllegalArgumentException. If this is never called, base stays null.
         */
        public void setOffsetBase(String ob) {
            base = MeasurementPlane.OffsetBase.valueOf(ob.toUpperCase());
        }

        /**
         * An explicit type wins, e.g. "side" gives SIDE. Otherwise the horizontal and vertical
         * attributes decide: x/z gives TOP, z/y gives SIDE, anything else FRONT. In that case both
         * attributes must be present, since equals is called on them.
         */
        private Type getType(Tag tag) {
            String typeParameter = tag.getParameter(TYPE);
            
            if (typeParameter != null) {
                return Type.valueOf(typeParameter.toUpperCase());
            }

            logger.warn("type not found - please change model to use type instead of axes.");
            
            String h = tag.getParameter("horizontal");
            String v = tag.getParameter("vertical");
            
            if ((h.equals("x")) && (v.equals("z"))) {
                return Type.TOP;
            } else if ((h.equals("z")) && (v.equals("y"))) {
                return Type.SIDE;
            }
            
            return Type.FRONT;
        }

        /**
         * Only a NullPointerException is caught; it is logged and leaves visual null. Any other
         * exception reaches the caller.
         */
        private void buildVisual(Tag visualTag) {
            try {
                visual = new VisualMeasurementData.Builder(visualTag).build();
            } catch (NullPointerException e) {
                logger.error("Error creating a visual. A Invisible will be created instead", e);
                visual = null;
            }
        }

        @Override
        public MeasurementPlaneData build() {
            return new MeasurementPlaneData(this);
        }
    }
}
