/*
 * Base for components that are downloaded, signature-checked, version-checked and installed;
 * subclasses supply the package locations, the executable and the install and uninstall steps.
 * InstallIfNotInstalled first installs any dependency object by calling that object's own
 * InstallIfNotInstalled through CpIs.runMethod. It then downloads and installs only when
 * ShouldDownloadAndInstall asks for it. Versions come from ver.ini, read from the install
 * directory or extracted from the downloaded package, and are compared against the required
 * version given to the constructor. DviPackage runs that install path when needed and then
 * initComponent.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public abstract class DVIComponent {
	protected static final String VERSION_FILENAME = "ver.ini";

	/**
	 * Minimum required version; both the installed and the downloaded ver.ini must be at least
	 * this.
	 */
	protected int version = 0;
	
	public static final int DO_NO_UPGRADE = 0;
	public static final int ASK_UPGRADE = 1;
	public static final int FORCE_UPGRADE = 2;

	CShellInt cShell = null;
	
	
	public DVIComponent(int version) {
		cShell = CpIs.getCShell();
		this.version = version;
	}

	protected abstract boolean ShouldDownloadAndInstall();

	protected abstract String GetPackageURL();

	protected abstract String GetPackageLocalFilename();
	
	protected abstract String GetPackageShortFilename();

	
	protected abstract String GetPackagePath();

	/**
	 * Location for temporary download files; by default it is the install path.
	 */
	protected String GetTempPackagePath() {
		return GetPackagePath();
	}
	
	protected abstract String GetPackageExe();
	
	protected abstract boolean Install();
	
	protected abstract boolean Uninstall();
	
	public String[] getPkgExecCmd() {
		return null;
		
	}
	
	/**
	 * CpComponent.connect treats false as a communication error; this default always passes.
	 */
	protected boolean checkCommunications() {
		return true;
	}
	
	public Object getInstallationDependency() {
		return null;
	}

	/**
	 * A null dependency counts as success. Otherwise only an Integer 0 result does, and any thrown
	 * exception fails.
	 */
	public boolean doInstallationDependency() {
		Object tempDVIComponent = getInstallationDependency();
		if(tempDVIComponent != null ) {
			try {
				if (!Integer.valueOf(0).equals(CpIs.runMethod(tempDVIComponent, "InstallIfNotInstalled", null))) {
					CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to Install " + tempDVIComponent.toString());
					return false;
				}
			} catch (Exception e) {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to Install " + tempDVIComponent.toString());
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false if the version file or the executable is missing. An unreadable ver.ini leaves
	 * the local version at 0, so with a required version of 5 the check fails unless isPanther is
	 * true.
	 */
	protected boolean isLocalVersionOK() {
		boolean ret = false;
		
		CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Checking local version.");
		
		String version_local_filename = GetPackagePath() + File.separator + VERSION_FILENAME;
		
		 //step 1 - Check versions
		if(!CpIs.IsFileExists(version_local_filename) || !CpIs.IsFileExists(GetPackageExe())) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Version file or exe file not found");

		}else {
			CpVersion local_version = new CpVersion();
			local_version.SetFromFile(version_local_filename);

			CpVersion req_version = new CpVersion();
			req_version.SetVersionNumber(version);

			if (!local_version.IsGte(req_version)) {
				//Check if we are running on panther
				if (CpIs.isPanther()) {
					ret = true;
				} else {
					CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Installed version "
						+ local_version.GetVersionNumber()
						+ " is less than required " + version
						+ ", may need to upgrade");
					
				}
			} else {
				ret = true;
			}
			
		}
		
		if (ret) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Local version ok.");
		}
		return ret;
	}

	/**
	 * Downloads to the short name plus ".tmp", using the helper that matches the shell type. With
	 * any other shell nothing is fetched and false is returned. The package is then verified,
	 * ver.ini is extracted to a temporary file, and its version is compared with the required one.
	 */
	protected boolean DownloadComponent() {

		String tmp_package_file = GetPackageLocalFilename() + ".tmp";
		String tmp_version_file =  GetTempPackagePath() + File.separator
				+ VERSION_FILENAME + ".tmp";

		boolean downloanSuccessful = false;
		
		if (CpIs.getCShell() instanceof CShell) {
			downloanSuccessful = CpIs.downloadFile(GetPackageURL(), GetTempPackagePath(), GetPackageShortFilename() + ".tmp");
		} else if (CpIs.getCShell() instanceof StandAloneCShell) {
			downloanSuccessful = CShellServerUtils.downloadFile(GetPackageURL(), GetTempPackagePath(), GetPackageShortFilename() + ".tmp");
		}

		if (downloanSuccessful == false)
		{
			return false;
		}
		
	 	boolean ret = false;

		// temporary files are removed on every path once this block is left
		verify: {
			// This check gets the temporary file, the bundled "pub" resource and the final name.
			// Only the fallback checks below copy the temporary file over the final one in this
			// method.
			if (!CpIs.verifyPackage(tmp_package_file, CShell.class.getResourceAsStream("pub"), GetPackageLocalFilename())) {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to verify " + GetPackageLocalFilename() + " using CPSigner");
				// Trying to go in backward mode
				if (CpIs.IsMSJVM()) {
					if (CpIs.verifyTrust(tmp_package_file) != true) {
						CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to verify " + tmp_package_file + " using Windows VerifyTrust");
						break verify;
					}else {
						CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Verified " + tmp_package_file + " using Windows VerifyTrust");
					}

				} else {
					if (!JarVerifier.verify(tmp_package_file, false)) {
						CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to verify " + tmp_package_file + " using JarSigner");
						break verify;
					}else {
						CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Verified " + tmp_package_file + " using JarSigner");
					}
				}

				try {
					Files.copy(Paths.get(tmp_package_file), Paths.get(GetPackageLocalFilename()), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to copy " + tmp_package_file + " to " + GetPackageLocalFilename());
					e.printStackTrace();
					break verify;
				}
			} else {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Verified " + GetPackageLocalFilename() + " using CPSigner");
			}

			if (CpIs.IsMSJVM()) {
				// This writes ver.ini.tmp into the temporary path, the same file as
				// tmp_version_file, so the version is read from one place on both branches.
				if (!CpIs.ExtractPackageFileCab(GetPackageLocalFilename(), VERSION_FILENAME, GetTempPackagePath(), VERSION_FILENAME + ".tmp")) {
					CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to extract files from cab " + GetPackageLocalFilename());
					break verify;
				}
			} else {
				if (!CpIs.ExtractPackageFile(GetPackageLocalFilename(), VERSION_FILENAME, tmp_version_file)) {
					CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to extract files from " + GetPackageLocalFilename());
					break verify;
				}
			}
			
			CpVersion package_version = new CpVersion();
			// The result is ignored; an unparseable file leaves the version at 0.
			package_version.SetFromFile(tmp_version_file);

			CpVersion required_version = new CpVersion();
			required_version.SetVersionNumber(version);

			if (!package_version.IsGte(required_version)) {
				// Check if we are running on panther
				if (CpIs.isPanther()) {
					ret = true;
				} else {
					CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Downloaded package version " + package_version.GetVersionNumber() + " is lower than the required " + version);
				}
			} else {
				ret = true;
			}
		}

		CpIs.deleteFile(tmp_package_file);
		CpIs.deleteFile(tmp_version_file);
		
		return ret;
	}

	/**
	 * Returns 0 when nothing needs installing or the install succeeds, and GENERAL_ERROR when the
	 * dependency fails. Otherwise it returns DOWNLOAD_FAILED or INSTALLATION_FAILED for the step
	 * that failed; Install runs only after a successful download.
	 */
	public int InstallIfNotInstalled() { 
		int ret = CpIs.GENERAL_ERROR;

		if(!doInstallationDependency()) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to handle precedence operations");
			return ret;
		}
		
		if (!ShouldDownloadAndInstall()) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Component already installed, no need to d/l");
			ret = 0;	
			
		} else  if (!DownloadComponent()) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to download component");
			ret = CpIs.DOWNLOAD_FAILED;
		} else if (Install() == false) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to install component");
			ret = CpIs.INSTALLATION_FAILED;
		}else {
			ret = 0;
		}
		
	
		return ret;
	}
	
	/**
	 * ShouldDownloadAndInstall is asked here and again inside InstallIfNotInstalled. An install
	 * error returns before initComponent runs, and a non-zero result from initComponent is
	 * returned as is.
	 */
	public int DviPackage(){
		int ret = 0;
		
		if (ShouldDownloadAndInstall()) {
			ret = InstallIfNotInstalled();
			if (ret != 0) {
				CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Failed to install component");
				return ret;
			}
		}
		
		ret = initComponent();
		if (ret != 0) {
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Failed to init component");
		}
		
		return ret;
	}
		
	
	/**
	 * The default returns 1, so DviPackage reports failure unless a subclass overrides this.
	 */
	public int initComponent(){
		CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "initComponent");
		return 1;
	}
}
