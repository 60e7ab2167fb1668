package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Saveload information for configurations. 
 */
public final class SLConfiguration implements SLData {

    /**
     * Tag for world.
     */
    private static final String TAG_WORLD = "world";

    /**
     * SLRoot object.
     */
    private final SLRoot root;

    /**
     * SLWorld object.
     */
    private final SLWorld world;

    /**
     * SLSystem object.
     */
    private final SLSystem system;


    /**
     * SLSceneInfo object.
     */
    private final SLSceneInfo sceneInfo;


    /**
     * SLCustomFields object.
     */
    private final SLCustomFields customFields;


    /**
     * SLGroups objects.
     */
    private final Collection<SLGroup> groups;

    /**
     * SLComponents ordered by their id (e.g. Awall1).
     */
    private final Map<String, SLComponent> componentsById;

    /**
     * SLComponents ordered by their object number (e.g. object1).
     */
    private final Map<Integer, SLComponent> componentsByNr;

    /**
     * SLSubSystem objects.
     */
    private final Collection<SLSubSystem> subSystems;

    /**
     * List of SLDataSource objects.
     */
    private final List<SLDataSource> shadowcolumns;

    /**
     * List of SLMeasurement objects.
     */
    private final List<SLMeasurement> measurement;

    /**
     * Constructor.
     *
     * @param root
     *            SLRoot object.
     * @param world
     *            SLWorld object.
     * @param system
     *            SLSystem object.
     * @param sceneInfo
     * @param customFields
     *            SLCustomFields object.
     * @param groups
     *            Collection of SLGroup objects.
     * @param components
     *            Collection of SLComponent objects.
     * @param subSystems
     *            Collection of SLSubSystem objects.
     * @param measurements
     *            List of SLMeasurement objects.
     */
    public SLConfiguration(SLRoot root, SLWorld world,
            SLSystem system,
            SLSceneInfo sceneInfo,
            SLCustomFields customFields,
            Collection<SLGroup> groups,
            Collection<SLComponent> components,
            Collection<SLSubSystem> subSystems,
            List<SLMeasurement> measurements,
            List<SLDataSource> shadowcolumns) {
        // All passed collections are stored as given, not copied.
        this.root = root;
        this.world = world;
        this.system = system;
        this.sceneInfo = sceneInfo;
        this.customFields = customFields;
        this.groups = groups;
        this.measurement = measurements;
        this.shadowcolumns = shadowcolumns;

        // A TreeMap keeps getOrderedComponents() in ascending object number. With duplicate
        // numbers or ids, the later component replaces the earlier one in that map only, so the
        // two maps can then disagree.
        Map<Integer, SLComponent> number = new TreeMap<Integer, SLComponent>();
        Map<String, SLComponent> id = new HashMap<String, SLComponent>();
        for (SLComponent each : components) {
            number.put(each.getObjectNr(), each);
            id.put(each.getID(), each);
        }

        this.subSystems = subSystems;
        this.componentsById = id;
        this.componentsByNr = number;
    }

    /**
     * Returns SLRoot object.
     */
    public SLRoot getRoot() {
        return this.root;
    }

    /**
     * Returns SLWorld object.
     */
    public SLWorld getWorldData() {
        return this.world;
    }

    /**
     * Returns SLSubSystem objects.
     */
    public Collection<SLSubSystem> getSubSystems() {
        return this.subSystems;
    }

    /**
     * Returns SLSystem object.
     */
    public SLSystem getSystemData() {
        return this.system;
    }

    /**
     * Returns SLSceneInfo object.
     */
    public SLSceneInfo getSceneInfo() {
        return this.sceneInfo;
    }

    /**
     * Returns SLCustomFields object.
     */
    public SLCustomFields getCustomData() {
        return this.customFields;
    }

    /**
     * Returns SLGroup objects.
     */
    public Collection<SLGroup> getGroups() {
        return this.groups;
    }

    /**
     * Returns the SLComponent for a given id.
     */
    public SLComponent getComponentOLD(String id) {
        // Looks up a component by its id string; returns null when no component has it.
        return this.componentsById.get(id);
    }

    /**
     * Returns SLComponent objects, ordered by the object number.
     */
    public Collection<SLComponent> getOrderedComponents() {
        // This is a live view of the internal map, in ascending object number.
        return this.componentsByNr.values();
    }

    /**
     * Returns the SLComponent with the given object number.
     */
    public SLComponent getComponent(int number) {
        // Returns null when no component has this number.
        return this.componentsByNr.get(number);
    }

    /**
     * Returns SLMeasurement objects.
     */
    public List<SLMeasurement> getMeasurements() {
        return this.measurement;
    }

    /**
     * Returns an empty world tag.
     */
    @Override
    public Tag toTag() {
        // Only an empty world tag is produced; none of the data held here is written by this
        // method.
        return Tag.createTag(TAG_WORLD);
    }

    /**
     * @return the shadowcolums
     */
    public List<SLDataSource> getShadowcolumns() {
        return this.shadowcolumns;
    }
}
