/*
 * Serves one bundled PNG image over HTTP, but only to requests that CShellServerUtils accepts as
 * coming from the local host. A rejected request gets 403 and no other headers. An accepted
 * request gets headers that echo its Origin and forbid caching, then the resource bytes in 1 KB
 * chunks.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ImageHandler extends MabHandler {
    private static final String CLASS_NAME = ImageHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);
    /**
     * Static, so it is shared by every instance, and each new handler overwrites the value set by
     * the previous one.
     */
    static StandAloneCShell cShell;

    public ImageHandler(String target, StandAloneCShell cShell) {
        super(target);
        ImageHandler.cShell = cShell;
    }

    public void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        if (!CShellServerUtils.localHostVerified(baseRequest)) {
            LOG.log(Level.WARNING, "The host \"{0}\" was not verified.", request.getRemoteAddr());
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        setResponseHeaders(baseRequest, response);

        // The name has no leading slash, so it is looked up in this class's own package. Both
        // streams are closed when the block ends.
        try (InputStream in = ImageHandler.class.getResourceAsStream("chkp.png");
             OutputStream os = response.getOutputStream()) {

            response.setStatus(HttpServletResponse.SC_OK);
            // The length comes from available(), which is taken before any byte is read.
            response.setContentLength(in.available());
            response.setContentType("image/png");

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }

    private void setResponseHeaders(Request request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");

        if (origin != null) {
            // The request's own Origin is echoed back, so a page from any origin can read the
            // response.
            response.setHeader("Access-Control-Allow-Origin", origin);
        }

        // These three headers together stop both HTTP/1.1 and HTTP/1.0 clients and proxies from
        // caching the image.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
        response.setHeader("Connection", "close");
    }
}
