import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Test helpers: the gateway stand-in and the agent (ServerMain, in this JVM), calls made the way the
 * portal page makes them, and pressing the buttons of the dialogs a person would answer.
 */
public class AgentSupport {

    static final int GATEWAY_PORT = 18443;
    static final String GATEWAY = "https://localhost:" + GATEWAY_PORT;
    static final String REMOTE_VERSION = "986100002";
    static String token;
    private static Process gateway;
    private static SSLContext trustAll;

    /** Runs a command in the project folder and waits for it. */
    static int run(String... command) throws Exception {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /** The Java command that runs a class of this build as the README runs the agent and CShellMain. */
    static ProcessBuilder java(String mainClass, String... args) {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                "-Djavax.net.ssl.trustStore=target/gateway/gateway-trust.p12", "-Djavax.net.ssl.trustStorePassword=gateway"));
        command.addAll(java.util.Arrays.asList(System.getProperty("jsobject.patch").split(" ")));
        command.addAll(java.util.Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(java.util.Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /** Starts the gateway stand-in and, from install-cert.sh's state, the agent; the user trusts localhost already. */
    static synchronized void start() throws Exception {
        if (gateway != null) {
            return;
        }
        gateway = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/gateway/Gateway.java", String.valueOf(GATEWAY_PORT), REMOTE_VERSION)
                .redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        File home = new File(System.getProperty("user.home"), "CheckPoint/CShell");
        home.mkdirs();
        Files.write(new File(home, "trusted_sites.ini").toPath(), "localhost=true\n".getBytes());
        if (run("sh", "stubs/install-cert.sh") != 0) {
            throw new IllegalStateException("install-cert.sh failed");
        }
        File messages = File.createTempFile("agent", ".msg");
        Thread agent = new Thread(() -> {
            try {
                ServerMain.main(new String[] {messages.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        agent.setDaemon(true);
        agent.start();
        for (int i = 0; i < 300 && !(read(messages).contains("listening") && read("target/gateway.log").contains("listening")); i++) {
            Thread.sleep(100);
        }
        token = login("demo", "demo123");
    }

    static String read(Object file) throws Exception {
        File f = new File(file.toString());
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Logs in to the gateway stand-in and answers its token. */
    static String login(String user, String password) throws Exception {
        HttpsURLConnection connection = open(GATEWAY + "/Login/Login");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("userName=" + user + "&password=" + password).getBytes());
        return body(connection);
    }

    static HttpsURLConnection open(String url) throws Exception {
        if (trustAll == null) {
            trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(trustAll.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestProperty("Origin", GATEWAY);
        return connection;
    }

    static String body(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Calls the agent as the page does: /cshell?query; answers the HTTP status, then the body. */
    static String[] call(String query) throws Exception {
        boolean post = query.length() > 4000; // what the page posts: the query as the body
        HttpsURLConnection connection = open("https://localhost:14186/cshell" + (post ? "" : "?" + query));
        if (post) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
        }
        String body = body(connection);
        return new String[] {String.valueOf(connection.getResponseCode()), body};
    }

    /** Calls a method with its arguments and the current token; answers the JSON response. */
    static JSONObject cmd(String method, String... args) throws Exception {
        return command("authToken=" + token, method, args);
    }

    /** Calls a method with its arguments and these credentials; answers the JSON response of an HTTP 200. */
    static JSONObject command(String credentials, String method, String... args) throws Exception {
        StringBuilder query = new StringBuilder("cmd=" + method + "&" + credentials);
        for (int i = 0; i < args.length; i++) {
            query.append("&var").append(i + 1).append('=').append(java.net.URLEncoder.encode(args[i], "UTF-8"));
        }
        String[] answer = call(query.toString());
        if (!"200".equals(answer[0])) {
            throw new AssertionError("HTTP " + answer[0] + " for " + method);
        }
        return new JSONObject(answer[1]);
    }

    /** The page's handshake with the current token, accepting the gateway's certificate if the agent asks. */
    static String[] handshake() throws Exception {
        return answering(() -> call("cmd=start&mode=vpn&authType=1&authToken=" + token),
                CertificateWarningDialog.class, "Continue anyway", false);
    }

    /** Runs the call; when a dialog of that type shows meanwhile, presses its button. */
    static <T> T answering(Callable<T> call, Class<?> dialog, String button, boolean mustShow) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        boolean pressed = false;
        while (!result.isDone()) {
            pressed |= press(dialog, button);
            press(javax.swing.JDialog.class, "OK"); // a message the agent shows after the answer
            Thread.sleep(100);
        }
        if (mustShow && !pressed) {
            throw new AssertionError(dialog.getSimpleName() + " did not show");
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    /** A showing window of that type, or null. */
    static Window showing(Class<?> windowType) {
        for (Window window : Window.getWindows()) {
            if (windowType.isInstance(window) && window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    /** Presses the button labelled so in a showing window of that type; false when there is none. */
    static boolean press(Class<?> windowType, String label) throws Exception {
        for (Window window : Window.getWindows()) {
            if (windowType.isInstance(window) && window.isShowing()) {
                Component button = find(window, label);
                if (button != null) {
                    SwingUtilities.invokeAndWait(() -> {
                        if (button instanceof AbstractButton) {
                            ((AbstractButton) button).doClick();
                        } else {
                            for (ActionListener listener : button.getListeners(ActionListener.class)) {
                                listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
                            }
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    static Component find(Container container, String label) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && label.equals(((AbstractButton) component).getText())
                    || component instanceof Button && label.equals(((Button) component).getLabel())) {
                return component;
            }
            if (component instanceof Container) {
                Component found = find((Container) component, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
