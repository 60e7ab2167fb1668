/*
 * Central controller of the core module: it reads startup parameters, builds the data manager,
 * exporters and save/load manager, then starts three background threads that load the model file,
 * create the visual controller and build the world. Each thread sets its own ready flag and calls
 * fireSystemStartedIfReady. When that flag and the flag init sets are all true, that method
 * attaches custom data, links the viewpoint, creates the clipboard and the VBIS and service bus
 * clients, and fires the started event. Getters for the world, visual controller and data manager
 * wait until their object is ready, so callers on other threads can use them early. The instance
 * comes from getInstance, init must be called next, and cleanUp clears the static singleton and
 * running flag so a new instance can be created. Listeners and events go through one static
 * SystemEventGenerator shared by all instances.
 */
package com.milaren.core;

import com.milaren.buildInfo.BuildInfoProvider;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.ConfigAPI;
import com.milaren.core.api.Configuration;
import com.milaren.core.complete.CompleteController;
import com.milaren.core.datasource.DataSourceManager;
import com.milaren.core.event.SystemEvent;
import com.milaren.core.event.SystemEventGenerator;
import com.milaren.core.event.SystemListener;
import com.milaren.core.facade.FacadeConfiguration;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.ServicebusData;
import com.milaren.core.proto.SystemData;
import com.milaren.core.proto.WorldData;
import com.milaren.core.saveload.SaveLoadManager;
import com.milaren.core.saveload.clipboard.ComponentClipboard;
import com.milaren.core.system.CustomDataHandler;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.concurrent.Worker;
import com.milaren.core.system.io.RemoteIO;
import com.milaren.exporter.ExporterController;
import com.milaren.exporter.dte.DTEController;
import com.milaren.servicebus.client.ConnectionParameter;
import com.milaren.servicebus.client.JobClient;
import com.milaren.util.TimelineLogger;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualReader;
import com.milaren.visual.VisualRegistry;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core implementation of the manager API; a static running flag lets only one instance work at a
 * time, and a refused instance is marked dead instead of throwing.
 */
@SuppressWarnings("rawtypes")
public final class Manager implements com.milaren.core.api.Manager {
    private static final Logger logger = LoggerFactory.getLogger(Manager.class
            .getCanonicalName());

    /**
     * Startup parameter holding the viewer key passed to VisualRegistry.getVisualConnector;
     * without it the invisible viewer is used.
     */
    public static final String PARAM_VIEWER = "viewer";
    public static final String DEFAULT_VIEWER = "invisible";

    /**
     * Parsed with Boolean.valueOf into the static World.SHOW_COLLISION, so it affects every World.
     */
    private static final String PARAM_SHOWCOLLISION = "showcollision";
    private static final String DEFAULT_SHOWCOLLISION = "false";

    public static final String PARAM_LOGICTYPE = "logictype";
    public static final String DEFAULT_LOGICTYPE = "array6";

    /**
     * Rule path parameter; initSystemFlags appends a trailing slash to any non-empty value.
     */
    private static final String PARAM_RULEPATH = "rulepath";
    private static final String DEFAULT_RULEPATH = "";

    /**
     * Stored inverted: the default true sets TestConstants.TEST_ENABLE_CALCPARAMETERS_NULL_ERROR
     * to false.
     */
    private static final String PARAM_DISABLE_COMMON_MODELERRORS = "disable_common_modelerrors";
    private static final String DEFAULT_DISABLE_COMMON_MODELERRORS = "true";

    /**
     * No default; only a non-null value is handed to CustomDataHandler.setLaunchData.
     */
    private static final String PARAM_CUSTOMFIELDS = "customfields";

    /**
     * Model file name resolved through RuntimeEnvironment.getURL on the data manager thread; if it
     * resolves to null the thread logs and stops, and datamanagerReady stays false.
     */
    public static final String PARAM_DATAFILE = "datafile";
    private static final String DEFAULT_DATAFILE = "virtumodel.3df";

    /**
     * Parsed with parseBoolean, so any value other than a case-insensitive true disables the VBIS
     * client.
     */
    private static final String PARAM_VBISCLIENT = "vbisclient";
    private static final String DEFAULT_VBISCLIENT = "true";

