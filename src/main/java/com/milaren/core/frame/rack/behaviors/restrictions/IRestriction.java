/*
 * Declares the one filtering contract for restrictions: filter receives component types and
 * returns those that pass, with the controller hook inherited from RackDependant.
 */
package com.milaren.core.frame.rack.behaviors.restrictions;

import com.milaren.core.frame.rack.behaviors.RackDependant;
import com.milaren.core.proto.ComponentType;

import java.util.Collection;

/**	
 * 
 * Restrictions filter the passed component types.
 */
public interface IRestriction extends RackDependant {

	public Collection<ComponentType> filter(Collection<ComponentType> components);
}
