/*
 * Holds one key and value read from a parameter tag, with equality and hashing over both fields,
 * either of which may be null. The Builder accepts several attribute names for each.
 */
package com.milaren.core.proto;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.milaren.reader.Tag;

/**
 * Model for a single datasource parameter with key and value field.
 */
public class DataSourceParameter {

    public final String key;
    public final String value;

    public DataSourceParameter(final Builder builder) {
        this.key = builder.key;
        this.value = builder.value;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataSourceParameter)) {
            return false;
        }
        DataSourceParameter other = (DataSourceParameter) obj;

        // Objects.equal treats two nulls as equal, so parameters missing the same field still
        // compare equal.
        return Objects.equal(key, other.key)
                && Objects.equal(value, other.value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("DataSourceParameter")
                .add("key", key)
                .add("value", value)
                .toString();
    }

    public static class Builder implements com.milaren.util.Builder<DataSourceParameter> {

        private final String key;
        private final String value;

        public Builder(Tag tag) {
            key = parseKey(tag);
            value = parseValue(tag);
        }

        private String parseValue(Tag tag) {
            // Each lookup passes the previous result as its fallback, so the last attribute
            // present wins: varid over defaultvalue over value.
            String v = tag.getParameter("value");
            v = tag.getParameter("defaultvalue", v);
            v = tag.getParameter("varid", v);
            return v;
        }

        private String parseKey(Tag tag) {
            // The key follows the same precedence: id over sourceid over key.
            String k = tag.getParameter("key");
            k = tag.getParameter("sourceid", k);
            k = tag.getParameter("id", k);
            return k;
        }

        @Override
        public DataSourceParameter build() {
            return new DataSourceParameter(this);
        }
    }
}
