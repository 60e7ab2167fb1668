/*
 * Holds the settings of a cursor: its type (select, insert or drag-and-drop), visual, message,
 * handle and plug IDs, and a list of select items. A select item is either a color item or a
 * viewpoint item. A color item names an on color and an off color, each resolved by reference to a
 * feature on first use and then cached. Each item carries a handle ID that may be scoped with a
 * "cursor:" or "owner:" prefix, and the prefix decides whether the item targets the cursor or its
 * owner.
 */
package com.milaren.core.proto;

import com.milaren.util.CollectionInitializer;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CursorData extends ModelProto {

    private final static Logger logger = LoggerFactory.getLogger(CursorData.class.getName());

    /**
     * Starts as the immutable empty list, so addSelectItemData passes it through newIfEmpty before
     * the first add.
     */
    private List<SelectItemData> selectcolors = Collections.emptyList();

    private String visual = null;

    private String message = null;

    private String handleid = null;
    private String plugid = null;

    public final static int CURSOR_SELECT = 1;
    public final static int CURSOR_INSERT = 2;

    public enum CursorType {
        SELECT, INSERT, DRAGANDDROP
    }

    /**
     * Stays SELECT unless setCursorType receives a recognized name.
     */
    private CursorType cursortype = CursorType.SELECT;

    public CursorType getCursorType() {
        return cursortype;
    }

    /**
     * A select item of a cursor. Its handle id may be scoped with a
     * 'cursor:' or 'owner:' prefix.
     */
    public static class SelectItemData {

        public final static int SELECTITEM_TYPE_COLOR = 1;

        public final static int SELECTITEM_TYPE_VIEWPOINT = 2;

        public final String id;
        private final String hid;
        private final int itemtype;

        public final int getItemType() {
            return itemtype;
        }

        SelectItemData(int type, String id, String hid) {
            itemtype = type;
            this.id = id;
            this.hid = hid;
        }

        /**
         * An item whose id is "cursor", or whose handle starts with "cursor:", targets the cursor.
         * Everything else targets the owner, whether scoped with "owner:" or unscoped; for example
         * id "x" with handle "h1" gives true.
         */
        public boolean targetIsOwner() {
            if (id.equals("cursor")) {
                return false;
            }
            if (hid.startsWith("cursor:")) {
                return false;
            }
            if (hid.startsWith("owner:")) {
                return true;
            }
            // unscoped handles target the owner as well
            return true;
        }

        /**
         * Strips the scope prefix by its length, 7 for "cursor:" and 6 for "owner:", so "owner:h1"
         * and "cursor:h1" both yield "h1".
         */
        public String getHandleID_unscoped() {
            if (hid.startsWith("cursor:")) {
                return hid.substring(7);
            }
            if (hid.startsWith("owner:")) {
                return hid.substring(6);
            }
            return hid;
        }
    }

    public static class SelectColorData extends SelectItemData {

        public final String oncolorid;
        public final String offcolorid;

        private Feature oncolor = null;
        private Feature offcolor = null;

        SelectColorData(String id, String hid, String oncolor, String offcolor) {
            super(SELECTITEM_TYPE_COLOR, id, hid);
            oncolorid = oncolor;
            offcolorid = offcolor;
        }

        /**
         * Resolves once and caches the result. If the reference is not a Feature, the error is
         * logged, the field stays null and the next call tries again.
         */
        public Feature getOnColor() {
            if (oncolor == null) {
                try {
                    oncolor = (Feature) Proto.resolveRef(oncolorid);
                } catch (ClassCastException cce) {
                    logger.error("not a feature : " + oncolorid, cce);
                }
            }
            return oncolor;
        }

        public Feature getOffColor() {
            // An item without an off color ID returns null without trying to resolve.
            if (offcolor == null && offcolorid != null) {
                try {
                    offcolor = (Feature) Proto.resolveRef(offcolorid);
                } catch (ClassCastException cce) {
                    logger.error("not a feature : " + offcolorid, cce);
                }
            }
            return offcolor;
        }
    }

    public void addSelectItemData(String type, String id, String hid,
                                  String oncolor, String offcolor) {
        SelectItemData item = null;
        // Type names match regardless of case. The color IDs are ignored for viewpoint items, and
        // any other type is logged and nothing is added.
        if (type.equalsIgnoreCase("color")) {
            item = new SelectColorData(id, hid, oncolor, offcolor);
        } else if (type.equalsIgnoreCase("viewpoint")) {
            item = new SelectItemData(SelectItemData.SELECTITEM_TYPE_VIEWPOINT,
                    id, hid);
        } else {
            logger.error("addSelectItemData - unhandled item type '" + type + "'");
            return;
        }
        selectcolors = CollectionInitializer.newIfEmpty(selectcolors);
        selectcolors.add(item);
    }

    public Iterable<SelectItemData> getSelectColors() {
        return selectcolors;
    }

    public void setVisual(String visual) {
        this.visual = visual;
    }

    public String getVisual() {
        return visual;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setCursorType(String typeName) {
        // The name must be non-null, since a switch on a null String throws; an unknown name is
        // logged and keeps the current type.
        switch (typeName) {
            case "insert":
                cursortype = CursorType.INSERT;
                break;
            case "select":
                cursortype = CursorType.SELECT;
                break;
            case "draganddrop":
                cursortype = CursorType.DRAGANDDROP;
                break;
            default:
                logger.error("unrecognized cursortype (default='select') : {}", typeName);
                break;
        }
    }

    public String getHandleID() {
        return handleid;
    }

    public void setHandleID(String hid) {
        handleid = hid;
    }

    public String getPlugID() {
        return plugid;
    }

    public void setPlugID(String plugid) {
        this.plugid = plugid;
    }

    public CursorData() {
        super(12);
    }

}
