/*
 * Holds one integer version, set directly or parsed from the first line of a file, and compares
 * two versions with greater-or-equal.
 */
import java.io.BufferedReader;
import java.io.FileReader;

public final class CpVersion {

	private static final int MAX_BUFFER_SIZE = 10;
	private int m_version = 0;

	/**
	 * Returns false for an empty file or a read or parse failure, keeping the old value. Only the
	 * first nine characters are parsed, so "1234567890" yields 123456789.
	 */
	public boolean SetFromFile(String filename) {
		try (BufferedReader ver_file = new BufferedReader(new FileReader(filename))) {
			String ver_line = ver_file.readLine();
			if (ver_line == null) {
				return false; //Bad file
			}
			String substr=ver_line.substring(0, Math.min(ver_line.length(), MAX_BUFFER_SIZE-1)); //Read the first 9 digits (cause max version is 999999999)  
			
			m_version = Integer.parseInt(substr);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	public int GetVersionNumber() {
		return m_version;
	}

	public void SetVersionNumber(int version) {
		m_version = version;
	}

	public boolean IsGte(CpVersion other_version) {
		return (GetVersionNumber() >= other_version.GetVersionNumber());
	}

}
