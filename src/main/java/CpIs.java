/*
 * Static helper toolkit for the client shell: Windows-native calls forwarded to one
 * NativeFunctions instance, OS and version checks cached in lazily filled fields, file, zip and
 * stream copying, package signature and MD5 checks, environment lookup through child processes,
 * process launching, downloads, and a callback dispatcher through which native code reaches
 * JavaScript, file downloads and logging. The CShellInt stored by setCShell is the shared state
 * that callJSFunction, downloadFile, getCodeBase, getHost and CshellCallback read, so it has to be
 * set before those run. Every log call goes through tderror, which forwards only topic and text to
 * Log.info. The caches are plain static fields filled on first use, and only the Linux release
 * properties are loaded under a lock.
 */
import com.sun.jna.Function;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import sun.security.provider.DSAPublicKey;

public final class CpIs {


    /**
     * All the native wrappers below forward to this one instance, which is created when the class
     * loads; their results and their behaviour on failure are those of the NativeFunctions
     * implementation.
     */
    private static NativeFunctions nativeFunctions = new NativeFunctionsDefaultImpl(); //instance of default implementation

    static boolean isAdminWin() {
        return nativeFunctions.isAdminWin();
    }

    static String getEnvWin(String variable) {
        return nativeFunctions.getEnvWin(variable);
    }

    /**
     * The who argument takes one of the *_PLACE selectors below; isIEHigherThan7, for example,
     * passes OTHER_PLACE_HKLM.
     */
    static String getRegistryValue(int who, String keyroot, String key) {
        return nativeFunctions.getRegistryValue(who, keyroot, key);
    }

    static int setRegistryValue(int who, String keyroot, String key, String value) {
       return nativeFunctions.setRegistryValue(who, keyroot, key, value);
    }

    /**
     * The id takes the CSIDL_* values below; GetAppDataPath passes CSIDL_APPDATA when the APPDATA
     * variable is missing or empty.
     */
    static String getFolderPath(int id) {
        return nativeFunctions.getFolderPath(id);
    }

    static int shellExecute(String app, String args) {
        return nativeFunctions.shellExecute(app, args);
    }

    static boolean verifyTrust(String packageName) {
        return nativeFunctions.verifyTrust(packageName);
    }

    @Deprecated
    static boolean ExtractPackageFileCab(String package_name, String filename_to_extract, String dest_path, String extractedFile) {
        return nativeFunctions.ExtractPackageFileCab(package_name, filename_to_extract, dest_path, extractedFile);
    }

    @Deprecated
    static boolean ExtractAllPackageFilesCab(String package_name, String dest_path) {
        return nativeFunctions.ExtractAllPackageFilesCab(package_name, dest_path);
    }

    static Function getDllFunction(String path, String module, String function) {
        return nativeFunctions.getDllFunction(path, module, function);
    }

    /**
     * Takes a Function already resolved by getDllFunction, so one lookup can serve many calls; the
     * overload below resolves path, module and name again on each call.
     */
    static int callDllFunction(Function function, String[] params) {
        return nativeFunctions.callDllFunction(function, params);
    }

    static int callDllFunction(String path, String module, String function, String[] params) {
        return nativeFunctions.callDllFunction(path, module, function, params);
    }

    static int registerCshellCallback(String path, String module, String function) {
        return nativeFunctions.registerCshellCallback(path, module, function);
    }

    static int registerCshellCallback(Function function) {
        return nativeFunctions.registerCshellCallback(function);
    }

    static int FreeDll(String module) {
        return nativeFunctions.FreeDll(module);
    }

    static String GetPrivateProfileString(String AppName, String KeyName, String Default, String FileName) {
        return nativeFunctions.GetPrivateProfileString(AppName, KeyName, Default, FileName);
    }

    static String GetModuleFName() {
        return nativeFunctions.GetModuleFName();
    }

    static boolean isWin64Bit() {
        return nativeFunctions.isWin64Bit();
    }

    /**
     * Paired with Wow64RedirectRestore, which is the call that undoes this one.
     */
    static boolean Wow64RedirectOff() {
        return nativeFunctions.Wow64RedirectOff();
    }

    static boolean Wow64RedirectRestore() {
        return nativeFunctions.Wow64RedirectRestore();
    }

    static boolean KillActiveX() {
        return nativeFunctions.KillActiveX();
    }


    /////////////////////////////////////////////////////////////////////////////

    public static final String KS_FORMAT = "get_ks_%d";
    public static final int KS_LENGTH = 128;
    public static final int KS_START = 1;
    public static final int KS_END = 3;

    public static final int GENERAL_ERROR = 401;
    public static final int SNXNM_CANNOT_BE_USED_BY_THIS_USER = 701;
    public static final int INSTALLATION_FAILED = 702;
    public static final int COMMUNICATION_ERROR = 703;
    public static final int DOWNLOAD_FAILED = 704;
    public static final int FAILED_CONNECTING_THE_COMPONENT = 705;

    /**
     * Location selectors for the who argument of getRegistryValue and setRegistryValue.
     */
    public static final int GUI_PLACE              = 0;
    public static final int DAEMON_PLACE           = 1;
    public static final int OTHER_PLACE_HKLM       = 2;
    public static final int OTHER_PLACE_HKCU       = 3;
    public static final int OTHER_PLACE_HKCR       = 4;



    //
    // Defines for SHGetSpecialFolderLocation
    public static final int CSIDL_STARTMENU                          = 11;
    public static final int CSIDL_DESKTOPDIRECTORY                   = 16;
    public static final int CSIDL_COMMON_STARTMENU                   = 22;
    public static final int CSIDL_COMMON_DESKTOPDIRECTORY            = 25;
    public static final int CSIDL_APPDATA                            = 26;

    /**
     * Callback types that CshellCallback switches on; any other value does nothing and returns 0.
     */
    public static final int CB_CALL_JS_CB                            = 1;
    public static final int CB_DOWNLOAD_FILE                         = 2;
    public static final int CB_WRITE_LOG                             = 3;

    /**
     * Chunk size for the read loops in CopyFile and verifyPackage.
     */
    private static final int BUFFER_SIZE  = 4096;
    /**
     * Byte count of the DSA signature that verifyPackage expects at the very end of a package
     * file.
     */
    private static final int SIGNATURE_LEN= 46;

    private static int is_debug = -1;

    /**
     * While false, getEnv and getEnvNoCaseChange read the environment by starting a shell command
     * instead of calling getEnvWin.
     */
    private static boolean JniEnabled = false;

    /**
     * Topic labels that are passed as the first argument of tderror.
     */
    public static String TdTopicGeneral = "General";
    public static String TdTopicComponent = "Component";
    public static String TdTopicSNXAM = "SNXAppMode";
    public static String TdTopicSNXNM = "SNXNetMode";
    public static String TdTopicJNA = "JNA";
    public static String TdTopicDirector = "Director";
    public static String TdTopicLauncher = "Launcher";
    public static String TdTopicCShell = "CShell";
    public static String TdTopicProxy = "Proxy";
    public static String TdTopicMessaging = "Messaging";
    public static String TdTopicCshellPackage = "CShellPackage";
    public static String TdTopicCshellUpdate = "CShellUpdate";

    /**
     * Caches filled by GetTempPath and GetAppDataPath on their first call and returned unchanged
     * after that.
     */
    private static String temp_path = null;
    private static String app_data_path = null;

