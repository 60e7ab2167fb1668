/*
 * Builds one component's plugs from its plug data, keeps them sorted by descending priority, and
 * finds pairings between another plugger's plugs and the compatible plugs here. Plug.createPlug
 * results that are null or duplicates are dropped, and each pair is produced by testing
 * isPotential.
 */
package com.milaren.core.connection.plug;

import com.milaren.core.GenericComponent;
import com.milaren.visual.component.VisualSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Plugger {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.plug.Plugger");
	private final List<Plug> plugs = new ArrayList<Plug>();
	
	public Plugger(GenericComponent owner, VisualSource visual, Collection<PlugData> plugDatums) {		
		initPlugs(owner, visual, plugDatums);				
	}

	private void initPlugs(GenericComponent owner, VisualSource visual, Collection<PlugData> plugDatums) {
		Plug plug;
		for (PlugData plugData : plugDatums) {
			plug = Plug.createPlug(plugData, owner, visual);
			if (plug != null) addPlug(plug);
		}
		// Sorted once after all plugs are added; Collections.sort is stable, so plugs with equal
		// priority keep their plug-data order.
		Collections.sort(plugs, PLUG_PRIORITY_DESCENDING_ORDER);
	}
	
	
	/**
	 * Duplicates are detected through the list's contains, i.e. Plug.equals; the first plug is
	 * kept and later duplicates are logged and dropped.
	 */
	private void addPlug(Plug plug) {
		if (plugs.contains(plug)) {
			logger.error("plug of this name already found : {}", plug.getID());
			return;
			}
		plugs.add(plug);
		}

	/**
	 * Linear scan by id; returns null when no plug matches.
	 */
	public Plug getPlug(String id) {
		for (Plug plug: plugs) if (plug.getID().equals(id)) return plug;
		return null;
		}

	public List<PlugPair> findAllCouples(Plugger otherplugger) {
		return findAllCouples(otherplugger.plugs);
		}
		
	/**@return a list that might be empty */
	public List<PlugPair> findAllCouples(List<Plug> otherplugs) {
		List<PlugPair> result = new ArrayList<PlugPair>();
		List<Plug> suitors;
		for (Plug plug: otherplugs) {
			suitors = findSuitors(plug);
			result.addAll(findMatePairs(plug, suitors));
			}
		return result;
		}
	
	/**
	 * Collects local plugs that the given plug accepts via isPotential; the stable sort puts
	 * priority 5 before priority 2 and keeps ties in list order.
	 */
	List<Plug> findSuitors(Plug plug) {
		List<Plug> result = new ArrayList<Plug>();
		for (Plug suitor: plugs) {
			if (plug.isPotential(suitor)) result.add(suitor);
			}
		Collections.sort(result, PLUG_PRIORITY_DESCENDING_ORDER);
		return result;
		}
	
	private List<PlugPair> findMatePairs(Plug plug, List<Plug> suitors) {
		List<PlugPair> result = new ArrayList<PlugPair>(suitors.size());
		for (Plug each: suitors) result.add(new PlugPair(plug, each));
		return result;
		}
	
	/**
	 * Returns the internal list itself, so changes made by a caller change this plugger's plugs.
	 */
	public List<Plug> getPlugs() {
		return plugs;
	}

	private static final Comparator<Plug> PLUG_PRIORITY_ORDER = new Comparator<Plug>() {
		@Override
		public int compare(Plug o1, Plug o2) {
			int p1 = (o1).getPriority();
			int p2 = (o2).getPriority();
			if (p1 < p2) return -1;
			else return p1 > p2 ? 1 : 0;
			}
	};

	/**
	 * Reverses the ascending priority comparator, so higher priority values sort first.
	 */
	public static final Comparator<Plug> PLUG_PRIORITY_DESCENDING_ORDER = Collections.reverseOrder(PLUG_PRIORITY_ORDER);

}
