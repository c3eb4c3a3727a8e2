/*
 * Turns successive WebRTC stats reports into per-direction audio and video metric summaries, loss
 * rates and quality codes, and separately tracks when the first inbound packets and decoded video
 * frame arrive. processStats is the entry point: it keeps the previous report indexed by id. From
 * the second report on, updateFromReport diffs cumulative counters against it, feeds each
 * StatsSummary and updates the session's candidate details, then flushStats rates each flow.
 * toJson, getQuality and getOverallQuality read the accumulated summaries. updateFirstPacketFlags
 * works independently of processStats, touching only the three flags and conversation timestamps.
 */
package app.diagnostics;

import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.live.call.WindowManager2;
import app.signaling3.JsonUtils;

import listener.ListenerTag;

import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Aggregates WebRTC stats reports into per-media metrics and quality scores.
 */
public class MediaStatsCollector {
    private static final String LOG_TAG = MediaStatsCollector.class.getName();
    /**
     * Previous report indexed by stats id, null until the first processStats call; every bit-rate,
     * frame and loss delta is taken against it.
     */
    private Map<String, Map<String, Object>> previousReport;

    /**
     * Supplies the stats config, session, conversation, setup listener and peer, and is shared
     * with every summary.
     */
    private DiagnosticsCollector context;
    /**
     * Each summary collects samples for one metric of one flow and is serialized by toJson under
     * its own key.
     */
    private StatsSummary audioInBitrate;
    private StatsSummary audioInRtt;
    private StatsSummary audioInJitter;
    private StatsSummary audioInPacketLoss;
    private StatsSummary audioOutBitrate;
    private StatsSummary audioOutRtt;
    private StatsSummary audioOutJitter;
    private StatsSummary audioOutPacketLoss;

    private StatsSummary videoInBitrate;
    private StatsSummary videoInRtt;
    private StatsSummary videoInJitter;
    private StatsSummary videoInPacketLoss;
    private StatsSummary videoInFrameRate;
    private StatsSummary videoInWidth;
    private StatsSummary videoInHeight;

    private StatsSummary videoOutBitrate;
    private StatsSummary videoOutRtt;
    private StatsSummary videoOutJitter;
    private StatsSummary videoOutPacketLoss;
    private StatsSummary videoOutFrameRate;
    private StatsSummary videoOutWidth;
    private StatsSummary videoOutHeight;

    /**
     * Quality summaries receive NetworkQuality codes from the evaluate methods rather than raw
     * samples, and getQuality reads the decided code back.
     */
    private StatsSummary transmissionInQuality;
    private StatsSummary videoInQuality;
    private StatsSummary audioInQuality;
    private StatsSummary transmissionOutQuality;
    private StatsSummary videoOutQuality;
    private StatsSummary audioOutQuality;
    /**
     * Latest cumulative FIR, NACK and PLI counts, null when the member is absent from the report.
     */
    private Double outboundFirCount;
    private Double outboundNackCount;
    private Double outboundPliCount;
    private Double inboundFirCount;
    private Double inboundNackCount;
    private Double inboundPliCount;

    /**
     * Loss-rate state keyed by stream key (audio.inbound, video.inbound, video.outbound), created
     * lazily by computeLossRate.
     */
    private Map<String, StreamState> streamStates = new HashMap();
    /**
     * Volatile, so a write on one thread is visible to updateFirstPacketFlags on another; nothing
     * in this class sets them back to false.
     */
    private volatile boolean audioPacketSeen = false;
    private volatile boolean videoPacketSeen = false;
    private volatile boolean videoFrameSeen = false;

    /**
     * Every summary is created up front with the shared context, so none is null when sampled or
     * serialized.
     */
    public MediaStatsCollector(DiagnosticsCollector context) {
        this.context = context;
        audioInBitrate = new StatsSummary(context);
        audioInRtt = new StatsSummary(context);
        audioInJitter = new StatsSummary(context);
        audioInPacketLoss = new StatsSummary(context);
        audioOutBitrate = new StatsSummary(context);
        audioOutRtt = new StatsSummary(context);
        audioOutJitter = new StatsSummary(context);
        audioOutPacketLoss = new StatsSummary(context);

        videoInBitrate = new StatsSummary(context);
        videoInRtt = new StatsSummary(context);
        videoInJitter = new StatsSummary(context);
        videoInPacketLoss = new StatsSummary(context);
        videoInFrameRate = new StatsSummary(context);
        videoInWidth = new StatsSummary(context);
        videoInHeight = new StatsSummary(context);

        videoOutBitrate = new StatsSummary(context);
        videoOutRtt = new StatsSummary(context);
        videoOutJitter = new StatsSummary(context);
        videoOutPacketLoss = new StatsSummary(context);
        videoOutFrameRate = new StatsSummary(context);
        videoOutWidth = new StatsSummary(context);
        videoOutHeight = new StatsSummary(context);

        transmissionInQuality = new StatsSummary(context);
        videoInQuality = new StatsSummary(context);
        audioInQuality = new StatsSummary(context);
        transmissionOutQuality = new StatsSummary(context);
        videoOutQuality = new StatsSummary(context);
        audioOutQuality = new StatsSummary(context);
    }

