/*
 * Declares the calls a CShell implementation offers: lifecycle (start, stop, Initialize,
 * Uninitialize, destroy, Disconnect), launching URLs and applications, package operations, and
 * put_/get_/set_ accessors for session settings such as credentials, gateway host and port, proxy
 * details and client selection.
 */
import java.net.URL;

/**
 * @file CShellInt.java Class CShellInt
 *
 *       Public interface for CShell <BR>
 */
public interface CShellInt {

  void start();

  void stop();

  /**
   * The HTTP handler treats one LaunchURL result specially: when it equals
   * ApplicationLauncher.SEND_URL_IN_RESPONSE_DATA, the client receives 1 as the return value and
   * the requested URL in the response data.
   */
  int LaunchURL(String url, String options);

  int LaunchApp(String command, String apppath);

  int LaunchApp(String command, String apppath, String user_name);

  boolean IsAppAvailable(String command, String apppath);

  boolean IsAppAvailable(String command, String apppath, String type);

  int CreatePackage(String component_name, String connection);

  int CreatePackageURL(String component_name, String default_gateways, String connection);

  int UnloadPackage(String component_name, String connection);

  /**
   * The HTTP handler passes the query values var1, var2 and so on as arguments in that order, and
   * its unauthenticated whitelist admits the runpackageaction command only with var1 ics and var2
   * ics_start_scan.
   */
  int RunPackageAction(String component_name, String parameters, String connection);

  int Initialize();

  /**
   * The HTTP handler's unauthenticated whitelist admits initializecshell only when var1 is false.
   */
  int InitializeCShell(boolean refresh_token);

  void Uninitialize();

  void destroy();

  void finalize();

  void Disconnect();

  void ConnectProxy();

  void update_cookie();

  void put_user_name(String user_name);

  void put_password(String password);

  void put_host_name(String host_name);

  void put_port(String port);

  void put_server_cn(String server_cn);

  String get_server_cn();

  void put_server_fingerprint(String server_fingerprint);

  /**
   * Written here as a string, but read and set as an int through get_uninstall_on_disconnect and
   * set_uninstall_on_disconnect.
   */
  void put_uninstall_on_disconnect(String uninstall_on_disconnect);

  void put_snx_version_to_install(String snx_version);

  void put_snxac_version_to_install(String snxac_version);

  void put_sws_version_to_install(String sws_version);

  void put_is_sws_context();

  int get_is_protected_mode();

  int get_is_admin();

  /**
   * The HTTP handler's unauthenticated whitelist admits this command only when CpIs.isMac() is
   * true.
   */
  int get_is_has_permissions();

  void put_window_title(String window_title);

  void put_proxy_user_name(String proxy_user_name);

  void put_proxy_password(String proxy_password);

  void put_selected_client(String selected_client);

  void put_frame_color(String frame_color);

  void put_upgrade_type(String upgrade_type);

  int get_is_connected();

  int get_finished();

  int get_used_client();

  String get_office_mode_ip();

  void initiate_applications_db();

  boolean get_is_automatic_proxy_replacement();

  void put_is_automatic_proxy_replacement(boolean is_auto_proxy_replacement);

  void InstallSNXNM();

  URL getCodeBase();

  URL getDocumentBase();

  void set_is_connected(int is_connected);

  void set_finished(int finished);

  void set_office_mode_ip(String office_mode_ip);

  void set_connected_once(int connected_once);

  ClientDirector get_clientDirector();
  
  int get_uninstall_on_disconnect();
  
  void set_uninstall_on_disconnect(int uninstall_on_disconnect);
  
  int get_upgrade_type();
  
  String get_server_fingerprint();
  
  int get_is_sws_context();
  
  String get_frame_color();
  
  int get_selected_client();
  
  int get_snxnm_version_to_install();
  
  int get_snxam_version_to_install();
  
  void set_used_client(int used_client);

}
