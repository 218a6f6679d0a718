/*
 * Sets this component's package file names and folder, and builds the command that runs its
 * package with environment settings taken from the SNXAM component.
 */
import java.io.File;

public class FFWSComponent extends SWSComponent {
    public FFWSComponent(int version) {
        super(version);

        packageName = "ffsw.jar";
        packageCabName = "ffsw.cab";
        packageDir = "FFSW";	
    }
   
    protected String GetPackagePath(){
        // The package lives under the temp path, in SWS followed by packageDir.
        return CpIs.GetTempPath()+ File.separator + "SWS" + File.separator + packageDir;
    }

    public String[] getPkgExecCmd(String args){
        CpIs.tderror(CpIs.TdTopicCShell,2,0,"FFSW - getPkgExecCmd: " + args);
        String[] to_exec = new String[2];
        // Element 0 is the executable. Element 1 holds all options as a single string.
        to_exec[0] = GetPackageExe();

        if (args == null)
            args = "";
     
        SNXAMComponent BB = new SNXAMComponent(cShell.get_snxam_version_to_install());
        // A null args becomes empty, so the string ends with `-sws" ` and nothing after. STA_DIR
        // points at the SNXAM package folder for the version the shell is to install.
        to_exec[1] = "/config=\"NonBB\" /env=\"TOUCH_FILE="+CpIs.getTouchFile()+
                "\" /env=\"STA_DIR="+BB.GetPackagePath()+"\" /env=\"STA_LIST=-gw "+CpIs.getHostAddress(CpIs.getHost())+" -sws\" "+args;

        return to_exec;
    }


}
