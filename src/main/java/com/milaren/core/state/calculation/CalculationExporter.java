package com.milaren.core.state.calculation;

import java.io.IOException;
import java.net.URL;

/**
 * An exporter handles the input and output of calculation parameters to an external program.
 */
public interface CalculationExporter {

    public String getID();

    public String getHolderID();

    /**
     * The no-argument variants use a location the exporter resolves itself, as the file exporter
     * does from its configured file names.
     */
    public boolean inputCalculation() throws IOException;

    public boolean inputCalculation(URL url) throws IOException;

    public void outputCalculation() throws IOException;

    public void outputCalculation(URL url) throws IOException;

   /**
    * Gets a String representation of the calculation which is suitable for
    * passing on to external tools/writing to disk etc.
    *
    * @return The calculation in its string representation or null if no data
    * is available at the moment.
    */
   public String getCalculationData();

   /**
    * Checks if the current calculation is valid.
    *
    * A calculation is invalid when input parameters that are read as calculation
    * results have changed and when the calculation tool/tag have not updated
    * the current calculation results because of this.
    */
   public boolean isValid();
}
