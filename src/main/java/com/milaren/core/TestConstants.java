package com.milaren.core;

import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class which consists of constants which are used for implementing or
 * investigating controversial parts of the engine.
 *
 */
public class TestConstants {

   private static final Logger logger=LoggerFactory.getLogger("com.milaren.core.TestConstants");

   /**
    * Holds static flags only and is never instantiated.
    */
   private TestConstants() {

   }


   /** flag which is true for implementation of pos_1/deriv_tree which will run
    * calculations which are deferred (indexed &lt;0 ) immediately or not.
    */
   public static final boolean TEST_DO_NOT_DEFER_ALL_CALCS_IN_FINISH =false;

   /** flag which specifies if the new scheme for checking SoC on branches is to
    * be used
    */
   public static final boolean TEST_LOADCHECK_NEW =false;


   /**
    * flag to enable the error report "setCalcParameters : Unexpected
    * null-parameter to calculate"
    */
   public static boolean TEST_ENABLE_CALCPARAMETERS_NULL_ERROR = false;

   static {
      // Runs once at class load, so it reflects only the initial value and not later changes to
      // this non-final flag.
      if (!TEST_ENABLE_CALCPARAMETERS_NULL_ERROR) {
         logger.trace(DebugController.MARK,"prototype","<static> Prototype bug fix enabled : Model Error disabled.");
      }
   }

   /**
    *  If true a few certain preprocessing stages which deal with variable
    *  ordering will be performed in detail
    */
   public static boolean TEST_VARIABLE_ORDERING = false;

   /**
    *  If TEST_VARIABLE_ORDERING is true - this flag, if true indicates that java
    *  6 ordering is to be mimicked
    */
   public static boolean VAR_ORDER_JAVA6 = false;

   /** If true any arrays will have their order preserved in the legalvalues
    * when their values change due to a variable change, otherwise the ordering
    * is reinitiated.
    */
   public static boolean TEST_ARRAY_SELECTABLES_AT_PRIORITY = false;

   /** If true the array specific semantics are disabled; this also turns on
    * TEST_ARRAY_SELECTABLES_AT_PRIORITY.
    */
   public static boolean TEST_ARRAY_DISABLE_SEMANTICS = false;

   /**
    * <i>Discontinued cfg-Flag</i>
    *
    *  Controls whether the processing of the sync symbol is to use the old way
    *  of organizing the information about the sync tree, or the vtruntime way
    *  of organizing the information.
    */
   public static boolean TEST_USE_OLD_VTRUNTIME =false;

   private static final String PARAM_ENABLE_JAVA6_ORDER
         = "test_enable_java6_order";
   private static final String PARAM_DEBUG_VARIABLE_ORDER
         = "test_debug_variable_order";

   /** param for the 'prototype fix' which had the effect that some very strict
    *  ordering of variables which were used for some very simple symbols could
    *  be maintained if the flag was true.
    *  <br>
    *  Note that this flag has been deactivated; it is replaced by PARAM_ARRAY_DISABLE_SEMANTICS.<br>
    */
   private static final String PARAM_ARRAY_SELECTABLES_AT_PRIORITY
         = "test_array_selectables_at_priority";

   /** param for the prototyping change that removes all array specific
    *  semantics.  <br>
    *  the cfg-flag is replacing test-flag test_array_selectables_at_priority  <br>
    */
   private static final String PARAM_ARRAY_DISABLE_SEMANTICS
      = "test_array_disable_semantics";

   /** param for TEST_USE_OLD_VTRUNTIME
    */
   private static final String PARAM_USE_OLD_VTRUNTIME
      = "test_use_old_vtruntime";


   /**
    * A flag changes only when its parameter is present; an absent parameter leaves the current
    * value. Any value other than "true" (case-insensitive) sets the flag to false.
    */
   public static void setSystem(RuntimeEnvironment system) {
      String tmp;

      tmp=system.getParameter(PARAM_ENABLE_JAVA6_ORDER,null);
      if (tmp!=null) {
         VAR_ORDER_JAVA6 ="true".equalsIgnoreCase(tmp);
         if (!VAR_ORDER_JAVA6)
            logger.info(DebugController.PROTOTYPE, "Patch to maintain variable ordering from java7 has been disabled, by parameter '{}'",PARAM_ENABLE_JAVA6_ORDER);
         else
            logger.info(DebugController.PROTOTYPE, "Patch to maintain variable ordering from java7 has been enabled, by parameter '{}'",PARAM_ENABLE_JAVA6_ORDER);
      }

      tmp=system.getParameter(PARAM_DEBUG_VARIABLE_ORDER,null);
      if (tmp!=null) {
         TEST_VARIABLE_ORDERING ="true".equalsIgnoreCase(tmp);
         // Only the enabled state is logged; turning it off is silent.
         if (TEST_VARIABLE_ORDERING)
            logger.info(DebugController.PROTOTYPE, "Special flag '{}' enabling debugging of the variable ordering has been turned on", PARAM_DEBUG_VARIABLE_ORDER);
      }

      tmp=system.getParameter(PARAM_ARRAY_SELECTABLES_AT_PRIORITY,null);
      if( tmp!=null) {
         logger.info(DebugController.PROTOTYPE,"Testflag '{}' has been replaced by '{}'", PARAM_ARRAY_SELECTABLES_AT_PRIORITY, PARAM_ARRAY_DISABLE_SEMANTICS);
      }

      // The old parameter's value is the default, so the replaced flag still works when the new
      // one is absent, and the new one overrides it when both are set.
      tmp=system.getParameter(PARAM_ARRAY_DISABLE_SEMANTICS,tmp);
      if (null!=tmp) {
         TEST_ARRAY_DISABLE_SEMANTICS = "true".equalsIgnoreCase(tmp) ;
      }

      // Checks the current flag value, even one set before this call. It only ever forces
      // TEST_ARRAY_SELECTABLES_AT_PRIORITY to true and never resets it to false.
      if( TEST_ARRAY_DISABLE_SEMANTICS ) {
         logger.info(DebugController.PROTOTYPE,"Prototype change of architecture for removing all array specific semantics, has been turned on, by the cfg-flag '{}' ", PARAM_ARRAY_DISABLE_SEMANTICS);
         logger.info(DebugController.PROTOTYPE,"Prototype functionality for using array legalvalues at a priority has been turned on, by the cfg-flag '{}' ", PARAM_ARRAY_DISABLE_SEMANTICS);

         TEST_ARRAY_SELECTABLES_AT_PRIORITY = true ;
      }

      tmp=system.getParameter(PARAM_USE_OLD_VTRUNTIME,null);
      if( null!=tmp ) {
         TEST_USE_OLD_VTRUNTIME="true".equalsIgnoreCase(tmp);
      }

   }


}