    /**
     * Returns a loss fraction for one stream from cumulative lost and received/sent counts, or
     * null when either count is missing. The result is -1 when no rate is decided this round, and
     * 0 once the lost count has stayed flat for more than the sample window. That window is the
     * audio window for keys containing "audio." and the video window otherwise. A real fraction
     * comes only when loss grows again within the window after an earlier growth.
     */
    private Double computeLossRate(Double lostPackets, Double receivedOrSentPackets, String streamKey) {
        if (lostPackets == null || receivedOrSentPackets == null) {
            return null;
        }
        StreamState state = streamStates.get(streamKey);
        if (state == null) {
            state = new StreamState();
            streamStates.put(streamKey, state);
        }

        // prepare data
        int zeroMinCount = streamKey.indexOf("audio.") > -1 ? context.getStatsConfig().getAudioSampleWindow() : context.getStatsConfig().getVideoSampleWindow();

        // calculate loss rate
        Double lossRate = -1D;
        // The first call for a key only stores the counts, so it returns -1.
        if (state.lastLost != null) {
            // A flat count still inside the window leaves -1, for example on the first to third
            // flat steps after a growth with a window of 3.
            if (lostPackets <= state.lastLost) {
                // Stream quality is good, the loss doesn't grow
                if (++state.stableCount > zeroMinCount) {
                    lossRate = 0D;
                }
            } else {
                // Stream quality is bad, and the loss grows
                if (state.stableCount <= zeroMinCount) {
                    // Example with a window of 3: the previous growth left lastLost 5 and the
                    // protected count 300; lost 8 and received 400 now give
                    // (8-5)/((8-5)+(400-300)) = 3/103, about 0.029. The denominator counts packets
                    // since the last growth, not since the last call.
                    lossRate = (lostPackets - state.lastLost) / (lostPackets - state.lastLost + (receivedOrSentPackets - state.protectedReceivedOrSentPackets));
                }
                // Recorded at every growth, even when the run was too long to compute a rate, so
                // the next growth has a base count.
                state.protectedReceivedOrSentPackets = receivedOrSentPackets;
                // Resetting the run lets the next growth within the window produce a rate, while a
                // flat run longer than the window turns the result back to 0.
                state.stableCount = 0;
            }
        }

        // prepare data in buffer
        state.lastLost = lostPackets;
        state.lastReceived = receivedOrSentPackets;
        // null means an input count was missing; -1 means the counts were present but no rate was
        // decided.
        return lossRate;
    }

    /**
     * Unlike parseNumber, a missing member stays null, so summaries and JSON can tell absent from
     * zero.
     */
    private Double toDouble(Object obj) {
        if (obj == null) {
            return null;
        } else {
            return parseNumber(obj);
        }
    }

    /**
     * Gathers the latest values that the matching evaluate method reads, keyed by hint name.
     * Values may be null, and a flow outside the four cases yields an empty map.
     */
    private Map<String, Double> buildHints(MediaFlow kind) {
        Map<String, Double> hintMap = new HashMap<>();
        switch (kind) {
            case AUDIO_INBOUND:
                hintMap.put("packetLossRate", audioInPacketLoss.getLatest());
                hintMap.put("jitter", audioInJitter.getLatest());
                break;
            case AUDIO_OUTBOUND:
                hintMap.put("packetLossRate", audioOutPacketLoss.getLatest());
                hintMap.put("jitter", audioOutJitter.getLatest());
                hintMap.put("rtt", audioOutRtt.getLatest());
                break;
            case VIDEO_INBOUND:
                hintMap.put("packetLossRate", videoInPacketLoss.getLatest());
                hintMap.put("frameRate", videoInFrameRate.getLatest());
                break;
            case VIDEO_OUTBOUND:
                hintMap.put("packetLossRate", videoOutPacketLoss.getLatest());
                hintMap.put("frameRate", videoOutFrameRate.getLatest());
                hintMap.put("rtt", videoOutRtt.getLatest());
                break;
        }
        return hintMap;
    }

    /**
     * Rates inbound audio from the latest jitter alone: at or above the config's jitter threshold
     * it is BAD, below it GOOD. The loss rate only has to be present. Either value missing gives
     * NOT_AVAILABLE.
     */
    private void evaluateAudioInbound() {
        NetworkQuality quality = null;
        Double jitterVal = audioInJitter.getLatest();
        Double packetLossVal = audioInPacketLoss.getLatest();
        if (jitterVal != null && packetLossVal != null) {
            if (jitterVal >= context.getStatsConfig().getAudioJitterThreshold()) {
                quality = NetworkQuality.BAD;
            } else {
                quality = NetworkQuality.GOOD;
            }
        } else {
            quality = NetworkQuality.NOT_AVAILABLE;
        }
        audioInQuality.recordCode(quality == null ? null : new Double(quality.getCode()), MediaFlow.AUDIO_INBOUND);
    }

    /**
     * Calls onPeerReady whenever both inbound frame sides exceed 100. Nothing here limits it to
     * once, so it repeats on every report with such a frame, and it is skipped when there is no
     * listener.
     */
    private void notifyLargeFrame(Double width, Double height) {
        if (width != null && height != null &&
                width > 100 && height > 100) {
            ListenerTag callback = context.getSetupListener();
            if (callback != null) {
                callback.onPeerReady(context.getPeer());
            }
        }
    }

