/**
 * @file CShellPkg.java 
 * 
 * Pkg is a set of constants which reside on World level (belong to no class)
 * therefore can be used by any class
 *
 */
public final class CShellPkg {

  // CShell Return Status
  
  /**
   * Indicates fail status
   */
  public static final int FAIL = 0;
  
  /**
   * Indicates success status
   */
  public static final int OK = 1;

  // Callback type
  
  /**
   * Indicates reguler CShell callback
   */
  public static final int CALL_JS_CB = 1;
  
  /**
   * Indicates callback related to the download process
   */
  public static final int DOWNLOAD_CALLBACK = 2;
  
  /**
   * Indicates that the callback should be logged
   */
  public static final int WRITE_LOG = 3;
  
  /// CShell Callback
  
  /**
   * Specifies the name of the callback function
   */
  public static final String CALLBACK_FUNC_NAME = "CshellCallback";
  /**
   * Specifies the parameters in the callback function
   */
  public static final Class[] CALLBACK_FUNC_DEF = {Integer.TYPE, String[].class};
  /**
   * Specifies the parameters in the registration function for the CShell callback
   */
  public static final Class[] CB_REG_FUNC_DEF = {Object.class};
  
  // Used as a parameters to run desktop action
  
  /**
   * Specifies the parameters in the function that runs the desktop action
   */
  public static final Class[] RUN_ACTION_FUNC_DEF = {String[].class};
}
