package com.milaren.core.system.io;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for locating resources (messages, images etc.).
 *
 */
/*
 *
 * A URL may point to a resource, like "/path/to/the/resource", or to a local
 * file system location like "file:///C:/resource/directory". We have to deal
 * with both.
 *
 * In order to read either a resource from the local file system or use "special"
 * paths pointing into the resource bundle (JAR) we have to use different class
 * loaders. This class is used to combine these class loaders.
 *
 */
public class ResourceLocator {

    private static final Logger logger = LoggerFactory.getLogger(ResourceLocator.class);
    /**
     * baseClassLoader serves lookups until classLoader is created, either by the URL constructor
     * or by the first addURL.
     */
    private final ClassLoader baseClassLoader;
    private RunBaseClassLoader classLoader = null;

    private static final String URL_ENCODED_SPACE = "%20";

    public ResourceLocator(URL runbase) {
        this.baseClassLoader = Thread.currentThread().getContextClassLoader();
        if (runbase != null) {
            classLoader = createRunbaseClassLoader(runbase);
        }
    }

    /**
     * No runbase loader exists until addURL is called.
     */
    public ResourceLocator(ClassLoader classLoader) {
        this.baseClassLoader = classLoader;
    }

    public URL getResource(String name) {
        if (name.endsWith("kopf.jpg")) {
            int i = 2;
        }
        if (classLoader == null) {
            return baseClassLoader.getResource(name);
        }
        // Once created, the runbase loader answers every lookup. As a URLClassLoader it asks its
        // parent first.
        return classLoader.getResource(name);
    }

    public ResourceBundle getResourceBundle(String name) {
        final Locale locale = Locale.getDefault();
        // The default locale is read on every call.
        return ResourceBundle.getBundle(name, locale, getClassLoader());
    }

    @Deprecated
    public ClassLoader getClassLoader() {
        if (classLoader == null) {
            return baseClassLoader;
        }
        return classLoader;
    }

    public void addURL(URL url) {
        if (classLoader == null) {
            classLoader = createRunbaseClassLoader(url);
        }
        classLoader.addURL(url);
    }

    private static RunBaseClassLoader createRunbaseClassLoader(final URL runBase) {
        // The parent is the thread's context loader at creation time, not baseClassLoader.
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // Under a SecurityManager, creating a class loader needs the createClassLoader permission.
        // The privileged block makes this code's own permissions count instead of its callers'.
        final RunBaseClassLoader classLoader = AccessController.doPrivileged(new PrivilegedAction<RunBaseClassLoader>() {
            @Override
            public RunBaseClassLoader run() {
                return new RunBaseClassLoader(runBase, contextClassLoader);
            }
        });
        return classLoader;
    }

    /**
     * Replaces spaces in the given URL with their URL encoding.
     *
     * @param url The URL to be normalized
     * @return The normalized URL
     */
    public static URL normalizeUrl(URL url) {
        URL normalized = url;
        if (url != null) {
            final String urlStr = url.toExternalForm();
            logger.trace("URL from class loader: " + urlStr);
            try {
                // Only spaces are encoded, e.g. "file:/C:/My Dir/x.png" becomes
                // "file:/C:/My%20Dir/x.png". A null URL stays null, and on failure the original
                // URL is returned.
                if (urlStr.contains(" ")) {
                    final String fixed = urlStr.replace(" ", URL_ENCODED_SPACE);
                    normalized = new URL(fixed);
                    logger.trace("Normalized URL: " + normalized.toExternalForm());
                } else {
                    logger.trace("No normalization performed");
                }
            } catch (MalformedURLException e) {
                logger.error("Failed normalizing URL: " + urlStr);
                e.printStackTrace();
            }
        }
        return normalized;
    }
}