    /**
     * Converts a stats member to double, reading null as 0 so counter deltas treat a missing
     * counter as zero. A type other than Integer, Long, Float or BigInteger is cast to Double and
     * throws ClassCastException if it is not one.
     */
    private double parseNumber(Object obj) {
        if (obj == null) {
            return 0;
        } else if (obj instanceof Integer) {
            return new Double((Integer) obj);
        } else if (obj instanceof Long) {
            return new Double((Long) obj);
        } else if (obj instanceof Float) {
            return (double) ((Float) obj);
        } else if (obj instanceof BigInteger) {
            return ((BigInteger) obj).doubleValue();
        } else {
            return (Double) obj;
        }
    }

    /**
     * Inbound video is BAD only in an audio-video call whose frame count per interval is at or
     * below the frame-rate threshold. With a threshold of 10, 8 is BAD and 30 is GOOD, and any
     * count is GOOD when the type is not audiovideo. Packet loss must be present but is not
     * compared.
     */
    private void evaluateVideoInbound() {
        NetworkQuality quality = null;
        Double packetLossRate = videoInPacketLoss.getLatest();
        Double frameRate = videoInFrameRate.getLatest();

        if (packetLossRate != null && frameRate != null) {
            if (isAudioVideoCall() && frameRate <= context.getStatsConfig().getVideoFrameRateThreshold()) {
                quality = NetworkQuality.BAD;
            } else {
                quality = NetworkQuality.GOOD;
            }
        } else {
            quality = NetworkQuality.NOT_AVAILABLE;
        }
        videoInQuality.recordCode(quality == null ? null : new Double(quality.getCode()), MediaFlow.VIDEO_INBOUND);
    }

    /**
     * Runs after every processed report. It rates all four flows first, so the quality values
     * packaged below are current, then pairs values with their hints in maps keyed by flow name.
     */
    private void flushStats() {
        evaluateVideoInbound();
        evaluateVideoOutbound();
        evaluateAudioInbound();
        evaluateAudioOutbound();
        // With pending stats values, each kind string is mapped to its flow for hints and paired
        // with its stored value.
        if (context.getStatsValues().size() > 0) {
            Map entryJson = new HashMap();
            for (Map.Entry<String, Long> stringMediaMetricSnapshotEntry : context.getStatsValues().entrySet()) {
                String kind = stringMediaMetricSnapshotEntry.getKey();
                Long value = stringMediaMetricSnapshotEntry.getValue();
                Map itemJson = new HashMap();
                itemJson.put("hints", buildHints(MediaFlow.getExperienceFactor(kind)));
                itemJson.put("value", value);
                entryJson.put(kind, itemJson);
            }
        } else {
            // Otherwise entries are built only when some window manager is absent from the
            // summaries list saved at the end of the previous flush; its first window is
            // collected.
            List<WindowManager2> controllers = context.getConversation().getWindowManagers();
            List<WindowManager2> summaries = context.getSummaries();
            List calls = new ArrayList();
            for (WindowManager2 controller : controllers) {
                if (!summaries.contains(controller)) {
                    calls.add(controller.getWindows().get(0));
                }
            }
            if (calls.size() > 0) {
                Map entryJson = new HashMap();
                // Each flow with a decided quality number contributes an entry keyed by its flow
                // value.
                if (audioInQuality.getQualityNum() != null) {
                    Map<String, Double> hints = buildHints(MediaFlow.AUDIO_INBOUND);
                    Map itemJson = new HashMap();
                    itemJson.put("hints", hints);
                    itemJson.put("value", audioInQuality.getQualityNum());
                    entryJson.put(MediaFlow.AUDIO_INBOUND.getValue(), itemJson);
                }
                if (videoInQuality.getQualityNum() != null) {
                    Map<String, Double> hints = buildHints(MediaFlow.VIDEO_INBOUND);
                    Map itemJson = new HashMap();
                    itemJson.put("hints", hints);
                    itemJson.put("value", videoInQuality.getQualityNum());
                    entryJson.put(MediaFlow.VIDEO_INBOUND.getValue(), itemJson);
                }
                if (audioOutQuality.getQualityNum() != null) {
                    Map<String, Double> hints = buildHints(MediaFlow.AUDIO_OUTBOUND);
                    Map itemJson = new HashMap();
                    itemJson.put("hints", hints);
                    itemJson.put("value", audioOutQuality.getQualityNum());
                    entryJson.put(MediaFlow.AUDIO_OUTBOUND.getValue(), itemJson);
                }
                if (videoOutQuality.getQualityNum() != null) {
                    Map<String, Double> hints = buildHints(MediaFlow.VIDEO_OUTBOUND);
                    Map itemJson = new HashMap();
                    itemJson.put("hints", hints);
                    itemJson.put("value", videoOutQuality.getQualityNum());
                    entryJson.put(MediaFlow.VIDEO_OUTBOUND.getValue(), itemJson);
                }
            }
        }
        // Saving the current managers and clearing the stats values must come last, so the next
        // flush sees only managers and values added after this one.
        context.setSummaries(new ArrayList<WindowManager2>(context.getConversation().getWindowManagers()));
        context.getStatsValues().clear();
    }

