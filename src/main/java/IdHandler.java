import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Answers a local caller with the id of this run of the agent.
 */
public class IdHandler extends MabHandler {
    private static final String CLASS_NAME = IdHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private final String id;

    public IdHandler(String target, String id) {
        super(target);
        this.id = id;
    }

    @Override
    public void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        LOG.entering(CLASS_NAME, "mabHandle", target);
        if (!CShellServerUtils.localHostVerified(baseRequest)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/plain");
            response.getWriter().write(id);
        }
        LOG.exiting(CLASS_NAME, "mabHandle");
    }
}
