package com.milaren.app;

import com.milaren.core.Manager;
import com.milaren.script.IModelFileLoader;

import java.net.URL;

/**
 * Loads the model file of a script's {@code <load3df>} into the running core: its types join the loaded model.
 */
public class ModelFileLoader implements IModelFileLoader {

    private final Manager manager;

    public ModelFileLoader(final Manager manager) {
        this.manager = manager;
    }

    @Override
    public void load3dfFile(final URL urlInputFile) {
        manager.getDatamgr().addModelSnippetFile(urlInputFile);
    }
}
