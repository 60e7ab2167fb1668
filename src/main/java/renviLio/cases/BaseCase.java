/*
 * Rebuilds a rack's components to match one case, made of element descriptions plus rack
 * behaviors, and checks whether the rack still honours that case. construct first records each
 * rack component by its current position and notes which ones carry the mandatory flag. It then
 * swaps behaviors and disconnects everything. Next it places each mandatory element, reusing an
 * old component of the same type where one exists and otherwise creating one. It trims the map of
 * reuse candidates as components are consumed or deleted. Leftover optional components are
 * reinserted, moved within their column, shrunk or deleted. isHonoured reads the rack back to
 * check slots, mandatory elements and role legality.
 */
package renviLio.cases;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.frame.FrameController;
import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.RackValidator;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.SizeHelper;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.frame.rack.behaviors.RackBehavior;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import renviLio.cases.ElementDesc.Combination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BaseCase implements Case {

  private static final Logger logger = LoggerFactory
      .getLogger("com.milaren.rackcompleter." + BaseCase.class.getSimpleName());
  /**
   * Key under which this class registers its behaviors with the BehaviorManager, so they can be
   * removed as a group without touching behaviors from other sources.
   */
  private static final String BEHAVIOR_SOURCE = BaseCase.class.toString();

  /**
   * State variable name holding the mandatory flag; it must be of number value class, and only the
   * value 1 counts as mandatory.
   */
  private static final String VAR_MANDATORY = "mandatory";

  private final String name;
  private final ComponentState rack;
  protected final RackController rackController;
  private final RackValidator validator;
  private final SizeHelper sizeHelper;
  private final BehaviorManager behaviorManager;

  /**
   * May be null; construct then only logs a warning, and areMandatoryComponentsHonored treats it
   * as an empty list.
   */
  private final Collection<ElementDesc> insertElms;
  private final Collection<RackBehavior> behaviors;

  BaseCase(String name, ComponentState rack, Collection<ElementDesc> insertElms,
      Collection<RackBehavior> behaviors) {
    this.name = name;
    this.rack = rack;
    // Precondition: the rack must carry a RackController, because the next lines dereference it to
    // cache the validator, size helper and behavior manager.
    rackController = getRackController(rack);
    validator = rackController.getValidator();
    sizeHelper = rackController.getSizeHelper();
    behaviorManager = rackController.getBehaviorManager();

    this.insertElms = insertElms;
    this.behaviors = behaviors;
  }

  @Override
  public void construct() {
    logger.info("Constructing case '{}' on '{}'", name, this.rack);
    if (insertElms != null) {

      // Both snapshots are taken before disconnectAll, so the positions and flags are the ones the
      // components had before this construction began.
      Map<Position, ComponentState> candidatesForReuse = findCandidatesForReuse();
      Collection<ComponentState> currentMandatories = findCurrentMandatories();

      // Behaviors under this source are removed before disconnecting and re-added only afterwards,
      // so none of them are active while the components are detached.
      behaviorManager.removeBehaviors(BEHAVIOR_SOURCE);
      disconnectAll();
      refreshBehaviors();

      // Order matters: mandatory components claim their entries first, and the deletion passes
      // then remove unreused mandatories and anything in unavailable slots. The optional pass
      // therefore only sees what remains.
      addMandatoryComponents(candidatesForReuse, currentMandatories);
      deleteUnusedMandatoryComponents(candidatesForReuse, currentMandatories);
      deleteComponentsInUnavailableSlots(candidatesForReuse);
      addOptionalComponents(candidatesForReuse);
      deleteUnusedComponents(candidatesForReuse);

    } else {
      logger.warn("No elements to insert for case '{}'", name);
    }
  }

  private Map<Position, ComponentState> findCandidatesForReuse() {
    // Keys come from getPosition; positions must be distinct, because Collectors.toMap throws
    // IllegalStateException on a duplicate key.
    return rackController.getRackComponents().stream()
        .collect(Collectors.toMap(comp -> getPosition(comp), Function.identity()));
  }

  private Collection<ComponentState> findCurrentMandatories() {
    return rackController.getRackComponents().stream().filter(comp -> isMandatory(comp))
        .collect(Collectors.toList());
  }

  protected Collection<ComponentState> findCurrentOptionals() {
    // Complement of findCurrentMandatories; components without a valid mandatory variable count as
    // optional here.
    return rackController.getRackComponents().stream().filter(comp -> !isMandatory(comp))
        .collect(Collectors.toList());
  }

  private void addMandatoryComponents(Map<Position, ComponentState> candidatesForReuse,
      Collection<ComponentState> currentMandatories) {
    for (ElementDesc elm : insertElms) {
      // getReusableMandatory also removes the chosen component from currentMandatories, so each
      // old component is reused for at most one element.
      ComponentState component = getReusableMandatory(elm, candidatesForReuse, currentMandatories);

      // Pre-construct position of the reused component, looked up by value; it is null when no
      // component was found, and is then replaced by the initial position.
      Position old = getKey(candidatesForReuse, component);
      boolean reinsert = true;

      if (component == null) {
        component = createNewComponent(elm);
        old = elm.getInitPosition();
        reinsert = false; // component won't already be inserted (fresh)
      }

      // Element variables are applied before insertion, so any size or state they change is
      // already in place when the as-is size is read.
      setVars(component, elm);
      setMandatory(component, true);

      insertMandatory(component, elm, old, reinsert);

      if (reinsert) {
        // A reused component leaves the candidate map here, so the later deletion and optional
        // passes do not touch it again.
        candidatesForReuse.remove(old);
      }
    }
  }

  private void insertMandatory(ComponentState component, ElementDesc elm, Position posAsIs,
      boolean reinsert) {
    Position posInit = elm.getInitPosition();

    // For a new component this is the element's initial size, already written by
    // createNewComponent; for a reused one it is its current size.
    Rectangle sizeAsIs = sizeHelper.findSize(component);
    Rectangle sizeInit = elm.getInitSize();

    // The as-is placement is kept only if the validator accepts it and it fits all four element
    // ranges.
    if (validator.canInsert(sizeAsIs, posAsIs, component) && isWithinRanges(elm, posAsIs, sizeAsIs)) {
      // Position and size as-is is legal and within allowed ranges
      insert(component, posAsIs, sizeAsIs, reinsert);
    } else {
      // Try initial position and size
      ElementDesc.Combination combination;
      // The initial position and size are checked with the validator only, not against the element
      // ranges.
      if (validator.canInsert(sizeInit, posInit, component)) {
        combination = new ElementDesc.Combination(posInit, sizeInit);
      } else {
        // Neither as-is nor initial position are available
        combination = findCompatibleCombination(elm.getCombinations(), component);
      }

      if (combination != null) {
        // Try to improve the found legal combination
        ElementDesc.Combination alternative = improveCombination(component, combination, posAsIs,
            sizeAsIs, elm);

        // The chosen combination is only a legal starting point; improveCombination then moves it
        // back toward the old position and size where it can.
        insert(component, alternative.getPosition(), alternative.getSize(), reinsert);
      } else {
        // No insert call is made in this branch, so the component is not placed on the rack here.
        logger
            .error("Could not find anywhere legal to insert mandatory element: " + elm + ". Deleting it.");
      }
    }
  }

  /**
   * Greedy pass in a fixed order: y, height, x, then width. Each step starts from the combination
   * accepted so far and is kept only if it stays within ranges and is insertable. Example: start
   * (2,5) size 1x3 with old (4,7) size 2x6. It tries (2,7) 1x3; if that is accepted it tries (2,7)
   * 1x6, then (4,7), then width 2. A rejected step leaves the earlier values untouched.
   */
  private Combination improveCombination(ComponentState component, Combination c, Position posOld,
      Rectangle sizeOld, ElementDesc e) {
    Combination a = c;
    Combination temp = null;

    // Retain as much y position as possible
    temp = createCombination(a.x(), posOld.y, a.w(), a.h());
    if (isWithinRanges(e, temp.getPosition(), temp.getSize()) && canInsert(component, temp)) {
      a = temp;
    }

    // Retain as much height as possible
    temp = createCombination(a.x(), a.y(), a.w(), sizeOld.height());
    if (isWithinRanges(e, temp.getPosition(), temp.getSize()) && canInsert(component, temp)) {
      a = temp;
    }

    // Retain as much x position as possible
    temp = createCombination(posOld.x, a.y(), a.w(), a.h());
    if (isWithinRanges(e, temp.getPosition(), temp.getSize()) && canInsert(component, temp)) {
      a = temp;
    }

    // Retain as much width as possible
    temp = createCombination(a.x(), a.y(), sizeOld.width(), a.h());
    if (isWithinRanges(e, temp.getPosition(), temp.getSize()) && canInsert(component, temp)) {
      a = temp;
    }

    return a;
  }

  private Combination createCombination(int x, int y, int width, int height) {
    return new Combination(Position.of(x, y), Rectangle.of(width, height));
  }

  private boolean isWithinRanges(ElementDesc e, Position p, Rectangle s) {
    // Each coordinate and dimension must fall inside the element's matching range; failing any one
    // of the four fails the whole check.
    boolean withinPosition = e.getX().isContained(p.x) && e.getY().isContained(p.y);
    boolean withinSize = e.getWidth().isContained(s.width()) && e.getHeight().isContained(s.height());
    return withinPosition && withinSize;
  }

  private ComponentState createNewComponent(ElementDesc elm) {
    // finishState runs before the size is set, so the initial size is applied to a fully set up
    // component.
    ComponentState c = (ComponentState) rack.getWorld().createComponent(elm.getComponent());
    c.finishState();
    setSize(c, elm.getInitSize());
    return c;
  }

  private boolean canInsert(ComponentState component, Combination comb) {
    // Unlike the other validator checks in this class, this one passes the component's type data
    // rather than the component itself.
    return validator.canInsert(comb.getSize(), comb.getPosition(), component.getTypeData());
  }

  private boolean insert(ComponentState component, Position pos, Rectangle size, boolean reinsert) {
    // Size is written before placing, so the rack sees the final size when the element is set;
    // reinsert tells the controller whether the component was on the rack before.
    setSize(component, size);
    return rackController.setRackElement(pos, component, reinsert) != null;
  }

  /**
   * Returns the first combination in list order that the validator accepts, printing each trial to
   * standard output; null when the list is empty or none fit.
   */
  private Combination findCompatibleCombination(List<Combination> combinations,
      ComponentState component) {
    for (Combination comb : combinations) {
      boolean canInsert = validator.canInsert(comb.getSize(), comb.getPosition(), component);
      System.out.print(comb + " ? " + canInsert);

      if (canInsert) {
        System.out.println(" <--- selected");
        return comb;
      } else {
        System.out.println();
      }
    }
    return null;
  }

  /**
   * Linear reverse lookup returning the first key whose value equals the given one; it returns
   * null when nothing matches, including when value is null.
   */
  private static <K, V> K getKey(Map<K, V> map, V value) {
    for (Entry<K, V> e : map.entrySet()) {
      if (e.getValue().equals(value)) {
        return e.getKey();
      }
    }
    return null;
  }

  private void addOptionalComponents(Map<Position, ComponentState> candidatesForReuse) {
    // Entries are removed through the iterator as they are handled, so the map is empty once the
    // loop ends.
    Iterator<Entry<Position, ComponentState>> iterator = candidatesForReuse.entrySet().iterator();
    while (iterator.hasNext()) {
      Entry<Position, ComponentState> entry = iterator.next();
      insertOptional(entry.getKey(), entry.getValue());
      iterator.remove();
    }
  }

  /**
   * Insert optional component. It tries its own position, then the closest
   * legal position in the same column, then smaller heights. The component is
   * deleted if none of these fit.
   */
  private void insertOptional(Position position, ComponentState component) {
    boolean inserted = insertOptionalLegally(position, component);
    if (!inserted) {
      logger
          .info("Could not find space for optional component: " + component + ". Deleting it.");
      component.delete();
    }
  }

  private boolean insertOptionalLegally(Position position, ComponentState component) {
    // An insertion slot never counts as legal for an optional component, even when the validator
    // would accept it.
    boolean positionLegal = !rackController.getNavigator().getSlot(position).isInsertionSlot()
        && validator.canInsert(sizeHelper.findSize(component), position, component);

    if (positionLegal) {
      rackController.setRackElement(position, component, true);
      return true;
    }

    RackNavigator navigator = rackController.getNavigator();
    Rectangle componentSize = sizeHelper.findSize(component);
    Position closestPosition = navigator.findClosestLegalPositionSameColumn(componentSize, position,
        component);

    if (closestPosition != null) {
      rackController.setRackElement(closestPosition, component, true);
      return true;
    } else {
      // Last resort: shrink the height by one legal step and retry the whole procedure, beginning
      // again with the original position.
      StateVar elementHeightVar = sizeHelper.getSizeVar(component, Axis.Y);
      String newHeightValue = retrievePreviousLegalValue(elementHeightVar);
      // An empty string means there is no smaller legal height, which ends the recursion with
      // false. Example: height 10 with legal {1,2,4,10} tries 4, then 2, then 1, then stops.
      if (!newHeightValue.isEmpty()) {
        elementHeightVar.setValue(newHeightValue);
        return insertOptionalLegally(position, component);
      }
    }
    return false;
  }

  private String retrievePreviousLegalValue(StateVar var) {
    String currentValue = var.getValue().toString();
    // Sorting by length first and then lexically gives numeric order for plain non-negative
    // integers, for example "2","4","10" rather than "10","2","4".
    List<String> legalvalues = var.getLegalValues().stream().map(Object::toString)
        .sorted(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()))
        .collect(Collectors.toList());
    int currentValueIndex = legalvalues.indexOf(currentValue);
    // Index 0 (already the smallest) and -1 (current value not among the legal values) both yield
    // the empty string.
    if (currentValueIndex > 0) {
      return legalvalues.get(currentValueIndex - 1);
    } else {
      return "";
    }
  }

  protected Position getPosition(ComponentState cmp) {
    StateVar posVarX = rackController.getPosXVar(cmp);
    // A component without an X position variable is treated as being in column 1; the Y variable
    // is required.
    int coordinateX = posVarX == null ? 1 : StateValueUtils.getInt(posVarX.getValue());
    int coordinateY = StateValueUtils.getInt(rackController.getPosYVar(cmp).getValue());
    return Position.of(coordinateX, coordinateY);
  }

  /**
   * Delete components that were encountered in candidates but not used
   */
  private void deleteUnusedComponents(Map<Position, ComponentState> candidatesForReuse) {
    // Deletes every remaining entry but does not clear the map.
    for (Entry<Position, ComponentState> entry : candidatesForReuse.entrySet()) {
      ComponentState c = entry.getValue();
      logger.warn("Encountered unhandled component during case construction: " + c + ". Deleting it.");
      c.delete();
    }
  }

  /**
   * Delete components that are placed in unavailable slots
   */
  private void deleteComponentsInUnavailableSlots(Map<Position, ComponentState> candidatesForReuse) {
    // Uses the iterator so that deleted entries can be removed from the map while it is being
    // traversed.
    Iterator<Entry<Position, ComponentState>> it = candidatesForReuse.entrySet().iterator();
    while (it.hasNext()) {
      Entry<Position, ComponentState> entry = it.next();
      Rack.Slot slot = rackController.getNavigator().getSlot(entry.getKey());
      if (!slot.isAvailable()) {
        entry.getValue().delete();
        it.remove();
      }
    }
  }

  /**
   * Delete any mandatory component that hasn't yet been used
   */
  private void deleteUnusedMandatoryComponents(Map<Position, ComponentState> candidatesForReuse,
      Collection<ComponentState> currentMandatories) {

    Iterator<ComponentState> it = currentMandatories.iterator();
    while (it.hasNext()) {
      ComponentState c = it.next();

      // Any mandatory still in this collection was not reused by addMandatoryComponents, so it is
      // deleted and its map entry is dropped.
      Position p = getKey(candidatesForReuse, c);

      candidatesForReuse.remove(p);
      c.delete();
    }
  }

  /**
   * Two passes: the first prefers a same-type mandatory already in the element's initial column,
   * and the second takes a same-type one from any other column. It returns null when neither pass
   * finds one.
   */
  private ComponentState getReusableMandatory(ElementDesc elm,
      Map<Position, ComponentState> candidatesForReuse,
      Collection<ComponentState> currentMandatories) {
    // First search candidates which have same and initial x position

    for (ComponentState c : currentMandatories) {
      Position pos = getKey(candidatesForReuse, c);

      if (isSameComponentType(elm, c) && pos.x == elm.getInitPosition().x) {
        currentMandatories.remove(c); // Reuse for one element only
        return c;
      }
    }

    // If none have same and initial x position, then just search same component as
    // element

    for (ComponentState c : currentMandatories) {
      Position pos = getKey(candidatesForReuse, c);

      if (isSameComponentType(elm, c) && pos.x != elm.getInitPosition().x) {
        currentMandatories.remove(c); // Reuse for one element only
        return c;
      }
    }

    // No existing component was available for reuse, return null

    return null;
  }

  private static StateVar getMandatoryVariable(ComponentState comp) {
    // The variable is returned only if it exists and has number value class. The warning below is
    // logged both when it is missing and after the wrong-type error.
    if (comp.getStateVector().existVar(VAR_MANDATORY)) {
      StateVar var = comp.getStateVector().getVar(BaseCase.VAR_MANDATORY);
      if (var.getValueType().getValueClass() == StateConstants.ValueClass.VALCLS_NUMBER) {
        return var;
      } else {
        logger.error("Mandatory variable has wrong value type. Must be integer.");
      }
    }
    logger.warn(
        "Component '" + comp + "' did not have mandatory variable. Will never be considered mandatory.");

    return null;
  }

  private void setMandatory(ComponentState comp, boolean mandatory) {
    StateVar var = getMandatoryVariable(comp);
    if (var != null) {
      // Stored as "1" or "0"; components without a valid variable are left unchanged.
      var.setValue(String.valueOf(mandatory ? 1 : 0));
    }
  }

  protected static boolean isMandatory(ComponentState cmp) {
    StateVar var = getMandatoryVariable(cmp);
    if (var == null) {
      return false;
    }
    return StateValueUtils.getInt(var.getValue()) == 1;
  }

  @Override
  public boolean isHonoured() {
    // Uses &= rather than && so all three checks always run, even after one fails.
    boolean honored = true;
    honored &= areSlotAvailabilityHonored();
    honored &= areMandatoryComponentsHonored();
    honored &= areRestrictionsHonoured();
    return honored;
  }

  private boolean areSlotAvailabilityHonored() {
    for (ComponentState c : rackController.getRackComponents()) {
      RackElement e = rackController.getRackElement(c);
      Rack.Slot slot = rackController.getNavigator().getSlot(e);
      // Fails as soon as any component sits in a slot that is not available.
      if (!slot.isAvailable()) {
        return false;
      }
    }
    return true;
  }

  private boolean areMandatoryComponentsHonored() {
    HashSet<ComponentState> mandatoryInCase = new HashSet<>();
    // Each element must match some rack component by type, position ranges, size ranges and
    // mandatory flag. The first match found is recorded for that element.
    for (ElementDesc elm : insertElms != null ? insertElms : new ArrayList<ElementDesc>()) {
      boolean foundInRack = false;
      for (ComponentState element : rackController.getRackComponents()) {
        if (isSameComponent(elm, element)) {
          mandatoryInCase.add(element);
          foundInRack = true;
          break;
        }
      }
      if (!foundInRack) {
        return false;
      }
    }

    // The reverse direction: every component flagged mandatory must be one of those matched above,
    // so extra mandatories fail the case.
    for (ComponentState rackCmp : rackController.getRackComponents()) {
      if (isMandatory(rackCmp) && !mandatoryInCase.contains(rackCmp)) {
        return false;
      }
    }
    return true;
  }

  private boolean areRestrictionsHonoured() {
    Collection<Role> roles = rackController.getRoles();

    for (Role role : roles) {
      // A role fails the case only if it is not none and is marked illegal.
      if (!role.isNone() && role.isIllegal()) {
        return false;
      }
    }
    return true;
  }

  private boolean isSameComponent(ElementDesc elm, ComponentState cmp) {
    // The mandatory flag is part of the match, so a non-mandatory component never satisfies an
    // element.
    return isSameComponentType(elm, cmp) && isSamePosition(elm, cmp) && isSameSize(elm, cmp) && isMandatory(cmp);
  }

  private boolean isSameComponentType(ElementDesc elm, ComponentState cmp) {
    boolean sameID = elm.getComponent().equals(cmp.getTypeID());
    logger.debug("sameID: {}, BaseCase ID: {}, Component ID: {}", Boolean.toString(sameID),
        elm.getComponent(), cmp.getTypeID());
    return sameID;
  }

  private boolean isSamePosition(ElementDesc elm, ComponentState cmp) {

    int cmpPositionY = StateValueUtils.getInt(rackController.getPosYVar(cmp).getValue());

    boolean sameY = elm.getY().isContained(cmpPositionY);
    logger.debug("sameY: {}, BaseCase ID: {}, Component ID: {}", Boolean.toString(sameY),
        elm.getY(), cmpPositionY);

    StateVar posVarX = rackController.getPosXVar(cmp);
    // Same default as getPosition: a missing X variable means column 1.
    int cmpPositionX = posVarX == null ? 1 : StateValueUtils.getInt(posVarX.getValue());

    boolean sameX = elm.getX().isContained(cmpPositionX);
    logger.debug("sameX: {}, BaseCase ID: {}, Component ID: {}", Boolean.toString(sameX),
        elm.getX(), cmpPositionX);

    return sameY && sameX;
  }

  private boolean isSameSize(ElementDesc e, ComponentState cmp) {

    int cmpHeight = StateValueUtils.getInt(sizeHelper.getSizeVar(cmp, Axis.Y).getValue());

    boolean sameHeight = e.getHeight().isContained(cmpHeight);
    logger.debug("sameHeight: {}, BaseCase ID: {}, Component ID: {}", Boolean.toString(sameHeight),
        e.getHeight(), cmpHeight);

    int cmpWidth = StateValueUtils.getInt(sizeHelper.getSizeVar(cmp, Axis.X).getValue());

    boolean sameWidth = e.getWidth().isContained(cmpWidth);
    logger.debug("sameWidth: {}, BaseCase ID: {}, Component ID: {}", Boolean.toString(sameWidth),
        e.getWidth(), cmpWidth);

    return sameHeight && sameWidth;
  }

  /**
   * Disconnect all components on this rack from it
   */
  private void disconnectAll() {

    Collection<ComponentState> components = rackController.getRackComponents();

    // Disconnect
    List<ComponentState> disconnected = new ArrayList<>();

    for (ComponentState c : components) {
      if (c.disconnectFrom(rack)) {
        disconnected.add(c);
      } else {
        logger.error("Failed disconnecting: " + c);
      }
    }

    // Failures are only logged; construction continues with whatever is still connected.
    if (components.size() != disconnected.size()) {
      logger.error("Failed disconnecting all components from rack during case transition.");
    }
  }

  @Override
  public void refreshBehaviors() {
    // Clears whatever was registered under BEHAVIOR_SOURCE before adding this case's behaviors
    // under the same key.
    behaviorManager.removeBehaviors(BEHAVIOR_SOURCE);
    behaviorManager.addBehaviors(behaviors, BEHAVIOR_SOURCE);
  }

  private void setSize(ComponentState cs, Rectangle size) {
    StateVar varW = sizeHelper.getSizeVar(cs, Axis.X);
    StateVar varH = sizeHelper.getSizeVar(cs, Axis.Y);

    if (varW != null && varH != null) {
      String varWVal = varW.getValue().getID();
      String elmWVal = String.valueOf(size.width());
      String varHVal = varH.getValue().getID();
      String elmHVal = String.valueOf(size.height());

      // Compares value IDs with the target numbers as strings. Both variables are written only if
      // either differs, and nothing changes if either variable is missing.
      if (varWVal.equals(elmWVal) && varHVal.equals(elmHVal)) {
        logger.info("Not setting size on '{}' because size is already {}", cs, size);
      } else {
        logger.info("Setting size on '{}' to {}", cs, size);
        varW.setValue(String.valueOf(elmWVal));
        varH.setValue(String.valueOf(elmHVal));
      }

    } else {
      logger.error("size var X and/or size var Y did not exist on {}", cs);
    }
  }

  private static void setVars(ComponentState cs, ElementDesc e) {
    // Each entry is an [id, value] pair. Unknown variables are skipped with a warning, and a
    // variable is written only when its current value ID differs.
    for (String[] s : e.getVarValues()) {
      String varId = s[0];
      String val = s[1];
      if (cs.getStateVector().existVar(varId)) {

        StateVar var = cs.getStateVector().getVar(varId);

        if (var.getValue().getID().equals(val)) {
          logger.info(
              "Not setting " + varId + "=" + val + " (" + e.getComponent() + ") because value is already '" + val
                  + "'");
        } else {
          logger.info("Setting " + varId + "=" + val + " (" + e.getComponent() + ")");
          var.setValue(val);
        }
      } else {
        logger.warn("Could not find var '" + varId + "' (" + e.getComponent() + ")");
      }
    }
  }

  private static final RackController getRackController(ComponentState cs) {
    // Returns the first frame controller that is a RackController, or null after logging if there
    // is none.
    for (FrameController fc : cs.getFrameControllers()) {
      if (fc instanceof RackController) {
        return (RackController) fc;
      }
    }
    logger.error("There was no rack controller on component: " + cs);
    return null;
  }

  @Override
  public String toString() {
    return BaseCase.class.getSimpleName() + "[name=" + name + ", elms=" + insertElms + "]";
  }
}
