package com.milaren.core.saveload;

import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saveload information for components.
 */
public final class SLComponent extends SLStateHolder {
    
    private final static Logger logger = LoggerFactory.getLogger("com.milaren.core.saveload.SLComponent");

    /**
     * Tag for component.
     */
    private static final String TAG_COMPONENT = "component";

    /**
     * Parameter for ID.
     */
    private static final String PARAM_ID = "id";

    /**
     * Parameter for customID.
     */
    private static final String PARAM_CUSTOMID = "customid";

    /**
     * Parameter for class of component.
     */
    private static final String PARAM_CLASS = "class";

    /**
     * Parameter for number of component.
     */
    private static final String PARAM_OBJECTNR = "objectnr";

    /**
     * Parameter for being parent or not.
     */
    private static final String PARAM_PARENT = "parent";

    /**
     * Parameter for position.
     */
    private static final String PARAM_POSITION = "position";

    /**
     * Parameter for rotation.
     */
    private static final String PARAM_ROTATION = "rotation";

    /**
     * Parameter for angle rotated around rotation vector.
     */
    private static final String PARAM_ANGLE = "angle";

    /**
     * ID of the component.
     */
    private final String id;

    /**
     * Custom ID (e.g. Adapter)
     */
    private final String customId;

    /**
     * Class / Type of component.
     */
    private final String classType;

    /**
     * Number of object in model.
     */
    private final int number;

    /**
     * Parent or not.
     */
    private final boolean isRoot;

    /**
     * Coordinates of model.
     */
    private final CoordSys coords;

    /**
     * All SLComponentVars for this component.
     */
    private final Collection<SLComponentVar> slComponentVars;

    /**
     * Constructor.
     * 
     * @param id
     *            ID of component.
     * @param customId
     *            CustomID (Type) of component.
     * @param classType
     *            Class/Type of component.
     * @param number
     *            number of component.
     * @param coords
     *            position of component.
     * @param slRuleSystems
     *            SLRuleSystems of component.
     * @param slVars
     *            SLVars of component.
     * @param slComponentVars
     *            SLComponentVars of component.
     */
    public SLComponent(String id, String customId, String classType,
            int number, boolean isRoot, CoordSys coords,
            Collection<SLRuleSystem> slRuleSystems,
            Collection<SLVar> slVars,
            Collection<SLComponentVar> slComponentVars) {
        // slComponentVars is kept as passed in, so renumber() and normalize() build new lists
        // rather than modifying this one.
        super(slRuleSystems, slVars);
        this.id = id;
        this.customId = customId;
        this.classType = classType;
        this.number = number;
        this.isRoot = isRoot;
        this.coords = coords;
        this.slComponentVars = slComponentVars;
    }

    /**
     * Public Constructor.
     * 
     * @param tag
     *            Tag to extract information from.
     * @param slRuleSystems
     *            SLRuleSystems of component.
     * @param slVars
     *            SLVars of component.
     * @param slComponentVars
     *            SLComponentVars of component.
     */
    public SLComponent(Tag tag, Collection<SLRuleSystem> slRuleSystems,
            Collection<SLVar> slVars,
            Collection<SLComponentVar> slComponentVars) {
        // fields: id, customId, classType, number, isRoot, coords
        this(tag.getParameter(PARAM_ID), tag.getParameter(PARAM_CUSTOMID,
                tag.getParameter(PARAM_ID)), tag.getParameter(PARAM_CLASS,
                null), Integer.parseInt(tag.getParameter(PARAM_OBJECTNR,
                null)), Boolean.valueOf(tag.getParameter(PARAM_PARENT, null))
                .booleanValue(),
                createCoords(tag.getParameter(PARAM_POSITION, null),
                        tag.getParameter(PARAM_ROTATION, null),
                        tag.getParameter(PARAM_ANGLE, null)), slRuleSystems,
                slVars, slComponentVars);
    }

    /**
     * Helper method to create CoordSys object.
     * 
     * @param position
     *            Position of component.
     * @param rotation
     *            Rotation of component.
     * @param angle
     *            Angle of component.
     * @return CoordSys object with given position and rotation.
     */
    private static final CoordSys createCoords(String position,
            String rotation, String angle) {
        // A missing or malformed position or rotation falls back to an identity value instead of
        // failing the whole load.
        Vector3f pos = createPosition(position);
        Rotation rot = createRotation(rotation, angle);
        return new CoordSys(pos, rot);
    }

    /**
     * Helper method to create Vector3f object for position.
     * 
     * @param position
     * @return Position of component.
     */
    private static final Vector3f createPosition(String position) {
        // An absent or empty position means the origin.
        if ((position == null) || position.equals("")) {
            return new Vector3f();
        }
        // A value that is not a list is logged and replaced by the origin, so a faulty model still
        // loads.
        if (!ParserUtil.isList(position)) {
            logger.error("MODEL ERROR - the position must be a vector, but was: "
                            + position);
            return new Vector3f();
        }

        float[] list = ParserUtil.parseFloats(position);
        return new Vector3f(list);
    }

    /**
     * Helper method to create Rotation object.
     * 
     * @param rotation
     * @param angle
     * @return Rotation object.
     */
    private static final Rotation createRotation(String rotation,
            String angle) {
        // A rotation needs both an axis and an angle. If either one is missing, the identity
        // rotation is used and the other value is ignored.
        if ((rotation == null) || rotation.equals("")) {
            return new Rotation();
        }

        if ((angle == null) || angle.equals("")) {
            return new Rotation();
        }

        // A value that is not a list is logged and replaced by the identity rotation.
        if (!ParserUtil.isList(rotation)) {
            logger.error("MODEL ERROR - the rotation axis must be a vector, but was: "
                            + rotation);

            return new Rotation();
        }

        float[] list = ParserUtil.parseFloats(rotation);
        float ang = ParserUtil.parseFloat(angle);
        // The axis list must hold at least three values. Extra values are ignored, and fewer throw
        // ArrayIndexOutOfBoundsException.
        return new Rotation(list[0], list[1], list[2], ang);
    }

