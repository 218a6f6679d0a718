/*
 * Starts a localhost-only HTTPS REST server on Jetty, after setting up java.util.logging from a
 * per-OS properties file. main runs initLogging and then startJetty. startJetty picks a keystore
 * password: a one-time password if one is present, otherwise one assembled from Tea. It loads the
 * per-OS keystore and, when the one-time password worked, re-protects and re-saves the keystore
 * under a fresh random password that Tea stores. Once the server is up, main records the PID,
 * deletes the BadCertificate marker and leftover one-time files, and blocks until stopServer stops
 * Jetty. Static fields share the server, the program arguments and the logger.
 */
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ServerMain {

    /**
     * Used as the source class name in every entering/exiting trace record.
     */
    private final static String CLASS_NAME = ServerMain.class.getName();
    /**
     * Assigned in main's finally block, so it is set even when initLogging throws; every other
     * method assumes main has assigned it before they run.
     */
    private static Logger LOG;

    /**
     * Assigned at the start of startJetty and public so other classes can reach the running
     * instance.
     */
    public static StandAloneCShell standAloneCShell;
    private static HttpsServer server;
    /**
     * Kept so writeLinuxMessage can use the first program argument as the path of its message
     * file.
     */
    private static String[] ARGS;
    /**
     * Created in startJetty; stopJettyServer uses it and so relies on startJetty having run first.
     */
    private static org.eclipse.jetty.server.Server jettyServer;


    public static void main(String[] args) throws Exception {
        // Makes java.net use the operating system's proxy settings. Emptying the disabled-schemes
        // list lets Basic authentication be used when tunnelling HTTPS through a proxy.
        System.setProperty("java.net.useSystemProxies", "true");
        System.setProperty("apple.awt.UIElement", "true");
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        ARGS = args;
        try {
            //
            // Failures while initializing the logging are reported and startup continues.
            //
            initLogging();
        } catch (java.lang.Throwable e) {
            System.err.println("Failed to init logging.");
            e.printStackTrace();
        } finally {
            // Fetched after the logging setup attempt so the logger picks up whatever handlers
            // were configured.
            LOG = Logger.getLogger(CLASS_NAME);
        }
        try {

            startJetty();
            // The runtime name usually has the form "pid@host"; splitting on '@' keeps the part
            // before it.
            String processId = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            writePIDToFile(processId);
            // Reached only after Jetty started, so a marker left by an earlier failed start is
            // cleared here.
            removeBadCertificate();
            removeTempFiles();
            // Blocks the main thread until Jetty stops, for example through stopServer.
            jettyServer.join();

        } catch (java.lang.Throwable e) {
            // The key-password failure may arrive directly or wrapped once as the cause, so both
            // are checked. Only that case leaves the BadCertificate marker behind.
            if (e instanceof UnrecoverableKeyException || e.getCause() instanceof UnrecoverableKeyException) {
                ServerMain.createBadCertificate();
            }
            String message = "Failed to start SSL Web Server. " + e.getMessage();
            LOG.log(Level.SEVERE, message, e);
            // On Linux the failure text also goes to the file named by the first argument before
            // the process exits with status 1.
            writeLinuxMessage(message);
            System.exit(1);
        }
    }


    private static void startJetty() throws Exception {
        LOG.entering(CLASS_NAME, "startJetty");

        // initiate stand alone CShell object
        standAloneCShell = new StandAloneCShell();

        // prepare SSL keystore
        jettyServer = new Server();
        // Throws when the path is unknown or the file is missing, which aborts startup through
        // main's catch.
        File keystoreFile = getKeystoreFile();
        Tea tea = new Tea();
        Pwd pwd = getPwd(tea);
        // Windows uses the JVM default keystore type; other systems use PKCS12, matching their
        // .p12 paths.
        KeyStore keyStore = KeyStore.getInstance(CpIs.isWindows() ? KeyStore.getDefaultType() : "PKCS12");
        // loadKeystore reports failure as false instead of throwing, so the else branch can retry
        // with the stored password.
        if (loadKeystore(keyStore, keystoreFile, pwd.getValue())) {
            // a one-time password is replaced by a new stored password
            if (pwd.isOtp()) {
                // A random UUID string (36 characters) becomes the new keystore and key password.
                String newPwd = UUID.randomUUID().toString();
                // Because of the short-circuit, the file is saved only after every key entry was
                // re-protected. If either step fails, pwd keeps the one-time value, and that value
                // is what gets stored next.
                if (changeKeysPwds(keyStore, pwd.getValue(), newPwd) && saveKeystore(keystoreFile, keyStore, newPwd)) {
                    pwd = new Pwd(newPwd, false);
                }
                // the stored password is the one the keystore file is protected by
                tea.save_ks(pwd.getValue());
            }
        } else {
            // A stored password that fails to load the keystore is fatal; no other source is
            // tried.
            if (!pwd.isOtp()) {
                throw new RuntimeException("Keystore was not loaded.");
            }
            // the one-time password failed - fall back to the stored password
            LOG.log(Level.WARNING, "Temp password is not valid");
            // The same KeyStore object is loaded again, and the new load replaces whatever the
            // failed attempt left.
            pwd = new Pwd(get_ks(tea), false);
            if (!loadKeystore(keyStore, keystoreFile, pwd.getValue())) {
                throw new RuntimeException("Keystore was not loaded.");
            }
        }

        // Create SslContextFactory - the source of SSL information
        SslContextFactory sslContextFactory = new SslContextFactory();

        // Jetty reads the keystore from this path itself rather than using the in-memory keyStore,
        // so the file on disk must be protected by pwd at this point.
        sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
        sslContextFactory.setKeyStorePassword(pwd.getValue());
        // The key password equals the store password because changeKeysPwds gives every key entry
        // the same password as the store.
        sslContextFactory.setKeyManagerPassword(pwd.getValue());
        // The SSL context is requested for TLSv1.2.
        sslContextFactory.setProtocol("TLSv1.2");

        // determine port for Rest server
        int port = checkIfinSws() ? 25119 : 14186;

        // prepare Jetty connector
        ServerConnector connector = new ServerConnector(jettyServer, sslContextFactory);
        // 25119 is used when SWS_CONNECTRA is "true", otherwise 14186.
        connector.setPort(port);
        // Binding to localhost accepts connections only on the loopback interface, not from other
        // machines.
        connector.setHost("localhost");
        jettyServer.setConnectors(new Connector[]{connector});
        // HandlerList tries handlers in insertion order until one marks the request handled, so
        // NotFoundHandler, added last, catches anything the path handlers leave.
        HandlerList handlers = new HandlerList();
        // The shell returned by CpIs.getCShell is cast to StandAloneCShell; any other runtime type
        // throws ClassCastException here and fails startup.
        handlers.addHandler(new CShellHTTPHandler("/cshell", (StandAloneCShell) CpIs.getCShell()));
        handlers.addHandler(new ImageHandler("/image", (StandAloneCShell) CpIs.getCShell()));
        // A new random id is generated on each start, so it differs between server processes.
        handlers.addHandler(new IdHandler("/id", UUID.randomUUID().toString()));
        handlers.addHandler(new VerifierHandler("/verify"));
        handlers.addHandler(new NotFoundHandler());
        jettyServer.setHandler(handlers);

        // start jetty Server
        jettyServer.dumpStdErr();
        // Binding the port happens here; a failure, such as the port already in use, propagates to
        // main's catch.
        jettyServer.start();

        String okMessage = "Https Server is up and listening to port " + port;
        LOG.log(Level.INFO, okMessage);
        // On Linux the success line is appended to the file named by the first argument.
        writeLinuxMessage(okMessage);

        LOG.exiting(CLASS_NAME, "startJetty");
    }

    /**
     * Ensures a logging.properties file exists at the per-OS path. If it is missing, the bundled
     * defaults are copied there with FileHandler.pattern replaced by the per-OS log path;
     * otherwise the pattern is read from the existing file. It then creates the log folder and
     * initialises Log, falling back to the bundled resource if that fails.
     */
    private static void initLogging() throws IOException {

        String loggingPropertiesPath = getLoggingPropertiesPath();
        File loggingPropertiesFile = new File(loggingPropertiesPath);
        URL defaultLoggingPropertiesResource = null;
        Properties loggingProperties = new Properties();
        String logFilePattern = null;
        // True whenever the path does not exist, since a missing path is also not a file.
        if (!loggingPropertiesFile.exists() && !loggingPropertiesFile.isFile()) {
            defaultLoggingPropertiesResource = getDefaultLoggingPropertiesResource();
            try (InputStream is = defaultLoggingPropertiesResource.openStream()) {
                loggingProperties.load(is);
            }

            // The per-OS pattern replaces the bundled one before the copy is written.
            logFilePattern = getLogFilePattern();
            // Override default pattern with pattern we got
            loggingProperties.setProperty("java.util.logging.FileHandler.pattern", logFilePattern);

            File parentFolder = loggingPropertiesFile.getParentFile();
            if (parentFolder != null && !parentFolder.exists()) {
                // The mkdirs result is not checked; a failure surfaces when the FileOutputStream
                // below cannot open the file.
                parentFolder.mkdirs();
            }
            try (OutputStream propertiesOutputStream = new FileOutputStream(loggingPropertiesFile)) {
                // The string is written as a header comment at the top of the properties file.
                loggingProperties.store(propertiesOutputStream, "Change level value to \"ALL\" to see more logging information in file");
            }
        } else {
            try (InputStream is = new FileInputStream(loggingPropertiesFile)) {
                loggingProperties.load(is);
                // The pattern comes from the existing file and is used as-is for the folder
                // creation below.
                logFilePattern = loggingProperties.getProperty("java.util.logging.FileHandler.pattern");
            }
        }

        // Creating parent folder for log
        File patternFile = new File(logFilePattern);
        File patternFileParent = patternFile.getParentFile();
        // Folders are created only when neither the log file nor its folder exists; a failure is
        // only reported and setup continues.
        if (!patternFile.exists() && !patternFileParent.exists() && !patternFileParent.mkdirs()) {
            System.err.println("Failed to create parent folders for cshell.elg logging file.");
        }

        // Init logging
        if (!Log.init(loggingPropertiesPath)) {
            // The bundled resource was looked up earlier only when the properties file had to be
            // created, so it may still be null here.
            if (defaultLoggingPropertiesResource == null) {
                defaultLoggingPropertiesResource = getDefaultLoggingPropertiesResource();
            }
            // The URL's path component is handed to Log.init as the fallback configuration.
            if (!Log.init(defaultLoggingPropertiesResource.getPath())) {
                System.err.println("Failed to init logging");
            }
        }
    }

    /**
     * Returns the FileHandler pattern for the current OS, or null when none of the three checks
     * matches.
     */
    private static String getLogFilePattern() {
        String logFilePattern = null;
        if (CpIs.isWindows()) {
            logFilePattern = System.getenv("temp") + "\\cshell\\cshell.elg";
        } else if (CpIs.isLinux()) {
            logFilePattern = "/var/log/cshell/cshell.elg";
        } else if (CpIs.isMac()) {
            logFilePattern = System.getProperty("user.home") + "/Library/Logs/cshell/cshell.elg";
        }
        return logFilePattern;
    }

    /**
     * Returns the per-OS location of the logging properties file, or null on an unrecognised OS.
     */
    private static String getLoggingPropertiesPath() {
        String loggingPropertiesPath = null;
        if (CpIs.isWindows()) {
            loggingPropertiesPath = System.getenv("appdata") + "\\CheckPoint\\MobileAccessDeployment\\logging.properties";
        } else if (CpIs.isLinux()) {
            loggingPropertiesPath = "/var/log/cshell/logging.properties";
        } else if (CpIs.isMac()) {
            loggingPropertiesPath = System.getProperty("user.home") + "/Library/Logs/cshell/logging.properties";
        }
        return loggingPropertiesPath;
    }

    private static URL getDefaultLoggingPropertiesResource() {
        // Resolved through the context class loader, which returns null when the resource is not
        // on the classpath.
        URL resource = Thread.currentThread().getContextClassLoader().getResource("default_logger.properties");
        return resource;
    }

    /**
     * Only Windows writes a PID file. It falls back to a relative "CShell.pid" in the working
     * directory when appdata is unset or its folder cannot be created.
     */
    private static void writePIDToFile(String processId) {
        LOG.entering(CLASS_NAME, "writePIDToFile", processId);
        if (CpIs.isWindows()) {
            String filePath = "";
            if (System.getenv("appdata") != null) {
                filePath = System.getenv("appdata") + "\\CheckPoint\\MobileAccessDeployment\\";
                if (!Files.exists(Paths.get(filePath)) && !new File(filePath).mkdirs()) {
                    filePath = "";
                }
            }
            CpIs.writeDataIntoFile(filePath + "CShell.pid", processId);
        }
        LOG.exiting(CLASS_NAME, "writePIDToFile");
    }

    /**
     * On Linux, appends the message to the file given as the first program argument.
     */
    private static void writeLinuxMessage(String message) {
        if (CpIs.isLinux()) {
            if (ARGS != null && ARGS.length > 0) {
                // The appended newline keeps successive messages on separate lines, and the stream
                // opens in append mode.
                message += "\n";
                String filePath = ARGS[0];
                try (OutputStream os = new FileOutputStream(filePath, true)) {
                    os.write(message.getBytes("UTF-8"));
                } catch (IOException e) {
                    LOG.warning(String.format("Failed to write linux message \"%s\" to file \"%s\". %s", message, filePath, e.getMessage()));
                }
            } else {
                LOG.warning(String.format("Couldn't write linux message \"%s\". Input arguments are empty.", message));
            }
        }
    }

    public static void stopServer() {
        LOG.entering(CLASS_NAME, "stopServer");
        // A delay of 0 skips setting a timeout, so Jetty stops with its current stop timeout.
        stopServer(0);
        LOG.exiting(CLASS_NAME, "stopServer");
    }

    public static void stopServer(int delay) {
        LOG.entering(CLASS_NAME, "stopServer", delay);
        stopJettyServer(delay);
        LOG.exiting(CLASS_NAME, "stopServer");
    }

    public static void stopJettyServer(int delay) {

        try {
            if (delay > 0) {
                // Seconds are converted to milliseconds in long arithmetic, so 5 becomes 5000 and
                // very large delays cannot overflow int.
                long timeout = delay * 1000L;
                jettyServer.setStopTimeout(timeout);
            }
            // Stopping Jetty lets the join call in main return, ending the main thread. Failures
            // are logged, not rethrown.
            jettyServer.stop();
        } catch (java.lang.Throwable e) {
            LOG.log(Level.SEVERE, "Failed to stop jetty server", e);
        }
    }

    private static boolean checkIfinSws() {
        LOG.entering(CLASS_NAME, "checkIfinSws");
        String isSWS = System.getenv().get("SWS_CONNECTRA");
        // The comparison ignores case, so "TRUE" or "True" also count; an unset variable means
        // false.
        boolean isInSWS = isSWS != null && isSWS.toLowerCase().equals("true");
        LOG.exiting(CLASS_NAME, "checkIfinSws", isInSWS);
        return isInSWS;
    }

    /**
     * Linux and Mac return fixed paths directly, before the exit trace. Windows builds a .jks path
     * under appdata. Any other case, or a missing appdata, yields null.
     */
    private static String getKeystorePath() {
        LOG.entering(CLASS_NAME, "getKeystorePath");
        String keystorePath = null;
        if (CpIs.isWindows()) {
            String appDataPath = System.getenv("appdata");
            if (appDataPath != null) {
                keystorePath = appDataPath.concat("\\CheckPoint\\MobileAccessDeployment\\certificates.jks");
            } else {
                LOG.log(Level.SEVERE, "%appdata% environment variable is not defined.");
            }
        }
        if (CpIs.isLinux()) {
            return "/etc/ssl/certs/CShell_Certificate.p12";
        } else if (CpIs.isMac()) {
            return System.getProperty("user.home") +
                    "/Library/Check Point/Mobile Access/cert/cert.p12";
        }
        if (keystorePath == null) {
            LOG.log(Level.SEVERE, "Couldn't specify the path of keystore.");
        }
        LOG.exiting(CLASS_NAME, "getKeystorePath", keystorePath);
        return keystorePath;
    }

    private static File getKeystoreFile() {
        LOG.entering(CLASS_NAME, "getKeystoreFile");
        String path = getKeystorePath();
        // A null or empty path skips the existence check and goes straight to the exception below.
        if (path != null && !path.isEmpty()) {
            File keystoreFile = new File(path);
            if (keystoreFile.exists()) {
                LOG.exiting(CLASS_NAME, "getKeystoreFile", keystoreFile);
                return keystoreFile;
            }
            LOG.log(Level.SEVERE, "Keystore file doesn't exist in specified path");
        }
        // The same exception is thrown whether the path was unknown or the file was missing; only
        // the latter logs first.
        throw new RuntimeException("Path to keystore is not specified");
    }

    private static final Pwd getPwd(Tea tea) throws java.lang.Exception {
        LOG.entering(CLASS_NAME, "getPwd");
        String otp = getOtpPassword();
        // The value itself is never logged: a non-empty key appears as asterisks, and an absent
        // one as null or empty.
        LOG.info(String.format("CShellKey is  \"%s\"", (otp != null && !otp.isEmpty()) ? "****" : otp));
        // A non-empty one-time password wins and is flagged true; otherwise the password assembled
        // from Tea is used, flagged false.
        Pwd pwd = (otp != null && !otp.isEmpty()) ? new Pwd(otp, true) :
                new Pwd(get_ks(tea), false);
        LOG.exiting(CLASS_NAME, "getPwd", pwd.toString());
        return pwd;
    }


    /**
     * Windows reads the one-time password from the CShellKey environment variable; Linux and Mac
     * read it from a first.elg file, trimming surrounding whitespace. removeTempFiles deletes that
     * file after a successful start. A read failure is logged and yields null, which makes getPwd
     * use the stored password.
     */
    private static String getOtpPassword() {
        String otp = null;
        if (CpIs.isWindows()) {
            otp = System.getenv("CShellKey");
        } else {
            // for linux and mac
            String keyFilePath = CpIs.isLinux() ? "/usr/bin/cshell/cert/first.elg" :
                    System.getProperty("user.home") + "/Library/Check Point/Mobile Access/cert/first.elg";
            File file = new File(keyFilePath);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // The buffer is sized from available() and filled by a single read call.
                    byte[] keydata = new byte[fis.available()];
                    fis.read(keydata);
                    otp = new String(keydata).trim();
                } catch (java.lang.Throwable e) {
                    // ignore but trace
                    LOG.log(Level.WARNING, "Failed to read otp file.", e);
                }
            }
        }
        return otp;
    }

    // the stored password is assembled from the parts returned by get_ks_1 .. get_ks_3
    private static final String get_ks(Tea tea) throws java.lang.Exception {
        LOG.entering(CLASS_NAME, "get_ks");
        // The length is only a capacity hint for the builder.
        StringBuilder builder = new StringBuilder(CpIs.KS_LENGTH);
        // Each index from KS_START through KS_END inclusive names a public no-argument Tea method
        // via KS_FORMAT. Those methods are called by reflection and their results are appended in
        // index order. Lookup or invocation exceptions propagate to the caller.
        for (int i = CpIs.KS_START; i <= CpIs.KS_END; ++i) {
            Method method = Tea.class.getMethod(String.format(CpIs.KS_FORMAT, i));
            builder.append(method.invoke(tea).toString());
        }
        LOG.exiting(CLASS_NAME, "get_ks");
        return builder.toString();

    }

    private static final String genPwd(int length) {
        LOG.entering(CLASS_NAME, "genPwd", length);
        if (length < 1) {
            throw new RuntimeException("Invalid length argument for generator");
        }
        byte[] bytes = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        LOG.exiting(CLASS_NAME, "genPwd");
        return new String(bytes);
    }

    /**
     * Returns true only after the keystore has been written under pwd and moved over the original
     * file. Any failure is logged and returns false, leaving the original file unchanged.
     */
    private static boolean saveKeystore(File keystoreFile, KeyStore keyStore, String pwd) {
        LOG.entering(CLASS_NAME, "saveKeystore", "****");
        FileOutputStream fos = null;
        File tmpFile = new File(keystoreFile.getPath() + ".tmp");
        try {
            // written beside the keystore first, so a failed write leaves the keystore as it was
            fos = new FileOutputStream(tmpFile);
            keyStore.store(fos, pwd.toCharArray());
            // Closed before the move so all bytes are flushed and the temp file is no longer held
            // open.
            fos.close();
            // REPLACE_EXISTING lets the temp file overwrite the existing keystore file.
            Files.move(tmpFile.toPath(), keystoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOG.exiting(CLASS_NAME, "saveKeystore", true);
            return true;
        } catch (java.lang.Throwable e) {
            LOG.log(Level.SEVERE, "Failed to set password for keystore.", e);
            // Removes a partly written temp file so it does not linger beside the keystore.
            tmpFile.delete();
            return false;
        } finally {
            if (fos != null) {
                try {
                    // A second close on an already closed stream has no effect, so this is
                    // harmless on the success path.
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Re-stores every private-key entry under newPwd with its original certificate chain;
     * certificate-only entries are left alone. The first failure stops the loop and returns false,
     * and entries already processed keep the new password in memory.
     */
    private static boolean changeKeysPwds(KeyStore keyStore, String oldPwd, String newPwd) {
        LOG.entering(CLASS_NAME, "changeKeysPwds", "****");
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Certificate[] certificateChain = keyStore.getCertificateChain(alias);
                    Key key = keyStore.getKey(alias, oldPwd.toCharArray());
                    keyStore.setKeyEntry(alias, key, newPwd.toCharArray(), certificateChain);
                }
            }
        } catch (java.lang.Throwable e) {
            LOG.log(Level.SEVERE, "Failed to change password for private keys in the keystore. ", e);
            return false;
        }
        LOG.exiting(CLASS_NAME, "changeKeysPwds");
        return true;
    }

    /**
     * Returns true only if load completed. Any throwable, including a wrong password or a missing
     * file, is logged and returns false.
     */
    private static boolean loadKeystore(KeyStore keyStore, File file, String pwd) {
        LOG.entering(CLASS_NAME, "loadKeystore", "****");
        FileInputStream fis = null;
        boolean result = true;
        try {
            fis = new FileInputStream(file);
            keyStore.load(fis, pwd.toCharArray());
        } catch (java.lang.Throwable e) {
            LOG.log(Level.WARNING, "Failed to load keystore.", e);
            result = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        LOG.exiting(CLASS_NAME, "loadKeystore", result);
        return result;
    }

    /**
     * Throws on an unsupported OS; both callers catch that and only log it.
     */
    private static String getBadCertificatePath() {
        LOG.entering(CLASS_NAME, "getBadCertificatePath");
        String path = null;
        if (CpIs.isWindows()) {
            path = System.getenv("appdata") + "\\CheckPoint\\MobileAccessDeployment\\BadCertificate";
        } else if (CpIs.isLinux()) {
            path = "/usr/bin/cshell/cert/.BadCertificate";
        } else if (CpIs.isMac()) {
            // for macos
            path = CpIs.GetTempPath() + "/CShell/.BadCertificate";
        }
        if (path == null) {
            throw new RuntimeException("Couldn't specify \"BadCertificate\" file. CShell supports  only Widows, Linux and Mac OS.");
        }
        LOG.exiting(CLASS_NAME, "getBadCertificatePath", path);
        return path;
    }

    /**
     * A missing marker is not an error; a failed deletion is logged and does not stop startup.
     */
    private static void removeBadCertificate() {
        LOG.entering(CLASS_NAME, "removeBadCertificate");
        try {
            File badCertificateFile = new File(getBadCertificatePath());
            if (badCertificateFile.exists()) {
                if (!badCertificateFile.delete()) {
                    throw new RuntimeException("Deletion was not successful");
                }
            }
        } catch (java.lang.Throwable e) {
            LOG.log(Level.SEVERE, "Failed to remove \"BadCertificate\" file.", e);
        }
        LOG.exiting(CLASS_NAME, "removeBadCertificate");
    }

    private static void removeTempFiles() {
        // removes the one-time password file, the updater script and the update launch agent
        if (CpIs.isLinux()) {
            File tmpFile = new File("/usr/bin/cshell/cert/first.elg");
            if (tmpFile.exists())
                if (!tmpFile.delete())
                    LOG.warning("failed to delete temp file " + tmpFile.getPath());
        } else if (CpIs.isMac()) {
            File tmpFile = new File(System.getProperty("user.home") + "/Library/Check Point/Mobile Access/cert/first.elg");
            if (tmpFile.exists())
                if (!tmpFile.delete())
                    LOG.warning("failed to delete temp file " + tmpFile.getPath());
            // updater shell for macos
            File updater = new File(CpIs.GetTempPath() + "/CShell/updater.sh");
            if (updater.exists())
                if (!updater.delete())
                    LOG.warning("failed to delete updater file " + updater.getPath());

            File plistFile = new File(System.getProperty("user.home") + "/Library/LaunchAgents/com.checkpoint.update.cshell.plist");
            // When the launch agent is listed by launchctl it is removed first. The plist file is
            // deleted whether or not that check or removal succeeded.
            if (plistFile.exists()) {
                try {
                    Process p = CpIs.RunCommand(new String[]{"/bin/launchctl", "list"});
                    // waitFor must return before exitValue, which throws while the process is
                    // still running.
                    p.waitFor();
                    if (0 == p.exitValue()) {
                        String output = CpIs.readInputStream(p.getInputStream());
                        // The agent is considered loaded only if its label appears in the list
                        // output.
                        if (output.contains("com.checkpoint.update.cshell")) {
                            p = CpIs.RunCommand(new String[]{"/bin/launchctl", "remove", "com.checkpoint.update.cshell"});
                            p.waitFor();
                            if (0 != p.exitValue()) {
                                LOG.warning("Failed to unload update launch agent." + updater.getPath());
                            }
                        }
                    }
                } catch (java.lang.Throwable e) {
                    LOG.log(Level.WARNING, "Error occurred during the check of update launch agent.", e);
                }
                if (!plistFile.delete())
                    LOG.warning("failed to delete updater file " + plistFile.getPath());
            }
        }
    }

    /**
     * Creates the marker, and its folder, only if they are missing, so an existing marker stays as
     * it is. Failures are logged, not rethrown, because main is already exiting.
     */
    private static void createBadCertificate() {
        LOG.entering(CLASS_NAME, "createBadCertificate");
        try {
            File badCertificateFile = new File(getBadCertificatePath());
            File parentFolder = badCertificateFile.getParentFile();
            if (!parentFolder.exists() && !parentFolder.mkdirs()) {
                throw new RuntimeException("Failed to create parent folders");
            }
            if (!badCertificateFile.exists()) {
                if (!badCertificateFile.createNewFile()) {
                    throw new RuntimeException("Creation was not successful");
                }
            }
        } catch (java.lang.Throwable e) {
            LOG.log(Level.SEVERE, "Failed to create \"BadCertificate\" file. ", e);
        }
        LOG.exiting(CLASS_NAME, "createBadCertificate");
    }
}
