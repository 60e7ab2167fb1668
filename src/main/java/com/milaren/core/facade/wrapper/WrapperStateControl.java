/*
 * Forwards a component's StateControl queries unchanged, except getValue for a control flagged as
 * a subsystem role. For such a control, getValue finds the subsystem owned by the wrapping
 * component and returns the model's component type for that subsystem root's type ID.
 * WrapperComponent sets the flag when it creates the wrapper.
 */
package com.milaren.core.facade.wrapper;

import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.facade.FacadeStateControl;
import com.milaren.core.state.BaseVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.subsystem.SubSystem;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a state control of a wrapped component. For a subsystem role the
 * value is the component type of the subsystem root.
 *
 */
public class WrapperStateControl implements FacadeStateControl {
   private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.facade.wrapper.WrapperStateControl");

   private final WrapperComponent owner;

   private final StateControl inner;

   /**
    * Fixed when the wrapper is created and never recomputed, even if the subsystem later changes.
    */
   private final boolean isSubSystemRole;

   public WrapperStateControl(WrapperComponent owner, StateControl variable, boolean isSubSystemRole) {
      this.owner = owner;
      this.inner = variable;
      this.isSubSystemRole = isSubSystemRole;
   }

   @Override
   public StateValue getValue() {
      StateValue ctype = null;
      if (isSubSystemRole) {
         // The subsystem is looked up by the owner's ID, the same key WrapperComponent uses to set
         // the flag.
         Optional<SubSystem> ss = owner.getConfiguration().getSubSystemManager().getSubSystem(owner.getID());
         if (ss.isPresent()) {
            String typeID = ss.get().getRoot().getTypeID();
            ctype = owner.getConfiguration().getManager().getDatamgr().getModel().getComponentType(typeID);
         } else {
            // When no subsystem is registered for the owner, the error is logged and getValue
            // returns null.
            logger.error("No subsystem found for owner {}.", owner.getID());
         }
      } else {
         ctype = inner.getValue();
      }
      return ctype;
   }

   @Override
   public List<StateValue> getLegalValues() {
      return inner.getLegalValues();
   }

   @Override
   public boolean isNone() {
      return inner.isNone();
   }

   @Override
   public boolean isSubComponent() {
      if (inner instanceof BaseVar) {
         // Compares the variable's type string with the SUBCOMPONENT constant's name; controls
         // that are not BaseVar always report false.
         return ((BaseVar) inner).getVarType().equals(StateConstants.VarType.SUBCOMPONENT.toString());
      } else {
         return false;
      }
   }

}
