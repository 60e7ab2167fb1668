/*
 * Snaps numbers onto the legal values of a StateValueSet. Setup copies the set into sorted lookup
 * arrays: for a discrete set the numeric values go into reals, with indices recording each one's
 * position in listOfValues; for an interval set the lower and upper bounds go into lows and highs,
 * each sorted separately. filter first accepts any value the set contains, then resolves the rest
 * by behaviour, returning the stored legal value for discrete sets and a new real built from an
 * interval bound for continuous ones. reinit is needed whenever the set should change, since the
 * tables are built only there.
 */
package com.milaren.core;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper class which filters input values through a set of legal values
 *
 */
public class ValueSelector {

   private static final Logger logger=LoggerFactory.getLogger("com.milaren.core.ValueSelector");

   /**
    * Relative tolerance used by compare; 1.0 and 1.0+5E-10 count as equal.
    */
   private static final double EPS=1E-9;

   private double reals[]=null;
   private double highs[]=null;
   private double lows[]=null;
   private int indices[]=null;
   private StateValueSet values;
   private List<StateValue> listOfValues;
   private int length=0;


   public static final int DIS_EQUAL=0;
   public static final int DIS_CLOSE=1;
   public static final int DIS_HIGHER=2;
   public static final int DIS_LOWER=3;

   /**
    * Positions match the DIS_ constants, so both discretizerBehaviour methods translate through
    * this array.
    */
   private static final String DIS_BEHAVIOUR_NAMES[]={
      "equal",
      "closest",
      "higher",
      "lower"//must correspond to numbering above
   };

   /**
    * Scans from the end; "higher" yields 2, while an unknown or null name is logged and falls back
    * to DIS_EQUAL.
    */
   public static final int discretizerBehaviour(String beh) {
      for (int i=DIS_BEHAVIOUR_NAMES.length;--i>=0;) {
         if (DIS_BEHAVIOUR_NAMES[i].equals(beh))
            return i;
      }
      logger.error("unrecognized : {}",beh);
      return DIS_EQUAL;
   }


   public static final String discretizerBehaviour(int type) {
      // Out-of-range numbers give null rather than an exception.
      if (type<0||type>=DIS_BEHAVIOUR_NAMES.length) {
         logger.error("'{}' out of bounds >={}",type,DIS_BEHAVIOUR_NAMES.length);
         return null;
      }
      return DIS_BEHAVIOUR_NAMES[type];
   }


   public ValueSelector(StateValueSet values) {
      reinit(values);
   }

   public void reinit(StateValueSet values) {
      this.values=values;

      setup();
   }

   private void setup() {
      length=values.listSize();

      listOfValues=asList(values);

      if (values.isDiscrete()) {
         indices=new int[length];
         reals=new double[length];

         // Sorting reorders reals and indices together, so indices[k] stays the list position of
         // the k-th smallest value.
         fillTable(values.getList(),reals,indices);
         sortTable(reals,indices);
      } else {
         indices=new int[length];
         highs=new double[length];
         lows=new double[length];

         fillTableIntervals(values.getList());
         // lows and highs are sorted independently, so lows[k] and highs[k] need not belong to the
         // same interval; the continuous filter reads each array on its own.
         sortTable(highs,indices);
         sortTable(lows,indices);
      }
   }

   private List<StateValue> asList(StateValueSet set) {
      return new ArrayList<>(set.getList());
   }

   private static void fillTable(Collection<StateValue> list,double[] reals, int[] indices) {
      int i=0;
      for (StateValue sel:list) {
         if (!StateValueUtils.isNumber(sel)) {
            // The slot keeps its default 0.0, but i still advances so later slots stay aligned
            // with list positions.
            logger.error("found a values which was not a number : {}",sel);
         } else {
            reals[i]=StateValueUtils.getDouble(sel);
            indices[i]=i;
         }
         i++;
      }
   }

   private void fillTableIntervals(Collection<StateValue> list) {
      int i=0;
      for(StateValue value:list) {
         if(StateValueUtils.isInterval(value)) {
            highs[i]=StateValueUtils.getMax(value);
            lows[i]=StateValueUtils.getMin(value);
            indices[i]=i;
         } else if(StateValueUtils.isNumber(value)) {
            logger.trace(DebugController.TEST,"found a value which was not an interval but a simple number: {}",value);
            double val = StateValueUtils.getDouble(value);
            highs[i]=val;
            lows[i]=val;
            indices[i]=i;
         } else {
            logger.error("found a value which was not an interval and not a number: {}",value);
         }
         i++;
      }
   }


   /**
    * Ascending bubble sort that swaps ind alongside v; v {3,1,2} with ind {0,1,2} ends as {1,2,3}
    * and {1,2,0}. Arrays of length 0 or 1 are left untouched.
    */
   private static void sortTable(double[] v, int[] ind) {
      int size=v.length-1;
      for (int i=size-1; i>=0; --i) {

         for (int j=0; j<=i; ++j) {
            if (v[j]>v[j+1]) {
               double tmp=v[j];
               v[j]=v[j+1];
               v[j+1]=tmp;
               int tmpi=ind[j];
               ind[j]=ind[j+1];
               ind[j+1]=tmpi;
            }
         }
      }
   }


   /**
    * Returns the first index whose entry is at least value, or list.length if none; with {1,3,5},
    * value 4 gives 2 and value 6 gives 3. The list must be ascending.
    */
   private static int findHigherIndex(double value, double[] list) {
      int i=0;
      for (i=0; i<list.length&&!(list[i]>=value); ++i) {

      }

      return i;
   }


