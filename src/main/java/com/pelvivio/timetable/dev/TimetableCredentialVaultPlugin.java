/*
 * Keeps at most one refresh token and subject pair, encrypted with an AES-256-GCM key held in the
 * Android Keystore and stored as a Base64 blob in private SharedPreferences. read, write and clear
 * validate their JS arguments on the calling thread, then do their work on the plugin executor
 * inside a static lock, so vault operations of all instances run one at a time. The blob is a
 * 12-byte IV followed by the ciphertext and its 16-byte tag. Anything stored that fails to decode,
 * decrypt or validate is wiped and reported as no credential, and a permanently invalidated key is
 * deleted so the next write creates a fresh one.
 */
package com.pelvivio.timetable.dev;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "TimetableCredentialVault")
public final class TimetableCredentialVaultPlugin extends Plugin {
  private static final int IV_BYTES = 12;
  private static final int TAG_BYTES = 16;
  private static final int TAG_BITS = TAG_BYTES * Byte.SIZE;
  private static final int MAX_REFRESH_TOKEN_CHARS = 8192;
  private static final int MAX_CREDENTIAL_JSON_BYTES = 16 * 1024;
  /**
   * 12 + 16384 + 16 = 16412 bytes, the largest IV-plus-ciphertext-plus-tag a valid credential can
   * produce.
   */
  private static final int MAX_ENCRYPTED_BLOB_BYTES = IV_BYTES + MAX_CREDENTIAL_JSON_BYTES + TAG_BYTES;
  /**
   * Base64 length rounded up to whole 4-char groups: (16412 + 2) / 3 = 5471 groups, times 4 =
   * 21884 chars.
   */
  private static final int MAX_ENCRYPTED_BLOB_BASE64_CHARS = ((MAX_ENCRYPTED_BLOB_BYTES + 2) / 3) * 4;
  private static final String KEY_ALIAS = "com.pelvivio.timetable.adult-credential.v1";
  private static final String ENCRYPTED_CREDENTIAL_KEY = "credential_blob";
  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final String PREFS_NAME = "timetable_credential_vault_v1";
  /**
   * Subject is 4 to 128 chars of ASCII letters, digits, dot, underscore or hyphen.
   */
  private static final Pattern SUBJECT_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{4,128}$");
  /**
   * Static so that every plugin instance serialises on the same preferences file and key alias.
   */
  private static final Object VAULT_LOCK = new Object();

  @PluginMethod
  public void read(PluginCall call) {
    // With no expected keys, hasExactKeys only accepts an empty argument object.
    if (!hasExactKeys(call.getData())) {
      rejectInvalidInput(call);
      return;
    }
    execute(() -> {
      synchronized (VAULT_LOCK) {
        // Never throws; every storage or crypto failure arrives here as null.
        Credential credential = readStoredCredentialSafely();
        JSObject response = new JSObject();
        if (credential == null) {
          // JSONObject.NULL keeps the key present with a JSON null, so the caller sees credential:
          // null rather than a missing field.
          response.put("credential", JSONObject.NULL);
        } else {
          JSObject object = new JSObject();
          object.put("refreshToken", credential.refreshToken);
          object.put("subject", credential.subject);
          response.put("credential", object);
        }
        call.resolve(response);
      }
    });
  }

  @PluginMethod
  public void write(PluginCall call) {
    JSONObject data = call.getData();
    // Layered shape checks: exactly one key credential holding an object with exactly refreshToken
    // and subject, both strings.
    if (!hasExactKeys(data, "credential")) {
      rejectInvalidInput(call);
      return;
    }
    Object rawCredential = data.opt("credential");
    if (!(rawCredential instanceof JSONObject)) {
      rejectInvalidInput(call);
      return;
    }
    JSONObject credentialObject = (JSONObject) rawCredential;
    if (!hasExactKeys(credentialObject, "refreshToken", "subject")) {
      rejectInvalidInput(call);
      return;
    }
    // Bounds the whole request before examining fields, so oversized input is refused without
    // further work.
    if (data.toString().getBytes(StandardCharsets.UTF_8).length > MAX_CREDENTIAL_JSON_BYTES) {
      rejectInvalidInput(call);
      return;
    }
    Object rawRefreshToken = credentialObject.opt("refreshToken");
    Object rawSubject = credentialObject.opt("subject");
    if (!(rawRefreshToken instanceof String) || !(rawSubject instanceof String)) {
      rejectInvalidInput(call);
      return;
    }
    String refreshToken = (String) rawRefreshToken;
    String subject = (String) rawSubject;
    if (!isValidCredential(refreshToken, subject)) {
      rejectInvalidInput(call);
      return;
    }
    execute(() -> {
      synchronized (VAULT_LOCK) {
        try {
          // False when revalidation fails, the IV is unexpected, a size bound is exceeded or the
          // commit fails; exceptions such as Keystore errors become VAULT_UNAVAILABLE.
          boolean saved = writeCredential(refreshToken, subject);
          JSObject response = new JSObject();
          response.put("saved", saved);
          call.resolve(response);
        } catch (Exception error) {
          call.reject("Credential vault is unavailable", "VAULT_UNAVAILABLE");
        }
      }
    });
  }

