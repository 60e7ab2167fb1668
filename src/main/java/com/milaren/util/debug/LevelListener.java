/*
 * Callback told the new logback level after setDebugLevel changes it.
 */
package com.milaren.util.debug;

import ch.qos.logback.classic.Level;

public interface LevelListener {

  void onLevelChanged(final Level level);

}
