package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device keystore's "AndroidKeyStore" provider, which the Android host installs
 * and Robolectric lacks. Keys live in this JVM's memory: an EC KeyPairGenerator makes a key pair on
 * the curve and under the alias of a KeyGenParameterSpec, and the KeyStore hands out its private
 * key and a certificate holding its public key. The Robolectric run installs it through the JVM's
 * security properties (pom.xml's argLine, written by build/resources.sh).
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Keys live only in this map and vanish when the JVM exits, unlike Android's keystore, which
     * keeps them on the device across runs.
     */
    static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Reads KeyGenParameterSpec by reflection: under Robolectric it comes from the sandbox's class loader. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias; private AlgorithmParameterSpec curve; private SecureRandom random;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                // Only the alias and curve are read; the spec's purposes and other limits are
                // ignored, while Android's keystore enforces them on every use of the key.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                curve = (AlgorithmParameterSpec) spec.getClass().getMethod("getAlgorithmParameterSpec").invoke(spec);
            } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("KeyGenParameterSpec required", e); }
            if (curve == null) curve = new ECGenParameterSpec("secp256r1");
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve, random == null ? new SecureRandom() : random);
                KeyPair pair = generator.generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = keys.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[] {c}; }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = keys.get(alias); return pair == null ? null : new KeyCertificate(pair.getPublic()); }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * The stream is ignored here; Android's keystore rejects a non-null stream in load.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /** Holds the public key of a stored key pair; it carries no signature. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;
        KeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) throws SignatureException { throw new SignatureException("Unsigned stand-in certificate"); }
        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException { verify(key); }
        @Override public String toString() { return "Stand-in certificate for " + key; }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
