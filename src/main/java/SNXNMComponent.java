/*
 * Manages an SSL Network Extender component: it picks per-platform package names, folders and
 * executables, decides whether to download and install, runs the installer or uninstaller, and
 * connects to the running component. ShouldDownloadAndInstall relies on isLocalVersionOK and
 * checkCommunications, and checkCommunications connects through initPipe, which tries TCP port
 * 7776, then 5555, then on Windows a pipe. Install expects the downloaded package to already sit
 * at GetPackageLocalFilename and deletes it and the installer when done. disconnect can trigger
 * Uninstall, depending on the shell's uninstall-on-disconnect setting.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SNXNMComponent extends CpComponent
{
	private static final String PACKAGE_NAME = "SNX.jar";
	private static final String PACKAGE_CAB_NAME = "SNX.cab";
	private static final String LINUX_PACKAGE_NAME = "SNX4LINUX30.jar";
	private static final String MAC_PACKAGE_NAME = "SNX4MAC.jar";
	private static final String MAC_TIGER_PACKAGE_NAME = "SNX4TIGER.jar";
	
	private static final String PACKAGE_DIR = "SSL Network Extender";
	private static final String UNIX_PACKAGE_DIR = "SNXNM";
	private static final String LINUX_PACKAGE_DIR = "/usr/bin";
	private static final String MAC_EL_CAPITAN_PACKAGE_DIR = "/usr/local/bin";

	private static final String SERVICE_NAME = "cpextender";
	
	private static final String COMPONENT_START_EXE = "slimsvc.exe";
	private static final String LINUX_START_EXE = "snx";

	private static final String COMPONENT_INSTALLER = "cpextender.msi";
	private static final String LINUX_INSTALLER = "snx_install.sh";

	/**
	 * Compared with cShell.get_uninstall_on_disconnect in disconnect; ASK_UNINSTALL is replaced
	 * there by the dialog's answer, and that answer leads to uninstall only if it equals
	 * CpIs.ID_YES.
	 */
	public static final int DO_NO_UNINSTALL = 0;
	public static final int FORCE_UNINSTALL = 1;
	public static final int ASK_UNINSTALL = 2;

	/**
	 * Cache for GetPackagePath, filled on its first call and reused afterwards, so the platform
	 * checks run once per instance.
	 */
	private String package_path = null;
	
	public SNXNMComponent(int version)
	{
		super(version);
		// Inherited port field; 7776 is also the first port initPipe tries, and initPipe
		// overwrites it on every call.
		tcpPort = 7776;
	}
	
	protected String GetPackagePath()
	{
		// On 64-bit Windows the folder comes from the ProgramFiles(x86) variable, otherwise from
		// ProgramFiles; on other systems it is the same temp folder that GetTempPackagePath
		// returns.
		if (package_path == null)
		{
			if (CpIs.isWindows())
			{
				// Get the program x86 path only on windows
				package_path = (CpIs.isWin64Bit() ? CpIs.getEnv("ProgramFiles(x86)") : CpIs.getEnv("ProgramFiles")) + File.separator + "CheckPoint" + File.separator + PACKAGE_DIR;
			}
			else
			{
				package_path = CpIs.GetTempPath() + File.separator + UNIX_PACKAGE_DIR;
			}
		}
		
		return package_path;
	}

	/**
	 * Folder the downloaded package is extracted into and where the installer runs; unlike
	 * GetPackagePath it is rebuilt on each call.
	 */
	protected String GetTempPackagePath()
	{
		if (CpIs.isWindows())
			return CpIs.GetTempPath() + File.separator + PACKAGE_DIR;
		else
			return CpIs.GetTempPath() + File.separator + UNIX_PACKAGE_DIR;
	}

	private String GetComponentInstallerFilename()
	{
		if (CpIs.isWindows())
			return COMPONENT_INSTALLER;
		else
			return LINUX_INSTALLER;
	}

	private String GetComponentInstallerPath()
	{
		return GetTempPackagePath() + File.separator + GetComponentInstallerFilename();
	}

	protected String GetPackageURL()
	{
		String package_url = null;
		String u3Path = CpIs.getEnv("U3_DEVICE_EXEC_PATH");
		if (u3Path == null || u3Path.length() == 0)
		{
			package_url = CpIs.getCodeBase();
		}
		else
		{
			package_url = "file:///" + u3Path;
		}
		package_url += "/";
		package_url += GetPackageShortFilename();
		CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Package download url " + package_url);
		return package_url;
	}
	
	/**
	 * Order matters: Windows is checked before the JVM type, and any system that is neither
	 * Windows, Linux nor Panther falls through to the Tiger package.
	 */
	protected String GetPackageShortFilename()
	{
		if (CpIs.isWindows() && !CpIs.IsMSJVM())
			return PACKAGE_NAME;
		else if (CpIs.isWindows())
			return PACKAGE_CAB_NAME;
		else if (CpIs.isLinux())
			return LINUX_PACKAGE_NAME;
		else if (CpIs.isTiger() || CpIs.isLeopard())
			return MAC_TIGER_PACKAGE_NAME;
		else if (CpIs.isPanther())
			return MAC_PACKAGE_NAME;
		else
			return MAC_TIGER_PACKAGE_NAME;
	}
	
	/**
	 * Only on Linux, and only when the base check fails, the build number is read from the output
	 * of snx -h; any exception is logged and leaves the result false.
	 */
	protected boolean isLocalVersionOK() {
		boolean isLocalOk = super.isLocalVersionOK();
		if (!isLocalOk && CpIs.isLinux()) {
			try {
				// read the build number from the snx help output
				Process p = CpIs.RunCommand(new String[] { GetPackageExe(), "-h" });
				p.waitFor();
				if (p.exitValue() == 0) {
					String output = CpIs.readInputStream(p.getInputStream());
					Pattern pattern = Pattern.compile("build \\d{9}");
					Matcher matcher = pattern.matcher(output);
					if (matcher.find()) {
						// Stripping non-digits turns "build 800010003" into 800010003; nine digits
						// are at most 999999999, which fits in an int, so parseInt cannot overflow
						// here.
						String extractedVersion = matcher.group().replaceAll("\\D","");
						CpVersion localVersion = new CpVersion();
						localVersion.SetVersionNumber(Integer.parseInt(extractedVersion));
						CpVersion requiredVersion = new CpVersion();
						requiredVersion.SetVersionNumber(version);
						isLocalOk = localVersion.IsGte(requiredVersion);
					}
				}
			} catch (Throwable e) {
				CpIs.tderror(CpIs.TdTopicSNXNM, 3, 0, "Failed to get snx version. " + e.getMessage());
			}
		}
		return isLocalOk;
	}

	protected String GetPackageLocalFilename()
	{
		return GetTempPackagePath() + File.separator + GetPackageShortFilename();
	}
	
	/**
	 * Off Windows, El Capitan or later uses /usr/local/bin/snx; Linux and older Macs use
	 * /usr/bin/snx.
	 */
	protected String GetPackageExe()
	{
		String service_path = null;
		if (CpIs.isWindows())
		{
			service_path = GetPackagePath() + File.separator + COMPONENT_START_EXE;
		}
		else
		{
			if (CpIs.isElCapitanOrHigher()) {
				service_path = MAC_EL_CAPITAN_PACKAGE_DIR + File.separator + LINUX_START_EXE;
			} else {
				service_path = LINUX_PACKAGE_DIR + File.separator + LINUX_START_EXE;
			}
		}
			
		return service_path;
	}

	public boolean ShouldDownloadAndInstall()
	{
		// on windows, a non-administrator without a forced upgrade only needs a working component
		if (CpIs.isWindows() && !CpIs.isAdmin() && cShell.get_upgrade_type() != FORCE_UPGRADE)
		{
			if (!checkCommunications())
			{
				return true;
			}
			else
			{
				// at this stage, the component is working in user mode and OK
				return false;
			}
		}

		// When the local version is too old, install unless the component answers and the upgrade
		// is declined (DO_NO_UPGRADE, or ASK_UPGRADE answered No); short-circuiting means the
		// dialog appears only when communication works.
		if (!isLocalVersionOK())
		{
			if (!checkCommunications(false) || !(cShell.get_upgrade_type() == DO_NO_UPGRADE || (cShell.get_upgrade_type() == ASK_UPGRADE && CpIs.showError(3, 0, null) == CpIs.ID_NO)))
			{
				// version is not ok, close the connection to the old version before upgrading
				CpIs.tderror(CpIs.TdTopicSNXNM, 2, 0, "Closing the communication with the old version (The TCP communication)");
				// Off Windows the installed executable is run with -d before the pipe is closed
				// and the upgrade starts.
				if (!CpIs.isWindows())
				{
					CpIs.SyncdRunCommand(new String[] {GetPackageExe(), "-d"});
				}
				closePipe();
				return true;
			}
		}
		else
		{
			// version is ok
			return false;
		}
		// Reached only when the version is old but the component works and the user declined the
		// upgrade.
		return false;
	}
	
	/**
	 * Returns true only when extraction succeeds and the installer exits with code 0; the MS JVM
	 * needs the cab variant for extraction.
	 */
	protected boolean Install()
	{
		boolean ret = false;
		if (CpIs.IsMSJVM())
		{
			if (!CpIs.ExtractAllPackageFilesCab(GetPackageLocalFilename(), GetTempPackagePath()))
			{
				CpIs.tderror(CpIs.TdTopicSNXNM, 2, 0, "Failed to extract files from cab: " + GetPackageLocalFilename());
				CpIs.deleteFile(GetComponentInstallerPath());
				CpIs.deleteFile(GetPackageLocalFilename());
				return ret;
			}
		}
		else if (!CpIs.ExtractAllPackageFiles(GetPackageLocalFilename(), GetTempPackagePath()))
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 2, 0, "Failed to extract files from " + GetPackageLocalFilename());
			CpIs.deleteFile(GetComponentInstallerPath());
			CpIs.deleteFile(GetPackageLocalFilename());
			return ret;
		}
		
		try
		{
			Process p = null;
			int p_ret = -1;
			if (CpIs.isWindows())
			{
				// Gateway CN and fingerprint are passed as quoted MSI properties, each escaped
				// first; a CN of a"b becomes GW_CN="a""b".
				String gw_details = " GW_CN=\"";
				gw_details += quoteMsiPropertyValue(CpIs.getCShell().get_server_cn());
				gw_details += "\" GW_FP=\"" ; 
				gw_details += quoteMsiPropertyValue(CpIs.getCShell().get_server_fingerprint());
				gw_details += "\"";
				
				if (CpIs.IsMSJVM())
				{
					// Under the MS JVM the command goes as an array of pieces; other JVMs get one
					// command line.
					p = CpIs.RunCommand(new String[] {"msiexec.exe /i", "\"" + GetComponentInstallerPath() + "\"", gw_details, " /qb-! /norestart"});
				}
				else
				{
					p = CpIs.RunCommand("msiexec.exe /i \"" + GetComponentInstallerPath() + "\"" + gw_details + " /qb-! /norestart");
				}
				p_ret = p.waitFor();
			}
			else
			{
				// Refuses to run an installer in a folder other users can reach; the IOException
				// is caught below, logged, and the cleanup still runs, so Install returns false.
				if (!CpIs.isPrivateToUser(GetTempPackagePath()) || !CpIs.isPrivateToUser(GetComponentInstallerPath()))
				{
					throw new IOException("the installer's folder is open to other users");
				}
				// The extracted script gets execute permission before it is started.
				p = CpIs.RunCommand(new String[] {"chmod", "+x", GetComponentInstallerPath()});
				p.waitFor();
				if (CpIs.isMac())
				{
					p = CpIs.RunCommand(GetComponentInstallerPath());
				}
				else
				{
					String runInstallerCommand = GetComponentInstallerPath();
					// Ubuntu and Fedora 28 or later get a sudo prefix, and the installer runs
					// inside an xterm window whose exit code becomes p_ret.
					if (CpIs.isUbuntu() || CpIs.isFedora28andHigher())
					{
						runInstallerCommand = "sudo " + runInstallerCommand;
					}
					p = CpIs.RunCommand(new String[] {"xterm", "-e", runInstallerCommand});
				}
				p_ret = p.waitFor();
			}
			
			if (p_ret != 0)
			{
				CpIs.tderror(CpIs.TdTopicSNXNM, 2, 0, "Installation of SNX Network Mode failed");
			}
			else
			{
				ret = true;
			}
		}
		catch (Exception e)
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 2, 0, "Cannot install SNX Network Mode (" + e.toString() + ")");
			e.printStackTrace();
		}
		
		// Cleanup runs after success, failure or a caught exception alike.
		CpIs.deleteFile(GetComponentInstallerPath());
		CpIs.deleteFile(GetPackageLocalFilename());

		return ret;
	}

	/**
	 * String.valueOf turns a null into the text "null" instead of throwing.
	 */
	private static String quoteMsiPropertyValue(String value)
	{
		// msiexec reads a doubled quote inside a quoted property value as a literal quote
		return String.valueOf(value).replaceAll("\"", "\"\"");
	}

	/**
	 * Returns true as soon as the uninstall command is started, without waiting for its exit code;
	 * on Windows it returns false if the product GUID is missing from HKLM.
	 */
	protected boolean Uninstall()
	{
		try
		{
			if (CpIs.isWindows())
			{
				String product_guid = CpIs.getRegistryValue(CpIs.OTHER_PLACE_HKLM, "SOFTWARE\\CheckPoint\\SSL Network Extender\\5.0", "PRODUCT_GUID");
				
				if (product_guid == null || product_guid.length() == 0)
				{
					CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Failed to extract product guid from registry");
					return false;
				}

				String gw_details = " GW_CN=\"";
				gw_details += quoteMsiPropertyValue(CpIs.getCShell().get_server_cn());
				gw_details += "\" GW_FP=\"" ; 
				gw_details += quoteMsiPropertyValue(CpIs.getCShell().get_server_fingerprint());
				gw_details += "\"";

				String uninstallString = "msiexec.exe"; 
				String args = "/X " + product_guid + gw_details + " /qb-!";

				if (CpIs.IsMSJVM())
				{
					CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Running " + uninstallString + " " + args);
					CpIs.RunCommandWithArgs(uninstallString, args);
				}
				else
				{
					uninstallString += " " + args;
					CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Running " + uninstallString);
					CpIs.RunCommand(uninstallString);
				}
			}
			else
			{				
				// On Macs snx_uninstall runs directly from the same folder GetPackageExe uses; on
				// Linux it runs in an xterm, with sudo on Ubuntu and Fedora 28 or later.
				if (CpIs.isMac())
				{
					if (CpIs.isElCapitanOrHigher()) {
						CpIs.RunCommand(MAC_EL_CAPITAN_PACKAGE_DIR + File.separator + "snx_uninstall");
					} else {
						CpIs.RunCommand(LINUX_PACKAGE_DIR + File.separator + "snx_uninstall");
					}
				}
				else
				{
					String unInstallCommand = LINUX_PACKAGE_DIR + File.separator + "snx_uninstall"; 
					
					if (CpIs.isUbuntu() || CpIs.isFedora28andHigher())
					{
						unInstallCommand = "sudo " + unInstallCommand; 
					}
					CpIs.RunCommand(new String[] {"xterm", "-e", unInstallCommand});
				}
			}
			return true;
		}
		catch (Exception e)
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 2, 0, "Failed to uninstall SNX Network Mode");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A failed attempt on 7776 leaves tcpPort at 5555 for later use; the pipe is tried only on
	 * Windows and only when allowPipe is true.
	 */
	public boolean initPipe(boolean allowPipe)
	{
		// first try 7776
		tcpPort = 7776;
		boolean ret = super.initPipe(false);
		// if failed try 5555
		if (!ret)
		{
			tcpPort = 5555;
			ret = super.initPipe(false);
		}
		
		if (!ret)
		{
			if (CpIs.isWindows() && allowPipe)
			{
				CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Could not connect to SNX Network Mode using TCP/IP, will try using Pipe.");
				ret = super.initPipe(true);
			}
		}
		
		if (ret)
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Successfully connected to SNX Network Mode.");
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Could not connect to SNX Network Mode, probably not installed.");
		}
		
		return ret;
	}
	
	public boolean initPipe()
	{
		return initPipe(true);
	}

	/**
	 * The shell is marked disconnected first, and the disconnect message is sent only when
	 * requested and an output stream exists; if an exception occurs, set_finished is skipped.
	 */
	public void disconnect(boolean sendDisconnect)
	{
		try
		{
			cShell.set_is_connected(0);
			if (sendDisconnect && dos != null)
			{
				DisconnectPipeMessage disconnectMsg = new DisconnectPipeMessage(0);
				disconnectMsg.writeMessage(dos);
				dos.flush();
			}
			closePipe();
			if (cShell.get_uninstall_on_disconnect() == ASK_UNINSTALL)
			{
				cShell.set_uninstall_on_disconnect(CpIs.showError(2, 0, null));
			}

			// A two-second pause comes before Uninstall, after the pipe is closed.
			if (cShell.get_uninstall_on_disconnect() == FORCE_UNINSTALL || cShell.get_uninstall_on_disconnect() == CpIs.ID_YES)
			{
				Thread.sleep(2000);
				Uninstall();
			}
			cShell.set_finished(1);
		}
		catch (Exception e)
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 2, 0, "Failed to send disconnect message");
			e.printStackTrace();
		}
	}
	
	protected boolean checkCommunications()
	{
		return checkCommunications(true);
	}
	
	/**
	 * Steps: the executable must exist; then try to connect; if that fails, run the executable
	 * with -Z off Windows, or as a Windows admin stop and start the cpextender service (a Windows
	 * non-admin skips this); pause one second and try once more; off Windows, run -d after a
	 * second failure.
	 */
	protected boolean checkCommunications(boolean allowPipe)
	{
		CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Checking communication to SNX Network Mode");

		if (!CpIs.IsFileExists(GetPackageExe()))
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Failed to find " + GetPackageExe());
			return false;
		}
		
		if (initPipe(allowPipe))
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Connection to SNX Network Mode is ok");
			return true;
		}
		
		if (!CpIs.isWindows())
		{
			try
			{
				Process p = CpIs.RunCommand(new String[] {GetPackageExe(), "-Z"});
				p.waitFor();
			}
			catch (Exception e)
			{
				CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Failed to run " + GetPackageExe());
				return false;
			}
		}
		else
		{
			if (CpIs.isAdmin())
			{
				// we are in admin mode, running NET STOP/START
				String cmd_to_exec = "cmd.exe /c START /B /MIN NET.exe STOP " + SERVICE_NAME;
				CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Trying to restart the service");
				try
				{
					Process p = CpIs.RunCommand(cmd_to_exec);
					p.waitFor();

					cmd_to_exec = "cmd.exe /c START /B /MIN NET.exe START " + SERVICE_NAME;
					p = CpIs.RunCommand(cmd_to_exec);
					p.waitFor();
				}
				catch (Exception e)
				{
					CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Failed to exec " + cmd_to_exec + " (" + e.toString() + ")");
					e.printStackTrace();
					return false;
				}
				
			}
		}
		
		// An interrupted sleep is ignored and the second attempt goes ahead.
		try { Thread.sleep(1000); } catch (Exception e) { }
	
		// try to init pipe again
		if (initPipe(allowPipe))
		{
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Connection to SNX Network Mode is ok");
			return true;
		}

		if (!CpIs.isWindows())
		{
			CpIs.RunCommand(new String[] {GetPackageExe(), "-d"});
		}

		CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Failed to connect to SNX");
		return false;
	}
	
	/**
	 * Writes the base init data, then the extended fields from writeMessageEx, and flushes so the
	 * whole message is sent at once.
	 */
	protected void writeMessage(InitDataPipeMessage initData, DataOutputStream dos) throws IOException
	{
		super.writeMessage(initData, dos);
		initData.writeMessageEx(dos);
		dos.flush();
	}
}
