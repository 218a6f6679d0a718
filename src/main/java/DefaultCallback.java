/*
 * Turns a native array of size string pointers into Java strings, logs them and returns the result
 * of CpIs.CshellCallback.
 */
import com.sun.jna.Callback;
import com.sun.jna.Pointer;

import java.util.Arrays;

public class DefaultCallback implements Callback {

	public int callback(int cbType, Pointer pointer, int size) {

		int pointerSize = 0;

		if(System.getProperty("sun.arch.data.model").equals("64")){
			pointerSize = 8;
		} else {
			pointerSize = 4;
		}

		String[] args = new String[size];

		// Each slot is one pointer wide: 8 bytes on a 64-bit JVM, else 4. So size 3 on a 64-bit
		// JVM reads offsets 0, 8 and 16.
		for (int i = 0, offset = 0; i < size; ++i, offset += pointerSize) {
			Pointer p = pointer.getPointer(offset);
			String arg = p.getString(0, "UTF-8");
			args[i] = arg;
		}

		System.out.println(String.format("callback type - %d, args - %s, size - %d", cbType, Arrays.toString(args), size));
		int result = CpIs.CshellCallback(cbType, args, size);
		return result;

	}
}
