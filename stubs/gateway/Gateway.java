// Stand-in for the Mobile Access gateway (a sign-in and package server), for trying and testing the agent.
// HTTPS on a loopback port with its own self-signed certificate. Run from the project root:
//   java stubs/gateway/Gateway.java <port> [cshell_ver.txt version, kept in target/gateway/cshell_ver.txt]
// Users are the lines "user=password" of stubs/gateway/users. Its keystore and the trust store holding its
// certificate (for CShellMain's javax.net.ssl.trustStore, password "gateway") are written to target/gateway/.
// Packages <name>.jar are built from the folders stubs/<stand-in>/<name>/ and CPSigner-signed with cpsigner.key
// (with a broken signature while target/gateway/<name>.badsig exists). Other files below the code base are served
// from stubs/gateway/cshell/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {

    static final Path STUBS = Paths.get("stubs");
    static final Path STATE = Paths.get("target", "gateway");
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Map<String, String[]> logins = new ConcurrentHashMap<>();
    static int port;
    static X509Certificate certificate;

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers(), null, null);
        if (args.length > 1) {
            Files.write(STATE.resolve("cshell_ver.txt"), args[1].getBytes(StandardCharsets.UTF_8));
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Gateway::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("Gateway stand-in listening on https://localhost:" + port);
    }

    static javax.net.ssl.KeyManager[] keyManagers() throws Exception {
        Files.createDirectories(STATE);
        File keystore = STATE.resolve("gateway.p12").toFile();
        File truststore = STATE.resolve("gateway-trust.p12").toFile();
        File cert = STATE.resolve("gateway.cer").toFile();
        if (!keystore.exists()) {
            truststore.delete();
            keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keystore.getPath());
            keytool("-exportcert", "-alias", "gateway", "-keystore", keystore.getPath(), "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "gateway", "-keystore", truststore.getPath(), "-file", cert.getPath());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "gateway".toCharArray());
        }
        certificate = (X509Certificate) ks.getCertificate("gateway");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "gateway".toCharArray());
        return kmf.getKeyManagers();
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 5];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", "gateway"}, 0, command, args.length + 1, 4);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + String.join(" ", command));
        }
    }

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/sslvpn/")) {
                path = path.substring("/sslvpn".length());
            }
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            Path served = STUBS.resolve("gateway/cshell").resolve(path.substring(path.lastIndexOf('/') + 1));
            System.out.println(exchange.getRequestMethod() + " " + path);
            if (path.equals("/Login/Login") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Properties users = new Properties();
                try (InputStream in = new FileInputStream(STUBS.resolve("gateway/users").toFile())) {
                    users.load(in);
                }
                String password = users.getProperty(String.valueOf(form.get("userName")));
                if (password == null || !password.equals(form.get("password"))) {
                    logins.remove(caller);
                    reply(exchange, 401, "Login failed");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                logins.put(caller, new String[] {form.get("userName"), password});
                reply(exchange, 200, token);
            } else if (path.equals("/SNX/extender")) {
                String[] login = logins.get(caller);
                StringBuilder page = new StringBuilder();
                if (login == null) { // not logged in: a page without parameters
                    reply(exchange, 200, page.toString());
                    return;
                }
                Map<String, String> parameters = new HashMap<>();
                parameters.put("user_name", login[0]);
                parameters.put("password", login[1]);
                parameters.put("host_name", "localhost");
                parameters.put("port", String.valueOf(port));
                parameters.put("server_cn", "localhost");
                parameters.put("server_fingerprint", fingerprint());
                parameters.put("uninstall_on_disconnect", "0");
                parameters.forEach((key, value) -> page.append("document.Extender.").append(key)
                        .append(" = \"").append(value).append("\";\n"));
                reply(exchange, 200, page.toString());
            } else if (path.equals("/SNX/CSHELL/CShellToken") && "check".equals(query.get("mode"))) {
                reply(exchange, 200, "{\"success\":true,\"retVal\":" + tokens.contains(query.get("token")) + "}");
            } else if (path.equals("/SNX/CSHELL/cshell_ver.txt") && Files.exists(STATE.resolve("cshell_ver.txt"))) {
                reply(exchange, 200, Files.readAllBytes(STATE.resolve("cshell_ver.txt")));
            } else if (path.equals("/SNX/INSTALL/cshell_install.sh")) {
                reply(exchange, 200, new String(Files.readAllBytes(STUBS.resolve("gateway/cshell_install.sh")), StandardCharsets.UTF_8));
            } else if (path.startsWith("/SNX/CSHELL/") && path.endsWith(".jar") && packageFolder(name(path)) != null) {
                reply(exchange, 200, signedPackage(packageFolder(name(path))));
            } else if (path.startsWith("/SNX/CSHELL/") && Files.isRegularFile(served)) {
                reply(exchange, 200, Files.readAllBytes(served));
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(exchange, 500, e.toString());
            } catch (Exception ignored) {
            }
        }
    }

    static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.length() - ".jar".length());
    }

    static String fingerprint() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The folder stubs/<stand-in>/<name>/ of a package, or null. */
    static Path packageFolder(String name) throws Exception {
        try (Stream<Path> standIns = Files.list(STUBS)) {
            return standIns.map(standIn -> standIn.resolve(name)).filter(Files::isDirectory).findFirst().orElse(null);
        }
    }

    /**
     * The zip of the folder's files (its .java files compiled) and of the stand-in's own program beside it (its .java files, and its .c
     * files built with gcc into lib<name>.so), followed by a 46-byte DER SHA1withDSA signature over it.
     */
    static byte[] signedPackage(Path folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(folder.getParent())) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String name = file.getFileName().toString();
                if (Files.isDirectory(file) && file.equals(folder)) {
                    try (Stream<Path> own = Files.list(folder)) {
                        for (Path entry : (Iterable<Path>) own.sorted()::iterator) {
                            if (entry.toString().endsWith(".java")) { // the package's own Java code, compiled
                                Path classes = Files.createDirectories(STATE.resolve("classes"));
                                javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), entry.toString());
                                entry = classes.resolve(entry.getFileName().toString().replace(".java", ".class"));
                            }
                            add(zip, entry.getFileName().toString(), Files.readAllBytes(entry));
                        }
                    }
                } else if (name.endsWith(".java")) {
                    add(zip, name, Files.readAllBytes(file));
                } else if (name.endsWith(".c")) {
                    Path library = STATE.resolve("lib" + name.replace(".c", ".so"));
                    if (new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.toString(), file.toString())
                            .inheritIO().start().waitFor() != 0) {
                        throw new IllegalStateException("gcc failed on " + file);
                    }
                    add(zip, library.getFileName().toString(), Files.readAllBytes(library));
                }
            }
        }
        byte[] content = bytes.toByteArray();
        PrivateKey key = KeyFactory.getInstance("DSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(STUBS.resolve("gateway/cpsigner.key"))));
        byte[] signature;
        do {
            Signature signer = Signature.getInstance("SHA1withDSA");
            signer.initSign(key);
            signer.update(content);
            signature = signer.sign();
        } while (signature.length != 46);
        if (Files.exists(STATE.resolve(folder.getFileName() + ".badsig"))) {
            signature[signature.length - 1] ^= 1;
        }
        bytes.write(signature);
        return bytes.toByteArray();
    }

    static void add(ZipOutputStream zip, String name, byte[] content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    static Map<String, String> parse(String text) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, String body) throws Exception {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
