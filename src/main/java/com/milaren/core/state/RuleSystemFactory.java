/*
 * Builds the rule systems of a state from its StateSetData and registers each through a
 * RuleSystemHandle on the given StateVectorRules. createRuleSystems is the only public entry. For
 * each constraint set it first rewrites indirect "#id" file names against the holder's extra data,
 * then dispatches on the rule type to the logic, calculation or geometry initializer. After the
 * loop it adds one mirror controller and applies the rule restrictions. The mirror and geometry
 * controllers are their own handles, and the dereferencer classes look up "#" names in constants
 * or tables.
 */
package com.milaren.core.state;

import com.milaren.core.Manager;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.proto.LogicData;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.calculation.CalcController;
import com.milaren.core.state.calculation.CalculationFactory;
import com.milaren.core.state.geometry.GeometryChangeConstraint;
import com.milaren.core.state.geometry.JointConstraint;
import com.milaren.core.state.geometry.ScaleConstraint;
import com.milaren.core.state.geometry.ZoneConstraint;
import com.milaren.core.state.logic.LogicFactory;
import com.milaren.core.state.logic.LogicRuleSystemHandle;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates RuleSystems from StateSetData. RuleSystems can be added to any StateVectorRules.
 */
public class RuleSystemFactory {

    /**
     * Named by a string literal; the nested classes declare loggers with the same name, so all
     * output of this file lands in one logging category.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.RuleSystemFactory");

    /**
     * Only static members are used, so instances are never needed.
     */
    private RuleSystemFactory() {
        // utility class
    }


    /**
     * The handle wraps the Future, not a finished rule system; it is built and added even when
     * createLogicRuleSystem returned null after logging a failure.
     */
    private static final void initLogic(StateVectorRules state, Manager manager, LogicData constraintsdata) {
        Future<? extends RuleSystem> ruleSystem = createLogicRuleSystem(constraintsdata, state, manager);
        LogicRuleSystemHandle rulehandle = new LogicRuleSystemHandle(state, constraintsdata, ruleSystem);
        state.addRuleSystemHandle(rulehandle);
    }

    /**
     * Has two paths: a non-reference set gets a fresh controller from the factory, while a
     * reference set reuses the Future held by another state's logic handle, so both states end up
     * sharing one rule system. Both paths return null after logging when nothing is found.
     */
    private static Future<? extends RuleSystem> createLogicRuleSystem(LogicData data, StateVectorRules state, Manager manager) {
        logger.debug(DebugController.SUBIN, "initLogic");
        LogicFactory factory = LogicFactory.getInstance(manager);

        Future<? extends RuleSystem> rulesystem = null;

        if (!data.isReference()) {
            rulesystem = factory.createController(data, state);
            if (rulesystem == null) {
                logger.error("LogicController could not be created");
                logger.debug(DebugController.SUBOUT, "failed");
                return null;
            }
        } else {
            String refname = data.getReferenceName();
            StateIDRef stateid = new StateIDRef(state, refname);
            // On failure, getErrorRole supplies the name used in the error message.
            boolean flag = stateid.resolveRef(false);
            if (!flag) {
                logger.error("not found : {}", stateid.getErrorRole());
                logger.debug(DebugController.SUBOUT, "initLogic");
                return null;
            }
            // The cast assumes the referenced handle is a LogicRuleSystemHandle; any other handle
            // type there throws ClassCastException.
            rulesystem = ((LogicRuleSystemHandle) stateid.getCurrentState().getRuleHandle(stateid.getObject())).getFuture();
            if (rulesystem == null) {
                logger.error(DebugController.MODEL, "The referenced LogicController was not found. Referer='{}', refering to {}", state.getHolder(),
                        data.getReferenceName());
                logger.debug(DebugController.SUBOUT, "failed");
                return null;
            }
        }

        logger.debug(DebugController.SUBOUT, "initLogic");
        return rulesystem;
    }

    /**
     * Calculations cannot point at another state's rule system, so a reference set is logged and
     * skipped. The CalcController from the factory serves directly as the handle.
     */
    private static final void initCalculation(StateVectorRules state, Manager manager, ConstraintSetData constraintsdata) {
        if (constraintsdata.isReference()) {
            logger.error(DebugController.MODEL, "'referencing' not supported for Calculations: {}", constraintsdata);
            return;
        }

        CalcController calculation = CalculationFactory.create(state, constraintsdata, manager);
        state.addRuleSystemHandle(calculation);
    }

