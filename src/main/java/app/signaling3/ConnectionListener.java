package app.signaling3;

import app.telemetry.StatusCode;

/**
 * Callbacks related to connection
 */

public interface ConnectionListener {

  /**
   * Called by SDK when it has established a session to the server and the status of the
   * connection is successful.
   */
  void onSuccess();

  /**
   * Called by SDK when it is closing the session to the server.
   *
   * @param status status of the socket
   */
  void onClose(final StatusCode status);

  /**
   * Called by SDK when it's trying to open a session to the server.
   * Websocket upgrade is not yet performed; This is the first request to establish socket
   * connection.
   *
   * @param status status of the socket
   */
  void onOpen(final StatusCode status);

  /**
   * @return status of the channel
   */
  ChannelStatus getStatus();
}
