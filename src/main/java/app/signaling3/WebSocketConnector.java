/*
 * Opens a client WebSocket to one fixed URI through the Tyrus client manager. It offers one
 * subprotocol, uses the configured SSL context when there is one, and sets a handshake container
 * timeout. A CookieConfigurator hooks every handshake: it adds the configured headers and stored
 * cookies to the request and keeps the Set-Cookie headers of the response. Cookies therefore carry
 * over between connect calls on the same connector, and getCookies returns the latest set.
 */
package app.signaling3;

import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.HandshakeResponse;
import javax.websocket.Session;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.tyrus.client.ClientManager;

final class WebSocketConnector {
	private static final String TAG = WebSocketConnector.class.getName();

	private final TransportConfig   config;
	private final ClientEndpointConfig endpointConfig;
	private final ClientManager     client;
	private final URI               uri;
	private final CookieConfigurator cookieConfigurator;

	/**
	 * uri must be assigned before the CookieConfigurator is built, because its constructor reads
	 * uri; dialTimeout is passed unchanged as the ContainerTimeout property.
	 */
	WebSocketConnector(TransportConfig config, URI uri, int dialTimeout, Map<String, List<String>> cookies) {
		this.config = config;
		this.uri = uri;
		this.cookieConfigurator = new CookieConfigurator(cookies);
		this.endpointConfig = ClientEndpointConfig.Builder.create()
											.configurator(cookieConfigurator)
											.preferredSubprotocols(Arrays.asList("webrtc.example"))
											.build();

		this.client = ClientManager.createClient();
		// Asks Tyrus to log the HTTP upgrade exchange.
		this.client.getProperties().put("org.glassfish.tyrus.client.http.logUpgrade", true);
		if (config != null && config.getSslContext() != null) {
			// Client mode, with client authentication neither needed nor wanted.
			SSLEngineConfigurator sslConfigurator = new SSLEngineConfigurator(config.getSslContext(), true, false, false);
			Log.d(TAG, "sslconfigurator: " + sslConfigurator);
			this.client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslConfigurator);
		}
		Log.d(TAG, "Setting Handshake Timeout : " + dialTimeout);
		this.client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", dialTimeout);
	}

	Map<String, List<String>> getCookies() {
		return cookieConfigurator.getCookies();
	}

	/**
	 * Starts a client channel
	 * @param endpoint An {@link Endpoint} instance to receive connection events
	 */
	public Session connect(Endpoint endpoint) throws IOException, DeploymentException {
		// Each handshake runs the configurator's beforeRequest and then its afterResponse.
		return client.connectToServer(endpoint, endpointConfig, uri);
	}

	public URI getUri() {
		return uri;
	}

	/**
	 * Encapsulates cookie handling logic.
	 *
	 * The client will always:
	 * <ul>
	 *     <li>Send back cookies from the passed in map, if present under the key "Set-Cookie" or "Set-Cookie2", to the server</li>
	 *     <li>Send back any cookies that the server has sent previously</li>
	 * </ul>
	 */
	private class CookieConfigurator extends ClientEndpointConfig.Configurator {

		private final CookieManager cookieManager;
		private Map<String, List<String>> cookies;

		CookieConfigurator(Map<String, List<String>> cookies) {
			this.cookieManager = new CookieManager();

			this.cookies = cookies;

			if (cookies != null) {
				try {
					// Seeds the cookie manager with the initial map under the connector's URI.
					cookieManager.put(uri, this.cookies);
				} catch (IOException e) {
				}
			}

		}

		/**
		 * Keeps only Set-Cookie and Set-Cookie2 entries, matched ignoring case, and skips null
		 * keys; the result is empty when there are none.
		 */
		private Map<String, List<String>> filterCookies(Map<String, List<String>> headers) {
			Map<String, List<String>> filteredHeaders = new HashMap<>();

			for (String key : headers.keySet()) {
				if (key != null) {
					if (key.equalsIgnoreCase("Set-Cookie2") || key.equalsIgnoreCase("Set-Cookie")) {
						filteredHeaders.put(key, headers.get(key));
					}
				}
			}
			return filteredHeaders;
		}

		Map<String, List<String>> getCookies() {
			return cookies;
		}

		@Override
		public void afterResponse(HandshakeResponse response) {
			Log.d(TAG, "Received headers: " + response.getHeaders());
			try {
				// Also records the response cookies in the CookieManager against the connector's
				// URI.
				cookieManager.put(uri, response.getHeaders());
				// The stored cookies are replaced by the latest handshake's Set-Cookie headers, when
				// it carries any, so the next handshake sends them back.
				Map<String, List<String>> received = filterCookies(response.getHeaders());
				if (!received.isEmpty()) {
					cookies = received;
				}
			} catch (IOException e) {
				Log.e(TAG, "IO error processing response headers", e);
			}

			super.afterResponse(response);
		}

		@Override
		public void beforeRequest(Map<String, List<String>> headers) {
			// Configured headers go in first, and putAll replaces any header of the same name
			// already present.
			if (config != null && config.getHeaders() != null) {
				headers.putAll(config.getHeaders());
			}

			List<String> cookieHeaders = null;

			/*
			 * Stored cookies are looked up by their "Set-Cookie" or "Set-Cookie2" header key
			 */
			if (cookies != null) {
				// Only the first matching key in the map's iteration order is used, so when both
				// Set-Cookie and Set-Cookie2 are stored, just one list is sent.
				for (String header : cookies.keySet()) {
					if ("Set-Cookie".equalsIgnoreCase(header) || "Set-Cookie2".equalsIgnoreCase(header)) {
						cookieHeaders = cookies.get(header);
						break;
					}
				}
			}

			if (cookieHeaders != null) {
				// Existing Cookie values are copied before the stored cookies are appended. The
				// else branch puts the stored list itself, but the join below replaces it with a
				// new list, so the stored cookies are not altered.
				if (headers.get("Cookie") != null) {
					List<String> allHeaders = new ArrayList<>(headers.get("Cookie"));
					allHeaders.addAll(cookieHeaders);
					headers.put("Cookie", allHeaders);
				} else {
					headers.put("Cookie", cookieHeaders);
				}
			}

			/*
             * Join all cookies into a single Cookie header value.
             */
			List<String> cookieHeader = headers.get("Cookie");
			// Every value is followed by "; ", so ["a=1", "b=2"] becomes the single value "a=1;
			// b=2; ", trailing separator included.
			if (cookieHeader != null) {
				StringBuilder cookies = new StringBuilder();
				for (String key : cookieHeader) {
					cookies.append(key).append("; ");
				}
				headers.put("Cookie", Arrays.asList(cookies.toString()));
			}

			Log.d(TAG, "Sending headers: " + headers);
		}
	}
}
