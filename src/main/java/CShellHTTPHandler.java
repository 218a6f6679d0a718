import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file CShellHTTPHandler.java
 *       <p>
 *       The HTTP Handler in charge for handling all HTTP request received
 */
public class CShellHTTPHandler extends MabHandler {

  private final static String CLASS_NAME = CShellHTTPHandler.class.getName();
  private final static Logger LOG = Logger.getLogger(CShellHTTPHandler.CLASS_NAME);

  private final StandAloneCShell standAloneCShell;

  /**
   * Constructor - assign the targets directories for the handler and keep the StandAloneCShell
   * object for data exchange
   *
   * @param target
   * @param cShell
   */
  public CShellHTTPHandler(String target, final StandAloneCShell cShell) {
    super(target);
    standAloneCShell = cShell;
  }

  /**
   * Order matters: the local-host check runs first, then CORS and cache headers are set, the query
   * is parsed, and the exchange is validated, all before any method is dispatched. A rejected
   * request gets a bare 403 with no body. Any exception during dispatch becomes a JSON reply with
   * success false and the exception message, still sent as HTTP 200.
   */
  public void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    final String methodName = "mabHandle";
    LOG.entering(CLASS_NAME, methodName, target);
    LOG.log(Level.FINE, "Connection received");

    // verify correct request as launched from local computer
    if (!CShellServerUtils.localHostVerified(baseRequest)) {
      // Returns before setResponseHeaders, so this 403 carries no Access-Control-Allow-Origin
      // header.
      response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
      LOG.exiting(CLASS_NAME, methodName);
      return;
    }

    // Set the headers to allow accessing the server by Jscript
    setResponseHeaders(baseRequest, response);

    HashMap<String, String> queryStrings = parseHttpQuery(baseRequest);

    // Verify the exchange
    if (!validateExchange(baseRequest, queryStrings)) {
      response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
      LOG.exiting(CLASS_NAME, methodName);
      return;
    }

    try {
      final StringBuilder builder = new StringBuilder();

      builder.append("Parameters received:");

      for (Map.Entry<String, String> entry : queryStrings.entrySet()) {
        // The authToken value is masked so the token never reaches the log.
        builder.append("\n").append(entry.getKey()).append(" = ")
            .append("authToken".equals(entry.getKey()) ? "***" : entry.getValue());
      }

      LOG.log(Level.FINE, builder.toString());

      if (!queryStrings.containsKey("cmd")) {
        generateJsonResponse(false, "No command to run", null, response);
      } else {

        String requestedMethodName = queryStrings.get("cmd");
        LOG.log(Level.FINE, "Method name: " + requestedMethodName);

        // Removes cmd so the map holds only candidate arguments; parseRequestParams stops after as
        // many entries as the map holds.
        queryStrings.remove("cmd");

        // Parse request params
        final ArrayList<String> params = parseRequestParams(queryStrings);

        Object returnValue = null;

        // Return global function call
        if (requestedMethodName.toLowerCase(Locale.ENGLISH).contains("unified")) {
          returnValue = CShellServerUtils.runPrivilegedMethodUnsafely(standAloneCShell, requestedMethodName,
              new Object[] {params.toArray()});
        } else if (CShellServerUtils.getMethodsWhitelist().contains(requestedMethodName)) {
          // Run the requested method
          returnValue = CShellServerUtils.runPrivilegedMethodUnsafely(standAloneCShell, requestedMethodName,
              params.toArray());
        } else {
          throw new Exception("Method not permitted for execution");
        }

        Map data = null;

        // For LaunchURL, this marker return value is replaced by 1, and the URL from var1 is
        // echoed back in data, together with the command name.
        if (returnValue != null && returnValue.equals(ApplicationLauncher.SEND_URL_IN_RESPONSE_DATA) && "LaunchURL".equals(requestedMethodName)) {
          returnValue = 1;
          data = new HashMap(2);
          data.put("cmd", requestedMethodName);
          data.put("url", params.get(0));
        }

        generateJsonResponse(true, null, returnValue, response, data);
      }

    } catch (Exception e) {
      generateJsonResponse(false, e.getMessage(), null, response);
    }

