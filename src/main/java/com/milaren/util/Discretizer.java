/*
 * Snaps a state value onto the values of a discrete domain. The constructor converts each domain
 * value to a double and keys a sorted map by it. filter converts its input the same way and picks
 * a map entry according to the behaviour. When no entry applies, it returns the input unchanged.
 */
package com.milaren.util;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueUtils;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Discretizer {

	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.util.Discretizer");
	
	public static enum DiscretizeBehaviour {
		NONE,
		CLOSEST,
		HIGHER,
		LOWER;
	}
	
	
	private final DiscretizeBehaviour behaviour;
	/**
	 * Null when behaviour is NONE or the domain is not discrete. When several values convert to
	 * equal doubles, only the last one is kept.
	 */
	private final NavigableMap<Double,StateValue> map;
	private StateDomain domain;
	
	
	/**
	 * 
	 * @param behaviour
	 * @param stateDomain a discrete domain is mapped to its values; a non-discrete one is kept as is
	 */
	public Discretizer(DiscretizeBehaviour behaviour,StateDomain stateDomain){
		this.behaviour=behaviour;
		if (stateDomain.isDiscrete())
			this.map = fillMapFrom(stateDomain.getList());
		else{
			this.map=null;
			this.domain=stateDomain;
		}
	}
	
	
	
	private NavigableMap<Double,StateValue> fillMapFrom(Collection<StateValue> values){
		if (behaviour==DiscretizeBehaviour.NONE)
			return null;
		
		NavigableMap<Double,StateValue> result = new TreeMap<Double,StateValue>();
		for (StateValue value:values){
			result.put(StateValueUtils.getDouble(value), value);
		}
		return result;
	}
	
	
	
	public StateValue filter(StateValue in){
		if (behaviour==DiscretizeBehaviour.NONE)
			return in;
		
		if (map==null)
			return filterNonDiscrete(in);
		
		Double value = StateValueUtils.getDouble(in);
		
		//switch with behaviours
		Map.Entry<Double, StateValue> entry;
		switch (behaviour) {
			case HIGHER:
				// Takes the smallest key at or above the input, so keys 1.0 and 3.0 with input 2.0
				// give 3.0.
				entry = map.ceilingEntry(value);
				if (entry==null){
					logger.error("no values higher than or equal to {} found in {}",in,map.values());
					return in;
				}
				return entry.getValue();
				
				
			case LOWER:
				// Takes the largest key at or below the input, so the same input gives 1.0.
				entry = map.floorEntry(value);
				if (entry==null){
					logger.error("no values lower than or equal to {} found in {}",in,map.values());
					return in;
				}
				return entry.getValue();
				
				
			case CLOSEST:
				if (map.containsKey(value)){
					return map.get(value);
				}else{
					Map.Entry<Double,StateValue> higher = map.ceilingEntry(value);
					Map.Entry<Double,StateValue> lower = map.floorEntry(value);
					if (lower!=null && higher!=null){
						Double dh = higher.getKey();
						Double dl = lower.getKey();
						// A tie goes to the higher value. With keys 1.0 and 3.0, input 2.0 gives
						// distances 1 and 1, the test is false and 3.0 is returned. Input 1.5
						// gives 1.5 > 0.5 and returns 1.0.
						return (dh - value) > (value - dl)?lower.getValue():higher.getValue();
					}
					if (lower!=null)
						return lower.getValue();
					if (higher!=null)
						return higher.getValue();
					logger.error("no values closest to {} found in {}",in,map.values());
					return in;
				}
				
				
			default:
				return in;
		}
	}



	private StateValue filterNonDiscrete(StateValue in) {
		return null;
	}
	
}