    /**
     * Fully qualified class loaded by reflection; it must be a RemoteIO with a public constructor
     * taking (com.milaren.core.api.Manager, Boolean).
     */
    private static final String PARAM_VBISCONTROLLER = "saveloadcontroller";
    private static final String DEFAULT_VBISCONTROLLER = "com.milaren.vbis.client.VbisSaveLoadController";

    /**
     * Passed as the Boolean argument to the save/load controller constructor.
     */
    private static final String PARAM_OFFLINE = "offline";
    private static final String DEFAULT_OFFLINE = "false";

    public static final String PARAM_SERVICEBUS = "servicebus";
    private static final String DEFAULT_SERVICEBUS = "true";

    /**
     * Not cached: isViewerUtilityShortcutsEnabled reads this parameter again on every call.
     */
    private static final String PARAM_ENABLEVIEWERUTILITYSHORTCUTS = "enableViewerUtilityShortcuts";
    private static final String DEFAULT_ENABLEVIEWERUTILITYSHORTCUTS = "false";

    private static final String PARAM_ILLEGALANDCONTINUEONRULESYSTEMREFUSE = "IllegalAndContinueOnRulesystemRefuse";
    private static final String DEFAULT_ILLEGALANDCONTINUEONRULESYSTEMREFUSE = "false";

    /**
     * Used when the savepath parameter is absent or is not a valid URI; initSavePath turns it into
     * a file URI.
     */
    private static final String PARAM_SAVEPATH = "savepath";
    private static final String DEFAULT_SAVEPATH = System.getenv("USERPROFILE")
            + System.getProperty("file.separator") + "Configurator Output";

    /**
     * Implementation classes loaded by name at runtime; each must expose a public constructor with
     * exactly the parameter types requested in initExporterControllers and initServiceBusClient.
     */
    private static final String DTE_CONTROLLER_IMPL = "com.milaren.exporter.dte.DTEControllerImpl";
    private static final String EXPORTER_CONTROLLER_IMPL = "com.milaren.exporter.ExporterControllerImpl";
    private static final String SERVICEBUS_HTTP_CLIENT = "com.milaren.servicebus.client.http.ServicebusClient";

    private final static boolean TESTPARAM_UNTHREADED_INITPROCESS = false;

    /**
     * Set from the servicebus parameter; when false, initServiceBusClient returns at once and no
     * client exists.
     */
    private boolean serviceBusOn;

    /**
     * True only after system data has server data, the vbisclient parameter allows it and the
     * controller was built; reset calls clearVbisState only when it is set.
     */
    private boolean vbisOn;

    protected RuntimeEnvironment system;
    private ExporterController exporterController;
    private DTEController dteController;

    protected Datamgr dataManager;
    private SaveLoadManager saveLoadManager;

    /**
     * Stays null unless initVBISClient builds the controller.
     */
    private RemoteIO vbiscontroller = null;
    private CustomDataHandler customDataHandler;

    private DataSourceManager dataSourceManager; 

    private JobClient servicebusClient;

    /**
     * Assigned on the configurator thread; getWorld polls until it is non-null and
     * configuratorReady is set.
     */
    protected World world;

    protected VisualController visualController;

    private ConfigAPI configAPI;

    /**
     * Set by a refused constructor and by cleanUp; getWorld, getVisualController and getDatamgr
     * keep waiting while it is true.
     */
    private boolean dead = false;

    /**
     * Static, so it spans instances; the constructor sets it and cleanUp clears it as its last
     * state change.
     */
    private static boolean managerRunning = false; // only 1 instance of core is
                                                  // allowed in running mode

    private URI savePath;

    /**
     * Read from its startup parameter with parseBoolean; any value but true gives false.
     */
    private boolean illegalAndContinueOnRulesystemRefuse;

    /**
     * Created only in fireSystemStartedIfReady once the world exists, so getClipboard returns null
     * and logs an error before that.
     */
    private ComponentClipboard clipboard;

    /**
     * Milliseconds between polls in getWorld and getVisualController, and the longest single wait
     * per loop in getDatamgr.
     */
    private static final int STANDARD_POLL_TIME = 500;

