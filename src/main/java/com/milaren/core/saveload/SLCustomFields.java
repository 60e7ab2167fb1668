package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Saveload information for CustomFields.
 */
public class SLCustomFields implements SLData {

    /**
     * Tag for customfields.
     */
    private static final String TAG_CUSTOMFIELDS = "customfields";

    /**
     * Tag for field.
     */
    private static final String TAG_FIELD = "field";

    /**
     * Parameter for ID.
     */
    private static final String PARAM_ID = "id";

    /**
     * Parameter for value.
     */
    private static final String PARAM_VALUE = "value";

    /**
     * Holds IDs of fields (Map keys) and values of fields (Map values).
     */
    private final Map<String, String> fields;

    /**
     * Constructor.
     * 
     * @param fields
     *            A Map that holds field IDs.
     */
    public SLCustomFields(Map<String, String> fields) {
        // The map is kept by reference, so later changes to it are visible here.
        this.fields = fields;
    }

    /**
     * Public Constructor.
     * 
     * @param tag
     *            Tag to extract information from.
     */
    public SLCustomFields(Tag tag) {
        this.fields = fromTag(tag);
    }

    /**
     * Helper method to extract field IDs and values from tag.
     * 
     * @param tag
     * @return Map of field IDs to field values.
     */
    private Map<String, String> fromTag(Tag tag) {
        Map<String, String> result = new HashMap<String, String>();

        // Only "field" subtags are read; all others are ignored.
        for (Tag subTag : tag) {
            if (subTag.nameIs(TAG_FIELD)) {
                String id = subTag.getParameter(PARAM_ID);
                // A field without a value maps to its own id. Example: a field with id "x" and no
                // value gives "x" -> "x". If an id appears twice, the last one wins.
                String value = subTag.getParameter(PARAM_VALUE, id);
                result.put(id, value);
            }
        }

        return result;
    }

    /**
     * Returns a custom field for a given key.
     */
    public String getCustomField(String id) {
        return this.fields.get(id);
    }

    /**
     * Returns the ids of available custom fields.
     */
    public Iterator getAllFieldIDs() {
        return fields.keySet().iterator();
    }

    /**
     * Returns tag with custom field information in it.
     */
    @Override
    public Tag toTag() {
        Tag result = Tag.createTag(TAG_CUSTOMFIELDS);
        // Fields are written in the map's iteration order, which a HashMap does not define.
        for (Map.Entry<String, String> each : fields.entrySet()) {
            String id = each.getKey();
            String value = each.getValue();
            Tag fieldTag = Tag.createTag(TAG_FIELD);
            fieldTag.setParameter(PARAM_ID, id);
            fieldTag.setParameter(PARAM_VALUE, value);

            result.addSubTag(fieldTag);
        }
        return result;
    }
}
