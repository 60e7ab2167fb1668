package com.milaren.core.frame.rack.behaviors;

/**
 * Indicates that this behavior has to be reinitialized on component change event.
 */
public interface ComponentDependant {

}
