/*
 * Builds the network for the test run in one synchronized, memoized call. It collects host names
 * from the hosts file and starts a StandInServer for them with a new StandInCa. It then makes that
 * CA trusted in three places: the javax.net.ssl properties, the default SSLContext together with
 * HttpsURLConnection's socket factory, and a provider whose "AndroidCAStore" KeyStore reads the
 * same PKCS12 store through CaStore. Later calls return the first server.
 */
package app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.net.StandInCa;
import standin.net.StandInServer;

/**
 * The device and network side of a run, set up once per JVM: the stand-in server serves every
 * host of the hosts file that surefire names with -Djdk.net.hosts.file (so those names resolve to
 * loopback) and the files under www/ beside it; the stand-in CA is the device's CA store
 * "AndroidCAStore" and the JVM's default trust.
 */
public final class StandInNetwork {

    /**
     * Null until a setUp call completes; it is assigned last, so a setUp that throws midway leaves
     * it null and the next call starts over.
     */
    private static StandInServer server;

    private StandInNetwork() {
    }

    public static synchronized StandInServer setUp() throws Exception {
        if (server != null) {
            return server;
        }
        // Throws NullPointerException when the jdk.net.hosts.file property is unset, because new
        // File rejects a null path.
        File hostsFile = new File(System.getProperty("jdk.net.hosts.file"));
        Set<String> hosts = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hostsFile.toPath())) {
            // Each line splits on whitespace: the first token is the address and the rest are
            // names, so a line of an address and two names adds both names.
            String[] names = line.trim().split("\\s+");
            // A line whose first token starts with # is skipped whole, and a blank line splits to
            // one empty token and adds nothing; the LinkedHashSet drops repeated names and keeps
            // first-seen order.
            for (int i = 1; i < names.length && !names[0].startsWith("#"); i++) {
                hosts.add(names[i]);
            }
        }
        StandInCa ca = new StandInCa("CN=Stand-in Root CA,O=Example", "http://ocsp.example.net/");
        StandInServer started = new StandInServer(ca, new File(hostsFile.getParentFile(), "www"));
        started.start(hosts.toArray(new String[0]));

        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store, and a KeyStore must be loaded before any entry
        // can be set.
        store.load(null, null);
        store.setCertificateEntry("stand-in-ca", ca.getCertificate());
        // The javax.net.ssl.trustStore property takes a file path, so the store is written out;
        // the password used here must match trustStorePassword below.
        File trustFile = File.createTempFile("stand-in-ca", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            store.store(out, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory read the default trust store named by the properties
        // just set, so those properties must come before this call.
        trust.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        // HttpsURLConnection keeps its own default socket factory, so it is set apart from
        // SSLContext.setDefault.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // After this, KeyStore.getInstance("AndroidCAStore") yields a CaStore; addProvider appends
        // the provider at the lowest preference.
        Security.addProvider(new Provider("AndroidCAStore", "1", "the device's CA store") {
            {
                putService(new Service(this, "KeyStore", "AndroidCAStore", CaStore.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        // Every instance wraps the one store built above, so all see the same
                        // single certificate entry.
                        return new CaStore(store);
                    }
                });
            }
        });
        server = started;
        return server;
    }

    /** The device's CA store: read-only, over the stand-in CA's trust entries. */
    private static final class CaStore extends KeyStoreSpi {
        /**
         * Only read from; each setter below throws UnsupportedOperationException.
         */
        private final KeyStore store;

        CaStore(KeyStore store) {
            this.store = store;
        }

        /**
         * The entries already exist, so loading ignores its stream and password.
         */
        @Override
        public void engineLoad(java.io.InputStream stream, char[] password) {
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return store.aliases();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return store.getCertificate(alias);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * An alias counts only if it holds a certificate; with no key entries that covers every
         * entry.
         */
        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public int engineSize() {
            // Counts by walking the aliases, which for this store gives 1.
            return java.util.Collections.list(engineAliases()).size();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return store.getCertificateAlias(cert);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * No keys, chains or dates are kept, so these lookups return null for any alias.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
