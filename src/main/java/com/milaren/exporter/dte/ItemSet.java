/*
 * ItemSet holds a list of ItemRecords under a bag id and a group id, plus bag-level string
 * properties, and combines two sets record by record. Records are stamped with the set's ids when
 * added, and a bag property lookup falls through from the ids to the set's own properties and then
 * to the first record. calculateOperation and calculateDelta pair each record with the first
 * record in the other set that has an equal item number, and they rewrite the amount property on
 * the record objects they keep rather than on copies. The records list and property map start as
 * the immutable Collections.emptyList and emptyMap, so each write first passes them through
 * CollectionInitializer.newIfEmpty.
 */
package com.milaren.exporter.dte;

import com.milaren.util.CollectionInitializer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemSet {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.exporter.dte.ItemSet");

    private static final String PROPERTY_BAGID = "bagid";
    private static final String PROPERTY_GROUPID = "groupid";

    private final String bagId;
    private final String groupId;
    /**
     * getRecords hands out this same list object, and sortRecords replaces it with a sorted copy.
     */
    private List<ItemRecord> records = Collections.emptyList();
    private Map<String, String> properties = Collections.emptyMap();

    /**
     * With a single id, the group id equals the bag id.
     */
    public ItemSet(final String id) {
        this.bagId = id;
        this.groupId = id;
    }

    public ItemSet(final String id, final String groupId) {
        this.bagId = id;
        this.groupId = groupId;
    }

    /**
     * A null collection is only logged; each element goes through addRecord, so each is stamped
     * with this set's ids and must be non-null.
     */
    public void addRecords(final Collection<ItemRecord> records) {
        if (records == null) {
            logger.error("records are null");
            return;
        }
        Iterator<ItemRecord> recordsit = records.iterator();
        while (recordsit.hasNext()) {
            ItemRecord rec = recordsit.next();
            addRecord(rec);
        }
    }

    /**
     * A record added to another set, as calculateOperation does with records from the other set,
     * is stamped again with that set's ids.
     */
    public void addRecord(final ItemRecord rec) {
        rec.addSpecialProperties(bagId, groupId);
        // This is needed before add because the initial Collections.emptyList rejects add.
        records = CollectionInitializer.newIfEmpty(records);
        records.add(rec);
    }

    /**
     * @return null if records are empty
     */
    public ItemRecord firstRecord() {
        // An empty set logs an error and yields null, so callers must check the result.
        if (records.isEmpty()) {
            logger.error("firstRecord - empty list of records : {}", this);
            return null;
        }
        return records.get(0);
    }

    public List<ItemRecord> getRecords() {
        return records;
    }


    /**
     * Orders records by parsing each listed property as an int, in list order; the first non-zero
     * difference decides, and missing or non-numeric values count as 0.
     */
    private static class ParamComparator implements Comparator<ItemRecord> {
        private final List<String> sortparams;

        ParamComparator(String param) {
            // Arrays.asList gives a fixed one-element list here.
            this.sortparams = Arrays.asList(param);
        }

        public ParamComparator(List<String> sortparams) {
            this.sortparams = sortparams;
        }


        @Override
        public int compare(ItemRecord o1, ItemRecord o2) {
            int comp = 0;
            if (sortparams != null && comp == 0) {
                // Example: with params row then col, records (row=2,col=5) and (row=2,col=1) tie
                // on row with difference 0, then col gives 5-1=4, so the first record sorts after
                // the second.
                for (String parami : sortparams) {
                    comp = getCompareResult(o1, o2, parami);
                    if (comp != 0) {
                        return comp;
                    }
                }
            }

            return comp;
        }


        private int getCompareResult(final ItemRecord o1, final ItemRecord o2, final String param) {
            // The sign of the difference gives the order: values 3 and 7 give -4, so the first
            // record sorts first.
            return getValue(o1, param) - getValue(o2, param);
        }

        /**
         * A record without the property, or with an unparsable value, sorts as if the value were 0
         * after an error is logged.
         */
        private static int getValue(final ItemRecord record, final String param) {
            String prop = record.getPropertyValue(param);
            if (prop == null) {
                logger.error("Property '{}' not found on itemrecord : {}", param, record);
                return 0;
            }
            try {
                int order = Integer.parseInt(prop);
                return order;
            } catch (NumberFormatException nfe) {
                logger.error("Value of property '{}' should be a number for ordering. It was : {}", param, prop);
                return 0;
            }
        }

    }

    /**
     * Only a copy is sorted, so records keeps its order; Collections.sort is stable, so ties keep
     * insertion order.
     */
    public List<ItemRecord> getSortedRecords(final String sortparam) {
        List<ItemRecord> result = new ArrayList<ItemRecord>(records);
        Collections.sort(result, new ParamComparator(sortparam));
        return result;
    }

    /**
     * Written only by sortRecords, which also installs the same list as records.
     */
    private List<ItemRecord> sortedRecords;
    public List<ItemRecord> getSortedRecords(final List<String> sortparams) {
        List<ItemRecord> result = new ArrayList<ItemRecord>(records);
        Collections.sort(result, new ParamComparator(sortparams));
        return result;
    }

    /**
     * After this, getRecords, firstRecord and the first-record fallback in getBagProperty all see
     * the sorted order.
     */
    public void sortRecords(final List<String> sortproperties) {
        this.sortedRecords = getSortedRecords(sortproperties);
        this.records = sortedRecords;
    }

    /**
     * Add bag properties like "colorcoderange" stored directly as a single bag-field property.
     */
    public void addBagProperty(String key, String value) {
        // A null key or value is logged and nothing is stored.
        if (key == null || value == null) {
            logger.error("both key and value must be non-null: (key=" + key + ", value=" + value + ")");
            return;
        }

        // An existing key is never overwritten: a differing value is only logged and the first
        // value stays.
        if (properties.containsKey(key)) {
            String propValue = properties.get(key);
            if (!propValue.equals(value)) {
                logger.error("The property {} is already defined on this set but has a different value (old/new): {}/{}",
                             key, propValue, value);
            }
            // NB: if the data is exactly the same, we won't add it again:
        }
        else {
            properties = CollectionInitializer.newIfEmpty(properties);
            properties.put(key, value);
        }
    }

    /**
     * @return Bag properties as direct bag-field property list of key-value.
     */
    public Map<String, String> getBagProperties() {
        return properties;
    }

    /**
     * Each entry must equal getBagProperty for its key, so keys can be bagid, groupid, a set
     * property or a property of the first record; an empty map matches, and a null value never
     * matches.
     */
    public boolean matchBag(final Map<String,String> parameters) {
        for (String key : parameters.keySet()) {
            String param = parameters.get(key);
            String property = getBagProperty(key);
            if (property == null || !property.equals(param)) {
                return false;
            }
        }
        return true;
    }

    public String getBagProperty(final String key) {
        if (key == null) {
            return null;
        }
        // The two id names match in any letter case and take precedence over same-named entries in
        // properties; other keys match exactly.
        if (key.equalsIgnoreCase(PROPERTY_BAGID)) {
            return bagId;
        }
        else if (key.equalsIgnoreCase(PROPERTY_GROUPID)) {
            return groupId;
        }
        else if (properties.containsKey(key)) {
            return properties.get(key);
        }
        else {
            // The first record is consulted only when no id or set property answers the key.
            if (records.size() > 0) {
                ItemRecord rec = firstRecord();
                String prop = rec.getPropertyValue(key);
                if (prop != null) {
                    return prop;    // NB: The first record thus acts like the records "type" since it represents
                                    //     the properties on "ungrouped" level
                }
            }
            return null;
        }
    }

    public String getID() {
        return bagId;
    }

    @Override
    public String toString() {
        // Produces the bag id, then "->", then the records joined by commas.
        StringBuffer str = new StringBuffer();
        str.append(getID());
        str.append("->");
        Iterator<ItemRecord> iter = records.iterator();
        while (iter.hasNext()) {
            str.append(iter.next());
            if (iter.hasNext()) {
                str.append(",");
            }
        }
        return str.toString();
    }

    /**
     * includeLastSolo says whether records of this set without a match in the other set are kept;
     * includeFirstSolo does the same for the other set's unmatched records.
     */
    public enum BAGOPERATION {
        UNION, INTERSECTION, SUM, DIFFERENCE;

        public static BAGOPERATION parse(final String str) {
            // Parsing ignores case; an unknown name makes valueOf throw IllegalArgumentException.
            return BAGOPERATION.valueOf(str.toUpperCase());
        }

        /**
         * The other set's unmatched records are kept for every operation except INTERSECTION.
         */
        public boolean includeFirstSolo() {
            switch (this) {
                case INTERSECTION:
                    return false;
                case DIFFERENCE:
                case SUM:
                case UNION:
                    return true;
                default:
                    logger.error("DEVERROR - 'includeFirstSolo' - unhandled bagoperation : {}", this);
                    return true;
            }
        }

        /**
         * This set's unmatched records are kept only for SUM and UNION.
         */
        public boolean includeLastSolo() {
            switch (this) {
                case INTERSECTION:
                    return false;
                case DIFFERENCE:
                    return false;
                case SUM:
                case UNION:
                    return true;
                default:
                    logger.error("DEVERROR - 'includeLastSolo' - unhandled bagoperation : {}", this);
                    return true;
            }
        }
    }

    /**
     * @param amountproperty The floatvalue number used as amount of item specifed by item number.
     *                       If null, matching records are not merged into one.
     */
    public ItemSet calculateOperation(BAGOPERATION operation, final ItemSet other, final String amountproperty) {
        // The result keeps this set's ids and bag properties but starts with no records.
        ItemSet result = copyWithoutRecords();
        for (ItemRecord record : getRecords()) {
            // Only the first record in other with the same item number is paired; later duplicates
            // there are never paired with this record.
            ItemRecord match = other.findFirstMatch(record);
            if (match == null) {
                if (operation.includeLastSolo()) {
                    result.addRecord(record);
                }
            }
            else {
                // merge the matching records into one with an amount according to operation
                if (amountproperty != null) {
                    // The other set's record is passed as record1, so the kept record is that
                    // record with its amount overwritten; a null result drops the pair.
                    ItemRecord resultrecord = mergeIntersectionRecords(operation, match, record, amountproperty);
                    if (resultrecord != null) {
                        result.addRecord(resultrecord);
                    }
                }
                else {
                    // Without an amount property, SUM keeps the other set's record, INTERSECTION
                    // keeps this one and UNION keeps both; DIFFERENCE has no case, so matched
                    // pairs are dropped.
                    switch (operation) {
                        case SUM:
                            result.addRecord(match);  break;
                        case INTERSECTION:
                            result.addRecord(record);  break;
                        case UNION:
                            result.addRecord(record);
                            result.addRecord(match);
                            break;
                    }
                }
            }
        }

        // Records of other that found a match here were already handled in the loop above, so only
        // unmatched ones are added.
        if (operation.includeFirstSolo()) {
            for (ItemRecord record : other.getRecords()) {
                ItemRecord match = findFirstMatch(record);
                if (match == null) {
                    result.addRecord(record);
                }
            }
        }

        return result;
    }

    /**
     * Created on first merge and reused by later merges on this instance.
     */
    private NumberFormat formater;

    /**
     * @return Null if amount calculation results in zero or negative length.
     * Otherwise return record1 - with new length property.
     */
    private ItemRecord mergeIntersectionRecords(BAGOPERATION operation, ItemRecord record1, ItemRecord record2, final String amountproperty) {
        // Locale.ROOT gives a '.' decimal point, no grouping separators, and whole numbers print
        // with no fraction, so 3.0 becomes "3".
        if (formater == null) {
            formater = NumberFormat.getNumberInstance(Locale.ROOT);
            formater.setGroupingUsed(false);
            formater.setMinimumFractionDigits(0);
        }
        // A record without the amount property counts as amount 1.
        String val1 = record1.getPropertyValue(amountproperty, "1");
        String val2 = record2.getPropertyValue(amountproperty, "1");
        try {
            double amount1 = Double.parseDouble(val1);
            double amount2 = Double.parseDouble(val2);

            double resultamount = 0.0;
            // Example with record1 amount 5 and record2 amount 2: INTERSECTION 2, UNION 5, SUM 7,
            // DIFFERENCE 3; with 2 and 5 instead, DIFFERENCE gives -3 and the pair is dropped.
            switch (operation) {
                case INTERSECTION:
                    resultamount = Math.min(amount1, amount2);
                    break;
                case DIFFERENCE:
                    resultamount = amount1 - amount2;
                    break;
                case SUM:
                    resultamount = amount1 + amount2;
                    break;
                case UNION:
                    resultamount = Math.max(amount1, amount2);
                    break;
            }
            // A zero or negative amount drops the pair, and so does an unparsable amount via the
            // catch below.
            if (resultamount <= 0.0) {
                return null;
            }
            String newvalue = formater.format(resultamount);
            record1.overwriteProperty(amountproperty, newvalue);
            return record1;
        }
        catch (NumberFormatException ex) {
            logger.error("mergeIntersectionRecords - property " + amountproperty + " did not contain a number. Value were '{}'/'{}'",
                         val1, val2);
            return null;
        }
    }

    /**
     * Records of this set without a match in other, plus matched records whose amount in other
     * exceeds the amount here.
     */
    public ItemSet calculateDelta(final ItemSet other, final String amountproperty) {
        // Unmatched records are kept unchanged; matched records are dropped when amountproperty is
        // null.
        ItemSet result = copyWithoutRecords();
        for (ItemRecord record : getRecords()) {
            ItemRecord match = other.findFirstMatch(record);
            if (match != null) {
                if (amountproperty != null) {
                    // The kept record is this set's record, carrying the other set's amount minus
                    // its own.
                    ItemRecord subtract = subtract(record, match, amountproperty);
                    if (subtract != null) {
                        result.addRecord(subtract);
                    }
                }
            }
            else {
                result.addRecord(record);
            }

        }
        return result;
    }


    /**
     * @return item with the positive amount difference (suber - item) added, or null if not positive.
     */
    private static ItemRecord subtract(final ItemRecord item, final ItemRecord suber, final String amountproperty) {
        String val1 = item.getPropertyValue(amountproperty, "1");
        String val2 = suber.getPropertyValue(amountproperty, "1");
        try {
            double amount1 = Double.parseDouble(val1);
            double amount2 = Double.parseDouble(val2);
            // Example: 2 here and 5 in the other set gives 3.0, written by string concatenation as
            // "3.0", unlike the formatted output of mergeIntersectionRecords.
            double total = amount2 - amount1;
            if (total <= 0.0) {
                return null;
            }

            item.overwriteProperty(amountproperty, "" + total);
            return item;
        }
        catch (NumberFormatException ex) {
            logger.error("subtract - property " + amountproperty + " did not contain a number. Value were '{}'/'{}'",
                         val1, val2);
            return null;
        }
    }

    /**
     * Linear scan in list order, so each operation does a nested loop over both sets.
     */
    private ItemRecord findFirstMatch(final ItemRecord other) {
        for (ItemRecord myrecord : getRecords()) {
            if (match(myrecord, other)) {
                return myrecord;
            }
        }
        return null;
    }

    /**
     * trivial match on just item-number.
     */
    private boolean match(final ItemRecord item1, final ItemRecord item2) {
        // Records match on item number alone, using equals on item1's number, so that number must
        // be non-null.
        return item1.getItemNumber().equals(item2.getItemNumber());
    }

    /**
     * Each key is read back through getBagProperty, so keys named bagid or groupid in any case
     * copy the id instead of the stored value.
     */
    private ItemSet copyWithoutRecords() {
        ItemSet result = new ItemSet(bagId, groupId);
        for (String key : getBagProperties().keySet()) {
            result.addBagProperty(key, getBagProperty(key));
        }
        return result;
    }
}
