/*
 * Finds the HTTP proxy host and port for a target name and stores them, with optional credentials,
 * in static fields that other code reads directly. detectProxy tries its sources in this order and
 * stops at the first one that settles the answer: a proxy file in the configuration directory, the
 * default ProxySelector, the browser plugin's proxy handler, the plugin ProxyService, and finally
 * the javaplugin.proxy.config.list system property. The constructor must run first, because it
 * sets the file path that detectProxy checks. Platform and browser calls go through CpIs.runMethod
 * by class and method name, and each stage catches its own exceptions.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class Proxy {
    /**
     * These are static, so values left by an earlier call or by a failed stage stay visible to
     * later calls and to all instances.
     */
    static String proxyIP = null;
    static int proxyPort = 0;
    public static String proxyUserName = null;
    public static String proxyPassword = null;
    static String proxyFileName = null;
    private static String proxyFullPath = null;


    public Proxy() {
        // Outside Windows the name gets a leading dot, giving .proxy.ini, and the file is placed
        // under CpIs.getConfPath().
        proxyFileName = "proxy.ini";
        if(!CpIs.isWindows())
            proxyFileName = "." + proxyFileName;
        proxyFullPath = CpIs.getConfPath() + File.separator + proxyFileName;
    }

    public void getProxyFromFile(String proxyFile) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            // The file is read line by line as host, port, user name and password. A missing or
            // non-numeric port line throws after the host is already set, and the error is only
            // logged.
            fr = new FileReader(proxyFile);
            br = new BufferedReader(fr);
            proxyIP = br.readLine();
            proxyPort = Integer.parseInt(br.readLine());
            proxyUserName = br.readLine();
            proxyPassword = br.readLine();
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicProxy,2,0,"Failed to read proxy details from file " + proxyFile);
            e.printStackTrace();
        }
        // The readers are closed outside the first try, so they are released even when parsing
        // failed.
        try{
            if(br != null)
                br.close();
            if(fr != null)
                fr.close();
        } catch(Exception e)
        {
            //nothing to be done.
        }
    }
      
     public void detectProxy(String name){
         if(CpIs.IsFileExists(proxyFullPath))
         {
             getProxyFromFile(proxyFullPath);
             // A file that yields a host and a positive port ends detection; otherwise the other
             // sources are tried.
             if(proxyIP != null && proxyPort > 0) // means we fetch the proxy details successfully
                return;
         }

         CpIs.tderror(CpIs.TdTopicProxy,4,0,"detectProxy, name = " + name );
         CpIs.tderror(CpIs.TdTopicProxy,4,0,"detectProxy, proxyFullPath = " + proxyFullPath );
          
         URL url = null;
         URI uri = null; 
         try 
         {
             if(name.startsWith("http")) 
                url = new URL(name);
             else
                 url = new URL("https://" + name);
             uri = new URI(url.toString());
             CpIs.tderror(CpIs.TdTopicProxy,4,0,"URI = " + uri.toString());
         } catch (Exception e)  
         {
         }
         
         try {
                 
                 //use java.net.ProxySelector to get proxy auto-configuration settings

                 CpIs.tderror(CpIs.TdTopicProxy,4,0,"about to get the  system-wide proxy selector...");
                 // A null selector or a null list moves detection on to the next stage.
                 Object My_ProxySelector = CpIs.runMethod("java.net.ProxySelector","getDefault",null);
                 if(My_ProxySelector != null )
                 {
                    CpIs.tderror(CpIs.TdTopicProxy,4,0,"about select proxy list from the selector...");
                    List MyproxyList = (List) CpIs.runMethod(My_ProxySelector,"select",new Object[] {uri});                    
                    if(MyproxyList != null)
                    {
                      CpIs.tderror(CpIs.TdTopicProxy,4,0,"about iterate the proxy list... ");
                      int i = 0;
                      for(Iterator iter = MyproxyList.iterator();iter.hasNext();)
                      {

                          CpIs.tderror(CpIs.TdTopicProxy,4,0,"about iterate the proxy #" + (i++) + "...");
                          Object _proxy = iter.next();
                          CpIs.tderror(CpIs.TdTopicProxy,4,0,"about to get address from proxy...");
                          // A null address marks a direct entry and the loop moves on; the first
                          // entry that has an address is taken and ends detection.
                          Object addr = CpIs.runMethod(_proxy,"address",null); 
                          if(addr == null)
                          {
                              CpIs.tderror(CpIs.TdTopicProxy,4,0,"no proxy - continue");                    
                          } else
                          {
                              CpIs.tderror(CpIs.TdTopicProxy,4,0,"proxy found");
                              proxyIP = ((InetSocketAddress)addr).getHostName();
                              proxyPort = ((InetSocketAddress)addr).getPort();

                              CpIs.tderror(CpIs.TdTopicProxy,4,0,"proxy hostname = " + proxyIP);
                              CpIs.tderror(CpIs.TdTopicProxy,4,0,"proxy port = " + proxyPort);
                              return;                  
                          }
                      }                                            
                      CpIs.tderror(CpIs.TdTopicProxy,4,0,"done with the list - there is no proxy");
                    } else
                    {
                      CpIs.tderror(CpIs.TdTopicProxy,4,0,"proxy list is empty");                      
                    }
                 } else
                 {
                     CpIs.tderror(CpIs.TdTopicProxy,4,0,"system-wide proxy selector is null");
                 }
                 
             } catch (Exception e) {
                    CpIs.tderror(CpIs.TdTopicProxy,4,0," exception ");
                    e.printStackTrace();
             }
             
         try {
                
                Object proxyHandler = CpIs.runMethod("sun.plugin.protocol.PluginProxyHandler",
                                                            "getDefaultProxyHandler",
                                                              null);

               if (proxyHandler != null) {
                        Object proxyInfo = CpIs.runMethod(proxyHandler,
                                                            "getProxyInfo",
                                                            new Object[]{url});

                        // Any non-null proxy info ends detection here, even when it names no proxy
                        // host.
                        if (proxyInfo != null) {
                                proxyIP = (String)CpIs.runMethod(proxyInfo,
                                                                  "getProxy",
                                                                    null);
                                                                    
                                if(proxyIP != null)
                                {
                                    proxyPort = ((Integer)CpIs.runMethod(proxyInfo,
                                                                          "getPort",
                                                                            null)).intValue();

                                        CpIs.tderror(CpIs.TdTopicProxy,4,0,"Proxy IP: " + proxyIP + " Port: " + proxyPort);                            
                                } else
                                {
                                        CpIs.tderror(CpIs.TdTopicProxy,4,0,"NULL proxyInfo in 1.3.X auto proxy detection, assuming no proxy...");                                       
                                }
                                
                                return;
                        }
               }

          } catch (Exception e) {

          }


          try {
                
                Object[] pi = (Object[])CpIs.runMethod("com.sun.java.browser.net.ProxyService",
                                                       "getProxyInfo",
                                                        new Object[]{url});

                // Once this call returns without throwing, detection ends whether or not a proxy
                // was reported. The property fallback below therefore runs only when this stage
                // throws.
                if (pi != null && pi.length != 0) {
                          proxyIP = (String)CpIs.runMethod(pi[0],
                                                            "getHost",
                                                                null);
                          proxyPort = ((Integer)CpIs.runMethod(pi[0],
                                                            "getPort",
                                                                null)).intValue();

                            CpIs.tderror(CpIs.TdTopicProxy,4,0,"Proxy IP: " + proxyIP + " Port: " + proxyPort);
                        
                } else
                {
                        CpIs.tderror(CpIs.TdTopicProxy,4,0,"1.4.X reported NULL proxy (no proxy assumed)");
                }

                return;

          } catch (Exception e) {

          }

          try
          {
                // The property is uppercased, so the stored host is uppercase. Example:
                // HTTP=HOST:3128,FTP=OTHER:21 gives host HOST, the text between HTTP= and the
                // first colon, and port 3128, the text up to the first comma or to the end when
                // there is none. An absent property throws here and leaves the fields as they
                // were.
                String proxyList = System.getProperties().getProperty("javaplugin.proxy.config.list").toUpperCase();
                CpIs.tderror(CpIs.TdTopicProxy,4,0,"Plugin Proxy Config List Property:" + proxyList);

                if (proxyList != null)
                {
                    if (proxyList.indexOf("HTTP=") > -1)
                            proxyIP = proxyList.substring(proxyList.indexOf("HTTP=")+5,
                                                          proxyList.indexOf(":"));
                    else
                            proxyIP = proxyList.substring(0, proxyList.indexOf(":"));

                int endOfPort = proxyList.indexOf(",");
                if (endOfPort < 1)
                    endOfPort = proxyList.length();
                    proxyPort = Integer.parseInt(proxyList.substring(proxyList.indexOf(":")+1,
                                                                            endOfPort));
                    CpIs.tderror(CpIs.TdTopicProxy,4,0,"Proxy IP: " + proxyIP + " Port: " + proxyPort);                
                }
                
          } catch (Exception e) {}
     }

}
