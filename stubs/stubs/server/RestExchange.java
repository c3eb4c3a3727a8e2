// Loopback replacement of the REST service for runs and tests: one HTTP exchange, carried either
// by the JDK's HttpsServer or by the signalling server's Grizzly listener (the port wss:// uses).
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

/** One request and its answer, whichever HTTP server carries it. */
abstract class RestExchange {
    final String method;
    final String rawPath;
    final String rawQuery;
    final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final byte[] body;

    RestExchange(String method, String rawPath, String rawQuery, byte[] body) {
        this.method = method;
        this.rawPath = rawPath;
        this.rawQuery = rawQuery;
        this.body = body;
    }

    String header(String name) {
        List<String> v = headers.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    // A whole answer; a null or empty body sends no body.
    abstract void respond(int status, String contentType, byte[] body) throws IOException;

    // Starts a 200 answer of unknown length (chunked) for a server-sent event stream; the caller
    // writes and flushes events, possibly from another thread, then calls closeStream().
    abstract OutputStream openStream(String contentType) throws IOException;

    abstract void closeStream();

    /** Carried by com.sun.net.httpserver. */
    static final class Jdk extends RestExchange {
        private final HttpExchange ex;

        Jdk(HttpExchange ex) throws IOException {
            super(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestBody().readAllBytes());
            this.ex = ex;
            headers.putAll(ex.getRequestHeaders());
        }

        @Override
        void respond(int status, String contentType, byte[] body) throws IOException {
            if (contentType != null) {
                ex.getResponseHeaders().set("Content-Type", contentType);
            }
            boolean none = body == null || body.length == 0;
            ex.sendResponseHeaders(status, none ? -1 : body.length);
            if (!none) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        }

        @Override
        OutputStream openStream(String contentType) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            return ex.getResponseBody();
        }

        @Override
        void closeStream() {
            ex.close();
        }
    }

    /** Carried by Grizzly (registered on the signalling server's listener through setHttpHandler). */
    static final class Grizzly extends RestExchange {
        private final Response response;

        Grizzly(Request request, Response response) throws IOException {
            super(request.getMethod().getMethodString(), request.getRequestURI(), request.getQueryString(),
                    request.getInputStream().readAllBytes());
            this.response = response;
            for (String name : request.getHeaderNames()) {
                List<String> values = new ArrayList<>();
                request.getHeaders(name).forEach(values::add);
                headers.put(name, values);
            }
        }

        @Override
        void respond(int status, String contentType, byte[] body) throws IOException {
            response.setStatus(status);
            if (contentType != null) {
                response.setContentType(contentType);
            }
            int n = body == null ? 0 : body.length;
            response.setContentLength(n);
            if (n > 0) {
                response.getOutputStream().write(body);
            }
        }

        @Override
        OutputStream openStream(String contentType) {
            response.setStatus(200);
            response.setContentType(contentType);
            response.setHeader("Cache-Control", "no-cache");
            response.suspend();
            return response.getOutputStream();
        }

        @Override
        void closeStream() {
            try {
                response.resume();
            } catch (RuntimeException ignored) {
                // connection already gone
            }
        }
    }
}
