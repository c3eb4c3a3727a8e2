/*
 * Wraps a WebRTC data channel, reports its state to a listener and hands each received message to
 * that listener as a fresh copy. The listener must be set before initialize, which moves the state
 * from NONE through STARTING to OPEN and only then registers a channel observer. That observer
 * moves the state to CLOSED when the channel closes and routes messages through the inner
 * receiver, which copies them before calling the listener. Listener calls happen on whichever
 * thread runs initialize or the observer callbacks.
 */
package app.call;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

/**
 * Wraps a {@link DataChannel} and forwards received data to a {@link DataTransferListener}.
 */
public class DataTransfer {

    private static final String TAG = DataTransfer.class.getName();

    private DataChannel channel;
    private DataReceiver receiver;
    /**
     * Changed only by initialize, open and close; each change is pushed to the listener when one
     * is set.
     */
    private DataTransferState state = DataTransferState.NONE;
    private DataTransferListener listener;
    /**
     * Taken from the channel the first time open or close runs, then kept.
     */
    private String label;

    public DataTransfer(Call call) {
    }

    static String getTag(){
        return TAG;
    }

    /**
     * Set from CallObserver.onDataTransfer, before the channel is initialized, the listener sees
     * every state change and every received message.
     */
    public void setListener(DataTransferListener listener) {
        this.listener = listener;
    }
    /**
     * The listener sees STARTING and then OPEN during this call, whatever readyState the channel
     * reports; that state is only logged. The observer is registered last, so the receiver already
     * exists when the first message arrives.
     */
    void initialize(DataChannel channel) {
        Log.d(TAG, "DataTransfer object initialized by the dataChannel.");
        state = DataTransferState.STARTING;
        this.channel = channel;
        if (listener != null) {
            listener.onStateChange2(this.state);
        }
        open();
        ChannelObserver observer = new ChannelObserver();
        channel.registerObserver(observer);
    }

    private void open() {
        new DataSender();
        Log.d(TAG, "Sender of DataTransfer created.");
        this.receiver = new DataReceiver();
        Log.d(TAG, "Receiver of DataTransfer created.");
        DataChannel.State channelState = channel.state();
        if (this.label == null) {
            label = channel.label();
        }
        Log.d(TAG, "Data Channel \"" + channel.label() + "\" is open; current readyState: " + (channelState));
        this.state = DataTransferState.OPEN;
        if (listener != null) {
            this.listener.onStateChange2(this.state);
        }
    }

    /**
     * Runs from the observer once the channel reports CLOSED; the listener is told before the
     * channel state is logged.
     */
    private void close() {
        this.state = DataTransferState.CLOSED;
        if (listener != null) {
            this.listener.onStateChange2(this.state);
        }
        DataChannel.State channelState = channel.state();
        if (this.label == null) {
            this.label = channel.label();
        }
        Log.d(TAG, "Data Channel \"" + channel.label() + "\" is closing; current readyState is: " + (channelState));
    }


    public interface DataTransferListener {

        void onData(ByteBuffer data);

        void onStateChange2(DataTransferState state);
    }

    public enum DataTransferState {
        NONE, STARTING, OPEN, CLOSED
    }

    public class DataSender {

    }

    /**
     * Implementation of a class which is used to receive input data.
     */
    public class DataReceiver {

        void deliver(ByteBuffer buffer) {
            ByteBuffer inputData = null;
            // The copy has the same kind, direct or heap, and the same capacity as the channel's
            // buffer.
            if (buffer.isDirect()) {
                inputData = ByteBuffer.allocateDirect(buffer.capacity());
            } else {
                inputData = ByteBuffer.allocate(buffer.capacity());
            }
            // Copies the bytes from the source's position to its limit, leaving the source at its
            // limit; the following flip, called through Buffer so it binds to the method every
            // runtime has rather than the ByteBuffer override added in Java 9, sets the copy's
            // limit to the bytes copied and its position to 0. E.g. a 16-byte buffer with 10
            // unread bytes yields a copy with 10 readable bytes.
            inputData.put(buffer);
            ((Buffer) inputData).flip();
            // Without a listener the copy is dropped.
            if (DataTransfer.this.listener != null) {
                DataTransfer.this.listener.onData(inputData);
            }
        }
    }

    private class ChannelObserver implements DataChannel.Observer {
        @Override
        public void onStateChange() {
            // Only CLOSED is acted on; every other channel state is ignored.
            if (channel.state() == DataChannel.State.CLOSED) {
                close();
            }
        }

        @Override
        public void onBufferedAmountChange(long arg0) {
            Log.w(TAG, "TODO: Not implemented!");
            // TODO Not implemented!
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // ByteBuffer.toString shows position, limit and capacity, not the payload.
            Log.d(TAG, "DataTransfer: Received data:" + buffer.data.toString());
            if (DataTransfer.this.receiver != null) {
                DataTransfer.this.receiver.deliver(buffer.data);
            } else {
                Log.w(TAG,
                        "The default data receiver is still initialized to receive data.");
            }
        }
    }
}
