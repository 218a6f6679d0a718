/*
 * Passes clicks on the Cancel button to the dialog's button2_actionPerformed, which skips the
 * current request and shows the next queued one.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplicationVerifier_button2_actionAdapter implements ActionListener
{
  private ApplicationVerifier adaptee;
  ApplicationVerifier_button2_actionAdapter(ApplicationVerifier adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.button2_actionPerformed(e);
  }
}