    /**
     * Volatile because the startup threads write these flags and other threads read them; isReady
     * and fireSystemStartedIfReady require all four to be true.
     */
    protected volatile boolean datamanagerReady = false;
    protected volatile boolean visualcontrollerReady = false;
    protected volatile boolean configuratorReady = false;
    protected volatile boolean managerInitReady = false;

    private static volatile Manager myInstance = null;

    /**
     * Creates the instance on first call and afterwards returns it, ignoring the argument; after
     * cleanUp nulls myInstance, the next call builds a new one.
     */
    public static final Manager getInstance(RuntimeEnvironment system) {
        if (myInstance == null)
            myInstance = new Manager(system);
        return myInstance;
    }

    /**
     * A second construction while managerRunning is true keeps the environment but marks the
     * instance dead and does not touch the running flag.
     */
    private Manager(RuntimeEnvironment system) {
        this.system = system;
        if (managerRunning()) {
            logger.error("System is already running. You can not have 2 instances running!");
            this.dead = true;
            return;
        }
        logger.debug(DebugController.NOTE, "Starting manager");
        // Claimed before any other setup, so another construction from here on is refused.
        setManagerRunning(true);
        String copyright = com.milaren.buildInfo.BuildInfoProvider.instance("core").getShortBanner();
        logger.info(copyright);
        TestConstants.setSystem(system);
    }

    /**
     * initManager only starts the three loader threads; flagging managerInitReady afterwards and
     * calling fireSystemStartedIfReady covers the case where all threads already finished,
     * otherwise the last thread to finish fires the started event.
     */
    public void init() {
        logger.trace(DebugController.MARK, "called");
        TimelineLogger timeline = new TimelineLogger("CoreInit");
        timeline.startStamp("Starting coreinit");
        initManager();

        if (TestConstants.TEST_ENABLE_CALCPARAMETERS_NULL_ERROR) {
        }
        this.managerInitReady = true;

        fireSystemStartedIfReady();
    }

    /**
     * Fires stopping before any field is nulled and stopped after, so stopping listeners can still
     * reach the components; clearing myInstance and the running flag lets getInstance build a
     * fresh manager.
     */
    public void cleanUp() {
        logger.info(DebugController.KEYIN, "Stopping the MilaRen Core Module");
        systemEventGenerator.fireSystemStopping();
        this.dead = true;
        managerInitReady = false;
        myInstance = null;
        if (this.saveLoadManager != null)
            this.saveLoadManager.cleanUp();
        this.saveLoadManager = null;
        this.clipboard = null;
        this.vbiscontroller = null;
        if (this.customDataHandler != null)
            this.customDataHandler.cleanUp();
        this.customDataHandler = null;
        this.configAPI = null;
        this.dataManager = null;
        this.exporterController = null;
        this.completeController = null;
        this.dteController = null;
        if (this.visualController != null)
            this.visualController.cleanUp();
        this.visualController = null;
        this.system = null;
        if (this.world != null)
            this.world.cleanUp();
        this.world = null;
        systemEventGenerator.fireSystemStopped();
        systemEventGenerator.cleanUp();
        setManagerRunning(false);
        logger.info(DebugController.KEYOUT, "Stopped the MilaRen Core Module");
    }

    public static boolean managerRunning() {
        return managerRunning;
    }

    private static void setManagerRunning(boolean running) {
        managerRunning = running;
    }

    /**
     * Same four flags that gate fireSystemStartedIfReady, checked under the same monitor.
     */
    @Override
    public synchronized boolean isReady() {
        return managerInitReady && datamanagerReady && visualcontrollerReady && configuratorReady;
    }

    /**
     * getWorld blocks until a world exists, so a reset during startup waits for the configurator
     * thread.
     */
    @Override
    public void reset() {
        if (vbisOn)
            this.vbiscontroller.clearVbisState();

        this.getCustomDataHandler().reset();
        this.getWorld().reset();
    }

