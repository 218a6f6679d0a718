/*
 * Asks the user to confirm each application launch and remembers confirmations per application and
 * per host site. The table h maps an application command (lowercased on Windows) to a table of
 * site name to Integer. It is read from a serialized file in the configuration directory when the
 * dialog is built and written back only in finalize. isAppApproved returns the stored value when
 * the command is already approved for the current host. Otherwise it shows this non-modal dialog,
 * or queues the request in pendingApps if a request is already showing, and returns 2. Open and
 * Cancel then settle the shown request and move on to the next queued one.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/***************************************************************************
*                                                                          *
* Class Name      : ApplicationVerifier.java                               *
*                                                                          *
* Class Description:                                                       *
*                                                                          *
* This dalog is used to inform user about new application, to get          *
* confirmation user where will request for this application later on       *
*                                                                          *
****************************************************************************/
public class ApplicationVerifier extends Dialog
{
  /**
   * True while a request is on screen. UpdateAnsShowContent sets it, and Open or Cancel clears it
   * once the queue is empty; isAppApproved reads it to decide between showing a request and
   * queuing it.
   */
  private boolean alreadyOpen=false;

    /**
     * Keys are application commands, lowercased on Windows so that lookups ignore case there, and
     * values are per-site tables. Every approval this class writes stores Integer 1.
     */
    Hashtable h=null;                           // Hashtable contains the already approved sites and applications
    String confPath=null;                       // approved application file path
    String confName = "cpcshell";               // approved application file name
    ApplicationLauncher launcher=null;          // launcher reference, needed to launch the approved application
    /**
     * Describe the request now shown in the dialog, which Open passes to the launcher. shortCmd is
     * set back to null only on the Open path when the queue is empty.
     */
    String shortCmd=null,name=null,args=null,appLaunchCmd=null;
    int appType=0;
    /**
     * Refreshed from CpIs.getHost on each lookup. Open records approval under whatever value the
     * latest lookup left here.
     */
    String siteName = null;
    /**
     * Scratch reference to the per-site table of the application looked up most recently.
     */
    Hashtable sites=null;
    /**
     * First-in, first-out queue of ApplicationParams for requests that arrive while the dialog is
     * open. Only the ApplicationLauncher constructor creates it.
     */
    Vector pendingApps=null;

/***************************************************************************
*                                                                          *
* Function name      : ApplicationVerifier (Constructer)                   *
*                                                                          *
* Description        : initialize the dialog and show it                   *
*                                                                          *
* Input parameters   : frame reference, dialog name and modal flag         *
*                                                                          *
***************************************************************************/
    public ApplicationVerifier(Frame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        setResizable(true);
        try
        {
            // Needed so processWindowEvent gets WINDOW_CLOSING events without a listener being
            // registered.
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            // One column of four rows, top to bottom: the question (panel7), the Cancel hint
            // (panel6), the buttons (panel1) and the checkbox, in the order they are added below.
            panel4.setLayout(gridLayout2);
            gridLayout2.setColumns(1);
            gridLayout2.setRows(4);
            checkbox1.setLabel("Don't show this again");
            checkbox1.setState(false);
            panel1.setLayout(borderLayout1);
            button1.setLabel("Open");
            button1.addActionListener(new ApplicationVerifier_button1_actionAdapter(this));
            button2.setLabel("Cancel");
            button2.addActionListener(new ApplicationVerifier_button2_actionAdapter(this));
            label4.setText("If you were not expecting this application to open, click Cancel");
            panel6.setLayout(gridLayout1);
            gridLayout1.setColumns(1);
            gridLayout1.setRows(1);
            label1.setText("Are you sure you want to open the following application?");
            panel7.setLayout(gridLayout3);
            gridLayout3.setRows(2);
            // Style 0 is Font.PLAIN and 1 is Font.BOLD, so only label2, which shows the command,
            // is bold.
            label1.setFont(new Font("Helvetica", 0, 12));
            label2.setFont(new Font("Helvetica", 1, 12));
            label4.setFont(new Font("Helvetica", 0, 12));
            checkbox1.setFont(new Font("Helvetica", 0, 12));
            // The components used here are fields declared further down. Their initializers run
            // before the constructor body, so none of them is null at this point.
            add(panel4, BorderLayout.CENTER);
            panel6.add(label4);
            panel4.add(panel7);
            panel7.add(label1);
            panel7.add(label2);
            panel4.add(panel6);
            panel4.add(panel1);
            panel4.add(checkbox1);
            panel2.add(button1);
            panel2.add(button2);
            panel2.add(panel3);
            panel1.add(panel2, java.awt.BorderLayout.EAST);
            // panel5 and panel8 hold no components and only fill the west and north borders.
            add(panel5, java.awt.BorderLayout.WEST);
            add(panel8, java.awt.BorderLayout.NORTH);
            // pack sets the first size. UpdateAnsShowContent later changes the width for each
            // request but keeps the height.
            pack();
        }
        catch(Exception e)
        {
            // An exception here is only logged, so the dialog can end up partly built.
            CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApplicationVerifier initialization failed");
            e.printStackTrace();
        }
    }

/***************************************************************************
*                                                                          *
* Function name      : ApplicationVerifier (Constructer)                   *
*                                                                          *
* Description        : read the approved application list                  *
*                                                                          *
* Input parameters   : application launcher's reference                    *
*                                                                          *
***************************************************************************/
    public ApplicationVerifier(ApplicationLauncher al)
    {
        // Non-modal, so show() returns at once: isAppApproved can answer 2 right away, and the
        // actual launch happens later from button1_actionPerformed.
        this(new Frame(),"SSL Network Extender - Application Verifier",false);
        pendingApps = new Vector();
        launcher=al;
        confPath = CpIs.getConfPath();
        // On systems other than Windows, the leading dot gives a hidden file name such as
        // ".cpcshell".
        if (!CpIs.isWindows())
            confName = "."+confName;
        try
        {
            if (CpIs.IsFileExists(confPath+File.separator+confName))
            {
                try (FileInputStream fis = new FileInputStream(confPath+File.separator+confName);
                     ObjectInputStream ois = new ObjectInputStream(fis))
                {
                    // A file holding some other type of object throws ClassCastException, which
                    // the catch below handles like any other read failure.
                    h = (Hashtable)ois.readObject();
                }
            }
            else
            {
                h = new Hashtable();
                // Creates the directory now so that finalize can write the file there later.
                CpIs.createDir(confPath);
            }
        }
        catch(Exception e)
        {
            // Any failure to load deletes the stored file and starts with an empty table, so
            // earlier approvals are lost.
            CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApplicationVerifier alternate initializtion failed");
            if (CpIs.IsFileExists(confPath+File.separator+confName))
                CpIs.deleteFile(confPath+File.separator+confName);
            e.printStackTrace();
            h = new Hashtable();
        }
    }

