package com.milaren.util.debug;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * slf4j returns the same marker instance for a given name. These strings are what filters and log
 * patterns match, so renaming one changes which statements they select.
 */
public interface DebugMarkers {

  /**
   * Some marker constants. These are added to the debug statements in order to be able to categorize what type of
   * message is added to the code.
   */
  public final static Marker KEYIN = MarkerFactory.getMarker("[KEY.IN]");
  public final static Marker KEYOUT = MarkerFactory.getMarker("[KEY.OUT]");
  public final static Marker SUBIN = MarkerFactory.getMarker("[SUBKEY.IN]");
  public final static Marker SUBOUT = MarkerFactory.getMarker("[SUBKEY.OUT]");
  public final static Marker DEV = MarkerFactory.getMarker("[DEV]");
  public final static Marker MODEL = MarkerFactory.getMarker("[MODEL]");
  /**
   * Named "[STATECHANGE]" although the constant is STATE.
   */
  public final static Marker STATE = MarkerFactory.getMarker("[STATECHANGE]");
  /**
   * Named "[INFO]" although the constant is INFOOLD.
   */
  public final static Marker INFOOLD = MarkerFactory.getMarker("[INFO]");
  public final static Marker NOTE = MarkerFactory.getMarker("[NOTE]");
  public final static Marker TEST = MarkerFactory.getMarker("[TEST]");

  // For temporarily coding this marker is suggested.
  // Using this marker makes it easy to find the DEBUG statements
  // and get rid of them later.
  public final static Marker MARK = MarkerFactory.getMarker("[MARK]");
  public final static Marker INIT = MarkerFactory.getMarker("[INIT]");
  public final static Marker DEPRECATED = MarkerFactory.getMarker("[DEPRECATED]");
  public final static Marker PROTOTYPE = MarkerFactory.getMarker("[PROTOTYPE]");
  public final static Marker CHANGE = MarkerFactory.getMarker("[CHANGE]");
  public final static Marker THREAD = MarkerFactory.getMarker("[THREAD]");
}
