package oracle.live.ui;

/**
 * A shared count; LiveFragment.uiEvents.count is the default max video bitrate of a MediaConfig.
 */
public class Counter {
    public int count;
}