    /**
     * The only place approvals are saved. It runs only if the garbage collector finalizes this
     * object, and it overwrites the whole file with the current table.
     */
    public void finalize()
    {
        try
        {
            if (h != null)
            {
                FileOutputStream fos = new FileOutputStream(confPath+File.separator+confName);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(h);
                oos.close();
            }
            // Cleared after a successful write, so a repeated call does not write again.
            h = null;
        }
        catch (Exception e)
        {
            CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApplicationVerifier finalize failed");
            e.printStackTrace();
        }
    }

    public void UpdateAnsShowContent(String cmd,String args)
    {
        // For Windows shortcut (.lnk) commands the display name is shown instead of the shortcut
        // path.
        label2.setText((cmd.toLowerCase().endsWith(".lnk") ? name : cmd)+" "+args);
        int len = Math.max(label2.getText().length(),label4.getText().length());
        len = Math.max(len, label1.getText().length());
        // Width is estimated at 7 pixels per character of the longest of the three labels. For
        // example, a 60-character line gives a 420-pixel-wide dialog.
        setSize(len*7,getSize().height);
        // Clears the tick so a choice made for the previous request does not carry over to this
        // one.
        checkbox1.setState(false);
        // dispose followed by show re-creates the window with the new text and size and shows it
        // again, even if it was already visible.
        dispose();
        show();
        alreadyOpen = true;
    }

/***************************************************************************
*                                                                          *
* Function name      : ApproveApp                                          *
*                                                                          *
* Description        : Adds the specified application and the current site *
*                      to the approved application list                    *
*                                                                          *
* Return value       : Nothing                                             *
*                                                                          *
* Input parameters   : complete application path                           *
*                                                                          *
***************************************************************************/
    public void ApproveApp(String expanded_name)
    {
        // Records an approval without asking the user. It uses the same key rule as isAppApproved,
        // so later lookups find the entry.
        CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApproveApp: start");
        siteName = CpIs.getHost();
        try
        {
            sites = (Hashtable)h.get(CpIs.isWindows() ? expanded_name.toLowerCase() : expanded_name);
            if (sites == null)
                sites = new Hashtable();
            Object o = sites.get(siteName);
            // Already approved for this host: returns early and leaves the stored value unchanged.
            if (o != null)
                return;
        }
        catch (Exception e)
        {
            // A stored value that is not a Hashtable lands here. The file and the in-memory table
            // are reset, and then this approval is added to the new empty table.
            CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApproveApp: Failed to read from applications DB (probably old DB)");
            if (CpIs.IsFileExists(confPath+File.separator+confName))
                CpIs.deleteFile(confPath+File.separator+confName);
            e.printStackTrace();
            h = new Hashtable();
            sites = new Hashtable();
        }
        CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApproveApp: adding- "+expanded_name);
        // Stores 1, which isAppApproved later returns as the "approved" answer.
        sites.put(siteName,new Integer(1));
        h.put(CpIs.isWindows() ? expanded_name.toLowerCase() : expanded_name,sites);
        CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApproveApp: done");
    }

/***************************************************************************
*                                                                          *
* Function name      : isAppApproved                                       *
*                                                                          *
* Description        : Checks if the specified application and URL exist   *
*                      in the approved application list and if not, opens  *
*                      the verifier dialog to get confirmation             *
*                                                                          *
* Return value       : 1 if the specified application and URL exist in the *
*                      approved list                                       *
*                      2 if the specified application and URL not exist in *
*                      the approved list, this way the dialog is open up   *
*                                                                          *
* Input parameters   : application short command, its name, its type, its  *
*                      arguments and its launch command                    *
*                                                                          *
***************************************************************************/
    public int isAppApproved(String cmd, String _name, int _appType, String _args, String _appLaunchCmd)
    {
        siteName = CpIs.getHost();
        // The host is written into the texts on every call, including calls that end up returning
        // a stored approval.
        label1.setText("Are you sure you want to open the following application from "+siteName+"?");
        checkbox1.setLabel("Don't show this again for site "+siteName);
        try
        {
            sites = (Hashtable)h.get(CpIs.isWindows() ? cmd.toLowerCase() : cmd);
            if (sites == null)
                sites = new Hashtable();
            Object o = sites.get(siteName);
            // Returns the stored number, which this class always writes as 1; the dialog is not
            // involved.
            if (o != null)
                return ((Integer)o).intValue();
        }
        catch (Exception e)
        {
            // Same reset as in ApproveApp: the file is deleted and the lookup carries on as "not
            // approved", so the dialog is shown.
            CpIs.tderror(CpIs.TdTopicLauncher,2,0,"isAppApproved: Failed to read from applications DB (probably old DB)");
            if (CpIs.IsFileExists(confPath+File.separator+confName))
                CpIs.deleteFile(confPath+File.separator+confName);
            e.printStackTrace();
            h = new Hashtable();
            sites = new Hashtable();
        }

        // The same request is already on screen. It is shown again instead of being queued twice;
        // the fields are compared ignoring case.
        if(shortCmd!=null && shortCmd.equalsIgnoreCase(cmd) && name.equalsIgnoreCase(_name) && appType==_appType && args.equalsIgnoreCase(_args) && appLaunchCmd.equalsIgnoreCase(_appLaunchCmd))
        {
            dispose();
            show();
            CpIs.tderror(CpIs.TdTopicLauncher,4,0,cmd+" "+_name+" "+_appType+" "+_args+" "+_appLaunchCmd+" already waits for approval");
            return 2;
        }

        // A request equal to one already waiting in the queue only brings the dialog forward and
        // is not added again.
        for(int i=0;i<pendingApps.size();i++)
        {
            ApplicationParams currapp=(ApplicationParams)pendingApps.elementAt(i);
            if(currapp.shortCmd.equalsIgnoreCase(cmd) && currapp.name.equalsIgnoreCase(_name) && currapp.appType==_appType && currapp.args.equalsIgnoreCase(_args) && currapp.appLaunchCmd.equalsIgnoreCase(_appLaunchCmd))
            {
                dispose();
                show();
                CpIs.tderror(CpIs.TdTopicLauncher,4,0,cmd+" "+_name+" "+_appType+" "+_args+" "+_appLaunchCmd+" already in queue, waits for approval");
                return 2;
            }
        }

        // Another request is on screen, so this one waits in the queue and is shown after the user
        // answers the current one.
        if(alreadyOpen)
        {
            pendingApps.addElement(new ApplicationParams(cmd, _name,_appType,_args,_appLaunchCmd));
            return 2;
        }

        // No request is showing, so this one becomes current. Every path that does not find an
        // approval returns 2, which means the user has not decided yet.
        shortCmd=cmd;
        name=_name;
        appType=_appType;
        args=_args;
        appLaunchCmd=_appLaunchCmd;
        UpdateAnsShowContent(cmd,args);
        return 2;
     }

