package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.value.Interval;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to represent one or several values (of the same type).
 * This is used to keep track of the allowable domain of a given field.
 * 
 * <p>Detailed information of the different type of selection behaviours can be
 * found in {@link StateConstants}.
 * 
 * <p>The generic collator code is found in {@link StateCollator}.
 * 
 * <p>This implementation is also the backbone of the "set" operations. All
 * operations involve set operations (intersection and union) between some list
 * of values and this class.
 * 
 * <p>WARNING: Be aware that certain constructors and methods expose the internal
 * state of the class and thus itself can NOT be trusted to be immutable
 */
public class StateValueSet implements com.milaren.core.api.StateValueSet
{
    private static final Logger logger = LoggerFactory.getLogger(StateValueSet.class.getCanonicalName());
    
    //A list of values. If isDiscrete==true then it is complete
    private List<StateValue> list = null;

    /**
     * Derived on every list reset: true when no element is a multivalue such as an interval or the
     * all-strings value.
     */
    private boolean isDiscrete;
    /**
     * SPECIAL CASE: A special case meaning '*', all possible strings
     */
    private boolean isUnconstrainedSetOfStrings = false; 

    /**
     * Constructor with a mutable list.
     * The parameter is used directly and NOT copied, so be aware of this.
     * 
     * @param newList new list
     */
    public StateValueSet(List<? extends StateValue> newList)
    {
        list = new ArrayList<>();
        // The given list itself becomes the internal list. On null the empty list stays and
        // isDiscrete stays false, so isEmpty() then reports false.
        resetListInternal(newList);
    }

    /**
     * Return the first value in a given list.
     */
    private static StateValue getFirst(List<? extends StateValue> someSet)
    {
        // Throws IndexOutOfBoundsException on an empty list.
        return someSet.get(0);
    }

    /**
     * @param that source object
     * @return a copy of the given set, marked as discrete and not as the set
     * of all strings
     */
    @Deprecated
    public final static StateValueSet copyForDiscreteSet(StateValueSet that)
    {
        StateValueSet newset = new StateValueSet(that);
        // The flags are forced without looking at the list; the next reset derives them from the
        // contents again.
        newset.isDiscrete = true;
        newset.isUnconstrainedSetOfStrings = false;
        return newset;
    }

    public StateValueSet cloneAndFilter(StateValueSet other)
    {
        StateValueSet newset = new StateValueSet(this);
        // The copy is filtered, so this set's list stays as it was.
        newset.intersection(other);
        return newset;
    }

    public StateValueSet cloneAndFilter(List<StateValue> other)
    {
        // The given list becomes the temporary set's list without a copy.
        StateValueSet otherset = new StateValueSet(other);
        return cloneAndFilter(otherset); 
    }

    /**
     * @return a new object with a copy of the list (but not immutable)
     */
    public final StateValueSet copy()
    {
        return new StateValueSet(this);
    }

    /**
     * @param that a object to use as source
     * @return an empty object, which is sort of a copy. Note that only the
     * flags are copied, the list of values is emptied.
     */
    public final static StateValueSet copyToEmpty(StateValueSet that)
    {
        StateValueSet newset = new StateValueSet(that);

        List<StateValue> emptylist = new ArrayList<>();
        // Resetting recomputes the flags from the empty list, so the result is always discrete and
        // never the set of all strings, whatever the source flags were.
        newset.resetListInternal(emptylist);
        return newset;
    }

    /**
     * Copies the list and the flags of the original.
     * 
     * @param that original
     */
    private StateValueSet(StateValueSet that)
    {
        // Only the list container is copied, so the elements are shared with the original while
        // adding or removing in either set leaves the other unchanged.
        list = new ArrayList<>(that.list);
        isDiscrete = that.isDiscrete;
        isUnconstrainedSetOfStrings = that.isUnconstrainedSetOfStrings;
    }

