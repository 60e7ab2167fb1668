/*
 * Exports the external calculations attached to components of selected TOAs when completion runs.
 * init reads an optional TOA list and an optional "calculation_name" table from the completer
 * data. doComplete walks all components of the configuration, keeps those that match a listed TOA,
 * and calls outputCalculation on each calculation from the component's state vector. An
 * IOException becomes a logged error and a false result. isComplete reports a constant true, and
 * isCompleteSupported reports false.
 */
package com.milaren.core.complete;

import com.milaren.core.TOAMatcher;
import com.milaren.core.api.Component;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.calculation.CalculationExporter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunCalculationsComplete extends CompleterSkeleton
{

    private static final Logger logger = LoggerFactory.getLogger("RunCalculationsComplete");

    private static final String TABLE_CALCS = "calculation_name";

    private static final String LIST_TOA = "toas";

	private static final String TABLE_CONDITIONVAR = "conditional_var";

	private static final String TABLE_CONDITIONVALUE = "conditional_value";

    private TOAMatcher calcnames = null;

    /**
     * Starts as the single entry "all". DEFAULT_TOALIST is declared below but is static, so it is
     * already set when this instance field is initialised.
     */
    private List<String> toalist = DEFAULT_TOALIST;

    private static final List<String> DEFAULT_TOALIST = Arrays.asList(new String[]
    {
        "all"
    });

	/**
	 * A "toas" list in the data replaces the default, and a "calculation_name" table becomes a
	 * TOAMatcher; without that table, calcnames stays null.
	 */
	@Override
	protected void init()
	{
		if (getData().existList(LIST_TOA))
		{
			toalist = getData().getListAsStrings(LIST_TOA);
		}
		if (getData().existTable(TABLE_CALCS))
		{
			calcnames = new TOAMatcher(getData().getTableAsMap(TABLE_CALCS));
		}
	}

    @Override
    public boolean doComplete()
    {
        try
        {
            return runCalculations();
        }
        catch (IOException e)
        {
            // An IOException stops the export partway: components after the failing one are not
            // exported, and the result is false.
            logger.error("Exception encountered during external calculations", e);
            return false;
        }
    }

    @Override
	public boolean doCompleteSupported()
    {
        return true;
    }

    @Override
	public boolean isComplete()
    {
        return true;
    }

    @Override
	public boolean isCompleteSupported()
    {
        return false;
    }

    private boolean runCalculations() throws IOException {
        boolean flag = true;
        // Iterate over each instance in the current configuration containing the specific
        // calculations to be ran.
        for(Component comp : this.getManager().getConfiguration().getAllComponents())
        {
            // Only run the calculations on components of the configured toas
            if(!isToa(comp, this.toalist))
            {
                continue;
            }
            if(!this.checkConditional(comp))
            {
                return true;
            }
            if(this.calcnames != null)
            {
                String calcname = this.calcnames.tryMatch(comp);
            }
            // Iterate through every calculation for the specific TOA
            Iterator<CalculationExporter> calculations = comp.getStateVector().getExternalCalculations();
            // Each calculation of the component is exported in the iterator's order.
            while(calculations.hasNext()) {
                CalculationExporter calc = calculations.next();
                calc.outputCalculation();
            }
        }
        return flag;
    } // end runCalculations

	private boolean checkConditional(Component comp)
	{
		String varid = null;
		String testval = null;
        if (varid != null && testval != null)
		{
			StateControl ctrl = comp.getStateVector().getControl(varid);
			if (ctrl == null)
			{
                logger.error("Could not find the variable {} on {}", varid, comp.getID());
				return false;
			}
			String val = ctrl.getValue().getID();
			return val.equalsIgnoreCase(testval);
		}
		return true;
	}

	/**
	 * True when the component is of any TOA in the list, stopping at the first match. An empty
	 * list matches nothing, so no calculations would run.
	 */
	private static boolean isToa(Component comp, List<String> toas)
	{
		for (String toa : toas)
		{
			if (comp.isTypeOfActor(toa))
			{
				return true;
			}
		}
		return false;
	}

}
