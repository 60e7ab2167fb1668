/*
 * Converts a data source's key and its persistent shadow columns to and from a tag tree. One
 * constructor takes live DataSourceKey and ShadowColumn objects and keeps only the columns flagged
 * to persist. The other constructor walks a datasource tag and fills the same fields from its
 * datasourcekey and shadowcolumn sub-tags. toTag writes those fields back in the shape the tag
 * constructor reads. getKey and getShadowColumns rebuild live objects, giving each one a fresh
 * HashMap copy of the stored values.
 */
package com.milaren.core.saveload;

import com.milaren.core.datasource.DataSourceKey;
import com.milaren.core.datasource.EditPersistShadowColumn;
import com.milaren.core.datasource.ShadowColumn;
import com.milaren.core.proto.DataSourceData;
import com.milaren.reader.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Datasource and persistent shadow columns stored in project.
 * 
 */
public class SLDataSource {
    private static final String TAG_DATASOURCE = "datasource";
    private static final String TAG_DATASOURCE_KEY = "datasourcekey";
    private static final String TAG_SHADOWCOLUMN = "shadowcolumn";
    
    private static final String ATTRIBUTE_ID = "id";
    /**
     * Used as the tag name of each key/value sub-tag written by toTag; parseMap reads sub-tags
     * without checking this name.
     */
    private static final String ATTRIBUTE_ENTRY = "entry";
    private static final String ATTRIBUTE_KEY = "key";
    private static final String ATTRIBUTE_VAL = "value";
    private static final String ATTRIBUTE_KEYCOL = "keycolumn";
    private static final String ATTRIBUTE_VALCOL = "valuecolumn";
    private static final String ATTRIBUTE_TYPE = "type";
    

    /**
     * Not final because the tag constructor fills keyId and keyValues only when it meets a
     * datasourcekey sub-tag; a later such sub-tag replaces an earlier one.
     */
    private String keyId;
    private Map<String, String> keyValues;
    private final List<SLShadowColumn> slShadowColumns;
    
    /**
     * Keeps the key's id and the values map returned by the key, and passes the shadow columns
     * through parseShadows so only persistent ones are stored.
     */
    public SLDataSource(DataSourceKey key, Collection<ShadowColumn> shadowColumns) {
        keyId = key.getId();
        keyValues = key.getValues();
        slShadowColumns = parseShadows(shadowColumns);
    }
    
    /**
     * Public Constructor.
     * 
     * @param datasourceTag Tag to extract information from.
     */
    public SLDataSource(Tag datasourceTag) {
        // The list must exist before the loop because parseShadowColumn appends to it; sub-tags
        // with any other name are skipped.
        slShadowColumns = new ArrayList<SLDataSource.SLShadowColumn>();
        for (Tag subTag : datasourceTag) {
            if (subTag.nameIs(TAG_DATASOURCE_KEY)) {
                parseDataSourceKey(subTag);
            } else if (subTag.nameIs(TAG_SHADOWCOLUMN)) {
                parseShadowColumn(subTag);
            }
        }
    }

