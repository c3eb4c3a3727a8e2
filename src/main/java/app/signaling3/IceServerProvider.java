package app.signaling3;

import java.util.Set;

/**
 * Callback for providing Ice server list to signaling SDK user to configure peer connection.
 */

public interface IceServerProvider {

  /**
   * Callback to supply a new set of ICE servers to client in case of ICE configuration changes
   */
  Set<IceServer> getIceServers();

  /**
   * Ice server
   */
  public final class IceServer {
    /**
     * lifetime is in seconds. Zero or negative values are skipped by
     * IceServerEnquirer.getShortestLifetime.
     */
    private final String url;
    private final String username;
    private final String password;
    private final long lifetime;

    /**
     * Constructor
     * @param url Stun and/or turn server url
     * @param password password
     * @param username username
     * @param lifeTime lifetime in seconds
     */
    public IceServer(
        String url, final String password,
        final String username, long lifeTime) {

      // Password comes before username in the parameter list, so callers must pass them in that
      // order.
      this.url = url;
      this.password = password;
      this.username = username;
      this.lifetime = lifeTime;
    }

    @SuppressWarnings("unused")
    public long getLifetime() {
      return lifetime;
    }

    public String getUsername() {
      return username;
    }

    public String getUrl() {
      return url;
    }

    public String getPassword() {
      return password;
    }

    @Override
    public String toString() {
      // Username and password are left out of the text form.
      return "IceServer{" +
          "url='" + url + '\'' +
          ", lifetime='" + lifetime + '\'' +
          '}';
    }
  }
}
