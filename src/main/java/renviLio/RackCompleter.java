/*
 * Completes racks in a configuration. init builds a CaseFactory from two data sources, a
 * behaviors-folder constant, a transitions table and the system's resource locator. doComplete
 * then asks the factory for each rack's Case, refreshes its behaviors, and constructs it unless it
 * is already honoured. A component counts as a rack when it has a RACK frame controller. init must
 * run before doComplete, because factory is set only there.
 */
package renviLio;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Manager;
import com.milaren.core.complete.CompleterSkeleton;
import com.milaren.core.datasource.DataSource;
import com.milaren.core.frame.FrameComplete;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.system.io.ResourceLocator;

import renviLio.cases.Case;
import renviLio.cases.CaseFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RackCompleter extends CompleterSkeleton implements FrameComplete {
    private final static Logger logger = LoggerFactory.
            getLogger("com.milaren.rackcompleter." + RackCompleter.class.getSimpleName());
    private static final String RACK_VARS_TO_CASE = "rack_var_to_case";
    private static final String RACK_MANDATORIES = "rack_mandatories";
    private static final String CONSTANT_CASE_BEHAVIORS_PATH_VAR = "case_behaviors_path";
    private static final String CONSTANT_TRANSITIONS = "transitions";

    /**
     * Built once in init and shared by every doComplete call; it stays null if init throws.
     */
    private CaseFactory factory;

    @Override
    protected void init() {
        try {
            Manager manager = getManager();
            DataSource varsToCase = manager.getDataSourceManager().
                    getDataSource(RACK_VARS_TO_CASE, Collections.emptyMap());
            DataSource mandatory = manager.getDataSourceManager().
                    getDataSource(RACK_MANDATORIES, Collections.emptyMap());
            String behaviorsFolderPath = getData().getConstantValue(CONSTANT_CASE_BEHAVIORS_PATH_VAR);
            Map<String, CaseFactory.Transition> transitions = readTransitions();
            ResourceLocator resourceLocator = manager.getSystem().getResourceLocator();

            factory = new CaseFactory(varsToCase, mandatory, behaviorsFolderPath, transitions, resourceLocator);
        } catch (Exception e) {
            logger.error("Failed initializing RackCompleter: " + e);
            e.printStackTrace();
        }
    }

    private Map<String, CaseFactory.Transition> readTransitions() {
        if (!getData().existTable(CONSTANT_TRANSITIONS)) {
            // Without a transitions table, an empty immutable map goes to the factory.
            return Collections.EMPTY_MAP;
        }
        Map<String, String> data = getData().getTableAsMap(CONSTANT_TRANSITIONS);
        Map<String, CaseFactory.Transition> transitions = new HashMap<>();
        for (Map.Entry<String, String> e : data.entrySet()) {
            CaseFactory.Transition t = CaseFactory.Transition.fromString(e.getValue());
            // An unrecognised value is logged but still stored, so the map can hold null
            // transitions under their keys.
            if (t == null) {
                logger.error("Transition type is not recognized: " + e.getValue());
            }
            transitions.put(e.getKey(), t);
        }
        return transitions;
    }

    @Override
    public boolean doComplete() {
        logger.info("Running rack completer");
        Set<ComponentState> racks = getRacks();
        for (ComponentState rack : racks) {
            // The per-rack result is ignored, so this method always returns true.
            doComplete(rack);
        }
        return true;
    }

    @Override
    public boolean doComplete(BaseComponent frame) {
        logger.info("Running rack completer for '{}'", frame);
        if (!frame.isComponent()) {
            logger.error("Not a component : {}", frame);
            return false;
        }
        ComponentState comp = (ComponentState) frame;
        RackController rackController = getRackController(comp);
        if (rackController == null) {
            logger.error("Called on '{}' which does not have a rack", frame);
            return false;
        }
        Case theCase = factory.getCase(comp);
        logger.info("Constructing: {}", theCase);
        // Exceptions from refreshing or constructing are caught, so the picked component is still
        // shown afterwards.
        try {
            theCase.refreshBehaviors();
            // Construction runs only for a case that is not honoured; a satisfied case just has
            // its behaviors refreshed.
            if (!theCase.isHonoured()) {
                theCase.construct();
            }
        } catch (Exception e) {
            logger.error("Failed while constructing case: " + theCase);
            e.printStackTrace();
        }
        // Runs whether construction succeeded or failed, and marks the world's current component
        // as picked, which need not be this rack.
        frame.getWorld().getCurrentComponent().showPicked(true);
        return true;
    }

    @Override
    public boolean doCompleteSupported() {
        return true;
    }

    private RackController getRackController(ComponentState rack) {
        return (RackController) rack.getFrameController(FrameControllerData.FrameControllerType.RACK);
    }

    private Set<ComponentState> getRacks() {
        // A HashSet, so racks are completed in no fixed order.
        Set<ComponentState> comps = new HashSet<>();
        for (BaseComponent bc : getConfiguration().getAllGenericComponents()) {
            if (bc instanceof ComponentState) {
                ComponentState cs = (ComponentState) bc;
                if (getRackController(cs) != null) {
                    comps.add(cs);
                }
            }
        }
        return comps;
    }
}
