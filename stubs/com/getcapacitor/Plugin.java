// Stand-in for Capacitor's Plugin base class: what a plugin asks of the bridge that serves it.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

public class Plugin {
  BridgeActivity bridge;

  public Context getContext() {
    return bridge;
  }

  /** Runs the work off the main thread, one task after another. */
  public void execute(Runnable runnable) {
    bridge.executor.execute(runnable);
  }

  /**
   * Starts the intent through the activity and keeps the call; the result goes to this plugin's
   * @ActivityCallback method named callbackName.
   */
  protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startForPlugin(this, call, intent, callbackName);
  }
}
