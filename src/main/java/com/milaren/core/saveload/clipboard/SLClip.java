/*
 * Holds the saved components of a clip and serializes them as a "clip" tag with one sub-tag per
 * component. The public constructor renumbers object numbers to 1..n in iteration order and
 * normalizes every component with that same map. createClipNoNormalize keeps the numbers as given,
 * working on a copy of the list. renumber builds a new list from each component's renumber(offset)
 * and leaves the stored components unchanged.
 */
package com.milaren.core.saveload.clipboard;

import com.milaren.core.saveload.SLComponent;
import com.milaren.core.saveload.SLData;
import com.milaren.reader.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SLClip implements SLData {

	private final Collection<SLComponent> slComponents;

	public static final SLClip createClipNoNormalize(Collection<SLComponent> slComponents) {
		Collection<SLComponent> result = new ArrayList<SLComponent>(slComponents);
		SLClip clip = new SLClip(result, false);
		return clip;
	}
	
	/**
	 * Without normalizing, the given collection itself is stored, which is why
	 * createClipNoNormalize passes a copy.
	 */
	private SLClip(Collection<SLComponent> slComponents, boolean normalize) {
		this.slComponents = normalize ? normalize(slComponents) : slComponents;
	}

	public SLClip(Collection<SLComponent> slComponents) {
		this(slComponents, true);
	}

	private final Collection<SLComponent> normalize(Collection<SLComponent> org) {
		Collection<SLComponent> result = new ArrayList<SLComponent>(org.size());
		Map<Integer, Integer> map = calculateMapping(org);
		for (SLComponent each : org) {
			result.add(each.normalize(map));
		}

		return result;
	}

	private final Map<Integer, Integer> calculateMapping(Collection<SLComponent> org) {
		// Numbering starts at 1 in iteration order; for example, object numbers 17, 4, 32 map to
		// 1, 2, 3. A repeated object number keeps the later index.
		int i = 1;
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (SLComponent each : org) {
			result.put(each.getObjectNr(), i++);
		}
		return result;
	}

	@Override
	public Tag toTag() {
		Tag root = Tag.createTag("clip");
		for (SLComponent each : slComponents) {
			root.addSubTag(each.toTag());
		}

		return root;
	}

	public Collection<SLComponent> getSLComponents() {
		return slComponents;
	}

	public int getMaxComponentNumber() {
		// Returns 0 for an empty clip.
		int max = 0;
		for (SLComponent each : slComponents) {
			if (each.getObjectNr() > max) max = each.getObjectNr();
		}
		return max;
		
	}

	public Collection<SLComponent> renumber(int offset) {
		Collection<SLComponent> result = new ArrayList<>(slComponents.size());
		for (SLComponent each : slComponents) {
			result.add(each.renumber(offset));
		}
		return result;
	}

}