   public StateValue filter(StateValue in, int behaviour) {
      if(!StateValueUtils.isNumber(in)) {
         logger.error("called with a non-number : {}",in);
         return null;
      }  else {
         // A member of the set is returned as the same object for every behaviour, DIS_EQUAL
         // included.
         if(values.isIn(in)) {
            return in;
         } else {
            if(behaviour==DIS_EQUAL) {
               return null;
            } else {
               double value=StateValueUtils.getDouble(in);
               return filter(value,behaviour);
            }
         }
      }
   }


   public StateValue filter(double value, int behaviour) {
      // exact value match is ok in both cases
      StateValue sel=StateValueFactory.real(value);

      if (values.isIn(sel)) {
         return sel;
      }

      if (values.isDiscrete()) {
         return (filter_discrete(value,behaviour));
      } else {
         return filter_cont(value,behaviour);
      }
   }


   private StateValue filter_cont(double value, int behaviour) {
      logger.trace(DebugController.MARK, "{}",value);

      boolean highvalue=true;
      int lowindex=0;
      int highindex=0;
      switch (behaviour) {

      case DIS_CLOSE:
         // lowindex is the first interval start at or above value and highindex the last interval
         // end below it; with intervals [0,1] and [4,5], value 3 gives lowindex 1 and highindex 0,
         // and since 3-1 exceeds 4-3 the result is 4, while value 2 gives 1. A tie keeps the end
         // below.
         lowindex=findHigherIndex(value,lows);
         highindex=findHigherIndex(value,highs)-1;
         // No end lies below value, so the nearest start above is used; when no start lies above,
         // the largest end is returned instead.
         if (highindex<0) {
            highindex=0;
            highvalue=false;
         } else if (lowindex==length) {
            lowindex=length-1;
         } else if ((value-highs[highindex])>(lows[lowindex]-value)) {
            highvalue=false;
         }
         break;

      case DIS_HIGHER:
         highvalue=false;
         lowindex=findHigherIndex(value,lows);

         if (lowindex>0) {
            // The start just before may equal value within EPS and is taken then; when every start
            // is below value, the largest start is returned after logging.
            if (compare(lows[lowindex-1],value)==0) {
               --lowindex;
            } else if (lowindex==length) {
               logger.error("no values higher than {} found in {}",value,values);
               --lowindex;
            }
         }

         break;

      case DIS_LOWER:
         highvalue=true;
         // find either exact (incl. both limes = case) or just higher
         highindex=findHigherIndex(value,highs);
         // The last end below value is used, or the next end if it equals value within EPS; when
         // none lies below, the smallest end is used after logging.
         --highindex; // this gives either exact or below or one too low;

         if (highindex<length-1) {
            if (compare(highs[highindex+1],value)==0) {
               ++highindex;
            } else if (highindex==-1) {
               logger.error("no values lower than {} found in {}",value,values);
               ++highindex;
            }
         }
         break;

      case DIS_EQUAL:
         return null;

      }

      if (highvalue) {
         return StateValueFactory.real(highs[highindex]);
      } else {
         return StateValueFactory.real(lows[lowindex]);
      }
   }


   private StateValue filter_discrete(double value, int behaviour) {
      logger.trace(DebugController.MARK, "{}",value);

      int index=findHigherIndex(value,reals);

      switch (behaviour) {

      // Picks the nearer of reals[index] and its lower neighbour; with {1,3,5}, value 3.8 gives 3
      // while value 4 keeps 5, since ties go upward. Values beyond the largest give the largest.
      case DIS_CLOSE:
         if (index==length) {
            --index;
         }
         else if (index!=0) {
            if ((reals[index]-value)>(value-reals[index-1])) {
               --index;
            }
         }
         break;

      case DIS_HIGHER:
         if (index>0) {
            if (compare(reals[index-1],value)==0) {
               --index;
            } else if (index==length) {
               logger.error("no values higher than {} found in {}",value,values);
               --index;
            }
         }
         break;

      case DIS_LOWER:
         // find either exact or just higher
         --index; // this gives either exact or below - or one too low;

         if (index<length-1) {
            if (compare(reals[index+1],value)==0) {
               ++index;
            } else if (index==-1) {
               logger.error("no values lower than {} found in {}",value,values);
               ++index;
            }
         }
         break;

      case DIS_EQUAL:
         return null;

      }

      logger.trace(DebugController.MARK, "found {}/{}",index,reals[index]);
      // Maps the sorted position back through indices, so the legal StateValue itself is returned
      // rather than a newly built real.
      return listOfValues.get(indices[index]);
   }

   /**
    * Appends one result per input in order, including null for inputs with no match, and returns
    * vecout itself.
    */
   public List filter(List vecin, List vecout, int behaviour) {
      Iterator iter=vecin.iterator();
      while (iter.hasNext()) {
         StateValue in=(StateValue) iter.next();
         StateValue out=filter(in,behaviour);
         vecout.add(out);
      }
      return vecout;
   }

   private static int compare(double d1, double d2) {
      // The tolerance scales with the magnitude of the operand on the larger side, so values near
      // zero compare almost exactly; compare(0, 1E-12) gives -1.
      if ((d1-d2)>EPS*Math.abs(d1)) {
         return 1;
      } else if ((d2-d1)>EPS*Math.abs(d2)) {
         return -1;
      } else {
         return 0;
      }
   }
}
