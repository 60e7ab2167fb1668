package com.milaren.app;

import com.milaren.core.system.CommonRuntimeEnvironment;

import java.net.URL;

/**
 * The runtime environment of the stand-alone program: the common one, with the folder
 * the program is started in as its run base.
 */
public class AppRuntimeEnvironment extends CommonRuntimeEnvironment {

    public AppRuntimeEnvironment(final URL runBase) {
        super(runBase);
    }
}
