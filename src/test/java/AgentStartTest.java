import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;

/** The agent program as the installer starts it: its own process, from install-cert.sh's state. */
public class AgentStartTest {

    private static Process startAgent(File messages) throws Exception {
        Process agent = AgentSupport.java("ServerMain", messages.getPath()).redirectOutput(new File("target/agent-start.log")).start();
        for (int i = 0; i < 200 && agent.isAlive() && AgentSupport.read(messages).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return agent;
    }

    private static int status(String path) throws Exception {
        return AgentSupport.open("https://localhost:14186" + path).getResponseCode();
    }

    @Test
    public void startsAnswersAndStartsAgainWithTheKeptPassword() throws Exception {
        assertEquals(0, AgentSupport.run("sh", "stubs/install-cert.sh"));
        Files.deleteIfExists(Paths.get("/usr/bin/cshell/cert/ks.elg"));
        File messages = File.createTempFile("agent", ".msg");
        Process agent = startAgent(messages);
        try {
            assertEquals("Https Server is up and listening to port 14186\n", AgentSupport.read(messages));
            SnxTest.waitFor(() -> !new File("/usr/bin/cshell/cert/first.elg").exists()); // the one-time password is used up
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/usr/bin/cshell/cert/ks.elg"))));
            HttpURLConnection id = AgentSupport.open("https://localhost:14186/id");
            assertEquals(36, AgentSupport.body(id).length());
            HttpURLConnection image = AgentSupport.open("https://localhost:14186/image");
            assertEquals("image/png", image.getContentType());
            assertTrue(AgentSupport.body(AgentSupport.open("https://localhost:14186/verify")).contains("<html>"));
            assertEquals(404, status("/unknown"));
        } finally {
            agent.destroy();
            agent.waitFor();
        }
        messages.delete();
        agent = startAgent(messages);
        try {
            assertEquals("Https Server is up and listening to port 14186\n", AgentSupport.read(messages));
            assertEquals(200, status("/id"));
        } finally {
            agent.destroy();
            agent.waitFor();
        }
    }

    @Test
    public void aKeystoreUnderAnotherPasswordDoesNotStart() throws Exception {
        assertEquals(0, AgentSupport.run("sh", "stubs/install-cert.sh"));
        assertEquals(0, AgentSupport.run("sh", "-c", "keytool -storepasswd -new otherpassword -storetype PKCS12 -keystore /etc/ssl/certs/CShell_Certificate.p12 "
                + "-storepass \"$(cat /usr/bin/cshell/cert/first.elg)\" && rm /usr/bin/cshell/cert/first.elg"));
        File messages = File.createTempFile("agent", ".msg");
        Process agent = startAgent(messages);
        assertEquals(1, agent.waitFor());
        assertTrue(AgentSupport.read(messages).startsWith("Failed to start SSL Web Server"));
    }
}
