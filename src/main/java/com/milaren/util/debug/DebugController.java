/*
 * Controls logging for the com.milaren logger tree through one lazily created controller. When it
 * is created, it attaches an appender to that logger. The appender counts ERROR events and wraps
 * every event in a DebugEvent for each registered DebugListener. Levels can be set from Level
 * values, legacy names or a runtime parameter, and setting the com.milaren level also informs
 * LevelListeners. Loading a new configuration resets the logback context and then attaches the
 * same appender again, so listeners keep receiving events.
 */
package com.milaren.util.debug;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.util.CollectionInitializer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Helper class to control the logging behavior.
 *
 * Currently, the slf4j library is used.
 *
 */
public class DebugController {

  /**
   * Legacy level names that debuglevelToLevel matches case-insensitively. Each maps to the Level
   * given here, so "modeler" becomes INFO, and both DL_DEVELOPMENT and DL_NORMAL become DEBUG.
   */
  public enum DEBUGLEVEL {
    DL_OFF("off", Level.OFF),
    DL_VERBOSE("verbose", Level.TRACE),
    DL_DEVELOPMENT("development", Level.DEBUG),
    DL_NORMAL("normal", Level.DEBUG),
    DL_MODELER("modeler", Level.INFO),
    DL_WARNINGSONLY("warningsonly", Level.WARN),
    DL_ERRORSONLY("errorsonly", Level.ERROR);
    private final String id;
    private final Level level;

    private DEBUGLEVEL(final String id, final Level level) {
      this.id = id;
      this.level = level;
    }

    public String getID() {
      return this.id;
    }

    public Level getLogbackLevel() {
      return this.level;
    }
  }

  /**
   * Its name lies under com.milaren, so once the appender is attached, this logger's own messages
   * also reach the listeners.
   */
  private final static Logger dcLogger = LoggerFactory.getLogger("com.milaren.util.debug.DebugController");

  /**
   * Some marker constants. These are added to the debug statements in order to be able to categorize what type of
   * message is added to the code.
   */
  public final static Marker KEYIN = DebugMarkers.KEYIN;
  public final static Marker KEYOUT = DebugMarkers.KEYOUT;
  public final static Marker SUBIN = DebugMarkers.SUBIN;
  public final static Marker SUBOUT = DebugMarkers.SUBOUT;
  public final static Marker DEV = DebugMarkers.DEV;
  public final static Marker MODEL = DebugMarkers.MODEL;
  public final static Marker DEPRECATED = DebugMarkers.DEPRECATED;
  public final static Marker PROTOTYPE = DebugMarkers.PROTOTYPE;
  public final static Marker STATE = DebugMarkers.STATE;
  public final static Marker INFOOLD = DebugMarkers.INFOOLD;
  public final static Marker NOTE = DebugMarkers.NOTE;
  public final static Marker TEST = DebugMarkers.TEST;

  // For temporarily coding this marker is suggested.
  // Using this marker makes it easy to find the DEBUG statements
  // and get rid of them later.
  public final static Marker MARK = DebugMarkers.MARK;
  public final static Marker INIT = DebugMarkers.INIT;
  public final static Marker CHANGE = DebugMarkers.CHANGE;
  public final static Marker THREAD = DebugMarkers.THREAD;

  /**
   * Counts ERROR events seen by the listener appender since creation or since the last resetErrors
   * call.
   */
  private volatile long errorCounter = 0;
  /**
   * Created once in the constructor and reused; reattachListenersAppender adds this same instance
   * back after a configuration reload.
   */
  private AppenderBase<ILoggingEvent> notifyListenersAppender;
  private List<DebugListener> debugListeners = new ArrayList<>();
  private List<LevelListener> levelListeners = new ArrayList<>();

  private static final String MILAREN_ROOT_LOGGER_NAME = "com.milaren";

  // logback integration
  private DebugController() {
    // getInstance calls the constructor only while instance is null, so the else branch returns
    // without attaching a second appender.
    if (instance == null) {
      instance = this;
    } else {
      dcLogger.error("DEVERROR - DebugController already instantiated");
      return;
    }
    dcLogger.trace("DebugController - creating instance");

    // The cast needs logback to be the slf4j binding in use.
    final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory
        .getLogger(MILAREN_ROOT_LOGGER_NAME);

    // Each event is counted first, then wrapped in a new DebugEvent and handed to the listeners in
    // the order they were added.
    notifyListenersAppender = new AppenderBase<ILoggingEvent>() {
      @Override
      protected void append(final ILoggingEvent event) {
        // count errors
        countErrors(event);
        // create debug-event for listener
        final DebugEvent de = new DebugEvent(event);
        for (final DebugListener each : debugListeners) {
          each.onDispatchMessage(de);
        }
      }
    };
    // Logback passes events only to appenders that have been started.
    notifyListenersAppender.start();

    root.addAppender(notifyListenersAppender);
  }

