import java.io.File;

/**
 * The CSP package component for Linux and Mac: a shared library reached through CpIs's DLL calls.
 */
public final class LinCSPComponent extends CSPComponent {

	public LinCSPComponent(String packageName, int version, String compURL) {
		super(packageName, version, compURL);
	}
	@Override
	protected String GetPackageShortFilename() {
		return packageName + ".jar";
	}
	@Override
	public int Unload(Boolean remove)
	{
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Lin] Unload" + (remove?" and Uninstall":""));

		if(!"".equals(m_PackageNotifyOnClose))
		{
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Lin] Calling NotifyOnClose function");
			CpIs.callDllFunction(GetPackagePath(), m_PackageExe, m_PackageNotifyOnClose, new String[0]);
		}

		int ret = CpIs.FreeDll(GetPackageExe());

		if(ret == 0 && remove && !Uninstall())
		{
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0,"Uninstall Pacakge failed");
			ret = -1;
		}
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0, "Unload return " + ret);
		return ret;
	}
	@Override
	protected boolean initConfig()
	{
		if(m_ConfigInitialized) return true;

		ConfigFileParser ConfigFile = new LinConfigFileParser(GetPackagePath() + File.separator + packageName + ".conf");
		if(!ConfigFile.ParseConfigFile())
		{
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "Failed to initilize data from Config file");
			return false;
		}
		m_RegisterCbFunc = ConfigFile.GetCbRegisterFuncName();
		m_PackageExe = ConfigFile.GetPackageExe();
		m_PackageDepend = ConfigFile.GetPackageDepend();
		m_PackageNotifyOnClose = ConfigFile.GetPackageNotifyOnClose();
		m_ConfigInitialized = true;
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0,"[Lin] Init Config: cb func = " + m_RegisterCbFunc +
				" packageExe= " + m_PackageExe);
		return true;
	}
	@Override
	public int registerCshellCb() {
		try {
			int ret = CpIs.registerCshellCallback(GetPackagePath(), m_PackageExe, m_RegisterCbFunc);
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0,"registerCshellCallback - ret = " + ret);
			return ret;
		} catch (Throwable e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "registerCshellCb Error " + e);
			return -1;
		}
	}

	@Override
	public int runAction(String action_id, String[] param) {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0, "CSPComponent: runAction: " + action_id);
		try {
			int ret = CpIs.callDllFunction(GetPackagePath(), m_PackageExe, action_id, param);
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4,  0,"runAction - ret = " + ret);
			return ret;
		} catch(Throwable e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2,  0, "runAction Error " + e);
			return -1;
		}
	}
}
