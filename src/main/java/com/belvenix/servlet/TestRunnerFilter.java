package com.belvenix.servlet;

import com.belvenix.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that serves test cases with caching disabled.
 * <p>
 * <ul>
 * <li>if the request has a "jsOnly" parameter, the output is buffered and only the part between
 *   the "//--testHeaderEnd--" and "//--testFooterStart--" markers is returned as JavaScript
 * <li>otherwise the response is passed through as HTML
 * </ul>
 */ 
public class TestRunnerFilter extends BaseFilter {

	private static String filterName = "TestRunnerFilter";
	
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
	}

	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
							
		throws ServletException, IOException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		try {
			RequestContext context = RequestContext.instance(servletContext, request, response);

			// Runs before the chain writes anything, so the response is not yet committed and this
			// does not throw.
			context.setNoCacheHeaders();

			boolean jsOnly = false;
			if (request.getParameter("jsOnly") != null) 
				jsOnly = true;

			if (jsOnly) {
                // buffer the output so only the JavaScript between the markers is returned

				ByteArrayOutputStream wrapBuf = new ByteArrayOutputStream();
				// The chain writes into wrapBuf instead of the client, so the markers can be
				// located in the complete output.
				ProxyHttpServletResponse wrapResponse = new ProxyHttpServletResponse(response, new ProxyServletOutputStream(wrapBuf), filterName);

				chain.doFilter(req, wrapResponse);
				// The wrapper is flushed first so that all buffered bytes reach wrapBuf before it
				// is read.
				try { wrapResponse.flushBuffer(); } catch (Exception e) {}
				wrapBuf.flush();

				// Decodes using the platform default charset.
				String output = wrapBuf.toString();

				int testHeaderEndIndex = output.indexOf("//--testHeaderEnd--");
				int testFooterStartIndex = output.indexOf("//--testFooterStart--");

				if ((testHeaderEndIndex == -1) || (testFooterStartIndex == -1))
					throw new Exception("Can't find header/footer end/start markers.  You must include the *.test include-perlude,include-coda jsp-property-group in your web.xml");

				context.setContentType("text/javascript");

				// The slice begins at the header marker itself, which is a JavaScript line
				// comment, and ends just before the footer marker.
				String testCase = output.substring(testHeaderEndIndex, testFooterStartIndex);
				IOUtil.copyCharacterStreams(new StringReader(testCase), response.getWriter());
			} else {
				context.setContentType("text/html");
					chain.doFilter(req, res);
			}

		} catch (Exception e) {
			// Errors are only logged. The client receives whatever was already written, and
			// nothing after that.
			log.error("Problem serving test case " + request.getRequestURI(), e);
		} finally {
			try { response.flushBuffer(); } catch (Exception e) {}
		}
	}
}
