/*
 * Holds a shared JNA handle constant whose pointer value depends on native pointer width: -1L for
 * 8-byte pointers, 0xFFFFFFFFL otherwise.
 */
package cydaRa;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT.HANDLE;

public class WinBase {
    static HANDLE INVALID_HANDLE_VALUE = new HANDLE(Pointer.createConstant(Native.POINTER_SIZE == 8 ? -1L : 0xFFFFFFFFL));
}
