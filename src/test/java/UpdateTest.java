import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import update.ExclusionRule;
import update.Rule;
import update.VersionCompliance;
import update.VersionFormatRule;
import update.VersionNumberRule;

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
    public void versionRules() {
        List<Rule> rules = Arrays.asList(new VersionFormatRule(), new ExclusionRule(), new VersionNumberRule());
        assertTrue("the excluded version is never installed", new VersionCompliance(986100001L, 800043072L, rules).stayWithLocalVersion());
        assertFalse("a malformed local version is replaced", new VersionCompliance(12345L, 986100002L, rules).stayWithLocalVersion());
        assertFalse("another major version is installed", new VersionCompliance(986100001L, 987100000L, rules).stayWithLocalVersion());
        assertTrue("a newer local version of the same major stays", new VersionCompliance(986100005L, 986100002L, rules).stayWithLocalVersion());
    }
}
