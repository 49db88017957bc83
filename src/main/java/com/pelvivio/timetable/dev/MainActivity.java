package com.pelvivio.timetable.dev;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before the bridge is created.
    registerPlugin(TimetableBackupPlugin.class);
    registerPlugin(TimetableUpdatePlugin.class);
    registerPlugin(TimetableCredentialVaultPlugin.class);
    // super.onCreate builds the bridge, so it has to stay after every registerPlugin call.
    super.onCreate(savedInstanceState);
  }
}
