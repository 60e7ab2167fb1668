package com.milaren.core.state.logic.array6;

import com.milaren.core.Manager;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.LogicData;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.logic.LogicConnector;
import com.milaren.core.state.logic.LogicConstraint;
import com.milaren.core.state.logic.LogicController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the outside array logic engine (logictype "array6"), which is not available.
 * It reads no rule database (the logic's "file" is ignored) and knows no rules: every value
 * of a logic variable's domain stays legal, unless a restriction limits it to some of them,
 * and a set value is simply held as the selection (a value outside a restriction is refused).
 * It only lets components with a &lt;logic&gt; rule system run through the project's code.
 */
public class ArrayConnector extends LogicConnector {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.logic.array6.ArrayConnector");

	@Override
	public boolean init(Manager manager) {
		logger.info("array logic stand-in: no rule database is read, every domain value stays legal");
		return true;
	}

	@Override
	public Future<LogicController> createLogicCtr(LogicData logicData, StateVector stateVector) {
		LogicController controller = new ArrayController(logicData, stateVector);
		return CompletableFuture.completedFuture(controller);
	}

	@Override
	public void cleanUp() {
	}

	/** A logic controller without rules. */
	private static class ArrayController extends LogicController {

		ArrayController(LogicData data, StateVector state) {
			super(data, state);
		}

		@Override
		protected Constraint createConstraint(ConstraintData data) {
			return new ArrayConstraint(data, this);
		}

		@Override
		public void reset() {
			for (Constraint c : constraints()) {
				((ArrayConstraint) c).unsetValue();
			}
		}
	}

	/** A logic variable whose legal values are its domain, or the values it is restricted to; it holds the value set on it. */
	private static class ArrayConstraint extends LogicConstraint {

		private StateVar owner = null;
		private StateValue selected = null;
		private Collection<StateValue> restriction = null;

		ArrayConstraint(ConstraintData data, LogicController controller) {
			super(data, controller);
		}

		@Override
		public void setOwner(StateVar var) {
			owner = var;
		}

		@Override
		protected List<StateValue> createLogicDomain() {
			if (owner == null || owner.getDomainObject() == null) {
				return Collections.emptyList();
			}
			return owner.getDomainObject().getList();
		}

		@Override
		protected boolean enforce(StateValue requestedValue, int priority) {
			if (restriction != null && !restriction.contains(requestedValue)) {
				return false;
			}
			selected = requestedValue;
			return true;
		}

		@Override
		protected boolean enforce(Collection<StateValue> requestedValues, int priority) {
			restriction = new ArrayList<>(requestedValues);
			return true;
		}

		@Override
		public void unsetValue() {
			selected = null;
		}

		@Override
		public List<StateValue> getValues() {
			return selected == null ? getLegalValues() : Collections.singletonList(selected);
		}

		@Override
		public List<StateValue> getLegalValues() {
			List<StateValue> legal = new ArrayList<>(createLogicDomain());
			if (restriction != null) {
				legal.retainAll(restriction);
			}
			return legal;
		}

		@Override
		public boolean isSelected() {
			return selected != null;
		}
	}
}
