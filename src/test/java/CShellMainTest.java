import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** The applet form: CShellMain's window, the CShell applet's page checks, WarningDialog's own main. */
public class CShellMainTest {

    @Before
    public void gateway() throws Exception {
        AgentSupport.start();
    }

    private static String runWindow(String user, String password) throws Exception {
        Process window = AgentSupport.java("CShellMainDriver", "localhost:" + AgentSupport.GATEWAY_PORT, user, password).start();
        String output = new String(window.getInputStream().readAllBytes());
        window.waitFor();
        System.out.println(output);
        return output + "exit " + window.exitValue();
    }

    @Test
    public void connectsFromTheWindowAndDisconnectEndsIt() throws Exception {
        AgentSupport.login("demo", "wrong"); // the gateway holds no login of this caller: the window's own must be sent
        String output = runWindow("demo", "demo123");
        assertTrue(output, output.contains("connected 1"));
        assertTrue(output, output.endsWith("exit 0"));
        assertTrue(AgentSupport.read("/tmp/snxac.log").contains("INIT_DATA gateway localhost:" + AgentSupport.GATEWAY_PORT + " user demo"));
    }

    @Test
    public void aWrongPasswordConnectsNothing() throws Exception {
        String output = runWindow("demo", "wrong");
        assertTrue(output, output.contains("connected 0"));
        assertTrue(output, output.contains("JSObject call: [showErrorMsg, 0, -1, Failed to initialize]"));
        assertTrue(output, output.contains("usable true"));
    }

    private static CShell appletOn(String page) {
        CShell applet = new CShell();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return url(page); }
            public URL getCodeBase() { return url("https://localhost/SNX/CSHELL/"); }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
            private URL url(String u) {
                try { return new URL(u); } catch (Exception e) { throw new IllegalStateException(e); }
            }
        });
        Thread start = new Thread(applet::start); // a refused page blocks start() for a minute
        start.setDaemon(true);
        start.start();
        return applet;
    }

    @Test
    public void theAppletRunsOnlyOnAnAcceptedHttpsPage() throws Exception {
        CShellInt agent = CpIs.getCShell();
        try {
            CShell accepted = appletOn("https://localhost/sslvpn/SNX/extender");
            Thread.sleep(500);
            assertEquals(0, accepted.get_is_connected());
            for (String refused : new String[] {"http://localhost/sslvpn/SNX/extender", "https://localhost/PT/portal"}) {
                CShell applet = appletOn(refused);
                Thread.sleep(500);
                assertEquals(refused, -1, applet.get_is_connected());
            }
        } finally {
            CpIs.setCShell(agent);
        }
    }

    @Test
    public void thePathRule() throws Exception {
        assertTrue(CShell.verifyURL(new URL("https://gw.example/sslvpn/Portal")));
        assertTrue(CShell.verifyURL(new URL("https://gw.example/a/LOGIN/b")));
        assertTrue(CShell.verifyURL(new URL("https://gw.example/a/b/ICS/c")));
        assertTrue(CShell.verifyURL(new URL("https://gw.example/x/y/z")));
        assertFalse(CShell.verifyURL(new URL("https://gw.example/a/b/c/d/e")));
        assertFalse(CShell.verifyURL(new URL("https://gw.example/PT/x")));
        assertFalse(CShell.verifyURL(new URL("https://gw.example/WEB/x")));
        assertFalse(CShell.verifyURL(new URL("https://gw.example/pt/x")));
        assertFalse(CShell.verifyURL(new URL("https://gw.example/" + new String(new char[101]).replace('\0', 'a'))));
        assertFalse(CShell.verifyURL(null));
    }

    @Test
    public void warningDialogAsksAboutTheNewSite() throws Exception {
        WarningDialog dialog = new WarningDialog(new java.awt.Frame(), "first.example");
        dialog.updateSiteName("second.example");
        String text = texts(dialog.getContentPane());
        assertTrue(text, text.contains("second.example") && !text.contains("first.example"));
        dialog.dispose();
    }

    private static String texts(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component component : container.getComponents()) {
            text.append(component instanceof JTextPane ? ((JTextPane) component).getText() : "");
            text.append(component instanceof Container ? texts((Container) component) : "");
        }
        return text.toString();
    }

    @Test
    public void warningDialogsOwnMain() throws Exception {
        WarningDialog.main(new String[0]);
        SnxTest.waitFor(() -> AgentSupport.showing(JFrame.class) != null);
        JFrame frame = (JFrame) AgentSupport.showing(JFrame.class);
        JMenuItem warning = frame.getJMenuBar().getMenu(0).getItem(0);
        assertEquals("Warning", warning.getText());
        SwingUtilities.invokeLater(warning::doClick);
        SnxTest.waitFor(() -> AgentSupport.showing(WarningDialog.class) != null);
        assertTrue(AgentSupport.press(WarningDialog.class, "Don't Trust"));
        frame.dispose();
    }
}
