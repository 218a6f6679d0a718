import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Downloadable packages: the CSP compliance scan package with its callbacks, and Secure Workspace packages. */
public class PackagesTest {

    static final String CODE_BASE = AgentSupport.GATEWAY + "/SNX/CSHELL";
    static final File ICS = new File(System.getProperty("java.io.tmpdir"), "CSHELL/ics/800010000");

    @Before
    public void startAgent() throws Exception {
        AgentSupport.start();
        assertEquals("200", AgentSupport.handshake()[0]);
    }

    /** A call the page makes before login: authType=0, no token. */
    static JSONObject beforeLogin(String method, String... args) throws Exception {
        return AgentSupport.command("authType=0", method, args);
    }

    @Test
    public void complianceScanBeforeLogin() throws Exception {
        AgentSupport.run("rm", "-rf", ICS.getPath());
        assertEquals(0, beforeLogin("CreatePackageURL", "ics", "800010000", CODE_BASE).getInt("retVal"));
        assertTrue(new File(ICS, "libics.so").exists());
        int downloads = SnxTest.downloads("ics.jar");
        assertEquals(0, beforeLogin("CreatePackageURL", "ics", "800010000", CODE_BASE).getInt("retVal"));
        assertEquals("created again, nothing is downloaded", downloads, SnxTest.downloads("ics.jar"));

        assertEquals(0, beforeLogin("RunPackageAction", "ics", "ics_start_scan", "firewall=on&#&antivirus=off").getInt("retVal"));
        assertEquals("[\"100\"]", beforeLogin("getJSResults", "ics_progress_callback").get("retVal").toString());
        assertEquals("[\"not compliant: antivirus=off\"]", beforeLogin("getJSResults", "ics_send_scan_results").get("retVal").toString());
        assertTrue(beforeLogin("getJSResults", "ics_send_scan_results").isNull("retVal"));
    }

    @Test
    public void packageActionsAndUnload() throws Exception {
        assertEquals(0, AgentSupport.cmd("CreatePackageURL", "ics", "800010000", CODE_BASE).getInt("retVal"));
        File fetched = new File("target/ics-fetched/CPSWS.jpg");
        fetched.delete();
        assertEquals(0, AgentSupport.cmd("RunPackageAction", "ics", "ics_get_file", CODE_BASE + "/CPSWS.jpg&#&" + fetched.getAbsolutePath()).getInt("retVal"));
        assertTrue(fetched.exists());

        assertEquals("an action the library lacks", -1, AgentSupport.cmd("RunPackageAction", "ics", "ics_format_disk", "").getInt("retVal"));
        assertEquals("a package never created", -1, AgentSupport.cmd("RunPackageAction", "nothing", "ics_start_scan", "").getInt("retVal"));
        assertEquals("a package the gateway does not have", 704, AgentSupport.cmd("CreatePackageURL", "missing", "1", CODE_BASE).getInt("retVal"));

        assertEquals(0, AgentSupport.cmd("UnloadPackage", "ics", "true").getInt("retVal"));
        assertFalse(ICS.exists());
        assertEquals("unloaded", -1, AgentSupport.cmd("RunPackageAction", "ics", "ics_start_scan", "").getInt("retVal"));
    }

    @Test
    public void versionFilesAndCopies() throws Exception {
        File file = File.createTempFile("ver", ".ini");
        Files.write(file.toPath(), "12345\n".getBytes());
        CpVersion version = new CpVersion();
        assertTrue("a version shorter than nine digits", version.SetFromFile(file.getPath()));
        assertEquals(12345, version.GetVersionNumber());

        File copy = File.createTempFile("copy", ".ini");
        Files.write(copy.toPath(), "kept".getBytes());
        assertFalse(CpIs.CopyFile(file.getPath(), copy.getPath(), false));
        assertEquals("kept", AgentSupport.read(copy));
    }

    @Test
    public void secureWorkspaceFileActions() throws Exception {
        File sws = new File(System.getProperty("java.io.tmpdir"), "SWS");
        AgentSupport.run("rm", "-rf", sws.getPath());
        AgentSupport.cmd("put_selected_client", "2");
        // installed; DVIComponent.initComponent, which SWSComponent keeps, answers 1
        assertEquals(1, AgentSupport.cmd("CreatePackageURL", "sws.jar", "800010000", "").getInt("retVal"));
        assertTrue(new File(sws, "CPSWS.jpg").exists() && new File(sws, "StartDialog.jpg").exists());
        assertEquals(0, AgentSupport.cmd("RunPackageAction", "sws.jar", "3", "<config/>").getInt("retVal"));
        assertEquals("<config/>", AgentSupport.read(new File(sws, "CPSWS.xml")));
        assertEquals(0, AgentSupport.cmd("RunPackageAction", "sws.jar", "5", "/run").getInt("retVal"));
        assertEquals("/run", AgentSupport.read(new File(sws, "cmdline.txt")));
        assertEquals("over the size limit", -1, AgentSupport.cmd("RunPackageAction", "sws.jar", "3", new String(new char[512001]).replace('\0', 'x')).getInt("retVal"));
        assertEquals("not supported", -1, AgentSupport.cmd("UnloadPackage", "sws.jar", "false").getInt("retVal"));

        assertEquals(1, AgentSupport.cmd("CreatePackageURL", "ffsw.jar", "800010000", "").getInt("retVal"));
        assertEquals(0, AgentSupport.cmd("RunPackageAction", "ffsw.jar", "3", "<ff/>").getInt("retVal"));
        assertEquals("<ff/>", AgentSupport.read(new File(sws, "FFSW/CPSWS.xml")));
    }
}