    /**
     * Called by processStats only once a previous report exists. Walks every stats entry,
     * splitting by mediaType and by the id prefix RTCInbound or RTCOutbound, and ignores other
     * entries. Metrics that need a delta are null the first time an id appears.
     */
    private void updateFromReport(RTCStatsReport report) {
        Map<String, Map<String, Object>> indexedReport = IceCandidateUtils.indexStatsById(report);
        for (Map.Entry<String, RTCStats> rtcStatsEntry : report.getStatsMap().entrySet()) {
            Map<String, Object> stats = rtcStatsEntry.getValue().getMembers();
            if ("audio".equals(stats.get("mediaType"))) {
                // audio
                if (rtcStatsEntry.getValue().getId().startsWith("RTCInbound")) {
                    Double bitRate = null;
                    // Bit rate is 8 times the byte delta since the previous report, so it is bits
                    // per reporting interval; 50,000 then 62,500 bytes gives 100,000.
                    if (previousReport != null && previousReport.get(rtcStatsEntry.getValue().getId()) != null) {
                        double byteNum = parseNumber(stats.get("bytesReceived")) - parseNumber(previousReport.get(rtcStatsEntry.getValue().getId()).get("bytesReceived"));
                        bitRate = 8 * byteNum;
                    }
                    audioInBitrate.addSample(bitRate);

                    Double rtt = null;
                    // Jitter is sampled as reported, without diffing.
                    rtt = toDouble(stats.get("jitter"));
                    audioInJitter.addSample(rtt);

                    Double packetLossRate = null;
                    // The loss rate is computed only once this stream id was present in the
                    // previous report.
                    if(previousReport != null && previousReport.get(rtcStatsEntry.getValue().getId()) != null){
                        Double totalLost = toDouble(stats.get("packetsLost"));
                        Double totalReceived = toDouble(stats.get("packetsReceived"));
                        packetLossRate = computeLossRate(totalLost, totalReceived, "audio.inbound");
                    }
                    audioInPacketLoss.addSample(packetLossRate);

                    // For inbound streams the transport, selected pair and both candidates are
                    // looked up in the previous report. A missing hop throws, and processStats
                    // logs the exception; that ends this update before flushStats.
                    String transportId = (String) stats.get("transportId");
                    if(transportId != null && transportId.startsWith("RTCTransport_")){
                        Map<String, Object> transportInfo = previousReport.get(transportId);
                        String selectedCandidatePairId = (String)transportInfo.get("selectedCandidatePairId");
                        String localCandidateId = (String)previousReport.get(selectedCandidatePairId).get("localCandidateId");
                        String remoteCandidateId = (String)previousReport.get(selectedCandidatePairId).get("remoteCandidateId");
                        // Each stream that reaches here overwrites the session's candidate IPs and
                        // type, so the stream handled last in the loop wins. The type comes from
                        // the remote candidate.
                        context.getSession().setLocalCandidateIp((String) previousReport.get(localCandidateId).get("ip"));
                        context.getSession().setRemoteCandidateIp((String)previousReport.get(remoteCandidateId).get("ip"));
                        String type = (String)previousReport.get(remoteCandidateId).get("candidateType");
                        context.getSession().setCandidateTypeName(type);
                        context.getSession().setCandidateType(IceCandidateUtils.toCandidateType(type));
                    }
                } else if (rtcStatsEntry.getValue().getId().startsWith("RTCOutbound")) {
                    Double bitRate = null;
                    if (previousReport != null && previousReport.get(rtcStatsEntry.getValue().getId()) != null) {
                        double byteNum = parseNumber(stats.get("bytesSent")) - parseNumber(previousReport.get(rtcStatsEntry.getValue().getId()).get("bytesSent"));
                        bitRate = 8 * byteNum;
                    }

                    audioOutBitrate.addSample(bitRate);

                    String transportId = (String) stats.get("transportId");
                    if (transportId != null && transportId.startsWith("RTCTransport_")) {
                        // Outbound streams read the transport and selected pair from the current
                        // report for RTT, but the candidate ids and IPs from the previous report.
                        Map<String, Object> transportInfo = indexedReport.get(transportId);
                        String selectedCandidatePairId = (String) transportInfo.get("selectedCandidatePairId");
                        Map<String, Object> candiateInfo = indexedReport.get(selectedCandidatePairId);
                        // currentRoundTripTime of the selected pair is the outbound RTT sample and
                        // is compared as is against the RTT threshold.
                        Double rtt = toDouble(candiateInfo.get("currentRoundTripTime"));
                        audioOutRtt.addSample(rtt);

                        String localCandidateId = (String)previousReport.get(selectedCandidatePairId).get("localCandidateId");
                        String remoteCandidateId = (String)previousReport.get(selectedCandidatePairId).get("remoteCandidateId");
                        context.getSession().setLocalCandidateIp((String) previousReport.get(localCandidateId).get("ip"));
                        context.getSession().setRemoteCandidateIp((String)previousReport.get(remoteCandidateId).get("ip"));
                        String type = (String)previousReport.get(remoteCandidateId).get("candidateType");
                        context.getSession().setCandidateTypeName(type);
                        context.getSession().setCandidateType(IceCandidateUtils.toCandidateType(type));
                    }
                }
            } else if ("video".equals(stats.get("mediaType"))) {
                // video
                if (rtcStatsEntry.getValue().getId().startsWith("RTCInbound")) {
                    Double bitRate = null;
                    if (previousReport != null && previousReport.get(rtcStatsEntry.getValue().getId()) != null) {
                        double byteNum = parseNumber(stats.get("bytesReceived")) - parseNumber(previousReport.get(rtcStatsEntry.getValue().getId()).get("bytesReceived"));
                        bitRate = 8 * byteNum;
                    }
                    videoInBitrate.addSample(bitRate);

                    Double packetLossRate = null;
                    if (previousReport != null && previousReport.get(rtcStatsEntry.getValue().getId()) != null) {
                        Double totalLost = toDouble(stats.get("packetsLost"));
                        Double totalReceived = toDouble(stats.get("packetsReceived"));
                        packetLossRate = computeLossRate(totalLost, totalReceived, "video.inbound");
                    }
                    videoInPacketLoss.addSample(packetLossRate);

                    String trackId = (String) stats.get("trackId");
                    if (trackId != null && trackId.startsWith("RTCMediaStreamTrack_")) {
                        Double inboundFrameRate = null;

                        // Frame rate is the track's framesReceived delta between reports, so it
                        // equals frames per second only when reports are a second apart; 300 then
                        // 330 gives 30.
                        if (previousReport != null && previousReport.get(trackId) != null) {
                            double byteNum = parseNumber(indexedReport.get(trackId).get("framesReceived")) - parseNumber(previousReport.get(trackId).get("framesReceived"));
                            inboundFrameRate = byteNum;
                        }
                        videoInFrameRate.updateCollector(inboundFrameRate, StatsSummary.MetricEvent.NewInboundFrameRate, null);

                        Double frameWidth = toDouble(indexedReport.get(trackId).get("frameWidth"));
                        Double frameHeight = toDouble(indexedReport.get(trackId).get("frameHeight"));
                        // Width and height are recorded only as a pair. The width summary also
                        // gets a resolution event with both values, and the inbound size drives
                        // notifyLargeFrame.
                        if (frameWidth != null && frameHeight != null) {
                            videoInWidth.updateCollector(frameWidth, StatsSummary.MetricEvent.NewInboundResolution, new double[]{frameWidth == null ? -1 : frameWidth, frameHeight == null ? -1 : frameHeight});
                            videoInHeight.addSample(frameHeight);
                            notifyLargeFrame(frameWidth, frameHeight);
                        }
                    }

                    // Stored raw from this report, replacing earlier values rather than being
                    // diffed.
                    inboundFirCount = toDouble(rtcStatsEntry.getValue().getMembers().get("firCount"));
                    inboundNackCount = toDouble(rtcStatsEntry.getValue().getMembers().get("nackCount"));
                    inboundPliCount = toDouble(rtcStatsEntry.getValue().getMembers().get("pliCount"));

                    String transportId = (String) stats.get("transportId");
                    if (transportId != null && transportId.startsWith("RTCTransport_")) {
                        Map<String, Object> transportInfo = previousReport.get(transportId);
                        String selectedCandidatePairId = (String) transportInfo.get("selectedCandidatePairId");
                        String localCandidateId = (String)previousReport.get(selectedCandidatePairId).get("localCandidateId");
                        String remoteCandidateId = (String)previousReport.get(selectedCandidatePairId).get("remoteCandidateId");
                        context.getSession().setLocalCandidateIp((String) previousReport.get(localCandidateId).get("ip"));
                        context.getSession().setRemoteCandidateIp((String)previousReport.get(remoteCandidateId).get("ip"));
                        String type = (String)previousReport.get(remoteCandidateId).get("candidateType");
                        context.getSession().setCandidateTypeName(type);
                        context.getSession().setCandidateType(IceCandidateUtils.toCandidateType(type));
                    }
                } else if (rtcStatsEntry.getValue().getId().startsWith("RTCOutbound")) {
                    Double bitRate = null;
                    if (previousReport != null && previousReport.get(rtcStatsEntry.getValue().getId()) != null) {
                        double byteNum = parseNumber(stats.get("bytesSent")) - parseNumber(previousReport.get(rtcStatsEntry.getValue().getId()).get("bytesSent"));
                        bitRate = 8 * byteNum;
                    }
                    videoOutBitrate.addSample(bitRate);

                    String transportId = (String) stats.get("transportId");
                    if (transportId != null && transportId.startsWith("RTCTransport_")) {
                        Map<String, Object> transportInfo = indexedReport.get(transportId);
                        String selectedCandidatePairId = (String) transportInfo.get("selectedCandidatePairId");
                        Map<String, Object> candiateInfo = indexedReport.get(selectedCandidatePairId);
                        Double rtt = toDouble(candiateInfo.get("currentRoundTripTime"));
                        videoOutRtt.addSample(rtt);

                        String localCandidateId = (String)previousReport.get(selectedCandidatePairId).get("localCandidateId");
                        String remoteCandidateId = (String)previousReport.get(selectedCandidatePairId).get("remoteCandidateId");
                        context.getSession().setLocalCandidateIp((String) previousReport.get(localCandidateId).get("ip"));
                        context.getSession().setRemoteCandidateIp((String)previousReport.get(remoteCandidateId).get("ip"));
                        String type = (String)previousReport.get(remoteCandidateId).get("candidateType");
                        context.getSession().setCandidateTypeName(type);
                        context.getSession().setCandidateType(IceCandidateUtils.toCandidateType(type));
                    }

                    // Outbound loss uses packetsSent in place of a received count, under its own
                    // video.outbound state.
                    Double packetLossRate = null;
                    if (previousReport != null && previousReport.get(rtcStatsEntry.getValue().getId()) != null) {
                        Double totalLost = toDouble(stats.get("packetsLost"));
                        Double totalSent = toDouble(stats.get("packetsSent"));
                        packetLossRate = computeLossRate(totalLost, totalSent, "video.outbound");
                    }
                    videoOutPacketLoss.addSample(packetLossRate);

                    String trackId = (String) stats.get("trackId");
                    if (trackId != null && trackId.startsWith("RTCMediaStreamTrack_")) {
                        Double outboundFrameRate = null;
                        if (previousReport != null && previousReport.get(trackId) != null) {
                            // Frames sent are diffed the same way as frames received, giving
                            // frames per reporting interval.
                            double sendNum = parseNumber(indexedReport.get(trackId).get("framesSent")) - parseNumber(previousReport.get(trackId).get("framesSent"));
                            outboundFrameRate = sendNum;
                        }
                        videoOutFrameRate.updateCollector(outboundFrameRate, StatsSummary.MetricEvent.NewOutboundFrameRate, null);

                        Double frameWidth = toDouble(indexedReport.get(trackId).get("frameWidth"));
                        Double frameHeight = toDouble(indexedReport.get(trackId).get("frameHeight"));
                        if (frameWidth != null && frameHeight != null) {
                            videoOutWidth.updateCollector(frameWidth, StatsSummary.MetricEvent.NewOutboundResolution, new double[]{frameWidth == null ? -1 : frameWidth, frameHeight == null ? -1 : frameHeight});
                            videoOutHeight.addSample(frameHeight);
                        }
                    }

                    outboundFirCount = toDouble(rtcStatsEntry.getValue().getMembers().get("firCount"));
                    outboundNackCount = toDouble(rtcStatsEntry.getValue().getMembers().get("nackCount"));
                    outboundPliCount = toDouble(rtcStatsEntry.getValue().getMembers().get("pliCount"));
                }
            }
        }
        flushStats();
    }

