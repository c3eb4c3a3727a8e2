package app.signaling3;

import java.util.Collection;

import app.signaling2.Message;

/**
 * An abstract client-side session package. A session package is identified by its package id
 * and is associated with exactly one session, through which it registers, looks up and removes
 * its task entries.
 *
 * <p>Packages that extend this class implement what they do with incoming messages and
 * task entries:</p>
 * <ul>
 *   <li> {@link #onMessage(Message)}
 *   <li> {@link #onEntries(Collection)}
 * </ul>
 *
 */

public abstract class SessionPackage {

  private final String packageId;
  private WebSocketSession session;

  /**
   * Constructs the session package.
   *
   * @param packageId the session package identifier
   */
  protected SessionPackage(final String packageId) {
    this.packageId = packageId;
  }

  /**
   * Gets the session package identifier string associated with this session package.
   *
   * @return the identifier associated with this session package
   */
  public final String getPackageId() {
    return packageId;
  }

  /**
   * Gets the task entry registered with the associated session under the given id.
   *
   * @param taskId the entry retrieval key
   * @return the task associated with the retrieval key
   */
  protected final Task getEntry(final String taskId) {
    // getEntry, addEntry and removeEntry use the session directly. Before attachSession they fail
    // with a NullPointerException rather than the IllegalStateException from getSession.
    return session.getSubSession(taskId);
  }

  /**
   * Processes a collection of task entries.
   *
   * @param tasks task entries
   */
  protected abstract void onEntries(final Collection<Task> tasks);


  /**
   * Processes a message received by the session package.
   *
   * @param indication message received by the session package
   */
  protected abstract void onMessage(final Message indication);

  /**
   * Registers a task entry with the associated session.
   *
   * @param task task to add
   */
  protected final void addEntry(final Task task) {
    session.addSubSession(task);
  }

  /**
   * Associate the session package with a Session object for its internal tasks.
   *
   * @param session the session to associate with the package
   */
  public void attachSession(WebSocketSession session) {
    // A package may be attached only once; a second attach throws, even with the same session.
    if (this.session!=null)
      throw new IllegalStateException("Package '"+this.packageId+"' already associated with a session");

    this.session = session;
  }

  public final WebSocketSession getSession() {
    if (session==null)
      throw new IllegalStateException("Session is not yet created");
    return session;
  }

  protected final void removeEntry(final String requestId) {
    // requestId is used as the id of the task to remove.
    session.removeSubSession(requestId);
  }
}