    /***************************************************************************
*                                                                          *
* Function name      : isOtherAppApproved                                  *
*                                                                          *
* Description        : Checks if the specified application and URL exist   *
*                      in the approved application list and return the     *
*                      app's approvel status                               *
*                                                                          *
* Return value       : 1 if the specified application and URL exist in the *
*                      approved list                                       *
*                      0 if the specified application and URL not exist in *
*                      the approved list                                   *
*                                                                          *
* Input parameters   : application path                                    *
*                                                                          *
***************************************************************************/
    public int isOtherAppApproved(String app)
    {
        // Uses the same lookup as isAppApproved but never shows the dialog. It returns 0 when the
        // app is missing or on any error, and unlike the other lookups it keeps the stored file
        // when an error occurs.
        siteName = CpIs.getHost();
        try
        {
            sites = (Hashtable)h.get(CpIs.isWindows() ? app.toLowerCase() : app);
            if (sites == null)
                sites = new Hashtable();
            Object o = sites.get(siteName);
            if (o != null)
            {
                CpIs.tderror(CpIs.TdTopicLauncher,2,0,"isOtherAppApproved: ok");
                return ((Integer)o).intValue();
            }
        }
        catch (Exception e)
        {
            CpIs.tderror(CpIs.TdTopicLauncher,2,0,"isOtherAppApproved: Failed to read from applications DB! ");
            return 0;
        }
        return 0;
    }

/***************************************************************************
*                                                                          *
* Function name      : processWindowEvent                                  *
*                                                                          *
* Description        : Override the processWindowEvent function, in order  *
*                      proses our window evvent                            *
*                                                                          *
* Return value       : None                                                *
*                                                                          *
* Input parameters   : window's event                                      *
*                                                                          *
***************************************************************************/
    protected void processWindowEvent(WindowEvent e)
    {
        // Closing the window counts as Cancel, so the next queued request still gets shown.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            button2_actionPerformed(null);
        }
    super.processWindowEvent(e);
    }

    /**
     * Dialog components and layouts, created by field initializers before any constructor body
     * runs.
     */
    Panel panel4 = new Panel();
    GridLayout gridLayout2 = new GridLayout();
    Panel panel5 = new Panel();
    Checkbox checkbox1 = new Checkbox();
    Panel panel1 = new Panel();
    BorderLayout borderLayout1 = new BorderLayout();
    Panel panel2 = new Panel();
    Button button1 = new Button();
    Button button2 = new Button();
    Panel panel3 = new Panel();
    Label label4 = new Label();
    Panel panel6 = new Panel();
    GridLayout gridLayout1 = new GridLayout();
    Panel panel7 = new Panel();
    Label label1 = new Label();
    GridLayout gridLayout3 = new GridLayout();
    Label label2 = new Label();
    Panel panel8 = new Panel();

