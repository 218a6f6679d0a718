package cydaRa;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class WinBase {
    static HANDLE INVALID_HANDLE_VALUE = new HANDLE(Pointer.createConstant(Native.POINTER_SIZE == 8 ? -1L : 0xFFFFFFFFL));
}
