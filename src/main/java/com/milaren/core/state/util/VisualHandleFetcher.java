package com.milaren.core.state.util;

import com.google.common.collect.ImmutableList;
import com.milaren.core.proto.StateData;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.component.VisualSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulating the way to get VisualHandles from the VisualSource
 *
 */
public class VisualHandleFetcher {

	private static final Logger logger = LoggerFactory.getLogger(VisualHandleFetcher.class.getName());
	
	private final StateData sd;
	
	/**
	 * Fetcher will use info from StateData.
	 * @param sd
	 */
	public VisualHandleFetcher(StateData sd){
		this.sd = sd;
	}
	
	/**
	 * Get valid Visual Handles from VisualSource.
	 * Rules:
	 * - Issue a logger.error on any handle that does not align with one in the VisualSource.
	 * - Return list of valid handles
	 * - If list is empty - log warning and return empty array
	 * @param visualSource
	 * @return
	 */
	public VisualHandle[] fetch(VisualSource visualSource) {
		Iterable<String> handleNames = retreiveHandleNames();
		List<VisualHandle> vHandles = getValidHandles(visualSource, handleNames);
		VisualHandle[] result = convertToArray(vHandles);
		// Never returns null. No valid handles gives a zero-length array plus a warning.
		warnIfNoValidHandles(result);
		return result;
	}

	/**
	 * Gets handle names from StateData.
	 * Always returns an iterable, empty or not ...
	 * @return
	 */
	private Iterable<String> retreiveHandleNames() {
		Iterable<String> handleNames = Collections.emptyList();
		// A non-null handleList wins and handleID is ignored, even when the list is empty.
		if (sd.handleList == null) {
			String handleID = sd.getHandleID();
			// With no list and no handleID there are no names, so fetch returns an empty array and
			// warns.
			if (handleID != null)
			    handleNames = ImmutableList.of(handleID);
		} else {
			handleNames = sd.handleList;
		}
		return handleNames;
	}
	
	private List<VisualHandle> getValidHandles(VisualSource visualSource, Iterable<String> handleNames) {
		List<VisualHandle> vHandles = new ArrayList<VisualHandle>();
		for (String handleName : handleNames) {
			// Unknown names are logged and skipped, so the result can be shorter than the name
			// list. Order is kept.
			VisualHandle handle = visualSource.getHandle(handleName, false);
			if (handle == null) {
				logger.error("no handle of that name : {}", handleName);
				continue;
			}
			vHandles.add(handle);
		}
		return vHandles;
	}
	
	private VisualHandle[] convertToArray(List<VisualHandle> vHandles) {
		VisualHandle[] result = new VisualHandle[vHandles.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = vHandles.get(i); 
		}
		return result;
	}
	
	private void warnIfNoValidHandles(VisualHandle[] result) {
		if (result.length == 0) {
		    logger.warn("No valid handles found on {}", sd.getID());
		}
	}

}
