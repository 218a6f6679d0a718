/**
 * Abstract parser class
 */
public abstract class ConfigFileParser
{
	/**
	 * Every field stays the empty string until ParseConfigFile stores a value, and the getters
	 * return these fields as they stand.
	 */
	protected String	m_fileName = "";
	protected String	m_ExeFileName = "";
	protected String	m_registerCbFunc = "";
	protected String 	m_PackageDepend = "";
	protected String 	m_PackageNotifyOnClose = "";

	/**
	 * Key names under the "Package" section, each paired with a default value. Only the callback
	 * registration key has a non-empty default.
	 */
	protected static final String SECTION_NAME = "Package";

	protected static final String REG_CB_KEY_NAME = "RegisterCbFunc";
	protected static final String REG_CB_DEF_VAL = "RegisterCshellCallback";
	protected static final String PKG_EXE_KEY_NAME = "PackageExe";
	protected static final String PKG_EXE_DEF_VAL  = "";
	protected static final String PKG_DEP_KEY_NAME = "PackageDepend";
	protected static final String PKG_DEP_DEF_VAL  = "";
	protected static final String PKG_NOTIFY_KEY_NAME = "PackageNotifyOnClose";
	protected static final String PKG_NOTIFY_DEF_VAL  = "";

	public ConfigFileParser(String full_file_name)
	{
		m_fileName = full_file_name;
	}

	public String GetPackageExe()
	{
		return m_ExeFileName;
	}

	public String GetCbRegisterFuncName()
	{
		return m_registerCbFunc;
	}
	
	public String GetPackageDepend()
	{
		return m_PackageDepend;
	}

	public String GetPackageNotifyOnClose()
	{
		return m_PackageNotifyOnClose;
	}

	/**
	 * Returns whether parsing of m_fileName succeeded.
	 */
	public abstract boolean ParseConfigFile();
}