    /**
     * Converts all shadow columns which were defined as persistent.
     */
    private List<SLShadowColumn> parseShadows(Collection<ShadowColumn> shadows) {
        // An empty input gives the shared immutable empty list, while columns that all fail
        // persist() give an empty ArrayList instead.
        if (shadows.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<SLShadowColumn> result = new ArrayList<SLShadowColumn>();
        for (ShadowColumn sc : shadows) {
            if (!sc.persist()) {
                continue;
            }
            
            // The subclass decides the stored type string: any other persistent column is stored
            // as accesspersist, and getShadowColumns turns the string back with
            // ShadowColumnType.parse.
            String type = (sc instanceof EditPersistShadowColumn) 
                    ? "editpersist"
                    : "accesspersist";
            
            result.add(new SLShadowColumn(sc.id, type, sc.keyColumn, sc.valueColumn, sc.data));
        }
        return result;
    }
    
    /**
     * Adds data from shadow column XML tag to parsed column set.
     */
    private void parseShadowColumn(Tag tag) {
        String id = tag.getParameter(ATTRIBUTE_ID);
        String type = tag.getParameter(ATTRIBUTE_TYPE);
        String keyColumn = tag.getParameter(ATTRIBUTE_KEYCOL);
        String valueColumn = tag.getParameter(ATTRIBUTE_VALCOL);
        
        // The column's values come from every sub-tag of the shadowcolumn tag, each read as a
        // key/value pair.
        Map<String, String> shadowValues = parseMap(tag);
        
        slShadowColumns.add(new SLShadowColumn(id, type, keyColumn, valueColumn, shadowValues));
    }    
    
    /**
     * Reads the datasource key from the given tag.
     */
    private void parseDataSourceKey(Tag tag) {
        this.keyId = tag.getParameter(ATTRIBUTE_ID);
        this.keyValues = parseMap(tag);
    }
    
    /**
     * Extracts a map representation from given XML tag.
     * It is assumed that this map is stored in structure ID -> subtags (see TAG_DATASOURCE_KEY for example)
     */
    private Map<String, String> parseMap(Tag tag) {
        // Reads every sub-tag of the given tag whatever its name; if two sub-tags carry the same
        // key, the later one's value is kept.
        Map<String, String> result = new HashMap<String, String>();
        // Parse all subtags
        for (Tag subTag : tag) {
            String key = subTag.getParameter(ATTRIBUTE_KEY);
            String val = subTag.getParameter(ATTRIBUTE_VAL);
            result.put(key, val);
        }
        return result;        
    }
    
    /**
     * Serializes an object into Tag structure.
     */
    public Tag toTag() {
        // Writes the key tag first, then one shadowcolumn tag per stored column, each with entry
        // sub-tags for its map, which is the layout the tag constructor and parseMap read back.
        Tag tag = Tag.createTag(TAG_DATASOURCE);
        
        Tag keyTag = Tag.createTag(TAG_DATASOURCE_KEY);
        keyTag.setParameter(ATTRIBUTE_ID, keyId);
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            Tag entryTag = Tag.createTag(ATTRIBUTE_ENTRY);
            entryTag.setParameter(ATTRIBUTE_KEY, entry.getKey());
            entryTag.setParameter(ATTRIBUTE_VAL, entry.getValue());
            
            keyTag.addSubTag(entryTag);
        }
        tag.addSubTag(keyTag);
        
        for (SLShadowColumn sc : slShadowColumns) {
            Tag shadowColTag = Tag.createTag(TAG_SHADOWCOLUMN);
            shadowColTag.setParameter(ATTRIBUTE_ID, sc.id);
            shadowColTag.setParameter(ATTRIBUTE_TYPE, sc.type);
            shadowColTag.setParameter(ATTRIBUTE_KEYCOL, sc.keyColumn);
            shadowColTag.setParameter(ATTRIBUTE_VALCOL, sc.valueColumn);
            
            Map<String, String> data = sc.shadowValues;
            for (Map.Entry<String, String> entry : data.entrySet()) {
                Tag entryTag = Tag.createTag(ATTRIBUTE_ENTRY);
                entryTag.setParameter(ATTRIBUTE_KEY, entry.getKey());
                entryTag.setParameter(ATTRIBUTE_VAL, entry.getValue());
                
                shadowColTag.addSubTag(entryTag);
            }
            
            tag.addSubTag(shadowColTag);
        }
        
        return tag;
    }
    
    public DataSourceKey getKey() {
        // Copies the values so the returned key does not share this object's map.
        return new DataSourceKey(keyId, new HashMap<String, String>(keyValues));
    }
    
    public List<ShadowColumn> getShadowColumns() {
        if (this.slShadowColumns.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<ShadowColumn> result = new ArrayList<ShadowColumn>(this.slShadowColumns.size());
        for (SLShadowColumn sc : this.slShadowColumns) {
            // Each column gets its own copy of the stored values, so changes made through the live
            // column do not reach this record's map.
            ShadowColumn shadowColumn = ShadowColumn.create(
                    sc.id, 
                    DataSourceData.ShadowColumnType.parse(sc.type), 
                    sc.keyColumn, 
                    sc.valueColumn, 
                    new HashMap<String, String>(sc.shadowValues));
            result.add(shadowColumn);
        }
        return result;
    }
    
    /**
     * Datasource shadowcolumn decomposed
     */
    public static class SLShadowColumn {
        // Shadow column id, type, key column and value column
        private final String id;
        private final String type;
        private final String keyColumn;
        private final String valueColumn;
        private final Map<String, String> shadowValues;
        
        
        /**
         * Keeps the given map itself; the outer class reads these private fields directly when it
         * writes tags and builds ShadowColumns.
         */
        public SLShadowColumn(String id, String type, String keyColumn, String valueColumn, Map<String, String> shadowValues) {
            this.id = id;
            this.type = type;
            this.keyColumn = keyColumn;
            this.valueColumn = valueColumn;
            this.shadowValues = shadowValues;
        }
    }
}
