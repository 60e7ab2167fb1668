/*
 * A URLClassLoader whose search path can grow after construction through the public addURL, and
 * whose getResource passes each found URL through ResourceLocator.normalizeUrl so spaces become
 * %20.
 */
package com.milaren.core.system.io;

import java.net.URL;
import java.net.URLClassLoader;

public class RunBaseClassLoader extends URLClassLoader {

    public RunBaseClassLoader(URL url) {
        this(url, null); // bootstrap class loader as parent
    }

    public RunBaseClassLoader(ClassLoader parent) {
        super(new URL[]{}, parent);
    }

    public RunBaseClassLoader(URL url, ClassLoader parent) {
        super(new URL[]{url}, parent);
    }

    @Override
    public void addURL(URL url) {
        // made public so URLs can be added from outside
        super.addURL(url);
    }

    @Override
    public URL getResource(String path) {
        URL result = super.getResource(path);
        result = ResourceLocator.normalizeUrl(result);
        return result;
    }
}
