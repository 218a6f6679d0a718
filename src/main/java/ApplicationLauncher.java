import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ApplicationLauncher class contains all the logic to launch applications
 */
public class ApplicationLauncher implements FFProfileOperations {

    public static final int STANDARD = 0;
    public static final int URL_APP = 1;
    public static final int JAVA_EMBD = 2;
    public static final int WIN_EMBD = 3;
    public static final int LINUX_EMBD = 4;
    public static final int MAC_EMBD = 5;

    public final static int SEND_URL_IN_RESPONSE_DATA = 10001;
    public static final String EMB_TelnetSSH25 = "jta25.jar";
    public static final String EMB_TelnetSSH20 = "jta20.jar";
    public static final String EMB_RDP = "properJavaRDP.jar";
    public static final String EMB_RDP10 = "properJavaRDP10.jar";
    private static final String APIJACK_CLASS_NAME = "com.checkpoint.apijack.APIJack";
    public static final String SECURE_ARGS_PREFIX = "__SECURE__ARGS__";

    private Hashtable links = null;
    ApplicationVerifier av = null;
    PackageVerifier pv = null;
    Vector path = null;
    private FFProfilesPool FF_profilesPool = null;
    private String FFProfileCreationCmd;

    public ApplicationLauncher() {
        links = new Hashtable();

        av = new ApplicationVerifier(this);
        pv = new PackageVerifier();
        path = new Vector();
    }

    @Override
    public void finalize() {
        if (av != null)
            av.finalize();

        av = null;
    }

    /**
     * appends all .lnk files from recursive directories - adds them to hash.
     * @param name
     */
    public void appendLinksToHash(String name, boolean recursion) {
        File file = new File(name);
        if (file == null) {
            CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "File :" + name + " not found");
            return;
        }

