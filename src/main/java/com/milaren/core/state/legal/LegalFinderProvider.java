/*
 * Chooses a LegalFinder for a component and returns its legal-value map. Optional dataset tables
 * configure four per-component matchers: an insert role ("insertvar"), an insert behavior, and
 * role include and exclude lists, where each list is named by a table entry and read from a
 * dataset list. getBehavior combines the configured behavior with the component's own world and
 * line status, and getFinder turns that behavior into a finder. A new finder is built on every
 * getInsertMap call.
 */
package com.milaren.core.state.legal;

import com.milaren.core.ComponentState;
import com.milaren.core.TOAMatcher;
import com.milaren.core.TOAMatcherGen;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Dataset;
import com.milaren.util.debug.DebugController;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegalFinderProvider {
	
	private final static Logger logger = LoggerFactory.getLogger("com.milaren.core.state.legal.LegalFinderProvider");

	private static final String TABLE_INSERT_VAR = "insertvar";
	private static final String TABLE_INSERT_BEHAVIOR = "insertbehavior";
	private static final String TABLE_STANDARD_INCLUDEROLES = "includeroles";
	private static final String TABLE_STANDARD_EXCLUDEROLES = "excluderoles";
	
	enum InsertBehavior {
		UNKNOWN, 
		DEFAULT, 
		STANDARD, 
		SENSORONLY, 
		LINEMEMBER, 
		LINEOWNER, 
		WORLD, 
		INSERTVAR, 
		TYPICAL,
		NONE,
		;
		
		/**
		 * Matching ignores case, so "sensoronly" and "SensorOnly" both yield SENSORONLY; text that
		 * matches no constant is logged and yields UNKNOWN.
		 */
		static InsertBehavior parse(String txt) {
			String txtupper = txt.toUpperCase();
			for (InsertBehavior behavior : values()) {
				if (behavior.name().toLowerCase().equalsIgnoreCase(txtupper)) return behavior;
			}
			logger.error("parse - unrecognized insertbehavior '{}'", txt);
			return UNKNOWN;
		}
	}
	
	private TOAMatcher insertvarMatcher;
	private TOAMatcherGen<InsertBehavior> behaviorMatcher;
	private ListMatcher includedrolesMatcher;
	private ListMatcher excludedrolesMatcher;
	
	/**
	 * Maps a component to a list of role IDs, used for the include and exclude role filters.
	 */
	private static final class ListMatcher extends TOAMatcherGen<List<String>> {
		
		ListMatcher() {
			super();
		}
		
		/**
		 * Each table row maps a key to a list ID; a row whose list doesn't exist is logged and
		 * dropped, so components matching that key get no list from this matcher; returns null
		 * when the table is absent.
		 */
		private static ListMatcher createListMatcher(Dataset data, String tablename) {
			if (!data.existTable(tablename)) return null;
			ListMatcher matcher = new ListMatcher();
			Map<String, String> map = data.getTableAsMap(tablename);
			for (String toa : map.keySet()) {
				String listid = map.get(toa);
				if (data.existList(listid)) {
					matcher.addMatch(toa, data.getListAsStrings(listid));
				} else {
					logger.error("List '{}' refered to in table '{}' but not found", listid, tablename);
				}
			}
			return matcher;
		}
	}
	
	
	
	public LegalFinderProvider(Dataset data) {
		initData(data);
	}
	
	public LegalFinderProvider() {
		initData(null);
	}
	
	/**
	 * Without a dataset the role matchers stay null, so no include/exclude filtering happens and
	 * every component falls back to the DEFAULT behavior.
	 */
	private void initData(Dataset data) {
		if (data == null) {
			insertvarMatcher = new TOAMatcher();
			behaviorMatcher = new TOAMatcherGen<InsertBehavior>();
			behaviorMatcher.setDefaultMatch(InsertBehavior.DEFAULT);
			return;
		}
		if (data.existTable(TABLE_INSERT_VAR)) {
			insertvarMatcher = new TOAMatcher(data.getTableAsMap(TABLE_INSERT_VAR));
		} 
		if (data.existTable(TABLE_INSERT_BEHAVIOR)) {
			// create a behavior matcher
			Map<String, String> behaviorTable = data.getTableAsMap(TABLE_INSERT_BEHAVIOR);
			behaviorMatcher = new TOAMatcherGen<InsertBehavior>();
			behaviorMatcher.setDefaultMatch(InsertBehavior.DEFAULT);
			for (String key : behaviorTable.keySet()) {
				String value = behaviorTable.get(key);
				InsertBehavior behave = InsertBehavior.parse(value);
				// Skipping the row leaves that key to the matcher's DEFAULT fallback instead of
				// storing UNKNOWN.
				if (behave == InsertBehavior.UNKNOWN) {
					logger.error("Wrong insertbehavior '{}' found for key={}", value, key);
					continue;
				}
				behaviorMatcher.addMatch(key,  behave);
			}
		}
		// Ensures insertvarMatcher and behaviorMatcher are non-null even when their tables are
		// absent, because getInsertMap and getBehavior call them without null checks.
		if (insertvarMatcher == null) insertvarMatcher = new TOAMatcher();
		if (behaviorMatcher == null) {
			behaviorMatcher = new TOAMatcherGen<InsertBehavior>();
			behaviorMatcher.setDefaultMatch(InsertBehavior.DEFAULT);
		}
		initRoleMaps(data);
	}
	
	/**
	 * gets called after the insertvar and behavior matchers are created
	 */
	private void initRoleMaps(Dataset data) {
		if (data.existTable(TABLE_STANDARD_INCLUDEROLES)) {
			includedrolesMatcher = ListMatcher.createListMatcher(data, TABLE_STANDARD_INCLUDEROLES);
		}
		if (data.existTable(TABLE_STANDARD_EXCLUDEROLES)) {
			excludedrolesMatcher = ListMatcher.createListMatcher(data, TABLE_STANDARD_EXCLUDEROLES);
		}
	}
	
	/**
	 * returns an inserter map for a given component. If an insert role is 
	 * configured for the component the LegalMap will only contain that role
	 */
	public LegalMap getInsertMap(BaseComponent component) {
		// When the insertvar table assigns a role to this component, only that control or variable
		// is looked up; otherwise the finder reports all eligible controls.
		String insertrole = insertvarMatcher.tryMatch(component);
		if (insertrole != null) {
			return getFinder(component).legals(insertrole);
		} else {
			return getFinder(component).legals();
		}
	}
	
	public LegalMap getInsertMap(BaseComponent component, String role) {
		return getFinder(component).legals(role);
	}
	
	private LegalFinder getFinder(BaseComponent context) {
		InsertBehavior behavior = getBehavior(context);
		// The role lists reach only DefaultLegalFinder; the sensor-only, world and null finders
		// ignore them.
		List<String> includelist = includedrolesMatcher == null ? null : includedrolesMatcher.tryMatch(context);
		List<String> excludelist = excludedrolesMatcher == null ? null : excludedrolesMatcher.tryMatch(context);
		switch (behavior) {
		case INSERTVAR:
			return new DefaultLegalFinder(context, includelist, excludelist);
		case SENSORONLY:
			return new SensorOnlyLegalFinder(context);
		case LINEMEMBER:
			return new DefaultLegalFinder(context, includelist, excludelist);
		case LINEOWNER:
			return new DefaultLegalFinder(context, includelist, excludelist);
		case NONE:
			return new NullLegalFinder();
		case TYPICAL:
			return new DefaultLegalFinder(context, includelist, excludelist);
		case STANDARD:
			return new DefaultLegalFinder(context, includelist, excludelist);
		case WORLD:
			return new WorldLegalFinder(context);
		default:
			// Behaviors without their own case are logged here, and the DefaultLegalFinder below
			// is returned for them.
			logger.error(DebugController.DEV, "Unhandled insertbehavior '{}'. ", behavior);
		}
		return new DefaultLegalFinder(context, includelist, excludelist);
	}
	
	/**
	 * Precedence: a null context gives NONE; a configured behavior other than DEFAULT wins, with
	 * TYPICAL mapped to STANDARD; otherwise the world component gets WORLD, then line owner, then
	 * line member, then STANDARD. For example, a component with no table entry that is a line
	 * member but not a line owner gets LINEMEMBER.
	 */
	private InsertBehavior getBehavior(BaseComponent context) {
		if (context == null) return InsertBehavior.NONE;
		if (behaviorMatcher != null) {
			InsertBehavior behavior = behaviorMatcher.tryMatch(context);
			if (behavior == null) {
				logger.error(DebugController.DEV, "Should not happen. {} was not matched in behaviorMatcher", context);
				behavior = InsertBehavior.DEFAULT;
			}
			if (behavior == InsertBehavior.TYPICAL) return InsertBehavior.STANDARD;
			if (behavior != InsertBehavior.DEFAULT) {
				return behavior;
			}
		} 
		if (context.isWorld()) return InsertBehavior.WORLD;
		
		if (isLineOwner(context)) {
			return InsertBehavior.LINEOWNER;
		} else if (hasLinkParent(context)) {
			return InsertBehavior.LINEMEMBER;
		} else	return InsertBehavior.STANDARD;
	}

	private boolean isLineOwner(BaseComponent context) {
		// Requires the component to be a ComponentState; any other BaseComponent causes a
		// ClassCastException here and in hasLinkParent.
		ComponentState c = (ComponentState)context;
		return c.isLineOwner();
	}

	private boolean hasLinkParent(BaseComponent context) {
		ComponentState c = (ComponentState)context;
		return c.isLineMember();
	}

}
