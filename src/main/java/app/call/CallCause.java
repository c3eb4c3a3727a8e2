package app.call;

import java.util.Collections;
import java.util.Map;

import app.signaling2.Message;
import app.telemetry.StatusCode;

/**
 * Call cause.
 * <p/>
 * Used to indicate why a call state or configuration changed. This
 * contains a status code and any custom headers. An OK code indicates
 * normal termination.
 */
public final class CallCause {

  private final StatusCode statusCode;
  private final Map<String,?> extHeaders;

  /**
   * Constructs the cause.
   *
   * @param statusCode int containing the status code
   */
  public CallCause(int statusCode) {
    // The int code is resolved through StatusCode.getByCode.
    this(StatusCode.getByCode(statusCode), null);
  }

  /**
   * Constructs the cause.
   *
   * @param statusCode  the status code
   */
  public CallCause(StatusCode statusCode) {
    this(statusCode, null);
  }

  /**
   * Constructs the cause.
   *
   * @param statusCode   the status code
   * @param extHeaderMap any custom headers
   */
  public CallCause(StatusCode statusCode, Map<String,?> extHeaderMap) {
    this.statusCode = statusCode;
    // The header map is stored as given, not copied.
    this.extHeaders = extHeaderMap;
  }

  /**
   * Create a CallCause from an incoming frame
   */
  public static CallCause fromFrame(Message incomingFrame) {
    // A null frame yields OK with an immutable empty header map. Otherwise the code and custom
    // headers come from the frame.
    if (incomingFrame != null) {
      final StatusCode statusCode = StatusCode.getStatusCode(incomingFrame);
      final Map<String,?> extHeaders = incomingFrame.getHeader().getCustomHeaders();
      return new CallCause(statusCode, extHeaders);
    }
    return new CallCause(StatusCode.OK, Collections.emptyMap());
  }

  /**
   * Returns the cause status code.
   *
   * @return the cause status code
   */
  public StatusCode getStatusCode() {
    return statusCode;
  }

  @Override
  public String toString() {
    return "Cause{" +
        "statusCode=" + statusCode +
        ", extHeaders=" + extHeaders +
        '}';
  }

}
