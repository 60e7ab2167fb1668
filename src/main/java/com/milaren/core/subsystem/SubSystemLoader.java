/*
 * Loads a subsystem's saved components into the world and returns its root component. The
 * components are first sorted by object number. SceneLoader places them, and every component under
 * the root is then asked to finish its state. If the root is null, any finish fails, or anything
 * throws, each saved component whose object number is found in the world is deleted, and the
 * result is empty.
 */
package com.milaren.core.subsystem;

import com.milaren.core.ComponentState;
import com.milaren.core.World;
import com.milaren.core.api.Component;
import com.milaren.core.saveload.SLComponent;
import com.milaren.core.saveload.SceneLoader;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubSystemLoader {
    private static final Logger logger = LoggerFactory.getLogger(SubSystemLoader.class);

    private final World world;

    public SubSystemLoader(World world) {
        this.world = world;
    }

    public Optional<ComponentState> load(SubSystem subsystem) {
        // Sorting is ascending by object number, e.g. 7, 3, 5 become 3, 5, 7; Integer.compare
        // avoids the overflow that subtracting two numbers could cause.
        List<SLComponent> sortedComponents = subsystem
            .getSignatures()
            .stream()
            .map(s -> s.getSLComponent())
            .sorted((s1, s2) -> Integer.compare(s1.getObjectNr(), s2.getObjectNr()))
            .collect(Collectors.toList());

        String subsystemId = subsystem.getID();
        logger.info(DebugController.KEYIN, "Start loading subsystem {} components into memory.", subsystemId);

        try {
            ComponentState ssRoot = loadComponents(sortedComponents, subsystemId);
            if (ssRoot != null && postLoad(ssRoot, subsystemId)) {
                logger.info(DebugController.KEYOUT, "Succesfully loaded subsystem {} with root = {} into memory.", subsystemId, ssRoot);
                return Optional.of(ssRoot);
            }
            // Thrown inside the try, so a null root or a failed post-load is caught below and
            // rolled back like any other exception.
            throw new Exception("Root was 'null' or something went wrong during post loading of subsystem.");
        }
        catch (Exception e) {
            logger.error(String.format("Could not load subsystem %s into memory.", subsystemId), e);
            // Rollback uses the same sorted list, so components are deleted in ascending
            // object-number order.
            rollBack(sortedComponents, subsystemId);
            logger.info(DebugController.KEYOUT, "Failed loading subsystem {} into memory.", subsystemId);
        }

        return Optional.empty();
    }

    private ComponentState loadComponents(Collection<SLComponent> sortedComponents, String subsystemId) {
        logger.info(DebugController.SUBIN, "Loading subsystem components {}", subsystemId);

        SceneLoader sceneLoader = new SceneLoader(world);

        world.disableGeometry();
        // If this throws, enableSensorEvents is skipped and the exception reaches load, which
        // rolls back.
        ComponentState rootComponent = sceneLoader.loadSubsystem(sortedComponents, subsystemId);
        world.enableSensorEvents(true);

        logger.info(DebugController.SUBOUT, "Succesfully loaded subsystem components {}", subsystemId);
        return rootComponent;
    }

    private boolean postLoad(Component ssRoot, String subsystemId) {
        logger.info(DebugController.SUBIN, "Loading subsystem components {}", subsystemId);

        Collection<ComponentState> components = new ArrayList<ComponentState>();
        // A root or descendant that is not a ComponentState throws ClassCastException here, which
        // load catches and rolls back.
        components.add((ComponentState) ssRoot);
        components.addAll(ssRoot
            .getDescendants()
            .stream()
            .map(ComponentState.class::cast)
            .collect(Collectors.toList()));

        components.stream()
            .forEach(c -> c.setLoadStatus(5));
        // allMatch stops at the first false, so components after a failing one are never finished.
        boolean success = components
            .stream()
            .allMatch(c -> c.finishState());

        // The status is reset on every component whether or not finishing succeeded.
        components.stream()
            .forEach(c -> c.setLoadStatus(1));

        logger.info(DebugController.SUBOUT, "Succesfully loaded subsystem components {}", subsystemId);
        return success;
    }

    private void rollBack(Collection<SLComponent> components, String subsystemId) {
        logger.info(DebugController.SUBIN, "Rolling back from loading subsystem {}.", subsystemId);

        for (SLComponent component : components) {
            // Components are found again by the object number they were saved with.
            Component componentToDelete = world.getComponent(component.getObjectNr());
            if (componentToDelete == null) {
                continue; // Component was never added
            }
            world.deleteFromWorld(componentToDelete);
        }

        logger.info(DebugController.SUBOUT, "Rolled back from loading subsystem {}.", subsystemId);
    }
}
