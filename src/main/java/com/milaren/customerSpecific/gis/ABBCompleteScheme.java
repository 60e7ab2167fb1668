/*
 * Checks a switchgear configuration against the busbar type and scheme read from the world
 * component's state vector, and reports mismatches as messages. init loads the configurable
 * type-of-actor (TOA) names and the busbar and scheme values into static fields. isComplete then
 * runs two checks. countBays counts bay components over the whole configuration. checkStructure
 * walks the bays from the leftmost and counts feeders and couplers separately before and after a
 * sectionaliser. Each check builds an array of ToaCountCompare rules for the current busbar/scheme
 * pair, fills in the counts and calls addMessage for every rule that fails.
 */
package com.milaren.customerSpecific.gis;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Complete for ABB projects. Checks correctness of the overall scheme.
 * Given busbar type and scheme for the objekt.
 */

public class ABBCompleteScheme extends ABBComplete {

	/**
	 * Logger for class
	 */
	private static final Logger logger = LoggerFactory.getLogger(ABBCompleteScheme.class.getName());

	public static final String VAL_YES = "yes";
	public static final String VAL_NO = "no";
	public static final String VAL_NONE = "NONE";

	public static final String DATA_VAR_BUSBAR = "var_busbar";
	public static final String DATA_VAR_SCHEME = "var_scheme";
	public static final String DATA_VAR_BAY = "var_bay";
	public static final String DATA_TOA_BAYHOLDER = "toa_bayholder";
	public static final String DATA_TOA_FEEDERBAY = "toa_feederbay";
	public static final String DATA_TOA_COUPLERBAY = "toa_couplerbay";
	public static final String DATA_TOA_SECTIONILISER_1 = "toa_sectionaliser1";
	public static final String DATA_TOA_SECTIONILISER_2 = "toa_sectionaliser2";

	/**
	 * TOA and variable names are static and not final; init overwrites each with
	 * getConstantValue(key, current value), so every instance sees whatever the last init call
	 * wrote.
	 */
	public static String TOA_BAYHOLDER = "holder.bay";
	public static String TOA_FEEDERBAY = "bay.feeder";
	public static String TOA_COUPLERBAY = "bay.coupler";
	public static String TOA_SECTIONILISER_1 = "bay.sectionaliser.sectionaliserbay_1";
	public static String TOA_SECTIONILISER_2 = "bay.sectionaliser.sectionaliserbay_2";
	public static String VAR_BUSBAR = "GIS_BUSSCHEME";
	public static String VAR_SCHEME = "GIS_SCHEMETYPE";
	public static String VAR_BAY = "bay";

	/**
	 * Both stay null until init finds the matching world variables; while either is null, both
	 * rule builders return null and isComplete yields false.
	 */
	public static String VAL_BUSBAR = null;
	public static String VAL_SCHEME = null;

	public static String VAL_BUSCOUPLER = "Buscoupler";
	public static String VAL_FEEDERBAY = "Feederbay";
	public static String VAL_SECTIONILISER_1 = "Sectionaliser1";
	public static String VAL_SECTIONILISER_2 = "Sectionaliser2";

	/**
	 * type of messages
	 */
	public static final String MSG_1 = "Found [$1] components with TOA [$2] - expected excactly [$3]";
	public static final String MSG_2 = "Found [$1] components with TOA [$2] - expected at least [$3]";
	public static final String MSG_3 = "Found [$1] components with TOA [$2] - expected at most [$3]";
	public static final String MSG_4 = "Found [$1] components with TOA [$2] - expected at least [$3] to the left of the sectionaliser";
	public static final String MSG_5 = "Found [$1] components with TOA [$2] - expected at least [$3] to the right of the sectionaliser";
	public static final String MSG_6 = "Found [$1] components with TOA [$2] - expected excactly [$3] to the left of the sectionaliser";
	public static final String MSG_7 = "Found [$1] components with TOA [$2] - expected excactly [$3] to the right of the sectionaliser";

