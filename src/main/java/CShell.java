import java.applet.Applet;
import java.awt.Frame;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Implements applet interface with Java or Native components
 *
 */
public class CShell extends Applet implements CShellInt{
	
    private static final long serialVersionUID = 1;
    
    /**
     * Default client choice passed to selectClient; put_selected_client overwrites it.
     */
    public int selected_client = 2;
    public int used_client = 0;
    /**
     * Reported by get_is_connected; only set_is_connected and Disconnect change it.
     */
    public int is_connected = 0;
    /**
     * Set to 1 by Disconnect; set_finished can change it.
     */
    public int finished = 0;
    public int uninstall_on_disconnect = 0;
    /**
     * Default port passed to InstallAndConnectClient when put_port was never called or failed to
     * parse.
     */
    public int port = 443;
    /**
     * Read by selectClient and InstallSNXNM; put_sws_version_to_install writes here as well.
     */
    public int snxnm_version_to_install = 0;
    public int snxam_version_to_install = 0;
    public int sws_version_to_install = 0;  
    public int upgrade_type = 0;
    public int is_sws_context = 0;
    public int is_protected_mode = 0;
    public int is_admin = 0;
    
    public String user_name = null;         ///< user
    public String password = null;          ///< password
    public String office_mode_ip = null;    ///< ip
    public String host_name = null;         ///< fw host name
    public String server_cn = null;         ///< fw common name
    public String server_fingerprint = null;     ///< fw fingerprint
    public String window_title = null;
    public String proxy_user_name = null;
    public String proxy_password = null;
    public String frame_color = null;
                      
    /**
     * Passed to InstallAndConnectClient on each initialization.
     */
    public boolean isAutomaticProxyReplacement = true;
    
    
    /** Set to 1 once connected; required by LaunchURL and LaunchApp */
    protected int connected_once = 0;
    
    /** Package factory: loaded packages by lower-case package name **/
    public Hashtable packages = new Hashtable();
    
    /** Used to make the clients   **/
    public ClientDirector clientDirector = new ClientDirector();
    
    // Trusted WEB sites  
    private TrustedSiteStore trustedSiteStore = new TrustedSiteStore();
    
    // Permanent error. In order to avoid java exceptions.
    private boolean m_perm_error = false;
    
    // Passed security check.
    private boolean m_passed_internal_security_check = false;
    /**
     * Both flags are meaningful only while m_tried_verification_current_url is true; start() and
     * stop() clear them together.
     */
    private boolean m_passed_user_security_check = false;
    
    // Tried to verify current URL
    private boolean m_tried_verification_current_url = false;
    
       
    /*
     * Constructor
     */
    public CShell() 
    {
        // A SecurityException from these calls sets m_perm_error, which makes InitializeCShell
        // refuse for the whole life of this object.
        try { 
                // Fill the instance of CShell in Cpis.java
        	CpIs.setCShell(this);

                // Print something to the debug window.
        	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Loaded successfully");
        	
        	// Check protected mode by checking if the temporary path ends with 'Low'
        	is_protected_mode = CpIs.GetTempPath().endsWith("Low") ? 1 : 0;
        	
        	// Check if admin user.
        	is_admin = CpIs.isAdmin() ? 1 : 0;
        	
        	// Print somthing to the debug window.
        	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "is_admin=" + is_admin + " is_protected_mode=" + is_protected_mode);
        	
        	// Flag mean passed internal checks.
        	m_passed_internal_security_check = false;
        	m_passed_user_security_check = false;
        	m_tried_verification_current_url = false;
        }
        catch (SecurityException e)
        {
            m_perm_error = true;
        }  
        
