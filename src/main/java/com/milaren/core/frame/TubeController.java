package com.milaren.core.frame;

import com.milaren.core.ComponentMove;
import com.milaren.core.ComponentState;
import com.milaren.core.ValueSelector;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.chain.TubeChainFactory;
import com.milaren.core.state.StateCollator;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.ValueStatus;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A frame controller that calculates the relative position between the two
 * ends of a monitored connection and writes it into variables of the frame
 * component, either as Cartesian coordinates (x, y, z) or as spherical
 * coordinates (longitude, latitude, length).
 * <p>
 * Positions are calculated in meters and radians and scaled into the
 * configured units before they are set. Lengths default to millimeters and
 * angles to degrees; the units can be overridden with the 'unit' and
 * 'angleunit' constants of the supplementary data.
 */
public class TubeController extends FrameController {
  private static final Logger      logger = LoggerFactory.getLogger(TubeController.class.getName());

  // positions are calculated in meters and radians and scaled to the configured units
  private boolean                  updateOnMove    = false;
  private final ComponentState     frameComponent;
  /**
   * These defaults stay in force when there is no supplementary data, since initData is then never
   * called.
   */
  private float                    lengthscale     = 1000;                          // defaults to mm
  private double                   anglescale      = 180.0d / Math.PI;              // defaults to degrees
  private int                           lengthunit    = UNIT_MM;                 // defaults to mm
  private int                           angelunit     = UNIT_DEG;                // defaults to degrees

  // possible units
  private static final int         UNIT_METER      = 0;
  private static final int         UNIT_MM         = 1;
  private static final int         UNIT_RAD        = 2;
  private static final int         UNIT_DEG        = 3;

  // the names
  private static final String[]    UNIT_NAMES      = { "meter", "mm", "rad", "deg" };

  // utility methods
  private static final boolean isAngleUnit(int type) {
    // Relies on the angle units being the consecutive values 2..3, and on the length units being
    // 0..1 below. A new unit must keep each kind contiguous.
    return (type >= UNIT_RAD && type <= UNIT_DEG) ? true : false;
  }

  private static final boolean isLengthUnit(int type) {
    return (type >= UNIT_METER && type <= UNIT_MM) ? true : false;
  }

  /**
   * Finds the type of unit specified in the string. The type values are
   * <ul>
   * <li>0 = UNIT_METER</li>
   * <li>1 = UNIT_MM</li>
   * <li>2 = UNIT_RAD</li>
   * <li>3 = UNIT_DEG</li>
   * </ul>
   * If the string is not one of {@code UNIT_NAMES} then an error is logged
   * and the method returns 0.
   * 
   * @param name
   * @return 0 for '{@code UNIT_METER}' eg.
   */
  public final static int unitType(final String name) {
    for (int i = UNIT_NAMES.length-1; i >= 0; --i) {
      if (UNIT_NAMES[i].equals(name)) 
        return i;
    }
    // Unknown or null names fall through and return 0, which is UNIT_METER. A bad 'unit' value
    // therefore passes isLengthUnit and becomes meter. A bad 'angleunit' value fails isAngleUnit
    // and leaves the angle unit unchanged.
    logger.error("findUnitType for - not recognized : {}", name);
    return 0;
  }
  
  /**
   * Return the name of the given unit type. The type values are
   * <ul>
   * <li>0 = UNIT_METER</li>
   * <li>1 = UNIT_MM</li>
   * <li>2 = UNIT_RAD</li>
   * <li>3 = UNIT_DEG</li>
   * </ul>
   * If type is out of bounds, then an error is logged and
   * "Wrong Unit Type" is returned.
   * 
   * @param type
   * @return name of unit type
   */
  public final static String unitType(final int type) {
    if (type < 0 || type >= UNIT_NAMES.length) {
      logger.error("out of bounds : {}", type);
      return "Wrong Unit Type";
    };
    return UNIT_NAMES[type];
  }

  // ----------------------------------
  // Koordinatsystem
  // cartesian
  private DOF                      xdof            = null;
  private DOF                      ydof            = null;
  private DOF                      zdof            = null;

  // spherical
  private DOF                 longitudeDof    = null;
  private DOF                 latitudeDof     = null;
  private DOF                 radiusDof       = null;

  private final List<DOF>     dofs            = new ArrayList<>();

