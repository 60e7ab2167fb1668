/*
 * Runs a script as a calculation that yields one result. The caller binds named inputs, then
 * evaluates and gets back the result parameter's string value. Inputs become IN parameters and the
 * result an OUT parameter, all in one collection that the engine runs on. addBindings has to run
 * before evaluateOneResult, because it builds that collection, and each call replaces it. A short
 * quoted prefix of the script identifies it in log messages.
 */
package com.milaren.core.state.calculation;

import com.milaren.core.state.Direction;
import com.milaren.core.system.io.LocalIO;
import com.milaren.core.system.io.LocalIOImplementation;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptEvaluator {
    
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.exporter.chart.sampler.ScriptEvaluator");

    private final Calculation engine;

    private CalcParameterCollection parameterCollection;

    private final String resultid;
    private final String error_descriptor;
    private final Object defaultresult;
    
    
    public ScriptEvaluator(String id, Object defaultresult, String script) {
        this.resultid = id;
        this.defaultresult = defaultresult;
        this.engine = CalculationFactory.createWrappedCalculation(id, script);
        this.error_descriptor = getErrorString(script);
    }
    
    /**
     * If the script cannot be loaded from the URL, this logs and returns early, leaving engine
     * null and the descriptor set to a fixed marker.
     */
    public ScriptEvaluator(String id, Object defaultresult, URL url) {
        this.resultid = id;
        this.defaultresult = defaultresult;
        String script;
        try {
            LocalIO io = new LocalIOImplementation();
            script = io.load(url);
        } catch (IOException ex) { 
            logger.error("Script file for not found. URL={}", url, ex);
            this.engine = null;
            this.error_descriptor = "ERROR";
            return;
        }
        this.engine = CalculationFactory.createWrappedCalculation(id, script);
        this.error_descriptor = getErrorString(script);
    }
    
    /**
     * Keeps at most the first 25 characters, wrapped in quotes; a 40-character script gives a
     * 27-character descriptor.
     */
    private String getErrorString(String script) {
        return "\"" + (script.length() < 25 ? script : script.substring(0, 25)) + "\"";        
    }
    
    
    public void setEnvironment() {
    }
    
    public void addBindings(Map<String, Object> params) {
        this.parameterCollection = createCalcParamSet(params);
    }
    
    private CalcParameterCollection createCalcParamSet(Map<String, Object> params) {
        
        
        CalcParameterCollectionImpl collection = new CalcParameterCollectionImpl();
        
        // The result parameter is added first as OUT and starts with the default value.
        BaseCalcParameter resparam = this.createCalcParameter(this.resultid, Direction.OUT, this.defaultresult);
        collection.add(resparam);
        
        for (String key : params.keySet()) {
            Object ovalue = params.get(key);
            BaseCalcParameter param = this.createCalcParameter(key, Direction.IN, ovalue);
            collection.add( param );
        }        
        return collection;
    }
    
    /**
     * BigDecimal maps to FLOAT and Boolean to BOOLEAN; anything else becomes STRING through
     * toString, so an Integer 7 gives a STRING parameter with value "7".
     */
    private BaseCalcParameter createCalcParameter(String key, Direction dir, Object ovalue) {
        
        if (ovalue instanceof BigDecimal) {
            return StdCalcParameter.create(key, ParameterTypes.FLOAT, dir, ovalue.toString());
        } else if (ovalue instanceof Boolean) {
            return StdCalcParameter.create(key, ParameterTypes.BOOLEAN, dir, ovalue.toString());        
        }  else {
            return StdCalcParameter.create(key, ParameterTypes.STRING, dir, ovalue.toString());
        }
    }

    
    /**
     * Runs the engine on the bound collection, then reads the result back from that same
     * collection by id. A failed run or a missing result parameter is logged and thrown as a plain
     * Exception.
     */
    public String evaluateOneResult() throws Exception {
        
        final boolean ok = this.engine.execute(this.parameterCollection);
        if (!ok) {
            logger.error("Failed to evalutate script '{}'", this.error_descriptor);
            throw new Exception("Error in script");
        }

        CalcParameter result = parameterCollection.getParameter( this.resultid );
        if (result == null) {
            logger.error("The result parameter '{}' has not been defined in script '{}'", this.resultid, this.error_descriptor);
            throw new Exception("Missing result parameters in script : " + this.resultid);
        }

        result.getValueType();
        String value = result.getStringValue();
        return value;
    }
    
}
