/*
 * Drives one clickable sensor in the scene. It turns picks, mouse-over and press events into pick
 * events sent to the owning component's world. It also keeps showing, error, picked and drag flags
 * that select which of five colour features goes on the sensor's colour node. Colours come from
 * the model by name and fall back to fixed defaults. setVisualComponent must be called before
 * show, showPicked, showError, the drop-point methods, mouseOver or cleanUp, because each of these
 * dereferences visualComponent. A group, when set, keeps only one sensor picked, and SensorControl
 * reads the flags back through the package-private accessors.
 */
package com.milaren.visual.sensor;

import com.milaren.core.GenericComponent;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.event.PickEvent;
import com.milaren.core.event.PickType;
import com.milaren.core.proto.Feature;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.TouchSensorData;
import com.milaren.core.state.TypicalInsertControl;
import com.milaren.util.Pickable;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.FeatureEffectSetter;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.component.ActiveVisualComponent;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TouchSensor implements Pickable {
  
  private static final Logger logger = LoggerFactory.getLogger(TouchSensor.class);
  /**
   * Name of the handle looked up on the visual component to find the node whose colour is changed.
   */
  private static final String VISUALNODE_ID = "sensorcolor";

  private final GenericComponent source;
  
  private final String id;
  private final String roleId;

  
  public ActiveVisualComponent visualComponent = null;

  private FeatureEffectSetter colorEffect = null;
  
  private final static String COLOR_STANDARD = "standard";
  private final static String COLOR_ERROR = "error";
  private final static String COLOR_PICKED = "picked";
  private final static String COLOR_DROPLEGAL = "dropLegal";
  private final static String COLOR_DROPILLEGAL = "dropIllegal";
  
  private Map<String, Feature> features = new HashMap<String , Feature>();
  /**
   * Fallbacks used when the model gives no colour name or an unknown one; error and drop-illegal
   * both default to red.
   */
  private static final Map<String, Feature> DEFAULT_COLORS = new HashMap<>();
  static {
	DEFAULT_COLORS.put(COLOR_STANDARD, Feature.createColorFeature(COLOR_STANDARD, Color.YELLOW));
	DEFAULT_COLORS.put(COLOR_ERROR, Feature.createColorFeature(COLOR_ERROR, Color.RED));
	DEFAULT_COLORS.put(COLOR_PICKED, Feature.createColorFeature(COLOR_PICKED, Color.ORANGE));
	DEFAULT_COLORS.put(COLOR_DROPLEGAL, Feature.createColorFeature(COLOR_DROPLEGAL, Color.GREEN));
	DEFAULT_COLORS.put(COLOR_DROPILLEGAL, Feature.createColorFeature(COLOR_DROPILLEGAL, Color.RED));
  }
  
  private SensorGroup group = null;

  private boolean showing = true;
  private boolean error = false;
  private boolean picked = false;
  private boolean dragging = false;
  private boolean dropLegal = true;

  // Special handling when mouse over a dragged item and in DropLegal state
  private boolean isMouseOver = false;

  
  public TouchSensor(TouchSensorData sensorData, ModelData model, GenericComponent source) {
    this.source = source;
    this.id = sensorData.getID();
    this.roleId = sensorData.roleId;
    initColorFeature(sensorData, model);
  }

  private void initColorFeature(TouchSensorData sensorData, ModelData model) {
    initFeature(model, sensorData.standardColor, COLOR_STANDARD);
    initFeature(model, sensorData.errorColor, COLOR_ERROR);
    initFeature(model, sensorData.selectedColor, COLOR_PICKED);
    initFeature(model, sensorData.dropLegalColor, COLOR_DROPLEGAL);
    initFeature(model, sensorData.dropIllegalColor, COLOR_DROPILLEGAL);
  }

  /**
   * A null name goes straight to the default. A name the model cannot resolve is logged and then
   * also replaced by the default: for example, an errorColor naming a missing feature logs a model
   * error and the sensor uses red.
   */
  private void initFeature(ModelData model, String string, String featureKey) {
    Feature feature = null;
    if (string != null) {
      feature = model.getFeature(string);
      if (feature == null) {
        logger.error("MODEL ERROR - Color for status '{}' : '{}' is not available.", featureKey, string);
      }
    }

    if (feature == null) {
      feature = DEFAULT_COLORS.get(featureKey);
      if (feature == null) {
        logger.error("Error retrieving default color for colorId: {}", featureKey);
        return;
      }
    }
    features.put(featureKey, feature);
  }

  public void setVisualComponent(ActiveVisualComponent visualComp) {
    this.visualComponent = visualComp;
    // Without a colour node, colorEffect stays null and later colour changes are skipped, but
    // visibility still follows the flags.
    VisualHandle colorHandle = this.visualComponent.getHandle(VISUALNODE_ID, false);
    if (colorHandle != null && colorHandle.getNode() != null) {
      colorEffect = new FeatureEffectSetter(colorHandle);
    }
    else {
      logger.warn("No color node available on touch sensor : {}", this);
    }
    updateVisual();
  }

  public void setGroup(SensorGroup group) {
    this.group = group;
  }

  @Override
  public String toString() {
    return id;
  }

  public String getSensorRef() {
    return roleId;
  }

  //
  // Implement the pickable interface
  //

  @Override
  public void pick(double time) {
    if (group != null)
      group.setCurrent(this);
    // The group is updated first so the previously picked sensor is cleared before this one is
    // marked. The event carries the role id, not the sensor id.
    showPicked(true);
        source.getWorld().sendPickEvent(new PickEvent(PickType.SENSOR, source, roleId));
    }

  @Override
  public void mouseOver(boolean isover, double time) {
        isMouseOver = isover;
        source.getWorld().sendPickEvent(new PickEvent(isover ? PickType.MOUSEOVER_IN : PickType.MOUSEOVER_OUT , source, roleId));
        updateVisual();
  }
  
  @Override
	public void mousePressed(boolean isPressed, double time) {
    // A press begins a drag and a release ends it. No local flag changes here; drop-point display
    // is driven by showDropPoint and hideDropPoint.
    source.getWorld().sendPickEvent(new PickEvent(isPressed ? PickType.DRAG_BEGIN : PickType.DRAG_END , source, roleId));
	}

  public void show(boolean flag) {
    // A request to show is overridden when the role is not available for interaction. Hiding
    // resets the colour to standard and clears picked and error, so a re-shown sensor starts
    // neutral.
    showing = flag && isActive();
    if (!showing) {
      setFeature(COLOR_STANDARD);
      picked = false;
      error = false;
    }
    updateVisual();
  }



  /**
   * Check if the port's role is "free" to interact with: return true if it's in a state
   * where it is allowed to be interactive (through the sensor).
   *
   */
  private boolean isActive() {
    // A missing role is logged but treated as active, so a misnamed role never hides its sensor.
    StateControl role = source.getStateVector().getControl(roleId);
    if ( role == null )
            logger.warn(DebugController.MODEL, "Touchsensor={} points to non-existant role={} on {}", VarargHelper.va(id, roleId, source));
    return role == null || isAvailable(role);
  }

  private boolean isAvailable(final StateControl role) {
    if ( role == null ) return true;
    // A Role is available only when it is currently empty and at least one non-NONE value is
    // legal: legal values [NONE, A] give true, while [NONE] alone gives false.
    if ( role instanceof Role ) {
      if ( ! role.isNone() ) return false;
      List<StateValue> legals = role.getLegalValues();
      if ( legals.contains(StateValue.NONE) )
        return legals.size() > 1;
      else
        return ! legals.isEmpty();
    }
    // An insert control must be empty and have some legal value; any other control type is always
    // available.
    if ( role instanceof TypicalInsertControl ) {
      return role.isNone() && ! role.getLegalValues().isEmpty();
    }
    return true;
  }

  public void showPicked(boolean flag) {
    this.picked = flag;
    updateVisual();
  }

  public void showError(boolean flag) {
    this.error = flag;
    updateVisual();
  }

  public void showDropPoint(boolean legal) {
    this.dragging = true;
    this.dropLegal = legal;
    updateVisual();
  }

  public void hideDropPoint() {
    this.dragging = false;
    updateVisual();
  }

  private void updateVisual() {
    // During a drag the sensor stays visible even when not showing, so drop points can be marked.
    visualComponent.show( showing || dragging );
    if ( ! showing && ! dragging ) return;
    // Colour precedence is error, then picked, then drop legality while dragging, then standard.
    if ( error ) setFeature(COLOR_ERROR);
    else if ( picked ) setFeature(COLOR_PICKED);
    else if ( dragging ) setFeature(dropLegal ? COLOR_DROPLEGAL : COLOR_DROPILLEGAL);
    else setFeature(COLOR_STANDARD);
    // Hovering over a legal drop point during a drag replaces the drop-legal colour with the
    // picked colour; an illegal drop point keeps the drop-illegal colour.
    if ( isMouseOver && dragging && dropLegal ) setFeature(COLOR_PICKED);
  }

  private void setFeature(String featureid) {
    Feature feature = features.get(featureid);
    if (feature == null) {
      return;
    }
    setFeature(feature);
  }

  private void setFeature(Feature feature) {
    if (colorEffect == null) {
      return;
    }
    if (feature == null) {
      logger.warn("called with null. The color is not available");
      return;
    }
    colorEffect.setFeature(feature);
  }

  
  //
  // Used by sensor control
  //

  boolean notShown() { return ! showing; }

  boolean error() { return error; }

  boolean picked() { return picked; }

  public void cleanUp() {
    visualComponent.cleanUp();
  }
}
