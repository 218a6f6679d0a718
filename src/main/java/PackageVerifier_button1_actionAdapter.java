/**
 * Passes each action event it receives straight to button1_actionPerformed on the PackageVerifier
 * supplied to the constructor.
 */
class PackageVerifier_button1_actionAdapter implements java.awt.event.ActionListener {
    private PackageVerifier adaptee;
    
    PackageVerifier_button1_actionAdapter(PackageVerifier adaptee) {
        this.adaptee = adaptee;
    }
    
    public void actionPerformed(java.awt.event.ActionEvent e) {
        adaptee.button1_actionPerformed(e);
    }
}
