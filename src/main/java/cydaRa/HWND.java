package cydaRa;

import com.sun.jna.Pointer;

public class HWND extends HANDLE {
    public HWND() {
    }

    public HWND(Pointer p) {
        super(p);
    }
}
