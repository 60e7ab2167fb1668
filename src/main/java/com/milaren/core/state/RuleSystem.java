/*
 * Contract for a rule system. It exposes its type and subtype, looks up a constraint by string or
 * lists them all, and can be reset, enabled, disabled and finished. It also reports illegal and
 * invalid status and supplies save and debug information.
 */
package com.milaren.core.state;

import com.milaren.util.Selectable;

import java.util.Collection;
import java.util.List;

public interface RuleSystem extends Selectable {

    int getRuleType();

    String getRuleSubtype();

    Constraint getConstraint(String string);

    Collection<Constraint> constraints();

    void reset();

    boolean isIllegal();

    boolean isInvalid();

    boolean isEnabled();

    void setEnabled(boolean b);

    boolean finish();

    String getNativeSaveInfo();

    List<List<String>> getDebugStateInfo();

    String getDebugStateFormatString();

}
