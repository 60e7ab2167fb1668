package com.milaren.core.proto;

import com.milaren.core.system.io.LocalIOImplementation;
import com.milaren.util.debug.DebugController;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table of string values organised in columns and rows.
 */
public class GridTable extends Proto {

	/**
	 * Shared by the nested column class, which logs unrecognised content types through it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GridTable.class);

	/**
	 * Columns are maintained in a map by id
	 */
	private HashMap<String, GridTableColumnData> columns = null;

	/**
	 * Columns in the order as defined
	 */
	private List<GridTableColumnData> columnList = null;

	/**
	 * Rows are maintained in a list
	 */
	private List<GridTableRowData> rows = null;

	public GridTable() {
		super(Proto.GRIDTABLE);
		columns = new HashMap<String, GridTableColumnData>();
		columnList = new ArrayList<GridTableColumnData>();
		rows = new ArrayList<GridTableRowData>();

	}

	/**
	 * Class containing row data. 
	 * Internally uses a map to maintain column -> entry; 
	 * the order field keeps track of the row order.
	 * @see Table
	 */
	public final static class GridTableRowData {

		/**
		 * Sorts rows by the order they were created with. Rows made with the no-argument
		 * constructor all have order -1, so their relative order is not defined.
		 */
		public static final Comparator<? super GridTableRowData> COMPARATOR = new Comparator<GridTableRowData>() {
			public int compare(GridTableRowData o1, GridTableRowData o2) {
				return o1.order - o2.order;
			}
		};

		private Map<String, String> rowmap = null;
		public final int order;

		public GridTableRowData( Map<String, String> row, int order ) {
			rowmap = row;
			this.order = order;
		}

		public GridTableRowData() {
			rowmap = new HashMap<String, String>();
			order = -1;
		}

		public String put( String cid, String entryvalue ) {
			return rowmap.put(cid, entryvalue);
		}

		public String get( String cid ) {
			return rowmap.get(cid);
		}

		public Collection<String> values() {
			return rowmap.values();
		}

		/**
		 * Values come out in the row map's iteration order, not in column order, and keys are
		 * dropped.
		 */
		public List<String> asList() {
			List<String> rowlist = new ArrayList<String>(rowmap.size());
			for (Object value : rowmap.values()) {
				rowlist.add(value.toString());
			}
			return rowlist;
		}

	}

	public final static class GridTableColumnData {
		private String id = null;
		private Table.ContentType contenttype = Table.ContentType.CT_STRING;
		private final List<String> values = new ArrayList<String>();
		private int order = 0;

		private static final boolean EMPTY_ALLOWED = true;

		GridTableColumnData( String id ) {
			this.id = id;
		}

		public String getID() {
			return id;
		}

		public void setContentType( Table.ContentType ctype ) {
			this.contenttype = ctype;
		}

		public Table.ContentType getContenttype() {
			return contenttype;
		}

		void setContentType( String s ) {
			contenttype = Table.ContentType.parse(s);
			if (contenttype == Table.ContentType.UNKNOWN) {
				logger.error("unrecognized type : {}", s);
			}
		}

		public void setOrder( int order ) {
			this.order = order;
		}

		public int getOrder() {
			return order;
		}

		/**
		 * adds an item to the column the value added is added form the row
		 */
		void addValue( String value ) {
			values.add(value);
		}

		Iterator<String> getValues() {
			return values.iterator();
		}
	}

	public GridTableColumnData addColumn( String id, int order ) {
		GridTableColumnData cdata = new GridTableColumnData(id);
		cdata.setOrder(order);
		addColumn(cdata);
		return cdata;
	}

	public String getColumnName( int index ) {
		GridTableColumnData column = getColumn(index);
		if (column == null) {
			logger.error("No column at that index : {}", index);
			return null;
		}
		return column.getID();
	}

	/**
	 * Positions start at 1 for columns placed by addColumn, so slot 0 and any skipped slots hold
	 * null. A null result means either past the end or a gap.
	 */
	private GridTableColumnData getColumn( int index ) {

		if (index >= columnList.size()) {
			return null;
		}

		return columnList.get(index);
	}

	/**
	 * Returns the column that was replaced at that position, or null if the slot was appended.
	 * Positions past the end are padded with null first.
	 */
	private GridTableColumnData addColumnToList( int index, GridTableColumnData column ) {
		if (index < 0) {
			index = columnList.size();
			column.setOrder(index);
		}

		if (index < columnList.size()) {
			return columnList.set(index, column);
		}

		while (columnList.size() < index) {
			columnList.add(null);
		}

		columnList.add(column);
		return null;
	}