    /**
     * Tri-state caches: null means not yet computed, and the first call to the matching isXxx
     * method fills in the value.
     */
    private static Boolean isWin = null;
    private static Boolean isLnx = null;
    private static Boolean isTiger = null;
    private static Boolean isLeopard = null;
    private static Boolean isPanther =null;
    private static Boolean isElCapitanOrHigher =null;
    private static Boolean isMac = null;
    private static Boolean isI386 = null;
    private static Boolean isVista = null;
    private static Boolean isIEHigherThan7 =null;

    private static CShellInt cShell = null;

    //add consts for Message Box
    public static final int ID_YES      = 6;
    public static final int ID_NO       = 7;


    private static String defaultBrowserPath=null;
    private static String confPath = null;
    private static Boolean isUserAdmin = null;
    private static Boolean isHasSufficientPermissions = null;
    private static String touchFile = null;
    private static int m_isMsJvm = 0;

    public static int currentLogLevel = 4;
    /**
     * Filled once from /etc/os-release by getLinuxReleaseProperties; it stays empty on other
     * systems or when the load fails, so a failed load is tried again on the next call.
     */
    private static Properties LINUX_RELEASE_PROPERTIES = new Properties();

    public static final String CSHELL_FTP_NAME = "clftp.exe"; //consts for files names

    /**
     * File transferring util
     * @param src - source file name
     * @param dst - destination file name
     * @param overwrite - flag to allow overwriting destination file
     * @return
     */
    public static boolean CopyFile(String src, String dst, boolean overwrite) {
        if (!overwrite && IsFileExists(dst)) {
            return false; // opening the destination would already truncate it
        }
        // The inner CopyFile closes both streams itself, so the try block closes them a second
        // time, which does nothing to file streams that are already closed.
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            return (CopyFile(in, out, overwrite));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, for example when the source file cannot be opened.
        return false;
    }

    /**
     *
     * @param src - source Stream
     * @param dst - destination Stream
     * @param overwrite - flag to allow overwriting destination Stream
     * @return boolean - true if it managed to transfer
     */

    public static boolean CopyFile(InputStream src, OutputStream dst, boolean overwrite) {
        byte[] Buffer = new byte[BUFFER_SIZE];
        // When either stream is null, the method returns at once and the other stream is left
        // open.
        if (src == null || dst == null) {
            return false;
        }

        boolean copied = false;
        try {
            // When overwrite is false, the copy runs only if no file exists under the name
            // returned by dst.toString().
            String dst_filename = dst.toString();
            if (overwrite || !IsFileExists(dst_filename)) {
                // Each read returns up to BUFFER_SIZE bytes, and only the count actually read is
                // written, so a short last chunk is copied exactly.
                int bytes_read = src.read(Buffer);
                while (bytes_read != -1) {
                    dst.write(Buffer, 0, bytes_read);
                    bytes_read = src.read(Buffer);
                }
                dst.flush();
                copied = true;
            }
        } catch (Exception e) {
            copied = false;
        } finally {
            // Both streams are closed on every path, so callers must not use them afterwards; a
            // failure while closing returns false from finally, which replaces a true result even
            // after a full copy.
            try {
                src.close();
                dst.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return copied;
    }

    /**
     * deletes given file name
     *
     * @param filename - to be deleted
     * @return boolean - true if it succeeded
     */

    public static boolean deleteFile(String filename) {
        File f = new File(filename);
        return f.delete();
    }

    /**
     * Deletes depth first: a failed child is logged but the loop goes on, and the final delete of
     * the directory then fails because it is not empty, so the result is false. A plain file is
     * not a directory, so it skips the loop and is deleted directly.
     */
    public static boolean deleteDir(String dirname) {
        File dir = new File(dirname);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(dirname + File.separator + children[i]);
                if (!success) {
                    tderror(TdTopicGeneral, 2, 0, "Error delete file " + children[i]);
                }
            }
        }
        if (!dir.delete()) {
            tderror(TdTopicGeneral, 2, 0, "Error delete file " + dirname);
            return false;
        }
        return true;
    }

    /**
     * check if given filename exists
     *
     * @param filename
     * @return boolean - true if it exists
     */

    public static boolean IsFileExists(String filename) {
        File f = new File(filename);
        return (f.exists());
    }

