/*
 * A typed lookup table that maps input strings to output strings. Each table records the content
 * type of its keys and of its values, both parsed once from text in the constructor. Callers fill
 * it with addEntry and then query it with containsKey or lookup. getTable hands out a copy, and
 * getInputs and getOutputs iterate the live map.
 */
package com.milaren.core.proto;

import com.milaren.core.state.StateConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Table extends Proto {

    private static final Logger logger = LoggerFactory.getLogger(Table.class.getCanonicalName());

    /**
     * Pairs each textual content type with its StateConstants value type; the text is what parse
     * matches and what toString returns.
     */
    public static enum ContentType {

        UNKNOWN(StateConstants.ValueType.UNKNOWN, "unknown"),
        CT_INTEGER(StateConstants.ValueType.VAL_INTEGER, "integer"),
        CT_FLOAT(StateConstants.ValueType.VAL_FLOAT, "float"),
        CT_BOOLEAN(StateConstants.ValueType.VAL_BOOLEAN, "boolean"),
        CT_STRING(StateConstants.ValueType.VAL_STRING, "string"),
        CT_PROTO(StateConstants.ValueType.VAL_PROTO, "proto"),
        CT_FEATURE(StateConstants.ValueType.VAL_FEATURE, "feature"),
        CT_COMPONENT(StateConstants.ValueType.VAL_COMPONENT, "component"),
        CT_OTHER(StateConstants.ValueType.VAL_CUSTOM, "other");

        private final String id;
        private final StateConstants.ValueType valuetype;


        public @Override
        String toString() {
            return id;
        }

        public StateConstants.ValueType getValueType() {
            return valuetype;
        }

        private ContentType(StateConstants.ValueType valuetype, String id) {
            this.valuetype = valuetype;
            this.id = id;
        }

        /**
         * Matches ignoring case, so "Integer" gives CT_INTEGER; any unmatched text, such as "xyz",
         * and also null give UNKNOWN rather than failing.
         */
        public static final ContentType parse(String value) {
            for (ContentType v : values()) {
                if (v.id.equalsIgnoreCase(value)) {
                    return v;
                }
            }
            return UNKNOWN;
        }

        /**
         * True for the three types whose values name other model elements (proto, feature,
         * component) rather than plain scalars.
         */
        public boolean isReferences() {
            return this == CT_PROTO || this == CT_FEATURE || this == CT_COMPONENT;
        }

        public boolean isNumber() {
            return this == CT_INTEGER || this == CT_FLOAT;
        }
    }

    private final Table.ContentType inType;
	private final Table.ContentType outType;

	/**
	 * Keys are unique, so a later addEntry for the same input replaces the earlier output;
	 * iteration order is unspecified.
	 */
	private final Map<String, String> table = new HashMap<String, String>();

    public Table(String inTypeString, String outTypeString) {
		super(Proto.TABLE);
        inType = ContentType.parse(inTypeString);
        outType = ContentType.parse(outTypeString);
	}

	public boolean containsKey(String str) {
		return table.containsKey(str);
	}

	public Table.ContentType getOutputType() {
		return outType;
	}

	public Table.ContentType getInputType() {
		return inType;
	}

	public void addEntry(String in, String out) {
		table.put(in, out);
	}

	/**
	 * Both iterators run over live views of the map, so Iterator.remove on them deletes entries
	 * from the table.
	 */
	public Iterator getInputs() {
		return table.keySet().iterator();
	}

	public Iterator getOutputs() {
		return table.values().iterator();
	}

	/**
	 * Returns null and logs an error when the input is absent; containsKey tells absence apart
	 * from a key stored with a null output.
	 */
	public String lookup(String in) {
		String out = table.get(in);
		if (out == null) {
			logger.error("not found in table {} : {}", getID(), in);
		}
		return out;
	}

	public int size() {
		return table.size();
	}

	/**
	 * A copy, so callers can change the returned map without touching this table.
	 */
	public final Map<String, String> getTable() {
		return new HashMap<>(table);
	}

}
