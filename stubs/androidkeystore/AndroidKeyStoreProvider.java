// Stand-in for the Android Keystore, a device's secure key store, which Robolectric lacks: a
// provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share keys held in memory.
// Android installs its provider when the app process starts; here the caller installs this one
// with Security.addProvider(new AndroidKeyStoreProvider()).
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  /**
   * Static, so keys outlive removing and re-adding the provider but are lost when the JVM exits,
   * unlike a device, whose key store keeps them across restarts.
   */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in of the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** The key store over KEYS; members the app does not call are unsupported. */
  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    /**
     * Returns the JDK key itself, whose encoded bytes are readable, unlike the Android Keystore,
     * whose keys do not expose their material.
     */
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

    @Override public Certificate[] engineGetCertificateChain(String alias) { throw unsupported(); }
    @Override public Certificate engineGetCertificate(String alias) { throw unsupported(); }
    @Override public Date engineGetCreationDate(String alias) { throw unsupported(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
    @Override public Enumeration<String> engineAliases() { throw unsupported(); }
    @Override public int engineSize() { throw unsupported(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw unsupported(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
  }

  /** Makes a real AES key of the spec's size with the JDK and keeps it under the spec's alias. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(SecureRandom random) { throw unsupported(); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw unsupported(); }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        // Only the size and alias are taken from the spec; the purposes, block modes and paddings
        // it names are not enforced here, unlike on Android.
        generator.init(spec.getKeySize());
        SecretKey key = generator.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (GeneralSecurityException error) {
        throw new ProviderException(error);
      }
    }
  }

  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("Not used by the app");
  }
}
