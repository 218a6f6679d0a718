/*
 * Manages a downloadable package kept in a folder under the temp directory: it extracts the
 * downloaded archive there, fetches two images from the code base, builds command lines for the
 * packaged executable and carries out numbered actions against it. The client mode read from
 * cShell (inherited state) drives two places: getInstallationDependency returns an SNXAMComponent
 * when that mode is in use, and getPkgExecCmd adds that component's package path and gateway
 * arguments to the command line. Every path is built from GetPackagePath, so Install must have
 * extracted the archive there before runAction can launch the executable.
 */
import java.io.File;

public
class SWSComponent extends DVIComponent implements java.awt.datatransfer.ClipboardOwner{
  /**
   * Action ids matched by runAction's switch; any other id falls through the switch and leaves the
   * result at -1.
   */
  private final int	runExeStart = 1;
  private final int	runCmd      = 2;
  private final int	setXmlFile  = 3;
  private final int	dwnldFile   = 4;
  private final int	createCmdFile = 5;
  /**
   * Compared against args.length(), so the limits count characters, not bytes.
   */
  public  final int MAX_XML_FILE = 512000;
  public  final int MAX_CMD_FILE = 512000;

  protected String	START_DIALOG_IMAGE_NAME = "StartDialog.jpg";
  protected String	CPSWS_IMAGE_NAME        = "CPSWS.jpg"        ;
  protected String	packageName             = "sws.jar"          ;
  protected String	packageCabName          = "sws.cab"          ;
  protected String	packageDir              = "SWS"              ;

  private static final String  EXE_FILE         = "CPSWS.exe"    ;
  public  static final String  XML_FILE         = "CPSWS.xml"    ;
  public  static final String  CMDLINE_FILE     = "cmdline.txt"  ;

  /**
   * Leading argument of the launch command, chosen by getPkgExecCmd from the client mode in use.
   */
  private static final String  PRE_BB           = "/config=\"BB\""   ;
  protected static final String  PRE_NO_BB        = "/config=\"NonBB\"";

  public
  SWSComponent( int first_version_to_install )
  {
    super(first_version_to_install);
  }
  
  protected
  String
  GetPackagePath()
  {
    // For example "<temp>" + separator + "SWS"; the archive, the executable, the images and the
    // XML file all live in this folder.
    return CpIs.GetTempPath() + File.separator + packageDir ;
  }

  protected
  String
  GetPackageURL()
  {
    String package_url;

    package_url = CpIs.getCodeBase();

    if (!CpIs.IsMSJVM()) {
      package_url = package_url + "/" + packageName;
    } else {
      package_url = package_url + "/" + packageCabName;
    }

    return package_url;
  }

  protected
  String
  GetPackageShortFilename()
  {
    String short_file;

    // The cab name is used only when both checks hold (Windows and the MS JVM); every other
    // combination gets the jar name.
    if (!CpIs.isWindows() || !CpIs.IsMSJVM()) {
      short_file = packageName;
    } else {
      short_file = packageCabName;
    }

    return short_file;
  }

  protected
  String
  GetPackageLocalFilename()
  {
    return GetPackagePath() + File.separator + GetPackageShortFilename();
  }

  protected
  String
  GetPackageExe()
  {
    return GetPackagePath() + File.separator + EXE_FILE;
  }

  public
  Object
  getInstallationDependency ()
  {
    Integer select_ret = null ;

    ClientDirector clientDirector = cShell.get_clientDirector() ;
    // Without a director the method returns null, the same value as the non-SNXAM case, so callers
    // cannot tell the two apart.
    if (clientDirector == null) {
      CpIs.tderror(
	 CpIs.TdTopicCShell, 4, 0, "Can not access Clientdirector");
	return null ;
    }

    select_ret = clientDirector.selectClient(
          new Integer( cShell.get_selected_client () ),
          new Integer( cShell.get_snxnm_version_to_install() ),
		       new Integer( cShell.get_snxam_version_to_install() ) );
    // A failed selection is only logged; the used-client check below still runs.
    if (select_ret.intValue() != 0) {
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to select client mode");
    }

    if (cShell.get_used_client() == ClientDirector.SNXAM) {
        SNXAMComponent BB = new SNXAMComponent(cShell.get_snxam_version_to_install());
        return BB;
    }

    return null;
  }

  public
  boolean
  ShouldDownloadAndInstall()
  {
    boolean   retval;

    retval = true;

    // A local version that passes the check means no download; the dependency step then runs, and
    // its failure is only logged and does not change the returned value.
    if (isLocalVersionOK()) {
      retval = false;
      if (doInstallationDependency()) {
	// ok
      } else {
	  CpIs.tderror(
	     CpIs.TdTopicComponent, 4, 0, "Failed to handle precedence operations");
      }
    }

    return retval;
  }

  protected	
  boolean
  Install()
  {
    boolean		ret;

    ret = false;
    
    // The extractor matches the archive format chosen by the package filename methods.
    if (!CpIs.IsMSJVM()) {
        ret = CpIs.ExtractAllPackageFiles(GetPackageLocalFilename(), GetPackagePath());
    } else {
      ret = CpIs.ExtractAllPackageFilesCab(GetPackageLocalFilename(), GetPackagePath());
    }

    // The archive is deleted whether or not extraction succeeded; the result reflects extraction
    // only, since image failures are just logged.
    CpIs.deleteFile(GetPackageLocalFilename());

    //
    // Get CPSWS and start dialog images
    //
    getImage(CPSWS_IMAGE_NAME       );
    getImage(START_DIALOG_IMAGE_NAME);

    return ret;
  }

