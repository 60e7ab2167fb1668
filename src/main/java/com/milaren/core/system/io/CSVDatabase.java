/*
 * Loads a delimited text file from a URL into an in-memory table of string rows and column names
 * kept by ListBasedDataSource. Each line is split with the current Splitter, a comma with trimmed
 * tokens unless another delimiter is given. Column names either come from the caller, with every
 * line read as data, or from the file's first line, where a map of fixed column values filters the
 * rows and removes those columns. Rows are read inside the constructors, so calling the setters
 * later does not change rows already loaded.
 */
package com.milaren.core.system.io;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.milaren.core.datasource.ListBasedDataSource;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A flat in memory database.
 */

public class CSVDatabase extends ListBasedDataSource {
	private static final Logger logger =
			LoggerFactory.getLogger("com.milaren.core.system.io.CSVDatabase");

	private static final Pattern NEW_LINE_DEFAULT = Pattern.compile("\\r?\\n");
	/**
	 * Set as the Scanner's delimiter when a file is opened.
	 */
	private Pattern NEW_LINE = NEW_LINE_DEFAULT;
	private static final Pattern DELIM_BOTH = Pattern.compile(",|;");

	private static final Splitter SPLITTER_COMMA = Splitter.on(",").trimResults();
	private static final Splitter SPLITTER_DEFAULT = SPLITTER_COMMA;

	/**
	 * Current tokeniser for header and data lines; the delimiter setters replace it.
	 */
	private Splitter SPLITTER = SPLITTER_DEFAULT;


	/**
	 * Clone constructor
	 */
	public CSVDatabase(CSVDatabase other) {
		// Copies each row list so edits to the clone leave the source alone; SPLITTER is copied,
		// but NEW_LINE keeps the default.
		super(other.id);
		// Clone the rows
		this.rows = new ArrayList<>(other.rows.size());
		for(List<String> r : other.rows) {
			this.rows.add(new ArrayList<>(r));
		}
		this.columnNames = new ArrayList<>(other.columnNames);

		SPLITTER = other.SPLITTER;
	}
	
	/**
	 * Every line, including the first, is data for the given columns, and no values are filtered.
	 */
	public CSVDatabase(String id, URL url, List<String> columns, String delimiter, String encoding) {
		super(id);
		this.columnNames = columns;
		setDelimiter(delimiter);

		Scanner scanner = createScanner(url, encoding);
		try {
			this.rows = readCSVRows(scanner, columns, Collections.emptyMap());
		} finally {
			scanner.close(); // ensures that the reader will be closed, if possible
		}
	}
	
	public CSVDatabase(String id, URL url, String delimiter, String encoding) {
		this(id, url, delimiter, encoding, Collections.emptyMap());
	}
	
	/**
	 * args maps column names to fixed values: only lines whose tokens equal those values are kept,
	 * and those columns are left out of each row and of columnNames.
	 */
	public CSVDatabase(String id, URL url, String delimiter, String encoding, Map<String, String> args) {
		super(id);
		setDelimiter(delimiter);

		Scanner scanner = createScanner(url, encoding);

		try {
			 readCSVWithHeader(scanner, args);
		} finally {
			scanner.close(); // ensures that the reader will be closed, if possible
		}
	}

	/**
	 * Set the pattern for a new line.
	 *
	 * @param delim_pattern Regular expression of the delimiter
	 */
	public void setLineDelimiterPattern(String delim_pattern) {
		// Null or empty input keeps the current pattern.
		if(delim_pattern == null || delim_pattern.equals("")) {
			return;
		}
		NEW_LINE = Pattern.compile(delim_pattern);
	}

	public void setDelimiter(String delim) {
		if(delim == null || delim.equals("")) {
			// don't modify splitter, as not set?
			return;
		}
		// Splits on the literal text, not on a regex.
		SPLITTER = Splitter.on(delim).trimResults();
	}

	public void setDelimiterPattern(String pattern) {
		if(pattern == null || pattern.equals("")) { 
			logger.error("Empty delimiter pattern set. Keeping default behavior");
			return;
		}
		// Unlike setDelimiter, the text is a regular expression; e.g. ",|;" splits on either a
		// comma or a semicolon.
		Pattern ptr = Pattern.compile(pattern);
		// Set the splitter on.
		SPLITTER = Splitter.on(ptr).trimResults();
	}

	private Scanner createScanner(URL url, String fileEncoding) {
		try {
			Reader bufferedReader = FileReader.openFile(url, fileEncoding);
			Scanner scanner = new Scanner(bufferedReader);
			scanner.useDelimiter(NEW_LINE);

			return scanner;
		} catch (IOException e) {
			logger.error("Unable to load the file " + url, e);
			return null;
		}
	}

	/**
	 * The header uses the same splitter as the data lines; removeAll drops every header entry
	 * equal to an args key.
	 */
	private void readCSVWithHeader(Scanner scanner, Map<String, String> args) {
		// The first line holds the column names.
		final String firstLine = scanner.nextLine();
		// Read out the headers.
		List<String> allColumns = Lists.newArrayList(SPLITTER.split(firstLine));
		// If we have static values, we should filter out the column names.
		this.columnNames = new ArrayList<>(allColumns);
		this.columnNames.removeAll(args.keySet());
		this.rows = readCSVRows(scanner, allColumns, args);
	}

	/**
	 * Example: columns [a, b, c] with keyValues {b=x}. The line "1, x ,3" trims to [1, x, 3], b
	 * matches and [1, 3] is kept, while "1,y,3" is dropped. A line with another token count is
	 * logged and skipped; the logged number is the count of rows kept so far plus one.
	 */
	private List<List<String>> readCSVRows(Scanner scanner, List<String> allColumns, Map<String, String> keyValues) {
		final List<List<String>> resultRows = new ArrayList<>();
		// Iterate through each line; rows not matching the static values are skipped.
		nextline: while (scanner.hasNextLine()) {
			final String line = scanner.nextLine();
			// Tokenise
			final List<String> lineTokens = Lists.newArrayList(SPLITTER.split(line));

			if (lineTokens.size() != allColumns.size()) {
				// error
				logger.error(DebugController.MODEL, "Problem in CSV. Line {}. \n[{}] did not match columns {}. \nLine skipped", VarargHelper.va(resultRows.size() + 1, line, allColumns.toString()));
				continue;
			}

			// Sized for the stored columns, which leave out the fixed ones.
			final ArrayList<String> bufferRow = new ArrayList<>(columnNames.size());
			for(int i = 0; i < allColumns.size(); i++) {
				final String nextToken = lineTokens.get(i);
				final String colName = allColumns.get(i);
				String val = keyValues.get(colName);
				if (val == null) {
					bufferRow.add(nextToken);
				} else {
					if (!val.equals(nextToken)) {
						// Drops the whole line at the first fixed value that differs, so a
						// half-filled row is never added.
						continue nextline;
					}
				}
			}
			resultRows.add(bufferRow);
		}
		return resultRows;
	}
}
