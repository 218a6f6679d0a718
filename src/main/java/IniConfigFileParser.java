/**
 * Reads the package settings from the [Package] section of an INI file into inherited fields: the
 * register-callback function name, the package executable, an optional dependency and an optional
 * notify-on-close value. The result is true only when both the callback name and the executable
 * are non-empty. The optional values never change the result and are traced only when present. A
 * missing required key does not stop parsing, so every key is still read and traced, with errors
 * at level 2 and values at level 4.
 */
public final class IniConfigFileParser extends ConfigFileParser {
	/// Constructor
	public IniConfigFileParser(String full_file_name)
	{
		super(full_file_name);
	}

	/// Parse config file and init member variables
	public boolean ParseConfigFile()
	{
                // Trace on entry that names the file being parsed.
                CpIs.tderror(CpIs.TdTopicCshellPackage,2,0,"ParseConfigFile Entering (m_FileName="+m_fileName+")");
		// local vars
		boolean retVal = true;

		// get RegisterCshellCallback function name
		m_registerCbFunc = CpIs.GetPrivateProfileString(SECTION_NAME, REG_CB_KEY_NAME, REG_CB_DEF_VAL, m_fileName);
		// An empty value marks failure, but parsing goes on so the executable name is still read.
		if (m_registerCbFunc.length() <= 0)
		{
                        CpIs.tderror(CpIs.TdTopicCshellPackage,2,0,"Error getting [Package] RegisterCbFunc");
			retVal = false;
		}
		else
                {
                        CpIs.tderror(CpIs.TdTopicCshellPackage,4,0,"[Package] RegisterCbFunc ="
                                                                +m_registerCbFunc);
                }
		// get package executable name
		m_ExeFileName = CpIs.GetPrivateProfileString(SECTION_NAME, PKG_EXE_KEY_NAME, PKG_EXE_DEF_VAL,m_fileName);
		if (m_ExeFileName.length() <= 0)
		{
                        CpIs.tderror(CpIs.TdTopicCshellPackage,2,0,"Error getting [Package] PackageExe");
			retVal = false;
		}
		else
                {
                        CpIs.tderror(CpIs.TdTopicCshellPackage,4,0,"[Package] PackageExe ="
                                                                +m_ExeFileName);
                }
		// get package depend
		m_PackageDepend = CpIs.GetPrivateProfileString(SECTION_NAME, PKG_DEP_KEY_NAME, PKG_DEP_DEF_VAL, m_fileName);
                
                // Optional key: an empty value is accepted and only skips the trace.
                if (m_PackageDepend.length() > 0)
                {
                    CpIs.tderror(CpIs.TdTopicCshellPackage,4,0,"[Package] PackageDepend ="
                                                                +m_PackageDepend);
                }
                
                m_PackageNotifyOnClose = CpIs.GetPrivateProfileString(SECTION_NAME, PKG_NOTIFY_KEY_NAME, PKG_NOTIFY_DEF_VAL, m_fileName);
                
                if (m_PackageNotifyOnClose.length() > 0)
                {
                    CpIs.tderror(CpIs.TdTopicCshellPackage,4,0,"[Package] PackageNotifyOnClose ="
                                                                +m_PackageNotifyOnClose);
                }
		// False if either required key was empty.
		return retVal;
	}
}
