/*
 * Turns two tabular data sources into the case tables used by CaseFactory. In the vars-to-case
 * table, column 0 holds the case name and every later column is a case variable whose header is
 * its id, so each row becomes one CaseDesc. In the mandatory table, each row describes one
 * element: case name, component, x, y, width, height, order, then any further columns as
 * variable/value pairs. Mandatory rows are grouped by case name, and each group is sorted through
 * ElementDesc.compareTo.
 */
package renviLio.cases;

import com.milaren.core.datasource.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DataSourceReader {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + DataSourceReader.class.getSimpleName());

	/**
	 * One row of the vars-to-case table; getVarValue returns null for a variable the row lacks.
	 */
	static class CaseDesc {

		private String name;
		private LinkedHashMap<String,String> varsAndValues;

		CaseDesc(String name, LinkedHashMap<String,String> varsAndValues) {
			this.name = name;
			this.varsAndValues = varsAndValues;
		}

		String getName() {
			return name;
		}

		String getVarValue(String varId) {
			return varsAndValues.get(varId);
		}

		@Override
		public String toString() {
			return name;
		}

	}

	static List<String> readCaseVars(DataSource varsToCase) {
		List<String> headers = new ArrayList<>();
		// Starts at column 1 to skip the case-name column, so list index i is column i+1.
		// readCases relies on this.
		for (int col = 1; col < varsToCase.getColumnCount(); col++) {
			headers.add(varsToCase.getColumnName(col));
		}
		return headers;
	}

	static Collection<CaseDesc> readCases(DataSource varsToCase){
		List<String> variableNames = readCaseVars(varsToCase);
		// CaseDesc does not override equals, so identical rows are kept as separate entries.
		// Iteration order of the set is unspecified.
		Set<CaseDesc> cases = new HashSet<>();
		for (int row = 0; row < varsToCase.getRowCount(); row++) {
			String caseName = "";
			LinkedHashMap<String, String> varsAndValues = new LinkedHashMap<>();
			for (int col = 0; col < varsToCase.getColumnCount(); col++) {
				String val = varsToCase.getValueAt(row, col);
				if (col == 0) {
					caseName = val;
				} else {
					String varName = variableNames.get(col-1);
					varsAndValues.put(varName, val);
				}
			}
			CaseDesc caseDesc = new CaseDesc(caseName, varsAndValues);
			cases.add(caseDesc);
		}
		return cases;
	}

	static Map<String, List<ElementDesc>> readMandatories(DataSource mandatory) {
		HashMap<String, List<ElementDesc>> result = new HashMap<>();
		for (int row = 0; row < mandatory.getRowCount(); row++) {
			String caseName = null;
			String comp = null;
			ElementDesc.RangeDesc x = null;
			ElementDesc.RangeDesc y = null;
			ElementDesc.RangeDesc width = null;
			ElementDesc.RangeDesc height = null;
			// Stays -1 when the order column is missing or not an integer, and the parse failure
			// is dropped without a log.
			int order = -1;
			List<String[]> varValues = new ArrayList<>();
			for (int col = 0; col < mandatory.getColumnCount(); col++) {
				String val = mandatory.getValueAt(row, col);
				if (col == 0) {
					caseName = val;
				} else if (col == 1) {
					comp = val;
				} else if (col == 2) {
					x = parseRange(val);
				} else if (col == 3) {
					y = parseRange(val);
				} else if (col == 4) {
					width = parseRange(val);
				} else if (col == 5) {
					height = parseRange(val);
				} else if (col == 6) {
					try {
						order = Integer.parseInt(val);
					} catch (NumberFormatException e) {
					}
				} else if (col > 6) { // variable values
					String var = mandatory.getColumnName(col);
					varValues.add(new String[] { var, val });
				}
			}
			// A row with fewer than six columns, or any range that parseRange rejected, is logged
			// and skipped. A missing order does not skip the row.
			if (caseName == null || comp == null || x == null || y == null
					|| width == null || height == null) {
				logger.error("One of the mandatory cases was not specified correctly: "
						+ "0:" + caseName
						+ " , 1:" + comp
						+ " , 2:" + x
						+ " , 3:" + y
						+ " , 4:" + width
						+ " , 5:" + height
						+ " , 6:" + order);
				continue;
			}
			List<ElementDesc> elms = result.get(caseName);
			if (elms == null) {
				elms = new ArrayList<>();
				result.put(caseName, elms);
			}
			ElementDesc elm = ElementDesc.builder()
				.component(comp)
				.position(x, y)
				.size(width, height)
				.vars(varValues)
				.order(order);
			elms.add(elm);

		}
		// The sort runs after all rows are added, ordering each case's elements by initial x and
		// then by order.
		for (List<ElementDesc> c : result.values()) {
			Collections.sort(c);
		}
		return result;
	}

	/**
	 * "5" gives init 5 with span 5-5. "5(3-8)" gives init 5 with span 3-8. Any other text, such as
	 * "5(3)" or "-1", is logged and returns null. Digit strings beyond the int range throw
	 * NumberFormatException, which is not caught here.
	 */
	private static ElementDesc.RangeDesc parseRange(String s) {
		ElementDesc.RangeDesc r = null;
		Pattern p = Pattern.compile("(\\d+)(?:\\((\\d+)-(\\d+)\\))?");
		Matcher m = p.matcher(s);
		if (m.matches()) {
			int init = Integer.parseInt(m.group(1));
			if (m.group(2) != null) {
				int start = Integer.parseInt(m.group(2));
				int end = Integer.parseInt(m.group(3));
				r = new ElementDesc.RangeDesc(init, start, end);
			} else {
				r = new ElementDesc.RangeDesc(init);
			}
		} else {
			logger.error("Invalid format: '" + s + "'. Required format is: aa(bb-cc)");
		}
		return r;
	}

}