	/**
	 * if a column already occupies the position, it counts up until it finds
	 * a free position
	 */
	private void addColumn( GridTableColumnData coldata ) {
		// Only logged; the column is still added, but rows already stored are not copied into its
		// value list.
		if (rows != null && rows.size() > 0) {
			logger.error("called after row data has been inserted : {}", this);
		}

		// An order of zero or less means "append": it becomes size+1. The column is never placed
		// at slot 0.
		if (coldata.getOrder() <= 0) {
			coldata.setOrder(columnList.size() + 1);
		}

		// If the slot is taken, the column moves one position right and tries again until a free
		// or past-the-end slot is found.
		GridTableColumnData ret = getColumn(coldata.getOrder());
		if (ret != null) {
			logger.error("added a column on the a position already occupied. Trying the next one : {}/{}", ret.getID(), coldata.getID());
			coldata.setOrder(coldata.getOrder() + 1);
			addColumn(coldata);
			return;
		}

		addColumnToList(coldata.getOrder(), coldata);
		// Keyed by id, so a second column with the same id replaces the first in the map but not
		// in the position list.
		columns.put(coldata.getID(), coldata);
	}

	/**
	 * Add an new row to this table, columns must be defined before
	 * rows insert.
	 * 
	 * @param row
	 */
	public void addRow( GridTableRowData row ) {
		// Only non-null entries for known columns reach the column value lists. A column's values
		// can therefore be shorter than the row count and not aligned with row numbers.
		rows.add(row);

		Iterator<String> cols = getColumnNames();
		while (cols.hasNext()) {
			String cid = cols.next();
			GridTableColumnData col = getColumn(cid);
			String entryvalue = row.get(cid);
			if (entryvalue != null) {
				col.addValue(entryvalue);
			}
		}
	}

	public void addRowWithoutColums( GridTableRowData row ) {
		// Any key without a column creates one at the next free position. Unlike addRow, null
		// entries are added to the column values too.
		for (String colid : row.rowmap.keySet()) {
			GridTableColumnData col = getColumn(colid);
			if (col == null) { // no column - create one!
				col = addColumn(colid, -1);

			}

			String entryvalue = row.get(colid);
			col.addValue(entryvalue);
		}

		// Appended last, so if a column step throws, the row list is left unchanged. Columns
		// created before the failure remain.
		rows.add(row); // at the end - to ease if above throws execption.
	}

	/**
	 * Adds a row of values in column order. The row must contain one value
	 * per declared column, otherwise it is rejected.
	 * @param row
	 */
	public void addCSVRow( List<String> row ) {
		// Compared with the number of column ids, not position slots. A row with a different
		// length is logged and dropped without being stored.
		if (row.size() != getColumnCount()) {
			logger.error("row has wrong length is/shouldbe : {} : {}", row.size() + "/" + getColumnCount(), row);
			return;
		}

		Iterator<String> rowitems = row.iterator();
		GridTableRowData rowmap = new GridTableRowData();

		// The row is stored before it is filled. Null items are skipped, so the row simply lacks
		// those keys.
		rows.add(rowmap);

		// List item 0 goes to the column at position 1, matching how addColumn and the CSV header
		// place columns.
		int index = 1;
		while (rowitems.hasNext()) {
			String entryvalue = rowitems.next();
			GridTableColumnData col = getColumn(index);

			if (entryvalue != null) {
				col.addValue(entryvalue);
				rowmap.put(col.getID(), entryvalue);
			}
			index++;

		}

	}

	/**
	 * returns the number of declared columns.
	 */
	public int getColumnCount() {
		// Counts distinct ids. Null padding slots in the position list are not counted.
		return columns.size();
	}

	public int getRowCount() {
		return rows.size();
	}
	
	/**
	 * Same as getRowCount
	 * @return
	 */
	public int size(){
		return getRowCount();
	}

	public Iterator<String> getColumnNames() {
		// Iteration follows the hash map, not the defined column order.
		return columns.keySet().iterator();
	}

	public List getColumnNamesAsList() {
		return new ArrayList<String>(columns.keySet());
	}

	private GridTableColumnData getColumn( String cid ) {
		return columns.get(cid);
	}

	public boolean containsColumn( String cid ) {
		return columns.containsKey(cid);
	}

	public Table.ContentType getColumnType( String cid ) {
		GridTableColumnData col = getColumn(cid);
		if (col == null) {
			logger.error("column '{}' not found in {}", cid, this);
			return Table.ContentType.UNKNOWN;
		} else {
			return col.getContenttype();
		}
	}

	public Iterator<String> getColumnValues( String cid ) {
		GridTableColumnData col = getColumn(cid);
		if (col == null) {
			logger.error("column '{}' not found in {}", cid, this);
			return null;
		} else {
			return col.getValues();
		}
	}

	public List<List<String>> asListOfLists() {
		List<List<String>> temp = new ArrayList<List<String>>();
		for (GridTableRowData row : rows) {
			temp.add(row.asList());
		}
		return temp;
	}
	
