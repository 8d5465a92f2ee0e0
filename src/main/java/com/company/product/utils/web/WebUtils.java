/*
 * Inspects the running embedded Tomcat through Bootstrap and wraps servlet output streams for use
 * from other threads. The wrapper captures the wrapping thread's security context once. It swaps
 * that context in only around flush and close, restoring the writing thread's own context
 * afterwards.
 */
package com.company.product.utils.web;

import com.company.product.bootstrap.Bootstrap;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Catalina;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Helpers around the embedded Tomcat and servlet responses.
 */
public class WebUtils {

    private WebUtils() {
    }

    /**
     * True when the secure connector of the running Tomcat uses the APR (OpenSSL) protocol, so its
     * certificate lives in PEM files rather than in a keystore.
     */
    public static boolean isUsingApr() {
        Catalina catalina = Bootstrap.getCatalina();
        // Before Tomcat is created or loaded there is no server, and this reports false.
        Server server = catalina == null ? null : catalina.getServer();
        if (server == null) {
            return false;
        }
        for (Service service : server.findServices()) {
            for (Connector connector : service.findConnectors()) {
                // Detected by class name, so any handler class containing "Apr", such as
                // Http11AprProtocol, counts. All services are searched, not only the first.
                if (connector.getSecure() && connector.getProtocolHandlerClassName().contains("Apr")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps a response stream so that flushing or closing it (which commits the response and makes
     * Spring Security save the security context of the calling thread into the session) happens
     * under the security context of the thread that wrapped it, whichever thread writes.
     */
    public static ServletOutputStream wrapResponseStreamToPreserveSecurityContext(ServletOutputStream stream) {
        // The context object the wrapping thread holds at this moment. Replacing that thread's
        // context later does not change which one the wrapper uses.
        SecurityContext context = SecurityContextHolder.getContext();
        return new ServletOutputStream() {
            @Override
            public boolean isReady() {
                // isReady and setWriteListener pass straight through, so asynchronous writes
                // behave as on the wrapped stream.
                return stream.isReady();
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                stream.setWriteListener(writeListener);
            }

            @Override
            public void write(int b) throws IOException {
                // Writes are forwarded without touching the security context; only flush and close
                // swap it.
                stream.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                stream.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                SecurityContext current = SecurityContextHolder.getContext();
                // The captured context is swapped in only for the flush. The finally block puts
                // back the caller's own context even when flush throws, so the writing thread's
                // context is never left changed.
                SecurityContextHolder.setContext(context);
                try {
                    stream.flush();
                } finally {
                    SecurityContextHolder.setContext(current);
                }
            }

            @Override
            public void close() throws IOException {
                SecurityContext current = SecurityContextHolder.getContext();
                // The same swap as in flush, around close.
                SecurityContextHolder.setContext(context);
                try {
                    stream.close();
                } finally {
                    SecurityContextHolder.setContext(current);
                }
            }
        };
    }
}
