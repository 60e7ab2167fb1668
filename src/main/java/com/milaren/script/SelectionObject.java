/*
 * Immutable record of one selected object: its kind, the object, its ID, an optional wrapper ID,
 * and the ID and type of the component holding it; the recorder passes these to print and assert
 * statements.
 */
package com.milaren.script;

/**
 * This is a simple wrapper class around selected objects.
 */
public class SelectionObject {
    /**
     * Kinds of selection, each carrying the lower-case ID that getID and toString return.
     */
    public enum SelectionType {
        SELECTIONTYPE_COMPONENT("component"),
        SELECTIONTYPE_CONTROL("control"),
        SELECTIONTYPE_VARIABLE("variable"),
        SELECTIONTYPE_DOMAIN("domain"),
        SELECTIONTYPE_CONSTRAINT("constraint"),
        SELECTIONTYPE_CONNECTION("connection"),
        SELECTIONTYPE_RULESYSTEM("rulesystem"),
        SELECTIONTYPE_GEOUNIT("geounit"),
        SELECTIONTYPE_PROTO("proto");

        private String id = null;

        private SelectionType(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }

        public String toString() {
            return id;
        }
    }

    public final SelectionType objectType;
    public final Object object;
    public final String objectId;
    public final String holderComponent;
    public final String holderComponentType;
    public final String wrapperId;

    public SelectionObject(SelectionType type, Object object, String id,String wrapperId,
                           String holderComponent, String holderComponentType) {
        this.object = object;
        this.objectId = id;
        this.objectType = type;
        this.wrapperId = wrapperId;
        this.holderComponent = holderComponent;
        this.holderComponentType = holderComponentType;
    }

    /**
     * A control "w1" with wrapper "g" held by a "wall" component "c7" gives "Selection:
     * control(w1@g)  on wall(c7)".
     */
    public String toString() {
        return "Selection: " + objectType.getID() +
                (objectId != null ? ("(" + objectId + (wrapperId!=null?"@"+wrapperId:"") + ") ") : "") +
                (holderComponent != null ? (" on " + holderComponentType + "(" + holderComponent + ")") : "");
    }

    /**
     * Shared instance with every field null.
     */
    public static final SelectionObject NULLSELECTION = new SelectionObject(null,null,null,null,null,null);
}
