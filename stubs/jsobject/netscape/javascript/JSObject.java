// Stand-in for the Java plug-in's netscape.javascript.JSObject with its getWindow(Applet).
// It is compiled into the JDK's jdk.jsobject module (--patch-module jdk.jsobject=...).
// Its window records and prints each call(function, args) and returns null.
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class JSObject {

    /** Each call made on a window: the function's name followed by its arguments. */
    public static final List<List<Object>> CALLS = new ArrayList<>();

    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    public static JSObject getWindow(Applet applet) {
        return new JSObject() {
            public Object call(String methodName, Object... args) {
                List<Object> call = new ArrayList<>();
                call.add(methodName);
                if (args != null) {
                    call.addAll(Arrays.asList(args));
                }
                synchronized (CALLS) {
                    CALLS.add(call);
                }
                System.out.println("JSObject call: " + call);
                return null;
            }

            public Object eval(String s) {
                return null;
            }

            public Object getMember(String name) {
                return null;
            }

            public void setMember(String name, Object value) {
            }

            public void removeMember(String name) {
            }

            public Object getSlot(int index) {
                return null;
            }

            public void setSlot(int index, Object value) {
            }
        };
    }
}
