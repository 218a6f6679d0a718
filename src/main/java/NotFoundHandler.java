import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Answers 404 to whatever no handler before it took.
 */
public class NotFoundHandler extends MabHandler {

    public NotFoundHandler() {
        super(null);
    }

    @Override
    public void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
}
