/*
 * Callback that receives each com.milaren log event wrapped as a DebugEvent.
 */
package com.milaren.util.debug;

public interface DebugListener {

  void onDispatchMessage(final DebugEvent event);

}
