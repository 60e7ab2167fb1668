package com.milaren.core.datasource;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This shadowed datasource handles virtual columns by adding them to the original source
 * as defined by the given shadow columns.
 *
 */
public final class ShadowDataSource implements DataSource {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.datasource.ShadowDataSource");

	private final DataSource source;
	private final int columnCount;
	private final List<ShadowColumn> shadows;

	/**
	 * Creates a new shadowed datasource for the given shadow columns and the original {@link DataSource}.
	 */
	public ShadowDataSource(final DataSource sourceToWrap, List<ShadowColumn> shadowColumns) {
		this.source = sourceToWrap;
		this.shadows = shadowColumns;
		// The source column count is read once. Shadow columns always follow it; for example, with
		// 3 source columns and 2 shadows, indices 3 and 4 are shadows and the count is 5.
		this.columnCount = sourceToWrap.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return columnCount + shadows.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex < columnCount) {
			return source.getColumnName(columnIndex);
		}

		return shadows.get(columnIndex - columnCount).id;
	}

	/**
	 * Sets the mapping from the source datasource column names to the used
	 * ones in the shadowed datasource.
	 * 
	 * @param fromTo
	 */
	@Override
	public void setColumnMapping(Map<String, String> fromTo) {
		source.setColumnMapping(fromTo);
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Shadow ids are checked first, so a shadow named like a source column hides that column
		// from name lookup.
		for (int i = 0; i < shadows.size(); i++) {
			if (shadows.get(i).matches(columnName)) {
				return i + columnCount;
			}
		}

		return source.getColumnIndex(columnName);
	}

	@Override
	public String getValueAt(int row, int column) {
		if (column < columnCount) {
			return source.getValueAt(row, column);
		}
		
		ShadowColumn shadowColumn = getShadowColumn(column);

		// The shadow reads the unwrapped source, so its key and value columns must be source
		// columns, not other shadows.
		return shadowColumn.getShadowValue(source, row);
	}

	@Override
	public void setValueAt(String value, int row, int column) {
		if (column < columnCount) {
			logger.warn("Attempting to set a value in a column that is not a shadow column. This is probably an error. Column={}, value=", column, value);
			source.setValueAt(value, row, column);
			return;
		}

		String oldVal = getValueAt(row, column);
		// getValueAt must return non-null here. Writing the value already shown, even a fallback
		// value, stores nothing.
		if (oldVal.equals(value)) {
			return;
		}

		ShadowColumn shadowColumn = getShadowColumn(column);
		if (shadowColumn == null) {
			return;
		}

		shadowColumn.setShadowValue(source, row, value);
	}

	private ShadowColumn getShadowColumn(int column) {
		return shadows.get(column - columnCount);
	}
}
