// A small embedded Java application that the gateway stand-in serves as hello.jar (compiled and CPSigner-signed):
// it writes its arguments to <tmp>/embedded.out, so that a run can be seen.
import java.nio.file.Files;
import java.nio.file.Paths;

public class Hello {
    public static void main(String[] args) throws Exception {
        Files.write(Paths.get(System.getProperty("java.io.tmpdir"), "embedded.out"), String.join(" ", args).getBytes());
    }
}
