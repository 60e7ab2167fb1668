/*
 * Cache key for a data source instance: the definition id plus its filled parameter values,
 * compared by value so that the same id with equal parameters finds the same cached source.
 */
package com.milaren.core.datasource;

import com.google.common.base.Objects;
import com.milaren.core.proto.DataSourceData;

import java.util.Map;

public class DataSourceKey {

    private final String id;
    /**
     * Stored as passed in; changing this map after the key is placed in a hash map changes its
     * hash and breaks lookups.
     */
    private final Map<String, String> values;

    public DataSourceKey(String id, Map<String, String> values) {
        this.id = id;
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataSourceKey))
            return false;

        DataSourceKey other = (DataSourceKey) obj;

        if (!this.id.equals(other.id)) {
            return false;
        }

        if (!this.values.equals(other.values)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, values);
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Matches on the id and on parameter names only; the parameter values themselves are not
     * compared.
     */
    public boolean matchDataSource(DataSourceData dataSourceData) {
        if (!id.equals(dataSourceData.getID())) {
            return false;
        }
        if (!dataSourceData.parameters.matchKeys(values.keySet())) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DataSource id: " + id + " parameters: " + values.toString();
    }
}
