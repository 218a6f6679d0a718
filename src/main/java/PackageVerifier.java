/*
 * Shows a dialog asking the user whether to run a package, keyed by the package's MD5 and the
 * current host, and remembers approvals in a serialized Hashtable file under the configuration
 * directory. The no-argument constructor loads that table, or starts an empty one and creates the
 * directory. isPackageApproved either answers from the table or fills in and shows the dialog,
 * returning 2 while the answer is pending. The Open button may record approval and save the file,
 * then runs the stored command; Cancel and closing the window just dispose the dialog.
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

public class PackageVerifier extends Dialog {
  /**
   * True while the dialog is showing for a pending command. Open, Cancel and window close each
   * reset it, as does each early return of isPackageApproved that set it.
   */
  private boolean alreadyOpen=false;
  /**
   * Maps the package MD5 (lowercased on Windows) to a Hashtable from site name to an Integer
   * answer. This whole table is what the file holds.
   */
  Hashtable h=null;
  String confPath=null;
  String confName="cpcshellpkg";
  String shortCmd=null;
  String name=null;
  int appType=0;
  String args=null;
  String appLaunchCmd=null;
  String siteName=null;
  Hashtable sites=null;  
  /**
   * The command the Open button runs, captured when the prompt is shown.
   */
  String[] m_RunningCommand;
  String pkgMD5;
  
  /**
   * Errors from jbInit are logged and printed rather than thrown, so the dialog is still
   * constructed.
   */
  public PackageVerifier(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    setResizable(true);
    try {
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      jbInit();
    }
    catch(Exception e) {
      CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApplicationVerifier initialization failed");
      e.printStackTrace();
    }
  }
  
  public PackageVerifier() {
    this(new Frame(), "SSL Network Extender - Embedded Applications Verifier", false);
    confPath = CpIs.getConfPath();
    if (CpIs.isWindows() == false)
    {
	    confName = "." + confName;  // Change file name to a hidden name for a Unix based platform
	}

    try{
      if ( CpIs.IsFileExists(confPath+File.separator+confName) ) {
        try (FileInputStream fis = new FileInputStream(confPath+File.separator+confName);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
          // The stored object must be the Hashtable written by writePVObject; anything else fails
          // the cast and falls into the catch below.
          h = (Hashtable)ois.readObject();
        }
      }
      else {
        h = new Hashtable();
        CpIs.createDir(confPath);
      }
    }
    catch (Exception e) {
      // An unreadable or incompatible file is deleted and replaced by an empty table, so earlier
      // approvals are lost but the verifier keeps working.
      CpIs.tderror(CpIs.TdTopicLauncher,2,0,"PackageVerifier alternate initializtion failed");
      if (CpIs.IsFileExists(confPath+File.separator+confName) ) {
        CpIs.deleteFile(confPath+File.separator+confName);
      }
      e.printStackTrace();
      h= new Hashtable();
    }
  }

  /**
   * Replaces the whole file with the current table. Nothing is written when h is null, and
   * failures are only logged.
   */
  public void writePVObject() {
    try {
      if (h!=null) {
        try (FileOutputStream fos = new FileOutputStream(confPath+File.separator+confName);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
          oos.writeObject(h);
        }
      }
    }
    catch (Exception e) {
      CpIs.tderror(CpIs.TdTopicLauncher,2,0,"ApplicationVerifier finalize failed");
      e.printStackTrace();
    }
  }

  public int isPackageApproved(String pkgPath, String[] RunningCommand) {
    // A second call while the dialog is up re-displays it and returns 2 without changing the
    // pending command or package.
    if (alreadyOpen) {
      dispose();
      show();
      CpIs.tderror(CpIs.TdTopicLauncher,4,0,"Verifier window already opened, not prompting the user");
      return 2;
    }
    alreadyOpen=true;
    
    m_RunningCommand = RunningCommand;
    
    pkgMD5 = CpIs.getFileMD5(pkgPath, false);
    // An empty hash makes the method return 0 without prompting.
    if (pkgMD5.length() <= 0)
    {
	    alreadyOpen=false;
	    return 0;
    }
    siteName = CpIs.getHost();
    try {
      // The hash key is lowercased on Windows, matching button1_actionPerformed, so lookups and
      // stores use the same form.
      sites = (Hashtable)h.get((CpIs.isWindows()) ? pkgMD5.toLowerCase() : pkgMD5);
      if (sites == null) {
        sites = new Hashtable();
      }
      Object o = sites.get(siteName);
      // A stored answer for this site is returned directly, with no dialog; for example, 1 is
      // returned after an earlier Open with the checkbox ticked.
      if (o != null) {
        alreadyOpen=false;
        return ((Integer)o).intValue();
      }
    }
    catch (Exception e) {
      // A cast failure here points to an older table layout. The file is deleted and the prompt
      // continues with empty tables.
      CpIs.tderror(CpIs.TdTopicLauncher,2,0,"isPackageApproved: Failed to read from packages DB (probably old DB)");
      if (CpIs.IsFileExists(confPath+File.separator+confName) ) {
        CpIs.deleteFile(confPath+File.separator+confName);
      }
      e.printStackTrace();
      h= new Hashtable();
      sites = new Hashtable();
    }
    label2.setText(pkgPath);
    label5.setText("Package Signature: " + pkgMD5);
    label1.setText("Are you sure you want to run the following package from "+siteName+"?");
    checkbox1.setLabel("Don't show this again for site "+siteName);
    // The width is about 7 pixels per character of the longest line, so a 60-character label gives
    // 420, while the height keeps its packed value.
    int len = Math.max(label2.getText().length(),label4.getText().length());
    len = Math.max(len,label1.getText().length());
    len = Math.max(len,label5.getText().length());
    len = Math.max(len,label6.getText().length());    
    setSize(len*7,getSize().height);
    checkbox1.setState(false);
    show();
    // A return of 2 means the answer is pending; the command runs later from
    // button1_actionPerformed if the user clicks Open.
    return 2;
  }

  protected void processWindowEvent(WindowEvent e) {
    // Closing the window counts as a refusal: nothing is stored and the command is not run.
    if (e.getID()==WindowEvent.WINDOW_CLOSING) {
      CpIs.tderror(CpIs.TdTopicLauncher,4,0,"Package not approved");
      alreadyOpen=false;
      dispose();
    }
    super.processWindowEvent(e);
  }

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
  Label label6 = new Label();
  GridLayout gridLayout3 = new GridLayout();
  Label label2 = new Label();
  Label label5 = new Label();
  Panel panel8 = new Panel();
  /**
   * Stacks four rows in panel4: the message labels, the Cancel hint, the button row and the
   * checkbox.
   */
  private void jbInit() throws Exception {
    panel4.setLayout(gridLayout2);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(4);
    checkbox1.setLabel("Don't show this again");
    checkbox1.setState(false);
    panel1.setLayout(borderLayout1);
    button1.setLabel("Open");
    button1.addActionListener(new PackageVerifier_button1_actionAdapter(this));
    button2.setLabel("Cancel");
    button2.addActionListener(new PackageVerifier_button2_actionAdapter(this));
    label4.setText("If you were not expecting this application to open, click Cancel");
    panel6.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(1);
    label1.setText("Are you sure you want to use this embedded application?");
    label6.setText("This application is not certified by Check Point.");    
    panel7.setLayout(gridLayout3);
    gridLayout3.setRows(4);
    label1.setFont(new Font("Helvetica", 0, 12));
    label6.setFont(new Font("Helvetica", 0, 12));    
    label2.setFont(new Font("Helvetica", 1, 12));
    label5.setFont(new Font("Helvetica", 1, 12));
    label4.setFont(new Font("Helvetica", 0, 12));
    checkbox1.setFont(new Font("Helvetica", 0, 12));
    this.add(panel4, BorderLayout.CENTER);    
    panel6.add(label4);
    panel4.add(panel7);
    panel7.add(label6);
    panel7.add(label1);    
    panel7.add(label2);
    panel7.add(label5);    
    panel4.add(panel6);
    panel4.add(panel1);
    panel4.add(checkbox1);
    panel2.add(button1);
    panel2.add(button2);
    panel2.add(panel3);
    panel1.add(panel2, BorderLayout.EAST);
    this.add(panel5, BorderLayout.WEST);
    this.add(panel8, BorderLayout.NORTH);    
    pack();
  }

  public void button1_actionPerformed(ActionEvent e) {
    CpIs.tderror(CpIs.TdTopicLauncher,4,0,"Package approved");
    // Approval is stored only when the checkbox is ticked. sites is put back under the hash key
    // because it may be a new table that h does not yet hold.
    if (checkbox1.getState()) {
      sites.put(siteName,new Integer(1));
      h.put((CpIs.isWindows()) ? pkgMD5.toLowerCase() : pkgMD5,sites);
      writePVObject();
    }

    // The dialog closes before the command runs, and alreadyOpen is reset only after RunCommand
    // returns.
    dispose();
    CpIs.RunCommand(m_RunningCommand);
    alreadyOpen=false;
  }

  public void button2_actionPerformed(ActionEvent e) {
    CpIs.tderror(CpIs.TdTopicLauncher,4,0,"Package not approved");
    dispose();
    alreadyOpen=false;
  }
}
