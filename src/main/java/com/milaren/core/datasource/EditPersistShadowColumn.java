/*
 * Shadow column that adds nothing to ShadowColumn and keeps all of its inherited behaviour.
 */
package com.milaren.core.datasource;

import java.util.Map;

public class EditPersistShadowColumn extends ShadowColumn {

    protected EditPersistShadowColumn(String id, String keyColumn, String valueColumn, Map<String, String> data) {
        super(id, keyColumn, valueColumn, data);
    }
}