  private
  void
  getImage(String name)
  {
    String source = "";
    String path   = "";
    String tempName = "";

    CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Try to get \"" + name + "\" image from portal.");

    source   = CpIs.getCodeBase()+name;
    path     = GetPackagePath();
    // Downloading to a ".tmp" name means an existing image is replaced only after the download
    // call reports success.
    tempName = name + ".tmp";
        
    if (!CpIs.downloadFile(source,path,tempName)){
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to download \"" + name + "\" file from \"" + source + "\".");
    } else {
      if (move(path+File.separator+tempName,path+File.separator+name,true)){
          CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Successfully have got \"" +name+ "\" image from portal.");
          return;
      }
    }

    CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to get \"" + name + "\" image.");
  } 

  private
  boolean
  move(String from,String to,boolean overwrite){
    String msg;
    File fromFile;
    File toFile;
    fromFile = new File(from);
    if (!fromFile.exists()){
        msg = "Can't move file from \""+from+"\" to \""+to+"\". Source doesn't exists";
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, msg);
        return false;
    }

    toFile = new File(to);
    // With overwrite set, the destination is deleted before the rename; if the rename then fails,
    // the old file is already gone.
    if (toFile.exists()){
        if(overwrite){
            if (!toFile.delete()){
                msg = "Can't move file from \""+from+"\" to \""+to+"\". Failed to remove destination file.";
                CpIs.tderror(CpIs.TdTopicCShell, 4, 0, msg);                
                return false;
            }
        } else {
            msg = "Can't move file from \""+from+"\" to \""+to+"\". Destination file exists.";
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, msg);            
            return false;
        }
    }
    return fromFile.renameTo(toFile);
  }

  protected
  boolean 
  Uninstall()
  {
    return true;
  }
  
  public
  String[]
  getPkgExecCmd(String args)
  {
    int usedClient = cShell.get_used_client();
    // Two elements: the executable path and one string holding all arguments, e.g. for a non-SNXAM
    // client with args "x": /config="NonBB" /env="TOUCH_FILE=<touch file>" x.
    String[] toExec = new String[2];
    toExec[0] = GetPackageExe() ;

    if (args == null){
      args = "";
    }

    if (usedClient == ClientDirector.SNXAM) {
        // Created only to read its package path, which is passed to the executable as STA_DIR.
        SNXAMComponent BB = new SNXAMComponent(cShell.get_snxam_version_to_install());

        toExec[1] = PRE_BB + " "+
                    "/env=\"TOUCH_FILE="+CpIs.getTouchFile()+"\" "+
                    "/env=\"STA_DIR="+  BB.GetPackagePath()+"\" "+
                    "/env=\"STA_LIST=-gw "+CpIs.getHostAddress(CpIs.getHost())+" -sws\" "+
                    args;
    }else{
        toExec[1] = PRE_NO_BB + " "+
                    "/env=\"TOUCH_FILE="+CpIs.getTouchFile()+"\" "+
                    args;
    }                              
    return toExec;
  }

  /**
   * Empty body; needed because runAction passes this object as the clipboard owner.
   */
  public void lostOwnership( java.awt.datatransfer.Clipboard clip, java.awt.datatransfer.Transferable transferable){

  }
  public
  int
  runAction(Integer action_id,String args)
  {
    int       ret;
    Process   p = null;

    // Stays -1 for an unknown id, an oversized or failed write, a failed launch or any exception.
    ret = -1;
    if (args == null){
      args = "";
    }
    
    try {
        // Clear the system clipboard before running the action
                java.awt.datatransfer.StringSelection stringSelection =
                    new java.awt.datatransfer.StringSelection(" ");

                    // The clipboard is replaced with a single space before every action; if this
                    // throws, no action runs and -1 is returned.
                    java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit
                                    .getDefaultToolkit().getSystemClipboard();

                    clipboard.setContents(stringSelection,this);
                    CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "setClipboardContents to null - done");


      switch (action_id.intValue()) {
      case runExeStart:
        CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "===> runExeStart: " + args);

        // Does not wait: 0 is returned as soon as the process starts.
        if ((p = CpIs.RunCommand(getPkgExecCmd(args))) == null) {
	      CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Failed to run Start Execution command");
	      break;
        }
        
        ret = 0;
        
        break;
          
      case runCmd:
        CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "===> runCmd: " + args);

        if ((p = CpIs.RunCommand(new String[]{ GetPackageExe(), args})) == null) {
          CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "Failed to run command " + action_id.toString());
          break;
        }
        
        // Blocks the caller until the executable exits and returns its exit code.
        ret = p.waitFor();
        break;

      case setXmlFile:
		CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "===> setXmlFile: " + "..." );
        // A length of exactly 512000 is still accepted; only longer data is refused.
        if (args.length() > MAX_XML_FILE) {
          CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Data size goes beyond allowed size");
        } else {
          if (CpIs.writeDataIntoFile(GetPackagePath() + File.separator + XML_FILE, args)) {
            ret = 0;
          }
        }
        
        break;

      case dwnldFile:
		// Succeeds without doing anything, so callers still get 0 for this id.
		CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "===> dwnldFile: is not supported anymore." );
        ret = 0;
        break;

      case createCmdFile:
        CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "===> createCmdFile: " + "..." );
        if (args.length() > MAX_CMD_FILE) {
          CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Data size goes beyond allowed size");
        } else {
          // Builds inline the same folder that GetPackagePath returns.
          if (CpIs.writeDataIntoFile(CpIs.GetTempPath() + File.separator + packageDir + File.separator +CMDLINE_FILE, args)) {
            ret = 0;
          }
        }
        break;
      }
    } catch (Exception e) {
        CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to run SWS action");
	    e.printStackTrace();
    }
    return ret;
  }
}
