/*
 * Provides a base runtime environment that turns path strings into URLs, hands save and load to a
 * local IO object, and keeps a set of string properties for the process. getURL tries these in
 * order: absolute URLs, the savepath: prefix resolved against the URI from setSavePath, the temp:
 * and tmp: prefixes, the localpath: prefix, the resource locator, the context class loader and
 * finally the plain file system. Properties come from command-line arguments, from "param" tags in
 * a config file read by DFParser, and from setParameter. mergeProperties copies them in over
 * existing keys.
 */
package com.milaren.core.system;

import com.milaren.core.system.io.BufferedImageCache;
import com.milaren.core.system.io.ImageCache;
import com.milaren.core.system.io.LocalIO;
import com.milaren.core.system.io.LocalIOImplementation;
import com.milaren.core.system.io.ResourceLocator;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base root class of RuntimeEnvironment
 */
public abstract class CommonRuntimeEnvironment implements RuntimeEnvironment {
    private static final Logger logger = LoggerFactory.getLogger(CommonRuntimeEnvironment.class);

    /** treat all url which begins with this site as output directory. */
    private static final String SAVE_PATH = "savepath:";
    /**
     * Both this prefix and the next are replaced by the java.io.tmpdir system property in getURL.
     */
    private static final String TEMP_PATH = "temp:";
    private static final String TMP_PATH = "tmp:";

    /**
     * Does the actual reading and writing for save and load.
     */
    private final LocalIO localIO = new LocalIOImplementation();
    private final ResourceLocator resourceLocator;

    /**
     * Only strings that UrlValidator accepts with one of these schemes are returned as-is by
     * getURL; anything else falls through to the prefix and resource lookups.
     */
    private static final String[] URL_SCHEMES = {"http", "https", "ftp", "file"};
    private final UrlValidator urlValidator;

    private final ImageCache imageCache;

    /**
     * Base for savepath: paths; getURL calls resolve on it directly, so it has to be set through
     * setSavePath before such a path is looked up.
     */
    private URI savePath;

    /** process internal properties */
    private final Properties properties = new Properties();

    /**
     * Starts the resource locator with a null run base; more bases can be added later through
     * addRunbase.
     */
    public CommonRuntimeEnvironment() {
        this(null);
    }

    public CommonRuntimeEnvironment(final URL runBase) {
        resourceLocator = new ResourceLocator(runBase);
        // Runs after the locator is assigned because the cache is built from getResourceLocator().
        imageCache = new BufferedImageCache(getResourceLocator());
        urlValidator = new UrlValidator(URL_SCHEMES);
        // These lines only log the run base and the working, user and home directories as file
        // URLs; a conversion failure is logged and does not stop construction.
        try {
            logger.debug("Runbase  ='{}'", runBase);
            logger.debug("Work dir ='{}'", new File("").toURI().toURL());
            logger.debug("User dir ='{}'", new File(System.getProperty("user.dir")).toURI().toURL());
            logger.debug("User home='{}'", new File(System.getProperty("user.home")).toURI().toURL());
        } catch (MalformedURLException e) {
            logger.error("DEVERROR - Problems transformation address to URL", e);
        }
    }

    protected void addRunbase(final URL runBase) {
        logger.info("DEBUG MESSAGE - addRunbase - adding runbase={}", runBase);
        // Adds a base that getURL searches once none of the prefixes match.
        resourceLocator.addURL(runBase);
    }

    @Override
    public void save(final URL url, final String fileContent, final boolean overwrite) throws IOException {
        // FIXME: do not forget about overwrite
        localIO.save(url, fileContent);
    }

    @Override
    public String load(final URL url) throws IOException {
        return localIO.load(url);
    }

    @Override
    public ResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    @Override
    public LocalIO getLocalIO() {
        return localIO;
    }

