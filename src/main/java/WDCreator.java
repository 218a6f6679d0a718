/*
 * Creates the shared StandAloneCShell.wd warning dialog on a background thread, passing the host
 * of the shell's document base. Nothing is created when there is no document base or a dialog
 * already exists.
 */
import java.awt.Frame;

public class WDCreator implements Runnable {
    private StandAloneCShell cShell;
    private Thread t;

    public WDCreator(StandAloneCShell cShell) {
        this.cShell = cShell;
    }

    @Override
    public void run() {
        if (cShell.getDocumentBase() != null  && StandAloneCShell.wd==null) {
            StandAloneCShell.wdLock.lock();
            try {
                // created only if no WarningDialog exists yet for this context
                if (StandAloneCShell.wd == null)
                    StandAloneCShell.wd = new WarningDialog(new Frame(), cShell.getDocumentBase().getHost());
            } finally {
                StandAloneCShell.wdLock.unlock();
            }
        }

    }

    public void start() {
        // Only the first call starts a thread, and later calls on the same object do nothing.
        if (t == null) {
            t = new Thread(this);
            t.start();
        }
    }

}
