import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// This is the helper class of CShell.
// We responsible here for saving the trusted sites of the current user.

class TrustedSiteStore {

	// this method provides the full path to the location of trusted_sites.ini file,
	// creating the directory if needed but NOT validating if the file exists.
	private String getDefaultIniFileName() {
		
		// Base directory depends on the platform: APPDATA on Windows, CpIs.getLinuxHomeDir() on
		// Linux, and the user.home property everywhere else.
		String trustedSitesIni = "";
		
		if (CpIs.isWindows()) {
			trustedSitesIni += CpIs.getEnvWin("APPDATA");
		} else {
			trustedSitesIni += (CpIs.isLinux() ? CpIs.getLinuxHomeDir() : System.getProperty("user.home"));
		}

    	// now continue to get the full path
		if (!CpIs.isMac()) {
    		trustedSitesIni += System.getProperty("file.separator");
    		trustedSitesIni += "CheckPoint";
    		trustedSitesIni += System.getProperty("file.separator");
    		trustedSitesIni += "CShell";
    	} else {
    		trustedSitesIni += System.getProperty("file.separator");
    		trustedSitesIni += "Library";
    		trustedSitesIni += System.getProperty("file.separator");
    		trustedSitesIni += "Caches";
    		trustedSitesIni += System.getProperty("file.separator");
    		trustedSitesIni += "CShell";
        }
		
		// create the actual path for the directory if not exists yet
		CpIs.createDir(trustedSitesIni);
		
		// now append the trusted_sites.ini filename and return result
		trustedSitesIni += System.getProperty("file.separator");
		trustedSitesIni += "trusted_sites.ini";

		return trustedSitesIni;
	}
	
	/**
	 * Never returns null. A missing or unreadable file gives an empty Properties, so callers can
	 * treat "no file yet" the same as "no trusted sites".
	 */
	public Properties loadSavedSites() {
		
		Properties properties = new Properties();
		
		String trustedSitesIni = getDefaultIniFileName();
		
		// print the file full path for debug reasons
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Trusted sites ini placed at '" + trustedSitesIni + "'");

		// handle loading properties
		FileInputStream inputStream = null;
		
		// get the inputStream
		try {
			inputStream = new FileInputStream(trustedSitesIni);
		} catch (FileNotFoundException e1) {
			// it is not really "exception", as default (empty) map will be the return value anyway.
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "File '" + trustedSitesIni + "' does not exist yet."); 
		}
		
		// A null stream here means the file was not found, so loading is skipped and the empty map
		// is returned.
		if (inputStream != null) {
			try {
				// load properties out of the setting file
				properties.load(inputStream);
			} catch (IOException e) {
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to load data from '" + trustedSitesIni + "' \n" + e.getStackTrace().toString());
			}
		}

		return properties;
	}

	/**
	 * Returns true only when writing throws IOException. It returns false after a successful
	 * write, and also when the file could not be opened.
	 */
	public Boolean storeSavedSites(Properties properties) {
		
		String trustedSitesIni = getDefaultIniFileName();

		// print the file full path for debug reasons
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Trusted sites ini placed at '" + trustedSitesIni + "'");

		FileOutputStream outputStream = null;
	
		// try to open target file for writing
		try {
			outputStream = new FileOutputStream(trustedSitesIni);
		} catch (FileNotFoundException e2) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to open file '" + trustedSitesIni + "' \n" + e2.getStackTrace().toString());
		}
		
		if (outputStream != null) {
			try {
				// A null comment writes no comment line of its own. Properties.store still writes
				// its timestamp line first.
				properties.store(outputStream, null);
				return new Boolean(false);
			} catch (IOException e) {
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to store data to '" + trustedSitesIni + "' \n" + e.getStackTrace().toString());
				return new Boolean(true);
			}
		}
		
		// default return value
		return new Boolean(false);
	}
}
