import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Launching applications through the connection, as the page asks the agent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    static final String TMP = System.getProperty("java.io.tmpdir");
    static final File RECORDER = new File("target/launch/recorder").getAbsoluteFile();
    static final File PUSHED = new File("target/launch/pushed").getAbsoluteFile();
    static final File QUEUED = new File("target/launch/queued").getAbsoluteFile();
    static final File RECORD = new File(TMP, "recorder.out");

    @BeforeClass
    public static void programs() throws Exception {
        RECORDER.getParentFile().mkdirs();
        for (File program : new File[] {RECORDER, PUSHED, QUEUED}) {
            Files.write(program.toPath(), ("#!/bin/sh\necho \"$*\" > " + RECORD + "\n").getBytes());
            program.setExecutable(true);
        }
        for (String approvals : new String[] {".cpcshell", ".cpcshellpkg", "snx.applications"}) {
            new File(TMP, approvals).delete();
        }
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        SnxTest.stopStandIns();
    }

    @Before
    public void handshake() throws Exception {
        SnxTest.startAndSetProperties();
    }

    static void connect() throws Exception {
        AgentSupport.cmd("initiate_applications_db");
        SnxTest.connect();
    }

    static int launch(String name, String args) throws Exception {
        return AgentSupport.cmd("LaunchApp", name, args, "0").getInt("retVal");
    }

    /** The arguments the recorder ran with, once it has run. */
    static String ran() throws Exception {
        SnxTest.waitFor(RECORD::exists);
        Thread.sleep(200);
        String args = AgentSupport.read(RECORD).trim();
        RECORD.delete();
        return args;
    }

    static ApplicationVerifier verifier() throws Exception {
        SnxTest.waitFor(() -> AgentSupport.showing(ApplicationVerifier.class) != null);
        return (ApplicationVerifier) AgentSupport.showing(ApplicationVerifier.class);
    }

    @Test
    public void a_applicationsDatabase() throws Exception {
        AgentSupport.cmd("initiate_applications_db");
        assertTrue(AgentSupport.cmd("IsAppAvailable", "sh", "0").getBoolean("retVal"));
        assertTrue(AgentSupport.cmd("IsAppAvailable", RECORDER.getPath(), "0").getBoolean("retVal"));
        assertFalse(AgentSupport.cmd("IsAppAvailable", "no-such-program", "0").getBoolean("retVal"));
        AgentSupport.cmd("set_used_client", "4");
        assertFalse("type 2 in Application Mode", AgentSupport.cmd("IsAppAvailable", "sh", "2").getBoolean("retVal"));
        AgentSupport.cmd("set_used_client", "2");
        assertTrue(AgentSupport.cmd("IsAppAvailable", "sh", "2").getBoolean("retVal"));
    }

    @Test
    public void b_nothingLaunchesBeforeAConnection() throws Exception {
        SnxTest.uninstall();
        AgentSupport.cmd("put_snx_version_to_install", "999999999");
        assertEquals("a failed connection", 704, AgentSupport.cmd("Initialize").getInt("retVal"));
        assertEquals(-1, launch(RECORDER.getPath(), "early"));
    }

    @Test
    public void c_theUserApprovesWhatRuns() throws Exception {
        connect();
        assertEquals(2, launch(RECORDER.getPath(), "declined"));
        assertTrue(AgentSupport.press(verifier().getClass(), "Cancel"));
        Thread.sleep(1000);
        assertFalse(RECORD.exists());

        assertEquals(2, launch(RECORDER.getPath(), "opened"));
        ApplicationVerifier verifier = verifier();
        assertEquals("waits in the queue", 2, launch(QUEUED.getPath(), "queued"));
        verifier.checkbox1.setState(true);
        assertTrue(AgentSupport.press(ApplicationVerifier.class, "Open"));
        assertEquals("opened", ran());
        verifier().checkbox1.setState(true);
        assertTrue(AgentSupport.press(ApplicationVerifier.class, "Open"));
        assertEquals("queued", ran());
        assertNotSame("each program keeps its own sites", verifier.h.get(RECORDER.getPath()), verifier.h.get(QUEUED.getPath()));

        assertEquals(1, launch(RECORDER.getPath(), "approved"));
        assertEquals("approved", ran());
        AgentSupport.cmd("Disconnect");
        connect();
        assertEquals("kept across connections", 1, launch(RECORDER.getPath(), "again"));
        assertEquals("again", ran());
    }

    @Test
    public void d_secureArguments() throws Exception {
        connect();
        Unsigned_Byte[] text = Unsigned_Byte.getByteArrFromStr("secret words");
        Ugly_code.ugly_code(Unsigned_Byte.getByteArrFromStr("ddsy0r"), text, text.length, 0);
        String secure = ApplicationLauncher.SECURE_ARGS_PREFIX + java.util.Base64.getEncoder().encodeToString(Unsigned_Byte.getByteArrfromUnsignedByteArr(text));
        assertEquals(1, launch(RECORDER.getPath(), secure));
        assertEquals("secret words", ran());
        assertEquals(1, launch(RECORDER.getPath(), ApplicationLauncher.SECURE_ARGS_PREFIX + "not*base64"));
        assertEquals("runs without arguments", "", ran());
    }

    @Test
    public void e_whatTheGatewayPushesIsApproved() throws Exception {
        Files.write(new File(TMP, "snx.applications").toPath(), (PUSHED + "\nhttps://intranet.example/\n").getBytes());
        try {
            connect();
        } finally {
            new File(TMP, "snx.applications").delete();
        }
        assertEquals(1, launch(PUSHED.getPath(), "pushed"));
        assertEquals("pushed", ran());

        JSONObject url = AgentSupport.cmd("LaunchURL", "https://intranet.example/", "0");
        assertEquals(1, url.getInt("retVal"));
        assertEquals("https://intranet.example/", url.getJSONObject("data").getString("url"));
        assertEquals(-1, AgentSupport.cmd("LaunchURL", "https://never.example/", "0").getInt("retVal"));

        // the same page from another gateway, which the user trusted before
        Files.write(new File(System.getProperty("user.home"), "CheckPoint/CShell/trusted_sites.ini").toPath(),
                "localhost=true\n127.0.0.1=true\n".getBytes());
        String[] other = AgentSupport.answering(() -> {
            java.net.HttpURLConnection connection = AgentSupport.open("https://localhost:14186/cshell?cmd=start&mode=vpn&authType=1&authToken=" + AgentSupport.token);
            connection.setRequestProperty("Origin", "https://127.0.0.1:" + AgentSupport.GATEWAY_PORT);
            return new String[] {String.valueOf(connection.getResponseCode())};
        }, CertificateWarningDialog.class, "Continue anyway", false);
        assertEquals("200", other[0]);
        assertEquals(-1, AgentSupport.cmd("LaunchURL", "https://intranet.example/", "0").getInt("retVal"));
    }

    @Test
    public void f_embeddedJavaPackage() throws Exception {
        connect();
        File out = new File(TMP, "embedded.out");
        out.delete();
        assertEquals(1, AgentSupport.cmd("LaunchApp", "hello.jar", "Hello from the gateway", "2").getInt("retVal"));
        SnxTest.waitFor(() -> AgentSupport.read(out).length() > 0);
        assertEquals("from the gateway", AgentSupport.read(out));
        File installed = new File(TMP, "hello.jar");
        long verified = installed.length();

        // a package whose signature does not match is neither installed nor run
        File badSignature = new File("target/gateway/hello.badsig");
        badSignature.createNewFile();
        try {
            assertEquals(0, AgentSupport.cmd("LaunchApp", "hello.jar", "Hello unverified", "2").getInt("retVal"));
        } finally {
            badSignature.delete();
        }
        assertEquals(verified, installed.length());
    }

    @Test
    public void g_remoteDesktop() throws Exception {
        String password = java.util.Base64.getEncoder().encodeToString("secret".getBytes());
        assertEquals(0, AgentSupport.cmd("LaunchRdp", "rdp.example", "user", password, "1024", "768").getInt("retVal"));
        assertEquals(-1, AgentSupport.cmd("LaunchRdp", "rdp.example;calc", "user", password, "1024", "768").getInt("retVal"));
        // the credentials are stored for the host alone, whatever the server's form
        File cmdkey = new File("/usr/local/bin/cmdkey");
        File stored = new File(TMP, "cmdkey.out");
        stored.delete();
        Files.write(cmdkey.toPath(), ("#!/bin/sh\necho \"$*\" >> " + stored + "\n").getBytes());
        cmdkey.setExecutable(true);
        try {
            assertEquals(0, AgentSupport.cmd("LaunchRdp", "https://rdp-host.example/", "user-name", password, "1024", "768").getInt("retVal"));
            assertTrue(AgentSupport.read(stored), AgentSupport.read(stored).startsWith("/generic:rdp-host.example /user:user-name"));
        } finally {
            cmdkey.delete();
        }
    }

    @Test
    public void h_embeddedPackageApproval() throws Exception {
        File record = new File(TMP, "package.out");
        record.delete();
        String[] command = {"sh", "-c", "echo approved > " + record};
        Hashtable<String, Object> oldFormat = new Hashtable<>();
        oldFormat.put(CpIs.getFileMD5(RECORDER.getPath(), false), "an entry of an old format");
        try (ObjectOutputStream db = new ObjectOutputStream(new FileOutputStream(new File(TMP, ".cpcshellpkg")))) {
            db.writeObject(oldFormat);
        }
        PackageVerifier verifier = new PackageVerifier();
        assertEquals(2, verifier.isPackageApproved(RECORDER.getPath(), command));
        SnxTest.waitFor(verifier::isShowing);
        verifier.checkbox1.setState(true);
        assertTrue(AgentSupport.press(PackageVerifier.class, "Open"));
        SnxTest.waitFor(record::exists);
        assertEquals("remembered for the site", 1, verifier.isPackageApproved(RECORDER.getPath(), command));
    }
}
