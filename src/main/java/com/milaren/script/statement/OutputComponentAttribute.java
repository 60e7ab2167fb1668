/*
 * Reads named attributes of a component state as lists of strings for output. ALL_ATTRIBUTES pairs
 * each lookup key with a readable label. The inherited getAttributes walks that table and calls
 * getAttribute for each key. getAttribute finds the key's row index with findCommandType and
 * switches on it, so each GET constant must equal the row of its key. Most attributes yield one
 * string, while the two position attributes yield three lines each.
 */
package com.milaren.script.statement;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.util.geometry.CoordSys;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries:
 * 0 : name
 * 1 : ID
 * 2 : TypeOfActor   (Full type of actor)
 * 3 : Type          (Type name)
 * 4 : Description
 * 5 : ID no     (Unique number of the component)
 * 6 : Role
 * 7 : RolePath
 * ------------------------------------------------------------------
 * 8 : Parent
 * 9 : Master
 * 10: Structural Root
 * 11: Root        (geometric root)
 * 12: Absolute position
 * 13: Relative position
 * 14: Deletable
 * 15: Class
 */
public class OutputComponentAttribute extends OutputAttribute {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement.OutputComponentAttribute"
        );


    /**
     * Each constant is the row index of its key in ALL_ATTRIBUTES; reordering the table without
     * renumbering these makes a key return the wrong attribute.
     */
    private static final int GETNAME = 0;
    private static final int GETID = 1;
    private static final int GETTYPEOFACTOR = 2;
    private static final int GETTYPE = 3;
    private static final int GETDESCRIPTION = 4;
    private static final int GETIDNUMBER = 5;
    private static final int GETROLE = 6;
    private static final int GETROLEPATH = 7;
    private static final int GETPARENT = 8;
    private static final int GETMASTER = 9;
    private static final int GETSTRUCTURALROOT = 10;
    private static final int GETROOT = 11;
    private static final int GETWORLDPOSITION = 12;

    private static final int GETRELATIVETRANSFORM = 13;

    private static final int CANDELETE = 14;

    private static final int GETCLASS = 15;

    /**
     * Column 0 holds the key, which findCommandType matches exactly, and column 1 holds the label
     * shown to users. Keys containing spaces, such as "ID number", must be passed with the space.
     */
    private static final String[][] ALL_ATTRIBUTES = {
            { "Name",               "Name"                   },
            { "ID",                 "ID"                     },
            { "TypeOfActor",        "Type of Actor"          },
            { "Type",               "Type"                   },
            { "Description",        "Description"            },
            { "ID number",          "Unique number"          },
            { "Role",               "Role"                   },
            { "Role path",          "Role path"              },
            { "Parent",             "Parent"                 },
            { "Master",             "Master"                 },
            { "StructuralRoot",     "Root (structural)"      },
            { "Root",               "Root (geometric)"       },
            {
                "Absolute position",
                 "Absolute position"
            },
            {
                "Relative position",
                "Relative position"
            },
            { "Deletable",          "Deletable"              },
            { "Class",              "Class"              }
    };


    @Override
    public String[][] getAllAttributes() {
        // Returns the class's own array, not a copy; its row order is what the switch in
        // getAttribute relies on.
        return ALL_ATTRIBUTES;
    }


    @Override
    public List<String> getAttribute(String att, Object object) {
        List<String> retval;

        // A fresh list is returned on every call, and it stays empty when the key is unknown or
        // the object is not a ComponentState.
        retval = new ArrayList<String>();

        if (object instanceof ComponentState) {
            final ComponentState component = (ComponentState) object;
            // An unknown key gives -1 from findCommandType, which matches no case and lands in
            // default; for example, "Role path" gives 7 and selects GETROLEPATH.
            switch(findCommandType(att, ALL_ATTRIBUTES)){
                case GETNAME:
                    retval.add(component.getName());
                    break;
                case GETID:
                    retval.add(component.getID());
                    break;
                case GETTYPEOFACTOR:
                    retval.add(component.getFullTypeOfActor());
                    break;
                case GETTYPE:
                    retval.add(component.getTypeName());
                    break;
                case GETDESCRIPTION:
                    // Tabs are stripped from the description, so for example "a\tb" becomes "ab".
                    retval.add(
                            removeTabs(component.getDescription())
                    );
                    break;
                case GETIDNUMBER:
                    // The ID number is converted to decimal text, so for example 42 becomes "42".
                    retval.add(
                            Integer.valueOf(
                                    component.getIDNumber()
                            ).toString()
                    );
                    break;
                case GETROLE:
                    retval.add(component.getRole());
                    break;
                case GETROLEPATH:
                    retval.add(component.getRolePath());
                    break;
                case GETPARENT:
                    BaseComponent parent = component.getParent();
                    // Parent, master and structural root each give an empty string when absent, so
                    // the list still holds exactly one entry.
                    if (parent == null) {
                        retval.add("");
                    } else {
                        retval.add(parent.getID());
                    }
                    break;
                case GETMASTER:
                    BaseComponent master = component.getMaster();
                    if (master == null) {
                        retval.add("");
                    } else {
                        retval.add(master.getID());
                    }
                    break;
                case GETSTRUCTURALROOT:
                    BaseComponent structuralRoot = component.getStructuralRoot();
                    if (structuralRoot == null) {
                        retval.add("");
                    } else {
                        retval.add(structuralRoot.getID());
                    }
                    break;
                case GETROOT:
                    retval.add(component.getRoot().getID());
                    break;
                case GETWORLDPOSITION:
                    // World placement and relative transform share the same three-line formatting.
                    final CoordSys coordSys = component.getWorldPlacement();
                    addCoordinates(coordSys, retval);
                    break;
                case GETRELATIVETRANSFORM:
                    final CoordSys coordSys2 = component.getRelativeTransform();
                    addCoordinates(coordSys2, retval);
                    break;
                case CANDELETE:
                    // The boolean becomes the upper-case text "TRUE" or "FALSE".
                    retval.add(component.canDelete()?"TRUE":"FALSE");
                    break;
                case GETCLASS:
                    retval.add(component.getClassTypeAsString());
                    break;
                default:
                    logger.error("Command not implemented: {}", att);
                    break;
            }
        } else {
            // Objects that are not a ComponentState, including null, are only logged, and the
            // empty list is returned.
            logger.error("getAttribute - called with an unsupported type of component : " + object);
        }
       return retval;
    }

    /**
     * Appends three lines in a fixed order: position as "Transform: X= Y= Z=", then center as
     * "Center: ...", then rotation as "Rotation: X= Y= Z= angle=". The rotation comes from a
     * four-element array whose fourth element is the angle. For example, a position of (1,2,3)
     * gives "Transform: X=1.0 Y=2.0 Z=3.0".
     */
    private void addCoordinates(CoordSys coordSys, List<String> retval) {
        float[] coord;
        coord = coordSys.getPosition().toFloatArray();
        retval.add(
            "Transform: X=" + coord[0] + " Y=" + coord[1] + " Z=" + coord[2]
        );
        coord = coordSys.getCenter().toFloatArray();
        retval.add("Center: X=" + coord[0] + " Y=" + coord[1] + " Z=" + coord[2]);
        coord = coordSys.getRotation().toArray();
        retval.add(
            "Rotation: X=" + coord[0] + " Y=" + coord[1] + " Z=" + coord[2] + " angle=" + coord[3]
        );
    }
}
