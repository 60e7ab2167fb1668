/*
 * Represents one role's footprint in the rack: its size in slots, a legality flag mirrored into a
 * boolean state variable, a symmetric set of associated elements, and an optional anchor
 * constraint. getGeometricSize turns the slot span at the navigator's current position into summed
 * column widths and row heights. updateLegality checks the position and size variables against
 * their legal values and writes the result through setLegalVar. Associations form an undirected
 * graph, and getFullAssociation returns the connected group reached from this element.
 */
package com.milaren.core.frame.rack;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.behaviors.constraints.RackAnchorConstraint;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An element placed in a rack, holding its size, legality
 * and associations to other rack elements
 */
public class RackElement
{
    private static final Logger logger = LoggerFactory.getLogger(RackElement.class);
    private final Role role;
    /**
     * Measured in columns and rows, not in geometric units; getGeometricSize does the conversion.
     */
    private final Rectangle size;
    /**
     * May be null, in which case legality is only cached in isLegal.
     */
    private final StateVar legalVar;
    /**
     * Result of the last updateLegality; false until the first call.
     */
    private boolean isLegal;
    private final SizeHelper sizeHelper;
    private final RackController rackController;
    /**
     * Kept symmetric, since associate and dissociate always update both sides.
     */
    private final Set<RackElement> associated = new HashSet<>();
    /**
     * At most one non-null constraint at a time; setAnchorConstraint enforces this.
     */
    private RackAnchorConstraint anchorConstraint;

    RackElement(Role role, Rectangle size, RackController rackController)
    {
        this.role = role;
        this.size = size;
        this.rackController = rackController;
        this.legalVar = rackController.getLegalVar(role);
        this.sizeHelper = rackController.getSizeHelper();
    }

    public Role getRole()
    {
        return role;
    }

    public Rectangle getSize()
    {
        return size;
    }


    public Rectangle getGeometricSize()
    {
        Position pos = rackController.getNavigator().getPosition(role);
        // Sums the columns from pos.x to pos.x + width - 1 inclusive; an element 2 columns wide at
        // x=3 covers columns 3 and 4.
        int width = sizeHelper.columnWidths(pos.x, pos.x + getSize().width() - 1);
        int height = sizeHelper.rowHeights(pos.y, pos.y + getSize().height() - 1);
        return new Rectangle.ImmutableRectangle(width, height);
    }

    public ComponentState getComponent()
    {
        return (ComponentState) role.getComponentValue();
    }

    private void setLegalVar(boolean legal)
    {
        // The cached flag is set before any checks, so isLegal reports the result even when the
        // variable is missing or not boolean.
        isLegal = legal;
        if(legalVar != null) {
            if (legalVar.getValueType() != StateConstants.ValueType.VAL_BOOLEAN) {
                logger.error("Value type of rack legal var must be boolean");
            } else {
                StateValue value = legalVar.getValue();
                // Skips the write when the variable already holds the same boolean, avoiding a
                // redundant setValue.
                if(StateValueUtils.getBoolean(value) == legal) return;
        
                logger.debug("Setting legality on " + getComponent() + ": " + value);
                legalVar.setValue(String.valueOf(legal));
            }
        } else {
            logger.info("Not setting legal variable on rack element because none was defined");
        }
    }

    public boolean isLegal()
    {
        return isLegal;
    }

    void updateLegality()
    {
        // Both checks start as legal, so if either variable of the position pair or of the size
        // pair is null, that aspect counts as legal.
        boolean isLegalSize = true;
        boolean isLegalPosition = true;

        StateVar posX = rackController.getPosVar(role, Axis.X);
        StateVar posY = rackController.getPosVar(role, Axis.Y);

        if(posX != null && posY != null) {
            // A value is legal only if it is in that variable's current legal value set; position
            // and size must both pass.
            isLegalPosition = posX.getLegalValues().contains(posX.getValue()) &&
                posY.getLegalValues().contains(posY.getValue());
        }

        StateVar width = sizeHelper.getSizeVar(getComponent(), Axis.X);
        StateVar height = sizeHelper.getSizeVar(getComponent(), Axis.Y);

        if(width != null && height != null) {
            isLegalSize = width.getLegalValues().contains(width.getValue()) &&
                height.getLegalValues().contains(height.getValue());
        }

        setLegalVar(isLegalSize && isLegalPosition);
    }