  // lazy initialization
  private static DebugController instance = null;

  /**
   * The first call builds the controller, which stores itself in instance and attaches its
   * appender; later calls return that same object.
   */
  public static DebugController getInstance() {
    if (instance == null)
      new DebugController();
    return instance;
  }

  /**
   * Compares by identity with logback's ERROR constant, so WARN and lower levels are not counted.
   */
  protected void countErrors(final ILoggingEvent event) {
    if (event.getLevel() == ch.qos.logback.classic.Level.ERROR) {
      this.errorCounter++;
    }
  }

  public void resetErrors() {
    this.errorCounter = 0;
  }

  public long getErrorCounter() {
    return this.errorCounter;
  }

  /**
   * Configures controller based on the parameters of the system.
   *
   */
  public void setDebugLevels(final RuntimeEnvironment system) {
    // DEBUGLEVEL
    final String debugLevel = system.getParameter("debuglevel", null);
    // Without a debuglevel parameter, the current levels stay unchanged.
    if (debugLevel != null) {
      setDebugLevel(debugLevel);
    }
  }

  /**
   * Mirrors logback's levels one to one, so callers can work without logback types; each constant
   * holds its logback counterpart.
   */
  public enum Level {
    OFF(ch.qos.logback.classic.Level.OFF),
    ERROR(ch.qos.logback.classic.Level.ERROR),
    WARN(ch.qos.logback.classic.Level.WARN),
    INFO(ch.qos.logback.classic.Level.INFO),
    DEBUG(ch.qos.logback.classic.Level.DEBUG),
    TRACE(ch.qos.logback.classic.Level.TRACE),
    ALL(ch.qos.logback.classic.Level.ALL);

    private final ch.qos.logback.classic.Level level;

    private Level(final ch.qos.logback.classic.Level level) {
      this.level = level;
    }

    public int toInt() {
      return this.level.toInt();
    }

    /**
     * Matches by identity on the logback constant; a level with no match gives OFF.
     */
    public static Level fromILevel(final ch.qos.logback.classic.Level test) {
      for (final Level level : values()) {
        if (level.level == test)
          return level;
      }
      return OFF;
    }

    /**
     * Turns a logback integer level code back into a Level using logback's own lookup.
     */
    public static Level toLevel(final int i) {
      return Level.fromILevel(ch.qos.logback.classic.Level.toLevel(i));
    }
  }

  /**
   * Returns the current global log level.
   *
   * <p>
   * The loglevel code is delegated to slf4j (currently logback).
   * </p>
   */
  public Level getDebugLevel() {
    final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory
        .getILoggerFactory().getLogger(MILAREN_ROOT_LOGGER_NAME);
    // If com.milaren has no level of its own, the effective level comes from an ancestor. Its
    // levelStr, such as "WARN", equals a Level constant name, so valueOf can resolve it.
    return Level.valueOf(rootLogger.getEffectiveLevel().levelStr);
  }

  public void setDebugLevel(final Level level) {
    dcLogger.info("Setting debuglevel to : " + level);

    ch.qos.logback.classic.Level selectedLevel = convertLevel(level);

    final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory
        .getILoggerFactory().getLogger(MILAREN_ROOT_LOGGER_NAME);
    // Child loggers of com.milaren that have no level of their own inherit this one.
    rootLogger.setLevel(selectedLevel);

    // Listeners receive the logback level after it has been applied.
    notifyLevelListeners(selectedLevel);
  }

  /**
   * Changes only the named logger; unlike the single-argument variant, it does not notify level
   * listeners.
   */
  public void setDebugLevel(final Level level, final String loggername) {
    // The level is joined into the message pattern, while the logger name fills the placeholder.
    dcLogger.info("Setting debuglevel of {} to : " + level, loggername);

    ch.qos.logback.classic.Level selectedLevel = convertLevel(level);

    final ch.qos.logback.classic.Logger clogger = (ch.qos.logback.classic.Logger) LoggerFactory.getILoggerFactory()
        .getLogger(loggername);
    clogger.setLevel(selectedLevel);
  }

  private void notifyLevelListeners(final ch.qos.logback.classic.Level level) {
    for (final LevelListener listener : levelListeners) {
      listener.onLevelChanged(level);
    }
  }

