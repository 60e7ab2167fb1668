/*
 * Reads the script once per calculation, either inline or from a file on the rule path, and looks
 * up the Rhino engine once. Each execute call runs synchronously: it binds the parameters the
 * script reads, evaluates the script, then copies the script's variables back into the parameters
 * it writes, converting by value type. A missing engine or script and a script error all make
 * execute return false. On a CalcParameterCollectionImpl, execute also sets the invalid flags.
 */
package com.milaren.calcscript;

import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.Direction;
import com.milaren.core.state.calculation.CalcInitDatablock;
import com.milaren.core.state.calculation.CalcParameter;
import com.milaren.core.state.calculation.CalcParameterCollection;
import com.milaren.core.state.calculation.CalcParameterCollectionImpl;
import com.milaren.core.state.calculation.Calculation;
import com.milaren.core.state.calculation.ParameterTypes;
import com.milaren.core.system.io.LocalIOImplementation;

import java.io.IOException;
import java.net.URL;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The calculation of calctype "script" (the default): runs the calculation's JavaScript,
 * given inline or in a file found on the rule path, with the javax.script Rhino engine.
 * Each IN parameter is bound under its id; after the run, each OUT parameter takes the
 * value the script left in the variable of the same id.
 */
public class ScriptCalculation implements Calculation {

    private static final Logger logger = LoggerFactory.getLogger(ScriptCalculation.class);

    private static final String ENGINE_NAME = "rhino";

    private final String id;
    private final String script;
    private final ScriptEngine engine;

    public ScriptCalculation(CalcInitDatablock data) {
        this.id = data.getCalculationID();
        this.script = readScript(data);
        // The engine may be null when Rhino is absent; this is only logged here, and every later
        // run then returns false instead of throwing.
        this.engine = new ScriptEngineManager().getEngineByName(ENGINE_NAME);
        if (engine == null) {
            logger.error("No script engine '{}' found for the calculation '{}'", ENGINE_NAME, id);
        }
    }

    /** The inline script, or the content of the script file looked up on the rule path. */
    private String readScript(CalcInitDatablock data) {
        // Any source type other than the file one is taken as inline script text.
        if (data.getScriptSourceType() != ConstraintSetData.SCRIPTSOURCE_FILE) {
            return data.getScript();
        }
        // The rule path is prefixed by plain concatenation, so it must end with its own separator:
        // "rules/" and "a.js" give "rules/a.js". A null rule path counts as empty.
        String rulePath = data.getRulePath() == null ? "" : data.getRulePath();
        String file = rulePath + data.getFileName();
        URL url = data.getResource(file);
        if (url == null) {
            logger.error("Script file '{}' of the calculation '{}' not found", file, id);
            // A null script makes every later run fail.
            return null;
        }
        try {
            return new LocalIOImplementation().load(url);
        } catch (IOException e) {
            logger.error("Unable to read the script file '{}' of the calculation '{}'", url, id, e);
            return null;
        }
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public boolean execute(CalcParameterCollection parameters) {
        boolean ok = run(parameters);
        // The flags are set to the negation of the result, so a failed run marks the parameters
        // invalid and a successful one clears that.
        if (parameters instanceof CalcParameterCollectionImpl) {
            ((CalcParameterCollectionImpl) parameters).setInvalidFlags(!ok);
        }
        return ok;
    }

    private boolean run(CalcParameterCollection parameters) {
        if (engine == null || script == null) {
            logger.error("The calculation '{}' has no script to run", id);
            return false;
        }
        // New bindings on each run keep variables from an earlier run out of this one.
        Bindings bindings = engine.createBindings();
        for (CalcParameter param : parameters) {
            // Bound parameters include IN and any other direction that is not OUT.
            if (param.getFlow() != Direction.OUT) {
                bindings.put(param.getID(), toScriptValue(param));
            }
        }
        try {
            engine.eval(script, bindings);
        } catch (ScriptException e) {
            logger.error("Error in the script of the calculation '{}': {}", id, e.getMessage());
            return false;
        }
        for (CalcParameter param : parameters) {
            if (param.getFlow() != Direction.IN) {
                Object value = bindings.get(param.getID());
                // Rhino may hand back wrapped Java objects, and unwrapping gives the plain Java
                // value for the type checks below.
                if (value instanceof Wrapper) {
                    value = ((Wrapper) value).unwrap();
                }
                // A variable the script left undefined or null leaves the parameter unchanged.
                if (value != null) {
                    setFromScriptValue(param, value);
                }
            }
        }
        return true;
    }

    private static Object toScriptValue(CalcParameter param) {
        ParameterTypes type = param.getValueType();
        if (type == ParameterTypes.FLOAT) {
            return param.getFloatValue();
        }
        if (type == ParameterTypes.INTEGER) {
            return param.getIntValue();
        }
        if (type == ParameterTypes.BOOLEAN) {
            // Only an integer value of exactly 1 becomes true; 0, 2 or -1 all become false.
            return param.getIntValue() == 1;
        }
        return param.getStringValue();
    }

    private static void setFromScriptValue(CalcParameter param, Object value) {
        ParameterTypes type = param.getValueType();
        if (type == ParameterTypes.FLOAT && value instanceof Number) {
            param.setFloatValue(((Number) value).doubleValue());
        } else if (type == ParameterTypes.INTEGER && value instanceof Number) {
            // intValue truncates, so a script result of 2.7 becomes 2.
            param.setIntValue(((Number) value).intValue());
        } else if (type == ParameterTypes.BOOLEAN && value instanceof Boolean) {
            param.setIntValue((Boolean) value ? 1 : 0);
        } else {
            // Reached for string parameters and for any type mismatch, e.g. a FLOAT parameter
            // given "abc" receives it as a string value.
            param.setStringValue(value.toString());
        }
    }
}
