/*
 * Shadow column that, each time it looks up a shadowed value, writes that value back as the shadow
 * value for the same source and row before returning it.
 */
package com.milaren.core.datasource;

import java.util.Map;

public class AccessPersistShadowColumn extends ShadowColumn {

    protected AccessPersistShadowColumn(String id, String keyColumn, String valueColumn, Map<String, String> data) {
        super(id, keyColumn, valueColumn, data);
    }

    @Override
    protected String findShadowedValue(DataSource shadowedSource, int rowIndex) {
        String shadowedValue = super.findShadowedValue(shadowedSource, rowIndex);
        setShadowValue(shadowedSource, rowIndex, shadowedValue);
        return shadowedValue;
    }
}
