/*
 * Holds one call notification (a label, an optional thumbnail, a LiveState status, a Context, a
 * phone number and a string map of extras) and delivers it through a CallEventListener2. The
 * static show builds the object, copies the context from the listener, stores the duration in a
 * one-entry map under CALL_DURATION_KEY and calls onEventReceived. getStatus, required by
 * StatusProvider, returns what setListener stored.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Bitmap;

import app.live.view.StatusProvider;

import java.util.HashMap;
import java.util.Map;

public class CallNotice implements StatusProvider {
    public static String CALL_DURATION_KEY = "CallDuration";

    private Bitmap thumbnail;
    private Context listener;
    private String phoneNumber;
    public LiveState listener2;
    private String label;
    /**
     * Starts as an empty map and is replaced, not merged, by setExtras.
     */
    private Map<String,String> context = new HashMap<String,String>();


    /**
     * Does nothing when listener is null. A null thumbnail leaves the field unset, which
     * showWithoutThumbnail relies on.
     */
    public static void show(CallEventListener2 listener, String label, Bitmap
            thumbnail, String duration, LiveState status, String phoneNumber) {
        if (listener != null) {
            CallNotice event = new CallNotice();
            event.setListener(status);
            event.setContext(listener.getContext());
            event.setLabel(label);
            if (thumbnail != null) {
                event.setThumbnail(thumbnail);
            }
            Map<String,String> extraData
                    = new HashMap<String,String>(1);
            extraData.put(CallNotice.CALL_DURATION_KEY, duration);
            event.setExtras(extraData);
            event.phoneNumber = phoneNumber;
            listener.onEventReceived(event);
        }
    }

    public static void showWithoutThumbnail(CallEventListener2 listener,
            String label, String duration, LiveState status,
            String phoneNumber) {
        show(listener, label, null, duration, status, phoneNumber);
    }

    @Override
    public LiveState getStatus() {
        return listener2;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Context getContext() {
        return listener;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    public Map<String,String> getExtras() {
        return context;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setContext(Context listener) {
        this.listener = listener;
    }

    /**
     * Stores the status that getStatus later returns.
     */
    public void setListener(LiveState listener) {
        this.listener2 = listener;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setExtras(Map<String,String> context) {
        this.context = context;
    }
}
