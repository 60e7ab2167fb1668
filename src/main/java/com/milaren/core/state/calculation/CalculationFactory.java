/*
 * Builds calculations from constraint set data and wraps them in a CalcController. The calc type
 * picks one of four routes: an external calculation bound to an exporter, a class from the
 * standard calculation package, the script calculation class, or a table calculation. Class-based
 * routes load the class by name through reflection and construct it with a CalcInitDatablock built
 * from the state, rule path and resource locator, falling back to a no-argument constructor. Class
 * loading and construction failures are logged and surface as null rather than as exceptions.
 */
package com.milaren.core.state.calculation;

import com.milaren.core.Manager;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.calculation.stdcalculations.TableCalculation;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.io.ResourceLocator;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationFactory {

    private static final Logger logger = LoggerFactory.getLogger(
            "com.milaren.core.state.calculation.CalculationFactory");

    private CalculationFactory() {
    }
   private static final String stdCalculationLibrary=
         "com.milaren.core.state.calculation.stdcalculations.";

   public static String getStdCalculationLibraryPath(){
      return stdCalculationLibrary;
   }

    /**
     * Returns null when no calculation could be made, so callers must check before using the
     * controller.
     */
    public static CalcController create(StateVector state, ConstraintSetData data,
                              Manager manager) {
        Calculation calculation = createCalculation(state, data, manager);
        if(calculation == null) {
            return null;
        }
        return new CalcController(calculation,
                                                data, state);
    }

    /**
     * Creates a script calculation from the given script alone.
     *
     * @param scriptId A unique id for the calculation.
     * @param script The script code.
     */
    public static Calculation createWrappedCalculation(String scriptId, String script) {
        Calculation calculation = null;

      String scriptCalculationName = "com.milaren.calcscript.ScriptCalculation";
        // A missing script class gives null here, which instantiateCalculation passes through as a
        // null result.
        Class<Calculation> calcClass = loadCalculationClass(scriptCalculationName);
        // wrap the script in an init block and pass it as param.
      CalcInitDatablock calcInitDatablock =
            CalcInitDatablock.createSimpleBlock(scriptId, script);
        calculation = instantiateCalculation(calcClass, calcInitDatablock);

        return calculation;
    }

    private static Calculation createCalculation(StateVector state,
                                                         ConstraintSetData data,
                                                         Manager manager) {
        Calculation calculation = null;

      switch(data.getCalcType()) {

            case ConstraintSetData.CALC_EXTERNAL : // external calculation
                calculation = createExternalCalculation(state, data, manager);
                break;

            case ConstraintSetData.CALC_INTERNAL : // custom calculation class
                String calculationClassName = data.getCustomClassName();

                // Custom names are taken relative to the standard package, e.g. a name of Foo
                // loads com.milaren.core.state.calculation.stdcalculations.Foo, so the name is
                // always resolved inside that package.
                calculationClassName = getStdCalculationLibraryPath() +
                      calculationClassName;

                // Only this route wraps loading and construction in a try, so errors from building
                // the init block here are logged rather than thrown.
                try {
                    Class<Calculation> calcClass =
                          loadCalculationClass(calculationClassName);
                    calculation = instantiateCalculation(calcClass, data, state,
                                                         manager);
                } catch (Exception ex) {
                    logger.error("Unable to instantiate calculation '{}'",
                          calculationClassName, ex);
                }
                break;

            case ConstraintSetData.CALC_SCRIPT : // script calculation
                String scriptCalculationName = "com.milaren.calcscript.ScriptCalculation";
                // The script route uses the same fixed class as createWrappedCalculation but
                // passes a full state init block instead of a simple one.
                Class<Calculation> calcClass =
                      loadCalculationClass(scriptCalculationName);
                calculation = instantiateCalculation(calcClass, data, state,
                                                     manager);
                break;

            case ConstraintSetData.CALC_TABLE : // table calculation
                calculation = createTableCalculation(state, data, manager);
                break;

            default:
                logger.error("unrecognized calculationtype : {}", data);
                break;
        }

        return calculation;
    }

    /**
     * Finds the calculation class matching the requested full class name.
     *
     * @param className The requested class name
     * @return The calculation class or null if not found
     */
    private static Class<Calculation> loadCalculationClass(String className) {
        Class<Calculation> result = null;
        try {
            // Only ClassNotFoundException is caught; a missing class gives null.
            result = (Class<Calculation>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            logger.error("Could not find class: {}", className, e);
        }
        return result;
    }

    private static Calculation instantiateCalculation(Class<Calculation> calcClass,
                                                      ConstraintSetData data,
                                                      StateVector state,
                                                      Manager manager) {
        // Same init block contents as the table route: the constraint set data, the state, the
        // manager's rule path and the system's resource locator.
        ResourceLocator locator = manager.getSystem().getResourceLocator();
        CalcInitDatablock calcInitDatablock =
                CalcInitDatablock.createStateBlock( data,
                                                 state,manager.getRulePath(),
                                                 locator);
        return instantiateCalculation(calcClass, calcInitDatablock);
    }

    private static Calculation instantiateCalculation(Class<Calculation> calcClass,
                                                      CalcInitDatablock calcInitDatablock) {
        Calculation calculation = null;

        // A null class short-circuits to a null calculation without a further log entry, since
        // loadCalculationClass has already logged it.
        if(calcClass == null) {
            return calculation;
        }

        // prefer the init block constructor, fall back to the no-argument one
        try {
            // Any failure of the one-argument route, including a missing constructor or an
            // exception thrown inside it, falls through to the no-argument constructor; null comes
            // back only when both fail.
            Constructor<Calculation> constructor =
              calcClass.getConstructor(new Class<?>[] { CalcInitDatablock.class });
            calculation = constructor.newInstance(calcInitDatablock);
        } catch (Exception e) {
            try {
                calculation = calcClass.newInstance();
            } catch (Exception e2) {
                logger.error("Could not make instance of object: {}",
                             calcClass.getName(), e);
                return null;
            }

        }

        return calculation;

    }

    private static Calculation createTableCalculation(StateVector state,
                                                         ConstraintSetData data,
                                                         Manager manager) {
      ResourceLocator locator = manager.getSystem().getResourceLocator();
       CalcInitDatablock calcInitDatablock =
             CalcInitDatablock.createStateBlock( data,
                                                 state,
                                                 manager.getRulePath(),
                                                 locator);
        // Table calculations are built directly, without reflection, so this route cannot fail on
        // class lookup.
        return new TableCalculation(calcInitDatablock);
    }

    private static Calculation createExternalCalculation(StateVector state,
                                                         ConstraintSetData data,
                                                         Manager manager) {
        // The calculation is created first so each exporter can be given it at construction. It is
        // returned even when the exporter type is unknown, but then it has no exporter and is not
        // registered with the state.
        AsyncExternalCalculation calc = new AsyncExternalCalculation();
        CalculationExporter calcExporter = null;
        String calcId = data.getID();
        String holderId = state.getHolder().getID();

        RuntimeEnvironment system = manager.getSystem();
        String exporterType = data.getExporterType();
        // Precondition: the exporter type is non-null; matching ignores case, so "FILE" also
        // selects the file exporter.
        if (exporterType.equalsIgnoreCase("vbis")) {
            String vbisActionId = data.getVbisAction();
            boolean autoInput = data.getAutoInput();

          calcExporter = new CalculationToVBISExporter(calcId, holderId,
                vbisActionId, autoInput, system, manager.getVbisController(),
                calc);
        } else if (exporterType.equalsIgnoreCase("file")) {
            String path = data.getPath();

            // When either name is missing, the data's file name is replaced with a default before
            // the names are read below.
            if(data.getFilein() == null || data.getFileout() == null) {
                String defaultName = "defaultCalculationExchangeName";
                logger.error("Required filename not specied for an external " +
                             "calculation with type=file : {}. Setting it to '{}'",
                             holderId + ":" + calcId,
                             defaultName);
                data.setFileName(defaultName);
            }

            // The names cross over: the data's fileout becomes the file imported from, and filein
            // the file exported to.
            String importfile = createFileName(path, data.getFileout());
            String exportfile = createFileName(path, data.getFilein());

            calcExporter = new CalculationToFileExporter(calcId, holderId,
                    importfile, exportfile, system, calc, state.getHolder(),
                    data.getDeleteAfterRead());
        } else {
            logger.error("unknown exportertype '{}'", exporterType);
        }

        if(calcExporter != null) {
            calc.setCalculationExporter(calcExporter);
            state.addExternalCalculation(calc);
        }

        return calc;
    }

    /**
     * The path is prefixed without adding a separator, e.g. "calc/" and "out.xml" give
     * "calc/out.xml" while "calc" gives "calcout.xml"; a null path leaves the name unchanged.
     */
    private static String createFileName(String path, String file) {

        return path == null ? file : path + file;
    }
}
