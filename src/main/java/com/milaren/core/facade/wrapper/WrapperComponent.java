/*
 * Adapts a BaseComponent to the FacadeComponent interface by forwarding each call to the wrapped
 * instance. Methods that only make sense for a Group or a Component first check the wrapped
 * object's type with instanceof. When the check fails they log an error and throw
 * OperationNotSupportedException, except isCluster, which logs a warning and returns false.
 * Results that are core components are turned back into facade wrappers before they are returned.
 * getRole, getParentID and the state-control getters also ask the subsystem manager, so subsystem
 * roots report their subsystem's role, owner and control flags. Equality, hashing, ordering and
 * toString all rest on the component ID alone.
 */
package com.milaren.core.facade.wrapper;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Group;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.facade.FacadeConfiguration;
import com.milaren.core.facade.FacadeStateControl;
import com.milaren.core.facade.FacadeUtils;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.exceptions.OperationNotSupportedException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for a component.
 *
 */
public class WrapperComponent implements FacadeComponent, Comparable<WrapperComponent> {

   /**
    * The logger name is a fixed string, not derived from this class, so logging configuration must
    * target exactly that name.
    */
   private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.facade.WrapperComponent");

   /**
    * The wrapped component that every call is delegated to; it is final, so a wrapper stays bound
    * to one component for its whole life.
    */
   private final BaseComponent inner;

   /**
    * Built once from the wrapped component's world in the constructor and reused by
    * getConfiguration, including the subsystem lookups below.
    */
   private final FacadeConfiguration configuration;

   /**
    * baseComponent must not be null, because its getWorld() is called here straight away.
    */
   public WrapperComponent(BaseComponent baseComponent) {
      inner = baseComponent;
      this.configuration = new FacadeConfiguration(baseComponent.getWorld());
   }

   @Override
   public BaseComponent unwrap() {
      return inner;
   }

   @Override
   public FacadeConfiguration getConfiguration() {
      return this.configuration;
   }

   @Override
   public String getID() {
      return inner.getID();
   }

   @Override
   public String getName() {
      return inner.getName();
   }

   @Override
   public String getDescription() {
      return inner.getDescription();
   }

   @Override
   public StateHolder.StateHolderType getHolderType() {
      return inner.getHolderType();
   }

   @Override
   public String getTypeID() {
      return inner.getTypeID();
   }

   @Override
   public boolean isTypeOfActor(String toa) {
      return inner.isTypeOfActor(toa);
   }

   @Override
   public String getFullTypeOfActor() {
      return inner.getFullTypeOfActor();
   }

   @Override
   public boolean isComponent() {
      return inner.isComponent();
   }

   @Override
   public boolean isGroup() {
      return inner.isGroup();
   }

   @Override
   public boolean isWorld() {
      return inner.isWorld();
   }

   @Override
   public int getIDNumber() {
      return inner.getIDNumber();
   }

   /**
    * Unlike getConfiguration, this creates a new FacadeConfiguration on every call, so two calls
    * never return the same instance.
    */
   @Override
   public FacadeConfiguration getWorld() {
      return new FacadeConfiguration(inner.getWorld());
   }

