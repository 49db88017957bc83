/*
 * Drives the TimetableBackup plugin's saveBackupFile through a started MainActivity and answers
 * the document picker by hand through Robolectric's shadow activity. Each test starts a save, then
 * either feeds a result to the picker that was launched or checks that none was launched. It then
 * reads the status or error code from the settled call. Several tests make a second save
 * afterwards to prove that the first one released the plugin's pending state.
 */
package com.pelvivio.timetable.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TimetableBackupPluginTest {
  private MainActivity activity;
  private ShadowActivity shadow;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadow = shadowOf(activity);
  }

  private PluginCall save(String fileName, String contents) {
    return activity.callPlugin("TimetableBackup", "saveBackupFile",
      new JSObject().put("fileName", fileName).put("contents", contents));
  }

  /**
   * Takes the next activity started for a result, asserts that it is the create-document picker,
   * and hands the result back so the bridge routes it to the plugin's callback; this throws if
   * nothing was started.
   */
  private void answerPicker(int resultCode, Intent data) {
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    shadow.receiveResult(picker, resultCode, data);
  }

  private static Intent document(File file) {
    return new Intent().setData(Uri.fromFile(file));
  }

  @Test
  public void savedDocumentHoldsExactlyTheNewContents() throws Exception {
    // The file first gets longer text, so the exact match below shows that the save replaced the
    // old contents instead of leaving their tail.
    File file = new File("target/saved-backup.json");
    Files.writeString(file.toPath(), "an older and much longer backup");
    // The accented character checks that non-ASCII text survives the write, since Files.readString
    // decodes UTF-8.
    PluginCall call = save("week.json", "{\"a\":\"é\"}");
    answerPicker(Activity.RESULT_OK, document(file));
    assertEquals("saved", call.waitForAnswer().getString("status"));
    assertEquals("{\"a\":\"é\"}", Files.readString(file.toPath()));
  }

  @Test
  public void cancelResolvesCancelledAndFreesTheNextSave() throws Exception {
    PluginCall call = save("week.json", "{}");
    answerPicker(Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", call.waitForAnswer().getString("status"));
    // A new picker for this save proves that the cancelled one no longer counts as pending.
    save("week.json", "{}");
    assertNotNull(shadow.getNextStartedActivityForResult());
  }

  @Test
  public void invalidNamesAndContentsAreRejectedWithoutAPicker() throws Exception {
    // Cases in order: no name, wrong extension, a slash, a backslash, a line break, a
    // 129-character name, no contents, empty contents, and two million euro signs, which come to
    // six million bytes in UTF-8.
    String[][] cases = {
      {null, "{}"}, {"week.txt", "{}"}, {"a/week.json", "{}"}, {"a\\week.json", "{}"},
      {"week\n.json", "{}"}, {"x".repeat(124) + ".json", "{}"}, {"week.json", null},
      {"week.json", ""}, {"week.json", "€".repeat(2_000_000)},
    };
    for (String[] invalid : cases) {
      assertEquals("INVALID_BACKUP_FILE", save(invalid[0], invalid[1]).waitForAnswer().getString("code"));
    }
    // None of the rejected cases may have opened a picker.
    assertNull(shadow.getNextStartedActivityForResult());
  }

  @Test
  public void secondSaveWhileOneIsPendingIsBusy() throws Exception {
    save("week.json", "{}");
    // The first save is never answered, so it is still pending when the second one arrives.
    assertEquals("BACKUP_FILE_BUSY", save("week.json", "{}").waitForAnswer().getString("code"));
  }

  @Test
  public void noPickerOnTheDeviceIsRejectedAndFreesTheNextSave() throws Exception {
    // With activity checking on, Robolectric throws ActivityNotFoundException for an intent that
    // no installed activity resolves, as on a device without a picker.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("BACKUP_PICKER_UNAVAILABLE", save("week.json", "{}").waitForAnswer().getString("code"));
    shadowOf(activity.getApplication()).checkActivities(false);
    save("week.json", "{}");
    assertNotNull(shadow.getNextStartedActivityForResult());
  }

  @Test
  public void noDocumentOrAFailedWriteIsUnconfirmed() throws Exception {
    PluginCall call = save("week.json", "{}");
    // RESULT_OK with an intent that carries no URI means the user confirmed but no document came
    // back.
    answerPicker(Activity.RESULT_OK, new Intent());
    assertEquals("BACKUP_FILE_UNCONFIRMED", call.waitForAnswer().getString("code"));
    call = save("week.json", "{}");
    // A file URI inside a folder that does not exist makes the write fail.
    answerPicker(Activity.RESULT_OK, document(new File("target/no-such-folder/week.json")));
    assertEquals("BACKUP_FILE_UNCONFIRMED", call.waitForAnswer().getString("code"));
  }
}
