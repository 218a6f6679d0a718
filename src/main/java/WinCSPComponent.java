/*
 * Windows variant of a package component: it reads a package's config file, then reaches the
 * package's native library through JNA functions looked up by name. The 64-bit flag appends 64 to
 * the package name in both the file name and the path. initConfig fills the executable,
 * callback-registration, dependency and notify-on-close names that Unload, registerCshellCb and
 * runAction pass to the native helpers, so it has to succeed first. Two looked-up Function objects
 * are kept in fields until clearFunction drops them.
 */
import com.sun.jna.Function;

import java.io.File;

public final class WinCSPComponent  extends CSPComponent {

	private Function startScanFunction;
	private Function callbackFunction;
	private boolean is64Bit;

	public WinCSPComponent(String packageName, int version, String compURL, boolean is64bit) {
		super(packageName, version, compURL);
		this.is64Bit = is64bit;
	}
	@Override
	protected String GetPackageShortFilename() {
		// For example, packageName "abc" gives "abc64.jar" when 64-bit and "abc.jar" otherwise.
		return packageName + (this.is64Bit ? "64" : "") + ".jar";
	}
	@Override
	protected String GetPackagePath()
	{
		String path = super.GetPackagePath();
		if(this.is64Bit) {
			// String.replace substitutes every occurrence of the package name in the base path,
			// not only its last segment.
			path = path.replace(this.packageName, this.packageName + "64");
	    }
		return path;
	}
	@Override
	public int Unload(Boolean remove)
	{
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Win] Unload" + (remove?" and Uninstall":""));

		// Skipped when the configured notify-on-close name is empty.
		if(!"".equals(m_PackageNotifyOnClose))
		{
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Win] Calling NotifyOnClose function");
	    	CpIs.callDllFunction(GetPackagePath(), m_PackageExe, m_PackageNotifyOnClose, null );
		}

		int ret = CpIs.FreeDll(m_PackageExe);

		// Uninstall is attempted only if freeing the library returned 0 and removal was requested;
		// an uninstall failure turns the result into -1.
		if(ret == 0)
		{
			if(remove)
			{
				if(!Uninstall())
				{
					CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0,"Uninstall Pacakge failed");
					ret = -1;

				}
			}
		}
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0, "Unload return " + ret);
		return ret;
	}
	@Override
	protected boolean initConfig()
	{
		// Parsing happens once; later calls return true without rereading the file.
		if(m_ConfigInitialized) return true;
		ConfigFileParser ConfigFile;

		String config_local_filename = GetPackagePath() + File.separator   + packageName + ".conf";
		try {
			ConfigFile = new IniConfigFileParser(config_local_filename);
		    if(ConfigFile.ParseConfigFile())
		    {
		    	m_RegisterCbFunc =     ConfigFile.GetCbRegisterFuncName();
		    	m_PackageExe = ConfigFile.GetPackageExe();
		    	m_PackageDepend    = ConfigFile.GetPackageDepend();
		    	m_PackageNotifyOnClose = ConfigFile.GetPackageNotifyOnClose();
		    	m_ConfigInitialized = true;
		    } else {
		    	CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "Failed to initilize data from Config file");
			    return false;
		    }
		    CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0,"[Win] Init Config: cb func = " + m_RegisterCbFunc +
		    		" packageExe= " + m_PackageExe);
		    return true;
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "Can't create Config File Parser");
			e.printStackTrace();
		    return false;
	    }
	}
	@Override
	public int  registerCshellCb() {

		int ret = -1;
		try {

			// The looked-up Function is kept in a field until clearFunction. Module-not-found and
			// module-not-verified results both become -1, as does any exception; any other value
			// is returned unchanged.
			this.callbackFunction = CpIs.getDllFunction(GetPackagePath(), m_PackageExe, m_RegisterCbFunc);
	    	ret = CpIs.registerCshellCallback(callbackFunction);
	    	if(ret == MOD_NOT_FOUND)
	    	{
	    		CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "registerCshellCallback - Module wasn't found");
	    		return -1;
	    	}

	    	if(ret == MOD_NOT_VERIFIED)
	    	{
	    		CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "registerCshellCallback - Module wasn't verified");
	    		return -1;
	    	}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "registerCshellCb Error");
			e.printStackTrace();
			return -1;
		}
    	CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0,"registerCshellCallback - ret = " + ret);
		return ret;
	}

	@Override
	public int runAction(String action_id, String[] param) {

		CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0, "CSPComponent: runAction: " + action_id);

		int ret = -1;
		try {
			// Only the scan action is called through a Function object kept in a field; every
			// other action is looked up and called by name each time.
			switch (action_id) {
			case "ics_start_scan":
				this.startScanFunction = CpIs.getDllFunction(GetPackagePath(), m_PackageExe, action_id);
				ret = CpIs.callDllFunction(this.startScanFunction, param );
				break;
			default:
				ret = CpIs.callDllFunction(GetPackagePath(), m_PackageExe, action_id, param );
			}
		} catch(Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "runAction Error");
			e.printStackTrace();
			return -1;
		}
    	CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0,"runAction - ret = " + ret);
		return ret;
	}
	public void clearFunction() {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0,"Free ics scan and callback functions memory");
		this.startScanFunction = null;
		this.callbackFunction = null;
	}
}
