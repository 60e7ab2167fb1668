package com.milaren.core.saveload;

import com.milaren.core.state.StateConstants;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saveload information for SLComponentVar.
 */
public final class SLComponentVar extends SLVar {

    private final static Logger logger = LoggerFactory
            .getLogger("com.milaren.core.saveload.SLComponentVar");

    /**
     * tag for component variable data.
     */
    private static final String TAG_COMPONENTVAR = "cv";

    /**
     * parameter for master variable.
     */
    private static final String PARAM_MASTER = "master";

    /**
     * parameter for plug of master object.
     */
    private static final String PARAM_MPLUG = "mplug";

    /**
     * parameter for plug of slave object.
     */
    private static final String PARAM_SPLUG = "splug";

    /**
     * parameter for mobility of variable.
     */
    private static final String PARAM_MOBILITY = "mobility";

    /**
     * default mobility value.
     */
    private static final String DEFAULT_MOBILITY = "fixed";

    /**
     * parameter for ID of object.
     */
    private static final String PARAM_OBJECTID = "objectid";


    /**
	 * Allows sorting of SLComponentVars using the reference as ordering
	 * criteria. Objects without reference (i.e. "NONE") are place before all
	 * other ones (negative reference).
	 */
    public static final Comparator<SLComponentVar> REFERENCE_ORDER = new Comparator<SLComponentVar>() {
        @Override
        public int compare(SLComponentVar o1, SLComponentVar o2) {
            // References are compared directly instead of subtracted, so no overflow is possible.
            // NONE (-1) sorts before every real reference. Equal references compare as 0, so a
            // sorted set keeps only one of them.
            int n1 = o1.getReference();
            int n2 = o2.getReference();
            if (n1 < n2) {
                return -1;
            } else if (n1 == n2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * flag indicating if this value is a master object (everything else but
     * links and subcomponents should be masters).
     */
    private final boolean master;

    /**
     * mobility of variable as string.
     */
    private final String mobility;

    /**
     * plug of master object.
     */
    private final String mPlug;

    /**
     * plug of slave object.
     */
    private final String sPlug;

    /**
     * The reference is simply the cached value of the value field (but as int,
     * or -1 to signify a NONE), just to avoid constantly parsing the same
     * string again.
     */
    private final int reference;

    /**
     * id of saveloaded object.
     */
    private final String objectId;

    public SLComponentVar(String id, String varType, int reference,
            String objectId, String status, boolean master, String mobility,
            String mPlug, String sPlug) {
        // Pass all string parameters up to the parent constructor:
        super(id, varType, StateConstants.ValueType.VAL_COMPONENT.getID(),
                Integer.toString(reference), status);
        this.master = master;
        this.mobility = mobility;
        this.mPlug = mPlug;
        this.sPlug = sPlug;
        this.reference = reference;
        this.objectId = objectId;
    }

    /**
     * Public Constructor
     * 
     * @param tag
     *            tag to extract information from
     */
    public SLComponentVar(Tag tag) {
        super(tag, StateConstants.ValueType.VAL_COMPONENT.getID());
        mobility = tag.getParameter(PARAM_MOBILITY, DEFAULT_MOBILITY);
        // Boolean.valueOf returns false for a missing parameter, so an absent master attribute
        // means not master.
        boolean wasMaster = Boolean.valueOf(tag.getParameter(PARAM_MASTER));
        
        // A free variable cannot be master; here we check for consistency.
        master = (wasMaster && mobility.equals("free")) ? false : wasMaster;
        if (master != wasMaster) {
            logger.error("Found a variable with mobility=free and master=true, changing to master=false");
        }
        
        mPlug = tag.getParameter(PARAM_MPLUG);
        sPlug = tag.getParameter(PARAM_SPLUG);
        // The parent's isNONE() and getValue() are called explicitly. The overrides read reference
        // and objectId, which are not assigned yet at this point. A value that is not NONE must
        // parse as an int.
        reference = super.isNONE() ? -1 : ParserUtil.parseInt(super
                .getValue());
        objectId = tag.getParameter(PARAM_OBJECTID);
    }

    /**
	 * Overrides SLVar's getValue() to return the ID as the string
	 * representation of this object's value.
	 */
    @Override
    public String getValue() {
        // The parent's value still holds the reference number; toTag() writes both that value and
        // objectId.
        return objectId;
    }

    /**
	 * Overrides SLVar's isNONE() method by using the reference instead of
	 * comparing objectId with the string "NONE".
	 */
    @Override
    public boolean isNONE() {
        return reference == -1;
    }

    /**
     * Returns number of the object referred to by variable.
     */
    public int getReference() {
        return reference;
    }

    /**
     * Returns true if variable is master.
     */
    public boolean isMaster() {
        return master;
    }

    /**
     * Returns true if variable is free, otherwise returns false.
     */
    public boolean isFree() {
        // Mobility can only be null through the field constructor; the tag constructor defaults it
        // to "fixed".
        return ((mobility != null) && mobility.equals("free"));
    }

    /**
     * Returns true if variable is an association.
     */
    public boolean isAssociation() {
        return getVarType().equals(
                StateConstants.VarType.ASSOCIATION.toString());
    }

    /**
     * Returns true if variable is a link.
     */
    public boolean isLink() {
        return getVarType().equals(
                StateConstants.VarType.LINK.toString());
    }

    /**
     * Returns true if variable is a subcomponent.
     */
    public boolean isSubComponent() {
        return getVarType().equals(
                StateConstants.VarType.SUBCOMPONENT.toString());
    }

    /**
     * Returns true if variable is a sublink.
     */
    public boolean isSubLink() {
        return getVarType().equals(
                StateConstants.VarType.SUBLINK.toString());
    }

    /**
     * Returns mobility of variable as string.
     */
    public String getMobility() {
        return mobility;
    }

    /**
     * Returns plug of master object.
     */
    public String getMPlug() {
        return mPlug;
    }

    /**
     * Returns plug of slave object.
     */
    public String getSPlug() {
        return sPlug;
    }

    /**
     * Returns true if variable is fakeme, otherwise returns false.
     */
    public boolean isFakeMe() {
        return getVarType().equals("fakeme");
    }

    /**
     * Returns SLComponentVar information as a Tag.
     */
    @Override
    public Tag toTag() {
        Tag result = Tag.createTag(TAG_COMPONENTVAR);
        result.setParameter("id", this.getID());
        result.setParameter("vartype", this.getVarType());
        result.setParameter("value", super.getValue());
        result.setParameter(PARAM_OBJECTID, objectId);
        result.setParameter("setstatus", this.getSetStatus().toString());
        result.setParameter(PARAM_MASTER, Boolean.toString(master));
        // The default mobility is omitted and is restored as "fixed" on reading. The comparison
        // ignores case, so "FIXED" is also read back as "fixed".
        if ((mobility != null) && !mobility.equalsIgnoreCase(DEFAULT_MOBILITY)) {
            result.setParameter(PARAM_MOBILITY, mobility);
        }
        // if the construct is inconsistent, make sure to store the inconsistency.
        if ((mPlug != null) || (sPlug != null)) {
            result.setParameter(PARAM_MPLUG, mPlug);
            result.setParameter(PARAM_SPLUG, sPlug);
        }

        return result;
    }

    /**
	 * This method returns a new SLComponentVar object in which the reference
	 * is replaced by the given one, including the trailing number of the
	 * objectId.
	 */
    public SLComponentVar renumber(int newRef) {
        // The last occurrence of the old reference text is replaced. Example: objectId "A12",
        // reference 12 and newRef 3 give "A3". If the old number does not appear in objectId,
        // lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        String newObjectId = objectId.substring(0,
                objectId.lastIndexOf(Integer.toString(reference)))
                + Integer.toString(newRef);
        return new SLComponentVar(this.getID(), this.getVarType(), newRef,
                newObjectId, this.getSetStatus().toString(), this.master,
                this.mobility, this.mPlug, this.sPlug);
    }

    /**
     * Creates a new SLComponentVar with NONE values instead.
     */
    public SLComponentVar toNone() {
        // Only the reference and the object id change: -1 and "NONE". Id, type, status, master
        // flag, mobility and plugs are kept.
        return new SLComponentVar(this.getID(), this.getVarType(), -1,
                "NONE", this.getSetStatus().toString(), this.master,
                this.mobility, this.mPlug, this.sPlug);
    }
}
