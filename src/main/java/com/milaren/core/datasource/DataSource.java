/*
 * Table of string cells addressed by row and column index, readable and writable by index, with
 * column lookup by name and renaming of columns through setColumnMapping.
 */
package com.milaren.core.datasource;

import java.util.Map;

public interface DataSource {


    /**
     * Null object used when no real source can be built. It has no rows or columns, returns empty
     * strings for names and cells, ignores writes and mappings, and reports column index 0 for any
     * name.
     */
    public static final DataSource NULL = new DataSource() {

        @Override
        public void setValueAt(String string, int rowIndex, int columnIndex) {

        }

        @Override
        public String getValueAt(int rowIndex, int columnIndex) {
            return "";
        }

        @Override
        public int getRowCount() {
            return 0;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return "";
        }

        @Override
        public int getColumnIndex(String columnName) {
            return 0;
        }

        @Override
        public int getColumnCount() {
            return 0;
        }

        @Override
        public void setColumnMapping(Map<String, String> map) {
        }
    };

    int getRowCount();

    int getColumnCount();

    String getColumnName(int columnIndex);

    void setColumnMapping(Map<String, String> map);

    int getColumnIndex(String columnName);

    String getValueAt(int rowIndex, int columnIndex);

    void setValueAt(String string, int rowIndex, int columnIndex);
}
