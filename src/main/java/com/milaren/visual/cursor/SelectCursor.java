/*
 * Marks a selected component with a cursor visual, and does nothing while the cursor has no
 * visual. setOnComponent takes the component's world orientation as rotation offset, turns on the
 * visual effect, attaches the visual to a handle on the component, and then lets subclasses update
 * drag mode. unsetOnComponent removes the effect and detaches. The handle is the root handle, or a
 * named handle from the cursor data. If the data names a plug the component has, the plug's geo
 * unit handle is used instead, and the plug's placement rotation and coordinates replace the
 * earlier offset.
 */
package com.milaren.visual.cursor;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.Movable;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.CursorData;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectCursor extends Cursor {
  private static final Logger logger = LoggerFactory.getLogger(SelectCursor.class.getCanonicalName());

  /**
   * Set only when the constructing component is a ComponentState; recalibrate does nothing while
   * it is null.
   */
  private ComponentState component = null;
  
  SelectCursor(GenericComponent comp, CursorData data) {
    super(comp.getWorld(),data);
    if (comp instanceof ComponentState)
      component = (ComponentState) comp;
  }

  public final void setOnComponent(ComponentState comp) {
    if (!hasVisual())
      return;
    // Must run before attaching, because attaching to a plug overwrites this offset with the
    // plug's placement rotation; in the other order the plug rotation would be lost.
    setOwnerRotationOffset(comp,null); // store the component's rotation as offset
    activateVisualEffect(comp); 
    attachVisuallyTo(comp,true);
    updateDragMode(comp);
  }

  /**
   * Called from setOnComponent(). Derived classes may override this
   * if they need to update the drag cursor mode.
   */
  void updateDragMode(ComponentState comp) {}


  public final void unsetOnComponent(ComponentState comp) {
    if(!hasVisual())
      return;
    // Detaching still resolves the attach handle, so when a plug id is set and found it again sets
    // the rotation offset and coordinates from the plug.
    removeVisualEffect();
    attachVisuallyTo(comp,false);
  }

  
  private void setOwnerRotationOffset(ComponentState comp, String plugid) {
    if (plugid == null) {
      Rotation r = comp.getWorldOrientation();
      super.setRotationOffset(r);
    }
    else {
      CoordSys Xtmp = comp.getPlugPlacement(plugid, 0);
      super.setRotationOffset(Xtmp.getRotation());
    }
  }

  protected void attachVisuallyTo(ComponentState comp, boolean flag) {
    if (comp.getVisualComponent() == null) {
      logger.error("setOnComponentVisually called when getVisualComponent not present");
      return;
    }
    VisualHandle handle = getAttachHandle(comp);
    
    if (handle == null) {
      logger.error("no attach handle found for : {}", comp);
      return;
    }
  
    attachVisuallyTo(handle, flag);
  }

  private VisualHandle getAttachHandle(ComponentState comp) {
    VisualHandle ret = null;

    logger.trace(DebugController.TEST,"getAttachHandle for {}",comp);
    ret = comp.getVisualComponent().getRootHandle();
    // A named handle replaces the root handle only if the component has it; otherwise the warning
    // below keeps root.
    if (getData().getHandleID() != null) {
      ret = comp.getVisualComponent().getHandle(getData().getHandleID(),false );
      if (ret == null) {
        logger.warn("handle '{}' not found on {}. Using default instead",getData().getHandleID(),comp);
        ret = comp.getVisualComponent().getRootHandle();
      }
      else {
        logger.trace(DebugController.TEST,"New functionality - Inserting in another handle than 'root' : {}",ret);
      }
    }
    if (!hasPlugId())
      return ret;
    
    // When the plug is found, its geo unit handle is returned instead of any handle chosen above.
    Plug plug = getPlug(comp);
    if (plug == null) {
      logger.warn("plug '{}' not found on {}. Using default instead",getData().getPlugID(),comp);
      return ret;
    }

    logger.trace(DebugController.TEST,"found an 'insert plug'. Attaching to : {}",plug);

    setOwnerRotationOffset(comp,getData().getPlugID()); 
    adjustOffset(plug);
    return plug.getGeoUnitHandle();
  }

  private boolean hasPlugId() { return getData().getPlugID() != null; }
  
  private Plug getPlug(ComponentState comp) {
    Plug plug = comp.getPlugger().getPlug(getData().getPlugID());
    return plug;
  }

  private void adjustOffset(Plug plug) {
    VBCoordSys coordinates = plug.getCoordinates();
    setCoordinates(coordinates);
    
  }

  @Override
  public Movable getMover() {
    return world.getCurrentMover();
  }

  @Override
  protected void recalibrate() {
    // With no plug id in the data, the offset falls back to the component's world orientation.
    if (component != null) 
      setOwnerRotationOffset(component, getData().getPlugID());
  }

}
