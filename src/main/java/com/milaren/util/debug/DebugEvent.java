/*
 * Wraps one logback event for DebugListeners, adding a sequence number and access to its message,
 * marker, level and stack trace text.
 */
package com.milaren.util.debug;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import org.slf4j.Marker;

public class DebugEvent {

  /**
   * Shared by all instances; each constructor call increments it before reading it, so the first
   * event gets ID 1 and the second gets 2.
   */
  private static int staticEventID = 0;

  private final ILoggingEvent logevent;

  private final int eventId;

  public DebugEvent(final ILoggingEvent event) {
    staticEventID++;
    this.eventId = staticEventID;
    this.logevent = event;
  }

  public String getMessage() {
    return this.logevent.getMessage();
  }

  /**
   * Not taken from the logging event; only setKeystack sets it, so otherwise it stays null.
   */
  private String keystack = null;

  public String getKeystack() {
    return this.keystack;
  }

  public void setKeystack(final String keystack) {
    this.keystack = keystack;
  }

  /**
   * Uses the attached exception's trace if there is one. For an ERROR without an exception, it
   * lists the caller frames, one per line. Otherwise it returns null.
   */
  public String getStackTrace() {
    if (this.logevent.getThrowableProxy() != null) {
      return ThrowableProxyUtil.asString(this.logevent.getThrowableProxy());
    } else if (isError()) {
      return callerdataToString(this.logevent.getCallerData());
    }
    return null;
  }

  private static final String nl = System.getProperty("line.separator");

  private String callerdataToString(final StackTraceElement[] stackTraceElements) {
    final StringBuffer buf = new StringBuffer();
    for (int i = 0; i < stackTraceElements.length; i++) {
      buf.append(stackTraceElements[i]);
      buf.append(nl);
    }
    return buf.toString();
  }

  public DebugController.Level getMessageType() {
    return DebugController.Level.fromILevel(this.logevent.getLevel());
  }

  public int getEventID() {
    return this.eventId;
  }

  public Marker getMarker() {
    return this.logevent.getMarker();
  }

  public ILoggingEvent getLogger() {
    return this.logevent;
  }

  public boolean isError() {
    return this.logevent.getLevel() == Level.ERROR;
  }

  public boolean isWarning() {
    return this.logevent.getLevel() == Level.WARN;
  }

}
