/*
 * Runs a CShell outside a browser from a small AWT window where the user enters a site, user name
 * and password. Connect gives the CShell a hand-made AppletStub built from the site field and
 * calls start. It then posts a form login to the site, reads the site's /SNX/extender page, copies
 * each document.Extender assignment into the CShell through its put_ setters, and finally calls
 * Initialize. Disconnect, from the button or from closing the window, passes on to the CShell and
 * ends the process.
 */
import com.sun.net.ssl.internal.ssl.Provider;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandlerFactory;
import java.security.Security;
import java.util.Properties;
import java.util.StringTokenizer;

public class CShellMain extends Frame implements ActionListener{
  private TextField userName = new TextField();
  private TextField password = new TextField();
  private TextField site = new TextField();
  private CShell cShell = null;
  private Process pSNXDesktop = null;

  Button disconnect = new Button("Disconnect");
  Button connect = new Button("Connect");

/**
 * Closing the window runs Disconnect before System.exit.
 */
public static void main(String[] args) {
    CShellMain h = new CShellMain(new CShell());
    WindowListener listener = new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        h.Disconnect();
        System.exit(0);
      }
    };
    h.addWindowListener(listener);
    h.pack();
    h.setSize(300,150);
    h.show();
}


  public CShellMain(CShell applet)
  {
    cShell = applet;
    // init runs once, in the constructor, before any stub is set; Connect later supplies the stub
    // and calls start.
    cShell.init();

    setTitle("CShell");
    setLayout(new GridLayout(4,2));

    add(new Label("site:"));
    site.setText("gateway.example");
    add (site);

    add(new Label("user name:"));
    add (userName);

    add(new Label("password:"));
    password.setEchoChar('*');
    add (password);

    add(connect);
    connect.addActionListener (new connect_actionAdapter(this));

    // Disconnect stays disabled until Initialize returns 0 in connect_actionPerformed, which also
    // disables Connect.
    disconnect.setEnabled(false);
    add(disconnect);
    disconnect.addActionListener (new connect_actionAdapter(this));
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("Quit"))
    {
    }
  }


  public void Disconnect() {
    cShell.Disconnect();
  }



  public void disconnect_actionPerformed(ActionEvent e) {
    disconnect.setEnabled(false);
    connect.setEnabled(true);

    if (pSNXDesktop != null) {
      pSNXDesktop.destroy();
    }

    // The uninstall mode is set before Disconnect, so it is in place when the CShell disconnects;
    // the process then exits, so this frame never connects again.
    cShell.uninstall_on_disconnect = SNXNMComponent.FORCE_UNINSTALL;
    Disconnect();

    dispose();
    System.exit(0);
  }

