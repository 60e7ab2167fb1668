package com.milaren.core.system.io;

import com.milaren.core.system.ResultReporter;

import java.awt.Component;

public interface RemoteIO {

    /**
     * Executes the specified ConfigurationRequest on the server and shows a dialog
     *
     * @param parent  the parent component
     * @param request the ConfigurationRequest to execute
     * @param action  the ConfigurationRequestAction to execute
     */
    void executeWithDialog(Component parent,
                           String request,
                           ActionContext action);

    /**
     * Loads the current configuration which is to edit on startup
     */
    void loadOnStart(String vboId,
                     String version,
                     boolean dropSavedChanges);

    /**
     * Calculates the state on the server side.
     * Block other tasks till the calculation is finished
     *
     * @param reporter the object which receives the result
     * @param action   the action to execute after the calculation
     * @param options  which are used for the process
     */
    void calculateOnServer(ResultReporter reporter, String action, String options);

    /**
     * Executes the specified ConfigurationRequest on the server
     *
     * @param request the ConfigurationRequest to execute
     * @param action  the ConfigurationRequestAction to execute
     */
    void execute(String request, ActionContext action);

    String getConfigurationTitle();

    void clearVbisState();

    String getConfigurationId();
}
