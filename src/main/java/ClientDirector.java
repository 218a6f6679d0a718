// The ClientDirector selects, installs and connects the SNX client
// and launches applications through it.
public class ClientDirector
{
	// Client types
	public static final int NONE = 0; // No client
	public static final int SNXNM = 2; // SNX Network Mode
	public static final int SNXAM = 4; // SNX Application Mode
	/**
	 * AUTOMATIC equals SNXNM plus SNXAM. selectClient tests only "not SNXAM" and "not SNXNM", so
	 * AUTOMATIC can resolve to either mode.
	 */
	public static final int AUTOMATIC = 6; // Automatic choice between NM and AM

	/**
	 * Created by appendStartMenu, which runByName calls on first use, and released by disconnect.
	 */
	private ApplicationLauncher applicationLauncher = null;
	
	/**
	 * Set by selectClient and used by every install, connect and launch call; disconnect sets it
	 * back to null.
	 */
	private CpComponent	component = null;

	// Methods.

	public void appendStartMenu()
	{
		// Each call replaces any existing launcher without shutting it down.
		applicationLauncher = new ApplicationLauncher();

		if (CpIs.isWindows())
		{
			// Append application to system start menu
			applicationLauncher.appendWindowsStartMenu();
		}
		else if (CpIs.isMac())
		{
			applicationLauncher.appendMacStartMenu();
		}
		
		applicationLauncher.appendPath();
	}

