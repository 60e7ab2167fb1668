/*
 * Chooses a case for a rack's current variable state and builds the Case object that will act on
 * it. The constructor reads the case variable names, the case rows and the per-case mandatory
 * elements once, and sets up a finder for per-case behavior XML files. getCase reads each case
 * variable from the rack's state vector and keeps the case rows whose values match or are "?".
 * Exactly one row must remain, or the result is an EmptyCase. The instance keeps the previous
 * variable state in lastCase, so consecutive getCase calls can spot a single changed variable and
 * use the transitions map to choose the case class.
 */
package renviLio.cases;

import com.milaren.core.ComponentState;
import com.milaren.core.datasource.DataSource;
import com.milaren.core.frame.rack.behaviors.RackBehavior;
import com.milaren.core.frame.rack.behaviors.RackBehaviorsParser;
import com.milaren.core.frame.rack.behaviors.ResourceBehaviorsFinder;
import com.milaren.core.system.io.FileReader;
import com.milaren.core.system.io.ResourceLocator;
import com.milaren.reader.Tag;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaseFactory {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + CaseFactory.class.getSimpleName());

	/**
	 * Kind of case to build; fromString maps "standard" or "availability" to its constant and
	 * returns null for any other text, null included.
	 */
	public enum Transition {
		STANDARD("standard"),
		AVAILABILITY("availability");

		private String modelFormat;

		private Transition(String modelFormat) {
			this.modelFormat = modelFormat;
		}

		public static Transition fromString(String s) {
			for (Transition t : values()) {
				if (t.modelFormat.equals(s)) {
					return t;
				}
			}
			return null;
		}
	}

	private final List<String> caseVars;
	private final Collection<DataSourceReader.CaseDesc> cases;
	private final Map<String, List<ElementDesc>> mandatories;
	private final ResourceBehaviorsFinder resourceFinder;
	private final Map<String, Transition> transitions;

	/**
	 * Variable state from the previous getTransition call, null before the first one. It is
	 * replaced only when a case name was found, because getCase returns early otherwise.
	 */
	private LinkedHashMap<String, String> lastCase = null;


	public CaseFactory(DataSource varsToCase, DataSource mandatory, String behaviorsFolderPath,
			Map<String, Transition> transitions, ResourceLocator resourceLocator){
		this.caseVars = DataSourceReader.readCaseVars(varsToCase);
		this.cases = DataSourceReader.readCases(varsToCase);
		this.mandatories = DataSourceReader.readMandatories(mandatory);
		this.resourceFinder = new ResourceBehaviorsFinder(resourceLocator, behaviorsFolderPath);
		this.transitions = transitions;
	}

	/**
	 * Order matters here: the case name must resolve before elements and behaviors are looked up,
	 * and getTransition runs last because it overwrites lastCase. elms may be null; it is logged
	 * and passed on unchanged.
	 */
	public Case getCase(ComponentState rack) {
		String caseName = findCaseName(rack);
		if (caseName == null) {
			return new EmptyCase();
		}
		Collection<ElementDesc> elms = findElements(caseName);
		if (elms == null) {
			logger.warn("No elements provied for case '{}'", caseName);
		}
		Collection<RackBehavior> behaviors = createCaseBehaviors(caseName, rack);
		Transition t = getTransition(rack);
		// t is never null because getTransition(String) falls back to STANDARD.
		switch (t) {
			case AVAILABILITY:
				return new ChangeAvailabilityCase(caseName, rack, elms, behaviors);
			case STANDARD:
			default:
				BaseCase theCase = new BaseCase(caseName, rack, elms, behaviors);
				return theCase;
		}
	}

	/**
	 * Each call compares against the stored state and then stores the current one, so calling it
	 * twice for the same rack gives no changed variable the second time.
	 */
	private Transition getTransition(ComponentState rack) {
		LinkedHashMap<String, String> currentCase = getCaseVars(rack);
		String varChanged = null;
		if (lastCase != null) {
			varChanged = getChangedVariable(lastCase, currentCase);
		}
		Transition t = getTransition(varChanged);
		lastCase = currentCase;
		logger.info("Determined transition {} due to change of variable '{}'", t, varChanged);
		return t;
	}

	/**
	 * Returns a key only when the two maps have the same keys and exactly one value differs.
	 * Example: {a=1,b=2} against {a=1,b=3} gives "b". {a=1,b=2} against {a=9,b=3} gives null, and
	 * so do mismatched key sets.
	 */
	private static String getChangedVariable(Map<String, String> map1, Map<String, String> map2) {
		if (map1.size() != map2.size() || !map1.keySet().equals(map2.keySet())) {
			logger.error("Could not find the changed value because the data was inconsistent.");
			return null;
		}
		Set<Map.Entry<String, String>> changed = new HashSet<>();
		for (Map.Entry<String, String> e : map1.entrySet()) {
			String val1 = e.getValue();
			String val2 = map2.get(e.getKey());
			if (!val1.equals(val2)) {
				changed.add(e);
			}
		}
		if (changed.size() != 1) {
			return null;
		}
		return changed.stream().findFirst().get().getKey();
	}

	/**
	 * A null var (no previous state, or zero or several changes) or a variable with no mapping
	 * falls back to STANDARD.
	 */
	private Transition getTransition(String var) {
		Transition t = transitions.get(var);
		return t == null ? Transition.STANDARD : t;
	}

	private Collection<ElementDesc> findElements(String caseName) {
		return mandatories.get(caseName);
	}

	private Collection<RackBehavior> createCaseBehaviors(String caseName, ComponentState rack) {
		// '?' is replaced by '-' in the file name, so case "A?B" looks for "A-B.xml". A missing
		// file means the case has no behaviors.
		String fileName = caseName.replace('?', '-') + ".xml";
		URL behaviorsDefinition = resourceFinder.findBehaviorsDefinition(fileName);
		if (behaviorsDefinition == null) {
			return Collections.emptyList();
		}
		Tag rootTag = FileReader.readXMLFromURL(behaviorsDefinition);
		return RackBehaviorsParser.parse(fileName, rootTag, resourceFinder, rack);
	}

	/**
	 * Zero matches and several matches are both treated as failure and return null after logging
	 * the state as "var=value,...".
	 */
	private String findCaseName(ComponentState rack) {
		LinkedHashMap<String, String> varAndValues = getCaseVars(rack);
		List<DataSourceReader.CaseDesc> curCases = filter(cases, varAndValues);

		String varState = toString(varAndValues);
		if (curCases.size() != 1) {
			logger.error("There exist {} cases for variable state: {}", curCases.size(), varState);
			return null;
		}
		DataSourceReader.CaseDesc c = curCases.get(0);
		logger.info("Selecting case '{}' for variable state: {}", c.getName(), varState);
		return c.getName();
	}

	private LinkedHashMap<String,String> getCaseVars(ComponentState rack) {
		LinkedHashMap<String, String> varAndValues = new LinkedHashMap<>();
		for (String varId : caseVars) {
			String val = getValue(rack, varId);
			varAndValues.put(varId, val);
		}
		return varAndValues;
	}

	/**
	 * A variable missing from the state vector reads as "?". That value matches only case rows
	 * that also hold "?" for it.
	 */
	private static String getValue(ComponentState comp, String varId) {
		if (comp.getStateVector().existVar(varId)) {
			return comp.getStateVector().getVar(varId).getValue().getID();
		} else {
			return "?";
		}
	}

	/**
	 * Works on a copy so the shared cases collection is never narrowed. Each variable in turn
	 * removes the rows that disagree with it.
	 */
	private static List<DataSourceReader.CaseDesc> filter(Collection<DataSourceReader.CaseDesc> cases,
			LinkedHashMap<String, String> varAndValues) {
		List<DataSourceReader.CaseDesc> tempCases = new ArrayList<>(cases);
			for (Map.Entry<String, String> e : varAndValues.entrySet()) {
				filter(tempCases, e.getKey(), e.getValue());
			}
		return tempCases;
	}

	private static void filter(Collection<DataSourceReader.CaseDesc> curCases, String varId, String val) {
		Collection<DataSourceReader.CaseDesc> matchingCases = new ArrayList<>();
		for (DataSourceReader.CaseDesc cd : curCases) {
			// A case row keeps its place when its value equals the rack's or is the wildcard "?".
			// With rack a=X, rows a=X and a=? stay and a=Y is dropped.
			if (cd.getVarValue(varId).equals(val) || "?".equals(cd.getVarValue(varId))) {
				matchingCases.add(cd);
			}
		}
		curCases.retainAll(matchingCases);
	}

	private String toString(LinkedHashMap<String, String> varAndValues) {
		StringJoiner sj = new StringJoiner(",");
		for (Map.Entry<String, String> e : varAndValues.entrySet()) {
			sj.add(e.getKey() + "=" + e.getValue());
		}
		return sj.toString();
	}

}
