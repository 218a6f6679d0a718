import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    }

    @Test
    public void b_propertiesAreSetAndReadInOneCall() throws Exception {
        assertEquals("200", AgentSupport.handshake()[0]);
        AgentSupport.cmd("put_server_cn", "gw.example");
        AgentSupport.cmd("put_selected_client", "4");
        JSONObject values = AgentSupport.cmd("unifiedGetter", "server_cn", "selected_client").getJSONObject("retVal");
        assertEquals("gw.example", values.getString("server_cn"));
        assertEquals(4, values.getInt("selected_client"));

        AgentSupport.cmd("unifiedSetter", "server_cn", "other.example", "frame_color", "red");
        AgentSupport.cmd("put_all_properties", "{\"server_fingerprint\":\"AB12\",\"selected_client\":\"2\"}");
        values = AgentSupport.cmd("unifiedGetter", "server_cn", "frame_color", "server_fingerprint", "selected_client").getJSONObject("retVal");
        assertEquals("other.example", values.getString("server_cn"));
        assertEquals("red", values.getString("frame_color"));
        assertEquals("AB12", values.getString("server_fingerprint"));
        assertEquals(2, values.getInt("selected_client"));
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
    public void d_whatTheAgentToldThePageIsCollectedOnce() throws Exception {
        assertEquals("200", AgentSupport.handshake()[0]);
        SnxTest.uninstall();
        AgentSupport.cmd("put_selected_client", "2");
        AgentSupport.cmd("put_snx_version_to_install", "999999999");
        assertEquals(704, AgentSupport.cmd("Initialize").getInt("retVal"));
        assertEquals("[0,704,\"Failed to initialize\"]", AgentSupport.cmd("getJSResults", "showErrorMsg").get("retVal").toString());
        assertTrue(AgentSupport.cmd("getJSResults", "showErrorMsg").isNull("retVal"));
    }

    @Test
    public void e_pageAndGatewayChecksOverHttp() throws Exception {
        assertEquals("200", AgentSupport.handshake()[0]);
        // the VPN mode's document base is the bare origin: a path that verifyURL does not accept
        assertFalse(AgentSupport.cmd("verifyURL").getBoolean("retVal"));
        assertTrue(AgentSupport.cmd("verifyGW", AgentSupport.GATEWAY + "/sslvpn").getBoolean("retVal"));
    }
}
