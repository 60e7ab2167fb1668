/*
 * Runs a list of resolvers in the order they were added and stops at the first one whose execute
 * returns true, logging each outcome. The last resolver tried is remembered, so
 * allowContinueProcess gives that resolver's answer and is only meaningful after execute.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.Rack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompoundResolver implements Resolver {

	private static final Logger logger = LoggerFactory.getLogger(CompoundResolver.class);
	private ArrayList<Resolver> resolvers;
	/**
	 * Last resolver run by execute; stays null until execute runs over a non-empty list.
	 */
	private Resolver currentResolver;
	private @SuppressWarnings("unused") Rack rack;

	public CompoundResolver(Rack rack) {
		this.resolvers = new ArrayList<>();
		this.rack = rack;

	}

	public CompoundResolver(Rack rack, Collection<Resolver> resolvers) {
		this.resolvers = new ArrayList<>(resolvers);
		this.rack = rack;
	}

	public CompoundResolver(Rack rack, Resolver... resolvers) {
		this(rack, Arrays.asList(resolvers));
	}

	public void addResolver(Resolver resolver) {
		this.resolvers.add(resolver);
	}

	@Override
	public boolean execute() {
		Iterator<Resolver> resIterator = resolvers.iterator();
		while (resIterator.hasNext()) {
			Resolver resolver = resIterator.next();
			currentResolver = resolver;
			if (resolver.execute()) {
				logger.info("Resolver: {}, conflict solved.", resolver);
				return true;
			} else {
				logger.info("Resolver: {}, conflict NOT solved.", resolver);
			}

		}
		return false;
	}

	@Override
	public boolean allowContinueProcess() {
		// Before execute, or with no resolvers, nothing was tried and the answer is false; if
		// every resolver failed, the last one tried decides.
		if(currentResolver != null) {
			return currentResolver.allowContinueProcess();
		}else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "CompoundResolver [resolvers=" + resolvers + "]";
	}

}
