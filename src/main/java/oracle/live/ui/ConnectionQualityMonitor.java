/*
 * Process-wide singleton that keeps the TURN server list and the latest network-quality sample for
 * calls. onIceServersRetrieved keeps only TURN entries, converts them to WebRTC ICE servers and
 * arms a timer that asks the service to check whether its connection closed shortly before the
 * first server's lifetime runs out. onQualityMeasured stores a scored, timestamped sample; a
 * missing sample or one older than the poll interval (60 s on Wi-Fi, 180 s otherwise) counts as
 * stale, and every quality predicate returns true for a stale sample. setCommunicationService must
 * be called for polling and Wi-Fi detection to work, and onCallEnded resets the ICE status between
 * calls.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.PeerConnection;

import app.signaling3.IceServerProvider;
import app.diagnostics.NetworkQuality;

public class ConnectionQualityMonitor {
    private static final String TAG = ConnectionQualityMonitor.class.getName();

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final ConnectionQualityMonitor INSTANCE = new ConnectionQualityMonitor();
    }

    /**
     * Runs on the Timer's own thread, not the UI thread, and does nothing if no service is set by
     * then.
     */
    public class PollTask extends TimerTask {
        @Override
        public void run() {
            if (communicationService != null) {
                communicationService.checkConnectionClosed();
            }
        }
    }

    private Handler uiHandler;
    private List<PeerConnection.IceServer> iceServers;
    /**
     * getResolution returns this size whatever the measured quality.
     */
    private static final Point DEFAULT_SIZE = new Point(1280, 720);

    static {
        Point qvgaResolution = new Point(320, 240);
        Point vgaResolution = new Point(640, 480);
        Charset.forName("ISO-8859-1");
    }

    /**
     * quality is 3 for a GOOD measurement and 1 for a BAD one; timestamp is wall-clock
     * milliseconds.
     */
    private class QualitySample {
        int quality;
        long timestamp;
    }

    private CommunicationService communicationService;
    private volatile NetworkQuality iceStatus;
    /**
     * A new sample object replaces the old one whole rather than being mutated, so a reader on
     * another thread sees quality and timestamp from the same measurement.
     */
    private volatile QualitySample lastSample;
    private volatile Runnable iceRetrievedRunnable;
    private volatile Runnable checkQualityRunnable;
    private HandlerThread networkThread;
    private Handler networkHandler;
    private Timer pollTimer;

    /**
     * Starts a dedicated HandlerThread that is never quit; networkHandler queues work onto it.
     */
    private ConnectionQualityMonitor() {
        uiHandler = new Handler(Looper.getMainLooper());
        networkThread = new HandlerThread("getNetworkStatus");
        networkThread.start();
        networkHandler = new Handler(this.networkThread.getLooper());
        new Object() {};
        iceRetrievedRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        new HashMap();
    }

    /**
     * t is in seconds. Any earlier timer is cancelled, so at most one poll is pending. The poll
     * fires 300 s before expiry: a lifetime of 86400 gives 86100 s, or 86,100,000 ms; a lifetime
     * of 300 or less fires at once.
     */
    private void schedulePoll(long t) {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = new Timer();
        PollTask pollTask = new PollTask();
        if (t > 300L) {
            t -= 300L;
        }
        else {
            t = 0L;
        }
        pollTimer.schedule(pollTask, t * 1000L);
    }

    /**
     * Keeps input order; URL, username and password are copied across field by field.
     */
    private List<PeerConnection.IceServer> toWebRtcIceServers(final List<IceServerProvider.IceServer> list) {
        final ArrayList<PeerConnection.IceServer> webRtcServers = new ArrayList<PeerConnection.IceServer>();
        for (final IceServerProvider.IceServer iceServer : list) {
            webRtcServers.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer.getPassword()));
        }
        return webRtcServers;
    }

    public static ConnectionQualityMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns 60,000 ms on Wi-Fi and 180,000 ms otherwise.
     */
    private long getPollIntervalMs() {
        final boolean onWifi = this.isOnWifi();
        long intervalMs = 180000L;
        if (onWifi) {
            intervalMs = 60000L;
        }
        return intervalMs;
    }

    private boolean isSampleStale() {
        // Example: a sample 90 s old is fresh on mobile data (limit 180 s) but stale on Wi-Fi
        // (limit 60 s).
        return this.lastSample == null || System.currentTimeMillis() - this.lastSample.timestamp >= this.getPollIntervalMs();
    }

    public void onIceServersRetrieved(final List<IceServerProvider.IceServer> list) {
        if (list != null && !list.isEmpty()) {
            final ArrayList<IceServerProvider.IceServer> turnServers = new ArrayList<IceServerProvider.IceServer>();
            for (final IceServerProvider.IceServer iceServer : list) {
                // Matched case-insensitively; both prefixes are needed because "turns:" does not
                // begin with "turn:". STUN entries are dropped.
                if (iceServer.getUrl().toLowerCase().startsWith("turns:") || iceServer.getUrl().toLowerCase().startsWith("turn:")) {
                    turnServers.add(iceServer);
                }
            }
            Log.d(ConnectionQualityMonitor.TAG, "ICE servers are retrieved: " + turnServers.toString());
            // True only when no list has been stored since start or clearIceServers. A list with
            // no TURN entries still stores an empty list here, so a TURN list arriving after it is
            // not treated as the first.
            final boolean firstTurnServers = this.iceServers == null && turnServers.size() > 0;
            this.iceServers = this.toWebRtcIceServers(turnServers);
            if (firstTurnServers) {
                this.networkHandler.post(this.iceRetrievedRunnable);
            }
            // Only TURN servers carry the TTL used to schedule the next poll
            if (!turnServers.isEmpty()) {
                // Only the first TURN entry's lifetime sets the poll time.
                this.schedulePoll(turnServers.get(0).getLifetime());
            }
        }
    }

    public void setCommunicationService(final CommunicationService communicationService) {
        this.communicationService = communicationService;
    }

    /**
     * False while the last measurement was BAD, until onCallEnded clears the status; otherwise
     * true when the sample is stale or scored 3. shouldCheckIce applies the same test.
     */
    boolean shouldCheckQuality() {
        final NetworkQuality poor = NetworkQuality.BAD;
        return poor != this.iceStatus && (this.isSampleStale() || this.lastSample.quality >= 3);
    }

    boolean shouldCheckIce() {
        final NetworkQuality poor = NetworkQuality.BAD;
        return poor != this.iceStatus && (this.isSampleStale() || this.lastSample.quality >= 3);
    }

    /**
     * The threshold is 2 here and 3 in the fair and poor checks, but stored samples are only 1 or
     * 3, so all three give the same answer: a fresh BAD sample gives false, anything else true.
     */
    public boolean isGoodQuality() {
        return this.isSampleStale() || this.lastSample.quality >= 2;
    }

    public boolean isFairQuality() {
        return this.isSampleStale() || this.lastSample.quality >= 3;
    }

    public boolean isPoorQuality() {
        return this.isSampleStale() || this.lastSample.quality >= 3;
    }

    /**
     * Fed by the diagnostics collector after each stats report. GOOD is stored as a sample of 3
     * (every quality check passes), BAD as 1 (every check fails) and also marks the ICE status bad.
     * NOT_AVAILABLE leaves the last sample as it is.
     */
    public void onQualityMeasured(final NetworkQuality quality) {
        if (quality == null || quality == NetworkQuality.NOT_AVAILABLE) {
            return;
        }
        final QualitySample sample = new QualitySample();
        sample.quality = quality == NetworkQuality.GOOD ? 3 : 1;
        sample.timestamp = System.currentTimeMillis();
        this.lastSample = sample;
        this.iceStatus = quality;
    }

    public Point getResolution() {
        return ConnectionQualityMonitor.DEFAULT_SIZE;
    }

    boolean isOnWifi() {
        if (this.communicationService != null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager)this.communicationService.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // Type 1 is ConnectivityManager.TYPE_WIFI. Returns false with no service, no
                // connectivity manager or no active network.
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clearing iceStatus lets the shouldCheck methods pass again. iceRetrievedRunnable is reposted
     * on the network thread only when TURN servers are known and the sample is stale, and it is
     * removed first so at most one copy is queued.
     */
    public void onCallEnded() {
        if (this.checkQualityRunnable != null) {
            Log.d(ConnectionQualityMonitor.TAG, "Call ended, remove checkQualityStatusRunnable from uiHandler.");
            this.uiHandler.removeCallbacks(this.checkQualityRunnable);
            this.checkQualityRunnable = null;
        }
        this.iceStatus = null;
        if (this.iceServers != null && this.iceServers.size() > 0 && this.isSampleStale()) {
            this.networkHandler.removeCallbacks(this.iceRetrievedRunnable);
            this.networkHandler.post(this.iceRetrievedRunnable);
        }
    }

    /**
     * The next non-empty TURN list will count as the first again and post iceRetrievedRunnable.
     */
    public void clearIceServers() {
        this.iceServers = null;
    }
}
