/*
 * Formats a subsystem request for a list of component ids. prepareData first re-reads the actor
 * type to look for from the dataset constant "subsystemtoa", falling back to "lineup_holder". It
 * then takes the first listed component of that type and asks its master controller for a request
 * string. getDataString returns that string, or null until a request has been produced.
 */
package com.milaren.core.subsystem;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.Manager;
import com.milaren.util.debug.DebugUtils;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubSystemExportHandler {
	private static final Logger logger = LoggerFactory.getLogger(SubSystemExportHandler.class);
	private final Manager manager;
	private final Dataset data;
	
	// configuration parameters
	private static final String CONSTANT_SUBSYSTEM_TOA = "subsystemtoa";
	/**
	 * Default used when the dataset has no "subsystemtoa" constant.
	 */
	private String subsystemtoa = "lineup_holder";
	
	// intermediate results
	private String resultData;
	
	public SubSystemExportHandler(Manager manager, Dataset data) {
		this.manager = manager;
		this.data = data;
	}
	private void initData(Dataset data) {
		// Runs on each prepareData call, so a changed constant takes effect on the next call.
		if (data.existConstant(CONSTANT_SUBSYSTEM_TOA)) {
			this.subsystemtoa = data.getConstantValue(CONSTANT_SUBSYSTEM_TOA);
		}
	}
	public void prepareData(Collection<String> componentlist) {
		this.initData(this.data);
		ComponentState sscomp = getSubSystemComponent(componentlist);
		if(sscomp == null) {
			return;
		}
		
		SubSystem.Controller.Master<String,String> ssctr = SubSystemManager.getMaster(sscomp, true);
		this.resultData = ssctr.createRequest();
		// A null request is only logged, so getDataString then returns null.
		if (resultData == null) {
			logger.error("Nothing formated from the sscontroller on " + sscomp);
			return;
		}
	}
	private ComponentState getSubSystemComponent(Collection<String> componentlist) {
		// Ids are checked in iteration order, and the first match wins; an empty list logs an
		// error and gives null.
		for(String compid : componentlist) {
			Component comp = manager.getConfiguration().getComponent(compid);
			if (comp.isTypeOfActor(this.subsystemtoa)) {
				return (ComponentState)comp;
			}
		}
		logger.error("No component with toa='{}' found among : {}", subsystemtoa, DebugUtils.print(componentlist.iterator()));
		return null;
	}
	public String getDataString() {
		return this.resultData;
	}
}
