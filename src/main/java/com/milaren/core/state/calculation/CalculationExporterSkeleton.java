/*
 * Base exporter that turns the calculation's current parameters into a "calculation" XML tag
 * carrying a timestamp and an invalid attribute, and reads such a tag back into the calculation.
 * Subclasses obtain the outgoing text from getCalculationData and feed returned text or tags to
 * inputParameterTag. The timestamp written on export is the one checkResult compares on import.
 * The last imported collection is what isValid compares the current parameters against.
 */
package com.milaren.core.state.calculation;

import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CalculationExporterSkeleton implements CalculationExporter {

    private static final Logger logger = LoggerFactory.getLogger(
            "com.milaren.core.state.calculation.CalculationExporterSkeleton");

    private final String id;
    private final String holderID;

    private CalcParameterCollectionImpl lastImportedParameters = null;
    private CalcParameterCollectionImpl lastExportedParameters = null;
    private final ExchangedCalculation calculation;

    /**
     * Milliseconds since the epoch of the most recent export; zero until the first one.
     */
    long timestamp = 0;
   public static final String PARAM_SUPPRESS_PARAMETER_CHECK = "extcalc_suppress_inputcheck";
   /**
    * Static, so each constructor whose environment defines the parameter overrides it for every
    * exporter; while true, both the timestamp check and the input parameter comparison on import
    * are skipped.
    */
   private static boolean SUPPRESS_CHECK_FOR_INPUT_VALIDITY = true;

    public CalculationExporterSkeleton(String id, String holderID,
                                        RuntimeEnvironment system,
                                        ExchangedCalculation calculation) {
        this.id = id;
        this.holderID = holderID;
        this.calculation = calculation;

      String tmp = system.getParameter(PARAM_SUPPRESS_PARAMETER_CHECK, null);
      if (tmp != null) { // found in configuration - overloading the default
         // Any value other than a case-insensitive "true" turns the checks on.
         SUPPRESS_CHECK_FOR_INPUT_VALIDITY = "true".equalsIgnoreCase(tmp);
      }
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getHolderID() {
        return holderID;
    }

    @Override
    public boolean isValid() {
        CalcParameterCollectionImpl parameters =
              (CalcParameterCollectionImpl) calculation.getParameters();

        return parameters.inputParametersMatch(lastImportedParameters);
    }

    @Override
    public String getCalculationData() {
        return createOutputString();
    }

    /**
     * Creates a string representation of the current parameters.
     */
    private String createOutputString() {

      CalcParameterCollectionImpl parameters =
          (CalcParameterCollectionImpl) calculation.getParameters();

      if (parameters == null) {
            logger.error("no parameters ready for exporting!");
            return null;
        }

      boolean invalid = false;

      Tag tag = parameters.toXMLTag("calculation");

      timestamp = new Date().getTime();
      tag.setParameter("timestamp", "" + timestamp);
      // The invalid attribute is always written as false on export.
      tag.setParameter("invalid", ""+invalid);
      lastExportedParameters = parameters;
      return tag.toXML();
    }

    /**
     * Parses a string and updates the calculation parameters accordingly.
     *
     * @param result The xml string containing the result
     */
    protected boolean inputParameterTag(String result) {
        Tag tag = stringToTag(result);
        // Unparseable text or a wrong root tag yields false before any parameter is touched.
        if (tag == null) {
            return false;
        }
        return inputParameterTag(tag);
    }

    protected boolean inputParameterTag(Tag tag) {
      CalcParameterCollectionImpl parameters =
          (CalcParameterCollectionImpl) calculation.getParameters();

      if (parameters == null) {
            logger.error("no parameters have been exported");
            return false;
        }
        // The timestamp is checked before an imported collection is built, and input matching is
        // done before the invalid flag is read, so a mismatched result never updates
        // lastImportedParameters.
        boolean flag = checkResult(tag);
        if (!flag) {
            return false;
        }

      CalcParameterCollectionImpl importedParameters =
          new CalcParameterCollectionImpl(tag);
        if(!SUPPRESS_CHECK_FOR_INPUT_VALIDITY &&
              ! parameters.pureInputParametersMatch(importedParameters)){
            logger.error(
                  "imported inputparameters does not match the current parameters");
            return false;
        }

      String invalidstr = tag.getParameter("invalid");
      boolean invalid = "true".equalsIgnoreCase(invalidstr);
      if (invalid) {
         importedParameters.setInvalidFlags(invalid);
      }
      // The import is recorded even when flagged invalid, so isValid compares against it, but only
      // a valid result reaches updateParameters.
      lastImportedParameters = importedParameters;

      if(invalid) {
         logger.warn("Received an invalid calculation result. Ignores it on {}",
               calculation);
         return true; // are not returning false since it is not an error per se
      }

      calculation.updateParameters(importedParameters);
      return true;
    }

    private boolean checkResult(Tag result) {
      if (SUPPRESS_CHECK_FOR_INPUT_VALIDITY) {
         return true;
      }

      String stampStr = result.getParameter("timestamp");
      if(stampStr == null) {
         logger.error("no timestamp in file");
         return false;
      }
      long inputtimestamp = Long.parseLong(stampStr);
      // Negative incoming timestamps pass regardless; any other value must equal the last export.
      // For example, after exporting at 1000, an input of 1000 or -1 passes and 999 fails. A
      // non-numeric value throws NumberFormatException.
      if(inputtimestamp != timestamp && inputtimestamp >= 0) {
         logger.error("different timestamps : {}/{}",timestamp,inputtimestamp);
         return false;
      }
      return true;
    }

    /**
     * Loads an xml string.
     */
    private static Tag stringToTag(String string) {
        Tag tag = null;
        StringReader reader = new StringReader(string);
        try {
            DFParser parser = new DFParser(reader, "ExcternCalculationReader");
            tag = parser.parse();
        } catch (IOException e) {
            logger.error("Error parsing input: {}", string, e);
            return null;
        }
        // A document that parses but has another root name is rejected like a parse error.
        if (!tag.nameIs("calculation")) {
            logger.error("root tag not a Calculation : {}", tag);
            return null;
        }
        return tag;
    }
}
