package com.milaren.core.complete;

import com.milaren.core.ComponentGroup;
import com.milaren.core.TOAMatcherGen;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.core.state.ValueStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class checks whether a set of variables have a certain status. By
 * default, a specified list of status (for which "completion" can be returned)
 * is used, but you can also specify these statuses as constants.
 * <p>
 * If the list "listOkStatus" can be found, then each entry is parsed as a
 * value of the enum {@link ValueStatus}. For example, if you list
 * 'USER','CONSEQUENCE' than this means that the valuestatus of this stateholder
 * may be specified by the user and/or deducted by rulesystem consequences.
 * <p>
 * The values should be the strings as defined in the enum
 * {@link ValueStatus}.
 * <p>
 * If this data is not present, then complete will be true if all contained
 * statecontrols have a valuestatus which may be set by the user and/or by a
 * rulesystem
 * <p>
 * In addition, in order to check only a subset of all stateholders and/or
 * variables, the table "tableTOA" is read. In each line, on the left you put a
 * regex that should match a certain type of components. The first match is
 * used. On the right you put the ID of a list of variables you want to check,
 * or "all" to check all variables. If the table is not found, then all
 * variables of all stateholders are checked. Components matching none of the
 * defined TOA's are not checked.
 * <p>
 * If the table is not there, the default ALL is used and an error is logged.
 * A line referring to a non-existing list is skipped and an error is logged.
 */
public class VerifyStatusComplete extends CompleterSkeleton {

    private static final Logger logger = LoggerFactory.getLogger(VerifyStatusComplete.class.getName());

    private static final String DATA_TABLE_TOAVARS = "tableTOA";
    private static final String DATA_LIST_STATUS = "listOkStatus";
    private static final List<String> ALLVARS = Arrays.asList("All variables");

    private TOAMatcherGen<List<String>> toalists = null;


    private static final ValueStatus[] DEFAULT_STATUS = new ValueStatus[2];
    static {
        DEFAULT_STATUS[0] = ValueStatus.USER;
        DEFAULT_STATUS[1] = ValueStatus.CONSEQUENCE;
    }

    private ValueStatus[] ok_status = DEFAULT_STATUS;

    private static final String MSG_VAR_NOT_COMPLETE = "The variable [$1] on stateholder [$2] has not been set by the user. Current status is [$3]";
    private static final String MSG_HOLDER_NOT_COMPLETE = "The component [$1] has [$2] variable(s) which have not been set by the user";

    private static final String MSG_VAR_INVALID = "The variable [$1] on stateholder [$2] is invalid.";
    private static final String MSG_VAR_ILLEGAL = "The variable [$1] on stateholder [$2] is in an illegal state.";
    private static final String MSG_RULE_INVALID = "The rulesystem [$1] on stateholder [$2] is invalid.";
    private static final String MSG_RULE_ILLEGAL = "The rulesystem [$1] on stateholder [$2] is in an illegal state.";
    private static final String MSG_HOLDER_INVALID = "The component [$1] has [$2] variable(s) which illegal or invalid";

    private static final boolean CHECK_LEGALITY = true;


    @Override
    protected void init() {
        initMessages();
        initToaLists();
        initStatuses();
    }


    private void initMessages() {
        super.addMessageTemplate(MSG_VAR_NOT_COMPLETE, MSG_VAR_NOT_COMPLETE);
        super.addMessageTemplate(MSG_HOLDER_NOT_COMPLETE, MSG_HOLDER_NOT_COMPLETE);

    }


    private void initToaLists() {
        // Without the table toalists stays null, and getVarList then returns ALLVARS for every
        // component.
        if (!getData().existTable(DATA_TABLE_TOAVARS)) {
            logger.error("no tabled named '{}' found. Handling all by default.", DATA_TABLE_TOAVARS);
            return;
        }
        toalists = new TOAMatcherGen<List<String>>();
        Map<String, String> toaMap = getData().getTableAsMap(DATA_TABLE_TOAVARS);
        for (Map.Entry<String, String> entry : toaMap.entrySet()) {
            String toa = entry.getKey();
            String listId = entry.getValue();

            List<String> list;
            // "all" in any letter case maps to the shared ALLVARS instance, which checkControl
            // recognises by identity.
            if ("all".equalsIgnoreCase(listId)) {
                list = ALLVARS;
            } else {
                list = getData().getListAsStrings(listId);
                if (list == null) {
                    logger.error("list '{}' not found. Refered to from {} / {}", listId, DATA_TABLE_TOAVARS, toa);
                    // An entry whose list is missing is dropped, so components matching only that
                    // pattern fall through to later patterns or are not checked.
                    continue;
                }
            }
            toalists.addMatch(toa, list);
        }
    }




    private void initStatuses() {
        if (!getData().existList(DATA_LIST_STATUS)) {
            return;
        }
        List<String> statusList = getData().getListAsStrings(DATA_LIST_STATUS);
        int length = statusList.size();
        // A present list replaces the USER/CONSEQUENCE default entirely; an empty list leaves no
        // accepted status, so any checked variable is reported.
        this.ok_status = new ValueStatus[length];
        for (int i = 0; i < length; i++) {
            String status = statusList.get(i);
            try {
                ok_status[i] = ValueStatus.parse(status);
            } catch (Exception e) {
                logger.error("Could not understand {} as a ValueStatus", status, e);
            }
        }
    }


