/*
 * Puts a component type into the free slot next to a rack element at one border. execute resolves
 * the element through the rack controller, getInsertionSlot finds the neighbouring slot and drops
 * it if it is unavailable or occupied, getInsertionComponent checks that the slot's role accepts
 * the type, and setComponent writes it into the role. Subclasses can override the two protected
 * steps, as DuplicateAction does to choose the component from the source element.
 */
package com.milaren.core.frame.rack.behaviors.actions;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.behaviors.Border;
import com.milaren.util.debug.DebugController;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertAction extends AbstractAction {

    /** Logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(InsertAction.class);

    /**
     * Border picks the side of the element to insert at; component is the type id to insert, and
     * is null when a subclass picks the type itself.
     */
    private final Border border;
    private final String component;

    public InsertAction(Border border, String component) {
        this.border = border;
        this.component = component;
    }

    @Override
    public void execute(ComponentState comp) {
        final RackElement thisElement = getRackController().getRackElement(comp);
        final Rack.Slot slot = getInsertionSlot(thisElement);
        
        // A missing slot and a rejected component both end in a warning, with the rack left
        // unchanged.
        if (slot != null) {
            String compId = getInsertionComponent(thisElement, slot);
            if (compId != null) {
                setComponent(slot, compId);
            }
            else {
                logger.warn("Found no component to insert in slot " + slot);
            }
        }
        else {
            logger.warn("Could not insert component at border '" + border + "' because there was no slot");
        }
    }

    private void setComponent(Rack.Slot slot, String compId) {
        // The old value is read first only so that overwriting a non-empty role can be logged; the
        // new value is set either way.
        Component old = slot.getRole().getComponentValue();
        slot.getRole().setValue(compId);
        
        if (old != null) {
            Component neww = slot.getRole().getComponentValue();
            logger.warn("Setting value of role in slot " + slot + " where old value was not NONE. " +
                    "Old: " + old + ", new: " + neww);
        }
    }

    protected String getInsertionComponent(RackElement source, Rack.Slot insertionSlot) {
        // A type the role does not accept yields null, which execute treats as nothing to insert.
        String comp = insertionSlot.getRole().isLegalValue(component) ? component
                   /* not a legal value for the role */ : null;
        logger.info("Insertion component is: " + component);
        return comp;
    }

    protected Rack.Slot getInsertionSlot(final RackElement elm) {
        final RackNavigator nav = getRackController().getNavigator();
        final Range2D<Rack.Slot> elmRange = nav.getRange(elm);
        Rack.Slot slot = null;
        
        // Each border works from the element's slot range. ABOVE steps from the top-left slot by
        // minus the element's height, and LEFT by minus its width. BELOW takes the slot under the
        // bottom-left slot, and RIGHT the slot right of the top-right one. For example, an element
        // 2 high gives deltaSlot(topLeft, 0, -2) for ABOVE.
        switch (border) {
        case ABOVE:
            slot = elmRange.firstRow().firstCol().getFirst();
            slot = nav.deltaSlot(slot, 0, -elm.getSize().height());
            break;
        case BELOW:
            slot = elmRange.lastRow().firstCol().getFirst();
            slot = nav.slotBelow(slot);
            break;
        case LEFT:
            slot = elmRange.firstRow().firstCol().getFirst();
            slot = nav.deltaSlot(slot, -elm.getSize().width(), 0);
            break;
        case RIGHT:
            slot = elmRange.firstRow().lastCol().getFirst();
            slot = nav.slotRight(slot);
            break;
        // Any other border leaves slot null, so the method returns null after the warning below.
        default:
            logger.error("Unsupported border: " + border);
            break;
        }

        // A found slot is kept only when it is available and not occupied, so no insertion goes
        // into a slot that is already taken.
        if (slot != null) {
            if (!slot.isAvailable()) {
                slot = null;
                logger.warn("Found insertion slot but it was not available - discarding found slot.");
            }
            else if (slot.isOccupied()) {
                slot = null;
                logger.warn("Found insertion slot but it was occupied - discarding found slot.");
            }
        }

        if (slot == null) {
            logger.warn("Did not find an insertion slot.");
        }
        else {
            logger.debug("Insertion slot is: " + slot);
        }

        return slot;
    }

    private static enum Alignment {
        TOP(Border.LEFT, Border.RIGHT),
        BOTTOM(Border.LEFT, Border.RIGHT),
        LEFT(Border.ABOVE, Border.BELOW),
        RIGHT(Border.ABOVE, Border.BELOW);

        private final Collection<Border> compatibleBorders;

        private Alignment(Border ... compatibleBorders) {
            this.compatibleBorders = Arrays.asList(compatibleBorders);
        }

        public boolean isCompatible(Border border) {
            return compatibleBorders.contains(border);
        }

        public Alignment getCompatible(Border border) {
            if (isCompatible(border)) {
                return this;
            }
            else {
                for (Alignment a : Alignment.values()) {
                    if (a.compatibleBorders.contains(border)) {
                        return a;
                    }
                }
            }
            logger.error(DebugController.DEV, "Failed finding compatible alignment.");
            return Alignment.RIGHT;
        }
    }

    @Override
    public String toString() {
        return "InsertAction ["
                + "border=" + border 
                + ", component=" + component + "]";
    }

}
