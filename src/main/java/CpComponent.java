/*
 * Opens a two-way binary channel to a local helper process, either a named pipe opened as a file
 * or a TCP socket, and wraps it in buffered data streams that all send and receive methods share.
 * connect sends the first request, with proxy details detected for the target host. run is meant
 * for its own thread: it reads messages, updates the shell's connection state, office-mode address
 * and application list, and answers proxy credential requests. Closing the channel nulls the
 * streams, which also ends the read loop.
 */
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JOptionPane;

public abstract class CpComponent extends DVIComponent implements Runnable {

	/**
	 * The channel counts as open only while both streams are non-null.
	 */
	DataOutputStream dos = null;
	DataInputStream dis = null;
	String pipe = "\\\\.\\pipe\\SSL_Network_Extender";

	String tcpHost = "127.0.0.1";
	int tcpPort = 5555;

	RandomAccessFile raf = null;
	Socket s = null;
	/**
	 * Set only after a successful open; in pipe mode run returns right after the connected
	 * message.
	 */
	boolean usingPipe = false;

	public Proxy proxy = null;

	private int applications_count = 0; 
	private String[] applications = null;

	public CpComponent(int version) {
		super(version);
		this.proxy = new Proxy();
	}

	public abstract boolean initPipe() ;

	public String getAppLaunchCmd() {
		return null;
	}

	public boolean isComEstablished() {
		return (dos != null && dis != null);
	}

	/**
	 * Returns true at once if the channel is already open. On any failure it closes what was
	 * opened, returns false and leaves usingPipe unchanged.
	 */
	public boolean initPipe(boolean usePipe) {
		if (isComEstablished()) {
			return true;
		}
		try {
			if (usePipe) {
				this.raf = new RandomAccessFile(pipe, "rw");
				// Both streams share one read-write file descriptor, so reads and writes use the
				// same pipe handle.
				FileOutputStream fos = new FileOutputStream(this.raf.getFD());
				FileInputStream fis = new FileInputStream(this.raf.getFD());

				// Output is buffered in 1024 bytes, so each sender flushes after writing a
				// message.
				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				BufferedInputStream bis = new BufferedInputStream(fis);

				dos = new DataOutputStream(bos);
				dis = new DataInputStream(bis);
			} else {
				CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Trying to create socket to " + tcpHost + ":" + tcpPort);

				// Loopback hosts get Proxy.NO_PROXY, so JVM-wide SOCKS settings never route the
				// local connection. Other hosts use the default socket, which follows those
				// settings.
				switch (tcpHost) {
				case "127.0.0.1":
				case "localhost":
					s = new Socket(java.net.Proxy.NO_PROXY);
					s.connect(new InetSocketAddress(tcpHost, tcpPort));
					break;
				default:
					s = new Socket(tcpHost, tcpPort);
					break;
				}

				BufferedOutputStream bos = new BufferedOutputStream(s.getOutputStream(), 1024);
				BufferedInputStream bis = new BufferedInputStream(s.getInputStream());
				dos = new DataOutputStream(bos);
				dis = new DataInputStream(bis);
			}

		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Could not connect");
			e.printStackTrace();
			closePipe();
			return false;
		}

		usingPipe = usePipe;
		return true;
	}

	/**
	 * Returns 0 once the request is flushed. Returns CpIs.COMMUNICATION_ERROR if the channel is
	 * down and checkCommunications fails, and 1 if the stream is null or anything throws, such as
	 * a null port on unboxing.
	 */
	public int connect(String hostName, Integer port, String serverCN,
			String userName, String password, String serverFingerprint, boolean isAutomaticProxyReplacement) {
		try {
			// The base checkCommunications returns true, so an unopened channel passes here and
			// returns 1 below.
			if (!isComEstablished() && !checkCommunications()) {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Error, Can't communicate with component.");
				return CpIs.COMMUNICATION_ERROR;
			}

			if (dos != null) {
				CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Connecting...");
				
				this.proxy.detectProxy(hostName);
				
				int intValue = port.intValue();

				InitDataPipeMessage initData = new InitDataPipeMessage(hostName, intValue, this.proxy.proxyIP, this.proxy.proxyPort, serverCN, userName, password, serverFingerprint, isAutomaticProxyReplacement);
				writeMessage(initData, dos);

				return 0;
			} else {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Error, Output Stream is null.");
				return 1;
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "connect failed.");
			e.printStackTrace();
			return 1;
		}
	}

	protected void writeMessage(InitDataPipeMessage initData, DataOutputStream dos) throws IOException{
		initData.writeMessage(dos);
		dos.flush();
	}
	
