package app.signaling3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Configuration for web socket connection
 */
public final class TransportConfig {
  private final Map<String, List<String>> headers;
  private final SSLContext sslContext;

  private TransportConfig(final Builder builder) {
    this.sslContext = builder.sslContext;
    // The builder's map is taken as is, so later addHeader calls on the same builder also show up
    // in this config.
    this.headers = builder.headers;
  }

  public Map<String, List<String>> getHeaders() {
    return headers;
  }

  public SSLContext getSslContext() {
    return sslContext;
  }

  /**
   * Transport config builder
   */
  public static class Builder {

    private final Map<String, List<String>> headers = new HashMap<>();
    private SSLContext sslContext;

    public static Builder create() {
      return new Builder();
    }

    /**
     * Add header name/value pair; appended to existing values of that header.
     *
     * @param name header name
     * @param value header value
     * @return builder
     */
    public final Builder addHeader(final String name, final String value) {
      // Keys are case-sensitive. Repeating a name appends another value in call order, so two
      // "Cookie" adds give a two-element list.
      if (!headers.containsKey(name)) {
        final List<String> headerValues = new ArrayList<>();
        headerValues.add(value);
        headers.put(name, headerValues);
      } else {
        headers.get(name).add(value);
      }
      return this;
    }

    /**
     * @param sslContext SSL context
     * @return builder
     */
    public final Builder setSslContext(final SSLContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    /**
     * @return transport config
     */
    public final TransportConfig build() {
      return new TransportConfig(this);
    }
  }
}