    public void associate(RackElement other)
    {
        // Self-association is refused with an error log and no change.
        if(this == other) {
            logger.error("Cannot associate elements with it self: " + this);
            return;
        }
        
        // Each side is added independently, so if only one side already held the link it is logged
        // and the other side is still linked.
        if(!associated.add(other)) logger.error(this + " was already associated with " + other);
        if(!other.associated.add(this)) logger.error(other + " was already associated with " + this);
    }

    public void dissociate(RackElement other)
    {
        // Mirrors associate: a missing link on one side is logged while the other side is still
        // removed.
        if(!associated.remove(other)) logger.error(this + " was not associated with " + other);
        if(!other.associated.remove(this)) logger.error(other + " was not associated with " + this);
    }

    /**
     * Recursively return the full list of associated elements,
     * excluding this element itself
     */
    public Collection<RackElement> getFullAssociation()
    {
        // A fresh visited set per call; the traversal includes this element, which is then
        // removed.
        Collection<RackElement> full = getFullAssociation(new HashSet<>());
        full.remove(this); // remove self
        return full;
    }

    Collection<RackElement> getAssociations()
    {
        // Returns the field itself, so a caller that changes it changes this element's
        // associations directly.
        return associated;
    }

    public boolean hasAssociations()
    {
        return !associated.isEmpty();
    }

    /**
     * Traverse association graph and identify all associated elements
     */
    private Collection<RackElement> getFullAssociation(HashSet<RackElement> checked)
    {
        HashSet<RackElement> association = new HashSet<>();

        // The checked set is shared through the whole recursion, which stops the symmetric links
        // from looping. For A–B–C starting at A: A is marked, B is visited, B's call back to A
        // returns empty, then C is added, giving {A,B,C}, or {B,C} after the public method removes
        // A.
        if(checked.contains(this)) {
            return association;
        }

        association.add(this);
        checked.add(this);

        for(RackElement e : associated) {
            association.addAll(e.getFullAssociation(checked));
        }

        return association;
    }


    public boolean isAnchorConstrained()
    {
        return anchorConstraint != null;
    }

    public void setAnchorConstraint(RackAnchorConstraint anchorConstraint) {
        // Replacing an existing constraint with another non-null one throws. Passing null clears
        // it, after which a new constraint may be set.
        if (anchorConstraint != null && this.anchorConstraint != null) {
            throw new UnsupportedOperationException("anchor constraint already set.");
        }
        this.anchorConstraint = anchorConstraint;
    }

    public void disableAnchorConstraint() {
        if (anchorConstraint != null) {
            // The constraint is disabled and enabled per component, using this element's
            // component; with no constraint both toggles only log.
            anchorConstraint.disableConstraint(getComponent());
        } else {
            logger.debug("no anchor constraint to disable for element {}.", this);
        }
    }

    public void enableAnchorConstraint() {
        if (anchorConstraint != null) {
            anchorConstraint.enableConstraint(getComponent());
        } else {
            logger.debug("no anchor constraint to enable for element {}.", this);
        }
    }
    
    @Override
    public String toString()
    {
        // Associates are listed by role ID only; printing them in full would recurse back here
        // because the links are symmetric.
        List<String> assoc = associated.stream()
                .map(e -> e.getRole().getID())
                .collect(Collectors.toList());

        return MoreObjects.toStringHelper(this)
                .add("role", role.getID())
                .add("component", getComponent())
                .add("size", size)
                .add("associated", assoc)
                .toString();
    }
}
