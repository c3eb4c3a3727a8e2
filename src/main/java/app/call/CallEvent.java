/*
 * Lists the added, removed and error events for local and remote media streams.
 */
package app.call;

public enum CallEvent {
	LOCAL_STREAM_ADDED, LOCAL_STREAM_REMOVED, LOCAL_STREAM_ERROR, REMOTE_STREAM_ADDED, REMOTE_STREAM_REMOVED, REMOTE_STREAM_ERROR
}
