/*
 * Checks completeness by walking every component of the configuration, keeping those whose type of
 * actor is in the configured list, and checking the calculation rule systems on them. init reads
 * the optional toas list, the calculation_names table and the error_details flag, and must run
 * before isComplete. Each invalid selected calculation fails the check and adds message 1. When
 * detailed is on, it also adds message 2 for each invalid constraint of that calculation. The
 * class only checks: doComplete changes nothing and returns true.
 */
package com.milaren.core.complete;

import com.milaren.core.TOAMatcher;
import com.milaren.core.api.Component;
import com.milaren.core.api.StateControl;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.core.state.calculation.CalcController;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Check that the calculations on the matching components are valid. */
public class CheckCalculationsComplete extends CompleterSkeleton {

  private static final Logger logger = LoggerFactory.getLogger("CheckCalculationsComplete");

  private static final String TABLE_CALCS = "calculation_names";
  private static final String LIST_TOA = "toas";

  private static final String CONSTANT_ERROR_DETAILS = "error_details";
  private static final String TABLE_CONDITIONVAR = "conditional_var";
  private static final String TABLE_CONDITIONVALUE = "conditional_value";

  private TOAMatcher calcnamemap = null;
  /**
   * DEFAULT_TOALIST is declared further down but is static, so it is set before any instance field
   * and this starts as ["all"].
   */
  private List<String> toalist = DEFAULT_TOALIST;
  /**
   * Stays true when error_details is absent. Boolean.parseBoolean turns any value other than a
   * case-insensitive "true" into false.
   */
  private boolean detailed = true;

  private static final String MSG_1 =
      "MSG '1': The external calculation (on component[$1]) has not been run with the new input parameters. Please press the button for external calculation.";

  private static final String MSG_2 = "MSG '2': Calculated value for [$1] was not in domain.";

  private static final List<String> DEFAULT_TOALIST = Arrays.asList("all");

  @Override
  protected void init() {
    if (getData().existList(LIST_TOA)) {
      toalist = getData().getListAsStrings(LIST_TOA);
    }
    if (getData().existTable(TABLE_CALCS)) {
      // When the table is absent, calcnamemap stays null and every calculation rule system is
      // checked.
      calcnamemap = new TOAMatcher(getData().getTableAsMap(TABLE_CALCS));
    }

    if (getData().existConstant(CONSTANT_ERROR_DETAILS)) {
      detailed = Boolean.parseBoolean(getData().getConstantValue(CONSTANT_ERROR_DETAILS));
    }
  }

  @Override
  public boolean isComplete() {
    return checkCalculations();
  }

  @Override
  public boolean doCompleteSupported() {
    return false;
  }

  @Override
  public boolean doComplete() {
    return true;
  }

  @Override
  public boolean isCompleteSupported() {
    return true;
  }

  private boolean checkCalculations() {
    boolean iscomplete = true;
    // Uses the full component list from the configuration, so a context set on the completer does
    // not narrow this check.
    for (Component comp : getManager().getConfiguration().getAllComponents()) {
      if (!isToa(comp, toalist)) continue;

      if (!checkConditional(comp)) continue;

      // &= keeps looping after a failure, so every invalid calculation still gets its message.
      iscomplete &= checkCalculationsOn(comp);
    }
    return iscomplete;
  }

  private boolean checkCalculationsOn(Component comp) {
    List<String> calcs = null;
    if (calcnamemap != null) {
      String calcnames = calcnamemap.tryMatch(comp);
      if (calcnames != null) {
        // The regex needs whitespace on both sides of the separator. For example, "a , b" splits
        // into [a, b], while "a,b" stays a single entry "a,b".
        calcs = Arrays.asList(calcnames.split("\\s(,|;)\\s")); // split on , or ; surrounded with spaces
      }
    }

    boolean iscomplete = true;
    for (RuleSystemHandle handle : comp.getStateVector().getRuleSystemHandles()) {
      // only calculation rule systems are checked
      if (handle.getRuleType() != ConstraintSetData.RULE_CALCULATION) continue;
      // The cast relies on RULE_CALCULATION handles holding a CalcController.
      CalcController calc = (CalcController) handle.getRuleSystem();
      // calcs is null when there is no table or no match, and then all calculations are checked. A
      // list that contains "all" also checks every calculation.
      if (calcs != null && !calcs.contains("all") && !calcs.contains(calc.getID())) continue;
      if (calc.isInvalid()) {
        iscomplete = false;
        // The values are the component's id and name; the default template uses $1.
        addMessage(DEFAULT_SEVERITY, "1", new String[] {comp.getID(), comp.getName()}, MSG_1);
        if (detailed) {
          for (Constraint constraint : calc.constraints()) {
            if (constraint.isInvalid()) {
              addMessage(Severity.INFO, "2", new String[] {constraint.getID(), constraint.getName()}, MSG_2);
            }
          }
        }
      }
    }

    return iscomplete;
  }

  private boolean checkConditional(Component comp) {
    String varid = null;
    String testval = null;

    // no condition is configured, so every component passes

    if (varid != null && testval != null) {
      StateControl ctrl = comp.getStateVector().getControl(varid);
      if (ctrl == null) {
        logger.error("Could not find the variable {} on {}", varid, comp.getID());
        return false;
      }
      String val = ctrl.getValue().getID();
      return val.equalsIgnoreCase(testval);
    }

    return true;
  }

  /**
   * Returns true at the first matching type of actor, so an empty list matches no component.
   */
  private static boolean isToa(Component comp, List<String> toas) {
    for (String toa : toas) {
      if (comp.isTypeOfActor(toa)) {
        return true;
      }
    }
    return false;
  }
}
