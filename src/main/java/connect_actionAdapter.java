/*
 * Routes an action event to the adaptee's connect or disconnect handler by matching its command
 * text without regard to case, and ignores any other command.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class connect_actionAdapter implements ActionListener
{
  private CShellMain adaptee;
  connect_actionAdapter(CShellMain adaptee)
  {
    this.adaptee = adaptee;
  }
  @Override
  public void actionPerformed(ActionEvent e)
  {
	if(e.getActionCommand().equalsIgnoreCase("connect")) {
	  adaptee.connect_actionPerformed(e);
	} else if (e.getActionCommand().equalsIgnoreCase("disconnect")) {
	  adaptee.disconnect_actionPerformed(e);
	}
  }
}
