/*
 * Wraps Windows native calls made through JNA behind the NativeFunctions interface: registry reads
 * and writes, special folder lookup, process launch, DLL loading and calls, INI reads,
 * architecture checks and file-system redirection control. Registry access follows one path:
 * getRegHKey and getKeyRoot turn a location code into a root handle value and a full subkey,
 * openRegKey or createRegKey get a handle, queryRegValue or setRegValue move the data, and the
 * public wrapper closes the handle in a finally block and turns any exception into a default
 * result. Native functions are looked up by library and name where they are used, not bound
 * through an interface. The only instance field is wow64RedirectContext, shared by the two
 * redirection methods.
 */
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.WinBase.SYSTEM_INFO;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.INT_PTR;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;

public class NativeFunctionsDefaultImpl implements NativeFunctions {
    private static final String CLASS_NAME = NativeFunctionsDefaultImpl.class.getName();
    private static final Logger LOG = Logger.getLogger(NativeFunctionsDefaultImpl.CLASS_NAME);

    @Override
    public boolean isAdminWin() {
        try {
            // NTSystem is reached by reflection, so this class compiles and links without that
            // JDK-internal class; if it is absent, the ClassNotFoundException path logs and
            // returns false.
            Class ntSystemClass = Class.forName("com.sun.security.auth.module.NTSystem");
            Method getGroupsMethod = ntSystemClass.getMethod("getGroupIDs");
            Object ntSystemInstance = ntSystemClass.getConstructor().newInstance();
            String[] groups = (String[]) getGroupsMethod.invoke(ntSystemInstance);

            for (String group: groups) {
                // From the docs:
                //     S-1-5-32-544 is the SID for Builtin\Administrators
                if (group.equals("S-1-5-32-544")) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException|NoSuchMethodException|InstantiationException|IllegalAccessException|InvocationTargetException e) {
            CpIs.tderror(CpIs.TdTopicJNA,
                    " [ERROR] Failed to instantiate NTSystem object to check the user's admin group.");
            return false;
        }
    }

    @Override
    public String getEnvWin(String variable) {
        // An unset variable yields an empty string rather than null, so callers cannot tell an
        // unset variable from one set to empty.
        String value = System.getenv(variable);

        return (value != null ? value : "");
    }

    //----------------------------------------------------------------------------
    // Registry values
    //----------------------------------------------------------------------------
    private static String GUI_ROOT    = "Software\\AppDataLow\\Software\\CheckPoint\\SSL Network Extender";
    /**
     * Fixed subkey prefixes used by getKeyRoot: GUI_ROOT for GUI_PLACE under HKEY_CURRENT_USER and
     * DAEMON_ROOT for DAEMON_PLACE under HKEY_LOCAL_MACHINE.
     */
    private static String DAEMON_ROOT = "SYSTEM\\CurrentControlSet\\Services\\CPExtender";

    /**
     * Maps a location code to a predefined root key handle value, which the Advapi32 calls receive
     * as a plain int. An unsupported code throws, and the public registry wrappers catch this and
     * return their failure result.
     */
    private int getRegHKey(int who){
        switch(who){
            case CpIs.GUI_PLACE:
            case CpIs.OTHER_PLACE_HKCU:
                return 0x80000001; // HKEY_CURRENT_USER
            case CpIs.DAEMON_PLACE:
            case CpIs.OTHER_PLACE_HKLM:
                return 0x80000002; // HKEY_LOCAL_MACHINE
            case CpIs.OTHER_PLACE_HKCR:
                return 0x80000000; // HKEY_CLASSES_ROOT
            default:
                throw new RuntimeException(String.format("who value '%d' is not supported by 'getRegistryValue' method",
                        who));
        }
    }

    /**
     * Only GUI_PLACE and DAEMON_PLACE get a prefix. For example, who=DAEMON_PLACE with keyroot
     * "Params" gives DAEMON_ROOT + "\\Params", while the OTHER_PLACE_* codes use keyroot unchanged
     * as a path under their root.
     */
    private String getKeyRoot(int who, String keyroot){
        switch(who){
            case CpIs.GUI_PLACE:
                return GUI_ROOT + '\\' + keyroot;
            case CpIs.DAEMON_PLACE:
                return DAEMON_ROOT + '\\' + keyroot;
            default:
                return keyroot;
        }
    }

    /**
     * Opens the key, or creates it along with any missing parent keys, with full access. It
     * returns a handle that the caller must close with RegCloseKey.
     */
    private HKEY createRegKey(int who, String keyroot){
        int hkey = getRegHKey(who);
        keyroot = getKeyRoot(who, keyroot);

        // /** LONG WINAPI RegCreateKeyExW(HKEY,LPCWSTR,DWORD,LPWSTR,DWORD,REGSAM,LPSECURITY_ATTRIBUTES,PHKEY,LPDWORD); */
        Function function = Function.getFunction("Advapi32", "RegCreateKeyExW");
        HKEYByReference phkey = new HKEYByReference();
        IntByReference pDisposition = new IntByReference(); // lpdwDisposition - returned by value

        // REG_OPTION_NON_VOLATILE = 0x00000000L
        // KEY_ALL_ACCESS = (STANDARD_RIGHTS_REQUIRED | KEY_QUERY_VALUE | KEY_SET_VALUE | KEY_CREATE_SUB_KEY |
        //                   KEY_ENUMERATE_SUB_KEYS  | KEY_NOTIFY    | KEY_CREATE_LINK). 0x000F003F
        // return value is error code - it should be 0
        int invokeResult = function.invokeInt(new Object[]{hkey, new WString(keyroot), null, null, 0,
                0x000F003F, null, phkey, pDisposition});
        // A disposition of 1 means a new key was created. Here it only picks the verb in the
        // message; the reference starts at 0, so "open" is shown when the call never wrote it.
        if(invokeResult != 0) {
            throw new RuntimeException(String.format("Can't %s reg key. Error code %d",
                    pDisposition.getValue() == 1 ? "create" : "open", invokeResult));
        }
        return phkey.getValue();
    }

    /**
     * Opens an existing key with read access only. Unlike createRegKey, a missing key is an error
     * here, so getRegistryValue never creates keys.
     */
    private HKEY openRegKey(int who, String keyroot){
        int hkey = getRegHKey(who);
        keyroot = getKeyRoot(who, keyroot);

        // /** LONG WINAPI RegOpenKeyExW(HKEY,LPCWSTR,DWORD,REGSAM,PHKEY); */
        Function function = Function.getFunction("Advapi32", "RegOpenKeyExW");
        HKEYByReference phkey = new HKEYByReference();

        //#define KEY_READ           (STANDARD_RIGHTS_READ |        //       0x20000
        //                            KEY_QUERY_VALUE |             //            0x1
        //                            KEY_ENUMERATE_SUB_KEYS |      //            0x8
        //                            KEY_NOTIFY)                   //           0x10
        int invokeResult = function.invokeInt(new Object[]{hkey, new WString(keyroot), 0, 131097, phkey});

        if(invokeResult != 0) {
            throw new RuntimeException(String.format("Can't open reg key. Error code %d", invokeResult));
        }
        return phkey.getValue();
    }
    /**
     * Writes one value of type REG_SZ (1), REG_DWORD (4) or REG_BINARY (3). dataObject must be a
     * String, Integer or byte[] to match the type; otherwise the cast throws ClassCastException
     * before any native call.
     */
    private void setRegValue(HKEY hKey, String valueName, Object dataObject, int valueType){
        // LONG WINAPI RegSetValueExW(HKEY,LPCWSTR,DWORD,DWORD,const BYTE *,DWORD);
        Function function = Function.getFunction("Advapi32", "RegSetValueExW");

        // compute data parameters based on data type
        Object data;
        int dataSize;
        int invokeResult;
        switch(valueType){
            case 1: { // REG_SZ
                String dataStringValue = (String) dataObject;
                // The size counts the terminating NUL: "abc" takes (3 + 1) * 2 = 8 bytes when
                // WCHAR_SIZE is 2, as on Windows.
                dataSize = (dataStringValue.length() + 1) * Native.WCHAR_SIZE;
                data = new Memory(dataSize);
                ((Memory) data).setWideString(0, dataStringValue);
                break;
            }
            case 4: { // REG_DWORD
                int dataIntValue = (Integer) dataObject;
                dataSize = 4;
                // The int is laid out little-endian by hand, so 0x12345678 becomes the bytes 78 56
                // 34 12.
                data = new byte[]{(byte) (dataIntValue & 0xff),
                        (byte) ((dataIntValue >> 8) & 0xff),
                        (byte) ((dataIntValue >> 16) & 0xff),
                        (byte) ((dataIntValue >> 24) & 0xff)};
                break;
            }
            case 3: { // REG_BINARY
                data = dataObject;
                dataSize = ((byte[]) dataObject).length;
                break;
            }
            default:
                throw new RuntimeException(String.format("Set Reg value with type (%d) is not supported",
                        valueType));
        }
        // valueType is passed through unchanged, so the type used to pack the data is also the
        // type the registry records.
        invokeResult = function.invokeInt(new Object[]{hKey, new WString(valueName), null, valueType, data, dataSize});

        if(invokeResult != 0) {
            throw new RuntimeException(String.format("Failed create/set value for Reg key. Error code %d", invokeResult));
        }
    }

    /**
     * Reads a value in two calls. The first passes a null buffer to learn the value's type and
     * byte size; the second reads into a buffer of that size. requiredValueType guards the cast
     * the caller makes on the result.
     */
    private Object queryRegValue(HKEY hKey, String valueName, int requiredValueType){
        // /** LONG WINAPI RegQueryValueExW(HKEY,LPCWSTR,LPDWORD,LPDWORD,LPBYTE,LPDWORD); */
        Function function = Function.getFunction("Advapi32", "RegQueryValueExW");

        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        WString lpValueName = new WString(valueName);

        // 1. set lpData to null and retrieve recommended data size
        int invokeResult = function.invokeInt(new Object[]{hKey, lpValueName, null, lpType, null, lpcbData});
        if(invokeResult != 0) {
            throw new RuntimeException(String.format("Failed to query Value for Reg key. Error code %d",
                    invokeResult));
        }

        // verify type
        if(requiredValueType != lpType.getValue()){
            // A type mismatch throws before any buffer is allocated. For example, asking for
            // REG_SZ (1) on a REG_DWORD (4) value reports "Got type (4) different from required
            // (1)".
            throw new RuntimeException(String.format("Got type (%d) different from required (%d)",
                    lpType.getValue(), requiredValueType));
        }

        // 2. query value itself
        Memory data = new Memory(lpcbData.getValue() + Native.WCHAR_SIZE);
        // The buffer has WCHAR_SIZE spare bytes and is zeroed, so a REG_SZ stored without its
        // terminator still ends in a NUL for getWideString. For example, "abc" stored as 6 bytes
        // lands in an 8-byte buffer whose last 2 bytes are 0.
        data.clear();
        // lpcbData serves as input here and is rewritten with the number of bytes actually copied,
        // which the REG_BINARY case then uses as the array length.
        invokeResult = function.invokeInt(new Object[]{hKey, lpValueName, null, lpType, data, lpcbData});
        if(invokeResult != 0) {
            throw new RuntimeException(String.format("Failed to query Value for Reg key. Error code %d",
                    invokeResult));
        }

        // Switches on the type the registry reported, which the earlier check has made equal to
        // requiredValueType.
        switch(lpType.getValue()){
            case 1: // REG_SZ
                return data.getWideString(0);
            case 4: // REG_DWORD
                return data.getInt(0);
            case 3: // REG_BINARY
                return data.getByteArray(0, lpcbData.getValue());
            default:
                throw new RuntimeException(String.format("Parsing of the required value type (%d) is not supported",
                        requiredValueType));
        }
    }

    @Override
    public String getRegistryValue(int who, String keyroot, String key) {
        // Reads REG_SZ values only. Any failure, from an unsupported who to a missing key or value
        // or a type mismatch, is logged and returns an empty string, the same result as an empty
        // stored string.
        try {
            HKEY hKey = openRegKey(who, keyroot);
            String regValue;

            // The finally block closes the handle whether or not the query threw. A close failure
            // is only logged, so it never discards a value already read.
            try{
                regValue = (String)queryRegValue(hKey, key, 1);
            }finally{
                // close key
                Function function = Function.getFunction("Advapi32", "RegCloseKey");
                int invokeResult = function.invokeInt(new Object[]{hKey});
                if (invokeResult != 0) {
                    LOG.log(Level.WARNING, String.format("Failed to close Reg handle. Error code %d", invokeResult));
                }
            }

            return regValue;
        } catch (Throwable e) {
            LOG.log(Level.WARNING, String.format("Failed to get registry value hkey is %d, keyroot is %s, key is %s.", who,
                    keyroot, key), e);
        }

        return "";
    }

    @Override
    public int setRegistryValue(int who, String keyroot, String key, String value) {
        // Creates the key if needed and writes value as REG_SZ. It returns 0 on success or -1 on
        // any exception, which is logged with the location.
        try {
            HKEY hKey = createRegKey(who, keyroot);

            try{
                setRegValue(hKey, key, value, 1);
            }finally{
                // close key
                Function function = Function.getFunction("Advapi32", "RegCloseKey");
                int invokeResult = function.invokeInt(new Object[]{hKey});
                if (invokeResult != 0) {
                    LOG.log(Level.WARNING, String.format("Failed to close Reg handle. Error code %d", invokeResult));
                }
            }

            return 0;
        } catch (Throwable e) {
            LOG.log(Level.WARNING, String.format("Failed to create/set registry value, hkey is %d, keyroot is %s, key is %s.", who,
                    keyroot, key), e);
        }

        return -1;
    }

    @Override
    public String getFolderPath(int id) {
        // The 1024-char buffer is passed as a wide-character array for the API to fill, and only
        // the part before the first NUL is returned.
        char folderChars[] = new char[1024];

        // LONG WINAPI SHGetFolderPathW(HWND,int,HANDLE,DWORD,LPWSTR);
        Function func = Function.getFunction("Shell32", "SHGetFolderPathW");
        int funcRes = func.invokeInt(new Object[] { null, id, null, ShlObj.SHGFP_TYPE_CURRENT, folderChars });

        // A nonzero result code and an empty path both lead to an empty string.
        if (funcRes == 0 && folderChars[0] != '\0') {
            StringBuilder builder = new StringBuilder();

            for (char folderChar : folderChars) {
                if (folderChar == '\0') {
                    break;
                }

                builder.append(folderChar);
            }

            return builder.toString();
        } else {
            return "";
        }
    }

    @Override
    public int shellExecute(String app, String args) {
        // Both strings are copied into native memory with room for the terminating NUL; for
        // example, "cmd" needs 4 * 2 = 8 bytes where WCHAR_SIZE is 2.
        Pointer app_p = new Memory(Native.WCHAR_SIZE * (app.length() + 1));
        app_p.setWideString(0, app);
        Pointer args_p = new Memory(Native.WCHAR_SIZE * (args.length() + 1));
        args_p.setWideString(0, args);

        try
        {
            Function function = Function.getFunction("Shell32", "ShellExecuteW");
            // The call passes no window, verb or working directory and a show flag of 10. The raw
            // ShellExecuteW result is returned, and Win32 reports success with a value greater
            // than 32; any exception yields 1, which falls in the error range.
            INT_PTR res = (INT_PTR)function.invoke(INT_PTR.class, new Object[] { null, null, app_p, args_p, null, 10 });
            return res.intValue();
        }
        catch ( Throwable e )
        {
            return 1;
        }
    }

    @Override
    public boolean verifyTrust(String packageName) {
        return false; // verifying windows package signatures not implemented
    }

    @Override
    public boolean ExtractPackageFileCab (String package_name, String filename_to_extract, String dest_path, String extractedFile) {
        return false; // extracting windows cab is not implemented
    }

    @Override
    public boolean ExtractAllPackageFilesCab (String package_name, String dest_path) {
        return false; // extracting windows cab is not implemented
    }

    @Override
    public Function getDllFunction(String path, String module, String function) {
        // The library is addressed by a full path built from path and module with the platform
        // separator, and JNA loads it on first lookup.
        return Function.getFunction(path + File.separator + module, function);
    }

    @Override
    public int callDllFunction(Function function, String ... params) {
        // The native function gets two arguments: the strings as an array and their count. JNA
        // passes a String[] as a NULL-terminated array of C strings.
        return function.invokeInt(new Object[]{params, params.length});
    }

    @Override
    public int callDllFunction(String path, String module, String function, String[] params) {
        // Uses the same call convention as the Function overload, after resolving the function
        // from the library at path + separator + module.
        Function func = Function.getFunction(path + File.separator + module, function);
        return func.invokeInt(new Object[]{params, params.length});
    }

    /**
     * A single shared instance is handed to native code by both registerCshellCallback overloads.
     * The static field keeps it reachable while the class stays loaded.
     */
    private static DefaultCallback DEFAULT_CALLBACK = new DefaultCallback();

    @Override
    public int registerCshellCallback(String path, String module, String functionToCall) {
        Function function = Function.getFunction(path + File.separator + module, functionToCall);

        // to avoid GC on DEFAULT_CALLBACK use global variable
        return function.invokeInt(new Object[] { DEFAULT_CALLBACK } );
    }

    @Override
    public int registerCshellCallback(Function function) {
        // to avoid GC on DEFAULT_CALLBACK use global variable
        return function.invokeInt(new Object[]{DEFAULT_CALLBACK});
    }

    @Override
    public int FreeDll(String module) {
        // getInstance returns the library JNA holds under this name, loading it if needed, and
        // dispose releases it. The result is always 0, so callers never see a failure code.
        NativeLibrary nativeLibrary = NativeLibrary.getInstance(module);
        nativeLibrary.dispose();

        return 0;
    }

    @Override
    public String GetPrivateProfileString(String AppName, String KeyName, String Default, String FileName) {
        // Uses the ANSI variant with a 256-byte buffer. The returned count excludes the terminator
        // and is used as the string length, and each byte is widened to a char one at a time.
        byte[] output = new byte[256];

        Function function = Function.getFunction("Kernel32", "GetPrivateProfileStringA");
        int res = function.invokeInt(new Object[]{AppName, KeyName, Default, output, new DWORD(output.length), FileName});

        StringBuilder builder = new StringBuilder(res);
        for (int i = 0; i < res; i++) {
            builder.append((char) output[i]);
        }

        return builder.toString();
    }

    @Override
    public String GetModuleFName() {
        return null;
    }

    @Override
    public boolean isWin64Bit() {
        // GetNativeSystemInfo reports the real processor architecture even for a 32-bit process
        // running under WOW64. If it cannot be found or called, GetSystemInfo fills the same
        // structure instead.
        SYSTEM_INFO lpSystemInfo = new SYSTEM_INFO();
        try{
            Function function = Function.getFunction("Kernel32", "GetNativeSystemInfo");
            function.invokeVoid(new Object[]{lpSystemInfo});
        }catch(Throwable e){
            Function function = Function.getFunction("Kernel32", "GetSystemInfo");
            function.invokeVoid(new Object[]{lpSystemInfo});
        }

        // 9 = PROCESSOR_ARCHITECTURE_AMD64
        return (lpSystemInfo.processorArchitecture.dwOemID.intValue() == 9);
    }

    //--------------------------------------------------------------------------------------------
    // Return TRUE if succeeded
    //--------------------------------------------------------------------------------------------
    private PointerByReference wow64RedirectContext;

    @Override
    public boolean Wow64RedirectOff() {
        // A non-null wow64RedirectContext means this object has turned redirection off and holds
        // the token needed to turn it back on, so Off and Restore must alternate. A second Off
        // before Restore returns false without a native call, and on a 64-bit JVM both methods
        // return false at once.
        if (is64BitJvm() || wow64RedirectContext != null) {
            return false;
        }

        PointerByReference pointerByReference = new PointerByReference();

        Function func = Function.getFunction("Kernel32", "Wow64DisableWow64FsRedirection");
        Boolean res = (Boolean) func.invoke(Boolean.class, new Object[]{pointerByReference});

        // The token is kept only when the call succeeds, so a failed Off leaves the state
        // unchanged and Restore stays a no-op.
        if (res) {
            wow64RedirectContext = pointerByReference;
        }

        return res;
    }

    @Override
    public boolean Wow64RedirectRestore() {
        if (is64BitJvm() || wow64RedirectContext == null) {
            return false;
        }

        Function func = Function.getFunction("Kernel32", "Wow64RevertWow64FsRedirection");
        // The stored token's pointer value is handed back. The context is cleared only on success,
        // so a failed Restore can be retried.
        Boolean res = (Boolean) func.invoke(Boolean.class, new Object[]{wow64RedirectContext.getValue()});

        if (res) {
            wow64RedirectContext = null;
        }

        return res;
    }

    @Override
    public boolean KillActiveX() {
        // Writes the same two values, a four-byte Compatibility Flags value and an AlternateCLSID
        // string, under one key in the native path and one under Wow6432Node of
        // HKEY_LOCAL_MACHINE, using the ANSI API variants. Any exception prints a stack trace and
        // returns false.
        try {
            /*From 'AdvAPI32.dll'*/
            int keySetValue = 2;
            int wow64Key = 256;
            Function createRegKey = Function.getFunction("Advapi32", "RegCreateKeyExA");
            Function setRegValue = Function.getFunction("Advapi32", "RegSetValueExA");
            Function closeRegKey = Function.getFunction("Advapi32", "RegCloseKey");

            String wow32KeyPath   = "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer\\ActiveX Compatibility\\{B4CB50E4-0309-4906-86EA-10B6641C8392}";
            String nativeKeyPath  =               "SOFTWARE\\Microsoft\\Internet Explorer\\ActiveX Compatibility\\{B4CB50E4-0309-4906-86EA-10B6641C8392}";
            String clsId	    = "{414FB93D-DEDD-4FEF-AD7F-167992EBDB52}";

            // One HKEYByReference is reused: the second create overwrites the handle after the
            // first key has been closed.
            HKEYByReference key = new HKEYByReference();
            byte[] killBitValue = { 0x00, 0x04, 0x00, 0x00 };

            boolean wow32Killed = false;
            boolean nativeKilled = false;

            // HKEY_LOCAL_MACHINE (0x80000002), native key path in the 64-bit registry view
            if ( (0 == createRegKey.invokeInt(new Object[]{0x80000002, nativeKeyPath, 0, null, 0, keySetValue|wow64Key, null, key, null}))) {
                // AlternateCLSID is written only if Compatibility Flags succeeded, so each path's
                // flag is true only when both writes succeed. The key is closed whenever it was
                // created, whatever the writes returned.
                if (0 == setRegValue.invokeInt(new Object[]{key.getValue(), "Compatibility Flags", 0, 0x00000004, killBitValue, killBitValue.length}))
                {
                    wow32Killed = (0 == setRegValue.invokeInt(new Object[]{key.getValue(), "AlternateCLSID" , 0, 0x00000001, clsId.getBytes(), clsId.length()}));
                }
                closeRegKey.invokeInt(new Object[]{key.getValue()});
            }

            // HKEY_LOCAL_MACHINE (0x80000002), Wow6432Node key path
            if ( (0 == createRegKey.invokeInt(new Object[]{0x80000002, wow32KeyPath,  0, null, 0, keySetValue, null, key, null})))	{
                if (0 == setRegValue.invokeInt(new Object[]{key.getValue(), "Compatibility Flags", 0, 0x00000004, killBitValue, killBitValue.length}))
                {
                    nativeKilled = (0 == setRegValue.invokeInt(new Object[]{key.getValue(), "AlternateCLSID" , 0, 0x00000001, clsId.getBytes(), clsId.length()}));
                }
                closeRegKey.invokeInt(new Object[]{key.getValue()});
            }

            // Only one path's outcome is returned, chosen by isWin64Bit; the other path's result
            // is not reported.
            return isWin64Bit() ? wow32Killed : nativeKilled;

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }


    public int getLastError() {
        // Retrieves the calling thread's last-error code value. The last-error code is maintained on a per-thread basis.
        Function func = Function.getFunction("Kernel32", "GetLastError");
        // Passing null calls the function with no arguments. The value read is whatever the last
        // native call on this thread left, so it is meaningful only right after the call it should
        // describe.
        return func.invokeInt(null);
    }

    private boolean is64BitJvm() {
        // sun.arch.data.model is "64" on a 64-bit JVM, and in that case the WOW64 redirection
        // methods return false at once.
        String bits = System.getProperty("sun.arch.data.model");
        return bits.equals("64");
    }
}
