// Stand-in for Capacitor's PluginCall: one call from the web app, with its JSON arguments, settled
// once by resolve or reject from any thread.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PluginCall {
  private final JSONObject data;
  private final CountDownLatch settled = new CountDownLatch(1);
  private JSObject answer;

  PluginCall(JSONObject data) {
    this.data = data;
  }

  /** The argument under name when it is a string, else null. */
  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public JSONObject getData() {
    return data;
  }

  public void resolve(JSObject data) {
    settle(data);
  }

  public void reject(String message, String code) {
    settle(new JSObject().put("message", message).put("code", code));
  }

  private synchronized void settle(JSObject value) {
    if (settled.getCount() == 0) return;
    answer = value;
    settled.countDown();
  }

  /**
   * The web app's side: waits up to ten seconds for what the call resolves, or for the message and
   * code it is rejected with.
   */
  public JSObject waitForAnswer() throws InterruptedException {
    if (!settled.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("No answer");
    return answer;
  }
}
