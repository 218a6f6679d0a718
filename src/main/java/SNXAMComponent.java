import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/*
 *  Secure Application Mode Component
 */
 
public final class SNXAMComponent extends CpComponent {
	private static final String PACKAGE_NAME = "SNXAC.jar";
	private static final String PACKAGE_NAME_64 = "SNXAC4x64.jar";	
	private static final String PACKAGE_CAB_NAME = "SNXAC.cab";	
	private static final String PACKAGE_CAB_NAME_64 = "SNXAC4x64.cab";

	private static final String LINUX_PACKAGE_NAME = "SNXAC4LINUX30.jar";
	private static final String MAC_PACKAGE_NAME = "SNXAC4MAC.jar";

	private static final String PACKAGE_DIR = "SNXAC";
	private static final String COMPONENT_START_EXE = "STAProxy";
	private static final String DLL_NAME = "Sta.dll";
	private static final String APIJACK_NAME = "sta.jar";

	// Constructor
	public SNXAMComponent(int version) {
		super(version);
		tcpPort = 7777;
	}

	@Override
	protected String	GetPackagePath() {
		String	u3Path = CpIs.getEnv("U3_DEVICE_EXEC_PATH");
		// An unset or empty variable falls back to a SNXAC folder under the temp directory.
		if (u3Path==null || u3Path.length()==0) {
			//We are not using u3 launch - continue on normal path
			return	CpIs.GetTempPath() + File.separator + PACKAGE_DIR;
		} else {
			return u3Path;
		}
	}

	// Return the fully qualified URL to the component package.
	@Override
	protected String GetPackageURL() {

		String 	package_url = CpIs.getCodeBase();

		package_url = package_url + GetPackageShortFilename();

		CpIs.tderror(CpIs.TdTopicSNXAM, 4, 0, "Package download url " + package_url);

		return package_url;

	} // GetPackageURL

	// Returns the short package name.
	@Override
	protected String GetPackageShortFilename() {
		CpIs.tderror(CpIs.TdTopicSNXAM, 4, 0, "GetPackageShortFilename: entering ");
		String	PackageShortFilename = "";
		
		// Windows JVMs other than MSJVM get a jar and MSJVM gets a cab, each chosen by bitness;
		// any system that is neither Windows nor Linux is treated as Mac.
		if (CpIs.isWindows() && !CpIs.IsMSJVM()) {
			if (CpIs.isWin64Bit()) {
				PackageShortFilename = PACKAGE_NAME_64;
			} else {
				PackageShortFilename = PACKAGE_NAME;
			}
		} else if (CpIs.isWindows()) {
			if (CpIs.isWin64Bit()) {
				PackageShortFilename = PACKAGE_CAB_NAME_64;
			} else {
				PackageShortFilename = PACKAGE_CAB_NAME;
			}
		} else if (CpIs.isLinux()){
			PackageShortFilename = LINUX_PACKAGE_NAME;
		} else {
			//This is a mac
			PackageShortFilename = MAC_PACKAGE_NAME;
		}

		CpIs.tderror(CpIs.TdTopicSNXAM, 4, 0, "GetPackageShortFilename: PackageShortFilename is "+ PackageShortFilename);

		return PackageShortFilename;

	} // GetPackageShortFilename

	// Returns the fully qualified local path to the package.
	@Override
	protected String GetPackageLocalFilename() {

		return GetPackagePath() + File.separator + GetPackageShortFilename();

	} // GetPackageLocalFilename

	// Returns the fully qualified local path to the exe.
	@Override
	protected String GetPackageExe() {

		String service_path = GetPackagePath() + File.separator + COMPONENT_START_EXE;
		
		if (CpIs.isWindows()) {
			service_path = service_path + ".exe";
		}
		
		return service_path;

	} // GetPackageExe

	// If the component version is lower than the production version we will download and install it.
	@Override
	public boolean ShouldDownloadAndInstall() {

		if (isLocalVersionOK() == true) {
			return false;
		} else {
			return true;
		}
	}

