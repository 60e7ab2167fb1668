/*
 * Holds the settings needed to build a Constraint, including rollback, domain, discretizer and
 * selection behaviour, constraint and geometry types, zone and BVH indexes, priorities and an
 * optional restriction. Several string setters turn text into an enum or number and log an error
 * instead of throwing on unrecognized input. Priorities live either as a reference id or as a
 * resolved map; getPriorities resolves the reference on first use and caches the map.
 */
package com.milaren.core.proto;

import com.milaren.core.state.Constraint;
import com.milaren.core.state.StateConstants;
import com.milaren.reader.ParserUtil;
import com.milaren.util.Discretizer;
import com.milaren.util.debug.DebugController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This struct represents all the data that is needed to construct a Constraint object.
 */
public class ConstraintData extends StateData {
	private final static Logger logger = LoggerFactory.getLogger(ConstraintData.class);

	/**
	 * This is an index into Constraint.ROLLBACK_NAMES and stays 1 unless setRollbackBehaviour
	 * finds a matching name.
	 */
	public int rollback = 1;
    public boolean unsetAtNone = false;

    public String ruleRef = null;
	private int domainMode = 0;

    public String geoUnitId = null;
    public String jid = null;

    public float cdScale = 1.0f;

	private String behaviour = null;

    /**
     * parseIndex returns this for the text all, for the zone index as well as the BVH index.
     */
    public static final int BVHINDEX_ALL = -1; // for all BVH defined
    private int zoneindex = 0;
    private int bvhindex = 0;

	public ConstraintData() {
		super(StateConstants.ElementType.ET_CONSTRAINT);
	}

	protected ConstraintData(String id, String name) {
		super(id, name, StateConstants.ElementType.ET_CONSTRAINT);
	}

	public ConstraintData(StateConstants.ElementType elementType) {
		super(elementType);
	}

    public void setRuleRef(String param) {
        this.ruleRef = param;
    }

	private Discretizer.DiscretizeBehaviour discretizerbehaviour = Discretizer.DiscretizeBehaviour.NONE;

	public void setDiscretizerBehaviour(String beh) {
		// 'equal' is an obsolete value and is ignored
		if (beh.equalsIgnoreCase("equal")) {
			logger.warn("called with 'equal'. An artifact of obsolete format and ignored.");
			return;
		}

		// Enum.valueOf throws IllegalArgumentException for an unknown name, so here bad input ends
		// in an exception instead of a log entry; beh must not be null.
		this.discretizerbehaviour = Discretizer.DiscretizeBehaviour.valueOf(beh.toUpperCase());
	}

	public Discretizer.DiscretizeBehaviour getDiscretizerBehaviour() {
		return this.discretizerbehaviour;
	}

	private int selectbehaviour = 0;

	public void setSelectBehaviour(String beh) {
		// A non-zero result is stored without further checks; the check below treats 0 as
		// unrecognized unless the name was none, but keeps the 0.
		this.selectbehaviour = StateConstants.selectBehaviour(beh);

		// 0 is only expected for 'none'
		if ((this.selectbehaviour == 0) && !beh.equalsIgnoreCase("none"))
			logger.error("unrecognized : {}", beh);
	}

	public int getSelectBehaviour() { return this.selectbehaviour; }

    public boolean referenceDomain = false;

	private StateConstants.ConstraintType contype;

	public void setReferenceDomain(boolean flag) {
		this.referenceDomain = flag;
	}

	public void setUnsetAtNone(boolean flag) {
		this.unsetAtNone = flag;
	}

	public void setRollbackBehaviour(String rb) {
		// The names are scanned from the last index down using case-sensitive equals. For example,
		// with three names and rb equal to ROLLBACK_NAMES[2], the first pass decrements i to 2,
		// matches and sets rollback to 2. With no match, rollback keeps its previous value.
		int i = Constraint.ROLLBACK_NAMES.length;
		while (i > 0) {
			if (Constraint.ROLLBACK_NAMES[--i].equals(rb)) {
				this.rollback = i;
				break;
			}
		}
		logger.trace(DebugController.MARK, "setRollbackBehaviour set with : {} on {}", rb + "/" + this.rollback, getName());
	}

	public StateConstants.ConstraintType getConstraintType() { return this.contype; }

	public void setConstraintType(StateConstants.ConstraintType type) {
		this.contype = type;
	}

	public void setConstraintType(String str) {
		try {
			// Uppercasing lets geometry match GEOMETRY. Any failure, including a null str, is
			// caught and logged and leaves the previous contype.
			this.contype = StateConstants.ConstraintType.valueOf(str.toUpperCase());
		} catch(Exception e) {
			logger.error("constraintType for {} - not recognized : {}", getName(), str);
		}
	}

	private StateConstants.GeoConstraintType geocontype;
	public void setGeoConstraintType(StateConstants.GeoConstraintType type) { this.geocontype = type; }
	public StateConstants.GeoConstraintType getGeoConstraintType() { return this.geocontype; }

