/*
 * Custom system data made of field sets keyed by their ID, each holding field definitions keyed by
 * field ID. A field set also carries a save flag that defaults to true, a source and a field type.
 * Each field carries an optional domain, a required flag and an optional default value.
 */
package com.milaren.core.proto;

import java.util.HashMap;

public class CustomSystemData extends SystemData.SystemSubData {

    private static final boolean DEFAULT_SAVE_FIELD = true;

    private final HashMap<String, FieldSetData> fieldsets = new HashMap<>();

    public CustomSystemData() {
        super(Proto.SYSTEM_CUSTOM, "systemdata");
    }

    /**
     * A set with an ID already present replaces the earlier one.
     */
    public void addFieldSet(FieldSetData set) {
        fieldsets.put(set.id, set);
    }

    /**
     * Returns the live map, so changes made through it change this object.
     */
    public HashMap<String, FieldSetData> getFieldSets() {
        return this.fieldsets;
    }

    public static class FieldSetData {

        public static final String DEFAULTID = "defaultset";

        private final String id;

        public FieldSetData(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }

        HashMap<String, FieldData> fields = new HashMap<String, FieldData>();

        /**
         * Fields are keyed by their ID, so a repeated ID keeps only the last field added.
         */
        public void addField(FieldData field) {
            fields.put(field.getID(), field);
        }

        public HashMap<String, FieldData> getFields() {
            return fields;
        }

        private boolean savefield = CustomSystemData.DEFAULT_SAVE_FIELD;

        public void setSaveField(boolean save) {
            savefield = save;
        }

        public boolean saveField() {
            return savefield;
        }

        private String source = null;

        public void setSource(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }

        private String fieldtype = null;

        public void setFieldtype(String type) {
            fieldtype = type;
        }

        public String getFieldtype() {
            return fieldtype;
        }

        @Override
        public String toString() {
            // Prints the ID and the field IDs, e.g. "set#defaultset[a, b]" for a set with fields a
            // and b, in the order the hash map gives.
            return "set#" + id + fields.keySet();
        }
    }

    public static class FieldData {

        private final String id;

        private DomainData domain = null;

        public DomainData getDomain() {
            return domain;
        }

        public String getID() {
            return id;
        }

        private boolean required = false;

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        private String defaultvalue = null;

        /**
         * Any non-null default counts, so a field has a default only after setDefault was called
         * with a non-null value.
         */
        public boolean hasDefault() {
            return defaultvalue != null;
        }

        public String getDefault() {
            return defaultvalue;
        }

        public void setDefault(String value) {
            this.defaultvalue = value;
        }

        public FieldData(String id) {
            this.id = id;
        }

        public void setDomain(DomainData domain) {
            this.domain = domain;
        }
    }

}
