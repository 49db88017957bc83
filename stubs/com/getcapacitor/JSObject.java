// Stand-in for Capacitor's JSObject: a JSONObject whose put throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return this;
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }
}
