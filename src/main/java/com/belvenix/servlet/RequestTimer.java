package com.belvenix.servlet;

import com.belvenix.log.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Times a request from its construction to stop(), and logs the time on the timing log.
 */
public class RequestTimer {

    private static Logger log = new Logger(RequestTimer.class.getName());

    private final String uri;
    private final long start = System.currentTimeMillis();

    public RequestTimer(HttpServletRequest request) {
        this.uri = request.getRequestURI();
    }

    public void stop() {
        // The shared timing logger is used when it is set; otherwise the line goes to this class's
        // own logger.
        Logger timing = Logger.timing != null ? Logger.timing : log;
        timing.debug("Request " + uri + " processed in " + (System.currentTimeMillis() - start) + "ms");
    }
}
