import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** JarClassLoader, CertChecker and JarVerifier on jars and certificates made here with the JDK's tools. */
public class JarClassLoaderTest {

    private static final File DIR = new File("target/jarloader");
    private static final File JAR = new File(DIR, "greeter.jar");
    private static final File SIGNED_JAR = new File(DIR, "greeter-signed.jar");
    private static final File KEYSTORE = new File(DIR, "keys.p12");

    @BeforeClass
    public static void makeJars() throws Exception {
        DIR.mkdirs();
        File source = new File(DIR, "Greeter.java");
        Files.write(source.toPath(), ("public class Greeter { public String greeting = \"hello\";"
                + " public static String greet(String name) { return \"hello \" + name; } }").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", DIR.getPath(), source.getPath()));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(JAR))) {
            jar.putNextEntry(new JarEntry("Greeter.class"));
            jar.write(Files.readAllBytes(new File(DIR, "Greeter.class").toPath()));
        }
        KEYSTORE.delete();
        keytool("signer", "CN=Check Point Software Technologies Ltd.", "-1d");
        keytool("other", "CN=Somebody Else", "-1d");
        keytool("expired", "CN=Check Point Software Technologies Ltd.", "-1y");
        assertEquals(0, AgentSupport.run("jarsigner", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(), "-storepass", "secret",
                "-signedjar", SIGNED_JAR.getPath(), JAR.getPath(), "signer"));
    }

    private static void keytool(String alias, String dname, String start) throws Exception {
        assertEquals(0, AgentSupport.run("keytool", "-genkeypair", "-alias", alias, "-dname", dname, "-keyalg", "RSA",
                "-startdate", start, "-validity", "30", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(), "-storepass", "secret"));
    }

    private static Certificate certificate(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, "secret".toCharArray());
        }
        return store.getCertificate(alias);
    }

    @Test
    public void loadsCreatesAndCallsClassesFromAJar() throws Exception {
        JarClassLoader loader = new JarClassLoader(new URL[] {JAR.toURI().toURL()});
        Object greeter = loader.create_object("Greeter");
        assertEquals("Greeter", greeter.getClass().getName());
        assertEquals("hello world", loader.invoke_method("Greeter", "greet", new Object[] {"world"}, new Class[] {String.class}));
        assertEquals("hello", loader.get_field(greeter, "greeting"));
        assertEquals("hello", loader.get_field("Greeter", "greeting"));
    }

    @Test
    public void untrustedCodeGetsThePolicysPermissionsOnly() throws Exception {
        FilePermission loaderOwn = new FilePermission(new File("target/classes").getAbsolutePath() + File.separator + "-", "read");
        for (File jar : new File[] {JAR, SIGNED_JAR}) {
            Class<?> loaded = new JarClassLoader(new URL[] {jar.toURI().toURL()}).loadClass("Greeter");
            assertFalse(jar.getName(), loaded.getProtectionDomain().getPermissions().implies(loaderOwn));
        }
    }

    @Test
    public void certificateChecks() throws Exception {
        assertTrue(CertChecker.check(certificate("signer"), true));
        assertFalse(CertChecker.check(certificate("other"), true));
        assertFalse(CertChecker.check(certificate("expired"), true));
        assertTrue(CertChecker.check(certificate("expired"), false));
        assertFalse("a chain that reaches no root of the JVM's store", CertChecker.check(new Certificate[] {certificate("signer")}, false));
    }

    @Test
    public void jarVerifierRefusesUnsignedAndUntrustedJars() throws Exception {
        assertFalse(JarVerifier.verify(JAR.getPath(), false));
        assertFalse(JarVerifier.verify(SIGNED_JAR.getPath(), false));
    }
}