    /**
     * Outbound audio is BAD when jitter reaches the jitter threshold or RTT reaches the audio RTT
     * threshold, and GOOD otherwise. Jitter and loss must both be present, though loss is not
     * compared.
     */
    private void evaluateAudioOutbound() {
        NetworkQuality quality = null;
        Double jitterVal = audioOutJitter.getLatest();
        Double packetLossVal = audioOutPacketLoss.getLatest();
        Double rttVal = audioOutRtt.getLatest();
        if (jitterVal != null && packetLossVal != null) {
            if (jitterVal >= context.getStatsConfig().getAudioJitterThreshold() || rttVal >= context.getStatsConfig().getAudioRttThreshold()) {
                quality = NetworkQuality.BAD;
            } else {
                quality = NetworkQuality.GOOD;
            }
        } else {
            quality = NetworkQuality.NOT_AVAILABLE;
        }
        audioOutQuality.recordCode(quality == null ? null : new Double(quality.getCode()), MediaFlow.AUDIO_OUTBOUND);
    }

    /**
     * Logs at debug level each entry whose id starts with ssrc_ or bweforvideo; the header line is
     * logged even when none match.
     */
    private void logImportantReports(RTCStatsReport report) {
        StringBuilder sb = new StringBuilder("==================================important getStats reports: ==================================\r\n");
        for (Map.Entry<String, RTCStats> rtcStatsEntry : report.getStatsMap().entrySet()) {
            if (rtcStatsEntry.getValue().getId().startsWith("ssrc_") || rtcStatsEntry.getValue().getId().startsWith("bweforvideo")) {
                sb.append(rtcStatsEntry.getValue().toString()).append("\r\n");
            }
        }
        Log.d(LOG_TAG, sb.toString());
    }