	public void setGeoConstraintType(String str) {
		// A different or still-null contype is logged and replaced by GEOMETRY, and the
		// replacement stays even if the subtype below fails to parse.
		if (this.contype != StateConstants.ConstraintType.GEOMETRY) {
			logger.error("constrainttype MUST be 'geometry'. Set to : {} on {}", str, this);
			this.contype = StateConstants.ConstraintType.GEOMETRY;
		}

		try {
			this.geocontype = StateConstants.GeoConstraintType.valueOf(str.toUpperCase());
		} catch(Exception e) {
			logger.error("geoconstraintType for {} - not recognized : {}", getName(), str);
		}
	}

	public int getDomainMode() {
		return this.domainMode;
	}

	public void setDomainMode(String mode) {
		this.domainMode = Constraint.domainMode(mode);
	}

	public void setBehaviour(String s) {
		this.behaviour = s;
	}

	public String getBehaviour() {
		return this.behaviour;
	}

    public int getZoneIndex() {
        return zoneindex;
    }
    public int getBVHIndex() {
        return bvhindex;
    }
    
    public void setZoneIndex(String zone) {
    	this.zoneindex = parseIndex(zone);
    }

    public void setBVHIndex(String index) {
    	this.bvhindex = parseIndex(index);
    }

    private int parseIndex(String index) {
    	// All in any case gives BVHINDEX_ALL (-1); any other text goes to ParserUtil.parseInt, so
    	// index must not be null.
    	if (index.equalsIgnoreCase("all"))
    		return BVHINDEX_ALL;
    	else
    		return ParserUtil.parseInt(index);
    }

	private String prioritiesRef;
	/**
	 * Keyed by lowercased name; null until set from a Table directly or resolved by getPriorities
	 * from prioritiesRef.
	 */
	private Map<String,Integer> priorities;
	
	public void setPriorities(String prioritiesRef) {
		this.prioritiesRef = prioritiesRef;
	}
	
	private void setPriorities(Map<String, Integer> priorities) {
		this.priorities = priorities;
	}

	public void setPriorities(Table priTable) {
		Map<String, String> map = priTable.getTable();
		Map<String, Integer> result = new HashMap<String, Integer>(map.size());
		
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Keys that differ only by case collapse into one, and the value that comes later in
			// the table's iteration order wins.
			String key = entry.getKey().toLowerCase();
			String value = entry.getValue();
			Integer pri = 0;
			try {
				// For example, a table {High=5, Low=x} yields {high=5, low=0} and logs an error
				// for low.
				pri = Integer.valueOf(value);
			} catch(NumberFormatException e) {
				// TODO: what do we do with failing strings, ignore, die, warn??
				logger.error("Could not understand priority {}={} in {}. Setting to 0.",
						new Object[]{key, value, this.getID()}, e);
			}			
			result.put(key, pri);
		}
		setPriorities(result);
		// This overwrites prioritiesRef with the constraint id and table id joined by a colon;
		// getPriorities reads the reference only while the map is null, so this value is not
		// resolved.
		setPriorities(this.getID()+":"+priTable.getID());
	}

	public Map<String, Integer> getPriorities() {
		// With no map and no reference the result is null. Otherwise resolveRef must yield a Table
		// for the cast to succeed. A missing table logs an error and returns null without caching,
		// so each later call retries. A found table is converted and cached.
		if (null == this.priorities) {
			// try to find the reference if present
			if (null == this.prioritiesRef)
				return null;

			// try to find the id reference
			final Table priTable = (Table)resolveRef(this.prioritiesRef);
			if (priTable == null) {
				logger.error(DebugController.MODEL, "On constraint={}: Could not find reference to priorities with id={}", this.getID(), this.prioritiesRef);
				return null;
			}
			setPriorities(priTable);
		}
		return this.priorities;
	}

	public void setSimpleConstraintType(StateConstants.SimpleConstraintType consimpleConstant) {
	}
	
	
	private RestrictionData restriction = null;

	public void setRestriction(RestrictionData restriction) {
		this.restriction = restriction;
	}
	
	public RestrictionData getRestriction() {
		return this.restriction;
	}
	
	/** Information required for Restrictions. */
	public static class RestrictionData {
		public static final int RESTRICT_LIST = 1;
		public static final int RESTRICT_DOMAIN = 2;
		public static final int RESTRICT_CHAIN = 3;
		
		/**
		 * This field is public and mutable; getList and getChainin return null unless the instance
		 * came from the list or chain constructor respectively.
		 */
		public int type = RESTRICT_DOMAIN;
		private List<String> list;
		private String chainin;
		
		public boolean isList() { return type == RESTRICT_LIST; }
		public boolean isChain() { return type == RESTRICT_CHAIN; } 
		public boolean isDomain() { return type == RESTRICT_DOMAIN; }
		
		public List<String> getList() { return list; }
		public String getChainin() { return chainin; }
		
		private int priority = 100;
		public void setPriority(int pri) {
			this.priority = pri;
		}
		public int getPriority() {
			return this.priority;
		}
		
		public RestrictionData(List<String> list) {
			this.type = RESTRICT_LIST;
			this.list = list;
		}
		
		public RestrictionData() {
			this.type = RESTRICT_DOMAIN;
		}
		
		public RestrictionData(String chainin) {
			this.type = RESTRICT_CHAIN;
			this.chainin = chainin;
		}
	}

	private boolean intersectLegals = false;
	public boolean intersectLegals() { return this.intersectLegals; }
    public void setIntersectLegals(boolean flag) {
        this.intersectLegals = flag;
    }
};
