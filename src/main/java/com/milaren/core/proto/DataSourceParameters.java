/*
 * Groups the parameters of a data source in a map keyed by parameter key, built from the child
 * tags of a parameters tag. EMPTY is a shared instance over an immutable empty map, used for
 * sources without parameters.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for collection of datasource parameters associated with a datasource.
 */
public class DataSourceParameters implements Iterable<DataSourceParameter> {

    public static final DataSourceParameters EMPTY = new DataSourceParameters();

    private final Map<String, DataSourceParameter> params;

    public DataSourceParameters(final Builder builder) {
        // Holds the builder's map itself rather than a copy.
        this.params = builder.params;
    }

    private DataSourceParameters() {
        this.params = Collections.emptyMap();
    }

    public int size() {
        return this.params.size();
    }

    @Override
    public Iterator<DataSourceParameter> iterator() {
        // Iteration follows the hash map, so the order is not that of the tags.
        return this.params.values().iterator();
    }

    public boolean matchKeys(final Set<String> keySet) {
        // Requires exactly the same key set: keys {a, b} checked against {a} or {a, b, c} give
        // false.
        return this.params.keySet().equals(keySet);
    }

    public static class Builder implements com.milaren.util.Builder<DataSourceParameters> {

        private final Map<String, DataSourceParameter> params = new HashMap<>();

        public Builder(final Tag tag) {
            for (final Tag subTag : tag) {
                final DataSourceParameter param = parseParameter(subTag);
                // A repeated key replaces the earlier parameter, so only the last one with that
                // key is kept.
                params.put(param.key, param);
            }
        }

        private DataSourceParameter parseParameter(final Tag tag) {
            return new DataSourceParameter.Builder(tag).build();
        }

        @Override
        public DataSourceParameters build() {
            return new DataSourceParameters(this);
        }
    }
}
