import java.io.File;

/*-----------------------------------------------------------

                                    CSPComponent class

 Description:

 This class contains all the relevent elements and operations needed to dynamically
 download, verify, install and initialize a connect time component.
------------------------------------------------------------*/

public abstract class CSPComponent extends DVIComponent
{
    public static final int MOD_NOT_FOUND        = 1;
    public static final int MOD_NOT_VERIFIED     = 2;

    public static final String PACKAGE_DIR = "CSHELL";
    public String m_PackageExe = "";
    public String m_RegisterCbFunc = "";
    public String m_PackageDepend = "";
    public String m_PackageNotifyOnClose = "";

   /**
    * A fixed 100 slots, allocated whether or not that many are used.
    */
   protected String[] m_PackageFiles = new String[100];

    protected String compURL = "";
    protected String packageName = "";

    protected boolean m_ConfigInitialized = false;

    public CSPComponent(String packageName,int version,String compURL)
    {
        super(version);
        this.compURL = compURL;
        this.packageName = packageName;
    }

    protected String GetPackagePath()
    {
        // For example, package "p" at version 3 becomes <temp>/CSHELL/p/3, so each version gets
        // its own directory.
        return CpIs.GetTempPath() + File.separator + PACKAGE_DIR + File.separator + packageName + File.separator + version;
    }

    protected String GetPackageURL()
    {
        // Joined with a single "/", so compURL is expected without a trailing slash.
        String package_url = compURL + "/" + GetPackageShortFilename();

        return package_url;
    }

    protected abstract String GetPackageShortFilename();

    protected String GetPackageLocalFilename()
    {
        return GetPackagePath() + File.separator + GetPackageShortFilename();
    }

    protected String GetPackageExe()
    {
        return GetPackagePath() + File.separator + m_PackageExe;
    }

    /*----------------------------------------------------------------------------------------
        Method Name: getInstallationDependency

        Description:
            returns a cshell component object that is needed to bring the cshell to the
            minimum precedence ability that we need in order
            to install cshell compoent in effective way
            be forced:
            1. us\er selection
            2. amount of avalible clients  *
        Parameters:
           None

        Returns:
            CshellComponent or null
    ----------------------------------------------------------------------------------------*/
    public Object getInstallationDependency()
    {
        // The empty string means no dependency; the field defaults to "" so that equals is called
        // on a non-null value.
        if (this.m_PackageDepend.equals(""))
        {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, " No Package dependency");
            return null;
        }

        // "SNXAM" is the only dependency handled; any other value returns null.
        if (this.m_PackageDepend.equals("SNXAM"))
        {
            Integer select_ret = null;
            ClientDirector clientDirector = cShell.get_clientDirector();

            if (clientDirector ==null)
            {
                CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Can not access Clientdirector");
                return null;
            }

            select_ret = clientDirector.selectClient(new Integer(cShell.get_selected_client()), new Integer(cShell.get_snxnm_version_to_install()), new Integer(cShell.get_snxam_version_to_install()));

            // A non-zero result is only logged; the used-client check below still decides the
            // outcome.
            if (select_ret.intValue() != 0)
            {
                CpIs.tderror(CpIs.TdTopicCShell, 4, 0,  "Failed to select client mode");
            }

            // A dependency object is returned only when the director has settled on SNXAM.
            if (cShell.get_used_client() == ClientDirector.SNXAM)
            {
                SNXAMComponent BB =new SNXAMComponent(cShell.get_snxam_version_to_install());
                return BB;
            }
        }

        return null;
    }

/*-----------------------------------------------------------

                                        getInstallationDependency

     Parameters:



     Description:

     This method returns a connect time module installation dependency.
 ------------------------------------------------------------*/

    public boolean ShouldDownloadAndInstall(
    )

    {
        // When the configuration cannot be read, the component is downloaded again.
        if (!initConfig())
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "Failed to Init Config - Returning true");
            return true;
        }

        if (this.isLocalVersionOK())
       {
            // A failure here is only logged; an acceptable local version still skips the download.
            if (!this.doInstallationDependency())
            {
                CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "Failed to handle precedence operations");
            }
            return false;
        }
        else
            return true;
    }

/*-----------------------------------------------------------

                                    ShouldDownloadAndInstall

     Parameters:



     Description:

     This method checks if the local component need to be downloaded from the network.
 ------------------------------------------------------------*/

    protected boolean Install(
    )

    {
        boolean ret = CpIs.ExtractAllPackageFiles(GetPackageLocalFilename(), GetPackagePath());
        // The downloaded archive is deleted even when extraction fails, so a retry must download
        // it again.
        CpIs.deleteFile(GetPackageLocalFilename());
        return ret;
    }

    /*-----------------------------------------------------------

                                            Install

     Parameters:



     Description:

     This method extracts all package files and installs the connect time module

 ------------------------------------------------------------*/
  public boolean Uninstall(
    )

    {

        CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "Uninstall");
        // A failed removal is only logged; this method always returns true.
        if (!CpIs.deleteDir(GetPackagePath()))
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "failed to remove all files");


        return true;
    }
    /*-----------------------------------------------------------

                                        Uninstall

     Parameters:



     Description:

     This method removes connect time module installed files

 ------------------------------------------------------------*/

    public abstract int Unload(
    Boolean conn_state
    );

    public int initComponent(
    )
    {
        // Returns -1 when configuration fails; otherwise it returns whatever registerCshellCb
        // returns.
        return initConfig() ? registerCshellCb() : -1;
    }

    protected abstract boolean initConfig();
    public abstract int registerCshellCb(
    );

    public abstract int runAction( String cmd,
    String[] args
    )
    ;



}
