/**
 * Passes each action event it receives straight to button2_actionPerformed on the PackageVerifier
 * supplied to the constructor.
 */
class PackageVerifier_button2_actionAdapter implements java.awt.event.ActionListener {
    private PackageVerifier adaptee;
    
    PackageVerifier_button2_actionAdapter(PackageVerifier adaptee) {
        this.adaptee = adaptee;
    }
    
    public void actionPerformed(java.awt.event.ActionEvent e) {
        adaptee.button2_actionPerformed(e);
    }
}
