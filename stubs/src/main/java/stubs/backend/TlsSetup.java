// Stand-in for the backend's public TLS certificate (issued for rfid-backend.example by a CA the
// device trusts): a CA root and a server certificate made at first start with okhttp-tls, plus a
// JVM trust store holding the JDK's default anchors and that root, so the app's TlsCompat copies
// it in with the other anchors.
package stubs.backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Builds one CA root and one server certificate per JVM and hands them to the rest of the class.
 * certificates() makes them on first call and writes both PEM pairs to a temp file named by a
 * system property, so later calls from any class loader decode that same pair. serverContext()
 * uses the pair for a SunJSSE server context, and selfCheck() then needs the server already
 * listening on the given port. trustInJvm() must run before the app reads the default trust,
 * because it points the javax.net.ssl properties at a PKCS12 store of the current default anchors
 * plus the root.
 */
final class TlsSetup {
    private TlsSetup() {}

    static final String HOST = "rfid-backend.example";
    /** JVM-wide (System properties): every class loader serves and trusts the same certificate. */
    private static final String PEM_PROPERTY = "stubs.backend.certificatePemFile";
    private static final String STORE_PASSWORD = "changeit";

    private static final String SPLIT = "\n#server\n";

    /**
     * [0] a CA root, [1] the server certificate it signs for rfid-backend.example, localhost and
     * 127.0.0.1; made once per JVM (shared between class loaders through a temp file).
     */
    static synchronized HeldCertificate[] certificates() throws Exception {
        String pemFile = System.getProperty(PEM_PROPERTY);
        if (pemFile != null && new File(pemFile).isFile()) {
            String[] parts = Files.readString(new File(pemFile).toPath()).split(SPLIT);
            return new HeldCertificate[]{HeldCertificate.decode(parts[0]), HeldCertificate.decode(parts[1])};
        }
        HeldCertificate root = new HeldCertificate.Builder()
                .commonName("Stand-in Backend Root CA")
                .certificateAuthority(0)
                .duration(3650, TimeUnit.DAYS)
                .rsa2048()
                .build();
        HeldCertificate server = new HeldCertificate.Builder()
                .commonName(HOST)
                .addSubjectAlternativeName(HOST)
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .duration(3650, TimeUnit.DAYS)
                .signedBy(root)
                .rsa2048()
                .build();
        File f = File.createTempFile("stand-in-backend-", ".pem");
        f.deleteOnExit();
        Files.writeString(f.toPath(), root.certificatePem() + root.privateKeyPkcs8Pem() + SPLIT
                + server.certificatePem() + server.privateKeyPkcs8Pem(), StandardCharsets.US_ASCII);
        System.setProperty(PEM_PROPERTY, f.getAbsolutePath());
        return new HeldCertificate[]{root, server};
    }

    /**
     * Server side TLS from the JDK's own provider (SunJSSE). Its classes read the EC parameters of
     * their named groups once, at first use, from whichever provider comes first; a provider put
     * ahead of the JDK's (Robolectric installs Conscrypt) cannot give them and breaks SunJSSE for
     * the whole JVM. So the first engine is made with only the JDK's providers in place; the others
     * go back to their positions right after. The key exchange is kept to the NIST EC groups
     * (jdk.tls.namedGroups, read once by the JDK): SunJSSE asks the first provider for X25519 key
     * pairs, which Conscrypt cannot make in the form SunJSSE asks for.
     */
    static SSLContext serverContext(HeldCertificate root, HeldCertificate server) throws Exception {
        if (System.getProperty("jdk.tls.namedGroups") == null) {
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        }
        HandshakeCertificates hc = new HandshakeCertificates.Builder()
                .heldCertificate(server, root.certificate()).build();
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(new javax.net.ssl.KeyManager[]{hc.keyManager()}, new TrustManager[]{hc.trustManager()}, null);
        synchronized (Security.class) {
            Provider[] all = Security.getProviders();
            List<Integer> positions = new ArrayList<>();
            for (int i = 0; i < all.length; i++) {
                ClassLoader cl = all[i].getClass().getClassLoader();
                if (cl != null && cl != ClassLoader.getPlatformClassLoader()) {
                    positions.add(i);
                    Security.removeProvider(all[i].getName());
                }
            }
            try {
                ctx.createSSLEngine().getSupportedCipherSuites();
            } finally {
                for (int i : positions) Security.insertProviderAt(all[i], i + 1);
            }
        }
        return ctx;
    }

    /** A handshake with the running server, trusting only the root: fails loudly at start. */
    static void selfCheck(HeldCertificate root, int port) {
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate()).build();
        try (SSLSocket socket = (SSLSocket) client.sslSocketFactory().createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(10_000);
            socket.startHandshake();
        } catch (Exception e) {
            throw new IllegalStateException("TLS handshake with the stand-in backend failed (providers: "
                    + java.util.Arrays.toString(Security.getProviders()) + "; jdk.tls.namedGroups="
                    + System.getProperty("jdk.tls.namedGroups") + "). If SunJSSE was used before the"
                    + " stand-in started, pass -Djdk.tls.namedGroups=secp256r1,secp384r1 to the JVM.", e);
        }
    }

    /**
     * Makes the JVM's default trust (TrustManagerFactory.init(null)) accept the certificate: a
     * PKCS12 store with the current default anchors plus the certificate, named by
     * javax.net.ssl.trustStore / trustStorePassword / trustStoreType. Must run before the app's
     * TlsCompat.install, which copies the default anchors.
     */
    static synchronized void trustInJvm(X509Certificate root, X509Certificate server) throws Exception {
        if (defaultTrustAccepts(server, root)) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        int i = 0;
        for (X509Certificate anchor : defaultTrustManager().getAcceptedIssuers()) {
            ks.setCertificateEntry("anchor-" + (i++), anchor);
        }
        ks.setCertificateEntry("stand-in-backend-root", root);
        File f = File.createTempFile("stand-in-truststore-", ".p12");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        if (!defaultTrustAccepts(server, root)) {
            throw new IllegalStateException("the JVM's default trust does not take " + f);
        }
    }

    private static X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        throw new IllegalStateException("no X509TrustManager");
    }

    private static boolean defaultTrustAccepts(X509Certificate server, X509Certificate root) {
        try {
            defaultTrustManager().checkServerTrusted(new X509Certificate[]{server, root}, "RSA");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