    /**
     * Rebuilds the data manager, exporters and world but keeps the visual controller, so
     * visualcontrollerReady stays true; fireSystemRestarted runs right after the threads start,
     * possibly before the new model and world are ready, and when both threads finish
     * fireSystemStartedIfReady runs the start wiring again.
     */
    @Override
    public void restart() {
        logger.debug(DebugController.NOTE, "Restarting manager");
        this.managerInitReady = false;
        this.datamanagerReady = false;
        this.configuratorReady = false;
        systemEventGenerator.fireSystemRestarting();
        this.configAPI = new ConfigAPI(this);
        this.dataManager = new Datamgr(this.system);
        this.exporterController = null;
        this.completeController = null;
        this.dteController = null;
        initExporterControllers();
        if (this.world != null)
            this.world.cleanUp();
        this.world = null;
        startDatamanager();
        startWorld();
        this.managerInitReady = true;
        systemEventGenerator.fireSystemRestarted();
    }

    /**
     * Flags and custom data come first so the custom data listener is registered before the data
     * thread fires events; ConfigAPI and Datamgr must exist before initExporterControllers, whose
     * exporter constructor receives the data manager.
     */
    private void initManager() {
        logger.info(DebugController.KEYIN, "initializing");

        initSystemFlags();
        initCustomData();

        this.configAPI = new ConfigAPI(this);
        this.dataManager = new Datamgr(this.system);

        initExporterControllers();

        logger.trace(DebugController.MARK, "Starting datamanager");
        // The three threads run at the same time; the world thread calls getDatamgr, which blocks
        // until the model is loaded.
        startDatamanager();
        logger.trace(DebugController.MARK, "Starting visual controller");
        startVisualController();
        logger.trace(DebugController.MARK, "Starting world");
        startWorld();

        logger.info(DebugController.KEYOUT, "complete");
    }

    /**
     * DTE controller is built first because the exporter constructor takes it; if either
     * reflective step fails, the method logs and returns without creating the save/load manager,
     * so getSaveLoadManager then returns null.
     */
    private void initExporterControllers() {

        try {

            @SuppressWarnings("rawtypes")
            Class clazz = Class.forName(DTE_CONTROLLER_IMPL);

            Constructor<?> constructor = clazz.getConstructor(Manager.class);
            this.dteController = (DTEController) constructor.newInstance(this);
        } catch (Exception e) {
            logger.error("could not find the dteController class", e);
            return;
        }

        try {

            @SuppressWarnings("rawtypes")
            Class clazz = Class.forName(EXPORTER_CONTROLLER_IMPL);

            // getConstructor matches exact types, and the last one is the runtime class of
            // dataManager, so the exporter must declare a parameter of exactly that class.
            Constructor<?> constructor = clazz.getConstructor(RuntimeEnvironment.class,
                    com.milaren.core.api.Manager.class, DTEController.class, this.dataManager.getClass());
            this.exporterController = (ExporterController) constructor.newInstance(this.system, this,
                    this.dteController, this.dataManager);

        } catch (Exception e) {
            logger.error("could not find the exporterController class", e);
            return;
        }

        initSaveLoadManager();
    }

    /**
     * Returns without a client when the service bus is off, system data is missing, or the sub
     * data is not ServicebusData (a null sub data also fails instanceof).
     */
    private void initServiceBusClient() {
        if (!this.serviceBusOn)
            return;

        final SystemData systemData = this.dataManager.getSystemData();
        if (systemData == null) {
            return;
        }

        SystemData.SystemSubData systemSubData = systemData.getServicebusData();

        if (!(systemSubData instanceof ServicebusData)) {
            return;
        }
        com.milaren.core.proto.ServicebusData data = (com.milaren.core.proto.ServicebusData) systemSubData;

        // A non-null trust store name is resolved through the environment to a URL and reduced to
        // its file part; null is passed on unchanged.
        String trustStore = data.trustStore;
        if (trustStore != null)
            trustStore = this.system.getURL(trustStore).getFile();
        ConnectionParameter cp = new ConnectionParameter(data.scheme, data.host, data.port, data.key, trustStore,
                data.password);

        try {

            @SuppressWarnings("rawtypes")
            Class clazz = Class.forName(SERVICEBUS_HTTP_CLIENT);

            // The client class must have a public constructor taking (ConnectionParameter, Map,
            // Long), filled with the modelled jobs and timeout.
            Constructor<?> constructor = clazz.getConstructor(ConnectionParameter.class, Map.class, Long.class);
            this.servicebusClient = (JobClient) constructor.newInstance(cp, data.jobs, data.timeout);
        } catch (Exception e) {
            logger.error("could not find the servicebusclient class", e);
            return;
        }
    }