    /**
     * Simply sets a new explicitly given list. 
     * Should only be used (except in this class) when the list really should be
     * overwritten.
     * 
     * @param newList The full new list
     */
    public final void resetList(List<? extends StateValue> newList)
    {
        // A null list is ignored and the current list and flags stay.
        if (newList == null)
        {
            logger.error("called with null, ignored");
            return;
        }
        resetListInternal(newList);
    }
    
    /**
     * This is the internal version of resetList.
     * 
     * @param newList new list
     */
    public final void resetListInternal(List<? extends StateValue> newList)
    {
        if (newList == null)
        {
            logger.error("called with null, ignored");
            return;
        }
        
        // The same list instance is kept, and duplicates are only logged, not removed. Both flags
        // are then derived from the contents: isDiscrete first, because the all-strings flag can
        // only be true for a non-discrete list.
        list = ensureUnique(newList);
        isDiscrete = !containsMultivalue(list);
        isUnconstrainedSetOfStrings = !isDiscrete && list.contains(StateValue.ALL_STRINGS);
    }


    /**
     * A list does contain special value/s to represent many values, e.g. 
     * intervals and the common "all strings".
     * 
     * This is needed to calculate what "class" of list is at present at hand.
     * 
     * @param values the list of values to test
     * @return true there is an "other than single" value in the supplied list
     */
    private final static boolean containsMultivalue(Collection<StateValue> values)
    {
        for (StateValue stateValue : values) {
            // A single multivalue element makes the whole list non-discrete.
            if(StateValueUtils.isMultivalue(stateValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs duplicate elements of the given list; the list itself is returned
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    private static List<StateValue> ensureUnique(List<? extends StateValue> newList)
    {
        try
        {
            // The set is used only to count distinct elements. Example: [a, b, a] gives 3 > 2, so
            // a duplicate is reported.
            LinkedHashSet<StateValue> lhs = new LinkedHashSet<>(newList);
            if (newList.size() > lhs.size())
            {
                logger.error(DebugController.DEV, "ensureUnique - list contains duplicate elements : {}", newList, new Exception("TRACE"));

                int i = 0;
                for (i = 0; i < newList.size(); i++)
                {
                    StateValue check = newList.get(i);
                    // A later index means another equal element follows. With three equal
                    // elements, the first and the second are each reported against the last one.
                    if (newList.lastIndexOf(check) > i)
                        logger.trace("ensureUnique - duplicate element '{}', on positions " + i + " and {}", check, newList.lastIndexOf(check));

                }
            }
        }
        catch (UnsupportedOperationException ex)
        {
            logger.error("Not able to decorate the list. Has class {}", newList.getClass());
        }

        // Unchecked cast: the caller's list instance is returned as is.
        return (List<StateValue>) newList;
    }

    /**
     * Adds 1 value
     * 
     * @param value the value to add
     */
    public void addValue(StateValue value)
    {
        // The flags are not recomputed here, so they keep describing the list as of the last reset
        // even if an interval is added.
        getList().add(value);
    }

    /**
     * @return the list
     */
    @Override
    public List<StateValue> getList()
    {
        // This is the internal list, so changes made through it change this set directly.
        return list;
    }

    /**
     * A list is called long if it has more than 100 elements.
     * 
     * @return true if a long list
     */
    public boolean isLongList()
    {
        // Strictly more than 100: a list of exactly 100 elements is not long.
        if (list.size() > 100)
            return true;
        return false;
    }

    /**
     * Is the given value in the list?
     * 
     * @param value  test parameter
     * @return true/false if value is in the list 
     */
    @Override
    public boolean isIn(StateValue value)
    {
        // The all-strings flag accepts every value of type 2 and nothing else, without looking at
        // the list.
        if (isUnconstrainedSetOfStrings)
        {
            return (StateValueUtils.getValueType(value) == 2);
        }

        // Discrete lists hold only single values, so plain equality suffices.
        if (isDiscrete())
        {
            return list.contains(value);
        }

        if (!StateValueUtils.isNumber(value))
        {
            if (StateValueUtils.getValueType(value) == 2)
            {
                return list.contains(StateValue.ALL_STRINGS);
            }
            else if(StateValueUtils.isInterval(value)){
                return isInIntervals(value);
            }
            else
            {
                logger.error(DebugController.DEV, "Unhandled valuetype '{}'", StateValueFactory.selType(StateValueUtils.getValueType(value)));
                return false;
            }
        }
        else
        {
            // interval in list or equal member in list
            boolean isin = isInIntervals(value);
            if (isin)
            {
                return true;
            }
            logger.trace(DebugController.MARK, "not able to find '{}' of valuetype {} in domain {}", new Object[] { value, StateValueFactory.selType(StateValueUtils.getValueType(value)),
                    this });

            return false;
        }

    }

    /**
     * Checks whether the value is in one of the intervals of the list or
     * equal to one of its single values.
     */
    private boolean isInIntervals(StateValue value)
    {
        // Intervals are tested by containment; every other element must match by value.
        for (StateValue sel : list)
        {
            if (StateValueUtils.isInterval(sel))
            {
                if (StateValueUtils.isInInterval(sel, value))
                    return true;
                continue;
            }

            if (StateCollator.equalValue(sel, value))
                return true;
        }

        return false;
    }

    /**
     * Test if the given value is in the given list, taking interval semantics
     * into account
     * 
     * @param value  the value to look for
     * @param valuelist the list to search in
     * @return true/false 
     */
    public static boolean isIn(StateValue value, Collection<StateValue> valuelist)
    {
        if (valuelist == null)
        {
            logger.error("called with 'null' valuelist");
            return false;
        }
        
        // The exact match is tried first; the interval scan below is done only for numbers.
        if (valuelist.contains(value))
            return true;

        if (StateValueUtils.getValueType(value) == 2 && valuelist.contains(StateValue.ALL_STRINGS))
            return true;

        if (StateValueUtils.isNumber(value))
        {
            // Number values are compared as doubles against both intervals and single elements.
            double val = StateValueUtils.getDouble(value);
            for (StateValue sel : valuelist)
            {

                if (StateValueUtils.isInterval(sel))
                {
                    if (StateValueUtils.isInInterval(sel, val))
                        return true;
                    continue;
                }
                if (StateCollator.equalValue(sel, val))
                    return true;
            }
        }
        return false;
    }

    public void filterSelect(StateValue refvalue)
    {
        filterSelect(refvalue, 1);
    }

    /**
     * Filters the list according to a select behaviour and a reference value.
     * Intervals are cut down to the part that matches the behaviour.
     * 
     * @param refvalue the reference value
     * @param behaviour the select behaviour
     */
    public void filterSelect(StateValue refvalue, int behaviour)
    {
        // Only behaviours 1, 2, 3 and 5 are handled; any other one leaves the list unchanged.
        if (behaviour != 2 
         && behaviour != 3
         && behaviour != 5 
         && behaviour != 1
         )
        {
            logger.error("called with an unsupported behaviour : {}", StateConstants.selectBehaviour(behaviour));
            return;
        }

        if (behaviour == 1)
        {
            if (!isDiscrete)
                isDiscrete = true;

            // Behaviour 1 replaces the list by the reference value even if that value was not in
            // it. The copy into an ArrayList keeps the list mutable for later adds; the reset
            // recomputes isDiscrete, so an interval reference makes the set non-discrete again.
            resetListInternal(new ArrayList<>(Collections.singletonList(refvalue)));
            return;
        }

        List<StateValue> newList = new ArrayList<>();
        for (StateValue val : list)
        {
            StateValue newVal = null;
            if (StateValueUtils.isInterval(val))
            {
                // The interval is cut to the part matching the behaviour; a null result means
                // nothing remains and the interval is dropped.
                newVal = StateValueUtils.intervalIntersection((Interval) val, refvalue, behaviour);
            }
            else
            {
                // Single values are kept whole or dropped: behaviour 2 keeps values not below the
                // reference, 3 keeps values not above it, 5 keeps equal ones.
                if (isSelected(val, refvalue, behaviour))
                    newVal = val;
            }

            if (newVal != null)
                newList.add(newVal);
        }

        resetList(newList);
    }

    /**
     * @param value the value to check
     * @param ref the reference value
     * @param selectBehaviour the select behaviour
     * @return whether the value is selected by the behaviour
     */
    private static boolean isSelected(StateValue value, StateValue ref, int selectBehaviour)
    {
        switch (selectBehaviour)
        {
        case 0:
        case 1:
        case 5:
            return StateCollator.equalValue(value, ref);
        case 2:
            return StateCollator.compare(value, ref) >= 0;
        case 3:
            return StateCollator.compare(value, ref) <= 0;
        default:
            logger.warn("unrecognized selection type : {}", "" + selectBehaviour);
            // Unknown behaviours keep the value rather than drop it.
            return true;
        }
    }
    
    /**
     * Get the intersection between the list, and the parameter. This will be
     * used in all cases to calculate a new domain.
     * 
     * @param interlist the list of values to intersect with
     */
    public void intersection(List<StateValue> interlist)
    {
        List<StateValue> newList;
        if (isUnconstrainedSetOfStrings)
        {
            // The given list becomes this set's list without a copy; later changes through
            // addValue or getList also change the caller's list.
            newList = interlist;
            isUnconstrainedSetOfStrings = false;
        }
        else if (!isDiscrete)
        {
            newList = intersectionInterval(list, interlist);
        }
        else
        {
            newList = intersectionDiscrete(list, interlist);
        }
        resetListInternal(newList);
    }

    /**
     * Intersection between 2 domains.
     * 
     * @param other another set to intersect with
     */
    public void intersection(StateValueSet other)
    {
        if (other == null)
            return;

        List<StateValue> newList;
        if (isUnconstrainedSetOfStrings)
        {
            // When this set stands for all strings it takes over the other set's list instance
            // itself, not a copy, so both sets share one list afterwards and a change through
            // either is seen by both.
            newList = intersectionContinuousStringDomain(other);
            isUnconstrainedSetOfStrings = other.isUnconstrainedSetOfStrings;
            isDiscrete = other.isDiscrete;

        }
        else if (other.isUnconstrainedSetOfStrings) // isDiscrete is ok
        {
            // Intersecting with all strings keeps this set unchanged.
            return;
        }
        else if (isDiscrete)
        {
            if (other.isDiscrete)
            {
                newList = intersectionDiscrete(list, other.list);
            }
            else
            {
                newList = intersectionMixed(list, other);
            }
        }
        else
        {
            if (other.isDiscrete)
            {
                // Only discrete values can survive the filter by this set's intervals, so the
                // result is discrete.
                newList = intersectionMixed(other.list, this);
                isDiscrete = true;
            }
            else
            {
                newList = intersectionInterval(list, other.list);
            }
        }

        // Null only comes from a null list in the other set; this set then stays unchanged.
        if (newList == null)
        {
            logger.error("no new list calculated");
            return;
        }

        resetListInternal(newList);
    }

    /**
     * Union of this and another domain list.
     * 
     * @param other another set from which values shall be added
     */
    public void union(StateValueSet other)
    {
        if (other == null)
            return;

        List<StateValue> newList;
        if (isUnconstrainedSetOfStrings)
        {
            // All strings absorbs any other set, so the list stays as it is.
            newList = list; //dont' care what's in the other
        }
        else
        {
            if (other.isUnconstrainedSetOfStrings)
            {
                // The other set's list instance is taken over directly, so afterwards both sets
                // share and mutate the same list.
                newList = other.getList();
                isUnconstrainedSetOfStrings = true;
                isDiscrete = other.isDiscrete;
            }
            else
            {
                if (isDiscrete)
                {
                    if (other.isDiscrete)
                    {
                        newList = unionDiscrete(list, other.list);
                    }
                    else
                    {
                        newList = unionMixed(list, other);
                    }
                }
                else
                {
                    if (other.isDiscrete)
                    {
                        newList = unionMixed(other.list, this);
                    }
                    else
                    {
                        newList = unionInterval(list, other.list);
                    }
                }
            }
        }

        if (newList == null)
        {
            logger.error("no new list calculated");
            return;
        }

        resetList(newList);
    }
    
    private List<StateValue> intersectionContinuousStringDomain(StateValueSet other)
    {
        if (!other.isUnconstrainedSetOfStrings)
        {
            return other.list;
        }
        else
        {
            return list;
        }
    }

    /**
     * Keeps the values of the other list that are in mylist, taking interval
     * semantics into account.
     * 
     * @param mylist the list to check against
     * @param other the values to filter
     * @return the values of other that are in mylist
     */
    public static List<StateValue> intersectionSemiDiscrete(Collection<StateValue> mylist, Collection<StateValue> other)
    {
        // The result follows the order of other and keeps its duplicates.
        List<StateValue> newList = new ArrayList<StateValue>();
        for (StateValue value : other)
        {
            if (isIn(value, mylist))
                newList.add(value);
        }
        return newList;
    }
 
    /**
     * Implementation for distinct values.
     * 
     * @param mylist the first list
     * @param other the second list
     * @return a list containing all values from the first list that was ALSO in the second list
     */
    public static List<StateValue> intersectionDiscrete(Collection<StateValue> mylist, Collection<StateValue> other)
    {
        if (other == null)
        {
            logger.error("other list is null");
            return null;
        }

        // The result keeps the order of mylist with duplicates removed, e.g. [a, b, c] and [c, a]
        // give [a, c].
        Set<StateValue> s1 = new LinkedHashSet<StateValue>(mylist);

        Set<StateValue> s2 = new HashSet<StateValue>(other);

        s1.retainAll(s2);

        return new ArrayList<StateValue>(s1);
    }

    /**
     * Deal with that one is discrete and the other is an interval.
     * 
     * @param discreteList the discrete values
     * @param interval the set with intervals
     * @return the discrete values that are in the interval set
     */
    private static List<StateValue> intersectionMixed(Collection<StateValue> discreteList, StateValueSet interval)
    {
        List<StateValue> newList = new ArrayList<StateValue>();
        for (StateValue value : discreteList)
        {
            if (interval.isIn(value))
                newList.add(value);
        }
        return newList;
    }

    /**
     * @param mylist the first list
     * @param other the second list
     * @return new list with the new intersecting values
     */
    private static List<StateValue> intersectionInterval(Collection<StateValue> mylist, Collection<StateValue> other)
    {
        List<StateValue> newList = new ArrayList<StateValue>();

        for (StateValue val : mylist)
        {
            for (StateValue valOther : other)
            {
                // Every pair of elements is intersected, so the result can hold up to size times
                // size pieces, and empty overlaps are dropped.
                StateValue newVal = StateValueUtils.intervalIntersection(val, valOther);
                if (newVal != null)
                    newList.add(newVal);
            }
        }
        return newList;
    }


    /**
     * Union for mylist and other
     * @param mylist the first list
     * @param other the second list
     * @return a merged list
     */
    public static List<StateValue> unionDiscrete(Collection<StateValue> mylist, Collection<StateValue> other)
    {
        if (other == null)
        {
            logger.error("other list is null");
            return null;
        }

        // The order is mylist first, then the new values of other, e.g. [a, b] and [b, c] give [a,
        // b, c].
        Set<StateValue> s1 = new LinkedHashSet<StateValue>(mylist);

        Set<StateValue> s2 = new LinkedHashSet<StateValue>(other);

        s1.addAll(s2);

        return new ArrayList<StateValue>(s1);
    }

    /**
     * "Adds" discrete values that are not yet covered by the interval.
     * 
     * @param discreteList the discrete values
     * @param interval the set with intervals
     * @return the values of the interval set plus the uncovered discrete values
     */
    private static List<StateValue> unionMixed(Collection<StateValue> discreteList, StateValueSet interval)
    {
        List<StateValue> newList = new ArrayList<StateValue>();
        // The interval values come first; discrete values follow only if no interval or element
        // already covers them.
        newList.addAll(interval.getList());
        for (StateValue value : discreteList)
        {
            if (!interval.isIn(value))
                newList.add(value);
        }
        return newList;
    }

    /**
     * Simply appends the other list to mylist.
     * 
     * @param mylist the list to add to
     * @param other the values to add
     */
    private static List<StateValue> unionInterval(List<StateValue> mylist, List<StateValue> other)
    {
        logger.error("unionInterval has not been properly implemented");
        mylist.addAll(other);
        return mylist;
    }

    /**
     * Returns a value according to a behavior.
     * 
     * At present only "list" support implemented.
     * 
     * @return the selected value, or null
     */
    public StateValue select(int selectBehaviour)
    {
        switch (selectBehaviour)
        {
        case 4:
            // Only the list behaviour is handled: the first element is returned if it is a single
            // value. An empty list throws IndexOutOfBoundsException.
            StateValue value = getFirst(list);

            if (!StateValueUtils.isInterval(value))
                return value;
            logger.error("not implemented");
            return null;
        default:
            logger.error("only implemented for 'selectbehaviour 'list'");
        }
        return null;
    }

    @Override
    public boolean isDiscrete()
    {
        return isDiscrete;
    }

    /**
     * Returns the size of the internal list.
     * 
     * @return number of elements in list
     */
    public int listSize()
    {
        return list.size();
    }

    public boolean isEmpty()
    {
        // Only a discrete list can be empty in this sense; a list reset to empty is always
        // discrete.
        return isDiscrete && list.isEmpty();
    }

    /**
     * @return whether there is exactly one element in the internal state
     */
    public boolean isUnique()
    {
        boolean onlyOne = list.size() == 1;
        if (!onlyOne)
            return false;

        if (isDiscrete())
            return true;

        //now: One single, continuous
        StateValue first = getFirst(list);
        // In a non-discrete list a single non-interval element counts as unique, while a single
        // interval counts only when it holds one value.
        boolean notInterval = !StateValueUtils.isInterval(first);
        if (notInterval)
        {
            return true;
        }

        boolean isSingleValue = StateValueUtils.isSingleValue(first);
        if (isSingleValue)
            return true;
        return false;
    }

    @Override
    public String toString()
    {
        return list.toString();
    }

    public StateValue getFirst(StateConstants.ValueType valueType)
    {
        // Throws IndexOutOfBoundsException on an empty list; discrete lists and non-interval first
        // elements are returned unchanged.
        StateValue first = getFirst(list);
        if (isDiscrete())
            return first;

        if (isUnconstrainedSetOfStrings)
        {
        }

        if (!StateValueUtils.isInterval(first))
            return first;

        // For lists of (a single) interval, let's give back the one closest to
        // zero.
        double closestToZero = ((Interval) first).closestTo(0);

        if (valueType == StateConstants.ValueType.VAL_FLOAT)
            return StateValueFactory.real(closestToZero);

        else if (valueType == StateConstants.ValueType.VAL_INTEGER)
            return StateValueFactory.integer((int) closestToZero);
        else
        {

            logger.error(DebugController.DEV, "Found an interval value, but valuetype is neither integer, nor float: {}", this);
            // Other value types receive the number as text, e.g. 3.0 becomes "3.0".
            return StateValueFactory.string(Double.toString(closestToZero));
        }
    }
}
