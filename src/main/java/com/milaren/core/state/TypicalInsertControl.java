/*
 * Offers a choice among typical masters and turns the chosen one into a new member component,
 * which it hands to the controlled role or insert control. init gives the shared handler the
 * controllee's domain as the member types it may create. Each later call to getDomain or
 * getLegalValues rebuilds the list from the typicals the TypicalController holds at that moment,
 * keeping those whose actor type matches and whose type the membertypes table maps to one of those
 * member types. Legal values are narrowed further to typicals whose member type the inherited
 * legal set allows and, for a role placed on a rack, whose size fits the role's slot. setValue
 * resolves the chosen id back to a typical, then creates and links the member and passes it to the
 * controllee.
 */
package com.milaren.core.state;

import com.milaren.core.ComponentState;
import com.milaren.core.TypicalController;
import com.milaren.core.World;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.frame.FrameController;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.SizeHelper;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypicalInsertControl extends SingleControl implements Role {
    private static final Logger logger = LoggerFactory.getLogger(TypicalInsertControl.class);
    /**
     * One-element list holding only NONE, used as the starting value list of the default domain
     * data.
     */
    private final static List<StateValue> NONE_LIST = Arrays.asList(StateValue.NONE);
    /**
     * Static, so every instance shares it; the static block below configures it once when the
     * class loads, and each instance's domain gets its real values through reinit in
     * getDomainObject.
     */
    private static DomainData DEFAULT_DOMAINDATA = new DomainData("defaultdomain", "Default Domain for TypicalControl", Table.ContentType.CT_STRING);

    static {
        DEFAULT_DOMAINDATA.setDomainType(1);
        DEFAULT_DOMAINDATA.setDynamic(true);
        DEFAULT_DOMAINDATA.setValueList(NONE_LIST);
    }
    /**
     * Instance field initializers run after super(state, se) returns, so getData and getHolder
     * already work here; the handler reads its tables and constants once, at construction.
     */
    private final TypicalCommonHandler typhandler = new TypicalCommonHandler(getData().getSupData(), getHolder().getWorld(), true);
    private final StateDomain domain = StateDomain.createDomain(DEFAULT_DOMAINDATA, this, true, false);
    /**
     * A separate copy, so recalcLegals can reset the legal list without touching the domain's own
     * value set.
     */
    private final StateValueSet legals = domain.getValueSet().copy();


    @Override
    public StateConstants.ValueType getFixedValueType() {
        // Values are typical ids as strings, in line with the CT_STRING domain data and the
        // StateValueFactory.string values built by the handler.
        return StateConstants.ValueType.VAL_STRING;
    }

    public TypicalInsertControl(StateVector state, StateData se) {
        super(state, se);
    }

    /**
     * Set in init; at most one of the two is true, and when both are false setValue and
     * setComponent refuse the value.
     */
    private boolean isInserter;
    private boolean isRole;

    @Override
    public void init() {
        super.init();
        // These member type ids become the handler's legal members: a typical is offered only when
        // the membertypes table maps its type to one of them.
        List<StateValue> domainValues = getControllee().getDomain(); // NOT the domain object or value object !!!
        List<String> roleDomainList = StateValueUtils.valuesToStrings(domainValues);
        typhandler.setLegalMembers(roleDomainList);
        // Role is tested first, so a controllee that is both a Role and an InsertControl takes the
        // role path.
        if (getControllee() instanceof Role) {
            isRole = true;
            isInserter = false;
        } else if (getControllee() instanceof InsertControl) {
            isRole = false;
            isInserter = true;
            logger.warn(DebugController.PROTOTYPE, "Maybe pointing to an insertcontrol is fine ...");
        } else {
            logger.error(DebugController.MODEL, "Inconsistent model. The controllee of a typicalinsertcontrol must be a role or another insertControl. Found on {}", this);
            // Both flags stay false here, so later set calls return false.
            setActive(false);
        }
    }

    @Override
    public StateDomain getDomainObject() {
        // Rebuilt on every call, so the domain follows typicals added or removed in the
        // TypicalController since the last call; each call recomputes the masters and their
        // labels.
        domain.reinit(typhandler.createDomainList());
        return domain;
    }

    @Override
    public List<StateValue> getDomain() {
        return getDomainObject().getList();
    }

    @Override
    public List<StateValue> getLegalValues() {
        List<StateValue> legals = getLegalValueObject().getList();
        // The rack filter works on the returned list and drops values whose member would not fit
        // the role's rack slot.
        new RackFilterer().filter(legals);
        return legals;
    }

    @Override
    public StateValueSet getLegalValueObject() {
        recalcLegals();
        return legals;
    }

    private void recalcLegals() {
        // The inherited legal set holds member values. A domain label is kept when its typical
        // maps to the id of one of them; for example, if typical T1 has a type mapped to memberX
        // and memberX is in this set, T1 stays legal.
        StateValueSet listOfLegalMembers = super.getLegalValueObject();
        List<StateValue> domainLabelValues = getDomainObject().getValueSet().getList();
        List<StateValue> listOfLegalLabelValues = new ArrayList<>();
        for (StateValue domainlabel : domainLabelValues) {
            if (isLabelLegal(domainlabel, listOfLegalMembers)) {
                listOfLegalLabelValues.add(domainlabel);
            }
        }
        // Writes into the copied set held in the field, the same object getLegalValueObject
        // returns.
        legals.resetList(listOfLegalLabelValues);
    }

    private boolean isLabelLegal(StateValue label, StateValueSet legalMembers) {
        for (StateValue member : legalMembers.getList()) {
            // Resolves the label's id to a typical and then to its mapped member type; this is
            // null when no typical has that id, and then the label never matches.
            String memberFromTypical = typhandler.findMatchingMember(label);
            if (member.getID().equals(memberFromTypical)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The given value is a TYPICAL ID that needs to be converted into a MEMBER
     */
    @Override
    public boolean setValue(String value) {
        String typicalid = value;
        // The handler has already set the member's typical id variable and finished its state;
        // null comes back when the id has no typical or the typical's type has no member mapping.
        Component membercomp = typhandler.createNewMember(typicalid);
        if (membercomp == null) return false;
        if (isRole) {
            RoleVar role = (RoleVar) getControllee();
            role.setComponent(membercomp);
            // The result is that of a second finishState, run after the member is attached to the
            // role.
            return membercomp.finishState();
        } else if (isInserter) {
            InsertControl lineinsert = (InsertControl) getControllee();
            return lineinsert.insertAndFinish(membercomp);
        } else {
            logger.error("A 'typicalinsert' control MUST control a RoleVar or an InsertControl to work. Found '{}'", getControllee());
            return false;
        }
    }

    @Override
    public boolean setValue(StateValue value) {
        // The value's id is taken as the typical id.
        return setValue(value.getID());
    }

    /**
     * Shared logic that reads the configuration, picks matching typicals, maps typical types to
     * member types and creates linked members. The boolean constructor argument only decides
     * whether a missing typicalid constant is logged as an error.
     */
    static class TypicalCommonHandler {
        private static final Logger logger = LoggerFactory.getLogger(TypicalCommonHandler.class);
        private static final String TABLE_MEMBERTYPES = "membertypes";
        private static final String CONSTANT_TYPICAL_TOA = "typicaltoa";
        private static final String CONSTANT_TYPICAL_LABEL = "typicallabel";
        private static final String CONSTANT_TYPICAL_ID = "typicalid";

        private final TypicalController typctr;
        private final World world;
        /**
         * Maps a typical's type id to the member type id to create; stays null when the
         * membertypes table is absent.
         */
        private Map<String, String> membermap;
        /**
         * Actor type that typicals must match; "all" is used when no typicaltoa constant is given.
         */
        private String typicaltoa = "all";
        private String typicallabel;
        /**
         * Name of the variable on each new member that receives the id of the typical it came
         * from.
         */
        private String typicalidvar;
        private final boolean isTypicalInsertControl;

        /**
         * Set from init through setLegalMembers; while it is null, getTypicalMasters logs an error
         * per typical and returns an empty list.
         */
        private List<String> legalMembers;

        TypicalCommonHandler(Dataset dataset, World world, boolean isControl) {
            this.world = world;
            this.typctr = world.getTypicalController();
            this.isTypicalInsertControl = isControl;
            initData(dataset);
        }

        void setLegalMembers(List<String> roleDomainList) {
            this.legalMembers = roleDomainList;
        }

        private String getLabel(ComponentState master) {
            // When the master has no typicallabel variable available, the typical's own id serves
            // as its label.
            if (!master.getStateVector().isAvailable(typicallabel)) return getIdOfTypical(master);
            return master.getStateVector().getControl(typicallabel).getValue().getID();
        }

        private void initData(Dataset supdata) {
            // Without supplementary data every field keeps its default and only this error is
            // logged.
            if (supdata == null) {
                logger.error("Required extradata not set on TypicalControl : {}", this);
                return;
            }
            // depends on the variable on which this is used ...
            if (supdata.existTable(TABLE_MEMBERTYPES)) {
                membermap = supdata.getTableAsMap(TABLE_MEMBERTYPES);
            } else {
                logger.error("Required extradata '{}' not set on TypicalControl : {}", TABLE_MEMBERTYPES, this);
            }
            // optional TOA
            if (supdata.existConstant(CONSTANT_TYPICAL_TOA)) {
                typicaltoa = supdata.getConstantValue(CONSTANT_TYPICAL_TOA);
            }
            if (supdata.existConstant(CONSTANT_TYPICAL_LABEL)) {
                typicallabel = supdata.getConstantValue(CONSTANT_TYPICAL_LABEL);
            } else {
                logger.error("Required extradata '{}' not set on TypicalControl : {}", CONSTANT_TYPICAL_LABEL, this);
            }
            // A missing typicalid constant is only an error when the handler serves an insert
            // control, the flag passed in by the constructor.
            if (supdata.existConstant(CONSTANT_TYPICAL_ID)) {
                typicalidvar = supdata.getConstantValue(CONSTANT_TYPICAL_ID);
            } else if (isTypicalInsertControl) {
                logger.error("Required extradata '{}' not set on TypicalControl : {}", CONSTANT_TYPICAL_ID, this);
            } // else not required inside a typicalvar
        }

        ComponentState getTypicalByID(String typicalid) {
            return typctr.getTypicalByID(typicalid);
        }

        List<ComponentState> getTypicalMasters() {
            List<ComponentState> result = new ArrayList<>();
            // The result keeps the iteration order of the controller's typical map.
            for (ComponentState typical : typctr.getTypicals().values()) {
                if (matchTypical(typical, legalMembers)) {
                    result.add(typical);
                }
            }
            return result;
        }

        ComponentState createNewMember(String typicalid) {
            ComponentState typical = getTypicalByID(typicalid);
            if (typical == null) {
                logger.error("No typical master found by this id '{}'", typicalid);
                return null;
            } else {
                return createNewMember(typical);
            }
        }
        String findMatchingMember(ComponentState typical) {
            String typicalType = typical.getTypeID();
            return membermap.get(typicalType);
        }
        String findMatchingMember(StateValue label) {
            String typicalID = label.getID();
            ComponentState typical = getTypicalByID(typicalID);
            if (typical == null) return null;
            String typicalType = typical.getTypeID();
            return membermap.get(typicalType); // RACK might give a NPE here ...
        }

        ComponentState createNewMember(ComponentState typical) {
            String membertype = findMatchingMember(typical);
            if (membertype == null) {
                logger.error("createNewMember - no member found corresponding to the typical '{}'", typical);
                return null;
            } else {
                // The member is created through the world by its member type id and used as a
                // ComponentState.
                ComponentState member = (ComponentState)world.createComponent(membertype);
                // The typical id is written before finishState, so the member's state is completed
                // with the link to its typical already in place.
                addToTypicalMaster(member, typical);
                member.finishState();
                return member;
            }
        }

        private void addToTypicalMaster(Component membercomp, ComponentState typical) {
            StateVar idVar = getTypicalIdVar(membercomp);
            idVar.setValue(typical.getID());
        }

        private StateVar getTypicalIdVar(Component member) {
            return member.getStateVector().getVar(typicalidvar);
        }

        public String getIdOfTypical(Component typical) {
            return typical.getID();
        }

        List<StateValue> createDomainList() {
            List<ComponentState> masters = getTypicalMasters();
            ArrayList<StateValue> legalValues = new ArrayList<>();
            for (ComponentState master : masters) {
                StateValue labelvalue = createTypicalLabelValue(master);
                legalValues.add(labelvalue);
            }
            return legalValues;
        }

        private boolean matchTypical(ComponentState typical, List<String> members) {
            if (members == null) {
                logger.error(DebugController.DEV, "matchTypical - no legal members specified");
                return false;
            }
            // Checks run in order: actor type, then whether a member mapping exists, then whether
            // that member type is legal.
            if (!typical.isTypeOfActor(typicaltoa)) return false;
            String member = findMatchingMember(typical);
            if (member == null) return false;
            if (members.contains(member)) {
                return true;
            } else {
                return false;
            }
        }

        private StateValue createTypicalLabelValue(ComponentState master) {
            String label = getLabel(master);
            // The value carries the typical's id and its label; for example, typical T7 whose
            // label variable holds Small cabinet is offered under that label with id T7.
            StateValue labelvalue = StateValueFactory.string(getIdOfTypical(master), label);
            return labelvalue;
        }
    }

    /**
     * --------------------------------------------------------- >
     *
     * Role
     *
     * --------------------------------------------------------- Role methods delegate to the controllee where possible.
     */
    @Override
    public Component getComponentValue() {
        // Role queries work only when the controllee is a role; otherwise an error is logged and
        // null returned.
        if (isRole) {
            return ((Role)getControllee()).getComponentValue();
        } else {
            logger.error(DebugController.DEV, "Unimplemented situation attempting to obtain a componentvalue from a 'TypicalInsertControl'");
            return null;
        }
    }

    @Override
    public Connection getConnection() {
        if (isRole) {
            return ((Role)getControllee()).getConnection();
        } else {
            logger.error(DebugController.DEV, "Unimplemented situation attempting to obtain a connection from a 'TypicalInsertControl'");
            return null;
        }
    }

    @Override
    public boolean setComponent(Component comp) {
        if (isRole) {
            return ((Role)getControllee()).setComponent(comp);
        } else if (isInserter) {
            // An inserting controllee receives the component through insertAndFinish.
            return ((InsertControl)getControllee()).insertAndFinish(comp);
        } else {
            return false;
        }
    }

    @Override
    public boolean isLegalComponent(Component component) {
        if (isRole) {
            return ((Role)getControllee()).isLegalComponent(component);
        } else {
            // For any controllee that is not a role, legality is checked by passing the
            // component's type id to the controllee's isLegalValue.
            return getControllee().isLegalValue(component.getTypeID());
        }
    }


    /**
     * --------------------------------------------------------- >
     *
     * RACK specific
     *
     * --------------------------------------------------------- Find out if the size of this component fits into the Rack.
     */
    private class RackFilterer {
        /**
         * Looked up once per filterer, and getLegalValues creates a new filterer on each call.
         */
        private RackController rackController;

        public RackFilterer() {
            rackController = getRackController();
        }

        void filter(Collection<StateValue> typicals) {
            // Filtering only applies when the holder is a ComponentState with a rack controller
            // and the controllee is a role; otherwise the collection stays unchanged.
            if (!(getHolder() instanceof ComponentState)) return;
            if (rackController == null) return;
            if (!isRole) return;
            Set<StateValue> rackLegals = findLegals(typicals, (Role)getControllee());
            // retainAll changes the passed collection in place, removing each value not found to
            // fit.
            typicals.retainAll(rackLegals);
        }

        private Set<StateValue> findLegals(Collection<StateValue> typicals, Role role) {
            Set<StateValue> rackLegals = new HashSet<>();
            for (StateValue typical : typicals) {
                // The slot depends only on the role, so every value in the loop gets the same one.
                Rack.Slot slot = rackController.getNavigator().getSlot(role);
                // When the role has no slot no value is added, and the retainAll in filter then
                // leaves the collection empty.
                if (slot == null) continue; // Role not on the Rack

                String type = getMemberType(typical);
                // Null when the role's domain holds no ComponentType with that id; the null is
                // still passed to canInsert.
                ComponentType typicalType = getComponentType(role, type);
                Rectangle size = getSize(typical, type);
                if (rackController.getValidator().canInsert(size, slot, typicalType)) {
                    rackLegals.add(typical);
                }
            }
            return rackLegals;
        }

        private ComponentType getComponentType(Role role, String type) {
            for (StateValue v : role.getDomain()) {
                if (v instanceof ComponentType && v.getID().equals(type)) {
                    return (ComponentType)v;
                }
            }
            return null;
        }

        private String getMemberType(StateValue typical) {
            return typhandler.findMatchingMember(typical);
        }

        private Rectangle getSize(StateValue typical, String membertype) {
            ComponentState typInstance = typhandler.getTypicalByID(typical.getID());
            SizeHelper helper = rackController.getSizeHelper();
            StateVar wVar = helper.getSizeVar(typInstance, Axis.X);
            StateVar hVar = helper.getSizeVar(typInstance, Axis.Y);
            // The member type's static size is the base; a size variable on the typical replaces
            // that axis. For example, a static size of 2 by 3 with an X variable holding 4 and no
            // Y variable yields 4 by 3.
            Rectangle staticSize = helper.findSize(membertype);
            int w = staticSize.width();
            int h = staticSize.height();
            if (wVar != null) w = StateValueUtils.getInt(wVar.getValue());
            if (hVar != null) h = StateValueUtils.getInt(hVar.getValue());
            return Rectangle.of(w,h);
        }

        private RackController getRackController() {
            if (!(getHolder() instanceof ComponentState)) return null;
            ComponentState holder = (ComponentState)getHolder();
            FrameController frameCtrl = holder.getFrameController(FrameControllerData.FrameControllerType.RACK);
            // The frame controller registered as RACK is used as a RackController.
            return frameCtrl == null ? null : (RackController)frameCtrl;
        }

    }
}
