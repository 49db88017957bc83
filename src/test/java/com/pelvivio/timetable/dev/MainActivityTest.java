/*
 * Starts MainActivity under Robolectric and checks its package name and that each of the three
 * plugin names returns an instance of its own plugin class.
 */
package com.pelvivio.timetable.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startServesTheThreePluginsUnderTheirNames() {
    // setup() takes the activity through onCreate, where the bridge builds its plugins, so
    // getPlugin can already find them by name.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("com.pelvivio.timetable.dev", activity.getPackageName());
    assertTrue(activity.getPlugin("TimetableBackup") instanceof TimetableBackupPlugin);
    assertTrue(activity.getPlugin("TimetableUpdate") instanceof TimetableUpdatePlugin);
    assertTrue(activity.getPlugin("TimetableCredentialVault") instanceof TimetableCredentialVaultPlugin);
  }
}