    /**
     * Needs loss, frame rate and RTT all present. It is BAD on a low frame count in an audio-video
     * call or on RTT at or above the video RTT threshold. With an RTT threshold of 400, 30 frames
     * and RTT 500 is BAD by RTT alone.
     */
    private void evaluateVideoOutbound() {
        NetworkQuality quality = null;
        Double packetLossRate = videoOutPacketLoss.getLatest();
        Double frameRate = videoOutFrameRate.getLatest();
        Double rtt = videoOutRtt.getLatest();

        if (packetLossRate != null && frameRate != null && rtt != null) {
            if ((isAudioVideoCall() && frameRate <= context.getStatsConfig().getVideoFrameRateThreshold()) || rtt >= context.getStatsConfig().getVideoRttThreshold()) {
                quality = NetworkQuality.BAD;
            } else {
                quality = NetworkQuality.GOOD;
            }
        } else {
            quality = NetworkQuality.NOT_AVAILABLE;
        }
        videoOutQuality.recordCode(quality == null ? null : new Double(quality.getCode()), MediaFlow.VIDEO_OUTBOUND);
    }

    private boolean isAudioVideoCall() {
        // A collector without a window belongs to the built stream, whose type is always audiovideo.
        return context.getStatsConfig().getClient() == null
                || "audiovideo".equals(context.getStatsConfig().getClient().getType());
    }