  @PluginMethod
  public void clear(PluginCall call) {
    if (!hasExactKeys(call.getData())) {
      rejectInvalidInput(call);
      return;
    }
    execute(() -> {
      synchronized (VAULT_LOCK) {
        JSObject response = new JSObject();
        // Reports the commit outcome; a failing clear yields false, not a rejection.
        response.put("cleared", clearStoredCredential());
        call.resolve(response);
      }
    });
  }

  private static void rejectInvalidInput(PluginCall call) {
    call.reject("Invalid credential vault request", "INVALID_VAULT_INPUT");
  }

  /**
   * Requires the same count, every expected key present and no other key; e.g. expected
   * refreshToken, subject against refreshToken, foo passes the count but fails on subject. Null
   * data fails.
   */
  private static boolean hasExactKeys(JSONObject data, String... expected) {
    if (data == null || data.length() != expected.length) return false;
    for (String key : expected) if (!data.has(key)) return false;
    Iterator<String> actual = data.keys();
    while (actual.hasNext()) {
      String key = actual.next();
      boolean allowed = false;
      for (String item : expected) {
        if (item.equals(key)) { allowed = true; break; }
      }
      if (!allowed) return false;
    }
    return true;
  }

  /**
   * Shared by write and read so stored data is held to the same rules as input: token 1 to 8192
   * chars with no ISO control char (U+0000 to U+001F, U+007F to U+009F), subject matching the
   * pattern, serialized JSON at most 16384 UTF-8 bytes.
   */
  private static boolean isValidCredential(String refreshToken, String subject) {
    if (
      refreshToken == null
      || refreshToken.length() < 1
      || refreshToken.length() > MAX_REFRESH_TOKEN_CHARS
      || subject == null
      || !SUBJECT_PATTERN.matcher(subject).matches()
    ) return false;
    for (int index = 0; index < refreshToken.length(); index++) {
      if (Character.isISOControl(refreshToken.charAt(index))) return false;
    }
    try {
      JSONObject credential = new JSONObject();
      credential.put("refreshToken", refreshToken);
      credential.put("subject", subject);
      return credential.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_CREDENTIAL_JSON_BYTES;
    } catch (JSONException error) {
      return false;
    }
  }

  /**
   * Returns the decrypted credential or null; any failure clears the stored blob, and the buffers
   * holding decoded bytes are zeroed on the way out.
   */
  private Credential readStoredCredentialSafely() {
    byte[] packed = null;
    byte[] plaintext = null;
    try {
      String encoded = preferences().getString(ENCRYPTED_CREDENTIAL_KEY, null);
      if (encoded == null) return null;
      // Reject oversized stored data before Base64 decoding it.
      if (
        encoded.length() < 1 || encoded.length() > MAX_ENCRYPTED_BLOB_BASE64_CHARS
      ) throw new IllegalArgumentException();
      packed = Base64.decode(encoded, Base64.NO_WRAP);
      // At least 28 bytes are needed for an IV and a tag with empty ciphertext.
      if (
        packed.length < IV_BYTES + TAG_BYTES
        || packed.length > MAX_ENCRYPTED_BLOB_BYTES
      ) throw new IllegalArgumentException();
      SecretKey key = getExistingKey();
      // Without the key the blob can never be decrypted, so it is discarded.
      if (key == null) {
        clearStoredCredential();
        return null;
      }
      byte[] iv = Arrays.copyOfRange(packed, 0, IV_BYTES);
      byte[] ciphertext = Arrays.copyOfRange(packed, IV_BYTES, packed.length);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      // GCM checks the tag here; altered or foreign data throws and falls into the catch-all,
      // which wipes it.
      plaintext = cipher.doFinal(ciphertext);
      // Reject oversized plaintext before parsing it.
      if (plaintext.length > MAX_CREDENTIAL_JSON_BYTES) throw new IllegalArgumentException();
      // Strict decoding makes malformed UTF-8 throw instead of being silently replaced.
      JSONObject credential = new JSONObject(decodeUtf8(plaintext));
      if (!hasExactKeys(credential, "refreshToken", "subject")) {
        throw new IllegalArgumentException();
      }
      Object rawRefreshToken = credential.opt("refreshToken");
      Object rawSubject = credential.opt("subject");
      if (!(rawRefreshToken instanceof String) || !(rawSubject instanceof String)) {
        throw new IllegalArgumentException();
      }
      String refreshToken = (String) rawRefreshToken;
      String subject = (String) rawSubject;
      if (!isValidCredential(refreshToken, subject)) throw new IllegalArgumentException();
      return new Credential(refreshToken, subject);
    } catch (KeyPermanentlyInvalidatedException error) {
      clearStoredCredential();
      deleteKeyAliasBestEffort();
      return null;
    } catch (Exception error) {
      // Unreadable or invalid stored data is discarded and reported as no credential.
      clearStoredCredential();
      return null;
    } finally {
      if (packed != null) Arrays.fill(packed, (byte) 0);
      if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
    }
  }

