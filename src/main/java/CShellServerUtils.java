/*
 * Opens HTTPS connections to a gateway and falls back to asking the user when the gateway's
 * certificate is not trusted. It also reads pages, downloads files, checks that requests to the
 * local HTTP servers come from loopback, updates the shell's code and document base from request
 * headers, invokes methods reflectively and lists allowed method names. getSSLConnection is the
 * hub. It first trusts the key store; if that fails it reconnects with a permissive trust manager
 * only to capture the server's leaf certificate in the static gwCertificate. It then reuses an
 * earlier approval from approvedGwCertificates or prompts the user, and createConnectionAnyways
 * pins the approved certificate through approvedCertEncoded. All state is static and shared by
 * every call, so gwCertificate must be captured before the approval lookup, and
 * approvedCertEncoded must be set before TrustAllX509TrustManager checks a handshake.
 */
import com.sun.net.httpserver.HttpExchange;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import netscape.security.PrivilegeManager;

import org.eclipse.jetty.server.Request;

public class CShellServerUtils {

    /**
     * DER bytes of the certificate the user approved most recently; TrustAllX509TrustManager
     * accepts a server only when its leaf matches these bytes.
     */
    private static byte[] approvedCertEncoded;
    /**
     * Leaf certificate of the latest handshake, written by either host name verifier or read back
     * after connect; null means no certificate was seen, which getSSLConnection treats as a
     * non-certificate error.
     */
    private static Certificate gwCertificate;
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Replaced on every connection attempt; it is static only so that the fallback paths can
     * re-initialise it.
     */
    private static SSLContext sc;

    /**
     * Host and certificate pairs the user has accepted; List.contains matches them through
     * GatewayCertData.equals, so both the host and the exact certificate bytes must match.
     */
    private static List<GatewayCertData> approvedGwCertificates = new ArrayList<>();

