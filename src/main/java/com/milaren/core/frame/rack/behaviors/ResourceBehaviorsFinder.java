/*
 * Resolves a behavior definition file name to a URL by joining it under a configured folder and
 * asking a ResourceLocator. If the folder is null or the resource is missing, it logs at info
 * level and returns null, which RackBehaviorsParser treats as an include with no behaviors.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.system.io.ResourceLocator;

import java.net.URL;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceBehaviorsFinder {

	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.rackcompleter." + ResourceBehaviorsFinder.class.getSimpleName());

	private final ResourceLocator resourceLocator;
	private final String behaviorsFolderPath;

	public ResourceBehaviorsFinder(ResourceLocator resourceLocator, String behaviorsFolderPath) {
		this.resourceLocator = resourceLocator;
		this.behaviorsFolderPath = behaviorsFolderPath;
	}

	/**
	 * 
	 * @param fileName
	 * @return the url of the behavior file or null if not found or if no behavior
	 *         file defined
	 */
	public URL findBehaviorsDefinition(String fileName) {

		if (behaviorsFolderPath == null) {
			logger.info("CASE_BEHAVIORS_PATH variable not defined.");
			return null;
		}

		StringJoiner sj = new StringJoiner("/");
		// The parts are joined with "/", e.g. folder "behaviors" and file "a.xml" give
		// "behaviors/a.xml"; a folder ending in a slash would produce a double slash.
		sj.add(behaviorsFolderPath).add(fileName);
		String path = sj.toString();

		URL url = resourceLocator.getResource(path);

		if (url == null) {
			logger.info("file not found : {}", path);
		}

		return url;
	}

}
