package com.milaren.exporter.dte;

import com.milaren.core.facade.FacadeComponent;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One item's data in three stores: ordinary (ungrouped) properties, the special item/bagid/groupid
 * values, and named property groups.
 */
public final class ItemRecord {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.exporter.dte.ItemRecord");

    public static final String PROPERTY_ITEM = "item";
    public static final String PROPERTY_BAGID = "bagid";
    public static final String PROPERTY_GROUPID = "groupid";

    /**
     * addProperty routes these exact, case-sensitive names to specialProperties instead of
     * ungroupedProperties.
     */
    private static final List<String> SPECIAL_PROPERTY_NAMES = Arrays.asList(PROPERTY_ITEM, PROPERTY_BAGID, PROPERTY_GROUPID);

    public static final boolean isSpecialProperty(String key) {
        return SPECIAL_PROPERTY_NAMES.contains(key);
    }


    /** Source component for this item. */
    private final FacadeComponent source;
    /** Property group maps groups of properties defined by a propertygroup element to a groupid.  */
    private final Map<String, List<Map<String, String>>> propertyGroups = new HashMap<String, List<Map<String, String>>>();
    /** Ordinary properties of the record, for instance a column value. */
    private final Map<String, String> ungroupedProperties = new HashMap<String, String>();

    /** Special properties like item, bagid and groupid, kept apart from the ordinary properties. */
    private final Map<String, String> specialProperties = new HashMap<String, String>();

    /**
     * The item number goes through addProperty, so it lands in specialProperties. A null item
     * number is logged and not stored, and getItemNumber then returns null.
     */
    ItemRecord(final FacadeComponent source, final String itemNumber)
    {
        this.source = source;
        addProperty(PROPERTY_ITEM, itemNumber);     // mandatory, so need special handling
    }

    public final FacadeComponent getSource() {
        return source;
    }

    public final String getItemNumber() {
        return getPropertyValue(PROPERTY_ITEM);
    }

    /**
     * Uses put directly, so unlike addProperty the latest bagid/groupid replaces any earlier one.
     * ItemSet.addRecord calls this on every add, so the record carries the ids of the last set it
     * was added to.
     */
    public void addSpecialProperties(String bagId, String groupId)
    {
        specialProperties.put(PROPERTY_BAGID, bagId);
        specialProperties.put(PROPERTY_GROUPID, groupId);
    }

    /**
     * The first value wins: a repeated key is logged and the new value dropped. A null key or
     * value is logged and nothing is stored.
     */
    void addProperty(String key, String value) {
        if (key == null || value == null) {
            logger.error("Both property-key and property-value must be non-null, key/value : {}/{}", key, value);
            return;
        }

        Map<String, String> propertyset = ungroupedProperties;
        if (SPECIAL_PROPERTY_NAMES.contains(key)) {
            logger.debug("Setting special property {} with value '{}'", key, value);
            propertyset = specialProperties;
        }
        
        // Duplicates are checked only within the map the key was routed to.
        if (propertyset.containsKey(key)) {
            String item = getPropertyValue(PROPERTY_ITEM);
            String existing = propertyset.get(key);
            logger.error("In item={}: Duplicate definition of property={}. Current value={}, new ignored value={}",
                         VarargHelper.va(item, key, existing, value));
            return;
        }
        propertyset.put(key, value);
    }
    
    /**
     * Overwrite any existing value of this property.
     */
    void overwriteProperty(String key, String value) {
        // Always writes to ungroupedProperties, even for a special name. getPropertyValue reads
        // that map first, so an overwritten special name shadows the special value.
        if (key == null || value == null) {
            logger.error("Both property-key and property-value must be non-null, key/value : {}/{}", key, value);
            return;
        }
        
        ungroupedProperties.put(key, value);
    }