    private static HostnameVerifier myVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostName, SSLSession sslSession) {
            try {
                // Index 0 is the server's own certificate, the start of the peer chain.
                gwCertificate = sslSession.getPeerCertificates()[0];
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
            return defaultVerifier.verify(hostName, sslSession);
        }
    };

    //captures the peer certificate for the second try and always rejects the host name
    private static HostnameVerifier neverVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostName, SSLSession sslSession) {
            try {
                gwCertificate = sslSession.getPeerCertificates()[0];
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
            return false;
        }
    };
    /**
     * The connection's previous verifier, stored by checkAndVerify or neverVerify just before the
     * replacement is installed.
     */
    private static HostnameVerifier defaultVerifier;

    /**
     * Looks up a public method by the runtime classes of the arguments, so a parameter declared as
     * a supertype or a primitive is not found and getMethod throws NoSuchMethodException.
     */
    public static Object runPrivilegedMethodUnsafely(final Object obj, String method_name, final Object[] args) throws Exception {
        Class[] types = null;
        if (args != null) {
            types = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                // A null argument is matched as a String parameter because its class cannot be
                // read.
                if (args[i] == null)
                    types[i] = new String().getClass();
                else
                    types[i] = args[i].getClass();
            }
        }
        // With null args, types stays null and getMethod treats it as a method without parameters.
        final Method m = obj.getClass().getMethod(method_name, types);
        // On a JVM whose vendor property starts with the first prefix, the privilege grants are
        // enabled before the call; on the second vendor the method is called directly.
        if (System.getProperty("java.vendor", "").startsWith("Netscape")) {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            return m.invoke(obj, args);
        } else if (System.getProperty("java.vendor", "").startsWith("Microsoft"))
            return m.invoke(obj, args);
        // On any other JVM the call runs inside doPrivileged, and invocation errors are rethrown
        // unchecked with the target's own exception as cause when there is one.
        return AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    return m.invoke(obj, args);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        });
    }

    /**
     * Reads the whole response body into memory in 8 KB chunks and decodes it with the
     * Content-Encoding header value as the charset name, or UTF-8 when that header is absent.
     */
    public static String readWebpageOverSSL(String url) throws Exception {
        URLConnection connection = getSSLConnection(new URL(url));
        InputStream is = connection.getInputStream();
        String encoding = connection.getContentEncoding();
        encoding = encoding == null ? "UTF-8" : encoding;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len = 0;
        while ((len = is.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        String body = new String(baos.toByteArray(), encoding);
        ((HttpsURLConnection) connection).disconnect();
        return body;
    }

    /**
     * Returns a connected HTTPS connection, or throws when the server cannot be reached, the user
     * refuses its certificate, or no certificate could be captured.
     */
    private static URLConnection getSSLConnection(URL url) throws Exception {
        gwCertificate = null; // the certificate of this connection's server, once its handshake shows it
        KeyStore ks;
        // On Windows the trust anchors come from the system root store; elsewhere from a JKS
        // resource on the class path.
        if (CpIs.isWindows()) {
            ks = KeyStore.getInstance("Windows-ROOT");
            ks.load(null, null);
        } else {
            ks = KeyStore.getInstance("JKS");
            ks.load(CpVersion.class.getResourceAsStream("certs"), "Aa123456".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "Aa123456".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        // Each call builds a fresh context, so trust decisions from earlier calls never carry over
        // except through approvedGwCertificates.
        sc = SSLContext.getInstance("TLSv1.2");

        TrustManager[] trustManagers = tmf.getTrustManagers();

        sc.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());

        sslSocketFactory = sc.getSocketFactory();
        URLConnection connection;
        connection = url.openConnection();

        ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        try {
            ((HttpsURLConnection) connection).setHostnameVerifier(checkAndVerify(((HttpsURLConnection) connection).getHostnameVerifier()));
            connection.connect();
        } catch (SSLHandshakeException e) {
            // This trust manager accepts every chain, so the second handshake completes and the
            // leaf certificate can be read.
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }};
            //for second try, accept any certificate so the server certificate can be captured
            sc.init(kmf.getKeyManagers(), trustAllCerts, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();
            connection = url.openConnection();
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            try {
                ((HttpsURLConnection) connection).setHostnameVerifier(neverVerify(((HttpsURLConnection) connection).getHostnameVerifier()));
                connection.connect();
                // a matching host name never reaches neverVerifier: capture and reject the certificate here too
                gwCertificate = ((HttpsURLConnection) connection).getServerCertificates()[0];
                // Throwing here moves a successful second handshake into the same catch as a
                // failed one, so both take the approval path below.
                throw new SSLPeerUnverifiedException("The server certificate is not trusted");
            } catch (Exception e2) {
                if (gwCertificate == null) {
                    throw e2; // no certificate came: not a certificate error
                }
                // this means we have already prompted the user and user has approved a connection.
                if (approvedGwCertificates.contains(new GatewayCertData(url.getHost(), gwCertificate.getEncoded()))) {
                    return createConnectionAnyways(url);
                }
                return promptUserForCertError(url);
            }
        } catch (Exception e) {

            // Reached for failures of the first attempt other than a handshake error, such as a
            // host name mismatch or a proxy reply.
            String message = String.format("Communication error. %s", e.getMessage());
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, message);
            e.printStackTrace();

            // A 407 reply means the proxy wants credentials; the user is asked once, a global
            // default Authenticator is installed, and the whole connection is retried recursively.
            if (e.getMessage().contains("407")) {
                String proxyLoginLabel = getProxyAddress(url);
                final ProxyLoginDialog form = new ProxyLoginDialog(proxyLoginLabel);
                form.showForm();
                if (form.hasCredentials()) {
                    Authenticator.setDefault(new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(form.getLogin(), form.getPassword().toCharArray());
                        }
                    });
                    // If the dialog returns no credentials, the code falls through and the error
                    // is handled like any other.
                    return getSSLConnection(url);
                }
            }
            // gwCertificate is set here only when myVerifier ran, that is, when the handshake
            // succeeded but the host name did not match.
            if (gwCertificate == null) {
                throw e; // no certificate came: not a certificate error
            }

            if (approvedGwCertificates.contains(new GatewayCertData(url.getHost(), gwCertificate.getEncoded()))) {
                return createConnectionAnyways(url);
            }
            return promptUserForCertError(url);
        }

        return connection;
    }

    /**
     * Returns the first proxy with a socket address that the default selector picks for the URL,
     * or an empty string when there is none or the lookup fails.
     */
    private static String getProxyAddress(URL url) {
        String proxyAddress = "";
        try {
            ProxySelector ps = ProxySelector.getDefault();
            List<Proxy> proxyList = ps.select(url.toURI());
            for (Proxy proxy : proxyList) {
                if (proxy.address() != null) {
                    proxyAddress = proxy.address().toString();
                    return proxyAddress;
                }
            }
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Failed to get proxy server address. " + e.getMessage());
        }
        return proxyAddress;
    }

    /**
     * Shows the warning dialog for the captured certificate; on approval it connects with that
     * certificate pinned, otherwise it tells the user and throws CertificateException.
     */
    private static URLConnection promptUserForCertError(URL url) throws CertificateException, IOException, NoSuchAlgorithmException, KeyManagementException {
        if (userApproveCertError(gwCertificate, url)) {
            return createConnectionAnyways(url);
        } else {
            JOptionPane.showMessageDialog(new Frame(), "You chose not to trust the server certificate. Some functionality might be affected.");
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "User hasn't approved the untrusted certificate");
            CertificateException certE = new CertificateException("User hasn't approved the untrusted certificate.");
            throw certE;
        }
    }

    /**
     * Records the approval before connecting, so later calls for the same host and certificate
     * skip the dialog even if this connect fails.
     */
    private static URLConnection createConnectionAnyways(URL url) throws CertificateEncodingException, NoSuchAlgorithmException, KeyManagementException, IOException {
        approvedCertEncoded = gwCertificate.getEncoded();
        approvedGwCertificates.add(new GatewayCertData(url.getHost(), approvedCertEncoded));
        sc = SSLContext.getInstance("TLSv1.2");
        // No key managers are passed here, so this connection presents no client certificate,
        // unlike the first attempt.
        sc.init(null, new TrustManager[]{new TrustAllX509TrustManager()}, new SecureRandom());
        URLConnection retryConnection;
        retryConnection = url.openConnection();
        // for this connection alone: the certificate the user approved, under any host name
        ((HttpsURLConnection) retryConnection).setSSLSocketFactory(sc.getSocketFactory());
        ((HttpsURLConnection) retryConnection).setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String hostName, SSLSession sslSession) {
                return true;
            }
        });
        // Connecting here lets a certificate change between the prompt and this handshake surface
        // as an error at once, through TrustAllX509TrustManager.
        try {
            retryConnection.connect();
            return retryConnection;
        } catch (Exception connectError) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Server is not trusted");
            throw connectError;
        }
    }

    /**
     * Despite its name, it pins a single certificate: only the leaf is compared, byte for byte,
     * with approvedCertEncoded, and chain validity and expiry are not checked.
     */
    public static class TrustAllX509TrustManager implements X509TrustManager {

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array, so the handshake suggests no certificate authorities to a
            // client.
            return new java.security.cert.X509Certificate[0];
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
        }

        // trusts the certificate that the user approved last, and no other
        public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
            if (!Arrays.equals(certs[0].getEncoded(), approvedCertEncoded))
                throw new CertificateException("Not the approved server certificate");
        }
    }

    /**
     * Blocks until the dialog closes, assuming CertificateWarningDialog is modal; its owner frame
     * is shown and kept on top only while the dialog is open.
     */
    private static boolean userApproveCertError(Certificate cert, URL url) {
        Frame frame = new Frame();
        CertificateWarningDialog wd = new CertificateWarningDialog(frame, url.getHost(), cert);
        wd.getOwner().setVisible(true);
        wd.getOwner().setAlwaysOnTop(true);
        wd.setVisible(true);
        wd.getOwner().setVisible(false);
        return wd.doContinueAnyway();
    }

    /**
     * Remembers the connection's current verifier for myVerifier to defer to; it must run before
     * connect, because verify reads defaultVerifier.
     */
    private static HostnameVerifier checkAndVerify(HostnameVerifier hostnameVerifier) {
        defaultVerifier = hostnameVerifier;
        return myVerifier;
    }

    /**
     * Stores the previous verifier only for symmetry; neverVerifier never consults it.
     */
    private static HostnameVerifier neverVerify(HostnameVerifier hostnameVerifier) {
        defaultVerifier = hostnameVerifier;
        return neverVerifier;
    }

    /**
     * Saves the resource as destDir/destNameNoExt without adding an extension and returns true
     * only when every byte was written and flushed.
     */
    public static boolean downloadFile(String urlString, String destDir, String destNameNoExt) {
        int c;
        BufferedOutputStream bufLocal = null;
        BufferedInputStream bufURL = null;

        try {
            CpIs.tderror(CpIs.TdTopicGeneral, 5, 0, "Downloding File " + destNameNoExt + " from " + urlString + " to path " + destDir);
            CpIs.createDir(destDir);
            URLConnection connection = getSSLConnection(new URL(urlString));
            // An HTTP 404 from the server shows up as FileNotFoundException, which is logged as a
            // missing URL.
            InputStream URL = connection.getInputStream();
            bufURL = new BufferedInputStream(URL);
            FileOutputStream local = new FileOutputStream(destDir + File.separator + destNameNoExt);
            bufLocal = new BufferedOutputStream(local);
            // Copies one byte per call; the buffered streams on both sides keep this from turning
            // into one system call per byte.
            while ((c = bufURL.read()) != -1) {
                bufLocal.write(c);
            }
            bufLocal.flush();
            return true;
        } catch (FileNotFoundException fnfe) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "URL " + urlString + " not found - cannot download");
            fnfe.printStackTrace();
        } catch (Exception ioe) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Error has occured during d/l of the package.");
            ioe.printStackTrace();
        } finally {
            // Both streams are closed whether the download succeeded or not, and any error from
            // closing is ignored.
            try {
                if (bufURL != null)
                    bufURL.close();
                if (bufLocal != null)
                    bufLocal.close();
            } catch (Exception ex) {
            }
        }
        // Any failure, including a refused certificate or a failed directory creation, ends up
        // here as false.
        return false;
    }

    /**
     * Accepts only the exact IPv4 loopback literal or the fully expanded IPv6 loopback form
     * returned by getRemoteAddr; any other address returns false with no response sent.
     */
    public static boolean localHostVerified(Request request) throws IOException {
        if ("127.0.0.1".equals(request.getRemoteAddr()) || "0:0:0:0:0:0:0:1".equals(request.getRemoteAddr())) //IPv4 and IPv6 loopback addresses.
            return true;
        return false;
    }

    /**
     * Unlike the Request overload, a rejected caller has already been sent a 403, so the caller
     * must not write another response.
     */
    public static boolean localHostVerified(HttpExchange httpExchange) throws IOException {
        if (httpExchange.getRemoteAddress().getAddress().getHostAddress().equals("127.0.0.1") ||
                httpExchange.getRemoteAddress().getAddress().getHostAddress().equals("0:0:0:0:0:0:0:1")) {
            return true;
        } else {
            rejectUnauthorizedConnction(httpExchange, "Unauthorized connection received from: " + httpExchange.getRemoteAddress().toString());
            return false;
        }
    }

    public static void rejectUnauthorizedConnction(HttpExchange httpExchange, String errorString) throws IOException {
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, errorString);
        String response = "403 Forbidden";
        // The length passed equals the byte count only because the body is ASCII.
        httpExchange.sendResponseHeaders(403, response.length());
        OutputStream os = httpExchange.getResponseBody();
        os.write(response.getBytes());
        // Closing the body stream ends the exchange.
        os.close();
    }


    /**
     * Updates the shell's code base, document base and host_name from the caller's origin when any
     * of them is unset or the origin no longer contains host_name; with no Origin or Referer
     * header nothing changes.
     */
    public static void getChellBaseFromHeaders(Request request, StandAloneCShell standAloneCShell, StandAloneCShell.ConnectionMode connectionMode) throws MalformedURLException {
        // This part verifies that our host is up to date with calling client.
        // Here we verify Origin/Referer, and if they differ from the known host, we use them instead.
        String origin = request.getHeader("Origin"); //i.e. https://myLocalIp:1234
        if (origin == null) {
            String referer = request.getHeader("Referer");
            if (referer != null) { //Parse referer into 'Origin', as we don't want to modify referer.
                URL refererUrl = new URL(referer);
                origin = refererUrl.getProtocol() + "://" + refererUrl.getHost() + (refererUrl.getPort() == -1 ? "" : ":" + refererUrl.getPort());
            }
        }
        boolean documentAndCodeBaseNotSet = (standAloneCShell.getDocumentBase() == null || standAloneCShell.getCodeBase() == null);
        boolean hostNameNotSetOrDiffers =
                standAloneCShell.host_name == null || (origin != null && !origin.contains(standAloneCShell.host_name));
        if (documentAndCodeBaseNotSet || hostNameNotSetOrDiffers) {
            if (origin != null) {
                standAloneCShell.setCodeBase(origin, connectionMode);
                standAloneCShell.setDocumentBase(origin, connectionMode);
                // host_name is taken from the newly set document base, so the next request
                // compares against the host part of this origin.
                standAloneCShell.host_name = standAloneCShell.getDocumentBase().getHost();
            }
        }
    }

    /**
     * Builds a new list on each call, so a caller can change its copy without affecting other
     * callers.
     */
    public static ArrayList<String> getMethodsWhitelist() {
        ArrayList<String> methodsWhitelist = new ArrayList<>();
        methodsWhitelist.add("ConnectProxy");
        methodsWhitelist.add("CreatePackage");
        methodsWhitelist.add("CreatePackageURL");
        methodsWhitelist.add("destroy");
        methodsWhitelist.add("Disconnect");
        methodsWhitelist.add("finalize");
        methodsWhitelist.add("get_clientDirector");
        methodsWhitelist.add("get_finished");
        methodsWhitelist.add("get_frame_color");
        methodsWhitelist.add("get_is_admin");
        methodsWhitelist.add("get_is_automatic_proxy_replacement");
        methodsWhitelist.add("get_is_connected");
        methodsWhitelist.add("get_is_has_permissions");
        methodsWhitelist.add("get_is_protected_mode");
        methodsWhitelist.add("get_is_sws_context");
        methodsWhitelist.add("get_office_mode_ip");
        methodsWhitelist.add("get_selected_client");
        methodsWhitelist.add("get_server_cn");
        methodsWhitelist.add("get_server_fingerprint");
        methodsWhitelist.add("get_snxam_version_to_install");
        methodsWhitelist.add("get_snxnm_version_to_install");
        methodsWhitelist.add("get_support_secure_args");
        methodsWhitelist.add("get_uninstall_on_disconnect");
        methodsWhitelist.add("get_upgrade_type");
        methodsWhitelist.add("get_used_client");
        methodsWhitelist.add("getJSResults");
        methodsWhitelist.add("Initialize");
        methodsWhitelist.add("InitializeCShell");
        methodsWhitelist.add("initiate_applications_db");
        methodsWhitelist.add("InstallSNXNM");
        methodsWhitelist.add("IsAppAvailable");
        methodsWhitelist.add("LaunchApp");
        methodsWhitelist.add("LaunchURL");
        methodsWhitelist.add("put_all_properties");
        methodsWhitelist.add("put_frame_color");
        methodsWhitelist.add("put_host_name");
        methodsWhitelist.add("put_is_automatic_proxy_replacement");
        methodsWhitelist.add("put_is_sws_context");
        methodsWhitelist.add("put_password");
        methodsWhitelist.add("put_port");
        methodsWhitelist.add("put_proxy_password");
        methodsWhitelist.add("put_proxy_user_name");
        methodsWhitelist.add("put_selected_client");
        methodsWhitelist.add("put_server_cn");
        methodsWhitelist.add("put_server_fingerprint");
        methodsWhitelist.add("put_snx_version_to_install");
        methodsWhitelist.add("put_snxac_version_to_install");
        methodsWhitelist.add("put_sws_version_to_install");
        methodsWhitelist.add("put_uninstall_on_disconnect");
        methodsWhitelist.add("put_upgrade_type");
        methodsWhitelist.add("put_user_name");
        methodsWhitelist.add("put_window_title");
        methodsWhitelist.add("RunPackageAction");
        methodsWhitelist.add("set_office_mode_ip");
        methodsWhitelist.add("set_uninstall_on_disconnect");
        methodsWhitelist.add("set_used_client");
        methodsWhitelist.add("start");
        methodsWhitelist.add("stop");
        methodsWhitelist.add("unifiedGetter");
        methodsWhitelist.add("unifiedSetter");
        methodsWhitelist.add("Uninitialize");
        methodsWhitelist.add("UnloadPackage");
        methodsWhitelist.add("update_cookie");
        methodsWhitelist.add("verifyGW");
        methodsWhitelist.add("verifyURL");
        methodsWhitelist.add("LaunchRdp");
        methodsWhitelist.add("checkUpdate");
        methodsWhitelist.add("makeUpdate");
        return methodsWhitelist;

    }

    /**
     * Key for an approved certificate: equality and hashing use the host name and the
     * certificate's byte content, not the array's identity.
     */
    public static class GatewayCertData {
        private final String host; // host which certificate is registered
        /**
         * Holds the array it was given, so changing that array afterwards changes how this entry
         * compares.
         */
        private final byte[] certBytes;

        public GatewayCertData(String host,  byte[] certBytes) {
            this.host = host;
            this.certBytes = certBytes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GatewayCertData that = (GatewayCertData) o;
            return Objects.equals(host, that.host) && Arrays.equals(certBytes, that.certBytes);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal entries hash alike for
            // any hashed collection.
            int result = Objects.hash(host);
            result = 31 * result + Arrays.hashCode(certBytes);
            return result;
        }
    }

}
