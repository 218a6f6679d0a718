/*
 * Shows a modal, fixed-size prompt asking whether to trust a named server, and records the answer
 * for the caller to read after the dialog closes. Construction builds a bordered form of banner
 * image, red styled warning text with a checkbox, and a button row. The window's close box does
 * nothing, so only the trust or don't-trust buttons hide the dialog and end the blocking
 * setVisible(true) call. The details button toggles a second text panel at the bottom of the
 * content pane and switches the window between its closed and opened heights for the platform.
 * updateSiteName swaps the warning text in place by child index.
 */
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Modal dialog asking the user whether to trust a server before running
 * the Mobile Access Portal Agent.
 */
public class WarningDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Label shown while the details panel is hidden; the toggle listener puts this same text back
	 * on collapse.
	 */
	private static final String moreDetails = "More Details >>";    

    /**
     * Heights pair up per platform, and the opened value adds room for the details panel: 380 to
     * 574 on Windows is 194 pixels, and 330 to 525 otherwise is 195, all at the one shared width.
     */
    private static int WINDOW_WIDTH                     = 450;
    private static int WINDOW_HEIGHT_CLOSED_FOR_WINDOWS = 380;
    private static int WINDOW_HEIGHT_OPENED_FOR_WINDOWS = 574;
    private static int WINDOW_HEIGHT_CLOSED_FOR_MAC     = 330;
    private static int WINDOW_HEIGHT_OPENED_FOR_MAC     = 525;
    
    /**
     * The form panel built in buildLoginForm; its child at index 1 is the warning message panel
     * that updateSiteName replaces.
     */
    private JPanel  warningMessageComponentHolder;

    private String siteName             = null;
    private JButton trustServer         = null;
    private JButton untrustServer       = null;
    private Checkbox alwaysAskForThisWebSite = null;
    /**
     * Answer read by isTrustServerStatus; it stays false unless the trust button was pressed, and
     * the don't-trust button sets it back to false.
     */
    private boolean trustServerStatus        = false;
    
    /**
     * The owner frame may be null. A null site name is rejected before any component is built,
     * because the name is written into the warning text.
     */
    public WarningDialog(Frame frame, String _siteName) {
		super(frame, true);
        if (_siteName==null) {
            throw new IllegalArgumentException();
        }

        siteName = _siteName;
        buildLoginForm();

        // Starts at the collapsed height; the details listener later switches between the
        // collapsed and expanded heights for the same platform.
        int windowHeight;
        if (CpIs.isWindows()) {
        	windowHeight = WINDOW_HEIGHT_CLOSED_FOR_WINDOWS;
        } else {
        	windowHeight = WINDOW_HEIGHT_CLOSED_FOR_MAC;
        }
                
		setSize(new Dimension(WINDOW_WIDTH, windowHeight));
		setResizable(false);		
        setLocationRelativeTo(null);
        // With DO_NOTHING_ON_CLOSE the title-bar close does not hide the dialog, so
        // setVisible(true) returns only after one of the two answer buttons calls
        // setVisible(false).
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        setTitle("Check Point Mobile Access Portal Agent");
		// trustServer exists only after buildLoginForm has run createButtonPanel, so this must
		// come after it; pressing Enter then triggers the trust button.
		getRootPane().setDefaultButton(trustServer);
	}

    /**
     * Ownerless variant: passing a null Window gives a dialog with no parent, and it then performs
     * the same validation, building and sizing as the frame constructor.
     */
    public WarningDialog(String _siteName) {
		super((Window) null);
		setModal(true);
    	
        if (_siteName==null) {
            throw new IllegalArgumentException();
        }

        siteName = _siteName;
        buildLoginForm();

        int windowHeight;
        if (CpIs.isWindows()) {
        	windowHeight = WINDOW_HEIGHT_CLOSED_FOR_WINDOWS;
        } else {
        	windowHeight = WINDOW_HEIGHT_CLOSED_FOR_MAC;
        }
                
		setSize(new Dimension(WINDOW_WIDTH, windowHeight));
		setResizable(false);		
        setLocationRelativeTo(null);
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        setTitle("Check Point Mobile Access Portal Agent");
		getRootPane().setDefaultButton(trustServer);
	}
    
    /**
     * Builds the dialog content: image, warning message and buttons.
     */
    private void buildLoginForm() {

        // Children are added in the order NORTH image, CENTER message, SOUTH buttons, giving them
        // indices 0, 1 and 2; updateSiteName relies on index 1 being the message panel.
        JPanel form = new JPanel(new BorderLayout());
        warningMessageComponentHolder = form;
        // A missing image resource gives a null icon, but the label is still added, which keeps
        // the child indices fixed.
        form.add(new JLabel(readImageIcon("extender.jpg")), BorderLayout.NORTH);
        form.add(createWarningMessagePanel(siteName), BorderLayout.CENTER);
		form.add(createButtonPanel(), BorderLayout.SOUTH);
        Border padding = BorderFactory.createEmptyBorder(10, 5, 10, 5);
        form.setBorder(padding);

        // The form sits in the content pane's CENTER, leaving SOUTH free for the details panel the
        // toggle listener adds.
        getContentPane().add(form, BorderLayout.CENTER);        
    }

    /**
     * Creates the panel with the trust, don't trust and details buttons.
     *
	 * @return JPanel the button panel
     */
    public JPanel createButtonPanel() {

        // The details toggle goes WEST, and the two answer buttons, in a one-row grid with a
        // 5-pixel gap, go EAST.
        JPanel fullPanel = new JPanel(new BorderLayout());
        
        GridLayout layout = new GridLayout(1, 2);
        layout.setHgap(5);
        JPanel panel = new JPanel(layout);
        Border padding = BorderFactory.createEmptyBorder(0, 5, 0, 5);
		panel.setBorder(padding);
        
        // Each call creates new buttons and overwrites the fields, so the default button set in
        // the constructor is the instance made here.
        trustServer = new JButton("Trust server");
        trustServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				trustServerStatus   = true;
				// Hiding the modal dialog releases the caller blocked in setVisible(true), which
				// can then read isTrustServerStatus.
				WarningDialog.this.setVisible(false);
			}
		});
        trustServer.setDefaultCapable(true);
        panel.add(trustServer);
        
        try {
			untrustServer = new JButton(new String("Don't Trust".getBytes(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			untrustServer = new JButton("Don't Trust");
		}
        untrustServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				trustServerStatus = false;
				WarningDialog.this.setVisible(false);
			}
		});
        panel.add(untrustServer);
        
        // The toggle is added to the grid panel and then moved into fullPanel's WEST below,
        // because a component has only one parent, so the grid ends up holding just the two answer
        // buttons. The 50-pixel left border set next replaces the grid panel's earlier padding.
        LearnMoreButton learnMoreButton = new LearnMoreButton(moreDetails);
        learnMoreButton.setHorizontalAlignment(SwingConstants.LEFT);
        Border paddingLearnMore = BorderFactory.createEmptyBorder(0, 50, 0, 0);
        panel.add(learnMoreButton);
        panel.setBorder(paddingLearnMore);
        // The listener builds its details panel once, here, and reuses it for every toggle.
        learnMoreButton.addActionListener( new LearnMoreActionListener(this, learnMoreButton));
        
        
        fullPanel.add(learnMoreButton, BorderLayout.WEST);		
        fullPanel.add(panel, BorderLayout.EAST);

        return fullPanel;
    }

    /**
     * Creates the warning message GUI component.
     *
     * @param serverName the server the user is asked to trust
     *
	 * @return JPanel the warning message panel
     */
    public JPanel createWarningMessagePanel(String serverName) {

        Border padding = BorderFactory.createEmptyBorder(20, 0, 10, 0);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(padding);

        // Each call uses a fresh StyleContext, so changing its default style affects only this
        // document and not the details panel.
        StyleContext      context  = new StyleContext();
        StyledDocument    document = new DefaultStyledDocument(context);
        Style             style    = context.getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
        StyleConstants.setFontSize(style, 12);
        StyleConstants.setSpaceAbove(style, 4);
        StyleConstants.setSpaceBelow(style, 4);
        
        // The plain runs below pass empty attribute sets, so they take this red colour, the
        // 12-point size and the spacing from the default style; only the Important label sets red
        // and bold itself.
        StyleConstants.setForeground(style, Color.RED);        

        SimpleAttributeSet  attributes = new SimpleAttributeSet();
        try {
            document.insertString(document.getLength(), "The Mobile Access Portal Agent is used to connect to the Mobile Access Gateway in order to download and invoke the various on-demand client technologies, including SSL Network Extender, Compliance Scan and Secure Workspace.\n", attributes);
        } catch (BadLocationException badLocationException) {}
        
        SimpleAttributeSet impStyle = new SimpleAttributeSet();
        StyleConstants.setForeground(impStyle, Color.RED);
        StyleConstants.setBold(impStyle, true);

        String message = "Important: ";
        try {
        	document.insertString(document.getLength(), message, impStyle);
        } catch (BadLocationException badLocationException) {}
        
        attributes = new SimpleAttributeSet();
        
        try {
        	document.insertString(document.getLength(), "To protect your PC, make sure you allow the Mobile Access Portal Agent connect only to a remote access server in your organization which you trust.\n", attributes);
        } catch (BadLocationException badLocationException) {}



        
        SimpleAttributeSet attributesQ = new SimpleAttributeSet();
        try {
            // The question is split into three runs so that only the server name is bold.
            document.insertString(document.getLength(), "Do you trust the server: ", attributesQ);
        } catch (BadLocationException badLocationException) {}
        
        SimpleAttributeSet attributesQ1 = new SimpleAttributeSet();
        StyleConstants.setBold(attributesQ1, true);
        try {
            document.insertString(document.getLength(), serverName, attributesQ1);
        } catch (BadLocationException badLocationException) {}

        SimpleAttributeSet attributesQ2 = new SimpleAttributeSet();
        try {
            document.insertString(document.getLength(), " to run the Mobile Access Portal Agent?", attributesQ2);
        } catch (BadLocationException badLocationException) {}

        
        // Read-only pane painted with the look-and-feel's panel background so the text blends into
        // the dialog.
        JTextPane           textPane   = new JTextPane(document);
        textPane.setEditable(false);
        UIDefaults defaults = UIManager.getDefaults();
        textPane.setBackground(defaults.getColor("Panel.background"));

        panel.add(textPane, BorderLayout.NORTH);
		// The checkbox area is created here, so every rebuild of this panel also creates a new
		// checkbox and replaces the field.
		panel.add(createButtonArea(), BorderLayout.CENTER);

        return panel;
    }
    
    /**
     * Creates the panel with the detailed description of the agent's actions.
     *
	 * @return JPanel the details panel
     */
    public JPanel createMoreInfoTextPanel() {

		// Built once per details listener. Body paragraphs use the 10-point indented default style
		// directly as their attributes, while each heading gets its own 11-point bold set with 2
		// points of space above.
		JPanel panel = new JPanel(new BorderLayout());

        StyleContext      context  = new StyleContext();
        StyledDocument    document = new DefaultStyledDocument(context);
        Style             style    = context.getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
        StyleConstants.setFontSize(style, 10);
        StyleConstants.setLeftIndent(style, 8);
        StyleConstants.setLeftIndent(style, 8);

        String message = "The Mobile Access Portal Agent can be used by servers you trust to perform the following actions:\n";
        try {
            document.insertString(document.getLength(), message, style);
        } catch (BadLocationException badLocationException) {}
        
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(attributes, 11);
        StyleConstants.setSpaceAbove(attributes, 2);
        StyleConstants.setBold(attributes, true);
        try {
            document.insertString(document.getLength(), "Scanning the PC and sending a report\n", attributes);
        } catch (BadLocationException badLocationException) {}        
        message = "Perform an on-demand scan of the PC and sends a compliance report to the gateway.\n";
        try {
            document.insertString(document.getLength(), message, style);
        } catch (BadLocationException badLocationException) {}
                
		attributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(attributes, 11);
        StyleConstants.setSpaceAbove(attributes, 2);
        StyleConstants.setBold(attributes, true);
        try {
            document.insertString(document.getLength(), "Establishing a VPN tunnel\n", attributes);
        } catch (BadLocationException badLocationException) {}        

        message = "An encrypted VPN tunnel is established to the gateway. Based on parameters set by the gateway, network traffic from the PC is sent to the gateway over the encrypted tunnel.\n";
        try {
            document.insertString(document.getLength(), message, style);
        } catch (BadLocationException badLocationException) {}

		attributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(attributes, 11);
        StyleConstants.setSpaceAbove(attributes, 2);
        StyleConstants.setBold(attributes, true);
        try {
            document.insertString(document.getLength(), "Running programs on the PC\n", attributes);
        } catch (BadLocationException badLocationException) {}        
        message = "The gateway can launch programs on your PC.\n";
        try {
            document.insertString(document.getLength(), message, style);
        } catch (BadLocationException badLocationException) {}

		attributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(attributes, 11);
        StyleConstants.setSpaceAbove(attributes, 2);
        StyleConstants.setBold(attributes, true);
        try {
            document.insertString(document.getLength(), "Launching Check Point Secure Workspace\n", attributes);
        } catch (BadLocationException badLocationException) {}        
        message = "Check Point Secure Workspace is a virtual desktop that provides a protected environment for your work that is decoupled from the host PC. All files saved within the Secure Workspace environment are encrypted.\n";
        try {
            document.insertString(document.getLength(), message, style);
        } catch (BadLocationException badLocationException) {}

        JTextPane           textPane   = new JTextPane(document);
        textPane.setEditable(false);
        UIDefaults defaults = UIManager.getDefaults();
        textPane.setBackground(defaults.getColor("Panel.background"));
        
        
        panel.add(textPane, BorderLayout.NORTH);

        return panel;
    }
    
    /**
     * Each call replaces alwaysAskForThisWebSite with a new unchecked AWT checkbox, so a rebuilt
     * message panel does not keep the user's earlier choice.
     */
    public JPanel createButtonArea() {

        GridLayout layout = new GridLayout(2, 1);

        JPanel      panel = new JPanel(layout);

        alwaysAskForThisWebSite = new Checkbox("Always ask me for this web site");
        panel.add(alwaysAskForThisWebSite, BorderLayout.WEST);

        return panel;
    }

    /**
     * Reads an image icon from a class path resource.
     *
     * @param fileName the file name.
     * @return the icon, or null if the resource is missing
     */
    public ImageIcon readImageIcon(String fileName) {
		
        Image img = readImage(fileName);
		if (img==null) {
			return null;
		}

        return new ImageIcon(img);
    }

    /**
     * Loads an image from a class path resource.
     *
     * @param fileName the image file name.
     * @return the image, or null if the resource is missing
     */
    public Image readImage(String fileName) {

		// Class.getResource resolves a relative name against this class's package, here the class
		// path root; a missing resource yields null rather than an exception.
		URL url = WarningDialog.class.getResource(fileName); 
		if (url==null) {
			return null;
		}
        // Toolkit.getImage may load the pixels lazily; the ImageIcon wrapper in readImageIcon
        // waits for loading to finish.
        return Toolkit.getDefaultToolkit().getImage(url);
    }
    
    /**
     * Details toggle that remembers whether the details panel is currently hidden; closed starts
     * true to match the collapsed starting height.
     */
    class LearnMoreButton extends JButton {

		private static final long serialVersionUID = 7168477758053286454L;
		private boolean closed = true;
		
		LearnMoreButton(String text) {
    		super(text);
    	}

		public boolean isClosed() {
			return closed;
		}

		public void setClosed(boolean status) {
			this.closed = status;
		}
    }
    
    /**
     * Expands or collapses the details panel on each click, using the button's closed flag as the
     * only record of which state the dialog is in.
     */
    class LearnMoreActionListener implements ActionListener {

    	private JDialog dialog;
    	private LearnMoreButton button;
    	private JPanel moreInfoText;

    	LearnMoreActionListener(JDialog _dialog, LearnMoreButton _button) {
    		super();
    		dialog = _dialog;
    		button = _button;
    		moreInfoText = createMoreInfoTextPanel();
    		
    	}
    	
		@Override
		public void actionPerformed(ActionEvent e) {
			// Expanding adds the prebuilt panel to the content pane's SOUTH and grows the window,
			// for example from 380 to 574 on Windows. Collapsing removes that same instance and
			// shrinks the window back, so repeated clicks never add a second copy.
			if (button.isClosed()) {
				button.setClosed(false);
				button.setText("Less Details <<");
				dialog.getContentPane().add(moreInfoText, BorderLayout.SOUTH);
                int windowHeight = 0;        
                if (CpIs.isWindows()) {
                	windowHeight = WINDOW_HEIGHT_OPENED_FOR_WINDOWS;
                } else {
                	windowHeight = WINDOW_HEIGHT_OPENED_FOR_MAC;
                }
           		dialog.setSize(WINDOW_WIDTH, windowHeight);
                dialog.repaint();
            } else {
				button.setClosed(true);
				button.setText(moreDetails);
				dialog.getContentPane().remove(moreInfoText);
                int windowHeight = 0;        
                if (CpIs.isWindows()) {
                	windowHeight = WINDOW_HEIGHT_CLOSED_FOR_WINDOWS;
                } else {
                	windowHeight = WINDOW_HEIGHT_CLOSED_FOR_MAC;
                }
           		dialog.setSize(WINDOW_WIDTH, windowHeight);
                dialog.repaint();
            }
		}
		
		
    }

	/**
	 *  The main program for the WarningDialog class
	 *
	 */    
    public static void main(String[] args) {

        // Stand-alone demo: a small frame whose Help menu item opens a modal dialog with no owner
        // frame; closing the frame exits the JVM.
        JMenuBar menubar = new JMenuBar();
        JMenu help = new JMenu("Help");
        help.setMnemonic(KeyEvent.VK_H);

        JMenuItem about = new JMenuItem("Warning");
        help.add(about);
        
        JFrame f = new JFrame();

        about.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                WarningDialog ad = new WarningDialog(null, "sslvpn.gateway.example");
                ad.setVisible(true);
            }
        });

        menubar.add(help);
        f.setJMenuBar(menubar);
        f.setSize(300, 200);
        f.setLocationRelativeTo(null);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }

    /**
     * Null or unchanged names do nothing. Otherwise the message panel at index 1 is removed and a
     * new one is inserted at the same index with the CENTER constraint, then revalidate lays the
     * form out again; this also resets the checkbox.
     */
    public void updateSiteName(String siteName) {
    	if (siteName!=null && !siteName.equals(this.siteName)) {
    		warningMessageComponentHolder.remove(1);
    		warningMessageComponentHolder.add(createWarningMessagePanel(siteName), BorderLayout.CENTER, 1);
    		warningMessageComponentHolder.revalidate();
        	this.siteName = siteName;
    	}
	}

	/**
	 * Meaningful once the modal setVisible(true) call has returned; it is false until the trust
	 * button is pressed.
	 */
	public boolean isTrustServerStatus() {
		return trustServerStatus;
	}

	/**
	 * Reads the checkbox created by the most recent message panel build, so construction must have
	 * finished first.
	 */
	public boolean isAlwaysAskForThisWebSite() {
		return alwaysAskForThisWebSite.getState();
	}
}