/***************************************************************************
*                                                                          *
* Function name      : button1_actionPerformed                             *
*                                                                          *
* Description        : Handle the application approve event                *
*                                                                          *
* Return value       : None                                                *
*                                                                          *
* Input parameters   : button's event                                      *
*                                                                          *
***************************************************************************/
  public void button1_actionPerformed(ActionEvent e)
  {
        CpIs.tderror(CpIs.TdTopicLauncher,4,0,"Application approved");
    // Approval is recorded only when the checkbox is ticked. It changes the in-memory table only;
    // finalize is what writes it to disk.
    if (checkbox1.getState())
    {
        String key = CpIs.isWindows() ? shortCmd.toLowerCase() : shortCmd;
        // Adds this host to the command's existing site table, or starts a new table. siteName
        // here is whatever the latest lookup set, not a value saved with the request.
        sites = h.containsKey(key) ? (Hashtable)h.get(key) : new Hashtable();
        sites.put(siteName,new Integer(1));
        h.put(key,sites);
    }
    // The launch happens whether or not the checkbox was ticked.
    launcher.launchApp(shortCmd,name,appType,args,appLaunchCmd);

    // Takes the oldest queued request and makes it current. Removing it by the same reference
    // drops exactly that element before it is displayed.
    if(!pendingApps.isEmpty())
    {
        ApplicationParams currapp = (ApplicationParams)pendingApps.firstElement();
        shortCmd=currapp.shortCmd;
        name=currapp.name;
        appType=currapp.appType;
        args=currapp.args;
        appLaunchCmd=currapp.appLaunchCmd;
        pendingApps.removeElement(currapp);
        UpdateAnsShowContent(shortCmd,args);
    }
    else
    {
        // Clearing shortCmd stops the duplicate check in isAppApproved from matching a request
        // that is already settled.
        shortCmd=null;
        dispose();
        alreadyOpen = false;
    }
  }

/***************************************************************************
*                                                                          *
* Function name      : button2_actionPerformed                             *
*                                                                          *
* Description        : Handle the application cancel event                 *
*                                                                          *
* Return value       : None                                                *
*                                                                          *
* Input parameters   : button's event                                      *
*                                                                          *
***************************************************************************/
    public void button2_actionPerformed(ActionEvent e)
    {
        // Cancel neither launches nor records anything; it only moves on to the next queued
        // request or hides the dialog.
        CpIs.tderror(CpIs.TdTopicLauncher,4,0,"Application not approved");

        if (!pendingApps.isEmpty())
        {
            ApplicationParams currapp = (ApplicationParams)pendingApps.firstElement();
            shortCmd=currapp.shortCmd;
            name=currapp.name;
            appType=currapp.appType;
            args=currapp.args;
            appLaunchCmd=currapp.appLaunchCmd;
            pendingApps.removeElement(currapp);
            UpdateAnsShowContent(shortCmd,args);
        }
        else
        {
            dispose();
            alreadyOpen = false;
        }
    }
}
