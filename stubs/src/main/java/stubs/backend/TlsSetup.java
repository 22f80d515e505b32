// Stand-in for the backend's public TLS certificate (issued for rfid-backend.example by a CA the
// device trusts): a certificate made at first start with okhttp-tls, plus a JVM trust store that
// holds the JDK's default anchors and this certificate, so the app's TlsCompat copies it in.
package stubs.backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

final class TlsSetup {
    private TlsSetup() {}

    static final String HOST = "rfid-backend.example";
    /** JVM-wide (System properties): every class loader serves and trusts the same certificate. */
    private static final String PEM_PROPERTY = "stubs.backend.certificatePemFile";
    private static final String STORE_PASSWORD = "changeit";

    /** The server certificate, made once per JVM (shared between class loaders through a file). */
    static synchronized HeldCertificate certificate() throws Exception {
        String pemFile = System.getProperty(PEM_PROPERTY);
        if (pemFile != null && new File(pemFile).isFile()) {
            return HeldCertificate.decode(Files.readString(new File(pemFile).toPath()));
        }
        HeldCertificate cert = new HeldCertificate.Builder()
                .commonName(HOST)
                .addSubjectAlternativeName(HOST)
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .duration(3650, TimeUnit.DAYS)
                .rsa2048()
                .build();
        File f = File.createTempFile("stand-in-backend-", ".pem");
        f.deleteOnExit();
        Files.writeString(f.toPath(), cert.certificatePem() + cert.privateKeyPkcs8Pem(), StandardCharsets.US_ASCII);
        System.setProperty(PEM_PROPERTY, f.getAbsolutePath());
        return cert;
    }

    static SSLContext serverContext(HeldCertificate cert) throws Exception {
        HandshakeCertificates hc = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(new javax.net.ssl.KeyManager[]{hc.keyManager()}, new TrustManager[]{hc.trustManager()}, null);
        return ctx;
    }

    /**
     * Makes the JVM's default trust (TrustManagerFactory.init(null)) accept the certificate: a
     * PKCS12 store with the current default anchors plus the certificate, named by
     * javax.net.ssl.trustStore / trustStorePassword / trustStoreType. Must run before the app's
     * TlsCompat.install, which copies the default anchors.
     */
    static synchronized void trustInJvm(X509Certificate cert) throws Exception {
        if (defaultTrustAccepts(cert)) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        int i = 0;
        for (X509Certificate anchor : defaultTrustManager().getAcceptedIssuers()) {
            ks.setCertificateEntry("anchor-" + (i++), anchor);
        }
        ks.setCertificateEntry("stand-in-backend", cert);
        File f = File.createTempFile("stand-in-truststore-", ".p12");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        if (!defaultTrustAccepts(cert)) {
            throw new IllegalStateException("the JVM's default trust does not take " + f);
        }
    }

    private static X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        throw new IllegalStateException("no X509TrustManager");
    }

    private static boolean defaultTrustAccepts(X509Certificate cert) {
        try {
            defaultTrustManager().checkServerTrusted(new X509Certificate[]{cert}, "RSA");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