  /**
   * Sets a custom log configuration on a running application.
   *
   * @param logcurl
   *          location of the configuration file
   */
  public void setLogConfiguration(final URL logcurl) {
    final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    try {
      final JoranConfigurator configurator = new JoranConfigurator();
      configurator.setContext(lc);
      // reset discards the current configuration, including the attached appenders, before the new
      // file is read.
      lc.reset();
      configurator.doConfigure(logcurl);
    } catch (final JoranException je) {
      // StatusPrinter should handle this
    }
    // Runs even when parsing failed, so listeners still get events under whatever configuration
    // was loaded.
    reattachListenersAppender();
    // Prints the context's status messages only if warnings or errors were recorded; a failed
    // parse is recorded there.
    StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
  }

  public void setLogConfiguration(String logconf) {
    final String prefix = "file:///";
    if (logconf.startsWith(prefix)) {
      logconf = logconf.substring(prefix.length() - (java.io.File.separatorChar == '/' ? 1 : 0));
    }

    final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    try {
      final JoranConfigurator configurator = new JoranConfigurator();
      configurator.setContext(lc);
      lc.reset();
      // The string is read as a file name.
      configurator.doConfigure(logconf);
    } catch (final JoranException je) {
      // StatusPrinter should handle this
    }
    // Same reattachment step as in the URL variant.
    reattachListenersAppender();
    StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
  }

  private void reattachListenersAppender() {
    final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory
        .getLogger(MILAREN_ROOT_LOGGER_NAME);
    // The reset also stops the appender, so it is started again before being added back to
    // com.milaren.
    notifyListenersAppender.start();
    root.addAppender(notifyListenersAppender);
  }

  /**
   * Accepts legacy ids as well as Level names; debuglevelToLevel decides which applies.
   */
  public void setDebugLevel(final String debugLevel) {
    final Level level = debuglevelToLevel(debugLevel);
    setDebugLevel(level);
  }

  private Level debuglevelToLevel(final String debugLevel) {
    // be backward compatible
    for (final DEBUGLEVEL dl : DEBUGLEVEL.values()) {
      // Legacy "off" is skipped here and falls through to valueOf below, which gives OFF without a
      // deprecation warning.
      if (dl.getID().equalsIgnoreCase(debugLevel) && dl != DEBUGLEVEL.DL_OFF) {
        dcLogger.warn("Loglevel: '{}' is deprecated use {} instead", debugLevel, dl.getLogbackLevel());
        return dl.getLogbackLevel();
      }
    }
    // Other names are uppercased, so "warn" becomes WARN; a name that matches no Level makes
    // valueOf throw IllegalArgumentException.
    return Level.valueOf(debugLevel.toUpperCase());
  }

  public static final String GLOBAL_FILTER_NAME = "Global";

  /**
   * Every current Level constant has its own case, so these constants never reach the TRACE
   * default.
   */
  private static final ch.qos.logback.classic.Level convertLevel(final Level level) {
    switch (level) {
    case ALL:
      return ch.qos.logback.classic.Level.ALL;
    case DEBUG:
      return ch.qos.logback.classic.Level.DEBUG;
    case ERROR:
      return ch.qos.logback.classic.Level.ERROR;
    case INFO:
      return ch.qos.logback.classic.Level.INFO;
    case OFF:
      return ch.qos.logback.classic.Level.OFF;
    case TRACE:
      return ch.qos.logback.classic.Level.TRACE;
    case WARN:
      return ch.qos.logback.classic.Level.WARN;
    default:
      return ch.qos.logback.classic.Level.TRACE;
    }
  }

  /**
   * Listeners are called by the appender on the thread that logs the event, in the order they were
   * added.
   */
  public void addDebugListener(final DebugListener listener) {
    this.debugListeners = CollectionInitializer.newIfEmpty(this.debugListeners);
    this.debugListeners.add(listener);
  }

  /**
   * Removing a listener that was never added leaves the list unchanged.
   */
  public void removeDebugListener(final DebugListener listener) {
    if (this.debugListeners == null)
      return;
    this.debugListeners.remove(listener);
  }

  /**
   * Level listeners hear only about changes made through setDebugLevel(Level) and the string
   * variant that calls it.
   */
  public void addLevelListener(final LevelListener listener) {
    this.levelListeners = CollectionInitializer.newIfEmpty(this.levelListeners);
    this.levelListeners.add(listener);
  }

  public void removeLevelListener(final LevelListener listener) {
    if (this.levelListeners == null)
      return;
    this.levelListeners.remove(listener);
  }
}
