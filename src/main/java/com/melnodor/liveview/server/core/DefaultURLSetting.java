/*
 * Keeps one process-wide default URL and redirects requests for the exact root path to it.
 * getHandler stores the URL and wraps a RedirectorHandler in a ContextHandler at "/". The handler
 * reads the shared field at each request, so later setDefaultURL calls take effect without a new
 * handler.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewProperties;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultURLSetting {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultURLSetting.class);

    private static DefaultURLSetting instance = new DefaultURLSetting();

    public static void setDefaultURL(String defaultURL) {
        instance._setDefaultURL(defaultURL);
    }

    static Handler getHandler(String defaultURL) {
        instance._setDefaultURL(defaultURL);
        return instance.createHandler();
    }

    private DefaultURLSetting() {}

    private String defaultURL;
    /**
     * Null or blank values are ignored and the previous URL stays, so the last non-blank value
     * wins.
     */
    void _setDefaultURL(String defaultURL) {
        LOG.debug("Attempting to set default url to '{}'", defaultURL);
        if (defaultURL != null && defaultURL.trim().length() != 0) {
            this.defaultURL = defaultURL;
            LOG.debug("Default url set to '{}'", this.defaultURL);
        }
    }

    Handler createHandler() {
        ContextHandler rootHandler = new ContextHandler("/");
        rootHandler.setHandler(new RedirectorHandler());
        return rootHandler;
    }

    class RedirectorHandler extends AbstractHandler {

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            
            // Only a request for exactly "/" that no earlier handler has handled is redirected,
            // and only once a URL is set. All other requests pass through untouched.
            if (defaultURL != null && !baseRequest.isHandled() && request.getRequestURI().equals("/")) {
                LOG.debug("Sending a permanent redirect to '{}'", defaultURL);
                String url = defaultURL;
                if (LiveViewProperties.Server.LIVEVIEW_SERVER_TCDS_ROOT) {
                    URI server = this.getServer().getURI();
                    try {
                        // keep only scheme, host and port of the server URI
                        server = new URI(server.getScheme(), null, server.getHost(), server.getPort(), null, null, null);
                    } catch (URISyntaxException e) {
                        LOG.warn("Server path trim failed", e);
                    }
                    url = server + defaultURL;
                }
                // Answers 302 Found with an empty body and marks the request handled so later
                // handlers skip it.
                response.setStatus(HttpServletResponse.SC_FOUND);
                response.setHeader(HttpHeader.LOCATION.asString(), url);
                response.setContentLength(0);
                baseRequest.setHandled(true);
            }
        }
    }
}
