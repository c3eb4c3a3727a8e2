/*
 * Names the timed phases of call setup; CallTimer takes one when it is constructed.
 */
package app.telemetry;

public enum TimingMetric {
    timeToNewPeerConnection,
    timeToMakeCall,
    timeToSetupSignalingChannel,
    timeToGetIceConnection,
    timeToGetIceCandidates,
    timeToGetRemoteMedia
}
