package app.call;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a media direction as in WebRTC and SDP.
 */
public enum MediaDirection {

	/** direction: inactive */
	NONE("inactive"),
	/** direction: sendrecv */
	SEND_RECV("sendrecv"),
	/** direction: sendonly */
	SEND_ONLY("sendonly"),
	/** direction: recvonly */
	RECV_ONLY("recvonly");

	/**
	 * Keyed by the SDP token from toString(), such as "sendonly", not by the constant name.
	 */
	private static Map<String, MediaDirection> mediaDirectionMap = new HashMap<String, MediaDirection>();

	static {
		for (MediaDirection d : MediaDirection.values()) {
			mediaDirectionMap.put(d.toString(), d);
		}
	}

	/**
	 * Returns null for anything but the four SDP tokens, including constant names such as
	 * "SEND_ONLY".
	 */
	public static MediaDirection getMediaDirection(String value) {
		return mediaDirectionMap.get(value);
	}

	/**
	 * Gets the opposite {@code MediaDirection}:
	 * <ul>
	 * <li>{@code SEND_ONLY} -> {@code RECV_ONLY}
	 * <li>{@code RECV_ONLY} -> {@code SEND_ONLY}
	 * <li>otherwise {@code this}
	 * </ul>
	 * 
	 * @return the opposite direction
	 */
	public MediaDirection getOppositeDirection() {
		switch (this) {
			case SEND_ONLY:
				return RECV_ONLY;
			case RECV_ONLY:
				return SEND_ONLY;
		}
		return this;
	}

	private MediaDirection(String val) {
		this.value = val;
	}

	private String value;

	public String getValue() {
		return this.value;
	}

	public String toString() {
		return this.value;
	}

}
