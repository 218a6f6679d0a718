import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the keystore password beside the one-time password file, and returns it in three parts
 * whose concatenation is the password (ServerMain.get_ks).
 */
public class Tea {
    private static final String CLASS_NAME = Tea.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private static File getKsFile() {
        String folder;
        if (CpIs.isWindows()) {
            folder = System.getenv("appdata") + "\\CheckPoint\\MobileAccessDeployment";
        } else if (CpIs.isLinux()) {
            folder = "/usr/bin/cshell/cert";
        } else {
            folder = System.getProperty("user.home") + "/Library/Check Point/Mobile Access/cert";
        }
        return new File(folder, "ks.elg");
    }

    public void save_ks(String pwd) {
        LOG.entering(CLASS_NAME, "save_ks");
        try {
            File file = getKsFile();
            file.getParentFile().mkdirs();
            // readable by its owner alone, from its creation on
            Files.deleteIfExists(file.toPath());
            if (file.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(file.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            Files.write(file.toPath(), pwd.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to keep the keystore password.", e);
        }
        LOG.exiting(CLASS_NAME, "save_ks");
    }

    private String part(int i) throws Exception {
        String pwd = new String(Files.readAllBytes(getKsFile().toPath()), StandardCharsets.UTF_8);
        int third = (pwd.length() + 2) / 3;
        return pwd.substring(Math.min(pwd.length(), i * third), Math.min(pwd.length(), (i + 1) * third));
    }

    public String get_ks_1() throws Exception {
        return part(0);
    }

    public String get_ks_2() throws Exception {
        return part(1);
    }

    public String get_ks_3() throws Exception {
        return part(2);
    }
}