  private String                   otherEndRolePath;                                // the rolpath to the other end eg. GK_13_2_3

  private String                   toPlugID        = null;                          // the plug ID on the other
  // end (i.e. end point)
  private String                   fromPlugID      = null;                          // the plug ID on this
  // object (i.e. start point)

  private final String             id;

  // relevant data when defining a Tube Controller
  private static final String      DATA_UNIT       = "unit";                        // eg. meter, mm
  private static final String      DATA_ANGLEUNIT  = "angleunit";   // eg. rad, deg
  private static final String      DATA_TOPLUG     = "toplug";
  private static final String      DATA_FROMPLUG   = "fromplug";

  /**
   * @param frame
   * @param data
   */
  public TubeController(final ComponentState frame, TubeControllerData data) {
    super();
    // frameComponent is set first because toString, used by the error log below, reads its name.
    this.frameComponent = frame;
    otherEndRolePath = data.refvar;
    if (otherEndRolePath == null)
      logger.error("no refvar found on : {}", this);
    // Without supplementary data, fromPlugID and toPlugID stay null rather than "parent".
    if (data.hasSupData()) {
      initData(data.getSupData());
    }
    initParameters(data);
    id = data.getID();
  }

  private void initData(Dataset ed) {
    if (ed.existConstant(DATA_UNIT)) {
      String value = ed.getConstantValue(DATA_UNIT);
      int unit = unitType(value);
      if (!isLengthUnit(unit)) {
        logger.error("wrong 'lengthunit' specified : {}", value);
      } else {
        this.lengthunit = unit;
        logger.trace(DebugController.TEST, "overriding default unit to : {} ({})", value, unit);
      }
    }
    if (ed.existConstant(DATA_ANGLEUNIT)) {
      String value = ed.getConstantValue(DATA_ANGLEUNIT);
      int unit = unitType(value);
      if (!isAngleUnit(unit)) {
        logger.error("wrong '{}' specified : {}", DATA_ANGLEUNIT, value);
      } else {
        this.angelunit = unit;
        logger.trace(DebugController.TEST, "overriding default '{}' to : {}", DATA_ANGLEUNIT, value);
      }
    }
    // length unit
    switch (lengthunit) {
    case UNIT_METER:
      lengthscale = 1f;
      break;
    case UNIT_MM:
      lengthscale = 1000f;
      break;
    default:
      logger.error("unrecognized lengthunit : {}", unitType(lengthunit));
      break;
    }

    // angle units
    switch (angelunit) {
    case UNIT_RAD:
      anglescale = 1.0d;
      break;
    case UNIT_DEG:
      anglescale = 180.0d / Math.PI;
      break;
    default:
      logger.error("unrecognized angelunit : {}", unitType(angelunit));
      break;
    }
    // The "parent" plug default applies only on this path.
    fromPlugID = ed.existConstant(DATA_FROMPLUG) ? ed.getConstantValue(DATA_FROMPLUG) : "parent";
    toPlugID = ed.existConstant(DATA_TOPLUG) ? ed.getConstantValue(DATA_TOPLUG) : "parent";
  }

  private void initParameters(TubeControllerData data) {
    TubeElementData element = data.getOwnElement();
    if (element == null) {
      logger.error("no tubeelement specified : {}", this);
      return;
    }
    // A DOF with no variable id or an unknown variable is skipped with an error, so dofs can be
    // shorter than the declared list.
    for (TubeElementData.DOFData dofdata : element.getDofs()) {
      String varid = dofdata.refvar;
      if (varid == null) {
        logger.error("no referenced variable specified on DOF {}", dofdata.doftype);
        continue;
      }
      StateVar var = frameComponent.getStateVector().getVar(varid);
      if (var == null) {
        logger.error("referenced variable '{}' not found on : {}", varid, frameComponent);
        continue;
      }
      // The DOF constructor throws for a type that is not X, Y, Z, LONG, LAT or LENGTH after an
      // optional '-' is stripped and the rest upper-cased. A null type throws as well.
      this.dofs.add(new DOF(var, dofdata.doftype, dofdata.scale));
    }

    // set up the named dof's
    for (DOF dof : this.dofs) {
      // With two DOFs of the same type, the later one in the list becomes the named DOF. Both stay
      // in dofs and both are reset on detach, but only the named one is written by retube.
      if (dof.type == DOF.DofType.X)
        xdof = dof;
      if (dof.type == DOF.DofType.Y)
        ydof = dof;
      if (dof.type == DOF.DofType.Z)
        zdof = dof;
      if (dof.type == DOF.DofType.LONG)
        longitudeDof = dof;
      if (dof.type == DOF.DofType.LAT)
        latitudeDof = dof;
      if (dof.type == DOF.DofType.LENGTH)
        radiusDof = dof;
    }
    updateOnMove = data.updateonmove;

  }


