package com.milaren.core.saveload;

import com.milaren.core.ComponentGroup;
import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.Manager;
import com.milaren.core.SystemComponent;
import com.milaren.core.World;
import com.milaren.core.WorldComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.connection.Connection;
import com.milaren.core.datasource.DataSourceKey;
import com.milaren.core.datasource.ShadowColumn;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.facade.signature.SignatureComponent;
import com.milaren.core.facade.wrapper.WrapperComponent;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.BaseVar;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.core.state.StateCollator;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.calculation.CalcController;
import com.milaren.core.state.measurement.Measurement;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.core.subsystem.SubSystemManager;
import com.milaren.reader.Tag;
import com.milaren.util.geometry.CoordSys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneSaver {
    private final static Logger logger = LoggerFactory.getLogger(SceneSaver.class);

    /**
     * Written into the root element as the version of the scene file format.
     */
    private final static String SF_VERSION = "1.1";

    private final Configuration configuration;
    private final Manager manager;

    private SLRoot slRoot;
    private SLCustomFields slCustomFields;
    private SLSceneInfo slSceneInfo;
    private SLWorld slWorld;
    private SLSystem slSystem;
    private final List<SLComponent> slComponents = new ArrayList<>();
    private final List<SLSubSystem> slSubSystems = new ArrayList<>();
    private final List<SLGroup> slGroups = new ArrayList<>();
    private final List<SLMeasurement> slMeasurements = new ArrayList<>();
    private final List<SLDataSource> slDataSources = new ArrayList<>();

    /* --------------------------------- SAVING --------------------------------- */

    public SceneSaver(final World world) {
        // The World is stored as the Configuration, which is why the later casts back to World
        // hold.
        configuration = world;
        manager = world.getManager();
    }

    /**
     * entry function to call the save routine
     * generates the xml
     *
     * @param pmId       mainversison of the parent application that invoked the saving routine
     * @param pmVersion  subversion of the parent application that invoked the saving routine
     * @param customData a mapping with additional data that will be stored in the scene
     * @return a string with the data
     */
    protected final String makeSaveData(final String pmId, final String pmVersion, final Map<String, String> customData) {
        // The SL lists are only ever appended to, never cleared, so a second call on the same
        // instance writes every entry again.
        createSaveData(pmId, pmVersion, customData);
        final Tag xmldata = getXMLData();
        return xmldata.toUnifiedXML();
    }


    /**
     * populated the objects that will be serialized into the xml
     *
     * @param pmId       mainversison of the parent application that invoked the saving routine
     * @param pmVersion  subversion of the parent application that invoked the saving routine
     * @param customData a mapping with additional data that will be stored in the scene
     */
    private void createSaveData(final String pmId, final String pmVersion, final Map<String, String> customData) {
        slRoot = new SLRoot(SF_VERSION, pmId, pmVersion);
        slCustomFields = new SLCustomFields(customData);
        slSceneInfo = new SLSceneInfo(Integer.toString(((World) configuration).getUniqueNumber()));

        for (Component each : configuration.getAllComponents()) {
            SLComponent slComponent = createSLComponent(each);
            if (slComponent != null) {
                slComponents.add(slComponent);
            }
        }

        Collection<SubSystem> subSystems = ((World) configuration).getSubSystemManager().getSubSystems();
        for (SubSystem subSystem: subSystems) {
            slSubSystems.add(createSLSubSystem(subSystem));
        }

        for (ComponentGroup each : configuration.getAllGroups()) {
            slGroups.add(createSLGroup(each));
        }

        slWorld = createSLWorld(configuration.getWorldComponent());

        // Without a system component no system element is written.
        SystemComponent system = ((World) configuration).getSystemComponent();
        if (system != null) {
            slSystem = createSLSystem(system);
        }

        for (Measurement each : configuration.getMeasurements()) {
            slMeasurements.add(new SLMeasurement(each));
        }

        Map<DataSourceKey, List<ShadowColumn>> savedShadowData = manager.getDataSourceManager().getShadowData();

        for (Map.Entry<DataSourceKey, List<ShadowColumn>> entry : savedShadowData.entrySet()) {

            DataSourceKey key = entry.getKey();
            List<ShadowColumn> shadowColumns = entry.getValue();

            // A data source is kept when at least one of its columns persists. Its whole column
            // list is then passed on, including columns that do not persist.
            if (shouldPersist(shadowColumns))
                slDataSources.add(new SLDataSource(key, shadowColumns));
        }
    }

    /**
     * dataSource can be assumed as a datastructure similar to a DataFrame
     * it contains columns and values
     *
     * @param shadowColumns the shadow columns of one data source
     * @return true if at least one of the shadow columns is to be persisted
     */
    private boolean shouldPersist(List<ShadowColumn> shadowColumns) {

        // An empty column list yields false, so a data source without columns is never saved.
        for (ShadowColumn shadowColumn : shadowColumns)
            if (shadowColumn.persist()) {
                return true;
            }

        return false;
    }

    /** Create an SLSubSystem from the given SubSystem.*/
    private SLSubSystem createSLSubSystem(SubSystem subSystem) {

         final String subSystemRootID = subSystem.getRoot().getID();
         final String subSystemOwnerID = subSystem.getOwner().getID();

        final Collection<SLComponent> subSystemSLComponents = new HashSet<>();

        for (FacadeComponent component: subSystem.getComponents()) {

            if (component instanceof SignatureComponent) {

                subSystemSLComponents.add(((SignatureComponent) component).getSLComponent());

            }
            else {
                // Signature components supply their own SLComponent. Every other member is cast to
                // WrapperComponent, and its unwrapped component is saved with isClip false. The
                // HashSet keeps only one of any entries that compare equal.
                subSystemSLComponents.add( createSLComponent(((WrapperComponent) component).unwrap(), false) );
            }
        }

        return new SLSubSystem(subSystemSLComponents, subSystemRootID, subSystemOwnerID);
    }

    /**
     * create an SLSystem from the given System.
     *
     * @param system the system-component to create an Object from
     * @return a slSystem object with initialized values
     */
    private SLSystem createSLSystem(SystemComponent system) {
        // All holders go through the same pair of steps: calculation rule systems first, then
        // plain variables.
        StateVectorImpl stateVector = (StateVectorImpl) system.getStateVector();
        Collection<SLRuleSystem> slRuleSystems = createSLRuleSystems(stateVector);
        Collection<SLVar> slVars = createSLVars(stateVector);
        return new SLSystem(slRuleSystems, slVars);
    }

    /**
     * create an SLWorld from the given WorldComponent.
     *
     * @param worldComponent the worldcomponent to create an Object from
     * @return a slWorld object with initialized values
     */
    private SLWorld createSLWorld(WorldComponent worldComponent) {
        StateVectorImpl stateVector = (StateVectorImpl) worldComponent.getStateVector();
        Collection<SLRuleSystem> slRuleSystems = createSLRuleSystems(stateVector);
        Collection<SLVar> slVars = createSLVars(stateVector);
        return new SLWorld(slRuleSystems, slVars);
    }

    /**
     * create an SLGroup from the given ComponentGroup
     *
     * @param componentGroup group to create an object from
     * @return slGroup object with initialized values
     */
    private SLGroup createSLGroup(ComponentGroup componentGroup) {
        StateVectorImpl stateVector = (StateVectorImpl) componentGroup.getStateVector();
        Collection<SLRuleSystem> slRuleSystems = createSLRuleSystems(stateVector);
        Collection<SLVar> slVars = createSLVars(stateVector);
        return new SLGroup(componentGroup.getID(), slRuleSystems, slVars);
    }

    /**
     * create SaveLoad variables from the type ComponentVar
     *
     * @param stateVector the StateVector to extract the Roles from
     * @param isClip      if true, roles that are not master roles are stored as NONE without plugs
     * @return SLComponentVar objects
     */
    private static Collection<SLComponentVar> createSLComponentVars(StateVectorImpl stateVector, boolean isClip) {
        Collection<StateVar> noDummies = filterNoDummies(stateVector.getStateVariables());
        Collection<Role> roleVars = filterRoleVars(noDummies, stateVector.getHolderType());

        List<SLComponentVar> result = new ArrayList<>();
        for (Role each : roleVars) {
            // Roles bound through a subsystem connection are always written as an empty role:
            // reference -1, object NONE, status CONSEQUENCE, not master, and no mobility or plugs.
            // This holds whatever isClip says.
            if ( ((RoleVar) each).getConnectionType() == Connection.ConnectionType.SUBSYSTEM ) {
                result.add(new SLComponentVar(each.getID(), ((StateVar) each).getVarType().toString(), -1,
                        "NONE", ValueStatus.CONSEQUENCE.toString(), false,
                        null, null, null));
            } else {
                result.add(createSLComponentVar(each, isClip));
            }
        }
        // Sorting by REFERENCE_ORDER makes the written order follow the comparator, not the
        // iteration order of the state vector.
        Collections.sort(result, SLComponentVar.REFERENCE_ORDER);
        return result;
    }

    /**
     * create SaveLoad variables from the type StateVar
     *
     * @param stateVector the StateVector to extract the StateVariables from
     * @return SLVar objects
     */
    private static Collection<SLVar> createSLVars(StateVectorImpl stateVector) {
        Collection<StateVar> noDummies = filterNoDummies(stateVector.getStateVariables());
        Collection<StateVar> normalVars = filterNormalVars(noDummies, stateVector.getHolderType());
        Collection<SLVar> result = new ArrayList<>();
        for (StateVar each : normalVars) {
            result.add(createSLVar(each));
        }
        return result;
    }

    /**
     * static functions to extract the varriables from the stateVector
     * Only ComponentVars whose type is a StateComponent and that are not Fakeme are allowed
     */
    private static Collection<Role> filterRoleVars(Collection<StateVar> variables,
                                                   StateHolder.StateHolderType holdertype) {
        Collection<Role> result = new ArrayList<>();
        for (StateVar each : variables) {
            if (each.getVarType() == StateConstants.VarType.FAKEME) {
                continue;
            }
            if (each.getValueType() != StateConstants.ValueType.VAL_COMPONENT) {
                continue;
            }
            // Role variables are taken only from STATE_COMPONENT holders. For any other holder
            // type the result is empty.
            if (holdertype != StateHolder.STATE_COMPONENT) {
                continue;
            }
            result.add((Role) each);
        }
        return result;
    }

    /**
     * static functions to extract the varriables from the stateVector
     * ComponentVars are excluded unless they belong to a system, world or group
     */
    private static Collection<StateVar> filterNormalVars(Collection<StateVar> variables, StateHolder.StateHolderType stateHolderType) {
        Collection<StateVar> result = new ArrayList<>();
        for (StateVar each : variables) {
            if (each.getValueType() == StateConstants.ValueType.VAL_COMPONENT) {
                // On system, world and group holders, component-valued variables are kept as plain
                // variables with a warning. On other holders they are dropped here and written
                // through createSLComponentVars instead.
                if (stateHolderType.isSystem() || stateHolderType.isWorld() || stateHolderType.isGroup()) {
                    logger.warn("found a custom componentvariable on world or group : {}", each.getFullID());
                    result.add(each);
                    continue;
                }
                continue;
            }
            result.add(each);
        }
        return result;
    }

    /**
     * static functions to extract the varriables from the stateVector
     * StateVariables which have the property is_dummy are removed.
     */
    private static Collection<StateVar> filterNoDummies(Collection<StateVar> variables) {

        Collection<StateVar> result = new ArrayList<>();
        for (StateVar each : variables) {
            boolean isDUMMY = each.isDummyVariable();
            if (isDUMMY) {
                continue;
            }
            result.add(each);
        }
        return result;
    }


    /**
     * creates RuleSystemsave load objects with the data from the StateVector
     *
     * @param stateVector to extract data from
     * @return a collection of SLRuleSystems with initialized values
     */
    private static Collection<SLRuleSystem> createSLRuleSystems(StateVectorImpl stateVector) {
        Collection<SLRuleSystem> result = new ArrayList<>();

        for (RuleSystemHandle rsh : stateVector.getRuleSystemHandles()) {
            // Only calculation rule systems whose calculation is SaveLoadAble are saved. All
            // others are skipped without a log. The cast below relies on calculation handles
            // holding a CalcController.
            if (rsh.getRuleType() != ConstraintSetData.RULE_CALCULATION) continue;
            RuleSystem rulesystem = rsh.getRuleSystem();
            CalcController ctrl = (CalcController) rulesystem;
            if (!(ctrl.getCalculation() instanceof SaveLoadAble)) continue;
            result.add(new SLRuleSystem(ctrl.getID(), (SaveLoadAble) ctrl.getCalculation()));
        }
        return result;
    }

    /**
     * creates a savework object of the component
     *
     * @param component   to extract data from
     * @param isClip, flag to indicate if the component to clip should be converted
     * @return saveload variant of given component
     */
    public static SLComponent createSLComponent(BaseComponent component, boolean isClip) {
        ComponentState componentState = (ComponentState) component;
        String id = componentState.getID();
        String type = componentState.getTypeID();
        String classType = componentState.getClassTypeAsString();
        int number = componentState.getIDNumber();

        // A component counts as a root when it is saved as a clip or has no master. The subsystem
        // check below can only turn this on, never off.
        boolean isRoot = isClip || !componentState.hasMaster();

        // check if the component is a (potential) subsystemRoot
        SubSystemManager ssManager = componentState.getWorld().getSubSystemManager();
        String ssId =  componentState.getSubSystem();
        Optional<SubSystem> ssOpt = ssManager.getSubSystem(ssId);
        // An empty Optional means the component belongs to no known subsystem. Only the
        // subsystem's own root gets isRoot forced to true.
        if (ssOpt.isPresent() && ssOpt.get().getRoot().getID().equals(id)) {
            isRoot = true;
        }

        CoordSys coordinates = new CoordSys(componentState.getCoordinates());
        StateVectorImpl stateVector = (StateVectorImpl) componentState.getStateVector();
        // A null return marks a component that cannot be saved. The scene-wide loop in
        // createSaveData skips null results.
        if (stateVector == null) {
            logger.error("Component with illegal state detected - this could mean that the configurator has crashed: {}", componentState);
            return null;
        }
        Collection<SLRuleSystem> slRuleSystems = createSLRuleSystems(stateVector);
        Collection<SLVar> slVars = createSLVars(stateVector);
        Collection<SLComponentVar> slComponentVars = createSLComponentVars(stateVector, isClip);

        return new SLComponent(id, type, classType, number, isRoot, coordinates, slRuleSystems, slVars, slComponentVars);
    }

    /**
     * creates a savework object of the component
     *
     * @param componentState to extract data from
     * @return slComponent with initialized information
     */
    private SLComponent createSLComponent(Component componentState) {
        return createSLComponent(componentState, false);
    }

    /**
     * Converts ComponentVar to SLComponentVar.
     *
     * @param roleVar Roles object to convert to object for savework.
     * @param isClip, flag to indicate if the component to clipShould be converted
     * @return a saveload-Variant of the given Role
     */
    private static SLComponentVar createSLComponentVar(Role roleVar, boolean isClip) {
        String componentID = roleVar.getID();
        String varype = ((BaseVar) roleVar).getVarType().toString();
        int referenceNumber = inferReferenceNumber(roleVar);
        String objectID = inferObjectId(roleVar);


        ValueStatus status = roleVar.getValueStatus();
        boolean isMaster = inferIsMaster(roleVar);
        String mobility = inferMobility(roleVar);

        //---- Plugs:
        String mPlug = inferMasterplug(roleVar);
        String sPlug = inferSlavePlug(roleVar);

        // This check only logs. The role is still written, with null mobility and plugs because
        // there is no connection.
        if (!roleVar.isNone() && roleVar.getConnection() == null) {
            // a set role without connection is only expected for PARENT and FAKEME variables
            StateConstants.VarType vartype = ((BaseVar) roleVar).getVarType();
            if (vartype != StateConstants.VarType.PARENT && vartype != StateConstants.VarType.FAKEME) {
                logger.error("not NONE but no connection : {}", roleVar);
            }
        }

        // In a clip only master roles keep their target and plugs. Every other role is cut to
        // reference -1 and object NONE, but keeps its status and mobility.
        if (isClip && !isMaster) {
            return new SLComponentVar(componentID, varype, -1, "NONE", status.toString(), isMaster,
                    mobility,
                    null,
                    null);
        } else {
            return new SLComponentVar(componentID, varype, referenceNumber, objectID, status.toString(), isMaster,
                    mobility,
                    mPlug,
                    sPlug);
        }
    }

    private static String inferObjectId(Role roleVar) {
        // NONE as the object ID, paired with reference -1, marks an empty role.
        if (roleVar.isNone()) return "NONE";
        return roleVar.getComponentValue().getID();
    }


    private static int inferReferenceNumber(Role roleVar) {
        if (roleVar.isNone()) return -1;
        // The referenced component must be a GenericComponent. Its ID number becomes the saved
        // reference.
        return ((GenericComponent) roleVar.getComponentValue()).getIDNumber();
    }

    private static boolean inferIsMaster(Role roleVar) {
        if (roleVar.isNone()) return false;
        final Connection connection = roleVar.getConnection();
        if (connection == null) {
            return false;
        }
        // A role is master only when the connection's child is the component this role points to
        // and the connection is geometric. This flag decides which roles survive clipping.
        return connection.isChild(roleVar.getComponentValue()) && connection.isGeometric();
    }

    private static String inferMobility(Role roleVar) {
        if (roleVar.isNone()) return null;
        Connection connection = roleVar.getConnection();
        if (connection == null) {
            return null;
        }
        // Only fixed or free are ever written. Null means there is no role or no connection.
        return connection.isMobilityFixed() ? "fixed" : "free";
    }

    private static String inferMasterplug(Role roleVar) {
        if (roleVar.isNone()) return null;
        Connection connection = roleVar.getConnection();
        if (connection == null) {
            return null;
        }
        return connection.getMasterPlug().getID();
    }

    private static String inferSlavePlug(Role roleVar) {
        if (roleVar.isNone()) return null;
        Connection connection = roleVar.getConnection();
        if (connection == null) {
            return null;
        }
        return connection.getSlavePlug().getID();
    }

    /**
     * converts StateControl to SLVar objects
     *
     * @param stateVar to serialize
     * @return SLVariant of the variable
     */
    private static SLVar createSLVar(StateControl stateVar) {
        String componentID;
        String varType;
        String value;

        StateConstants.ValueType valueType = stateVar.getValueType();
        ValueStatus setStatus = stateVar.getValueStatus();

        componentID = stateVar.getID();
        varType = ((BaseVar) stateVar).getVarType().toString();
        value = stateVar.getValue().getID();

        // VAL_COMPONENT and UNKNOWN only log. An SLVar holding the value's ID is still returned.
        switch (valueType) {
            case VAL_COMPONENT:
                logger.error("Component ??  - Data value: {}. This is not included in save/load", value);
                break;
            case UNKNOWN:
                logger.error("unknown value type: {} ID: {} Value: {}. This is not included in save/load", valueType, componentID, value);
                break;
            case VAL_BOOLEAN:
                // Booleans are written as the literal true or false from a comparison with true,
                // so any value not equal to true is saved as false.
                value = StateCollator.equalValue(stateVar.getValue(), true) ? "true" : "false";
                break;
            default:
                break;
        }

        return new SLVar(componentID, varType, valueType.getID(), value, setStatus.toString());
    }

    /**
     * converts the internal representation of the scene (objects) to an xml containing the serialized data
     */
    private Tag getXMLData() {
        // The order of children here fixes the element order in the XML: custom fields, scene
        // info, world, optional system, components, subsystems, groups, measurements, then data
        // sources.
        Tag root = slRoot.toTag();
        root.addSubTag(slCustomFields.toTag());
        root.addSubTag(slSceneInfo.toTag());
        root.addSubTag(slWorld.toTag());
        if (slSystem != null) root.addSubTag(slSystem.toTag());
        for (SLComponent each : slComponents) {
            root.addSubTag(each.toTag());
        }
        for (SLSubSystem each: slSubSystems) {
            root.addSubTag(each.toTag());
        }
        for (SLGroup each : slGroups) {
            root.addSubTag(each.toTag());
        }
        root.addSubTag(createSLMeasurements());
        // The datasources element is left out when there are none, while measurements is always
        // written, possibly with no children.
        if (!slDataSources.isEmpty()) {
            root.addSubTag(createSLShadowColumns());
        }
        return root;
    }

    private Tag createSLMeasurements() {
        Tag t = Tag.createTag("measurements");
        for (SLMeasurement each : slMeasurements) {
            t.addSubTag(each.toTag());
        }
        return t;
    }

    private Tag createSLShadowColumns() {
        Tag t = Tag.createTag("datasources");
        for (SLDataSource each : slDataSources) {
            t.addSubTag(each.toTag());
        }
        return t;
    }

}
