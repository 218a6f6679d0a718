// Stand-in for the SSL Network Extender client (a VPN client these machines lack). It speaks the agent's pipe
// protocol on a loopback TCP port exactly as the *PipeMessage classes write and read it (little-endian ints,
// padded, NUL-terminated strings): INIT_DATA (+INIT_DATA_EX) -> the user name and password it carries are checked
// with the gateway it names (POST /Login/Login, its certificate trusted as it is); refused -> DISCONNECTED (error 401,
// "Authentication failed"); accepted -> CONNECTED with an office-mode address it assigns (and the application names
// listed one a line in <tmp>/snx.applications), or, with a proxy in INIT_DATA, PROXY_CREDS_RQ first and CONNECTED
// once PROXY_CREDS_RP comes; REAUTH is logged; DISCONNECT -> DISCONNECTED (error 457).
// Run: java Snx.java <port> [pid file]. Each message it takes is printed on standard output.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Snx {

    static final int INIT_DATA = 0x1113, DISCONNECT = 0x1114, PROXY_CREDS_RP = 0x1115, REAUTH = 0x1116, INIT_DATA_EX = 0x1117;
    static final int DISCONNECTED = 0x2224, CONNECTED = 0x2225, PROXY_CREDS_RQ = 0x2226;
    static int connections = 0;

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress())) {
            if (args.length > 1) {
                Files.write(Paths.get(args[1]), String.valueOf(ProcessHandle.current().pid()).getBytes());
            }
            System.out.println("SNX stand-in listening on " + args[0]);
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                } catch (IOException e) {
                    System.out.println("connection ended: " + e);
                }
            }
        }
    }

    static void serve(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            ByteBuffer header = read(in, 8);
            int type = header.getInt();
            ByteBuffer body = read(in, header.getInt());
            if (type == INIT_DATA) {
                body.position(72);
                int proxyIp = body.getInt();
                String user = string(body, 334, 256);
                System.out.println("INIT_DATA gateway " + string(body, 4, 64) + ":" + (body.getShort(68) & 0xffff)
                        + " user " + user + " proxy " + (proxyIp == 0 ? "none" : ip(proxyIp) + ":" + (body.getShort(76) & 0xffff)));
                if (!login(string(body, 4, 64), body.getShort(68) & 0xffff, user, string(body, 590, 128))) {
                    System.out.println("Authentication failed");
                    disconnected(out, 401, "Authentication failed");
                    return;
                } else if (proxyIp != 0) {
                    send(out, PROXY_CREDS_RQ, new byte[] {1, 1});
                } else {
                    connected(out);
                }
            } else if (type == INIT_DATA_EX) {
                System.out.println("INIT_DATA_EX allow only packets from sws " + (body.get(0) != 0));
            } else if (type == PROXY_CREDS_RP) {
                System.out.println("PROXY_CREDS_RP " + string(body, 4, 256) + " " + string(body, 260, 128));
                connected(out);
            } else if (type == REAUTH) {
                System.out.println("REAUTH " + string(body, 0, 128));
            } else if (type == DISCONNECT) {
                System.out.println("DISCONNECT");
                disconnected(out, 457, "Disconnected by the user");
                return;
            } else {
                System.out.println("unknown message " + type);
            }
        }
    }

    static void disconnected(DataOutputStream out, int error, String text) throws IOException {
        byte[] message = (text + "\0").getBytes(StandardCharsets.US_ASCII);
        ByteBuffer reply = ByteBuffer.allocate(8 + message.length).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(message.length).putInt(error).put(message);
        send(out, DISCONNECTED, reply.array());
    }

    /** Whether the gateway accepts the user's login; its certificate is self-signed, so any is trusted. */
    static boolean login(String host, int port, String user, String password) {
        try {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + ":" + port + "/Login/Login").openConnection();
            connection.setSSLSocketFactory(trustAll.getSocketFactory());
            connection.setHostnameVerifier((name, session) -> true);
            connection.setDoOutput(true);
            connection.getOutputStream().write(("userName=" + URLEncoder.encode(user, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.US_ASCII));
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            System.out.println("gateway login failed: " + e);
            return false;
        }
    }

    static void connected(DataOutputStream out) throws IOException {
        File listFile = new File(System.getProperty("java.io.tmpdir"), "snx.applications");
        List<String> applications = listFile.exists() ? Files.readAllLines(listFile.toPath()) : new ArrayList<>();
        ByteBuffer body = ByteBuffer.allocate(300 + 256 * applications.size()).order(ByteOrder.LITTLE_ENDIAN);
        int officeModeIp = (10 << 24) | (0xff << 16) | ++connections;
        body.putInt(officeModeIp).putInt(officeModeIp + 256).position(284); // address, dns1; the rest none
        body.putInt(0).putInt(0).putInt(0).putInt(applications.size());     // no enc domain; the applications
        for (String application : applications) {
            int at = body.position();
            body.put(application.getBytes(StandardCharsets.US_ASCII)).position(at + 256);
        }
        System.out.println("CONNECTED office mode ip " + ip(officeModeIp) + " applications " + applications);
        send(out, CONNECTED, body.array());
    }

    static ByteBuffer read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    static void send(DataOutputStream out, int type, byte[] body) throws IOException {
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putInt(body.length).array());
        out.write(body);
        out.flush();
    }

    static String string(ByteBuffer body, int offset, int length) {
        String text = new String(body.array(), offset, length, StandardCharsets.US_ASCII);
        return text.substring(0, text.indexOf(0) < 0 ? text.length() : text.indexOf(0));
    }

    static String ip(int ip) {
        return (ip >>> 24) + "." + (ip >>> 16 & 0xff) + "." + (ip >>> 8 & 0xff) + "." + (ip & 0xff);
    }
}