  /**
   * Encrypts and replaces the stored blob; returns false instead of writing when a bound or the IV
   * length check fails.
   */
  private boolean writeCredential(String refreshToken, String subject) throws Exception {
    if (!isValidCredential(refreshToken, subject)) return false;
    JSONObject credential = new JSONObject();
    credential.put("refreshToken", refreshToken);
    credential.put("subject", subject);
    byte[] plaintext = credential.toString().getBytes(StandardCharsets.UTF_8);
    byte[] encrypted = null;
    byte[] packed = null;
    try {
      if (plaintext.length > MAX_CREDENTIAL_JSON_BYTES) return false;
      SecretKey key = getOrCreateKey();
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      byte[] iv;
      try {
        // No IV is passed because the key requires randomized encryption; the Keystore supplies a
        // fresh random IV on each init.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        iv = cipher.getIV();
        // The reader always splits off exactly 12 bytes, so any other IV length would make the
        // blob unreadable.
        if (iv == null || iv.length != IV_BYTES) return false;
        encrypted = cipher.doFinal(plaintext);
      } catch (KeyPermanentlyInvalidatedException error) {
        // Removing the dead alias lets the next write create a new key; the rethrow reaches
        // write's catch as VAULT_UNAVAILABLE.
        deleteKeyAliasBestEffort();
        throw error;
      }
      // GCM output is plaintext plus a 16-byte tag, at most 16400 bytes here.
      if (encrypted.length > MAX_CREDENTIAL_JSON_BYTES + TAG_BYTES) return false;
      packed = ByteBuffer.allocate(iv.length + encrypted.length)
        .put(iv)
        .put(encrypted)
        .array();
      // NO_WRAP matches the reader's decode flag and keeps the stored string free of line breaks.
      String encoded = Base64.encodeToString(packed, Base64.NO_WRAP);
      // Replace all stored entries with the new blob in a single commit.
      return preferences()
        .edit()
        .clear()
        .putString(ENCRYPTED_CREDENTIAL_KEY, encoded)
        .commit();
    } finally {
      // Zeroes every byte buffer holding plaintext or ciphertext, whichever path leaves the
      // method.
      Arrays.fill(plaintext, (byte) 0);
      if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
      if (packed != null) Arrays.fill(packed, (byte) 0);
    }
  }

  /**
   * Returns null when the alias is absent, permanently invalidated or holds a non-secret entry,
   * deleting it in the last two cases; other Keystore failures propagate.
   */
  private SecretKey getExistingKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
    // The Android Keystore needs load(null) before use; there is no file or password to supply.
    keyStore.load(null);
    if (!keyStore.containsAlias(KEY_ALIAS)) return null;
    try {
      Key key = keyStore.getKey(KEY_ALIAS, null);
      if (key instanceof SecretKey) return (SecretKey) key;
    } catch (Exception error) {
      // Only a permanently invalidated key is removed; other failures propagate.
      if (!(error instanceof KeyPermanentlyInvalidatedException)) throw error;
      keyStore.deleteEntry(KEY_ALIAS);
      return null;
    }
    // The alias holds an entry of the wrong type; remove it.
    keyStore.deleteEntry(KEY_ALIAS);
    return null;
  }

  /**
   * Creates a 256-bit AES key bound to the alias, limited to GCM with no padding for encrypt and
   * decrypt; the generated key is stored in the Keystore under KEY_ALIAS.
   */
  private SecretKey getOrCreateKey() throws Exception {
    SecretKey existing = getExistingKey();
    if (existing != null) return existing;
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      KEYSTORE_PROVIDER
    );
    KeyGenParameterSpec specification = new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .build();
    generator.init(specification);
    return generator.generateKey();
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Clears the whole preferences file, not just the blob key, and returns the synchronous commit
   * result; a runtime failure yields false.
   */
  private boolean clearStoredCredential() {
    try {
      return preferences().edit().clear().commit();
    } catch (RuntimeException error) {
      return false;
    }
  }

  /**
   * Used after key invalidation; failures are swallowed because the caller has already decided to
   * return null or rethrow.
   */
  private void deleteKeyAliasBestEffort() {
    try {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
      keyStore.load(null);
      if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) {
      // Best-effort cleanup only.
    }
  }

  /**
   * REPORT turns malformed or unmappable input into a CharacterCodingException, caught by the
   * reader's catch-all.
   */
  private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
    return StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(bytes))
      .toString();
  }

  /**
   * Immutable holder returned by readStoredCredentialSafely and copied field by field into the JS
   * response.
   */
  private static final class Credential {
    private final String refreshToken;
    private final String subject;

    private Credential(String refreshToken, String subject) {
      this.refreshToken = refreshToken;
      this.subject = subject;
    }
  }
}