  /**
	 * Extracts all the Component package files. In this implementation we extract everything to the component path,
	 * including ActiveX, if any. Returns true if successful, false otherwise.
	 */
	@Override
	protected boolean Install() {
		
		Process p       = null;        
		// The registry key is "accepted_cn\" followed by the server CN; the fingerprint is stored
		// under the value name "--Fingerprint--".
		String FPloc = "accepted_cn\\";
		int boxRet = 0;
		
		boolean	ret = false;
		if (!CpIs.IsMSJVM()) {
			ret = CpIs.ExtractAllPackageFiles(GetPackageLocalFilename(), GetPackagePath());
		} else {
			// Under MSJVM the cab is extracted to the temp package path instead of the package
			// path.
			ret = CpIs.ExtractAllPackageFilesCab(GetPackageLocalFilename(), GetTempPackagePath());
		}

		FPloc+=CpIs.getCShell().get_server_cn();
		if (CpIs.getCShell().get_server_fingerprint() != null) {
			if (CpIs.isWindows()) {
				boxRet = CpIs.setRegistryValue(CpIs.GUI_PLACE, FPloc,"--Fingerprint--",CpIs.getCShell().get_server_fingerprint());
			} else {				
				String username = System.getProperty("user.name");
				String DBpath="/tmp/SNXAC/" + username + ".db";
				CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "DB:" + DBpath);
				//save the fingerprints db to tmp folder (that is being deleted after session exit)
				try {
					// The fingerprint DB is written only when /tmp/SNXAC is private to the user.
					// Otherwise the error is logged and install goes on, and ret is unaffected.
					if (!CpIs.isPrivateToUser("/tmp/SNXAC")) {
						throw new IOException("/tmp/SNXAC is open to other users");
					}
					// File layout: a "[cn]" line, then the fingerprint, with no trailing newline.
					BufferedWriter DBWriter = new BufferedWriter(new FileWriter(DBpath));
					DBWriter.write('[');
					DBWriter.write(CpIs.getCShell().get_server_cn());
					DBWriter.write(']');
					DBWriter.newLine();
					DBWriter.write(CpIs.getCShell().get_server_fingerprint());
					DBWriter.close();
				} catch (Exception e) {
					CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "Failed to write to DB " + DBpath);
					e.printStackTrace();
				}
				if (CpIs.isMac()) {
					// copy FP utility to tmp folder as well
					try {
						CpIs.createDir("/tmp/SNXAC/CAverify.app/Contents/MacOS");
						// CAverify is placed in an .app bundle layout and made executable.
						// Failures are printed only.
						CpIs.CopyFile("/tmp/SNXAC/CAverify","/tmp/SNXAC/CAverify.app/Contents/MacOS/CAverify", true);
						Process pr = CpIs.RunCommand(new String[]{"chmod", "+x", "/tmp/SNXAC/CAverify.app/Contents/MacOS/CAverify"});
						pr.waitFor();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}				
		} else {
			CpIs.tderror(CpIs.TdTopicSNXAM, 4, 0, "got null fg. ignoring.");						
		}

		// The downloaded package is deleted after extraction even when extraction failed.
		CpIs.deleteFile(GetPackageLocalFilename());
		
		try {
			if (CpIs.isWindows()) {
				// Windows needs no chmod. Elsewhere the launcher is made executable, and a chmod
				// failure does not change the result.
				return ret;
			}
			p = CpIs.RunCommand(new String[]{"chmod", "+x",GetPackageExe()});
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}


	//Performs the Uninstall of SNX Application Mode component. Returns
	//false in case of failures and true if uninstall succeeded.
	@Override
	protected boolean Uninstall() {
		// Nothing is removed; the call always reports success.
		return true;
	}

	// Establish the pipe.
	@Override
	public boolean initPipe() {
		boolean ret = initPipe(false);
		if (ret) {
			CpIs.tderror(CpIs.TdTopicSNXAM, 4, 0, "Successfully connected to SNX Application Mode.");
		} else {
			CpIs.tderror(CpIs.TdTopicSNXAM, 4, 0, "Could not connect to SNX Application Mode using TCP/IP, probably not installed.");
		}
		return ret;
	}
	/* On Windows no launch command is returned when running
	 * in an SWS context.
	 */
	@Override
	public String getAppLaunchCmd() {
		String appLaunchCmd="";
		if (CpIs.isWindows()) {
			if (CpIs.getCShell().get_is_sws_context() == 0) {
				appLaunchCmd  = GetPackageExe();	
				if (cShell.get_frame_color().length() > 0) {
					appLaunchCmd += " -c " + cShell.get_frame_color();
				}
			}
		} else { 
			// Outside Windows the result is a classpath option naming sta.jar, not an executable
			// path.
			appLaunchCmd = "-cp " + GetPackagePath() + File.separator + APIJACK_NAME;
		}
		return appLaunchCmd;
	}
	
	// Used to check communication with the GUI client. We try to send an init-pipe message,
	// and if that fails we start the GUI client and try once more.
	@Override
	protected boolean checkCommunications() {
		Process p = null;

		if (!CpIs.IsFileExists(GetPackageExe())) {
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Failed to find " + GetPackageExe());
			return false;
		}

		if (initPipe()) {
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Connection to SNX Application Mode is ok");
			return true;
		}
		
		p = CpIs.RunCommand(GetPackageExe());

		// A fixed 2 s wait lets the started process open its listener before the single retry.
		try { Thread.sleep(2000); } catch (Exception e) {}

		if (initPipe()) {
			CpIs.tderror(CpIs.TdTopicSNXNM, 4, 0, "Connection to SNX Application Mode is ok");
			return true;
		}
		
		// When the retry also fails, the process started here is killed so it is not left running.
		if (p!=null) {
			p.destroy();
		}

		return false;
	}
}