    /**
     * The rated quality of one flow, NOT_AVAILABLE until a code has repeated enough times.
     */
    public NetworkQuality getQuality(MediaFlow flow) {
        StatsSummary summary;
        switch (flow) {
            case AUDIO_INBOUND: summary = audioInQuality; break;
            case AUDIO_OUTBOUND: summary = audioOutQuality; break;
            case VIDEO_INBOUND: summary = videoInQuality; break;
            // The default branch serves VIDEO_OUTBOUND and any other flow constant.
            default: summary = videoOutQuality; break;
        }
        Long code = summary.getQualityNum();
        return code == null ? NetworkQuality.NOT_AVAILABLE : NetworkQuality.getByCode(code);
    }

    /**
     * BAD when any flow is rated BAD, GOOD when at least one is GOOD and none is BAD, otherwise
     * NOT_AVAILABLE.
     */
    public NetworkQuality getOverallQuality() {
        NetworkQuality result = NetworkQuality.NOT_AVAILABLE;
        // Returns at the first BAD flow, so later flows are not read.
        for (MediaFlow flow : MediaFlow.values()) {
            NetworkQuality q = getQuality(flow);
            if (q == NetworkQuality.BAD) {
                return NetworkQuality.BAD;
            }
            if (q == NetworkQuality.GOOD) {
                result = NetworkQuality.GOOD;
            }
        }
        return result;
    }

