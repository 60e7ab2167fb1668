/*
 * Extends the base case construction by copying optional components to their right. After
 * BaseCase.construct, each optional found gets a copy of the same type in the slot just right of
 * it, provided the rack validator accepts that size at that position. Each copy is fed back in, so
 * an optional repeats rightward until no slot is left or insertion is refused.
 */
package renviLio.cases;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.behaviors.RackBehavior;
import com.milaren.core.proto.ComponentType;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChangeAvailabilityCase extends BaseCase {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + ChangeAvailabilityCase.class.getSimpleName());

	/**
	 * Field initializers run after the BaseCase constructor returns, so this reads rackController
	 * as that constructor left it.
	 */
	private final RackNavigator navigator = rackController.getNavigator();

	ChangeAvailabilityCase(String name, ComponentState rack, Collection<ElementDesc> insertElms,
							Collection<RackBehavior> behaviors){
		super(name, rack, insertElms, behaviors);
	}

	@Override
	public void construct() {
		super.construct();
		Collection<ComponentState> currentOptionals = findCurrentOptionals();
		duplicateOptionals(currentOptionals);
	}

	/**
	 * Recursion on the new component fills a chain. An optional in slot 1 is copied to 2, then 3,
	 * and so on, stopping at the rack edge or at the first slot where canInsert fails.
	 */
	private void duplicateOptionals(Collection<ComponentState> currentOptionals) {
		for (ComponentState c : currentOptionals) {
			Rack.Slot insertionSlot = findDuplicationInsertionSlot(c);
			if (insertionSlot == null) {
				continue;
			}
			Position copyPos = navigator.getPosition(insertionSlot);
			Rectangle size = rackController.getSizeHelper().findSize(c);
			ComponentType type = c.getTypeData();
			if (rackController.getValidator().canInsert(size, copyPos, type)) {
				logger.info("Inserting {} @ {}", type.getID(), copyPos);
				ComponentState newComp = rackController.setRackElement(copyPos, type.getID());
				duplicateOptionals(Arrays.asList(newComp));
			}
		}
	}

	/**
	 * Takes the element's slot range and returns the first slot of the single-column range to its
	 * right, or null when that range is empty.
	 */
	private Rack.Slot findDuplicationInsertionSlot(ComponentState c) {
		RackElement e = rackController.getRackElement(c);
		Range2D<Rack.Slot> r = navigator.getRange(e);
		Range2D<Rack.Slot> r2 = navigator.rightRangeSingle(r);
		if(!r2.isEmpty()){
			return r2.getFirst();
		}
		return null;
	}


}