    /**
     * Three gates in order: system data with server data, the vbisclient parameter, then
     * successful reflective construction; any failing gate leaves vbisOn false.
     */
    private void initVBISClient() {

        this.vbisOn = dataManager.getSystemData() != null && this.dataManager.getSystemData().getServerData() != null;

        if (!this.vbisOn) {
            logger.warn("The solution does not contain a 'system'-setup. The server connection will be disabled");
            return;
        }

        String vbisClientParam = this.system.getParameter(PARAM_VBISCLIENT, DEFAULT_VBISCLIENT);
        // Combines with the previous result: modelled server data and a parameter of false give
        // false.
        this.vbisOn &= Boolean.parseBoolean(vbisClientParam);

        if (!this.vbisOn) {
            logger.warn("The vbisconnection has been disabled in this solution. Use the startup parameter '{}' to enable it",
                    PARAM_VBISCLIENT);
            return;
        }

        String remoteSLController = this.system.getParameter(PARAM_VBISCONTROLLER, DEFAULT_VBISCONTROLLER);
        String offlineParam = this.system.getParameter(PARAM_OFFLINE, DEFAULT_OFFLINE);
        Boolean offline = Boolean.valueOf(offlineParam);

        try {

            @SuppressWarnings("rawtypes")
            Class clazz = Class.forName(remoteSLController);

            Constructor<?> constructor = clazz.getConstructor(com.milaren.core.api.Manager.class, Boolean.class);
            this.vbiscontroller = (RemoteIO) constructor.newInstance(this, offline);
        } catch (Exception e) {
            logger.error("Failed to construct or initialize the VBIS client. It is therefore not possible to connect to VBISServer. '"
                    + remoteSLController + "'", e);
            // Cleared so reset does not call clearVbisState on a controller that was never built.
            this.vbisOn = false;
        }

    }

    private void initSaveLoadManager() {
        this.saveLoadManager = new SaveLoadManager(this);

    }

    /**
     * Launch data is set before the listeners are registered; the first listener removes itself
     * after event type 6, so it runs at most once.
     */
    private void initCustomData() {
        this.customDataHandler = new CustomDataHandler();
        String launchdata = this.system.getParameter(PARAM_CUSTOMFIELDS, null);
        if (launchdata != null)
            this.customDataHandler.setLaunchData(launchdata);

        // one-shot listener: on event type 6 hand the modelled system field
        // data to the custom data handler, then detach
        addSystemListener(new SystemListener() {
            @Override
            public void eventFired(SystemEvent event) {
                if (event.getType() == 6) {
                    if (getDatamgr().getSystemData() != null && getDatamgr().getSystemData().getSystemFieldData() != null) {
                        getCustomDataHandler()
                                .setSystemData(dataManager.getSystemData().getSystemFieldData());
                    }
                    removeSystemListener(this);
                }
            }
        });
        addSystemListener(new SystemListener() {

            @Override
            public void eventFired(SystemEvent event) {
                if (event.getType() != 7 && event.getType() == 1) {
                }
            }

        });

    }

    /**
     * Called from fireSystemStartedIfReady and fireSystemEventLoaded; getConfiguration blocks
     * until the world exists, and the state vector must be a StateVectorForWorld or the cast
     * throws.
     */
    private void attachCustomDataVariables() {
        logger.info(DebugController.SUBIN, "Attaching customdata");
        BaseComponent worldComponent = this.getConfiguration().getWorldComponent();
        StateVectorForWorld stateVector = (StateVectorForWorld) worldComponent.getStateVector();
        stateVector.initCustomDataVariables(getCustomDataHandler());
        logger.info(DebugController.SUBOUT, "Attached customdata");
    }

