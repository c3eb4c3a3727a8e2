package app.diagnostics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.callbacks.ConfigMarker;
import app.callbacks.StatsMarker;

import app.signaling3.JsonUtils;

import org.json.JSONObject;

/**
 * This class to maintain the stats summary.
 * It will calculate the peak, bottom, average, standard deviation.
 * Provide toJson method to convert the summary to json object.
 */
public class StatsSummary {
    /**
     * Placeholder that toJson writes for any statistic not yet set, which lasts until the first
     * non-negative sample arrives.
     */
    private static final String NA = "N/A";

    // keep 2 decimals
    private static DecimalFormat df = new DecimalFormat("####0.##", new DecimalFormatSymbols(Locale.ENGLISH));
    /**
     * Holds the most recent value passed in, including null and negative ones that the statistics
     * skip.
     */
    private Double latest;
    private Double peak;
    private Double bottom;
    private Integer count;
    private Double sdv;
    private Double mean;

    // accurate mean kept for the next calculation
    private double prevMean;
    // sumSquare prevSumSquare for sdv
    private double sumSquares;
    private double prevSumSquares;


    private Long qualityNum;

    private Long previousNum;
    private Double value;
    private int counter;

    private DiagnosticsCollector parent;

    public StatsSummary(DiagnosticsCollector parent) {
        this.parent = parent;
    }

    Long getQualityNum() {
        return qualityNum;
    }

    /**
     * Parses back the two-decimal text, e.g. 3.14159 -> "3.14" -> 3.14. The English symbols keep
     * '.' as the decimal separator so Double.valueOf can read it.
     */
    private double round(double num) {
        return Double.valueOf(df.format(num));
    }

    /**
     * Statistics stay null until the first accepted sample so that toJson can report N/A instead
     * of zeros.
     */
    private void initDefaults(){
        if (peak == null) peak = 0d;
        if (bottom == null) bottom = 0d;
        if (count == null) count = 0;
        if (sdv == null) sdv = 0d;
        if (mean == null) mean = 0d;
    }

    /**
     * Running statistics using Welford's update. Example: samples 2 then 4 give count 2, mean
     * 2+(4-2)/2=3, sumSquares (4-2)*(4-3)=2, and sdv sqrt(2/1)≈1.41.
     */
    public void addSample(Double num) {
        latest = num;
        // Null or negative samples change only latest, never count, mean or sdv.
        if (num == null || num < 0) return;
        initDefaults();
        count++;
        if (peak < num) peak = num;
        if (count == 1 || bottom > num) bottom = num;
        if (count == 1) {
            // start from first sample, track a accurate mean for next sample calculation,
            // keep 2 decimals for return value.
            mean = num;
            prevMean = num;
        } else {
            // use accurate prev mean and num to calculate the current mean: mean_n = mean_n-1 + (x_n - mean_n-1) / n
            mean = prevMean + (num - prevMean) / count;
            // accumulate the sumOfSquares: q_n = q_n-1 + (x_n - mean_n-1)*(x_n - mean_n)
            sumSquares = prevSumSquares + (num - prevMean)*(num - mean);
            // prev mean and sum of squares should be accurate
            prevMean = mean;
            prevSumSquares = sumSquares;
            // the sdv uses the accurate sum of squares
            sdv = count > 1 ? Math.sqrt(sumSquares / (count - 1)) : 0d;  // using n-1 instead of n to get sample sdv (not population sdv)
        }
    }

    /**
     * A new code replaces qualityNum only after it repeats in a row. The first arrival sets value
     * with counter 0, so a minSampleCount of 3 needs four consecutive equal codes.
     */
    void recordCode(Double currCode, MediaFlow mediaFlow) {
        // init first time
        if (qualityNum == null) {
            // Every flow starts from NOT_AVAILABLE until a code has repeated enough times.
            qualityNum = NetworkQuality.NOT_AVAILABLE.getCode();
            value = null;
            counter = 0;
        }
        previousNum = qualityNum;

        // if qualityNum not change, do nothing
        if (currCode != null && !currCode.equals(qualityNum.doubleValue())) {
            if (currCode.equals(value)) {
                counter = counter + 1;
                // if count reaches the threshold, update qualityNum
                if (counter == parent.getStatsConfig().getMinSampleCount()) {
                    qualityNum = currCode.longValue();
                }
            } else {
                // Any different code restarts the streak, so the samples must be consecutive.
                counter = 0;
            }
        }

        // store the quality when it changed
        if (previousNum != qualityNum) {
            NetworkQuality nq = NetworkQuality.getByCode(qualityNum);
            StatsMarker metrics = (StatsMarker) parent.getStatsConfig().getMetricsByKind().get(mediaFlow);
            // The quality is published in the collector's shared map, keyed by the media flow's
            // value.
            parent.getStatsValues().put(mediaFlow.getValue(), qualityNum);
        }
        // value in the last metric
        value = currCode;
        // The raw code also feeds the running statistics, and it becomes latest.
        addSample(currCode);
    }

    /**
     * records the new value and reapplies the previous settings when the value
     * did not change or previous settings exist
     *
     * @param newValue  new value to process
     * @param event metric event
     * @param latestFramesWxH latest frames width and height
     */
    void updateCollector(Double newValue, MetricEvent event, double[] latestFramesWxH) {
        // Both sides are floored, with -1 standing for null. So 29.7 against a previous 29.2
        // counts as unchanged, and so does null against no previous sample.
        double prevValue = newValue == null ? -1d : Math.floor(newValue);
        // latest is read before addSample, so this is the preceding sample.
        double lastValue = latest != null ? Math.floor(latest) : -1d;
        DiagnosticsThresholds statsConfig = parent.getStatsConfig();
        statsConfig.getSettings();
        ConfigMarker prevConfig = statsConfig.getPreviousSettings();
        // A stored previous config is reapplied even when the value did change.
        boolean pull = prevValue == lastValue || prevConfig != null;
        if (pull && prevConfig != null) {
            statsConfig.setSettings(prevConfig);
        }
        addSample(newValue);
    }

    Double getLatest() {
        return latest;
    }

    /**
     * Doubles are rounded to two decimals and count is written as is. Each field reads "N/A" until
     * the first valid sample.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        JsonUtils.putValue(result, "peak", peak == null ? NA : round(peak));
        JsonUtils.putValue(result, "bottom", bottom == null ? NA : round(bottom));
        JsonUtils.putValue(result, "count", count == null ? NA : count);
        JsonUtils.putValue(result, "sdv", sdv == null ? NA : round(sdv));
        JsonUtils.putValue(result, "mean", mean == null ? NA : round(mean));
        return result;
    }

    enum MetricEvent {
        NewInboundFrameRate,
        NewOutboundFrameRate,
        NewInboundResolution,
        NewOutboundResolution
    }
}