   @Override
   public List<FacadeComponent> getGroupComponents() {
      // Only Group instances have member components; anything else is reported and rejected with
      // an exception.
      if (inner instanceof Group) {
         return FacadeUtils.getWrappersFromBaseComponents(((Group) inner).getComponents());
      } else {
         logger.error("Calling getComponents() on object that is not implementing com.milaren.core.api.Group");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public boolean groupContains(String key) {
      if (inner instanceof Group) {
         return ((Group) inner).contains(key);
      } else {
         logger.error("Calling contains(String key) on object that is not implementing com.milaren.core.api.Group");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public String getTypeName() {
      if (inner instanceof Component) {
         return ((Component) inner).getTypeName();
      } else {
         logger.error("Calling getTypeName() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public String getTypeOfActor() {
      if (inner instanceof Component) {
         return ((Component) inner).getTypeOfActor();
      } else {
         logger.error("Calling getTypeOfActor() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public String getRole() {
      if (inner instanceof Component) {
         // A Component here is also expected to be a ComponentState, since that is where the
         // subsystem ID is read from; any other implementation fails this cast.
         String subSystemID = ((ComponentState) inner).getSubSystem();
         if (subSystemID != null) {
            Optional<SubSystem> subSystem = getConfiguration().getSubSystemManager().getSubSystem(subSystemID);
            if (subSystem.isPresent()) {
               // Both conditions must hold: the subsystem is DETACHED and the manager reports this
               // component as its root. For example, a detached subsystem rooted at component "c7"
               // makes c7 report the subsystem's role ID instead of its own.
               if (subSystem.get().getConnStatus().equals(SubSystem.ConnectionStatus.DETACHED) &&
                     getConfiguration().getSubSystemManager().getRoot(subSystem.get()).getID().equals(this.getID())) {
                  return subSystem.get().getRole().getID();
               }
            }
         }
         // Reached when there is no subsystem ID, no such subsystem, or the detached-root test
         // fails, so the component's own role is used.
         return ((Component) inner).getRole();
      } else {
         logger.error("Calling getRole() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public String getRolePath() {
      if (inner instanceof Component) {
         return ((Component) inner).getRolePath();
      } else {
         logger.error("Calling getRolePath() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public String getParentID() {
      if (inner instanceof Component) {
         String parentID = ((Component) inner).getParentID();
         // A component with no direct parent may be the root of a subsystem; in that case the
         // subsystem's owner is reported as its parent. Unlike getRole, there is no
         // connection-status check here.
         if (parentID == null) {
            String ssId = ((ComponentState) inner).getSubSystem();
            Optional<SubSystem> ssOpt = inner.getWorld().getSubSystemManager().getSubSystem(ssId);
            // Root and owner come from the SubSystem itself and the manager is reached through the
            // world, whereas getRole asks the manager in getConfiguration() for the root.
            if (ssOpt.isPresent() && ssOpt.get().getRoot().getID().equals(this.getID())) {
               parentID = ssOpt.get().getOwner().getID();
            }
         }
         return parentID;
      } else {
         logger.error("Calling getParentID() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public String getLinkParentID() {
      if (inner instanceof Component) {
         BaseComponent linkParent = ((Component) inner).getLinkParent();
         // Returns null instead of failing when there is no link parent.
         return linkParent != null ? linkParent.getID() : null;
      } else {
         logger.error("Calling getLinkParent() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public FacadeComponent navigateRolePath(String rolepath, boolean required) {
      if (inner instanceof Component) {
         BaseComponent target = ((Component) inner).navigateRolePath(rolepath, required);
         // Reuses the wrapper held by the GenericComponent rather than creating a new one; a null
         // target, possible when required is false, stays null.
         return target != null ? ((GenericComponent) target).getWrapperComponent() : null;
      } else {
         logger.error("Calling navigateRolePath(String rolepath, boolean required) on object that is not implementing com.milaren.core.api" +
               ".Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public List<FacadeComponent> getDescendants() {
      if (inner instanceof Component) {
         return FacadeUtils.getWrappersFromBaseComponents(((Component) inner).getDescendants());
      } else {
         logger.error("Calling getDescendants() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public boolean isCluster() {
      if (inner instanceof Component) {
         return ((Component) inner).isCluster();
      } else {
         logger.warn("Calling isCluster() on object that is not implementing com.milaren.core.api.Component");
         // The only Component-only method that tolerates a non-Component: it answers false with a
         // warning instead of throwing.
         return false;
      }
   }

   @Override
   public Collection<FacadeComponent> getClusterComponents() {
      if (inner instanceof Component) {
         return FacadeUtils.getWrappersFromBaseComponents(((Component) inner).getClusterComponents());
      } else {
         logger.error("Calling getClusterComponents() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public List<FacadeComponent> getChildren() {
      if (inner instanceof Component) {
         return FacadeUtils.getWrappersFromBaseComponents(((Component) inner).getChildren());
      } else {
         logger.error("Calling getChildren() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public boolean isAncestor(FacadeComponent component) {
      if (inner instanceof Component) {
         // The argument must be a WrapperComponent, since it is cast to unwrap the core component;
         // another FacadeComponent implementation causes a ClassCastException.
         return ((Component) inner).isAncestor(((WrapperComponent) component).unwrap());
      } else {
         logger.error("Calling isAncestor() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public boolean isSublinked() {
      if (inner instanceof Component) {
         return ((Component) inner).isSublinked();
      } else {
         logger.error("Calling isSublinked() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public boolean isChild() {
      if (inner instanceof Component) {
         // A component counts as a child when it has either a structural parent or a link parent.
         return getParent() != null || getLinkParent() != null;
      } else {
         logger.error("Calling isChild() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public List<FacadeComponent> getLinkMesh() {
      if (inner instanceof Component) {
         return FacadeUtils.getWrappersFromBaseComponents(((Component) inner).getLinkMesh());
      } else {
         logger.error("Calling getLinkMesh() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public FacadeComponent getStructuralRoot() {
      if (inner instanceof Component) {
         // The structural root is assumed to be a GenericComponent so its existing wrapper can be
         // returned.
         return ((GenericComponent) ((Component) inner).getStructuralRoot()).getWrapperComponent();
      } else {
         logger.error("Calling getStructuralRoot() on object that is not implementing com.milaren.core.api.Component");
         throw new OperationNotSupportedException();
      }
   }

   @Override
   public FacadeStateControl getControl(String id) {
      // Returns null when the state vector has no public control with this ID, so no wrapper is
      // created for missing controls.
      StateControl innerControl = inner.getStateVector().getControl(id);
      if (innerControl == null) {
         return null;
      }
      Optional<SubSystem> oss = ownedSubSystem();
      // The flag is true only when a subsystem keyed by this component's ID exists and its role ID
      // equals the requested control ID, marking that control as the subsystem's role.
      return new WrapperStateControl(this, innerControl, oss.isPresent() && oss.get().getRole().getID().equals(id));
   }

   @Override
   public boolean isAvailable(String id) {
      return inner.getStateVector().isAvailable(id);
   }

   @Override
   public boolean isAvailableNonPublic(String id) {
      return inner.getStateVector().isAvailableNonPublic(id);
   }

   @Override
   public FacadeStateControl getControlNonPublic(String id) {
      // Same as getControl but also looks at non-public controls; the role flag is computed the
      // same way.
      StateControl innerControl = inner.getStateVector().getControlNonPublic(id);
      if (innerControl == null) {
         return null;
      }
      Optional<SubSystem> oss = ownedSubSystem();
      return new WrapperStateControl(this, innerControl, oss.isPresent() && oss.get().getRole().getID().equals
            (id));
   }

   @Override
   public boolean existVar(String id) {
      return inner.getStateVector().existVar(id);
   }

   @Override
   public boolean existRole(String id) {
      return inner.getStateVector().existRole(id);
   }

   @Override
   public String getRoleOf(String id) {
      // Scans every role in order and returns the ID of the first one whose component value has
      // the given ID. Roles with no component value are skipped, and an empty string means no role
      // matched.
      Iterator<? extends Role> innerRoleIterator = inner.getStateVector().getAllRoles().iterator();
      while (innerRoleIterator.hasNext()) {
         Role current = innerRoleIterator.next();
         if ((current.getComponentValue() != null) && current.getComponentValue().getID().equals(id)) {
            return current.getID();
         }
      }
      return "";
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      // Comparing exact classes means a subclass instance never equals a plain WrapperComponent,
      // even with the same ID.
      if (obj == null || obj.getClass() != this.getClass()) {
         return false;
      }

      WrapperComponent other = (WrapperComponent) obj;
      // Two wrappers are equal when their IDs match, even if they wrap different BaseComponent
      // objects.
      return Objects.equals(this.getID(), other.getID());
   }

   @Override
   public int hashCode() {
      int prime = 19;
      int result = 29;
      // Uses only the ID, matching equals; a null ID yields 19 * 29 + 0 = 551.
      result = prime * result + ((getID() == null) ? 0 : getID().hashCode());
      return result;
   }

   @Override
   public int compareTo(WrapperComponent other) {
      // Ordering ignores case, so IDs such as "Pump" and "pump" compare as 0 even though equals
      // treats them as different. A null ID on either side throws NullPointerException.
      return this.getID().compareToIgnoreCase(other.getID());
   }

   /**
    * Looks up a subsystem whose ID is this component's ID; the result is empty when this component
    * owns none.
    */
   private Optional<SubSystem> ownedSubSystem() {
      return getConfiguration().getSubSystemManager().getSubSystem(this.getID());
   }

   @Override
   public String toString() {
      // The ID alone is printed, so log lines and string concatenations show only the component
      // ID.
      return this.getID();
   }
}
