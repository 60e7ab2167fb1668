/*
 * Looks up named parameters in a CalcParameterCollection and converts them to double or int,
 * turning an absent parameter into a logged ParameterMissingException so callers can abort with
 * one catch.
 */
package com.milaren.core.state.calculation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalcToolbox {
   private static final Logger logger = LoggerFactory.getLogger(
         "com.milaren.core.state.calculation.CalcToolbox" );

   public static class ParameterMissingException extends Exception {};

    /**
     * Fetches a parameter from the provided collection.
     */
   public static CalcParameter fetchParameter(String paramName,
         CalcParameterCollection parameters) throws ParameterMissingException {
      CalcParameter param = parameters.getParameter(paramName);
      // A null lookup is the only failure handled here, and the typed fetchers go through this
      // method, so they never receive a null parameter.
      if (param == null) {
         logger.error("parameter '{}' is missing", paramName);
         throw new ParameterMissingException();
      }
      return param;
   }

   public static double fetchFloatParameter(String paramName,
         CalcParameterCollection parameters) throws ParameterMissingException{
      return fetchParameter(paramName, parameters).getFloatValue();
   }

   public static int fetchIntParameter(String paramName,
        CalcParameterCollection parameters) throws ParameterMissingException {
     return fetchParameter(paramName, parameters).getIntValue();
   }
}