        if (file.isDirectory() && recursion) {
            String list[] = file.list();
            if (list == null) {
                CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Can't get directory listing for:" + name);
                return;
            }
            for (int i = 0; i < list.length; i++)
                appendLinksToHash(name + File.separator + list[i], recursion);
        } else if (name.endsWith(".lnk") && file.isFile()) {
            links.put(file.getName().toLowerCase(), file.getAbsolutePath());
        }
    }

    /**
     * Appends all .app files from recursive directories - adds them to hash.
     * Example:
     *   Given $name=/Applications, links would contain:
     *       /Applications/Terminal.app
     *       /Applications/TextEdit.app
     *       ...
     *       /Applications/Internet Connect.app
     * @param name
     */
    public void appendMacLinksToHash(String name) {
        File file = new File(name);
        if (name.endsWith(".app")) {
            links.put(file.getName().toLowerCase(), file.getAbsolutePath());
        } else if (file.isDirectory()) {
            String[] list = file.list();
            if (list == null) {
                return;
            }
            for (int i = 0; i < list.length; i++) {
                appendMacLinksToHash(name + File.separator + list[i]);
            }
        }
    }

    public void appendWindowsStartMenu() {
        String startMenu = CpIs.getFolderPath(CpIs.CSIDL_STARTMENU);
        String desktop = CpIs.getFolderPath(CpIs.CSIDL_DESKTOPDIRECTORY);
        String commonStartMenu = CpIs.getFolderPath(CpIs.CSIDL_COMMON_STARTMENU);
        String commonDesktop = CpIs.getFolderPath(CpIs.CSIDL_COMMON_DESKTOPDIRECTORY);

        if (startMenu != null && startMenu.length() > 0)
            appendLinksToHash(startMenu, true);
        else
            CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Failed to get startMenu folder");

        if (desktop != null && desktop.length() > 0)
            appendLinksToHash(desktop, false);
        else
            CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Failed to get desktop folder");

        if (commonStartMenu != null && commonStartMenu.length() > 0)
            appendLinksToHash(commonStartMenu, true);
        else
            CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Failed to get commonStartMenu folder");

        if (commonDesktop != null && commonDesktop.length() > 0)
            appendLinksToHash(commonDesktop, false);
        else
            CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Failed to get commonDesktop folder");
    }

    public void appendMacStartMenu () {
        appendMacLinksToHash("/Applications");
        appendMacLinksToHash(System.getProperty("user.home") + "/Desktop");
    }

    public void appendPath() {
        boolean isWindows = CpIs.isWindows();
        String pathKey = isWindows ? "Path" : "PATH";
        String delimiter = isWindows ? ";" : ":";
        String pathValue = Locale.getDefault().getLanguage().equalsIgnoreCase("tr") ?
                CpIs.getEnvNoCaseChange(pathKey) : CpIs.getEnv(pathKey);
        StringTokenizer st = new StringTokenizer(pathValue, delimiter);
        List<String> sysnativeList = new ArrayList<String>();
        boolean addSysnative = isWindows && CpIs.isWin64Bit()
                && System.getProperty("sun.arch.data.model").contains("32");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            path.addElement(token);
            if (addSysnative && token != null && token.matches("(?i:.*SYSTEM32.*)")) {
                sysnativeList.add(token.replaceAll("(?i:SYSTEM32)", "sysnative"));
            }
        }
        path.addAll(sysnativeList);
    }

    public String getLinkByName(String name) {
        return (String) links.get(name);
    }

    private String my_ugly_code_decode(byte[] s) {
        String fn = "my_ugly_code_decode ";
        CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, fn + " start... ");

        try {
            Unsigned_Byte[] before = Unsigned_Byte.getUnsignedByteArrFromByteArr(s);
            Unsigned_Byte[] key = Unsigned_Byte.getByteArrFromStr("ddsy0r");
            Ugly_code.ugly_code(key, before, before.length, 1);
            String after_deobsfuscation = Unsigned_Byte.fromByteArrToStr(before);
            return after_deobsfuscation;
        } catch (IllegalArgumentException e) {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, fn + " IllegalArgumentException");
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, fn + " UnsupportedEncodingException");
            e.printStackTrace();
        }
        CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, fn + " unhandled exception ");
        return "";
    }

    private String getRealArgsFromSecureArgs(String secureArgs) {
        String fn = "getRealArgsFromSecureArgs";

        String encodedArgs = secureArgs.substring(SECURE_ARGS_PREFIX.length());
        byte[] _base64DecodeByteArray = Base64.decodeByteArray(encodedArgs.toCharArray());
        String uglyDecodedArgs = my_ugly_code_decode(_base64DecodeByteArray);

        return uglyDecodedArgs;
    }

    /**
     * runByName launch application
     * @param name
     * @param args
     * @param appType
     * @param appLaunchCmd
     * @return
     */
    public int runByName(String name, String args, int appType, String appLaunchCmd) {

        if (args == null) {
            args = "";
        }
        //check if args are in their 'Secure' form
        if (args.startsWith(SECURE_ARGS_PREFIX)) {
            try {
                args = getRealArgsFromSecureArgs(args);
            } catch (IllegalArgumentException E) {
                args = "";
                CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "runByName: fail to 'getRealArgsFromSecureArgs' IllegalArgumentException: " + E.getMessage());
            } catch (Exception E) {
                args = "";
                CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "runByName: fail to 'getRealArgsFromSecureArgs' Exception: " + E.getMessage());
            }
        }
        //don't allow null appLaunchCmd
        if (appLaunchCmd == null) {
            appLaunchCmd = "";
        }

        name = name.trim();

        ApplicationPath appPath = getCmdPath(name, appType);
        if (appPath == null || appPath.getPath() == null) {
            CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Application is not installed: " + name);
            return 0;
        }
        String shortCmd = appPath.getPath();

        //SNXNM
        boolean isSNXNM = (appLaunchCmd.length() <= 0) ? true : false;

        //hack to allow RDP file execution
        if (!isSNXNM && shortCmd.toLowerCase().endsWith(".rdp") && CpIs.isWindows()) {
            String windir = CpIs.getEnv("windir");
            if (windir == null || 0 == windir.length()) {
                CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "launchApp: failed to find the windows directory");
                return 0;
            }
            args = shortCmd + " " + args;
            shortCmd = windir + "\\System32\\mstsc.exe";
        }

        CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Verifying " + shortCmd);

        int ret = 0;
        if (appType != STANDARD && appType != URL_APP)
            ret = 1;

        //SNXNM
        if (ret != 1)
            ret = av.isAppApproved(shortCmd, name, appType, args, appLaunchCmd);

        if (ret == 1) {
            if (appPath.isWow64()) {
                CpIs.Wow64RedirectOff();
            }

            ret = launchApp(shortCmd, name, appType, args, appLaunchCmd);
            if (appPath.isWow64()) {
                CpIs.Wow64RedirectRestore();
            }

        }
        return ret;
    }

    /**
     * launchApp - launch application
     * @param shortCmd
     * @param name
     * @param appType
     * @param args
     * @param appLaunchCmd   SNXNM - empty in the SNXNM case
     * @return
     */
    public int launchApp(String shortCmd, String name, int appType, String args, String appLaunchCmd) {
        try {
            String cwd = "";

            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "launchApp: started");

            byte[] utf8Bytes = args.getBytes("UTF8");
            args = new String(utf8Bytes, "UTF8");

            if (CpIs.isWindows()) {
                //must work out the current working directory
                //  so that cmd shell will not reset it to windows\system32
                int place = shortCmd.lastIndexOf('\\');
                if (place >= 0) {
                    cwd = shortCmd.substring(0, place);
                    CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "launchApp: current working directory " + cwd);
                }
            }

            CpIs.getCShell();

            //SNXNM
            boolean isSNXNM = (appLaunchCmd.length() <= 0) ? true : false;

            if (appType == JAVA_EMBD && name.toLowerCase().equals(EMB_TelnetSSH20)
                    && !shortCmd.endsWith("jview.exe")) {
                name = EMB_TelnetSSH25;
            }

            // use the newer version of RDP for non-windows platforms. the jar file
            // in the package is properJavaRDP10.jar while Windows gets properJavaRDP.jar.
            if (!CpIs.isWindows() && appType == JAVA_EMBD && name.equals(EMB_RDP)) {
                name = EMB_RDP10;
            }

            //3270 emulator: use the class from the ui package
            if (appType == JAVA_EMBD && args.startsWith("com.jagacy.gui.Swing3270")) {
                args = "com.jagacy.ui.Swing3270";
            }

            String lshortCmd = new String(shortCmd);
            lshortCmd = lshortCmd.toLowerCase();

            if (!isSNXNM &&
                    lshortCmd.endsWith("firefox.exe") &&
                    CpIs.isWindows()) {
                //  -no-remote starts a separate FireFox instance
                FFProfileCreationCmd = appLaunchCmd + " \"" + shortCmd + "\"  -no-remote -CreateProfile ";

                if (FF_profilesPool == null) {
                    FF_profilesPool = new FFProfilesPool(this);
                }

                args = new String(" -p ") + FF_profilesPool.acquireProfile() + new String(" ") + args;
            }

            if (!isSNXNM &&
                    lshortCmd.endsWith("iexplore.exe") &&
                    CpIs.isWindows() &&
                    CpIs.isIEHigherThan7()) {
                args = new String("-nomerge ") + args;
            }

            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "launchApp: args length " + args.length());

            if (!isSNXNM &&
                    lshortCmd.endsWith("chrome.exe") &&
                    CpIs.isWindows()) {
                args = new String("--user-data-dir=%TEMP%\\SNXAC\\chrome\\userdata ") + args;
            }

            //if this is vista and native ftp - use cmd line ftp client
            //but with codebase one and not the one existing in the system
            if (!isSNXNM &&
                    CpIs.isNativeFTP(lshortCmd) &&
                    CpIs.isVista()) {
                String file_url = CpIs.getCodeBase() + CpIs.CSHELL_FTP_NAME;

                boolean downloanSuccessful = false;
                if (CpIs.getCShell() instanceof CShell) {
                    downloanSuccessful = CpIs.downloadFile(file_url, CpIs.getConfPath(), CpIs.CSHELL_FTP_NAME);
                } else if (CpIs.getCShell() instanceof StandAloneCShell) {
                    downloanSuccessful = CShellServerUtils.downloadFile(file_url, CpIs.getConfPath(), CpIs.CSHELL_FTP_NAME);
                }
                if (downloanSuccessful) {
                    CpIs.tderror(CpIs.TdTopicComponent, 2, 0, file_url + " successfully downloaded");
                    shortCmd = CpIs.getConfPath() + File.separator + CpIs.CSHELL_FTP_NAME;
                } else {
                    CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to download " + file_url);
                }
            }

            String[] RunningCommand;

            if (CpIs.isWindows()) {
                RunningCommand = new String[1];
                RunningCommand[0] = getWinCommand(shortCmd, name, appType, args, appLaunchCmd, isSNXNM);

            } else if (CpIs.isMac()) {
                RunningCommand = getMacCommand(shortCmd, name, appType, args, appLaunchCmd, isSNXNM);
            } else {
                RunningCommand = getLinuxCommand(shortCmd, name, appType, args, appLaunchCmd, isSNXNM);
            }

            if (appType != STANDARD) //all non-standard application types
            {
                String sig_package_file = CpIs.getConfPath() +
                        File.separator +
                        name +
                        ".sig";

                String ver_package_file = CpIs.getConfPath() +
                        File.separator +
                        name;

                boolean downloanSuccessful = false;
                if (CpIs.getCShell() instanceof CShell) {
                    downloanSuccessful = CpIs.downloadFile(CpIs.getCodeBase() + "/" + name, CpIs.getConfPath(), name + ".sig");
                } else if (CpIs.getCShell() instanceof StandAloneCShell) {
                    downloanSuccessful = CShellServerUtils.downloadFile(CpIs.getCodeBase() + "/" + name, CpIs.getConfPath(), name + ".sig");
                }
                if (!downloanSuccessful) {
                    return 0;
                }

                if (!verifyEmbeddedPackageAndRun(sig_package_file,
                                                 CShell.class.getResourceAsStream("pub"),
                                                 ver_package_file, RunningCommand)) {
                    CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to verify " + ver_package_file);
                    CpIs.deleteFile(sig_package_file);
                    return 0;
                } else {
                    CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Verified " + CpIs.getConfPath() +
                                 File.separator +
                                 name);
                    CpIs.deleteFile(sig_package_file);
                }
            }
            //SNXNM
            else if (isSNXNM && CpIs.isWindows()) {
                //launchApp - calling ShellExecuteA
                CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, " about to CpIs.shellExecute...");
                CpIs.shellExecute(shortCmd, args);
            } else {
                //MAC SNXNM, LINUX, WINDOWS APDU CMD
                CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, " about to CpIs.RunCommand...");
                CpIs.RunCommand(RunningCommand, cwd);
            }

        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "Failed to execute " + shortCmd);
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    /**
     * Returns the execution string for Windows.
     * @param shortCmd  :Windows path of file to be launched.
     * @param name      :Name of embedded jar.
     * @param appType   :LINUX_EMBD, MAC_EMBD, JAVA_EMB, STANDARD
     * @param args      :Command parameters.
     * @return
     */
    String getWinCommand(String shortCmd, String name, int appType, String args, String appLaunchCmd, boolean isSNXNM) {
        String toExec = null;
        if (appType == JAVA_EMBD) {
            args = "-cp \"" + CpIs.getConfPath() + File.separator + name + "\" " + args;
        }
        if (isSNXNM) { //SNXNM
            toExec = "cmd /c start \"" + shortCmd + "\" \"" + shortCmd + "\" " + args;
        } else { //launched through appLaunchCmd
            toExec = appLaunchCmd + " \"" + shortCmd + "\" " + args;
        }
        return toExec;
    }

    /**
     * Returns the command string for Mac, for execution by Process:exec(cmd)
     * @param shortCmd
     * @param name
     * @param appType
     * @param args
     * @return
     */
    String[] getMacCommand(String shortCmd, String name, int appType, String args, String appLaunchCmd, boolean isSNXNM) {
        String[] toExec = null;

        if (appType == JAVA_EMBD) {
            ArrayList<String> command = new ArrayList<String>(4);
            command.add(shortCmd);
            command.add("-cp");
            if (isSNXNM) { //SNXNM
                command.add(CpIs.getConfPath() + File.separator + name);
            } else {
                command.add(appLaunchCmd.split(" ")[1] + ":" + CpIs.getConfPath() + File.separator + name);
                command.add(APIJACK_CLASS_NAME);
            }
            if (args != null) {
                for (String arg : args.split(" ")) {
                    command.add(arg);
                }
            }
            return command.toArray(new String[command.size()]);
        } else { // non-Java application types
            if (args.indexOf(" ") >= 0) {
                shortCmd = escapeWhitespace(shortCmd);
            }
            if (isSNXNM) { //SNXNM
                if (args.length() <= 0) {
                    toExec = new String[2];
                    toExec[0] = "open";
                    toExec[1] = shortCmd;
                    return toExec;
                } else {
                    if (shortCmd.endsWith(".app")) {
                        toExec = new String[2];
                        toExec[0] = shortCmd + "/Contents/MacOS" + shortCmd.substring(shortCmd.lastIndexOf(47), shortCmd.lastIndexOf(".app"));
                        toExec[1] = args;
                    } else {
                        toExec = new String[6];
                        toExec[0] = "osascript";
                        toExec[1] = "-e";
                        toExec[2] = "tell application \"Terminal\" to do script \"";
                        toExec[3] = shortCmd;
                        toExec[4] = args;
                        toExec[5] = "; exit\"";
                    }
                }
            } else if (!isSNXNM) {
                toExec = new String[3];
                toExec[0] = shortCmd;
                toExec[1] = appLaunchCmd;
                toExec[2] = args;
            }
        }
        return toExec;
    }

    /**
     * Returns the command string for Linux, for execution by Process:exec(cmd)
     * @param shortCmd
     * @param name
     * @param appType
     * @param args
     * @param appLaunchCmd
     * @param isSNXNM
     * @return
     */
    String[] getLinuxCommand(String shortCmd, String name, int appType, String args, String appLaunchCmd, boolean isSNXNM) {
        if (appType == JAVA_EMBD) {
            ArrayList<String> command = new ArrayList<String>(4);
            command.add(shortCmd);
            command.add("-cp");
            if (isSNXNM) { //SNXNM
                command.add(CpIs.getConfPath() + File.separator + name);
            } else {
                command.add(appLaunchCmd.split(" ")[1] + ":" + CpIs.getConfPath() + File.separator + name);
                command.add(APIJACK_CLASS_NAME);
            }
            if (args != null) {
                for (String arg : args.split(" ")) {
                    command.add(arg);
                }
            }
            return command.toArray(new String[command.size()]);
        } else { // non-Java application types
            if (args.indexOf(" ") >= 0) {
                shortCmd = escapeWhitespace(shortCmd);
            }
            if (isSNXNM) { //SNXNM
                if (args.length() > 0) {
                    String[] toExec = new String[4];
                    toExec[0] = "xterm";
                    toExec[1] = "-e";
                    toExec[2] = shortCmd;
                    toExec[3] = args;
                    return toExec;
                } else {
                    String[] toExec = new String[3];
                    toExec[0] = "xterm";
                    toExec[1] = "-e";
                    toExec[2] = shortCmd;
                    return toExec;
                }
            } else if (!isSNXNM) {
                String[] toExec = new String[1];
                toExec[0] = "";
                return toExec;
            }
        }
        return null;
    }

    /**
     * Escapes whitespaces in given string.  The command string is meant to be passed to the OS to be executed
     * as is.  In this kind of case, whitespaces in command must be escaped.
     * @param str (e.g. /opt/my app/run)
     * @return   escaped string (e.g. /opt/my\ app/run)
     */
    String escapeWhitespace(String str) {
        String escapedStr = "";
        if (str.indexOf(" ") >= 0 ) {
            escapedStr = str.replaceAll(" ", "\\\\ ");
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "Escaped whitespace in " + escapedStr);
            return escapedStr;
        }
        return str;
    }

    /**
     * Builds the class path arguments for an embedded Java package.
     * @param name
     * @param args
     * @param isSNXNM
     * @return
     */
    String getCpForJavaEmbd(String name, String args, boolean isSNXNM) {
        if (isSNXNM) { //SNXNM
            args = "-cp " + CpIs.getConfPath() + File.separator + name + " " + args;
        } else {
            args = ":" + CpIs.getConfPath() + File.separator + name + " " + APIJACK_CLASS_NAME + " " + args;
        }
        return args;
    }

    public boolean isAvailable(String name, int appType) {
        ApplicationPath path = getCmdPath(name, appType);
        return (path != null && path.getPath() != null);
    }

    /**
     * Returns the path of the executable for the given application name.
     * @param name      : Name of application or embedded jar.
     * @param appType   :LINUX_EMBD, MAC_EMBD, JAVA_EMB, STANDARD
     * @return
     */
    private ApplicationPath getCmdPath(String name, int appType) {
        try {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "getCmdPath: " + name + " " + appType);
            if (appType == JAVA_EMBD) {
                ApplicationPath ret = getCmdPath(
                        CpIs.isWindows() ? "javaw.exe" : "java",
                        STANDARD);
                //Check if there is J++ file (wjview.exe) which we can use
                if (CpIs.isWindows() && (ret == null || ret.getPath() == null) &&
                        name.equalsIgnoreCase(EMB_TelnetSSH20))
                    ret = getCmdPath("wjview.exe", STANDARD);
                return ret;
            } else if (appType == JAVA_EMBD || appType == STANDARD) {
                String link = null;

                if (CpIs.isWindows()) {
                    link = getLinkByName(name.toLowerCase() + ".lnk");
                } else if (CpIs.isMac()) {
                    link = getLinkByName(name.toLowerCase().endsWith(".app") ?
                            name.toLowerCase() : name.toLowerCase() + ".app");
                }
                if (link != null) {
                    CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "getCmdPath: link");
                    return new ApplicationPath(link);
                }
                if (CpIs.IsFileExists(name) ||
                        (name.startsWith("\\\\"))) {
                    CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "getCmdPath: File:" +
                            new File(name).getAbsolutePath());
                    return new ApplicationPath(new File(name).getAbsolutePath());
                }

                //WOW64
                if (CpIs.isWindows() && CpIs.isWin64Bit()) {
                    String fileName = new String();

                    CpIs.Wow64RedirectOff();

                    if (CpIs.IsFileExists(name)) {
                        CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,
                                     "getCmdPath: File:" +
                                     new File(name).getAbsolutePath()
                                     + ", using WOW64");
                        fileName = new File(name).getAbsolutePath();
                    }

                    CpIs.Wow64RedirectRestore();
                    if (fileName.length() > 0) {
                        return new ApplicationPath(fileName, true);
                    }
                }

                if (name.equalsIgnoreCase("java") || name.equalsIgnoreCase("javaw.exe")) {
                    String JavaBinHome = new String(System.getProperty("java.home") + File.separator + new String("bin"));
                    if (CpIs.IsFileExists(JavaBinHome + File.separator + name))
                        return new ApplicationPath(JavaBinHome + File.separator + name);
                }

                for (int i = 0; i < path.size(); i++)
                    if (CpIs.IsFileExists(path.elementAt(i) + File.separator + name)) {
                        CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "getCmdPath: path" +
                                     path.elementAt(i) + File.separator + name);
                        return new ApplicationPath(path.elementAt(i) + File.separator + name);
                    }

                name = CpIs.echo(name);
                if (CpIs.IsFileExists(name)) {
                    CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "getCmdPath: echo");
                    return new ApplicationPath(name);
                }
            } else if ((appType == LINUX_EMBD && CpIs.isLinux())
                    || (appType == MAC_EMBD && CpIs.isMac())
                    || (appType == WIN_EMBD && CpIs.isWindows())) {
                return new ApplicationPath(CpIs.getConfPath() + File.separator + name);
            } else {
                return null;
            }
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "Failed to get cmd path " + name);
        }
        CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "getCmdPath: null");
        return null;
    }

    public int runByURL(String url, boolean isISB, String appLaunchCmd) {
        try {
            if (av.isOtherAppApproved(url) == 1) {
                CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "approved url: " + url);

                if (CpIs.isWindows()) {

                    CpIs.RunCommand("cmd /c start " + url);

                    return 1;
                }
                else { //MAC and LINUX
                    if (url.indexOf("://") == -1) {
                        url = "http://" + url;
                    }

                    CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,
                            "Requesting that the browser show the Web page " + url +
                                    " in a new unnamed top-level window");

                    if (CpIs.getCShell() instanceof CShell) {
                        ((CShell) CpIs.getCShell()).getAppletContext().showDocument(new URL(url), "_blank");
                        return 1;
                    }
                    return SEND_URL_IN_RESPONSE_DATA;
                }
            } else {
                CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "url not approved!");
                return -1;
            }
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "Failed to launch URL " + url);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Executes the command string after signature validation on the file to be executed.
     * Verifies signature of binary against input key.
     * @param inputFileName    Jar file of executable (ex. jta20.jar).
     * @param key              Public key of signing.
     * @param outputFileName   Path of target file (ex. conf\jta20.jar)
     * @param RunningCommand   Command string to be executed.
     * @return true when the package verified and was copied to outputFileName and run, false otherwise
     */
    public boolean verifyEmbeddedPackageAndRun(String inputFileName,
                                               InputStream key,
                                               String outputFileName,
                                               String RunningCommand[]) {
        CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Trying to verify Embedded Package " +
                     inputFileName);

        if (CpIs.verifyPackage(inputFileName, key, outputFileName)) {
            CpIs.RunCommand(RunningCommand);
            return true;
        } else {
            return false;
        }
    }

    // FF Profile ops.

    private String GetFFDefaultProfilePath() {
        return GetFFCreatedProfilePath("default");
    }

    private String GetFFCreatedProfilePath(final String SNXProfileName) {
        String path = GetFFProfilesPath();
        path = path +"\\";

        File FFProfileDir = new File(GetFFProfilesPath());
        File[] FilesAtProfilesDir = FFProfileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(SNXProfileName);
            }
        });

        if (FilesAtProfilesDir.length > 0)
        {
            path = path + FilesAtProfilesDir[0].getName();
            return  path;
        }

        return null;
    }

    @Override
    public void CreateProfile(String profileName) {
        try {
            System.out.println("Creating " + profileName);
            Process creation = Runtime.getRuntime().exec(FFProfileCreationCmd + profileName);
            creation.waitFor();
            creation.destroy();

            //Copy
            {
                GetFFProfilesPath().substring(0, GetFFProfilesPath().length() - 8);

                //exclude file for xcopy
                PrintWriter exclude_list_file_w = new PrintWriter(new BufferedWriter(new FileWriter(GetFFProfilesPath() + "\\" + "elf.txt")));
                exclude_list_file_w.println("sessionstore.js");
                exclude_list_file_w.close();

                String ff_cmd = CpIs.getEnv("windir") + "\\system32\\xcopy.exe /seqcy /exclude:elf.txt";
                ff_cmd = ff_cmd + " \"";
                ff_cmd = ff_cmd + GetFFDefaultProfilePath();
                ff_cmd = ff_cmd + "\" \"";
                ff_cmd = ff_cmd + GetFFCreatedProfilePath(profileName);
                ff_cmd = ff_cmd + "\"";

                Process copy = Runtime.getRuntime().exec(ff_cmd, null, new File(GetFFProfilesPath()));
                copy.waitFor();
                copy.destroy();
            }
        } catch (Exception E) {
            System.out.println("Failed to create profile: " + E.getMessage());
        }
    }

    @Override
    public void DeleteProfile(final String profileName) {
        //get creating profile
        File FFProfileDir = new File(GetFFProfilesPath());
        File[] FFSNXAMDirs = FFProfileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(profileName);
            }
        });

        if (FFSNXAMDirs.length > 0) {
            String deldir = GetFFProfilesPath() + "\\" + FFSNXAMDirs[0].getName();
            CpIs.deleteDir(deldir);
        }
    }

    public void shutdown() {
        if (FF_profilesPool != null) {
            FF_profilesPool.removeAllProfiles();
        }
    }

    @Override
    public String GetFFProfilesPath() {
        return CpIs.GetAppDataPath() + "\\Mozilla\\Firefox\\Profiles";
    }

    /**
     *
     * @param count
     * @param apps the string names of the application
     */
    public void setPopApplications(int count, String[] apps) {
        CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "setPopApplications - start [" + count + "]");
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ApplicationPath expandedNamePath = getCmdPath(apps[i], STANDARD);
                if (expandedNamePath != null && expandedNamePath.getPath() != null) {
                    CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,
                                 "setPopApplications: expanded is " + expandedNamePath.getPath());
                    av.ApproveApp(expandedNamePath.getPath());
                } else { //use name as is
                    CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,
                                 "setPopApplications: could not expand app: " + apps[i] + " adding as is");
                    av.ApproveApp(apps[i]);
                }
            }
        }
    }
}
