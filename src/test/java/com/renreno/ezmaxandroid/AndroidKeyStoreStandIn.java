// Stand-in for the platform's "AndroidKeyStore" security provider (Robolectric installs none): AES keys made by
// the JVM's own KeyGenerator for a KeyGenParameterSpec, kept in memory under their alias.
package com.renreno.ezmaxandroid;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * A provider registered as "AndroidKeyStore" that offers a KeyStore and an AES KeyGenerator, both
 * working on the one in-memory key map below.
 */
final class AndroidKeyStoreStandIn extends Provider {

    /**
     * Generator and Store both use this map. The synchronized wrapper serialises their calls, and
     * LinkedHashMap keeps aliases in the order they were first put. Keys live here until uninstall
     * clears them.
     */
    private static final Map<String, Key> KEYS = Collections.synchronizedMap(new LinkedHashMap<String, Key>());

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "Keys in memory");
        // Each service overrides newInstance, so the JCA gets the nested classes directly instead
        // of creating them by reflection from the class name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store();
            }
        });
        // Only AES is offered, so KeyGenerator.getInstance("AES", "AndroidKeyStore") resolves
        // here, while other algorithms find no service.
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Generator();
            }
        });
    }

    /** Registers the provider under its platform name, with no keys. */
    static void install() {
        // Security.addProvider ignores a provider whose name is already installed. The old
        // provider is therefore removed and its keys cleared first, so keys from an earlier
        // install do not carry over.
        uninstall();
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static void uninstall() {
        // removeProvider does nothing when no such provider is installed, so uninstall may be
        // called without a prior install.
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
    }

    /** Makes the key named by the spec's alias, of the spec's size (128 bits when it names none). */
    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only a KeyGenParameterSpec carries the alias the key is stored under, so any other
            // spec is refused. The two other init forms throw for the same reason.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Without an init there is no alias to store the key under.
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                // addProvider puts this provider last, so getInstance without a provider name
                // finds the JVM's own AES generator ahead of this one.
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // A key size of 0 or less is taken as none set and gives 128 bits. A spec asking
                // for 256 gives a 256-bit key.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
                SecretKey key = generator.generateKey();
                // Storing under the alias is what lets a later KeyStore getKey(alias, ...) return
                // this same key. Generating again for the same alias replaces the earlier key.
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The store the platform keeps: always loaded, keys only, nothing to save. */
    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null.
            return KEYS.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not supported");
        }

        /**
         * No certificates are kept, so the chain, certificate, certificate alias and creation date
         * lookups all return null.
         */
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Aliases come back in the order their keys were first put.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry is a key entry, so this matches containsAlias, and isCertificateEntry is
            // always false.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The store cannot be saved");
        }

        /**
         * Callers open the platform store with load(null). Nothing is read here, because the
         * shared map is already in place.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
