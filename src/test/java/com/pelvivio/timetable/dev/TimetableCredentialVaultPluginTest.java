package com.pelvivio.timetable.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.JSObject;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimetableCredentialVaultPluginTest {
  private MainActivity activity;
  private SharedPreferences preferences;

  @Before
  public void start() {
    Security.addProvider(new AndroidKeyStoreProvider());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    preferences = activity.getSharedPreferences("timetable_credential_vault_v1", Context.MODE_PRIVATE);
  }

  private JSObject vault(String method, JSONObject data) throws Exception {
    return activity.callPlugin("TimetableCredentialVault", method, data).waitForAnswer();
  }

  private JSObject write(String refreshToken, Object subject) throws Exception {
    JSObject credential = new JSObject().put("refreshToken", refreshToken).put("subject", subject);
    return vault("write", new JSObject().put("credential", credential));
  }

  @Test
  public void writeReadAndClearRoundTrip() throws Exception {
    assertTrue(write("token-ü", "pupil.42").getBoolean("saved"));
    String blob = preferences.getString("credential_blob", "");
    assertEquals(1, preferences.getAll().size());
    assertFalse(blob.contains("pupil") || new String(Base64.decode(blob, Base64.NO_WRAP)).contains("pupil"));
    JSONObject credential = vault("read", new JSObject()).getJSONObject("credential");
    assertEquals("token-ü", credential.getString("refreshToken"));
    assertEquals("pupil.42", credential.getString("subject"));
    assertTrue(vault("clear", new JSObject()).getBoolean("cleared"));
    assertTrue(vault("read", new JSObject()).isNull("credential"));
  }

  @Test
  public void invalidRequestsAreRejected() throws Exception {
    JSObject valid = new JSObject().put("refreshToken", "token").put("subject", "pupil.42");
    JSONObject[] writes = {
      new JSObject(),
      new JSObject().put("credential", valid).put("extra", 1),
      new JSObject().put("credential", "token"),
      new JSObject().put("credential", new JSObject().put("subject", "pupil.42")),
      new JSObject().put("credential", new JSObject().put("refreshToken", "token").put("subject", "pupil.42").put("extra", "x")),
    };
    for (JSONObject data : writes) {
      assertEquals("INVALID_VAULT_INPUT", vault("write", data).getString("code"));
    }
    assertEquals("INVALID_VAULT_INPUT", write("token", 42).getString("code"));
    assertEquals("INVALID_VAULT_INPUT", write("token", "pupil 42").getString("code"));
    assertEquals("INVALID_VAULT_INPUT", write("to\u0000ken", "pupil.42").getString("code"));
    assertEquals("INVALID_VAULT_INPUT", write("", "pupil.42").getString("code"));
    assertEquals("INVALID_VAULT_INPUT", vault("read", new JSObject().put("x", 1)).getString("code"));
    assertEquals("INVALID_VAULT_INPUT", vault("clear", new JSObject().put("x", 1)).getString("code"));
    assertTrue(preferences.getAll().isEmpty());
  }

  @Test
  public void damagedStoredDataIsWipedAndReadAsNull() throws Exception {
    write("token", "pupil.42");
    byte[] blob = Base64.decode(preferences.getString("credential_blob", ""), Base64.NO_WRAP);
    blob[blob.length - 1] ^= 1;
    for (String stored : new String[] {Base64.encodeToString(blob, Base64.NO_WRAP), "not base64 !"}) {
      preferences.edit().putString("credential_blob", stored).commit();
      assertTrue(vault("read", new JSObject()).isNull("credential"));
      assertTrue(preferences.getAll().isEmpty());
    }
  }

  @Test
  public void writeIsUnavailableWithoutAKeyStore() throws Exception {
    Security.removeProvider("AndroidKeyStore");
    try {
      assertEquals("VAULT_UNAVAILABLE", write("token", "pupil.42").getString("code"));
    } finally {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }
}
