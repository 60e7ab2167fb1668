package com.milaren.core.structuralizer;

import com.milaren.util.CollectionInitializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Structure class holds a set of structure elements, keyed by the string each element contains.
 * Elements can be structured hierarchically; each element may have sub-elements, and elements can be
 * marked as top level.
 */
public class Structure
{
    /**
     *	Logging facility for errors and debug messages
     */
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.structuralizer.Structure");
    /**
     * the elements of this structure
     */
    private final Map<String, StructureElement> structureElements = new HashMap<String, StructureElement>();
    /**
     * the top level children of this structure
     */
    private List<StructureElement> topLevelChildren = Collections.EMPTY_LIST;

    /**
     * GETTER - get the top level elements of this structure
     *
     * @return
     */
    public Iterable<StructureElement> getToplevelElements()
    {
        // Returns the stored list, not a copy. Until the first element is made top level, it is
        // the shared immutable empty list.
        return topLevelChildren;
    }

    /**
     * SETTER - make the given element top level - create error msg if argument element is not found in model
     *
     * @param element the element to make top-level
     */
    public void makeToplevel(StructureElement element)
    {
        // The check is by the element's object string. Any element registered under the same
        // string passes, even if it is not this instance.
        if (!structureElements.containsKey(element.getObject()))
        {
            logger.error("element not found in structure: {}", element);
            return;
        }
        // The initial value, Collections.EMPTY_LIST, cannot take an add, so it has to be swapped
        // for a writable list first.
        topLevelChildren = CollectionInitializer.newIfEmpty(topLevelChildren);
        // Nothing prevents duplicates: making the same element top level twice adds it twice.
        topLevelChildren.add(element);
    }

    /**
     * ASK - returns if an element is found in this structure
     *
     * @param id the id that is searched
     * @return true if the element is found
     */
    public boolean containsElement(String id)
    {
        return structureElements.containsKey(id);
    }

    /**
     * ASK - returns if an element is found in top level children
     *
     * @param id the id that is searched
     * @return true if the element is found false if not
     */
    public boolean isTopLevel(String id)
    {
        StructureElement elem = structureElements.get(id);
        if (elem == null)
        {
            logger.error("element not found in structure : {}", id);
            return false;
        }
        // StructureElement does not override equals, so this is an identity check. It only finds
        // the element currently registered under id; one displaced by a later newElement with the
        // same string is not found.
        return topLevelChildren.contains(elem);
    }

    /**
     * CREATOR - create a new StructureElement without a parent
     *
     * @param sel the selector which the new element will contain
     * @return a new structure element
     */
    public StructureElement newElement(String sel)
    {
        return newElement(sel, null);
    }

    /**
     * CREATOR - create a new StructureElement
     *
     * @param sel    the new elements selector
     * @param parent the parent element of the new element
     * @return a new StructureElement with the given parent
     */
    public StructureElement newElement(String sel, StructureElement parent)
    {
        if (sel == null)
        {
            logger.error("cannot add null element");
            // A null selector is refused. Callers must check for a null result.
            return null;
        }
        StructureElement element = new StructureElement(sel, parent);
        // A second element with the same selector replaces the first in the map. The old one stays
        // in its parent's children and in the top level list.
        structureElements.put(sel, element);
        return element;
    }
}
