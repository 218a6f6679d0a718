/*
 * Passes clicks on the Open button to the dialog's button1_actionPerformed, which launches the
 * request and may record an approval.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplicationVerifier_button1_actionAdapter implements ActionListener
{
  private ApplicationVerifier adaptee;
  ApplicationVerifier_button1_actionAdapter(ApplicationVerifier adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.button1_actionPerformed(e);
  }
}