	/**
	 * The request is sent only when asked and when the stream is open. Closing and marking the
	 * shell finished happen even if sending fails.
	 */
	public void disconnect(boolean sendDisconnect) {

		try {
			cShell.set_is_connected(0);
			if (sendDisconnect && dos != null) {
				DisconnectPipeMessage disconnectMsg = new DisconnectPipeMessage(0);
				disconnectMsg.writeMessage(dos);
				dos.flush();
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to send disconnect message");
			e.printStackTrace();
		} finally {
			closePipe();

			cShell.set_finished(1);
		}
	}

	/**
	 * Each pass reads a header into the reused msg, then the class for that type reads the body
	 * with headerWasRead true. The loop ends when disconnect nulls dis, when pipe mode returns
	 * after connecting, or when a read throws.
	 */
	public void run() {
		try {
			PipeMessage msg = new PipeMessage();
			boolean triedProxyAuth = false;
			
			while (dis != null) {
				msg.readMessage(dis);
				switch (msg.messageType) {
					case PipeMessage.DISCONNECTED_RP_MSG: // disconnected
						DisconnectedPipeMessage disconnected = new DisconnectedPipeMessage();
						disconnected.readMessage(dis, true);
						CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Client is disconnecting");
	
						cShell.set_is_connected(0);
						// Error 457 is not shown to the user; other codes are shown with the
						// helper's text.
						if (disconnected.err != 457) {
							CpIs.showError(disconnected.err, disconnected.message);
						}
						// The helper already reported the disconnect, so nothing is sent back.
						disconnect(false);
						break;
					case PipeMessage.CONNECTED_MSG: // connected
						ConnectedPipeMessage connected = new ConnectedPipeMessage();
						connected.messageLen = msg.messageLen;
						connected.readMessage(dis, true);
						
						applications_count = connected.applications_count;
						applications = connected.applications;
						
						InetAddress ia = PipeMessage.intToInetAddress(connected.ip);
						cShell.set_office_mode_ip(ia.getHostAddress());
	
						cShell.set_is_connected(1);
						cShell.set_connected_once(1);
	
						if(applications_count > 0) {
							CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "calling setPopApplications");
							cShell.get_clientDirector().setPopApplications();
						}
	
						CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Client is connected");
	
						if (usingPipe) {
							return;
						}
						break;
						
					case PipeMessage.PROXY_CREDS_RQ_MSG: // proxy credentials request
						CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Proxy credentials are required");
						ProxyCredsReqPipeMessage proxyReq = new ProxyCredsReqPipeMessage();
						proxyReq.readMessage(dis, true);
						if(CpIs.getCShell() != null && CpIs.getCShell() instanceof CShell) {
							// A repeat request means the last credentials were rejected. On the
							// first request, stored credentials are sent when both are set;
							// otherwise the page is asked for a login.
							if(triedProxyAuth) {

								CpIs.callJSFunction("proxyLoginFailed", null);	
							}else {
								
								if(this.proxy.proxyUserName != null && this.proxy.proxyPassword != null) {
									connectProxy(this.proxy.proxyUserName, this.proxy.proxyPassword);
								}else {
									CpIs.callJSFunction("proxyLogin", null);	
								}
							}
							triedProxyAuth = true;
						}else if(CpIs.getCShell() != null && CpIs.getCShell() instanceof StandAloneCShell) {
							// After a rejection, an error dialog and a new login form are shown.
							// If the form returns no credentials, nothing is sent.
							if(triedProxyAuth) {
								JOptionPane.showMessageDialog(new Frame(), 
										"Wrong Username / Password");
								ProxyLoginDialog form = new ProxyLoginDialog();
								form.showForm();
								if(form.hasCredentials()) {
									connectProxy(form.getLogin(), form.getPassword());
								}
							}else {
								// try the stored proxy credentials first
								if(this.proxy.proxyUserName != null && this.proxy.proxyPassword != null) {
									connectProxy(this.proxy.proxyUserName, this.proxy.proxyPassword);
									triedProxyAuth = true;
								}else {
									ProxyLoginDialog form = new ProxyLoginDialog();
									form.showForm();
									if(form.hasCredentials()) {
										connectProxy(form.getLogin(), form.getPassword());
									}
									triedProxyAuth = true;
								}
							}
						}
			
				}
			}
		} catch (Exception e) {
			// The shell is marked finished either way; only a failure while connected shows error
			// 342 and clears the connected flag.
			if (cShell.get_is_connected() == 1) {
				CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "Internal communication error");
				e.printStackTrace();
				cShell.set_is_connected(0);
				CpIs.showError(342, "Internal communication error");
				cShell.set_finished(1);
			} else {
				CpIs.tderror(CpIs.TdTopicComponent, 4, 0, "SNX not responds. " + e.getMessage());
				cShell.set_finished(1);
			}
		}
	}

	public void finalize() {
		closePipe();
	}

	/**
	 * Each resource is nulled right after its close succeeds, so a second call on a closed channel
	 * does nothing.
	 */
	public void closePipe() {
		try {
			if (dos != null) {
				dos.close();
				dos = null;
			}

			if (dis != null) {
				dis.close();
				dis = null;
			}

			if (raf != null) {
				raf.close();
				raf = null;
			}

			if (s != null) {
				s.close();
				s = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reAuthenticate(String password) {
		try {
			ReauthPipeMessage reauth = new ReauthPipeMessage(password);
			reauth.writeMessage(dos);
			dos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void connectProxy(String userName, String password) {
		try {
			ProxyCredsRepPipeMessage proxyRep = new ProxyCredsRepPipeMessage(userName, password);
			proxyRep.writeMessage(dos);
			dos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public int getAppsCount() {
		return applications_count;
	}
	
	public String[] getAppsArray() {
		return applications;
	}	
}
