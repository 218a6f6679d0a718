// Stand-in for the old JRE's JSSE provider class com.sun.net.ssl.internal.ssl.Provider,
// which CShellMain loads by name. The JDK's own SunJSSE provider does the work today.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "1.0", "Stand-in for the old JSSE provider class");
    }
}