    @Override
    public boolean isComplete() {
        boolean ok = isCompleteAll();
        return ok;
    }


    @Override
    public boolean isCompleteSupported() {
        return true;
    }


    /**
     * Every component is checked without stopping at the first failure, so each incomplete one
     * gets its own messages.
     */
    private boolean isCompleteAll() {
        boolean result = true;

        Configuration config = super.getConfiguration();
        if (!isCompleteComponent(config.getWorldComponent())) {
            logger.warn("not satisfied on : {}", config.getWorldComponent());
            result = false;
        }
        for (ComponentGroup holder : config.getGroupsIterator()) {
            if (!isCompleteComponent(holder)) {
                logger.warn("not satisfied on : {}", holder);
                result = false;
            }
        }
        for (Object element : config.getAllComponents()) {
            // Elements of getAllComponents() must be BaseComponent, otherwise the cast throws
            // ClassCastException.
            BaseComponent holder = (BaseComponent) element;
            if (!isCompleteComponent(holder)) {
                logger.warn("complete criterium not satisfied on : {}", holder);
                result = false;
            }
        }
        return result;
    }


    private boolean isCompleteComponent(BaseComponent holder) {
        List<String> varlist = getVarList(holder);
        // A null list means no TOA pattern matched this component, so it is skipped and counts as
        // complete.
        if (varlist == null) {
            return true;
        }

        int count = 0;
        int illcount = 0;

        for (StateControl control : holder.getStateVector().getPublicList()) {
            if (!checkControl(control, varlist)) {
                continue;
            }
            if (!isCompleteControl(control)) {
                logger.warn("isComplete.holder on '{}'. Found not complete variable : {}", holder.getID(), control.getID());
                addMessage(Severity.WARN, MSG_VAR_NOT_COMPLETE, new String[] {
                        control.getID(), holder.getID(), control.getValueStatus().toString()
                }, MSG_VAR_NOT_COMPLETE);
                count++;
            }
            if (CHECK_LEGALITY) {
                // Checked for every variable in the list, whether or not its status is accepted;
                // as with rule systems, illegal wins over invalid.
                if (control.isIllegal()) {
                    logger.warn("isComplete.holder on '{}'. Found illegal variable : {}", holder.getID(), control.getID());
                    addMessage(Severity.WARN, MSG_VAR_ILLEGAL, new String[] {
                            control.getID(), holder.getID()
                    }, MSG_VAR_ILLEGAL);
                    illcount++;
                } else if (control.isInvalid()) {
                    logger.warn("isComplete.holder on '{}'. Found invalid variable : {}", holder.getID(), control.getID());
                    addMessage(Severity.WARN, MSG_VAR_INVALID, new String[] {
                            control.getID(), holder.getID()
                    }, MSG_VAR_INVALID);
                    illcount++;
                }
            }
        }


        if (CHECK_LEGALITY) {
            Collection<RuleSystemHandle> rulelist = holder.getStateVector().getRuleSystemHandles();
            for (RuleSystemHandle rulehandle : rulelist) {
                // Only rule systems held directly on this component are checked; handles that are
                // references are skipped.
                if (rulehandle.isReference()) {
                    continue;
                }
                RuleSystem rules = rulehandle.getRuleSystem();
                // Illegal takes precedence over invalid, so each rule system adds at most one to
                // illcount.
                if (rules.isIllegal()) {
                    logger.warn("isComplete.holder on '{}'. Found illegal rulesystem : {}", holder.getID(), rules.getID());
                    addMessage(Severity.WARN, MSG_RULE_ILLEGAL, new String[] {
                            rules.getID(), holder.getID()
                    }, MSG_RULE_ILLEGAL);
                    illcount++;
                } else if (rules.isInvalid()) {
                    logger.warn("isComplete.holder on '{}'. Found invalid rulesystem : {}", holder.getID(), rules.getID());
                    addMessage(Severity.WARN, MSG_RULE_INVALID, new String[] {
                            rules.getID(), holder.getID()
                    }, MSG_RULE_INVALID);
                    illcount++;
                }
            }
            if (illcount > 0) {
                addMessage(Severity.WARN, MSG_HOLDER_INVALID, new String[] {
                        holder.getID(), illcount + ""
                }, MSG_HOLDER_INVALID);
            }
        }

        if (count > 0) {
            addMessage(Severity.WARN, MSG_HOLDER_NOT_COMPLETE, new String[] {
                    holder.getID(), count + ""
            }, MSG_HOLDER_NOT_COMPLETE);
        }
        // Only unaccepted statuses decide the result; illegal or invalid variables and rule
        // systems add warnings but never make a component incomplete.
        return count == 0;
    }



    private boolean isCompleteControl(StateControl control) {
        ValueStatus status = control.getValueStatus();
        // Identity comparison against each accepted status; the default accepts USER and
        // CONSEQUENCE.
        for (ValueStatus okStatus : ok_status) {
            if (status == okStatus) {
                return true;
            }
        }
        return false;
    }



    private boolean checkControl(StateControl control, List<String> list) {
        // Only the ALLVARS sentinel itself means "check everything"; the comparison is by
        // identity, so a data list that merely contains "All variables" is matched by name like
        // any other list.
        if (list == ALLVARS) {
            return true;
        }
        for (String name : list) {
            if (control.getID().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }


    private List<String> getVarList(BaseComponent holder) {
        if (toalists == null) {
            return ALLVARS;
        }
        return toalists.tryMatch(holder);
    }

}
