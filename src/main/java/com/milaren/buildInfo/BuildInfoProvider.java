package com.milaren.buildInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build information of a MilaRen module: its name and the version of the build it runs from.
 * The version is taken from the Maven descriptor the jar plugin packs into the jar
 * (META-INF/maven/com.milaren/milaren-&lt;module&gt;/pom.properties), else from the
 * Implementation-Version of the jar manifest; outside a jar it is unknown.
 */
public class BuildInfoProvider {
	private static final Logger logger = LoggerFactory.getLogger(BuildInfoProvider.class);

	private static final String POM_PROPERTIES = "/META-INF/maven/com.milaren/milaren-%s/pom.properties";
	private static final String UNKNOWN_VERSION = "unknown (not built from a jar)";

	private final String moduleName;
	private final String version;

	private BuildInfoProvider(String moduleName) {
		this.moduleName = moduleName;
		this.version = readVersion(moduleName);
	}

	/**
	 * @param moduleName the module, e.g. "core"
	 */
	public static BuildInfoProvider instance(String moduleName) {
		return new BuildInfoProvider(moduleName);
	}

	/**
	 * @return e.g. "MilaRen Core. Version 1.0.0"
	 */
	public String getShortBanner() {
		return "MilaRen " + StringUtils.capitalize(moduleName) + ". Version " + version;
	}

	private static String readVersion(String moduleName) {
		String resource = String.format(POM_PROPERTIES, moduleName);
		try (InputStream in = BuildInfoProvider.class.getResourceAsStream(resource)) {
			if (in != null) {
				Properties properties = new Properties();
				properties.load(in);
				String version = properties.getProperty("version");
				if (version != null)
					return version;
			}
		} catch (IOException e) {
			logger.debug("Could not read {}", resource, e);
		}
		String version = BuildInfoProvider.class.getPackage().getImplementationVersion();
		return version != null ? version : UNKNOWN_VERSION;
	}
}
