import java.awt.TextField;
import java.lang.reflect.Field;

/**
 * Runs CShellMain as a person does, in its own process (Disconnect ends the program): types the site, user name and
 * password given as arguments, presses Connect, prints "connected N", then presses Disconnect when connected.
 */
public class CShellMainDriver {

    public static void main(String[] args) throws Exception {
        // the SNX stand-in that the connection started ends with this program
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroy)));
        CShellMain.main(new String[0]);
        while (AgentSupport.showing(CShellMain.class) == null) {
            Thread.sleep(100);
        }
        CShellMain window = (CShellMain) AgentSupport.showing(CShellMain.class);
        String[] fields = {"site", "userName", "password"};
        for (int i = 0; i < fields.length; i++) {
            Field field = CShellMain.class.getDeclaredField(fields[i]);
            field.setAccessible(true);
            ((TextField) field.get(window)).setText(args[i]);
        }
        AgentSupport.press(CShellMain.class, "Connect");
        for (int i = 0; i < 100 && CpIs.getCShell().get_is_connected() != 1; i++) {
            Thread.sleep(100);
        }
        System.out.println("connected " + CpIs.getCShell().get_is_connected());
        System.out.println("usable " + (window.isShowing() && window.connect.isEnabled() && !window.disconnect.isEnabled()));
        if (CpIs.getCShell().get_is_connected() == 1) {
            AgentSupport.press(CShellMain.class, "Disconnect");
        }
        System.exit(2);
    }
}