	/**
	 * returns the values in the row indicated by rowno
	 * @param rowno count starts at 0.
	 * @return
	 */
	public Iterator<String> getRowValues( int rowno ) {
	   // List.get throws for an index outside 0..size-1. The null branch is only reached if a null
	   // row was stored.
	   GridTableRowData row = rows.get(rowno);
	   if( row == null ){
		   logger.error( "rowno out of bound : {}", rowno );
		   return null;
	   }else{
		   return  row.values().iterator(); 
	   }
	}

	public Map<String, String> getRowAsMap(int rowno){
		GridTableRowData row = rows.get(rowno);
		if( row == null ){
			logger.error("rowno out of bound : {}", rowno);
			return null;
		}else{
			// The row's own map is returned, so edits change the row but not the column value
			// lists.
			return row.rowmap;
		}
	}
	
	/**
	 * returns the value of column with id cid on row rowno
	 * @param cid
	 * @param rowno counting starts at 0 
	 * @return
	 */
	public String lookup( String cid, int rowno ) {

		if (rowno >= rows.size()) {
			logger.error("row number out of bounds {}/{}", rowno, rows.size());
			return null;
		}

		GridTableRowData row = rows.get(rowno);
		if( row == null ){
			logger.error( "Surprisingly row is empty");
			return null;
		}

		return row.get(cid);

	}

	public class CSVSource {

		boolean headerline = true; // does the CSV have a header-row?
		String filename = null; // name of (external) file.

		CSVSource( String file, boolean headerline ) {
			filename = file;
			this.headerline = headerline;
		}

		void init( URL url ) {
			List<List<String>> lines = readRowsFromFile(url);
			if (lines == null) {
				return;
			}

			if (headerline) { // define columns!
				// The first line defines the columns and is removed, so it is not loaded as data.
				List<String> firstrow = lines.isEmpty() ? null : lines.get(0);

				if (firstrow == null) {
					logger.error("no header row");
					return;
				}
				lines.remove(0);
				for (int i = 0; i < firstrow.size(); i++) {
					String headername = firstrow.get(i);
					// Header item i maps to position i+1, which is where addColumn places columns.
					GridTableColumnData col = getColumn(i + 1); // getColumn
																// starts
																// with order
																// 1

					if (col != null) {

						logger.trace(DebugController.TEST,"encountered a predefined column (model/file) : {}/{}",
								col.getID(), headername);
					} else {
						col = addColumn(headername, i + 1);
					}
					// The order value becomes 0-based while the list position stays at i+1. Every
					// header column is typed as string, including predefined ones.
					col.setOrder(i); // adjust to start with 0
					col.setContentType("string");
				}

			}

			// Lines whose item count differs from the column count are logged and skipped by
			// addCSVRow.
			for (List<String> row : lines) {
				addCSVRow(row);
			}

		}

		/**
		 * @param row
		 *            row of items
		 */
		private void addCSVRow( List<String> row ) {
			GridTable.this.addCSVRow(row);
		}

		/**
		 * Loads the file at the given URL and splits it into rows of items
		 * separated by ',' or ';'.
		 * 
		 * @param url
		 *            location of the file
		 * @return the rows, or null if the file could not be loaded
		 */
		private List<List<String>> readRowsFromFile( URL url ) {
			String csv;
			try {
				LocalIOImplementation io = new LocalIOImplementation();
				csv = io.load(url);

			} catch (Exception e) {
				logger.error("Unable to load the file " + url, e);
				return null;
			}

			List<List<String>> rows = new ArrayList<List<String>>();
			int columncount_min = 0;
			int columncount_max = 0;
			// StringTokenizer drops empty tokens. Blank lines vanish and "a,,b" yields two items,
			// not three. A '\r' from CRLF files stays on the last item, and quotes are not
			// handled.
			StringTokenizer lines = new StringTokenizer(csv.toString(), "\n");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				// Both ',' and ';' split items, so a value can contain neither.
				StringTokenizer itemPrice = new StringTokenizer(line, ",;");
				int columncount = 0;
				List<String> row = new ArrayList<String>();
				while (itemPrice.hasMoreTokens()) {
					row.add(itemPrice.nextToken());
					columncount++;
				}
				if (columncount < columncount_min) {
					columncount_min = columncount;
				}
				if (columncount > columncount_max) {
					columncount_max = columncount;
				}
				rows.add(row);
			}
			return rows;
		}

	}

	private CSVSource source = null;
	private String file;

	public void setCSVSource( String file, boolean headerline ) {
		source = new CSVSource(file, headerline);
	}

	void initExternal( URL url ) {
		// setCSVSource must have been called first; otherwise source is null here.
		source.init(url);

	}

	public void setFileName( String file ) {
		this.file = file;
	}

	public String getFileName() {
		return file;
	}

}
