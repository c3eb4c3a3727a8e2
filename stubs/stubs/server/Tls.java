// Loopback replacement of the REST service and signalling server for runs and tests: their TLS
// material, a self-signed certificate for localhost/127.0.0.1 in a PKCS12 keystore that the JDK's
// keytool makes when the file is absent. Clients trust it through -Djavax.net.ssl.trustStore.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The stub servers' keystore (made with keytool if absent) and the SSLContexts built from it. */
public final class Tls {
    // Keystore file (default target/stub-tls.p12, relative to the working directory) and its password.
    public static final String KEYSTORE_PROPERTY = "stubs.tls.keystore";
    public static final String PASSWORD_PROPERTY = "stubs.tls.password";
    public static final String DEFAULT_KEYSTORE = "target/stub-tls.p12";
    public static final String DEFAULT_PASSWORD = "changeit";
    public static final String ALIAS = "stub";

    private Tls() {
    }

    public static Path keystore() {
        return Paths.get(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE)).toAbsolutePath();
    }

    public static String password() {
        return System.getProperty(PASSWORD_PROPERTY, DEFAULT_PASSWORD);
    }

    // Makes the keystore when the file is missing or unreadable; returns its path.
    public static synchronized Path ensureKeystore() throws IOException {
        Path file = keystore();
        if (Files.isRegularFile(file)) {
            try {
                if (load(file).isKeyEntry(ALIAS)) {
                    return file;
                }
            } catch (IOException | GeneralSecurityException e) {
                // unreadable: made again below
            }
        }
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(file.getParent(), "stub-tls", ".p12");
        Files.delete(tmp); // keytool refuses to write into an existing empty file
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = Arrays.asList(Files.isExecutable(keytool) ? keytool.toString() : "keytool",
                "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", tmp.toString(),
                "-storepass", password(), "-keypass", password(), "-noprompt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0 || !Files.isRegularFile(tmp)) {
                throw new IOException("keytool failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running keytool", e);
        }
        // Another JVM may have made it meanwhile; either file is good.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    // The servers' context: the keystore's key and self-signed certificate.
    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(ensureKeystore()), password().toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // A client context that trusts only the stub certificate (for test code that opens its own connections).
    public static SSLContext clientContext() throws IOException, GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(ensureKeystore()));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    // The JVM flags that make a client JVM trust the stub certificate.
    public static List<String> jvmFlags() {
        return Arrays.asList("-Djavax.net.ssl.trustStore=" + keystore(),
                "-Djavax.net.ssl.trustStorePassword=" + password());
    }

    // Makes the keystore, sets the trust-store properties unless already set, and, when they name
    // this keystore, also makes it the JVM's default SSLContext and HttpsURLConnection factory (which
    // the JVM fixes at first use, so a run that touched TLS before the file existed still works).
    public static void trustInThisJvm() throws IOException, GeneralSecurityException {
        Path file = ensureKeystore();
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", password());
        }
        if (Paths.get(System.getProperty("javax.net.ssl.trustStore")).toAbsolutePath().equals(file)) {
            SSLContext ctx = clientContext();
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        }
    }

    private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, password().toCharArray());
        }
        return ks;
    }

    // Makes the keystore and prints the client JVM flags, one a line.
    public static void main(String[] args) throws IOException {
        ensureKeystore();
        jvmFlags().forEach(System.out::println);
    }
}
