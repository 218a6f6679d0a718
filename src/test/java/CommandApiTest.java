import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The portal page drives the agent: handshake, trust, the command API. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandApiTest {

    @Before
    public void startAgent() throws Exception {
        AgentSupport.start();
    }

    @Test
    public void a_untrustedGatewayCertificateIsAskedAbout() throws Exception {
        String[] declined = AgentSupport.answering(() -> AgentSupport.call("cmd=start&mode=vpn&authType=1&authToken=" + AgentSupport.token),
                CertificateWarningDialog.class, "Cancel", true);
        assertEquals("403", declined[0]);
        String[] accepted = AgentSupport.answering(() -> AgentSupport.call("cmd=start&mode=vpn&authType=1&authToken=" + AgentSupport.token),
                CertificateWarningDialog.class, "Continue anyway", true);
        assertEquals("200", accepted[0]);
        assertTrue(new JSONObject(accepted[1]).getBoolean("success"));
        try { // the approval is for that gateway's connections alone
            ((HttpsURLConnection) new URL(AgentSupport.GATEWAY + "/id").openConnection()).getResponseCode();
            fail("any certificate trusted");
        } catch (SSLException expected) {
        }
        ExecutionException refused = assertThrows(ExecutionException.class, () -> AgentSupport.answering(
                () -> CShellServerUtils.readWebpageOverSSL("https://127.0.0.1:1/"), CertificateWarningDialog.class, "Cancel", false));
        assertTrue("no certificate question", refused.getCause() instanceof ConnectException);
    }

    @Test
    public void c_callsThatAreRefused() throws Exception {
        assertEquals("200", AgentSupport.handshake()[0]);
        assertEquals("403", AgentSupport.call("cmd=get_is_connected&authToken=wrong")[0]);
        assertEquals("Method not permitted for execution", AgentSupport.cmd("getClass").getString("errorMessage"));
        assertEquals("No command to run", new JSONObject(AgentSupport.call("authToken=" + AgentSupport.token)[1]).getString("errorMessage"));
        assertEquals("403", AgentSupport.call("cmd=Initialize&authType=0")[0]);

        String declined = AgentSupport.answering(() -> {
            java.net.HttpURLConnection connection = AgentSupport.open("https://localhost:14186/cshell?cmd=start&mode=vpn&authType=1&authToken=" + AgentSupport.token);
            connection.setRequestProperty("Origin", "https://127.0.0.1:" + AgentSupport.GATEWAY_PORT);
            return String.valueOf(connection.getResponseCode());
        }, WarningDialog.class, "Don't Trust", true);
        assertEquals("403", declined);

        assertEquals("200", AgentSupport.handshake()[0]);
        AgentSupport.cmd("stop");
        assertEquals("403", AgentSupport.call("cmd=get_is_connected&authToken=" + AgentSupport.token)[0]);
    }

    @Test
    public void e_theDocumentBaseOfThePagesModeIsVerified() throws Exception {
        assertTrue("MAB: the origin and /sslvpn", verifyURL("mab"));
        assertFalse("VPN: the bare origin, a path that verifyURL does not accept", verifyURL("vpn"));
    }

    /** The page's handshake in that mode, from another host than the agent's host_name, which sets the document base anew. */
    static boolean verifyURL(String mode) throws Exception {
        assertEquals("200", AgentSupport.handshake()[0]);
        AgentSupport.cmd("put_host_name", "other.example");
        assertEquals("200", AgentSupport.call("cmd=start&mode=" + mode + "&authType=1&authToken=" + AgentSupport.token)[0]);
        return AgentSupport.cmd("verifyURL").getBoolean("retVal");
    }
}
