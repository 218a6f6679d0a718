import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The agent's CShellInt: what CShell does for an applet, done for the portal page that calls
 * ServerMain over HTTPS. CShellHTTPHandler checks every caller, so there are no page checks here.
 */
public class StandAloneCShell implements CShellInt {

    private static final String CLASS_NAME = StandAloneCShell.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    public enum ConnectionMode { MAB, VPN }

    static String authenticationToken;
    boolean authTokenInitialized = false;
    static WarningDialog wd;
    static Lock wdLock = new ReentrantLock();

    public int selected_client = 2;
    public int used_client = 0;
    public int is_connected = 0;
    public int finished = 0;
    public int uninstall_on_disconnect = 0;
    public int port = 443;
    public int snxnm_version_to_install = 0;
    public int snxam_version_to_install = 0;
    public int sws_version_to_install = 0;
    public int upgrade_type = 0;
    public int is_sws_context = 0;
    public int is_protected_mode = 0;
    public int is_admin = 0;

    public String user_name = null;
    public String password = null;
    public String office_mode_ip = null;
    public String host_name = null;
    public String server_cn = null;
    public String server_fingerprint = null;
    public String window_title = null;
    public String proxy_user_name = null;
    public String proxy_password = null;
    public String frame_color = null;

    public boolean isAutomaticProxyReplacement = true;

    /** Set to 1 once connected; required by LaunchURL and LaunchApp */
    protected int connected_once = 0;

    /** Package factory: loaded packages by lower-case package name **/
    public Hashtable packages = new Hashtable();

    /** Used to make the clients **/
    public ClientDirector clientDirector = new ClientDirector();

    private final Map<String, Object[]> jsResults = new HashMap<>();
    private URL documentBase;
    private URL codeBase;

