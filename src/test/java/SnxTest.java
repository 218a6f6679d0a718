import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Install and connect the SSL Network Extender (its stand-in) through the agent's HTTP API. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnxTest {

    static final File SNX = new File("/usr/bin/snx");
    static final File SNX_LOG = new File("/tmp/snx.log");

    @Before
    public void connectionProperties() throws Exception {
        startAndSetProperties();
    }

    /** The handshake, then no connection and this test's connection properties. */
    static void startAndSetProperties() throws Exception {
        AgentSupport.start();
        assertEquals("200", AgentSupport.handshake()[0]);
        AgentSupport.cmd("Disconnect");
        AgentSupport.cmd("put_all_properties", "{\"host_name\":\"localhost\",\"port\":\"" + AgentSupport.GATEWAY_PORT
                + "\",\"server_cn\":\"localhost\",\"user_name\":\"demo\",\"password\":\"demo123\",\"server_fingerprint\":\"AB12\","
                + "\"selected_client\":\"2\",\"snx_version_to_install\":\"800010000\",\"snxac_version_to_install\":\"800010000\","
                + "\"uninstall_on_disconnect\":\"0\"}");
        AgentSupport.cmd("getJSResults", "showErrorMsg");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        uninstall();
        ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("Snx.java")).forEach(ProcessHandle::destroy);
    }

    static void uninstall() throws Exception {
        if (new File("/usr/bin/snx_uninstall").exists()) {
            AgentSupport.run("/usr/bin/snx_uninstall");
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    static int downloads(String packageName) throws Exception {
        return AgentSupport.read("target/gateway.log").split("GET /SNX/CSHELL/" + packageName, -1).length - 1;
    }

    static void connect() throws Exception {
        assertEquals(0, AgentSupport.cmd("Initialize").getInt("retVal"));
        waitFor(() -> AgentSupport.cmd("get_is_connected").getInt("retVal") == 1);
    }

    @Test
    public void a_installsNetworkModeOnce() throws Exception {
        uninstall();
        AgentSupport.cmd("InstallSNXNM");
        assertTrue(SNX.canExecute());
        int downloaded = downloads("SNX4LINUX30.jar");
        AgentSupport.cmd("InstallSNXNM");
        assertEquals("already installed and new enough", downloaded, downloads("SNX4LINUX30.jar"));
    }

    @Test
    public void b_connectsReauthenticatesAndDisconnectsInNetworkMode() throws Exception {
        connect();
        assertTrue(AgentSupport.cmd("get_office_mode_ip").getString("retVal").startsWith("10.255.0."));
        assertEquals(2, AgentSupport.cmd("get_used_client").getInt("retVal"));

        AgentSupport.cmd("put_password", "renewed");
        AgentSupport.cmd("update_cookie");
        waitFor(() -> AgentSupport.read(SNX_LOG).contains("REAUTH renewed"));

        AgentSupport.cmd("Disconnect");
        waitFor(() -> AgentSupport.read(SNX_LOG).contains("DISCONNECT"));

        AgentSupport.cmd("put_password", "demo123");
        connect();
        AgentSupport.cmd("put_uninstall_on_disconnect", "1");
        AgentSupport.cmd("Disconnect");
        waitFor(() -> !SNX.exists());
    }

    @Test
    public void c_connectsInApplicationMode() throws Exception {
        AgentSupport.run("rm", "-rf", System.getProperty("java.io.tmpdir") + "/SNXAC");
        AgentSupport.cmd("put_selected_client", "4");
        connect();
        assertEquals(4, AgentSupport.cmd("get_used_client").getInt("retVal"));
        assertTrue(new File(System.getProperty("java.io.tmpdir"), "SNXAC/STAProxy").exists());
        assertEquals("[localhost]\nAB12", AgentSupport.read("/tmp/SNXAC/" + System.getProperty("user.name") + ".db"));
        waitFor(() -> AgentSupport.read("/tmp/snxac.log").contains("CONNECTED office mode ip 10.255.0."));
    }

    @Test
    public void d_aPackageWhoseSignatureDoesNotMatchIsNotInstalled() throws Exception {
        uninstall();
        File badSignature = new File("target/gateway/SNX4LINUX30.badsig");
        badSignature.createNewFile();
        try {
            assertEquals(704, AgentSupport.cmd("Initialize").getInt("retVal"));
        } finally {
            badSignature.delete();
        }
        assertFalse(SNX.exists());
        assertEquals("[0,704,\"Failed to initialize\"]", AgentSupport.cmd("getJSResults", "showErrorMsg").get("retVal").toString());

        AgentSupport.cmd("put_snx_version_to_install", "999999999");
        assertEquals("its ver.ini is older than asked for", 704, AgentSupport.cmd("Initialize").getInt("retVal"));
        assertFalse(SNX.exists());
    }

    @Test
    public void e_nothingAnswersOnTheInstalledClientsPorts() throws Exception {
        uninstall();
        Files.write(SNX.toPath(), "#!/bin/sh\n[ \"$1\" = -h ] && echo build 800010003\nexit 0\n".getBytes());
        SNX.setExecutable(true);
        try {
            assertEquals(-1, AgentSupport.cmd("Initialize").getInt("retVal"));
            assertEquals("[0,-1,\"Failed to initialize\"]", AgentSupport.cmd("getJSResults", "showErrorMsg").get("retVal").toString());
        } finally {
            SNX.delete();
        }
    }

    @Test
    public void f_theClientClosingTheConnectionIsReported() throws Exception {
        connect();
        AgentSupport.run("/usr/bin/snx", "-d");
        waitFor(() -> AgentSupport.cmd("get_is_connected").getInt("retVal") == 0);
        assertEquals("[0,342,\"Internal communication error\"]", AgentSupport.cmd("getJSResults", "showErrorMsg").get("retVal").toString());
    }

    @Test
    public void g_proxyCredentials() throws Exception {
        File proxyIni = new File(System.getProperty("java.io.tmpdir"), ".proxy.ini");
        Files.write(proxyIni.toPath(), "127.0.0.1\n3128\nproxyuser\nproxypass\n".getBytes());
        try {
            connect();
            assertTrue(AgentSupport.read(SNX_LOG).contains("proxy 127.0.0.1:3128"));
            assertTrue(AgentSupport.read(SNX_LOG).contains("PROXY_CREDS_RP proxyuser proxypass"));
        } finally {
            proxyIni.delete();
        }
        AgentSupport.cmd("Disconnect");

        // a proxy of the JVM's, without stored credentials: the user answers ProxyLoginDialog
        Proxy.proxyIP = null;
        Proxy.proxyUserName = null;
        Proxy.proxyPassword = null;
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "3129");
        System.setProperty("http.nonProxyHosts", "none"); // localhost too goes through it
        try {
            // the JVM's selector never proxies a loopback name: the gateway by this machine's name
            AgentSupport.cmd("put_host_name", java.net.InetAddress.getLocalHost().getHostName());
            assertEquals(0, AgentSupport.cmd("Initialize").getInt("retVal"));
            waitFor(() -> AgentSupport.showing(ProxyLoginDialog.class) != null);
            fill(AgentSupport.showing(ProxyLoginDialog.class), "dialoguser", "dialogpass");
            assertTrue(AgentSupport.press(ProxyLoginDialog.class, "Sign in"));
            waitFor(() -> AgentSupport.read(SNX_LOG).contains("PROXY_CREDS_RP dialoguser dialogpass"));
            assertTrue(AgentSupport.read(SNX_LOG).contains("proxy 127.0.0.1:3129"));

            // the page's own word
            AgentSupport.cmd("put_proxy_user_name", "pageuser");
            AgentSupport.cmd("put_proxy_password", "pagepass");
            AgentSupport.cmd("ConnectProxy");
            waitFor(() -> AgentSupport.read(SNX_LOG).contains("PROXY_CREDS_RP pageuser pagepass"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            Proxy.proxyIP = null;
            AgentSupport.cmd("Disconnect");
        }
    }

    @Test
    public void i_aStringFieldFilledToItsLength() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new PaddedWriter(new DataOutputStream(bytes)).writeString("demo", 4);
        assertEquals("demo", new PaddedReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))).readString(4));
    }

    @Test
    public void h_aLoginTheGatewayRefusesIsReported() throws Exception {
        AgentSupport.cmd("put_password", "wrong");
        assertEquals(0, AgentSupport.cmd("Initialize").getInt("retVal"));
        waitFor(() -> AgentSupport.cmd("get_finished").getInt("retVal") == 1);
        assertEquals(0, AgentSupport.cmd("get_is_connected").getInt("retVal"));
        assertEquals("[0,401,\"Authentication failed\"]", AgentSupport.cmd("getJSResults", "showErrorMsg").get("retVal").toString());
    }

    static void fill(java.awt.Container container, String user, String password) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JPasswordField) {
                ((JPasswordField) component).setText(password);
            } else if (component instanceof JTextField) {
                ((JTextField) component).setText(user);
            } else if (component instanceof java.awt.Container) {
                fill((java.awt.Container) component, user, password);
            }
        }
    }
}
