/*
 * Checks that a busbar carries exactly one earthing switch and one voltage transformer, or, when a
 * sectionaliser bay is present, exactly one of each on both of its sides. init replaces the
 * variable and actor-type names with configured constants. isComplete then walks from the leftmost
 * busbar component through neighbour 0, counting marked segments into two-slot tallies, and
 * checkCounts adds a numbered message for every count other than one. The tallying switches from
 * slot 0 to slot 1 once the walk passes the first bay holder whose bay is a sectionaliser.
 */
package com.milaren.customerSpecific.gis;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ABBCompleteBusbarVerification extends ABBComplete {

	private static final Logger logger = LoggerFactory.getLogger(ABBCompleteBusbarVerification.class.getName());

	private static final String VAL_NO = "no";

	private static final String DATA_VAR_BUSBAR_SEGMENT = "var_busbarsegment";

	private static final String DATA_VAR_BUSBAR_END = "var_busbarend";

	private static final String DATA_VAR_EARTHING = "var_earthingswitch";
	
	private static final String DATA_VAR_VT = "var_voltagetransformer";

	private static final String DATA_VAR_BAY = "var_bay";

	private static final String DATA_TOA_BAYHOLDER = "toa_bayholder";

	private static final String DATA_TOA_SECTIONILISER_1 = "toa_sectionaliser1";
	
	/**
	 * These names are defaults that init passes as fallbacks to getConstantValue, storing whatever
	 * it returns under the matching DATA_ key.
	 */
	private String TOA_BAYHOLDER = "holder.bay";

	private String TOA_SECTIONILISER_1 = "bay.sectionaliser.sectionaliserbay_1";
	
	private String VAR_BUSBAR_SEGMENT = "busBarSegment";

	private String VAR_BUSBAR_END = "busBarEnd";

	private String VAR_EARTHING = "GIS_BUS_EARTH";

	private String VAR_VT = "VT_BAY_ALLPHASES";

	private String VAR_BAY = "bay";

	private static final String VAR_BAYNAME = "GIS_BAY_NAME";

	/**
	 * In each message, [$1] receives the count found and [$2] receives the sectionaliser bay name.
	 */
	public static final String MSG_1 = "Found incorrect number ([$1]) of earthing switches";

	public static final String MSG_2 = "Found incorrect number ([$1]) of voltage transformers";

	public static final String MSG_3 = "Found incorrect number ([$1]) of earthing switches to the left of the sectionaliser [$2]";

	public static final String MSG_4 = "Found incorrect number ([$1]) of earthing switches to the right of the sectionaliser [$2]";

	public static final String MSG_5 = "Found incorrect number ([$1]) of voltage transformers to the left of the sectionaliser [$2]";

	public static final String MSG_6 = "Found incorrect number ([$1]) of voltage transformers to the right of the sectionaliser [$2]";

	public ABBCompleteBusbarVerification() {
		super();
	}

	@Override
    protected void init() {
    	VAR_BUSBAR_SEGMENT = getConstantValue(DATA_VAR_BUSBAR_SEGMENT, VAR_BUSBAR_SEGMENT);
    	VAR_BUSBAR_END = getConstantValue(DATA_VAR_BUSBAR_END, VAR_BUSBAR_END);
    	VAR_EARTHING = getConstantValue(DATA_VAR_EARTHING, VAR_EARTHING);
    	VAR_VT = getConstantValue(DATA_VAR_VT, VAR_VT);
    	VAR_BAY = getConstantValue(DATA_VAR_BAY, VAR_BAY);
    	TOA_BAYHOLDER = getConstantValue(DATA_TOA_BAYHOLDER, TOA_BAYHOLDER);
    	TOA_SECTIONILISER_1 = getConstantValue(DATA_TOA_SECTIONILISER_1, TOA_SECTIONILISER_1);
    }
	
	public boolean isComplete() {
		return checkCount();
	}

	public boolean isCompleteSupported() {
		return true;
	}

	/**
	 * Slot 0 of each tally counts before the sectionaliser and slot 1 after it. For example, an
	 * earthing-switch segment, then the sectionaliser holder, then two voltage-transformer
	 * segments give esCount {1,0} and vtCount {0,2}, which fails checks 3, 5 and 6.
	 */
	private boolean checkCount() {

		boolean flag = true;

		int[] esCount = new int[2];

		int[] vtCount = new int[2];

		int index = 0;

		ComponentState foundSectionaliser = null;
		
		ComponentState current = (ComponentState) getLeftmostBusbar();
		
		while ( current != null ) {

			// Bay holders are never counted; they only mark where the sectionaliser sits.
			if ( current.isTypeOfActor(TOA_BAYHOLDER) ) {
				RoleVar cv = (RoleVar) current.getStateVector().getVar(VAR_BAY);
				if ( cv != null && !cv.isNone() && cv.getComponentValue().isTypeOfActor(TOA_SECTIONILISER_1) ) {

					// A second sectionaliser is logged and skipped, so foundSectionaliser stays
					// the first one and later segments keep counting into slot 1.
					if ( index > 0 ) {
						logger.error("More than one bay with toa {} was encountered", TOA_SECTIONILISER_1);
						current = (ComponentState) getNeighbour(current, 0);
						continue;
					}
					foundSectionaliser = current;
					index = 1;
				}
				current = (ComponentState) getNeighbour(current, 0);
				continue;
			}
			
			StateVector svec = current.getStateVector();
			Component busVar = null;
			if (svec.getVar(VAR_BUSBAR_SEGMENT) != null && !svec.getVar(VAR_BUSBAR_SEGMENT).isNone()) {
				busVar = ( (Role) svec.getVar(VAR_BUSBAR_SEGMENT)).getComponentValue();
			}
			// The busbar end is read after the segment, so when both roles are set the end's
			// component is the one counted.
			if (svec.getVar(VAR_BUSBAR_END) != null && !svec.getVar(VAR_BUSBAR_END).isNone()) {
				busVar = ( (Role) svec.getVar(VAR_BUSBAR_END)).getComponentValue();
			}
			// Components with neither role filled are stepped over without counting.
			if (busVar == null) {
				current = (ComponentState) getNeighbour(current, 0);
				continue;
			}

			StateControl sc = null;

			// check Earthing switches
			sc = busVar.getStateVector().getVar(VAR_EARTHING);
			// Any value other than "no", compared without case, counts as a switch being present.
			if (sc != null && !sc.getValue().getID().equalsIgnoreCase(VAL_NO)) {
				esCount[index]++;
			}

			// check Voltage transformers
			sc = busVar.getStateVector().getVar(VAR_VT);
			if (sc != null && !sc.getValue().getID().equalsIgnoreCase(VAL_NO)) {
				vtCount[index]++;
			}

			// Go to neighbor busbar segment.
			current = (ComponentState) getNeighbour(current, 0);

		}

		// This overwrites the initial true, so the result depends only on checkCounts.
		flag = checkCounts(esCount, vtCount, foundSectionaliser);

		return flag;
	}

	/**
	 * Without a sectionaliser, slot 1 stays zero and only slot 0 is checked. With one, all four
	 * counts must equal one. Each failing count adds its own message, so one call can report up to
	 * four.
	 */
	private boolean checkCounts(int[] esCounts, int[] vtCounts, ComponentState foundSectionaliser) {
		boolean flag = true;
		if (foundSectionaliser == null) {
			if (esCounts[0] != 1) {
				addMessage("1", new String[] {"" + esCounts[0]}, MSG_1);
				flag = false;
			}
			if (vtCounts[0] != 1) {
				addMessage("2", new String[] {"" + vtCounts[0]}, MSG_2);
				flag = false;
			}
		} else {
			// The holder's ID serves as the name only when its bay role is empty; otherwise the
			// bay's GIS_BAY_NAME value is used.
			String bayName = foundSectionaliser.getID();
			RoleVar cv = (RoleVar) foundSectionaliser.getStateVector().getVar(VAR_BAY);
			if (cv != null && !cv.isNone()) {
				bayName = cv.getComponentValue().getStateVector().getVar(VAR_BAYNAME).getValue().getID();
			}
			if (esCounts[0] != 1) {
				addMessage("3", new String[] {"" + esCounts[0], bayName}, MSG_3);
				flag = false;
			}
			if (esCounts[1] != 1) {
				addMessage("4", new String[] {"" + esCounts[1], bayName}, MSG_4);
				flag = false;
			}
			if (vtCounts[0] != 1) {
				addMessage("5", new String[] {"" + vtCounts[0], bayName}, MSG_5);
				flag = false;
			}
			if (vtCounts[1] != 1) {
				addMessage("6", new String[] {"" + vtCounts[1], bayName}, MSG_6);
				flag = false;
			}
		}
		return flag;
	}

	

}