    public StandAloneCShell() {
        CpIs.setCShell(this);
        is_protected_mode = CpIs.GetTempPath().endsWith("Low") ? 1 : 0;
        is_admin = CpIs.isAdmin() ? 1 : 0;
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "is_admin=" + is_admin + " is_protected_mode=" + is_protected_mode);
    }

    public URL getDocumentBase(String origin, ConnectionMode mode) {
        try {
            return new URL(mode == ConnectionMode.MAB ? origin + "/sslvpn" : origin);
        } catch (MalformedURLException e) {
            CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "Bad origin " + origin);
            return null;
        }
    }

    public void setDocumentBase(String origin, ConnectionMode mode) {
        documentBase = getDocumentBase(origin, mode);
    }

    public void setCodeBase(String origin, ConnectionMode mode) throws MalformedURLException {
        codeBase = new URL(getDocumentBase(origin, mode) + "/SNX/CSHELL/");
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    /**
     * Whether the user trusts the gateway: a saved trusted site, else the user's answer in the WarningDialog.
     */
    public boolean verifyGW(URL documentBase) {
        LOG.entering(CLASS_NAME, "verifyGW", documentBase);
        String hostName = documentBase.getHost();
        TrustedSiteStore trustedSiteStore = new TrustedSiteStore();
        Properties currentSitesTrust = trustedSiteStore.loadSavedSites();
        boolean trusted = "true".equals(currentSitesTrust.getProperty(hostName));
        if (!trusted) {
            WarningDialog dialog;
            wdLock.lock();
            try {
                dialog = wd != null ? wd : new WarningDialog(new Frame(), hostName);
                dialog.updateSiteName(hostName);
            } finally {
                wdLock.unlock();
            }
            dialog.setVisible(true);
            trusted = dialog.isTrustServerStatus();
            if (trusted && !dialog.isAlwaysAskForThisWebSite()) {
                currentSitesTrust.setProperty(hostName, "true");
                trustedSiteStore.storeSavedSites(currentSitesTrust);
            }
        }
        LOG.exiting(CLASS_NAME, "verifyGW", trusted);
        return trusted;
    }

    public boolean verifyGW(String documentBase) throws MalformedURLException {
        return verifyGW(new URL(documentBase));
    }

    public boolean verifyURL() {
        return CShell.verifyURL(getDocumentBase());
    }

    /** The page's handshake: the trust dialog for the current gateway is made ready. */
    @Override
    public void start() {
        new WDCreator(this).start();
    }

    /** Later calls must authenticate again. */
    @Override
    public void stop() {
        authTokenInitialized = false;
        authenticationToken = null;
    }

    /** The JS calls queued by CpIs.callJSFunction: function name to its arguments. */
    public Map getJSResults() {
        return jsResults;
    }

    /** The arguments queued for the function, removed once read; null when none. */
    public Object[] getJSResults(String function) {
        return jsResults.remove(function);
    }

    public JSONObject unifiedGetter(Object[] names) throws Exception {
        JSONObject values = new JSONObject();
        for (Object name : names) {
            Object value = runWhitelisted("get_" + name);
            values.put(name.toString(), value == null ? JSONObject.NULL : value);
        }
        return values;
    }

    public void unifiedSetter(Object[] pairs) throws Exception {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            runWhitelisted("put_" + pairs[i], pairs[i + 1]);
        }
    }

    public void put_all_properties(String json) throws Exception {
        JSONObject properties = new JSONObject(json);
        for (String key : properties.keySet()) {
            runWhitelisted("put_" + key, properties.get(key).toString());
        }
    }

    private Object runWhitelisted(String methodName, Object... args) throws Exception {
        if (!CShellServerUtils.getMethodsWhitelist().contains(methodName)) {
            throw new Exception("Method not permitted for execution");
        }
        return CShellServerUtils.runPrivilegedMethodUnsafely(this, methodName, args);
    }

    @Override
    public int LaunchURL(String url, String isISB) {
        if (clientDirector != null && url != null && url.length() > 0 && connected_once == 1) {
            return (Integer) CpIs.runPrivilegedMethod(clientDirector, "runByURL", new Object[] {url, isISB});
        }
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to launch URL");
        return -1;
    }

    @Override
    public int LaunchApp(String appName, String params) {
        return LaunchApp(appName, params, "0");
    }

    @Override
    public int LaunchApp(String appName, String params, String appType) {
        if (clientDirector != null && appName != null && appName.length() > 0 && Integer.parseInt(appType) >= 0 && connected_once == 1) {
            return (Integer) CpIs.runPrivilegedMethod(clientDirector, "runByName", new Object[] {appName, params, Integer.valueOf(appType)});
        }
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to launch application");
        return -1;
    }

    @Override
    public boolean IsAppAvailable(String appName, String params) {
        return IsAppAvailable(appName, params, "0");
    }

    @Override
    public boolean IsAppAvailable(String appName, String params, String appType) {
        if (clientDirector != null && appName != null && appName.length() > 0 && Integer.parseInt(appType) >= 0) {
            return (Boolean) CpIs.runPrivilegedMethod(clientDirector, "isAvailable", new Object[] {appName, params, Integer.valueOf(appType)});
        }
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to check if application is available");
        return false;
    }

    public int LaunchRdp(String server, String user, String password, String width, String height) {
        try {
            new RdpLauncher().rdp(server, user, password, Integer.parseInt(width), Integer.parseInt(height));
            return 0;
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "LaunchRdp failed: " + e);
            return -1;
        }
    }

    public boolean checkUpdate() {
        return UpdateCShellComponent.getInstance().ShouldDownloadAndInstall();
    }

    public boolean makeUpdate() {
        UpdateCShellComponent update = UpdateCShellComponent.getInstance();
        return update.DownloadComponent() && update.Install();
    }

    @Override
    public int CreatePackage(String packageName, String reqVersion) {
        return CreatePackageURL(packageName, reqVersion, "");
    }

    @Override
    public int CreatePackageURL(String packageName, String reqVersion, String compURL) {
        return CShell.createPackage(packages, packageName, reqVersion, compURL);
    }

    @Override
    public int UnloadPackage(String packageName, String remove) {
        return CShell.unloadPackage(packages, packageName, remove);
    }

    @Override
    public int RunPackageAction(String packageName, String action_id, String args) {
        return CShell.runPackageAction(packages, packageName, action_id, args);
    }

    @Override
    public int Initialize() {
        return InitializeCShell(true);
    }

    public int InitializeCShell(String for_snx) {
        return InitializeCShell(Boolean.parseBoolean(for_snx));
    }

    @Override
    public int InitializeCShell(boolean for_snx) {
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initializing... (for SNX=" + for_snx + ")");
        if (!for_snx) {
            return 0;
        }
        finished = 0;
        Integer ret = (Integer) CpIs.runPrivilegedMethod(clientDirector, "selectClient", new Object[] {selected_client, snxnm_version_to_install, snxam_version_to_install});
        if (ret != 0) {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to select client mode");
            CpIs.showError(ret, "Failed to select client");
            return ret;
        }
        // reset connected_once before the client's thread can report CONNECTED
        connected_once = 0;
        ret = (Integer) CpIs.runPrivilegedMethod(clientDirector, "InstallAndConnectClient", new Object[] {used_client, host_name, port,
                server_cn, user_name, password, server_fingerprint, isAutomaticProxyReplacement});
        if (ret != 0) {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to initialize");
            CpIs.showError(ret, "Failed to initialize");
            Disconnect();
        } else {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initialized successfully");
        }
        return ret;
    }

    @Override
    public void Uninitialize() {
        Disconnect();
    }

    @Override
    public void destroy() {
        Disconnect();
        Enumeration e = packages.keys();
        while (e.hasMoreElements()) {
            UnloadPackage((String) e.nextElement(), "false");
        }
        packages.clear();
    }

    @Override
    public void finalize() {
        Disconnect();
    }

    @Override
    public void Disconnect() {
        if (clientDirector != null) {
            CpIs.runPrivilegedMethod(clientDirector, "disconnect", null);
        }
        // the agent outlives a connection: the next one gets a new director
        clientDirector = new ClientDirector();
        is_connected = 0;
        finished = 1;
    }

    @Override
    public void ConnectProxy() {
        if (clientDirector != null)
            CpIs.runPrivilegedMethod(clientDirector, "connectProxy", new Object[] {proxy_user_name, proxy_password});
        else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to connect to proxy");
    }

    @Override
    public void update_cookie() {
        if (clientDirector != null)
            CpIs.runPrivilegedMethod(clientDirector, "reAuthenticate", new Object[] {password});
        else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to re-authenticate");
    }

    private static int parse(String value, int current, String name) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, name + ": Can't convert version number to int");
            return current;
        }
    }

    @Override
    public void put_user_name(String user) {
        user_name = user;
    }

    @Override
    public void put_password(String pass) {
        password = pass;
    }

    @Override
    public void put_host_name(String hostname) {
        host_name = hostname;
    }

    @Override
    public void put_port(String port) {
        this.port = parse(port, this.port, "put_port");
    }

    @Override
    public void put_server_cn(String cn) {
        server_cn = cn;
    }

    @Override
    public String get_server_cn() {
        return server_cn;
    }

    @Override
    public void put_server_fingerprint(String fingerprint) {
        server_fingerprint = fingerprint;
    }

    @Override
    public void put_uninstall_on_disconnect(String uninstall) {
        uninstall_on_disconnect = parse(uninstall, uninstall_on_disconnect, "put_uninstall_on_disconnect");
    }

    @Override
    public void put_snx_version_to_install(String version) {
        snxnm_version_to_install = parse(version, snxnm_version_to_install, "put_snx_version_to_install");
    }

    @Override
    public void put_snxac_version_to_install(String version) {
        snxam_version_to_install = parse(version, snxam_version_to_install, "put_snxac_version_to_install");
    }

    // Fill the SWS version to install; stored as the SNX version to install, as CShell does
    @Override
    public void put_sws_version_to_install(String version) {
        snxnm_version_to_install = parse(version, snxnm_version_to_install, "put_sws_version_to_install");
    }

    @Override
    public void put_is_sws_context() {
        is_sws_context = 1;
    }

    @Override
    public int get_is_protected_mode() {
        return is_protected_mode;
    }

    @Override
    public int get_is_admin() {
        return is_admin;
    }

    @Override
    public int get_is_has_permissions() {
        return CpIs.isHasPermissions() ? 1 : 0;
    }

    @Override
    public void put_window_title(String title) {
        window_title = title;
    }

    @Override
    public void put_proxy_user_name(String proxy_user) {
        proxy_user_name = proxy_user;
    }

    @Override
    public void put_proxy_password(String proxy_pass) {
        proxy_password = proxy_pass;
    }

    @Override
    public void put_selected_client(String selected_client) {
        this.selected_client = parse(selected_client, this.selected_client, "put_selected_client");
    }

    @Override
    public void put_frame_color(String color) {
        frame_color = color;
    }

    @Override
    public void put_upgrade_type(String type) {
        upgrade_type = parse(type, upgrade_type, "put_upgrade_type");
    }

    @Override
    public int get_is_connected() {
        return is_connected;
    }

    @Override
    public int get_finished() {
        return finished;
    }

    @Override
    public int get_used_client() {
        return used_client;
    }

    @Override
    public String get_office_mode_ip() {
        return office_mode_ip;
    }

    @Override
    public void initiate_applications_db() {
        if (clientDirector != null) {
            CpIs.runPrivilegedMethod(clientDirector, "appendStartMenu", null);
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initiated applications data base successfully");
        } else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to initiate applications data base");
    }

    @Override
    public boolean get_is_automatic_proxy_replacement() {
        return isAutomaticProxyReplacement;
    }

    @Override
    public void put_is_automatic_proxy_replacement(boolean isAutomaticProxy) {
        isAutomaticProxyReplacement = isAutomaticProxy;
    }

    public void put_is_automatic_proxy_replacement(String isAutomaticProxy) {
        put_is_automatic_proxy_replacement(Boolean.parseBoolean(isAutomaticProxy));
    }

    @Override
    public void InstallSNXNM() {
        if (clientDirector != null)
            CpIs.runPrivilegedMethod(clientDirector, "installSNXNM", new Object[] {snxnm_version_to_install});
        else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "No director...");
    }

    public boolean get_support_secure_args() {
        return true;
    }

    @Override
    public void set_is_connected(int is_connected) {
        this.is_connected = is_connected;
    }

    @Override
    public void set_finished(int finished) {
        this.finished = finished;
    }

    @Override
    public void set_office_mode_ip(String office_mode_ip) {
        this.office_mode_ip = office_mode_ip;
    }

    @Override
    public void set_connected_once(int connected_once) {
        this.connected_once = connected_once;
    }

    @Override
    public ClientDirector get_clientDirector() {
        return clientDirector;
    }

    @Override
    public int get_uninstall_on_disconnect() {
        return uninstall_on_disconnect;
    }

    @Override
    public void set_uninstall_on_disconnect(int uninstall_on_disconnect) {
        this.uninstall_on_disconnect = uninstall_on_disconnect;
    }

    public void set_uninstall_on_disconnect(String uninstall_on_disconnect) {
        set_uninstall_on_disconnect(Integer.parseInt(uninstall_on_disconnect));
    }

    @Override
    public int get_upgrade_type() {
        return upgrade_type;
    }

    @Override
    public String get_server_fingerprint() {
        return server_fingerprint;
    }

    @Override
    public int get_is_sws_context() {
        return is_sws_context;
    }

    @Override
    public String get_frame_color() {
        return frame_color;
    }

    @Override
    public int get_selected_client() {
        return selected_client;
    }

    @Override
    public int get_snxnm_version_to_install() {
        return snxnm_version_to_install;
    }

    @Override
    public int get_snxam_version_to_install() {
        return snxam_version_to_install;
    }

    @Override
    public void set_used_client(int used_client) {
        this.used_client = used_client;
    }

    public void set_used_client(String used_client) {
        set_used_client(Integer.parseInt(used_client));
    }
}