    /**
     * Returns ID of this component.
     */
    public String getID() {
        return this.id;
    }

    /**
     * Returns the CustomId (Type) of this component.
     */
    public String getTypeID() {
        // For a component read from a tag without a customid parameter, this equals getID().
        return this.customId;
    }

    /**
     * Returns object number of this component.
     */
    public int getObjectNr() {
        return this.number;
    }

    /**
     * Returns true if component is parent, otherwise returns false.
     */
    public boolean isRoot() {
        return isRoot;
    }

    /**
     * Returns coordinates of component.
     */
    public CoordSys getCoords() {
        return this.coords;
    }

    /**
     * Returns Collection of SLComponentVars that belong to component.
     */
    public Collection<SLComponentVar> getSLComponentVars() {
        return this.slComponentVars;
    }

    /**
     * Prints component more or less nicely.
     */
    @Override
    public String toString() {
        return "SLComponent:" + this.id;
    }

    /**
     * Tag of saveload information from component, the attributes of the
     * component and a tag for each variable.
     */
    @Override
    public Tag toTag() {
        Tag ourTag = Tag.createTag(TAG_COMPONENT);
        ourTag.setParameter(PARAM_ID, this.id);
        ourTag.setParameter(PARAM_CUSTOMID, this.customId);
        ourTag.setParameter(PARAM_CLASS, this.classType);
        ourTag.setParameter(PARAM_OBJECTNR, Integer.toString(this.number));
        ourTag.setParameter(PARAM_PARENT, Boolean.toString(isRoot));
        // Coordinates are written only when they are not the identity. On reading, the missing
        // position, rotation and angle give identity again, so a round trip keeps the value.
        if (!this.coords.isIdentity()) {
            ourTag.setParameter(PARAM_POSITION, this.coords.getPosition()
                    .toString());
            ourTag.setParameter(PARAM_ROTATION, this.coords.getRotation()
                    .getAxis().toString());
            ourTag.setParameter(PARAM_ANGLE, Float.toString(this.coords
                    .getRotation().getAngle()));
        }

        // StateTag contains the SLComponentVars and the SLVars.
        Tag stateTag = Tag.createTag("state");
        // Component variables go first, then plain state variables, all inside one "state" subtag;
        // the rule systems follow after it.
        for (SLComponentVar each : slComponentVars) {
            stateTag.addSubTag(each.toTag());
        }
        for (SLVar each : getSLStateVars()) {
            stateTag.addSubTag(each.toTag());
        }
        ourTag.addSubTag(stateTag);

        addRuleSystemsTo(ourTag);

        return ourTag;
    }

    /**
     * All SLComponentVars of this element are numbered +offset.
     * 
     * Only works on minimal SLs (GM without objects and links).
     */
    public final SLComponent renumber(int offset) {
        // The old id is discarded and rebuilt from customId and the new number. Example: customId
        // "A", number 3, offset 10 gives number 13 and id "A13".
        int newNumber = this.number + offset;
        String newId = this.customId + Integer.toString(newNumber);
        Collection<SLComponentVar> newComponentVars = new ArrayList<SLComponentVar>(
                this.slComponentVars.size());
        // Copy old ComponentVars with renumbered reference
        for (SLComponentVar oldVar : slComponentVars) {
            // Only master, free or association variables with a real reference are renumbered. All
            // others, and NONE references, are copied unchanged.
            if (((!oldVar.isMaster() && !oldVar.isFree()) && !oldVar.isAssociation())
                    || oldVar.isNONE()) {
                newComponentVars.add(oldVar);
                continue;
            }
            int oldRef = oldVar.getReference();
            // Example: reference 2 with offset 10 becomes 12, and the trailing number of the
            // object id follows.
            newComponentVars.add(oldVar.renumber(oldRef + offset));
        }
        // Rule systems, state variables, isRoot and coords are passed on unchanged; only the
        // number, the id and the component variables change.
        return new SLComponent(newId, this.customId, this.classType, newNumber,
                isRoot, this.coords, getSLRuleSystems(), getSLStateVars(),
                newComponentVars);
    }

    /**
     * All SLComponentVars of this element are numbered using the given map.
     * References missing from the map become NONE.
     * 
     * Only works on minimal SLs (without objects and links).
     */
    public SLComponent normalize(Map<Integer, Integer> map) {
        // The map must contain this component's own number; a missing entry fails unboxing with
        // NullPointerException.
        int newNumber = map.get(this.number);
        String newId = this.customId + Integer.toString(newNumber);
        Collection<SLComponentVar> newComponentVars = new ArrayList<SLComponentVar>(
                this.slComponentVars.size());
        // Copy old ComponentVars with new references
        for (SLComponentVar oldVar : slComponentVars) {
            if (((!oldVar.isMaster() && !oldVar.isFree()) && !oldVar.isAssociation())
                    || oldVar.isNONE()) {
                newComponentVars.add(oldVar);
                continue;
            }
            
            // Unlike the component's own number, a reference that is missing from the map does not
            // throw; it becomes NONE.
            Integer mapped = map.get(oldVar.getReference());
            if (mapped == null) {
                newComponentVars.add(oldVar.toNone());
                continue;
            }
            
            int newRef = mapped;
            newComponentVars.add(oldVar.renumber(newRef));
        }
        return new SLComponent(newId, this.customId, this.classType, newNumber,
                isRoot, this.coords, getSLRuleSystems(), getSLStateVars(),
                newComponentVars);
    }
}