	@Override
	protected void init() {

		// Each call passes the current field value as the default, so a key missing from the
		// constants keeps the built-in name.
		TOA_BAYHOLDER = getConstantValue(DATA_TOA_BAYHOLDER, TOA_BAYHOLDER);
		TOA_FEEDERBAY = getConstantValue(DATA_TOA_FEEDERBAY, TOA_FEEDERBAY);
		TOA_COUPLERBAY = getConstantValue(DATA_TOA_COUPLERBAY, TOA_COUPLERBAY);
		TOA_SECTIONILISER_1 = getConstantValue(DATA_TOA_SECTIONILISER_1, TOA_SECTIONILISER_1);
		TOA_SECTIONILISER_2 = getConstantValue(DATA_TOA_SECTIONILISER_2, TOA_SECTIONILISER_2);

		// Variable names must be resolved before the world lookups below use them.
		VAR_BUSBAR = getConstantValue(DATA_VAR_BUSBAR, VAR_BUSBAR);
		VAR_SCHEME = getConstantValue(DATA_VAR_SCHEME, VAR_SCHEME);
		VAR_BAY = getConstantValue(DATA_VAR_BAY, VAR_BAY);

		// The null check guards the getValue() chain below. If the busbar variable is missing, the
		// scheme is not read either, and both VAL fields keep their previous values (null on first
		// use).
		if (getConfiguration().getWorldComponent().getStateVector().getVar(VAR_BUSBAR) == null) {
			logger.error("variable not found on world {}", VAR_BUSBAR);
			return;
		}
		VAL_BUSBAR = getConfiguration().getWorldComponent().getStateVector().getVar(VAR_BUSBAR).getValue().getID();

		if (getConfiguration().getWorldComponent().getStateVector().getVar(VAR_SCHEME) == null) {
			logger.error("variable not found on world {}", VAR_SCHEME);
			return;
		}
		VAL_SCHEME = getConfiguration().getWorldComponent().getStateVector().getVar(VAR_SCHEME).getValue().getID();

	}

	@Override
	public boolean isComplete() {
		// Uses &= rather than && so checkStructure still runs and adds its messages even when
		// countBays has already failed.
		boolean result = true;

		result &= countBays();

		result &= checkStructure();

		return result;
	}

	@Override
	public boolean isCompleteSupported() {
		return true;
	}

