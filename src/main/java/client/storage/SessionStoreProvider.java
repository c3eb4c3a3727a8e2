package client.storage;

import android.content.Context;

/**
 * Provider for generating session store; chooses appropriate implementation depending on type of
 * context and/or environment
 */
public final class SessionStoreProvider {

  private static SessionStoreProvider instance;
  private SessionStore store;

  private SessionStoreProvider() {}

  /**
   * Created on the first call and reused afterwards.
   */
  public static SessionStoreProvider getInstance() {
    if (instance == null) {
      instance = new SessionStoreProvider();
    }
    return instance;
  }

  public SessionStore getStore(final Object context) {
    // Each call with a Context builds a new store; nothing is cached.
    if (context instanceof Context) {
      return new AndroidSessionStore(context, null);
    } else {
      return store;
    }
  }
}
