/*
 * Shadow column that behaves like ShadowColumn except that persist always returns false.
 */
package com.milaren.core.datasource;

import java.util.Map;

public class EditShadowColumn extends ShadowColumn {

    protected EditShadowColumn(String id, String keyColumn, String valueColumn, Map<String, String> data) {
        super(id, keyColumn, valueColumn, data);
    }

    @Override
    public boolean persist() {
        return false;
    }
}
