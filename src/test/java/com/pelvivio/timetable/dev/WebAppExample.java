/*
 * Runs one backup save and one credential write, read and clear against MainActivity, as the web
 * app would, and prints each answer instead of asserting it.
 */
package com.pelvivio.timetable.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the web app's part against MainActivity. Run it with
 * mvn test -Dtest=WebAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppExample {
  @Test
  public void run() throws Exception {
    // The credential vault needs a provider named AndroidKeyStore, which Robolectric lacks, so it
    // is installed before the activity starts.
    Security.addProvider(new AndroidKeyStoreProvider());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    PluginCall save = activity.callPlugin("TimetableBackup", "saveBackupFile",
      new JSObject().put("fileName", "timetable.json").put("contents", "{\"lessons\":[]}"));
    // The user picks a document in the system's picker.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The picker's answer points at this file under target, so the saved contents can be read back
    // and printed.
    File document = new File("target/timetable.json");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    // waitForAnswer blocks until the plugin settles the call, for at most ten seconds.
    System.out.println("saveBackupFile -> " + save.waitForAnswer());
    System.out.println(document + " holds " + Files.readString(document.toPath()));

    JSObject credential = new JSObject().put("refreshToken", "token-123").put("subject", "pupil.42");
    // The vault tests show that a read after clear gives a null credential, so the last line
    // should print one.
    print(activity, "write", new JSObject().put("credential", credential));
    print(activity, "read", new JSObject());
    print(activity, "clear", new JSObject());
    print(activity, "read", new JSObject());
  }

  private static void print(MainActivity activity, String method, JSObject data) throws Exception {
    JSObject answer = activity.callPlugin("TimetableCredentialVault", method, data).waitForAnswer();
    System.out.println(method + " -> " + answer);
  }
}
