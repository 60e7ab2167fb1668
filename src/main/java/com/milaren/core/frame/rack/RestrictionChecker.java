package com.milaren.core.frame.rack;

import com.milaren.core.frame.rack.behaviors.RestrictionRackBehavior;
import com.milaren.core.proto.ComponentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Holds the restriction behaviours active on a rack and checks component types against them.
 */
public class RestrictionChecker {

    private Set<RestrictionRackBehavior> restrictions = Collections.emptySet();

    RestrictionChecker() {
    }

    void setRestrictions(Set<RestrictionRackBehavior> restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * @param range the positions the component would take
     * @param type the component type, null counts as compliant
     * @return false if a restriction whose condition holds on the range filters out the type
     */
    boolean isCompliant(Range2D<Position> range, ComponentType type) {
        if (type == null) {
            return true;
        }
        for (RestrictionRackBehavior restriction : restrictions) {
            if (restriction.getCondition().test(range)) {
                List<ComponentType> types = new ArrayList<>();
                types.add(type);
                Collection<ComponentType> allowed = restriction.getRestriction().filter(types);
                if (!allowed.contains(type)) {
                    return false;
                }
            }
        }
        return true;
    }
}
