import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The agent's logging: java.util.logging configured from a properties file.
 */
public class Log {

    /**
     * Configures java.util.logging from the properties file.
     *
     * @return true if the configuration was read
     */
    public static boolean init(String propertiesPath) {
        try (InputStream is = new FileInputStream(propertiesPath)) {
            LogManager.getLogManager().readConfiguration(is);
            return true;
        } catch (Exception e) {
            System.err.println("Failed to read logging configuration " + propertiesPath + ": " + e);
            return false;
        }
    }

    public static void info(String topic, String msg) {
        Logger.getLogger(topic).info(msg);
    }
}