// Log in to the site, then read the extender parameters into the CShell
public void connect_actionPerformed(ActionEvent e) {
  // the page the applet's host would give it: the site's extender page, code base below it
  cShell.setStub(new AppletStub() {
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return url("/SNX/extender"); }
    public URL getCodeBase() { return url("/SNX/CSHELL/"); }
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }
    private URL url(String path) {
      try { return new URL("https://" + site.getText() + path); } catch (java.net.MalformedURLException ex) { return null; }
    }
  });
  cShell.start();

  String connectraUrl =  "https://" + site.getText() + "/Login/Login";
  String[] connectraParams = {
          "loginType", "Standard",
          "userName", userName.getText(),
          "password", password.getText(),
          "Login", "Sign In"
  };

  String url = connectraUrl;
  String[] params = connectraParams;

  try
  {

    String data ="";

    // Insert the parameters inside the data stream
    for (int i = 0; i + 1 < params.length; i += 2)
    {
      // Only complete key/value pairs are encoded (i + 1 < length), joined with '&'; spaces become
      // '+', so the last pair is Login=Sign+In.
      if (data.length() > 0) data += "&";
      data += java.net.URLEncoder.encode(params[i]) + "=" +  java.net.URLEncoder.encode(params[i + 1]);
    }

    System.out.println(data);

    String strVendor = System.getProperty("java.vendor");
    String strVersion = System.getProperty("java.version");
    // Only the first three characters are parsed: "1.8.0_202" gives 1.8 and takes the JSSE branch,
    // and "11.0.2" gives "11.", which reads as 11.0.
    Double dVersion = new Double(strVersion.substring(0, Math.min(3, strVersion.length())));


    if(-1 < strVendor.indexOf("Microsoft")) // Microsoft JVM
    {
      try
      {
        Class clsFactory;
        clsFactory = Class.forName("com.ms.net.wininet.WininetStreamHandlerFactory");

        if (null != clsFactory)
          URL.setURLStreamHandlerFactory((URLStreamHandlerFactory)clsFactory.newInstance());
      }
      catch (ClassNotFoundException cfe)
      {
        // A missing Microsoft handler class ends the connect attempt through the outer catch. An
        // Error from setting the factory, which the JDK throws if one is already set, is ignored.
        throw new Exception("Unable to load the Microsoft SSL stream handler.  Check classpath." + cfe.toString());
      }
      catch (java.lang.Error err)
      {
        // Dont Complain
      }

    }
    else if(1.2 <= dVersion) // Java 1.2 or later: use JSSE for HTTPS
    {

      // setup handler pkgs...
      Properties p = System.getProperties();
      p.put("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
      System.setProperties(p);

      // then load provider ...
      try
      {
        Class clsFactory;
        clsFactory = Class.forName("com.sun.net.ssl.internal.ssl.Provider");

        // The provider is added only when no SunJSSE provider is registered, so a repeated connect
        // does not register it twice.
        if (null != clsFactory && null == Security.getProvider("SunJSSE"))
          Security.addProvider((Provider)clsFactory.newInstance());
      }
      catch (ClassNotFoundException cfe)
      {
        throw new Exception("Unable to load the JSSE SSL stream handler.Check classpath." + cfe.toString());
      }

    }

    // Construct the channel
    URL u = new URL( url);
    URLConnection conn = u.openConnection();

    // Prepare the channel
    conn.setAllowUserInteraction(true);
    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    // The length is counted in characters, which matches the bytes sent because URL-encoded text
    // is ASCII.
    conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

    // Post the data
    OutputStreamWriter wr = new
       OutputStreamWriter(conn.getOutputStream());
    wr.write(data);

    // Send
    wr.flush();
    wr.close();
    ((java.net.HttpURLConnection) conn).getResponseCode(); // sends the login

    conn = (
        new URL("https://" + site.getText() + "/SNX/extender")
    ).openConnection();

    BufferedReader rd = new BufferedReader(

        new InputStreamReader(conn.getInputStream()
        )
    );

    for
    (
        String line = rd.readLine();
        line != null ;
        line = rd.readLine()
    )
    {
      String snxStr = "document.Extender.";
      int index = line.indexOf(snxStr);
      // Only assignment lines are used. The text between the prefix and the next ';' is split on
      // <, >, =, quote and ;, so document.Extender.host_name = "gw1"; yields key host_name and
      // value gw1.
      if (index != -1 && line.indexOf(" = ") > index) {
        line = line.substring(index + snxStr.length(), line.indexOf(";", index));
        System.out.println(line);
        StringTokenizer st = new StringTokenizer (line, "<>=\";");
        while (st.hasMoreTokens()) {
          String key = "";
          String value = "";
          // Blank tokens are skipped for both key and value. If the tokens run out, value stays
          // empty and is still passed to the matching setter.
          for (; key.length() <= 0 && st.hasMoreTokens();) {
             key = st.nextToken().trim();
          }
          for (; value.length() <= 0 && st.hasMoreTokens();) {
            value = st.nextToken().trim();
          }
          if (key.startsWith("username") || key.startsWith("user_name")) {
            cShell.put_user_name(value);
          } else if ((key.startsWith("auth_id")) ||
              (key.startsWith("password") && !value.startsWith("new_auth_id"))) {
            cShell.put_password(value);
          } else if ((cShell.host_name == null) &&
              ((key.startsWith("gw_ip")) || (key.startsWith("host_name")))) {
            cShell.put_host_name(value);
          } else if (key.startsWith("gw_port") || key.startsWith("port")) {
            cShell.put_port(value);
          } else if (key.startsWith("server_cn")) {
            cShell.put_server_cn(value);
          } else if (key.startsWith("server_fingerprint")) {
            cShell.put_server_fingerprint(value);
          } else if (key.startsWith("uninstall_on_disconnect")) {
            cShell.put_uninstall_on_disconnect(value);
          }
        }
      }
    }
    rd.close();

    cShell.put_selected_client("4");

    // Only a result of 0 starts CPSWS.exe from the U3_DEVICE_EXEC_PATH directory, when that
    // variable is set, and swaps the button states.
    int res = cShell.Initialize();
    if (res == 0) {
      String u3Path = CpIs.getEnv("U3_DEVICE_EXEC_PATH");
      if (u3Path != null && u3Path.length() != 0)
      {
        pSNXDesktop = CpIs.RunCommand(new String[]{u3Path+File.separator+"CPSWS.exe", "/shell=\"BB\""});
      }
      disconnect.setEnabled(true);
      connect.setEnabled(false);
    }
  }
  catch (Exception e1) {
    // A failure in any step above, including the login post or the page read, is logged here and
    // leaves both buttons as they were.
    CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Failed to post parameters");
    e1.printStackTrace();
  }
}

}