    private void initSystemFlags() {

        String showCollision = this.system.getParameter(PARAM_SHOWCOLLISION, DEFAULT_SHOWCOLLISION);

        World.SHOW_COLLISION = Boolean.valueOf(showCollision);

        this.system.getParameter(PARAM_LOGICTYPE, DEFAULT_LOGICTYPE);

        this.rulepath = this.system.getParameter(PARAM_RULEPATH, DEFAULT_RULEPATH);

        // For example "rules" becomes "rules/", while an empty value stays empty.
        if (this.rulepath.length() > 0 && !this.rulepath.endsWith("/"))
            this.rulepath += '/';

        this.illegalAndContinueOnRulesystemRefuse = Boolean.parseBoolean(this.system.getParameter(
                PARAM_ILLEGALANDCONTINUEONRULESYSTEMREFUSE, DEFAULT_ILLEGALANDCONTINUEONRULESYSTEMREFUSE));

        String tmpServicebus = this.system.getParameter(PARAM_SERVICEBUS, DEFAULT_SERVICEBUS);
        try {
            this.serviceBusOn = Boolean.valueOf(tmpServicebus);
        } catch (Exception ex) {
            logger.error("Wrong format for parameter {}. Must be true/false, was '{}'", PARAM_SERVICEBUS, tmpServicebus);
        }

        initSavePath();
        String errorstr = this.system.getParameter(PARAM_DISABLE_COMMON_MODELERRORS,
                DEFAULT_DISABLE_COMMON_MODELERRORS);
        // Example: the default "true" yields false here; a parameter of "false" turns the check
        // on.
        TestConstants.TEST_ENABLE_CALCPARAMETERS_NULL_ERROR = !Boolean.valueOf(errorstr);
    }

    /**
     * A missing parameter and an unparseable one both fall back to the default folder's file URI;
     * a valid value is used as given, without turning it into a file path.
     */
    private void initSavePath() {
        String uri = this.system.getParameter(PARAM_SAVEPATH, null);
        try {
            if (uri == null) {
                this.savePath = new File(DEFAULT_SAVEPATH).toURI();
            } else {
                this.savePath = new URI(uri);
            }
        } catch (URISyntaxException e) {
            logger.error("{}={} is not a valid URI. Using default", PARAM_SAVEPATH, uri);
            this.savePath = new File(DEFAULT_SAVEPATH).toURI();
        }
    }

    /**
     * Runs on its own thread; once the controller is assigned it sets visualcontrollerReady and
     * may trigger the started event.
     */
    private void startVisualController() {

        Runnable visualcontrollerRunner = new Runnable() {
            @Override
            public void run() {
                logger.trace(DebugController.INIT,"IN - startVisualController");

                String viewer = Manager.this.system.getParameter(PARAM_VIEWER, DEFAULT_VIEWER);

                VisualReader visualReader = new VisualReader(Manager.this.system);

                Manager.this.visualController = VisualRegistry.getVisualConnector(viewer).getVisualController(
                        visualReader);

                logger.trace(DebugController.INIT, "OUT - startVisualController");
                Manager.this.visualcontrollerReady = true;
                Manager.this.fireSystemStartedIfReady();
            }
        };

        Thread temp = new Thread(visualcontrollerRunner, "startVisualControllerThread");
        temp.start();
    }

    /**
     * On a missing file the thread returns before setting datamanagerReady, so the started event
     * does not fire.
     */
    private void startDatamanager() {

        Runnable datamanagerRunner = new Runnable() {
            @Override
            public void run() {
                logger.trace(DebugController.INIT, "IN - startDataManager");

                String datafile = Manager.this.system.getParameter(PARAM_DATAFILE, DEFAULT_DATAFILE);
                URL url = Manager.this.system.getURL(datafile);

                if(url == null)
                {
                    logger.error("datafile not found: {}", datafile);
                    return;
                }

                // populate models.
                Manager.this.dataManager.inputModelFile(url);
                // Model-parsed event fires before the ready flag is set and before the started
                // check.
                systemEventGenerator.fireModelDataParsed();
                logger.trace(DebugController.INIT, "OUT - startDataManager");
                Manager.this.datamanagerReady = true;
                Manager.this.fireSystemStartedIfReady();
            }

        };

        Thread temp = new Thread(datamanagerRunner, "startDataManagerThread");
        temp.start();
    }

