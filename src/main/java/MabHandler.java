import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * A handler for one target path: requests for other paths are left for the next handler.
 */
public abstract class MabHandler extends AbstractHandler {

    private final String target;

    public MabHandler(String target) {
        this.target = target;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (this.target == null || this.target.equals(target)) {
            mabHandle(target, baseRequest, request, response);
            baseRequest.setHandled(true);
        }
    }

    public abstract void mabHandle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException;
}