	/**
	 * Returns exactly four rules, in the order feeder, coupler, sectionaliser 1 and sectionaliser
	 * 2, for the SBB/DBB × A/B pairs (matched case-insensitively). Any other pair yields an empty
	 * array, which countBays treats as passing. countBays relies on this fixed order to pick each
	 * message.
	 */
	private ToaCountCompare[] getCountList() {

		if (VAL_BUSBAR == null || VAL_SCHEME == null) {
			return null;
		}

		String busbar = VAL_BUSBAR;
		String scheme = VAL_SCHEME;

		List toaList = new ArrayList();
		// SBB/A and DBB/A allow no coupler and no sectionaliser. SBB/B needs exactly one
		// sectionaliser 1, and DBB/B needs exactly one coupler.
		if (busbar.equalsIgnoreCase("SBB") && scheme.equalsIgnoreCase("A")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 2));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 0));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));
		}
		if (busbar.equalsIgnoreCase("SBB") && scheme.equalsIgnoreCase("B")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 2));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("A")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 2));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 0));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("B")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 2));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 0));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));
		}

		// Copies the raw list into a typed array; each ToaCountCompare is new, so counts start at
		// 0 on every call.
		ToaCountCompare[] list = new ToaCountCompare[toaList.size()];
		Iterator iter = toaList.iterator();
		int i = 0;
		while (iter.hasNext()) {
			list[i] = (ToaCountCompare)iter.next();
			i++;
		}

		return list;
	}

	/**
	 * Returns six rules for DBB with schemes C1 to F. Entries 0 and 1 are the feeder and coupler
	 * rules left of the sectionaliser, entries 2 and 3 are sectionaliser 1 and 2, and entries 4
	 * and 5 are the feeder and coupler rules right of it. SBB and any other scheme give an empty
	 * array, so checkStructure passes.
	 */
	private ToaCountCompare[] getStructureList() {
		if (VAL_BUSBAR == null || VAL_SCHEME == null) {
			return null;
		}

		String busbar = VAL_BUSBAR;
		String scheme = VAL_SCHEME;

		List toaList = new ArrayList();
		// Schemes differ only in where a coupler is required. C1/D1/E1 put it on the left,
		// C2/D2/E2 on the right, and F on both sides. E1, E2 and F also need sectionaliser 2.
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("C1")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("C2")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("D1")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("D2")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("E1")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("E2")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 0));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));
		}
		if (busbar.equalsIgnoreCase("DBB") && scheme.equalsIgnoreCase("F")) {
			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_1, ToaCountCompare.EQUAL, 1));
			toaList.add(new ToaCountCompare(TOA_SECTIONILISER_2, ToaCountCompare.EQUAL, 1));

			toaList.add(new ToaCountCompare(TOA_FEEDERBAY, ToaCountCompare.MIN, 1));
			toaList.add(new ToaCountCompare(TOA_COUPLERBAY, ToaCountCompare.EQUAL, 1));
		}

		ToaCountCompare[] list = new ToaCountCompare[toaList.size()];
		Iterator iter = toaList.iterator();
		int i = 0;
		while (iter.hasNext()) {
			list[i] = (ToaCountCompare)iter.next();
			i++;
		}

		return list;
	}

	/**
	 * Null rules (busbar or scheme unknown) fail the check, and an empty rule set passes.
	 * Otherwise the six-entry layout from getStructureList is required, since the indices below
	 * address entries 0 to 5 directly.
	 */
	private boolean checkStructure() {
		ToaCountCompare[] toaList = getStructureList();
		if (toaList == null) {
			return false;
		}
		if (toaList.length == 0) {
			return true;
		}

		// Counting targets start on the left-hand entries 0 and 1 and move to 4 and 5 once a
		// sectionaliser is seen.
		int indexFeeder = 0;
		int indexCoupler = 1;
		int indexSectionaliser1 = 2;
		int indexSectionaliser2 = 3;

		Component current = getLeftmostBay();
		while (current != null) {
			// A bay holder whose bay variable is null or none is skipped without counting. The
			// walk then moves on to the next holder from neighbour 0, the same way as at the end
			// of the loop.
			Role bayVar = (Role)current.getStateVector().getVar(VAR_BAY);
			if (bayVar == null || bayVar.isNone()) {
				current = getFirstComponent(getNeighbour(current, 0), TOA_BAYHOLDER, 0);
				continue;
			}
			Component bay = bayVar.getComponentValue();

			// Feeder and coupler are tested before the sectionaliser tests, so a bay that matched
			// both would still count on the current side. Only bays after the sectionaliser use
			// entries 4 and 5.
			if (bay.isTypeOfActor(TOA_FEEDERBAY)) {
				toaList[indexFeeder].count++;
			}
			if (bay.isTypeOfActor(TOA_COUPLERBAY)) {
				toaList[indexCoupler].count++;
			}
			// bays after a sectionaliser are counted on the right-hand entries
			if (bay.isTypeOfActor(TOA_SECTIONILISER_1)) {
				// The switch is one-way; a second sectionaliser leaves counting on the right-hand
				// entries. Example for DBB/C1: feeder, coupler, sectionaliser 1, feeder gives
				// counts 1,1,1,0,1,0, and every rule passes.
				indexFeeder = 4;
				indexCoupler = 5;
				toaList[indexSectionaliser1].count++;
			}
			if (bay.isTypeOfActor(TOA_SECTIONILISER_2)) {
				indexFeeder = 4;
				indexCoupler = 5;
				toaList[indexSectionaliser2].count++;
			}
			current = getFirstComponent(getNeighbour(current, 0), TOA_BAYHOLDER, 0);
		}

		// Each rule has its own message. A left-side count fails with message 4 or 6, and a
		// sectionaliser count fails with 1. A right-side count fails with 5 or 7. For example, an
		// extra coupler right of the sectionaliser in C1 gives entry 5 a count of 1 against EQUAL
		// 0, which reports message 7.
		boolean result = true;
		int index = 0;
		if (!toaList[index].compare()) {
			addMessage("4", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_4);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("6", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_6);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("1", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_1);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("1", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_1);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("5", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_5);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("7", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_7);
			result = false;
		}
		return result;
	}

	/**
	 * Matches case-insensitively against the current TOA names and falls back to the raw TOA
	 * string when none matches.
	 */
	private String getAliasTOA(String toa) {
		if (toa.equalsIgnoreCase(TOA_COUPLERBAY)) {
			return VAL_BUSCOUPLER;
		}
		if (toa.equalsIgnoreCase(TOA_FEEDERBAY)) {
			return VAL_FEEDERBAY;
		}
		if (toa.equalsIgnoreCase(TOA_SECTIONILISER_1)) {
			return VAL_SECTIONILISER_1;
		}
		if (toa.equalsIgnoreCase(TOA_SECTIONILISER_2)) {
			return VAL_SECTIONILISER_2;
		}
		return toa;
	}

	/**
	 * Counts every component in the configuration, not just those on the bay walk. A component
	 * that matches several TOAs is counted under each. The fixed message mapping below assumes the
	 * four-entry order from getCountList.
	 */
	private boolean countBays() {
		ToaCountCompare[] toaList = getCountList();
		if (toaList == null) {
			return false;
		}
		if (toaList.length == 0) {
			return true;
		}

		for (int i = 0; i < toaList.length; i++) {
			// The full component list is re-read once per rule, so the cost is rules × components.
			Iterator iter = getConfiguration().getAllComponents().iterator();
			while (iter.hasNext()) {
				ComponentState comp = (ComponentState)iter.next();
				if (comp.isTypeOfActor(toaList[i].toa)) {
					toaList[i].count++;
				}
			}
		}

		boolean result = true;
		int index = 0;
		// Entry 0 is the MIN feeder rule and reports message 2. Entries 1 to 3 are EQUAL rules and
		// report message 1. With one feeder against MIN 2, the message reads "Found [1] ...
		// expected at least [2]".
		if (!toaList[index].compare()) {
			addMessage("2", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_2);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("1", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_1);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("1", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_1);
			result = false;
		}
		index++;
		if (!toaList[index].compare()) {
			addMessage("1", new String[] { "" + toaList[index].count, getAliasTOA(toaList[index].toa),"" + toaList[index].compareValue },
					MSG_1);
			result = false;
		}
		return result;
	}

	/**
	 * A mutable counter paired with a fixed rule (TOA, comparison type and reference value).
	 * Callers increment count directly, then call compare.
	 */
	private static final class ToaCountCompare {
		final static int EQUAL = 0;
		final static int MIN = 1;
		final static int MAX = 2;

		final String toa;
		final int compareValue;
		final int compareType;
		/**
		 * Starts at 0 and is only ever incremented, so each check must work on a fresh array.
		 */
		int count = 0;

		ToaCountCompare(String toa, int type, int refVal) {
			this.compareType = type;
			this.compareValue = refVal;
			this.toa = toa;
		}

		/**
		 * EQUAL needs count == compareValue, MIN needs count >= compareValue, and MAX needs count
		 * <= compareValue. Any other type falls through and returns false.
		 */
		boolean compare() {
			switch (this.compareType) {
				case ToaCountCompare.EQUAL: {
					if (this.count == this.compareValue) {
						return true;
					}
					break;
				}
				case ToaCountCompare.MIN: {
					if (this.count >= this.compareValue) {
						return true;
					}
					break;
				}
				case ToaCountCompare.MAX: {
					if (this.count <= this.compareValue) {
						return true;
					}
					break;
				}
			}
			return false;
		}
	}
}
