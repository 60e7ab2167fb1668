/*
 * Holds calculation parameters that can be read and replaced as one collection.
 */
package com.milaren.core.state.calculation;

public interface ExchangedCalculation {
    public CalcParameterCollection getParameters();
    public void updateParameters(CalcParameterCollection cpc);
}
