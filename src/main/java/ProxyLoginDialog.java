/*
 * Shows a modal, always-on-top Swing dialog that asks for a proxy user name and password and hands
 * them back to a waiting thread. Construction schedules the form build on the event thread.
 * showForm then shows the dialog there and blocks the caller on the dialog's monitor. Signing in
 * or closing the window sends a closing event whose listener calls notifyAll, which releases the
 * caller; it then reads getLogin, getPassword or hasCredentials.
 */
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ProxyLoginDialog extends JDialog {

    private CpComponent component;
    private  JButton blogin = new JButton("Sign in");
    private  JPanel panel =  new JPanel();
    private  JTextField loginField = new JTextField(15);
    private  JPasswordField pwdField = new JPasswordField(15);
    private  JLabel enterUsername = new JLabel();
    private  JLabel enterPassword = new JLabel();
    private  JLabel instructions = new JLabel();
    /**
     * When this is empty, the generic instruction text is shown instead of naming the proxy.
     */
    private String proxyAddress = "";


    /**
     * These are set only by the Sign in action, so both stay null when the window is closed
     * without signing in.
     */
    private String login;
    private String password;


    ProxyLoginDialog(CpComponent cpComponent) {
    }

    ProxyLoginDialog(String proxyAddress) {
        super((Window)null);
        this.proxyAddress = proxyAddress;
        SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            createform();
            }
        });
    }

    ProxyLoginDialog() {
        super((Window)null);
        SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            createform();
            }
        });
    }

    private void createform(){

        setSize(450, 200);
        setResizable(false);
        setLocation(500, 280);

        // A null layout places every component at the absolute bounds set below.
        panel.setLayout(null);

        setTitle("Check Point Mobile Access Portal Agent");

        instructions.setBounds(20, 10, 400, 50);
        instructions.setText(proxyAddress.isEmpty()? "Please enter proxy credentials":
                String.format("<html>The proxy <em>%s</em> requires a username and password.</html>", proxyAddress));


        loginField.setBounds(110, 65, 310, 20);
        loginField.setToolTipText("Please enter your user name");
        enterUsername.setBounds(20,65 , 85, 20);
        enterUsername.setText("Username");

        pwdField.setBounds(110, 100, 310, 20);
        pwdField.setToolTipText("Please enter your user password");
        enterPassword.setBounds(20, 100, 85, 20);
        enterPassword.setText("Password");

        blogin.setBounds(110, 135, 95, 20);

        panel.add(instructions);
        panel.add(blogin);

        panel.add(loginField);
        panel.add(pwdField);
        panel.add(enterUsername);
        panel.add(enterPassword);

        getContentPane().add(panel);
        setAlwaysOnTop(true);
        setModal(true);

        addListeners();

        }

    private void addListeners(){
             this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    super.windowClosing(e);
                    notifyAction();
                }
            } );

         // Enter in the user field moves focus to the password field, and Enter in the password
         // field clicks Sign in.
         loginField.addKeyListener(new KeyListener(){
             public void keyTyped(KeyEvent e) {
             }

             public void keyPressed(KeyEvent e) {
                 if(e.getKeyCode() == KeyEvent.VK_ENTER){
                     pwdField.requestFocus();
                 }
             }

             public void keyReleased(KeyEvent e) {
             }
         });

         pwdField.addKeyListener(new KeyListener(){
             public void keyTyped(KeyEvent e) {
             }
             public void keyPressed (KeyEvent e){
                 if(e.getKeyCode() == KeyEvent.VK_ENTER){
                    blogin.doClick();
                 }
             }

             public void keyReleased(KeyEvent e) {
             }

         });

        // The finally closes the dialog and wakes the caller even if reading a field throws.
        blogin.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent ae) {
                 try {
                    login = loginField.getText();
                    password = String.valueOf(pwdField.getPassword());
                 }
                 finally {
                     closeAction();
                 }
                 }
             });
    }

    private synchronized void closeAction(){
        // Dispatching WINDOW_CLOSING runs the window listener, which calls notifyAction, and the
        // default close handling hides the dialog.
        dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
    }

    private synchronized void notifyAction(){
        notifyAll();
    }

    public boolean hasCredentials() {
        // An empty password still counts, but a null or empty login does not, as after the window
        // is closed without signing in.
        return login != null && !login.isEmpty() && password != null ;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * This must not be called on the event thread: wait would block that thread, and the
     * invokeLater that shows the dialog would never run. wait releases this monitor, which lets
     * notifyAction, also synchronized, take it from the event thread.
     */
    public synchronized void showForm()  {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(true);
            }
        });

        try {
            this.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
