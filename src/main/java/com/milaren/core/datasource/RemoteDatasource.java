package com.milaren.core.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is a {@link DataSource} implementation which gets its data from a remote source.
 *
 */
public class RemoteDatasource extends ListBasedDataSource {
	/**
	 * Creates a new instance of this class with the given id
	 * @param id the ID by which this datasource should be named
	 * @param data a list of rows to be used to initialize this datasource. The keys of
	 * the first row are used to define the names of the columns. If the list is empty,
	 * no columns or rows are set.
	 */
	public RemoteDatasource(String id, List<Map<String, Object>> data) {
		super(id);
		convertFromRowList(data);
	}

	/**
	 * Sets the {@link #columnNames} and the {@link #rows} using the given rows.
	 * It uses the passed list to generate the actual rows by calling <code>toString()</code> on every
	 * value. It uses the keys of the first row to define the column names.
	 * @param rows
	 */
	private void convertFromRowList(List<Map<String, Object>> rows) {
		if (rows.isEmpty()) {
			//Nothing to convert, return early
			return;
		}

		Map<String, Object> firstRow = rows.get(0); //protected by the check above.
		// Column names must be set before any row is built, because extractRow reads them. Keys
		// that appear only in later rows are dropped, and a row lacking a first-row key gets null
		// in that slot.
		extractColumnNames(firstRow);
		
		this.rows = new ArrayList<>(rows.size());
		for (Map<String, Object> mapRow : rows) {
			List<String> row = extractRow(mapRow);
			this.rows.add(row);
		}
	}

	/**
	 * Converts the given row into a simple list of strings by calling toString on the values.
	 * 
	 * @param mapRow
	 * @return
	 */
	private List<String> extractRow(Map<String, Object> mapRow) {
		List<String> row = new ArrayList<>(columnNames.size());
		for (String name: columnNames) {
			Object value = mapRow.get(name);
			// A missing or null value stays null rather than becoming the string "null".
			row.add(value == null ? null : value.toString());
		}
		return row;
	}

	/**
	 * Stores the keys of the supplied row in {@link #columnNames}
	 * @param row
	 */
	private void extractColumnNames(Map<String, Object> row) {
		// The column order follows the first row's key iteration order. A LinkedHashMap keeps
		// insertion order; a HashMap gives no fixed order.
		columnNames = new ArrayList<>(row.keySet());
	}

}