    /**
     * getDatamgr blocks until the model is ready; with no model the thread returns,
     * configuratorReady stays false and getWorld keeps waiting.
     */
    private void startWorld() {

        Runnable configuratorRunner = new Runnable() {

            @Override
            public void run() {
                logger.info(DebugController.KEYIN, "Starting the configuration");
                ModelData model = Manager.this.getDatamgr().getModel();
                if (model == null) {
                    logger.error("no model dataset found");
                    return;
                }
                com.milaren.core.proto.WorldData wdata = model.getWorld();
                Manager.this.world = new World(Manager.this, wdata);

                logger.info(DebugController.KEYOUT, "Started the configuration");
                Manager.this.configuratorReady = true;
                Manager.this.fireSystemStartedIfReady();
            }

        };

        Thread temp = new Thread(configuratorRunner, "startConfiguratorThread");
        temp.start();

    }

    /**
     * Synchronized so the loader threads and init check the flags one at a time; custom data is
     * attached and the viewpoint controller injected before the clipboard and clients are built,
     * and the started event fires last.
     */
    protected synchronized void fireSystemStartedIfReady() {
        if (managerInitReady && datamanagerReady && visualcontrollerReady && configuratorReady) {
            attachCustomDataVariables();
            visualController.injectViewpointController(world.getViewpointController());
            clipboard = new ComponentClipboard(getWorld());
            initVBISClient();
            initServiceBusClient();
            systemEventGenerator.fireSystemStarted();
        }
    }

    /**
     * Waits on this monitor, which wait releases, in slices of STANDARD_POLL_TIME until the data
     * manager exists, is ready and the manager is not dead; a one-shot listener notifies early on
     * any system event, and an interrupt ends the wait and returns the current field, which may
     * still be null or not ready.
     */
    @Override
    public Datamgr getDatamgr() {
        synchronized (this) {
            if (dataManager == null || !dataManager.isReady() || dead) {
                logger.trace(DebugController.MARK, "no datamanager found .. waiting");
                if (dataManager == null) {
                    logger.trace(DebugController.MARK, "datamgr == null");
                }
                else if (!dataManager.isReady()) {
                    logger.trace(DebugController.MARK, "datamgr is not ready");
                }
                if (dead) {
                    logger.trace(DebugController.MARK, "manager is dead");
                }
                SystemListener listener = new SystemListener() {
                    @Override
                    public void eventFired(SystemEvent event) {
                        synchronized (Manager.this) {
                            Manager.this.notify();
                            removeSystemListener(this);
                        }
                    }
                };
                addSystemListener(listener);
                try {
                    while (dataManager == null || !dataManager.isReady() || dead)
                        wait(STANDARD_POLL_TIME);
                }
                catch (InterruptedException e) {
                }
            }
        }
        return dataManager;
    }

    @Override
    public SaveLoadManager getSaveLoadManager() {
        return this.saveLoadManager;
    }

    /**
     * Returns null, after logging, when the client was not built because the service bus was off
     * or not modelled.
     */
    @Override
    public JobClient getServiceBusClient() {

        if (this.servicebusClient == null) {
            logger.error(DebugController.MODEL, "Cannot use servicebus, since it has not been modeled");
        }

        return this.servicebusClient;
    }

    @Override
    public RemoteIO getVbisController() {
        return this.vbiscontroller;
    }

    /**
     * Polls without holding the lock and swallows every exception, including interrupts, so the
     * loop continues until the world is ready.
     */
    @Override
    public World getWorld() {
        while (world == null || !configuratorReady || dead) {
            logger.trace(DebugController.MARK, "waiting : {}", Thread.currentThread());
            try {
                Thread.sleep(STANDARD_POLL_TIME);
            }
            catch (Exception e) {
            }
        }
        return world;
    }

    /**
     * Same polling as getWorld, but only waits for a non-null controller, not for
     * visualcontrollerReady.
     */
    @Override
    public VisualController getVisualController() {
        while (visualController == null || dead) {
            logger.trace(DebugController.MARK, "waiting : {}", Thread.currentThread());
            try {
                Thread.sleep(STANDARD_POLL_TIME);
            }
            catch (Exception e) {
            }
        }
        return visualController;
    }

