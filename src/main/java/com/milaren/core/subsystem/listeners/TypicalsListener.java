package com.milaren.core.subsystem.listeners;

import com.milaren.core.ComponentState;
import com.milaren.core.TypicalController;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.TypicalIdVar;
import com.milaren.core.state.custom.TOAGroupVar;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.core.subsystem.data.providers.TOADataProvider;
import com.milaren.util.Selectable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the typical list variable of a subsystem owner. Its value is a comma separated list of
 * typical ids ("notypical" and blanks are skipped); on a change the typicals are looked up again
 * and the subsystem is marked dirty.
 */
public class TypicalsListener implements StateListener {
	private static final Logger logger = LoggerFactory.getLogger(TypicalsListener.class);

	private static final String SEPARATOR = ",";

	private final SubSystem subsystem;
	private volatile List<ComponentState> typicals = new ArrayList<>();

	public TypicalsListener(SubSystem subsystem) {
		this.subsystem = subsystem;
	}

	/**
	 * @return the typicals named by the list variable at its last change
	 */
	public Collection<ComponentState> getTypicals() {
		return typicals;
	}

	/**
	 * @return the TOA group variables of each typical, one collection per typical
	 */
	public Collection<Collection<TOAGroupVar>> getToaVars() {
		return typicals.stream().map(TOADataProvider::getToaVars).collect(Collectors.toList());
	}

	@Override
	public boolean stateValueChanged(Selectable selectable) {
		String typicalIds = ((StateVar) selectable).getValue().getID();
		TypicalController typicalController = subsystem.getOwner().getWorld().getTypicalController();
		List<ComponentState> found = new ArrayList<>();
		if (typicalIds != null) {
			for (String id : typicalIds.split(SEPARATOR)) {
				id = id.trim();
				if (id.isEmpty() || id.equals(TypicalIdVar.STRING_NO_TYPICAL))
					continue;
				ComponentState typical = typicalController.getTypicalByID(id);
				if (typical == null)
					logger.warn("Typical '{}' listed in '{}' not found", id, selectable.getID());
				else
					found.add(typical);
			}
		}
		typicals = found;
		subsystem.setIsDirty(true);
		return true;
	}

	@Override
	public String getID() {
		return "TypicalsListener:" + subsystem.getID();
	}
}
