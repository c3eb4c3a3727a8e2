package client.storage;

import app.signaling2.HibernatedState;

/**
 * Interface for session state stores
 */
public interface SessionStore {

  /**
   * @return client capability definition
   */
  ClientCapability getCapability();

  /**
   * Retrieves session state from store for the provided session id.
   *
   * @param sessionId session id
   * @return state for the supplied session id if one is found (stored).
   */
  HibernatedState getSession(final String sessionId);

  /**
   * Clears a session from the state store for the provided session id
   * @param sessionId session id
   */
  void clearSession(final String sessionId);
}
