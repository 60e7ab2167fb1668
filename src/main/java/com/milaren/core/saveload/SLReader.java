/*
 * Turns a parsed tag tree back into save-load objects. parseConfiguration walks the root tag's
 * direct children, sends each one by name to a parse helper, and gathers the results into one
 * SLConfiguration. parseClip does the same for the smaller set of names a clip accepts.
 * Components, groups, world and system all share the helpers that pull rule systems from an
 * additionaldata child and vars from a state child. Children with unknown names are logged and
 * skipped rather than ending the load.
 */
package com.milaren.core.saveload;

import com.milaren.core.saveload.clipboard.SLClip;
import com.milaren.reader.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SLReader {
	private static final Logger logger = LoggerFactory.getLogger(SLReader.class);

	private static final String TAG_WORLD = "world";
	private static final String TAG_SYSTEM = "system";
	private static final String TAG_SCENEINFO = "sceneinfo";
	private static final String TAG_GROUP = "group";
	private static final String TAG_COMPONENT = "component";
	private static final String TAG_SUBSYSTEM = SLSubSystem.TAG_SUBSYSTEM;
	private static final String TAG_CUSTOMFIELDS = "customfields";
	private static final String TAG_COMPONENTVAR = "cv";
	private static final String TAG_VAR = "v";
	private static final String TAG_RULESYSTEM = "rulesystem";
	private static final String TAG_ADDITIONALDATA = "additionaldata";
	private static final String TAG_STATE = "state";
	private static final String TAG_MEASUREMENTS = "measurements";
	private static final String TAG_DATASOURCES = "datasources";

	SLReader() {
	}

	/**
	 * World, system, sceneinfo and customfields stay null when absent, and a later tag of the same
	 * name replaces an earlier one. Components, subsystems and groups accumulate in document
	 * order.
	 */
	SLConfiguration parseConfiguration(Tag roottag) {
		SLRoot root = new SLRoot(roottag);
		SLWorld world = null;
		SLSystem system = null;
		SLSceneInfo sceneInfo = null;
		SLCustomFields customFields = null;
		List<SLGroup> groups = new ArrayList<SLGroup>();
		List<SLComponent> components = new ArrayList<SLComponent>();
		List<SLSubSystem> subSystems = new ArrayList<SLSubSystem>();
		List<SLMeasurement> measurements = new ArrayList<SLMeasurement>();
		List<SLDataSource> shadowcolumns = new ArrayList<SLDataSource>();

		for (Tag tag : roottag) {
			if (tag.nameIs(TAG_COMPONENT)) {
				components.add(parseSLComponent(tag));
			} else if (tag.nameIs(TAG_SUBSYSTEM)) {
				subSystems.add(parseSLSubSystem(tag));
			} else if (tag.nameIs(TAG_GROUP)) {
				groups.add(parseSLGroup(tag));
			} else if (tag.nameIs(TAG_SCENEINFO)) {
				sceneInfo = new SLSceneInfo(tag);
			} else if (tag.nameIs(TAG_WORLD)) {
				world = parseSLWorld(tag);
			} else if (tag.nameIs(TAG_SYSTEM)) {
				system = parseSLSystem(tag);
			} else if (tag.nameIs(TAG_CUSTOMFIELDS)) {
				customFields = new SLCustomFields(tag);
			} else if (tag.nameIs(TAG_MEASUREMENTS)) {
				// A second measurements tag replaces the list from the first rather than adding to
				// it. The same holds for datasources below.
				measurements = parseSLMeasurements(tag);
			} else if (tag.nameIs(TAG_DATASOURCES)) {
				shadowcolumns = parseSLDataSources(tag);
			} else {
				// The name is logged and the loop carries on, so the configuration is still built
				// from whatever else was read.
				logger.error("Unknown Tag: {}", tag.getName());
			}
		}
		return new SLConfiguration(root, world, system, sceneInfo, customFields,
										   groups, components, subSystems,  measurements, shadowcolumns);

	}

	/**
	 * Accepts only component, sceneinfo and world children. The returned SLClip is built from the
	 * parsed components.
	 */
	SLClip parseClip(Tag roottag, boolean normalize) {
		new SLRoot(roottag);
		SLWorld world = null;
		SLSceneInfo sceneInfo = null;
		List<SLComponent> components = new ArrayList<SLComponent>();
		for (Tag tag : roottag) {
			if (tag.nameIs(TAG_COMPONENT)) {
				components.add(parseSLComponent(tag));
			} else if (tag.nameIs(TAG_SCENEINFO)) {
				sceneInfo = new SLSceneInfo(tag);
			} else if (tag.nameIs(TAG_WORLD)) {
				world = parseSLWorld(tag);
			} else {
				logger.error("Unknown Tag: {}", tag.getName());
			}
		}
		// normalize picks between the SLClip constructor and createClipNoNormalize, and both
		// receive the same component list.
		return normalize ? new SLClip(components) : SLClip.createClipNoNormalize(components);
	}

	/**
	 * Nested components are collected into a HashSet, so the order of the component tags is not
	 * kept. Children other than component are logged and skipped.
	 */
	private SLSubSystem parseSLSubSystem(Tag tag) {
		Collection<SLComponent> components = new HashSet<SLComponent>();
		for (Tag subTag : tag) {
			if (subTag.nameIs(TAG_COMPONENT)) {
				components.add(parseSLComponent(subTag));
			} else {
				logger.error("Unknown Tag: {}", subTag.getName());
			}
		}

		return new SLSubSystem(components,
							   tag.getParameter(SLSubSystem.ATT_SUBSYSTEM_ROOT, true),
							   tag.getParameter(SLSubSystem.ATT_SUBSYSTEM_OWNER, true));

	}

	private SLSystem parseSLSystem(Tag t) {
		Collection<SLRuleSystem> slRuleSystems = parseRuleSystems(t);
		Collection<SLVar> slVars = parseSLVars(t);
		return new SLSystem(slRuleSystems, slVars);
	}

	/**
	 * Every child is taken as a measurement with no name check, unlike the component and var
	 * loops. parseSLDataSources below does the same for data sources.
	 */
	private List<SLMeasurement> parseSLMeasurements(Tag tag) {
		List<SLMeasurement> slMeasurements = new ArrayList<SLMeasurement>();
		for (Tag subTag : tag) {
			slMeasurements.add(new SLMeasurement(subTag));
		}
		return slMeasurements;
	}

	private List<SLDataSource> parseSLDataSources(Tag tag) {
		List<SLDataSource> slDataSources = new ArrayList<SLDataSource>();
		for (Tag subTag : tag) {
			slDataSources.add(new SLDataSource(subTag));
		}
		return slDataSources;
	}

	private SLWorld parseSLWorld(Tag t) {
		Collection<SLRuleSystem> slRuleSystems = parseRuleSystems(t);
		Collection<SLVar> slVars = parseSLVars(t);
		return new SLWorld(slRuleSystems, slVars);
	}

	private SLGroup parseSLGroup(Tag t) {
		Collection<SLRuleSystem> slRuleSystems = parseRuleSystems(t);
		Collection<SLVar> slVars = parseSLVars(t);
		return new SLGroup(t, slRuleSystems, slVars);
	}

	/**
	 * Three passes over the same tag collect rule systems, plain vars and component vars. The tag
	 * itself then goes to SLComponent for its own attributes.
	 */
	private SLComponent parseSLComponent(Tag t) {
		Collection<SLRuleSystem> slRuleSystems = parseRuleSystems(t);
		Collection<SLVar> slVars = parseSLVars(t);
		Collection<SLComponentVar> slComponentVars = parseSLComponentVars(t);
		return new SLComponent(t, slRuleSystems, slVars, slComponentVars);
	}

	/**
	 * Returns an immutable empty list when there is no additionaldata child. Otherwise it keeps
	 * only rulesystem children and drops any other names without logging.
	 */
	private Collection<SLRuleSystem> parseRuleSystems(Tag t) {
		Tag tag = t.getSubtag(TAG_ADDITIONALDATA);
		if (tag == null) {
			return Collections.emptyList();
		} else {
			Collection<SLRuleSystem> result = new ArrayList<SLRuleSystem>();
			for (Tag subTag : tag) {
				if (subTag.nameIs(TAG_RULESYSTEM)) {
					result.add(new SLRuleSystem(subTag));
				}
			}
			return result;
		}
	}

	/**
	 * Only v children of the state tag become SLVar. The cv entries in the same state tag are
	 * skipped here and read by parseSLComponentVars.
	 */
	private Collection<SLVar> parseSLVars(Tag t) {
		Tag tag = t.getSubtag(TAG_STATE);
		if (tag == null) {
			return Collections.emptyList();
		} else {
			Collection<SLVar> result = new ArrayList<SLVar>();
			for (Tag subTag : tag) {
				if (subTag.nameIs(TAG_VAR)) {
					result.add(new SLVar(subTag));
				}
			}
			return result;
		}
	}

	/**
	 * Reads the cv children of the state tag. If at least one has a reference above zero, the list
	 * is sorted with REFERENCE_ORDER. Otherwise document order is kept, so a state whose
	 * references are all zero or below is never reordered.
	 */
	private Collection<SLComponentVar> parseSLComponentVars(Tag t) {
		Tag tag = t.getSubtag(TAG_STATE);
		if (tag == null) {
			return Collections.emptyList();
		} else {
			boolean hasReference = false;
			List<SLComponentVar> result = new ArrayList<SLComponentVar>();
			for (Tag subTag : tag) {
				if (subTag.nameIs(TAG_COMPONENTVAR)) {
					SLComponentVar slComponentVar = new SLComponentVar(subTag);
					if (slComponentVar.getReference() > 0) {
						hasReference = true;
					}
					result.add(slComponentVar);
				}
			}
			if (hasReference) {
				Collections.sort(result, SLComponentVar.REFERENCE_ORDER);
			}
			return result;
		}
	}
}
