/*
 * JNA HANDLE subclass that can be built empty or around a native Pointer.
 */
package cydaRa;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT.HANDLE;

public class HWND extends HANDLE {
    public HWND() {
    }

    public HWND(Pointer p) {
        super(p);
    }
}
