/*
 * Serves the bundled verifyHttp.html page as the response body with status 200 to requests that
 * CShellServerUtils.localHostVerified accepts. Any other caller gets 403 and no body.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class VerifierHandler extends MabHandler {
	public VerifierHandler(String target) {
		super(target);
	}

	@Override
	public void mabHandle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		System.out.println("VerifierHandler - connection recieved");

		// The check runs before the resource is opened, so a refused request does no further work.
		if(!CShellServerUtils.localHostVerified(baseRequest)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		Scanner s = null;
		try {
			// The \A delimiter makes the Scanner return the whole resource as one token, and an
			// empty resource gives an empty body.
			s = new Scanner(VerifierHandler.class.getResourceAsStream("SNX-html-files/https/verifyHttp.html")).useDelimiter("\\A");
		}catch (Exception e) {
			e.printStackTrace();
		}
		String responseData = s.hasNext() ? s.next() : "";
		s.close();
		System.out.println("HTML Loaded" + response);
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentLength(responseData.length());
		PrintWriter writer = response.getWriter();
		writer.write(responseData);
		writer.close();
	}
}
