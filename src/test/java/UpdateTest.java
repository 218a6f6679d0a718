import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The agent updates itself: checkUpdate and makeUpdate against the gateway stand-in. */
public class UpdateTest {

    private static final File REMOTE_VERSION = new File("target/gateway/cshell_ver.txt");

    @Before
    public void startAgent() throws Exception {
        AgentSupport.start();
        assertEquals("200", AgentSupport.handshake()[0]);
    }

    private static boolean checkUpdate(String remoteVersion) throws Exception {
        if (remoteVersion == null) {
            REMOTE_VERSION.delete();
        } else {
            Files.write(REMOTE_VERSION.toPath(), remoteVersion.getBytes());
        }
        String[] answer = AgentSupport.call("cmd=checkUpdate&authType=0");
        assertEquals("200", answer[0]);
        return new org.json.JSONObject(answer[1]).getBoolean("retVal");
    }

    @Test
    public void checkUpdateComparesWithTheGatewaysVersion() throws Exception {
        // this build's CShell_version is 986100001
        assertTrue(checkUpdate("986100002"));
        assertFalse(checkUpdate("986100001"));
        assertFalse(checkUpdate("986100000"));
        assertFalse(checkUpdate(null));
    }

    @Test
    public void makeUpdateRunsTheGatewaysInstaller() throws Exception {
        File record = new File(System.getProperty("java.io.tmpdir"), "cshell_install.record");
        record.delete();
        assertTrue(AgentSupport.cmd("makeUpdate").getBoolean("retVal"));
        for (int i = 0; i < 100 && !record.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(AgentSupport.read(record).contains("CShell_Upgrade/cshell_install.sh"));
    }

    @Test
    public void versionRules() throws Exception {
        // UpdateCShellComponent's rules against this build's 986100001
        assertFalse("the excluded version is never installed", checkUpdate("800043072"));
        assertFalse("a malformed gateway version is not installed", checkUpdate("12345"));
        assertTrue("a lower major version is installed", checkUpdate("985100000"));
    }
}