    /**
     * Builds a new nested object: audio and video, each with inbound and outbound, each holding
     * its metric summaries' JSON. The mos block holds the quality summaries and is added only when
     * includeMos is true.
     */
    public JSONObject toJson(boolean includeMos) {
        JSONObject audioInboundJson = new JSONObject();
        JsonUtils.putValue(audioInboundJson, "bitRate", audioInBitrate.toJson());
        JsonUtils.putValue(audioInboundJson, "rtt", audioInRtt.toJson());
        JsonUtils.putValue(audioInboundJson, "jitter", audioInJitter.toJson());
        JsonUtils.putValue(audioInboundJson, "packetLossRate", audioInPacketLoss.toJson());

        JSONObject audioOutboundJson = new JSONObject();
        JsonUtils.putValue(audioOutboundJson, "bitRate", audioOutBitrate.toJson());
        JsonUtils.putValue(audioOutboundJson, "rtt", audioOutRtt.toJson());
        JsonUtils.putValue(audioOutboundJson, "jitter", audioOutJitter.toJson());
        JsonUtils.putValue(audioOutboundJson, "packetLossRate", audioOutPacketLoss.toJson());

        JSONObject audioJson = new JSONObject();
        JsonUtils.putValue(audioJson, "inbound", audioInboundJson);
        JsonUtils.putValue(audioJson, "outbound", audioOutboundJson);

        JSONObject videoInboundJson = new JSONObject();
        JsonUtils.putValue(videoInboundJson, "bitRate", videoInBitrate.toJson());
        JsonUtils.putValue(videoInboundJson, "rtt", videoInRtt.toJson());
        JsonUtils.putValue(videoInboundJson, "jitter", videoInJitter.toJson());
        JsonUtils.putValue(videoInboundJson, "packetLossRate", videoInPacketLoss.toJson());
        JsonUtils.putValue(videoInboundJson, "frameRate", videoInFrameRate.toJson());
        JsonUtils.putValue(videoInboundJson, "resolutionWidth", videoInWidth.toJson());
        JsonUtils.putValue(videoInboundJson, "resolutionHeight", videoInHeight.toJson());
        // Following the WebRTC stats model, inbound counters count requests this side sent and
        // outbound counters count requests it received, which the key names reflect.
        JsonUtils.putValue(videoInboundJson, "firsSent", inboundFirCount);
        JsonUtils.putValue(videoInboundJson, "nacksSent", inboundNackCount);
        JsonUtils.putValue(videoInboundJson, "plisSent", inboundPliCount);

        JSONObject videoOutboundJson = new JSONObject();
        JsonUtils.putValue(videoOutboundJson, "bitRate", videoOutBitrate.toJson());
        JsonUtils.putValue(videoOutboundJson, "rtt", videoOutRtt.toJson());
        JsonUtils.putValue(videoOutboundJson, "jitter", videoOutJitter.toJson());
        JsonUtils.putValue(videoOutboundJson, "packetLossRate", videoOutPacketLoss.toJson());
        JsonUtils.putValue(videoOutboundJson, "frameRate", videoOutFrameRate.toJson());
        JsonUtils.putValue(videoOutboundJson, "resolutionWidth", videoOutWidth.toJson());
        JsonUtils.putValue(videoOutboundJson, "resolutionHeight", videoOutHeight.toJson());
        JsonUtils.putValue(videoOutboundJson, "firsReceived", outboundFirCount);
        JsonUtils.putValue(videoOutboundJson, "nacksReceived", outboundNackCount);
        JsonUtils.putValue(videoOutboundJson, "plisReceived", outboundPliCount);

        JSONObject videoJson = new JSONObject();
        JsonUtils.putValue(videoJson, "inbound", videoInboundJson);
        JsonUtils.putValue(videoJson, "outbound", videoOutboundJson);

        JSONObject inboundMos = new JSONObject();
        JsonUtils.putValue(inboundMos, "transmission", transmissionInQuality.toJson());
        JsonUtils.putValue(inboundMos, "video", videoInQuality.toJson());
        JsonUtils.putValue(inboundMos, "audio", audioInQuality.toJson());

        JSONObject outboundMos = new JSONObject();
        JsonUtils.putValue(outboundMos, "transmission", transmissionOutQuality.toJson());
        JsonUtils.putValue(outboundMos, "video", videoOutQuality.toJson());
        JsonUtils.putValue(outboundMos, "audio", audioOutQuality.toJson());

        JSONObject mosJson = new JSONObject();
        JsonUtils.putValue(mosJson, "inbound", inboundMos);
        JsonUtils.putValue(mosJson, "outbound", outboundMos);

        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "audio", audioJson);
        JsonUtils.putValue(json, "video", videoJson);
        if (includeMos) {
            JsonUtils.putValue(json, "mos", mosJson);
        }
        return json;
    }

    /**
     * Records the first inbound audio packet, first inbound video packet and first decoded video
     * frame, storing each moment once in the conversation config. Returns true when all three are
     * settled. A flow the call config does not receive counts as settled at once, so an audio-only
     * call waits only for the audio packet.
     */
    public boolean updateFirstPacketFlags(RTCStatsReport report) {
        if (!audioPacketSeen && !context.getSession().getCallConfig().receivesAudio()) {
            audioPacketSeen = true;
        }
        if (!videoPacketSeen || !videoFrameSeen) {
            if (!context.getSession().getCallConfig().receivesVideo()) {
                videoPacketSeen = true;
                videoFrameSeen = true;
            }
        }
        IceCandidateUtils.indexStatsById(report);

        for (Map.Entry<String, RTCStats> rtcStatsEntry : report.getStatsMap().entrySet()) {
            RTCStats stat = rtcStatsEntry.getValue();
            Map<String, Object> inValues = stat.getMembers();
            // A prefix match at index 0 picks inbound RTP streams; every other entry is skipped.
            if (stat.getId().indexOf("RTCInboundRTPAudioStream") == 0) {
                if (!audioPacketSeen) {
                    double packetsReceived = parseNumber(inValues.get("packetsReceived"));
                    Log.d(LOG_TAG, "startGetDiagnosticMetricsFromGetStats... packetsReceived: " + packetsReceived);
                    // More than one packet, so at least two, is needed before the moment is
                    // recorded.
                    if (packetsReceived > 1) {
                        // The timestamp is in microseconds and the cast to long happens before
                        // dividing, so 1,234,567.8 becomes 1,234 ms.
                        context.getConversation().getConfig().putTimestamp("avFirstAudioPktReceived", (long) stat.getTimestampUs() / 1000);
                        audioPacketSeen = true;
                    }
                }
            } else if (stat.getId().indexOf("RTCInboundRTPVideoStream") == 0) {
                if (!videoPacketSeen) {
                    double packetsReceived = parseNumber(inValues.get("packetsReceived"));
                    Log.d(LOG_TAG, "startGetDiagnosticMetricsFromGetStats... packetsReceived: " + packetsReceived);
                    if (packetsReceived > 1) {
                        context.getConversation().getConfig().putTimestamp("avFirstVideoPktReceived", (long) stat.getTimestampUs() / 1000);
                        videoPacketSeen = true;
                    }
                }
                // Decoded frames are checked independently of packets, so the two video moments
                // can be recorded on different reports.
                if (!videoFrameSeen) {
                    double framesDecoded = parseNumber(inValues.get("framesDecoded"));
                    Log.d(LOG_TAG, "startGetDiagnosticMetricsFromGetStats... framesDecoded: " + framesDecoded);
                    if (framesDecoded > 1) {
                        context.getConversation().getConfig().putTimestamp("avFirstVideoDecoded", (long) stat.getTimestampUs() / 1000);
                        videoFrameSeen = true;
                    }
                }
            }
        }
        if (audioPacketSeen && videoFrameSeen && videoPacketSeen) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first report is only stored. From the second on, metrics are updated against the stored
     * report before it is replaced. An exception in the update is logged and swallowed, and the
     * new report is still stored and logged, so the next call diffs against it.
     */
    void processStats(RTCStatsReport report) {
        if (previousReport != null) {
            try {
                updateFromReport(report);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error happens when extractDataFromStats: ", ex);
            }
        }

        // record data
        previousReport = IceCandidateUtils.indexStatsById(report);
        logImportantReports(report);
    }

    // Description:
    // record the data of metrics
    class StreamState {
        /**
         * Cumulative lost count from the previous call for this key, null before the first call.
         */
        private Double lastLost;
        private Double lastReceived;
        /**
         * Starts at 999, so while the window is below 999 a fresh stream reports 0 after one flat
         * step. Its first growth also skips the formula while the protected count is still null.
         */
        private int stableCount = 999;
        /**
         * Received or sent count taken at the last loss growth; the next rate's denominator counts
         * packets since then.
         */
        private Double protectedReceivedOrSentPackets;
    }
}