    /**
     * Built from fixed data rather than from the StateSetData, and created once per
     * createRuleSystems call after all configured sets.
     */
    private static void initMirror(StateVectorRules state) {
        // rule type 4: mirror
        ConstraintSetData data = new ConstraintSetData(ConstraintSetData.RULE_MIRROR);
        ProtoId protoId = new ProtoId.Builder("dummy_mirror_controller").build();
        data.setProtoId(protoId);
        MirrorController mc = new MirrorController(data, state.getHolder());
        state.addRuleSystemHandle(mc);
    }


    /**
     * The checks run in this order (system holder, group holder, reference set), and each failing
     * check returns before any handle is added.
     */
    private static final void initGeoState(StateVectorRules state, ConstraintSetData constraintsdata) {
        if (state.getHolderType().isSystem()) {
            logger.error("geometric constraints not meaningful for 'system' : {}", state);
            return;
        }

        if (state.getHolderType().isGroup()) {
            logger.error("geometric constraints not implemented for groups : {}", state);
            return;
        }

        if (constraintsdata.isReference()) {
            logger.error(DebugController.MODEL, "'referencing' not supported for Geometry : {}", constraintsdata);
            return;
        }

        GeoController geostate = new GeoController(constraintsdata, state.getHolder());
        state.addRuleSystemHandle(geostate);
    }

    /**
     * Acts as both the rule system and its own handle, so getRuleSystem returns this.
     * createConstraint yields null for any data, so this controller builds no constraints from
     * data.
     */
    private static class MirrorController extends CommonRuleSystem implements RuleSystemHandle {

        protected MirrorController(ConstraintSetData data, BaseComponent owner) {
            super(data, owner.getStateVector());
        }

        @Override
        public void reenabled() {
            // nothing to do
        }

        @Override
        public void reset() {
            // nothing to do
        }

        @Override
        public int getRuleType() {
            return ConstraintSetData.RULE_MIRROR;
        }

        @Override
        public RuleSystem getRuleSystem() {
            return this;
        }

        @Override
        public boolean isReference() {
            return false;
        }

        @Override
        protected Constraint createConstraint(ConstraintData data) throws Exception {
            return null;
        }

    }

    /**
     * Like MirrorController, it is its own handle. It keeps the owning component because every
     * geometry constraint is built against it.
     */
    private static class GeoController extends CommonRuleSystem implements RuleSystemHandle {

        private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.RuleSystemFactory");

        private final BaseComponent owner;

        public GeoController(ConstraintSetData geo, BaseComponent owner) {
            super(geo, owner.getStateVector());
            this.owner = owner;

        }

        @Override
        public int getRuleType() {
            return ConstraintSetData.RULE_GEOMETRIC;
        }

        @Override
        public boolean isReference() {
            return false;
        }

        @Override
        public RuleSystem getRuleSystem() {
            return this;
        }

        @Override
        public void reset() {
            // nothing to do
        }

        /**
         * Uses two checks: the general constraint type must be GEOMETRY, then the geometry subtype
         * picks the class. Anything else logs and returns null. A null subtype would throw
         * NullPointerException at the switch.
         */
        @Override
        public Constraint createConstraint(ConstraintData data) {
            if (data.getConstraintType() != StateConstants.ConstraintType.GEOMETRY) {
                logger.error(DebugController.DEV, "Geometry constraint must have a type : {}/{}", data, data.getConstraintType());
                return null;
            }
            StateConstants.GeoConstraintType type = data.getGeoConstraintType();
            switch (type) {
                case GEOMETRYCHANGE:
                    return new GeometryChangeConstraint(owner, data);
                case JOINT:
                    return new JointConstraint(owner, data);
                case SCALE:
                    return new ScaleConstraint(owner, data);
                case ZONE:
                    return new ZoneConstraint(owner, data);
                default:
                    logger.error("getGeoConstraint: Unregonized geometrical constraint type");
                    return null;
            }
        }

        @Override
        protected void reenabled() {
            // nothing to do
        }

    }

    /**
     * Resolves indirect file references ("#id") via constants or tables of the given extra data.
     * 
     */
    private abstract static class ModelFileDereferencer implements ProtoDataset.FileDereferencer {


        private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.RuleSystemFactory");

        private final ProtoDataset extraData;

        ModelFileDereferencer(ProtoDataset extraData) {
            this.extraData = extraData;
        }

