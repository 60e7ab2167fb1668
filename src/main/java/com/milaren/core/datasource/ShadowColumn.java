package com.milaren.core.datasource;

import com.milaren.core.proto.DataSourceData;

import java.util.HashMap;
import java.util.Map;

/**
 * This class and its subclasses represent the different types of shadow columns.
 * The base class represents a mostly in-memory shadow column. 
 */
public abstract class ShadowColumn {
	//The id and name of the column
	public final String id;
	
	//The key column in the original datasource used to identify the row
	public final String keyColumn;
	/**
	 * This is the column read for a row when no value is stored for that row's key.
	 */
	public final String valueColumn;
	
	//The current data in the shadow column
	public final Map<String, String> data;
	
	/**
	 * Creates a new shadow column with the given parameters. This method is used
	 * internally to build this column. The data is used by the shadow column
	 * to store additional values and also for initialization. 
	 * 
	 * @param id
	 * @param keyColumn
	 * @param valueColumn
	 * @param data
	 */
	public ShadowColumn(String id, String keyColumn, String valueColumn, Map<String, String> data) {
		this.id = id;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
		// The map is kept by reference, not copied, so setValue changes are visible through the
		// caller's map.
		this.data = data;
	}
	
	protected final String getValue(String keyValue) {
		return data.get(keyValue);
	}
	
	protected final void setValue(String key, String value) {
		// value must not be null. An empty string removes the stored value, so later reads fall
		// back to valueColumn; an empty value is therefore never stored.
		if (value.isEmpty()) {
			data.remove(key);
		}
		else {
			data.put(key, value);
		}
	}

	/**
	 * Checks if this column corresponds to the given id of a column.
	 * 
	 * @param columnName
	 * @return true if this column id this columnId. false otherwise
	 */
	public final boolean matches(String columnName) {
		// This is an exact, case-sensitive match on id.
		return id.equals(columnName);
	}
	
	/**
	 * Indicates if the data in this object should be saved or not.
	 * @return
	 */
	public boolean persist() {
		// Subclasses override this to keep their data out of saving.
		return true;
	}
	
	/**
	 * Sets the given value in the given row in the given shadowedSource.
	 * 
	 * @param shadowedSource the shadowed datasource where we want the value set.
	 * @param row the row to set the value on.
	 * @param value the value to set in the given shadowed source.
	 */
	public void setShadowValue(DataSource shadowedSource, int row, String value) {
		// Values are keyed by the row's keyColumn value, not by row index. For example, if two
		// rows both have key "A", setting either one changes what both show.
		String key = findkey(shadowedSource, row);
		setValue(key, value);
	}
	
	/**
	 * Obtains the value in the given row of the given shadowedSource.
	 * 
	 * @param shadowedSource the shadowed datasource
	 * @param row the index of the row to read the data from.
	 * @return the value of the shadow column in the given row.
	 */
	public String getShadowValue(DataSource shadowedSource, int row) {
		String key = findkey(shadowedSource, row);
		String result = getValue(key);
		// A null result means nothing is stored for this key.
		if (result != null) {
			return result;
		}
		
		//Fall back to the value in the looked up datacolumn
		return findShadowedValue(shadowedSource, row);
	}

	/**
	 * Uses the given DataSource, to find the key for the given row. This key is used
	 * to store values in this shadow column
	 * 
	 * @param shadowedSource the datasource to obtain the key from
	 * @param row the row for which we want the key.
	 * @return
	 */
	private String findkey(DataSource shadowedSource, int row) {
		int column = shadowedSource.getColumnIndex(keyColumn);
		String obj = shadowedSource.getValueAt(row, column);
		return obj;
	}

	/**
	 * Looks up a value in the given datasource and returns it. This method
	 * is used when no other value can be found.
	 * 
	 * @param shadowedSource the datasource to look in
	 * @param row the row in which we want the key
	 * @return the value of the looked up colum.
	 */
	protected String findShadowedValue(DataSource shadowedSource, int row) {
		int column = shadowedSource.getColumnIndex(valueColumn);
		String obj = shadowedSource.getValueAt(row, column);
		return obj;
	}

	/**
	 * This method creates a new instance of the given type of shadow column
	 * using the other data.
	 * 
	 * @param id the id of the column
	 * @param shadowType the type of the shadow column as found in the datasourceData
	 * @param keyColumn the keyColumn, which is used to look up values in a table.
	 * @param valueColumn the column in which the actual data used is located.
	 * @param data the initial data of the shadow column.
	 * @return a new instance of a subclass of this class.
	 */
	public static ShadowColumn create(String id, DataSourceData.ShadowColumnType shadowType, String keyColumn, String valueColumn, Map<String, String> data) {
		// Any other type, including null, yields an EditShadowColumn.
		if (shadowType == DataSourceData.ShadowColumnType.ACCESSPERSIST) {
			return new AccessPersistShadowColumn(id, keyColumn, valueColumn, data);
		}
		else if (shadowType == DataSourceData.ShadowColumnType.EDITPERSIST) {
			return new EditPersistShadowColumn(id, keyColumn, valueColumn, data);
		}
		else {
			return new EditShadowColumn(id, keyColumn, valueColumn, data);
		}
	}

	public static ShadowColumn create(DataSourceData.ShadowColumnData d) {
		// The column starts with an empty, mutable map.
		return create(d.id, d.type, d.keyColumn, d.valueColumn, new HashMap<String, String>());
	}

}
