package com.milaren.core.frame;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateHolder;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateVector;
import com.milaren.exceptions.ModelErrorException;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fully qualified implementation of a line frame.
 */
public class LineController extends FrameController {

  private static final Logger logger = LoggerFactory.getLogger(LineController.class.getName());

  private static final String CONSTANT_MAX_CONSTRAINT = "maxvar";
  private static final String CONSTANT_MIN_CONSTRAINT = "minvar";
  private static final String CONSTANT_PREFERED_LENGTH_CONSTRAINT = "softlengthvar";
  private static final String CONSTANT_LENGTH_CONSTRAINT = "lengthvar";

  private final ComponentState lineOwner;
  private final LineControllerData data;
  private final String id;

  public LineController(ComponentState frame, LineControllerData data) {
    this.lineOwner = frame;
    this.data = data;
    this.id = data.getID();
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public FrameControllerData.FrameControllerType getFrameType() {
    return FrameControllerData.FrameControllerType.LINE;
  }

  @Override
  public void updateFrameComponent() {
  }

  @Override
  public boolean finish() {
    return true;
  }

  /**
   * If the holder is the line-owner (frame), the correct behaviour is to find the first
   * role on the subsystem and then add the new component there.
   */
  public RoleVar getInsertRole(BaseComponent holder) {
    // Identity check. Only the owner object itself is routed through the sublink role; any other
    // holder follows the insert behaviour.
    if (holder == lineOwner) {
      return getLineOwnerInsertRole();
    }
    // NEXT and PREVIOUS return the neighbour role on the holder itself. END and FRONT walk the
    // line to the first empty role in that direction.
    switch (data.getInsertBehaviour()) {
      case NEXT:
        return (RoleVar) getRoleOn(holder, data.getNextRole());
      case PREVIOUS:
        return (RoleVar) getRoleOn(holder, data.getPrevRole());
      case END:
        return (RoleVar) findFree(holder, data.getNextRole());
      case FRONT:
        return (RoleVar) findFree(holder, data.getPrevRole());
      // Only reached for an InsertBehaviour constant without a case here. The caller then gets
      // null.
      default:
        logger.error("Unknown line-insertbehaviour '{}'. Should not happen!", data.getInsertBehaviour());
        break;
    }
    return null;
  }

  /**
   * Tries to get the first component on the line. This is needed to make
   * sure that a subsystem is connected via the default subsystems.
   */
  private RoleVar getLineOwnerInsertRole() {
    // Throws ModelErrorException if the owner lacks the sublink role. For END and FRONT on a
    // non-empty line, the search continues from the first line component, so the new one goes to a
    // line end rather than next to the owner.
    RoleVar insertRole = (RoleVar) getRoleOn(lineOwner, data.getSubLinkRole());
    if (!insertRole.isNone()
        && (data.getInsertBehaviour() == LineControllerData.InsertBehaviour.END
        || data.getInsertBehaviour() == LineControllerData.InsertBehaviour.FRONT)) {
      return getInsertRole(insertRole.getComponentValue());
    }
    return insertRole;
  }

  /**
   * Will give the role on the last component on the role that can be be added to.
   * Some best effort is added for making sure that the wanted result is returned
   * @param holder Start component (not included in the search)
   * @param roleId Role to be used for traversing
   * @return The last role if all roles are occupied on the line
   */
  private Role findFree(BaseComponent holder, String roleId) {
    // The holder's own role must exist or getRoleOn throws. Roles further along are read directly,
    // and a missing one gives null instead of an exception.
    Role next = getRoleOn(holder, roleId);
    StateHolder comp = holder;
    // Assumes the line ends. Each step moves to the component the role points at, until a role is
    // empty.
    while (!next.isNone()) {
      comp = next.getComponentValue();
      next = comp.getStateVector().getRole(roleId);
      if (next == null) {
        logger.error(DebugController.MODEL, "The rolevariable '{}' was not found on : {}", roleId, comp);
        return null;
      }
    }
    return next;
  }

  private Role getRoleOn(BaseComponent component, String roleId) {
    StateVector stateVector = component.getStateVector();
    if (!stateVector.existRole(roleId)) {
      logger.error(DebugController.MODEL, "No role with id={} found on {}", roleId, component);
      // A missing role is treated as a model error and thrown, never returned as null.
      throw new ModelErrorException("Role=" + roleId + " not found on " + component);
    }
    return stateVector.getRole(roleId);
  }

  /**
   * Returns a fresh set of the line components, by traversing the linked components
   * on the Next-role
   */
  public List<Component> getLineComponents() {
    // Starts at the owner's sublink role and follows next roles until one is empty. The owner is
    // not included, so owner -> A -> B gives [A, B].
    Role top = getRoleOn(lineOwner, data.getSubLinkRole());
    if (top.isNone()) {
      return Collections.emptyList();
    }
    List<Component> result = new ArrayList<>();
    String roleId = data.getNextRole();
    for (Role next = top; !next.isNone(); next = next.getComponentValue().getStateVector().getRole(roleId)) {
      Component comp = next.getComponentValue();
      result.add(comp);
    }
    return result;
  }

  /**
   * @return True if the line supports removal of an element
   * by trying to reconnect neighbours
   */
  public boolean reconnectAtDelete() {
    return data.reconnectAtDelete();
  }

  public String getPrevRoleId() {
    return data.getPrevRole();
  }

  public String getNextRoleId() {
    return data.getNextRole();
  }

  public String getSubLinkRoleId() {
    return data.getSubLinkRole();
  }

  /**
   * @param context Component to get neighbour from
   * @return Next component. Will return null if the component
   * is not connected to the line or the context is a component
   * just before the linesystem.
   */
  public BaseComponent getNextComponent(BaseComponent context) {
    // Throws if the component has no next role at all. Null comes back only when the role exists
    // but is empty.
    Role nextrole = getRoleOn(context, getNextRoleId());
    if (nextrole.isNone()) {
      return null;
    }
    return nextrole.getComponentValue();
  }

  /**
   * @param context Component to get neighbour from
   * @return Previous component. Will return null if the component
   * is not connected to the line or the context is a component
   * just after the linesystem.
   */
  public BaseComponent getPreviousComponent(BaseComponent context) {
    Role nextrole = getRoleOn(context, getPrevRoleId());
    if (nextrole.isNone()) {
      return null;
    }
    return nextrole.getComponentValue();
  }

  /**
   * Shared state between prepareReconnectAtDelete and postDeleteReconnect. A later prepare
   * overwrites it, so each reconnect must follow its own prepare.
   */
  private Role prevNext = null;
  private Component nextComponent = null;

  /**
   * Sets up the line so that a subsequent call to the 'postDeleteReconnect()'
   * will make sure that the line is correctly reconnected (under the assumption
   * that the owner will delete the component after preparing (this method called)
   * @param comp Component that's going to be deleted
   * @return True if the preparation was fine, else false
   */
  public boolean prepareReconnectAtDelete(ComponentState comp) {
    if (!reconnectAtDelete()) {
      return false;
    }
    // For the first component this is the owner's sublink role, otherwise the previous neighbour's
    // next role. It is stored even if the method later returns false.
    prevNext = getPrevNextRole(comp);
    if (prevNext == null) {
      return false;
    }
    String nextRoleId = getNextRoleId();
    Role nextRole = comp.getStateVector().getRole(nextRoleId);
    if (nextRole == null) {
      logger.warn(DebugController.DEV, "The role in id={} was null. It that allowed?",  nextRoleId);
      return false;
    }
    // The last component has nothing after it to reconnect. For A -> B -> C, deleting B gives
    // prevNext = A's next role and nextComponent = C.
    if (nextRole.isNone()) {
      return false;
    }
    nextComponent = nextRole.getComponentValue();
    return true;
  }

  /**
   * Removing a component requires reconnection of the two components.
   * The role using this method cannot be done before deletion as the component
   * then will cut it. So it must be done after the deletion.
   * This method assume that the there has been one call to the 'prepare'
   * and that the component has been deleted.
   */
  public void postDeleteReconnect() {
    // Must only follow a prepare that returned true. Otherwise prevNext may be null or left over
    // from an earlier component.
    prevNext.setComponent(nextComponent);
  }

  /**
   * Will return the role to operate on for the prepare-method.
   * The method will assume that the one deleting will connect
   * the line-system when the component is about to be deleted.
   */
  private Role getPrevNextRole(ComponentState comp) {
    // Compared by identity with the component the owner's sublink role points at.
    if (isImmediateChildOfLineOwner(comp)) {
      return getSubLinkRole();
    }
    String prevRoleId = getPrevRoleId();
    Role prevRole = comp.getStateVector().getRole(prevRoleId);
    // Not first on the line and no previous neighbour means the component is not linked, so there
    // is nothing to reconnect.
    if (prevRole.isNone()) {
      return null;
    }
    Component prevComponent = prevRole.getComponentValue();
    String nextRoleId = getNextRoleId();
    return prevComponent.getStateVector().getRole(nextRoleId);
  }

  private boolean isImmediateChildOfLineOwner(ComponentState comp) {
    Role role = getSubLinkRole();
    return comp == role.getComponentValue();
  }

  private Role getSubLinkRole() {
    return lineOwner.getStateVector().getRole(getSubLinkRoleId());
  }

  @Override
  public String getNativeSaveInfo() {
    StringBuilder builder = new StringBuilder();
    builder.append("Insertbehavior : " + data.getInsertBehaviour() + "\n");
    builder.append("Sublink role    : " + getSubLinkRoleId() + "\n");
    builder.append("Next role      : " + getNextRoleId() + "\n");
    builder.append("Previous role   : " + getPrevRoleId() + "\n");
    builder.append("\nLine components ");
    // The line is traversed twice, once for the count and once for the listing.
    builder.append("(" + getLineComponents().size() + ") : \n");
    for (Component component : getLineComponents()) {
      builder.append(component +"\n");
    }
    return builder.toString();
  }

}