    /**
     * Add the properties as a "group" (a set) of key-values identified by groupName.
     * NOTE: Groups currently always holds only one set. I.e. groups work like an object (always one set),
     *       and not multi-value lists.
     * @param groupName The propertygrup's id, i.e. group name. (Has absolutely *nothing* to do with groupId)
     * @param keyValue The propertygroup's set of properties. (NOTE! One group == one set).
     */
    void addPropertyGroup(String groupName, Map<String, String> keyValue) {
        // keyValue must be non-null, since it is dereferenced even on this error path.
        if (groupName == null) {
            logger.error("A propertygroup must have an id : {}", keyValue.toString());
            return;
        }

        // Each group's list always holds exactly one map. A repeated groupName merges into that
        // map, and later values replace earlier ones for the same key.
        if (!propertyGroups.containsKey(groupName)) {
            ArrayList<Map<String, String>> newlist = new ArrayList<Map<String, String>>();
            newlist.add(new HashMap<String, String>());
            propertyGroups.put(groupName, newlist);
        } else {
            logger.error(DebugController.MODEL, "Unexpectedly adding another propertygroup with the same id '{}'.", groupName);
        }

        Map<String, String> group = propertyGroups.get(groupName).get(0);
        for (Map.Entry<String, String> prop : keyValue.entrySet()) {
            group.put(prop.getKey(), prop.getValue());
        }
    }

    /**
     * Returns the first property "group" (a set) of key-values identified by groupName.
     * NOTE: Groups currently always holds only one set. I.e. groups work like an object (always one set),
     *       and not multi-value lists.
     * @param id Id of property group.
     */
    public final Map<String, String> getFirstGroup( final String id) {
        // An unknown id yields an immutable empty map, never null.
        List<Map<String, String>> list = propertyGroups.get(id);
        if (list == null || list.size() == 0) {
            return Collections.emptyMap();
        }
        if (list.size() > 1) {
            logger.error("Multiple groups found with id={}. Using first.", id);
        }
        return list.get(0);
    }

    /**
     * This is the live internal map, so changes made through it alter this record.
     */
    public Map<String, List<Map<String, String>>> getGroups() {
        return propertyGroups;
    }

    public final Iterator<String> getPropertyKeys()
    {
        // Only ungrouped keys. Special properties and grouped properties are never listed.
        return ungroupedProperties.keySet().iterator();
    }

    public final String getPropertyValue(final String key) {
        // Ungrouped values take precedence over special ones with the same key.
        if (ungroupedProperties.containsKey(key)) {
            return ungroupedProperties.get(key);
        } else if (specialProperties.containsKey(key)) {
            return specialProperties.get(key);
        } else {
            return null;
        }
    }

    public final String getPropertyValue(final String key, final String defaultValue) {
        String value = getPropertyValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The comparison defines an "equals" between two ItemRecords which is true if they have the same itemnumbers
     * (ignoring case) and the other record has all ungrouped property keys of this one, with the same values.
     * The comparison does NOT compare:
     *  - Special properties such as bagid and groupid
     *  - Grouped properties.
     * @param other The object to compare this ItemRecord to.
     * @return True if the two objects are equal in accordance to the definition described above.
     */
    public final boolean equals(final ItemRecord other) {
        if (other == null) {
            return false;
        }
        if (!getItemNumber().equalsIgnoreCase(other.getItemNumber())) {
            return false;
        }
        Iterator<String> iter = ungroupedProperties.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            // The other record's lookup also falls back to its special properties, so an ungrouped
            // key here can match a special value there.
            if (other.getPropertyValue(key) == null) {
                return false;
            } else {
                if (!getPropertyValue(key).equals(other.getPropertyValue(key))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        assert(false) : "hashCode not designed";
        return 42;
    }

    /**
     * Format is "key,value|" for each pair, and "group.key,value|" for grouped pairs, with the
     * trailing "|" cut. Example: a=1 plus group g with x=2 gives "   Properties: [a,1|g.x,2]".
     * Order follows HashMap iteration, so it is unspecified.
     */
    private String propertiesToString() {
        StringBuffer str = new StringBuffer();
        Iterator<String> iter = getPropertyKeys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = getPropertyValue(key);
            str.append(key + "," + value + "|");
        }
        Iterator<String> groupNames = propertyGroups.keySet().iterator();
        while (groupNames.hasNext()) {
            String groupName = groupNames.next();
            // since groups just contains one set, we can use getFirstGroup here, to avoid the nesting:
            Map<String, String> group = getFirstGroup(groupName);

            for (Map.Entry<String, String> entry : group.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                str.append(groupName + "." + key + "," + value + "|");
            }
        }

        if (str.length() == 0) {
            return "   Properties: [ ]";
        } else {
            return "   Properties: [" + str.toString().substring(0, str.length() - 1) + "]";
        }
    }

    @Override
    public final String toString() {
        // source must be non-null here.
        return "Source: " + source.getID() + ", Item: " + getItemNumber() + propertiesToString();
    }
}