    /**
     * Replaces the controller without changing visualcontrollerReady or firing any event.
     */
    public void setVisualController(VisualController vc) {
        visualController = vc;
    }

    @Override
    public CustomDataHandler getCustomDataHandler() {
        if (customDataHandler == null)
            logger.error("DEVERROR - Customdata not ready yet.");
        return customDataHandler;
    }

    @Override
    public ComponentClipboard getClipboard() {
        if (this.clipboard == null)
            logger.error("getClipboard called before manager has been initialized");
        return this.clipboard;
    }

    @Override
    public void disableVisualEvents() {
        getVisualController().disableUpdates();
    }

    @Override
    public void enableVisualEvents() {
        getVisualController().enableUpdates();
    }

    @Override
    public RuntimeEnvironment getSystem() {
        return system;
    }

    @Override
    public boolean isViewerUtilityShortcutsEnabled() {
        return Boolean.parseBoolean(system.getParameter(PARAM_ENABLEVIEWERUTILITYSHORTCUTS,
                DEFAULT_ENABLEVIEWERUTILITYSHORTCUTS));
    }

    /**
     * World serves as the Configuration, so this blocks like getWorld.
     */
    @Override
    public Configuration getConfiguration() {
        return getWorld();
    }

    /**
     * Builds a new facade on every call around the current configuration.
     */
    @Override
    public FacadeConfiguration getFacadeConfiguration() {

        return new FacadeConfiguration(getConfiguration());
    }

    @Override
    public ConfigAPI getConfigAPI() {
        return configAPI;
    }

    /**
     * Blocks until the data manager is ready, then reads the components from its model.
     */
    @Override
    public List<ComponentType> getAllComponents() {
        return getDatamgr().getModel().getAllComponents();
    }

    private final Worker worker = new Worker();
    private CompleteController completeController;

    public Worker getWorker() {
        return worker;
    }

    @Override
    public ExporterController getExporterController() {
        return exporterController;
    }

    @Override
    public DTEController getDTEController() {
        return dteController;
    }

    /**
     * Created on first use; cleanUp and restart null it, so the next call builds a new one for the
     * current state.
     */
    @Override
    public CompleteController getCompleteController() {
        if (this.completeController == null)
            this.completeController = new CompleteController(this);
        return this.completeController;
    }

    /**
     * Static and shared by all instances, so listeners can be added before any Manager exists.
     */
    protected static SystemEventGenerator systemEventGenerator = new SystemEventGenerator();

    public static void addSystemListener(SystemListener listener) {
        systemEventGenerator.addListener(listener);
    }

    public static void removeSystemListener(SystemListener listener) {
        systemEventGenerator.removeListener(listener);
    }

    public final void fireSystemEventReset() {
        systemEventGenerator.fireSystemReset();
    }

    /**
     * Custom data variables are attached again before event type 7 fires, so listeners see them on
     * the loaded world.
     */
    public final void fireSystemEventLoaded() {
        attachCustomDataVariables();
        systemEventGenerator.fireEvent(7);
    }

    /**
     * Static; wraps the payload in an extended event of type 9 and sends it to all registered
     * listeners.
     */
    @SuppressWarnings("unchecked")
    public static void fireSystemEventDirtySubsystem(Object payload) {
        SystemEvent.ExtSystemEvent<Object> event = new SystemEvent.ExtSystemEvent(9, payload);
        systemEventGenerator.fireEvent(event);
    };

    /**
     * Overwritten during initSystemFlags with the normalized rulepath parameter.
     */
    private String rulepath = "";

    public String getRulePath() {
        return rulepath;
    }

    /**
     * Null until init has run initSavePath.
     */
    public URI getSavePath() {
        return savePath;
    }

    public boolean illegalAndContinueOnRulesystemRefuse() {
        return illegalAndContinueOnRulesystemRefuse;
    }

    /**
     * Built on first use and kept; cleanUp does not clear it.
     */
    @Override
    public DataSourceManager getDataSourceManager() {
        if (this.dataSourceManager == null)
            this.dataSourceManager = new DataSourceManager(this);
        return this.dataSourceManager;
    }
}
