/*
 * Names the stream, recording, profile and sidebar event kinds; the constants are lowercase with
 * underscores, so name() yields exactly those strings.
 */
package recording;

public enum EventType {

    stream_added,
    stream_removed,
    stream_rejected,
    stream_joined,
    stream_started,
    stream_left,
    stream_changed,
    stream_active,
    recording_started,
    recording_ended,
    profile_updated,
    sidebar_created
}
