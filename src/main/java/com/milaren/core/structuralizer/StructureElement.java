package com.milaren.core.structuralizer;

import com.milaren.util.CollectionInitializer;

import java.util.Collections;
import java.util.List;

/**
 * The StructureElement class is a basic Structure element
 */
public class StructureElement
{
    /**
     *	the parent of this element (hierarchy above)
     */
    private final StructureElement parent;
    /**
     *	the enclosed object/id
     */
    private final String			  object;
    /**
     *	the children of this element
     */
    private List<StructureElement>  children	= Collections.emptyList();
    /**
     *	the level of this element within a hierarchy
     */
    private int						level		= 0;
    /**
     *	the id of this element
     */
    private String					id			= null;

    /**
     * CONSTRUCTOR creates an element with given parent and given object
     *
     * @param sel
     * @param parent
     */
    StructureElement(String sel, StructureElement parent)
    {
        this.parent = parent;
        object = sel;
        if (parent != null)
        {
            // The level is one more than the parent's: a root is 0, its child 1, a grandchild 2.
            level = parent.getLevel() + 1;
            // The element registers itself with its parent, so calling addChild again for it would
            // list it twice.
            parent.addChild(this);
        }
    }

    /**
     * addChild adds a child to the children list of this element. If the list was empty a new list is created
     *
     * @param child
     */
    public void addChild(StructureElement child)
    {
        // The initial Collections.emptyList() is immutable, so it must be replaced by a writable
        // list before the first add.
        children = CollectionInitializer.newIfEmpty(children);
        children.add(child);
    }

    /**
     * GETTER - returns the children list of this element
     *
     * @return the children list
     */
    public Iterable<StructureElement> getChildren()
    {
        // Returns the stored list, not a copy.
        return children;
    }

    /**
     * returns the amount of direct children of this element
     *
     * @return
     */
    public int getChildCount()
    {
        return children.size();
    }

    /**
     * returns the level of this element
     *
     * @return
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * returns the id of this element
     *
     * @return
     */
    public String getID()
    {
        // This stays null until setID is called. It is independent of the object string.
        return id;
    }

    /**
     * returns the parent of this element
     *
     * @return
     */
    public StructureElement getParent()
    {
        return parent;
    }

    /**
     * returns the enclosed object of this element
     *
     * @return
     */
    public String getObject()
    {
        return object;
    }

    /**
     * toString creates a string representing this element. It is created with a StringBuffer
     */
    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append("ID: " + id + " Object: " + object + " Children: [");

        // Children are shown by their object strings, comma-separated with no spaces, e.g. "ID:
        // null Object: a Children: [b,c]".
        for (int i = 0; i < children.size(); i++)
        {
            if (i > 0)
            {
                str.append(",");
            }
            str.append(children.get(i).getObject());
        }
        str.append("]");
        return str.toString();
    }

    /**
     * sets the id of this object
     *
     * @param id
     */
    public void setID(String id)
    {
        this.id = id;
    }
}