  /**
   * set all the references 
   */
  private void setupConnectionListeners() {
    if (otherEndRolePath == null)
      return;
    // A "parent:" prefix (7 characters) is cut off and the chain starts at the frame's parent,
    // e.g. "parent:GK_13_2_3" becomes "GK_13_2_3". The field keeps the stripped path.
    if (otherEndRolePath.startsWith("parent:")) {
      otherEndRolePath = otherEndRolePath.substring(7);
      addChain((ComponentState) frameComponent.getParent());
      logger.trace(DebugController.TEST,
          "special handling of 'parent'-role. New otherEndRolePath : {}", otherEndRolePath);
    } else
      addChain(frameComponent);
  }

  /**
   * Re-tubes whenever a monitored component is moved.
   */
  private final ComponentMove.MoverListener myMoverListener = new ComponentMove.MoverListener() {

    @Override
    public void positionChanged() {
      retube();
    }
  };

  /**
   * Creates and adds the tube chain from the given component to the other end.
   */
  private void addChain(ComponentState parent) {
    TubeChainFactory cf = new TubeChainFactory(this, parent);
    cf.createAndAdd(otherEndRolePath, fromPlugID, toPlugID);
  }

  private Connection currentMonitorConnection = null;

  public void attached(Connection con) {
    currentMonitorConnection = con;
    // When updateOnMove is set, moves reported on the child and on the root of the parent
    // component trigger retube.
    if (updateOnMove) {
      con.getChildAsComponent().addMoverListener(myMoverListener);
      con.getParentAsComponent().getRoot().addMoverListener(myMoverListener);
    }
    // Values are written once right away, whether or not updateOnMove is set.
    retube();
  }

  public void detached() {
    // Clearing the connection makes later retube calls return early until the next attach.
    currentMonitorConnection = null;
    resettube();
  }

  /**
   * This class is the associate of a DOF, i.e. a declared controller data
   * containing Degree Of Freedom (DOF)
   * information.
   * 
   */
  public static class DOF {
    private static final Logger                       logger    = LoggerFactory.getLogger(TubeController.class
                                                                    .getName());
    private static enum DofType { X, Y, Z, LONG, LAT, LENGTH };
    private final StateVar      control;
    private final ValueSelector selector;
    private final float         scale;
    private final DofType       type;

    DOF(StateVar var, String type, float scale) {
      super();
      this.control = var;
      // Example: type "-x" with scale 2 stores -2, so setDof(5) writes -10.
      this.scale = (type.startsWith("-") ? -1f : 1f) * scale;
      this.type = DofType.valueOf(stripType(type));
      this.selector = new ValueSelector(var.getDomainObject().getValueSet());
    }

    /**
     * Basically remove the '-' sign from the type specifier which is a valid
     * prefix.
     * 
     * @param s the string type
     * @return the type string (upper case value)
     */
    private String stripType(String s) {
      if (s.startsWith("-")) {
        s = s.substring(1);
      }
      return s.toUpperCase();
    }

    /**
     * @param value
     */
    void setDof(float value) {
      updateParameter(scale * value);
    }

    void resetDof() {
      setDof(0);
    }

    /**
     * @param scalarValue
     */
    @SuppressWarnings("unused")
    private void updateParameter(float scalarValue) {
      StateVar ctr = control;
      if (ctr == null) {
        logger.error("null control");
        return;
      }
      StateValue val = selector.filter(scalarValue, 1);
      if(val == null) {
        logger.error("found value not in domain {} of {}", scalarValue, ctr);
      }
      // flag stays true when the value is already equal, so nothing is written and nothing is
      // logged. Only a rejected setValueInternal logs.
      boolean flag = true;
      if (!StateCollator.equalValue(ctr.getValue(), val)) {
        flag = ctr.setValueInternal(val, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.SYSTEM);
      }
      if (!flag)
        logger.error("failed updating variable : {} with value : {}", ctr.getFullID(), val);
    }

  }

