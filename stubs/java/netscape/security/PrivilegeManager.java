// Stand-in for the Netscape browser's netscape.security.PrivilegeManager, which old browsers
// supplied to applets. Outside such a browser there are no privileges to ask for.
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String privilege) {
    }
}
