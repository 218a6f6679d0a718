/*
 * Acts as the single update component that decides whether the installed client should be replaced
 * and supplies the download location, local paths and install step for the current platform. The
 * decision reads a version from a CShell_version manifest attribute and another from
 * cshell_ver.txt at the code base, then hands both to VersionCompliance with three rules; an
 * update is wanted when it says not to stay local. Download URL, temp target and installer path
 * are all built from one short file name. On Windows that name depends on the mode last passed to
 * setComponentName. Install runs msiexec on Windows, a script inside xterm on Linux, and a launchd
 * agent on macOS.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import update.ExclusionRule;
import update.Rule;
import update.VersionCompliance;
import update.VersionFormatRule;
import update.VersionNumberRule;

public class UpdateCShellComponent extends DVIComponent {

	private static final String CLASS_NAME = UpdateCShellComponent.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	private static final String PACKAGE_DIR = "CShell_Upgrade";
	private static final String REMOTE_VERSION_FILE_NAME = "cshell_ver.txt";
	/**
	 * Only a string made entirely of digits matches; getVersionNumber strips other characters
	 * before matching again.
	 */
	private static final Pattern VALID_VERSION_PATTERN = Pattern.compile("\\d+");
	/**
	 * This is not final because setComponentName replaces it, so the mode must be set before any
	 * URL or local file name is built for Windows.
	 */
	private static String winComponentName = "CheckPointMobileAgent.msi";
	private static final String linuxComponentName = "cshell_install.sh";
	private static final String macComponentName  = "MABPortalAgent.dmg";
	/**
	 * This list is filled once in the private constructor and passed to every VersionCompliance
	 * check.
	 */
	private List<Rule> rules = new ArrayList<Rule>(3);

	/**
	 * Being volatile lets the double-checked locking in getInstance publish a fully built instance
	 * to other threads.
	 */
	private static volatile UpdateCShellComponent instance = null;

	private UpdateCShellComponent() {
		super(0);
		rules.add(new VersionFormatRule());
		rules.add(new ExclusionRule());
		rules.add(new VersionNumberRule());
	}

	@Override
	protected boolean ShouldDownloadAndInstall() {

		LOG.entering(CLASS_NAME, "ShouldDownloadAndInstall");

		boolean shouldDownloadAndInstall = !isLocalVersionOK();

		LOG.exiting(CLASS_NAME, "ShouldDownloadAndInstall", shouldDownloadAndInstall);
		return shouldDownloadAndInstall;
	}

	@Override
	protected boolean isLocalVersionOK() {

		LOG.entering(CLASS_NAME, "isLocalVersionOK");

		Long localVersion = getLocalVersion();
		Long remoteVersion = getRemoteVersion();

		// Either version may be null when reading or parsing failed; how a null is judged is left
		// to VersionCompliance and its rules.
		boolean isOk = (new VersionCompliance(localVersion, remoteVersion, rules)).stayWithLocalVersion();

		LOG.exiting(CLASS_NAME, "isLocalVersionOK", isOk);
		return isOk;
	}

	@Override
	protected String GetPackageURL() {

		LOG.entering(CLASS_NAME, "GetPackageURL");

		// look into the environment for an "alternate" url
		// (to use for source download)
		String package_url = null;
		final String u3Path = CpIs.getEnv("U3_DEVICE_EXEC_PATH");

		if (u3Path != null && u3Path.length() != 0) {
			package_url = "file:///" + u3Path;
		} else {
			// default is relative to my code base
			package_url = CpIs.getCodeBase();
		}

		if (CpIs.isLinux()) {

			// Every /CSHELL in the base is replaced, so a base ending in /CSHELL ends in /INSTALL
			// instead.
			package_url = package_url.replace("/CSHELL", "/INSTALL");
		}

		package_url += "/";
		package_url += GetPackageShortFilename();

		LOG.log(Level.CONFIG, "Package download url: {0}", package_url);

		LOG.exiting(CLASS_NAME, "GetPackageURL", package_url);

		return package_url;
	}

	@Override
	protected String GetTempPackagePath() {

		LOG.entering(CLASS_NAME, "GetTempPackagePath");

		// CShell_Upgrade in the temp folder is both the download target in DownloadComponent and
		// the parent of the installer path used by Install.
		String tempPackagePath = CpIs.GetTempPath() + File.separator + PACKAGE_DIR;

		LOG.exiting(CLASS_NAME, "GetTempPackagePath", tempPackagePath);
		return tempPackagePath;
	}

	@Override
	protected String GetPackageLocalFilename() {

		LOG.entering(CLASS_NAME, "GetPackageLocalFilename");
		final String packageLocalFileName = GetTempPackagePath() + File.separator + GetPackageShortFilename();
		LOG.exiting(CLASS_NAME, "GetPackageLocalFilename", packageLocalFileName);
		return packageLocalFileName;
	}

	@Override
	protected String GetPackageShortFilename() {

		// The checks go Windows, then Linux, then macOS; any other platform throws a
		// RuntimeException, which also escapes GetPackageURL, GetPackageLocalFilename and
		// DownloadComponent.
		if (CpIs.isWindows()) {
			return winComponentName;
		}

		if(CpIs.isLinux()) {
			return linuxComponentName;
		}
		
		if(CpIs.isMac()) {
			return macComponentName;
		}

		throw new RuntimeException("Failed to update package short due to unknown platform");
	}

	@Override
	protected String GetPackagePath() {
		return null;
	}

	@Override
	protected String GetPackageExe() {
		return GetPackageLocalFilename();
	}

	@Override
	protected boolean Install() {

		LOG.entering(CLASS_NAME, "Install");

		boolean rc = false;

		Process p;

		if (CpIs.isWindows()) {

			// /norestart keeps msiexec from rebooting on its own; this process is the one waited
			// on at the end.
			p = CpIs.RunCommand("msiexec.exe /i \"" + GetPackageLocalFilename() + "\" /norestart ");
		}

		else if (CpIs.isLinux()) {
			try {
				String scriptPath = GetPackageLocalFilename();
				// chmod must finish before the script is launched, which is why this process is
				// waited on.
				p = CpIs.RunCommand(new String[]{"chmod", "+x", scriptPath});
				p.waitFor();
				// The trailing & puts xterm in the background, so the sh process waited on below
				// ends right after starting it, and its exit code does not report the installer's
				// result.
				String runInstallerCommand = "xterm -e " + scriptPath + " &";
				p = CpIs.RunCommand(new String[]{"sh", "-c", runInstallerCommand});
				
			} catch (InterruptedException e) {
				LOG.log(Level.SEVERE, "Failed to make executable installation script", e);
				return false;
			}
		}
		else if(CpIs.isMac()) {
			// Both the updater script and the launch agent plist must be written before chmod and
			// launchctl run; if either fails, the method returns false.
			if (!createMacUpdateScript() || !createMacUpdateAgent()) {return false;}

			p = CpIs.RunCommand(new String[] {"chmod", "+x", CpIs.GetTempPath() + "/CShell/updater.sh"});
			try {
				p.waitFor();
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Failed to make executable update script", e);
				return false;
			}
			// Loading the plist into launchd starts the copied updater script; the process waited
			// on below is launchctl itself.
			String cmd = String.format("/bin/launchctl load \"%s\"", System.getProperty("user.home") + "/Library/LaunchAgents/com.checkpoint.update.cshell.plist");
			p = CpIs.RunCommand(new String[]{"/bin/sh", "-c", cmd});
		}
		else {
			LOG.severe("Failed to perform update due to unknown platform");
			return false;
		}
		
		// On every platform p is the last command started here; success means exit code 0, and on
		// any other code its stderr is logged.
		try {
			p.waitFor();
			rc = (p.exitValue() == 0);
			LOG.log(Level.CONFIG, "Exit code: {0}", p.exitValue());
			
			if(!rc) {
				LOG.log(Level.CONFIG, CpIs.readInputStream(p.getErrorStream())); 
			}
		} catch (Exception e) {
			LOG.severe("Failed to run installation script. " + e.getMessage());
			return false;
		}
		return rc;
	}
	
	

	private boolean createMacUpdateScript()
	{
		
		// The bundled mac_update.sh is copied byte for byte to updater.sh in the temp CShell
		// folder, where Install then makes it executable.
		final URL updater_resuource = Thread.currentThread()
				.getContextClassLoader()
				.getResource("mac_update.sh");
		final File cshell_temp = new File(CpIs.GetTempPath() + "/CShell");
		// The folder is created only when it is absent; a failed mkdirs returns false before
		// anything is copied.
		if(!cshell_temp.exists() && !cshell_temp.mkdirs())
		{
			LOG.log(Level.SEVERE, "Failed to create cshell temp dir");
			return false;
		}
		
		try(InputStream inputData = updater_resuource.openStream();
			OutputStream out = new FileOutputStream(cshell_temp.getAbsolutePath() + "/updater.sh");) {
			byte[] data = inputData.readAllBytes();
			out.write(data);
		} catch (Throwable e)
		{
			LOG.log(Level.SEVERE, "Failed to create mac updater script", e);
			return false;
		}
		
		return true;
	}
	
	private boolean createMacUpdateAgent()
	{
		final String launchAgentPath = System.getProperty("user.home") + "/Library/LaunchAgents";
		final URL plist_resource = Thread.currentThread()
				.getContextClassLoader()
				.getResource("mac_update.plist");
		String script = CpIs.GetTempPath() + "/CShell/updater.sh";
		String outFile = CpIs.GetTempPath() + "/CShell/updater_log.txt";
		String dmg = GetPackageLocalFilename();
		
		// The LaunchAgents folder is not created here, so if it is missing the open fails and the
		// method returns false.
		try (InputStream inputData = plist_resource.openStream();
			OutputStream os = new FileOutputStream(launchAgentPath + "/com.checkpoint.update.cshell.plist");) {
			byte[] data;
			data = inputData.readAllBytes();
			// The template goes through String.format with the script path, the dmg path and the
			// log path twice, in that order.
			String plistData = String.format(new String(data), script, dmg, outFile, outFile);
			os.write(plistData.getBytes());
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Failed to create updater agent property list", e);
			return false;
		}
		return true;
	}

	@Override
	protected boolean Uninstall() {
		return false;
	}

	@Override
	protected boolean DownloadComponent() {

		LOG.entering(CLASS_NAME, "DownloadComponent");

		final boolean downloadSuccessful = CShellServerUtils.downloadFile(GetPackageURL(), GetTempPackagePath(),
				GetPackageShortFilename());

		LOG.exiting(CLASS_NAME, "DownloadComponent", downloadSuccessful);
		return downloadSuccessful;
	}

	private Long getRemoteVersion() {

		LOG.entering(CLASS_NAME, "getRemoteVersion");

		Long versionNumber = null;

		try {
			// Any failure is logged and yields null, including a bad fetch, a null or empty body,
			// or text with no digits.
			final String url = CpIs.getCodeBase() + "/" + REMOTE_VERSION_FILE_NAME;
			final String remoteVersion = CShellServerUtils.readWebpageOverSSL(url);
			versionNumber = getVersionNumber(remoteVersion);
		} catch (Throwable e) {
			LOG.log(Level.WARNING, "Failed to get remote version", e);
		}

		LOG.exiting(CLASS_NAME, "getRemoteVersion", versionNumber);

		return versionNumber;
	}

	private Long getLocalVersion() {

		LOG.entering(CLASS_NAME, "getLocalVersion");

		Long localVersion = null;

		try {

			// Manifests are scanned in class path order and the first one with a CShell_version
			// attribute decides. An unreadable manifest is skipped, but a malformed value ends the
			// scan through the outer catch with null.
			Enumeration<?> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				try (InputStream manifestStream = ((URL) resources.nextElement()).openStream()) {
					final Manifest manifest = new Manifest(manifestStream);
					final String version = manifest.getMainAttributes().getValue("CShell_version");

					if (version != null) {
						localVersion = getVersionNumber(version);
						break;
					}
				}

				catch (IOException e) {
					LOG.log(Level.SEVERE, "Failed to read MANIFEST file. ", e);
				}
			}
		} catch (Throwable e) {
			LOG.log(Level.WARNING, "Failed to get local version", e);
		}

		LOG.exiting(CLASS_NAME, "getLocalVersion", localVersion);

		return localVersion;
	}

	private Long getVersionNumber(String version) {

		LOG.entering(CLASS_NAME, "getVersionNumber", version);

		// Null or empty input throws, and both callers catch it and turn it into a null version.
		if (version == null || version.isEmpty()) {
			throw new RuntimeException("Version is not defined");
		}

		// strip any non-digit characters from the string
		if (!VALID_VERSION_PATTERN.matcher(version).matches()) {
			version = version.replaceAll("[^0123456789]", "");

			if (!VALID_VERSION_PATTERN.matcher(version).matches()) {
				throw new RuntimeException("Version has invalid format");
			}
		}

		// A digit string beyond Long.MAX_VALUE makes Long.valueOf throw NumberFormatException,
		// which the callers also catch.
		final Long versionNumber = Long.valueOf(version);

		LOG.exiting(CLASS_NAME, "getVersionNumber", versionNumber);

		return versionNumber;
	}

	public static UpdateCShellComponent getInstance() {

		LOG.entering(CLASS_NAME, "getInstance");

		// The unlocked test avoids taking the lock once the instance exists, and the second test
		// inside the lock keeps two threads from both constructing it.
		if (instance == null) {
			synchronized (UpdateCShellComponent.class) {
				if (instance == null) {
					instance = new UpdateCShellComponent();
				}
			}
		}

		LOG.exiting(CLASS_NAME, "getInstance", instance);

		return instance;
	}

	@Override
	@Deprecated
	public int initComponent() {
		return 0;
	}

	@Override
	@Deprecated
	public String[] getPkgExecCmd() {
		return null;
	}

	@Override
	@Deprecated
	protected boolean checkCommunications() {
		return false;
	}

	public static void setComponentName(StandAloneCShell.ConnectionMode mode) {

		LOG.entering(CLASS_NAME, "setComponentName", mode);

		// MAB and VPN each pick their own Windows installer, and any other mode falls back to
		// MABPortalAgent.msi; the Linux and macOS names never change.
		switch (mode) {

		case MAB:
			winComponentName = "CheckPointMobileAgent.msi";
			break;

		case VPN:
			winComponentName = "CheckPointRemoteAccessAgent.msi";
			break;

		default:
			winComponentName = "MABPortalAgent.msi";
			break;
		}

		LOG.exiting(CLASS_NAME, "setComponentName");
	}

	@Override
	@Deprecated
	public Object getInstallationDependency() {
		return null;
	}

	@Override
	@Deprecated
	public boolean doInstallationDependency() {
		return false;
	}

	@Override
	@Deprecated
	public int InstallIfNotInstalled() {
		return 0;
	}

	@Override
	@Deprecated
	public int DviPackage() {
		return 0;
	}
}