    @Override
    public URL getURL(String relativePath) {
        if (relativePath == null) {
            logger.error("null path ");
            return null;
        }

        // Backslashes become forward slashes before any check, so "img\\a.png" is looked up as
        // "img/a.png".
        if (relativePath.contains("\\")) {
            logger.warn("path contains backslashes: {}", relativePath);
            relativePath = relativePath.replace("\\", "/");
        }

        if (urlValidator.isValid(relativePath)) {
            try {
                // If the URL constructor still rejects a validated string, the error is logged and
                // the prefix checks below run on the same string.
                return new URL(relativePath);
            } catch (MalformedURLException e1) {
                logger.error("Not a valid URL: {}", relativePath);
            }
        }

        if (relativePath.startsWith(SAVE_PATH)) {
            // Example: with savePath file:/out/, "savepath:run/a.txt" resolves to
            // file:/out/run/a.txt.
            final String newUri = relativePath.substring(SAVE_PATH.length());
            final URI resolve = savePath.resolve(newUri);
            try {
                return resolve.toURL();
            } catch (final MalformedURLException e) {
                logger.error("{} should be a valid URL: {}", SAVE_PATH, resolve.getPath());
                return null;
            }
        }

        if (relativePath.startsWith(TEMP_PATH) || relativePath.startsWith(TMP_PATH)) {
            final String property = System.getProperty("java.io.tmpdir");
            // The prefix text is swapped for the temp directory value, and the result is turned
            // into a file URL through File.
            String newUri = relativePath.replace(TEMP_PATH, property);
            newUri = newUri.replace(TMP_PATH, property);
            try {
                return new File(newUri).toURI().toURL();
            } catch (final Exception e) {
                logger.error("{} should be a valid URL: {}", TEMP_PATH, newUri);
                return null;
            }
        }

        // Accepted only for absolute file paths; a relative path after the prefix returns null.
        if (relativePath.startsWith(PREFIX_LOCAL_PATH)) {
            final String path = relativePath.substring(PREFIX_LOCAL_PATH.length());
            final File file = new File(path);
            if (!file.isAbsolute()) {
                logger.error("localpath used for non-absolute path: {}", relativePath);
                return null;
            }
            URL url = null;
            try {
                url = file.toURI().toURL();
            } catch (final MalformedURLException e) {
                logger.error("Unable to create the local path " + relativePath, e);
            }
            // Stays null if the file could not be turned into a URL.
            return url;
        }

        if (relativePath.contains("\\")) {
            logger.warn("path contains backslashes: {}", relativePath);
        }

        // maybe it is a local resource
        URL result = getResourceLocator().getResource(relativePath);
        // Falls back from the resource locator to the thread's context class loader, and then to a
        // file at that path; returns null if none of them finds it.
        if (result == null) {
            logger.trace(DebugController.TEST, "path not found on runbase. Trying on classpath : {}", relativePath);
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            result = contextClassLoader.getResource(relativePath);
            if (result == null) {
                logger.trace(DebugController.TEST, "path not found on runbase. Maybe an absolute path : {}", relativePath);
                File file = new File(relativePath);
                if (!file.exists()) {
                    logger.trace(DebugController.MARK, "warning", "getURL - File '" + file + "' does not exist");
                    return null;
                }
                try {
                    result = file.toURI().toURL();
                } catch (final MalformedURLException exp) {
                    logger.error("Something went wrong", exp);
                    return null;
                }
            }
        }
        return result;
    }

    public void setSavePath(final URI savePath) {
        this.savePath = savePath;
    }

    /**
     * Each "name=value" argument becomes a property, and an argument with no '=' is stored under
     * "datafile". Example: {"mode=edit", "input.df"} gives mode=edit and datafile=input.df. A
     * later argument with the same name overwrites an earlier one, and for "a=b=c" only "b" is
     * kept as the value.
     */
    public static final Properties readArguments(final String[] arguments) {
        final Properties prop = new Properties();
        for (String argument : arguments) {
            final StringTokenizer tokenizer = new StringTokenizer(argument, "=");

            String name = tokenizer.nextToken();
            String value = null;
            if (tokenizer.hasMoreTokens()) {
                value = tokenizer.nextToken();
            } else {
                value = name;
                name = "datafile";
            }
            if (name == null) {
                logger.error("readArguments: Unexpected error encountered. Parameter name was missing?");
            } else if (value == null) {
                logger.error("readArguments: Unexpected error encountered. Parameter value was missing?");
            } else {
                prop.setProperty(name, value);
            }
        }
        return prop;
    }

    /**
     * Keeps only "param" tags that have both a name and a value; other tags are skipped. A parse
     * failure returns an empty Properties object instead of throwing.
     */
    public static Properties readConfigFile(final URL url) {
        logger.info("Reading configfile {}", url);
        final Properties properties = new Properties();

        Tag roottag = null;
        try {
            final DFParser parser = new DFParser(url);
            roottag = parser.parse();
        } catch (final IOException exp) {
            logger.error("readConfigFile: Unexpected problem", exp);
            return properties;
        }

        for (final Tag tag : roottag) {
            if (!tag.nameIs("param")) {
                continue;
            }
            final String name = tag.getParameter("name");
            final String value = tag.getParameter("value");
            if ((name == null) || (value == null)) {
                logger.error("Unexpected error encountered in config file, either name or value of param tag is missing.");
                continue;
            }
            properties.setProperty(name, value);
        }
        // Called once the values are copied into the result, after the tags have been read.
        roottag.cleanup();
        return properties;
    }

    private final Properties getProperties() {
        return properties;
    }

    @Override
    public void mergeProperties(final Properties other) {
        if (properties == null) {
            return;
        }

        // Every key is cast to String, and each value replaces any existing one under that key.
        for (Object element : other.keySet()) {
            final String key = (String) element;
            final String value = other.getProperty(key);
            properties.setProperty(key, value);
            logger.info("Adding property {}={}", key, value);
        }
    }

    @Override
    public String getParameter(final String name, final String def) {
        // Returns def when the name has neither been set nor merged.
        return properties.getProperty(name, def);
    }

    @Override
    public final Properties readConfigFile(final String path) {
        // Returns null when the path cannot be resolved, whereas a parse failure in the URL
        // variant returns empty properties.
        final URL url = getURL(path);
        if (url == null) {
            return null;
        }
        return readConfigFile(url);
    }

    public void setParameter(final String name, final String value) {
        // Writes to the same property set that mergeProperties fills and getParameter reads.
        getProperties().setProperty(name, value);
    }

    @Override
    public ImageCache getImageCache() {
        return imageCache;
    }

}