        /**
         * Names without a leading "#" pass through unchanged. For example, "#tex" first looks for
         * a constant "tex", then a table "tex" keyed by lookupId. If neither yields a name, "#tex"
         * itself is returned, so callers always get a non-null string back.
         */
        protected String resolveFileNameInternal(String filestring, String lookupId) {
            if (!filestring.startsWith("#")) {
                return filestring;
            }
            String reference = filestring.substring(1);
            logger.trace(DebugController.TEST, "found indirect reference with id : {}", reference);
            String filename = null;
            // Constants win over tables when both exist under the same id.
            if (extraData.existConstant(reference)) {
                filename = extraData.getConstantValue(reference);
                logger.trace(DebugController.TEST, "found a file reference in a constant : {}", filename);
            } else if (extraData.existTable(reference)) {
                logger.trace(DebugController.TEST, "found a file reference in a table : {}", reference);
                filename = extraData.lookupInTable(reference, lookupId);
            } else if (extraData.existProto(reference)) {
                // A proto under that id is recognised but not resolved, so filename stays null and
                // the check below logs a second error.
                logger.error("Unhandled type of indirect reference : {}", extraData.getProtoType(reference));
            } else {
                logger.error("indirect reference not found : {}", reference);
            }
            // This also catches a table that exists but has no row for lookupId.
            if (filename == null) {
                logger.error("indirect reference not found : {}", reference);
                return filestring;
            }
            return filename;
        }
    }

    /**
     * Uses the proto's own ID as the table key, so a single table can map each rule system to its
     * own file.
     */
    private static class RuleidFileDereferencer extends ModelFileDereferencer {

        RuleidFileDereferencer(ProtoDataset extraData) {
            super(extraData);
        }

        @Override
        public String resolveFileName(String filestring, Selectable proto) {
            return resolveFileNameInternal(filestring, proto.getID());
        }

    }

    /**
     * resolves indirect file references of a rulesystem and of its own extra data
     * 
     */
    private static void resolveIndirectReferences(ProtoDataset extraData, ConstraintSetData condata) {
        // The rule system's extra data is resolved only when it still needs reading, and its own
        // file name only when one is set. Failures are logged, not thrown, so creation of the rule
        // system continues with the unresolved name.
        boolean ok;
        // rulesystem can have their own extra-data
        if (condata.hasExtraData()) {
            ProtoDataset dataset = (ProtoDataset) condata.getExtraData();
            if (dataset.needReading()) {
                ok = dataset.resolveFileName(new RuleidFileDereferencer(extraData));
                if (!ok) {
                    logger.error("failed resolving extradata-filename for rulesystem {}", condata);
                } else {
                    logger.trace(DebugController.TEST, "succeeded resolving extradata-filename for rulesystem {}", condata);
                }
            }
        }
        // the rulesystem's own filename
        if (condata.getFileName() != null) {
            ok = condata.resolveFileName(new RuleidFileDereferencer(extraData));
            if (!ok) {
                logger.error("failed resolving filename for rulesystem {}. Filename was : {}", condata, condata.getFileName());
            } else {
                logger.trace(DebugController.TEST, "succeeded resolving filename for rulesystem {}", condata);
            }
        }

    }

    /**
     * Creates all RuleSystems for a StateSetData, adds them to the provided StateVectorRules. Initializes any rule systems.
     */
    public static final void createRuleSystems(StateVectorRules state, Manager manager, StateSetData statedata) {
        // Extra data is fetched anew on each pass. When the holder has none, indirect names are
        // left as written.
        for (ConstraintSetData condata : statedata.getConstraintSets()) {
            // resolve indirect references in filenames of the rulesystem and its extradata
            ProtoDataset extraData = state.getHolder().getExtraData();
            if (extraData != null) {
                resolveIndirectReferences(extraData, condata);
            }
            int ruleType = condata.getRuleType();
            logger.debug(DebugController.SUBIN, "Creating rulesystem '{}' of type {}", condata.getID(), ConstraintSetData.ruleType(ruleType));
            // rule types: 1 logic, 2 geometry, 3 calculation
            switch (ruleType) {
                case ConstraintSetData.RULE_CALCULATION:
                    initCalculation(state, manager, condata);
                    break;
                case ConstraintSetData.RULE_GEOMETRIC:
                    initGeoState(state, condata);
                    break;
                case ConstraintSetData.RULE_LOGIC:
                    // A set with the logic rule type must be a LogicData instance, otherwise this
                    // cast throws ClassCastException.
                    initLogic(state, manager, (LogicData) condata);
                    break;
                // Other types, including mirror, create nothing here but are still logged as
                // created; the mirror controller is added once after the loop.
                default:
                    break;
            }
            logger.debug(DebugController.SUBOUT, "Created rulesystem '{}' of type {}", condata.getID(), ConstraintSetData.ruleType(ruleType));
        }

        // adds a dummy mirror controller to the state
        initMirror(state);

        // set applicable rules for all statetrackables 
        state.initRuleRestrictions(statedata);
    }

}
