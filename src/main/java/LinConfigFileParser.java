import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Properties;

/**
 * Reads the [Package] keys of a package's .conf file itself, without Windows' profile functions.
 */
public final class LinConfigFileParser extends ConfigFileParser {

	public LinConfigFileParser(String full_file_name)
	{
		super(full_file_name);
	}

	/// Parse config file and init member variables
	public boolean ParseConfigFile()
	{
		Properties section = new Properties();
		try (BufferedReader reader = new BufferedReader(new FileReader(m_fileName)))
		{
			String current = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]"))
					current = line.substring(1, line.length() - 1).trim();
				else if (SECTION_NAME.equalsIgnoreCase(current) && line.indexOf('=') > 0)
					section.setProperty(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		catch (Exception e)
		{
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Failed to read " + m_fileName + ": " + e);
			return false;
		}
		m_registerCbFunc = section.getProperty(REG_CB_KEY_NAME, REG_CB_DEF_VAL);
		m_ExeFileName = section.getProperty(PKG_EXE_KEY_NAME, PKG_EXE_DEF_VAL);
		m_PackageDepend = section.getProperty(PKG_DEP_KEY_NAME, PKG_DEP_DEF_VAL);
		m_PackageNotifyOnClose = section.getProperty(PKG_NOTIFY_KEY_NAME, PKG_NOTIFY_DEF_VAL);
		return m_registerCbFunc.length() > 0 && m_ExeFileName.length() > 0;
	}
}
