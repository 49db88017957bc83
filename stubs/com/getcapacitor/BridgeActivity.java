// Stand-in for Capacitor's BridgeActivity. Instead of a WebView it serves the registered plugins
// to callPlugin, which plays the web app's side of the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
  final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "plugin-worker");
    thread.setDaemon(true);
    return thread;
  });
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<Integer, PendingResult> pendingResults = new HashMap<>();
  private int nextRequestCode = 1;

  private record PendingResult(Plugin plugin, PluginCall call, String callbackName) {}

  /** Takes effect only before onCreate, which builds the bridge. */
  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    registered.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : registered) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot create " + pluginClass.getName(), error);
      }
    }
  }

  public Plugin getPlugin(String pluginName) {
    return plugins.get(pluginName);
  }

  /**
   * The web app's side of the bridge: calls the @PluginMethod methodName of the plugin served as
   * pluginName. The returned call is settled now or later, from any thread.
   */
  public PluginCall callPlugin(String pluginName, String methodName, JSONObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    try {
      if (plugin == null) throw new NoSuchMethodException(pluginName);
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (InvocationTargetException error) {
      throw new IllegalStateException(error.getCause());
    } catch (ReflectiveOperationException error) {
      call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
    }
    return call;
  }

  void startForPlugin(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
    int requestCode = nextRequestCode++;
    pendingResults.put(requestCode, new PendingResult(plugin, call, callbackName));
    try {
      // Results come back through onActivityResult under request codes counted from 1, unlike
      // Capacitor, which delivers them through ActivityResultLaunchers registered for the plugin.
      startActivityForResult(intent, requestCode);
    } catch (RuntimeException error) {
      pendingResults.remove(requestCode);
      throw error;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    PendingResult pending = pendingResults.remove(requestCode);
    if (pending == null) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    try {
      Method callback = pending.plugin.getClass()
        .getDeclaredMethod(pending.callbackName, PluginCall.class, ActivityResult.class);
      if (!callback.isAnnotationPresent(ActivityCallback.class)) {
        throw new NoSuchMethodException(pending.callbackName);
      }
      callback.setAccessible(true);
      callback.invoke(pending.plugin, pending.call, new ActivityResult(resultCode, data));
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }
}
