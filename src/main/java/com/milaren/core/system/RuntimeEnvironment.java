package com.milaren.core.system;

import com.milaren.core.system.io.ImageCache;
import com.milaren.core.system.io.LocalIO;
import com.milaren.core.system.io.ResourceLocator;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * A path given to getURL may start with PREFIX_LOCAL_PATH, and the rest of it must then be an
 * absolute file path.
 */
public interface RuntimeEnvironment {
    /** use this prefix for local filesystem paths */
    public static final String PREFIX_LOCAL_PATH = "localpath:";

    /**
     * Returns the URL of the specified path string in the design fields. This will
     * make sure that the path is valid for a local datafield environment.
     */
    URL getURL(String path);

    String getParameter(String name, String def);

    void save(final URL url, String fileContent, boolean override) throws IOException;

    public String load(final URL url) throws IOException;

    LocalIO getLocalIO();
    
    ResourceLocator getResourceLocator();

    /**
     * Reads and returns the properties defined as parameters in the specified configfile.
     *
     * @param file
     * @return Properties loaded from <code>file</code>
     */
    Properties readConfigFile(String file);

    /**
     * Properties passed here overwrite existing parameters with the same names, which getParameter
     * then returns.
     */
    void mergeProperties(Properties p);

    ImageCache getImageCache();
    
    // method to pass jobs for background processing; the default ignores the job
    default <T> void addJob(final Runnable job) {
    }

}
