/*
 * Launches a Windows remote desktop session from a server address, an optional user name, an
 * optional Base64-encoded password and a window size. rdp decodes the password and checks each
 * field, then rdpWindows stores credentials for the host with cmdkey, starts mstsc, waits two
 * seconds and deletes the stored entry. Each command runs on its own thread through CmdRun, which
 * reads the process output to the end.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class RdpLauncher {
    
    /**
     * Runs one command line with Runtime.exec inside a privileged block, reading stdout and then
     * stderr to end of stream and discarding the text; any exception is only printed.
     */
    class CmdRun implements Runnable {
        String cmd;

        CmdRun(String cmd) {
            this.cmd = cmd;
        }

        @Override
        public void run() {
            final String command = cmd;
            AccessController.doPrivileged(new PrivilegedAction < Object > () {
                @Override
                public String run() {
                	try {
                		// Runtime.exec with a single string splits the command on whitespace, so a
                		// field containing a space would become separate arguments.
                		Process process = Runtime.getRuntime().exec(command);


                		InputStream stderr = process.getErrorStream();
                		InputStream stdout = process.getInputStream();

                		String line = "";

                		BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
                		// This loop ends only when the process closes its stdout, and stderr is
                		// read only after that.
                		while ((line = brCleanUp.readLine()) != null) { }
                		brCleanUp.close();

                		brCleanUp = new BufferedReader(new InputStreamReader(stderr));
                		while ((line = brCleanUp.readLine()) != null) { }
                		brCleanUp.close();

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return null;
                }
            });
        }
    };

    /**
     * When false, cmdkey is never given the password, even if one was supplied.
     */
    private static boolean SUPPORT_CREDENTIALS = true;
    private String server;
    private String username;
    private String password;
    /**
     * Zero in either dimension means mstsc starts full-screen.
     */
    private int width = 0;
    private int height = 0;
    
    private static int MIN_WIDTH = 800;
    private static int MIN_HEIGHT = 600 ;
    private static int MAX_WIDTH = 11200;
    private static int MAX_HEIGHT = 4800;


    /**
     * Returns once the command threads are started, not when the session ends; a failed check is
     * reported with a generic exception.
     */
    public void rdp(String server, String username, String password, int width, int height) throws Exception {
        this.server = server;
        this.username = username;
        this.password = password;
        this.width = width;
        this.height = height;
        if (!isEmptyString(this.password)) {
        	// The decoded bytes become a String in the platform default charset, and validation
        	// runs on this decoded text.
        	byte[] ret = DatatypeConverter.parseBase64Binary(password);
        	this.password = new String(ret);
        }
        
        boolean valid = validateFields();
        
        if (valid) {
        	rdpWindows();
        }
        else {
        	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: fields validation failed");
        	throw new Exception("Failed to start a remote session, please try again or contact your administrator.");
        }
    }
    
    private boolean isEmptyString(String str) {
    	return str == null || str.trim().isEmpty();
    }
    
    /*
     * 
     * This method checks that all values are valid to avoid any command injection.
     */
    private boolean validateFields() {
    	try {
    		// The scheme is optional and the rest may hold only the listed characters, so
    		// whitespace never passes.
    		Pattern urlPattern = Pattern.compile("^(((http|https):\\/\\/)?([a-zA-Z0-9#!:.?+=&%@\\-_\\/]+))$");
    		Pattern usernamePattern = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_\\-\\.\\@\\\\]*)$");
    		Pattern passwordPattern = Pattern.compile("^([a-zA-Z0-9!@#\\$%\\^&\\*\\(\\)\\?\\-_=\\+:;\\.\\,]*)$");
    		
    		if (isEmptyString(server) || 
	    			!urlPattern.matcher(server).matches()) {
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: Server URL/IP validation failed.");
    			return false;
    		}
    		if (!isEmptyString(username) && 
	    			!usernamePattern.matcher(username).matches()) {
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: User name validation failed.");
    			return false;
    		}
    		if (!isEmptyString(password) && 
	    			!passwordPattern.matcher(password).matches()) {
    			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: Password validation failed.");
    			return false;
    		}
    		// A bad size never fails validation: 1024x500 is below the 600 height minimum, so both
    		// dimensions become 0 and mstsc gets /f.
    		if (width == 0 || height == 0 ||
    				width < MIN_WIDTH || width > MAX_WIDTH ||
    				height < MIN_HEIGHT || height > MAX_HEIGHT) {
    			width = 0;
    			height = 0;
    		}
    	}
    	catch (Exception e) {
    		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: Validation general error: " + e.getMessage());
    		return false;
    	}
    	return true;
    }
    
    private String getHostOnly(String server) {
    	
    	// extract host name for the parameter '/generic:' for cmdkey command (i.e https://gateway.example:1234/automation -> gateway.example)
		URL aURL;
		String hostNameOnly = server;
		try {
			aURL = new URL(server.matches("(?i)https?://.*") ? server : "http://" + server);
			hostNameOnly = aURL.getHost();
		} catch (Exception e) {
			// probably already in the host-only format
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: getHostOnly error: " + e.getMessage());
		}
		
		return hostNameOnly;
    }
    
	private void rdpWindows() {
		
		if (isEmptyString(server)) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: Server URL/IP validation failed.");
			return;
		}
		
		String hostNameOnly = getHostOnly(server);
		CmdRun cmdKeyRun;
		if (!isEmptyString(username)) {
			if (!isEmptyString(password) && SUPPORT_CREDENTIALS) {
				cmdKeyRun = new CmdRun(String.format("cmdkey /generic:%s /user:%s /pass:%s", hostNameOnly,username,password));
			}
			else {
				cmdKeyRun = new CmdRun(String.format("cmdkey /generic:%s /user:%s", hostNameOnly, username));
			}		
		}
		else {
			cmdKeyRun = new CmdRun(String.format("cmdkey /generic:%s", hostNameOnly));
		}			
		// The thread is not joined, so the order of cmdkey relative to the mstsc launch is not
		// fixed.
		new Thread(cmdKeyRun).start();
		
		// loading the RDP client
		CmdRun mstscRun;
		if (width > 0 && height > 0) {
			// mstsc gets the full server string, while cmdkey uses only the extracted host.
			mstscRun = new CmdRun(String.format("mstsc /v:%s /w:%s /h:%s",server,width,height));
		}
		else {
			mstscRun = new CmdRun(String.format("mstsc /v:%s /f",server));
		}
		new Thread(mstscRun).start();

		try {
			// The delete command starts only after this pause, and an interrupt just shortens it.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: thread sleep failed: " + e.getMessage());
		}
		
		// deleting the credentials 
		CmdRun cmdKeyDeleteRun = new CmdRun(String.format("cmdkey /delete:%s", hostNameOnly));		
		new Thread(cmdKeyDeleteRun).start();
	}
    
}
