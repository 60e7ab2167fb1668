/*
 * Maps a logic type string to a connector class, loads and initializes that connector by
 * reflection, and hands controller creation to it. One shared factory is kept in a static field.
 * Connectors are created on the first request for a type and cached, so later requests for the
 * same string reuse them until cleanUp releases them. createController goes through getConnector,
 * which falls back to the configured default type and builds missing connectors through
 * createLogicConnector.
 */
package com.milaren.core.state.logic;

import com.milaren.core.Manager;
import com.milaren.core.TestConstants;
import com.milaren.core.proto.LogicData;
import com.milaren.core.state.StateVector;

import java.util.HashMap;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicFactory {
  private static final Logger logger = LoggerFactory
                                                    .getLogger("com.milaren.core.state.logic.LogicFactory"); //$NON-NLS-1$

  private static final String LOCICCONNECTOR_CLASS_ARRAY6 =
                                                              "com.milaren.core.state.logic.array6.ArrayConnector";
  private static final String LOCICCONNECTOR_CLASS_RUNTIME =
                                                              "com.milaren.configit.pmconnector.ProductModelConnector";
  private static final String LOCICCONNECTOR_CLASS_VTLOGIC =
                                                              "com.milaren.configit.vtlogic.connector.VTLogicConnector";

  /**
   * Each constant pairs the id accepted in logic data with the fully qualified connector class
   * loaded for it.
   */
  private enum LogicConnectorType {
    ARRAY6("array6", LOCICCONNECTOR_CLASS_ARRAY6), VT_RUNTIME(
      "vtruntime_old", LOCICCONNECTOR_CLASS_RUNTIME), VT_LOGIC(
      "vtruntime", LOCICCONNECTOR_CLASS_VTLOGIC);

    private final String id;
    private final String clazz;

    LogicConnectorType(final String id, final String clazz) {
      this.id = id;
      this.clazz = clazz;
    }

    /**
     * Ids are matched ignoring case. When no id matches, this logs and returns null, which callers
     * treat as an unsupported type.
     */
    public static LogicConnectorType parse(final String type) {
      for (final LogicConnectorType v : values()) {
        if (v.id.equalsIgnoreCase(type)) {
          return v;
        }
      }
      logger.error("LogicConnectorType '{}' not recognized", type); //$NON-NLS-1$
      return null;
    }
  }

  private Manager manager = null;
  private LogicConnector connector;
  /**
   * Cache of initialized connectors keyed by the type string exactly as requested, so "Array6" and
   * "array6" each get their own connector. It is created lazily and dropped by cleanUp.
   */
  private HashMap<String, LogicConnector> proxies;

  private final String DEFAULT_LOGICTYPE;

  private static LogicFactory instance = null;

  /**
   * The manager is used only on the first call. Later calls with a different manager still get the
   * existing instance and only log an error.
   */
  public final static LogicFactory getInstance(final Manager manager) {
    if (instance == null) {
      instance = new LogicFactory(manager);
    }
    else if (manager != instance.manager) {
      logger.error("Returning an instance with an old manager"); //$NON-NLS-1$
    }
    return instance;
  }

  /**
   * Clears the shared instance so the next getInstance builds a fresh factory, then lets every
   * cached connector release its resources.
   */
  public void cleanUp() {
    instance = null;
    this.manager = null;
    if (this.proxies != null) {
      for (final LogicConnector connector : this.proxies.values()) {
        connector.cleanUp();
      }
    }
    this.proxies = null;
  }

  private LogicFactory(final Manager manager) {
    this.manager = manager;
    // Read once here, with "array6" passed as the fallback for the lookup. A null requested type
    // uses this value.
    DEFAULT_LOGICTYPE =
                        manager.getSystem().getParameter("logictype", "array6");
  }

  public Future<LogicController> createController(final LogicData data,
                                                  final StateVector state) {
    final String logictype = data.getLogicType();
    final LogicConnector proxy = this.getConnector(logictype);
    // Null means the type was unknown, or its connector failed to load or initialize.
    if (proxy == null) {
      logger
            .error("Could not create Logic Configurator : {}", data); //$NON-NLS-1$
      throw new IllegalArgumentException(
        "Could not create Logic Configurator : " + data.toString()); //$NON-NLS-1$
    }
    return proxy.createLogicCtr(data, state);
  }

  private LogicConnector getConnector(String type) {
    if (this.proxies == null) {
      this.proxies = new HashMap<String, LogicConnector>();
    }

    if (type == null) {
      type = DEFAULT_LOGICTYPE;
    }

    LogicConnector proxy = this.proxies.get(type);
    // Failed creations are not cached, so a later request for the same type tries again.
    if (proxy == null) {
      proxy = this.createLogicConnector(type);
      if (proxy == null) {
        logger
              .error(
                "Logic Configuratortype '{}' not supported", type); //$NON-NLS-1$
        return null;
      }
      this.proxies.put(type, proxy);
    }
    return proxy;
  }

  @SuppressWarnings("unchecked")
  private LogicConnector createLogicConnector(final String typestr) {
    LogicConnectorType type = LogicConnectorType.parse(typestr);
    if (type == null) {
      return null;
    }
    // A test switch redirects the VT logic type to the older runtime connector class.
    if ((type == LogicConnectorType.VT_LOGIC)
        && TestConstants.TEST_USE_OLD_VTRUNTIME) {
      type = LogicConnectorType.VT_RUNTIME;
    }

    try {
      final Class<LogicConnector> logicClass =
                                               (Class<LogicConnector>) Class
                                                                              .forName(type.clazz);
      // The class needs a public no-argument constructor. A missing class or a failing constructor
      // lands in the catch and yields null.
      this.connector = logicClass.newInstance();
      // Only a connector whose init returns true is handed back, but it is left in the connector
      // field either way.
      final boolean flag = this.connector.init(this.manager);
      if (flag) {
        return this.connector;
      }
      logger.error("could not initialize the connector : {}", //$NON-NLS-1$
        this.connector);
    } catch (final Exception e) {
      logger.error("Failed instantiating logic connector", e); //$NON-NLS-1$
    }

    return null;
  }

}