  /**
   * Reset the set of attached degree's of freedom.
   */
  private void resettube() {
    // Every DOF is reset to a scaled 0, including ones that are not the named DOF for their type.
    for (DOF dof : dofs)
      dof.resetDof();
  }

  /**
   * Do the actual re-tubing. Calculates the relative position of the 'owner'
   * of this controller w.r.t. the referenced object
   * and use these value as inputs to the 'moved' object.
   * 
   * @see #calculateTranslation()
   * @see #setCartesianDofs(Vector3f)
   * @see #setSphericalDofs(Vector3f)
   */
  private void retube() {
    // This guard must stay before calculateTranslation, which dereferences the connection.
    if(!isReady())
      return;
    CoordSys relative = calculateTranslation();

    // -----------------------------------
    // actual transformation and set dof's
    Vector3f posvec = relative.getPosition();
    // Both sets are written from the same vector. A DOF type that is not configured is skipped.
    setCartesianDofs(posvec);
    setSphericalDofs(posvec);
  }


  /**
   * check if this controller can proceed.
   * @return
   */
  private boolean isReady() {
    return currentMonitorConnection != null && currentMonitorConnection.isConnected();
  }

  /**
   * Set the longitude, latitude and radius DOF values on the associate moved object.
   * 
   * @param pos the position vector
   */
  private void setSphericalDofs(Vector3f pos) {
    final float length = pos.length();
    // lengthscale is 1 or 1000, so radius is zero exactly when length is zero.
    final float radius = lengthscale * length;
    // atan2(-z, x) lies in (-pi, pi]. Example: pos (0, 0, -1) m gives pi/2, i.e. 90 with degrees.
    final float longitude = (float) (anglescale * Math.atan2(-pos.z, pos.x));
    // Latitude is the elevation above the x-z plane, in [-pi/2, pi/2]. The zero check avoids
    // dividing y by a zero length. Example: (0.3, 0.4, 0) m gives length 0.5, radius 500 mm,
    // longitude 0 and latitude 90 - acos(0.8), about 53.13 deg.
    final float latitude = (float) (anglescale * (radius == 0 ? 0 : Math.PI / 2.0d
                                    - Math.acos(pos.y / length)));

    // set to the drivers
    if (radiusDof != null)
      radiusDof.setDof(radius);
    if (longitudeDof != null)
      longitudeDof.setDof(longitude);
    if (latitudeDof != null)
      latitudeDof.setDof(latitude);
  }

  /**
   * Set the Cartesian coordinates as declared DOF values on the associate moved object.
   * 
   * @param pos the position vector
   */
  private void setCartesianDofs(Vector3f pos) {
    // Example: x = 0.25 m with mm becomes 250, before the DOF's own scale is applied.
    if (xdof != null)
      xdof.setDof(lengthscale * pos.x);
    if (ydof != null)
      ydof.setDof(lengthscale * pos.y);
    if (zdof != null)
      zdof.setDof(lengthscale * pos.z);
  }

  /**
   * @return the transform of the child plug relative to the parent plug
   */
  private CoordSys calculateTranslation() {
    // The result is the child's toPlug frame relative to the parent's fromPlug frame.
    ComponentMove parent = currentMonitorConnection.getParentAsComponent();
    ComponentMove child = currentMonitorConnection.getChildAsComponent();
    return parent.getRelativeTransform(fromPlugID, child, toPlugID);
  }

  /* (non-Javadoc)
   * @see com.milaren.core.frame.FrameController#finish()
   */
  @Override
  public boolean finish() {
    // Chains are built here, not in the constructor. This method always reports success.
    setupConnectionListeners();
    return true;
  }

  /* (non-Javadoc)
   * @see com.milaren.core.frame.FrameController#updateFrameComponent()
   */
  @Override
  public void updateFrameComponent() {
    // Returns early while no connected connection is attached.
    retube();
  }

  @Override
  public String toString() {
    return "TubeController on " + frameComponent.getName();
  }

  @Override
  public String getID() {
    return id;
  }

  /* (non-Javadoc)
   * @see com.milaren.core.frame.FrameController#getFrameType()
   */
  @Override
  public FrameControllerData.FrameControllerType getFrameType() {
    return FrameControllerData.FrameControllerType.TUBE;
  }
}
