package com.milaren.core.state.calculation;

/**
 * A calculation represents a generic way of calculating constraint values.
 * There are two types of calculations - local (executed inhouse) and by an external software.
 *
 * Implementations are expected to support a constructor with a
 * CalcInitDatablock as its only parameter, or a no-argument constructor.
 */
public interface Calculation {

   /**
    * CalculationFactory instantiates implementations by reflection. It tries the CalcInitDatablock
    * constructor before the no-argument one.
    */
   public boolean execute( CalcParameterCollection parameters );

   /**
    * Checks if the calculation should run asynchronously.
    *
    * @return True if the calculation should run asynchronously, otherwise false.
    */
   public boolean isAsync();
}
