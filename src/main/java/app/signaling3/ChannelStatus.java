/*
 * Channel status value whose getCode throws NullPointerException instead of returning.
 */
package app.signaling3;

/**
 * Channel status
 */
public final class ChannelStatus {

  public int getCode() {
    throw null;
  }
}