	/**
	 * Returns 0, or SNXNM_CANNOT_BE_USED_BY_THIS_USER when Network Mode is refused. Must be called
	 * before InstallAndConnectClient so that component is set.
	 */
	public Integer selectClient(Integer selectedClient, Integer snxnm_version_to_install, Integer snxam_version_to_install)
	{
		int ret = 0;
				
		// NONE and an already-connected session both leave component unchanged.
		if (selectedClient.intValue() == NONE)
		{
			return new Integer(ret);
		}
		
		// Nothing to do if the session is already connected
		if ((CpIs.getCShell().get_is_connected() == 1)
		)
		{
			return new Integer(ret);
		}

		// SNX Network Mode
		SNXNMComponent tempSnxnmComp = new SNXNMComponent(snxnm_version_to_install);
		
		CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Selected Client is " + selectedClientToName(selectedClient));
		
		// Network Mode is used for any selection other than SNXAM when the platform is not
		// Windows, the user is an admin, or no install is needed. Example: AUTOMATIC by a
		// non-admin on Windows when an install is needed falls to Application Mode.
		if ((selectedClient.intValue() != SNXAM) &&
			(!CpIs.isWindows() || CpIs.isAdmin() || !tempSnxnmComp.ShouldDownloadAndInstall()))
		{
			component = tempSnxnmComp;
			CpIs.getCShell().set_used_client(SNXNM);
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "SNX Network Mode will be used");
		}
		else if (selectedClient.intValue() != SNXNM)
		{
			// SNX Application Mode
			// (used on request or if a non-admin user on Windows would need to install SNX)
			component = new SNXAMComponent(snxam_version_to_install);
			
			CpIs.getCShell().set_used_client(SNXAM);
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "SNX Application Mode will be used");
		}
		else
		{
			// Only an explicit SNXNM selection reaches here. Outside Vista it is refused, and on
			// Vista Network Mode is still used with elevation.
			if (!CpIs.isVista())
			{
				// No admin rights while Network Mode was selected
				CpIs.tderror(CpIs.TdTopicDirector, 4, 0, selectedClientToName(selectedClient) + " cannot be used by this user");
				
				CpIs.getCShell().set_used_client(NONE);
				
				return new Integer(CpIs.SNXNM_CANNOT_BE_USED_BY_THIS_USER);
			}
			
			component = tempSnxnmComp;
			CpIs.getCShell().set_used_client(SNXNM);
			
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "SNX Network Mode will be used (Vista: With elevation)");
		}
		
		return new Integer(ret);
	}
	
	/**
	 * Install runs before connect. An install failure returns the component's own code, while a
	 * connect failure always returns -1.
	 */
	public Integer InstallAndConnectClient(Integer usedClient, String hostName, Integer port, String server_cn, String user_name, String password, String server_fingerprint,
			Boolean isAutomaticProxyReplacement)
	{
		if (component == null)
		{
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Type of client was not selected");
			return new Integer(-1);
		}
		
		int ret = component.InstallIfNotInstalled();

		if (ret != 0)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Failed to install component");
			return new Integer(ret);
		}

		ret = component.connect(hostName, port, server_cn, user_name, password, server_fingerprint, isAutomaticProxyReplacement);
		
		if (ret != 0)
	    {
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Failed to connect to the component");
			
			return new Integer(-1);
	    }
				
		// Return value in ret and launch thread.
		Thread toExecute = new Thread(component);
		toExecute.start();
		
		return new Integer(ret);
	}
	
	public void reAuthenticate(String password)
	{
		if (component != null)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Sending reauthentication details to the component.");
			
			component.reAuthenticate(password);
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "ReAuthenticate: component is null.");
		}
	}
	
	public void connectProxy(String userName, String password)
	{
		if (component != null)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Sending proxy credentials to the component.");
			
			component.connectProxy(userName, password);
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "connectProxy: component is null.");
		}
	}
	
	public void disconnect()
	{
		if (component != null)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Disconnecting the component.");
			
			// Tells the component whether the session is currently connected.
			component.disconnect(CpIs.getCShell().get_is_connected() == 1);
			// After this, reAuthenticate, connectProxy and getAppLaunchCmd only log that component
			// is null until selectClient runs again.
			component = null; // Free the component obj.
		}
		
		if (applicationLauncher != null)
		{
			applicationLauncher.shutdown();
			applicationLauncher.finalize();
			applicationLauncher = null;
		}
	}
	
	public String getAppLaunchCmd()
	{
		if (component != null)
		{
			return component.getAppLaunchCmd();
		}
		
		CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "getAppLaunchCmd: component is null.");
		
		return null;
	}
	
	public int runByURL(String url, String isISB)
	{
		try
		{
			 // A nonzero integer in isISB means true, for example "1". A parse failure or any
			 // other exception returns -1.
			 return applicationLauncher.runByURL(url, (Integer.parseInt(isISB) != 0), getAppLaunchCmd());
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	public int runByName(String name, String args, Integer appType)
	{
		// Create the launcher on first use
		if (applicationLauncher == null)
		{
			appendStartMenu();
		}
		
		return applicationLauncher.runByName(name, args, appType, getAppLaunchCmd());
	}
	
	public boolean isAvailable(String name, String type, Integer appType)
	{
		try
		{
			// Type 2 is not available in SNX Application Mode
			if ((CpIs.getCShell().get_used_client() == SNXAM) && (Integer.parseInt(type) == 2))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		
		return applicationLauncher.isAvailable(name, appType);
	}

	public String selectedClientToName(Integer selectedClient)
	{
		String clientName = "NONE";

		// Values with no matching case, including NONE, keep the name "NONE".
		switch (selectedClient.intValue())
		{
		case SNXNM:
			clientName = "SNX Network Mode";
			break;

		case SNXAM:
			clientName = "SNX Application Mode";
			break;

		case AUTOMATIC:
			clientName = "Automatic";
			break;
		}

		return clientName;
	}

	public void setPopApplications()
	{
		CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "setPopApplications - called!");
		
		// Passes the component's application count and names to the launcher.
		applicationLauncher.setPopApplications(component.getAppsCount(), component.getAppsArray());
	}
	
	// Installs the SNX Network Mode client if it is missing or outdated
	public void installSNXNM(Integer snxnm_version_to_install)
	{
		CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "installSNXNM");
		CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "creating an snx component");
		SNXNMComponent snxnm_component= new SNXNMComponent(snxnm_version_to_install);
		
		if (snxnm_component.ShouldDownloadAndInstall())
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "client needs to be installed");
			
			if (snxnm_component.DownloadComponent() == false)
			{
				CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "Failed to download client");
				
				return;
			}
			
			if (snxnm_component.Install() == false)
			{
				CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "Failed to install client");
				
				return;
			}
			
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "client was installed");
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "client is already installed and updated");
		}
	}
	
	public boolean KillActiveX()
	{
		return CpIs.KillActiveX();
	}
}
