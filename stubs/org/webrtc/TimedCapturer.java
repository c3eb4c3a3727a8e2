// Helper of this project's stand-in for the WebRTC library (no class of that library): the frame timer behind the stand-in's capturers.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Frames without pixels at the capture size and rate, on the SurfaceTextureHelper's thread (or its own).
abstract class TimedCapturer implements VideoCapturer {
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledExecutorService ownThread;
    private ScheduledExecutorService captureThread;
    private ScheduledFuture<?> task;
    private volatile Thread delivering;
    private int width;
    private int height;
    private int framerate;
    private boolean firstFrame;

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null) {
            throw new IllegalStateException("Capturer is not initialized");
        }
        if (task == null && !open()) {
            return;
        }
        firstFrame = true;
        schedule(width, height, framerate);
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (task == null) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        } else {
            schedule(width, height, framerate);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        ScheduledExecutorService thread;
        synchronized (this) {
            if (task == null) {
                return;
            }
            task.cancel(false);
            task = null;
            thread = captureThread;
        }
        if (Thread.currentThread() != delivering) {
            try {
                thread.submit(() -> { }).get();
            } catch (RejectedExecutionException | ExecutionException e) {
                // the thread is gone, so no frame is on its way
            }
        }
        stopped();
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (ownThread != null) {
                ownThread.shutdownNow();
                ownThread = null;
            }
        }
    }

    /**
     * Fixed at false for any subclass that does not override it, whereas in the library the screen
     * capturer answers true.
     */
    @Override
    public boolean isScreencast() {
        return false;
    }

    boolean open() {
        return true;
    }

    void firstFrameAvailable() {
    }

    void stopped() {
    }

    int[] frameSize(int requestedWidth, int requestedHeight) {
        return new int[] {requestedWidth, requestedHeight};
    }

    synchronized void onCaptureThread(Runnable runnable) {
        thread().execute(runnable);
    }

    private void schedule(int width, int height, int framerate) {
        if (task != null) {
            task.cancel(false);
        }
        this.width = width;
        this.height = height;
        this.framerate = framerate > 0 ? framerate : 30;
        captureThread = thread();
        task = captureThread.scheduleAtFixedRate(this::frame, 0, 1_000_000_000L / this.framerate, TimeUnit.NANOSECONDS);
    }

    private void frame() {
        CapturerObserver target;
        VideoFrame frame;
        boolean first;
        synchronized (this) {
            if (task == null) {
                return;
            }
            target = observer;
            int[] size = frameSize(width, height);
            frame = new VideoFrame(size[0], size[1]);
            first = firstFrame;
            firstFrame = false;
        }
        delivering = Thread.currentThread();
        try {
            if (first) {
                firstFrameAvailable();
            }
            // Only onFrameCaptured reaches the observer here. The library's capturers also report
            // onCapturerStarted and onCapturerStopped to it, and this class calls neither.
            target.onFrameCaptured(frame);
        } finally {
            delivering = null;
        }
    }

    private ScheduledExecutorService thread() {
        if (helper != null && !helper.thread.isShutdown()) {
            return helper.thread;
        }
        if (ownThread == null) {
            ownThread = Executors.newSingleThreadScheduledExecutor(PeerConnection.daemon("VideoCapturerThread"));
        }
        return ownThread;
    }
}