    LOG.exiting(CLASS_NAME, methodName);
  }

  // Null-safe comparison of the lower-cased text with the expected value
  private static boolean safeEquals(String text, String expected) {
    // Only text is lower-cased, using the default locale. So expected must already be lower case,
    // or this never matches.
    if (text == null) return false;
    return text.toLowerCase().equals(expected);
  }

  // //////////////////////////////////////////////////////////////////////////////////////
  /**
   * validate the exchange of the request
   *
   * @param request
   * @param queryStrings
   * @return True if the request is validated else False
   */
  private boolean validateExchange(Request request, HashMap<String, String> queryStrings) throws IOException {
    final String functionName = "validateExchange";
    LOG.entering(CLASS_NAME, functionName);
    boolean validated = false;

    if (queryStrings.containsKey("cmd") && queryStrings.get("cmd").equals("start")) {
      final String gwHost = request.getHeader("Origin");

      if (gwHost != null) {
        StandAloneCShell.ConnectionMode connectionMode;
        try {
          // Retrieve the requested mode
          connectionMode = StandAloneCShell.ConnectionMode.valueOf(queryStrings.get("mode").toUpperCase());
        } catch (Throwable e) {
          connectionMode = StandAloneCShell.ConnectionMode.MAB;
        }

        URL requestedDocumentBase = standAloneCShell.getDocumentBase(gwHost, connectionMode);
        if (standAloneCShell.verifyGW(requestedDocumentBase)) {
          boolean validatedNonAuthorized = (safeEquals(queryStrings.get("authType"), "0")
              && inWhitelistForNonAuthorized(queryStrings));
          boolean validatedAuthorized = (safeEquals(queryStrings.get("authType"), "1")
              && queryStrings.get("authToken") != null
              && validateAuthToken(requestedDocumentBase, queryStrings.get("authToken")));
          if (validatedNonAuthorized || validatedAuthorized) {
            // Both of these calls run only after a successful "start" validation.
            validated = true;
            // Set the component name for the mode
            UpdateCShellComponent.setComponentName(connectionMode);
            CShellServerUtils.getChellBaseFromHeaders(request, standAloneCShell, connectionMode);
          }
        }
      }
    } else {

      // If there is an Auth Token available, check if a non-authorized request contains it
      if (standAloneCShell.authTokenInitialized &&
          safeEquals(queryStrings.get("authToken"), StandAloneCShell.authenticationToken)) {
        validated = true;
      } else {
        // For non authorized requests
        if (safeEquals(queryStrings.get("authType"), "0") && inWhitelistForNonAuthorized(queryStrings)) {
          validated = true;
        }
      }
    }

    LOG.exiting(CLASS_NAME, functionName, validated);
    return validated;
  }

  private boolean validateAuthToken(String authToken) {
    return validateAuthToken(standAloneCShell.getDocumentBase(), authToken);
  }

  /**
   * Validate Auth Token by rebound to the Gateway
   *
   * @return True/False
   */
  private boolean validateAuthToken(URL documentBase, String authToken) {
    final String functionName = "validateAuthToken";
    LOG.entering(CLASS_NAME, functionName);
    boolean isValid = false;
    try {
      final String body = CShellServerUtils.readWebpageOverSSL(documentBase
          + "/SNX/CSHELL/CShellToken?mode=check&token=" + URLEncoder.encode(authToken, "UTF-8"));

      final JSONObject serverResponse = new JSONObject(body);
      if (serverResponse.has("success") && Boolean.class.isInstance(serverResponse.get("success"))
          && serverResponse.getBoolean("success")) {
        if (serverResponse.has("retVal") && Boolean.class.isInstance(serverResponse.get("retVal"))
            && serverResponse.getBoolean("retVal")) {
          standAloneCShell.authenticationToken = authToken;
          standAloneCShell.authTokenInitialized = true;
          isValid = true;
        }
      } else if (serverResponse.has("errorMessage")) {
        LOG.log(Level.WARNING, serverResponse.get("errorMessage").toString());
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Failed to validate Auth Token", e);
    }
    LOG.exiting(CLASS_NAME, functionName, isValid);
    return isValid;
  }

  /**
   * validate non authorized requests
   *
   * @param queryStrings
   * @return True if the method is in whitelist else False
   */
  private boolean inWhitelistForNonAuthorized(HashMap<String, String> queryStrings) {
    final String functionName = "inWhitelistForNonAuthorized";
    LOG.entering(CLASS_NAME, functionName, queryStrings);
    boolean isInWhiteList = false;
    if (safeEquals(queryStrings.get("cmd"), "start")
        || (safeEquals(queryStrings.get("cmd"), "get_is_has_permissions") && CpIs.isMac())
        || "checkUpdate".equalsIgnoreCase(queryStrings.get("cmd"))
        || "makeUpdate".equalsIgnoreCase(queryStrings.get("cmd"))
        || "initializecshell".equalsIgnoreCase(queryStrings.get("cmd"))
        && "false".equalsIgnoreCase(queryStrings.get("var1"))
        || "createpackageurl".equalsIgnoreCase(queryStrings.get("cmd"))
        && "ics".equalsIgnoreCase(queryStrings.get("var1"))
        || "runpackageaction".equalsIgnoreCase(queryStrings.get("cmd"))
        && "ics".equalsIgnoreCase(queryStrings.get("var1"))
        && "ics_start_scan".equalsIgnoreCase(queryStrings.get("var2"))
        || ("getjsresults".equalsIgnoreCase(queryStrings.get("cmd"))
        && ("ics_progress_callback".equalsIgnoreCase(queryStrings.get("var1"))
        || "ics_send_scan_results".equalsIgnoreCase(queryStrings.get("var1"))))) {
      isInWhiteList = true;
    }
    LOG.exiting(CLASS_NAME, functionName, isInWhiteList);
    return isInWhiteList;
  }

  /**
   * Create and return JSON formatted response
   *
   * @param successful true if the request was successful else false
   * @param errorMessage error message
   * @param returnValue return value of the executed function
   * @param data A json formatted data
   * @return JSON formatted response
   */
  @SuppressWarnings("unchecked")
  private String getJsonResponse(boolean successful, String errorMessage, Object returnValue, Map data) {

    final JSONObject jsonResponse = new JSONObject();

    if (successful) {
      if (returnValue == null) {
        jsonResponse.put("retVal", JSONObject.NULL);
      } else if (Integer.class.isInstance(returnValue)) {
        jsonResponse.put("retVal", ((Integer) returnValue).intValue());
      } else if (Boolean.class.isInstance(returnValue)) {
        jsonResponse.put("retVal", ((Boolean) returnValue).booleanValue());
      } else if (String.class.isInstance(returnValue)) {
        jsonResponse.put("retVal", (String) returnValue);
      } else if (returnValue instanceof Object[]) {
        jsonResponse.put("retVal", (Object[]) returnValue);
      } else if (returnValue instanceof JSONObject) {
        jsonResponse.put("retVal", (JSONObject) returnValue);
      } else {
        successful = false;
        errorMessage = "Return value type is not valid";
      }
    }

    jsonResponse.put("success", successful);
    if (errorMessage == null) {
      jsonResponse.put("errorMessage", JSONObject.NULL);
    } else {
      jsonResponse.put("errorMessage", errorMessage);
    }

    if (data != null) {
      jsonResponse.put("data", data);
    }

    return jsonResponse.toString();
  }

  /**
   * Generate and send to client JSON formatted response
   *
   * @param successful
   * @param errorMessage
   * @param returnValue
   * @param response
   * @throws IOException
   */
  private void generateJsonResponse(boolean successful, String errorMessage, Object returnValue,
      HttpServletResponse response) throws IOException {
    generateJsonResponse(successful, errorMessage, returnValue, response, null);
  }

  /**
   * Generate and send to client JSON formatted response
   *
   * @param successful
   * @param errorMessage
   * @param returnValue
   * @param response
   * @param data
   * @throws IOException
   */
  private void generateJsonResponse(boolean successful, String errorMessage, Object returnValue,
      HttpServletResponse response, Map data) throws IOException {
    final String functionName = "generateJsonResponse";
    // Replies always use status 200, so callers must read "success" to detect failure.
    LOG.entering(CLASS_NAME, functionName, new Object[] {successful, errorMessage, returnValue, response});
    String responseData = getJsonResponse(successful, errorMessage, returnValue, data);

    try {
      LOG.log(Level.FINE, "The server response is: {0}", response);
      response.setStatus(HttpURLConnection.HTTP_OK);
      // The length is counted in UTF-8 bytes, not characters; for example, "é" counts as 2 bytes.
      response.setContentLength(responseData.getBytes(StandardCharsets.UTF_8).length);
      response.setContentType("application/json");
      LOG.log(Level.FINE, "Return value is: {0}", returnValue);
    } catch (JSONException jsonException) {
      LOG.log(Level.SEVERE, "Error creating JSON response", jsonException);
      jsonException.printStackTrace();
      responseData = "500 Internal Server Error";
      response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
      response.setContentLength(responseData.length());
    }

    final OutputStream os = response.getOutputStream();
    os.write(responseData.getBytes(StandardCharsets.UTF_8));
    // Closing the stream completes the response.
    os.close();
    LOG.exiting(CLASS_NAME, functionName);
  }

  /**
   * Parse the request var parameters into an array
   *
   * @param queryStrings
   * @return
   */
  private ArrayList<String> parseRequestParams(HashMap<String, String> queryStrings) {
    final String functionName = "parseRequestParams";
    LOG.entering(CLASS_NAME, functionName, queryStrings);
    final ArrayList<String> params = new ArrayList<String>();
    for (int i = 0, paramsSerialNum = 1; (i < queryStrings.size()) && queryStrings.containsKey("var" + paramsSerialNum); paramsSerialNum++, i++) {
      params.add(queryStrings.get("var" + paramsSerialNum));
    }
    LOG.exiting(CLASS_NAME, functionName, params);
    return params;
  }

  /**
   * Set headers that allow access from Jscript
   *
   * @param request
   * @param response
   */
  private void setResponseHeaders(Request request, HttpServletResponse response) {
    // allow the originator
    final String origin = request.getHeader("Origin");
    if (origin != null) {
      // Echoes the caller's Origin. This is reached only after the local-host check.
      response.setHeader("Access-Control-Allow-Origin", origin);
    }

    // Disable cache from the browser
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Expires", "0");

    // Keep-Alive connection with the client
    response.setHeader("Connection", "Keep-Alive");

    // Set STS for protection from downgrade attacks
    response.setHeader("Strict-Transport-Security", "max-age=31536000");
  }

  /**
   * Parse HTTP query into a HashMap
   *
   * @param request
   * @return
   * @throws IOException
   */
  private HashMap<String, String> parseHttpQuery(Request request) throws IOException {
    final String functionName = "parseHttpQuery";
    LOG.entering(CLASS_NAME, functionName, request);

    final HashMap<String, String> queryStrings = new HashMap<String, String>();

    String query = null;

    // POST method
    if ("post".equalsIgnoreCase(request.getMethod())) {

      Map<String, Object> parameters = (Map<String, Object>) request.getAttribute("parameters");

      InputStreamReader isr = new InputStreamReader(request.getInputStream(), "utf-8");

      BufferedReader br = new BufferedReader(isr);

      query = br.readLine();
    } else if ("get".equalsIgnoreCase(request.getMethod())) {
      query = request.getQueryString();
    }

    // If we have a query then parse it
    if (query != null) {
      // server.cgi?cmd=createcshellurl&var1=10.10.10.103&var2=1&answer=50&var1=10.10.10.11&var2=1
      final String[] splitedQuery = query.split("&");

      for (String queryString : splitedQuery) {
        // Pieces starting with '=' have no key and are skipped.
        if ((queryString != null) && (queryString.split("=").length >= 1) && !queryString.startsWith("=")) {
          try {
            final String key = URLDecoder.decode(queryString.split("=")[0], "UTF-8");
            final String value;
            if (queryString.split("=").length == 1) {
              // A bare key such as "cmd" maps to null.
              value = null;
              // Some commands have no parameters and sent without as so
            } else {
              value = URLDecoder.decode(queryString.split("=")[1], "UTF-8");
            }
            queryStrings.put(key, value);
          } catch (UnsupportedEncodingException e) {
            // Non supported encoding dynamics are not likely to happen
          }
        }
      }
    }
    LOG.exiting(CLASS_NAME, functionName, queryStrings);
    return queryStrings;
  }
}
