// Stand-in for the Java plug-in's netscape.javascript.JSObject with its getWindow(Applet).
// It is compiled into the JDK's jdk.jsobject module (--patch-module jdk.jsobject=...).
// Its window prints each call(function, args) and returns null.
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class JSObject {

    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public static JSObject getWindow(Applet applet) {
        return new JSObject() {
            public Object call(String methodName, Object... args) {
                List<Object> call = new ArrayList<>();
                call.add(methodName);
                if (args != null) {
                    call.addAll(Arrays.asList(args));
                }
                System.out.println("JSObject call: " + call);
                return null;
            }
        };
    }
}
