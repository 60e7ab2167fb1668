package com.milaren.core;

import com.milaren.core.state.RoleVar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * checker for a rolevar, that will check whether a candidate component is 
 * legal for a rolevar or not.
 *
 */
public class RoleVarLegalChecker {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.RoleVarLegalChecker");
    private final ComponentState source;
    private final RoleVar sourceVar;

    public RoleVarLegalChecker(ComponentState source, RoleVar sourceVar) {
        this.source = source;
        this.sourceVar = sourceVar;
    }

    /** 
     * Checks whether dest is a legal match for sourcevar and whether
     * source (the parent) is a legal match for destvar.
     *  
     * @param dest The candidate state
     * @param destVar The statevariable of the candidate
     * @return true if the candidate is a legal match
     */
    public boolean fits(ComponentState dest, RoleVar destVar) {
        // The candidate's data must be a legal value for the source role.
        boolean sourceLegal = sourceVar.isLegalValue(dest.getData());
        // A null destVar means the candidate has no role pointing back, so only the source side is
        // checked.
        boolean destLegal = (destVar == null || destVar.isLegalValue(source.getData()));
        return sourceLegal && destLegal;
    }

    /**
     * Checks whether compvalue is legal on targetRole and whether the holder of
     * targetRole is legal on slaveRole.
     * 
     * @param compvalue The candidate component
     * @param targetRole The role the candidate would be set on
     * @param slaveRole The role on the candidate pointing back, may be null
     * @return true if the candidate is a legal match
     */
    public static boolean fits(ComponentState compvalue, RoleVar targetRole, RoleVar slaveRole) {
        // Both checks always run, even when the first fails, so each failing side gets its own
        // debug line.
        boolean sourceLegal = targetRole.isLegalComponent(compvalue);
        if (!sourceLegal) {
            logger.debug("fits - New component '{}' is not legal on '{}'.  Legalvalues are : {}", compvalue, targetRole, targetRole.getLegalValues());
        }
        // The holder of targetRole acts as the parent, and its data must be legal on the
        // back-pointing role.
        boolean destLegal = (slaveRole == null || slaveRole.isLegalValue(targetRole.getHolder().getData()));
        if (!destLegal) {
            // slaveRole is non-null here, because destLegal can only be false when slaveRole was
            // given.
            logger.debug("fits - The parent component '{}' is not legal on the slaverole '{}'.  Legalvalues are : {}", targetRole.getHolder(), slaveRole, slaveRole.getLegalValues());
        }

        return sourceLegal && destLegal;
    }
}
