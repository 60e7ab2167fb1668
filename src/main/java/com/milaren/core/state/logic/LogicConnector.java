/*
 * Abstract connector that builds logic controllers asynchronously, each one from logic data and a
 * state vector, with an init step that takes a manager and a separate cleanup step.
 */
package com.milaren.core.state.logic;

import com.milaren.core.Manager;
import com.milaren.core.proto.LogicData;
import com.milaren.core.state.StateVector;
import com.milaren.core.system.Connector;

import java.util.concurrent.Future;

public abstract class LogicConnector extends Connector {

	public abstract Future<LogicController> createLogicCtr(LogicData logicData,
			StateVector stateVector);

	public abstract boolean init(Manager manager);

	public abstract void cleanUp();

}
