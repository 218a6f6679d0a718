import com.sun.jna.Function;

/**
 * The native calls that CpIs makes: Windows registry, shell, DLL and profile functions.
 */
public interface NativeFunctions {

    boolean isAdminWin();

    String getEnvWin(String variable);

    String getRegistryValue(int who, String keyroot, String key);

    int setRegistryValue(int who, String keyroot, String key, String value);

    String getFolderPath(int id);

    int shellExecute(String app, String args);

    boolean verifyTrust(String packageName);

    boolean ExtractPackageFileCab(String package_name, String filename_to_extract, String dest_path, String extractedFile);

    boolean ExtractAllPackageFilesCab(String package_name, String dest_path);

    Function getDllFunction(String path, String module, String function);

    int callDllFunction(Function function, String... params);

    int callDllFunction(String path, String module, String function, String[] params);

    int registerCshellCallback(String path, String module, String functionToCall);

    int registerCshellCallback(Function function);

    int FreeDll(String module);

    String GetPrivateProfileString(String AppName, String KeyName, String Default, String FileName);

    String GetModuleFName();

    boolean isWin64Bit();

    boolean Wow64RedirectOff();

    boolean Wow64RedirectRestore();

    boolean KillActiveX();
}