        // Failures here are only logged; construction still completes.
        try {
        	if (CpIs.isWindows())
        	{
	        	if (clientDirector != null) { // Call clientDirector to disable ActiveX
	    			// The null check on status covers a method that returns nothing.
	    			Boolean status = (Boolean) CpIs.runPrivilegedMethod(clientDirector, "KillActiveX", null); 			
	                if (status != null && status)
	                	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Native ActiveX kill run successfully.");
	                else
	                	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Native ActiveX kill failed.");
	        	}
		        else 
		        	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to run client director for ActiveX");         	
        	}
        	else
        	{
        		if (CpIs.isMac())
        		{
                    boolean permissions = CpIs.isHasPermissions();
                    CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "isHasPermissions=" + permissions);
                }
        	}
        	
       } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to run client director for ActiveX" + e.getMessage());         	
        	e.printStackTrace();
       }
    }
        
    /*
     * Start application. Check as much as possible internal checks security:
     * the page and the CShell component must both be loaded over https,
     * and the page path must be accepted by verifyURL.
     */
    @Override    
    public void start()
    {
    	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Trying to verify CShell component with loaded site.");
    	
    	// At this time will not allow to run by http as applet.
    	URL documentUrl = getDocumentBase(); 
    	URL codeBaseUrl = getCodeBase();
    	
    	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell loaded by '" + documentUrl.toString() + "' and loaded from '" + codeBaseUrl.toString() + "'");
    	
    	// Both the page and the code base must use https; the comparison is case-sensitive on the
    	// protocol string.
    	if ( !documentUrl.getProtocol().equals("https") || !codeBaseUrl.getProtocol().equals("https"))
    	{
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell applet should be run and downloaded with https protocol only.");
    		try { 
    			// Holds the calling thread for 60 seconds, then returns.
    			// m_passed_internal_security_check stays false, so every gated method refuses
    			// afterwards.
    			Thread.sleep(60000);
    	    } catch (InterruptedException ie) {
    	    	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to block thread.");
    	    }
    		
    		return;
    	}
    	
    	// The path rule runs only after both URLs are known to be https.
    	if ( !verifyURL())
    	{
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Current URL was not verified.");
    		
    		try { 
    			Thread.sleep(60000);
    	    } catch (InterruptedException ie) {
    	    	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to block thread.");
    	    }
    		
    		return;
    	}
    	
    	// Internal security checks passed.
    	m_passed_internal_security_check = true;
    	// Cleared so the user's approval is checked again against the page just verified.
    	m_tried_verification_current_url = false;
    }
    
    /*
     * Stops applicatio. Cleanup all flags.
     */
    @Override
    public void stop() 
    {
    	// After stop(), every gated method refuses until start() passes again.
    	m_passed_internal_security_check = false;
    	m_passed_user_security_check = false;
    	m_tried_verification_current_url = false;
    } 

    /**
     * Launch specific URl.
     *
     * @param url address
     * @param isISB value
     * 
     * @return result of the launch, -1 on failure
     */
    @Override
    public int LaunchURL(String url, String isISB) 
    {  
        if ( !safeToRun("LaunchURL") )
            return -1;
    	
        // connected_once must be exactly 1, which only set_connected_once makes it;
        // InitializeCShell resets it to 0 after every connect attempt, so launches are refused
        // until the caller sets it again.
        if (clientDirector != null && url != null && url.length() > 0 && connected_once == 1) {
        	return (Integer) CpIs.runPrivilegedMethod(clientDirector, "runByURL", new Object[] {url, isISB});
        }
        else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to launch URL");
        
    	return -1;
    }
    
    /**
     * Launch specific application.
     *
     * @param app_name name
     * @param params list of params to launch application with them
     * 
     * @return result of the launch, -1 on failure
     */
    @Override
    public int LaunchApp(String app_name, String params) 
    {
        return LaunchApp(app_name, params,new Integer(0).toString());
    }
    
    /**
     * Launch specific application.
     *
     * @param appName name
     * @param params list of params to launch application with them
     * @param appType type
     * 
     * @return result of the launch, -1 on failure
     */
    @Override
    public int LaunchApp(String appName, String params, String appType) 
    {  
        if ( !safeToRun("LaunchApp") )
            return -1;
    	
        // The checks short-circuit left to right, so parseInt runs only after the director and a
        // non-empty name are present. A null or non-numeric appType throws NumberFormatException
        // here, and a negative one is refused. connected_once must be exactly 1, which only
        // set_connected_once makes it; InitializeCShell resets it to 0.
        if (clientDirector != null && appName != null && appName.length() > 0 && Integer.parseInt(appType) >= 0 && connected_once == 1) { 
        	return (Integer)CpIs.runPrivilegedMethod(clientDirector, "runByName", new Object[] {appName, params, new Integer(appType)});
        }
        else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to launch application");
        
    	return -1;
    }

    
    /**
     * Checks if specific application is available.
     *
     * @param appName name
     * @param params type passed to the director
     * 
     * @return true if application is available
     */
    @Override
    public boolean IsAppAvailable(String appName, String params) 
    {
        if ( !safeToRun("IsAppAvailable") )
            return false;
    	
        // The two-argument overload forwards app type "0" after the same gate.
        return IsAppAvailable(appName, params, new Integer(0).toString());
    }
    
    /**
     * Checks if specific application is available.
     *
     * @param appName name
     * @param params type passed to the director
     * @param appType type
     * 
     * @return true if application is available
     */
    @Override
    public boolean IsAppAvailable(String appName, String params, String appType) 
    {  
        if ( !safeToRun("IsAppAvailable") )
            return false;
    	
        // Unlike LaunchApp, availability does not require connected_once.
        if (clientDirector != null && appName != null && appName.length() > 0 && Integer.parseInt(appType) >= 0) {
        	return (Boolean)CpIs.runPrivilegedMethod(clientDirector, "isAvailable", new Object[] {appName, params, new Integer(appType)});
        }
        else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to check if application is available");
        
        return false;
    }
    
    
    /*
     * Initializes the factory to create a wrapper application
     * 
     * @param packaged_name
     * @param requested_version
     * 
     * @return error code or 0 on success
     */
    @Override
    public int CreatePackage(String packaged_name, String requested_version)
    {
        // An empty download URL is passed on to the package.
        return CreatePackageURL(packaged_name, requested_version, "");
    }
    
    /*
     * Initializes the factory to create a wrapper application
     * 
     * @param packaged_name
     * @param requested_version
     * @param download_server_URL
     * 
     * @return error code or 0 on success
     */
    @Override
    public int CreatePackageURL(String packageName, String reqVersion, String compURL)
    {
            if ( !safeToRun("CreatePackageURL") )
                return -1;
        
        return createPackage(packages, packageName, reqVersion, compURL);
    }

    // Creates the package by name in the package factory and DVIs it; serves StandAloneCShell too
    static int createPackage(Hashtable packages, String packageName, String reqVersion, String compURL)
    {
        int ret = -1;
        
    	// A null name, version or table leaves ret at -1 and creates nothing.
    	if (packages != null && packageName != null && reqVersion != null) {
    		// Operating system specific.
    		if (packageName.toLowerCase().equals("sws.jar")) {
    			// Keys are lower case, so "SWS.JAR" and "sws.jar" share one entry. put replaces
    			// any package already stored under the key. A non-numeric reqVersion throws
    			// NumberFormatException from new Integer.
    			packages.put(packageName.toLowerCase(), new SWSComponent(new Integer(reqVersion)));
    		}
    		else if (packageName.toLowerCase().equals("ffsw.jar")) {
    			packages.put(packageName.toLowerCase(), new FFWSComponent(new Integer(reqVersion)));
    		}
    		else if (CpIs.isWindows())
    			packages.put(packageName.toLowerCase(), new WinCSPComponent(packageName, new Integer(reqVersion), compURL, CpIs.isJava64Bit()));    			
    		else
    			packages.put(packageName.toLowerCase(), new LinCSPComponent(packageName, new Integer(reqVersion), compURL));

    		// DVI CSP Package.
    		ret = (Integer)CpIs.runPrivilegedMethod(packages.get(packageName.toLowerCase()), "DviPackage", null);
    		if (ret != 0)
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to DVI package");
    	}
    	else
    		CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "Failed to create package");
        
    	return ret;
    }
    
    /*
     * UnLoad CSP package from the Package factory
     * 
     * @param packaged_name
     * @param remove
     * 
     * @return error code or 0 on success
     */
    @Override
    public int UnloadPackage(String packageName, String remove)
    {
        if ( !safeToRun("CreatePackageURL") )
            return -1;
    	
        return unloadPackage(packages, packageName, remove);
    }

    // Unloads the package from the package factory; serves StandAloneCShell too
    static int unloadPackage(Hashtable packages, String packageName, String remove)
    {
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "UnloadPackage (Remove=" + remove + ")");
        
    	int ret = -1;
    	if (packages != null && packageName != null) {
    		String pkg_name = packageName.toLowerCase();
    		CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "UnloadPackage: pkg name is " + pkg_name);
    		
    		// If package is component but not Win32 or Linux CSP, than the unload not supported.
    		if (pkg_name.equals("sws.jar") || pkg_name.equals("ffsw.jar")) {
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, " CShell doesn't support unload for" +  pkg_name);
    		}
    		else if ((DVIComponent)packages.get(packageName.toLowerCase())==null)
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Can not unload package -> Package should be first created");
    		else {
    			// new Boolean(remove) is true only for "true" in any case; null or other text
    			// gives false.
    			ret = (Integer)CpIs.runPrivilegedMethod(packages.get(packageName.toLowerCase()), "Unload", new Object[]{new Boolean(remove)});
    		
    			// Remove from the package factory.
    			packages.remove(packageName.toLowerCase());
    		}
    	}
    	else
    		CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "Failed to create package");
    	
    	return ret;
    }
    
    /*
     * Runs action on package
     * 
     * @param packaged_name
     * @param action_id
     * @param user_data
     * 
     * @return error code or 0 on success
     */
    @Override
    public int RunPackageAction(String packageName, String action_id, String args)
    {   
        if ( !safeToRun("CreatePackageURL") )
            return -1;
    	
        return runPackageAction(packages, packageName, action_id, args);
    }

    // Runs the action on a created package; serves StandAloneCShell too
    static int runPackageAction(Hashtable packages, String packageName, String action_id, String args)
    {
        // With args "" the split yields [""], so args_array[0] exists for the SWS branch. Example:
        // "a&#&b" gives ["a","b"], and "a&#&" gives ["a"] because trailing empty strings are
        // dropped.
        if (args == null)
            args = new String("");
        
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RunPackageAction (action = " + action_id + ")");
        try{
		        String [] args_array;
				
		        if (CpIs.IsMSJVM())
		        	args_array = CpIs.splitString(args, "&#&");
				else
					args_array = args.split("&#&");
				
				if (packages != null && packageName != null && action_id != null) {
					DVIComponent packageObject = null;   
					if ((packageObject = (DVIComponent)packages.get(packageName.toLowerCase()))==null) {
						CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Can not run action -> Package should be first created");
					}
					else {
						// SWS app is a separate case.
						if (packageName.toLowerCase().equals("sws.jar") ||packageName.toLowerCase().equals("ffsw.jar") ) {
							// The SWS packages take a numeric action and only the first argument.
							// A non-numeric action_id throws NumberFormatException, which the
							// catch below turns into -1.
							return (Integer)CpIs.runPrivilegedMethod(packageObject, 
											"runAction", new Object[] {new Integer(action_id), args_array[0]});
						}
						else
							return (Integer)CpIs.runPrivilegedMethod(packageObject, "runAction", new Object[] {action_id, args_array});
					}
				}
				else
					CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to run package action");
		}	
		catch (Exception e) { /// precaution.
	    	CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "Error in run package action: "+e.toString());		
		}
		
		return -1;
    }
    
    /*
     * Initializes the CShell SNX client
     * 
     */
    @Override
    public int Initialize()
    {
    	return InitializeCShell(true);
    }

    /*
     * Initializes the CShell client 
     * 
     * @param for_snx true\false
     * 
     * @return error code or 0 on success
     */
    @Override
    public int InitializeCShell(boolean for_snx)
    {    	  
    	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initializing... (for SNX=" + for_snx + ")");
        // Checked before the gate so a construction-time SecurityException refuses even when the
        // page is verified.
        if (m_perm_error)
        {
            System.out.println("Error. Do not have permissions");
            return -1;
        }
        
        if ( !safeToRun("InitializeCShell") )
            return -1;
        
    	// With for_snx false nothing is selected or connected, and the result is always 0 once the
    	// checks pass.
    	if (for_snx) {
    		Integer ret = new Integer(-1);
    		ret = (Integer)CpIs.runPrivilegedMethod(clientDirector, "selectClient", new Object[]{new Integer(selected_client), new Integer(snxnm_version_to_install), new Integer(snxam_version_to_install)});

    		if (ret.intValue() != 0) {
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to select client mode");
    			CpIs.showError(ret.intValue(), "Failed to select client");
    			
    			// A selection failure returns its code without calling Disconnect.
    			return ret;
    		}

    		ret = (Integer)CpIs.runPrivilegedMethod(clientDirector, "InstallAndConnectClient", new Object[] {new Integer(used_client), host_name, new Integer(port),
					server_cn, user_name, password, server_fingerprint, new Boolean(isAutomaticProxyReplacement)});
    		// reset connected_once
    		connected_once = 0;
    		
    		if (ret.intValue() != 0) {
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to initialize");
    			CpIs.showError(ret.intValue(), "Failed to initialize");
    			// Disconnect replaces the director, so a retry of Initialize starts with a new
    			// one.
    			Disconnect();
    		}
    		else
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initialized successfully");
    		
    		return ret;
		}
    	else 
    		return 0;
    }
    
    /*
     * Uninitializes
     * 
     */
    @Override
    public void Uninitialize()
    {
    	Disconnect();
    }

    /*
     * Destroys CShell object and unloads all packages without removing them
     * 
     */
    @Override
    public void destroy()
    {
    	// Disconnects before unloading the packages.
    	Disconnect();
   		// "false", so packages are unloaded without being removed.
   		String s = String.valueOf(false);
    	Enumeration e = packages.keys();
    	while(e.hasMoreElements())
    	{
    		unloadPackage(packages, (String)e.nextElement() , s); // stop() has already ended the page's calls
    	}
    	// Also drops the sws.jar and ffsw.jar entries, which unloadPackage leaves in place.
    	packages.clear();
    }
    
    /*
     * Called when Java object is garbage collected
     * 
     */
    @Override
    public void finalize()
    {
        Disconnect();
    }
    
    /*
     * Disconnect Open VPN client
     * 
     */
    @Override
    public void Disconnect()
    {        
        if (clientDirector != null) {
            CpIs.runPrivilegedMethod(clientDirector, "disconnect", null);
            // A new director replaces the old one after every disconnect, so state from the last
            // session is not reused.
            clientDirector = new ClientDirector(); // for the next Initialize
        }
        is_connected = 0;
        // finished becomes 1 on every disconnect, including failed initialization.
        finished = 1;
    }
    
    /*
     * Connect the proxy
     * 
     */
    @Override
    public void ConnectProxy()
    {
        if ( !safeToRun("ConnectProxy") )
            return;
    	
        if (clientDirector != null)
            CpIs.runPrivilegedMethod(clientDirector, "connectProxy", new Object[] {proxy_user_name, proxy_password});
            else
                CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to connect to proxy");
    }
    
    /*
     * Make the re-authentication to Firewall
     * 
     */
    @Override
    public void update_cookie()
    {
        if ( !safeToRun("update_cookie") )
            return;
    	
        if (clientDirector != null)
            CpIs.runPrivilegedMethod(clientDirector, "reAuthenticate", new Object[] {password});
        else
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to re-authenticate");
    }

    ///////////////////////////////////////////////
    // All the functions to fill/read user data/
    ///////////////////////////////////////////////
    
    // Fill the username in SNX component
    @Override
    public void put_user_name(String user)
    {
        if ( !safeToRun("put_user_name") )
            return;
        
        user_name = user;
    }
    
    // Fill the password in SNX component
    @Override
    public void put_password(String pass)
    {
        if ( !safeToRun("put_password") )
            return;
        
        password = pass;
    }

    // Fill the hostname in SNX component
    @Override
    public void put_host_name(String hostname)
    {
        if ( !safeToRun("put_host_name") )
            return;
        
        host_name = hostname;
    }
    
    // Fill the port number in SNX component
    @Override
    public void put_port(String port)
    {
        if ( !safeToRun("put_port") )
            return;
    	
        // On a parse failure the previous value stays, 443 unless set before. The other numeric
        // setters behave the same.
        try {
    		this.port = Integer.parseInt(port);
    	} catch (Exception e) {
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "put_port: Can't convert version number to int (valid values expected is min int - max int)");
    	}
    }
    
    // Put the platform certificate common name
    @Override
    public void put_server_cn(String cn)
    {
        if ( !safeToRun("put_server_cn") )
            return;
        
        server_cn = cn;
    }
    
    // Get the platform certificate common name
    @Override
    public String get_server_cn()
    {
        if ( !safeToRun("get_server_cn") )
            return "";
        
        return server_cn;
    }
    
    // Put the fingerprint of the certificate in SNX component
    @Override
    public void put_server_fingerprint(String fingerprint)
    {
        if ( !safeToRun("get_server_cn") )
            return;
        
        server_fingerprint = fingerprint;
    }
    
    // Fill the flag uninstall_on_disconnect in SNX component
    @Override
    public void put_uninstall_on_disconnect(String uninstall)
    {
        if ( !safeToRun("put_uninstall_on_disconnect") )
            return;
    	
        try {
    		uninstall_on_disconnect = Integer.parseInt(uninstall);
    	} catch (Exception e) {
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "put_uninstall_on_disconnect: Can't convert version number to int (valid values expected is min int - max int)");
    	}
    }
    
    ///////////////////////////////////////////
    // Some parameters from the user/
    ///////////////////////////////////////////
    
    // Fill the value of the SNX version that should be installed. 
    @Override
    public void put_snx_version_to_install(String snxnm_version_to_install)
    {
        if ( !safeToRun("put_snx_version_to_install") )
            return;
    	
        try {
    		this.snxnm_version_to_install = Integer.parseInt(snxnm_version_to_install);
    	} catch (Exception e) {
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "put_snx_version_to_install: Can't convert version number to int (valid values expected is min int - max int)");
    	}
    }
    
    // Fill the value of the SNX Acceleration version that should be installed. 
    @Override
    public void put_snxac_version_to_install(String snxam_version_to_install)
    {
        if ( !safeToRun("put_snxac_version_to_install") )
            return;
    	
        try {
    		this.snxam_version_to_install = Integer.parseInt(snxam_version_to_install);
    	} catch (Exception e) {
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "put_snxac_version_to_install: Can't convert version number to int");
    	}
    }
    
    
    // Fill the SWS version to install; stored as the SNX version to install
    @Override
    public void put_sws_version_to_install(String sws_version_to_install)
    {
        if ( !safeToRun("put_sws_version_to_install") )
            return;
    	
        try {
    		// Writes snxnm_version_to_install, the value that selectClient and InstallSNXNM read;
    		// whichever of this and put_snx_version_to_install runs last wins.
    		// sws_version_to_install keeps its value.
    		this.snxnm_version_to_install = Integer.parseInt(sws_version_to_install);
    	} catch (Exception e) {
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "put_sws_version_to_install: Can't convert version number to int (valid values expected is min int - max int)");
        }
    }
    
    // Mark that CShell runs in SWS context
    @Override
    public void put_is_sws_context()
    {
        if ( !safeToRun("put_is_sws_context") )
            return;
    	
        // Only ever sets 1; nothing in this class sets it back to 0.
        is_sws_context = 1;
    }
    
    // Check detect protected mode. 
    @Override
    public int get_is_protected_mode()
    {
        if ( !safeToRun("get_is_protected_mode") )
            return -1;
    	
        return is_protected_mode;
    }

    // Check if user has admin permissions. 
    @Override
    public int get_is_admin() 
    {
        if ( !safeToRun("get_is_admin") )
            return -1;
    	
        return is_admin; 
    }

    /*
     * Check if user has write permissions to directories with application and shared location.
     */
    @Override
    public int get_is_has_permissions()
    {
        if ( !safeToRun("get_is_has_permissions") )
            return -1;
        
        return CpIs.isHasPermissions() ? 1 : 0;
    }
    
	// Put the title of the  SNX component
	@Override
	public void put_window_title(String title)
	{
        if ( !safeToRun("put_window_title") )
            return;
    	
		window_title = title;
	}
	
	@Override
	public void put_proxy_user_name(String proxy_user)
	{
        if ( !safeToRun("put_proxy_user_name") )
            return;
        
		proxy_user_name = proxy_user;
	}
	
	@Override
	public void put_proxy_password(String proxy_pass)
	{
        if ( !safeToRun("put_proxy_password") )
            return;
    	
		proxy_password = proxy_pass;
	}

	// Fill the value of the selected_client: SNX  or sslnce itself
    @Override
	public void put_selected_client(String selected_client) {
        if ( !safeToRun("put_selected_client") )
            return;
    	
		try {
			this.selected_client = Integer.parseInt(selected_client);
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "put_selected_client: Can't convert version number to int (valid values expected is min int - max int)");
		}
	}
    
    // Fill the frame color
    @Override
    public void put_frame_color(String color)
    {
        if ( !safeToRun("put_frame_color") )
            return;
    	
        frame_color = color;
    }
    
    @Override
    public void put_upgrade_type(String type)
    {
        if ( !safeToRun("put_upgrade_type") )
            return;
    	
        try
        {
            upgrade_type = Integer.parseInt(type);
        }
        catch (Exception e)
        {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "put_upgrade_type: Can't convert version number to int (valid values expected is min int - max int)");
        }
    }
    
    /*
     * Get CShell Connection state
     *      
     * return 1 = connected, 0 = not connected, -1 = not safe to run
     */
    @Override
    public int get_is_connected()
    {
        if ( !safeToRun("get_is_connected") )
            return -1;
    	
        return is_connected;
    }
    
    /*
     * Returns 1 if CShell finished its job and need to be removed from the view
     */
    @Override
    public int get_finished()
    {
        if ( !safeToRun("get_finished") )
            return -1;
    	
        return finished;
    }
    
    /*
     * Get the value of used_client
     */
    @Override
    public int get_used_client()
    {
        if ( !safeToRun("get_used_client") )
            return -1;
    	
        return used_client;
    }
    
    /*
     * Get the value of office_mode_IP
     */
    @Override
    public String get_office_mode_ip()
    {
        // Returns "" when refused, but null when allowed and no address was set.
        if ( !safeToRun("get_office_mode_ip") )
            return "";
    	
        return office_mode_ip;
    }
    
    /*
     * Call for {@link ClientDirector.appendStartMenu()}
     */
    @Override
    public void initiate_applications_db()
    {
        if ( !safeToRun("initiate_applications_db") )
            return;
    	
    	if (clientDirector != null) {
    		CpIs.runPrivilegedMethod(clientDirector, "appendStartMenu", null);
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initiated applications data base successfully");   		
    	}
    	else
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to initiate applications data base");
    }    
    
    /*
     *  Get method for read the automatic proxy replacement flag
     *  @return false if not safe to run
     */
    @Override
    public boolean get_is_automatic_proxy_replacement()
    {
        if ( !safeToRun("get_is_automatic_proxy_replacement") )
            return false;
    	
    	return isAutomaticProxyReplacement;
    }
    
    /*
     *  Put method for automatic proxy replacement flag
     *  @param isAutomaticProxy 
     */
    @Override
    public void put_is_automatic_proxy_replacement(boolean isAutomaticProxy)
    {
        if ( !safeToRun("put_is_automatic_proxy_replacement") )
            return;
    	
    	isAutomaticProxyReplacement = isAutomaticProxy;
    }
    
    /*
     *  Call for {@link ClientDirector.installSNXNM()} with the SNX version to install.
     */
    @Override
    public void InstallSNXNM()
    {
        if ( !safeToRun("InstallSNXNM") )
            return;
    	
    	if (clientDirector != null) {
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "call installSNXNM");
    		CpIs.runPrivilegedMethod(clientDirector, "installSNXNM", new Object[] {new Integer(snxnm_version_to_install)});
    		}
    	else
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "No director...");

    }     
    
    /**
     * Always true, and not gated.
     */
    public boolean get_support_secure_args()
    {

        return true;
    }
  
    /*
     * set method for is_connected
     */
    @Override
    public void set_is_connected(int is_connected)
    {
        this.is_connected = is_connected;
    }
    
    /*
     * set method for finished
     */
    @Override
    public void set_finished(int finished)
    {
        this.finished =finished;
    }
    
    /*
     * set method for office_mode_ip
     */
    @Override
    public void set_office_mode_ip(String office_mode_ip)
    {
        this.office_mode_ip =office_mode_ip;
    }
    
    /*
     * set method for connected_once
     */
    @Override
    public void set_connected_once(int connected_once)
    {
        this.connected_once =connected_once;
    }

    /*
     * get_clientDirector
     */
    @Override
    public ClientDirector get_clientDirector()
    {
        // Not gated; Disconnect replaces this object, so a reference held across a disconnect
        // points to the old director.
        return clientDirector;
    }

    /*
     * get_uninstall_on_disconnect
     */
    @Override
    public int get_uninstall_on_disconnect(){
    	return uninstall_on_disconnect;
    }
    
    /*
     * set_uninstall_on_disconnect
     */
    @Override
    public void set_uninstall_on_disconnect(int uninstall_on_disconnect){
    	this.uninstall_on_disconnect = uninstall_on_disconnect;
    }
    
    @Override
    public int get_upgrade_type(){
    	return upgrade_type;
    }
    
    @Override
    public String get_server_fingerprint(){
    	return server_fingerprint;
    }

    @Override
    public int get_is_sws_context(){
    	return is_sws_context;
    }

    @Override
    public String get_frame_color(){
    	return frame_color;
    }

    @Override
    public int get_selected_client(){
    	return selected_client ;
    }

    @Override
    public int get_snxnm_version_to_install(){
    	return snxnm_version_to_install;
    }

    @Override
    public int get_snxam_version_to_install(){
    	return snxam_version_to_install;
    }

    @Override
    public void set_used_client(int used_client){
    	this.used_client = used_client;
    }
    
    /**
     * Gate for every page-callable method: the page URL must have passed start() and the user must
     * have approved the host. On refusal the callers return -1, "" or false instead of acting.
     */
    private boolean safeToRun(String functionName) 
    {
        if (m_perm_error)
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Permanet Error occured during CShell initialization.");
        
        if ( !m_passed_internal_security_check)
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Current page/connection did not passed security check.");
        
        // This may open the warning dialog, so the first gated call after start() can block on the
        // user.
        boolean verificationCurrentUrl = siteVerified(); 
        if ( !verificationCurrentUrl)
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Current page/connection was not approved by user.");
        
        // Only the internal page check and the user's approval decide the result; the log lines
        // above exist to show which of them failed.
        boolean passed = (m_passed_internal_security_check && verificationCurrentUrl);
        
        if ( !passed)
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Caller is '" + functionName + "'");
        
        return passed;
    }
    
    
    /**
     * Returns whether the user trusts the host of the document base. The answer is cached in
     * m_tried_verification_current_url until start() or stop() clears it, so the user is asked at
     * most once per start. Both flags are false until start() passes.
     */
    private boolean siteVerified()
    {
        // Must pass all internal security checks by applet before trying to contact user.
        if ( !m_passed_internal_security_check)
            return false;
        
        // Was already tried to contact user for current/loaded site.
        if (m_tried_verification_current_url)
        {
            // A cached refusal stays a refusal; the dialog is not shown again until the flag is
            // reset.
            return m_passed_user_security_check;
        }
        
        try
        {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell trying to get host.");
            String hostName = getDocumentBase().getHost();
            if (hostName == null)
            {
                CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "There is no host name to verify.");
                // Returns without marking the site as tried, so the next gated call checks again.
                return m_passed_user_security_check;
            }
            
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell trying to load saved sites.");
            Properties currentSitesTrust = (Properties) CpIs.runPrivilegedMethod(trustedSiteStore, "loadSavedSites", null);
            
            String siteProperty = currentSitesTrust.getProperty(hostName); 
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "siteProperty for '" + hostName + "' is " + siteProperty);
            // Only the exact value "true" counts; any other stored value leads to the dialog.
            if (siteProperty != null && siteProperty.equals("true"))
            {
                m_passed_user_security_check = true;
                m_tried_verification_current_url = true;
                
                return m_passed_user_security_check;
            }
               
            
            // Contact user.
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Starting warning dialog.");
            Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this);
            
            // Run warning dialog.
            WarningDialog wd = new WarningDialog(frame,  getDocumentBase().getHost());
            
            wd.setVisible(true);
            
            boolean alwaysAskForThisWebSite = wd.isAlwaysAskForThisWebSite(); 
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "alwaysAskForThisWebSite  = " + alwaysAskForThisWebSite);
            boolean trustServer = wd.isTrustServerStatus();
            
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Warning dialog finished.");
            
            // A refusal leaves the flag false; a user who trusts but asks to be asked again is
            // approved only until the cache is reset.
            if (trustServer)
                m_passed_user_security_check = true;
            
            // Check if need to add the site to trust store.
            if ( trustServer && !alwaysAskForThisWebSite)
            {
                // Add the website to trust.
                currentSitesTrust.setProperty(hostName, "true");

                // Save the trusted properties.
                Boolean result = (Boolean) CpIs.runPrivilegedMethod(trustedSiteStore, "storeSavedSites", new Object[] {currentSitesTrust});
            }
        }
        catch (Exception e)
        {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "General error in siteVerified. (" + e.getMessage() + ")");
            e.printStackTrace();
        }   
        // Reached after the dialog or an exception. Either way the site counts as tried, and the
        // flag stays false unless the user trusted it before any failure.
        m_tried_verification_current_url = true;
        return m_passed_user_security_check;
    }
    
    /* 
     * Allowes only URL paths of at most 100 characters which match one of the templates:
     *  /(TEXT)/(TEXT)
     *  /(TEXT)/LOGIN/(TEXT)
     *  /(TEXT)/ICS/(TEXT)
     *  /(TEXT)/ISW/(TEXT)
     *  /(TEXT)
     * optionally preceded by one or two more /(TEXT) segments.
     * Paths starting with /PT/ or /WEB/ are rejected.
     */
    private boolean verifyURL ( )   
    {
        return verifyURL(getDocumentBase());
    }

    // The path rule above for a document base; serves StandAloneCShell too
    static boolean verifyURL (URL documentBaseUrl)
    {
        boolean pathOk = true;
        
        // There is no path at all. Strange.
        if (documentBaseUrl == null)
        {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "There is no path.");
            return false;
        }
        // Path is too long.
        if (documentBaseUrl.getPath().length() > 100)
        {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "URL path is too long.");
            return false;
        }
        
        String aURI = null;  
        try {
            // normalize() removes "." and ".." segments before the checks. For example
            // "/a/../pt/x" becomes "/pt/x" and is then rejected.
            URI uri = new URI( documentBaseUrl.toString() );
            aURI = uri.normalize().getPath();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
        
        System.out.println("URL path: " + aURI);        

        // Paths under /PT/ and /WEB/ are not accepted.
        if (aURI.toUpperCase().startsWith("/PT/") || aURI.toUpperCase().startsWith("/WEB/"))
            return false;

        // Name \ Expression:
        // Keyword: /LOGIN   => /(TEXT)/LOGIN/(TEXT)    => \/[^\/]+\/LOGIN\/[^\/]* 
        // Keyword: /ICS     => /(TEXT)/ICS/(TEXT)      => \/[^\/]+\/ICS\/[^\/]*
        // Keyword: /ISW     => /(TEXT)/ISW/(TEXT)      => \/[^\/]+\/ISW\/[^\/]*
        // Keyword: /        => /(TEXT)/(TEXT)          => \/[^\/]+\/[^\/]* 
        
        // Used regular expressions.
        
        // \/[^\/]+  => SlashThenMustNonSlash
        String SlashThenNonSlash = "\\/" + "[^\\/]";
        String SlashThenMustNonSlash = SlashThenNonSlash + "+";
        String SlashThenMaybeNonSlash = SlashThenNonSlash + "*";
        
    	// Two segments, the second possibly empty: "/A/B" or "/A/".
    	String patternString1 = SlashThenMustNonSlash + SlashThenMaybeNonSlash;  
    	String patternString2 = SlashThenMustNonSlash + "\\/LOGIN" + SlashThenMaybeNonSlash;
    	String patternString3 = SlashThenMustNonSlash + "\\/ICS" + SlashThenMaybeNonSlash;
    	String patternString4 = SlashThenMustNonSlash + "\\/ISW" + SlashThenMaybeNonSlash;
    	// A single segment, possibly empty: "/" or "/A". An empty path contains no slash, matches
    	// nothing and is refused.
    	String patternString5 = SlashThenMaybeNonSlash;
    	
    	
    	Pattern pattern1 = Pattern.compile(patternString1);
    	// Each "b" pattern puts one more non-empty segment in front. So "/a/b/c" passes through
    	// pattern1b, and "/a/b/login/c" passes only through pattern2b.
    	Pattern pattern1b = Pattern.compile(SlashThenMustNonSlash + patternString1);
    	// matches() needs the whole path to fit, and the upper-cased path lets "login", "ics" and
    	// "isw" match their keywords.
    	Matcher matcher1 =  pattern1.matcher(aURI.toUpperCase());
    	Matcher matcher1b =  pattern1b.matcher(aURI.toUpperCase());
    	
    	Pattern pattern2 = Pattern.compile(patternString2);
    	Pattern pattern2b = Pattern.compile(SlashThenMustNonSlash + patternString2);
    	Matcher matcher2 =  pattern2.matcher(aURI.toUpperCase());
    	Matcher matcher2b =  pattern2b.matcher(aURI.toUpperCase());
    	
    	Pattern pattern3 = Pattern.compile(patternString3);
    	Pattern pattern3b = Pattern.compile(SlashThenMustNonSlash + patternString3);
    	Matcher matcher3 =  pattern3.matcher(aURI.toUpperCase());
    	Matcher matcher3b =  pattern3b.matcher(aURI.toUpperCase());
    	
    	Pattern pattern4 = Pattern.compile(patternString4);
    	Pattern pattern4b = Pattern.compile(SlashThenMustNonSlash + patternString4);
    	Matcher matcher4 =  pattern4.matcher(aURI.toUpperCase());
    	Matcher matcher4b =  pattern4b.matcher(aURI.toUpperCase());
    	
    	Pattern pattern5 = Pattern.compile(patternString5);
    	Pattern pattern5b = Pattern.compile(SlashThenMustNonSlash + patternString5);
    	Matcher matcher5 =  pattern5.matcher(aURI.toUpperCase());
    	Matcher matcher5b =  pattern5b.matcher(aURI.toUpperCase());
    	
    	
    	// It is possible to have also more deep URL paths.
    	if ( !(matcher1.matches() || matcher1b.matches() || matcher2.matches() || matcher2b.matches() ||
    		 matcher3.matches() || matcher3b.matches() || matcher4.matches() || matcher4b.matches() || 
    		 matcher5.matches() || matcher5b.matches())
    	   )
        {
        	pathOk = false;
        }
        
        return pathOk;
    }
}
