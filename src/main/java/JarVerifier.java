import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks a signed jar: every entry outside META-INF/ is signed by a chain that CertChecker accepts.
 */
public class JarVerifier {

	public static boolean verify(String jarFile, boolean checkTime)
	{
		try (JarFile jar = new JarFile(jarFile, true))
		{
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
					continue;

				// the certificates are known once the entry has been read through
				try (InputStream is = jar.getInputStream(entry))
				{
					while (is.read(buffer) != -1)
						;
				}
				Certificate[] certs = entry.getCertificates();
				if (certs == null || certs.length == 0)
				{
					CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Entry " + entry.getName() + " of " + jarFile + " is not signed");
					return false;
				}
				if (!CertChecker.check(certs, checkTime) || !CertChecker.check(certs[0], checkTime))
				{
					CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Signer of " + entry.getName() + " in " + jarFile + " is not trusted");
					return false;
				}
			}
			return true;
		}
		catch (Exception e)
		{
			CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Failed to verify " + jarFile + ": " + e.toString());
			return false;
		}
	}
}