    /**
     * @return boolean - true if the file is this user's and no other user may write it (always so without POSIX permissions)
     */
    public static boolean isPrivateToUser(String filename) {
        // Any exception, such as a missing file, gives false. On a file system with no POSIX view,
        // the answer is true without any check.
        try {
            Path path = Paths.get(filename);
            if (!path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                return true;
            }
            // NOFOLLOW_LINKS reads the attributes of a symbolic link itself rather than those of
            // its target, so a link owned by the user that points at someone else's file is judged
            // as the link.
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
            // Ownership is compared with the user.name property, and group or others write
            // permission makes the answer false, for example rw-rw-r-- fails while rw-r--r--
            // passes.
            return Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).getName().equals(System.getProperty("user.name"))
                    && !permissions.contains(PosixFilePermission.GROUP_WRITE) && !permissions.contains(PosixFilePermission.OTHERS_WRITE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins the toString values with single spaces, so {"a","b"} gives "a b", and a null or empty
     * array gives "".
     */
    public static String ArrayToString(Object[] array) {
        StringBuilder builder = new StringBuilder();

        String separator = "";
        if (array != null) {
            for (Object element : array) {
                builder.append(separator);
                separator = " ";
                builder.append(element.toString());
            }
        }
        return builder.toString();
    }

    public static void tderror(String topic, String msg) {
        Log.info(topic, msg);
    }

    /**
     * Level and error code are dropped here, so every message reaches Log.info whatever level the
     * caller passes.
     */
    public static void tderror(String topic, int level, int error, String msg) {
        tderror(topic, msg);
    }


    /**
     * A new formatter is built on each call, giving day/month/year with 24-hour time, for example
     * "05/03/2021 14:07:09".
     */
    public static String getTimeNow() {
        // add  formatter
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date currentTime = new Date();
        return formatter.format(currentTime).toString();
    }

    // 0 = undetermined
    // 1 = true
    // 2 = false
    /**
     *  check if MSJVM in use
     * @return - true if MSFT JVM
     */
    public static boolean IsMSJVM() {
        // Uses the tri-state m_isMsJvm, so the vendor property is read and logged only on the
        // first call.
        if (m_isMsJvm == 1) {
            return true;
        } else if (m_isMsJvm == 2) {
            return false;
        }

        String vend = System.getProperty("java.vendor");
        String ver = System.getProperty("java.version");

        tderror(TdTopicGeneral, 4, 0, "Java vendor: " + vend + " (verion " + ver + ")");

        if (vend.startsWith("Microsoft")) {
            m_isMsJvm = 1;
            return true;
        } else {
            m_isMsJvm = 2;
            return false;
        }
    }


    /**
     * gets the temp folder by OS
     *
     * @return
     * TEMP folder
     */
    protected static String GetTempPath() {
        // Computed once; later calls return the cached value even if the system properties change.
        if(temp_path != null) {
            return temp_path;
        }

        String path = System.getProperty("java.io.tmpdir");
        if(path != null) {
            // On macOS the per-user ~/Library/Caches folder replaces java.io.tmpdir.
            if(isMac()) {
                temp_path = System.getProperty("user.home");
                temp_path += "/Library/Caches";
            } else temp_path = path;
            // A trailing separator is removed so that callers can add File.separator themselves;
            // for example "/tmp/" becomes "/tmp".
            if(temp_path.endsWith(File.separator))
                temp_path = temp_path.substring(0, temp_path.length() - 1);
            return temp_path;
        }

        // This fallback runs only when java.io.tmpdir is null.
        if (isWindows()){
            temp_path = getEnv("TEMP");
        }
        else {
            temp_path = "/tmp";
        }

        return temp_path;
    }

    /**
     * Returns user app data folder according to operation system (Windows, Mac, Linux).
     *
     * @return app data folder.
     */
    protected static String GetAppDataPath() {
        if(app_data_path != null) {
            return app_data_path;
        }

        // On Windows the APPDATA variable is tried first, then the native folder lookup if it is
        // missing or empty. Any system that is neither Windows nor macOS goes to getLinuxHomeDir,
        // which throws on non-Linux systems.
        if (isWindows()){
            app_data_path = getEnv("APPDATA");
            if(app_data_path == null || app_data_path.length() == 0) {
                app_data_path = getFolderPath(CSIDL_APPDATA);
            }
        }
        else if (isMac()) {
            app_data_path = System.getProperty("user.home");
        }
        else {
            app_data_path = getLinuxHomeDir();
        }

        return app_data_path;
    }

    /**
     *
     * @param myCShell - instance of the initiator
     */
    public static void setCShell(CShellInt myCShell) {
        // Stored in a static field that the callback, download and JavaScript helpers read
        // afterwards, so the last caller to set it wins for the whole process.
        cShell = myCShell;
    }

    public static CShellInt getCShell() {
        return cShell;
    }

    /**
     * Calls JS method showErrorMsg with 3 params
     * type - the message type
     * err - the error code
     * txt - the text which will be displayed
     * @param type
     * @param error
     * @param message
     * @return
     */
    public static int showError(int type, int error, String message) {
        // The JavaScript result is parsed as a decimal string; a null or non-numeric result gives
        // 0.
        Object[] args = {new Integer(type), new Integer(error), message};
        String ret = (String)callJSFunction("showErrorMsg", args);
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses 0 as the message type.
     */
    public static int showError(int error, String message) {
        return showError(0, error, message);
    }

    /**
     * Three outcomes: with no shell the result is null; a StandAloneCShell records args under the
     * function name in its JS result map, replacing an earlier entry with the same name, and
     * returns null; only a CShell reaches the browser window through JSObject.
     */
    public static Object callJSFunction(String function, Object[] args) {
        try {
            if (cShell == null) {
                return null;
            } else if (!(cShell instanceof CShell)) {
                if (cShell instanceof StandAloneCShell) {
                    handleIcsScanFinish(function, ((StandAloneCShell)cShell).packages);
                    ((StandAloneCShell)cShell).getJSResults().put(function, args);
                }
                return null;
            }

            // The scan-finish hook runs before the JavaScript call, so the "ics" component has
            // been cleared by the time the page receives the results.
            handleIcsScanFinish(function, ((CShell)cShell).packages);
            return JSObject.getWindow((CShell)cShell).call(function, args);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Acts only on the "ics_send_scan_results" call, and only when the "ics" entry is a
     * WinCSPComponent; the instanceof test also rules out a missing entry.
     */
    private static void handleIcsScanFinish(String function, Hashtable packages) {
        if(!"ics_send_scan_results".equals(function) || packages == null) {
            return;
        }
        Object packageObject = packages.get("ics");
        if(packageObject != null && packageObject instanceof WinCSPComponent) {
            ((WinCSPComponent) packageObject).clearFunction();
        }
    }

    /**
     * Extracts a single package file
     *
     * @param package_name
     * name of the package to be extracted from
     * @param filename_to_extract
     * filename in the package to be extracted
     * @param dest_filename
     * full path to the extracted filename
     * @return boolean - true if it succeeded
     */

    public static boolean ExtractPackageFile(String package_name,
            String filename_to_extract,
            String dest_filename) {
        // Returns on the first entry whose name matches while ignoring case, so "SETUP.INI"
        // matches "setup.ini", and later entries with the same name are never read.
        ZipFile zip_file = null;

        try {
            zip_file = new ZipFile(package_name);
            Enumeration e = zip_file.entries();

            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)e.nextElement();

                if (entry.getName().toUpperCase().equals(filename_to_extract.toUpperCase())) {
                    // CopyFile closes this stream and the entry stream, so neither is closed here.
                    FileOutputStream extarcted_file = new FileOutputStream(dest_filename);
                    if (CopyFile(zip_file.getInputStream(entry), extarcted_file, true)) {
                        return true;
                    } else {
                        tderror(TdTopicGeneral, 2, 0,
                                "I/O exception has occured during d/l of the package.");
                        return false;
                    }
                }
            }
            // Logs and falls through to the final false when no entry matches.
            tderror(TdTopicGeneral, 4, 0, "File " + filename_to_extract + " not found in package " +
                    package_name);
        } catch (Exception e) {
            tderror(TdTopicGeneral, 2, 0,
                    "I/O error occcured while extracting file " + filename_to_extract +
                            " from package " + package_name + ":" + e.toString());
            e.printStackTrace();
            return false;
        } finally {
            // If closing the zip fails, the return false in finally replaces a true returned from
            // inside the loop.
            try {
                if (zip_file != null) {
                    zip_file.close();
                }
            } catch (Exception e) {
                tderror(TdTopicGeneral, 2, 0, e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * extracts the whole package
     *
     * @param package_name
     * name of the package to be extracted
     * @param dest_path
     * full path to the extracted folder
     * @return boolean - true if it succeeded
     */

    public static boolean ExtractAllPackageFiles(String package_name,
            String dest_path) {
        ZipFile zip_file = null;

        try {
            zip_file = new ZipFile(package_name);
            Enumeration e = zip_file.entries();

            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                // Resolves each entry name and requires the result to stay under the canonical
                // destination. The added separator makes sure a sibling such as "out2" cannot pass
                // as a prefix of "out". Entries like "../x" stop the whole extraction, and files
                // already written are left in place.
                if (!new File(dest_path, entry.getName()).getCanonicalPath().startsWith(new File(dest_path).getCanonicalPath() + File.separator)) {
                    tderror(TdTopicGeneral, 2, 0, "Package " + package_name + " has an entry outside its folder: " + entry.getName());
                    return false;
                }
                // Directory entries only create folders; they are not required, because file
                // entries below create their own parents.
                if (entry.isDirectory()) {
                    File dir = new File(dest_path, entry.getName());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                } else {
                    File file = new File(dest_path, entry.getName());
                    // Parents are created for each file, since a zip may list files without
                    // listing their folders first.
                    File parentDir = file.getParentFile();
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    String extracted_filename = dest_path + File.separator + entry.getName();
                    FileOutputStream extarcted_file = new FileOutputStream(extracted_filename);
                    if (!CopyFile(zip_file.getInputStream(entry), extarcted_file, true)) {
                        tderror(TdTopicGeneral, 2, 0, "Failed to extarct file " +
                                extracted_filename + " from package" +
                                package_name);
                        return false;
                    }
                }
            }
            // True only after every entry has been written; a close failure in finally still turns
            // it into false.
            return true;
        } catch (Exception e) {
            tderror(TdTopicGeneral, 2, 0,
                    "I/O error occcured while extracting files from package " +
                            package_name + ":" +
                            e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (zip_file != null) {
                    zip_file.close();
                }
            } catch (Exception e) {
                tderror(TdTopicGeneral, 2, 0, e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * 
     * @return - touch file (location for the calling to function isAdmin)
     */
    public static String getTouchFile(){
        // Built once from java.home; on non-Windows systems isAdmin uses it as its write-access
        // probe.
        if (touchFile == null){
            touchFile = System.getProperty("java.home") + File.separator + "cshell";
        }
        return touchFile;
    }

    /**
     * Checks if the user is context as admin
     *
     * @return boolean - returns true if user is admin
     */
    public static boolean isAdmin() {
        // False is stored first, so any exception leaves false cached. The answer is computed once
        // per process, and on non-Windows systems opening the file in "rw" mode creates it if it
        // does not exist.
        if(isUserAdmin == null) {
            isUserAdmin = new Boolean(false);
            try {
                if (isWindows()){
                    isUserAdmin = new Boolean(isAdminWin());
                }
                else{
                    RandomAccessFile raf = new RandomAccessFile(getTouchFile(), "rw");
                    raf.close();
                        // The operation try to open files with write access, if it does not have permission it will throw exception
                    isUserAdmin = new Boolean(true);

                }
            } catch (Exception e) {
            }
        }
        return isUserAdmin;
    }

    public static boolean isHasPermissions(){
        // True only if a temp file can be created and deleted in GetTempPath and "echo" can be
        // started. Each exception type is logged on its own, and any failure leaves the cached
        // false.
        if(isHasSufficientPermissions == null) {
            isHasSufficientPermissions = new Boolean(false);
            try {
                String filedir = GetTempPath();
                File dir = new File(filedir);
                dir.mkdirs();
                File tmpFile = File.createTempFile("CpCheck", null, dir);
                tmpFile.delete();
                RunCommand("echo");
                isHasSufficientPermissions = new Boolean(true);
            } catch (SecurityException e) {
                tderror(CpIs.TdTopicCShell, 4, 0, "Error in get_is_has_permissions (insufficient permissions): " + e.getMessage());
            } catch (IOException e) {
                tderror(CpIs.TdTopicCShell, 4, 0, "Error in get_is_has_permissions (IOException): " + e.getMessage());
            } catch (Exception e) {
                tderror(CpIs.TdTopicCShell, 4, 0, "Error in get_is_has_permissions: " + e.getMessage());
            }
        }
        return isHasSufficientPermissions;
    }

    /**
     * Looks up a public method using the exact runtime classes of the arguments. An Integer
     * argument therefore does not match an int parameter, and a parameter declared as a supertype
     * is not found. A null args array looks up a no-argument method.
     */
    public static Method getMethod(Class theClass, String methodName,
                                   Object[] args) throws Exception {
        Class classes[] = null;

        if (args != null) {
            classes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                classes[i] = args[i].getClass();
            }
        }

        return theClass.getMethod(methodName, classes);
    }

    public static Object runMethod(String className, String methodName,
                                   Object[] args) throws Exception {
        // Invoked with a null receiver, so the method found must be static.
        Method method = getMethod(Class.forName(className), methodName, args);
        return method.invoke(null, args);
    }

    public static Object runMethod(Object obj, String methodName,
                                   Object[] args) throws Exception {
        Method method = getMethod(obj.getClass(), methodName, args);
        return method.invoke(obj, args);
    }

    /**
     * Safely run method using java permissions.
     * @param obj - instance on which to run the method
     * @param methodName - self explainatory
     * @param args - self explainatory
     * @return null in case security exception, the return value otherwise
     */
    public static Object runPrivilegedMethod(final Object obj, final String methodName, final Object[] args) {
        // A null argument is matched as a String parameter, because its class cannot be read from
        // the value.
        try {
            final Class[] classes;
            if (args == null) {
                classes = null;
            } else {
                classes = new Class[args.length];

                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        classes[i] = new String().getClass();
                    } else {
                        classes[i] = args[i].getClass();
                    }
                }
            }
            final Method m = obj.getClass().getMethod(methodName, classes);

            // On that vendor's JVM the privileges are enabled explicitly and the method is invoked
            // directly; on the next vendor it is invoked with no privilege step.
            if (System.getProperty("java.vendor", "").startsWith("Netscape")) {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                return m.invoke(obj, args);
            }
            if (System.getProperty("java.vendor", "").startsWith("Microsoft")) {
                return m.invoke(obj, args);
            }

            // Everywhere else the call runs inside doPrivileged. Failures inside and outside the
            // call both print and return null, so null cannot tell a failure apart from a method
            // that returns null.
            return AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    try {
                        return m.invoke(obj, args);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean createDir(String dir_name) {
        boolean create_dir = false;
        // Strips one trailing slash or backslash, so "C:\\tmp\\" is handled as "C:\\tmp".
        if (dir_name.endsWith("\\") || dir_name.endsWith("/")) {
            dir_name = dir_name.substring(0, (dir_name.length()-1));
        }

        File dir = new File(dir_name);
        if(dir.exists()) {
            // A file that takes the name is deleted so that the directory can be created in its
            // place; an existing directory returns true without changes.
            if(!dir.isDirectory()) {
                tderror(TdTopicGeneral, 4, 0,
                        "Directory " + dir_name + " to be created is a file. Trying to delete it");
                deleteFile(dir_name);
                create_dir = true;
            }
        }
        else {
            create_dir = true;
        }

        if(create_dir) {
            tderror(TdTopicGeneral, 4, 0,
                    "Trying to create directory " + dir_name);
            boolean ret = dir.mkdirs();
            if(!ret) {
                tderror(TdTopicGeneral, 4, 0,
                        "Failed to create directory " + dir_name);
                return false;
            }
        }

        return true;
    }

    public static boolean isJava64Bit() {
        // Reads the data-model property, so a JVM that does not set it is treated as not 64-bit.
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    public static boolean isWindows() {
        if(isWin == null){
            // Lower-cased prefix test on os.name, computed once; isLinux and isMac below follow
            // the same pattern.
            String osName = System.getProperty("os.name").toLowerCase();
            isWin = new Boolean(osName.startsWith("windows"));
        }
        return isWin;
    }

    public static boolean isLinux() {
        if(isLnx == null){
            String osName = System.getProperty("os.name").toLowerCase();
            isLnx = new Boolean(osName.startsWith("linux"));
        }
        return isLnx;
    }

    public static boolean isMac(){
        if(isMac == null){
            String osName = System.getProperty("os.name").toLowerCase();
            isMac = new Boolean(osName.startsWith("mac"));
        }
        return isMac;
    }

    public static boolean isLeopard(){
        if(isLeopard == null){
            // A plain prefix test on os.version that also requires macOS; isTiger and isPanther do
            // the same with their own prefixes.
            isLeopard = new Boolean(isMac() && System.getProperty("os.version").startsWith("10.5"));
        }
        return isLeopard;
    }

    public static boolean isTiger(){
        if(isTiger == null){
            isTiger = new Boolean(isMac() && System.getProperty("os.version").startsWith("10.4"));
        }
        return isTiger;
    }

    public static boolean isPanther(){
        if(isPanther == null){
            isPanther = new Boolean(isMac() && System.getProperty("os.version").startsWith("10.3"));
        }
        return isPanther;
    }

    public static boolean isElCapitanOrHigher(){
        if(isElCapitanOrHigher == null){
            if(isMac()){
                String os_ver = System.getProperty("os.version");
                // For versions like "10.x" the number between the first and second dots is
                // compared with 11: "10.11.6" gives 11 and true, and "10.9.5" gives 9 and false.
                if (os_ver.startsWith("10.")) {
                    int minor_ver_index = os_ver.indexOf('.',3);
                    String sub_ver;
                    if(minor_ver_index > -1){
                        sub_ver = os_ver.substring(3,minor_ver_index);
                    }
                    else{
                        sub_ver = os_ver.substring(3);
                    }
                    try {
                        isElCapitanOrHigher = new Boolean(Integer.parseInt(sub_ver) >= 11);
                    }catch (Exception ignored){}
                } else {
                    // Versions without the "10." prefix count by their major number, so "11.2"
                    // gives true.
                    try { // macOS 11 and later
                        isElCapitanOrHigher = new Boolean(Integer.parseInt(os_ver.split("\\.")[0]) > 10);
                    }catch (Exception ignored){}
                }
            }
            // Non-Mac systems and version strings that do not parse end up with false, which is
            // cached.
            if (isElCapitanOrHigher == null){
                isElCapitanOrHigher = new Boolean(false);
            }
        }
        return isElCapitanOrHigher;
    }

    public static boolean isVista() {
        if(isVista == null) {
            // Counts any Windows os.version that begins with "6" or "10".
            isVista = new Boolean(isWindows() &&
                    (System.getProperty("os.version").startsWith("6")
                     || System.getProperty("os.version").startsWith("10")
                    )
            );
        }
        return isVista;
    }

    public static boolean isIEHigherThan7() {
        if(isIEHigherThan7 == null) {
            String ie_ver = getRegistryValue(OTHER_PLACE_HKLM,
                    "SOFTWARE\\Microsoft\\Internet Explorer", "Version");
            // Only the major version before the first dot matters: "9.11.x" gives 9 and true, and
            // a value that does not parse leaves 0 and false.
            String temp[] = ie_ver.split("\\.");
            int ver = 0;
            try {
                ver = Integer.parseInt(temp[0]);
            } catch (Exception e) {
                tderror(TdTopicLauncher, 2, 0, "Failed to convert IE version to integer. IE ver:  " + ie_ver);
            }
            tderror(TdTopicLauncher, 2, 0, "launchApp: ie_ver " + ie_ver);

            if (ver > 7) {
                isIEHigherThan7 = new Boolean(true);
            } else {
                isIEHigherThan7 = new Boolean(false);
            }
        }
        return isIEHigherThan7;
    }

    public static boolean isI386Architecture() {
        if(isI386 == null) {
            // True only for an os.arch that starts with "i386"; values such as "x86" or "amd64"
            // give false.
            isI386 = new Boolean(System.getProperty("os.arch").startsWith("i386"));
        }
        return isI386;
    }
    /**
     * Verifies a package.
     *
     * @param inputFileName full path to the filename of the local package file
     * @param key DSA public key
     * @param outputFileName filename to write the input without the signature at its end
     * @return true if package was verified true - it's DSA signature stored in bytes
     * (SIGNATURE_LEN) at byte (inputFileName.length - SIGNATURE_LEN) of the file inputFile
     * was verified to the key.
     */
    public static boolean verifyPackage(String inputFileName, InputStream key, String outputFileName) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean ret = false;

        try {
            fis = new FileInputStream(inputFileName);
            fos = new FileOutputStream(outputFileName);
            // available() is used as the file size, so the payload is everything before the last
            // SIGNATURE_LEN bytes; a file no longer than the signature gives false and leaves an
            // empty output file.
            int bytesLeft = fis.available() - SIGNATURE_LEN;
            if( bytesLeft > 0 ) {
                Signature sig = Signature.getInstance("SHA/DSA");
                // The whole public key is read with one read sized by available() and is decoded
                // as an encoded DSA key.
                byte pKey[] = new byte[key.available()];
                key.read(pKey);
                DSAPublicKey k = new DSAPublicKey(pKey);
                sig.initVerify(k);

                byte[] buffer = new byte[BUFFER_SIZE];
                // Reads are capped at the bytes left in the payload, so signature bytes never
                // reach the digest or the output. A 10,046-byte file has 10,000 payload bytes,
                // read as 4096, 4096 and 1808.
                int bytesRead = fis.read(buffer, 0, Math.min(buffer.length, bytesLeft));
                while( bytesRead != -1 && bytesLeft > 0 ) {
                    sig.update(buffer, 0, bytesRead);
                    fos.write(buffer, 0, bytesRead);
                    bytesLeft -= bytesRead;
                    bytesRead = fis.read(buffer, 0, Math.min(buffer.length, bytesLeft));
                }
                byte signature[] = new byte[SIGNATURE_LEN];
                // The cursor now sits at the start of the trailing signature, which is read and
                // checked against the digest of the payload.
                fis.read(signature, 0, SIGNATURE_LEN);
                ret = sig.verify(signature);
            }
        } catch (Exception e) {
            tderror(TdTopicGeneral, 2, 0,"Failed to verify " + inputFileName + "Error: " + e.toString());
        }

        // The streams are closed after both success and failure; the key stream is left for the
        // caller to close.
        try {
            if( fis != null )
                fis.close();
            if( fos != null )
                fos.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Without the native path, it runs "cmd /c set" on Windows or "env" elsewhere and returns the
     * value from the first line that begins with "key=". It returns null when nothing matches or
     * the command fails.
     */
    public static String getEnv(String key) {
        if (isWindows() && JniEnabled ){
            return getEnvWin(key);
        }
        Process p = null;
        try {
            if (isWindows()) {
                // On Windows both the key and each line are lower-cased, so the match ignores case
                // and the returned value is lower case too, for example "Path" returns
                // "c:\\windows;...".
                key = key.toLowerCase();
                p = RunCommand("cmd /c set");
            } else {
                p = RunCommand("env");
            }
            
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s;
            while ((s = br.readLine()) != null) {
                if (isWindows()) {
                    s = s.toLowerCase();
                }
                if (s.startsWith(key + "=")) {
                    return s.substring(key.length() + 1);
                }
            }
            return null;
        } catch (Exception e) {
            tderror(TdTopicGeneral,
                    String.format("Can't get value for env var %s. %s", key, e.getMessage()));
            return null;
        } finally {
            // The child process is destroyed on every path, including an early return.
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Same lookup as getEnv, but no case is changed on any system, so the value keeps its case
     * while a Windows name has to match exactly.
     */
    public static String getEnvNoCaseChange(String key) {
        if (isWindows() && JniEnabled ){
            return getEnvWin(key);
        }

        Process p = null;

        try {
            p = RunCommand(isWindows() ? "cmd /c set" : "env");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s;

            while ((s = br.readLine()) != null) {
                if (s.startsWith(key + "=")) {
                    return s.substring(key.length() + 1);
                }
            }
            return null;
        } catch (Exception e) {
            tderror(TdTopicGeneral,
                    String.format("Can't get value for env var %s. %s", key, e.getMessage()));
            return null;
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    public static String getDefaultBrowserPath(boolean isISB){
        // Cached on the first call, so isISB only counts on that first call. The first branch
        // builds an install path under ProgramFiles, and the second asks the native layer for the
        // current process's module file name.
        if ( defaultBrowserPath == null ){
            if (isISB){
                  defaultBrowserPath = getEnv("ProgramFiles") + File.separator + "Zone Labs" + File.separator + "Integrity Secure Browser" + File.separator + "IntegritySecureBrowser.exe";
            }
            else {
                defaultBrowserPath = GetModuleFName();
                tderror(TdTopicGeneral, 5, 0, "Current browser is  " + defaultBrowserPath);
            }
        }
        return defaultBrowserPath;
    }

    /**
     *   @return the location of configuration folder -> "% temp %"
     */
    public static String getConfPath(){
        return GetTempPath();
    }

    /**
     * Expands variable references through getEnv. On non-Windows systems "$NAME" ends at the first
     * character that is not a letter, digit or underscore, so "$HOME/x" becomes the home path
     * followed by "/x".
     */
    public static String echo(String path) {
        StringBuffer ret = new StringBuffer("");
        int i = 0;
        if (!isWindows()) {
            int last_i = -1;
            while ((i = path.indexOf((int)'$', last_i + 1)) != -1) {
                ret.append(path.substring(last_i + 1, i));
                last_i = i;
                while ((last_i + 1 < path.length()) && isEnvChar(path.charAt(last_i + 1))) {
                    ++last_i;
                }

                ret.append(getEnv(path.substring(i + 1, last_i + 1)));
            }
            ret.append(path.substring(last_i + 1));
        } else {
            int last_i = -1;
            // On Windows a reference is "%NAME%"; a "%" with no closing partner makes the whole
            // result null, so "%TEMP%\\a" expands but "%TEMP\\a" does not.
            while ((i = path.indexOf((int)'%', last_i + 1)) != -1) {
                ret.append(path.substring(last_i + 1, i));
                last_i = path.indexOf((int)'%', i + 1);
                if (last_i == -1) {
                    return null;
                }
                ret.append(getEnv(path.substring(i + 1, last_i)));
            }
            // Copies the text after the last reference; when there is no reference at all, last_i
            // is still -1 and the whole input is returned unchanged.
            ret.append(path.substring(last_i + 1));

        }
        return ret.toString();
    }

    /**
     * Only ASCII letters, digits and underscore count as part of a name.
     */
    private static boolean isEnvChar(char c) {
        return (('A' <= c) && (c <= 'Z') ||
                ('a' <= c) && (c <= 'z') ||
                ('0' <= c) && (c <= '9') ||
                ('_' == c));
    }

    public static String getCodeBase() {
        return cShell.getCodeBase().toString();
    }

    public static boolean downloadFile(String url, String path, String fileName) {
        // A standalone shell hands the download to CShellServerUtils; the code below serves only
        // the applet shell or the case where no shell is set.
        if (cShell instanceof StandAloneCShell){
           return CShellServerUtils.downloadFile(url, path, fileName);
        }

        BufferedOutputStream bufLocalFile = null;
        BufferedInputStream bufUrlFile = null;
        boolean ret = false;
        int i = 0;

        try {
            tderror(TdTopicGeneral, 5, 0, "Downloding File " + fileName + " from " + url + " to path " + path);
            // The result of createDir is ignored; if the folder is missing, opening the output
            // file fails and the method returns false.
            createDir(path);
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            // Turns off URL caching so each call fetches the file fresh.
            connection.setUseCaches(false);
            connection.connect();

            InputStream inStream = connection.getInputStream();
            bufUrlFile = new BufferedInputStream(inStream);
            FileOutputStream localFile = new FileOutputStream(path + File.separator + fileName);
            bufLocalFile = new BufferedOutputStream(localFile);

            // Copies one byte per call, with the buffered streams doing the batching; a failure
            // partway leaves a partial file in place.
            while ((i = bufUrlFile.read()) != -1) {
                bufLocalFile.write(i);
            }
            bufLocalFile.flush();
            ret = true;

        } catch (FileNotFoundException fnfe) {
            tderror(TdTopicGeneral, 2, 0, "URL " + url + " not found - cannot download");
            fnfe.printStackTrace();

        } catch (Exception e) {
            tderror(TdTopicGeneral, 2, 0, "Error has occured during d/l of the package.");
            e.printStackTrace();
        } finally {
            try {
                if (bufUrlFile != null) {
                    bufUrlFile.close();
                }
                if (bufLocalFile != null) {
                    bufLocalFile.close();
                }
            }
            catch (Exception e){};
        }

        return ret;
    }

    public static boolean writeDataIntoFile(String fileName, String data) {
        try {
        	tderror(TdTopicLauncher, 2, 0, "Writing " + fileName + " in UTF8 format");
            // The file is replaced or created and the data is written as UTF-8.
            OutputStreamWriter xmlInputWriter =  new OutputStreamWriter(new FileOutputStream(fileName),"UTF8");
            xmlInputWriter.write(data);
            xmlInputWriter.close();
        } catch ( Exception e) {
            tderror(TdTopicLauncher, 2, 0, "Failed to write to file " + fileName);
            e.printStackTrace();
            return false;
        }

        return true;
    }


    public static Process RunCommand(String [] toExec)
    {
        Process p = null;
        try {
            tderror(TdTopicLauncher, 4, 0, "Launching " +  ArrayToString(toExec));
            // A one-element array on Windows goes through exec(String), which splits on
            // whitespace, so "cmd /c set" from getEnv becomes three arguments. Elsewhere, or with
            // more elements, each element is one argument. Returns null when the launch fails.
            if ( toExec.length <= 1 && isWindows() ) {
                p = Runtime.getRuntime().exec(toExec[0]);
            }
            else {
                p = Runtime.getRuntime().exec(toExec);
            }
        }
        catch (Exception e) 
        {
            tderror(TdTopicLauncher, 2, 0, "Failed to execute " + ArrayToString(toExec));
            e.printStackTrace();
        }
        return p;
    }

    public static Process RunCommand(String [] toExec, String cwd)
    {
		Process p = null;
		File workdir = null;
	
		// An empty cwd passes a null directory, so the child starts in this process's working
		// directory.
		if( cwd.length() > 0 ) {
			workdir = new File(cwd);
		}
        try {
            tderror(TdTopicLauncher, 4, 0, "Launching " +  ArrayToString(toExec));
            // Unlike the overload above, a one-element array is split on whitespace on every
            // system.
            if ( toExec.length > 1 ) {
                p = Runtime.getRuntime().exec(toExec, null, workdir);
            }
            else {
                p = Runtime.getRuntime().exec(toExec[0], null, workdir);
            }
        }
        catch (Exception e) 
        {
            tderror(TdTopicLauncher, 2, 0, "Failed to execute " + ArrayToString(toExec));
            e.printStackTrace();
        }
        return p;
    }

    public static Process RunCommand(String toExec) {
        return RunCommand(new String [] {toExec});
    }

    public static Process RunCommandWithArgs(String toExec, String args) {
        // args becomes one argument, so spaces inside it are not split.
        return RunCommand( new String [] {toExec,args});
    }

    public static Process RunCommand(String toExec, String cwd) {
	return RunCommand( new String [] {toExec}, cwd);
    }



    /**
     * Same launch as RunCommand, but it blocks until the child exits; the Process is returned so
     * that the caller can read exitValue.
     */
    public static Process SyncdRunCommand(String [] toExec)
    {
        Process p = null;
        try {
            tderror(TdTopicLauncher, 4, 0, "Launching " +  ArrayToString(toExec) + " (syncd)");
            if ( toExec.length > 1 ) {
                p = Runtime.getRuntime().exec(toExec);
            }
            else {
                p = Runtime.getRuntime().exec(toExec[0]);
            }

            p.waitFor();
        }
        catch (Exception e)
        {
            tderror(TdTopicLauncher, 2, 0, "Failed to execute " + ArrayToString(toExec));
            e.printStackTrace();
        }
        return p;
    }

    public static Process SyncdRunCommand(String toExec) {
        return SyncdRunCommand(new String [] {toExec});
    }

    public static String getHost(){
        // The host part of the document base of the registered shell.
        return cShell.getDocumentBase().getHost();
    }

    /**
     * Get the host address of specific host by name
     * @param host
     * @return String host address
     */
    public static String getHostAddress(String host) {
        try {
        	// Resolves by name or literal address; any failure is logged and gives null.
        	return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
        	tderror(TdTopicGeneral, 2, 0, "Failed to get host address for " + host);
        	return null;
        }
    }
    
    /**
     * Calculates the MD5 hash code of a file
     * filename - the local name of the file
     * trim - if true, the hex bytes are written without separators, like 74BDFC1780D6C899770745FC00E2F64E
     * while trim = false each byte is followed by a space:
     * 74 BD FC 17 80 D6 C8 99 77 07 45 FC 00 E2 F6 4E
     * @return String - the MD5 hex representation of the hash code, or empty string on failure
     */
    public static String getFileMD5(String filename, boolean trim){
        // The whole file is read into memory before it is hashed.
        try (FileInputStream fis = new FileInputStream(filename);
             BufferedInputStream bis = new BufferedInputStream(fis)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ch;
            while ((ch = bis.read())!= -1){
                baos.write(ch);
            }
            byte [] buffer = baos.toByteArray();

            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(buffer);
            byte[] digest = algorithm.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<digest.length;i++){
                // A byte of 0xF or less gets a leading "0" so every byte gives exactly two digits:
                // 0x07 gives "07" and 0xBD gives "BD". With trim false, a space follows every
                // byte, including the last.
                if ((0xff & digest[i])>0xf){
                    hexString.append(Integer.toHexString(0xFF & digest[i]).toUpperCase());
                }
                else{
                    hexString.append(Integer.toHexString(0)).append(Integer.toHexString(0xFF & digest[i]).toUpperCase());
                }
                if (!trim){
                    hexString.append(" ");
                }
            }
            return hexString.toString();
        }
        catch(Exception e)
        {
            tderror(TdTopicLauncher, 2, 0, "Failed to calculate package's MD5: " + e.toString());
            return "";
        }
    }



    /**
     * Removes files whose names start with "cpf", the prefix that gen_rand_file_name adds. Both
     * branches have the same effect; the second lists plain names and builds each path with a
     * backslash.
     */
    protected static void del_tmp_files(String files_dir)
    {
        File dir = new File(files_dir);
        if (IsMSJVM() == false){
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("cpf");
                }
            };

            File[] files_to_del = dir.listFiles(filter);
            for (int i = 0; i < files_to_del.length; i++){
                try{
                    files_to_del[i].delete();
                }
                catch(Exception e){
                    System.out.println("failed to delete " + files_to_del[i].getName());
                }
            }
        }
        else{
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                if (children[i].startsWith("cpf")){
                    try{
                        File tmp_file_to_del = new File(files_dir + "\\" + children[i]);
                        tmp_file_to_del.delete();
                    }
                    catch(Exception e){
                        System.out.println("delete tmp file failed");
                    }
                }
            }
        }
    }

    /**
     * Adds "cpf" and a number from 0 to 9999, so "lib.dll" might become "cpf4821lib.dll".
     */
    protected static String gen_rand_file_name(String orig)
    {
        int v;
        if (IsMSJVM() == false){
            Random random = new Random();
            v = random.nextInt(10000);
        }
        else {
            v = (int)(Math.random() * 10000);
        }
        String sv = "cpf" + Integer.toString(v);
        String ret = sv + orig;
        return ret;
    }

    protected static void installFile(String fname){
        String dst = "";
        String tmp_dst = "";
        OutputStream out = null;

        try{
            String filedir = "";
            if(IsMSJVM()) {
            }
            // Uses GetTempPath()\cshell and clears earlier copies there before writing a new one
            // under a random name.
            filedir = GetTempPath() + "\\cshell";
            new File(filedir).mkdirs();
            del_tmp_files(filedir);
            tmp_dst = gen_rand_file_name(fname);
            dst = filedir + "\\" + tmp_dst;
            // The resource is looked up relative to this class, and its bytes are copied to the
            // temp file.
            InputStream in = CpIs.class.getResourceAsStream(fname);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch(Exception e)
        {
            try{
                if (out != null) {
                    out.close();
                }
            }
            catch(IOException e1)
            {
                e1.printStackTrace();
            }

            System.out.println("writeFile error: " + e.toString());
        }
        // The load is tried whether or not the copy succeeded; both kinds of load error are
        // printed and not thrown.
        try {
            System.load(dst);
       }
        catch(Exception e){
            System.out.println("loadFile error: " + e.toString());
        }
        catch(UnsatisfiedLinkError e) {
            System.out.println("loadFile error: " + e.toString());
        }
    }



    /**
     * Dispatcher for the native side: size must equal args.length, otherwise it returns -1. It
     * returns 0 on success and for unknown types, and -1 on a reported failure.
     */
    public static int CshellCallback(int CbType, String args[], int size){
        if (size != args.length){
            tderror(TdTopicCShell, 4, 0, "CshellCallback: Error in argument size");
            return -1;
        }

        tderror(TdTopicCShell, 4, 0, "CSHELL CALLBACK - cb type = " + CbType + ", (" + size + " args)");

        for(int i = 0; i < size; i++){
            tderror(TdTopicCShell, 5, 0, "args[" + i + "] = " + args[i]);
        }

        int retVal = 0;
        switch (CbType){
            case CB_CALL_JS_CB:
                // args[0] names the JavaScript function and the rest become its arguments, so
                // {"f","a","b"} with size 3 calls f("a","b").
                String jsFuncName = args[0];
                Object[] jsParams = new Object[size - 1];
                for(int i = 0; i < size - 1; i++){
                    jsParams[i] = args[i+1];
                }
                try{
                    tderror(TdTopicCShell, 4, 0, "Calling JS: " + jsFuncName);
                    CpIs.callJSFunction(jsFuncName, jsParams);
                }catch(Exception e){
                    tderror(TdTopicCShell, 4, 0, "callJSFunction error " + e.toString());
                    retVal = -1;
                }
                break;

            case CB_DOWNLOAD_FILE: {
                // download file and store it in the local path.
                if (size != 2 || args[1].lastIndexOf(File.separator) < 0){
                    tderror(TdTopicCShell, 4, 0, "Got wrong number of args (" + size + "). Expected 2, the second a path");
                    retVal = -1;
                    break;
                }
                String fileUrl = args[0];
                // args[1] is a full local path split at its last separator: "/tmp/d/pkg.zip" gives
                // path "/tmp/d" and name "pkg.zip".
                String fileName = args[1].substring(args[1].lastIndexOf(File.separator) + 1);
                String path = args[1].substring(0, args[1].lastIndexOf(File.separator));

                boolean downloanSuccessful = false;

                // A shell that is neither CShell nor StandAloneCShell leaves the result false, so
                // the callback returns -1.
                if (getCShell() instanceof CShell) {
                    downloanSuccessful = downloadFile(fileUrl, path, fileName);
                } else if (getCShell() instanceof StandAloneCShell) {
                    downloanSuccessful = CShellServerUtils.downloadFile(fileUrl, path, fileName);
                }

                if (!downloanSuccessful){
                    retVal = -1;
                    break;
                }
                tderror(TdTopicCShell, 4, 0, "File " + args[0] + " downloaded successfully");


                break;
            }
            case CB_WRITE_LOG:
                // args[0] is logged under the package topic.
                tderror(CpIs.TdTopicCshellPackage, 1, 0, args[0]);
                break;
        }
        tderror(TdTopicCShell, 4, 0, "CshellCallback: retVal  = " + retVal);

        return retVal;
    }


    /**
     * Splits on a literal separator, not a regex. Inner empty pieces are kept and a trailing empty
     * piece is dropped, so "a,,b," with "," gives {"a","","b"}. Any exception is logged and
     * returns null.
     */
    public static String[] splitString(String origStr, String seperator) {
        String[] splittedArray = null;
        Vector stringVector = new Vector();

        try{
            int i = 0;
            int curPos = 0, sepPos = origStr.indexOf(seperator, curPos);

            while (sepPos != -1){
                stringVector.addElement(origStr.substring(curPos, sepPos));
                curPos = sepPos + seperator.length();
                sepPos = origStr.indexOf(seperator, curPos);
                i++;
            }

            if (curPos < origStr.length()){
                stringVector.addElement(origStr.substring(curPos));
            }

            splittedArray = new String[stringVector.size()];
            for(int j = 0; j < stringVector.size(); j++){
                splittedArray[j] = (String)stringVector.elementAt(j);
            }

        }
        catch(Exception e){
            tderror(TdTopicComponent, 4, 0, "Error in splitSting " + e.toString());
        }

        return splittedArray;
    }

    /**
     * Returns true if the argument equals (ignoring case) the regular native FTP path,
     * and false otherwise.
     * @param name
     * @return
     */
    public static boolean isNativeFTP(String name) {
        // Compares, ignoring case, with the FTP executable in the system32 folder under the windir
        // variable.
        String nativeFTPpath = getEnv("windir") + "\\system32\\FTP.exe";
        boolean rc = (name.compareToIgnoreCase(nativeFTPpath) == 0);
        return rc;
    }

    public static String getCurrentJarPath() {
        try {
            // Takes the code-source location of ServerMain, URL-decodes it so that "%20" becomes a
            // space, and returns its parent directory; it returns "" when decoding fails.
            String path = ServerMain.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            String decodedPath = URLDecoder.decode(path, "UTF-8");
            return new File(decodedPath).getParent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns path to Linux user's home directory of the user, that logged to the system with GUI,
     * or the value of the HOME environment variable if failed.
     *
     * @return path to home dir.
     */
    public static String getLinuxHomeDir() {
        // Takes the first user that "who" lists and looks up that user's home directory in the
        // passwd database. Any Throwable, including an empty "who" result, falls back to the HOME
        // variable, and on non-Linux systems it throws.
        if (isLinux()) {
            try {
                // Get a user name of a user who is logged to Linux user's dashboard.
                Process p = RunCommand(new String[] { "/bin/sh", "-c", "who | head -n 1 | awk '{print $1}'" });
                p.waitFor();
                boolean succeeded = p.exitValue() == 0;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        succeeded ? p.getInputStream() : p.getErrorStream()))) {
                    if (!succeeded) {
                        StringBuilder errorBuilder = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            errorBuilder.append(line);
                        }

                        // A non-zero exit is turned into an exception carrying the stderr text,
                        // which the outer catch logs before falling back to HOME.
                        throw new RuntimeException(errorBuilder.toString());
                    }

                    // Get the user's home directory according to system rules.
                    // The user name is passed as a positional shell argument, not spliced into the script.
                    String uName = reader.readLine().trim();
                    p = RunCommand(new String[] { "/bin/sh", "-c", "echo $( getent passwd \"$1\" | cut -d: -f6 )", "sh", uName });

                    p.waitFor();
                    // Leading and trailing whitespace is trimmed from the getent output; if the
                    // lookup exits non-zero, "/home/" plus the user name is used instead.
                    return 0 == p.exitValue() ? readInputStream(p.getInputStream()).replaceAll("^\\s+|\\s+$", "") : "/home/" + uName;
                }
            } catch (Throwable e) {
                tderror(TdTopicCShell, 4, 0, String.format("Couldn't retrieve user'r home dir. %s. " +
                        "The value \"HOME\" from environment variables will be used.", e.getMessage()));
                return getEnv("HOME");
            }
        } else {
            throw new RuntimeException("The \"getLinuxHomeDir\" method is available on Linux OS only");
        }
    }

    private static Properties getLinuxReleaseProperties() {
        // Double-checked loading: the emptiness test is repeated inside the class lock so that
        // only one thread reads the file. On non-Linux systems the empty set is returned, so
        // isUbuntu and isFedora28andHigher give false there.
        if (LINUX_RELEASE_PROPERTIES.isEmpty() && isLinux()) {
            synchronized (CpIs.class) {
                if (LINUX_RELEASE_PROPERTIES.isEmpty()) {
                    try {
                        try (InputStream is = new FileInputStream("/etc/os-release")) {
                            LINUX_RELEASE_PROPERTIES.load(is);
                        }
                    } catch (IOException e) {
                        tderror(TdTopicGeneral, 3, 0, "Failed to load Linux Release Properties " + e.getMessage());
                    }
                }
            }
        }

        return LINUX_RELEASE_PROPERTIES;
    }

    public static boolean isUbuntu() {
        return "ubuntu".equals(getLinuxReleaseProperties().getProperty("ID"));
    }

    public static boolean isFedora28andHigher() {
        boolean isFedora = "fedora".equals(getLinuxReleaseProperties().getProperty("ID"));
        String verNumber = getLinuxReleaseProperties().getProperty("VERSION_ID", "0");

        // VERSION_ID must be all digits and above 27: "38" gives true, while a missing value uses
        // "0" and gives false.
        return isFedora && verNumber.matches("\\d+") && Integer.valueOf(verNumber) > 27;
    }

    /**
     * Reads to end of stream and decodes the bytes as UTF-8; the stream itself is not closed here.
     */
    public static String readInputStream(InputStream stream) throws IOException {
        try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }

            return result.toString("UTF-8");
        }
    }
}
